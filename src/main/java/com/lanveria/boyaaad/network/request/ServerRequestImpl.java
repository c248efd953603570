/*
 * Packages a URL, form parameters, a context and a listener so that a POST can be queued as a
 * Runnable. run passes all four unchanged to HttpUtil.post on whatever thread executes the task.
 */
package com.lanveria.boyaaad.network.request;

import android.content.Context;

import com.lanveria.boyaaad.network.ResponseListener;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;

public class ServerRequestImpl implements Runnable {

	private String mUrl;
	private Context mContext;
	private ArrayList<BasicNameValuePair> mParams;
	private ResponseListener mResponseListener;

	public ServerRequestImpl(String url,
			ArrayList<BasicNameValuePair> params, Context context,
			ResponseListener responseListener) {
		super();
		this.mUrl = url;
		this.mContext = context;
		this.mParams = params;
		this.mResponseListener = responseListener;
	}

	@Override
	public void run() {
		com.lanveria.boyaaad.httpUtil.HttpUtil.post(mUrl, mParams,mContext, mResponseListener);
	}
}
