/*
 * Turns epoch milliseconds into a local date-time string that ends in its zone offset.
 */
package com.lanveria.boyaaad.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeFormatUtil {

	/**
	 * millis (epoch milliseconds) as "yyyy-MM-dd HH:mm:ss Z" in the default zone, e.g.
	 * "2024-05-01 08:30:00 +0800".
	 */
	public static String getTimeWithZone(long millis) {
		// Locale.US keeps the digits ASCII, and a new formatter on each call means no
		// SimpleDateFormat is shared between threads.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US);
		return format.format(new Date(millis));
	}
}
