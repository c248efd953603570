/*
 * Shows an HTML5 ad page in a WebView sized to fit a dialog, and turns the page's navigation
 * requests into native actions such as downloads, app launches, installs and server reports. The
 * constructor inflates the layout, sizes the frame and WebView, and registers a receiver for
 * download progress. setDialog makes the dialog's dismissal unregister that receiver. setData
 * collects the downloaded-APK list and the installed packages before loading the page, and
 * onPageFinished hands those lists and the view size to the page script. Later requests to the
 * getdata, reportdata and getstate hosts are handled natively, and the results go back to the page
 * through javascript: URLs.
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
import com.lanveria.boyaaad.admanager.AdWallManager;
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
import org.json.JSONObject;

/**
 * The layout is inflated with this view as its root, so every child looked up in initView is found
 * under mRootView.
 */
public class DepthGoldWebViewAdView extends LinearLayout {

	private Context mContext;
	private View mRootView;
	boolean firstDown = true;
	private CusWebView webview;
	private ImageView mCloseBtn;
	private FrameLayout mFrameLayout;
	/**
	 * Set by setData and trimmed in onPageFinished, so it must be non-null before the page
	 * finishes loading; otherwise the empty catch there leaves the loading layer as it is.
	 */
	private String h5ListValue;
	/**
	 * Loading indicator. It is shown while a type 3 or getstate request is waiting for the server,
	 * and hidden by onPageFinished, updateUi and the getstate callbacks.
	 */
	LinearLayout bar;
	private static final String ACTION ="com.report.download";
	/**
	 * Maps an adgroup id to the page-side id taken from an "id" pair. DownReveiver uses it to tell
	 * the page which element a progress update belongs to.
	 */
	public HashMap<Integer ,String> h5Map=new HashMap<Integer, String>();
	
	/**
	 * Holds adgroup ids whose click report the server accepted. While an entry exists, later
	 * imei-mode clicks on the same ad still start the download but send no click report.
	 */
	private HashMap<Integer, Boolean> isDownMap = new HashMap<Integer, Boolean>();
	/**
	 * Starts out empty, so setData's loop runs zero times when the download directory cannot be
	 * listed. After a successful listing it keeps that listing.
	 */
	File[] filelist;
	/**
	 * JSON array strings built by setData and passed to ad.show in onPageFinished.
	 */
	String downList="";
	String installAppList="";
	Dialog mDlg ;
	/**
	 * Bound to the Looper of the thread that constructs this view, so updateUi's Runnable runs on
	 * that thread.
	 */
	private Handler handler=new Handler();
	LinearLayout linearLayout;
	/**
	 * Kept as a field so onPageFinished can report the computed WebView width and height to the
	 * page.
	 */
	LinearLayout.LayoutParams pView;
	/**
	 * filelist is set before anything else so it is never null. initView must run before
	 * initEvent, because initEvent uses mCloseBtn, which initView looks up.
	 */
	public DepthGoldWebViewAdView(Context context) {
		super(context);
		filelist=new File[0];
		mContext = context;
		mRootView = LayoutInflater.from(context).inflate(
				ResourceUtil.getLayoutId(mContext,
						"lanveria_ad_depth_goldh5_main"), this);
		initView();
		initEvent();
	}

	@SuppressLint("NewApi")
	public void initView() {
		try {
				// Registered here and unregistered only in the dismiss listener installed by
				// setDialog, so without a dialog the receiver is never released.
				myReceiver = new DownReveiver();
				IntentFilter filter = new IntentFilter();
				filter.addAction(ACTION);
				mContext.registerReceiver(myReceiver,filter);
			
			webview = (CusWebView) mRootView.findViewById(ResourceUtil.getId(
					mContext, "lanveria_ad_depthgoldwb"));
			mCloseBtn = (ImageView) mRootView.findViewById(ResourceUtil.getId(
					mContext, "lanveria_ad_depthgoldh5_btn_close"));
			mFrameLayout = (FrameLayout) mRootView.findViewById(ResourceUtil
					.getId(mContext, "lanveria_ad_depthgoldh5_fl_root"));
			linearLayout = (LinearLayout) mRootView
					.findViewById(ResourceUtil.getId(mContext,
							"lanveria_ad_ll_depthgoldwebview_loading"));
			bar = (LinearLayout) mRootView.findViewById(ResourceUtil.getId(mContext, "lanveria_ad_depth_ll"));
			// Example in landscape with heightPixels 1080: the frame becomes 918 high and 1377
			// wide, and the WebView becomes (int)(918/1.24)=740 high and (int)(1377/1.1)=1251
			// wide.
			LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) mFrameLayout
					.getLayoutParams();
			pView = (LinearLayout.LayoutParams) webview
					.getLayoutParams();
			DisplayMetrics dm = getResources().getDisplayMetrics(); 
			ScreenAdapterUtil.init(dm);
			if (ScreenAdapterUtil.isLandscape(mContext)) {
				p.height = (int) (dm.heightPixels * 0.85);
				p.width = (int) (p.height * 1.5);
				
				pView.height = (int) (p.height/1.24);
				pView.width = (int)(p.width/1.1);
			} else {
				// Example in portrait with widthPixels 1080: the frame becomes 918 high and
				// (int)(918*0.8)=734 wide, and the WebView becomes 740 high and (int)(734/1.1)=667
				// wide.
				p.height = (int) (dm.widthPixels * 0.85);
				p.width = (int) (p.height * 0.8);
				
				pView.height = (int) (p.height/1.24);
				pView.width = (int)(p.width/1.1);
			}
			mFrameLayout.setLayoutParams(p);// 设置webview在弹框中的比例
			webview.setLayoutParams(pView);//设置webview的宽高
			// 启用支持javascript
			WebSettings webSettings = webview.getSettings();
			webSettings.setJavaScriptEnabled(true);
			webSettings.setSaveFormData(false);
			webSettings.setSavePassword(false);
			webSettings.setSupportZoom(false);
			webview.setWebViewClient(new MyWebViewClient());
			webview.setWebChromeClient(new WebChromeClient());
			webview.setBackgroundColor(Color.TRANSPARENT);
			webview.setHorizontalScrollBarEnabled(false);
			webview.setVerticalScrollBarEnabled(false);
			// Returning true marks the long press as handled, so the WebView's own long-press
			// handling does not run.
			webview.setOnLongClickListener(new OnLongClickListener() {
				public boolean onLongClick(View arg0) {
					return true;
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void initEvent() {
		// Does nothing until setDialog has supplied mDlg. Cancelling dismisses the dialog, which
		// runs the dismiss listener that unregisters the receiver.
		mCloseBtn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				if (mDlg != null) {
					mDlg.cancel();
				}
			}
		});
	}

	public void getData() {
	}

	/**
	 * Example: a file "game.apk" gives the name "game". It is added to downList only if no entry
	 * in DownloadCompleteBroadcastReceiver.downLoadHashMap has the name "game". indexOf finds the
	 * first ".apk", so "a.apk.bak" gives "a".
	 */
	public void setData(final String url, String valueH5) {
		this.h5ListValue=valueH5;
		boolean down;
		//获取下载目录中的文件
		File file = new File(Environment.getExternalStoragePublicDirectory("/Download_Ad").getAbsolutePath());
		if (file != null && file.isDirectory()) {
			File[] files = file.listFiles();
			if (files != null) {
				filelist = files;
			}
		}
		JSONArray array = new JSONArray();
		for (int i = 0; i < filelist.length; i++) {
			String name=filelist[i].getName();
			if (name.contains(".apk")) {
				int postion = name.indexOf(".apk");	
				String nameReal = name.substring(0, postion);
				down =false;
				Iterator<Map.Entry<Long, AdEntity>> iter = DownloadCompleteBroadcastReceiver.downLoadHashMap
						.entrySet().iterator();
				while (iter.hasNext()) {
					Map.Entry<Long, AdEntity> entry = iter.next();
					AdEntity downAdEntity = entry.getValue();					
					if (downAdEntity.getName().equals(nameReal)) {
						down = true;
					}
				}
				if (!down) {
					array.put(nameReal);
				}
			}
		}
		JSONArray arrayInstall = new JSONArray();
		List<String> packagesList = PackageUtil.getAllPackageName(mContext);
		for(int i=0;i<packagesList.size();i++){
			arrayInstall.put(packagesList.get(i));
		}
		installAppList = arrayInstall.toString();
		downList = array.toString();
		// Both list fields are assigned before this post, so onPageFinished reads the new values.
		// Posting runs loadUrl on the WebView's own thread.
		webview.post(new Runnable() {
			@Override
			public void run() {
				webview.loadUrl(url);
			}
		});
	}

	class InterstitialAdHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			int what = msg.what;
		}
	}

	/**
	 * Replaces any earlier dismiss listener. myReceiver is nulled after the first unregister, so a
	 * later dismissal skips it, and the try/catch absorbs an unregister that fails.
	 */
	public void setDialog(Dialog dlg) {
		mDlg = dlg;
		 mDlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
             @Override
             public void onDismiss(DialogInterface dialog) {
                     if (mContext != null && myReceiver != null) {
                             try {
                                     mContext.unregisterReceiver(myReceiver);
                             } catch (Exception e) {
                                     e.printStackTrace();
                             }
                             myReceiver = null;
                     }
             }
     });
	}

	/**
	 * A field, not a local, so the asynchronous type 3 callbacks read whatever value it holds when
	 * they run.
	 */
	String taskType="";
	private class MyWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			try {
				// The pairs below are split from the raw url, then each is decoded, so a value
				// that is itself an encoded URL keeps its "&" and "=".
				String decodedUrl = URLDecoder.decode(url);
				Log.i("AD", decodedUrl);
				if (decodedUrl.startsWith("http://getdata")) {
					AdEntity mAdEntity = new AdEntity();
					int type = 0;
					taskType="";
					String[] datas = url.split("&");
					String[] detailDatas = null;
					for (int i = 0; i < datas.length; i++) {
						if (datas[i].contains("adgroup_id")) {
							detailDatas = URLDecoder.decode(datas[i]).split("=", 2);
							if(detailDatas.length>=2){
								mAdEntity.setAdgroup_id(Integer.valueOf(detailDatas[1]));
							}
						} else if (datas[i].startsWith("adset_id")) {
							detailDatas = URLDecoder.decode(datas[i]).split("=", 2);
							if(detailDatas.length>=2){
								mAdEntity.setAdset(detailDatas[1]);
							}
						} else if (datas[i].startsWith("adcampaign_id")) {
							detailDatas = URLDecoder.decode(datas[i]).split("=", 2);
							if(detailDatas.length>=2){
								mAdEntity.setAdcampaign_id(detailDatas[1]);
							}
						} else if (datas[i].startsWith("name")) {
							detailDatas = URLDecoder.decode(datas[i]).split("=", 2);
							if(detailDatas.length>=2){
								mAdEntity.setName(detailDatas[1]);
							}
						} else if (datas[i].startsWith("link_ur")) {
							detailDatas = URLDecoder.decode(datas[i]).split("=", 2);
							if(detailDatas.length>=2){
								mAdEntity.setLink_url(detailDatas[1]);
							}
						} else if (datas[i].startsWith("report_mode")) {
							detailDatas = URLDecoder.decode(datas[i]).split("=", 2);
							if(detailDatas.length>=2){
								mAdEntity.setReport_mode(detailDatas[1]);
							}
						} else if (datas[i].startsWith("type")) {
							detailDatas = URLDecoder.decode(datas[i]).split("=", 2);
							if(detailDatas.length>=2){
								type = Integer.valueOf(detailDatas[1]);
							}
						} else if (datas[i].startsWith("id")) {
							detailDatas = URLDecoder.decode(datas[i]).split("=", 2);
							if(detailDatas.length>=2){
								h5Map.put(mAdEntity.getAdgroup_id(),detailDatas[1]);
							}
						} else if (datas[i].startsWith("package_name")) {
							detailDatas = URLDecoder.decode(datas[i]).split("=", 2);
							if(detailDatas.length>=2){
								mAdEntity.setPackage_name(detailDatas[1]);
							}
						} else if (datas[i].startsWith("task")) {
							detailDatas = URLDecoder.decode(datas[i]).split("=", 2);
							if(detailDatas.length>=2){
								taskType = detailDatas[1];
							}
						}
					}
					// Type 1 in imei mode starts the download itself. Any other report mode closes
					// the sudoku dialog and opens the server's click URL in an external viewer.
					if (type == 1) {
						List<AdEntity> ads = new ArrayList<AdEntity>();
						ads.add(mAdEntity);
						String data = RequestConfig.getReportData(ads);
						if (mAdEntity.getReport_mode().equals("imei")) {
							boolean isdown = DownAppUtil
									.checkIsDownload(mAdEntity.getAdgroup_id());
							// A download already in progress for this adgroup only produces a
							// toast, and nothing new is started.
							if (isdown) {
								LanveriaToast
										.show(mContext,
												mContext.getString(ResourceUtil
														.getStringId(
																mContext,
																"lanveria_ad_start_download_app"),
												mAdEntity.getName()),
												Toast.LENGTH_LONG,
												Gravity.BOTTOM);
								return true;
							}
							DownAppUtil.startDownApp(mContext, mAdEntity);
							Boolean isdowned = isDownMap.get(mAdEntity
									.getAdgroup_id());
							if (isdowned == null) {
								AdDataManagement.getInstance()
										.aDshowReport(
												"click",
												data,
												mContext,
												new ResponseListener<HttpResult>() {

													@Override
													public void onSuccess(
															HttpResult response) {
														String result = new String(
																response.result);
														boolean isSuccess = JsonParseUtil
																.parseInstallDada(result);
														if (isSuccess) {
															isDownMap.put(
																	mAdEntity
																			.getAdgroup_id(),
																	true);
														}
													}

													@Override
													public void onError(
															HttpResult response) {
														// A failed click report is saved for later, stamped
														// firstServerTime + pastTime*1000. Example:
														// firstServerTime 1000 and pastTime 5 give 6000. The
														// 1000L keeps the arithmetic in long.
														AdDataManagement
																.getInstance()
																.saveReportData(
																		ads,
																		"click",
																		FloatWindowService.firstServerTime
																				+ FloatWindowService.pastTime
																				* 1000L);
													}
												});
							}
							return true;
						}
						String urlJump = ServerRequest.getRequestUrl(
								"click", data,
								mContext);
						AdWallManager.getInstance().cancelSudokuDialog();
						Uri u = Uri.parse(urlJump);
						Intent it = new Intent(Intent.ACTION_VIEW, u);
						it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						mContext.startActivity(it);
						return true;
					}else if (type==2){
						// Type 2 launches the named package and then closes the sudoku dialog.
						PackageUtil.startAPP(mAdEntity.getPackage_name(), mContext);
						AdWallManager.getInstance().cancelSudokuDialog();
						return true;
					}else if (type==3){
						// Type 3 reports a finished task. The resulting state goes to the gold
						// listener if one is set, to updateUi for a toast, and to the page through
						// ad.eventCallback. A network error is treated as state 0.
						bar.setVisibility(View.VISIBLE);
						AdDataManagement.getInstance().reportDepthGoldSuccessData(mContext, mAdEntity.getAdgroup_id() + "", taskType, 
							    new ResponseListener<HttpResult>() {
									
									@Override
									public void onSuccess(HttpResult response) {
										String result = new String(response.result);
										int state=JsonParseUtil.parseGetDepthGoldSuccess(result);
										if(AdDataManagement.getInstance().getmGoldListener()!=null){
											AdDataManagement.getInstance().getmGoldListener().getGoldState(state, mAdEntity.getAdgroup_id()+"");
										}
										updateUi(state);
										// Posted so that loadUrl runs on the WebView's thread,
										// whichever thread calls the listener.
										webview.post(new Runnable() {
											@Override
											public void run() {
												webview.loadUrl("javascript:ad.eventCallback('" + state + "' ,'" + taskType + "')");
											}
										});										
									}
									
									@Override
									public void onError(HttpResult response) {
										updateUi(0);
										if(AdDataManagement.getInstance().getmGoldListener()!=null){
											AdDataManagement.getInstance().getmGoldListener().getGoldState(0, mAdEntity.getAdgroup_id()+"");
										}
										webview.post(new Runnable() {
											@Override
											public void run() {
												webview.loadUrl("javascript:ad.eventCallback('0' ,'" + taskType + "')");
											}
										});
									}
								});
					}else if (type == 4) {

						// Type 4 installs an APK that is already downloaded. Example: the name
						// "game" gives <external storage>/Download_Ad/game.apk. A name like "../x"
						// resolves outside that folder, so isInsideDir rejects it and nothing is
						// launched.
						String str = "/Download_Ad/"+mAdEntity.getName() + ".apk";
						String fileName = Environment.getExternalStorageDirectory() + str;

						File file = new File(fileName);
						File downloadDir = new File(Environment.getExternalStorageDirectory(), "Download_Ad");
						if (file != null && file.exists() && isInsideDir(downloadDir, file)) {
							// mDlg must have been set through setDialog; otherwise this throws and
							// the outer catch ends the handling before the installer opens.
							mDlg.dismiss();
							Intent intent = new Intent();
							intent.setAction(Intent.ACTION_VIEW);
							intent.addCategory(Intent.CATEGORY_DEFAULT);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							intent.setType("application/vnd.android.package-archive");
							intent.setDataAndType(Uri.parse("file://" + fileName),
									"application/vnd.android.package-archive");
							mContext.startActivity(intent);
							return true;
						}
					}
					return true;
				}
				if (decodedUrl.startsWith("http://reportdata")) { //上报广告展示信息
					// Takes everything after the first "?". With no "?", indexOf returns -1 and
					// the whole decoded URL is parsed. This branch falls through to the final
					// return true.
					String json = decodedUrl.substring(decodedUrl
							.indexOf("?") + 1);
					final List<AdEntity> shown = JsonParseUtil.parseHtml5(json);
					String data =  RequestConfig.getReportData(shown);
					AdDataManagement ad= AdDataManagement.getInstance();
					ad.aDshowReport("exposure", data, mContext, new ResponseListener<HttpResult>() {

								@Override
								public void onSuccess(HttpResult response) {

								}

								@Override
								public void onError(HttpResult response) {
									AdDataManagement.getInstance()
											.saveReportData(
													shown,
													"exposure",
													FloatWindowService.firstServerTime
															+ FloatWindowService.pastTime
															* 1000L);
								}
							});
					} else if (decodedUrl.startsWith("http://getstate")) {
						// adgroup_id and type stay "" when their pairs are missing, and are sent
						// to the server like that. The server's reply is placed inside single
						// quotes in ad.stateCallback, and an error sends an empty string.
						bar.setVisibility(View.VISIBLE);
						String type="";
						String adgroup_id="";
						String[] datas = url.split("&");
						for (int i = 0; i < datas.length; i++) {
							String[] detailDatas = null;
							if (datas[i].contains("adgroup_id")) {
								detailDatas = URLDecoder.decode(datas[i]).split("=", 2);
								if(detailDatas.length>=2){
									adgroup_id = detailDatas[1];
								}
							}else if (datas[i].startsWith("type")) {
								detailDatas = URLDecoder.decode(datas[i]).split("=", 2);
								if(detailDatas.length>=2){
									type = detailDatas[1];
								}
							}
						}
						ServerRequest.getTaskState(adgroup_id, type, mContext, new ResponseListener<HttpResult>() {

							@Override
							public void onSuccess(HttpResult response) {
								String result = new String(response.result);
								webview.post(new Runnable() {
									@Override
									public void run() {
										webview.loadUrl("javascript:ad.stateCallback('" + result + "')");
										bar.setVisibility(View.GONE);
									}
								});
							}

							@Override
							public void onError(HttpResult response) {
								webview.post(new Runnable() {
									@Override
									public void run() {
										webview.loadUrl("javascript:ad.stateCallback('')");
										bar.setVisibility(View.GONE);
									}
								});
							}
						});
						return true;
					}
			}catch (Exception e){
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
				// Runs after every page load, so ad.show is called again each time. Each argument
				// is passed through CusWebView.jsString before it goes into the script.
				bar.setVisibility(View.GONE);
				JSONObject jsonDevice = new JSONObject();
				jsonDevice.put("width", pView.width);
				jsonDevice.put("height", pView.height);
				jsonDevice.put("density", ScreenAdapterUtil.density);
				webview.loadUrl("javascript:ad.show(" + CusWebView.jsString(h5ListValue.trim()) + " ," + CusWebView.jsString(downList) + " ," + CusWebView.jsString(installAppList) + " ," + CusWebView.jsString(jsonDevice.toString()) + ")");
				linearLayout.setBackgroundColor(Color.TRANSPARENT);
				webview.setVisibility(View.VISIBLE);
			} catch (Exception e) {

			}
		}

		@Override
		public void onLoadResource(WebView view, String url) {
			super.onLoadResource(view, url);
		}
	}

	/**
	 * Canonical paths resolve ".." and symbolic links. The added separator stops a sibling such as
	 * "/sdcard/Download_Ad_x/a.apk" from matching "/sdcard/Download_Ad/". An IOException reaches
	 * the caller's catch.
	 */
	private static boolean isInsideDir(File dir, File file) throws IOException {
		String dirPath = dir.getCanonicalPath() + File.separator;
		return file.getCanonicalPath().startsWith(dirPath);
	}

	/**
	 * Mapping: 0 means get failed, 9 means server failure, -1 means task undone, and 1 means
	 * success with no toast. Any other state shows a toast with an empty text. The bar is always
	 * hidden.
	 */
	public void updateUi(final int state) {
		handler.post(new Runnable() {
			public void run() {
				String tips = "";
				if (state == 0) {
					tips = mContext.getString(ResourceUtil.getStringId(mContext, "lanveria_ad_get_faile"));
				} else if (state == 9) {
					tips = mContext.getString(ResourceUtil.getStringId(mContext, "lanveria_ad_get_server_faile"));
				} else if (state == -1) {
					tips = mContext.getString(ResourceUtil.getStringId(mContext, "lanveria_ad_task_undone"));
				}
				bar.setVisibility(View.GONE);
				if (state != 1) {//为1是成功，其他为失败弹出提示
					LanveriaToast.show(mContext, tips, Toast.LENGTH_LONG, Gravity.BOTTOM);
				}
			}
		});
	}
	/**
	 * Set in initView and nulled by the dismiss listener once it has been unregistered.
	 */
	DownReveiver myReceiver ;
	/**
	 * Android delivers broadcasts to a receiver registered without a Handler on the main thread,
	 * so loadUrl can be called directly here. Example: filesize 2048, filedownlingsize 512 and
	 * appId "a7" produce ad.changeProgressBar(2048,512,'a7').
	 */
	class DownReveiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			if(ACTION.equals(intent.getAction())){
				long id=intent.getLongExtra("downId", 0L);
				AdEntity downAdEntity = DownloadCompleteBroadcastReceiver.downLoadHashMap.get(id);
				if(downAdEntity!=null){
					String appId=h5Map.get(downAdEntity.getAdgroup_id());
					// Progress goes to the page only for downloads whose adgroup was given an id
					// through a getdata request.
					if(appId!=null&&!appId.equals("")){
						int max = intent.getIntExtra("filesize", 0);
						int progress = intent.getIntExtra("filedownlingsize", 0);
						webview.loadUrl("javascript:ad.changeProgressBar(" + max + ","+ progress + ",'" + appId + "')");
					}
				}
			}
		}

	}

}
