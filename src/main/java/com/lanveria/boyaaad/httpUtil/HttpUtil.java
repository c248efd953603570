package com.lanveria.boyaaad.httpUtil;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.lanveria.boyaaad.network.HttpWorker;
import com.lanveria.boyaaad.network.ResponseListener;

import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class HttpUtil {

	private static final HttpClient CLIENT = HttpWorker.createHttpClient();

	/**
	 * Posts params as a UTF-8 form. status is NETWORK_UNAVAILABLE without a connection, ERROR on
	 * an exception or an answer other than 200, else 200 with the body. A listener, when given,
	 * gets the same result (onSuccess for 200, onError otherwise).
	 */
	public static HttpResult post(String url, ArrayList<BasicNameValuePair> params,
			Context context, ResponseListener listener) {
		HttpResult result = new HttpResult();
		if (!isNetworkAvailable(context)) {
			result.status = HttpResult.NETWORK_UNAVAILABLE;
		} else {
			try {
				HttpPost post = new HttpPost(url);
				post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
				HttpResponse response = CLIENT.execute(post);
				HttpEntity entity = response.getEntity();
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					result.result = EntityUtils.toByteArray(entity);
					result.status = HttpResult.SUCCESS;
				} else {
					EntityUtils.consume(entity);
					result.status = HttpResult.ERROR;
				}
			} catch (Exception e) {
				e.printStackTrace();
				result.status = HttpResult.ERROR;
			}
		}
		if (listener != null) {
			if (result.status == HttpResult.SUCCESS) {
				listener.onSuccess(result);
			} else {
				listener.onError(result);
			}
		}
		return result;
	}

	private static boolean isNetworkAvailable(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
