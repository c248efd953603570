/*
 * Builds signed form posts to the ad server and returns HttpUtil's result. Each request sends the
 * app key and a timestamp in seconds. The sign is the md5 of the key, any extra field, the
 * timestamp and then the token, so the order of the hashed parts must match the server's.
 * getTableAdInfo also sends the device IP and language, and it returns null when no server base is
 * set.
 */
package com.lanveria.boyaaad.httpUtil;

import android.content.Context;
import android.util.Log;

import com.lanveria.boyaaad.Config;
import com.lanveria.boyaaad.network.request.RequestConfig;
import com.lanveria.boyaaad.util.EncryptionUtil;
import com.lanveria.boyaaad.util.PhoneInfoUtil;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;

public class ServerApi {

	public static final String TAG = "ServerApi";

	 public static HttpResult getTableAdInfo(String appkey,String token,String type,final Context context){
	        ArrayList<BasicNameValuePair> posts = new ArrayList<BasicNameValuePair>();
	        long lt = System.currentTimeMillis()/1000;
	        posts.add(new BasicNameValuePair("appkey", appkey));
	        posts.add(new BasicNameValuePair("type", type));
	        posts.add(new BasicNameValuePair("lt", String.valueOf(lt)));
			// Example: appkey "k", type "1", lt 1000 and token "t" hash the string "k11000t". The
			// token itself is never posted.
			String sign = EncryptionUtil.md5(appkey + String.valueOf(type) + String.valueOf(lt) + token);
	        String ipAddress = PhoneInfoUtil.getWifiIpAdress(context);
	        // The wifi address is tried first; a null or empty one falls back to the mobile
	        // network address.
	        if((null == ipAddress) || (ipAddress.equals(""))){
	        	ipAddress = PhoneInfoUtil.get3GIpAddress();
	        }
	        posts.add(new BasicNameValuePair("sign", sign));
	        posts.add(new BasicNameValuePair("ip", ipAddress));

	        String lang = PhoneInfoUtil.getLanguagePhone(context);
	        posts.add(new BasicNameValuePair("lang",lang));

	        String serverAdUrl;
	        if(RequestConfig.SERVER_BASE.equals("")){
	        	return null;
			}else{
				serverAdUrl = RequestConfig.SERVER_BASE + Config.SERVER_AD;
			}
	        HttpResult res = HttpUtil.post(serverAdUrl, posts,context, null);
	        // The body is decoded with the default charset only for the log line; the raw bytes
	        // are returned unchanged.
	        String result = new String(res.result);
	        Log.d(TAG, "getTableAdInfo result" + result);
	        return res;
	    }
	 public static HttpResult getAdSwitchInfo(String appkey,String token,final Context context){
	        ArrayList<BasicNameValuePair> posts = new ArrayList<BasicNameValuePair>();
	        long lt = System.currentTimeMillis()/1000;
	        posts.add(new BasicNameValuePair("appkey", appkey));
	        posts.add(new BasicNameValuePair("lt", String.valueOf(lt)));
			String sign = EncryptionUtil.md5(appkey + String.valueOf(lt) + token);
	        posts.add(new BasicNameValuePair("sign", sign));

	        // Unlike getTableAdInfo, this call uses a fixed URL from Config and does not depend on
	        // the server base.
	        HttpResult res = HttpUtil.post(Config.SERVER_SWITCH, posts,context, null);
	        String result = new String(res.result);
	        Log.d(TAG, "getAdSwitchInfo result" + result);
	        return res;
	    }
}
