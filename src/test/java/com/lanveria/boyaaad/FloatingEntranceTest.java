/*
 * Covers the floating entrance windows that FloatWindowService adds through the WindowManager: a
 * small window that opens the wall and snaps to an edge when dragged, a sidebar that replaces it
 * after idling, and a depth window that opens the depth gold page. startEntrance creates the
 * service and lets AdWallManager.showRecommendBar send its start intent. It runs that intent while
 * no task is on top, then puts the app's package on top, which is when a window is expected to
 * appear. Windows are found by class among the views Robolectric's window manager holds, and
 * touches are sent as raw MotionEvents. @After destroys the service that startEntrance created.
 */
package com.lanveria.boyaaad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.ImageView;

import adserver.AdServerStub;

import com.lanveria.boyaaad.admanager.AdDataManagement;
import com.lanveria.boyaaad.admanager.AdWallManager;
import com.lanveria.boyaaad.network.request.RequestConfig;
import com.lanveria.boyaaad.service.FloatWindowService;
import com.lanveria.boyaaad.util.ResourceUtil;
import com.lanveria.boyaaad.widget.DepthGoldWebViewAdView;
import com.lanveria.boyaaad.widget.FloatSidebarlView;
import com.lanveria.boyaaad.widget.FloatWindowDepthSmallView;
import com.lanveria.boyaaad.widget.FloatWindowSmallView;
import com.lanveria.boyaaad.widget.MyWindowManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

public class FloatingEntranceTest extends StubServerTest {
	private ServiceController<FloatWindowService> service;

	@After
	public void stopService() {
		if (service != null) {
			service.destroy();
		}
	}

	@Test
	public void squaresEntranceAppearsAndTapOpensTheWall() throws Exception {
		FloatWindowSmallView small = startSquaresEntrance();
		tap(small);
		Dialog wall = ShadowDialog.getLatestDialog();
		assertTrue(wall.isShowing());
		GridView grid = wall.findViewById(ResourceUtil.getId(app, "gv_lanveria_ad_app"));
		// The wall opened from the small window holds all four wall ads in its adapter.
		assertEquals(4, grid.getAdapter().getCount());

		ImageView icon = small.findViewById(ResourceUtil.getId(app, "lanveria_ad_float_icon"));
		// A 40-pixel-wide bitmap in the icon shows that setBg loaded the image from this URL.
		MyWindowManager.setBg(server.baseUrl() + "img/float_other_40x30.png", 0);
		await(() -> bitmapWidth(icon.getDrawable()) == 40);
		// The window is expected to become 90 wide and 70 high, so the first argument is used as
		// the height.
		MyWindowManager.updateWindow(70, 90);
		await(() -> small.getWidth() == 90 && small.getHeight() == 70);

		// Removing the bar takes the small window away and also closes the wall it opened.
		AdWallManager.getInstance().removeRecommendBar(app);
		assertNull(window(FloatWindowSmallView.class));
		assertFalse(wall.isShowing());
	}

	@Test
	public void dragSnapsTheSmallWindowToTheNearestEdge() throws Exception {
		FloatWindowSmallView small = startSquaresEntrance();
		int width = ((WindowManager) app.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();
		// A drag ending at width - 20 is nearer the right edge, so x snaps to width. Dragging back
		// to 20 snaps it to 0.
		drag(small, 10, width - 20);
		assertEquals(width, MyWindowManager.smallWindowParams.x);
		drag(small, width - 20, 20);
		assertEquals(0, MyWindowManager.smallWindowParams.x);
		// Neither drag counts as a tap, so no wall is ever shown.
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void idleSmallWindowGivesWayToTheSidebar() throws Exception {
		startSquaresEntrance();
		// Moving the last touch six seconds into the past makes the small window idle, and a later
		// refresh swaps it for the sidebar.
		MyWindowManager.lastTouchFloatViewTime = System.currentTimeMillis() - 6000;
		await(() -> window(FloatSidebarlView.class) != null && window(FloatWindowSmallView.class) == null);

		// A sidebar tap opens the wall and brings the small window back, and the sidebar goes away
		// after a while.
		window(FloatSidebarlView.class).findViewById(ResourceUtil.getId(app, "ad_tv_sidebar")).performClick();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertNotNull(window(FloatWindowSmallView.class));
		await(() -> window(FloatSidebarlView.class) == null);
	}

	@Test
	public void depthEntranceShowsTheDepthWindowWhoseTapOpensTheDepthGold() throws Exception {
		initSdk();
		// The unmodified app.json names the inspired entrance with depth on, so only the depth
		// window comes up.
		FloatWindowDepthSmallView depth = startEntrance(FloatWindowDepthSmallView.class);
		assertNull(window(FloatWindowSmallView.class));
		tap(depth);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// The depth gold dialog is recognised by a DepthGoldWebViewAdView somewhere in its view
		// tree.
		assertTrue(findChild(dialog.getWindow().getDecorView(), DepthGoldWebViewAdView.class));

		// Stopping removes the depth window and stops FloatWindowService.
		AdWallManager.getInstance().stopAdService(app);
		assertNull(window(FloatWindowDepthSmallView.class));
		assertEquals(FloatWindowService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}

	/** Inits against data with the wall ("squares") entrance and no depth entrance, then starts it. */
	private FloatWindowSmallView startSquaresEntrance() throws Exception {
		// The text being replaced includes app.json's line break and two-space indent, and it must
		// match exactly.
		File dir = dataCopy("app.json", "\"entrance_ad_type\": \"inspired\",\n  \"entrance_depth_inspired\": 1",
				"\"entrance_ad_type\": \"squares\",\n  \"entrance_depth_inspired\": 0");
		// Restarts over the copied data. Assigning the shared field keeps the later uses of server
		// pointed at this instance.
		server.stop();
		server = AdServerStub.start(0, dir, new PrintStream(new ByteArrayOutputStream(), true, "UTF-8"));
		RequestConfig.SERVER_BASE = server.baseUrl();
		AdDataManagement sdk = AdDataManagement.getInstance();
		sdk.init(app, APP_KEY, APP_SECRET, "test-channel", "user-7");
		// The entrance is only started once init reports NROMAL.
		await(() -> sdk.getAppWallState() == AdDataManagement.NROMAL);
		return startEntrance(FloatWindowSmallView.class);
	}

	/**
	 * Shows the entrance and runs the service with the intent the manager sent, while no task is on
	 * top; then puts the app on top.
	 */
	private <T extends View> T startEntrance(Class<T> kind) throws Exception {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(app.getPackageName(), "X");
		ShadowActivityManager tasks = shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE));
		// An empty task list means the first refresh finds nothing on top.
		tasks.setTasks(Collections.<ActivityManager.RunningTaskInfo>emptyList());
		// created first, so the first refresh comes well within the idle time after showRecommendBar
		service = Robolectric.buildService(FloatWindowService.class).create();
		AdWallManager.getInstance().showRecommendBar(app);
		List<Intent> started = shadowOf(app).getAllStartedServices();
		Intent intent = started.get(started.size() - 1);
		// The manager's most recent start intent carries type 1, which is checked before the
		// service receives it.
		assertEquals(1, intent.getIntExtra("type", 0));
		service.withIntent(intent).startCommand(0, 1);
		Thread.sleep(600); // the refresh runs on the empty task list, and goes on
		// Only now does the app's own package become the top activity, after which the window is
		// awaited.
		tasks.setTasks(Collections.singletonList(task));
		await(() -> window(kind) != null);
		return window(kind);
	}

	/**
	 * Returns the first view of that class held by the window manager, or null when there is none.
	 */
	private <T extends View> T window(Class<T> kind) {
		WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
		for (View v : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
			if (kind.isInstance(v)) {
				return kind.cast(v);
			}
		}
		return null;
	}

	/**
	 * Searches the tree depth-first and stops at the first view of that class.
	 */
	private static boolean findChild(View root, Class<?> kind) {
		if (kind.isInstance(root)) {
			return true;
		}
		if (root instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) root;
			for (int i = 0; i < group.getChildCount(); i++) {
				if (findChild(group.getChildAt(i), kind)) {
					return true;
				}
			}
		}
		return false;
	}

	private static int bitmapWidth(Drawable d) {
		// -1 for any drawable that is not a bitmap, so a wait on the width keeps polling until the
		// image arrives.
		return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap().getWidth() : -1;
	}

	private static void tap(View v) {
		touch(v, MotionEvent.ACTION_DOWN, 10, 10);
		touch(v, MotionEvent.ACTION_UP, 10, 10);
	}

	private static void drag(View v, float fromX, float toX) {
		touch(v, MotionEvent.ACTION_DOWN, fromX, 100);
		// Only x matters for the snap checked above; the change in y just makes the gesture a real
		// move.
		touch(v, MotionEvent.ACTION_MOVE, toX, 150);
		touch(v, MotionEvent.ACTION_UP, toX, 150);
	}

	private static void touch(View v, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}
}
