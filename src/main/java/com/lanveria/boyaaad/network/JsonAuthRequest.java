/*
 * A Request subclass whose constructors choose the method code and the body. The two URL-only
 * forms set mMethod to 1 and pass no params. The form-post forms set it to 2 and store the params
 * map, and one of them also attaches a file. The class also carries an error flag that callers set
 * and read.
 */
package com.lanveria.boyaaad.network;

import java.io.File;
import java.util.Map;

public class JsonAuthRequest<T> extends Request {
	private String mUrl;
	private Class<?> mClz;
	/**
	 * Starts false and changes only through setErrorFlag; nothing in this class reads it.
	 */
	private boolean errorFlag=false;

	
	public JsonAuthRequest(String url,Map<String, String> headerParam,
			ResponseListener<?> responseListener) {
		super(url, headerParam, null, responseListener);
		this.mUrl = url;
		this.mMethod = 1;
		
	}
	
	public JsonAuthRequest(String url, ResponseListener<?> responseListener) {
		super(url, null, null, responseListener);
		this.mUrl = url;
		this.mMethod = 1;
		
	}

	/*带文件的post*/
	public JsonAuthRequest(String url, ResponseListener<?> responseListener,
			Map<String, String> params,File image) {
		super(url, null, params, responseListener);
		this.mParams=params;
		this.mUrl = url;
		this.mMethod = 2;
		this.mFile=image;
	}
	
	/*表单参数post*/
	public JsonAuthRequest(String url, ResponseListener<?> responseListener,
			Map<String, String> params) {
		super(url, null, params, responseListener);
		this.mParams=params;
		this.mUrl = url;
		this.mMethod = 2;
	}
	
	@Override
	public Response parseResponse(byte[] data) {
		return null;
	}
	
	@Override
	public void parseResponseWithListenerType(byte[] data) {
		
	}

	public boolean isErrorFlag() {
		return errorFlag;
	}

	public void setErrorFlag(boolean errorFlag) {
		this.errorFlag = errorFlag;
	}

}
