// Plain stand-in for the online portal server (login and community pages),
// used to run and test the MIDlet locally. Run: java stubs/PortalServer.java PORT

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class PortalServer {
	static int port;
	static final Map<String, String[]> players = new LinkedHashMap<>(); // name -> {email, level}
	static final SecureRandom random = new SecureRandom();

	public static void main(String[] args) throws IOException {
		port = Integer.parseInt(args[0]);
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", PortalServer::handle);
		server.start();
		System.out.println("Portal stand-in listening on http://127.0.0.1:" + port + "/");
	}

	static void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			String method = ex.getRequestMethod();
			String base = base(ex);
			if (path.equals("/login") && method.equals("GET")) {
				send(ex, 200, "Portal login\n" + loginForm(base));
			} else if (path.equals("/login") && method.equals("POST")) {
				login(ex, base);
			} else if (path.equals("/community") && method.equals("GET")) {
				community(ex, base);
			} else {
				send(ex, 404, "Not found\n");
			}
		} finally {
			ex.close();
		}
	}

	static String base(HttpExchange ex) {
		String host = ex.getRequestHeaders().getFirst("Host");
		if (host == null || host.isBlank()) {
			host = "127.0.0.1:" + port;
		}
		return "http://" + host;
	}

	static String loginForm(String base) {
		return "field|Name|name|\nfield|Email|email|\nsubmit|Login|POST|" + base + "/login\n";
	}

	static void login(HttpExchange ex, String base) throws IOException {
		Map<String, String> form = parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		String name = form.getOrDefault("name", "").trim();
		String email = form.getOrDefault("email", "").trim();
		if (name.isEmpty()) {
			ex.getResponseHeaders().set("X-Flag", "0");
			send(ex, 200, "Portal login\nA name is needed.\n" + loginForm(base));
			return;
		}
		String level;
		synchronized (players) {
			String[] old = players.get(name);
			level = old == null ? "1" : String.valueOf(Integer.parseInt(old[1]) + 1);
			players.put(name, new String[] { email, level });
		}
		byte[] bytes = new byte[16];
		random.nextBytes(bytes);
		StringBuilder token = new StringBuilder();
		for (byte b : bytes) {
			token.append(String.format("%02x", b));
		}
		ex.getResponseHeaders().set("X-Flag", "1");
		ex.getResponseHeaders().set("X-Name", name);
		ex.getResponseHeaders().set("X-Email", email);
		ex.getResponseHeaders().set("X-Level", level);
		ex.getResponseHeaders().set("X-Token", token.toString());
		send(ex, 200, "Welcome " + name + "\nlink|Community|" + base + "/community|\n");
	}

	static void community(HttpExchange ex, String base) throws IOException {
		Map<String, String> query = parse(ex.getRequestURI().getRawQuery());
		StringBuilder page = new StringBuilder();
		synchronized (players) {
			if (query.containsKey("player")) {
				String name = query.get("player");
				String[] p = players.get(name);
				page.append(p == null ? "No such player\n" : name + "\nLevel " + p[1] + "\n");
			} else {
				page.append("Community\n");
				if (players.isEmpty()) {
					page.append("No players yet\n");
				}
				for (String name : players.keySet()) {
					page.append("link|").append(name).append('|').append(base).append("/community|player=")
							.append(URLEncoder.encode(name, StandardCharsets.UTF_8)).append('\n');
				}
			}
		}
		send(ex, 200, page.toString());
	}

	static Map<String, String> parse(String s) {
		Map<String, String> map = new HashMap<>();
		if (s == null || s.isEmpty()) {
			return map;
		}
		for (String pair : s.split("&")) {
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
		return map;
	}

	static void send(HttpExchange ex, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}
}
