/*
 * Builds a banner ad panel from an inflated layout: an auto-sliding gallery of ad posters with
 * page dots, plus either a continue/exit button bar or a single close button. The constructor
 * inflates the layout, finds the views, registers a download-progress receiver and sizes the
 * gallery from the screen. setAdapter must then be called to supply the ads and start sliding.
 * Tapping a poster launches the app if it is installed, installs an APK already in Download_Ad, or
 * else starts a download or opens a click URL and reports the click. The receiver writes download
 * sizes into the shown ads and is unregistered when the dialog given to setmDialog is dismissed.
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
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.lanveria.boyaaad.Entity.AdEntity;
import com.lanveria.boyaaad.adapter.PosterGalleryAdapter;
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

public class BannerAdView extends LinearLayout {
	private OnBannerListener onBannerListener;
	private OnBannerCloselListener onBannerCloselListener;
	private View mRootView;
	private LanveriaAutoSlidGallery mGallery;
	private LanveriaAutoSlidGalleryManager mGelleyManager;
	private LanveriaDots mDots;
	/**
	 * Replaced by setAdapter. The poster click handler and the download receiver both read it, so
	 * it must be the same list the adapter shows.
	 */
	private List<AdEntity> mBannerList=new ArrayList<AdEntity>();
	private PosterGalleryAdapter mGelleryAdapter;
	private Bitmap mDotSelected;
	private Bitmap mDotUnSelected;
	private RelativeLayout mGalleryRelative;
	private Context mContext;
	private Button mBtnContinue;
	private Button mBtnExit;
	private LinearLayout mllBtnRoot;
	boolean firstDown=true;
	private RelativeLayout mBannerRoot;
	private ImageButton mBtnSingleClose;
	/**
	 * A value of 1 shows the continue/exit bar and shrinks the gallery by the bar's height. Any
	 * other value hides the bar and shows the single close button. It is read only by
	 * resizeGallery.
	 */
	private int type=1;
	/**
	 * Holds the ad group ids whose click report succeeded. An id present here is not reported
	 * again on later taps. It is filled asynchronously from the report callback.
	 */
	private HashMap<Integer,Boolean> isDownMap=new HashMap<Integer,Boolean>();
	

	private Dialog mDialog;
	
	
	public Dialog getmDialog() {
		return mDialog;
	}
	/**
	 * Ties the receiver's lifetime to the dialog: initView registers it, and dismissing the dialog
	 * unregisters it. The catch absorbs the exception Android throws when the receiver is not
	 * currently registered.
	 */
	public void setmDialog(Dialog mDialog) {
		this.mDialog = mDialog;
		mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (mContext != null && myReceiver != null) {
					try {
						mContext.unregisterReceiver(myReceiver);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
	}
	public BannerAdView(Context context,int type) {
		super(context);
		// type must be set before inflation, because initView calls resizeGallery, which branches
		// on it.
		this.type=type;
		mContext = context;
		// Because this view is passed as the root, the layout's children attach directly to this
		// view, and mRootView is this view itself.
		mRootView = LayoutInflater.from(context).inflate(
				ResourceUtil.getLayoutId(mContext, "lanveria_ad_banner"), this);
		initView();
		initEvent();
		// The dot bitmaps are attached only after initView, because mDots is looked up there.
		mDotSelected=BitmapFactory.decodeResource(getResources(), ResourceUtil.getDrawableId(mContext,"lanveria_ad_dot_selected" ));
		mDotUnSelected=BitmapFactory.decodeResource(getResources(), ResourceUtil.getDrawableId(mContext,"lanveria_ad_dot_default" ));
		mDots.setDot(mDotSelected, mDotUnSelected);
	}
	
	public void initView() {
		// A registration failure is caught so that view lookup still runs. myReceiver is a field
		// initializer, so it already exists here even though it is declared lower down.
		try {
			IntentFilter ifilter = new IntentFilter();
			ifilter.addAction(ACTION);
			mContext.registerReceiver(myReceiver, ifilter);
		} catch (Exception e) {
			e.printStackTrace();
		}
		mGalleryRelative = (RelativeLayout) mRootView
				.findViewById(ResourceUtil.getId(mContext, "rl_poster"));
		mGallery = (LanveriaAutoSlidGallery) mRootView
				.findViewById(ResourceUtil.getId(mContext, "bsg_poster"));
		mDots = (LanveriaDots) mRootView.findViewById(ResourceUtil.getId(mContext, "dots_poster"));
		mBtnContinue = (Button) mRootView.findViewById(ResourceUtil.getId(mContext, "btn_ad_banner_continue"));
		mBtnExit = (Button) mRootView.findViewById(ResourceUtil.getId(mContext, "btn_ad_banner_exit"));
		mllBtnRoot = (LinearLayout) mRootView.findViewById(ResourceUtil.getId(mContext, "ll_banner_btn_root"));
		mBannerRoot = (RelativeLayout) mRootView.findViewById(ResourceUtil.getId(mContext, "lanveria_banner_ad_root"));
		mBtnSingleClose = (ImageButton) mRootView.findViewById(ResourceUtil.getId(mContext, "btn_banner_single_close"));
		// resizeGallery needs mllBtnRoot, mBannerRoot and mBtnSingleClose, so it must come after
		// the lookups above.
		resizeGallery(mGalleryRelative);
	}
	@SuppressLint("HandlerLeak") 
	class InterstitialAdHandler extends  Handler {
	    @Override
	    public void handleMessage(Message msg) {
	        int what = msg.what;
	    }
	};
	/**
	 * Each button forwards only if its listener has been set, so taps made before the setters run
	 * are ignored. The continue button maps to onCancelListener and the exit button to
	 * onSureListener.
	 */
	public void initEvent() {
		mBtnContinue.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (onBannerListener != null) {
					onBannerListener.onCancelListener();
				}
			}
		});
		mBtnExit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (onBannerListener != null) {
					onBannerListener.onSureListener();
				}
			}
		});
		
		mBtnSingleClose.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (onBannerCloselListener != null) {
					onBannerCloselListener.closeDialogListerer();
				}
			}
		});
	}
	
	/**
	 * The arguments are string resource ids, and -1 leaves that button unchanged; for example,
	 * setButtonText(-1, id) changes only the exit button's text.
	 */
	public void setButtonText(int text1,int text2){
		if(mBtnContinue!=null&&text1!=-1){
			mBtnContinue.setText(text1);
		}
		if(mBtnExit!=null&&text2!=-1){
			mBtnExit.setText(text2);
		}
	}
	
	

	
	
	/*
	 * 外部接口的初始化,外部要获取的一些数据
	 */
	public interface OnBannerListener {
		public void onSureListener();
		public void onCancelListener();
	}
	public interface OnBannerCloselListener {
		public void closeDialogListerer();
	}
	
	/**
	 * Binds the list, links selection to the dots and clicks to the launch/install/download flow,
	 * sizes the dots to the list, and starts auto-sliding.
	 */
	public void setAdapter(List<AdEntity> bannerList) {
		mBannerList = bannerList;
		mGelleryAdapter = new PosterGalleryAdapter(mContext, bannerList);
		mGallery.setAdapter(mGelleryAdapter);
		mGallery.setOnItemSelectedListener(onPosterItemSelectedListener);
		mGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				final AdEntity mAdEntity = mBannerList.get(position);
				// A linear scan of the installed package names decides between launching the app
				// and installing it.
				List<String> packagesList=PackageUtil.getAllPackageName(mContext);
				boolean isInstall=false;
				for(String packageName:packagesList){
					if(packageName.equals(mAdEntity.getPackage_name())){
						isInstall=true;
						break;
					}
				}
				if(isInstall){
					PackageUtil.startAPP(mAdEntity.getPackage_name(), mContext);
				}else{
					// The APK is expected at <external storage>/Download_Ad/<ad name>.apk, so an
					// ad named Foo maps to .../Download_Ad/Foo.apk.
					String relativePath="/Download_Ad/"+mAdEntity.getName()+".apk";
					String fileName=Environment.getExternalStorageDirectory()+relativePath;
					File downloadDir=new File(Environment.getExternalStorageDirectory(),"Download_Ad");
					File file=new File(fileName);
					// The canonical-path check keeps an ad name containing segments such as ../
					// from sending installApp to a file outside Download_Ad.
					if(file!=null&&file.exists()&&isInsideFolder(downloadDir, file)){
						PackageUtil.installApp(mContext, fileName);
					}else{
						final List<AdEntity> ads=new ArrayList<AdEntity>();
						ads.add(mAdEntity);
						// The report payload covers only this one ad.
						final String data=RequestConfig.getReportData(ads);
						// In imei mode the app downloads the APK itself and reports the click to
						// the server. Any other mode opens the server's click URL with
						// ACTION_VIEW.
						if(mAdEntity.getReport_mode().equals("imei")){
							boolean isdown = DownAppUtil.checkIsDownload(mAdEntity.getAdgroup_id());
							// If a download for this ad group is already running, only a toast
							// naming the ad is shown and the tap does nothing else.
							if (isdown) {
								LanveriaToast.show(
										mContext,
										mContext.getString(ResourceUtil
												.getStringId(
														mContext,
														"lanveria_ad_start_download_app"),
												mAdEntity.getName()),
										Toast.LENGTH_LONG,
										Gravity.BOTTOM);
								return;
							}
							DownAppUtil.startDownApp(mContext, mAdEntity);
							Boolean isdowned = isDownMap.get(mAdEntity.getAdgroup_id());
							// The click is reported only while the group has no entry. A failed or
							// negative response leaves the entry absent, so the next tap reports
							// again.
							if(isdowned==null){
								AdDataManagement.getInstance().aDshowReport("click", 
										data, mContext, new ResponseListener<HttpResult>(){
									@Override
									public void onSuccess(HttpResult response) {
										String result = new String(response.result);
										boolean isSuccess = JsonParseUtil.parseInstallDada(result);
										if(isSuccess){
											isDownMap.put(mAdEntity.getAdgroup_id(), true);
										}
									}
									@Override
									public void onError(HttpResult response) {
										// On a network error the click is saved locally, stamped
										// with firstServerTime plus pastTime times 1000.
										AdDataManagement.getInstance().saveReportData(ads, "click",
												FloatWindowService.firstServerTime+FloatWindowService.pastTime * 1000L);
									}
								});
							}
						}else{
							String url= ServerRequest.getRequestUrl("click", data,mContext);
							Uri uri = Uri.parse(url);  
							Intent viewIntent = new Intent("android.intent.action.VIEW", uri); 
							mContext.startActivity(viewIntent);
						}
					}
				}
			}
		});
		// The dot count follows the list, and dot 0 is selected to match the gallery's first item.
		mDots.setDotcount(bannerList.size());
		mDots.setMarginPs(2);
		mDots.setSelectIndex(0);
		// Sliding starts at once and advances one poster per second.
		mGelleyManager = new LanveriaAutoSlidGalleryManager(mGallery);
		mGelleyManager.start();
	}
	
	/**
	 * Appending the separator stops a sibling folder from matching as a prefix: with base
	 * /sd/Download_Ad, the path /sd/Download_AdX/a.apk does not start with /sd/Download_Ad/.
	 * Canonical paths resolve .. segments. If resolution fails, the file is treated as outside.
	 */
	private static boolean isInsideFolder(File base, File file) {
		try {
			String basePath = base.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(basePath);
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * Makes the gallery square at 80% of the screen's shorter side (height in landscape, width in
	 * portrait). For type 1 in portrait, a 1080-wide screen with a 120-tall bar gives 864 - 120 =
	 * 744 for the gallery's width and height and for the bar's width. For other types the gallery
	 * is 864 by 864, and the banner root gets the same width.
	 */
	public void resizeGallery(RelativeLayout mRelative){
		DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
		ScreenAdapterUtil.init(dm);
		// Unspecified measure specs let the button bar report its natural height before layout;
		// the type-1 branch subtracts that height.
		int w=View.MeasureSpec.makeMeasureSpec(0,
                MeasureSpec.UNSPECIFIED);
		int h=View.MeasureSpec.makeMeasureSpec(0,
                MeasureSpec.UNSPECIFIED);
		mllBtnRoot.measure(w, h);
		// These casts rely on the parents declared in the layout: RelativeLayout for the gallery
		// and the bar, and LinearLayout for the banner root.
		RelativeLayout.LayoutParams innerParam = (RelativeLayout.LayoutParams)mRelative.getLayoutParams();
		RelativeLayout.LayoutParams mllBtnRootParam = (RelativeLayout.LayoutParams) mllBtnRoot.getLayoutParams();
		LinearLayout.LayoutParams mBannerRootParam = (LinearLayout.LayoutParams) mBannerRoot.getLayoutParams();
		if(type==1){
			mllBtnRoot.setVisibility(View.VISIBLE);
			mBtnSingleClose.setVisibility(View.GONE);
			if(ScreenAdapterUtil.isLandscape(mContext)){
				innerParam.height=(int) (dm.heightPixels*0.8)-mllBtnRoot.getMeasuredHeight();
				innerParam.width=(int) (dm.heightPixels*0.8)-mllBtnRoot.getMeasuredHeight();
				mllBtnRootParam.width=(int) (dm.heightPixels*0.8)-mllBtnRoot.getMeasuredHeight();
			}else{
				innerParam.height=(int) (dm.widthPixels*0.8)-mllBtnRoot.getMeasuredHeight();
				innerParam.width=(int) (dm.widthPixels*0.8)-mllBtnRoot.getMeasuredHeight();
				mllBtnRootParam.width=(int) (dm.widthPixels*0.8)-mllBtnRoot.getMeasuredHeight();
			}
			
			mllBtnRoot.setLayoutParams(mllBtnRootParam);
		}else{
			mllBtnRoot.setVisibility(View.GONE);
			mBtnSingleClose.setVisibility(View.VISIBLE);
			if(ScreenAdapterUtil.isLandscape(mContext)){
				innerParam.height=(int) (dm.heightPixels*0.8);
				innerParam.width=(int) (dm.heightPixels*0.8);
			}else{
				innerParam.height=(int) (dm.widthPixels*0.8);
				innerParam.width=(int) (dm.widthPixels*0.8);
			}
			
			if(ScreenAdapterUtil.isLandscape(mContext)){
				mBannerRootParam.width=innerParam.width;
			}else{
				mBannerRootParam.width=innerParam.width;
			}
		}
		// The parameters are written back so the new sizes take effect on the next layout.
		mRelative.setLayoutParams(innerParam);
		mBannerRoot.setLayoutParams(mBannerRootParam);
	}
	
	/**
	 * Keeps the highlighted dot in step with the gallery, for both swipes and auto-slide steps.
	 */
	private AdapterView.OnItemSelectedListener onPosterItemSelectedListener = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			if (mDots != null) {
				mDots.setSelectIndex(position);
			}
		}
		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	};
	
	public void setOnBannerListener(OnBannerListener bannerListener){
		this.onBannerListener=bannerListener;
	}
	public void setOnBannerSinglelListener(OnBannerCloselListener listener){
		this.onBannerCloselListener=listener;
	}
	
	/**
	 * Takes a color resource id, not a color value.
	 */
	public void setDialogBgColor(int color){
		if(mBannerRoot!=null){
			mBannerRoot.setBackgroundColor(getResources().getColor(color));
		}
	}
	public void setDialogBgDrawble(int drawble){
		if(mBannerRoot!=null){
			mBannerRoot.setBackgroundDrawable(getResources().getDrawable(drawble));
		}
	}
	
    /**
     * The action the receiver registered in initView listens for.
     */
    private static final String ACTION = "com.report.download";
    /**
     * For every ad, looks up the download id sent as downId in
     * DownloadCompleteBroadcastReceiver.downLoadHashMap. If that id is missing, it defaults to 0.
     * When the ad group matches, the receiver copies filesize and filedownlingsize into the ad and
     * refreshes the adapter so the poster can show progress.
     */
    private BroadcastReceiver myReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String strAction = intent.getAction();
			if (ACTION.equals(strAction)) {
				for (AdEntity adEntity : mBannerList) {
					for (int i = 0; i < mBannerList.size(); i++) {
						long id = intent.getLongExtra("downId", 0);
						AdEntity downAdEntity = DownloadCompleteBroadcastReceiver.downLoadHashMap.get(id);
						if (downAdEntity != null && adEntity.getAdgroup_id() == downAdEntity.getAdgroup_id()) {
							adEntity.setTotalSize(intent.getIntExtra("filesize", 0));
							adEntity.setDownSize(intent.getIntExtra("filedownlingsize",0));
							if (mGelleryAdapter != null) {
								mGelleryAdapter.notifyDataSetChanged();
							}
						}
					}
				}
				return;
			}
		}
	};
}
