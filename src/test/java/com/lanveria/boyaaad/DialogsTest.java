/*
 * Drives the wall, classify, poster and sector dialogs through AdWallManager and checks what each
 * one shows, which exposure and click reports reach the server, and what a tap starts. Each test
 * calls initSdk, opens a fresh Activity and shows one dialog on it. Views are then found by
 * resource name through find, which resolves ids with ResourceUtil at run time. Image loads and
 * reports finish off the main thread, so checks on them go through await or line instead of being
 * asserted at once. The download checks read DownloadCompleteBroadcastReceiver.downLoadHashMap, a
 * static map that each tap fills.
 */
package com.lanveria.boyaaad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanveria.boyaaad.Entity.AdEntity;
import com.lanveria.boyaaad.admanager.AdDataManagement;
import com.lanveria.boyaaad.admanager.AdWallManager;
import com.lanveria.boyaaad.broadcast.DownloadCompleteBroadcastReceiver;
import com.lanveria.boyaaad.util.ResourceUtil;
import com.lanveria.boyaaad.widget.CircleMenuLayout;
import com.lanveria.boyaaad.widget.HorizontalProgressBarView;
import com.lanveria.boyaaad.widget.HorizontialListView;
import com.lanveria.boyaaad.widget.LanveriaSectorDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

public class DialogsTest extends StubServerTest {

	@Test
	public void wallShowsAdsReportsAndHandlesTaps() throws Exception {
		initSdk();
		// Registers this package as installed before the wall is shown. The grid is then expected
		// to hold three children, while the exposure line still names four adgroups.
		shadowOf(app.getPackageManager()).addPackage("com.standin.tilequest");
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// A return of 1 is what every test here takes to mean the dialog was shown.
		assertEquals(1, AdWallManager.getInstance().showSudokuDialog(activity, true, false));
		GridView grid = find(ShadowDialog.getLatestDialog(), "gv_lanveria_ad_app");
		// Waits until three children exist and every icon's drawable no longer comes from a
		// resource, meaning each downloaded image has replaced the default one (see loaded).
		await(() -> grid.getChildCount() == 3 && loadedAll(grid, "iv_icon"));
		assertEquals(Arrays.asList("starmerge", "wordgarden", "rocketrun"), names(grid, "tv_name"));
		// One exposure report is expected to name all four adgroups, 1001 to 1004, so the loop
		// checks each id within that same line.
		String exposure = line("event_type=exposure");
		for (int id = 1001; id <= 1004; id++) {
			assertTrue(exposure.contains("\"adgroup_id\":" + id));
		}
		// The first item, starmerge with adgroup 1001, is expected to queue a download and send a
		// click report.
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		assertDownloaded("starmerge");
		line("event_type=click", "\"adgroup_id\":1001");
		// Position 2 is rocketrun. Its click goes out as an ACTION_VIEW on the server's event URL,
		// with ad_info naming adgroup 1004, and no download is queued.
		grid.performItemClick(grid.getChildAt(2), 2, 2);
		Intent view = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertTrue(view.getDataString().startsWith(server.baseUrl() + "ad/event/receive?"));
		assertTrue(view.getData().getQueryParameter("ad_info").contains("\"adgroup_id\":1004"));
		assertEquals("click", view.getData().getQueryParameter("event_type"));

		// once this activity is gone, a call from another one shows the wall on that one
		AdWallManager.getInstance().cancelSudokuDialog();
		activity.finish();
		Activity next = Robolectric.buildActivity(Activity.class).setup().get();
		assertEquals(1, AdWallManager.getInstance().showSudokuDialog(next, true, false));
		// The dialog's context wraps the Activity it was shown on, so unwrapping one
		// ContextWrapper level reveals which activity now owns the wall.
		assertEquals(next, ((ContextWrapper) ShadowDialog.getLatestDialog().getContext()).getBaseContext());
	}

	@Test
	public void classifyShowsCategoryRows() throws Exception {
		initSdk();
		// Registers this package as installed before the classify dialog is shown.
		shadowOf(app.getPackageManager()).addPackage("com.standin.petpals");
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		assertEquals(1, AdWallManager.getInstance().showClassifyDialog(activity, true, false));
		Dialog dlg = ShadowDialog.getLatestDialog();
		// The layout ids name the rows one, two and three, and cats holds the title each row is
		// expected to show, in the same order.
		String[] rows = { "one", "two", "three" };
		String[] cats = { "Puzzle", "Action", "Casual" };
		for (int r = 0; r < 3; r++) {
			TextView title = find(dlg, "tv_lanveria_ad_classify_" + rows[r]);
			assertTrue(title.isShown());
			assertEquals(cats[r], title.getText().toString());
		}
		HorizontialListView row = find(dlg, "hl_ad_two");
		// Row two is filled once the data arrives, so the test waits for its four children instead
		// of reading them at once.
		await(() -> row.getChildCount() == 4);
		assertEquals(Arrays.asList("ninjadash", "tankstorm", "laserduel", "cityrush"), names(row, "tv_classify_name"));
		// Row three's left arrow is INVISIBLE while row two's is VISIBLE, so row two is the one
		// scrolled and tested below.
		assertEquals(View.INVISIBLE, find(dlg, "iv_lanveria_ad_left_three").getVisibility());
		View left = find(dlg, "iv_lanveria_ad_left_two");
		assertEquals(View.VISIBLE, left.getVisibility());
		// Selecting the last of the four items scrolls the row to the right, which gives the
		// positive scrollX that the left arrow must undo.
		row.setSelection(3);
		assertTrue(row.getScrollX() > 0);
		// The left arrow starts an animated scroll. One second of looper time plus a final
		// computeScroll lets it settle at 0.
		left.performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		row.computeScroll();
		assertEquals(0, row.getScrollX());
		// The first item of row two, ninjadash, is expected to download and to report a click for
		// adgroup 4201.
		row.performItemClick(row.getChildAt(0), 0, 0);
		assertDownloaded("ninjadash");
		line("event_type=click", "\"adgroup_id\":4201");
	}

	@Test
	public void posterShowsGalleryAndReportsEachNewItem() throws Exception {
		initSdk();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		assertEquals(1, AdWallManager.getInstance().showPosterDialog(activity, true, false));
		Gallery gallery = find(ShadowDialog.getLatestDialog(), "lanveria_ad_poster_gallery");
		// The gallery's starting selected position, as the later waits on middle + 1 and middle -
		// 1 show. Each left or right tap moves one step from it.
		int middle = 1073741823;
		await(() -> gallery.getSelectedView() != null && loaded(gallery.getSelectedView(), "lanveria_ad_poster_iv"));
		assertEquals("racingpro", ((AdEntity) gallery.getSelectedItem()).getName());
		line("event_type=exposure", "\"adgroup_id\":7004");
		Thread.sleep(300); // the answer marks 7004 as shown
		// A right tap moves to 7001, which has not been shown yet, so its exposure is reported.
		tap("lanveria_ad_poster_right");
		await(() -> gallery.getSelectedItemPosition() == middle + 1);
		line("event_type=exposure", "\"adgroup_id\":7001");
		tap("lanveria_ad_poster_left");
		// The return to middle must not report 7004 a second time. One more left tap reaches 7003.
		await(() -> gallery.getSelectedItemPosition() == middle);
		tap("lanveria_ad_poster_left");
		await(() -> gallery.getSelectedItemPosition() == middle - 1);
		line("event_type=exposure", "\"adgroup_id\":7003");
		// setSelection jumps to middle + 2 without the buttons and is still expected to report
		// 7002.
		gallery.setSelection(middle + 2);
		line("event_type=exposure", "\"adgroup_id\":7002");
		// Splitting on the 7004 fragment gives exactly 2 pieces when it occurs once in the events,
		// so returning to middle sent no second exposure.
		assertEquals(2, events().split("\"adgroup_id\":7004").length); // 7004 reported once
		// Clicking middle + 2 downloads oceandive and reports 7002, the same ad whose exposure was
		// reported at that position.
		gallery.performItemClick(gallery.getSelectedView(), middle + 2, middle + 2);
		assertDownloaded("oceandive");
		line("event_type=click", "\"adgroup_id\":7002");

		// the progress receiver goes with the dialog and comes back with the next show
		ShadowDialog.getLatestDialog().dismiss();
		// Dismissing is expected to unregister the com.report.download receiver, and showing again
		// on the same activity to register it again.
		assertFalse(receivesProgress());
		AdWallManager.getInstance().showPosterDialog(activity, true, false);
		assertTrue(receivesProgress());
	}

	@Test
	public void progressBroadcastMovesPosterBarWhateverStringObjectItsActionIs() throws Exception {
		initSdk();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AdWallManager.getInstance().showPosterDialog(activity, true, false);
		Gallery gallery = find(ShadowDialog.getLatestDialog(), "lanveria_ad_poster_gallery");
		// Position 0 is chosen so that the tapped poster is knightsaga, whose download id the
		// progress intent carries.
		gallery.setSelection(0);
		await(() -> gallery.getSelectedView() != null);
		gallery.performItemClick(gallery.getSelectedView(), 0, 0);
		// assertDownloaded returns the id under which the tap stored knightsaga, so the broadcast
		// names exactly that download.
		Intent progress = new Intent().putExtra("downId", assertDownloaded("knightsaga"));
		// 500 of 1000 bytes should move the selected poster's bar to 50.
		progress.putExtra("filesize", 1000).putExtra("filedownlingsize", 500);
		// setAction interns the action, so an equal String that is another object goes in directly
		Field action = Intent.class.getDeclaredField("mAction");
		action.setAccessible(true);
		// new String makes an action equal to the literal but a different object, so the bar only
		// moves if the handling code compares actions by content rather than by identity.
		action.set(progress, new String("com.report.download"));
		app.sendBroadcast(progress);
		await(() -> ((HorizontalProgressBarView) find(gallery.getSelectedView(), "lanveria_ad_progressbar")).getProgress() == 50);
	}

	@Test
	public void sectorWheelReportsSelectedItemsAndHandlesTaps() throws Exception {
		initSdk();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		assertEquals(1, AdWallManager.getInstance().showSecterDialog(activity, true, false));
		CircleMenuLayout wheel = find(ShadowDialog.getLatestDialog(), "lanveria_ad_menulayout");
		// Four children, one per poster ad: the seven-item list below is that same poster list
		// plus three, 4 + 3.
		assertEquals(4, wheel.getChildCount());
		await(() -> loadedAll(wheel, "lanveria_id_circle_menu_item_image"));
		line("event_type=exposure", "\"adgroup_id\":7001");

		// a 30-degree drag is under half a step of 90: the wheel turns back and item 0 stays selected
		drag(wheel, -60, -30);
		// Two seconds of looper time let the turn-back animation finish before the sizes are
		// compared.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// The selected item is drawn larger, so item 0 being wider than item 3 shows it is still
		// the selected one.
		assertTrue(wheel.getChildAt(0).getWidth() > wheel.getChildAt(3).getWidth());

		// The listener is read by reflection so that itemSelected can be called directly, as if
		// the wheel had come to rest on item 2.
		Field f = CircleMenuLayout.class.getDeclaredField("mOnMenuItemClickListener");
		f.setAccessible(true);
		((CircleMenuLayout.OnMenuItemClickListener) f.get(wheel)).itemSelected(wheel.getChildAt(2), 2);
		line("event_type=exposure", "\"adgroup_id\":7003");
		// Tapping the image of item 1 downloads oceandive and reports a click for 7002.
		find(wheel.getChildAt(1), "lanveria_id_circle_menu_item_image").performClick();
		assertDownloaded("oceandive");
		line("event_type=click", "\"adgroup_id\":7002");

		// seven items (360 is no multiple of 7) stay where they are, layout after layout
		LanveriaSectorDialog dialog = (LanveriaSectorDialog) ShadowDialog.getLatestDialog();
		List<AdEntity> seven = new ArrayList<>(AdDataManagement.getInstance().getAppPosterList());
		// Appending the first three posters gives 4 + 3 = 7 entries. The step becomes 360 / 7,
		// about 51.43 degrees, which is not a whole number.
		seven.addAll(seven.subList(0, 3));
		dialog.setAdapter(seven);
		// The first layout after setAdapter fixes where item 0 sits. Five more layouts must leave
		// it there, so no rounding builds up from pass to pass.
		layoutAgain(wheel);
		int left = wheel.getChildAt(0).getLeft();
		int top = wheel.getChildAt(0).getTop();
		for (int i = 0; i < 5; i++) {
			layoutAgain(wheel);
		}
		// Comparing both coordinates as one string makes a failure show left and top together.
		assertEquals(left + " " + top, wheel.getChildAt(0).getLeft() + " " + wheel.getChildAt(0).getTop());
		// and a wheel with no items lays out too
		dialog.setAdapter(Collections.<AdEntity>emptyList());
		layoutAgain(wheel);

		// the progress receiver goes with the dialog
		dialog.dismiss();
		assertFalse(receivesProgress());
	}

	/**
	 * Asks Robolectric whether any registered receiver would accept the com.report.download action
	 * that the progress broadcasts use.
	 */
	private boolean receivesProgress() {
		return shadowOf(app).hasReceiverForIntent(new Intent("com.report.download"));
	}

	/**
	 * Runs measure and layout again at the current size and position. requestLayout first makes
	 * the measure pass real, which in turn makes layout call onLayout even though the bounds have
	 * not changed.
	 */
	private static void layoutAgain(View v) {
		v.requestLayout();
		v.measure(MeasureSpec.makeMeasureSpec(v.getWidth(), MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(v.getHeight(), MeasureSpec.EXACTLY));
		v.layout(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
	}

	/** Drags over the top-right quarter of the wheel, from one angle to another (degrees, 0 at the right). */
	private static void drag(CircleMenuLayout wheel, double from, double to) {
		// c is the centre, which assumes a square wheel. r places the touch halfway between the
		// centre and the edge.
		float c = wheel.getWidth() / 2f;
		float r = c / 2;
		long now = SystemClock.uptimeMillis();
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		// Both the move and the up sit at the target angle, so the gesture ends where it last
		// moved.
		double[] angles = { from, to, to };
		for (int i = 0; i < 3; i++) {
			double a = Math.toRadians(angles[i]);
			// y grows downwards, so negative angles lie above the centre. At -60 the touch is at
			// (c + 0.5r, c - 0.87r), in the top-right quarter.
			MotionEvent e = MotionEvent.obtain(now, now, actions[i], c + r * (float) Math.cos(a), c + r * (float) Math.sin(a), 0);
			wheel.dispatchTouchEvent(e);
			e.recycle();
		}
	}

	// the button scrolls the gallery as a fling does: the clock moves past the scroll before the looper runs it
	private void tap(String button) {
		find(ShadowDialog.getLatestDialog(), button).performClick();
		ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
	}

	/**
	 * Finds the download recorded for the named ad, checks that DownloadManager was given the
	 * server's apk URL for it, and returns its id. It fails when no entry carries that name.
	 */
	private long assertDownloaded(String name) {
		DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
		for (Map.Entry<Long, AdEntity> e : DownloadCompleteBroadcastReceiver.downLoadHashMap.entrySet()) {
			if (e.getValue().getName().equals(name)) {
				assertEquals(server.baseUrl() + "apk/" + name + ".apk",
						shadowOf(shadowOf(dm).getRequest(e.getKey())).getUri().toString());
				return e.getKey();
			}
		}
		throw new AssertionError("no download of " + name);
	}

	// the image from the stand-in replaced the default drawable (a resource)
	private boolean loaded(View item, String id) {
		// getCreatedFromResId is -1 for a drawable that was not built from a resource.
		return shadowOf(((ImageView) find(item, id)).getDrawable()).getCreatedFromResId() == -1;
	}

	/**
	 * True for a parent with no children, since no child fails the check.
	 */
	private boolean loadedAll(ViewGroup parent, String id) {
		for (int i = 0; i < parent.getChildCount(); i++) {
			if (!loaded(parent.getChildAt(i), id)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Collects the names in child order, so the assertions also fix the order the items are shown
	 * in.
	 */
	private List<String> names(ViewGroup parent, String id) {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < parent.getChildCount(); i++) {
			names.add(((TextView) find(parent.getChildAt(i), id)).getText().toString());
		}
		return names;
	}

	@SuppressWarnings("unchecked")
	private <T extends View> T find(Object root, String id) {
		int res = ResourceUtil.getId(app, id);
		// Dialog and View both have findViewById but share no common type, hence the instanceof
		// split. The unchecked cast lets callers assign the result to any View subtype.
		return (T) (root instanceof Dialog ? ((Dialog) root).findViewById(res) : ((View) root).findViewById(res));
	}
}
