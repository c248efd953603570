/*
 * Shows a list of ads as a horizontally scrolling, endlessly wrapping gallery inside a dialog and
 * turns a tap into launching, installing, downloading or opening a web page. setAdapter needs the
 * views that onCreate looks up, so it must be called after the dialog has been created. Selecting
 * an ad sends one exposure report per ad group and clicking sends one click report per ad group,
 * with success remembered in isShowMap and isDownMap. Failed reports are handed to
 * AdDataManagement for saving. A receiver registered in setAdapter and removed in onStop copies
 * download progress into matching entries and refreshes the adapter.
 */
package com.lanveria.boyaaad.widget;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.lanveria.boyaaad.Entity.AdEntity;
import com.lanveria.boyaaad.adapter.ImageAdapter;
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
import com.lanveria.boyaaad.util.SharePerenceUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class LanveriaPosterDialog extends Dialog {
	private Context mContext;
	private LanveriaGallery gallery;
	private Button mCloseBtn;
	private LinearLayout lanveria_ad_ll_poster_tip;
	private Button mFlingLeft;
	private Button mFlingRight;
	/**
	 * Holds the raw gallery position, not a list index; convert with position % mAppList.size().
	 */
	private int mCurrentPostion;
	/**
	 * ad
	 */
	List<AdEntity> mAppList;
	private ImageAdapter adapter;
	/**
	 * Keyed by ad group id; a true entry means a click report for that group got a successful
	 * reply, and an absent key means the next download click reports again.
	 */
	private HashMap<Integer, Boolean> isDownMap = new HashMap<Integer, Boolean>();
	/**
	 * Keyed by ad group id; a true entry means an exposure report succeeded, so later selections
	 * of that group send nothing.
	 */
	private HashMap<Integer, Boolean> isShowMap = new HashMap<Integer, Boolean>();
	boolean firstDown = true;

	public LanveriaPosterDialog(Context context, boolean cancelable,
			OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
		mContext = context;
	}

	public LanveriaPosterDialog(Context context, int theme) {
		super(context, theme);
		mContext = context;
	}

	public LanveriaPosterDialog(Context context) {
		super(context);
		mContext = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Layout and view ids are resolved by name through ResourceUtil, so these names must exist
		// in the host app's resources.
		this.setContentView(ResourceUtil.getLayoutId(mContext,
				"lanveria_ad_poster_main"));

		gallery = (LanveriaGallery) findViewById(ResourceUtil.getId(mContext,
				"lanveria_ad_poster_gallery"));
		mCloseBtn = (Button) findViewById(ResourceUtil.getId(mContext,
				"lanveria_ad_poster_close"));
		mFlingLeft = (Button) findViewById(ResourceUtil.getId(mContext,
				"lanveria_ad_poster_left"));
		mFlingRight = (Button) findViewById(ResourceUtil.getId(mContext,
				"lanveria_ad_poster_right"));
		lanveria_ad_ll_poster_tip = (LinearLayout) findViewById(ResourceUtil
				.getId(mContext, "lanveria_ad_ll_poster_tip"));
		mCloseBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();// dissmiss会回调监听狗子
			}
		});
		mFlingRight.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The arrow buttons feed D-pad key codes to the gallery, moving one item as
				// keyboard navigation would; the KeyEvent argument is null.
				gallery.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, null);
			}
		});
		mFlingLeft.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				gallery.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, null);
			}
		});

	}

	/** 初始化广告 */
	public void setAdapter(List<AdEntity> appList) {
		// Registration is repeated on every call and paired with the unregister in onStop; any
		// exception is printed and ignored so ad setup continues.
		try {
			IntentFilter filter = new IntentFilter();
			filter.addAction(ACTION);
			mContext.registerReceiver(myReceiver, filter);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The tip stays visible only while the stored flag is true; the flag is then set to false,
		// so every later call hides it.
		boolean isFirstShow = SharePerenceUtil.getBooleanValue(mContext,
				"isFirstShow");
		if (isFirstShow) {
			SharePerenceUtil.saveBoolean(mContext, false, "isFirstShow");
		} else {
			lanveria_ad_ll_poster_tip.setVisibility(View.GONE);
		}

		mAppList = appList;
		// The gallery is hidden while its adapter and start position are set and is shown again by
		// the Handler 200 ms later.
		if (gallery != null) {
			gallery.setVisibility(View.INVISIBLE);
		}
		// Clearing both maps makes a new ad list report its exposures and clicks afresh.
		isDownMap.clear();
		isShowMap.clear();
		adapter = new ImageAdapter(mContext, appList);
		gallery.setAdapter(adapter);
		gallery.setGravity(Gravity.CENTER_VERTICAL);
		// 从中间位置开始, 以便左右循环滑动
		gallery.setSelection(1073741823);
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				gallery.setVisibility(View.VISIBLE);
			}
		}, 200);

		mCurrentPostion = 1073741823;
		gallery.setUnselectedAlpha(0.3f);
		gallery.setSpacing(20); // 间距
		gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// The order is: launch if installed, else install an APK already on external
				// storage, else download or open the click URL.
				AdEntity mCurrentAdEntity = mAppList.get(position
						% mAppList.size());
				List<String> packagesList = PackageUtil
						.getAllPackageName(mContext);
				boolean isInstall = false;
				// A plain equals scan of installed package names; a null package name in the ad
				// never matches.
				for (String packageName : packagesList) {
					if (packageName.equals(mCurrentAdEntity.getPackage_name())) {
						isInstall = true;
						break;
					}
				}
				// 已安装 启动app
				if (isInstall) {
					dismiss();
					PackageUtil.startAPP(mCurrentAdEntity.getPackage_name(),
							mContext);
				}
				// 下载好没安装 安装app
				else {

					// The path comes only from the ad's name, so two ads with the same name look
					// for the same APK.
					String str = "/Download_Ad/"
							+ mCurrentAdEntity.getName() + ".apk";
					String fileName = Environment.getExternalStorageDirectory()
							+ str;
					File file = new File(fileName);
					if (file != null && file.exists()) {
						dismiss();
						PackageUtil.installApp(mContext, fileName);

					} else {// 下载app

						final List<AdEntity> ads = new ArrayList<AdEntity>();
						ads.add(mCurrentAdEntity);
						String data = RequestConfig.getReportData(ads);
						// Mode "imei" downloads in the app and sends its own click report; any
						// other mode opens the server's click URL in a browser. The mode must not
						// be null here.
						if (mCurrentAdEntity.getReport_mode().equals(
								"imei")) {
							boolean isdowning = DownAppUtil
									.checkIsDownload(mCurrentAdEntity
											.getAdgroup_id());
							// An ad group already downloading only gets a toast; no second
							// download starts and no report is sent.
							if (isdowning) {
								LanveriaToast.show(
										mContext,
										mContext.getString(
												ResourceUtil.getStringId(
														mContext,
														"lanveria_ad_start_download_app"),
												mCurrentAdEntity
														.getName()), Toast.LENGTH_LONG,
										Gravity.BOTTOM);
								return;
							}

							// Read before the download starts: the download always starts, but the
							// click report goes out only while no success is stored for this
							// group.
							final Boolean isdowned = isDownMap
									.get(mCurrentAdEntity.getAdgroup_id());
							DownAppUtil.startDownApp(mContext,
									mCurrentAdEntity);
							if (isdowned == null) {
								AdDataManagement.getInstance().aDshowReport(
										"click", data,
										mContext,
										new ResponseListener<HttpResult>() {
											@Override
											public void onSuccess(
													HttpResult response) {
												// 数据解析
												String result = new String(
														response.result);
												boolean isSuccess = JsonParseUtil
														.parseInstallDada(result);
												// Only a reply that parseInstallDada accepts marks
												// the group; otherwise the key stays absent and the
												// next click reports again.
												if (isSuccess) {
													isDownMap.put(
															mCurrentAdEntity
																	.getAdgroup_id(),
															true);
												}
											}

											// The saved report is stamped firstServerTime +
											// pastTime * 1000; the 1000L literal makes the product
											// long, so it cannot overflow int.
											@Override
											public void onError(
													HttpResult response) {
												// 保存数据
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
						} else {// 打开网页
							dismiss();
							String url = ServerRequest.getRequestUrl(
									"click", data,
									mContext);
							Uri u = Uri.parse(url);
							Intent it = new Intent(Intent.ACTION_VIEW, u);
							// Starting an activity from a context that may not be an Activity
							// requires FLAG_ACTIVITY_NEW_TASK.
							it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							mContext.startActivity(it);
						}
					}
				}

			}
		});
		gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@SuppressLint("NewApi")
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				if (adapter != null) {
					// The adapter gets the raw position so it can mark the centered item.
					adapter.setCurrentItem(position);
				}
				mCurrentPostion = position;

				AdEntity mCurrentAdEntity = mAppList.get(position
						% mAppList.size());
				// Until one exposure succeeds for the group, every selection of it sends another
				// report.
				Boolean isshow = isShowMap.get(mCurrentAdEntity.getAdgroup_id());
				if (isshow == null) {
					reportEvent(mCurrentAdEntity);
				}

			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}

		});

	}

	/**
	 * Runs on every dismiss: the receiver goes, and setAdapter registers it again on the next show.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		// 注销广播
		if (mContext != null && myReceiver != null) {
			try {
				mContext.unregisterReceiver(myReceiver);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Wraps one ad in a list, builds report data from it and sends it as "exposure"; success marks
	 * isShowMap, and failure saves the report with the same timestamp formula used for clicks.
	 */
	public void reportEvent(final AdEntity adEntity) {

		final List<AdEntity> ads = new ArrayList<AdEntity>();
		ads.add(adEntity);
		String data = RequestConfig.getReportData(ads);

		// 发送数据
		AdDataManagement.getInstance().aDshowReport(
				"exposure", data, mContext,
				new ResponseListener<HttpResult>() {
					@Override
					public void onSuccess(HttpResult response) {
						// 数据解析
						String result = new String(response.result);
						boolean isSuccess = JsonParseUtil
								.parseInstallDada(result);
						if (isSuccess) {
							isShowMap.put(adEntity.getAdgroup_id(), true);
						}
					}

					@Override
					public void onError(HttpResult response) {
						AdDataManagement.getInstance().saveReportData(ads,
								"exposure",
								FloatWindowService.firstServerTime
										+ FloatWindowService.pastTime * 1000L);
					}
				});

	}

	/**
	 * Download progress broadcasts use this action and carry the extras "downId", "filesize" and
	 * "filedownlingsize".
	 */
	private final static String ACTION = "com.report.download";
	/**
	 * 广播接收者
	 */
	private BroadcastReceiver myReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (!ACTION.equals(intent.getAction())) {
				return;
			}
			// For each ad, looks up the downloading entity by download id in
			// DownloadCompleteBroadcastReceiver.downLoadHashMap and copies the sizes into the
			// entry with the same ad group id.
			for (AdEntity adEntity : mAppList) {

				for (int i = 0; i < mAppList.size(); i++) {
					// A missing "downId" reads as 0, and the map lookup then decides whether
					// anything is updated.
					long id = intent.getLongExtra("downId", 0);
					AdEntity downAdEntity = DownloadCompleteBroadcastReceiver.downLoadHashMap
							.get(id);
					if (downAdEntity != null) {
						if (adEntity.getAdgroup_id() == downAdEntity
								.getAdgroup_id()) {

							// Missing size extras become 0.
							adEntity.setTotalSize(intent.getIntExtra("filesize",
									0));
							adEntity.setDownSize(intent.getIntExtra(
									"filedownlingsize", 0));
							if (adapter != null) {
								// The refresh redraws the gallery so it shows the new sizes.
								adapter.notifyDataSetChanged();
							}

						}
					}
				}
			}

		}
	};
}
