/*
 * Each test runs under Robolectric with cleared SDK statics and a fresh stub server fed from
 * stubs/data, with the SDK's base and switch URLs pointing at it. The server prints a line per
 * request into an in-memory buffer. events, awaitEvent and line read that buffer, while await
 * pumps the main looper between polls. initSdk and the other helpers rely on startServer having
 * run first, which JUnit's Before ensures.
 */
package com.lanveria.boyaaad;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import adserver.AdServerStub;

import com.lanveria.boyaaad.admanager.AdDataManagement;
import com.lanveria.boyaaad.admanager.AdWallManager;
import com.lanveria.boyaaad.broadcast.DownloadCompleteBroadcastReceiver;
import com.lanveria.boyaaad.network.request.RequestConfig;
import com.lanveria.boyaaad.widget.MyWindowManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the ad-server stand-in on a free port for each test, points the SDK at it and gives
 * every test fresh SDK singletons (they would otherwise keep one test's context for the next).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StubServerTest {
	protected static final String APP_KEY = "100201";
	/**
	 * The server accepts signatures made with this secret and refuses those made with any other.
	 */
	protected static final String APP_SECRET = "standin-secret-5c2e9a";

	protected AdServerStub server;
	protected Application app;
	/**
	 * Receives the server's output lines, written from server threads through an autoflushing
	 * PrintStream.
	 */
	private final ByteArrayOutputStream events = new ByteArrayOutputStream();

	@Before
	public void startServer() throws Exception {
		// Cleared first, so that init in this test cannot see another test's context or data.
		resetStatics(AdDataManagement.class, AdWallManager.class, MyWindowManager.class);
		DownloadCompleteBroadcastReceiver.downLoadHashMap.clear();
		app = RuntimeEnvironment.getApplication();
		// Port 0 lets the system pick a free port, so the URLs below can be set only after start.
		server = AdServerStub.start(0, new File("stubs/data"), new PrintStream(events, true, "UTF-8"));
		RequestConfig.SERVER_BASE = server.baseUrl();
		Config.SERVER_SWITCH = server.baseUrl();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** The report lines the stand-in has printed so far. */
	protected String events() {
		synchronized (events) {
			// ByteArrayOutputStream synchronizes its writes on itself, so locking it yields a
			// snapshot with no half-written line.
			return new String(events.toByteArray(), StandardCharsets.UTF_8);
		}
	}

	/** Runs the main looper until the condition holds (network answers arrive on other threads). */
	protected static void await(Callable<Boolean> condition) throws Exception {
		// Ten-second limit. The condition is checked before the deadline, so it can still pass on
		// the last round.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// Idling runs the callbacks posted to the main looper, which is where network answers
			// are handed back.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			assertTrue("timed out waiting", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	protected void awaitEvent(final String text) throws Exception {
		await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return events().contains(text);
			}
		});
	}

	/** The first printed line that holds every part (waits for it). */
	protected String line(final String... parts) throws Exception {
		final String[] found = new String[1];
		await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Lines are checked in printed order, so the earliest match wins; with no parts,
				// the first line matches.
				for (String l : events().split("\n")) {
					boolean all = true;
					for (String p : parts) {
						all &= l.contains(p);
					}
					if (all) {
						found[0] = l;
						return true;
					}
				}
				return false;
			}
		});
		return found[0];
	}

	/** A copy of stubs/data in a temporary folder, with one text replaced in one of its files. */
	protected static File dataCopy(String file, String from, String to) throws Exception {
		File dir = Files.createTempDirectory("data").toFile();
		// Copies the top-level entries, leaving stubs/data itself untouched.
		for (File f : new File("stubs/data").listFiles()) {
			Files.copy(f.toPath(), new File(dir, f.getName()).toPath());
		}
		File changed = new File(dir, file);
		String text = new String(Files.readAllBytes(changed.toPath()), StandardCharsets.UTF_8);
		// Replaces every occurrence of from, in that one file only.
		Files.write(changed.toPath(), text.replace(from, to).getBytes(StandardCharsets.UTF_8));
		return dir;
	}

	/** Inits against the stand-in and waits until the wall, classify, poster, H5, gold and depth data are in. */
	protected AdDataManagement initSdk() throws Exception {
		final AdDataManagement sdk = AdDataManagement.getInstance();
		sdk.init(app, APP_KEY, APP_SECRET, "test-channel", "user-7");
		await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return sdk.getAppWallState() == AdDataManagement.NROMAL && sdk.getAppBannerState() == AdDataManagement.NROMAL
						&& sdk.getAppInterstitialState() == AdDataManagement.NROMAL
						&& sdk.getAppClassifyLIst().size() > 0 && sdk.getAppPosterList().size() > 0
						&& !sdk.getH5Value().equals("") && !sdk.getH5GgoldValue().equals("")
						&& !sdk.getH5DepthGgoldValue().equals("");
			}
		});
		return sdk;
	}

	private static void resetStatics(Class<?>... classes) throws Exception {
		for (Class<?> c : classes) {
			for (Field f : c.getDeclaredFields()) {
				int m = f.getModifiers();
				// Only static, non-final, non-primitive fields are nulled; final fields cannot be
				// set this way, and primitives keep their values.
				if (Modifier.isStatic(m) && !Modifier.isFinal(m) && !f.getType().isPrimitive()) {
					f.setAccessible(true);
					f.set(null, null);
				}
			}
		}
		// isShow is set to false by hand, because the loop above either skips it as a primitive or
		// leaves it null.
		MyWindowManager.isShow = false;
	}
}
