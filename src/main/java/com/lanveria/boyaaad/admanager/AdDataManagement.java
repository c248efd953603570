/*
 * Keeps the process-wide ad state in one lazily created instance. init stores the credentials,
 * sets up screen adaptation and an image cache, and sends an initialization request. Its success
 * handler sets the request endpoints, then starts the per-type ad, classify, poster, float-gold,
 * depth and H5 requests. Their results land in the list, entity and string fields. setAppState
 * derives the wall, interstitial and banner states from the ad types the server enabled and
 * whether their caches hold data. Install and user reports depend on SharedPreferences flags, and
 * stored exposure and click events are uploaded one after the other. A ContentObserver on the
 * downloads provider queries DownloadManager for the tracked ids and broadcasts progress, and
 * clearAll unregisters it.
 */
package com.lanveria.boyaaad.admanager;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.util.DisplayMetrics;

import com.lanveria.boyaaad.Config;
import com.lanveria.boyaaad.Entity.AdEntity;
import com.lanveria.boyaaad.Entity.ClassifyAdEntity;
import com.lanveria.boyaaad.Entity.DepthGoldAdEntity;
import com.lanveria.boyaaad.Entity.GoldAdEntity;
import com.lanveria.boyaaad.Entity.InitEntity;
import com.lanveria.boyaaad.broadcast.DownloadCompleteBroadcastReceiver;
import com.lanveria.boyaaad.dao.DBHelper;
import com.lanveria.boyaaad.dao.DaoFactory;
import com.lanveria.boyaaad.dao.LocalReportEntity;
import com.lanveria.boyaaad.dao.impl.LocalEventDao;
import com.lanveria.boyaaad.httpUtil.HttpResult;
import com.lanveria.boyaaad.image.ImageLoader;
import com.lanveria.boyaaad.network.ResponseListener;
import com.lanveria.boyaaad.network.request.RequestConfig;
import com.lanveria.boyaaad.network.request.ServerRequest;
import com.lanveria.boyaaad.service.FloatWindowService;
import com.lanveria.boyaaad.util.BLog;
import com.lanveria.boyaaad.util.FileUtil;
import com.lanveria.boyaaad.util.ImageCache;
import com.lanveria.boyaaad.util.JsonParseUtil;
import com.lanveria.boyaaad.util.ScreenAdapterUtil;
import com.lanveria.boyaaad.util.SharePerenceUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 数据请求与管理中心
 */
public class AdDataManagement {

	/**
	 * Static credentials and channel, overwritten by every init call and empty until the first
	 * one.
	 */
	public static String LANVERIA_SDK_AD_ID = "";
	public static String LANVERIA_SDK_AD_SEC = "";
	public static String LANVERIA_SDK_AD_CHANNEL = "";
	/**
	 * Created on the first getInstance call and reused afterwards.
	 */
	private static AdDataManagement uniqueInstance = null;
	// 全局广告状态 -全局的状态标识
	private int appState = 0;
	// 全局广告状态 -墙
	private int appWallState = 0;
	
	// 全局广告状态 -横幅
	private int appBannerState = 0;

	public int getAppBannerState() {
		return appBannerState;
	}

	public void setAppBannerState(int appBannerState) {
		this.appBannerState = appBannerState;
	}

	// 全局广告状态 -插屏
	private int appInterstitialState = 0;

	/**
	 * Shared codes for appState and the three per-type states. NROMAL means data is cached, NODATA
	 * means the type is enabled but its cache is empty, and ERROR means the type is not enabled.
	 * INIT_FAILE is given to all three per-type states whenever appState is anything other than
	 * NROMAL.
	 */
	public static final int NROMAL = 1;
	public static final int ERROR = 0;
	public static final int NODATA = 2;

	public static final int INIT_FAILE = 3;
	/**
	 * 全局广告类型
	 */
	public String[] adtypes = null;

	/**
	 * Both are filled only after a successful init that passes the status checks; until then they
	 * stay empty and 0.
	 */
	public static String REPORT_TYPE = "";
	public static long APPID = 0;
	private Context mContext;

	private DepthGoldAdEntity adDepthGoldAdEntity;

	public DepthGoldAdEntity getAdDepthEntity() {
		return adDepthGoldAdEntity;
	}

	public void setAdDepthEntity(DepthGoldAdEntity adEntity) {
		this.adDepthGoldAdEntity = adEntity;
	}

	private GoldAdEntity mGoldAdEntity;

	public GoldAdEntity getmGoldAdEntity() {
		return mGoldAdEntity;
	}

	public void setmGoldAdEntity(GoldAdEntity mGoldAdEntity) {
		this.mGoldAdEntity = mGoldAdEntity;
	}

	public int getAppWallState() {
		return appWallState;
	}

	/**
	 * Stays empty until init or setUserID assigns it.
	 */
	private String userID = "";

	/**
	 * 获得当前用户的user_id
	 */
	public String getUserID() {
		return userID;
	}

	/**
	 * 设置当前用户的user_id
	 */
	public void setUserID(String userID) {
		this.userID = userID;
	}

	public void setAppWallState(int appWallState) {
		this.appWallState = appWallState;
	}

	public int getAppInterstitialState() {
		return appInterstitialState;
	}

	public void setAppInterstitialState(int appInterstitialState) {
		this.appInterstitialState = appInterstitialState;
	}

	// 广告初始化的状态标志 0-初始化失败,1-初始化成功
	private int adInitSuccess = 0;

	public int getAdInitSuccess() {
		return adInitSuccess;
	}

	public void setAdInitSuccess(int adInitSuccess) {
		this.adInitSuccess = adInitSuccess;
	}

	// 当前页面
	public static int currentPage = 1;

	// 每页显示推荐位的个数
	public static int pageCountLimt = 9;

	private InitEntity mInitEntity;

	/**
	 * The single cached interstitial ad. When type "2" is enabled, null maps to NODATA in
	 * setAppState, and a non-null value triggers an image prefetch in getAllAdCacheData.
	 */
	private AdEntity mCacheAD;

	/**
	 * Wall ads for type "1"; setAppState treats an empty list as NODATA.
	 */
	private List<AdEntity> appWallLIst = new ArrayList<AdEntity>();

	/**
	 * Banner ads for type "5", judged the same way as the wall list.
	 */
	private List<AdEntity> appBannerList = new ArrayList<AdEntity>();
	
	private List<ClassifyAdEntity> appClassifyLIst = new ArrayList<ClassifyAdEntity>();

	public List<AdEntity> getAppPosterList() {
		return appPosterList;
	}

	public void setAppPosterList(List<AdEntity> appPosterList) {
		this.appPosterList = appPosterList;
	}

	private List<AdEntity> appPosterList = new ArrayList<AdEntity>();

	private String H5Value = "";

	/**
	 * Changes on this URI, including descendants because init registers with notifyForDescendants
	 * true, make the observer query download progress.
	 */
	public static final Uri CONTENT_URI = Uri
			.parse("content://downloads/my_downloads");
	/**
	 * Static so clearAll can unregister it. Each init call replaces it with a new observer.
	 */
	private static DownloadChangeObserver downloadObserver;
	// 下载管理器
	DownloadManager manager;
	/**
	 * Raw JSON text, stored only after checkRequesState accepts the response.
	 */
	private String H5DepthGgoldValue = "";

	public String getH5DepthGgoldValue() {
		return H5DepthGgoldValue;
	}

	public void setH5DepthGgoldValue(String h5DepthGgoldValue) {
		H5DepthGgoldValue = h5DepthGgoldValue;
	}

	private String H5GgoldValue = "";
	/**
	 * Separate from mInitEntity. The init success handler reads only this field, which is private
	 * and changed only through setInitEntity.
	 */
	private InitEntity initEntity;
	private DBHelper dbHelper;
	GetGoldListener mGoldListener;

	public String getH5GgoldValue() {
		return H5GgoldValue;
	}

	public void setH5GgoldValue(String h5GgoldValue) {
		H5GgoldValue = h5GgoldValue;
	}

	public String getH5Value() {
		return H5Value;
	}

	public void setH5Value(String h5Value) {
		H5Value = h5Value;
	}

	public List<ClassifyAdEntity> getAppClassifyLIst() {
		return appClassifyLIst;
	}

	public void setAppClassifyLIst(List<ClassifyAdEntity> appClassifyLIst) {
		this.appClassifyLIst = appClassifyLIst;
	}

	public List<AdEntity> getAppBannerList() {
		return appBannerList;
	}

	public void setAppBannerList(List<AdEntity> appBannerList) {
		this.appBannerList = appBannerList;
	}

	public InitEntity getInitEntity() {
		return initEntity;
	}

	public void setInitEntity(InitEntity initEntity) {
		this.initEntity = initEntity;
	}

	public AdEntity getmCacheAD() {
		return mCacheAD;
	}

	public void setmCacheAD(AdEntity mCacheAD) {
		this.mCacheAD = mCacheAD;
	}

	public List<AdEntity> getAppWallLIst() {
		return appWallLIst;
	}

	public void setAppWallLIst(List<AdEntity> appWallLIst) {
		this.appWallLIst = appWallLIst;
	}

	public InitEntity getmInitEntity() {
		return mInitEntity;
	}

	public void setmInitEntity(InitEntity mInitEntity) {
		this.mInitEntity = mInitEntity;
	}

	/**
	 * Created in init. getClassifyData and getAllAdCacheData hand it to the parser, so init must
	 * run before either is called.
	 */
	private ImageCache mCache;

	private AdDataManagement() {

	}

	/**
	 * The default ImageLoader setup runs only once, together with creation of the instance.
	 */
	public static AdDataManagement getInstance() {

		if (uniqueInstance == null) {
			uniqueInstance = new AdDataManagement();
			// imageloader
			ImageLoader.getInstance().initDefault();
		}
		return uniqueInstance;
	}

	/**
	 * Null until init has run.
	 */
	public DBHelper getDBHelper() {

		return dbHelper;
	}

	/**
	 * The order of the steps matters. ScreenAdapterUtil is set up before the request because the
	 * later image prefetch reads ScreenAdapterUtil.density. dbHelper, mContext and mCache are also
	 * assigned before the request so its callbacks can use them.
	 */
	public void init(Context c, String appId, String appSec, String channelId,
			String userId) {
		dbHelper = new DBHelper(c);
		mContext = c;
		// 屏幕适配
		DisplayMetrics dm = c.getResources().getDisplayMetrics();
		LANVERIA_SDK_AD_ID = appId;
		LANVERIA_SDK_AD_SEC = appSec;
		LANVERIA_SDK_AD_CHANNEL = channelId;
		// 保存内部缓存
		mCache = new ImageCache();
		ScreenAdapterUtil.init(dm);
		initAdInfoFromServer(c);
		userID = userId;
		// With a null handler, onChange is delivered on an arbitrary thread rather than the main
		// thread.
		downloadObserver = new DownloadChangeObserver(null);
		manager = (DownloadManager) c
				.getSystemService(Context.DOWNLOAD_SERVICE);
		c.getContentResolver().registerContentObserver(CONTENT_URI, true,
				downloadObserver);
	}

	private void initAdInfoFromServer(final Context context) {

		// 初始化广告数据
		ServerRequest.getInitFromServer(context,
				new ResponseListener<HttpResult>() {

					@Override
					public void onSuccess(final HttpResult response) {
						
						// Set to 1 as soon as the HTTP call succeeds, before the payload is
						// checked, so it can be 1 while appState later becomes ERROR.
						adInitSuccess = 1;
						
						// Each successful init starts the float window service with type 2.
						Intent intent = new Intent(context, FloatWindowService.class);
						intent.putExtra("type", 2);
						context.startService(intent);
						
						// The response bytes are decoded with the platform default charset.
						String result = new String(response.result);
						JsonParseUtil.parseAdInitialization(result);
						// GIF icons are not preloaded as bitmaps; only other formats go into the
						// cache.
						if (!Config.serverIconUrl.contains(".gif")) {
							mCache.loadBitmap(Config.serverIconUrl, 0, true);
						}
						if (!Config.serverPressIconUrl.contains(".gif")) {
							mCache.loadBitmap(Config.serverPressIconUrl, 0,
									true);
						}
						BLog.i("AD", "initAdInfoFromServer success");
						// 广告广场是否初始化成功
						if (initEntity != null) {

							// 删除过期的图片
							FileUtil.deleteImage(initEntity
									.getImage_cache_time());

							String url = initEntity.getServer_path();
							// Example: ad_status 1, status 1, ad_types {"1","5"} and a non-empty
							// server path continue. The same values with an empty ad_types array
							// fall to the else branch and set ERROR.
							if (initEntity.getAd_status() == 1
									&& initEntity.getStatus() == 1
									&& initEntity.getAd_types() != null
									&& initEntity.getAd_types().length != 0
									&& url != null && !url.equals("")) {
								// ad_status与status都为1且有广告类型和服务器地址时才去请求服务器
								// 设置正常广告的地址
								RequestConfig.NORMAL_IP = url;

								// 上报设置
								if (initEntity.getReport_mode().equals("imei")) {
									// The "imei" mode sets the active-report base; any other mode
									// sets the URL suffix instead. Both get a trailing slash.
									RequestConfig.ACTIVE_IP = initEntity
											.getReport_domain() + "/";
								} else {
									RequestConfig.PIECE_URL_AFTER = initEntity
											.getReport_domain() + "/";
								}

								// 广告类型
								adtypes = initEntity.getAd_types();
								// adtypes must be assigned first because setAppState reads it
								// through adtypeExist. This call must also come before
								// getAllAdCacheData, which sends nothing unless appState is
								// NROMAL.
								setAppState(AdDataManagement.NROMAL);
								// 普通广告数据请求
								getAllAdCacheData(initEntity.getAd_types(),
										context);

								// Type "4" marks the classify data; without it no classify request
								// is made.
								boolean classifyExist = adtypeExist("4");
								if (classifyExist){
									getClassifyData(context);
								}
								
								// 海报
								getPosterData(mContext);

								// 是否开启金币浮标数据请求
								if (initEntity.getFloatState().equals(
										"inspired")) {
									// Sent only when floatState is exactly "inspired".
									getH5GoldData(context);
								}
								// 请求深度打开数据
								if (initEntity.getDepthState() == 1) {
									getH5DepthGoldData(context);
								}
								// 请求 H5 数据
								getH5Data(context);

								APPID = initEntity.getApp_id();

								// 设置安装上报数据
								REPORT_TYPE = initEntity.getReport_mode();
								reportInstallData(context, REPORT_TYPE);
								// 上报本地数据库中保存的展现和点击数据
								List<LocalReportEntity> exposureList = DaoFactory
										.getLocalEventDao()
										.getAllLocalReportEntityList("exposure");
								// The payload is built before the size check, even when the list
								// is empty.
								String data = RequestConfig
										.getLocalReportData(exposureList);

								// The click upload runs only inside the exposure upload's success
								// callback. If there are no stored exposures, stored clicks are
								// not sent in this run. If the exposure upload fails, both kinds
								// stay in the database for the next init.
								if (exposureList.size() != 0) {
									aDshowLocalReport("exposure", data, context,
											new ResponseListener<HttpResult>() {

												@Override
												public void onSuccess(
														HttpResult response) {

													List<LocalReportEntity> clickList = DaoFactory
															.getLocalEventDao()
															.getAllLocalReportEntityList(
																	"click");
													String dataclick = RequestConfig
															.getLocalReportData(clickList);

													// 上报点击前 需要删除展现
													DaoFactory
															.getLocalEventDao()
															.deleteDataByType(
																	"exposure");
													if (clickList.size() != 0) {
														aDshowLocalReport(
																"click",
																dataclick,
																context,
																new ResponseListener<HttpResult>() {

																	@Override
																	public void onSuccess(
																			HttpResult response) {
																		DaoFactory
																				.getLocalEventDao()
																				.deleteDataByType(
																						"click");
																	}

																	@Override
																	public void onError(
																			HttpResult response) {
																	}
																});
													}
												}

												@Override
												public void onError(
														HttpResult response) {
												}
											});
								}
							} else {

								// The init data failed one of the checks, so the per-type states
								// become INIT_FAILE.
								setAppState(AdDataManagement.ERROR);
							}
						} else {
							setAppState(AdDataManagement.ERROR);
						}
					}

					@Override
					public void onError(HttpResult response) {

						// A failed request marks init as failed, and setAppState sets all per-type
						// states to INIT_FAILE.
						adInitSuccess = 0;
						
						BLog.i("AD", "initAdInfoFromServer faile");
						setAppState(AdDataManagement.ERROR);
					}
				});

	}

	/**
	 * Both flags are read once at the start, and each is cleared to false only when
	 * parseInstallDada reports success, so failed reports are retried on a later init. For the
	 * first compared report mode, only the user report is sent. For other modes with is_first set,
	 * the user report runs only after the install report succeeds. Without is_first, the user
	 * report is sent alone.
	 */
	public void reportInstallData(final Context c, String reportType) {
		boolean isFirst = SharePerenceUtil.getBooleanValue(c,
				"is_first");
		final boolean isFirstUser = SharePerenceUtil.getBooleanValue(c,
				"is_first_userid_report");

		if (reportType.equals("appsflyer")) {
			if (isFirstUser) {
				ServerRequest
						.reportUseridEvent(c, new ResponseListener<HttpResult>() {

							@Override
							public void onSuccess(HttpResult response) {
								String result = new String(response.result);
								boolean isSuccess = JsonParseUtil
										.parseInstallDada(result);
								if (isSuccess) {
									SharePerenceUtil.saveBoolean(c, false,
											"is_first_userid_report");
								}
							}

							@Override
							public void onError(HttpResult response) {

							}
						});
			}

		} else {
			// 第一个请求
			if (isFirst) {
				ServerRequest.reportInstall(reportType, c,
						new ResponseListener<HttpResult>() {

							@Override
							public void onSuccess(HttpResult response) {
								String result = new String(response.result);
								boolean isSuccess = JsonParseUtil
										.parseInstallDada(result);
								if (isSuccess) {
									SharePerenceUtil.saveBoolean(c, false,
											"is_first");
								}
								// Uses the value of isFirstUser read before the install request,
								// not a fresh read.
								if (isFirstUser) {
									// 上报用户
									ServerRequest
											.reportUseridEvent(
													c,
													new ResponseListener<HttpResult>() {

														@Override
														public void onSuccess(
																HttpResult response) {
															String result = new String(
																	response.result);
															boolean isSuccess = JsonParseUtil
																	.parseInstallDada(result);
															if (isSuccess) {
																SharePerenceUtil
																		.saveBoolean(
																				c,
																				false,
																				"is_first_userid_report");
															}
														}

														@Override
														public void onError(
																HttpResult response) {
														}
													});
								}
							}

							@Override
							public void onError(HttpResult response) {
							}
						});
			} else {
				if (isFirstUser) {
					ServerRequest
							.reportUseridEvent(c,
									new ResponseListener<HttpResult>() {

										@Override
										public void onSuccess(
												HttpResult response) {
											String result = new String(
													response.result);
											boolean isSuccess = JsonParseUtil
													.parseInstallDada(result);
											if (isSuccess) {
												SharePerenceUtil
														.saveBoolean(
																c,
																false,
																"is_first_userid_report");
											}
										}

										@Override
										public void onError(HttpResult response) {
										}

									});
				}
			}
		}
	}

	/**
	 * 请求 H5 数据
	 * */
	public void getH5Data(Context context) {
		// A rejected or failed response leaves the previously stored H5 value unchanged.
		ServerRequest.getH5AdTypeDataFromServer(context,
				new ResponseListener<HttpResult>() {

					@Override
					public void onSuccess(HttpResult response) {
						String result = new String(response.result);
						boolean isSuccess = JsonParseUtil
								.checkRequesState(result);
						if (isSuccess) {
							AdDataManagement.getInstance().setH5Value(result);
						}
					}

					@Override
					public void onError(HttpResult response) {
					}
				});
	}

	/**
	 * 请求 H5 浮标数据
	 * */
	public void getH5GoldData(Context context) {
		ServerRequest.getGoldData(context, new ResponseListener<HttpResult>() {

			@Override
			public void onSuccess(HttpResult response) {
				String result = new String(response.result);
				boolean isSuccess = JsonParseUtil.checkRequesState(result);
				if (isSuccess) {
					// The response is parsed for the gold entity before the raw text is stored.
					JsonParseUtil.parseGoldAdData(result);
					AdDataManagement.getInstance().setH5GgoldValue(result);
				}
			}

			@Override
			public void onError(HttpResult response) {
			}
		});
	}

	/**
	 * 请求 H5 深度悬浮数据
	 * */
	public void getH5DepthGoldData(Context context) {
		ServerRequest.getDepthGoldData(context,
				new ResponseListener<HttpResult>() {

					@Override
					public void onSuccess(HttpResult response) {
						String result = new String(response.result);
						boolean isSuccess = JsonParseUtil
								.checkRequesState(result);
						if (isSuccess) {
							AdDataManagement.getInstance()
									.setH5DepthGgoldValue(result);
						}
					}

					@Override
					public void onError(HttpResult response) {
					}
				});
	}

	/** 获取海抱WELCOME */
	public void getPosterData(final Context context) {
		ServerRequest.getSpecilaDataFromServer(context,
				new ResponseListener<HttpResult>() {

					@Override
					public void onSuccess(HttpResult response) {
						String result = new String(response.result);
						boolean isSuccess = JsonParseUtil
								.checkRequesState(result);
						if (isSuccess) {
							// The poster list is filled only when the state check passes;
							// otherwise the previous list stays.
							JsonParseUtil.paserPoster(result);
						}
					}

					@Override
					public void onError(HttpResult response) {
					}
				});
	}

	/** 获取所有的分类的数据 */
	public void getClassifyData(final Context context) {
		ServerRequest.getClassifyAdTypeDataFromServer(context,  new ResponseListener<HttpResult>() {
			@Override
			public void onSuccess(HttpResult response) {
				String result = new String(response.result);
				// Unlike the other requests, this response is parsed without a checkRequesState
				// call.
				JsonParseUtil.paserClassifyData(result, mCache);
			}

			@Override
			public void onError(HttpResult response) {
			}
		});
	}
	
	
	/** 获取所有的推荐位和横幅数据 */
	public void getAllAdCacheData(String[] adtypes, final Context context) {
		// Does nothing unless appState is already NROMAL, so callers must set the state first.
		if (appState == NROMAL) {
			ServerRequest.getAllAdTypeDataFromServer(adtypes, context,
					new ResponseListener<HttpResult>() {

						@Override
						public void onSuccess(HttpResult response) {
							String result = new String(response.result);
							JsonParseUtil.parseAllAdData(result, mCache);
							// Recomputes the per-type states now that parsing may have filled the
							// lists and mCacheAD.
							setAppState(appState);

							// 图片缓存
							if (mCacheAD != null) {
								// 是否有图片
								String url = "";

								// 适配图片
								float dpi = ScreenAdapterUtil.density;
								// Example: density 1.2 selects the ldpi URL and 1.5 the mdpi URL.
								// Both 2.0 and densities below 1.0, such as 0.75, fall through to
								// the hdpi URL.
								if (dpi >= 1.0f && dpi < 1.4f) {

									url = mCacheAD.getLdpiImageurl();
								} else if (dpi >= 1.4f && dpi < 1.8f) {

									url = mCacheAD.getMdpiImageurl();

								} else {

									url = mCacheAD.getHdpiImageurl();
								}
								// 图片缓存
								mCache.loadBitmap(url, 0, true);
							}

						}

						@Override
						public void onError(HttpResult response) {
							// On failure the lists keep their old contents, so enabled types with
							// empty caches get NODATA.
							setAppState(appState);
						}
					});
		}
	}

	// 上报成功、展现、点击 数据
	public boolean aDshowReport(String reportType, String data,
			Context context, ResponseListener<HttpResult> l) {
		// Always returns false; the report outcome arrives only through the listener.
		ServerRequest.reportAdEvent(reportType, data, context, l);
		return false;
	}

	public boolean aDshowLocalReport(String reportType, String data,
			Context context, ResponseListener<HttpResult> l) {
		ServerRequest.reportLocalAdEvent(reportType, data, context, l);
		return false;
	}

	public int getAppState() {
		return appState;
	}

	/**
	 * Linear scan of the server-provided types; a null adtypes counts as absent for every type.
	 */
	public boolean adtypeExist(String type) {
		if (adtypes != null) {
			for (int i = 0; i < adtypes.length; i++) {
				if (type.equals(adtypes[i])) {
					return true;
				}
			}
			return false;
		} else {
			return false;
		}
	}

	/**
	 * Example: adtypes {"1","2"}, mCacheAD null and a wall list of 3 give interstitial NODATA,
	 * wall NROMAL and banner ERROR. Any value other than NROMAL sets all three to INIT_FAILE.
	 */
	public void setAppState(int appState) {
		this.appState = appState;
		if (appState == NROMAL) {
			boolean interstitialExist = adtypeExist("2");
			// 是否存在 -插屏广告
			if (interstitialExist) {
				if (mCacheAD == null) {
					// 存在 -无缓存
					setAppInterstitialState(NODATA);
				} else {
					// 存在 -有缓存
					setAppInterstitialState(NROMAL);
				}
			} else {
				setAppInterstitialState(ERROR);
			}

			boolean addWallExist = adtypeExist("1");
			// 是否存在 -应用墙广告
			if (addWallExist) {
				if (appWallLIst.size() == 0) {
					// 存在 -无缓存
					setAppWallState(NODATA);
				} else {
					// 存在 -有缓存
					setAppWallState(NROMAL);
				}
			} else {
				setAppWallState(ERROR);
			}
			
			
			// 是否存在 -横幅广告
			boolean isBannerExist = adtypeExist("5");
			if(isBannerExist){
				if(appBannerList.size() == 0){
					// 存在 -无缓存
					setAppBannerState(NODATA);
				}else{
					// 存在 -有缓存
					setAppBannerState(NROMAL);
				}
			}else{
				setAppBannerState(ERROR);
			}
			
		} else {
			// 全局广告不存在 （包括请求失败）
			setAppWallState(INIT_FAILE);
			setAppInterstitialState(INIT_FAILE);
			setAppBannerState(INIT_FAILE);
		}
	}

	/**
	 * 金币广告上报
	 */
	public void reportGoldSuccessData(Context c, String reportType,
			ResponseListener listener) {

		// Forwards directly to the server request; the result is reported only through the
		// listener.
		ServerRequest.reportAdGoldEvent(reportType, c, listener);
	}

	/**
	 * 深度悬浮广告上报
	 */
	public void reportDepthGoldSuccessData(Context c, String ad_group_id,
			String reportType, ResponseListener listener) {
		ServerRequest.reportAdDepthGoldEvent(ad_group_id, reportType, c,
				listener);
	}

	// 清除所有数据
	public void clearAll(Context context) {

		// Clears caches, the notification bar, the service and download tracking. The ad lists,
		// states and dbHelper keep their values.
		if (mCache != null) {
			mCache.clearCache();
		}
		// 删除顶部通知
		AdWallManager.getInstance().removeRecommendBar(context);
		// 停止服务
		AdWallManager.getInstance().stopAdService(context);

		// Emptying the tracked ids leaves queryDownloadStatus nothing to query.
		DownloadCompleteBroadcastReceiver.downLoadHashMap.clear();
		if (downloadObserver != null) {
			context.getContentResolver().unregisterContentObserver(
					downloadObserver);
		}
	}

	/**
	 * Stored and returned by the accessors below; nothing in this class calls it.
	 */
	public interface GetGoldListener {
		void getGoldState(int state, String data);
	}

	/**
	 * 保存广告上报数据到本地数据库
	 * 
	 * @param ads
	 * @param type
	 */
	public void saveReportData(List<AdEntity> ads, String type, long eventtime) {
		// Creates one row per ad, all with the same type and event time. adgroup_id is turned into
		// text. An empty list saves an empty batch. The init chain later uploads the rows stored
		// as "exposure" and "click".
		LocalEventDao dao = DaoFactory.getLocalEventDao();
		List<LocalReportEntity> entities = new ArrayList<LocalReportEntity>();
		for (int i = 0; i < ads.size(); i++) {
			AdEntity adEntity = ads.get(i);
			LocalReportEntity localReportEntity = new LocalReportEntity();
			localReportEntity.setAdcampaign_id(adEntity.getAdcampaign_id());
			localReportEntity.setAdgroup_id(adEntity.getAdgroup_id() + "");
			localReportEntity.setAdset_id(adEntity.getAdset());
			localReportEntity.setEvent_type(type);
			localReportEntity.setEvent_time(eventtime);
			entities.add(localReportEntity);
		}
		dao.saveLocalReportEntityList(entities);
	}

	public class DownloadChangeObserver extends ContentObserver {

		public DownloadChangeObserver(Handler handler) {
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange) {
			// Each change notification re-queries every tracked download.
			queryDownloadStatus();
		}
	}

	// 刷新下载列表
	@SuppressLint("NewApi")
	private void queryDownloadStatus() {
		// One Query object is reused for every tracked id. The previous cursor is closed before
		// each new query, so at most one is open, and the finally block closes the last one. Any
		// exception ends the scan for this notification without broadcasts for the remaining ids.
		Cursor c = null;
		try {
			DownloadManager.Query query = new DownloadManager.Query();
			Iterator<Long> iter = DownloadCompleteBroadcastReceiver.downLoadHashMap
					.keySet().iterator();
			while (iter.hasNext()) {

				long key = iter.next();
				query.setFilterById(key);
				if (c != null) {
					c.close();
				}
				c = manager.query(query);
				if (c != null && c.moveToFirst()) {
					int status = c.getInt(c
							.getColumnIndex(DownloadManager.COLUMN_STATUS));
					int reasonIdx = c
							.getColumnIndex(DownloadManager.COLUMN_REASON);
					int titleIdx = c
							.getColumnIndex(DownloadManager.COLUMN_TITLE);
					int fileSizeIdx = c
							.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
					int bytesDLIdx = c
							.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
					String title = c.getString(titleIdx);
					int fileSize = c.getInt(fileSizeIdx);
					int bytesDL = c.getInt(bytesDLIdx);
					c.getInt(reasonIdx);

					// Build the string (module name) + newline + (download
					// progress)
					StringBuilder sb = new StringBuilder();
					sb.append(title).append("\n");
					sb.append("Downloaded ").append(bytesDL).append(" / ")
							.append(fileSize);

					// Only paused, pending and running downloads produce a broadcast; successful
					// and failed ones are ignored here.
					switch (status) {
					case DownloadManager.STATUS_PAUSED:
					case DownloadManager.STATUS_PENDING:
					case DownloadManager.STATUS_RUNNING:
						// 发广播去刷新前台button显示
						Intent intent = new Intent();
						// Receivers must register for this exact action. Example extras: filesize
						// 2048000, filedownlingsize 512000, and downId set to the DownloadManager
						// id.
						intent.setAction("com.report.download");
						intent.putExtra("filesize", fileSize);
						intent.putExtra("filedownlingsize", bytesDL);
						intent.putExtra("downId", key);
						mContext.sendBroadcast(intent);
						break;
					}

				}
			}

		} catch (Exception e) {

		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	/**
	 * Returns whatever setmGoldListener last stored, or null.
	 */
	public GetGoldListener getmGoldListener() {
		return mGoldListener;
	}

	public void setmGoldListener(GetGoldListener mGoldListener) {
		this.mGoldListener = mGoldListener;
	}
}
