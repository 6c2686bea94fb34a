// A stand-in for the vendor's relay server, for running and testing the app's internet devices. It is no
// rebuilt server. A module (lan563.ModuleStub once told SetClientIP, SetClientPort, SetClientUserName and
// SetClientPassWord) connects, reads the greeting and sends "module user name:U\r\nuser password:P"; the
// relay keeps that connection in the account's list. The app logs in as shared/jobs.md says (greeting, byte
// 0x65, "login", then "user name:U\r\nuser password:P", with "\r\nResetLogin:ResetLogin" to start the list
// from the first module again); the relay answers "device ipaddress:<module ip>\r\n" and from then on pipes
// that socket to the account's next module both ways, or answers "no device\r\n" past the last one. Start it with
//   java stubs/servers/lan563/RelayStub.java <address> [port]
// (source launch, JDK 22 or later: it compiles TcpServer.java beside it too; the port is 16000 by default).
package lan563;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import static java.nio.charset.StandardCharsets.UTF_8;

public class RelayStub extends TcpServer {
	static final String RESET = "\r\nResetLogin:ResetLogin";

	/** Account ("user name:U\r\nuser password:P") → its modules in the order they registered. */
	final Map<String, List<Module>> accounts = new ConcurrentHashMap<>();
	/** Account → index of the module its next login gets. */
	final Map<String, Integer> next = new ConcurrentHashMap<>();

	/** A module's connection and the app socket it is piped to, if any. */
	static class Module {
		final Socket socket;
		volatile Socket app;

		Module(Socket socket) {
			this.socket = socket;
		}
	}

	public RelayStub(String address, int port) {
		super(address, port);
	}

	/** Greets, then serves a module's registration or an app's login; a message is what one read brings. */
	protected void serve(Socket s) throws IOException {
		InputStream in = s.getInputStream();
		OutputStream out = s.getOutputStream();
		out.write("welcome\r\n".getBytes(UTF_8));
		byte[] buf = new byte[4096];
		int n = in.read(buf);
		String first = n > 0 ? new String(buf, 0, n, UTF_8) : "";
		if (first.startsWith("module ")) {
			register(s, first.substring(7).trim());
		} else if (n == 1 && buf[0] == 0x65) {
			out.write("login\r\n".getBytes(UTF_8));
			n = in.read(buf);
			Module m = handOut(n > 0 ? new String(buf, 0, n, UTF_8) : "");
			if (m == null) {
				out.write("no device\r\n".getBytes(UTF_8));
				return;
			}
			out.write(("device ipaddress:" + m.socket.getInetAddress().getHostAddress() + "\r\n").getBytes(UTF_8));
			Socket old = m.app;
			m.app = s;
			if (old != null) {
				quietly(old);
			}
			OutputStream to = m.socket.getOutputStream();
			while ((n = in.read(buf)) > 0) {
				to.write(buf, 0, n);
			}
		}
	}

	/** Keeps the module in its account's list and pipes what it sends to the app socket it is handed to. */
	private void register(Socket s, String account) throws IOException {
		Module m = new Module(s);
		List<Module> list = accounts.computeIfAbsent(account, k -> new CopyOnWriteArrayList<>());
		list.add(m);
		try {
			byte[] buf = new byte[4096];
			for (int n; (n = s.getInputStream().read(buf)) > 0; ) {
				Socket app = m.app;
				if (app != null) {
					try {
						app.getOutputStream().write(buf, 0, n);
					} catch (IOException e) {
						// that app socket is gone
					}
				}
			}
		} finally {
			list.remove(m);
		}
	}

	/** The module that this login gets, or null past the account's last one. */
	private synchronized Module handOut(String login) {
		String account = login.replace(RESET, "").trim();
		List<Module> list = accounts.getOrDefault(account, List.of());
		int i = login.contains(RESET) ? 0 : next.getOrDefault(account, 0);
		next.put(account, i + 1);
		return i < list.size() ? list.get(i) : null;
	}

	public static void main(String[] args) throws InterruptedException {
		if (args.length < 1) {
			System.err.println("usage: java RelayStub.java <address> [port]");
			System.exit(2);
		}
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 16000;
		new RelayStub(args[0], port).start();
		System.out.println("relay server stand-in listening on " + args[0] + ":" + port);
		Thread.currentThread().join();
	}
}
