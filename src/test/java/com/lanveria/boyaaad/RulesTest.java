/*
 * Checks the SDK's parsing and request-building rules, plus a few round trips through the stub
 * server. Most tests pass hand-built JSON from the ad, category and task helpers to JsonParseUtil.
 * They then read the result back from the AdDataManagement singleton, whose statics the base class
 * clears before each test. fixClock pins the default time zone, the credentials and the server
 * time, so signatures and event times are reproducible, and restoreZone undoes the zone change
 * after each test.
 */
package com.lanveria.boyaaad;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanveria.boyaaad.Entity.AdEntity;
import com.lanveria.boyaaad.Entity.InitEntity;
import com.lanveria.boyaaad.Entity.TaskEntity;
import com.lanveria.boyaaad.admanager.AdDataManagement;
import com.lanveria.boyaaad.dao.DaoFactory;
import com.lanveria.boyaaad.dao.LocalReportEntity;
import com.lanveria.boyaaad.dao.impl.LocalEventDao;
import com.lanveria.boyaaad.httpUtil.HttpResult;
import com.lanveria.boyaaad.network.JsonAuthRequest;
import com.lanveria.boyaaad.network.ResponseListener;
import com.lanveria.boyaaad.network.request.RequestConfig;
import com.lanveria.boyaaad.network.request.ServerRequester;
import com.lanveria.boyaaad.service.FloatWindowService;
import com.lanveria.boyaaad.util.ImageCache;
import com.lanveria.boyaaad.util.JsonParseUtil;

import java.math.BigInteger;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

public class RulesTest extends StubServerTest {
	/**
	 * Image object shared by every ad built here; tests wrap it in an array or repeat it by plain
	 * text replacement.
	 */
	private static final String IMAGE = "{\"mdpi\":\"m\",\"hdpi\":\"h\",\"ldpi\":\"l\"}";
	/**
	 * Captured when the instance is built, so restoreZone can undo fixClock's switch to UTC.
	 */
	private final TimeZone zone = TimeZone.getDefault();

	@After
	public void restoreZone() {
		TimeZone.setDefault(zone);
	}

	@Test
	public void onlyAnErrorObjectIsAnError() {
		String error = "{\"error\":{\"code\":401,\"type\":\"auth\",\"message\":\"wrong sn\"}}";
		assertEquals(401, JsonParseUtil.paserError(error).getCode());
		assertFalse(JsonParseUtil.checkRequesState(error));
		// A string "error", a plain status, an array and non-JSON text all count as success.
		for (String ok : new String[] { "{\"error\":\"boom\"}", "{\"status\":1}", "[1,2]", "not json" }) {
			assertNull(ok, JsonParseUtil.paserError(ok));
			assertTrue(ok, JsonParseUtil.checkRequesState(ok));
		}
		assertEquals(1, JsonParseUtil.parseGetGoldSuccess("{\"status\":1}"));
		// An error object wins over status 1 and yields 0; the depth check below does the same
		// with "code".
		assertEquals(0, JsonParseUtil.parseGetGoldSuccess(error.replace("}}", "},\"status\":1}")));
		assertEquals(1, JsonParseUtil.parseGetDepthGoldSuccess("{\"code\":1}"));
		assertEquals(0, JsonParseUtil.parseGetDepthGoldSuccess(error.replace("}}", "},\"code\":1}")));
	}

	@Test
	public void initAnswerSetsEntityUrlsAndServerTime() {
		JsonParseUtil.parseAdInitialization("{\"app_id\":77,\"package_name\":\"p\",\"status\":1,\"ad_status\":1,"
				+ "\"report_mode\":\"imei\",\"server_name\":\"s\",\"server_path\":\"http://x/\",\"image_cache_time\":60,"
				+ "\"report_domain\":\"http://r\",\"server_timestamp\":1500000000,\"entrance_ad_type\":\"commend\","
				+ "\"entrance_depth_inspired\":0,\"ad_types\":[\"1\",\"5\"],\"float_icon\":{\"float-default\":\"d.gif\","
				+ "\"float-touch\":\"t.png\",\"side-right\":\"r.png\",\"side-left\":\"l.png\"},"
				+ "\"category_template_url\":\"c.html\",\"depth_inspired_template_url\":\"h.html\"}");
		InitEntity init = AdDataManagement.getInstance().getInitEntity();
		assertEquals(77, init.getApp_id());
		assertArrayEquals(new String[] { "1", "5" }, init.getAd_types());
		assertEquals("http://x/", init.getServer_path());
		assertEquals("commend", init.getFloatState());
		assertEquals(0, init.getDepthState());
		assertEquals(60, init.getImage_cache_time());
		// server_timestamp arrives in seconds and is kept in milliseconds.
		assertEquals(1500000000000L, FloatWindowService.firstServerTime);
		// The four float_icon entries and the two template URLs land in static Config fields in
		// this order.
		assertEquals(Arrays.asList("d.gif", "t.png", "r.png", "l.png", "c.html", "h.html"), Arrays.asList(Config.serverIconUrl,
				Config.serverPressIconUrl, Config.serverSiderRight, Config.serveSiderLeft, Config.serverH5Url, Config.serverDepthH5Url));
	}

	@Test
	public void adAnswersFillTheManager() {
		AdDataManagement sdk = AdDataManagement.getInstance();
		ImageCache cache = new ImageCache();
		// "}$" matches only the ad's last closing brace, so the ad_type key is appended inside the
		// outer object.
		String type2 = ad(21).replaceAll("}$", ",\"ad_type\":2}");
		// This type 3 ad carries its images as an array.
		String type3 = ad(31).replaceAll("}$", ",\"ad_type\":3}").replace(IMAGE, "[" + IMAGE + "]");
		// The answer mixes grouped items (types 1 and 5, under items) with bare ads (types 2 and
		// 3). Type 1 fills the wall, type 2 becomes mCacheAD and type 5 fills the banner list.
		JsonParseUtil.parseAllAdData("[{\"ad_type\":1,\"items\":[" + ad(11) + "," + ad(12) + "]}," + type2 + "," + type3
				+ ",{\"ad_type\":5,\"items\":[" + ad(51) + "]}]", cache);
		assertEquals(12, sdk.getAppWallLIst().get(1).getAdgroup_id());
		assertEquals(21, sdk.getmCacheAD().getAdgroup_id());
		assertEquals(51, sdk.getAppBannerList().get(0).getAdgroup_id());
		// a type 3 ad alone gives one banner for each of its images
		JsonParseUtil.parseAllAdData("[" + type3.replace("[" + IMAGE, "[" + IMAGE + "," + IMAGE) + "]", cache);
		assertEquals("31 31", sdk.getAppBannerList().get(0).getAdgroup_id() + " " + sdk.getAppBannerList().get(1).getAdgroup_id());

		JsonParseUtil.paserClassifyData("[" + category(1, "Puzzle", ad(41) + "," + ad(42)) + ","
				+ category(2, "Action", ad(43)) + "]", cache);
		assertEquals("Action", sdk.getAppClassifyLIst().get(1).getName());
		assertEquals(2, sdk.getAppClassifyLIst().get(0).getListAd().size());

		JsonParseUtil.paserPoster("{\"ad_type\":7,\"items\":[" + ad(71) + "]}");
		JsonParseUtil.paserPoster("{\"ad_type\":9,\"items\":[" + ad(91) + "," + ad(92) + "]}");
		// Only the type 7 answer fills the poster list; the type 9 answer leaves it at one item.
		assertEquals(1, sdk.getAppPosterList().size());
		assertEquals(71, sdk.getAppPosterList().get(0).getAdgroup_id());

		String tasks = "\"task\":{" + task("spree") + "," + task("invite") + "," + task("play") + "," + task("install") + "}}";
		// Both type 8 items carry the same task object, written in the order spree, invite, play,
		// install.
		JsonParseUtil.paserDepthData("{\"ad_type\":8,\"items\":[" + ad(81).replaceAll("}$", "," + tasks) + ","
				+ ad(82).replaceAll("}$", "," + tasks) + "]}");
		// The depth entity keeps the later item, 82.
		assertEquals(82, sdk.getAdDepthEntity().getAdEntity().getAdgroup_id());
		List<String> kinds = new ArrayList<String>();
		for (TaskEntity t : sdk.getAdDepthEntity().getListTask()) {
			kinds.add(t.getType());
		}
		// The tasks come back in the reverse of the order written.
		assertEquals(Arrays.asList("install", "play", "invite", "spree"), kinds);

		// Gold data is taken only from ad_type 6, and items_count becomes the task length; type 7
		// leaves the entity null.
		JsonParseUtil.parseGoldAdData("{\"ad_type\":7,\"task_state\":1,\"items_count\":3}");
		assertNull(sdk.getmGoldAdEntity());
		JsonParseUtil.parseGoldAdData("{\"ad_type\":6,\"task_state\":1,\"items_count\":3}");
		assertEquals(3, sdk.getmGoldAdEntity().getTaskLength());

		List<AdEntity> h5 = JsonParseUtil.parseHtml5("[" + ad(91) + "," + ad(92) + "]");
		assertEquals("ad92", h5.get(1).getName());
	}

	@Test
	public void requestsAreSignedOverSortedRawValues() throws Exception {
		// With fixClock's values, the request timestamp is 2017-07-14 02:40:05 +0000, as both
		// expected strings show.
		fixClock();
		Map<String, Object> get = new HashMap<String, Object>();
		get.put("ad_type", "[\"1\"]");
		get.put("package", "[\"a b\"]");
		// createApi adds app_key, channel_name, timestamp and version to the given values.
		String url = RequestConfig.createApi("http://h/", "ad/get", get);
		// The sign text is every pair sorted by key, with raw unencoded values, joined by & and
		// then URL-encoded as a whole. A comma and the secret follow, and the MD5 of that text is
		// sn.
		String sn = md5(URLEncoder.encode("ad_type=[\"1\"]&app_key=100201&channel_name=ch&package=[\"a b\"]"
				+ "&timestamp=2017-07-14 02:40:05 +0000&version=3.3.0", "UTF-8") + ",sec-1");
		// In the URL, each value is encoded on its own (space as +, brackets and quotes as %xx)
		// and sn comes last.
		assertEquals("http://h/ad/get?ad_type=%5B%221%22%5D&app_key=100201&channel_name=ch&package=%5B%22a+b%22%5D"
				+ "&timestamp=2017-07-14+02%3A40%3A05+%2B0000&version=3.3.0&sn=" + sn, url);

		Map<String, Object> post = new HashMap<String, Object>();
		post.put("event_type", "click");
		post.put("ad_info", "[{\"a\":1}]");
		// For POST, sn is written back into the given map instead of into a URL.
		RequestConfig.createPostApi(post);
		assertEquals(md5(URLEncoder.encode("ad_info=[{\"a\":1}]&app_key=100201&channel_name=ch&event_type=click"
				+ "&timestamp=2017-07-14 02:40:05 +0000&version=3.3.0", "UTF-8") + ",sec-1"), post.get("sn"));
	}

	@Test
	public void reportDataCarriesIdsAndEventTime() throws Exception {
		fixClock();
		AdEntity ad = new AdEntity();
		ad.setAdcampaign_id("c1");
		ad.setAdset("s1");
		ad.setAdgroup_id(7);
		// Live reports take event_time from the fixed clock.
		JSONObject shown = new JSONArray(RequestConfig.getReportData(Arrays.asList(ad))).getJSONObject(0);
		assertEquals("c1 s1 7 2017-07-14 02:40:05 +0000", shown.getString("adcampaign_id") + " " + shown.getString("adset_id")
				+ " " + shown.getInt("adgroup_id") + " " + shown.getString("event_time"));
		LocalReportEntity row = new LocalReportEntity();
		row.setAdcampaign_id("c2");
		row.setAdset_id("s2");
		row.setAdgroup_id("8");
		row.setEvent_time(1400000000000L);
		// Saved rows keep their own event_time: 1400000000000 ms formats as 2014-05-13 16:53:20 in
		// UTC.
		JSONObject saved = new JSONArray(RequestConfig.getLocalReportData(Arrays.asList(row))).getJSONObject(0);
		assertEquals("c2 s2 8 2014-05-13 16:53:20 +0000", saved.getString("adcampaign_id") + " " + saved.getString("adset_id")
				+ " " + saved.getString("adgroup_id") + " " + saved.getString("event_time"));
	}

	@Test
	public void localReportsAreKeptAndDeletedByType() throws Exception {
		AdDataManagement sdk = initSdk();
		awaitEvent("POST app/report/user");
		List<AdEntity> wall = sdk.getAppWallLIst();
		// Saves the first two wall ads as exposures at 1000 and the fourth as a click at 2000; the
		// ids come from the stub's ad data.
		sdk.saveReportData(wall.subList(0, 2), "exposure", 1000L);
		sdk.saveReportData(wall.subList(3, 4), "click", 2000L);
		LocalEventDao dao = DaoFactory.getLocalEventDao();
		List<LocalReportEntity> exposures = dao.getAllLocalReportEntityList("exposure");
		assertEquals(2, exposures.size());
		assertEquals("1002 1000", exposures.get(1).getAdgroup_id() + " " + exposures.get(1).getEvent_time());
		// Deleting exposures must leave the click row alone.
		dao.deleteDataByType("exposure");
		assertTrue(dao.getAllLocalReportEntityList("exposure").isEmpty());
		List<LocalReportEntity> clicks = dao.getAllLocalReportEntityList("click");
		assertEquals("1004 10041 2000", clicks.get(0).getAdgroup_id() + " " + clicks.get(0).getAdset_id() + " "
				+ clicks.get(0).getEvent_time());

		// a null list is caught and its transaction still ends, so another thread can read the rows
		assertEquals(-1, dao.saveLocalReportEntityList(null));
		ExecutorService other = Executors.newSingleThreadExecutor();
		try {
			// The timeout turns a read that is blocked by an unfinished transaction into a failure
			// instead of a hang.
			assertEquals(1, (int) other.submit(() -> DaoFactory.getLocalEventDao().getAllLocalReportEntityList("click").size())
					.get(5, TimeUnit.SECONDS));
		} finally {
			other.shutdownNow();
		}
	}

	@Test
	public void rawGetValuesReachTheServerIntact() throws Exception {
		// Sets the credentials directly, without init, because createApi signs with these statics.
		AdDataManagement.LANVERIA_SDK_AD_ID = APP_KEY;
		AdDataManagement.LANVERIA_SDK_AD_SEC = APP_SECRET;
		AdDataManagement.LANVERIA_SDK_AD_CHANNEL = "ch";
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("event_type", "exposure");
		params.put("package", "[\"com.a\",\"b c\"]");
		final AtomicReference<String> body = new AtomicReference<String>();
		ServerRequester.getInstance().doServerConnect(new JsonAuthRequest<HttpResult>(
				RequestConfig.createApi(server.baseUrl(), "ad/event/receive", params), new ResponseListener<HttpResult>() {
					@Override
					public void onSuccess(HttpResult result) {
						body.set(new String(result.result));
					}

					@Override
					public void onError(HttpResult result) {
						// An error still sets body, so the wait ends and the assertion shows the
						// status.
						body.set("error " + result.status);
					}
				}));
		await(() -> body.get() != null);
		assertEquals("{\"code\":1}", body.get());
		assertTrue(events(), events().startsWith("GET ad/event/receive "));
		// The server prints the decoded query value, so brackets, quotes and the space survived
		// encoding unchanged.
		assertTrue(events().contains(" package=[\"com.a\",\"b c\"] "));
	}

	private static void fixClock() {
		// UTC makes formatted timestamps independent of the machine's zone.
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		AdDataManagement.LANVERIA_SDK_AD_ID = "100201";
		AdDataManagement.LANVERIA_SDK_AD_SEC = "sec-1";
		AdDataManagement.LANVERIA_SDK_AD_CHANNEL = "ch";
		FloatWindowService.firstServerTime = 1500000000000L;
		FloatWindowService.pastTime = 5;
	}

	private static String md5(String text) throws Exception {
		byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
		// BigInteger with signum 1 reads the digest as positive, and %032x keeps leading zeros,
		// giving 32 hex digits.
		return String.format("%032x", new BigInteger(1, digest));
	}

	private static String ad(int id) {
		// Each ad gets its id as adgroup_id, "ad" plus the id as name and "p" plus the id as
		// package_name. The string ends in the closing brace that the "}$" edits rely on.
		return "{\"adgroup_id\":" + id + ",\"name\":\"ad" + id + "\",\"adcampaign_id\":\"c\",\"adset_id\":\"s\",\"title\":\"T\","
				+ "\"description\":\"D\",\"package_name\":\"p" + id + "\",\"link_url\":\"u\",\"report_mode\":\"imei\","
				+ "\"image\":" + IMAGE + "}";
	}

	private static String category(int id, String name, String items) {
		// One category object followed by its items array.
		return "{\"category\":{\"id\":" + id + ",\"name\":\"" + name + "\",\"description\":\"d\",\"bgcolor\":\"#fff\","
				+ "\"status\":1},\"items\":[" + items + "]}";
	}

	private static String task(String type) {
		// Builds a key-value pair, not an object; callers wrap several of them in the task object.
		return "\"" + type + "\":{\"id\":1,\"type\":\"" + type + "\",\"name\":\"n\",\"content\":\"c\",\"icon\":\"i\","
				+ "\"target_value\":1,\"task_state\":0,\"reward_state\":0}";
	}
}
