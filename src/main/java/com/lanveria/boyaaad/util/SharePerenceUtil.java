/*
 * Reads and writes values in one private SharedPreferences file, opened again by PREFS_NAME
 * through the given context on every call. Writes go through commit, so they reach disk before the
 * call returns, and the two switch keys have their own save shortcuts.
 */
package com.lanveria.boyaaad.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's saved values, all in one preferences file
 */
public class SharePerenceUtil {
	public static final String PREFS_NAME = "lanveria_ad_prefs";
	// 开关状态 (JsonParseUtil.parseAdSwitchInfo)
	public static final String KEY_SWITCH_STATE = "switch_state";
	/**
	 * Written by saveSwitchAppListState; read back through getBooleanValue, it reads true until it
	 * is first saved.
	 */
	public static final String KEY_SWITCH_APPLIST_STATE = "switch_applist_state";

	private static SharedPreferences getPrefs(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * True until a value is saved, so the "first time" flags start true.
	 */
	public static boolean getBooleanValue(Context context, String key) {
		return getPrefs(context).getBoolean(key, true);
	}

	public static void saveBoolean(Context context, boolean value, String key) {
		getPrefs(context).edit().putBoolean(key, value).commit();
	}

	/**
	 * "" when nothing is saved under key.
	 */
	public static String getStringValue(Context context, String key) {
		return getPrefs(context).getString(key, "");
	}

	public static void saveSwitchState(Context context, boolean state) {
		saveBoolean(context, state, KEY_SWITCH_STATE);
	}

	public static void saveSwitchAppListState(Context context, boolean state) {
		saveBoolean(context, state, KEY_SWITCH_APPLIST_STATE);
	}
}
