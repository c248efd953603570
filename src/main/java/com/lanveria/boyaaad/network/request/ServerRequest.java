/*
 * Builds each ad-service call from a fresh parameter map and sends it through ServerRequester's
 * shared instance. For query-string calls, the map goes to RequestConfig.createApi, which puts the
 * common fields and the signature into the URL; that URL is then wrapped in a JsonAuthRequest with
 * no body. Form-post calls first run RequestConfig.createPostApi, which adds the same common
 * fields and an sn entry to the map itself. The map is then sent as form parameters to NORMAL_IP
 * or ACTIVE_IP plus a path from RequesMethod. Results arrive only through the passed
 * ResponseListener.
 */
package com.lanveria.boyaaad.network.request;

import android.content.Context;
import android.util.Log;

import com.lanveria.boyaaad.admanager.AdDataManagement;
import com.lanveria.boyaaad.network.JsonAuthRequest;
import com.lanveria.boyaaad.network.ResponseListener;
import com.lanveria.boyaaad.service.FloatWindowService;
import com.lanveria.boyaaad.util.PackageUtil;
import com.lanveria.boyaaad.util.PhoneInfoUtil;
import com.lanveria.boyaaad.util.SharePerenceUtil;
import com.lanveria.boyaaad.util.TimeFormatUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public class ServerRequest {
	
    /**
     * RequestConfig.createApi logs under this same literal tag.
     */
    public static final String TAG = "ServerRequest";

	/**
	 * 获取初始化数据
	 * @param activity
	 * @param mResponseListener
	 */	
	public static void getInitFromServer(Context activity,
			ResponseListener mResponseListener) {
		// The map starts empty, so this call carries only the four common fields and sn. Unlike
		// the other query calls it uses SERVER_BASE, not NORMAL_IP.
		Map<String, Object> params = new HashMap<String, Object>();
		String getUrl = RequestConfig.createApi(RequestConfig.SERVER_BASE, RequesMethod.GET_INIT, params);
		JsonAuthRequest request = new JsonAuthRequest<>(getUrl, mResponseListener);
		ServerRequester.getInstance().doServerConnect(request);
	}
	
	/**
	 * 获取平台推荐广告数据
	 * @param activity
	 * @param mResponseListener
	 */	
	public static void getClassifyAdTypeDataFromServer(Context activity,
			ResponseListener mResponseListener) {
		Map<String, Object> params = new HashMap<String, Object>();
		
		// All fields, including the common ones added later, are sorted by key before signing, so
		// the insertion order here does not matter.
		params.put("device",
				PhoneInfoUtil.getInfoAboutDevice(activity));
		params.put("row_limit", AdDataManagement.pageCountLimt);//广告个数
		String getUrl = RequestConfig.createApi(RequestConfig.NORMAL_IP, RequesMethod.GET_CLASSIFYAD_DATA, params);
		Log.i(TAG, getUrl);
		JsonAuthRequest request = new JsonAuthRequest<>(getUrl, mResponseListener);
		ServerRequester.getInstance().doServerConnect(request);
	}
	
	/**
	 * 获取H5广告数据
	 * @param activity
	 * @param mResponseListener
	 */	
	public static void getH5AdTypeDataFromServer(Context activity,
			ResponseListener mResponseListener) {
		Map<String, Object> params = new HashMap<String, Object>();
		
		params.put("device",
				PhoneInfoUtil.getInfoAboutDevice(activity));
		params.put("row_limit", AdDataManagement.pageCountLimt);//广告个数
		// package is the installed-package list serialized as one JSON array string, which
		// createApi URL-encodes as a single value.
		params.put("package",getInstallList(activity));
		String getUrl = RequestConfig.createApi(RequestConfig.NORMAL_IP, RequesMethod.GET_H5_DATA, params);
		Log.i(TAG, getUrl);
		JsonAuthRequest request = new JsonAuthRequest<>(getUrl, mResponseListener);
		ServerRequester.getInstance().doServerConnect(request);
	}
	

	/**
	 * 获取所有广告数据
	 * @param adtypes
	 * @param activity
	 * @param mResponseListener
	 */	 	
	public static void getAllAdTypeDataFromServer(String[] adtypes, Context activity,
			ResponseListener mResponseListener) {
		Map<String, Object> params = new HashMap<String, Object>();
		
		// The types go out as a single JSON array string rather than as repeated parameters. For
		// example, banner and h5 become the value ["banner","h5"], and an empty array gives [].
		JSONArray ad_type = new JSONArray();
		for (int i = 0; i < adtypes.length; i++) {
			ad_type.put(adtypes[i]);
		}
		params.put("ad_type", ad_type.toString());
		params.put("device",
				PhoneInfoUtil.getInfoAboutDevice(activity));
		// This call and getSpecilaDataFromServer use limit and page, where the recommend and H5
		// calls use row_limit. page is read from AdDataManagement.currentPage at call time.
		params.put("limit", AdDataManagement.pageCountLimt);//广告个数
		params.put("page", AdDataManagement.currentPage);
		params.put("package",getInstallList(activity));
		String getUrl = RequestConfig.createApi(RequestConfig.NORMAL_IP, RequesMethod.GET_AD_DATA, params);
		Log.i(TAG, getUrl);
		JsonAuthRequest request = new JsonAuthRequest<>(getUrl, mResponseListener);
		ServerRequester.getInstance().doServerConnect(request);
	}

	/**
	 * 获取特殊广告
	 * @param activity
	 * @param mResponseListener
	 */	 
	public static void getSpecilaDataFromServer(Context activity,
			ResponseListener mResponseListener) {
		Map<String, Object> params = new HashMap<String, Object>();
		
		params.put("device",
				PhoneInfoUtil.getInfoAboutDevice(activity));
		params.put("limit", AdDataManagement.pageCountLimt);//广告个数
		params.put("page", AdDataManagement.currentPage);
		params.put("package",getInstallList(activity));
		String getUrl = RequestConfig.createApi(RequestConfig.NORMAL_IP, RequesMethod.GET_SPECIAL, params);
		Log.i(TAG, getUrl);
		JsonAuthRequest request = new JsonAuthRequest<>(getUrl, mResponseListener);
		ServerRequester.getInstance().doServerConnect(request);
	}
	
	/**
	 * 获取可获得金币广告
	 * @param activity
	 * @param mResponseListener
	 */	
	public static void getGoldData(Context activity,
			ResponseListener mResponseListener) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("device",
				PhoneInfoUtil.getInfoAboutDevice(activity));
		// getUserID is read while the map is built, so a user id set later does not reach a
		// request already built.
		params.put("app_user_id", AdDataManagement.getInstance().getUserID());
		params.put("package",getInstallList(activity));
		String getUrl = RequestConfig.createApi(RequestConfig.NORMAL_IP, RequesMethod.GET_H5_GOLD, params);
		Log.i(TAG, getUrl);
		JsonAuthRequest request = new JsonAuthRequest<>(getUrl, mResponseListener);
		ServerRequester.getInstance().doServerConnect(request);
	}
	
	/**
	 * Uses the same parameters as getGoldData but sends them to the depth-reward path.
	 */
	public static void getDepthGoldData(Context activity,
			ResponseListener mResponseListener) {
		Map<String, Object> params = new HashMap<String, Object>();
		
		params.put("device",
				PhoneInfoUtil.getInfoAboutDevice(activity));
		params.put("app_user_id", AdDataManagement.getInstance().getUserID());
		params.put("package",getInstallList(activity));
		String getUrl = RequestConfig.createApi(RequestConfig.NORMAL_IP, RequesMethod.GET_H5_Depth_GOLD, params);
		Log.i(TAG, getUrl);
		JsonAuthRequest request = new JsonAuthRequest<>(getUrl, mResponseListener);
		ServerRequester.getInstance().doServerConnect(request);
	}
	
	
	/**
	 * 平台广告上报--曝光/点击/安装/激活
	 * @param reportType
	 * @param adinfos
	 * @param activity
	 * @param mResponseListener
	 */
	public static void reportAdEvent(String reportType,String adinfos, Context activity,
			ResponseListener mResponseListener) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("event_type", reportType);
		params.put("app_id", AdDataManagement.APPID + "");
		params.put("ad_info", adinfos);
		params.put("app_user_id", AdDataManagement.getInstance().getUserID());
		params.put("device",
				PhoneInfoUtil.getInfoAboutDevice(activity));
		// This must run after every business field is put, because it signs the map as it stands
		// and then adds sn. A field added afterwards would be sent but not covered by sn.
		RequestConfig.createPostApi(params);
		JsonAuthRequest request = new JsonAuthRequest<>(RequestConfig.NORMAL_IP+RequesMethod.POST_AD_REPORT,
				mResponseListener, (Map) params);
		ServerRequester.getInstance().doServerConnect(request);
	}	
	
	/**
	 * 所有任务广告获取状态
	 * @param ad_group_id
	 * @param type
	 * @param activity
	 * @param mResponseListener
	 */	
	public static void getTaskState(String ad_group_id,String type,Context activity,
			ResponseListener mResponseListener) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("ad_group_id", ad_group_id);
		params.put("app_user_id", AdDataManagement.getInstance().getUserID());
		params.put("type",type);
		RequestConfig.createPostApi(params);
		// Although the path constant's name starts with GET, this call goes out through the
		// form-post constructor, so mMethod is 2.
		JsonAuthRequest request = new JsonAuthRequest<>(RequestConfig.NORMAL_IP+RequesMethod.GET_H5_Depth_GOLD_State,
				mResponseListener, (Map) params);
		ServerRequester.getInstance().doServerConnect(request);
	}
	
	/**
	 * 平台广告上报--曝光/点击/安装/激活
	 * @param reportType
	 * @param adinfos
	 * @param activity
	 * @param mResponseListener
	 */
	public static void reportLocalAdEvent(String reportType,String adinfos, Context activity,
			ResponseListener mResponseListener) {
		// Same as reportAdEvent but without app_user_id, so the signature covers one field fewer.
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("event_type", reportType);
		params.put("app_id", AdDataManagement.APPID + "");
		params.put("ad_info", adinfos);
		params.put("device",
				PhoneInfoUtil.getInfoAboutDevice(activity));
		RequestConfig.createPostApi(params);
		JsonAuthRequest request = new JsonAuthRequest<>(RequestConfig.NORMAL_IP+RequesMethod.POST_AD_REPORT,
				mResponseListener, (Map) params);
		ServerRequester.getInstance().doServerConnect(request);
	}	
	
	/**
	 * 可获金币广告奖励
	 * @param ad_group_id
	 * @param activity
	 * @param mResponseListener
	 */	
	public static void reportAdGoldEvent(String ad_group_id,Context activity,
			ResponseListener mResponseListener) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("ad_group_id", ad_group_id);
		params.put("app_user_id", AdDataManagement.getInstance().getUserID());
		// type is fixed to install here; reportAdDepthGoldEvent takes it from the caller instead.
		params.put("type","install");
		RequestConfig.createPostApi(params);
		JsonAuthRequest request = new JsonAuthRequest<>(RequestConfig.NORMAL_IP+RequesMethod.POST_H5_GOLD_SUCCESS,
				mResponseListener, (Map) params);
		ServerRequester.getInstance().doServerConnect(request);
	}
	
	/**
	 * 可获金币广告奖励
	 * @param ad_group_id
	 * @param type
	 * @param activity
	 * @param mResponseListener
	 */	
	public static void reportAdDepthGoldEvent(String ad_group_id,String type,Context activity,
			ResponseListener mResponseListener) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("ad_group_id", ad_group_id);
		params.put("app_user_id", AdDataManagement.getInstance().getUserID());
		params.put("type",type);
		RequestConfig.createPostApi(params);
		JsonAuthRequest request = new JsonAuthRequest<>(RequestConfig.NORMAL_IP+RequesMethod.POST_H5_Depth_GOLD_SUCCESS,
				mResponseListener, (Map) params);
		ServerRequester.getInstance().doServerConnect(request);
	}
	
	/**
	 * 用户上报--用户信息
	 * @param activity
	 * @param mResponseListener
	 */
	public static void reportUseridEvent(Context activity,
			ResponseListener mResponseListener) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("app_user_id", AdDataManagement.getInstance().getUserID());
		params.put("device",
				PhoneInfoUtil.getInfoAboutDevice(activity));
		RequestConfig.createPostApi(params);
		JsonAuthRequest request = new JsonAuthRequest<>(RequestConfig.NORMAL_IP+RequesMethod.REPORT_USER,
				mResponseListener, (Map) params);
		ServerRequester.getInstance().doServerConnect(request);
	}	
	
	public static String getRequestUrl(String reportType,String adinfos, Context activity) {
		// Builds the signed query URL for the report path and returns it without sending it.
		// Besides the reportAdEvent fields it adds event_time, taken from the same clock fields
		// that createApi uses for timestamp.
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("event_type", reportType);
		params.put("app_id", AdDataManagement.APPID + "");
		params.put("event_time",TimeFormatUtil.getTimeWithZone(FloatWindowService.firstServerTime+FloatWindowService.pastTime*1000L));
		params.put("ad_info", adinfos);
		params.put("device",
				PhoneInfoUtil.getInfoAboutDevice(activity));
		params.put("app_user_id", AdDataManagement.getInstance().getUserID());
		String getUrl = RequestConfig.createApi(RequestConfig.NORMAL_IP, RequesMethod.POST_AD_REPORT, params);
		return getUrl;
	}
	
	private static boolean isSubDomain(String value){
		// Accepts letters, digits, dots and hyphens that start and end with a letter or digit. For
		// example, r1.host-a passes, while -x, x., a/b and a:80 fail, and null returns false. This
		// way the value spliced into ACTIVE_IP carries no slash, colon or scheme.
		return value != null && value.matches("[A-Za-z0-9]([A-Za-z0-9.-]*[A-Za-z0-9])?");
	}

	/**
	 * Keeps the order given by PackageUtil.getAllPackageName; an empty list yields [].
	 */
	public static String getInstallList(Context context){
		JSONArray arrayInstall=new JSONArray();
		List<String> packagesList = PackageUtil.getAllPackageName(context);
		for(int i=0;i<packagesList.size();i++){
			arrayInstall.put(packagesList.get(i));
		}
		return arrayInstall.toString();
	}

	public static void reportInstall(String reportType,Context activity,
			ResponseListener mResponseListener) {
		Map<String, Object> params = new HashMap<String, Object>();
		// report_mode is sent exactly as given, in imei mode too.
		params.put("report_mode", reportType);
		params.put("app_id", AdDataManagement.APPID + "");
		// In imei mode only report_mode, app_id and device, plus the common fields and sn, are
		// sent. Every other mode reads the stored referrer.
		if(!reportType.equals("imei")){

			String activeInfo=SharePerenceUtil.getStringValue(activity, "referrer");
			// With no stored referrer no request is made at all, and the listener gets neither
			// callback.
			if(activeInfo.equals("")){
				return;
			}
			// The referrer is split like a query string, so click_id=7&token=ab gives click_id 7
			// and token ab. Pairs that do not split on = into exactly two parts, such as x or
			// a=b=c, are dropped.
			String[] active=activeInfo.split("&");

			for(String info:active){
				String[] aninfo=info.split("=");
				if(aninfo.length==2){
					// Keys are matched with contains on the whole pair, in this order, and the
					// first hit wins. So my_token=5 is stored as token, and a pair whose value
					// contains click_id is stored as click_id whatever its key.
					if(info.contains("click_id")){
						params.put("click_id",aninfo[1]);
					}else if(info.contains("token")){
						params.put("token",aninfo[1]);
					}else if(info.contains("adgroup_id")){
						params.put("adgroup_id",aninfo[1]);
					}else if(info.contains("adset_id")){
						params.put("adset_id",aninfo[1]);
					}else if(info.contains("adcampaign_id")){
						params.put("adcampaign_id",aninfo[1]);
					}else if(info.contains("media_source")){
						params.put("media_source",aninfo[1]);
					}else if(info.contains("report_sub_domain")){
						if(isSubDomain(aninfo[1])){
							RequestConfig.PIECE_URL=aninfo[1];
						}
					}
				}
			}
		
		}
		
		// device is added after the referrer fields and before signing, so sn covers it in every
		// mode.
		params.put("device",PhoneInfoUtil.getInfoAboutDevice(activity));
		// The base address is not part of the signed text, so setting ACTIVE_IP after signing does
		// not change sn.
		RequestConfig.createPostApi(params);
		if(!AdDataManagement.REPORT_TYPE.equals("imei")){
			RequestConfig.ACTIVE_IP="http://"+RequestConfig.PIECE_URL+RequestConfig.PIECE_URL_AFTER;
		}
		JsonAuthRequest request = new JsonAuthRequest<>(RequestConfig.ACTIVE_IP+RequesMethod.POST_AD_INSTALL,
				mResponseListener, (Map) params);
		ServerRequester.getInstance().doServerConnect(request);
	}
}
