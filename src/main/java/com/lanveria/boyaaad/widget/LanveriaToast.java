/*
 * Builds a standard text toast, moves it to the given gravity while keeping its default x and y
 * offsets, and shows it at once.
 */
package com.lanveria.boyaaad.widget;

import android.content.Context;
import android.widget.Toast;

/**
 * 提示
 */
public class LanveriaToast {

	/**
	 * Shows text for duration (Toast.LENGTH_SHORT 0 or LENGTH_LONG 1) at gravity, keeping the
	 * toast's usual offsets.
	 */
	public static void show(Context context, CharSequence text, int duration, int gravity) {
		Toast toast = Toast.makeText(context, text, duration);
		toast.setGravity(gravity, toast.getXOffset(), toast.getYOffset());
		toast.show();
	}
}
