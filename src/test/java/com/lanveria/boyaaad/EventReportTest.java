/*
 * Checks that exposure and click reports the server does not accept are kept in the local database
 * behind DaoFactory.getLocalEventDao and sent on a later init. Each test points
 * RequestConfig.SERVER_BASE at a running AdServerStub, calls init, then reads what the server
 * printed through text and line, or the rows still cached through rows. The second test needs
 * three inits in order. The first fails but opens the database, the second gets ads whose reports
 * are all refused, and the third runs against the normal server and clears the cache.
 */
package com.lanveria.boyaaad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import adserver.AdServerStub;

import com.lanveria.boyaaad.admanager.AdDataManagement;
import com.lanveria.boyaaad.admanager.AdWallManager;
import com.lanveria.boyaaad.dao.DaoFactory;
import com.lanveria.boyaaad.dao.LocalReportEntity;
import com.lanveria.boyaaad.network.request.RequestConfig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class EventReportTest extends StubServerTest {

	@Test
	public void failedReportIsSavedAndSentAtNextInit() throws Exception {
		AdDataManagement sdk = initSdk();
		// With the server stopped before the wall shows, every exposure report fails, so all four
		// adgroups end up in the cache.
		server.stop();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		assertEquals(1, AdWallManager.getInstance().showSudokuDialog(activity, true, false));
		await(() -> rows("exposure").size() == 4);
		assertEquals("[1001, 1002, 1003, 1004]", ids(rows("exposure")));

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A second server on a free port (0) over the same data. It prints into out so the test
		// can find the resent line.
		AdServerStub next = AdServerStub.start(0, new File("stubs/data"), new PrintStream(out, true, "UTF-8"));
		try {
			RequestConfig.SERVER_BASE = next.baseUrl();
			sdk.init(app, APP_KEY, APP_SECRET, "test-channel", "user-7");
			// Done only when the exposure line has reached the new server and the cached exposure
			// rows are gone.
			await(() -> line(text(out), "exposure") != null && rows("exposure").isEmpty());
			String sent = line(text(out), "exposure");
			for (int id = 1001; id <= 1004; id++) {
				// Resent rows carry adgroup_id as a quoted string, whereas the live reports in
				// DialogsTest carry it as a number.
				assertTrue(sent, sent.contains("\"adgroup_id\":\"" + id + "\""));
			}
		} finally {
			next.stop();
		}
	}

	@Test
	public void cachedReportsGoExposureFirstAndStayUntilSent() throws Exception {
		// a stand-in without data answers every request with an HTTP error; the other sends the ads there
		ByteArrayOutputStream deadOut = new ByteArrayOutputStream();
		// An empty temporary folder as data makes this server answer every request with an error.
		AdServerStub refusing = AdServerStub.start(0, Files.createTempDirectory("dead").toFile(),
				new PrintStream(deadOut, true, "UTF-8"));
		// Copies app.json with each quoted {base}/ value replaced by the refusing server, so init
		// succeeds but every report goes where it fails.
		AdServerStub config = AdServerStub.start(0, dataCopy("app.json", "\"{base}/\"", "\"" + refusing.baseUrl() + "\""),
				new PrintStream(new ByteArrayOutputStream(), true, "UTF-8"));
		AdDataManagement sdk = AdDataManagement.getInstance();
		try {
			// this init fails; it opens the local database for the cached rows
			RequestConfig.SERVER_BASE = refusing.baseUrl();
			sdk.init(app, APP_KEY, APP_SECRET, "test-channel", "user-7");
			await(() -> sdk.getAppWallState() == AdDataManagement.INIT_FAILE);
			// Two exposures and a click are saved straight into the database that the failed init
			// opened.
			DaoFactory.getLocalEventDao().saveLocalReportEntityList(
					Arrays.asList(row("exposure", "1001"), row("exposure", "1002"), row("click", "5003")));

			RequestConfig.SERVER_BASE = config.baseUrl();
			sdk.init(app, APP_KEY, APP_SECRET, "test-channel", "user-7");
			await(() -> text(deadOut).contains("ERROR POST /ad/event/receive"));
			Thread.sleep(300); // the SDK handles the answer after the stand-in printed the line
			// With limit -1 the split keeps trailing empty pieces, so pieces minus one counts the
			// refused posts. Exactly one is expected, and all three rows must still be cached
			// afterwards.
			assertEquals(1, text(deadOut).split("ERROR POST /ad/event/receive", -1).length - 1);
			assertEquals(2, rows("exposure").size());
			assertEquals(1, rows("click").size());
		} finally {
			config.stop();
			refusing.stop();
		}

		RequestConfig.SERVER_BASE = server.baseUrl();
		// Against the normal server every cached row is sent, and the exposure line must appear
		// before the click line.
		sdk.init(app, APP_KEY, APP_SECRET, "test-channel", "user-7");
		await(() -> line(events(), "click") != null && rows("click").isEmpty());
		String all = events();
		assertTrue(all.indexOf(line(all, "exposure")) < all.indexOf(line(all, "click")));
		assertTrue(line(all, "exposure").contains("\"adgroup_id\":\"1002\""));
		assertTrue(line(all, "click").contains("\"adgroup_id\":\"5003\""));
		assertTrue(rows("exposure").isEmpty());
	}

	/**
	 * Builds a cached row. The adset id is the adgroup id with 1 appended, so 1001 gives 10011.
	 */
	private static LocalReportEntity row(String type, String adgroupId) {
		LocalReportEntity row = new LocalReportEntity();
		row.setEvent_type(type);
		row.setAdgroup_id(adgroupId);
		row.setAdcampaign_id("101");
		row.setAdset_id(adgroupId + "1");
		row.setEvent_time(1000L);
		return row;
	}

	private static List<LocalReportEntity> rows(String type) {
		return DaoFactory.getLocalEventDao().getAllLocalReportEntityList(type);
	}

	/**
	 * Formats the ids like List.toString. An empty list gives just "]", since "[" is only added
	 * before the first id.
	 */
	private static String ids(List<LocalReportEntity> rows) {
		StringBuilder sb = new StringBuilder();
		for (LocalReportEntity row : rows) {
			sb.append(sb.length() == 0 ? "[" : ", ").append(row.getAdgroup_id());
		}
		return sb.append("]").toString();
	}

	private static String text(ByteArrayOutputStream out) {
		// The server thread writes into out while the test reads it, so the copy is taken under
		// out's lock.
		synchronized (out) {
			return new String(out.toByteArray(), StandardCharsets.UTF_8);
		}
	}

	/** The first report line of that event type the stand-in printed, or null. */
	private static String line(String events, String type) {
		// Only lines beginning with POST count. Refused posts are printed starting with ERROR and
		// never match.
		for (String line : events.split("\n")) {
			if (line.startsWith("POST ad/event/receive") && line.contains("event_type=" + type)) {
				return line;
			}
		}
		return null;
	}
}
