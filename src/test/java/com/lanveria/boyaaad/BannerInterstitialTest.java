/*
 * Robolectric tests of the banner and interstitial dialogs. Each test initialises the SDK and
 * starts an Activity in the @Before method, then opens a dialog through its manager and finds
 * views by resource name through ResourceUtil. The tests check the ads shown, the exposure report,
 * button callbacks, cancelable and background setters, and closing. Callbacks append to the shared
 * calls list, so the order of its entries proves the order of the clicks.
 */
package com.lanveria.boyaaad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;

import com.lanveria.boyaaad.Entity.AdEntity;
import com.lanveria.boyaaad.admanager.BannerAdManager;
import com.lanveria.boyaaad.admanager.InterstitialAdManager;
import com.lanveria.boyaaad.util.ResourceUtil;
import com.lanveria.boyaaad.widget.BannerAdView;
import com.lanveria.boyaaad.widget.InterstitialAdView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class BannerInterstitialTest extends StubServerTest {
	private Activity activity;
	private final List<String> calls = new ArrayList<String>();

	@Before
	public void initAndOpenActivity() throws Exception {
		initSdk();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@Test
	public void bannerShowsTheBannerAdsAndReportsTheExposure() throws Exception {
		BannerAdManager banner = new BannerAdManager();
		// The lambda is the close listener; it only records "close", which is checked after the
		// close button is clicked.
		assertEquals(1, banner.showBannerAdDialog(activity, () -> calls.add("close")));
		Dialog dlg = ShadowDialog.getLatestDialog();
		assertTrue(dlg.isShowing());
		Gallery gallery = dlg.findViewById(id("bsg_poster"));
		// The count and the names depend on the ad data that initSdk sets up.
		assertEquals(3, gallery.getAdapter().getCount());
		assertEquals("farmdays", ((AdEntity) gallery.getAdapter().getItem(1)).getName());
		View dots = dlg.findViewById(id("dots_poster"));
		// Unspecified specs let LanveriaDots report its natural row width.
		dots.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		int dot = BitmapFactory.decodeResource(app.getResources(), ResourceUtil.getDrawableId(app, "lanveria_ad_dot_default")).getWidth();
		// One slot per ad plus a 2 px margin between each pair, e.g. 3*8 + 2*2 = 28 for 8 px dots.
		// This holds only if the selected bitmap is no wider than the default one, since each slot
		// takes the wider of the two.
		assertEquals(3 * dot + 2 * 2, dots.getMeasuredWidth());
		awaitEvent("event_type=exposure");
		// All three adgroup ids must appear in a single exposure request.
		assertReported("5001", "5002", "5003");

		dlg.findViewById(id("btn_banner_single_close")).performClick();
		assertEquals("[close]", calls.toString());
		// Both toggles are applied to the dialog that is already showing and are checked on it
		// live.
		banner.setCancelble(true);
		assertTrue(shadowOf(dlg).isCancelable());
		banner.setCancelble(false);
		assertFalse(shadowOf(dlg).isCancelable());
		View root = dlg.findViewById(id("lanveria_banner_ad_root"));
		banner.setBannerAdDialogBgColor(colorId());
		// The expected value is resolved from the same color resource, since ColorDrawable holds
		// the resolved ARGB value.
		assertEquals(app.getResources().getColor(colorId()), ((ColorDrawable) root.getBackground()).getColor());
		banner.setBannerAdDialogBgDrawble(ResourceUtil.getDrawableId(app, "lanveria_ad_tip"));
		assertTrue(root.getBackground() instanceof BitmapDrawable);
		banner.cancelBannerAdDialog();
		assertFalse(dlg.isShowing());
	}

	@Test
	public void bannerTwoButtonFormCallsItsListener() {
		BannerAdManager banner = new BannerAdManager();
		// The string id labels the left button and -1 leaves the right one at its default, as the
		// Close and Exit texts below show.
		assertEquals(1, banner.showBannerAdDialog(activity, new BannerAdView.OnBannerListener() {
			@Override
			public void onSureListener() {
				calls.add("sure");
			}

			@Override
			public void onCancelListener() {
				calls.add("cancel");
			}
		}, ResourceUtil.getStringId(app, "lanveria_ad_close"), -1));
		Dialog dlg = ShadowDialog.getLatestDialog();
		assertEquals(View.GONE, dlg.findViewById(id("btn_banner_single_close")).getVisibility());
		Button left = dlg.findViewById(id("btn_ad_banner_continue"));
		Button right = dlg.findViewById(id("btn_ad_banner_exit"));
		assertEquals("Close", left.getText().toString());
		assertEquals("Exit", right.getText().toString());
		left.performClick();
		right.performClick();
		// The left button calls onCancelListener and the right one calls onSureListener.
		assertEquals("[cancel, sure]", calls.toString());
	}

	@Test
	public void interstitialShowsTheAdImageAndReportsTheExposure() throws Exception {
		InterstitialAdManager interstitial = new InterstitialAdManager();
		assertEquals(1, interstitial.showInterstitialAdDialog(activity, () -> calls.add("close")));
		Dialog dlg = ShadowDialog.getLatestDialog();
		assertTrue(dlg.isShowing());
		ImageView image = dlg.findViewById(id("image_interstitial_ad"));
		// ad2001_l_225x188.png, the ldpi image of the stand-in
		await(() -> image.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 225);
		awaitEvent("event_type=exposure");
		assertReported("2001");

		dlg.findViewById(id("btn_interstitial_single_close")).performClick();
		assertEquals("[close]", calls.toString());
		View root = dlg.findViewById(id("rl_interstitial_root"));
		interstitial.setInterstitialAdDialogBgColor(colorId());
		assertEquals(app.getResources().getColor(colorId()), ((ColorDrawable) root.getBackground()).getColor());
		interstitial.setInterstitialAdDialogBgDrawble(ResourceUtil.getDrawableId(app, "lanveria_ad_tip"));
		assertTrue(root.getBackground() instanceof BitmapDrawable);
		interstitial.cancelInterstitialAdDialog();
		assertFalse(dlg.isShowing());
	}

	@Test
	public void interstitialTwoButtonFormAndFloatWindow() {
		InterstitialAdManager interstitial = new InterstitialAdManager();
		assertEquals(1, interstitial.showInterstitialAdDialog(activity, new InterstitialAdView.OnInterstitialListener() {
			@Override
			public void onSureListener() {
				calls.add("sure");
			}

			@Override
			public void onCancelListener() {
				calls.add("cancel");
			}
		}, -1, ResourceUtil.getStringId(app, "lanveria_ad_close")));
		Dialog dlg = ShadowDialog.getLatestDialog();
		Button left = dlg.findViewById(id("btn_interstitial_close"));
		Button right = dlg.findViewById(id("btn_interstitial_exit"));
		assertEquals("Continue", left.getText().toString());
		assertEquals("Close", right.getText().toString());
		left.performClick();
		right.performClick();
		assertEquals("[cancel, sure]", calls.toString());

		InterstitialAdManager floating = new InterstitialAdManager();
		// With setFloat(true) the dialog is shown from the application context, and its window is
		// expected to be of type TYPE_SYSTEM_ALERT.
		floating.setFloat(true);
		assertEquals(1, floating.showInterstitialAdDialog(app, () -> calls.add("close")));
		assertEquals(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
				ShadowDialog.getLatestDialog().getWindow().getAttributes().type);
	}

	private void assertReported(String... ids) {
		// Only the first exposure POST among the recorded lines is checked; any later exposure
		// line is never looked at.
		for (String line : events().split("\n")) {
			if (line.startsWith("POST ad/event/receive") && line.contains("event_type=exposure")) {
				for (String adgroupId : ids) {
					// The match expects an unquoted number after "adgroup_id":, so an id sent as a
					// JSON string would fail.
					assertTrue(line, line.contains("\"adgroup_id\":" + adgroupId));
				}
				return;
			}
		}
		throw new AssertionError("no exposure report: " + events());
	}

	private int id(String name) {
		return ResourceUtil.getId(app, name);
	}

	private int colorId() {
		// There is no ResourceUtil helper for colors, so getIdentifier is called directly with
		// type color.
		return app.getResources().getIdentifier("lanveria_ad_accent", "color", app.getPackageName());
	}
}
