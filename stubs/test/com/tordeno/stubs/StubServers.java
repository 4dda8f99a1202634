// Stand-ins of the servers the game talks to, none reachable here, on 127.0.0.1 where stubs/hosts sends their names:
// https :443, game.example's score server; http :80, game.example's crash server and graph.facebook.com's social graph.
// Started by whoever needs them first (again after a stop); what they keep is here for tests and runs to read.
package com.tordeno.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * start binds an HTTP server on port 80 and an HTTPS server on port 443 at the loopback address.
 * The HTTPS server reads its key from the store named by the javax.net.ssl.trustStore properties.
 * A score post answers with the JSON array of all scores so far. A crash report is kept only when
 * its header part parses as JSON and its crashdump part is non-empty. Graph requests need a token
 * added by addPlayer, except picture requests. "me" answers the id, plus the name when there is
 * one; logout forgets the token; and any POST to a two-part path is kept in graphPosts with its
 * path.
 */
public final class StubServers {
	public static final List<String> scores = new CopyOnWriteArrayList<String>();
	public static final List<Map<String, byte[]>> crashReports = new CopyOnWriteArrayList<Map<String, byte[]>>();
	public static final List<Map<String, String>> graphPosts = new CopyOnWriteArrayList<Map<String, String>>();
	private static final Map<String, String[]> players = new ConcurrentHashMap<String, String[]>();
	private static final Map<String, byte[]> pictures = new ConcurrentHashMap<String, byte[]>();
	private static HttpServer http;
	private static HttpsServer https;
	private static boolean started = false;

	public static synchronized void start() throws Exception {
		if (started) return;
		InetAddress local = InetAddress.getByName("127.0.0.1");
		http = HttpServer.create(new InetSocketAddress(local, 80), 0);
		http.createContext("/crashes/submit_crashes.php", StubServers::crash);
		http.createContext("/", StubServers::graph);
		http.start();
		char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		keys.load(new FileInputStream(System.getProperty("javax.net.ssl.trustStore")), password);
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keyManagers.getKeyManagers(), null, null);
		https = HttpsServer.create(new InetSocketAddress(local, 443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		https.createContext("/fruitblitz/facebook/score_pusher.php", StubServers::score);
		https.start();
		started = true;
	}

	/** Both servers out of reach, until the next start(). */
	public static synchronized void stop() {
		http.stop(0);
		https.stop(0);
		started = false;
	}

	/** A player of the social graph: signed in with token, and with a picture when one is given. */
	public static void addPlayer(String token, String id, String name, byte[] picture) {
		players.put(token, new String[] {id, name});
		if (picture != null) pictures.put(id, picture);
	}

	private static void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	private static void answer(HttpExchange exchange, int status, String body) throws IOException {
		answer(exchange, status, body.getBytes(UTF_8));
	}

	/** The parts of a multipart body by name, read leniently: a part is what stands after the headers' blank line. */
	private static Map<String, byte[]> parts(HttpExchange exchange) throws IOException {
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
		Map<String, byte[]> parts = new HashMap<String, byte[]>();
		for (String part : new String(exchange.getRequestBody().readAllBytes(), ISO_8859_1).split(Pattern.quote(boundary))) {
			int blank = part.indexOf("\r\n\r\n");
			Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
			if (blank >= 0 && name.find() && name.start() < blank) {
				String content = part.substring(blank + 4);
				// ISO-8859-1 maps each byte to one char and back, so binary parts survive. The
				// CRLF that precedes the next boundary is dropped.
				parts.put(name.group(1), content.substring(0, content.length() - (content.endsWith("\r\n") ? 2 : 0)).getBytes(ISO_8859_1));
			}
		}
		return parts;
	}

	private static void score(HttpExchange exchange) throws IOException {
		byte[] source = parts(exchange).get("source");
		if (source == null) {
			answer(exchange, 400, "no source part");
			return;
		}
		scores.add(new String(source, UTF_8));
		answer(exchange, 200, new JSONArray(scores).toString());
	}

	private static void crash(HttpExchange exchange) throws IOException {
		Map<String, byte[]> parts = parts(exchange);
		String message;
		try {
			new JSONObject(new String(parts.get("header"), UTF_8));
			if (parts.get("crashdump") == null || parts.get("crashdump").length == 0) throw new IOException("the crash dump is empty");
			crashReports.add(parts);
			message = "{\"error\":0,\"message\":\"Report " + crashReports.size() + " received, thank you!\"}";
		}
		catch (Exception e) {
			message = "{\"error\":1,\"message\":" + JSONObject.quote("Report refused: " + e) + "}";
		}
		answer(exchange, 200, message);
	}

	private static String graphError(String type, String message) {
		return "{\"error\":{\"type\":\"" + type + "\",\"message\":\"" + message + "\"}}";
	}

	private static void graph(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath().substring(1);
		boolean post = "POST".equals(exchange.getRequestMethod());
		Map<String, String> query = new HashMap<String, String>();
		String form = post ? new String(exchange.getRequestBody().readAllBytes(), UTF_8) : exchange.getRequestURI().getRawQuery();
		for (String pair : form == null ? new String[0] : form.split("&")) {
			int equals = pair.indexOf('=');
			if (equals > 0) query.put(URLDecoder.decode(pair.substring(0, equals), UTF_8), URLDecoder.decode(pair.substring(equals + 1), UTF_8));
		}
		String token = String.valueOf(query.get("access_token"));
		String[] player = players.get(token);
		if (path.endsWith("/picture")) {
			byte[] picture = pictures.get(path.substring(0, path.length() - 8));
			if (picture == null) answer(exchange, 404, graphError("GraphMethodException", "No picture"));
			else answer(exchange, 200, picture);
		}
		else if (player == null) {
			answer(exchange, 400, graphError("OAuthException", "Invalid OAuth access token"));
		}
		else if (path.equals("me")) {
			answer(exchange, 200, "{\"id\":" + JSONObject.quote(player[0]) + (player[1] == null ? "" : ",\"name\":" + JSONObject.quote(player[1])) + "}");
		}
		else if (path.equals("logout") && post) {
			players.remove(token);
			answer(exchange, 200, "true");
		}
		else if (path.matches("[^/]+/[^/]+") && post) {
			query.put("path", path);
			graphPosts.add(query);
			answer(exchange, 200, "{\"id\":\"" + graphPosts.size() + "\"}");
		}
		else {
			answer(exchange, 404, graphError("GraphMethodException", "Unsupported request"));
		}
	}
}
