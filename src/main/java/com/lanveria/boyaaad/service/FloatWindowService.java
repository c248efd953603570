/*
 * Background service that keeps the ad float window in step with what is on screen. onStartCommand
 * reads an int "type" extra: 1 starts a RefreshTask every 500 ms, 2 resets pastTime and starts a
 * once-a-second counter, and 3 stops the refresh timer; onDestroy stops both timers. Each refresh
 * checks the foreground task on the timer's thread and then posts window changes to the
 * main-thread handler. Every window is closed when a launcher or another app is on top; while this
 * app is on top, the small, sidebar or depth window is chosen from AdDataManagement state.
 */
package com.lanveria.boyaaad.service;

import android.app.ActivityManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.IBinder;

import com.lanveria.boyaaad.Entity.InitEntity;
import com.lanveria.boyaaad.admanager.AdDataManagement;
import com.lanveria.boyaaad.admanager.AdWallManager;
import com.lanveria.boyaaad.util.BLog;
import com.lanveria.boyaaad.widget.FloatWindowSmallView;
import com.lanveria.boyaaad.widget.MyWindowManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class FloatWindowService extends Service {

	/**
	 * How long the small window may go untouched before it gives way to the sidebar.
	 */
	private static final long SIDEBAR_IDLE_TIME = 5000;

	/**
	 * Created along with the service on the main thread, so runnables posted from the timer
	 * threads change the windows on the main thread.
	 */
	private Handler handler = new Handler();

	private Timer timer;
	private Timer pasttimer;
	private String mappKey = "";
	private String mtoken = "";

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public static long firstServerTime = 0;
	/**
	 * Counts the seconds that PastTimeTask has ticked since the last type 2 start. It is static,
	 * so it can be read without a service reference, and onDestroy resets it.
	 */
	public static long pastTime = 0;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		mappKey = AdDataManagement.LANVERIA_SDK_AD_ID;
		mtoken = AdDataManagement.LANVERIA_SDK_AD_SEC;
		if (intent != null && intent.getIntExtra("type", 0) == 1) {
			// The null check stops repeated type 1 starts from stacking extra timers.
			if (timer == null) {
				timer = new Timer();
				timer.scheduleAtFixedRate(new RefreshTask(), 0, 500);
			}

		} else if (intent != null && intent.getIntExtra("type", 0) == 2) {
			// A repeated type 2 start restarts the count from zero on the timer that is already
			// running; at pastTime 40, for example, the count drops to 0 and keeps ticking.
			pastTime = 0;
			if (pasttimer == null) {
				pasttimer = new Timer();
				pasttimer.scheduleAtFixedRate(new PastTimeTask(), 0, 1000);
			}

		} else if (intent != null && intent.getIntExtra("type", 0) == 3) {
			if (timer != null) {
				timer.cancel();
				timer = null;
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		BLog.i("AD", "service onDestroy");
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		pastTime = 0;
		if (pasttimer != null) {
			pasttimer.cancel();
		}
		pasttimer = null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * Runs on the Timer's own thread: only the foreground checks happen here, and every window
	 * change is posted to handler.
	 */
	class RefreshTask extends TimerTask {

		@Override
		public void run() {
			if (isHome() && MyWindowManager.isWindowShowing()) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						MyWindowManager
								.removeSmallWindow(FloatWindowService.this);

						MyWindowManager
								.removeSidebarWindow(FloatWindowService.this);

						AdWallManager.getInstance().cancelSudokuDialog();

						MyWindowManager
								.removeDepthSmallWindow(FloatWindowService.this);
					}
				});
			} 

			else if (isRunningActivity(FloatWindowService.this)) {
                      
				handler.post(new Runnable() {
					@Override
					public void run() {

						// isShow gates this branch; when it is false, nothing is created or
						// removed while this app is on top.
						if (MyWindowManager.isShow) {
							
							int wallNormal = AdDataManagement.getInstance()
									.getAppWallState();
							String datas = AdDataManagement.getInstance()
									.getH5Value();
							int size = AdDataManagement.getInstance()
									.getAppClassifyLIst().size();
							int posterSize = AdDataManagement.getInstance()
									.getAppPosterList().size();
							String golddatas = AdDataManagement.getInstance()
									.getH5GgoldValue();
							InitEntity initEntity = AdDataManagement
									.getInstance().getInitEntity();
							if(initEntity!=null){
							// Depth state 0 selects the regular small window or the sidebar; any
							// other value selects the depth window.
							if (initEntity.getDepthState() == 0) {
								// The window is shown only when the float state has data behind
								// it. squares needs a normal wall state, hybrid and inspired need
								// their H5 strings to be neither "[]" nor empty, commend needs a
								// classify entry, and the two special states need at least one
								// poster.
								if ((wallNormal == AdDataManagement.NROMAL && initEntity
										.getFloatState().equals("squares"))
										|| (!datas.equals("[]")
												&& !datas.equals("") && initEntity
												.getFloatState().equals(
														"hybrid"))
										|| (size > 0 && initEntity
												.getFloatState()
												.equals("commend"))
										|| (posterSize > 0
												&& (initEntity
														.getFloatState()
														.equals("special_sector") || initEntity
														.getFloatState()
														.equals("special_poster")) || (!golddatas
													.equals("[]") && !golddatas
													.equals("") && initEntity
													.getFloatState()
													.equals("inspired")))) {
									// An untouched small window gives way to the sidebar at its
									// last position; the sidebar is closed whenever the small
									// window is shown.
									if (System.currentTimeMillis() - MyWindowManager.lastTouchFloatViewTime > SIDEBAR_IDLE_TIME) {
										// For example, a last touch 7000 ms ago exceeds 5000, so
										// the sidebar opens at the small view's x and y.
										MyWindowManager
												.removeSmallWindow(FloatWindowService.this);
										MyWindowManager.createSidebarWindow(
												FloatWindowService.this,
												FloatWindowSmallView.x, FloatWindowSmallView.y);
									} else {
										MyWindowManager
												.removeSidebarWindow(FloatWindowService.this);
										MyWindowManager.createSmallWindow(
												FloatWindowService.this, mappKey,
												mtoken);
									}
									// Both the small-window path and the sidebar path close the
									// depth window, so only one kind of window shows.
									MyWindowManager
											.removeDepthSmallWindow(FloatWindowService.this);

								}else{
									MyWindowManager
									.removeSmallWindow(FloatWindowService.this);

									MyWindowManager
											.removeDepthSmallWindow(FloatWindowService.this);
									
								}
							} else {
								String data = AdDataManagement.getInstance()
										.getH5DepthGgoldValue();
								// Without depth data no depth window is created, but the small
								// window is still removed.
								if (data != null && !data.equals("[]")
										&& !data.equals("")) {
									MyWindowManager.createDepthSmallWindow(
											FloatWindowService.this, mappKey,
											mtoken);
								}
								MyWindowManager
										.removeSmallWindow(FloatWindowService.this);
							}
							}
						}

					}
				});
			}

			else {
				handler.post(new Runnable() {
					@Override
					public void run() {
						MyWindowManager
								.removeSmallWindow(FloatWindowService.this);
						MyWindowManager
								.removeSidebarWindow(FloatWindowService.this);
						MyWindowManager
								.removeDepthSmallWindow(FloatWindowService.this);

						AdWallManager.getInstance().cancelSudokuDialog();
					}

				});
			}

		}
	}

	/**
	 * Ticks once per 1000 ms while pasttimer runs, so pastTime tracks roughly the elapsed seconds.
	 */
	class PastTimeTask extends TimerTask {

		@Override
		public void run() {
			pastTime++;
		}
	}

	/**
	 * Compares the top task's package against every installed launcher. No task, or no top
	 * activity, is not home.
	 */
	private boolean isHome() {
		ActivityManager mActivityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> rti = mActivityManager.getRunningTasks(1);
		return !rti.isEmpty() && rti.get(0).topActivity != null
				&& getHomes().contains(rti.get(0).topActivity.getPackageName());
	}

	public static boolean isRunningActivity(Context context) {
		ActivityManager am = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
		if (!tasks.isEmpty()) {
			ComponentName topActivity = tasks.get(0).topActivity;
			// Only the top task is examined. It matches when its top activity belongs to the same
			// package as the given context.
			if (topActivity != null
					&& topActivity.getPackageName().equals(
							context.getPackageName())) {
				return true;
			}
		}
		return false;
	}

	private List<String> getHomes() {
		List<String> names = new ArrayList<String>();
		PackageManager packageManager = this.getPackageManager();
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		// MATCH_DEFAULT_ONLY keeps only home activities that accept the default category. A
		// package is added once per matching activity, so it may appear more than once.
		List<ResolveInfo> resolveInfo = packageManager.queryIntentActivities(
				intent, PackageManager.MATCH_DEFAULT_ONLY);
		for (ResolveInfo ri : resolveInfo) {
			names.add(ri.activityInfo.packageName);
		}
		return names;
	}

}
