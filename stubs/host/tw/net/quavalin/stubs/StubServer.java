/*
 * Stand-in for the app's servers, which can't be had here: one small HTTP server on 127.0.0.1:80
 * (the code's URLs carry no port; stubs/hosts maps their host names here). It serves the material
 * zip, the sample's media files, the feedback, quiz and result collector endpoints, and keeps what
 * it receives for a run or a test to read.
 */
package tw.net.quavalin.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

import tw.net.quavalin.gaea.feedback.client.FeedbackClient;

public class StubServer {

	/** One request as the server received it. */
	public static class Received {
		public final String method, path, body;

		Received(String method, String path, String body) {
			this.method = method;
			this.path = path;
			this.body = body;
		}
	}

	public static final File DIR = new File(System.getProperty("stubs.dir", "stubs"));
	public static final List<Received> received = new CopyOnWriteArrayList<Received>();
	private static HttpServer server;

	/** The guest list of the result form's endpoint: e-mail to table. */
	static final Map<String, String> GUESTS = Map.of("mary.lin@example.com", "7");
	/** While true the result form's endpoint gives no answer (a server that is down). */
	public static volatile boolean guestsDown;

	public static synchronized void start() throws IOException {
		if (server != null)
			return;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName(System.getProperty("stubs.ip", "127.0.0.1")), 80), 0);
		server.createContext("/", StubServer::handle);
		server.start();
	}

	/** Bodies received by POST at paths matching the regex, oldest first. */
	public static List<String> posted(String pathRegex) {
		List<String> bodies = new CopyOnWriteArrayList<String>();
		for (Received r : received)
			if (r.method.equals("POST") && r.path.matches(pathRegex))
				bodies.add(r.body);
		return bodies;
	}

	/**
	 * Waits for the feedback log with this tag from the running app (its client identifier) and
	 * returns it.
	 */
	public static JSONObject feedback(String tag) throws Exception {
		for (int i = 0; i < 100; i++) {
			for (String body : posted("/feedback/v1/feedbackapps/[^/]+/feedbacklogs")) {
				JSONObject log = new JSONObject(body);
				if (tag.equals(log.optString("tag"))
						&& FeedbackClient.FEEDBACK_CLIENT_IDENTIFIER.equals(log.optString("clientIdentifier")))
					return log;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no feedback " + tag + " at the server");
	}

	private static void handle(HttpExchange exchange) throws IOException {
		String method = exchange.getRequestMethod();
		String path = exchange.getRequestURI().getPath();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		received.add(new Received(method, path, body));
		try {
			File media = new File(DIR, "media" + path);
			File quiz = new File(DIR, "quiz" + path.replace("/v1/questionnaires", "") + ".json");
			// The branches are tried in order. While guestsDown holds, a POST to /v1/guests gets
			// no status at all, because the exchange is closed before any response is sent.
			if (method.equals("POST") && path.matches("/feedback/v1/feedbackapps/[^/]+/feedbacklogs"))
				reply(exchange, 201, "application/json", body.getBytes(StandardCharsets.UTF_8));
			else if (path.equals("/material/WeddingParty.zip")) {
				File material = new File(DIR, "material/MarryWed");
				// Last-Modified is the newest file time under the folder. If-Modified-Since is
				// never read, so every request gets 200 and the whole zip, never 304.
				exchange.getResponseHeaders().set("Last-Modified", httpDate(newest(material)));
				reply(exchange, 200, "application/zip", zip(material));
			} else if (method.equals("GET") && media.isFile() && !path.contains(".."))
				reply(exchange, 200, "application/octet-stream", Files.readAllBytes(media.toPath()));
			else if (method.equals("GET") && path.matches("/v1/questionnaires/\\d+") && quiz.isFile())
				reply(exchange, 200, "application/json", Files.readAllBytes(quiz.toPath()));
			else if (method.equals("POST") && path.matches("/v1/questionnaires/\\d+/answers"))
				reply(exchange, 201, "application/json", body.getBytes(StandardCharsets.UTF_8));
			else if (method.equals("POST") && path.equals("/v1/guests") && guestsDown)
				exchange.close();
			else if (method.equals("POST") && path.equals("/v1/guests"))
				reply(exchange, 200, "application/json", guestReply(body).getBytes(StandardCharsets.UTF_8));
			else
				reply(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
		} catch (RuntimeException e) {
			e.printStackTrace();
			reply(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	/** The result form's endpoint: a guest on the list gets code 0 with the name and table, others code 404. */
	private static String guestReply(String body) {
		try {
			JSONObject form = new JSONObject(body);
			String table = GUESTS.get(form.optString("email"));
			JSONObject result = new JSONObject().put("code", table == null ? "404" : "0");
			if (table != null)
				result.put("guest", new JSONObject().put("name", form.optString("name")).put("table", table));
			return new JSONObject().put("result", result).toString();
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/** The folder's files, each folder's entry before its files, named relative to the folder. */
	static byte[] zip(File dir) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			addToZip(zip, dir, "");
		}
		return bytes.toByteArray();
	}

	private static void addToZip(ZipOutputStream zip, File dir, String prefix) throws IOException {
		File[] files = dir.listFiles();
		Arrays.sort(files);
		for (File f : files) {
			if (f.isDirectory()) {
				zip.putNextEntry(new ZipEntry(prefix + f.getName() + "/"));
				zip.closeEntry();
				addToZip(zip, f, prefix + f.getName() + "/");
			} else {
				zip.putNextEntry(new ZipEntry(prefix + f.getName()));
				zip.write(Files.readAllBytes(f.toPath()));
				zip.closeEntry();
			}
		}
	}

	private static long newest(File dir) {
		long newest = dir.lastModified();
		for (File f : dir.listFiles())
			newest = Math.max(newest, f.isDirectory() ? newest(f) : f.lastModified());
		return newest;
	}

	private static String httpDate(long time) {
		SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		return format.format(new Date(time));
	}

	private static void reply(HttpExchange exchange, int code, String type, byte[] data) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		boolean head = exchange.getRequestMethod().equals("HEAD");
		if (head)
			exchange.getResponseHeaders().set("Content-Length", String.valueOf(data.length));
		exchange.sendResponseHeaders(code, head ? -1 : data.length);
		try (OutputStream out = exchange.getResponseBody()) {
			if (!head)
				out.write(data);
		}
	}
}
