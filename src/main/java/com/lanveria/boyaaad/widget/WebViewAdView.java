/*
 * Hosts an H5 ad page in a WebView inside a dialog and links it to the native download and
 * reporting code. The constructor registers a receiver for download progress, sizes the frame and
 * sets up the WebView. setData then gathers finished APK names and installed package names and
 * loads the page, and onPageFinished passes those, with the ad list JSON, to the page's ad.show.
 * The page answers by navigating to special URLs: a getdata URL carries one ad to download or
 * install, and a reportdata URL carries exposures to report. Progress broadcasts go to
 * ad.changeProgressBar for ads whose page id is in h5Map.
 */
package com.lanveria.boyaaad.widget;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.lanveria.boyaaad.Entity.AdEntity;
import com.lanveria.boyaaad.admanager.AdDataManagement;
import com.lanveria.boyaaad.broadcast.DownloadCompleteBroadcastReceiver;
import com.lanveria.boyaaad.httpUtil.HttpResult;
import com.lanveria.boyaaad.network.ResponseListener;
import com.lanveria.boyaaad.network.request.RequestConfig;
import com.lanveria.boyaaad.network.request.ServerRequest;
import com.lanveria.boyaaad.service.FloatWindowService;
import com.lanveria.boyaaad.util.DownAppUtil;
import com.lanveria.boyaaad.util.JsonParseUtil;
import com.lanveria.boyaaad.util.PackageUtil;
import com.lanveria.boyaaad.util.ResourceUtil;
import com.lanveria.boyaaad.util.ScreenAdapterUtil;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

/**
 * H5 页面
 * 
 */

public class WebViewAdView extends LinearLayout {

	private CusWebView webview;
	private View mRootView;
	private Context mContext;
	boolean firstDown = true;
	private ImageView mCloseBtn;
	/**
	 * Broadcast action for download progress; its intents carry downId, filesize and
	 * filedownlingsize extras.
	 */
	private static final String ACTION = "com.report.download";
	/**
	 * Maps adgroup id to the page's own id for that ad, filled from getdata URLs; it is static, so
	 * every instance shares it, and nothing here clears it.
	 */
	public static HashMap<Integer, String> h5Map = new HashMap<Integer, String>();
	/**
	 * Adgroup ids whose click report the server accepted; an entry stops further click reports for
	 * that ad.
	 */
	private HashMap<Integer, Boolean> isDownMap = new HashMap<Integer, Boolean>();
	/**
	 * APK files found in the download folder by the last setData; stays empty when that folder is
	 * missing or cannot be listed.
	 */
	File[] filelist = {};
	private String h5ListValue;
	/**
	 * downList and installAppList are JSON array strings for ad.show, built by setData before the
	 * page loads.
	 */
	String downList = "";
	String installAppList = "";
	Dialog mDlg;
	private FrameLayout mFrameLayout;
	DownReveiver myReceiver;
	private Handler handler = new Handler();
	LinearLayout linearLayout;

	public WebViewAdView(Context context) {
		super(context);
		mContext = context;
		mRootView = LayoutInflater.from(context).inflate(
				ResourceUtil.getLayoutId(mContext, "lanveria_ad_h5_main"), this);
		initView();
		initEvent();

	}

	public void initView() {
		try {
			myReceiver = new DownReveiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction(ACTION);
			// The only unregister call is in the dismiss listener that setDialog installs.
			mContext.registerReceiver(myReceiver, filter);
			webview = (CusWebView) mRootView.findViewById(ResourceUtil.getId(
					mContext, "lanveria_ad_wb"));
			mCloseBtn = (ImageView) mRootView.findViewById(ResourceUtil.getId(
					mContext, "lanveria_ad_h5_btn_close"));
			mFrameLayout = (FrameLayout) mRootView.findViewById(ResourceUtil
					.getId(mContext, "lanveria_ad_h5_fl_root"));
			linearLayout = (LinearLayout) mRootView
					.findViewById(ResourceUtil.getId(mContext,
							"lanveria_ad_ll_webview_loading"));
			
			LinearLayout.LayoutParams params = (LayoutParams) mFrameLayout
					.getLayoutParams();
			DisplayMetrics dm = getResources().getDisplayMetrics();
			ScreenAdapterUtil.init(dm);
			// Width is 80% of the landscape height or the portrait width; height is 93% of that
			// same length when heightPixels exceeds 800, else 95%. E.g. portrait 720x1280 gives
			// 576 wide and 669 high.
			if (ScreenAdapterUtil.isLandscape(mContext)) {
				if (dm.heightPixels > 800) {
					params.height = (int) (dm.heightPixels * 0.93);
				} else {
					params.height = (int) (dm.heightPixels * 0.95);
				}
				params.width = (int) (dm.heightPixels * 0.8);
			} else {
				if (dm.heightPixels > 800) {
					params.height = (int) (dm.widthPixels * 0.93);
				} else {
					params.height = (int) (dm.widthPixels * 0.95);
				}
				params.width = (int) (dm.widthPixels * 0.8);
			}
			mFrameLayout.setLayoutParams(params);
			// JavaScript is needed because ad.show and ad.changeProgressBar are called through
			// javascript: URLs.
			WebSettings webSettings = webview.getSettings();
			webSettings.setJavaScriptEnabled(true);
			// 禁用密碼保存
			webSettings.setSaveFormData(false);
			webSettings.setSavePassword(false);
			webSettings.setSupportZoom(false);
			webview.setWebViewClient(new MyWebViewClient());
			webview.setWebChromeClient(new WebChromeClient());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void initEvent() {
		mCloseBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (null != mDlg) {
					mDlg.cancel();
				}
			}
		});
	}

	private class MyWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			try {
				// The pairs below are split from the raw url, then each is decoded, so a value
				// that is itself an encoded URL keeps its "&" and "=".
				String rawUrl = url;
				url = URLDecoder.decode(url);
				Log.i("AD", url);
				String[] datas;
				int type = 0;
				// Each piece split on '&' is matched by name: adgroup_id by contains, the rest by
				// prefix. split('=', 2) keeps any '=' inside a value. E.g. 'name=My%20App' gives
				// setName('My App').
				if (url.startsWith("http://getdata")) {
					final AdEntity mAdEntity = new AdEntity();
					datas = rawUrl.split("&");
					for (int i = 0; i < datas.length; i++) {
						String[] detailDatas = null;
						if (datas[i].contains("adgroup_id")) {
							detailDatas = URLDecoder.decode(datas[i]).split("=", 2);
							if (detailDatas.length >= 2) {
								mAdEntity.setAdgroup_id(Integer
										.valueOf(detailDatas[1]));
							}
						} else if (datas[i].startsWith("adset_id")) {
							detailDatas = URLDecoder.decode(datas[i]).split("=", 2);
							if (detailDatas.length >= 2) {
								mAdEntity.setAdset(detailDatas[1]);
							}
						} else if (datas[i].startsWith("adcampaign_id")) {
							detailDatas = URLDecoder.decode(datas[i]).split("=", 2);
							if (detailDatas.length >= 2) {
								mAdEntity.setAdcampaign_id(detailDatas[1]);
							}
						} else if (datas[i].startsWith("name")) {
							detailDatas = URLDecoder.decode(datas[i]).split("=", 2);
							if (detailDatas.length >= 2) {
								mAdEntity.setName(detailDatas[1]);
							}
						} else if (datas[i].startsWith("link_ur")) {
							detailDatas = URLDecoder.decode(datas[i]).split("=", 2);
							if (detailDatas.length >= 2) {
								mAdEntity.setLink_url(detailDatas[1]);
							}
						} else if (datas[i].startsWith("report_mode")) {
							detailDatas = URLDecoder.decode(datas[i]).split("=", 2);
							if (detailDatas.length >= 2) {
								mAdEntity.setReport_mode(detailDatas[1]);
							}
						}

						else if (datas[i].startsWith("type")) {
							detailDatas = URLDecoder.decode(datas[i]).split("=", 2);
							if (detailDatas.length >= 2) {
								type = Integer.valueOf(detailDatas[1]);
							}
						}

						else if (datas[i].startsWith("id")) {
							detailDatas = URLDecoder.decode(datas[i]).split("=", 2);
							if (detailDatas.length >= 2) {
								h5Map.put(mAdEntity.getAdgroup_id(),
										detailDatas[1]);
							}
						}

					}
					// 下载
					if (type == 0) {
						List<AdEntity> ads = new ArrayList<AdEntity>();
						ads.add(mAdEntity);
						String data = RequestConfig.getReportData(ads);
						// Follows the same flow as a grid tap: imei mode downloads in-app and
						// reports the click until a response is accepted; other modes open the
						// click URL outside.
						if (mAdEntity.getReport_mode().equals("imei")) {
							boolean isdown = DownAppUtil
									.checkIsDownload(mAdEntity
											.getAdgroup_id());
							if (isdown) {
								LanveriaToast
										.show(mContext,
												mContext.getString(
														ResourceUtil
																.getStringId(
																		mContext,
																		"lanveria_ad_start_download_app"),
														mAdEntity.getName()), Toast.LENGTH_LONG,
												Gravity.BOTTOM);
								return true;
							}
							DownAppUtil.startDownApp(mContext, mAdEntity);
							Boolean isdowned = isDownMap.get(mAdEntity
									.getAdgroup_id());
							if (isdowned == null) {

								AdDataManagement
										.getInstance()
										.aDshowReport(
												"click",
												data,
												mContext,
												new ResponseListener<HttpResult>() {
												@Override
												public void onSuccess(HttpResult response) {
													String result = new String(response.result);
													boolean isSuccess = JsonParseUtil.parseInstallDada(result);
													if (isSuccess) {
														isDownMap.put(mAdEntity.getAdgroup_id(), true);
													}
												}

												@Override
												public void onError(HttpResult response) {
													// The one-ad click is stored with firstServerTime
													// plus pastTime times 1000.
													AdDataManagement.getInstance().saveReportData(ads, "click",FloatWindowService.firstServerTime+
															FloatWindowService.pastTime*1000L);
												}
								});

							}
						} else {
							String url2 = ServerRequest.getRequestUrl("click",
									data, mContext);
							Uri uri = Uri.parse(url2);
							Intent intent = new Intent(Intent.ACTION_VIEW, uri);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							mContext.startActivity(intent);
						}
						return true;
					}
					// 安装
					else {
						// The APK is looked up by ad name under Download_Ad on external storage.
						// The installer starts only when the file exists and its canonical path
						// lies in that folder, so a name with '../' leading elsewhere does
						// nothing.
						final String apkPath = "/Download_Ad/"
								+ mAdEntity.getName() + ".apk";
						String fileName = Environment
								.getExternalStorageDirectory() + apkPath;
						File file = new File(fileName);
						File apkDir = new File(Environment
								.getExternalStorageDirectory() + "/Download_Ad");
						if (null != file && file.exists()
								&& isInsideFolder(apkDir, file)) {
							// The dialog is closed before the installer starts.
							mDlg.dismiss();
							Intent intent = new Intent();
							intent.setAction(Intent.ACTION_VIEW);
							intent.addCategory(Intent.CATEGORY_DEFAULT);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							intent.setType("application/vnd.android.package-archive");
							intent.setDataAndType(Uri.parse("file://"
									+ fileName),
									"application/vnd.android.package-archive");
							mContext.startActivity(intent);

						}
					}
				}

				// Checked separately, after the getdata branch. The decoded query after '?' goes
				// to parseHtml5, and the resulting ads are reported together as one exposure, or
				// saved with the same timestamp if the request fails.
				if (url.startsWith("http://reportdata")) {
					url = url.substring(url.indexOf("?") + 1);
					final List<AdEntity> shown = JsonParseUtil.parseHtml5(url);
					String data = RequestConfig.getReportData(shown);
					AdDataManagement.getInstance().aDshowReport(
							"exposure",
							data,
							mContext,
							new ResponseListener<HttpResult>() {

								@Override
								public void onSuccess(HttpResult response) {
								}

								@Override
								public void onError(HttpResult response) {
									AdDataManagement.getInstance().saveReportData(shown, "exposure",FloatWindowService.firstServerTime+
											FloatWindowService.pastTime*1000L);
								}
							});
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			return true;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);

		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			try {
				// jsString wraps each value before it is placed in the script. If setData never
				// ran, h5ListValue is null, the exception is caught, and the loading layer and
				// WebView stay as they were.
				webview.loadUrl("javascript:ad.show(" + CusWebView.jsString(h5ListValue.trim())
						+ " ," + CusWebView.jsString(downList) + " ,"
						+ CusWebView.jsString(installAppList) + ")");
				// The loading layer is cleared and the WebView shown only after ad.show has been
				// sent.
				linearLayout.setBackgroundColor(Color.TRANSPARENT);
				webview.setVisibility(VISIBLE);

			} catch (Exception e) {

			}

		}

		@Override
		public void onLoadResource(WebView view, String url) {
			super.onLoadResource(view, url);
		}
	}

	/**
	 * Appending the separator keeps a sibling such as Download_AdX from matching. E.g.
	 * /sdcard/Download_Ad/../x.apk resolves to /sdcard/x.apk and fails the prefix test.
	 */
	private static boolean isInsideFolder(File dir, File file)
			throws IOException {
		String base = dir.getCanonicalPath() + File.separator;
		return file.getCanonicalPath().startsWith(base);
	}

	@SuppressLint("HandlerLeak")
	class InterstitialAdHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			int what = msg.what;
		}
	}

	/**
	 * Must run before the page loads, because onPageFinished reads h5ListValue, downList and
	 * installAppList. Every .apk in the folder whose base name matches no entry in downLoadHashMap
	 * goes into downList, so APKs tracked there are left out. installAppList holds every installed
	 * package name.
	 */
	public void setData(String url, String valueH5) {
		h5ListValue = valueH5;
		File file = new File(Environment.getExternalStoragePublicDirectory(
				"/Download_Ad").getAbsolutePath());
		if (null != file) {
			if (file.isDirectory()) {
				File[] files = file.listFiles();
				if (files != null) {
					filelist = files;
				}
			}
		}

		String name, nameReal;
		JSONArray array = new JSONArray();
		for (int i = 0; i < filelist.length; i++) {
			name = filelist[i].getName();
			if (name.contains(".apk")) {
				// indexOf finds the first '.apk', so 'a.apk.b' yields 'a'.
				int position = name.indexOf(".apk");
				nameReal = name.substring(0, position);
				Iterator<Map.Entry<Long, AdEntity>> iter = DownloadCompleteBroadcastReceiver.downLoadHashMap
						.entrySet().iterator();
				boolean isDown = false;
				while (iter.hasNext()) {
					Map.Entry<Long, AdEntity> entry = iter.next();
					AdEntity downAdEntity = entry.getValue();
					if (downAdEntity.getName().equals(nameReal)) {
						isDown = true;
						break;
					}
				}
				if (!isDown) {
					array.put(nameReal);
				}
			}

		}
		JSONArray arrayInstall = new JSONArray();
		List<String> packagesList = PackageUtil.getAllPackageName(mContext);
		for (int i = 0; i < packagesList.size(); i++) {
			arrayInstall.put(packagesList.get(i));
		}
		installAppList = arrayInstall.toString();
		downList = array.toString();
		webview.loadUrl(url);
	}

	/**
	 * Expects a non-null dialog; its dismiss listener unregisters the receiver and nulls it, so a
	 * second dismiss skips the unregister.
	 */
	public void setDialog(Dialog dlg) {
		mDlg = dlg;
		mDlg.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				if (mContext == null) {
					return;
				}
				if (myReceiver != null) {
					try {
						mContext.unregisterReceiver(myReceiver);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				myReceiver = null;
			}
		});

	}

	class DownReveiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (ACTION.equals(intent.getAction())) {
				// downId keys downLoadHashMap. Progress reaches the page only for ads the page
				// gave an id through a getdata URL, passed as filesize, filedownlingsize and that
				// id in order.
				long id = intent.getLongExtra("downId", 0);
				AdEntity downAdEntity = DownloadCompleteBroadcastReceiver.downLoadHashMap
						.get(id);
				if (null != downAdEntity) {
					String appId = h5Map.get(downAdEntity.getAdgroup_id());
					if (appId != null && !appId.equals(""))
						webview.loadUrl("javascript:ad.changeProgressBar("
								+ intent.getIntExtra("filesize", 0) + ","
								+ intent.getIntExtra("filedownlingsize", 0)
								+ ",'" + appId + "')");
				}
			}
		}
	}

}
