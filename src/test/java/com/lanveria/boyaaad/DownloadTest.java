/*
 * Covers the download path: a tap on an interstitial or wall ad queues a DownloadManager request,
 * progress broadcasts move the interstitial's bar, and DOWNLOAD_COMPLETE either opens the package
 * installer or drops a failed download. The @Before step runs initSdk and opens an Activity, and
 * requests are read back through the shadow DownloadManager.
 * DownloadCompleteBroadcastReceiver.downLoadHashMap links each download id to its ad. finish plays
 * the system's part when a download ends and must come after a tap, because it looks the request
 * up by id.
 */
package com.lanveria.boyaaad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;

import com.lanveria.boyaaad.admanager.AdWallManager;
import com.lanveria.boyaaad.admanager.InterstitialAdManager;
import com.lanveria.boyaaad.broadcast.DownloadCompleteBroadcastReceiver;
import com.lanveria.boyaaad.util.DownAppUtil;
import com.lanveria.boyaaad.util.ResourceUtil;
import com.lanveria.boyaaad.widget.HorizontalProgressBarView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

public class DownloadTest extends StubServerTest {
	private Activity activity;
	private ShadowDownloadManager downloads;

	@Before
	public void initAndOpenActivity() throws Exception {
		initSdk();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		downloads = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
	}

	@Test
	public void tapDownloadsTheAppAndTheCompletedDownloadOpensTheInstaller() throws Exception {
		View image = showInterstitial();
		image.performClick();
		// One tap makes one entry. Its key is the DownloadManager id and its value is the ad, here
		// adgroup 2001.
		assertEquals(1, DownloadCompleteBroadcastReceiver.downLoadHashMap.size());
		long id = DownloadCompleteBroadcastReceiver.downLoadHashMap.keySet().iterator().next();
		assertEquals(2001, DownloadCompleteBroadcastReceiver.downLoadHashMap.get(id).getAdgroup_id());
		assertEquals(server.baseUrl() + "apk/pocketchess.apk", shadowOf(downloads.getRequest(id)).getUri().toString());
		// checkIsDownload(2001) is true while the download runs and turns false once the
		// successful completion has been handled.
		assertTrue(DownAppUtil.checkIsDownload(2001));
		awaitEvent("event_type=click");
		// A second tap during the download only shows a toast, so the request count stays at 1.
		image.performClick();
		assertEquals("pocketchess is already downloading", ShadowToast.getTextOfLatestToast());
		assertEquals(1, downloads.getRequestCount());

		// 100 of 400 bytes, so the interstitial's bar should read 25 and become visible.
		app.sendBroadcast(new Intent("com.report.download").putExtra("downId", id).putExtra("filesize", 400)
				.putExtra("filedownlingsize", 100));
		shadowOf(Looper.getMainLooper()).idle();
		HorizontalProgressBarView bar = ShadowDialog.getLatestDialog().findViewById(
				ResourceUtil.getId(app, "lanveria_ad_interstitial_progressbar"));
		assertEquals(25, bar.getProgress());
		assertEquals(View.VISIBLE, bar.getVisibility());

		// The file has to exist at the request's destination before completion, since the
		// installer Intent points at that path.
		File apk = new File(shadowOf(downloads.getRequest(id)).getDestination().getPath());
		Files.write(apk.toPath(), new byte[] { 1 });
		finish(id, DownloadManager.STATUS_SUCCESSFUL);
		Intent installer = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, installer.getAction());
		assertEquals("application/vnd.android.package-archive", installer.getType());
		assertEquals(apk.getPath(), installer.getData().getPath());
		assertFalse(DownAppUtil.checkIsDownload(2001));
	}

	@Test
	public void failedDownloadIsDroppedAndDownloadedOrInstalledAppsOpen() throws Exception {
		View image = showInterstitial();
		image.performClick();
		long id = DownloadCompleteBroadcastReceiver.downLoadHashMap.keySet().iterator().next();
		// a failed download may leave a partial file: it is not installed
		Files.write(new File(shadowOf(downloads.getRequest(id)).getDestination().getPath()).toPath(), new byte[] { 1 });
		// A failed status empties the map and starts nothing, even though a partial file is
		// present.
		finish(id, DownloadManager.STATUS_FAILED);
		assertTrue(DownloadCompleteBroadcastReceiver.downLoadHashMap.isEmpty());
		assertNull(shadowOf(app).getNextStartedActivity());

		// An apk already in Download_Ad is opened with the installer on tap, and no new request is
		// queued.
		File apk = new File(Environment.getExternalStorageDirectory(), "Download_Ad/pocketchess.apk");
		apk.getParentFile().mkdirs();
		Files.write(apk.toPath(), new byte[] { 1 });
		image.performClick();
		Intent installer = shadowOf(app).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", installer.getType());
		assertEquals(apk.getPath(), installer.getData().getPath());

		// Once the package is installed and has a launcher activity, a tap starts that activity
		// instead. The request count is still the one from the first tap.
		PackageInfo info = new PackageInfo();
		info.packageName = "com.standin.pocketchess";
		shadowOf(app.getPackageManager()).installPackage(info);
		ComponentName launcher = new ComponentName(info.packageName, info.packageName + ".Main");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);
		image.performClick();
		assertEquals(launcher, shadowOf(app).getNextStartedActivity().getComponent());
		assertEquals(1, downloads.getRequestCount());
	}

	@Test
	public void otherReportModeOpensTheClickUrl() {
		assertEquals(1, AdWallManager.getInstance().showSudokuDialog(activity, true, false));
		GridView grid = ShadowDialog.getLatestDialog().findViewById(ResourceUtil.getId(app, "gv_lanveria_ad_app"));
		// the fourth wall ad, rocketrun, is reported through appsflyer
		grid.performItemClick(null, 3, 3);
		Intent view = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		String url = view.getData().toString();
		assertTrue(url, url.startsWith(server.baseUrl() + "ad/event/receive?"));
		assertTrue(url, url.contains("event_type=click") && url.contains("1004"));
		// No DownloadManager request is made for this report mode.
		assertEquals(0, downloads.getRequestCount());
	}

	/**
	 * Shows the interstitial with a callback that does nothing and returns its ad image, the view
	 * that a tap downloads from.
	 */
	private View showInterstitial() {
		assertEquals(1, new InterstitialAdManager().showInterstitialAdDialog(activity, () -> { }));
		Dialog dlg = ShadowDialog.getLatestDialog();
		return dlg.findViewById(ResourceUtil.getId(app, "image_interstitial_ad"));
	}

	/** Marks the download finished and sends DOWNLOAD_COMPLETE to the manifest's receiver. */
	private void finish(long id, int status) {
		// The status is set on the request before the broadcast, so the completion handling sees
		// it. Idling the main looper runs that handling before the caller checks the result.
		shadowOf(downloads.getRequest(id)).setStatus(status);
		app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
		shadowOf(Looper.getMainLooper()).idle();
	}
}
