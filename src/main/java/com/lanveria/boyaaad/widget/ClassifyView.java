/*
 * Shows up to three categories of ads in a dialog, each as a titled horizontal list with a scroll
 * button, and sizes everything from the display. The constructor inflates the layout, sizes and
 * measures the views, registers a receiver for download progress, then wires the click handlers.
 * setAdapter fills the lists from AdDataManagement and drops apps already installed. setDialog
 * must be called so the close button can dismiss the dialog and so the dismissal unregisters the
 * receiver. A click on an item goes to setItemReport: it opens the installer for a finished
 * download, starts a download and sends a click report, or opens the click URL.
 */
package com.lanveria.boyaaad.widget;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanveria.boyaaad.Config;
import com.lanveria.boyaaad.Entity.AdEntity;
import com.lanveria.boyaaad.Entity.ClassifyAdEntity;
import com.lanveria.boyaaad.adapter.ClassifyAdapter;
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ClassifyView extends LinearLayout {

	Context mContext;
	/**
	 * The three lists are the data behind the three adapters and the lists that item clicks index
	 * by position, so they must always hold exactly what the adapters show.
	 */
	private List<AdEntity> mAppListOne = new ArrayList<AdEntity>();
	private List<AdEntity> mAppListTwo = new ArrayList<AdEntity>();
	private List<AdEntity> mAppListThree = new ArrayList<AdEntity>();
	private ClassifyAdapter mAdapterOne;
	private ClassifyAdapter mAdapterTwo;
	private ClassifyAdapter mAdapterThree;
	boolean isFristLoading = true;
	private ImageButton mBtnClose;
	private LinearLayout linearLayout;
	private View mRootView;

	HorizontialListView mHorizontialListViewOne;
	HorizontialListView mHorizontialListViewTwo;
	HorizontialListView mHorizontialListViewThree;
	ImageView mIvLeftOne;
	ImageView mIvLeftTwo;
	ImageView mIvLeftThree;
	TextView mtvClassifyOne;
	TextView mtvClassifyTwo;
	TextView mtvClassifyThree;
	RelativeLayout mLayoutOne;
	RelativeLayout mLayoutTwo;
	RelativeLayout mLayoutThree;
	private static final String ACTION = "com.report.download";
	/**
	 * Static and set in the constructor from the inflated layout params, before initView resizes
	 * the frame, so they hold the layout's own values; each new instance overwrites them.
	 */
	public static int viewWidth;
	public static int viewHeight;
	/**
	 * A snapshot of the categories taken in setAdapter; the receiver walks it to match progress
	 * broadcasts, so it stays empty and matches nothing until setAdapter runs.
	 */
	private List<ClassifyAdEntity> appClassifyList = new ArrayList<ClassifyAdEntity>();
	Dialog mDlg;
	public static final int STATR_DOWN = 10005;
	private AdEntity mCurrentAdEntity;

	/**
	 * Keyed by ad group id; a missing entry means no click report has been confirmed yet, so
	 * setItemReport sends the report again on the next click.
	 */
	private HashMap<Integer, Boolean> isDownMap = new HashMap<Integer, Boolean>();// 判断是否已经下载成功，这里判断为true即可，不是实际去验证。

	private FrameLayout mFrameLayout;

	@SuppressLint("InlinedApi")
	public ClassifyView(Context context) {
		super(context);
		mContext = context;
		// Passing this as the root attaches the inflated views as children of this LinearLayout,
		// so the findViewById calls below can reach them.
		mRootView = LayoutInflater.from(context).inflate(
				ResourceUtil.getLayoutId(mContext, "lanveria_ad_classify_main"),
				this);

		mFrameLayout = (FrameLayout) findViewById(ResourceUtil
				.getId(context, "fl_lanveria_ad_classify_root"));
		viewWidth = mFrameLayout.getLayoutParams().width;
		viewHeight = mFrameLayout.getLayoutParams().height;
		// initView must run before initEvent, because initEvent attaches listeners to the views
		// that initView looks up.
		initView();

		initEvent();

	}

	/**
	 * Text size depends on the density band: density 1.5 gives 12dip; density below 1, such as
	 * 0.75, fails both tests and falls to 14dip. Sizes come from the shorter screen side. In
	 * portrait at 1080 px wide the icon is 1080*0.8*0.08 = 69 px wide and 1080*0.9*0.08 = 77 px
	 * high, and each title is 1080*0.8*0.25 = 216 px wide, which is a quarter of the 80% panel
	 * width that initView sets.
	 */
	public void setViewSize(DisplayMetrics dm) {
		LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) mtvClassifyOne
				.getLayoutParams();
		LinearLayout.LayoutParams p1 = (LinearLayout.LayoutParams) mtvClassifyTwo
				.getLayoutParams();
		LinearLayout.LayoutParams p2 = (LinearLayout.LayoutParams) mtvClassifyThree
				.getLayoutParams();

		if (dm.density >= 1 && dm.density < 1.4) {
			mtvClassifyThree.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
			mtvClassifyTwo.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
			mtvClassifyOne.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
		} else if (dm.density >= 1.4 && dm.density < 1.8) {
			mtvClassifyThree.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
			mtvClassifyTwo.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
			mtvClassifyOne.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
		} else {
			mtvClassifyThree.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
			mtvClassifyTwo.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
			mtvClassifyOne.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		}
		RelativeLayout.LayoutParams leftpOne = (RelativeLayout.LayoutParams) mIvLeftOne
				.getLayoutParams();
		RelativeLayout.LayoutParams leftpTwo = (RelativeLayout.LayoutParams) mIvLeftTwo
				.getLayoutParams();
		RelativeLayout.LayoutParams leftpThree = (RelativeLayout.LayoutParams) mIvLeftThree
				.getLayoutParams();

		if (ScreenAdapterUtil.isLandscape(mContext)) {
			leftpOne.width = (int) (dm.heightPixels * 0.8 * 0.08);
			leftpOne.height = (int) (dm.heightPixels * 0.9 * 0.08);
			leftpTwo.width = (int) (dm.heightPixels * 0.8 * 0.08);
			leftpTwo.height = (int) (dm.heightPixels * 0.9 * 0.08);
			leftpThree.width = (int) (dm.heightPixels * 0.8 * 0.08);
			leftpThree.height = (int) (dm.heightPixels * 0.9 * 0.08);

			p.width = (int) (dm.heightPixels * 0.8 * 0.25);
			p1.width = (int) (dm.heightPixels * 0.8 * 0.25);
			p2.width = (int) (dm.heightPixels * 0.8 * 0.25);
		} else {
			leftpOne.width = (int) (dm.widthPixels * 0.8 * 0.08);
			leftpOne.height = (int) (dm.widthPixels * 0.9 * 0.08);
			leftpTwo.width = (int) (dm.widthPixels * 0.8 * 0.08);
			leftpTwo.height = (int) (dm.widthPixels * 0.9 * 0.08);
			leftpThree.width = (int) (dm.widthPixels * 0.8 * 0.08);
			leftpThree.height = (int) (dm.widthPixels * 0.9 * 0.08);

			p.width = (int) (dm.widthPixels * 0.8 * 0.25);
			p1.width = (int) (dm.widthPixels * 0.8 * 0.25);
			p2.width = (int) (dm.widthPixels * 0.8 * 0.25);
		}
		// The edited params objects only take effect once they are set back on the views, which
		// also requests a new layout.
		mIvLeftOne.setLayoutParams(leftpOne);
		mIvLeftTwo.setLayoutParams(leftpTwo);
		mIvLeftThree.setLayoutParams(leftpThree);

		mtvClassifyOne.setLayoutParams(p);
		mtvClassifyTwo.setLayoutParams(p1);
		mtvClassifyThree.setLayoutParams(p2);
	}

	/**
	 * The radii come in x/y pairs for the top-left, top-right, bottom-right and bottom-left
	 * corners, so the left side stays square and the right side is rounded by 10 times the density
	 * (20 px at density 2). Color.parseColor throws on an unparsable string; the catch leaves the
	 * old background in place.
	 */
	public void setBg(View v, String color) {
		try {
			int roundRadius = (int) (10 * ScreenAdapterUtil.density);

			int fillColor = Color.parseColor(color);// 内部填充颜色
			GradientDrawable gd = new GradientDrawable();// 创建drawable
			gd.setColor(fillColor);
			gd.setCornerRadii(new float[] { 0, 0, roundRadius, roundRadius,
					roundRadius, roundRadius, 0, 0 });
			v.setBackgroundDrawable(gd);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The receiver is registered before anything else. If registration fails, the error is only
	 * printed, the view is still built, and no progress updates arrive. The only unregister is in
	 * the dismiss listener that setDialog installs.
	 */
	public void initView() {
		try {
			IntentFilter filter = new IntentFilter();
			filter.addAction(ACTION);

			mContext.registerReceiver(myReceiver, filter);
		} catch (Exception e) {
			e.printStackTrace();
		}

		linearLayout = (LinearLayout) mRootView
				.findViewById(ResourceUtil.getId(mContext,
						"lanveria_ad_classify_ll_root"));
		mHorizontialListViewOne = (HorizontialListView) mRootView
				.findViewById(ResourceUtil.getId(mContext, "hl_ad_one"));
		mHorizontialListViewTwo = (HorizontialListView) mRootView
				.findViewById(ResourceUtil.getId(mContext, "hl_ad_two"));
		mHorizontialListViewThree = (HorizontialListView) mRootView
				.findViewById(ResourceUtil.getId(mContext, "hl_ad_three"));

		mtvClassifyOne = (TextView) mRootView.findViewById(ResourceUtil
				.getId(mContext, "tv_lanveria_ad_classify_one"));
		mtvClassifyTwo = (TextView) mRootView.findViewById(ResourceUtil
				.getId(mContext, "tv_lanveria_ad_classify_two"));
		mtvClassifyThree = (TextView) mRootView.findViewById(ResourceUtil
				.getId(mContext, "tv_lanveria_ad_classify_three"));

		mIvLeftOne = (ImageView) mRootView.findViewById(ResourceUtil.getId(
				mContext, "iv_lanveria_ad_left_one"));
		mIvLeftTwo = (ImageView) mRootView.findViewById(ResourceUtil.getId(
				mContext, "iv_lanveria_ad_left_two"));
		mIvLeftThree = (ImageView) mRootView.findViewById(ResourceUtil.getId(
				mContext, "iv_lanveria_ad_left_three"));

		mLayoutOne = (RelativeLayout) mRootView.findViewById(ResourceUtil
				.getId(mContext, "lanveria_ad_classify_item_rl"));
		mLayoutTwo = (RelativeLayout) mRootView.findViewById(ResourceUtil
				.getId(mContext, "lanveria_ad_classify_item_rl_two"));
		mLayoutThree = (RelativeLayout) mRootView.findViewById(ResourceUtil
				.getId(mContext, "lanveria_ad_classify_item_rl_three"));

		DisplayMetrics dm = getResources().getDisplayMetrics();

		// setViewSize must run here, after the title and icon views are found, because it reads
		// and rewrites their layout params.
		setViewSize(dm);
		int wLeftView = View.MeasureSpec.makeMeasureSpec(0,
				View.MeasureSpec.UNSPECIFIED);
		int hLeftView = View.MeasureSpec.makeMeasureSpec(0,
				View.MeasureSpec.UNSPECIFIED);
		mIvLeftThree.measure(wLeftView, hLeftView);// 测量左按钮的宽度，这样ListView的滚动范围就算出来了
		// The measured sizes come from unspecified specs, so they are the views' own preferred
		// sizes. They are stored in static Config fields, so each new instance overwrites them.
		Config.leftButtonWidth = mIvLeftThree.getMeasuredWidth();

		// 测量标题的高度
		int w = View.MeasureSpec.makeMeasureSpec(0,
				View.MeasureSpec.UNSPECIFIED);
		int h = View.MeasureSpec.makeMeasureSpec(0,
				View.MeasureSpec.UNSPECIFIED);
		mtvClassifyOne.measure(w, h);// 测量标题的高度
		Config.titleHeight = mtvClassifyOne.getMeasuredHeight();

		ViewGroup.LayoutParams layoutParams = linearLayout.getLayoutParams();

		ScreenAdapterUtil.init(dm);
		// The inner panel is 80% by 90% of the shorter side and the outer frame is 85% by 95%. In
		// portrait at 1080 px wide that gives 864x972 for the panel and 918x1026 for the frame.
		if (ScreenAdapterUtil.isLandscape(mContext)) {
			layoutParams.height = (int) (dm.heightPixels * 0.9);
			layoutParams.width = (int) (dm.heightPixels * 0.8);
		} else {
			layoutParams.height = (int) (dm.widthPixels * 0.9);
			layoutParams.width = (int) (dm.widthPixels * 0.8);
		}
		linearLayout.setLayoutParams(layoutParams);

		LinearLayout.LayoutParams root = (LinearLayout.LayoutParams) mFrameLayout
				.getLayoutParams();

		if (ScreenAdapterUtil.isLandscape(mContext)) {
			root.height = (int) (dm.heightPixels * 0.95);
			root.width = (int) (dm.heightPixels * 0.85);
		} else {
			root.height = (int) (dm.widthPixels * 0.95);
			root.width = (int) (dm.widthPixels * 0.85);
		}
		root.gravity = Gravity.CENTER;
		mFrameLayout.setLayoutParams(root);

		mBtnClose = (ImageButton) mRootView.findViewById(ResourceUtil.getId(
				mContext, "btn_lanveria_ad_classify_close"));

		// The close button does nothing until setDialog has supplied the dialog.
		mBtnClose.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mDlg != null) {
					mDlg.dismiss();
				}

			}
		});
	}

	/**
	 * 去除已经安装的app
	 * 
	 * @param adListnew
	 * @param adList
	 */
	public void removeInstall(List<AdEntity> adListnew,
			List<AdEntity> adList) {

		// Each ad is compared with every installed package name, and on a match it is removed from
		// adListnew. The source list is iterated while the separate copy is edited, so the loop
		// never changes the list it walks. Null entries are skipped, but a non-null entry needs a
		// package name. Example: adList [A,B,C] with B installed leaves adListnew as [A,C].
		List<String> packagesList = PackageUtil.getAllPackageName(mContext);
		for (int i = 0; i < adList.size(); i++) { // 每个广告如果在已安装列表里面则删除
			AdEntity adEntity = adList.get(i);
			for (int j = 0; j < packagesList.size(); j++) {
				if (adEntity != null
						&& adEntity.getPackage_name().equals(
								packagesList.get(j))) {
					adListnew.remove(adEntity);
					break;
				}
			}
		}
	}

	/**
	 * Only the first three categories are used and any more are ignored. A category row is made
	 * visible only when data exists for it; otherwise it keeps its visibility from the layout.
	 */
	public void setAdapter() {
		// 重新取出所有分类的广告，去除已安装的，再为每个分类设置适配器
		appClassifyList.clear();
		appClassifyList.addAll(AdDataManagement.getInstance()
				.getAppClassifyLIst());
		for (int i = 0; i < appClassifyList.size(); i++) {
			switch (i) {
			case 0:
				List<AdEntity> tmp = appClassifyList.get(0).getListAd();

				mAppListOne.clear();
				// Copying first means the removal edits only the member list, while the category's
				// own list, which the receiver walks, keeps every ad. addAll copies references, so
				// progress set on those entities also shows up in the adapter's items.
				mAppListOne.addAll(tmp);

				removeInstall(mAppListOne, tmp); // 去除已经安装的
				mLayoutOne.setVisibility(View.VISIBLE);

				// 设置第一个分类的名字
				mtvClassifyOne.setText(AdDataManagement.getInstance()
						.getAppClassifyLIst().get(0).getName());

				setBg(mtvClassifyOne, AdDataManagement.getInstance()
						.getAppClassifyLIst().get(0).getBgcolor());

				mAdapterOne = new ClassifyAdapter(mContext, mAppListOne);
				mHorizontialListViewOne.setAdapter(mAdapterOne);
				// The scroll button is judged after installed apps are removed: 5 ads with 2
				// installed leaves 3, so the button stays hidden.
				if (mAppListOne.size() > 3) {
					// 设置第一个左右按钮
					mIvLeftOne.setVisibility(View.VISIBLE);
				} else {
					mIvLeftOne.setVisibility(View.INVISIBLE);
				}
				break;
			case 1:
				List<AdEntity> tmp1 = appClassifyList.get(1).getListAd();
				mAppListTwo.clear();
				mAppListTwo.addAll(tmp1);

				removeInstall(mAppListTwo, tmp1);// 去除已经安装的
				mLayoutTwo.setVisibility(View.VISIBLE);
				mtvClassifyTwo.setText(AdDataManagement.getInstance()
						.getAppClassifyLIst().get(1).getName());
				setBg(mtvClassifyTwo, AdDataManagement.getInstance()
						.getAppClassifyLIst().get(1).getBgcolor());

				mAdapterTwo = new ClassifyAdapter(mContext, mAppListTwo);
				mHorizontialListViewTwo.setAdapter(mAdapterTwo);
				if (mAppListTwo.size() > 3) {
					mIvLeftTwo.setVisibility(View.VISIBLE);
				} else {
					mIvLeftTwo.setVisibility(View.INVISIBLE);
				}
				break;
			case 2:
				List<AdEntity> tmp2 = appClassifyList.get(2).getListAd();

				mAppListThree.clear();
				mAppListThree.addAll(tmp2);

				removeInstall(mAppListThree, tmp2); // 去除已经安装的
				mLayoutThree.setVisibility(View.VISIBLE);
				mtvClassifyThree.setText(AdDataManagement.getInstance()
						.getAppClassifyLIst().get(2).getName());

				setBg(mtvClassifyThree, AdDataManagement.getInstance()
						.getAppClassifyLIst().get(2).getBgcolor());

				mAdapterThree = new ClassifyAdapter(mContext, mAppListThree);
				mHorizontialListViewThree.setAdapter(mAdapterThree);
				if (mAppListThree.size() > 3) {
					mIvLeftThree.setVisibility(View.VISIBLE);
				} else {
					mIvLeftThree.setVisibility(View.INVISIBLE);
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * 设置dlg对象，关闭dlg时注销广播
	 * 
	 * @param dlg
	 */
	public void setDialog(Dialog dlg) {
		// This replaces any dismiss listener already set on the dialog.
		mDlg = dlg;

		mDlg.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) { // 关闭 dlg就注销广播
				if (mContext != null && myReceiver != null) {
					// Unregistering a receiver that is not registered, for example after a failed
					// register or a second dismissal, throws IllegalArgumentException; the catch
					// only prints it.
					try {
						mContext.unregisterReceiver(myReceiver);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});

	}

	/**
	 * 给每个广告位设置事件
	 */
	public void initEvent() {

		// The click position indexes the filtered member list, which is the same data the adapter
		// shows.
		mHorizontialListViewOne.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				setItemReport(mAppListOne, position);

			}
		});

		mHorizontialListViewTwo.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				setItemReport(mAppListTwo, position);
			}
		});

		mHorizontialListViewThree
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						setItemReport(mAppListThree, position);
					}
				});

		// 设置第一个分类按钮
		mIvLeftOne.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mHorizontialListViewOne.moveTofront();
			}
		});
		// 设置第二个分类按钮
		mIvLeftTwo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mHorizontialListViewTwo.moveTofront();
			}
		});

		// 设置第三个分类按钮
		mIvLeftThree.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mHorizontialListViewThree.moveTofront();
			}
		});

	}

	/**
	 * 对每个广告位的报告
	 * 
	 * @param listCurrent
	 * @param position
	 */
	public void setItemReport(List<AdEntity> listCurrent, int position) {
		List<AdEntity> list = new ArrayList<AdEntity>();

		// There are three paths: a finished download opens the installer; report mode "imei"
		// starts an in-app download and reports the click; any other mode opens the click URL.
		mCurrentAdEntity = listCurrent.get(position);
		if (mCurrentAdEntity.getDownState() == 1) { // 如果已经下载成功则安装此app
			// For an ad named Foo the path is <external storage>/Download_Ad/Foo.apk.
			String str = "/Download_Ad/" + mCurrentAdEntity.getName() + ".apk";
			String fileName = Environment.getExternalStorageDirectory() + str;
			File file = new File(fileName);
			File downloadDir = new File(Environment.getExternalStorageDirectory(), "Download_Ad");
			// The installer opens only when the file exists and its canonical path lies inside
			// Download_Ad, so a name containing ".." that resolves elsewhere is ignored. Either
			// way the method returns without sending a report.
			if ((file != null && file.exists() && isInsideFolder(file, downloadDir))) {
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				// FLAG_ACTIVITY_NEW_TASK lets startActivity work when mContext is not an Activity.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setType("application/vnd.android.package-archive");
				intent.setDataAndType(Uri.parse("file://" + fileName),
						"application/vnd.android.package-archive");
				mContext.startActivity(intent);
			}
			return;
		}
		// A single-item list holds the report payload; the error callback also captures it so it
		// can save the report for later.
		list.add(mCurrentAdEntity);
		String data = RequestConfig.getReportData(list);

		if (mCurrentAdEntity.getReport_mode().equals("imei")) { // 直接下载
			boolean isdowning = DownAppUtil.checkIsDownload(mCurrentAdEntity.getAdgroup_id());
			// A download already running only shows a toast and returns, with no second download
			// and no report.
			if (isdowning) {
				LanveriaToast.show(mContext, mContext.getString(
						ResourceUtil.getStringId(mContext,
								"lanveria_ad_start_download_app"),
						mCurrentAdEntity.getName()), Toast.LENGTH_LONG, Gravity.BOTTOM);
				return;
			}
			// The map is read before the download starts. The download starts either way, but the
			// report is sent only when no confirmed entry exists, so a failed report is sent again
			// on the next click.
			Boolean isdowned = isDownMap.get(mCurrentAdEntity.getAdgroup_id());
			DownAppUtil.startDownApp(mContext, listCurrent.get(position));
			if (isdowned == null) {
				AdDataManagement.getInstance().aDshowReport("click",
						data, mContext, new ResponseListener<HttpResult>() {
							
							@Override
							public void onSuccess(HttpResult response) {
								String result = new String(response.result);
								boolean isSuccess = JsonParseUtil
										.parseInstallDada(result);
								if (isSuccess) {
									isDownMap.put(
											list.get(0).getAdgroup_id(), // the ad this report was for
											true);
								}
							}
							
							@Override
							public void onError(HttpResult response) {
								AdDataManagement.getInstance().saveReportData(
										list,"click", FloatWindowService.firstServerTime + FloatWindowService.pastTime * 1000L
											);
							}
						});

			}

		} else { // 跳转到相应的市场
			// The report travels in the click URL itself, which is opened with ACTION_VIEW in a
			// new task.
			String url = ServerRequest.getRequestUrl("click", data, mContext);
			Uri u = Uri.parse(url);
			Intent it = new Intent(Intent.ACTION_VIEW, u);
			it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mContext.startActivity(it);
		}
	}

	private static boolean isInsideFolder(File file, File folder) {
		try {
			// Canonical paths resolve ".." and links. The trailing separator stops a sibling such
			// as "Download_AdX" from passing the prefix test. An IOException counts as outside, so
			// the installer is not opened.
			String base = folder.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * 设置dlg背景
	 * 
	 * @param color
	 */
	public void setClassifyDialogBgColor(int color) {
		if (linearLayout != null) {
			// color is a resource id that is resolved through the resources, not an ARGB value.
			linearLayout.setBackgroundColor(getResources().getColor(color));
		}
	}

	/**
	 * 设置dlg背景
	 * 
	 * @param drawble
	 */
	public void setClassifyDialogBgDrawble(int drawble) {
		if (linearLayout != null) {
			// drawble is a drawable resource id; nothing changes while linearLayout is null.
			linearLayout.setBackgroundDrawable(getResources().getDrawable(
					drawble));
		}
	}

	/**
	 * This runs on the main thread by default, where adapter updates belong. It looks up the
	 * downloading ad by downId, matches it to every ad with the same ad group id, copies in the
	 * total and downloaded sizes (0 when an extra is missing) and refreshes all three adapters,
	 * because the category that holds the ad is not tracked.
	 */
	private BroadcastReceiver myReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// accept action 进行相应的图片变化
			if (ACTION.equals(intent.getAction())) {
				for (ClassifyAdEntity classifyAdEntity : appClassifyList) {
					for (int i = 0; i < classifyAdEntity.getListAd().size(); i++) {

						// 接收报告的总大小和已经下载的大小
						long id = intent.getLongExtra("downId", 0);
						AdEntity downAdEntity = DownloadCompleteBroadcastReceiver.downLoadHashMap
								.get(id);
						// 找出当前ADEntiy
						AdEntity adEntity = classifyAdEntity.getListAd().get(i);
						if (downAdEntity != null
								&& adEntity.getAdgroup_id() == downAdEntity
										.getAdgroup_id()) {
							adEntity.setTotalSize(intent.getIntExtra(
									"filesize", 0));

							adEntity.setDownSize(intent.getIntExtra(
									"filedownlingsize", 0));
							if (mAdapterOne != null)
								mAdapterOne.notifyDataSetChanged();
							if (mAdapterTwo != null)
								mAdapterTwo.notifyDataSetChanged();
							if (mAdapterThree != null)
								mAdapterThree.notifyDataSetChanged();
						}
					}
				}
			}
		}
	};
}
