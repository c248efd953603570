/*
 * Keeps the screen density and pixel width in static fields, which stay 0 until init copies them
 * from a DisplayMetrics, and reads the orientation from the context's current configuration on
 * each call.
 */
package com.lanveria.boyaaad.util;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

/**
 * 屏幕适配: the screen figures the views size themselves by
 */
public class ScreenAdapterUtil {
	public static float density;
	// screen width in pixels
	public static int width;

	public static void init(DisplayMetrics dm) {
		density = dm.density;
		width = dm.widthPixels;
	}

	/**
	 * True in landscape, where the views size from the screen height instead of its width.
	 */
	public static boolean isLandscape(Context context) {
		return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}
}
