/*
 * Turns JSON replies from the ad server into entities, and hands most of them to shared holders
 * instead of returning them. Two reply styles are handled. The older one wraps its data in STAT,
 * TEXT and a payload key and is checked against SUCCESS_CODE. The newer one goes through
 * checkRequesState, which counts a reply as failed only when it carries a parsable, non-empty
 * error object. Results go to the AdDataManagement singleton, to static fields of Config,
 * RequestConfig and FloatWindowService, and to shared preferences, and each parser catches its own
 * JSON errors instead of throwing, so a missing key ends parsing quietly.
 */
package com.lanveria.boyaaad.util;

import android.content.Context;

import com.lanveria.boyaaad.Config;
import com.lanveria.boyaaad.Entity.AdEntity;
import com.lanveria.boyaaad.Entity.ClassifyAdEntity;
import com.lanveria.boyaaad.Entity.DepthGoldAdEntity;
import com.lanveria.boyaaad.Entity.ErrorEntity;
import com.lanveria.boyaaad.Entity.GoldAdEntity;
import com.lanveria.boyaaad.Entity.InitEntity;
import com.lanveria.boyaaad.Entity.TaskEntity;
import com.lanveria.boyaaad.admanager.AdDataManagement;
import com.lanveria.boyaaad.dao.AdInfo;
import com.lanveria.boyaaad.dao.AppInfo;
import com.lanveria.boyaaad.network.request.RequestConfig;
import com.lanveria.boyaaad.service.FloatWindowService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @ClassName: JsonParseUtil
 * @Description: 解析json的工具类
 */
public class JsonParseUtil {
    /**
     * Compared against the STAT field only by parseAdInfo, parseAppListInfo and parseAdSwitchInfo;
     * the other parsers use checkRequesState instead.
     */
    public static final int SUCCESS_CODE = 2001;//成功的状态码

    /**
     * @Title: parseAdInfo
     * @Description: 解析广告的信息
     */
    public static AdInfo parseAdInfo(String jsonResult) {
        // Yields an AdInfo only when STAT equals SUCCESS_CODE and every field below is present
        // with a usable type; otherwise it returns null. STAT, TEXT and AD are all read before the
        // code is checked, so a reply lacking TEXT or AD returns null even when its STAT is
        // correct.
        try {
            JSONObject jsonObject = new JSONObject(jsonResult);
            int resultCode = jsonObject.getInt("STAT");
            String resultMassage = jsonObject.getString("TEXT");
            String resultAd = jsonObject.getString("AD");
            if (resultCode == SUCCESS_CODE) {
                AdInfo adInfo = new AdInfo();
                // The AD value is read as text and parsed a second time, so it must hold JSON
                // object text.
                JSONObject adJsonObject = new JSONObject(resultAd);
                adInfo.setId(adJsonObject.getString("id"));
                adInfo.setTitle(adJsonObject.getString("title"));
                adInfo.setImgurl(adJsonObject.getString("imgurl"));
                adInfo.setImgsize(adJsonObject.getString("imgsize"));
                adInfo.setCallback(adJsonObject.getString("callback"));
                adInfo.setDownloadUrl(adJsonObject.getString("download_url"));
                // getInt accepts a number or numeric text for type and operate; anything else
                // throws, and the method then returns null.
                adInfo.setType(adJsonObject.getInt("type"));
                adInfo.setOperate(adJsonObject.getInt("operate"));
                return adInfo;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Reached on a non-success STAT or after a caught parse error.
        return null;
    }

    /**
     * @Title: parseAppListInfo
     * @Description: 解析应用列表的信息
     */
    public static List<AppInfo> parseAppListInfo(String jsonResult) {
        // The list is created before parsing, so the method never returns null: a failure returns
        // it empty, or holding the apps parsed before the failing entry.
        List<AppInfo> appInfos = new ArrayList<AppInfo>();
        try {
            JSONObject jsonObject = new JSONObject(jsonResult);
            int resultCode = jsonObject.getInt("STAT");
            String resultMassage = jsonObject.getString("TEXT");
            // DATA must be JSON object text containing both list and paging; paging is read before
            // the loop, so without it the parse ends in the catch with no apps added.
            String resultAd = jsonObject.getString("DATA");
            if (resultCode == SUCCESS_CODE) {
                JSONObject jsonData = new JSONObject(resultAd);
                String jsonList = jsonData.getString("list");
                String paging = jsonData.getString("paging");
                JSONArray array = new JSONArray(jsonList);
                // Each element needs all seven keys below, and download_num must be numeric, or
                // the loop stops at that element.
                for (int i = 0; i < array.length(); i++) {
                    AppInfo appinfo = new AppInfo();
                    JSONObject jsonObjectOne = array.getJSONObject(i);
                    appinfo.setId(jsonObjectOne.getString("id"));
                    appinfo.setAppMes(jsonObjectOne.getString("description"));
                    appinfo.setAppUrl(jsonObjectOne.getString("download_url"));
                    appinfo.setName(jsonObjectOne.getString("title"));
                    appinfo.setImgurl(jsonObjectOne.getString("imgurl"));
                    appinfo.setCallbackUrl(jsonObjectOne.getString("callback"));
                    appinfo.setDownloadNum(jsonObjectOne.getInt("download_num"));
                    appInfos.add(appinfo);
                }
                return appInfos;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Reached with an empty list when STAT is not SUCCESS_CODE, or with a possibly partial
        // list after a caught error.
        return appInfos;
    }

    /**
     * @Title: parseAdSwitchInfo
     * @Description: 解析开关请求的状态
     */
    public static boolean parseAdSwitchInfo(Context context, String jsonResult) {
        // Returns whether status is 1 and, on success, stores the server root and two switch flags
        // as side effects. Both flags start false, so a failed parse reports the switch as off.
        boolean isSwitch = false;
        boolean isAppListSwitch = false;

        try {
            JSONObject jsonObject = new JSONObject(jsonResult);
            int resultCode = jsonObject.getInt("STAT");
            String resultMassage = jsonObject.getString("TEXT");
            String resultAd = jsonObject.getString("CONFIG");
            if (resultCode == SUCCESS_CODE) {
                JSONObject adJsonObject = new JSONObject(resultAd);
                int status = adJsonObject.getInt("status");
                // SERVER_BASE is assigned before ad_switch is read, so a reply missing ad_switch
                // still replaces the server root even though neither switch is saved.
                RequestConfig.SERVER_BASE = adJsonObject.getString("ser_root");
                int ad_switch = adJsonObject.getInt("ad_switch");
                // Only the exact value 1 turns a switch on; 0, 2 or -1 all mean off.
                if (status == 1) {
                    isSwitch = true;
                } else {
                    isSwitch = false;
                }
                if (ad_switch == 1) {
                    isAppListSwitch = true;
                } else {
                    isAppListSwitch = false;
                }
                // Preferences are written only on the success path; a non-success STAT or a parse
                // error leaves the previously saved switch states untouched.
                SharePerenceUtil.saveSwitchState(context, isSwitch);
                SharePerenceUtil.saveSwitchAppListState(context, isAppListSwitch);
            }
        } catch (JSONException e) {
            isSwitch = false;
        }
        return isSwitch;
    }

    /**
     * @Title: parseAdInitialization
     * @Description: 解析初始化信息
     */
    public static void parseAdInitialization(String jsonResult) {
        // The error check parses the same text first; a reply that is not JSON at all also passes
        // it and then fails silently in the parse below.
        boolean isSuccess = checkRequesState(jsonResult);
        if (isSuccess) {
            BLog.i("AD", "Initialization success :" + jsonResult);
            try {
                JSONObject jsonObject = new JSONObject(jsonResult);
                InitEntity entity = new InitEntity();
                // Each key is required; the first missing or mistyped one jumps to the empty
                // catch, so the entity is never handed to AdDataManagement.
                entity.setApp_id(jsonObject.getLong("app_id"));
                entity.setPackage_name(jsonObject.getString("package_name"));
                entity.setStatus(jsonObject.getInt("status"));
                entity.setAd_status(jsonObject.getInt("ad_status"));
                entity.setReport_mode(jsonObject.getString("report_mode"));
                entity.setServer_name(jsonObject.getString("server_name"));
                entity.setServer_path(jsonObject.getString("server_path"));
                entity.setImage_cache_time(jsonObject.getLong("image_cache_time"));
                entity.setReport_domain(jsonObject.getString("report_domain"));
                entity.setServertime(jsonObject.getLong("server_timestamp"));
                entity.setFloatState(jsonObject.getString("entrance_ad_type"));
                entity.setDepthState(jsonObject.getInt("entrance_depth_inspired"));
                // server_timestamp is read again here; it is in seconds and is scaled to
                // milliseconds, so 1000 becomes 1000000. A zero timestamp falls back to the device
                // clock.
                long time = jsonObject.getLong("server_timestamp");
                if (time != 0) {
                    FloatWindowService.firstServerTime = time * 1000;
                }
                else {
                    FloatWindowService.firstServerTime = System.currentTimeMillis();
                }


                // From here on, firstServerTime is already set, so a failure in ad_types or
                // float_icon keeps the new time and whichever Config fields were assigned before
                // it.
                JSONArray array = jsonObject.getJSONArray("ad_types");
                // Copies the JSON array into a String array of the same length; getString coerces
                // non-text elements to text.
                String arrays[] = new String[array.length()];
                for (int i = 0; i < array.length(); i++) {
                    arrays[i] = array.getString(i);
                }
                entity.setAd_types(arrays);
                JSONObject iconObject = jsonObject.getJSONObject("float_icon");
                // These static Config fields are global state read outside this parser, so they
                // change even if a later key fails.
                Config.serverIconUrl = iconObject.getString("float-default");
                Config.serverPressIconUrl = iconObject.getString("float-touch");
                Config.serverSiderRight = iconObject.getString("side-right");
                Config.serveSiderLeft = iconObject.getString("side-left");
                Config.serverH5Url = jsonObject.getString("category_template_url");
                Config.serverDepthH5Url = jsonObject.getString("depth_inspired_template_url");
                // Published last, so the stored entity only ever comes from a reply whose every
                // required key parsed.
                AdDataManagement.getInstance().setInitEntity(entity);
            } catch (JSONException e) {

            }
        }
    }

    /**
     * @Title: parseAllAdData
     * @Description: 解析所有广告信息
     */
    public static void parseAllAdData(String jsonResult, final ImageCache mCache) {
        // The reply is a JSON array, which paserError cannot parse as an object, so this check
        // returns true for any array text; an object reply can be rejected, but it would fail the
        // array parse below anyway.
        boolean isSuccess = checkRequesState(jsonResult);
        if (isSuccess) {
            BLog.i("AD", "Initialization  AD data success :" + jsonResult);
            try {
                // Each element is one ad group chosen by ad_type; types other than 1, 2, 3 and 5
                // are skipped. A parse error stops the loop, but groups already handed to
                // AdDataManagement stay set.
                JSONArray jsonArray = new JSONArray(jsonResult);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObjectChild = jsonArray.getJSONObject(i);
                    // ad_type must be numeric on every element; a missing ad_type ends the whole
                    // loop at that group.
                    int type = jsonObjectChild.getInt("ad_type");
                    // Type 1: each entry of items becomes an AdEntity, and the whole list goes to
                    // the app wall only after every entry parsed.
                    if (type == 1) {
                        JSONArray jsonadListArray = jsonObjectChild.getJSONArray("items");
                        List<AdEntity> appWallLIst = new ArrayList<AdEntity>();
                        for (int j = 0; j < jsonadListArray.length(); j++) {
                            JSONObject adinfoJsonObject = jsonadListArray.getJSONObject(j);
                            AdEntity adEntity = new AdEntity();
                            // adgroup_id must be numeric; the other ad fields and the three image
                            // URLs are read as text.
                            adEntity.setAdgroup_id(adinfoJsonObject.getInt("adgroup_id"));
                            adEntity.setName(adinfoJsonObject.getString("name"));
                            adEntity.setAdcampaign_id(adinfoJsonObject.getString("adcampaign_id"));
                            adEntity.setAdset(adinfoJsonObject.getString("adset_id"));
                            adEntity.setTitle(adinfoJsonObject.getString("title"));
                            adEntity.setDescription(adinfoJsonObject.getString("description"));
                            adEntity.setPackage_name(adinfoJsonObject.getString("package_name"));
                            adEntity.setLink_url(adinfoJsonObject.getString("link_url"));
                            adEntity.setReport_mode(adinfoJsonObject.getString("report_mode"));
                            JSONObject imageurlJsonObject = adinfoJsonObject.getJSONObject("image");
                            adEntity.setMdpiImageurl(imageurlJsonObject.getString("mdpi"));
                            adEntity.setHdpiImageurl(imageurlJsonObject.getString("hdpi"));
                            adEntity.setLdpiImageurl(imageurlJsonObject.getString("ldpi"));
                            appWallLIst.add(adEntity);
                        }
                        AdDataManagement.getInstance().setAppWallLIst(appWallLIst);
                    }
                    else if (type == 2) {
                        // Type 2 holds a single ad directly in the group object, with no items
                        // array, and goes to setmCacheAD; unlike types 3 and 5, its image is not
                        // preloaded.
                        AdEntity adEntity = new AdEntity();
                        adEntity.setAdgroup_id(jsonObjectChild.getInt("adgroup_id"));
                        adEntity.setName(jsonObjectChild.getString("name"));
                        adEntity.setAdcampaign_id(jsonObjectChild.getString("adcampaign_id"));
                        adEntity.setAdset(jsonObjectChild.getString("adset_id"));
                        adEntity.setPackage_name(jsonObjectChild.getString("package_name"));
                        adEntity.setTitle(jsonObjectChild.getString("title"));
                        adEntity.setDescription(jsonObjectChild.getString("description"));
                        adEntity.setReport_mode(jsonObjectChild.getString("report_mode"));
                        adEntity.setLink_url(jsonObjectChild.getString("link_url"));
                        JSONObject imageurlJsonObject = jsonObjectChild.getJSONObject("image");
                        adEntity.setMdpiImageurl(imageurlJsonObject.getString("mdpi"));
                        adEntity.setHdpiImageurl(imageurlJsonObject.getString("hdpi"));
                        adEntity.setLdpiImageurl(imageurlJsonObject.getString("ldpi"));
                        AdDataManagement.getInstance().setmCacheAD(adEntity);
                    }
                    else if (type == 3) {
                        // Banner entities are collected here and passed on only after every image
                        // parsed; an error partway through the array passes none of them, though
                        // earlier images may already be loading.
                        List<AdEntity> appBannerLIst = new ArrayList<AdEntity>();
                        JSONArray imageArray = jsonObjectChild.getJSONArray("image");
                        // Type 3 has one shared set of ad fields and an array of image objects.
                        // Each image produces its own entity carrying a copy of the parent's
                        // fields; together they become the banner list, as type 5's items do.
                        for (int k = 0; k < imageArray.length(); k++) {
                            AdEntity adEntity = new AdEntity();
                            adEntity.setAdgroup_id(jsonObjectChild.getInt("adgroup_id"));
                            adEntity.setName(jsonObjectChild.getString("name"));
                            adEntity.setAdcampaign_id(jsonObjectChild.getString("adcampaign_id"));
                            adEntity.setAdset(jsonObjectChild.getString("adset_id"));
                            adEntity.setPackage_name(jsonObjectChild.getString("package_name"));
                            adEntity.setTitle(jsonObjectChild.getString("title"));
                            adEntity.setDescription(jsonObjectChild.getString("description"));
                            adEntity.setReport_mode(jsonObjectChild.getString("report_mode"));
                            adEntity.setLink_url(jsonObjectChild.getString("link_url"));
                            JSONObject imageObject = imageArray.getJSONObject(k);
                            adEntity.setMdpiImageurl(imageObject.getString("mdpi"));
                            adEntity.setHdpiImageurl(imageObject.getString("hdpi"));
                            adEntity.setLdpiImageurl(imageObject.getString("ldpi"));
                            appBannerLIst.add(adEntity);
                            String url = "";
                            // Picks one image per screen density: 1.2 falls in [1.0, 1.4) and uses
                            // ldpi, 1.5 falls in [1.4, 1.8) and uses mdpi, and 2.0 uses hdpi.
                            // Anything below 1.0, such as 0.75, also lands in the hdpi branch.
                            float dpi = ScreenAdapterUtil.density;
                            if (dpi >= 1.0f && dpi < 1.4f) {
                                url = adEntity.getLdpiImageurl();
                            }
                            else if (dpi >= 1.4f && dpi < 1.8f) {
                                url = adEntity.getMdpiImageurl();
                            }
                            else {
                                url = adEntity.getHdpiImageurl();
                            }
                            // The chosen URL goes to the cache passed in by the caller, which must
                            // be non-null whenever a type 3 or 5 group appears, or the call
                            // throws.
                            mCache.loadBitmap(url, 0, true);

                        }
                        // Types 3 and 5 both set the banner list, so when both appear, the call
                        // from the group later in the array is the last one made.
                        AdDataManagement.getInstance().setAppBannerList(appBannerLIst);
                    } else if (type == 5) {
                        JSONArray jsonadListArray = jsonObjectChild.getJSONArray("items");
                        List<AdEntity> appBannerLIst = new ArrayList<AdEntity>();
                        // Same entry shape as type 1, but the list goes to the banner slot instead
                        // of the app wall.
                        for (int j = 0; j < jsonadListArray.length(); j++) {
                            JSONObject adinfoJsonObject = jsonadListArray.getJSONObject(j);
                            AdEntity adEntity = new AdEntity();
                            adEntity.setAdgroup_id(adinfoJsonObject.getInt("adgroup_id"));
                            adEntity.setName(adinfoJsonObject.getString("name"));
                            adEntity.setAdcampaign_id(adinfoJsonObject.getString("adcampaign_id"));
                            adEntity.setAdset(adinfoJsonObject.getString("adset_id"));
                            adEntity.setTitle(adinfoJsonObject.getString("title"));
                            adEntity.setDescription(adinfoJsonObject.getString("description"));
                            adEntity.setPackage_name(adinfoJsonObject.getString("package_name"));
                            adEntity.setLink_url(adinfoJsonObject.getString("link_url"));
                            adEntity.setReport_mode(adinfoJsonObject.getString("report_mode"));
                            JSONObject imageurlJsonObject = adinfoJsonObject.getJSONObject("image");
                            adEntity.setMdpiImageurl(imageurlJsonObject.getString("mdpi"));
                            adEntity.setHdpiImageurl(imageurlJsonObject.getString("hdpi"));
                            adEntity.setLdpiImageurl(imageurlJsonObject.getString("ldpi"));
                            appBannerLIst.add(adEntity);
                            String url = "";
                            // Same density bands as in type 3: ldpi below 1.4, mdpi below 1.8, and
                            // hdpi otherwise.
                            float dpi = ScreenAdapterUtil.density;
                            if (dpi >= 1.0f && dpi < 1.4f) {
                                url = adEntity.getLdpiImageurl();
                            }
                            else if (dpi >= 1.4f && dpi < 1.8f) {
                                url = adEntity.getMdpiImageurl();
                            }
                            else {
                                url = adEntity.getHdpiImageurl();
                            }
                            // Like type 3, each entry preloads the chosen image into the cache
                            // while the data is being parsed.
                            mCache.loadBitmap(url, 0, true);
                        }
                        // Handed over only after every item parsed, as with the type 3 list.
                        AdDataManagement.getInstance().setAppBannerList(appBannerLIst);
                    }

                }

            } catch (JSONException e) {

            }
        }
    }

    /**
     * @Title: paserClassifyData
     * @Description: 解析分类广告信息
     */
    public static void paserClassifyData(String jsonResult, final ImageCache mCache) {
        // As in parseAllAdData, the reply is array text, so this check returns true for any array.
        boolean isSuccess = checkRequesState(jsonResult);
        if (isSuccess) {
            try {
                JSONArray jsonArray = new JSONArray(jsonResult);
                List<ClassifyAdEntity> classifyAdEntities = new ArrayList<ClassifyAdEntity>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    ClassifyAdEntity classifyAdEntity = new ClassifyAdEntity();
                    JSONObject jsonObjectChild = jsonArray.getJSONObject(i);
                    // Each element pairs a category object with its items; all five category keys
                    // are required, with id and status numeric.
                    JSONObject jsonType = jsonObjectChild.getJSONObject("category");
                    classifyAdEntity.setId(jsonType.getInt("id"));
                    classifyAdEntity.setName(jsonType.getString("name"));
                    classifyAdEntity.setDescription(jsonType.getString("description"));
                    classifyAdEntity.setBgcolor(jsonType.getString("bgcolor"));
                    classifyAdEntity.setStatus(jsonType.getInt("status"));


                    // Unlike the banner parsers, this loop loads no images.
                    JSONArray adArray = jsonObjectChild.getJSONArray("items");
                    List<AdEntity> appClassifyList = new ArrayList<AdEntity>();
                    for (int j = 0; j < adArray.length(); j++) {
                        JSONObject adinfoJsonObject = adArray.getJSONObject(j);
                        AdEntity adEntity = new AdEntity();
                        adEntity.setAdgroup_id(adinfoJsonObject.getInt("adgroup_id"));
                        adEntity.setName(adinfoJsonObject.getString("name"));
                        adEntity.setAdcampaign_id(adinfoJsonObject.getString("adcampaign_id"));
                        adEntity.setAdset(adinfoJsonObject.getString("adset_id"));
                        adEntity.setTitle(adinfoJsonObject.getString("title"));
                        adEntity.setDescription(adinfoJsonObject.getString("description"));
                        adEntity.setPackage_name(adinfoJsonObject.getString("package_name"));
                        adEntity.setLink_url(adinfoJsonObject.getString("link_url"));
                        adEntity.setReport_mode(adinfoJsonObject.getString("report_mode"));
                        JSONObject imageurlJsonObject = adinfoJsonObject.getJSONObject("image");
                        adEntity.setMdpiImageurl(imageurlJsonObject.getString("mdpi"));
                        adEntity.setHdpiImageurl(imageurlJsonObject.getString("hdpi"));
                        adEntity.setLdpiImageurl(imageurlJsonObject.getString("ldpi"));
                        appClassifyList.add(adEntity);

                    }
                    classifyAdEntity.setListAd(appClassifyList);
                    classifyAdEntities.add(classifyAdEntity);
                    // Called inside the outer loop with the same growing list, so the manager is
                    // handed it once per category, each time one longer; a failure at a later
                    // category leaves the last call having passed the categories parsed before it.
                    AdDataManagement.getInstance().setAppClassifyLIst(classifyAdEntities);


                }

            } catch (JSONException e) {

            }
        }
    }

    /**
     * @Title: paserPoster
     * @Description: 解析海报广告信息
     */
    public static void paserPoster(String value) {
        // No error check runs first; the value must be one ad group object whose ad_type is 7, or
        // nothing is stored.
        try {
            JSONObject jsonObjectChild = new JSONObject(value);
            int type = jsonObjectChild.getInt("ad_type");
            List<AdEntity> appPosterList = new ArrayList<AdEntity>();
            if (type == 7) {
                JSONArray jsonadListArray = jsonObjectChild.getJSONArray("items");
                for (int j = 0; j < jsonadListArray.length(); j++) {
                    JSONObject adinfoJsonObject = jsonadListArray.getJSONObject(j);
                    AdEntity adEntity = new AdEntity();
                    adEntity.setAdgroup_id(adinfoJsonObject.getInt("adgroup_id"));
                    adEntity.setName(adinfoJsonObject.getString("name"));
                    adEntity.setAdcampaign_id(adinfoJsonObject.getString("adcampaign_id"));
                    adEntity.setAdset(adinfoJsonObject.getString("adset_id"));
                    adEntity.setTitle(adinfoJsonObject.getString("title"));
                    adEntity.setDescription(adinfoJsonObject.getString("description"));
                    adEntity.setPackage_name(adinfoJsonObject.getString("package_name"));
                    adEntity.setLink_url(adinfoJsonObject.getString("link_url"));
                    adEntity.setReport_mode(adinfoJsonObject.getString("report_mode"));
                    JSONObject imageurlJsonObject = adinfoJsonObject.getJSONObject("image");
                    adEntity.setMdpiImageurl(imageurlJsonObject.getString("mdpi"));
                    adEntity.setHdpiImageurl(imageurlJsonObject.getString("hdpi"));
                    adEntity.setLdpiImageurl(imageurlJsonObject.getString("ldpi"));
                    appPosterList.add(adEntity);
                }
                // The list is passed only after all items parsed; one bad item means no poster
                // list is set.
                AdDataManagement.getInstance().setAppPosterList(appPosterList);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * @Title: paserDepthData
     * @Description: 解析激励广告数据
     */
    public static void paserDepthData(String value) {
        try {
            // Expects a single group object with ad_type 8; other types and non-object input store
            // nothing.
            JSONObject jsonObjectChild = new JSONObject(value);
            int type = jsonObjectChild.getInt("ad_type");
            if (type == 8) {
                JSONArray jsonadListArray = jsonObjectChild.getJSONArray("items");
                // One DepthGoldAdEntity is shared by all items: each pass calls its setters again
                // and hands the same object to setAdDepthEntity, so the values from the last item
                // are the ones set last.
                DepthGoldAdEntity depthGoldAdEntity = new DepthGoldAdEntity();
                for (int j = 0; j < jsonadListArray.length(); j++) {
                    JSONObject adinfoJsonObject = jsonadListArray.getJSONObject(j);
                    AdEntity adEntity = new AdEntity();
                    adEntity.setAdgroup_id(adinfoJsonObject.getInt("adgroup_id"));
                    adEntity.setName(adinfoJsonObject.getString("name"));
                    adEntity.setAdcampaign_id(adinfoJsonObject.getString("adcampaign_id"));
                    adEntity.setAdset(adinfoJsonObject.getString("adset_id"));
                    adEntity.setTitle(adinfoJsonObject.getString("title"));
                    adEntity.setDescription(adinfoJsonObject.getString("description"));
                    adEntity.setPackage_name(adinfoJsonObject.getString("package_name"));
                    adEntity.setLink_url(adinfoJsonObject.getString("link_url"));
                    adEntity.setReport_mode(adinfoJsonObject.getString("report_mode"));
                    JSONObject imageurlJsonObject = adinfoJsonObject.getJSONObject("image");
                    adEntity.setMdpiImageurl(imageurlJsonObject.getString("mdpi"));
                    adEntity.setHdpiImageurl(imageurlJsonObject.getString("hdpi"));
                    adEntity.setLdpiImageurl(imageurlJsonObject.getString("ldpi"));
                    depthGoldAdEntity.setAdEntity(adEntity);
                    // task is read as text and parsed again; it must contain install, play, invite
                    // and spree, or the outer catch ends parsing before this item is handed over.
                    String task = adinfoJsonObject.getString("task");
                    // Tasks are added in a fixed order: install at index 0, play at 1, invite at 2
                    // and spree at 3.
                    ArrayList<TaskEntity> list = new ArrayList<TaskEntity>();
                    JSONObject taskObject = new JSONObject(task);

                    String install = taskObject.getString("install");
                    TaskEntity installTask = new TaskEntity();
                    // parseTask catches its own errors, so a malformed task object still adds a
                    // TaskEntity holding whatever fields were filled before the failure.
                    parseTask(installTask, install);
                    list.add(installTask);

                    TaskEntity playTask = new TaskEntity();
                    String play = taskObject.getString("play");
                    parseTask(playTask, play);
                    list.add(playTask);


                    TaskEntity inviteTask = new TaskEntity();
                    String invite = taskObject.getString("invite");
                    parseTask(inviteTask, invite);
                    list.add(inviteTask);

                    TaskEntity spreeTask = new TaskEntity();
                    String spree = taskObject.getString("spree");
                    parseTask(spreeTask, spree);
                    list.add(spreeTask);

                    depthGoldAdEntity.setListTask(list);

                    AdDataManagement.getInstance().setAdDepthEntity(depthGoldAdEntity);
                }

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * @Title: parseTask
     * @Description: 解析激励任务数据
     */
    public static void parseTask(TaskEntity entity, String json) {
        try {
            // Fills the given entity in place instead of returning one. Fields are set in order,
            // so an error at reward_state leaves content, icon and id set and the rest unchanged.
            JSONObject taskObject = new JSONObject(json);
            entity.setContent(taskObject.getString("content"));
            entity.setIcon(taskObject.getString("icon"));
            entity.setId(taskObject.getLong("id"));
            entity.setReward_state(taskObject.getInt("reward_state"));
            entity.setTask_state(taskObject.getInt("task_state"));
            entity.setTarget_value(taskObject.getInt("target_value"));
            entity.setName(taskObject.getString("name"));
            entity.setType(taskObject.getString("type"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * @Title: parseHtml5
     * @Description: 解析html5数据
     */
    public static List<AdEntity> parseHtml5(String value) {
        // Parses a bare JSON array of ad objects, with no error check or STAT wrapper. The result
        // is never null: a failure returns the ads parsed before the bad entry.
        List<AdEntity> allH5List = new ArrayList<AdEntity>();
        try {
            JSONArray jsonadListArray = new JSONArray(value);
            for (int j = 0; j < jsonadListArray.length(); j++) {
                JSONObject adinfoJsonObject = jsonadListArray.getJSONObject(j);
                AdEntity adEntity = new AdEntity();
                adEntity.setAdgroup_id(adinfoJsonObject.getInt("adgroup_id"));
                adEntity.setName(adinfoJsonObject.getString("name"));
                adEntity.setAdcampaign_id(adinfoJsonObject.getString("adcampaign_id"));
                adEntity.setAdset(adinfoJsonObject.getString("adset_id"));
                adEntity.setTitle(adinfoJsonObject.getString("title"));
                adEntity.setDescription(adinfoJsonObject.getString("description"));
                adEntity.setPackage_name(adinfoJsonObject.getString("package_name"));
                adEntity.setLink_url(adinfoJsonObject.getString("link_url"));
                adEntity.setReport_mode(adinfoJsonObject.getString("report_mode"));
                JSONObject imageurlJsonObject = adinfoJsonObject.getJSONObject("image");
                adEntity.setMdpiImageurl(imageurlJsonObject.getString("mdpi"));
                adEntity.setHdpiImageurl(imageurlJsonObject.getString("hdpi"));
                adEntity.setLdpiImageurl(imageurlJsonObject.getString("ldpi"));
                allH5List.add(adEntity);
            }
            return allH5List;
        } catch (JSONException e) {

        }
        return allH5List;
    }

    /**
     * @Title: parseGoldAdData
     * @Description: 解析免费金币数据
     */
    public static void parseGoldAdData(String jsonResult) {
        // The reply must be an object with numeric ad_type, task_state and items_count; all three
        // are read before the type is checked, so a missing count aborts the parse even for other
        // types.
        boolean isSuccess = checkRequesState(jsonResult);
        if (isSuccess) {
            BLog.i("AD", "Initialization  GOLD AD data success :" + jsonResult);
            try {
                JSONObject jsonObject = new JSONObject(jsonResult);
                int type = jsonObject.getInt("ad_type");
                int taskState = jsonObject.getInt("task_state");
                int taskLength = jsonObject.getInt("items_count");
                GoldAdEntity adEntity = new GoldAdEntity();
                adEntity.setTaskLength(taskLength);
                adEntity.setTaskState(taskState);
                // Only type 6 reaches AdDataManagement; any other type parses fine, but the entity
                // is dropped.
                if (type == 6) {
                    AdDataManagement.getInstance().setmGoldAdEntity(adEntity);
                }


            } catch (JSONException e) {

            }
        }
    }

    /**
     * @Title: checkRequesState
     * @Description: 检查请求的状态
     */
    public static boolean checkRequesState(String jsonResult) {
        // Success means paserError found no error object. paserError also returns null on any
        // parse failure, so non-JSON text and array text both count as success.
        ErrorEntity entity = paserError(jsonResult);
        if (entity == null) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * @Title: paserError
     * @Description: 解析错误状态码
     */
    public static ErrorEntity paserError(String jsonResult) {
        try {
            // A reply without an error key, or whose error value is empty text, yields null;
            // getString throws when the key is absent, so that case reaches the catch.
            JSONObject jsonObject = new JSONObject(jsonResult);
            String errorMes = jsonObject.getString("error");
            if (errorMes == null) {
                return null;
            }
            else {
                if (errorMes.equals("")) {
                    return null;
                }
            }
            ErrorEntity entity = new ErrorEntity();
            // The error value must itself be JSON object text with a numeric code plus type and
            // message; if any part is missing, the catch returns null, which checkRequesState
            // reads as success.
            JSONObject jsonErrorObject = new JSONObject(errorMes);
            entity.setCode(jsonErrorObject.getInt("code"));
            entity.setType(jsonErrorObject.getString("type"));
            entity.setMessage(jsonErrorObject.getString("message"));
            return entity;
        } catch (JSONException e) {

        }
        return null;
    }

    /**
     * @Title: parseInstallDada
     * @Description: 检查安装数据请求是否成功
     */
    public static boolean parseInstallDada(String jsonResult) {
        // Delegates entirely to checkRequesState; no field of the reply is read.
        return checkRequesState(jsonResult);
    }

    /**
     * @Title: parseGetGoldSuccess
     * @Description: 解析是否成功领取奖励
     */
    public static int parseGetGoldSuccess(String jsonResult) {
        // Returns the top-level status of an error-free reply. 0 stands for every failure (an
        // error object, or a missing or non-numeric status), so a real status of 0 cannot be told
        // apart from a failure.
        boolean isSuccess = checkRequesState(jsonResult);
        if (isSuccess) {
            try {
                JSONObject jsonObject = new JSONObject(jsonResult);
                return jsonObject.getInt("status");
            } catch (Exception e) {
                return 0;
            }
        }
        else {
            return 0;
        }
    }

    /**
     * @Title: parseGetDepthGoldSuccess
     * @Description: 解析激励任务是否领取成功
     */
    public static int parseGetDepthGoldSuccess(String jsonResult) {
        // Same pattern as parseGetGoldSuccess, but reads the top-level code key. A reply whose
        // error object carries a code returns 0, because the error check runs first.
        boolean isSuccess = checkRequesState(jsonResult);
        if (isSuccess) {
            try {
                JSONObject jsonObject = new JSONObject(jsonResult);
                return jsonObject.getInt("code");
            } catch (Exception e) {
                return 0;
            }
        }
        else {
            return 0;
        }
    }
}
