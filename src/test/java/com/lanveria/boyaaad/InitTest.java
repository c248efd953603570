/*
 * Drives full SDK initialization against the stub server and checks what it loads, reports, starts
 * and cleans up. It then checks that a second init reloads the ads without repeating the one-time
 * reports. A second test shows that a refused signature turns all three ad states into INIT_FAILE.
 * A third feeds setAppState hand-made type lists to pin how each state follows from the configured
 * ad types and the loaded data.
 */
package com.lanveria.boyaaad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;

import com.lanveria.boyaaad.Entity.AdEntity;
import com.lanveria.boyaaad.admanager.AdDataManagement;
import com.lanveria.boyaaad.service.FloatWindowService;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import org.junit.Test;

public class InitTest extends StubServerTest {

	@Test
	public void initLoadsEveryKindOfAdAndReportsOnce() throws Exception {
		File dir = new File(Config.TEMP_PIC_PATH);
		dir.mkdirs();
		File expired = new File(dir, "expired");
		File fresh = new File(dir, "fresh");
		expired.createNewFile();
		fresh.createNewFile();
		// Backdated eight days (691,200,000 ms), so init's picture cleanup removes it while the
		// just-created file stays, as checked below.
		expired.setLastModified(System.currentTimeMillis() - 8 * 24 * 3600 * 1000L);

		final AdDataManagement sdk = initSdk();
		assertEquals(AdDataManagement.NROMAL, sdk.getAppWallState());
		assertEquals(AdDataManagement.NROMAL, sdk.getAppBannerState());
		assertEquals(AdDataManagement.NROMAL, sdk.getAppInterstitialState());
		assertEquals(4, sdk.getAppWallLIst().size());
		assertEquals(3, sdk.getAppBannerList().size());
		assertEquals(3, sdk.getAppClassifyLIst().size());
		assertEquals(4, sdk.getAppPosterList().size());
		assertEquals(2001, sdk.getmCacheAD().getAdgroup_id());
		assertTrue(sdk.getH5Value().contains("goldminer"));
		assertEquals(3, sdk.getmGoldAdEntity().getTaskLength());
		assertTrue(sdk.getH5DepthGgoldValue().contains("dragonkeep"));
		awaitEvent("POST app/report/user");
		assertTrue(events().contains("report_mode=imei"));
		assertTrue(events().contains("app_user_id=user-7"));

		// Both first-run flags default to true here, so they read false only once init has written
		// them.
		SharedPreferences prefs = app.getSharedPreferences("lanveria_ad_prefs", 0);
		await(() -> !prefs.getBoolean("is_first", true) && !prefs.getBoolean("is_first_userid_report", true));
		// Init starts FloatWindowService with type 2 in its intent.
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(FloatWindowService.class.getName(), started.getComponent().getClassName());
		assertEquals(2, started.getIntExtra("type", 0));
		assertFalse(expired.exists());
		assertTrue(fresh.exists());

		// a second start sends neither report again
		sdk.setAppWallLIst(new ArrayList<AdEntity>());
		sdk.init(app, APP_KEY, APP_SECRET, "test-channel", "user-7");
		await(() -> sdk.getAppWallLIst().size() == 4);
		// An extra half second gives any repeated report time to reach the server before the
		// counting.
		long end = System.currentTimeMillis() + 500;
		await(() -> System.currentTimeMillis() > end);
		assertEquals(1, count("POST ad/device/install"));
		assertEquals(1, count("POST app/report/user"));
	}

	@Test
	public void wrongSecretFailsEveryState() throws Exception {
		final AdDataManagement sdk = AdDataManagement.getInstance();
		sdk.init(app, APP_KEY, "not-the-secret", "test-channel", "user-7");
		// The secret does not match, so the server refuses the signed requests and every state
		// ends failed.
		await(() -> sdk.getAppWallState() == AdDataManagement.INIT_FAILE
				&& sdk.getAppBannerState() == AdDataManagement.INIT_FAILE
				&& sdk.getAppInterstitialState() == AdDataManagement.INIT_FAILE);
		assertEquals(0, sdk.getAppWallLIst().size());
	}

	@Test
	public void setAppStateDerivesEachTypeState() {
		AdDataManagement sdk = AdDataManagement.getInstance();
		// Type "1" drives the wall state, "2" the interstitial (mCacheAD) and "5" the banner. A
		// listed type with no data gives NODATA, and an unlisted type gives ERROR.
		sdk.adtypes = new String[] { "1", "2" };
		sdk.setAppState(AdDataManagement.NROMAL);
		assertStates(sdk, AdDataManagement.NODATA, AdDataManagement.ERROR, AdDataManagement.NODATA);

		// The wall list now has data, but "1" is unlisted, so the wall state is still ERROR.
		sdk.adtypes = new String[] { "2", "5" };
		sdk.setAppWallLIst(Collections.singletonList(new AdEntity()));
		sdk.setAppBannerList(Collections.singletonList(new AdEntity()));
		sdk.setmCacheAD(new AdEntity());
		sdk.setAppState(AdDataManagement.NROMAL);
		assertStates(sdk, AdDataManagement.ERROR, AdDataManagement.NROMAL, AdDataManagement.NROMAL);

		sdk.adtypes = new String[] { "1", "5" };
		// Only the banner loses its data; the wall list from the previous step still holds one
		// item.
		sdk.setAppBannerList(new ArrayList<AdEntity>());
		sdk.setAppState(AdDataManagement.NROMAL);
		assertStates(sdk, AdDataManagement.NROMAL, AdDataManagement.NODATA, AdDataManagement.ERROR);

		// Passing NODATA fails all three states, whatever the types and lists are.
		sdk.setAppState(AdDataManagement.NODATA);
		int failed = AdDataManagement.INIT_FAILE;
		assertStates(sdk, failed, failed, failed);
	}

	/**
	 * Joins the three states into one string, so a failure shows all of them side by side.
	 */
	private static void assertStates(AdDataManagement sdk, int wall, int banner, int interstitial) {
		assertEquals(wall + " " + banner + " " + interstitial, sdk.getAppWallState() + " " + sdk.getAppBannerState() + " "
				+ sdk.getAppInterstitialState());
	}

	private int count(String text) {
		// With limit -1, split keeps trailing empty pieces, so the piece count minus one counts
		// every occurrence: "a X b X" split on "X" gives three pieces, so the count is 2. The text
		// is read as a regular expression.
		return events().split(text, -1).length - 1;
	}
}
