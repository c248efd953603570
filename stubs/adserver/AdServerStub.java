/*
 * AdServerStub: a stand-in for the ad server, for local runs and tests. It is not the real service: it answers
 * the SDK's requests from the editable data files in stubs/data (read again on every request), checks app_key
 * and sn the way the SDK computes them, prints every report it receives as one line, and serves generated
 * images, apk files and template pages.
 *
 * Run: java stubs/adserver/AdServerStub.java [port] [dataDir]   (defaults 8080 and stubs/data; port 0 = free port)
 * Tests: AdServerStub s = AdServerStub.start(0, new File("stubs/data"), System.out); ... s.baseUrl() ... s.stop();
 *
 * Data files: app.properties (app_key, app_secret), app.json (app/get; server_timestamp 0 = now), ads.json
 * (ad/get: one entry per ad_type), commend.json, special.json, hybrid.json, inspired.json, depth_inspired.json
 * (also the source of /task/state/depth_inspired) and legacy.json (the adrequest.php and switch answers). The
 * token {base} in them stands for the base URL without its trailing slash.
 */
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

public class AdServerStub {

	private static final String JSON = "application/json; charset=utf-8";
	private static final Pattern SIZE = Pattern.compile("_(\\d{1,4})x(\\d{1,4})$");
	private static final Pattern FILE_NAME = Pattern.compile("[A-Za-z0-9_.-]+");
	private static final Pattern TIMESTAMP = Pattern.compile("(\"server_timestamp\"\\s*:\\s*)0(?![0-9.])");

	private final HttpServer server;
	private final ExecutorService pool;
	private final File dataDir;
	private final PrintStream events;
	private final String base;

	private AdServerStub(HttpServer server, ExecutorService pool, File dataDir, PrintStream events) {
		this.server = server;
		this.pool = pool;
		this.dataDir = dataDir;
		this.events = events;
		this.base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** Starts serving dataDir on 127.0.0.1:port (0 = a free port); events receive one line per report. */
	public static AdServerStub start(int port, File dataDir, PrintStream events) {
		System.setProperty("java.awt.headless", "true");
		HttpServer server;
		try {
			server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
		} catch (IOException e) {
			throw new UncheckedIOException("AdServerStub cannot listen on port " + port, e);
		}
		final AtomicInteger count = new AtomicInteger();
		ExecutorService pool = Executors.newCachedThreadPool(new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "AdServerStub-" + count.incrementAndGet());
				t.setDaemon(true);
				return t;
			}
		});
		final AdServerStub stub = new AdServerStub(server, pool, dataDir.getAbsoluteFile(), events);
		server.setExecutor(pool);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				stub.handle(exchange);
			}
		});
		server.start();
		return stub;
	}

	/** The base URL it serves, ending in "/", e.g. "http://127.0.0.1:8080/". */
	public String baseUrl() {
		return base + "/";
	}

	public void stop() {
		server.stop(0);
		pool.shutdownNow();
	}

	public static void main(String[] args) throws InterruptedException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		File dir = new File(args.length > 1 ? args[1] : "stubs/data");
		final AdServerStub stub = start(port, dir, System.out);
		System.out.println("AdServerStub serving " + stub.baseUrl() + " from " + stub.dataDir);
		final CountDownLatch done = new CountDownLatch(1);
		Runtime.getRuntime().addShutdownHook(new Thread() {
			@Override
			public void run() {
				stub.stop();
				done.countDown();
			}
		});
		done.await();
	}

	// ---- dispatch ----

	private void handle(HttpExchange ex) throws IOException {
		try {
			String method = ex.getRequestMethod().toUpperCase();
			String path = normalize(rawPath(ex.getRequestURI()));
			Map<String, String> params = new TreeMap<String, String>();
			parseForm(ex.getRequestURI().getRawQuery(), params);
			if (method.equals("POST")) {
				parseForm(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8), params);
			}
			route(ex, method, path, params);
		} catch (Exception e) {
			events.println("ERROR " + ex.getRequestMethod() + " " + ex.getRequestURI() + " " + e);
			try {
				send(ex, 500, "text/plain; charset=utf-8", ("AdServerStub error: " + e).getBytes(StandardCharsets.UTF_8));
			} catch (IOException alreadySent) {
				// the answer had begun: nothing more to send
			}
		} finally {
			ex.close();
		}
	}

	private void route(HttpExchange ex, String method, String path, Map<String, String> params) throws IOException {
		if (path.startsWith("img/")) {
			image(ex, path.substring(4));
		} else if (path.startsWith("apk/")) {
			apk(ex, path.substring(4));
		} else if (path.startsWith("h5/")) {
			page(ex, path.substring(3));
		} else if (path.equals("")) {
			if (!method.equals("POST")) {
				notFound(ex);
				return;
			}
			legacy(ex, method, "/", params, "switch", "CONFIG", legacySign(params, false));
		} else if (path.equals("adrequest.php")) {
			legacy(ex, method, path, params, "table_ad", "AD", legacySign(params, true));
		} else if (isSdkPath(path)) {
			sdk(ex, method, path, params);
		} else {
			notFound(ex);
		}
	}

	private static boolean isSdkPath(String path) {
		return path.equals("app/get") || path.equals("ad/get") || path.equals("ad/commend/get")
				|| path.equals("ad/get/special") || path.equals("ad/get/hybrid") || path.equals("ad/get/inspired")
				|| path.equals("ad/get/depth_inspired") || path.equals("task/state/depth_inspired")
				|| path.equals("ad/event/receive") || path.equals("ad/device/install")
				|| path.equals("app/report/user") || path.equals("ad/inspired/receive")
				|| path.equals("ad/depth_inspired/receive");
	}

	private void sdk(HttpExchange ex, String method, String path, Map<String, String> params) throws IOException {
		Properties app = appProperties();
		String refused = checkSn(params, app);
		boolean report = method.equals("POST") || path.equals("ad/event/receive");
		if (refused != null) {
			if (report) {
				events.println("REFUSED (" + refused + ") " + method + " " + path + " " + joinParams(params, " "));
			}
			json(ex, "{\"error\":{\"code\":401,\"type\":\"auth\",\"message\":" + quote(refused) + "}}");
			return;
		}
		if (report) {
			printEvent(method, path, params);
		}
		if (path.equals("app/get")) {
			String text = data("app.json");
			long now = System.currentTimeMillis() / 1000L;
			json(ex, TIMESTAMP.matcher(text).replaceFirst("$1" + now));
		} else if (path.equals("ad/get")) {
			json(ex, adsOfTypes(data("ads.json"), params.get("ad_type")));
		} else if (path.equals("ad/commend/get")) {
			json(ex, data("commend.json"));
		} else if (path.equals("ad/get/special")) {
			json(ex, data("special.json"));
		} else if (path.equals("ad/get/hybrid")) {
			json(ex, data("hybrid.json"));
		} else if (path.equals("ad/get/inspired")) {
			json(ex, data("inspired.json"));
		} else if (path.equals("ad/get/depth_inspired")) {
			json(ex, data("depth_inspired.json"));
		} else if (path.equals("task/state/depth_inspired")) {
			json(ex, taskStates(data("depth_inspired.json"), params.get("ad_group_id"), params.get("type")));
		} else if (path.equals("ad/inspired/receive")) {
			json(ex, "{\"status\":1}");
		} else {
			json(ex, "{\"code\":1}");
		}
	}

	// ---- answers built from the data ----

	/** The entries of ads.json whose ad_type is among the requested ones (all of them when none is given). */
	static String adsOfTypes(String adsJson, String adTypeParam) {
		List<String> wanted = new ArrayList<String>();
		if (adTypeParam != null) {
			Matcher m = Pattern.compile("\\d+").matcher(adTypeParam);
			while (m.find()) {
				wanted.add(m.group());
			}
		}
		StringBuilder sb = new StringBuilder("[");
		for (String entry : elements(adsJson)) {
			String type = member(entry, "ad_type");
			if (adTypeParam == null || (type != null && wanted.contains(unquote(type)))) {
				if (sb.length() > 1) {
					sb.append(",");
				}
				sb.append(entry);
			}
		}
		return sb.append("]").toString();
	}

	/** The task and reward states of one ad group of depth_inspired.json. */
	static String taskStates(String depthJson, String adGroupId, String type) {
		String items = member(depthJson, "items");
		String found = null;
		if (items != null && adGroupId != null) {
			for (String item : elements(items)) {
				String id = member(item, "adgroup_id");
				if (id != null && unquote(id).equals(adGroupId.trim())) {
					found = item;
					break;
				}
			}
		}
		StringBuilder sb = new StringBuilder();
		sb.append("{\"code\":").append(found == null ? 0 : 1);
		sb.append(",\"ad_group_id\":").append(quote(adGroupId == null ? "" : adGroupId));
		sb.append(",\"type\":").append(quote(type == null ? "" : type));
		sb.append(",\"tasks\":{");
		String tasks = found == null ? null : member(found, "task");
		if (tasks != null) {
			String[] kinds = { "install", "play", "invite", "spree" };
			boolean first = true;
			for (String kind : kinds) {
				String task = member(tasks, kind);
				if (task == null) {
					continue;
				}
				if (!first) {
					sb.append(",");
				}
				first = false;
				sb.append(quote(kind)).append(":{\"task_state\":").append(orZero(member(task, "task_state")));
				sb.append(",\"reward_state\":").append(orZero(member(task, "reward_state"))).append("}");
			}
		}
		return sb.append("}}").toString();
	}

	private static String orZero(String value) {
		return value == null ? "0" : value;
	}

	/** The legacy answer: STAT 2001 with the named part of legacy.json under key, or STAT 4001. */
	private void legacy(HttpExchange ex, String method, String path, Map<String, String> params, String part,
			String key, String refused) throws IOException {
		if (refused != null) {
			events.println("REFUSED (" + refused + ") " + method + " " + path + " " + joinParams(params, " "));
			json(ex, "{\"STAT\":4001,\"TEXT\":" + quote(refused) + ",\"" + key + "\":\"\"}");
			return;
		}
		printEvent(method, path, params);
		String value = member(data("legacy.json"), part);
		if (value == null) {
			throw new IOException("legacy.json has no \"" + part + "\"");
		}
		json(ex, "{\"STAT\":2001,\"TEXT\":\"ok\",\"" + key + "\":" + value + "}");
	}

	// ---- checks ----

	/** null when app_key and sn are right, else the reason. sn = md5(urlencode(sorted raw k=v&...) + "," + secret). */
	static String checkSn(Map<String, String> params, Properties app) throws IOException {
		String key = params.get("app_key");
		if (key == null || !key.equals(app.getProperty("app_key"))) {
			return "unknown app_key";
		}
		String sn = params.get("sn");
		if (sn == null) {
			return "missing sn";
		}
		StringBuilder str = new StringBuilder();
		for (Map.Entry<String, String> e : new TreeMap<String, String>(params).entrySet()) {
			if (e.getKey().equals("sn")) {
				continue;
			}
			if (str.length() > 0) {
				str.append("&");
			}
			str.append(e.getKey()).append("=").append(e.getValue());
		}
		String expected = md5hex(URLEncoder.encode(str.toString(), "UTF-8") + "," + app.getProperty("app_secret", ""));
		return expected.equalsIgnoreCase(sn) ? null : "wrong sn";
	}

	/** The legacy sign: md5(appkey + type + lt + secret), or md5(appkey + lt + secret) for the switch. */
	private String legacySign(Map<String, String> params, boolean withType) throws IOException {
		Properties app = appProperties();
		String appkey = params.get("appkey");
		if (appkey == null || !appkey.equals(app.getProperty("app_key"))) {
			return "unknown appkey";
		}
		String type = withType && params.get("type") != null ? params.get("type") : "";
		String lt = params.get("lt") == null ? "" : params.get("lt");
		String expected = md5hex(appkey + type + lt + app.getProperty("app_secret", ""));
		return expected.equalsIgnoreCase(String.valueOf(params.get("sign"))) ? null : "wrong sign";
	}

	static String md5hex(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	// ---- files served ----

	private void image(HttpExchange ex, String file) throws IOException {
		boolean gif = file.endsWith(".gif");
		if (!FILE_NAME.matcher(file).matches() || !(gif || file.endsWith(".png"))) {
			notFound(ex);
			return;
		}
		String name = file.substring(0, file.length() - 4);
		int width = 96;
		int height = 96;
		Matcher m = SIZE.matcher(name);
		if (m.find()) {
			width = Math.max(1, Math.min(1024, Integer.parseInt(m.group(1))));
			height = Math.max(1, Math.min(1024, Integer.parseInt(m.group(2))));
		}
		float hue = (name.hashCode() & 0x7fffffff) % 360 / 360f;
		BufferedImage first = solid(width, height, Color.getHSBColor(hue, 0.55f, 0.9f));
		if (gif) {
			BufferedImage second = solid(width, height, Color.getHSBColor(hue, 0.55f, 0.6f));
			send(ex, 200, "image/gif", gif(first, second));
		} else {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(first, "png", out);
			send(ex, 200, "image/png", out.toByteArray());
		}
	}

	private static BufferedImage solid(int width, int height, Color color) {
		BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(color);
		g.fillRect(0, 0, width, height);
		g.dispose();
		return img;
	}

	/** A looping GIF of the given frames, 0.5 s each. */
	private static byte[] gif(BufferedImage... frames) throws IOException {
		ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageOutputStream ios = ImageIO.createImageOutputStream(out);
		try {
			writer.setOutput(ios);
			writer.prepareWriteSequence(null);
			ImageWriteParam param = writer.getDefaultWriteParam();
			for (BufferedImage frame : frames) {
				IIOMetadata meta = writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(frame), param);
				String format = meta.getNativeMetadataFormatName();
				IIOMetadataNode root = (IIOMetadataNode) meta.getAsTree(format);
				IIOMetadataNode control = child(root, "GraphicControlExtension");
				control.setAttribute("disposalMethod", "none");
				control.setAttribute("userInputFlag", "FALSE");
				control.setAttribute("transparentColorFlag", "FALSE");
				control.setAttribute("delayTime", "50");
				control.setAttribute("transparentColorIndex", "0");
				IIOMetadataNode app = new IIOMetadataNode("ApplicationExtension");
				app.setAttribute("applicationID", "NETSCAPE");
				app.setAttribute("authenticationCode", "2.0");
				app.setUserObject(new byte[] { 1, 0, 0 });
				child(root, "ApplicationExtensions").appendChild(app);
				meta.setFromTree(format, root);
				writer.writeToSequence(new IIOImage(frame, null, meta), param);
			}
			writer.endWriteSequence();
		} finally {
			ios.close();
			writer.dispose();
		}
		return out.toByteArray();
	}

	private static IIOMetadataNode child(IIOMetadataNode root, String name) {
		for (int i = 0; i < root.getLength(); i++) {
			if (root.item(i).getNodeName().equals(name)) {
				return (IIOMetadataNode) root.item(i);
			}
		}
		IIOMetadataNode node = new IIOMetadataNode(name);
		root.appendChild(node);
		return node;
	}

	/** A small zip (an apk is one) naming the stand-in. */
	private void apk(HttpExchange ex, String file) throws IOException {
		if (!FILE_NAME.matcher(file).matches() || !file.endsWith(".apk")) {
			notFound(ex);
			return;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(out);
		zip.putNextEntry(new ZipEntry("standin.txt"));
		zip.write(("Stand-in package " + file + " served by AdServerStub, not a real app.\n")
				.getBytes(StandardCharsets.UTF_8));
		zip.closeEntry();
		zip.close();
		ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + file + "\"");
		send(ex, 200, "application/vnd.android.package-archive", out.toByteArray());
	}

	/** The template pages: a plain page that shows what the SDK hands it through window.ad. */
	private void page(HttpExchange ex, String file) throws IOException {
		if (!FILE_NAME.matcher(file).matches() || !file.endsWith(".html")) {
			notFound(ex);
			return;
		}
		String html = "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>AdServerStub " + file + "</title>\n"
				+ "<script>\nfunction note(s){var p=document.getElementById('log');if(p){p.textContent+=s+'\\n';}}\n"
				+ "window.ad={show:function(list){note('show '+list);},changeProgressBar:function(max,done,app)"
				+ "{note('progress '+app+' '+done+'/'+max);},eventCallback:function(state,type){note('event '+type+' '"
				+ "+state);},stateCallback:function(s){note('state '+s);}};\n</script></head>\n"
				+ "<body><h1>Stand-in page</h1><p>This is the page " + file + " of AdServerStub, the stand-in for the "
				+ "ad server, for local runs and tests.</p><pre id=\"log\"></pre></body></html>\n";
		send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
	}

	// ---- data files ----

	private Properties appProperties() throws IOException {
		Properties p = new Properties();
		Reader r = new InputStreamReader(new FileInputStream(new File(dataDir, "app.properties")), StandardCharsets.UTF_8);
		try {
			p.load(r);
		} finally {
			r.close();
		}
		return p;
	}

	/** A data file as text with {base} replaced. */
	private String data(String name) throws IOException {
		String text = new String(Files.readAllBytes(new File(dataDir, name).toPath()), StandardCharsets.UTF_8);
		return text.replace("{base}", base).trim();
	}

	// ---- a small JSON text scanner (enough to pick members and array elements out of the data files) ----

	private static int skipSpace(String s, int i) {
		while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
			i++;
		}
		return i;
	}

	/** The index just past the JSON value that starts at i. */
	private static int valueEnd(String s, int i) {
		char c = s.charAt(i);
		if (c == '"') {
			i++;
			while (s.charAt(i) != '"') {
				i += s.charAt(i) == '\\' ? 2 : 1;
			}
			return i + 1;
		}
		if (c == '{' || c == '[') {
			int depth = 0;
			boolean inString = false;
			for (; i < s.length(); i++) {
				char d = s.charAt(i);
				if (inString) {
					if (d == '\\') {
						i++;
					} else if (d == '"') {
						inString = false;
					}
				} else if (d == '"') {
					inString = true;
				} else if (d == '{' || d == '[') {
					depth++;
				} else if (d == '}' || d == ']') {
					depth--;
					if (depth == 0) {
						return i + 1;
					}
				}
			}
			throw new IllegalArgumentException("unclosed " + c + " in data");
		}
		while (i < s.length() && ",}] \t\r\n".indexOf(s.charAt(i)) < 0) {
			i++;
		}
		return i;
	}

	/** The element texts of a JSON array. */
	static List<String> elements(String array) {
		List<String> out = new ArrayList<String>();
		int i = skipSpace(array, 0);
		if (i >= array.length() || array.charAt(i) != '[') {
			throw new IllegalArgumentException("not a JSON array: " + abbreviate(array));
		}
		i = skipSpace(array, i + 1);
		while (i < array.length() && array.charAt(i) != ']') {
			int end = valueEnd(array, i);
			out.add(array.substring(i, end));
			i = skipSpace(array, end);
			if (i < array.length() && array.charAt(i) == ',') {
				i = skipSpace(array, i + 1);
			}
		}
		return out;
	}

	/** The value text of a top-level member of a JSON object, or null. */
	static String member(String object, String key) {
		int i = skipSpace(object, 0);
		if (i >= object.length() || object.charAt(i) != '{') {
			return null;
		}
		i = skipSpace(object, i + 1);
		while (i < object.length() && object.charAt(i) == '"') {
			int keyEnd = valueEnd(object, i);
			String name = unquote(object.substring(i, keyEnd));
			i = skipSpace(object, keyEnd);
			if (object.charAt(i) != ':') {
				throw new IllegalArgumentException("':' expected after \"" + name + "\"");
			}
			i = skipSpace(object, i + 1);
			int end = valueEnd(object, i);
			if (name.equals(key)) {
				return object.substring(i, end);
			}
			i = skipSpace(object, end);
			if (i < object.length() && object.charAt(i) == ',') {
				i = skipSpace(object, i + 1);
			}
		}
		return null;
	}

	/** A JSON string's content (simple escapes), or any other value's text as it is. */
	static String unquote(String value) {
		String v = value.trim();
		if (v.length() < 2 || v.charAt(0) != '"') {
			return v;
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 1; i < v.length() - 1; i++) {
			char c = v.charAt(i);
			if (c != '\\') {
				sb.append(c);
				continue;
			}
			char n = v.charAt(++i);
			if (n == 'u') {
				sb.append((char) Integer.parseInt(v.substring(i + 1, i + 5), 16));
				i += 4;
			} else if (n == 'n') {
				sb.append('\n');
			} else if (n == 't') {
				sb.append('\t');
			} else if (n == 'r') {
				sb.append('\r');
			} else {
				sb.append(n);
			}
		}
		return sb.toString();
	}

	static String quote(String s) {
		StringBuilder sb = new StringBuilder("\"");
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '"' || c == '\\') {
				sb.append('\\').append(c);
			} else if (c < 0x20) {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.append("\"").toString();
	}

	private static String abbreviate(String s) {
		return s.length() > 40 ? s.substring(0, 40) + "..." : s;
	}

	// ---- HTTP helpers ----

	/** The request path as sent; an origin-form "//a/b" would otherwise read as authority "a". */
	private static String rawPath(URI uri) {
		if (uri.getScheme() != null) {
			return uri.getRawPath();
		}
		String s = uri.toString();
		int q = s.indexOf('?');
		return q < 0 ? s : s.substring(0, q);
	}

	/** Repeated slashes collapsed, no leading or trailing slash: "//ad/get/special" gives "ad/get/special". */
	static String normalize(String path) {
		String p = path == null ? "" : path.replaceAll("/{2,}", "/");
		if (p.startsWith("/")) {
			p = p.substring(1);
		}
		if (p.endsWith("/")) {
			p = p.substring(0, p.length() - 1);
		}
		return p;
	}

	/** Adds the decoded k=v pairs of a query or form body; the SDK URL-encodes every value of both. */
	static void parseForm(String text, Map<String, String> into) {
		if (text == null || text.isEmpty()) {
			return;
		}
		for (String pair : text.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			key = decode(key);
			into.put(key, decode(value));
		}
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	private static String joinParams(Map<String, String> params, String separator) {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : params.entrySet()) {
			if (sb.length() > 0) {
				sb.append(separator);
			}
			sb.append(e.getKey()).append("=").append(e.getValue().replace('\r', ' ').replace('\n', ' '));
		}
		return sb.toString();
	}

	private void printEvent(String method, String path, Map<String, String> params) {
		events.println(method + " " + path + " " + joinParams(params, " "));
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) != -1) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}

	private static void json(HttpExchange ex, String body) throws IOException {
		send(ex, 200, JSON, body.getBytes(StandardCharsets.UTF_8));
	}

	private static void notFound(HttpExchange ex) throws IOException {
		send(ex, 404, "text/plain; charset=utf-8", "not found\n".getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		boolean head = ex.getRequestMethod().equalsIgnoreCase("HEAD");
		ex.sendResponseHeaders(code, head || body.length == 0 ? -1 : body.length);
		if (!head && body.length > 0) {
			OutputStream out = ex.getResponseBody();
			out.write(body);
			out.flush();
		}
	}
}
