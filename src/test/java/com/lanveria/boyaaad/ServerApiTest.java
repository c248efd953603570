/*
 * Calls ServerApi endpoints against the stub server and feeds the raw answers to JsonParseUtil. It
 * checks switch, table ad and app list parsing, and that no request is sent without a network.
 */
package com.lanveria.boyaaad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;

import adserver.AdServerStub;

import com.lanveria.boyaaad.dao.AdInfo;
import com.lanveria.boyaaad.dao.AppInfo;
import com.lanveria.boyaaad.httpUtil.HttpResult;
import com.lanveria.boyaaad.httpUtil.ServerApi;
import com.lanveria.boyaaad.network.request.RequestConfig;
import com.lanveria.boyaaad.util.JsonParseUtil;

import java.io.PrintStream;
import java.util.List;

import org.junit.Test;

public class ServerApiTest extends StubServerTest {

	@Test
	public void switchAnswerSetsServerBaseAndSavesBothStates() throws Exception {
		// A second server on a free port, whose legacy.json has ad_switch 0 instead of 1.
		AdServerStub other = AdServerStub.start(0, dataCopy("legacy.json", "\"ad_switch\": 1", "\"ad_switch\": 0"),
				new PrintStream(System.out));
		try {
			Config.SERVER_SWITCH = other.baseUrl();
			// Cleared so that the next assertion proves the switch answer sets it.
			RequestConfig.SERVER_BASE = "";
			HttpResult result = ServerApi.getAdSwitchInfo(APP_KEY, APP_SECRET, app);
			assertTrue(JsonParseUtil.parseAdSwitchInfo(app, new String(result.result, "UTF-8")));
			assertEquals(other.baseUrl(), RequestConfig.SERVER_BASE);
			SharedPreferences prefs = app.getSharedPreferences("lanveria_ad_prefs", Context.MODE_PRIVATE);
			// The defaults are the opposite of the expected values, so each check passes only if
			// the parse wrote that preference.
			assertTrue(prefs.getBoolean("switch_state", false));
			assertFalse(prefs.getBoolean("switch_applist_state", true));
		} finally {
			other.stop();
		}
	}

	@Test
	public void tableAdIsParsedAndAWrongSecretGivesNone() throws Exception {
		HttpResult result = ServerApi.getTableAdInfo(APP_KEY, APP_SECRET, "1", app);
		AdInfo ad = JsonParseUtil.parseAdInfo(new String(result.result, "UTF-8"));
		assertEquals("501", ad.getId());
		assertEquals("Lucky Spin", ad.getTitle());
		assertEquals(1, ad.getType());
		assertEquals(1, ad.getOperate());
		// The server refuses the wrong signature, and parseAdInfo gives null for its answer.
		HttpResult refused = ServerApi.getTableAdInfo(APP_KEY, "wrong-secret", "1", app);
		assertNull(JsonParseUtil.parseAdInfo(new String(refused.result, "UTF-8")));
	}

	@Test
	public void appListAnswerGivesTheAppsOrNone() {
		String item = "{\"id\":\"%s\",\"title\":\"%s\",\"description\":\"d\",\"download_url\":\"u\",\"imgurl\":\"i\","
				+ "\"callback\":\"c\",\"download_num\":%d}";
		// STAT 2001 marks success; title maps to name and download_num to downloadNum.
		String ok = "{\"STAT\":2001,\"TEXT\":\"ok\",\"DATA\":{\"list\":[" + String.format(item, "11", "Alpha", 5) + ","
				+ String.format(item, "12", "Beta", 9) + "],\"paging\":{\"page\":1,\"total\":2}}}";
		List<AppInfo> apps = JsonParseUtil.parseAppListInfo(ok);
		assertEquals(2, apps.size());
		assertEquals("Beta", apps.get(1).getName());
		assertEquals(9, apps.get(1).getDownloadNum());
		// Any other STAT gives an empty list, not null.
		assertTrue(JsonParseUtil.parseAppListInfo(ok.replace("2001", "4001")).isEmpty());
	}

	@Test
	public void noNetworkGivesNetworkUnavailableWithoutSending() {
		// Robolectric's shadow reports no active network.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		HttpResult result = ServerApi.getAdSwitchInfo(APP_KEY, APP_SECRET, app);
		assertEquals(HttpResult.NETWORK_UNAVAILABLE, result.status);
		// An empty event log means no request reached the server.
		assertEquals("", events());
	}
}
