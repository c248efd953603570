/*
 * Covers the H5, gold and depth gold web dialogs and the bridge between their pages and the SDK. A
 * page requests work by loading special http URLs, which the dialog's WebViewClient receives in
 * shouldOverrideUrlLoading. bridge plays the page's part by calling that method directly. The
 * tests then check the result: downloads, exposure and click reports, installs, app launches, task
 * claims, and the javascript URLs loaded back into the page. show runs initSdk, creates the quoted
 * file and shows a dialog on a fresh Activity, so it must come first in each test.
 */
package com.lanveria.boyaaad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lanveria.boyaaad.Entity.AdEntity;
import com.lanveria.boyaaad.admanager.AdDataManagement;
import com.lanveria.boyaaad.admanager.AdWallManager;
import com.lanveria.boyaaad.broadcast.DownloadCompleteBroadcastReceiver;
import com.lanveria.boyaaad.dao.DaoFactory;
import com.lanveria.boyaaad.dao.LocalReportEntity;
import com.lanveria.boyaaad.dao.impl.LocalEventDao;
import com.lanveria.boyaaad.util.ResourceUtil;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class H5BridgeTest extends StubServerTest {

	/**
	 * A reportdata URL carries a URI-encoded JSON array of shown ads. This one holds zoomatch,
	 * adgroup 9002.
	 */
	private static final String ZOOMATCH_SHOWN = "http://reportdata?" + Uri.encode("[{\"adgroup_id\":9002,\"name\":\"zoomatch\","
			+ "\"adcampaign_id\":\"131\",\"adset_id\":\"90021\",\"title\":\"Zoo Match\",\"description\":\"d\",\"package_name\":\"p\","
			+ "\"link_url\":\"l\",\"report_mode\":\"imei\",\"image\":{\"mdpi\":\"m\",\"hdpi\":\"h\",\"ldpi\":\"l\"}}]");
	// a downloaded file with a quote in its name, in the folder the pages list
	private final File quoted = new File(Environment.getExternalStoragePublicDirectory("/Download_Ad"), "it's.apk");
	/**
	 * getdata parameters follow & with no ?. Tests append link_url, report_mode and type to choose
	 * the action.
	 */
	private static final String GOLDMINER = "http://getdata&adgroup_id=9001&adset_id=90011&adcampaign_id=131&name=goldminer";

	@After
	public void removeQuotedName() {
		quoted.delete();
	}

	@Test
	public void h5DialogLoadsPageDownloadsAndReports() throws Exception {
		WebView web = show(AdWallManager.getInstance()::showH5Dialog, "lanveria_ad_wb");
		assertEquals(server.baseUrl() + "h5/category.html", shadowOf(web).getLastLoadedUrl());
		assertPageGetsNamesAsStrings(web);
		String link = server.baseUrl() + "apk/goldminer.apk?from=h5&v=2";
		// type 0 with report_mode imei downloads from link_url with its query string intact and
		// reports a click for 9001.
		bridge(web, GOLDMINER + "&link_url=" + Uri.encode(link) + "&report_mode=imei&type=0");
		assertEquals(link, downloadOf("goldminer"));
		line("event_type=click", "\"adgroup_id\":9001");
		bridge(web, ZOOMATCH_SHOWN);
		// The expected fragment fixes the field order, with adcampaign_id and adset_id before
		// adgroup_id.
		line("event_type=exposure", "{\"adcampaign_id\":\"131\",\"adset_id\":\"90021\",\"adgroup_id\":9002");
	}

	@Test
	public void failedH5ExposureSavesTheReportedAd() throws Exception {
		WebView web = show(AdWallManager.getInstance()::showH5Dialog, "lanveria_ad_wb");
		server.stop();
		bridge(web, ZOOMATCH_SHOWN);
		LocalEventDao dao = DaoFactory.getLocalEventDao();
		// The wait ends at the first saved row, and exactly one is then expected, so the exposure
		// is saved once.
		await(() -> dao.getAllLocalReportEntityList("exposure").size() > 0);
		List<LocalReportEntity> saved = dao.getAllLocalReportEntityList("exposure");
		assertEquals(1, saved.size());
		assertEquals("9002", saved.get(0).getAdgroup_id());
	}

	@Test
	public void h5GetdataOpensClickUrlOrInstallsOnlyApksInDownloadAd() throws Exception {
		WebView web = show(AdWallManager.getInstance()::showH5Dialog, "lanveria_ad_wb");
		// report_mode appsflyer opens the click URL instead of downloading.
		bridge(web, GOLDMINER + "&report_mode=appsflyer&type=0");
		Intent click = shadowOf(app).getNextStartedActivity();
		assertTrue(click.getDataString().startsWith(server.baseUrl() + "ad/event/receive?"));
		assertEquals("click", click.getData().getQueryParameter("event_type"));
		// type 1 only installs an apk that already exists in Download_Ad. None does yet, so
		// nothing starts.
		bridge(web, GOLDMINER + "&report_mode=imei&type=1");
		assertNull(shadowOf(app).getNextStartedActivity());
		File dir = new File(Environment.getExternalStorageDirectory(), "Download_Ad");
		dir.mkdirs();
		assertTrue(new File(Environment.getExternalStorageDirectory(), "escape.apk").createNewFile());
		// A name containing ../ would point at escape.apk one folder up. Nothing may start, even
		// though that file exists.
		bridge(web, "http://getdata&adgroup_id=9001&name=../escape&report_mode=imei&type=1");
		assertNull(shadowOf(app).getNextStartedActivity());
		File apk = new File(dir, "goldminer.apk");
		assertTrue(apk.createNewFile());
		bridge(web, GOLDMINER + "&report_mode=imei&type=1");
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals("file://" + apk.getPath(), install.getDataString());
	}

	@Test
	public void goldBridgeClicksStartsAppAndClaims() throws Exception {
		WebView web = show(AdWallManager.getInstance()::showGoldH5Dialog, "lanveria_ad_goldwb");
		// The gold page's URL is awaited rather than read straight after show.
		await(() -> (server.baseUrl() + "h5/category.html").equals(shadowOf(web).getLastLoadedUrl()));
		assertPageGetsNamesAsStrings(web);
		String lucky = "http://getdata&adgroup_id=6001&adset_id=60011&adcampaign_id=141&name=luckywheel&package_name=com.standin.luckywheel";
		String link = server.baseUrl() + "apk/luckywheel.apk?from=h5&v=2";
		bridge(web, lucky + "&link_url=" + Uri.encode(link) + "&report_mode=imei&type=1");
		assertEquals(link, downloadOf("luckywheel"));
		line("event_type=click", "\"adgroup_id\":6001");
		// Starting at -1 lets the wait tell a listener call with state 1 apart from no call at
		// all.
		AtomicInteger state = new AtomicInteger(-1);
		AdDataManagement.getInstance().setmGoldListener((s, id) -> state.set(s));
		// type 3 claims the reward. It posts to ad/inspired/receive, and the gold listener then
		// gets state 1.
		bridge(web, lucky + "&type=3");
		line("POST ad/inspired/receive", "ad_group_id=6001");
		await(() -> state.get() == 1);
		ComponentName main = new ComponentName("com.standin.luckywheel", "com.standin.luckywheel.Main");
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
		// type 2 starts the package's launcher activity, which is registered just above.
		bridge(web, lucky + "&type=2");
		assertEquals(main, shadowOf(app).getNextStartedActivity().getComponent());
	}

	@Test
	public void depthBridgeClaimsTaskAndHandsStateToPage() throws Exception {
		WebView web = show(AdWallManager.getInstance()::showDepthGoldH5Dialog, "lanveria_ad_depthgoldwb");
		await(() -> (server.baseUrl() + "h5/depth_inspired.html").equals(shadowOf(web).getLastLoadedUrl()));
		assertPageGetsNamesAsStrings(web);
		String link = server.baseUrl() + "apk/dragonkeep.apk?from=h5&v=2";
		bridge(web, "http://getdata&adgroup_id=8001&adset_id=80011&adcampaign_id=151&name=dragonkeep&link_url=" + Uri.encode(link)
				+ "&report_mode=imei&type=1");
		assertEquals(link, downloadOf("dragonkeep"));
		AtomicInteger state = new AtomicInteger(-1);
		AdDataManagement.getInstance().setmGoldListener((s, id) -> state.set(s));
		// On the depth page type 3 also carries a task. It is posted with the claim, and the page
		// gets eventCallback with '1' and play.
		bridge(web, "http://getdata&adgroup_id=8001&adset_id=80011&adcampaign_id=151&name=dragonkeep&type=3&task=play");
		line("POST ad/depth_inspired/receive", "ad_group_id=8001", "type=play");
		await(() -> "javascript:ad.eventCallback('1' ,'play')".equals(shadowOf(web).getLastLoadedUrl()));
		assertEquals(1, state.get());
		// getstate asks for a task's state. The answer reaches the page through stateCallback as
		// JSON with code 1 and the per-task states.
		bridge(web, "http://getstate&adgroup_id=8001&type=install");
		line("POST task/state/depth_inspired", "ad_group_id=8001", "type=install");
		await(() -> shadowOf(web).getLastLoadedUrl().startsWith("javascript:ad.stateCallback('{\"code\":1,\"ad_group_id\":\"8001\""));
		assertTrue(shadowOf(web).getLastLoadedUrl().contains("\"install\":{\"task_state\":1,\"reward_state\":0}"));
	}

	/**
	 * Matches the signature of the three AdWallManager show methods, so one helper can show any of
	 * them through a method reference.
	 */
	private interface Show {
		int show(Context context, boolean cancelable, boolean isFloat);
	}

	private WebView show(Show dialog, String webId) throws Exception {
		initSdk();
		quoted.createNewFile();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		assertEquals(1, dialog.show(activity, true, false));
		return ShadowDialog.getLatestDialog().findViewById(ResourceUtil.getId(app, webId));
	}

	/** Once the page has loaded, it gets the downloaded names as a string, whatever quotes they hold. */
	private void assertPageGetsNamesAsStrings(WebView web) {
		// onPageFinished is called by hand because Robolectric's WebView loads no page. The client
		// answers by loading an ad.show javascript URL.
		shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
		String js = shadowOf(web).getLastLoadedUrl();
		// The names arrive as ["it's"] inside a double-quoted JavaScript string. The inner double
		// quotes are escaped with backslashes, the apostrophe is left as it is, and the arguments
		// are separated by " ,".
		assertTrue(js, js.startsWith("javascript:ad.show(\"") && js.contains(" ,\"[\\\"it's\\\"]\" ,"));
	}

	private void bridge(WebView web, String url) {
		WebViewClient client = shadowOf(web).getWebViewClient();
		// true means the client handled the URL itself, so every bridge request must be one the
		// client accepts.
		assertTrue(client.shouldOverrideUrlLoading(web, url));
	}

	/**
	 * Returns the URL of the download recorded for that ad name, or null when none was made.
	 */
	private String downloadOf(String name) {
		DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
		for (Map.Entry<Long, AdEntity> e : DownloadCompleteBroadcastReceiver.downLoadHashMap.entrySet()) {
			if (e.getValue().getName().equals(name)) {
				return shadowOf(shadowOf(dm).getRequest(e.getKey())).getUri().toString();
			}
		}
		return null;
	}
}
