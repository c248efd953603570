/*
 * Runs one JsonAuthRequest through an HttpWorker and reports the outcome on the request's own
 * listener. A 200 response body is buffered whole and passed both to onSuccess and to the
 * request's parser. Any other status, or any exception, marks the request as failed and calls
 * onError. The finally block then releases the entity's content or, when there is no entity and no
 * error was flagged, reports an error.
 */
package com.lanveria.boyaaad.network.request;

import com.lanveria.boyaaad.httpUtil.HttpResult;
import com.lanveria.boyaaad.network.HttpWorker;
import com.lanveria.boyaaad.network.JsonAuthRequest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;

public class ServerRequestImplTwo implements Runnable {

	private JsonAuthRequest mRequest = null;
	private HttpWorker mHttpWorker;
	public ServerRequestImplTwo(HttpWorker mHttpWorker,JsonAuthRequest mRequest) {
		super();
		this.mRequest = mRequest;
		this.mHttpWorker = mHttpWorker;
	}
	/**
	 * Kept as a field rather than a local so that the finally block can release it; it is assigned
	 * only on the 200 path.
	 */
	private HttpEntity entity;
	@Override
	public void run() {
		 HttpResult mResult = new HttpResult();	
		try {
			HttpResponse httpResponse =  mHttpWorker.doHttpRquest(mRequest);
			StatusLine status = httpResponse.getStatusLine();
			int statusCode = status.getStatusCode();
	           // A 404 or 500, for example, skips the body entirely and goes to the error branch
	           // below.
	           if (statusCode == HttpStatus.SC_OK) {
	        	   entity =httpResponse.getEntity();
	                    InputStream in = entity.getContent();
	                    if (in != null) {
	                        ByteArrayOutputStream bytestream = new ByteArrayOutputStream();
	                        int ch;
	                        // Copies one byte at a time until read returns -1 at end of stream, so
	                        // the whole body is held in memory.
	                        while ((ch = in.read()) != -1) {
	                            bytestream.write(ch);
	                        }
	                        byte[] responsedata = bytestream.toByteArray();
	                        bytestream.close();
	                        mResult.status=HttpResult.SUCCESS;
	    				mResult.result=responsedata;
	                       // The listener receives the raw bytes before the request parses them,
	                       // so onSuccess always runs first.
	                       mRequest.mResponseListener.onSuccess(mResult);
	    				mRequest.parseResponseWithListenerType(responsedata);
	                        
	                    }
	                } else {
	                	mRequest.setErrorFlag(true);
	                	mResult.status=HttpResult.ERROR;
	                	mRequest.mResponseListener.onError(mResult);
	                }
		 
		} catch (Exception e) {
			e.printStackTrace();
			mRequest.setErrorFlag(true);
			mResult.status=HttpResult.ERROR;
			mRequest.mResponseListener.onError(mResult);
			
		}finally{
			try {
				if(entity!=null)			
				entity.consumeContent();
				else if(!mRequest.isErrorFlag()){
					mResult.status=HttpResult.ERROR;
					mRequest.mResponseListener.onError(mResult);
				}
			} catch (IOException e) {
				e.printStackTrace();
				mResult.status=HttpResult.ERROR;
				mRequest.mResponseListener.onError(mResult);
			}
			
		}
				
	}
}
