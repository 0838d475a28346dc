// Stand-in for the app's backend (not part of the app): a small HTTP server on the JDK's own
// com.sun.net.httpserver that answers every APIInterface call at /api/app/<name> and serves asset
// files, computing each answer from a store it keeps (data file + registered devices, loyalty
// points and received stats). Start (from the repo root):
//   java -cp <gson jar> stubs/server/ApiServer.java 8080 stubs/server/sample-data.json stubs/server/files
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Data file (what a venue's owner enters), one JSON object:
 * <pre>
 * { "modules": "beacon;wifi;...", "profile_labels": "a;b",
 *   "settings": { "notification_block_time": 60, "welcome_content_id": 101, "labeled_contents_ids": [..] },
 *   "users": [ venue in the app's User shape, optional "other_prime_campaigns": [campaign ids] ],
 *   "campaigns": [ { "id", "user_id", "content": {Content}, "ext_contents": [ {"content": {Content}, "from_tm", ...} ],
 *                    "loyalty_spot": { "loyalty_id", "add_points" } } ],
 *   "loyalties": [ { "id", "type", "max_points", "pin_confirm", "auto_points", "labels", "block_tm": "H:mm:ss" (optional),
 *                    "deals": [ {"points", "campaign_id"} ] } ],
 *   "beacons" | "wifis" | "geofences" | "barcodes": [ { spot fields of that type, "campaign_id" } ],
 *   "maps": [ map in the app's Map shape ] }
 * </pre>
 * Each spot answer is built from its campaign: content (with campaign_id, user_id and the venue
 * as user), ext_contents, loyalty_spot (loyalty with deals and this device's points) and
 * is_prime_campaign.
 */
public class ApiServer {
	static final String[] SPOT_KINDS = {"beacons", "wifis", "geofences", "barcodes"};
	static final String[] SPOT_NAMES = {"beacon", "wifi", "geofence", "barcode"};
	static final int[] SPOT_TYPES = {1, 2, 3, 7};
	static final int SPOT_TYPE_PUSH = 4;
	static final int LOYALTY_TYPE_COUPON = 3;

	public final JsonObject data;
	public final File filesDir;
	private final String updatedDefault;
	private final int requestedPort;
	private HttpServer server;
	private ExecutorService executor;

	private final Map<String, JsonObject> devices = new LinkedHashMap<String, JsonObject>();
	private final Map<String, List<JsonObject>> stats = new LinkedHashMap<String, List<JsonObject>>();
	private final Map<String, Integer> points = new HashMap<String, Integer>();
	private final Map<String, Long> pointsAddedAt = new HashMap<String, Long>();
	private long nextDeviceId = 1;

	public ApiServer(int port, File dataFile, File filesDir) throws IOException {
		this(port, JsonParser.parseString(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8)).getAsJsonObject(),
				filesDir, new Date(dataFile.lastModified()));
	}

	public ApiServer(int port, JsonObject data, File filesDir, Date updated) {
		this.requestedPort = port;
		this.data = data;
		this.filesDir = filesDir;
		this.updatedDefault = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(updated);
	}

	public static void main(String[] args) throws IOException {
		if (args.length < 3) {
			System.err.println("usage: ApiServer <port> <data.json> <files-dir>");
			System.exit(2);
		}
		ApiServer s = new ApiServer(Integer.parseInt(args[0]), new File(args[1]), new File(args[2]));
		s.start();
		System.out.println("ApiServer listening on http://127.0.0.1:" + s.getPort());
	}

	public void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 0);
		server.createContext("/", this::handle);
		executor = Executors.newCachedThreadPool();
		server.setExecutor(executor);
		server.start();
	}

	public void stop() {
		if (server != null) server.stop(0);
		if (executor != null) executor.shutdownNow();
		server = null;
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public String getBaseUrl() {
		return "http://127.0.0.1:" + getPort();
	}

	// ---- what the store kept, for tests ----

	/** Registered devices by uuid: id, uuid, push_token, device_name, os_name, os_version, lang, gender, birth_year, register_data, email, categories. */
	public synchronized Map<String, JsonObject> devices() {
		return new LinkedHashMap<String, JsonObject>(devices);
	}

	/** Received requests per call name (save_stats, save_refresh_stats, save_stats_views, save_maps_stats, save_log). */
	public synchronized Map<String, List<JsonObject>> stats() {
		return new LinkedHashMap<String, List<JsonObject>>(stats);
	}

	public synchronized List<JsonObject> stats(String kind) {
		List<JsonObject> l = stats.get(kind);
		return l == null ? Collections.<JsonObject>emptyList() : new ArrayList<JsonObject>(l);
	}

	public synchronized int points(long deviceId, long loyaltyId) {
		Integer p = points.get(deviceId + ":" + loyaltyId);
		return p == null ? 0 : p;
	}

	// ---- HTTP ----

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			String method = ex.getRequestMethod();
			if (path.startsWith("/api/app/")) {
				if (!method.equalsIgnoreCase("POST")) {
					sendJson(ex, 405, error("use POST"));
					return;
				}
				Map<String, String> p = parseForm(new String(readAll(ex.getRequestBody(), Integer.MAX_VALUE), StandardCharsets.UTF_8));
				String name = path.substring("/api/app/".length());
				JsonObject answer = call(name, p);
				System.out.println("ApiServer: " + name + " " + p.keySet());
				sendJson(ex, answer == null ? 404 : 200, answer == null ? error("unknown call " + name) : answer);
			} else if (method.equalsIgnoreCase("GET") || method.equalsIgnoreCase("HEAD")) {
				serveFile(ex, path);
			} else {
				sendJson(ex, 405, error("method not allowed"));
			}
		} catch (Exception e) {
			e.printStackTrace();
			sendJson(ex, 500, error(e.toString()));
		} finally {
			ex.close();
		}
	}

	private void serveFile(HttpExchange ex, String path) throws IOException {
		String rel = path.startsWith("/files/") ? path.substring("/files/".length()) : path.substring(1);
		Path root = filesDir.toPath().toAbsolutePath().normalize();
		Path f = root.resolve(rel).normalize();
		if (rel.isEmpty() || !f.startsWith(root) || !Files.isRegularFile(f)) {
			sendJson(ex, 404, error("no file " + path));
			return;
		}
		String type = Files.probeContentType(f);
		send(ex, 200, Files.readAllBytes(f), type != null ? type : "application/octet-stream");
	}

	private static void sendJson(HttpExchange ex, int code, JsonObject o) throws IOException {
		// JsonObject.toString keeps JSON nulls (refresh_deal_loyalties may be null).
		send(ex, code, o.toString().getBytes(StandardCharsets.UTF_8), "application/json; charset=UTF-8");
	}

	private static void send(HttpExchange ex, int code, byte[] body, String type) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		boolean head = ex.getRequestMethod().equalsIgnoreCase("HEAD");
		ex.sendResponseHeaders(code, head || body.length == 0 ? -1 : body.length);
		if (!head && body.length > 0) ex.getResponseBody().write(body);
	}

	private static JsonObject error(String msg) {
		JsonObject o = new JsonObject();
		o.addProperty("error", msg);
		return o;
	}

	static Map<String, String> parseForm(String body) {
		Map<String, String> p = new LinkedHashMap<String, String>();
		for (String pair : body.split("&")) {
			if (pair.isEmpty()) continue;
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq);
			String v = eq < 0 ? "" : pair.substring(eq + 1);
			p.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
		}
		return p;
	}

	private static byte[] readAll(InputStream in, int limit) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while (out.size() < limit && (n = in.read(buf)) > 0) out.write(buf, 0, n);
		return out.toByteArray();
	}

	// ---- calls ----

	JsonObject call(String name, Map<String, String> p) {
		long device = num(p.get("device_id"));
		switch (name) {
			case "register_device": return registerDevice(p);
			case "beacons": case "wifis": case "geofences": case "barcodes": return spotList(name, device, -1);
			case "user_beacons": return spotList("beacons", device, num(p.get("user[id]")));
			case "users": return users(device);
			case "maps": return maps();
			case "get_campaign": return getCampaign(num(p.get("campaign_id")), "1".equals(p.get("is_push_triggered")), device);
			case "get_campaign_for_spot": return getCampaignForSpot((int) num(p.get("spot_type")), num(p.get("spot_id")), device);
			case "get_content": return getContent(num(p.get("content_id")), device);
			case "get_user_as_prime": return getUserAsPrime(num(p.get("user_id")));
			case "add_loyalty_points": return addLoyaltyPoints(p, device);
			case "refresh_loyalty_points": return refreshLoyaltyPoints(device, num(p.get("loyalty_id")));
			case "save_stats": case "save_refresh_stats": case "save_stats_views": case "save_maps_stats": case "save_log": return keep(name, p);
			case "head_for_url": return headForUrl(p.get("url"));
			default: return null;
		}
	}

	private synchronized JsonObject registerDevice(Map<String, String> p) {
		String uuid = p.containsKey("device[uuid]") ? p.get("device[uuid]") : "";
		JsonObject d = devices.get(uuid);
		if (d == null) {
			d = new JsonObject();
			d.addProperty("id", nextDeviceId++);
			devices.put(uuid, d);
		}
		for (Map.Entry<String, String> e : p.entrySet()) {
			String k = e.getKey();
			if (k.startsWith("device[") || k.startsWith("profile[")) {
				d.addProperty(k.substring(k.indexOf('[') + 1, k.length() - 1), e.getValue());
			}
		}
		d.addProperty("uuid", uuid);
		JsonObject settings = data.has("settings") ? data.getAsJsonObject("settings") : new JsonObject();
		JsonObject wls = new JsonObject();
		if (settings.has("notification_block_time")) wls.add("notification_block_time", settings.get("notification_block_time"));
		long deviceId = d.get("id").getAsLong();
		if (settings.has("welcome_content_id")) {
			JsonObject welcome = findContent(settings.get("welcome_content_id").getAsLong(), deviceId);
			if (welcome != null) {
				wls.add("welcome_content_id", settings.get("welcome_content_id"));
				wls.add("welcome_content", welcome.get("content"));
			}
		}
		if (settings.has("labeled_contents_ids")) {
			JsonArray labeled = new JsonArray();
			for (JsonElement id : settings.getAsJsonArray("labeled_contents_ids")) {
				JsonObject found = findContent(id.getAsLong(), deviceId);
				if (found != null) labeled.add(found.get("content"));
			}
			wls.add("labeled_contents_ids", settings.get("labeled_contents_ids"));
			wls.add("labeled_contents", labeled);
		}
		JsonObject o = new JsonObject();
		o.addProperty("device_id", deviceId);
		o.addProperty("modules", str(data, "modules"));
		o.addProperty("profile_labels", str(data, "profile_labels"));
		o.add("wls_settings", wls);
		return o;
	}

	private synchronized JsonObject spotList(String kind, long device, long userId) {
		JsonArray list = new JsonArray();
		for (JsonElement e : arr(data, kind)) {
			JsonObject spot = spotJson(e.getAsJsonObject(), device);
			if (userId < 0 || num(spot, "user_id") == userId) list.add(spot);
		}
		JsonObject o = new JsonObject();
		o.add(kind, list);
		return o;
	}

	private synchronized JsonObject users(long device) {
		JsonArray list = new JsonArray();
		for (JsonElement e : arr(data, "users")) {
			JsonObject u = e.getAsJsonObject();
			JsonObject v = venue(u);
			if (u.has("other_prime_campaigns")) {
				JsonArray others = new JsonArray();
				for (JsonElement id : arr(u, "other_prime_campaigns")) {
					JsonObject c = byId("campaigns", id.getAsLong());
					if (c == null) continue;
					JsonObject other = new JsonObject();
					other.add("spot", pushSpot(c, c.getAsJsonObject("content"), num(c, "id"), device, true, true));
					other.addProperty("campaign_id", num(c, "id"));
					others.add(other);
				}
				v.add("other_prime_campaigns", others);
			}
			list.add(v);
		}
		JsonObject o = new JsonObject();
		o.add("users", list);
		return o;
	}

	private synchronized JsonObject maps() {
		JsonObject o = new JsonObject();
		o.add("maps", arr(data, "maps").deepCopy());
		return o;
	}

	private synchronized JsonObject getCampaign(long campaignId, boolean pushTriggered, long device) {
		JsonObject c = byId("campaigns", campaignId);
		if (c == null) return new JsonObject();
		for (int i = 0; i < SPOT_KINDS.length; i++) {
			for (JsonElement e : arr(data, SPOT_KINDS[i])) {
				if (num(e.getAsJsonObject(), "campaign_id") == campaignId) {
					return spotAnswer(SPOT_NAMES[i], spotJson(e.getAsJsonObject(), device), campaignId);
				}
			}
		}
		if (!pushTriggered) return new JsonObject();
		return spotAnswer("push", pushSpot(c, c.getAsJsonObject("content"), campaignId, device, false, true), campaignId);
	}

	private synchronized JsonObject getCampaignForSpot(int spotType, long spotId, long device) {
		if (spotType == SPOT_TYPE_PUSH) return getCampaign(spotId, true, device);
		for (int i = 0; i < SPOT_TYPES.length; i++) {
			if (SPOT_TYPES[i] != spotType) continue;
			JsonObject spot = byId(SPOT_KINDS[i], spotId);
			if (spot != null) return spotAnswer(SPOT_NAMES[i], spotJson(spot, device), num(spot, "campaign_id"));
		}
		return new JsonObject();
	}

	private synchronized JsonObject getContent(long contentId, long device) {
		JsonObject spot = findContent(contentId, device);
		if (spot == null) return new JsonObject();
		JsonObject o = new JsonObject();
		o.addProperty("spot_type", "push");
		o.add("spot", spot);
		o.addProperty("content_id", contentId);
		return o;
	}

	private synchronized JsonObject getUserAsPrime(long userId) {
		JsonObject u = byId("users", userId);
		if (u == null) return new JsonObject();
		JsonArray list = new JsonArray();
		list.add(venue(u));
		JsonObject o = new JsonObject();
		o.add("users", list);
		return o;
	}

	/**
	 * Visits (force_add 0) add the spot's points only to auto_points programmes, and only when the
	 * device can add points (the app asks at every ranging); a manual programme adds them on the
	 * in-app confirmation (force_add 1). Points stop at max_points, a coupon at 1.
	 */
	private synchronized JsonObject addLoyaltyPoints(Map<String, String> p, long device) {
		JsonObject loyalty = byId("loyalties", num(p.get("loyalty_id")));
		if (loyalty == null) return new JsonObject();
		long loyaltyId = num(loyalty, "id");
		int cap = cap(loyalty);
		int before = points(device, loyaltyId);
		int add = Math.max(0, (int) num(p.get("add_points")));
		if (!"1".equals(p.get("force_add")) && !(bool(loyalty, "auto_points") && canAddPoints(loyalty, device, before))) add = 0;
		int after = Math.min(cap, before + add);
		if (after > before) {
			points.put(device + ":" + loyaltyId, after);
			pointsAddedAt.put(device + ":" + loyaltyId, System.currentTimeMillis());
		}
		JsonObject o = new JsonObject();
		o.addProperty("loyalty_id", loyaltyId);
		o.addProperty("points", Math.max(before, after));
		o.addProperty("points_added", after > before ? 1 : 0);
		o.addProperty("can_add_points", canAddPoints(loyalty, device, Math.max(before, after)) ? 1 : 0);
		if (after > before) {
			// programmes whose points the deals of this one hand out
			JsonArray refresh = new JsonArray();
			for (JsonElement d : arr(loyalty, "deals")) {
				JsonObject dc = byId("campaigns", num(d.getAsJsonObject(), "campaign_id"));
				if (dc != null && dc.has("loyalty_spot")) refresh.add(num(dc.getAsJsonObject("loyalty_spot"), "loyalty_id"));
			}
			o.add("refresh_deal_loyalties", refresh);
		} else {
			o.add("refresh_deal_loyalties", JsonNull.INSTANCE);
		}
		return o;
	}

	private synchronized JsonObject refreshLoyaltyPoints(long device, long loyaltyId) {
		JsonObject o = new JsonObject();
		o.addProperty("loyalty_id", loyaltyId);
		if (byId("loyalties", loyaltyId) != null) o.addProperty("points", points(device, loyaltyId));
		else o.add("points", JsonNull.INSTANCE);
		return o;
	}

	private synchronized JsonObject keep(String kind, Map<String, String> p) {
		JsonObject rec = new JsonObject();
		for (Map.Entry<String, String> e : p.entrySet()) rec.addProperty(e.getKey(), e.getValue());
		if (p.containsKey("sessions_json")) {
			try {
				rec.add("sessions_json", JsonParser.parseString(p.get("sessions_json")));
			} catch (RuntimeException e) {
				// kept as received
			}
		}
		stats.computeIfAbsent(kind, k -> new ArrayList<JsonObject>()).add(rec);
		return new JsonObject();
	}

	// ---- building the app's JSON from the data ----

	private JsonObject spotAnswer(String type, JsonObject spot, long campaignId) {
		JsonObject o = new JsonObject();
		o.addProperty("spot_type", type);
		o.add("spot", spot);
		o.addProperty("campaign_id", campaignId);
		return o;
	}

	private JsonObject spotJson(JsonObject raw, long device) {
		JsonObject spot = raw.deepCopy();
		spot.remove("campaign_id");
		JsonObject c = byId("campaigns", num(raw, "campaign_id"));
		if (!spot.has("user_id")) spot.addProperty("user_id", c != null ? num(c, "user_id") : 0);
		if (!spot.has("is_prime_campaign")) spot.addProperty("is_prime_campaign", false);
		if (c != null) fillCampaign(spot, c, c.getAsJsonObject("content"), device, true, true);
		return spot;
	}

	/** A spot for a campaign without a place: a Beacon-shaped object whose id the app replaces. */
	private JsonObject pushSpot(JsonObject c, JsonObject rawContent, long id, long device, boolean prime, boolean withExt) {
		JsonObject spot = new JsonObject();
		spot.addProperty("id", id);
		spot.addProperty("user_id", num(c, "user_id"));
		spot.addProperty("is_prime_campaign", prime);
		fillCampaign(spot, c, rawContent, device, withExt, true);
		return spot;
	}

	private void fillCampaign(JsonObject spot, JsonObject c, JsonObject rawContent, long device, boolean withExt, boolean withDeals) {
		if (rawContent != null) spot.add("content", content(rawContent, c));
		if (withExt && c.has("ext_contents")) {
			JsonArray exts = new JsonArray();
			for (JsonElement e : arr(c, "ext_contents")) {
				JsonObject x = e.getAsJsonObject().deepCopy();
				if (x.has("content")) x.add("content", content(x.getAsJsonObject("content"), c));
				exts.add(x);
			}
			spot.add("ext_contents", exts);
		}
		JsonObject ls = c.getAsJsonObject("loyalty_spot");
		JsonObject loyalty = ls == null ? null : byId("loyalties", num(ls, "loyalty_id"));
		if (loyalty != null) {
			JsonObject l = loyalty.deepCopy();
			long loyaltyId = num(loyalty, "id");
			l.addProperty("spot_add_points", num(ls, "add_points"));
			l.remove("deals");
			if (withDeals && loyalty.has("deals")) {
				JsonArray deals = new JsonArray();
				for (JsonElement d : arr(loyalty, "deals")) {
					JsonObject deal = new JsonObject();
					deal.addProperty("points", num(d.getAsJsonObject(), "points"));
					JsonObject dc = byId("campaigns", num(d.getAsJsonObject(), "campaign_id"));
					if (dc != null) fillCampaign(deal, dc, dc.getAsJsonObject("content"), device, true, false);
					deals.add(deal);
				}
				l.add("deals", deals);
			}
			if (device > 0) {
				int have = points(device, loyaltyId);
				l.addProperty("points", have);
				l.addProperty("can_add_points", canAddPoints(loyalty, device, have));
			}
			JsonObject lsOut = new JsonObject();
			lsOut.add("loyalty", l);
			lsOut.addProperty("add_points", num(ls, "add_points"));
			spot.add("loyalty_spot", lsOut);
		}
	}

	/** The campaign's content as the app's ContentDeserializer reads it, with no JSON nulls. */
	private JsonObject content(JsonObject raw, JsonObject c) {
		JsonObject o = new JsonObject();
		for (Map.Entry<String, JsonElement> e : raw.entrySet()) {
			if (!e.getValue().isJsonNull()) o.add(e.getKey(), e.getValue().deepCopy());
		}
		o.addProperty("campaign_id", num(c, "id"));
		o.addProperty("user_id", num(c, "user_id"));
		JsonObject u = byId("users", num(c, "user_id"));
		if (u != null) o.add("user", venue(u));
		if (!o.has("updated")) o.addProperty("updated", updatedDefault);
		JsonObject ls = c.getAsJsonObject("loyalty_spot");
		if (ls != null && !o.has("loyalty_id")) {
			o.addProperty("loyalty_id", num(ls, "loyalty_id"));
			o.addProperty("is_loyalty", 1);
		}
		// is_loyalty is read as a number, theme_has_img as a boolean
		if (o.has("is_loyalty")) o.addProperty("is_loyalty", bool(o, "is_loyalty") ? 1 : 0);
		if (o.has("theme_has_img")) o.addProperty("theme_has_img", bool(o, "theme_has_img"));
		return o;
	}

	private JsonObject venue(JsonObject u) {
		JsonObject v = u.deepCopy();
		v.remove("other_prime_campaigns");
		long id = num(u, "id");
		int active = 0;
		for (JsonElement c : arr(data, "campaigns")) {
			if (num(c.getAsJsonObject(), "user_id") == id) active++;
		}
		v.addProperty("active_campaigns", active);
		if (!v.has("is_prime_venue")) v.addProperty("is_prime_venue", false);
		return v;
	}

	/** A push spot holding the content with that id (a campaign's main content or one of its ext contents). */
	private JsonObject findContent(long contentId, long device) {
		for (JsonElement e : arr(data, "campaigns")) {
			JsonObject c = e.getAsJsonObject();
			JsonObject main = c.getAsJsonObject("content");
			if (main != null && num(main, "id") == contentId) return pushSpot(c, main, contentId, device, false, false);
			for (JsonElement x : arr(c, "ext_contents")) {
				JsonObject xc = x.getAsJsonObject().getAsJsonObject("content");
				if (xc != null && num(xc, "id") == contentId) return pushSpot(c, xc, contentId, device, false, false);
			}
		}
		return null;
	}

	/** Below the cap, and block_tm ("H:mm:ss") past since the device's last points. */
	private boolean canAddPoints(JsonObject loyalty, long device, int have) {
		Long last = pointsAddedAt.get(device + ":" + num(loyalty, "id"));
		long block = 0, unit = 3600;
		for (String part : str(loyalty, "block_tm").split(":")) {
			block += Math.max(0, num(part)) * unit;
			unit /= 60;
		}
		return have < cap(loyalty) && (last == null || System.currentTimeMillis() - last >= block * 1000);
	}

	private int cap(JsonObject loyalty) {
		int max = (int) num(loyalty, "max_points");
		if (max <= 0) max = Integer.MAX_VALUE;
		return num(loyalty, "type") == LOYALTY_TYPE_COUPON ? Math.min(max, 1) : max;
	}

	private JsonObject byId(String kind, long id) {
		for (JsonElement e : arr(data, kind)) {
			if (e.isJsonObject() && num(e.getAsJsonObject(), "id") == id) return e.getAsJsonObject();
		}
		return null;
	}

	private static JsonArray arr(JsonObject o, String key) {
		JsonElement e = o.get(key);
		return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
	}

	private static String str(JsonObject o, String key) {
		JsonElement e = o.get(key);
		return e == null || e.isJsonNull() ? "" : e.getAsString();
	}

	private static long num(JsonObject o, String key) {
		return num(str(o, key));
	}

	static long num(String s) {
		try {
			return s == null ? -1 : Long.parseLong(s.trim());
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	private static boolean bool(JsonObject o, String key) {
		String s = str(o, key);
		return s.equalsIgnoreCase("true") || (num(s) > 0);
	}

	// ---- head_for_url ----

	static final Pattern TITLE = Pattern.compile("<title[^>]*>(.*?)</title>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	static final Pattern TAG = Pattern.compile("<(meta|link)\\s([^>]*)>", Pattern.CASE_INSENSITIVE);
	static final Pattern ATTR = Pattern.compile("([\\w:-]+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s\"'>]+))");
	static final Pattern CHARSET = Pattern.compile("charset=[\"']?([\\w-]+)", Pattern.CASE_INSENSITIVE);

	private JsonObject headForUrl(String url) {
		JsonObject o = new JsonObject();
		JsonArray heads = new JsonArray();
		o.add("heads", heads);
		if (url == null || url.isEmpty()) return o;
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(4000);
			conn.setReadTimeout(4000);
			conn.setInstanceFollowRedirects(true);
			conn.setRequestProperty("User-Agent", "Mozilla/5.0 (ApiServer stand-in)");
			byte[] body;
			try (InputStream in = conn.getInputStream()) {
				body = readAll(in, 1 << 20);
			}
			String html = new String(body, charset(conn.getContentType(), body));
			heads.add(parseHead(url, conn.getURL(), html));
		} catch (IOException | RuntimeException e) {
			System.out.println("ApiServer: head_for_url " + url + " failed: " + e);
		}
		return o;
	}

	private static Charset charset(String contentType, byte[] body) {
		Matcher m = CHARSET.matcher(contentType != null ? contentType : "");
		if (!m.find()) {
			m = CHARSET.matcher(new String(body, 0, Math.min(body.length, 2048), StandardCharsets.ISO_8859_1));
			if (!m.find()) return StandardCharsets.UTF_8;
		}
		try {
			return Charset.forName(m.group(1));
		} catch (RuntimeException e) {
			return StandardCharsets.UTF_8;
		}
	}

	static JsonObject parseHead(String url, URL base, String html) {
		int end = html.toLowerCase(Locale.US).indexOf("</head>");
		String head = end >= 0 ? html.substring(0, end) : html;
		String title = "", description = "", keywords = "", favicon = "", image = "";
		Matcher t = TITLE.matcher(head);
		if (t.find()) title = text(t.group(1));
		Matcher m = TAG.matcher(head);
		while (m.find()) {
			Map<String, String> a = new HashMap<String, String>();
			Matcher am = ATTR.matcher(m.group(2));
			while (am.find()) {
				String v = am.group(2) != null ? am.group(2) : am.group(3) != null ? am.group(3) : am.group(4);
				a.put(am.group(1).toLowerCase(Locale.US), text(v));
			}
			String name = a.containsKey("name") ? a.get("name").toLowerCase(Locale.US) : a.containsKey("property") ? a.get("property").toLowerCase(Locale.US) : "";
			String content = a.containsKey("content") ? a.get("content") : "";
			if (m.group(1).equalsIgnoreCase("meta")) {
				if (name.equals("description") && description.isEmpty()) description = content;
				else if (name.equals("keywords") && keywords.isEmpty()) keywords = content;
				else if (name.equals("og:image") && image.isEmpty()) image = absolute(base, content);
			} else if (favicon.isEmpty() && a.containsKey("rel") && a.containsKey("href")) {
				String rel = a.get("rel").toLowerCase(Locale.US);
				if (rel.equals("icon") || rel.equals("shortcut icon")) favicon = absolute(base, a.get("href"));
			}
		}
		JsonObject h = new JsonObject();
		h.addProperty("url", url);
		h.addProperty("title", title);
		h.addProperty("description", description);
		h.addProperty("favicon_path", favicon);
		h.addProperty("img_path", image);
		h.addProperty("keywords", keywords);
		return h;
	}

	private static String absolute(URL base, String href) {
		try {
			return href.isEmpty() ? "" : new URL(base, href).toString();
		} catch (IOException e) {
			return "";
		}
	}

	private static String text(String s) {
		return s.replaceAll("\\s+", " ").trim().replace("&quot;", "\"").replace("&#39;", "'").replace("&apos;", "'")
				.replace("&lt;", "<").replace("&gt;", ">").replace("&nbsp;", " ").replace("&amp;", "&");
	}
}
