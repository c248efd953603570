/*
 * Hands network work to one shared ServerRequestEngine. Form POSTs are wrapped in
 * ServerRequestImpl, JsonAuthRequests are wrapped in ServerRequestImplTwo with the shared
 * HttpWorker, and any other Runnable is submitted as is. The engine and the worker are static, so
 * every ServerRequester reference uses the same pair, and each submit method calls init before
 * using them.
 */
package com.lanveria.boyaaad.network.request;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.lanveria.boyaaad.image.ImageLoader;
import com.lanveria.boyaaad.network.HttpWorker;
import com.lanveria.boyaaad.network.HttpWorkerFactory;
import com.lanveria.boyaaad.network.JsonAuthRequest;
import com.lanveria.boyaaad.network.ResponseListener;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;

public class ServerRequester {
	/**
	 * Being volatile lets the unsynchronized first check in getInstance see only a fully built
	 * instance, while the second check inside the lock stops two threads from each creating one.
	 */
	private static volatile ServerRequester instance;
	private static ServerRequestEngine mServerRequestEngine;
	private static HttpWorker mHttpWorker;

	public static ServerRequester getInstance() {
		if (instance == null) {
			synchronized (ImageLoader.class) {
				if (instance == null) {
					instance = new ServerRequester();
				}
			}
		}
		return instance;
	}

	/**
	 * Creates the shared engine and worker once, even when requests start on several threads at
	 * once. Every submit path calls this first, so callers need not.
	 */
	public static synchronized void init() {
		if (mServerRequestEngine == null) {
			mServerRequestEngine = new ServerRequestEngine();
		}
		if (mHttpWorker == null) {
			mHttpWorker = HttpWorkerFactory.createHttpWorker();
		}
	}

	public void doServerConnect(String url,
			ArrayList<BasicNameValuePair> params, Context context,final ResponseListener mResponseListener) {
		init();
		// Nothing is called on the listener here; the task object carries it to whatever code runs
		// the request.
		ServerRequestImpl mServerRequestImpl = new ServerRequestImpl(url,params,context,mResponseListener);
		mServerRequestEngine.submit(mServerRequestImpl);
	}
	
		public void doServerConnect(JsonAuthRequest request) {
			init();

			ServerRequestImplTwo mServerRequestImplTwo = new ServerRequestImplTwo(
					mHttpWorker, request);
			mServerRequestEngine.submit(mServerRequestImplTwo);
		}
		
		public void doNewThread(Runnable runnable) {
			init();
			mServerRequestEngine.submit(runnable);

		}
	/**
	 * ServerRequestListener interface
	 * 
	 */
	public interface ServerRequestListener {
		void onSuccess(String url, ImageView imageView, Bitmap bm);

		void onError(Error e);
	}
}
