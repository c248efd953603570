/*
 * A WebView subclass with the two usual constructors and one static helper that quotes text for
 * JavaScript run through a javascript: URL.
 */
package com.lanveria.boyaaad.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

import org.json.JSONObject;

/**
 * H5广告页的WebView, inflated from the H5 layouts.
 */
public class CusWebView extends WebView {

	public CusWebView(Context context) {
		super(context);
	}

	public CusWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * value as a JavaScript string literal for a "javascript:" URL: JSON quoting escapes its quotes
	 * and backslashes, and "%" is escaped too, since the URL is percent-decoded before it runs.
	 */
	public static String jsString(String value) {
		// For example, a"b%c becomes "a\"b%25c" with its surrounding quotes, which URL decoding
		// turns back into the literal "a\"b%c".
		return JSONObject.quote(value).replace("%", "%25");
	}
}
