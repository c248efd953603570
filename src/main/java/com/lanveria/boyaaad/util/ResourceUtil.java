/*
 * Turns a resource name into its int id at run time for five resource kinds, always searching the
 * running app's own package. Every public method passes a fixed type string to one shared lookup.
 */
package com.lanveria.boyaaad.util;

import android.content.Context;

/**
 * Finds resources by name in the app's package (0 when there is none)
 */
public class ResourceUtil {

	public static int getLayoutId(Context context, String name) {
		return getIdentifier(context, name, "layout");
	}

	public static int getId(Context context, String name) {
		return getIdentifier(context, name, "id");
	}

	public static int getDrawableId(Context context, String name) {
		return getIdentifier(context, name, "drawable");
	}

	public static int getStringId(Context context, String name) {
		return getIdentifier(context, name, "string");
	}

	public static int getStyleId(Context context, String name) {
		return getIdentifier(context, name, "style");
	}

	private static int getIdentifier(Context context, String name, String type) {
		// Resolves by name, type and package together, so two resources with the same name but
		// different types do not clash.
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}
}
