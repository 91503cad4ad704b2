/*
 * A stand-in for the user center (the single-sign-on service), not the real one: just enough of its
 * protocol for an app that uses renvoza-bcuser to log in. JDK only; from the project's root:
 *     java stubs/UserCenterStub.java [port]     (default 8090)
 * Users are the files stubs/users/<loginid>.json, each the "data" object the user center answers.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class UserCenterStub {

	private static final Map<String, String> TOKENS = new ConcurrentHashMap<>();

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
		HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext("/usercenter", UserCenterStub::handle);
		server.start();
		System.out.println("user center stand-in on http://localhost:" + port + "/usercenter");
	}

	private static void handle(HttpExchange exchange) throws IOException {
		Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
		String fromUrl = query.getOrDefault("fromUrl", "");
		switch (exchange.getRequestURI().getPath()) {
			case "/usercenter/login":
				String loginid = query.getOrDefault("loginid", "");
				if (!Files.exists(user(loginid))) {
					send(exchange, 200, "text/html", form(fromUrl, "Unknown login id: " + loginid));
					break;
				}
				String token = UUID.randomUUID().toString();
				TOKENS.put(token, loginid);
				exchange.getResponseHeaders().set("Location", fromUrl + (fromUrl.contains("?") ? "&" : "?") + "SSOToken=" + token);
				send(exchange, 302, "text/plain", "");
				break;
			case "/usercenter/user":
				String owner = TOKENS.get(query.getOrDefault("SSOToken", ""));
				send(exchange, 200, "application/json", owner == null ? "{\"code\":\"1\",\"msg\":\"invalid token\"}"
						: "{\"code\":\"0\",\"data\":" + Files.readString(user(owner)) + "}");
				break;
			case "/usercenter/manage":
				send(exchange, 200, "text/plain", "User center stand-in: manage the permissions of system " + query.get("source"));
				break;
			default:
				send(exchange, 200, "text/html", form(fromUrl, "Log in to the user center (stand-in)"));
		}
	}

	private static Path user(String loginid) {
		return Path.of("stubs", "users", loginid + ".json");
	}

	private static String form(String fromUrl, String message) {
		return "<html><body><p>" + escape(message) + "</p><form action=\"/usercenter/login\">"
				+ "<input type=\"hidden\" name=\"fromUrl\" value=\"" + escape(fromUrl) + "\">"
				+ "Login id: <input name=\"loginid\"> <button>Log in</button></form></body></html>";
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
	}

	private static Map<String, String> parse(String rawQuery) {
		Map<String, String> query = new HashMap<>();
		for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return query;
	}

	private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type + ";charset=UTF-8");
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}
}
