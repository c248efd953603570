package com.lanveria.boyaaad.util;

import android.util.Log;

/**
 * The SDK's log
 */
public class BLog {

	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}
}
