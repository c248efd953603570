/*
 * Builds the floating sidebar icon: the constructor inflates the sidebar layout, keeps its icon
 * view and stores the layout size in static fields shared by all instances. A tap on the icon
 * stamps MyWindowManager.lastTouchFloatViewTime, opens the ad dialog chosen by the init entity's
 * float state, then calls MyWindowManager.createSmallWindow. setParams stores the window params
 * and picks left or right sidebar art from their x. setFloatWindowBg swaps the icon between a
 * bundled drawable, a still image and an animated GIF.
 */
package com.lanveria.boyaaad.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.lanveria.boyaaad.Config;
import com.lanveria.boyaaad.Entity.InitEntity;
import com.lanveria.boyaaad.admanager.AdDataManagement;
import com.lanveria.boyaaad.admanager.AdWallManager;
import com.lanveria.boyaaad.image.ImageLoader;
import com.lanveria.boyaaad.util.ResourceUtil;

import java.lang.reflect.Field;

public class FloatSidebarlView extends LinearLayout {

	/**
	 * 记录小悬浮窗的宽度
	 */
	public static int viewWidth;

	/**
	 * 记录小悬浮窗的高度
	 */
	public static int viewHeight;

	/**
	 * 记录系统状态栏的高度
	 */
	private static int statusBarHeight;

	/**
	 * 用于更新小悬浮窗的位置
	 */
	private WindowManager windowManager;

	/**
	 * 小悬浮窗的参数
	 */
	private WindowManager.LayoutParams mParams;

	/**
	 * 记录当前手指位置在屏幕上的横坐标值
	 */
	private float xInScreen;

	/**
	 * 记录当前手指位置在屏幕上的纵坐标值
	 */
	private float yInScreen;

	/**
	 * 记录手指按下时在屏幕上的横坐标的值
	 */
	private float xDownInScreen;

	/**
	 * 记录手指按下时在屏幕上的纵坐标的值
	 */
	private float yDownInScreen;

	/**
	 * 记录手指按下时在小悬浮窗的View上的横坐标的值
	 */
	private float xInView;

	/**
	 * 记录手指按下时在小悬浮窗的View上的纵坐标的值
	 */
	private float yInView;
	private long downTime;
	private long upTime;

	private LanveriaGifImageView mIvFloat;

	float offsetX;
	float offsetY;

	Context mContext;
	public int imageType = 0;

	public FloatSidebarlView(Context context) {
		super(context);
		mContext = context;
		windowManager = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		LayoutInflater.from(context).inflate(ResourceUtil.getLayoutId(mContext, "lanveria_ad_float_sidebar_small"), this);
		View view = findViewById(ResourceUtil.getId(mContext, "ll_ad_sidebar"));
		mIvFloat = (LanveriaGifImageView) view.findViewById(ResourceUtil.getId(mContext, "ad_tv_sidebar"));

		// viewWidth and viewHeight are static, so each new instance overwrites the values every
		// other reader sees; they are the declared layout sizes, which are pixels only when the
		// layout gives fixed sizes.
		viewWidth = view.getLayoutParams().width;
		viewHeight = view.getLayoutParams().height;

		mIvFloat.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				MyWindowManager.lastTouchFloatViewTime = System
						.currentTimeMillis();
				InitEntity init = AdDataManagement.getInstance().getInitEntity();
				// With no init entity the tap only updates the touch time; otherwise every state,
				// including one matching none of the three names, ends in createSmallWindow.
				if (init != null) {
					if (init.getFloatState().equals("squares")) {
						AdWallManager.getInstance().showSudokuDialog(mContext, true, true);
					} else if (init.getFloatState().equals("commend")) {
						AdWallManager.getInstance().showClassifyDialog(mContext, true, true);
					} else if (init.getFloatState().equals("hybrid")) {
						AdWallManager.getInstance().showH5Dialog(mContext, true, true);
					}
					MyWindowManager.createSmallWindow(mContext,
							AdDataManagement.LANVERIA_SDK_AD_ID,
							AdDataManagement.LANVERIA_SDK_AD_SEC);
				}
			}
		});

		viewWidth = view.getLayoutParams().width;
		viewHeight = view.getLayoutParams().height;
	}

	public void setParams(WindowManager.LayoutParams params) {
		this.mParams = params;
		// With a width of 1080, an x of 541 or more picks the right-side art and 540 or less the
		// left; both pass 0 animation times.
		int screenWidth = windowManager.getDefaultDisplay().getWidth();

		// 根据所在的一侧选择侧边栏背景
		if (mParams.x > screenWidth / 2) {
			setFloatWindowBg(Config.serverSiderRight, ResourceUtil.getDrawableId(mContext, "lanveria_ad_sidebar_right"), 0);
		} else {
			setFloatWindowBg(Config.serveSiderLeft, ResourceUtil.getDrawableId(mContext, "lanveria_ad_sidebar_left"), 0);
		}
	}

	/**
	 * 更新小悬浮窗在屏幕中的位置。
	 */
	private void updateViewPosition() {
		windowManager.updateViewLayout(this, mParams);
	}

	/**
	 * 更新悬浮窗大小
	 */
	public void updateViewSize(WindowManager.LayoutParams params) {
		// The params are stored even while the view is not shown, so a later updateViewPosition
		// uses them; the window is relaid out only while shown.
		mParams= params;
		if(mParams!=null && isShown()) {
			windowManager.updateViewLayout(this, mParams);
		}
		
	}

	/**
	 * 用于获取状态栏的高度。
	 * 
	 * @return 返回状态栏高度的像素值。
	 */
	private int getStatusBarHeight() {
		// The height is cached in a static shared by every instance; 0 means not read yet, so a
		// failed reflective lookup leaves 0 and is retried on the next call.
		if (statusBarHeight == 0) {
			try {
				Class<?> c = Class.forName("com.android.internal.R$dimen");
				Object o = c.newInstance();
				Field field = c.getField("status_bar_height");
				int x = (Integer) field.get(o);
				statusBarHeight = getResources().getDimensionPixelSize(x);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return statusBarHeight;
	}
	
	
	public void setFloatWindowBg(String url, final int def,int lanveriaAnimationTimes) {
		// An empty url shows the bundled drawable. A url containing ".gif" anywhere is loaded with
		// lanveriaAnimationTimes; any other url is loaded as a still image.
		if (url.equals("") && mIvFloat!=null) {
			mIvFloat.stopMovie();
			mIvFloat.setImageResource(def);
			return;
		}
		// imageType is public and records the choice, 1 for a GIF and 0 otherwise; url must not be
		// null, since url.equals runs first.
		if(url.contains(".gif")) {
			imageType = 1;
		} else {
			imageType = 0;
		}
			// If mIvFloat is null, an empty url skips the early return, gets imageType 0 here and
			// then nothing is loaded.
			if(mIvFloat!=null) {
				if(imageType == 0) {
					mIvFloat.stopMovie();
					ImageLoader.getInstance().load(url, mIvFloat, def);
				} else {
					ImageLoader.getInstance().load(url, mIvFloat, def,lanveriaAnimationTimes);
				}
			}
	}


}
