/*
 * Robolectric tests of clearing the SDK and of image loading. The first test fills every piece of
 * state that clearAll should reset: the float window from FloatWindowService, a showing dialog,
 * the download map and a cached image file. It then checks that each is gone and that loading
 * still works. The other tests follow ImageLoader from the default drawable to network, memory and
 * disk copies, and check that a GIF shows its first frame and is kept on disk. Image names carry
 * their size, which shows() compares with the decoded bitmap.
 */
package com.lanveria.boyaaad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.lanveria.boyaaad.Entity.AdEntity;
import com.lanveria.boyaaad.admanager.AdDataManagement;
import com.lanveria.boyaaad.admanager.AdWallManager;
import com.lanveria.boyaaad.broadcast.DownloadCompleteBroadcastReceiver;
import com.lanveria.boyaaad.image.ImageLoader;
import com.lanveria.boyaaad.service.FloatWindowService;
import com.lanveria.boyaaad.util.EncryptionUtil;
import com.lanveria.boyaaad.util.ImageCache;
import com.lanveria.boyaaad.util.ResourceUtil;
import com.lanveria.boyaaad.widget.LanveriaGifImageView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

public class ClearAndImagesTest extends StubServerTest {

	@Test
	public void clearAllEmptiesCachesAndClosesEverything() throws Exception {
		AdDataManagement sdk = initSdk();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(app.getPackageName(), "X");
		// Makes this package the top task before showRecommendBar is called.
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
		AdWallManager.getInstance().showRecommendBar(app);
		shadowOf(app).getNextStartedService(); // init's type 2
		ServiceController<FloatWindowService> service = Robolectric.buildService(FloatWindowService.class,
				shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		final WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
		// floatWindows counts only this SDK's views, so other windows do not change the count.
		await(() -> floatWindows(wm) == 1);
		AdWallManager.getInstance().showSudokuDialog(activity, true, false);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// A placeholder entry under id 7 lets the test see clearAll empty the map.
		DownloadCompleteBroadcastReceiver.downLoadHashMap.put(7L, new AdEntity());
		String url = server.baseUrl() + "img/probe_40x30.png";
		ImageView view = new ImageView(app);
		ImageLoader.getInstance().load(url, view, defaultId());
		await(() -> shows(view, 40, 30));
		// The cached file is named by the md5 of the URL inside Config.TEMP_PIC_PATH.
		File file = new File(Config.TEMP_PIC_PATH, EncryptionUtil.md5(url));
		assertTrue(file.exists());

		sdk.clearAll(app);
		assertFalse(file.exists());
		assertTrue(DownloadCompleteBroadcastReceiver.downLoadHashMap.isEmpty());
		assertFalse(dialog.isShowing());
		assertEquals(0, floatWindows(wm));
		assertEquals(FloatWindowService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		ImageView again = new ImageView(app);
		ImageLoader.getInstance().load(url, again, defaultId());
		// The default shows first, so the bitmap is no longer held in memory; the image then comes
		// back and is written to disk again.
		assertTrue(showsDefault(again));
		await(() -> shows(again, 40, 30));
		assertTrue(file.exists());
		service.destroy();
	}

	@Test
	public void loadShowsDefaultThenImageFromNetworkMemoryOrDisk() throws Exception {
		AdDataManagement.getInstance();
		String url = server.baseUrl() + "img/probe_40x30.png";
		ImageView view = new ImageView(app);
		ImageLoader.getInstance().load(url, view, defaultId());
		assertTrue(showsDefault(view));
		await(() -> shows(view, 40, 30));

		String preloaded = server.baseUrl() + "img/pre_20x10.png";
		// Loading the bitmap directly first lets the next load show the 20x10 image at once, with
		// no await.
		assertNotNull(new ImageCache().loadBitmap(preloaded, 0, true));
		ImageView now = new ImageView(app);
		ImageLoader.getInstance().load(preloaded, now, defaultId());
		assertTrue(shows(now, 20, 10));

		server.stop();
		Field instance = ImageLoader.class.getDeclaredField("sInstance");
		instance.setAccessible(true);
		// With the server stopped and the singleton reset through reflection, a new ImageLoader
		// can only find the 40x30 image on disk.
		instance.set(null, null);
		ImageLoader.getInstance().initDefault();
		ImageView fromDisk = new ImageView(app);
		ImageLoader.getInstance().load(url, fromDisk, defaultId());
		// Even a disk hit shows the default first, so reading from disk does not happen on the
		// calling thread.
		assertTrue(showsDefault(fromDisk));
		await(() -> shows(fromDisk, 40, 30));

		ImageView empty = new ImageView(app);
		ImageLoader.getInstance().load("", empty, defaultId());
		// Lets pending work run before the default is checked.
		await(() -> true);
		assertTrue(showsDefault(empty));
	}

	@Test
	public void gifShowsItsFirstFrameAndIsKeptOnDisk() throws Exception {
		AdDataManagement.getInstance();
		String url = server.baseUrl() + "img/spin_32x24.gif";
		LanveriaGifImageView view = new LanveriaGifImageView(app);
		ImageLoader.getInstance().load(url, view, defaultId(), 1);
		assertTrue(showsDefault(view));
		await(() -> shows(view, 32, 24));
		byte[] kept = Files.readAllBytes(new File(Config.TEMP_PIC_PATH, EncryptionUtil.md5(url) + ".gif").toPath());
		// A kept file that starts with the GIF8 signature shows the raw GIF bytes are stored, not
		// a re-encoded still.
		assertEquals("GIF8", new String(kept, 0, 4, "US-ASCII"));
	}

	private static int floatWindows(WindowManager wm) {
		int n = 0;
		for (View v : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
			// A window counts as the SDK's when its root view's class is in the com.lanveria
			// package.
			n += v.getClass().getName().startsWith("com.lanveria.") ? 1 : 0;
		}
		return n;
	}

	private int defaultId() {
		return ResourceUtil.getDrawableId(app, "lanveria_ad_icon_defaut");
	}

	private boolean showsDefault(ImageView view) {
		// getCreatedFromResId tells the default resource apart from a bitmap loaded later.
		return shadowOf(view.getDrawable()).getCreatedFromResId() == defaultId();
	}

	private static boolean shows(ImageView view, int width, int height) {
		Drawable d = view.getDrawable();
		return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap().getWidth() == width
				&& ((BitmapDrawable) d).getBitmap().getHeight() == height;
	}
}
