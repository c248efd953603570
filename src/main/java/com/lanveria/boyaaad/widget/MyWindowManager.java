/*
 * Keeps at most one each of three overlay views in static fields: the small window, the
 * depth-small window and the sidebar. It adds and removes them through one cached WindowManager.
 * Each create method does nothing while its view exists, and each remove method clears the field
 * so the next create builds a new view. Each LayoutParams object is built once and reused when a
 * view is created again. updateWindow gives every existing view the same size.
 */
package com.lanveria.boyaaad.widget;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;

public class MyWindowManager {


    /**
     * Small悬浮窗View的实例
     */
    private static FloatWindowSmallView smallWindow;
    private static FloatWindowDepthSmallView depthSmallView;
    /**
     * Small悬浮窗View的参数
     */
    public static LayoutParams smallWindowParams;
    /**
     * Public, static and kept after the view is removed, so size or position written into them
     * carries over to the next create.
     */
    public static LayoutParams depthsmallWindowParams;


    public static boolean isShow=false;
    /**
     * Set once, when the class is loaded.
     */
    public static long lastTouchFloatViewTime=System.currentTimeMillis();
    
    /**
     * 用于控制在屏幕上添加或移除悬浮窗
     */
    private static WindowManager mWindowManager;

    /**
     * Filled lazily by getActivityManager and kept for the life of the process.
     */
    private static ActivityManager mActivityManager;

    private static FloatSidebarlView sidebarWindow;
    private static LayoutParams sidebarWindowParams;

    /**
     * 创建一个小悬浮窗。初始位置为屏幕的左侧，高度的七分之一处。
     *
     * @param context
     *            必须为应用程序的Context.
     */
    public static void createSmallWindow(Context context,String appKey,String token) {
        // The params are built only the first time, so a re-created window reuses whatever size
        // and position the old params last held.
        if (smallWindow == null) {
        	WindowManager windowManager = getWindowManager(context);
            int screenHeight = windowManager.getDefaultDisplay().getHeight();
            smallWindow = new FloatWindowSmallView(context,appKey,token);
            if (smallWindowParams == null) {
                smallWindowParams = new LayoutParams();
                smallWindowParams.type = LayoutParams.TYPE_PHONE;
                smallWindowParams.format = PixelFormat.RGBA_8888;
                // NOT_TOUCH_MODAL passes touches outside the window to the windows behind, and
                // NOT_FOCUSABLE keeps key input with the app underneath.
                smallWindowParams.flags = LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | LayoutParams.FLAG_NOT_FOCUSABLE;
                smallWindowParams.gravity = Gravity.LEFT | Gravity.TOP;
                // The size comes from the view's static viewWidth and viewHeight as they are at
                // the first create.
                smallWindowParams.width = FloatWindowSmallView.viewWidth;
                smallWindowParams.height = FloatWindowSmallView.viewHeight;
                smallWindowParams.x = 0;
                // Integer division places the window a seventh of the way down, for example a
                // height of 1920 gives 274.
                smallWindowParams.y = screenHeight/7;
            }
            smallWindow.setParams(smallWindowParams);
            windowManager.addView(smallWindow, smallWindowParams);
        }
    }

    /**
     * Same steps as createSmallWindow, but with its own view and its own params, so the two
     * windows are sized and moved independently.
     */
    public static void createDepthSmallWindow(Context context,String appKey,String token) {
        if (depthSmallView == null) {
        	WindowManager windowManager = getWindowManager(context);
            int screenHeight = windowManager.getDefaultDisplay().getHeight();
            depthSmallView = new FloatWindowDepthSmallView(context,appKey,token);
            if (depthsmallWindowParams == null) {
                depthsmallWindowParams = new LayoutParams();
                depthsmallWindowParams.type = LayoutParams.TYPE_PHONE;
                depthsmallWindowParams.format = PixelFormat.RGBA_8888;
                depthsmallWindowParams.flags = LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | LayoutParams.FLAG_NOT_FOCUSABLE;
                depthsmallWindowParams.gravity = Gravity.LEFT | Gravity.TOP;
                depthsmallWindowParams.width = FloatWindowDepthSmallView.viewWidth;
                depthsmallWindowParams.height = FloatWindowDepthSmallView.viewHeight;
                depthsmallWindowParams.x = 0;
                depthsmallWindowParams.y = screenHeight/7;
            }
            depthSmallView.setParams(depthsmallWindowParams);
            windowManager.addView(depthSmallView, depthsmallWindowParams);
        }
    }

    /**
     * Unlike the other windows, x and y are applied on every create, not only when the params are
     * first built.
     */
    public static void createSidebarWindow(Context context,int x,int y){
        if (sidebarWindow == null) {
        	WindowManager windowManager = getWindowManager(context);
            sidebarWindow = new FloatSidebarlView(context);
            if (sidebarWindowParams == null) {
                sidebarWindowParams = new LayoutParams();
                sidebarWindowParams.type = LayoutParams.TYPE_PHONE;
                sidebarWindowParams.format = PixelFormat.RGBA_8888;
                sidebarWindowParams.flags = LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | LayoutParams.FLAG_NOT_FOCUSABLE;
                sidebarWindowParams.gravity = Gravity.LEFT | Gravity.TOP;
                sidebarWindowParams.width = FloatSidebarlView.viewWidth;
                sidebarWindowParams.height = FloatSidebarlView.viewHeight;
            }
            // Snaps to an edge: on a 1080 px wide display, x = 600 puts the sidebar at 1080 and x
            // = 540 puts it at 0.
            if(x>windowManager.getDefaultDisplay().getWidth()/2)
                sidebarWindowParams.x = windowManager.getDefaultDisplay().getWidth();
           else
                sidebarWindowParams.x =0;
            sidebarWindowParams.y = y;
           
            sidebarWindow.setParams(sidebarWindowParams);
            windowManager.addView(sidebarWindow, sidebarWindowParams);
        }
        
    }
    /**
     * Writes the same height and width into the params of each window that exists, then asks that
     * view to apply them; windows that do not exist are skipped.
     */
    public static void updateWindow(int height,int width){
        if(smallWindow!=null) {
            smallWindowParams.height = height;
            smallWindowParams.width = width;
            smallWindow.updateViewSize(smallWindowParams);
        }
        if(sidebarWindow!=null){
            sidebarWindowParams.height = height;
            sidebarWindowParams.width = width;
            sidebarWindow.updateViewSize(sidebarWindowParams);
        }
        if(depthSmallView != null) {
            depthsmallWindowParams.height = height;
            depthsmallWindowParams.width = width;
            depthSmallView.updateViewSize(depthsmallWindowParams);
        }
    }

    /**
     * 移除Small悬浮窗。
     *
     * @param context
     *            可传入应用程序上下文。
     */
    public static void removeSmallWindow(Context context) {
        // Clearing the field after removal lets createSmallWindow build and add a fresh view next
        // time.
        if (smallWindow != null) {
        	WindowManager windowManager = getWindowManager(context);
            windowManager.removeView(smallWindow);
            smallWindow = null;
        }
    }

    public static void removeDepthSmallWindow(Context context) {
        if (depthSmallView != null) {
            WindowManager windowManager = getWindowManager(context);
            windowManager.removeView(depthSmallView);
            depthSmallView = null;
        }
    }

    public static void removeSidebarWindow(Context context){
        if (sidebarWindow!=null) {
        	WindowManager windowManager = getWindowManager(context);
        	windowManager.removeView(sidebarWindow);
            sidebarWindow=null;
        }
    }

    /**
     * Only the small window takes a background. Nothing happens when it does not exist.
     */
    public static void setBg(String url,int id){
        if(smallWindow!=null){
            smallWindow.setFloatWindowBg(url,id,0);
        }
    }

    /**
     * Reports only the small window. The depth-small and sidebar windows are not counted.
     */
    public static boolean isWindowShowing() {
        return smallWindow != null ;
    }


    /**
     * 如果WindowManager还未创建，则创建一个新的WindowManager返回。否则返回当前已创建的WindowManager。
     *
     * @param context
     *            必须为应用程序的Context.
     * @return WindowManager的实例，用于控制在屏幕上添加或移除悬浮窗。
     */
    private static WindowManager getWindowManager(Context context) {
        // Cached from the first context passed in; later contexts are not used to look it up.
        if (mWindowManager == null) {
            mWindowManager = (WindowManager) context
                    .getSystemService(Context.WINDOW_SERVICE);
        }
        return mWindowManager;
    }

    /**
     * 如果ActivityManager还未创建，则创建一个新的ActivityManager返回。否则返回当前已创建的ActivityManager。
     *
     * @param context
     *            可传入应用程序上下文。
     * @return ActivityManager的实例。
     */
    private static ActivityManager getActivityManager(Context context) {
        if (mActivityManager == null) {
            mActivityManager = (ActivityManager) context
                    .getSystemService(Context.ACTIVITY_SERVICE);
        }
        return mActivityManager;
    }
}
