package com.lanveria.boyaaad.network;

import java.io.File;
import java.util.Map;

/**
 * One request for HttpWorker: url, headers, form params, optional file and the listener that
 * ServerRequestImplTwo calls with the HttpResult.
 */
public abstract class Request {
	//1 GET, 2 POST
	protected int mMethod;
	protected Map<String, String> mHeaderParam;
	//form params of a POST; values may be any object (ServerRequest passes Map<String, Object>)
	protected Map<String, String> mParams;
	//file of a multipart POST, null for a plain form
	protected File mFile;
	public ResponseListener mResponseListener;
	private String mRequestUrl;

	public Request(String url, Map<String, String> headerParam,
			Map<String, String> params, ResponseListener<?> responseListener) {
		this.mRequestUrl = url;
		this.mHeaderParam = headerParam;
		this.mParams = params;
		this.mResponseListener = responseListener;
	}

	public String getUrl() {
		return mRequestUrl;
	}

	public abstract Response parseResponse(byte[] data);

	public abstract void parseResponseWithListenerType(byte[] data);
}
