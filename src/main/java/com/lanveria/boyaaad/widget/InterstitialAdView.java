/*
 * Builds the content of an ad dialog: a square ad image sized from the screen, a row of two
 * buttons or a single close button, an error text and a download progress bar. Clicking the image
 * opens the ad's app if it is installed, or installs an APK already in the Download_Ad folder.
 * Otherwise it either starts an in-app download and sends a click report, or opens a click URL in
 * a browser. Button clicks go to one of two listener interfaces. A receiver registered in the
 * constructor updates the progress bar and is unregistered only by the dismiss listener that
 * setmDialog installs.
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
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanveria.boyaaad.Entity.AdEntity;
import com.lanveria.boyaaad.admanager.AdDataManagement;
import com.lanveria.boyaaad.broadcast.DownloadCompleteBroadcastReceiver;
import com.lanveria.boyaaad.httpUtil.HttpResult;
import com.lanveria.boyaaad.image.ImageLoader;
import com.lanveria.boyaaad.network.ResponseListener;
import com.lanveria.boyaaad.network.request.RequestConfig;
import com.lanveria.boyaaad.network.request.ServerRequest;
import com.lanveria.boyaaad.service.FloatWindowService;
import com.lanveria.boyaaad.util.DownAppUtil;
import com.lanveria.boyaaad.util.ImageCache;
import com.lanveria.boyaaad.util.JsonParseUtil;
import com.lanveria.boyaaad.util.PackageUtil;
import com.lanveria.boyaaad.util.ResourceUtil;
import com.lanveria.boyaaad.util.ScreenAdapterUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * it's crook name,actual it's a ad dialog type
 * */
public class InterstitialAdView extends LinearLayout {
	/**
	 * Row holding the two bottom buttons; when type is 1 its measured height is taken off the
	 * image size, and hideBottomButton swaps it with the single close button.
	 */
	LinearLayout llBtn;
	/**
	 * Written only by getAdBitmap and drawn by setAdImage; it stays null until getAdBitmap runs.
	 */
	Bitmap bitmap = null;
	// 广告图片展示区
	ImageView adImageView;
	// 广告关闭按钮
	Button adImageButton;
	ImageButton mBtnSingleButton;
	Button adExitBtn;
	private View mRootView;
	private Context mContext;
	private OnInterstitialListener onInterstitialListener;
	private OnInterstitiaSinglelListener onInterstitiaSinglelListener;
	// ad data
	private AdEntity mAdEntity = new AdEntity();
	/**
	 * Created in the constructor, so its messages run on the looper of the thread that built the
	 * view, which lets getAdBitmap hand results back to it.
	 */
	InterstitialAdHandler interstitialAdHandler;
	private ImageCache mImageCache;
	/**
	 * Set to true only when getAdBitmap obtains a non-null bitmap; a failed load or
	 * SHOW_AD_NODATA_IMAGE sets it back to false.
	 */
	boolean getBitmapSuccess = false;
	HorizontalProgressBarView barView;
	/**
	 * Message codes for interstitialAdHandler; handleMessage switches on the first three.
	 */
	public static final int SHOW_AD_IMAGE = 10002;
	public static final int SHOW_AD_NODATA_IMAGE = 10003;
	public static final int SHOW_AD_IMAGE_FAILE = 10004;
	public static final int STATR_DOWN = 10005;
	RelativeLayout layout;
	TextView mTverror;
	/**
	 * Stays true until a click report response parses as successful, so each download click before
	 * that sends the report again.
	 */
	boolean firstDown = true;
	/**
	 * Read only by resizeImageSize: the value 1 takes the button row height off the image size,
	 * and any other value does not.
	 */
	private int type;// 1代表两个按钮；0代表一个按钮;

	public Dialog getmDialog() {
		return mDialog;
	}

	/**
	 * Also installs the dismiss listener that unregisters myReceiver, replacing any listener
	 * already on the dialog. Unregistering a receiver that is not registered throws
	 * IllegalArgumentException, and the catch absorbs it.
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

	private Dialog mDialog;
	/**
	 * Broadcast action the receiver filters on; senders must add the extras downId, filesize and
	 * filedownlingsize.
	 */
	private static final String ACTION = "com.report.download";

	/**
	 * Order matters: the handler and cache exist before any callback can use them, and initView
	 * must find the views before setEvent attaches listeners to them.
	 */
	public InterstitialAdView(Context context, int type) {
		super(context);
		this.type = type;
		mContext = context;
		interstitialAdHandler = new InterstitialAdHandler();
		mImageCache = new ImageCache();
		// Passing this as the root attaches the inflated layout to this LinearLayout, so mRootView
		// is this view.
		mRootView = LayoutInflater.from(context).inflate(ResourceUtil.getLayoutId(mContext, "lanveria_ad_interstitial_main"), this);
		initView();
		setEvent();
	}

	public void initView() {
		try {
			IntentFilter filter = new IntentFilter();
			filter.addAction(ACTION);
			// If registration throws, the error is only printed and the view goes on without
			// progress updates.
			mContext.registerReceiver(myReceiver, filter);
		} catch (Exception e) {
			e.printStackTrace();
		}
		adImageView = (ImageView) mRootView.findViewById(ResourceUtil.getId(mContext, "image_interstitial_ad"));
		adImageButton = (Button) mRootView.findViewById(ResourceUtil.getId(mContext, "btn_interstitial_close"));
		mBtnSingleButton = (ImageButton) mRootView.findViewById(ResourceUtil.getId(mContext, "btn_interstitial_single_close"));
		adExitBtn = (Button) mRootView.findViewById(ResourceUtil.getId(mContext, "btn_interstitial_exit"));

		layout = (RelativeLayout) mRootView.findViewById(ResourceUtil.getId(mContext, "rl_interstitial_root"));
		llBtn = ((LinearLayout) mRootView.findViewById(ResourceUtil.getId(mContext, "ll_interstitial_btn_root")));
		mTverror = (TextView) mRootView.findViewById(ResourceUtil.getId(mContext, "interstitial_error_tv"));
		barView = (HorizontalProgressBarView) mRootView.findViewById(ResourceUtil.getId(mContext, "lanveria_ad_interstitial_progressbar"));
		// Needs adImageView, layout and llBtn to be found above, since resizeImageSize
		// dereferences all three.
		resizeImageSize();
	}

	/**
	 * set two button text
	 * 
	 * **/
	public void setButtonText(int leftTextId, int rightTextId) {
		// Passing -1 for either id leaves that button with its layout text.
		if (adImageButton != null && leftTextId != -1) {
			adImageButton.setText(leftTextId);
		}
		if (adExitBtn != null && rightTextId != -1) {
			adExitBtn.setText(rightTextId);
		}
	}

	// 设置监听方法，一般是跳转广告信息页面
	public void setEvent() {
		// Decision order on a click: launch the installed app, else install an existing APK, else
		// report and download, or open the click URL.
		adImageView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				List<AdEntity> ads = new ArrayList<AdEntity>();
				List<String> packagesList = PackageUtil.getAllPackageName(mContext);
				boolean isInstall = false;// 判断是否安装好应用
				// Linear scan of every installed package name; a null package name on the ad never
				// matches, so the ad counts as not installed.
				for (String packageName : packagesList) {
					if (packageName.equals(mAdEntity.getPackage_name())) {
						isInstall = true;
						break;
					}
				}
				if (isInstall) {
					PackageUtil.startAPP(mAdEntity.getPackage_name(), mContext);
					return;
				} else {
					// The APK path is built from the ad name, for example name Foo gives <external
					// storage>/Download_Ad/Foo.apk.
					String str = "/Download_Ad/"+mAdEntity.getName()+".apk";
					String fileName = Environment.getExternalStorageDirectory()+str;
					File file = new File(fileName);
					File downloadDir = new File(Environment.getExternalStorageDirectory(), "Download_Ad");
					// isInsideFolder compares canonical paths, so a name containing ../ that
					// resolves outside Download_Ad is not installed from.
					if ( file != null && file.exists() && isInsideFolder(downloadDir, file)) {
						PackageUtil.installApp(mContext, fileName);
						return;
					}
					ads.add(mAdEntity);
					// Report payload built from a one-element list holding the current ad.
					String data = RequestConfig.getReportData(ads);
					// In imei mode the download happens inside the app. Any other mode sends the
					// click to the server through a browser URL.
					if (mAdEntity.getReport_mode().equals("imei")) {
						// An ad group that is already downloading only gets a toast and no second
						// download.
						boolean isdown = DownAppUtil.checkIsDownload(mAdEntity.getAdgroup_id());
						if (isdown) {
							LanveriaToast.show(mContext, mContext.getString(ResourceUtil.getStringId(mContext, "lanveria_ad_start_download_app"), mAdEntity.getName()), Toast.LENGTH_LONG,
									Gravity.BOTTOM);
							return;
						} else {
							DownAppUtil.startDownApp(mContext, mAdEntity);
							if (firstDown) {
								AdDataManagement.getInstance().aDshowReport("click", data, mContext, new ResponseListener<HttpResult>() {

									@Override
									public void onSuccess(HttpResult response) {
										String result = new String(response.result);
										boolean isSuccess = JsonParseUtil.parseInstallDada(result);
										if (isSuccess) {
											firstDown = false;
										}
									}

									@Override
									public void onError(HttpResult response) {
										// A failed report is stored for later with a time of
										// firstServerTime plus pastTime times 1000, so pastTime 30
										// adds 30000.
										AdDataManagement.getInstance().saveReportData(ads, "click", FloatWindowService.firstServerTime + (FloatWindowService.pastTime * 1000L));
									}

								});
							}

						}
					} else {
						String url = ServerRequest.getRequestUrl("click", data, mContext);
						Uri u = Uri.parse(url);
						Intent it = new Intent(Intent.ACTION_VIEW, u);
						mContext.startActivity(it);
					}
				}
			}
		});
		// Both buttons do nothing when no OnInterstitialListener has been set.
		adImageButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (onInterstitialListener != null) {
					onInterstitialListener.onCancelListener();
				}
			}
		});
		adExitBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (onInterstitialListener != null) {
					onInterstitialListener.onSureListener();
				}
			}
		});
		mBtnSingleButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (onInterstitiaSinglelListener != null) {
					onInterstitiaSinglelListener.closeDialogListerer();
				}
			}
		});
	}

	/**
	 * Copies fields one by one into the owned mAdEntity instead of keeping the caller's object;
	 * sizes and other fields not listed keep their old values. A null argument is ignored, and any
	 * other value starts the image load.
	 */
	public void setAdEntity(AdEntity adEntity) {
		if (adEntity != null) {
			mAdEntity.setAdcampaign_id(adEntity.getAdcampaign_id());
			mAdEntity.setAdgroup_id(adEntity.getAdgroup_id());
			mAdEntity.setAdset(adEntity.getAdset());
			mAdEntity.setName(adEntity.getName());
			mAdEntity.setPackage_name(adEntity.getPackage_name());
			mAdEntity.setDescription(adEntity.getDescription());
			mAdEntity.setTitle(adEntity.getTitle());
			mAdEntity.setHdpiImageurl(adEntity.getHdpiImageurl());
			mAdEntity.setMdpiImageurl(adEntity.getMdpiImageurl());
			mAdEntity.setLdpiImageurl(adEntity.getLdpiImageurl());
			mAdEntity.setLink_url(adEntity.getLink_url());
			mAdEntity.setReport_mode(adEntity.getReport_mode());
			setAdImageView();
		}
	}

	/**
	 * Density selects the URL: from 1.0 up to 1.4 gives ldpi, from 1.4 up to 1.8 gives mdpi, and
	 * everything else gives hdpi. For example 1.5 gives mdpi, while 2.0 or 0.75 gives hdpi.
	 */
	public void setAdImageView() {
		if (mAdEntity != null) {
			String url = "";
			float dpi = ScreenAdapterUtil.density;
			if (dpi >= 1.0F && dpi < 1.4F) {
				url = mAdEntity.getLdpiImageurl();
			} else if (dpi >= 1.4F && dpi < 1.8F) {
				url = mAdEntity.getMdpiImageurl();
			} else {
				url = mAdEntity.getHdpiImageurl();
			}
			// ImageLoader shows the lanveria_ad_act_bg drawable until the remote image is
			// available.
			ImageLoader.getInstance().load(url, adImageView, ResourceUtil.getDrawableId(mContext, "lanveria_ad_act_bg"));
		}
	}

	/**
	 * Loads the bitmap on the calling thread with the same density rule as setAdImageView, then
	 * posts the outcome to interstitialAdHandler so the view is touched on its thread.
	 */
	public void getAdBitmap() {
		if (mAdEntity != null) {
			String url = "";
			float dpi = ScreenAdapterUtil.density;
			if (dpi >= 1.0F && dpi < 1.4F) {
				url = mAdEntity.getLdpiImageurl();
			} else if (dpi >= 1.4F && dpi < 1.8F) {
				url = mAdEntity.getMdpiImageurl();
			} else {
				url = mAdEntity.getHdpiImageurl();
			}

			bitmap = mImageCache.loadBitmap(url, 0, true);
		}
		if (bitmap != null) {
			Message message = Message.obtain();
			// The flag is set before the message is sent, so isGetBitmapSuccess already returns
			// true when the handler runs.
			setGetBitmapSuccess(true);
			message.what = SHOW_AD_IMAGE;
			interstitialAdHandler.sendMessage(message);
		} else {
			getBitmapSuccess = false;
			Message message = Message.obtain();
			message.what = SHOW_AD_IMAGE_FAILE;
			interstitialAdHandler.sendMessage(message);
		}
	}

	// 隐藏底部两个button
	public void hideBottomButton(boolean hide) {
		if (hide) {
			llBtn.setVisibility(View.GONE);
			mBtnSingleButton.setVisibility(View.VISIBLE);
		} else {
			llBtn.setVisibility(View.VISIBLE);
			mBtnSingleButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Sizes the image as a square at 80% of the screen's shorter side, as chosen by isLandscape.
	 * For example a portrait width of 1080 gives 864. With type 1 and a 120 px button row the side
	 * becomes 744, and the button row gets the same width.
	 */
	public void resizeImageSize() {
		adImageView.setVisibility(View.VISIBLE);
		layout.setVisibility(View.VISIBLE);
		// An UNSPECIFIED measure gives llBtn its natural height before the first layout pass, when
		// getMeasuredHeight would otherwise be 0.
		int w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		int h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		llBtn.measure(w, h);
		// These casts rely on the parents in the inflated layout: RelativeLayout for the image and
		// the button row, and LinearLayout for the root layout.
		RelativeLayout.LayoutParams l = (RelativeLayout.LayoutParams) adImageView.getLayoutParams();
		RelativeLayout.LayoutParams mllBtnRootParam = (RelativeLayout.LayoutParams) llBtn.getLayoutParams();
		DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
		LinearLayout.LayoutParams root = (LinearLayout.LayoutParams) layout.getLayoutParams();
		if (type == 1) {
			if (ScreenAdapterUtil.isLandscape(mContext)) {
				l.height = (int) (dm.heightPixels * 0.8) - llBtn.getMeasuredHeight();
				l.width = (int) (dm.heightPixels * 0.8) - llBtn.getMeasuredHeight();
				mllBtnRootParam.width = (int) (dm.heightPixels * 0.8) - llBtn.getMeasuredHeight();
			} else {
				l.height = (int) (dm.widthPixels * 0.8) - llBtn.getMeasuredHeight();
				l.width = (int) (dm.widthPixels * 0.8) - llBtn.getMeasuredHeight();
				mllBtnRootParam.width = (int) (dm.widthPixels * 0.8) - llBtn.getMeasuredHeight();
			}
			llBtn.setLayoutParams(mllBtnRootParam);
		} else {
			if (ScreenAdapterUtil.isLandscape(mContext)) {
				l.height = (int) (dm.heightPixels * 0.8);
				l.width = (int) (dm.heightPixels * 0.8);
			} else {
				l.height = (int) (dm.widthPixels * 0.8);
				l.width = (int) (dm.widthPixels * 0.8);
			}
		}
		adImageView.setLayoutParams(l);
		if (ScreenAdapterUtil.isLandscape(mContext)) {
			root.width = l.width;
		} else {
			root.width = l.width;
		}
		// The root container takes the image width, so the dialog box is as wide as the image.
		layout.setLayoutParams(root);
	}

	/**
	 * This replaces the size from resizeImageSize(): the side is 60% of heightPixels when
	 * isLandscape is true and 50% otherwise, so 1920 gives 1152 or 960. The button height is
	 * not subtracted here.
	 */
	public void setAdImage() {
		// When no bitmap was loaded the placeholder stays, but the resizing below still runs.
		if (bitmap != null) {
			adImageView.setImageBitmap(bitmap);
		}
		adImageView.setVisibility(View.VISIBLE);
		layout.setVisibility(View.VISIBLE);
		RelativeLayout.LayoutParams l = (RelativeLayout.LayoutParams) adImageView.getLayoutParams();
		DisplayMetrics dm = mContext.getResources().getDisplayMetrics();

		if (ScreenAdapterUtil.isLandscape(mContext)) {
			l.height = (int) (dm.heightPixels * 0.6);
			l.width = l.height;
		} else {
			l.height = (int) (dm.heightPixels * 0.5);
			l.width = l.height;
		}
		adImageView.setLayoutParams(l);
		LinearLayout.LayoutParams root = (LinearLayout.LayoutParams) layout.getLayoutParams();
		if (ScreenAdapterUtil.isLandscape(mContext)) {
			root.width = l.width;
		} else {
			root.width = l.width;
		}
		layout.setLayoutParams(root);
	}

	/**
	 * Makes the button row visible as well, so the user can still close the dialog when no ad is
	 * shown.
	 */
	public void setError() {
		layout.setVisibility(View.VISIBLE);
		llBtn.setVisibility(View.VISIBLE);
		mTverror.setVisibility(View.VISIBLE);
		mTverror.setText(ResourceUtil.getStringId(mContext, "lanveria_ad_no_ad_tip"));
	}

	public void setOnInterstitialListener(OnInterstitialListener exitListener) {
		onInterstitialListener = exitListener;
	}

	public void setOnInterstitiaSinglelListener(OnInterstitiaSinglelListener l) {
		onInterstitiaSinglelListener = l;
	}

	@SuppressLint("HandlerLeak")
	class InterstitialAdHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Success and failure both call setAdImage, so the image area is resized either way,
			// and only success has a new bitmap to show.
			case SHOW_AD_IMAGE:
				setAdImage();
				break;
			case SHOW_AD_NODATA_IMAGE:
				getBitmapSuccess = false;
				break;
			case SHOW_AD_IMAGE_FAILE:
				setAdImage();
				break;
			default:
				break;
			}
		}

	}

	public interface OnInterstitialListener {

		public void onSureListener();

		public void onCancelListener();
	}

	public interface OnInterstitiaSinglelListener {
		public void closeDialogListerer();
	}

	/**
	 * Matches the broadcast download id to an entity in
	 * DownloadCompleteBroadcastReceiver.downLoadHashMap and updates the bar only when its ad group
	 * equals this view's ad.
	 */
	private BroadcastReceiver myReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (ACTION.equals(intent.getAction())) {
				// A missing downId extra reads as 0, which is used as the lookup key as it stands.
				long id = intent.getLongExtra("downId", 0L);
				AdEntity downAdEntity = DownloadCompleteBroadcastReceiver.downLoadHashMap.get(id);
				if (downAdEntity!=null ) {
					if (mAdEntity.getAdgroup_id() == downAdEntity.getAdgroup_id()) {
						mAdEntity.setTotalSize(intent.getIntExtra("filesize", 0));
						mAdEntity.setDownSize(intent.getIntExtra("filedownlingsize", 0));
						// Progress is the downloaded size over the total size times 100. The bar
						// becomes visible on the first matching update.
						barView.setProgress((int) (mAdEntity.getDownSize() / mAdEntity.getTotalSize() * 100.0));
						barView.setVisibility(View.VISIBLE);
					}
				}
			}
		}
	};

	/**
	 * set ad dialog bg color
	 * 
	 * @param color
	 */
	public void setDialogBgColor(int color) {
		// The argument is a color resource id, resolved through getResources, not a packed color
		// value.
		if (layout != null) {
			layout.setBackgroundColor(getResources().getColor(color));
		}
	}

	/**
	 * set ad dialog bg drawble
	 * 
	 * @param drawble
	 */
	public void setDialogBgDrawble(int drawble) {
		if (layout != null) {
			layout.setBackgroundDrawable(getResources().getDrawable(drawble));
		}
	}

	public boolean isGetBitmapSuccess() {
		return getBitmapSuccess;
	}

	/**
	 * The separator appended to the folder path keeps a sibling such as Download_Ad2 from passing
	 * the prefix test. An IOException counts as outside, so the caller does not install.
	 */
	private static boolean isInsideFolder(File folder, File file) {
		try {
			String base = folder.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	public void setGetBitmapSuccess(boolean getBitmapSuccess) {
		this.getBitmapSuccess = getBitmapSuccess;
	}

}
