package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stands in for every server the app talks to, on 127.0.0.1:80 (http) and 127.0.0.1:443 (https);
 * stubs/hosts maps the app's hosts to 127.0.0.1. It serves by Host header and path:
 * - m.mobile-guide.example, the show server (replacement): aua11/android/sync (sync answer with the
 *   show record stubs/show.json), aua11/android/aua11_db.sqlite3 (the show database built from
 *   src/main/sql/show.sql + stubs/seed.sql), aua11/android/newestAlert, aua11/files/NAME (generated
 *   images, PDFs and videos by extension, with Range support); static.example/screens/NAME likewise;
 * - api.adserver.example, the ad server: aua11/ads/android.json (stubs/ads.json), over https only;
 * - m.apps.example, the licence server: aua11/unlock/... always refuses.
 * - aua11/android/userData (user-data exchange, real work) and the sign-in stand-in
 *   m.vendor.example + m.showguide.example aua11/android/linkAccount, for the attendee in stubs/attendee.json;
 *   both take the attendee's password over https only;
 * - web pages from stubs/pages: news (aua11/news/android), twitter feed (aua11/twitter/android?q=TAG),
 *   m.eventapp.example/aua11/videos/android (the video page);
 * - the photo gallery: aua11/pictures/json (seed pictures + uploads, less flagged ones), uploads stored by
 *   https m.eventapp.example/aua11/pictures/upload (503 while down), api.mobile-guide.example/aua11/iphone/flagPhoto?id=ID;
 * - crash-reports.example/api/acrareport, the crash-report stand-in: keeps each post in crashReports;
 * Paths are relative to the project directory (the test JVM's working directory).
 * The https certificate stubs/server.jks was made with:
 *   keytool -genkeypair -alias stubs -keyalg RSA -keysize 2048 -validity 36500 -dname "CN=Stub Server"
 *     -ext SAN=dns:m.mobile-guide.example,dns:api.mobile-guide.example,dns:api.adserver.example,
 *     dns:m.apps.example,dns:m.eventapp.example,dns:m.vendor.example,dns:www.vendor.example,
 *     dns:m.showguide.example,dns:m.followme.example,dns:static.example,dns:crash-reports.example,
 *     dns:survey.example,dns:localhost -keystore stubs/server.jks -storetype JKS -storepass changeit -keypass changeit
 */
public class StubServer {
	/** Test knobs, restored by reset(): the show server answers 503 while down. */
	public static volatile boolean down;
	public static volatile int dataVersion, currentAppVersion, requiredAppVersion;
	/** The show record sent in the sync answer (JSON text). */
	public static volatile String show;
	/** SQL run after the seed; changing it rebuilds the database. */
	public static volatile String extraSql;
	/** Milliseconds every answer waits (a slow network). */
	public static volatile long delay;
	/** Every request, as "METHOD host/path?query". */
	public static final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	/** The photo gallery, picture id -> {full image URL, thumbnail URL}; flagging removes a picture. Thumbnails do not end in .jpg (Photos opens a .jpg load as a picture). */
	public static final Map<String, String[]> pictures = Collections.synchronizedMap(new LinkedHashMap<String, String[]>());
	/** Uploaded pictures' bytes by id, served as aua11/pictures/ID.jpg. */
	static final Map<String, byte[]> uploads = new ConcurrentHashMap<>();
	/** The bodies ACRA posted to the crash-report stand-in. */
	public static final List<String> crashReports = new CopyOnWriteArrayList<>();
	/** The seed attendee (stubs/attendee.json). */
	private static volatile JSONObject attendee;
	/** Every userData request the stub accepted, by device id and by linked account (email). */
	public static final Map<String, List<JSONObject>> userDataByDevice = new ConcurrentHashMap<>(), userDataByAccount = new ConcurrentHashMap<>();

	static final String SHOW = "m.mobile-guide.example";
	static final String JSON = "application/json";

	interface Handler {
		void handle(HttpExchange x) throws Exception;
	}

	private static final Map<String, Handler> ROUTES = new LinkedHashMap<>();
	private static boolean started;
	private static byte[] database;
	private static String databaseSql;
	private static File databaseFile;

	static {
		route(SHOW + "/aua11/android/sync", StubServer::sync);
		route(SHOW + "/aua11/android/aua11_db.sqlite3", x -> send(x, 200, "application/x-sqlite3", database()));
		route(SHOW + "/aua11/android/newestAlert", StubServer::newestAlert);
		route(SHOW + "/aua11/files/", StubServer::file);
		route("static.example/screens/", StubServer::file);
		route("api.adserver.example/aua11/ads/android.json", x -> {
			if (x instanceof HttpsExchange) {
				send(x, 200, JSON, read("stubs/ads.json"));
			} else {
				send(x, 403, "text/plain", "https only".getBytes());
			}
		});
		route("m.apps.example/aua11/unlock/", x -> send(x, 200, JSON, "{\"result\":\"FAIL\"}".getBytes()));
		route(SHOW + "/aua11/pictures/json", StubServer::pictures);
		route(SHOW + "/aua11/pictures/", x -> send(x, 200, "image/jpeg", uploads.get(x.getRequestURI().getPath().replaceFirst(".*/(.*)\\.jpg", "$1"))));
		route("m.eventapp.example/aua11/pictures/upload", StubServer::upload);
		route("api.mobile-guide.example/aua11/iphone/flagPhoto", x -> {
			pictures.remove(String.valueOf(x.getRequestURI().getQuery()).replaceFirst("^id=", ""));
			send(x, 200, JSON, "{}".getBytes());
		});
		route("crash-reports.example/api/acrareport", x -> {
			crashReports.add(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			send(x, 200, "text/plain", "OK".getBytes());
		});
		route(SHOW + "/aua11/android/userData", StubServer::userData);
		route("m.vendor.example/aua11/android/linkAccount", StubServer::linkAccount);
		route("m.showguide.example/aua11/android/linkAccount", StubServer::linkAccount);
		route(SHOW + "/aua11/news/android", x -> page(x, "news"));
		route(SHOW + "/aua11/twitter/android", x -> page(x, "twitter"));
		route("m.eventapp.example/aua11/videos/android", x -> page(x, "videos"));
	}

	/** A request whose host + path starts with hostAndPath goes to handler (first match wins). */
	static void route(String hostAndPath, Handler handler) {
		ROUTES.put(hostAndPath, handler);
	}

	/** Starts both listeners once per JVM; every call restores the test knobs. */
	public static synchronized void start() throws Exception {
		reset();
		if (started) {
			return;
		}
		char[] password = "changeit".toCharArray();
		KeyStore keys = KeyStore.getInstance("JKS");
		try (FileInputStream in = new FileInputStream("stubs/server.jks")) {
			keys.load(in, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		ExecutorService pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "stub-server");
			t.setDaemon(true);
			return t;
		});
		for (HttpServer server : new HttpServer[] { HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50), https }) {
			server.createContext("/", StubServer::dispatch);
			// Nothing escapes to the app's uncaught-exception handler (ACRA would end the JVM).
			server.setExecutor(task -> pool.execute(() -> {
				try {
					task.run();
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}));
			server.start();
		}
		started = true;
	}

	public static void reset() throws IOException {
		down = false;
		dataVersion = 1;
		currentAppVersion = 1;
		requiredAppVersion = 1;
		show = new String(read("stubs/show.json"), StandardCharsets.UTF_8);
		extraSql = "";
		delay = 0;
		requests.clear();
		pictures.clear();
		for (String id : new String[] { "photo_harbor_640x480", "photo_keynote_640x480" }) {
			pictures.put(id, new String[] { "http://" + SHOW + "/aua11/files/" + id + ".jpg", "http://" + SHOW + "/aua11/files/" + id.replace("640x480", "75x75") + ".png" });
		}
		uploads.clear();
		crashReports.clear();
		try {
			attendee = new JSONObject(new String(read("stubs/attendee.json"), StandardCharsets.UTF_8));
		} catch (JSONException e) {
			throw new IOException(e);
		}
		userDataByDevice.clear();
		userDataByAccount.clear();
	}

	private static void dispatch(HttpExchange x) {
		try {
			String host = String.valueOf(x.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
			String target = host + x.getRequestURI().getPath();
			// A request that reaches the show server while it is down is refused, even if the test brings it back meanwhile.
			boolean refused = down && host.equals(SHOW);
			requests.add(x.getRequestMethod() + " " + host + x.getRequestURI());
			Thread.sleep(delay);
			Handler handler = null;
			for (Map.Entry<String, Handler> route : ROUTES.entrySet()) {
				if (handler == null && target.startsWith(route.getKey())) {
					handler = route.getValue();
				}
			}
			if (refused) {
				send(x, 503, "text/plain", "Service Unavailable".getBytes());
			} else if (handler == null) {
				send(x, 404, "text/plain", ("No stub for " + target).getBytes());
			} else {
				handler.handle(x);
			}
		} catch (Throwable e) {
			e.printStackTrace();
			try {
				send(x, 500, "text/plain", String.valueOf(e).getBytes());
			} catch (IOException ignored) {
			}
		} finally {
			x.close();
		}
	}

	private static void sync(HttpExchange x) throws Exception {
		byte[] db = database();
		String md5 = String.format("%032x", new java.math.BigInteger(1, MessageDigest.getInstance("MD5").digest(db)));
		JSONObject answer = new JSONObject().put("data_version", dataVersion)
			.put("database_url", "http://" + SHOW + "/aua11/android/aua11_db.sqlite3").put("database_md5", md5)
			.put("current_app_version", currentAppVersion).put("required_app_version", requiredAppVersion).put("show", new JSONObject(show));
		send(x, 200, JSON, answer.toString().getBytes(StandardCharsets.UTF_8));
	}

	/** The newest alert whose date has passed, as the app's LaunchScreen picks it; {} if none. */
	private static void newestAlert(HttpExchange x) throws Exception {
		database();
		JSONObject alert = new JSONObject();
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + databaseFile);
				ResultSet r = c.createStatement().executeQuery("SELECT serverId, status, description, date FROM conferenceAlerts"
					+ " WHERE date < CAST(strftime('%s','now') AS INTEGER) ORDER BY date DESC LIMIT 1")) {
			if (r.next()) {
				alert.put("id", r.getString(1)).put("title", r.getString(2)).put("description", r.getString(3)).put("date", r.getLong(4));
			}
		}
		send(x, 200, JSON, alert.toString().getBytes(StandardCharsets.UTF_8));
	}

	/** The page stubs/pages/NAME.html, its {Q} replaced by the q query parameter (the Twitter tag). */
	private static void page(HttpExchange x, String name) throws IOException {
		Matcher q = Pattern.compile("(?:^|&)q=([^&]*)").matcher(String.valueOf(x.getRequestURI().getRawQuery()));
		String tag = q.find() ? java.net.URLDecoder.decode(q.group(1), "UTF-8").replace("&", "&amp;").replace("<", "&lt;") : "";
		String html = new String(read("stubs/pages/" + name + ".html"), StandardCharsets.UTF_8).replace("{Q}", tag);
		send(x, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
	}

	private static boolean signedIn(String email, String password) {
		return attendee.optString("email").equalsIgnoreCase(email) && attendee.optString("password").equals(password);
	}

	/**
	 * Sign-in stand-in: {"error": false} for the seed attendee's username (email) and password, true
	 * otherwise, and true for any request over plain http. The app posts them as a form; the device id
	 * comes in the query.
	 */
	private static void linkAccount(HttpExchange x) throws IOException {
		Map<String, String> q = new LinkedHashMap<>();
		for (String pair : (x.getRequestURI().getRawQuery() + "&" + new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).split("&")) {
			String[] kv = pair.split("=", 2);
			q.put(java.net.URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? java.net.URLDecoder.decode(kv[1], "UTF-8") : "");
		}
		send(x, 200, JSON, ("{\"error\": " + !(x instanceof HttpsExchange && signedIn(q.get("username"), q.get("password"))) + "}").getBytes());
	}

	/**
	 * User-data exchange: keeps each accepted request by device and account. For the seed attendee
	 * it answers the schedule items and exhibitor tags past the request's SI/EI (the lists only grow,
	 * so a counter is how many entries the device has had), the new counters, friends and messages;
	 * without an account, nothing; a wrong account, or one sent over plain http, gets {"error": true}.
	 */
	private static void userData(HttpExchange x) throws Exception {
		JSONObject request = new JSONObject(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		String user = request.optString("username", null);
		// The device's FMID, the same for every exchange of one device.
		JSONObject answer = new JSONObject().put("error", false).put("FMID", "FM-" + Integer.toHexString(request.optString("device_id").hashCode()));
		if (user != null) {
			if (!(x instanceof HttpsExchange) || !signedIn(user, request.optString("password"))) {
				send(x, 200, JSON, "{\"error\": true}".getBytes());
				return;
			}
			userDataByAccount.computeIfAbsent(user.toLowerCase(), k -> new CopyOnWriteArrayList<>()).add(request);
			for (String[] list : new String[][] { { "scheduleItems", "SI" }, { "exhibitorTags", "EI" } }) {
				JSONArray all = attendee.getJSONArray(list[0]), fresh = new JSONArray();
				for (int i = Math.max(0, request.optInt(list[1])); i < all.length(); i++) {
					fresh.put(all.get(i));
				}
				answer.put(list[0], fresh).put(list[1], all.length());
			}
			answer.put("friends", attendee.get("friends")).put("messages", attendee.get("messages"));
		}
		userDataByDevice.computeIfAbsent(request.optString("device_id"), k -> new CopyOnWriteArrayList<>()).add(request);
		send(x, 200, JSON, answer.toString().getBytes(StandardCharsets.UTF_8));
	}

	/** The gallery as Photos reads it: {"images": [{"full_image": URL, "thumbnail": URL}, ...]}. */
	private static void pictures(HttpExchange x) throws Exception {
		JSONArray images = new JSONArray();
		synchronized (pictures) {
			for (String[] p : pictures.values()) {
				images.put(new JSONObject().put("full_image", p[0]).put("thumbnail", p[1]));
			}
		}
		send(x, 200, JSON, new JSONObject().put("images", images).toString().getBytes(StandardCharsets.UTF_8));
	}

	/** A multipart upload of one picture (the app puts no CRLF before the closing boundary): its bytes are stored and listed in the gallery. */
	private static void upload(HttpExchange x) throws Exception {
		byte[] body = x.getRequestBody().readAllBytes();
		if (down) {
			send(x, 503, "text/plain", "Service Unavailable".getBytes());
			return;
		}
		String text = new String(body, StandardCharsets.ISO_8859_1);
		String id = "upload_" + (uploads.size() + 1);
		uploads.put(id, Arrays.copyOfRange(body, text.indexOf("\r\n\r\n") + 4, text.lastIndexOf("--" + x.getRequestHeaders().getFirst("Content-Type").replaceFirst(".*boundary=", ""))));
		String url = "http://" + SHOW + "/aua11/pictures/" + id + ".jpg";
		pictures.put(id, new String[] { url, url + "?size=75" });
		send(x, 200, JSON, "{\"result\": \"OK\"}".getBytes());
	}

	/** The show database: schema + seed + extraSql, built once per JVM (again when extraSql changes). */
	static synchronized byte[] database() throws Exception {
		if (database == null || !extraSql.equals(databaseSql)) {
			String sql = extraSql;
			File file = File.createTempFile("aua11_db", ".sqlite3");
			file.delete();
			file.deleteOnExit();
			try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + file); Statement st = c.createStatement()) {
				c.setAutoCommit(false);
				String script = new String(read("src/main/sql/show.sql"), StandardCharsets.UTF_8) + ";\n"
					+ new String(read("stubs/seed.sql"), StandardCharsets.UTF_8) + ";\n" + sql;
				for (String statement : script.replaceAll("(?m)^\\s*--.*$", "").split(";\\s*(\\n|$)")) {
					if (!statement.isBlank()) {
						st.executeUpdate(statement);
					}
				}
				c.commit();
			}
			database = Files.readAllBytes(file.toPath());
			databaseSql = sql;
			databaseFile = file;
		}
		return database;
	}

	/** Generated content by extension; a Range request gets 206 and Content-Range. */
	private static void file(HttpExchange x) throws Exception {
		String name = x.getRequestURI().getPath().replaceFirst(".*/", "");
		String ext = name.replaceFirst(".*\\.", "").toLowerCase();
		byte[] body;
		String type;
		if (ext.equals("png") || ext.equals("jpg") || ext.equals("gif")) {
			body = image(name, ext);
			type = ext.equals("jpg") ? "image/jpeg" : "image/" + ext;
		} else if (ext.equals("pdf")) {
			body = pdf(name);
			type = "application/pdf";
		} else if (ext.equals("mp4") || ext.equals("3gp")) {
			body = Arrays.copyOf("\0\0\0\u0018ftypisom\0\0\u0002\0isommp41".getBytes(StandardCharsets.ISO_8859_1), 64 * 1024);
			type = ext.equals("mp4") ? "video/mp4" : "video/3gpp";
		} else {
			body = ("Stub file " + name + "\n").getBytes();
			type = "application/octet-stream";
		}
		x.getResponseHeaders().set("Accept-Ranges", "bytes");
		Matcher range = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(String.valueOf(x.getRequestHeaders().getFirst("Range")));
		if (range.matches() && Integer.parseInt(range.group(1)) < body.length) {
			int from = Integer.parseInt(range.group(1));
			int to = range.group(2).isEmpty() ? body.length - 1 : Math.min(Integer.parseInt(range.group(2)), body.length - 1);
			x.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + body.length);
			send(x, 206, type, Arrays.copyOfRange(body, from, to + 1));
		} else {
			send(x, 200, type, body);
		}
	}

	/** A solid image in a colour taken from the name, WxH when the name says so (ad_320x55.png), else 128x128. */
	private static byte[] image(String name, String ext) throws IOException {
		Matcher size = Pattern.compile("(\\d+)x(\\d+)").matcher(name);
		boolean sized = size.find();
		int w = sized ? Integer.parseInt(size.group(1)) : 128;
		int h = sized ? Integer.parseInt(size.group(2)) : 128;
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		int[] pixels = new int[w * h];
		Arrays.fill(pixels, name.hashCode() & 0xffffff);
		img.setRGB(0, 0, w, h, pixels, 0, w);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, ext, out);
		return out.toByteArray();
	}

	/** A one-page PDF that shows its name, with a correct cross-reference table. */
	private static byte[] pdf(String name) {
		String text = "BT /F1 18 Tf 40 100 Td (" + name.replaceAll("[()\\\\]", "") + ") Tj ET";
		String[] objects = {
			"<</Type/Catalog/Pages 2 0 R>>",
			"<</Type/Pages/Kids[3 0 R]/Count 1>>",
			"<</Type/Page/Parent 2 0 R/MediaBox[0 0 400 200]/Contents 4 0 R/Resources<</Font<</F1 5 0 R>>>>>>",
			"<</Length " + text.length() + ">>\nstream\n" + text + "\nendstream",
			"<</Type/Font/Subtype/Type1/BaseFont/Helvetica>>" };
		StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
		StringBuilder xref = new StringBuilder("xref\n0 6\n0000000000 65535 f \n");
		for (int i = 0; i < objects.length; i++) {
			xref.append(String.format("%010d 00000 n \n", pdf.length()));
			pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
		}
		int start = pdf.length();
		pdf.append(xref).append("trailer\n<</Size 6/Root 1 0 R>>\nstartxref\n").append(start).append("\n%%EOF\n");
		return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
	}

	static byte[] read(String path) throws IOException {
		return Files.readAllBytes(Paths.get(path));
	}

	static void send(HttpExchange x, int code, String type, byte[] body) throws IOException {
		x.getResponseHeaders().set("Content-Type", type);
		x.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		x.getResponseBody().write(body);
	}
}
