/*
 * Draws the draggable floating ad icon whose tap opens a dialog chosen by the init entity's float
 * state. onTouchEvent drives everything: DOWN records the finger's screen and in-view position and
 * shows the press icon, MOVE drags the window once the finger leaves a small box around the DOWN
 * point, and UP restores the normal icon, then either dispatches a tap or snaps the window to the
 * nearer side edge. setParams must supply the window params before any drag, and each committed
 * position is copied into the static x and y.
 */
package com.lanveria.boyaaad.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.lanveria.boyaaad.Config;
import com.lanveria.boyaaad.Entity.GoldAdEntity;
import com.lanveria.boyaaad.admanager.AdDataManagement;
import com.lanveria.boyaaad.admanager.AdWallManager;
import com.lanveria.boyaaad.image.ImageLoader;
import com.lanveria.boyaaad.util.ResourceUtil;
import com.lanveria.boyaaad.util.ScreenAdapterUtil;

import java.lang.reflect.Field;

/**
 * 小悬浮窗的View
 * 1.普通浮标
 */
public class FloatWindowSmallView extends LinearLayout {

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

	private String mappKey = "";

	private String mtoken = "";

	private LanveriaGifImageView mIvFloat;

	float offsetX;
	float offsetY;

	Context mContext;
	/**
	 * Static, so shared by all instances: the window's last x and y as written by setParams, a
	 * drag move or an edge snap.
	 */
	public static int x;
	public static int y;
	
	public int imageType = 0;

	public FloatWindowSmallView(Context context,String appKey,String token) {
		super(context);
		mContext = context;
		mappKey = appKey;
		mtoken = token;
		windowManager = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		LayoutInflater.from(context).inflate(ResourceUtil.getLayoutId(mContext, "lanveria_ad_float_window_small"), this);
		View view = findViewById(ResourceUtil.getId(mContext, "small_window_layout"));
		mIvFloat = (LanveriaGifImageView) view.findViewById(ResourceUtil.getId(mContext, "lanveria_ad_float_icon"));

		viewWidth = view.getLayoutParams().width;
		viewHeight = view.getLayoutParams().height;
		
		// Creation passes 1 for lanveriaAnimationTimes; the press and release icons pass 0.
		setFloatWindowBg(Config.serverIconUrl, ResourceUtil.getDrawableId(mContext, "ad_float_normal"),1);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// 手指按下时记录必要数据,纵坐标的值都需要减去状态栏高度
			xInView = event.getX();
			yInView = event.getY();
			xDownInScreen = event.getRawX();
			yDownInScreen = event.getRawY() - getStatusBarHeight();
			xInScreen = event.getRawX();
			yInScreen = event.getRawY() - getStatusBarHeight();

			downTime = System.currentTimeMillis();
			// The press icon is shown on every DOWN, and UP always puts the normal icon back, even
			// after a drag.
			setFloatWindowBg(Config.serverPressIconUrl, ResourceUtil.getDrawableId(mContext, "ad_float_press"),0);
			break;
		case MotionEvent.ACTION_MOVE:
			MyWindowManager.lastTouchFloatViewTime = System.currentTimeMillis();
			xInScreen = event.getRawX();
			yInScreen = event.getRawY() - getStatusBarHeight();

			offsetX = xInScreen - xDownInScreen;
			offsetY = yInScreen - yDownInScreen;
			
			// The dead zone is 8 times ScreenAdapterUtil.density around the DOWN point: with
			// density 2 it is 16 pixels, so a move of 10 right leaves the window still while 20
			// right drags it, and only while the finger stays outside the box.
			if (!(offsetX < ScreenAdapterUtil.density * 8
					&& offsetX > -ScreenAdapterUtil.density * 8
					&& offsetY > -ScreenAdapterUtil.density * 8 && offsetY < ScreenAdapterUtil.density * 8)) {

				// 手指移动的时候更新小悬浮窗的位置
				updateViewPosition();
			}
			break;
		case MotionEvent.ACTION_UP:
			
			MyWindowManager.lastTouchFloatViewTime = System.currentTimeMillis();
			// 如果手指离开屏幕时，信息和手指按下时的位置相同，并且按下时的信息小于500ms
			// 则视为触发了单击事件。
			int screenWidth = windowManager.getDefaultDisplay().getWidth();

			setFloatWindowBg(Config.serverIconUrl, ResourceUtil.getDrawableId(mContext, "ad_float_normal"),0);
			
			upTime = System.currentTimeMillis();
			
			// The offsets use the last DOWN or MOVE position; the UP event's own coordinates are
			// not read.
			offsetX = xInScreen - xDownInScreen;
			offsetY = yInScreen - yDownInScreen;
			
			boolean isClick = false;

			// 非拖动行为，点击悬浮窗后需要做的处理。
			if (upTime - downTime < 500
					&& offsetX < ScreenAdapterUtil.density * 8
					&& offsetX > -ScreenAdapterUtil.density * 8
					&& offsetY > -ScreenAdapterUtil.density * 8
					&& offsetY < ScreenAdapterUtil.density * 8) {
				// A tap needs under 500 ms and no move past the box. getInitEntity() must return
				// non-null once a tap is seen, since getFloatState is called on it directly for
				// each comparison.
				if (AdDataManagement.getInstance().getInitEntity().getFloatState().equals("squares")) {
					AdWallManager.getInstance().showSudokuDialog(mContext, true, true);
				} else if(AdDataManagement.getInstance().getInitEntity().getFloatState().equals("commend")){
					AdWallManager.getInstance().showClassifyDialog(mContext, true, true);
				} else if(AdDataManagement.getInstance().getInitEntity().getFloatState().equals("hybrid")){
					AdWallManager.getInstance().showH5Dialog(mContext, true, true);
				} else if(AdDataManagement.getInstance().getInitEntity().getFloatState().equals("special_poster")){
					AdWallManager.getInstance().showPosterDialog(mContext, true, true);
				} else if(AdDataManagement.getInstance().getInitEntity().getFloatState().equals("special_sector")){
					AdWallManager.getInstance().showSecterDialog(mContext, true, true);
				} else if(AdDataManagement.getInstance().getInitEntity().getFloatState().equals("inspired")){
					// With no gold entity an inspired tap opens nothing.
					GoldAdEntity goldAdEntity=AdDataManagement.getInstance().getmGoldAdEntity();
					if(goldAdEntity!=null){
						//如果长度为零，并且转盘开关为真，则显示转盘，否则显示H5任务列表
						if(goldAdEntity.getTaskLength()==0&&goldAdEntity.getTaskState()==1){
							AdWallManager.getInstance().showSecterDialog(mContext, true, true);
						}else{
							AdWallManager.getInstance().showGoldH5Dialog(mContext, true, true);
						}
					}
				}
				// Any tap, even one whose state matched no branch and opened nothing, skips the
				// snap; a still press held 500 ms or longer is not a tap and snaps.
				isClick = true;
			}
			
			
			// 刷新到屏幕边缘
			if (!isClick) {
					// A drag snaps to the edge on the finger's side. For example, width 1080 and
					// finger x 600 give mParams.x 1080. y stays where the drag left the view top.
					if (xInScreen > screenWidth / 2) {
						// 刷新到右边
						mParams.x = screenWidth;
						mParams.y = (int) (yInScreen - yInView);
					} else {
						// 刷新到左边
						mParams.x = 0;
						mParams.y = (int) (yInScreen - yInView);
					}
				windowManager.updateViewLayout(this, mParams);
				x = mParams.x;
				y = mParams.y;
			}
			break;
		default:
			break;
		}
		// Returning true for every action keeps this view receiving the MOVE and UP events that
		// follow a DOWN.
		return true;
	}

	public void setParams(WindowManager.LayoutParams params) {
		// Must run before the first MOVE or UP, since both write into mParams; it also seeds the
		// static x and y.
		this.mParams = params;
		y = mParams.y;
		x = mParams.x;
	}

	/**
	 * 更新小悬浮窗在屏幕中的位置。
	 */
	private void updateViewPosition() {
		// Places the window's top-left so the finger keeps the spot it pressed inside the view:
		// raw y 850 with a 50 pixel status bar gives yInScreen 800, and a press 30 pixels into the
		// view gives y 770.
		mParams.x = (int) (xInScreen - xInView);
		mParams.y = (int) (yInScreen - yInView);
		x = (int) (xInScreen - xInView);
		y = (int) (yInScreen - yInView);
		windowManager.updateViewLayout(this, mParams);
	}

	/**
	 * 更新悬浮窗大小
	 */
	public void updateViewSize(WindowManager.LayoutParams params) {
		// Nothing changes unless params were already set and the view is shown; only then are the
		// new params stored and applied.
		if(mParams!=null && isShown()) {
			mParams= params;
			windowManager.updateViewLayout(this, mParams);
		}
	}

	/**
	 * 用于获取状态栏的高度。
	 * 
	 * @return 返回状态栏高度的像素值。
	 */
	private int getStatusBarHeight() {
		// Cached in a static shared by every instance; 0 means not read yet, so a failed
		// reflective lookup is retried on the next call.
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
		// lanveriaAnimationTimes; anything else is loaded as a still image.
		if (url.equals("") && mIvFloat!=null) {
			mIvFloat.stopMovie();
			mIvFloat.setImageResource(def);
			return;
		}
		if(url.contains(".gif")) {
			imageType = 1;
		} else {
			imageType = 0;
		}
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
