package com.lanveria.boyaaad.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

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
}
