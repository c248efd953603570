/*
 * Builds a square pop-up grid of ad entries and handles taps on them. The constructor inflates the
 * layout and records the root frame's layout size in the static viewWidth and viewHeight. It then
 * sizes the panels from the screen in initView and wires the grid tap in initEvent. setWallList
 * fills mAppList, minus ads whose package is already installed, and puts a new adapter over that
 * same list, so tap positions index it directly. A tap either starts an in-app download and sends
 * a one-time click report, or opens the click URL in an outside viewer.
 */
package com.lanveria.boyaaad.widget;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.lanveria.boyaaad.Entity.AdEntity;
import com.lanveria.boyaaad.adapter.SudokuAdapter;
import com.lanveria.boyaaad.admanager.AdDataManagement;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 九宫格 列表
 * 
 */
public class SudokuView extends LinearLayout {
	/**
	 * Ads shown in the grid, in adapter order; a tap position indexes this list directly, so it
	 * should only change together with a new adapter.
	 */
	private List<AdEntity> mAppList = new ArrayList<AdEntity>();
	private LoadMoreListView mLvApp;
	private SudokuAdapter mSudokuAdapter;
	Context mContext;
	boolean isFristLoading = true;
	private GridView mGvAppList;
	private ImageButton mBtnClose;
	private LinearLayout linearLayout;
	private View mRootView;
	public static int viewWidth;
	public static int viewHeight;
	Dialog mDlg;
	public static final int STATR_DOWN = 10005;
	private AdEntity mCurrentAdEntity;
	/**
	 * Adgroup ids whose click report the server accepted; an entry here stops later taps on the
	 * same ad from reporting again, though the download still starts.
	 */
	private HashMap<Integer, Boolean> isDownMap = new HashMap<Integer, Boolean>();
	private FrameLayout mFrameLayout;

	@SuppressLint("InlinedApi")
	public SudokuView(Context context) {
		super(context);
		mContext = context;
		mRootView = LayoutInflater
				.from(context)
				.inflate(
						ResourceUtil.getLayoutId(mContext,
								"lanveria_ad_sudoku_main"), this);
		mFrameLayout = (FrameLayout) findViewById(ResourceUtil.getId(mContext,
				"fl_lanveria_ad_sudo_root"));
		// Read before initView resizes the frame, so these hold the size from the layout file, not
		// the 85% size set later; being static, the last view built decides them.
		viewWidth = mFrameLayout.getLayoutParams().width;
		viewHeight = mFrameLayout.getLayoutParams().height;
		initView();
		initEvent();
	}

	/**
	 * Copies adList, then removes each entry whose package name equals one from
	 * PackageUtil.getAllPackageName; the inner break stops after the first match. E.g. three ads
	 * where the second is installed leaves two, so tap position 1 then means the third ad. A null
	 * entry skips the comparison and stays in the list.
	 */
	public void setWallList(List<AdEntity> adList) {
		if (mAppList != null) {
			mAppList.clear();
			mAppList.addAll(adList);
			List<String> packagesList = PackageUtil.getAllPackageName(mContext);
			for (int i = 0; i < adList.size(); i++) {
				AdEntity adEntity = adList.get(i);
				for (int j = 0; j < packagesList.size(); j++) {
					if (adEntity != null
							&& adEntity.getPackage_name().equals(
									packagesList.get(j))) {
						mAppList.remove(adEntity);
						break;
					}
				}
			}
			mSudokuAdapter = new SudokuAdapter(mContext, mAppList);
			mGvAppList.setAdapter(mSudokuAdapter);
		}
	}

	/**
	 * Both panels stay square: in landscape they scale heightPixels, otherwise widthPixels. E.g. a
	 * portrait screen 1080 pixels wide gives an 864-pixel inner panel in a 918-pixel outer frame.
	 */
	public void initView() {
		linearLayout = (LinearLayout) mRootView
				.findViewById(ResourceUtil.getId(mContext, "ll_lanveria_ad_root"));
		ViewGroup.LayoutParams layoutParams = linearLayout
				.getLayoutParams();
		DisplayMetrics dm = getResources().getDisplayMetrics();
		ScreenAdapterUtil.init(dm);
		if (ScreenAdapterUtil.isLandscape(mContext)) {
			layoutParams.height = (int) (dm.heightPixels * 0.8);
			layoutParams.width = (int) (dm.heightPixels * 0.8);
		} else {

			layoutParams.height = (int) (dm.widthPixels * 0.8);
			layoutParams.width = (int) (dm.widthPixels * 0.8);
		}
		linearLayout.setLayoutParams(layoutParams);
		// The cast expects the frame to sit directly in this LinearLayout; CENTER gravity then
		// centres it inside.
		LinearLayout.LayoutParams root = (LayoutParams) mFrameLayout
				.getLayoutParams();
		if (ScreenAdapterUtil.isLandscape(mContext)) {
			root.height = (int) (dm.heightPixels * 0.85);
			root.width = (int) (dm.heightPixels * 0.85);
		} else {

			root.height = (int) (dm.widthPixels * 0.85);
			root.width = (int) (dm.widthPixels * 0.85);
		}
		root.gravity = Gravity.CENTER;
		mFrameLayout.setLayoutParams(root);

		mGvAppList = (GridView) mRootView.findViewById(ResourceUtil.getId(
				mContext, "gv_lanveria_ad_app"));
		mBtnClose = (ImageButton) mRootView.findViewById(ResourceUtil.getId(
				mContext, "btn_lanveria_ad_sudo_close"));
		mBtnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Does nothing until setDialog has given a dialog.
				if (mDlg != null) {
					mDlg.dismiss();
				}
			}
		});

	}

	public void setDialog(Dialog dlg) {
		mDlg = dlg;
	}

	public void initEvent() {
		mGvAppList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// A one-element list, so the report data covers only the tapped ad; the callbacks
				// below use the same list when marking or saving the click.
				List<AdEntity> list = new ArrayList<AdEntity>();
				mCurrentAdEntity = mAppList.get(position);
				list.add(mCurrentAdEntity);
				String data = RequestConfig.getReportData(list);
				// Ads reported by imei are downloaded in-app; any other mode builds the click URL
				// through ServerRequest and hands it to an outside viewer, with no report call
				// here.
				if (mCurrentAdEntity.getReport_mode().equals("imei")) {
					boolean isdowning = DownAppUtil
							.checkIsDownload(mCurrentAdEntity.getAdgroup_id());
					// A download already running for this adgroup only shows a toast naming the
					// app and returns, so no second download and no report happen.
					if (isdowning) {
						LanveriaToast
								.show(mContext,
										mContext.getString(
												ResourceUtil
														.getStringId(
																mContext,
																"lanveria_ad_start_download_app"),
												mCurrentAdEntity.getName()), Toast.LENGTH_LONG,
										Gravity.BOTTOM);
						return;
					}
					// Null means no click report for this ad has been accepted yet.
					Boolean isdowned = isDownMap.get(mCurrentAdEntity
							.getAdgroup_id());
					DownAppUtil.startDownApp(mContext, mCurrentAdEntity);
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
											// Only a response that parseInstallDada accepts marks
											// the ad; otherwise the entry stays absent and the
											// next tap reports again.
											if (isSuccess) {
												isDownMap.put(list.get(0).getAdgroup_id(), true); // the ad this report was for
											}
										}

										@Override
										public void onError(HttpResult response) {
											// The click is stored for later, stamped with
											// firstServerTime plus pastTime times 1000.
											AdDataManagement.getInstance().saveReportData(list, "click",FloatWindowService.firstServerTime+
													FloatWindowService.pastTime*1000L);
										}
									});
						
					 }
				} else {
					String url = ServerRequest.getRequestUrl("click", data,
							mContext);
					Uri uri = Uri.parse(url);
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					// NEW_TASK lets the start succeed when mContext is not an Activity.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					mContext.startActivity(intent);
				}

			}
		});

	}

	/**
	 * color is a resource id resolved through getResources, not a raw color value.
	 */
	public void setSudokuDialogBgColor(int color) {
		if (linearLayout != null) {
			linearLayout.setBackgroundColor(getResources().getColor(color));
		}
	}

	/**
	 * drawble is a drawable resource id, resolved the same way.
	 */
	public void setSudokuDialogBgDrawble(int drawble) {
		if (linearLayout != null) {
			linearLayout.setBackgroundDrawable(getResources().getDrawable(
					drawble));
		}
	}
	Handler mHandler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			}
		}

	};

}
