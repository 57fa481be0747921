// Stand-in for the Facebook, Twitter and Gmail servers that the Poller and the sign-in pages talk
// to, which can't be had here. Per service ("facebook", "twitter", "gmail"):
//   GET  /SERVICE/signin?callback=URL  issues a token and redirects to URL?token=TOKEN
//   GET  /SERVICE/counts?token=TOKEN   the unread items it holds per kind, as JSON (401 with no token)
//   POST /SERVICE/items?kind=KIND      adds an unread item of that kind
// Run: java -cp target/classes accounts.AccountsServer [port, 8089 by default]
package accounts;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class AccountsServer implements HttpHandler {

	/** The kinds of unread items of each service, named as the app's count extras. */
	private final Map<String, Map<String, Integer>> unread = new HashMap<String, Map<String, Integer>>();
	private final HttpServer server;

	public AccountsServer(int port) throws IOException {
		unread.put("facebook", kinds("notification_counts", "friend_requests_counts", "messages"));
		unread.put("twitter", kinds("twitter_message", "mention"));
		unread.put("gmail", kinds("gmail_message"));
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this);
	}

	private static Map<String, Integer> kinds(String... names) {
		Map<String, Integer> counts = new LinkedHashMap<String, Integer>();
		for (String name : names) {
			counts.put(name, 0);
		}
		return counts;
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public int port() {
		return server.getAddress().getPort();
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String[] path = exchange.getRequestURI().getPath().split("/");
		Map<String, String> query = new HashMap<String, String>();
		String rawQuery = exchange.getRequestURI().getRawQuery();
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
		}
		Map<String, Integer> counts = path.length == 3 ? unread.get(path[1]) : null;
		String action = counts == null ? "" : path[2];
		synchronized (unread) {
			if (action.equals("signin") && query.containsKey("callback")) {
				exchange.getResponseHeaders().set("Location", query.get("callback") + "?token=" + UUID.randomUUID());
				reply(exchange, 302, "");
			} else if (action.equals("counts")) {
				String token = query.get("token");
				if (token == null || token.isEmpty()) {
					reply(exchange, 401, "{}");
					return;
				}
				StringBuilder json = new StringBuilder("{");
				for (Map.Entry<String, Integer> entry : counts.entrySet()) {
					json.append(json.length() > 1 ? "," : "").append('"').append(entry.getKey()).append("\":").append(entry.getValue());
				}
				reply(exchange, 200, json.append('}').toString());
			} else if (action.equals("items") && exchange.getRequestMethod().equals("POST")
					&& counts.containsKey(query.get("kind"))) {
				counts.put(query.get("kind"), counts.get(query.get("kind")) + 1);
				reply(exchange, 200, String.valueOf(counts.get(query.get("kind"))));
			} else {
				reply(exchange, 404, "");
			}
		}
	}

	private static void reply(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	public static void main(String[] args) throws IOException {
		AccountsServer server = new AccountsServer(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
		server.start();
		System.out.println("Accounts stand-in server on http://localhost:" + server.port());
	}
}
