/*
 * Shows the same ad actions as the poster dialog, but arranged on a CircleMenuLayout whose center
 * area and close button both dismiss the dialog. A tap on a menu item follows the same path:
 * launch if installed, else install a downloaded APK, else download with a one-time click report
 * or open the server click URL. Exposure is reported for the first ad right away and for other ads
 * as they are selected. The isShowMap and isDownMap maps remember which ad groups already had
 * successful reports. The progress receiver is registered in onCreate and in setAdapter and
 * removed in onStop; it only updates entity sizes.
 */
package com.lanveria.boyaaad.widget;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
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

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class LanveriaSectorDialog extends Dialog {
	private Context mContext;
	private Button mCloseBtn;
	private CircleMenuLayout mCircleMenuLayout;
	List<AdEntity> mAppList;
	/**
	 * Ad group id to true once a click report succeeded; an absent key means the next download
	 * click reports.
	 */
	private HashMap<Integer, Boolean> isDownMap = new HashMap<Integer, Boolean>();
	/**
	 * Ad group id to true once an exposure report succeeded.
	 */
	private HashMap<Integer, Boolean> isShowMap = new HashMap<Integer, Boolean>();
	RelativeLayout mCenterLayout;
	boolean firstDown = true;
	/**
	 * Set only by the theme constructor; the other constructors leave it null, so onCreate falls
	 * back to a 100 by 100 center.
	 */
	Bitmap centerBitmap;

	public LanveriaSectorDialog(Context context, boolean cancelable,
			OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
		mContext = context;
	}

	public LanveriaSectorDialog(Context context, int theme) {
		super(context, theme);
		mContext = context;
		// The decoded center background gives the pixel size the center layout is set to in
		// onCreate.
		centerBitmap = BitmapFactory.decodeResource(context.getResources(),
				ResourceUtil.getDrawableId(mContext,
						"lanveria_ad_sector_center_bg"));
	}

	public LanveriaSectorDialog(Context context) {
		super(context);
		mContext = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(ResourceUtil.getLayoutId(mContext,
				"lanveria_ad_sector_main"));

		mCenterLayout = (RelativeLayout) findViewById(ResourceUtil.getId(
				mContext, "lanveria_ad_rl_center"));
		mCircleMenuLayout = (CircleMenuLayout) findViewById(ResourceUtil
				.getId(mContext, "lanveria_ad_menulayout"));
		mCloseBtn = (Button) findViewById(ResourceUtil.getId(mContext,
				"lanveria_ad_secter_close"));

		mCenterLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();// dissmiss会回调监听狗子
			}
		});
		mCloseBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();// dissmiss会回调监听狗子
			}
		});

		// Measures the menu with unbounded specs before the dialog's first layout pass.
		int wLeftView = View.MeasureSpec.makeMeasureSpec(0,
				View.MeasureSpec.UNSPECIFIED);
		int hLeftView = View.MeasureSpec.makeMeasureSpec(0,
				View.MeasureSpec.UNSPECIFIED);
		mCircleMenuLayout.measure(wLeftView, hLeftView);

		// The cast requires the center layout's parent to be a FrameLayout; the size is the
		// bitmap's pixel size, or 100 by 100 without one.
		FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) mCenterLayout
				.getLayoutParams();
		if (centerBitmap != null) {
			p.width = centerBitmap.getWidth();
			p.height = centerBitmap.getHeight();
		} else {
			p.width = 100;
			p.height = 100;
		}
		// Any registration failure is printed and ignored so the dialog still builds.
		try {
			IntentFilter filter = new IntentFilter();
			filter.addAction(ACTION);
			mContext.registerReceiver(myReceiver, filter);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** 初始化广告 */
	public void setAdapter(List<AdEntity> appList) {
		// Registered again on every call; onStop unregisters it when the dialog stops.
		try {
			IntentFilter filter = new IntentFilter();
			filter.addAction(ACTION);
			mContext.registerReceiver(myReceiver, filter);
		} catch (Exception e) {
			e.printStackTrace();
		}
		mAppList = appList;
		// The maps and menu are reset only once onCreate has found the menu; the listener set
		// below also needs it, so this must run after the dialog is created.
		if (mCircleMenuLayout != null) {
			isDownMap.clear();
			isShowMap.clear();
			mCircleMenuLayout.removeAllViews();
			mCircleMenuLayout.setMenuAdapter(mAppList);
		}
		// The first entry is reported at once, and later entries are reported through
		// itemSelected; an empty list reports nothing.
		if (appList.size() > 0) {
			reportEvent(appList.get(0));
		}
		mCircleMenuLayout
				.setOnMenuItemClickListener(new CircleMenuLayout.OnMenuItemClickListener() {

					@Override
					public void itemSelected(View view, final int pos) {
						// Menu positions index mAppList directly, with no wrapping.
						AdEntity mCurrentAdEntity = mAppList.get(pos);
						Boolean isshow = isShowMap.get(mCurrentAdEntity
								.getAdgroup_id());
						if (isshow == null) {
							reportEvent(mCurrentAdEntity);
						}
					}

					@Override
					public void itemClick(View view, final int pos) {
						Toast.makeText(LanveriaSectorDialog.this.getContext(),
								pos + "", Toast.LENGTH_SHORT).show();
						// The same order as the poster dialog applies: launch, install an existing
						// APK, then download or open the web page.
						AdEntity mCurrentAdEntity = mAppList.get(pos);
						List<String> packagesList = PackageUtil
								.getAllPackageName(mContext);
						boolean isInstall = false;
						for (String packageName : packagesList) {
							if (packageName.equals(mCurrentAdEntity
									.getPackage_name())) {
								isInstall = true;
								break;
							}
						}
						// 已安装 启动app
						if (isInstall) {
							dismiss();
							PackageUtil.startAPP(
									mCurrentAdEntity.getPackage_name(),
									mContext);
						}
						// 下载好没安装 安装app
						else {

							// The APK path depends only on the ad's name under /Download_Ad on
							// external storage.
							String str = "/Download_Ad/"
									+ mCurrentAdEntity.getName() + ".apk";
							String fileName = Environment
									.getExternalStorageDirectory() + str;
							File file = new File(fileName);
							if (file != null && file.exists()) {
								dismiss();
								PackageUtil.installApp(mContext, fileName);

							} else {// 下载app
								final List<AdEntity> ads = new ArrayList<AdEntity>();
								ads.add(mCurrentAdEntity);
								String data = RequestConfig.getReportData(ads);
								// Mode "imei" downloads in the app; any other mode opens the
								// server's click URL instead. The mode must not be null.
								if (mCurrentAdEntity.getReport_mode().equals(
										"imei")) {
									boolean isdowning = DownAppUtil
											.checkIsDownload(mCurrentAdEntity
													.getAdgroup_id());
									// An ad group already downloading shows a toast and returns,
									// with no new download or report.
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

									// Read before the download starts; the click report is sent
									// only while no success is stored for this group.
									final Boolean isdowned = isDownMap
											.get(mCurrentAdEntity.getAdgroup_id());
									DownAppUtil.startDownApp(mContext,
											mCurrentAdEntity);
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
																// 数据解析
																String result = new String(
																		response.result);
																boolean isSuccess = JsonParseUtil
																		.parseInstallDada(result);
																// Only an accepted reply marks the group; otherwise
																// the next click sends again.
																if (isSuccess) {
																	isDownMap.put(
																			mCurrentAdEntity
																					.getAdgroup_id(),
																			true);
																}
															}

															// The timestamp is firstServerTime plus pastTime *
															// 1000, computed in long arithmetic because of the
															// 1000L literal.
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
									Intent it = new Intent(Intent.ACTION_VIEW,
											u);
									// The new-task flag is needed because the context may not be
									// an Activity.
									it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									mContext.startActivity(it);
								}
							}
						}
					}
				});
	}

	/**
	 * Sends a one-ad "exposure" report; success marks isShowMap and failure saves the report for
	 * later.
	 */
	public void reportEvent(final AdEntity adEntity) {

		final List<AdEntity> ads = new ArrayList<AdEntity>();
		ads.add(adEntity);
		String data = RequestConfig.getReportData(ads);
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
							isShowMap.put(adEntity.getAdgroup_id(),
									true);
						}
					}

					@Override
					public void onError(HttpResult response) {
						// 保存数据
						AdDataManagement.getInstance()
								.saveReportData(
										ads,
										"exposure",
										FloatWindowService.firstServerTime
												+ FloatWindowService.pastTime
												* 1000L);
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
	 * The broadcast action the receiver filters on; its extras are "downId", "filesize" and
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
			// Copies the broadcast's sizes into each entry whose ad group id matches the entity
			// found under the download id; missing extras become 0.
			for (AdEntity adEntity : mAppList) {
				for (int i = 0; i < mAppList.size(); i++) {
					long id = intent.getLongExtra("downId", 0);
					AdEntity downAdEntity = DownloadCompleteBroadcastReceiver.downLoadHashMap
							.get(id);
					if (downAdEntity != null) {
						if (adEntity.getAdgroup_id() == downAdEntity
								.getAdgroup_id()) {
							// Only the entity fields change; nothing in this receiver redraws the
							// menu.
							adEntity.setTotalSize(intent.getIntExtra(
									"filesize", 0));
							adEntity.setDownSize(intent.getIntExtra(
									"filedownlingsize", 0));
						}
					}
				}
			}

		}
	};

}
