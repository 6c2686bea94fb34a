// A stand-in for the vendor's web service (its user sign-in service), for running and testing the app's
// account jobs. It is no rebuilt service: it keeps accounts in memory and answers the app's form posts to
// /WebRemoteAsmx/u/ServiceUserLogin.asmx/Registered (1, or 11 when the user exists) and .../Login (1 for a
// kept user with that password, else 0). The app sends each field DES-encrypted as hex; the same text gives
// the same hex, so the stand-in keeps and compares the fields as they come and holds no key. Start it with
//   java stubs/servers/lan563/WebServiceStub.java <address> [port]
// (single-file source launch; the app's URLs carry no port, so the port is 80 by default, which needs root).
package lan563;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import static java.nio.charset.StandardCharsets.UTF_8;

public class WebServiceStub {
	static final String PATH = "/WebRemoteAsmx/u/ServiceUserLogin.asmx/";

	private final HttpServer server;
	/** UserEmail → UserPwd, both as the app sent them. */
	final Map<String, String> accounts = new ConcurrentHashMap<>();

	public WebServiceStub(String address, int port) {
		try {
			server = HttpServer.create(new InetSocketAddress(InetAddress.getByName(address), port), 0);
		} catch (IOException e) {
			throw new UncheckedIOException("cannot listen on " + address + ":" + port, e);
		}
		server.createContext(PATH, this::handle);
	}

	public void start() {
		server.start();
	}

	public void close() {
		server.stop(0);
	}

	private void handle(HttpExchange x) throws IOException {
		Map<String, String> form = new HashMap<>();
		for (String kv : new String(x.getRequestBody().readAllBytes(), UTF_8).split("&")) {
			int e = kv.indexOf('=');
			if (e > 0) {
				form.put(URLDecoder.decode(kv.substring(0, e), UTF_8), URLDecoder.decode(kv.substring(e + 1), UTF_8));
			}
		}
		String user = form.getOrDefault("UserEmail", ""), pass = form.getOrDefault("UserPwd", ""), answer;
		switch (x.getRequestURI().getPath().substring(PATH.length())) {
			case "Registered":
				answer = user.isEmpty() ? "0" : accounts.putIfAbsent(user, pass) == null ? "1" : "11";
				break;
			case "Login":
				answer = !user.isEmpty() && pass.equals(accounts.get(user)) ? "1" : "0";
				break;
			default:
				x.sendResponseHeaders(404, -1);
				x.close();
				return;
		}
		byte[] body = answer.getBytes(UTF_8);
		x.sendResponseHeaders(200, body.length);
		x.getResponseBody().write(body);
		x.close();
	}

	public static void main(String[] args) {
		if (args.length < 1) {
			System.err.println("usage: java WebServiceStub.java <address> [port]");
			System.exit(2);
		}
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 80;
		new WebServiceStub(args[0], port).start();
		System.out.println("web service stand-in listening on " + args[0] + ":" + port);
	}
}
