/*
 * Holds the server base addresses as mutable statics and builds signed requests. Both builders add
 * app_key, channel_name, version and timestamp to the caller's map, sort the keys, and join the
 * entries as key=value with &. They then URL-encode that whole joined text and take the MD5 of it
 * followed by a comma and AdDataManagement.LANVERIA_SDK_AD_SEC; this digest is sn. createApi
 * returns sn inside a query URL, while createPostApi leaves it in the map for a form post. The two
 * report helpers turn ad lists into the JSON array string that is sent as ad_info.
 */
package com.lanveria.boyaaad.network.request;

import android.util.Log;

import com.lanveria.boyaaad.Entity.AdEntity;
import com.lanveria.boyaaad.admanager.AdDataManagement;
import com.lanveria.boyaaad.dao.LocalReportEntity;
import com.lanveria.boyaaad.service.FloatWindowService;
import com.lanveria.boyaaad.util.EncryptionUtil;
import com.lanveria.boyaaad.util.TimeFormatUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestConfig {
	public static String SERVER_BASE = "http://api.adsdk.example/";
	/**
	 * These start empty. ServerRequest.reportInstall overwrites PIECE_URL and rebuilds ACTIVE_IP
	 * at run time.
	 */
	public static String NORMAL_IP = "";
	public static String ACTIVE_IP = "";
	public static String PIECE_URL = "";
	public static String PIECE_URL_AFTER = "";
	public static final String SDK_VERSION = "3.3.0";


	public static String createApi(String ip, String methodName,
			Map<String, Object> params) {
		String url = "";
		String str = "";
		String sn = "";
		StringBuilder paramsSb = new StringBuilder();
		StringBuilder paramEncodeSb = new StringBuilder();
		if (params != null) {
			params.put("app_key", AdDataManagement.LANVERIA_SDK_AD_ID);
			params.put("channel_name", AdDataManagement.LANVERIA_SDK_AD_CHANNEL);
			params.put("version", SDK_VERSION);
			// The timestamp is firstServerTime plus pastTime times 1000, so 1,000,000 and 5 give
			// 1,005,000 before formatting. These four puts overwrite any keys of the same name
			// that the caller set.
			params.put("timestamp", TimeFormatUtil.getTimeWithZone(FloatWindowService.firstServerTime+FloatWindowService.pastTime*1000L));
			Set<String> set = params.keySet();
			List<String> paramKeyArr = new ArrayList<String>();
			Iterator<String> it = set.iterator();
			while (it.hasNext()) {
				String key = it.next();
				paramKeyArr.add(key);
			}
			// Sorting fixes the signed order whatever the HashMap order is, so device, app_key,
			// version become app_key, device, version.
			Collections.sort(paramKeyArr);
			for (int i = 0; i < paramKeyArr.size(); i++) {
				Object obj = params.get(paramKeyArr.get(i));
				String paramsValue = "";
				String paramsValueEncode = "";
				// A null value becomes an empty value, giving key= in both strings.
				if (obj != null) {
					try {
						// Two strings are kept: one with raw values for signing and one with
						// encoded values for the URL itself.
						paramsValueEncode = URLEncoder.encode(obj.toString(), "UTF-8");
						paramsValue = obj.toString();
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
				if (i != 0) {
					paramsSb.append("&");
					paramEncodeSb.append("&");
				}
				paramsSb.append(paramKeyArr.get(i) + "=" + paramsValue);
				paramEncodeSb.append(paramKeyArr.get(i) + "=" + paramsValueEncode);
			}
			str = paramsSb.toString();
			url = paramEncodeSb.toString();
		}

		try {
			// The raw joined string is encoded as a whole, so & and = are encoded too. For
			// example, a=1&b=x y is signed as a%3D1%26b%3Dx+y, then a comma, then the key.
			sn = EncryptionUtil.md5(URLEncoder.encode(str, "UTF-8") + "," + AdDataManagement.LANVERIA_SDK_AD_SEC);
			Log.i("ServerRequest", URLEncoder.encode(str, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// With null params the query part is empty, so the result is ip, method, ?&sn= and the
		// digest.
		url = ip + methodName + "?" + url + "&" + "sn=" + sn;
		
		return url;
	}
	
	/**
	 * Changes the caller's map in place. Values are joined raw because the map itself is what gets
	 * sent.
	 */
	public static void createPostApi( Map<String, Object> params) {
		String url = "";
		String str = "";
		String sn = "";
		StringBuilder paramsSb = new StringBuilder();
		if (params != null) {
			params.put("app_key", AdDataManagement.LANVERIA_SDK_AD_ID);
			params.put("version", SDK_VERSION);
			params.put("timestamp", TimeFormatUtil.getTimeWithZone(FloatWindowService.firstServerTime+FloatWindowService.pastTime*1000L));
			params.put("channel_name", AdDataManagement.LANVERIA_SDK_AD_CHANNEL);
			
			Set<String> set = params.keySet();
			List<String> paramKeyArr = new ArrayList<String>();
			Iterator<String> it = set.iterator();
			while (it.hasNext()) {
				String key = it.next();
				paramKeyArr.add(key);
			}
			Collections.sort(paramKeyArr);
			for (int i = 0; i < paramKeyArr.size(); i++) {
				Object obj = params.get(paramKeyArr.get(i));
				String paramsValue = "";
				if (obj != null) {
					paramsValue = obj.toString();
				}
				if (i != 0) {
					paramsSb.append("&");
				}
				paramsSb.append(paramKeyArr.get(i) + "=" + paramsValue);
			}
			str = paramsSb.toString();
			url = str;
		}
		try {
			// Uses the same whole-string encoding as createApi, so a query call and a post call
			// with equal fields and the same timestamp get equal sn values.
			url = URLEncoder.encode(url, "UTF-8");
			sn = EncryptionUtil.md5(url + "," + AdDataManagement.LANVERIA_SDK_AD_SEC);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// sn is put after signing, so it is never part of its own signed text. Calling this twice
		// on one map would sign the earlier sn along with the other fields.
		params.put("sn", sn);
	}
	
	/**
	 * Builds one JSON object per non-null entity, holding the campaign, set and group ids. Every
	 * object's event_time comes from the current clock fields, not from the entity. Null entries
	 * are skipped, an empty list gives [], and a JSONException returns the empty string.
	 */
	public static String getReportData(List<AdEntity> activeAdLists) {
		JSONArray adJsonArray = new JSONArray();
		String adInfo="";
		try {
			for (int i = 0; i < activeAdLists.size(); i++) {
				AdEntity adEntity = activeAdLists.get(i);
				JSONObject adObject = new JSONObject();
				if (adEntity != null) {
					adObject.put("adcampaign_id", adEntity.getAdcampaign_id());
					adObject.put("adset_id", adEntity.getAdset());
					adObject.put("adgroup_id", adEntity.getAdgroup_id());
					adObject.put("event_time",TimeFormatUtil.getTimeWithZone(FloatWindowService.firstServerTime+FloatWindowService.pastTime*1000L));
					adJsonArray.put(adObject);
				}
			}
			adInfo=adJsonArray.toString();
			return adInfo;
		} catch (JSONException e) {
		}
		return adInfo;
	}
	/**
	 * Same shape as getReportData, but event_time comes from each entity's stored getEvent_time.
	 * An empty list leaves the result as the empty string rather than []. A JSONException returns
	 * whatever was built up to the last completed entry.
	 */
	public static String getLocalReportData(List<LocalReportEntity> localActiveAdLists) {
		JSONArray adJsonArray = new JSONArray();
		String adInfo="";
		try {
			for (int i = 0; i < localActiveAdLists.size(); i++) {
				LocalReportEntity adEntity = localActiveAdLists.get(i);
				JSONObject adObject = new JSONObject();
				if (adEntity != null) {
					adObject.put("adcampaign_id", adEntity.getAdcampaign_id());
					adObject.put("adset_id", adEntity.getAdset_id());
					adObject.put("adgroup_id", adEntity.getAdgroup_id());
					adObject.put("event_time",TimeFormatUtil.getTimeWithZone(adEntity.getEvent_time()));
					adJsonArray.put(adObject);
				}
				adInfo=adJsonArray.toString();
			}
			return adInfo;
		} catch (JSONException e) {
		}
		return adInfo;
	}
}
