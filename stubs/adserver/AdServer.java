/*
 * Stand-in for the ad servers that the six SDK parts call: a plain HTTP server on 127.0.0.1
 * port 80, which stubs/hosts makes every ad server name point at. It is not any real ad server.
 * It records each request, answers what a test has told it to serve, serves the placeholder
 * images beside this folder and an APK-named file, answers 200 to every report or tracking GET,
 * answers 500 for a host that it has been told to fail, and answers late for a host that it has
 * been told to delay.
 */
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

public final class AdServer {
	// Robolectric loads this class once per sandbox; the state lives in the system properties so
	// that every copy shares the one server.
	private static final List<String> requests = shared("requests", new CopyOnWriteArrayList<String>());
	private static final Set<String> failing = shared("failing", ConcurrentHashMap.newKeySet());
	private static final Map<String, byte[]> answers = shared("answers", new ConcurrentHashMap<String, byte[]>());
	private static final Map<String, Long> delays = shared("delays", new ConcurrentHashMap<String, Long>());

	private AdServer() {
	}

	@SuppressWarnings("unchecked")
	private static <T> T shared(String name, T initial) {
		return (T) System.getProperties().computeIfAbsent("adserver." + name, key -> initial);
	}

	/** Starts the server once per JVM. */
	public static void start() throws IOException {
		synchronized (System.getProperties()) {
			if (System.getProperties().get("adserver.server") == null) {
				HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
				server.createContext("/", AdServer::handle);
				server.setExecutor(Executors.newCachedThreadPool());
				server.start();
				System.getProperties().put("adserver.server", server);
			}
		}
	}

	/** Forgets the recorded requests, the answers, the failing and the delayed hosts. */
	public static void reset() {
		requests.clear();
		failing.clear();
		answers.clear();
		delays.clear();
	}

	/** Every request to this host answers 500 until the next reset. */
	public static void fail(String host) {
		failing.add(host);
	}

	/** Every answer from this host waits ms before it is sent; 0 sends at once again. */
	public static void delay(String host, long ms) {
		delays.put(host, ms);
	}

	/** Serves body for GET or POST on host + path, e.g. "api.brarelix.example/ads". */
	public static void answer(String hostPath, String body) {
		answers.put(hostPath, body.getBytes(StandardCharsets.UTF_8));
	}

	/** The requests so far, each "METHOD host/path?query". */
	public static List<String> requests() {
		return requests;
	}

	/** Waits up to ms for a request that starts with prefix and returns it, or null. */
	public static String await(String prefix, long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		do {
			for (String request : requests) {
				if (request.startsWith(prefix)) {
					return request;
				}
			}
			Thread.sleep(20);
		} while (System.currentTimeMillis() < end);
		return null;
	}

	/**
	 * Serves one ad at the banner-ad POST, in the binary answer of protocol version 0: status 1,
	 * the banner and logo pointing at this server.
	 */
	public static void serveJallaTixAd(int adId, int actionType, String clickUrl, int trackType,
			int trackTimeType) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeByte(0);
		out.writeByte(1);
		writeInt(out, adId);
		out.writeByte(1);
		writeString(out, "http://api.adserver.example/banner.png");
		out.writeByte(actionType);
		writeString(out, clickUrl);
		writeString(out, "check" + adId);
		writeInt(out, 320);
		writeInt(out, 48);
		writeInt(out, 15);
		writeInt(out, 0);
		writeInt(out, trackType);
		writeInt(out, trackTimeType);
		writeInt(out, 16);
		writeInt(out, 16);
		writeString(out, "http://api.adserver.example/logo.png");
		answers.put("api.adserver.example/webproxy/default.aspx", bytes.toByteArray());
	}

	private static void writeInt(DataOutputStream out, int value) throws IOException {
		out.writeInt(Integer.reverseBytes(value));
	}

	private static void writeString(DataOutputStream out, String value) throws IOException {
		byte[] bytes = value.getBytes(StandardCharsets.US_ASCII);
		writeInt(out, bytes.length);
		out.write(bytes);
	}

	private static void handle(HttpExchange exchange) throws IOException {
		String host = exchange.getRequestHeaders().getFirst("Host");
		host = host == null ? "" : host.replaceFirst(":\\d+$", "");
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getRawQuery();
		requests.add(exchange.getRequestMethod() + " " + host + path + (query == null ? "" : "?" + query));
		exchange.getRequestBody().readAllBytes();
		try {
			Thread.sleep(delays.getOrDefault(host, 0L));
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		int status = 200;
		byte[] body = answers.get(host + path);
		String name = path.substring(path.lastIndexOf('/') + 1);
		if (failing.contains(host)) {
			status = 500;
			body = null;
		} else if (body == null && name.endsWith(".png")) {
			File image = new File("stubs", name);
			body = image.exists() ? Files.readAllBytes(image.toPath()) : null;
			status = body == null ? 404 : 200;
		} else if (body == null && name.endsWith(".apk")) {
			body = new byte[64 * 1024];
		}
		if (body == null) {
			body = new byte[0];
		}
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
