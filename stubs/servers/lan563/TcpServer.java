// The listening part that the module and relay server stand-ins (ModuleStub, RelayStub) share: binds
// the address and port, serves each connection on its own daemon thread, and drops them all on close().
package lan563;

import java.io.Closeable;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public abstract class TcpServer {
	protected final ServerSocket server;
	private final Set<Socket> connections = ConcurrentHashMap.newKeySet();

	protected TcpServer(String address, int port) {
		try {
			server = new ServerSocket();
			server.setReuseAddress(true);
			server.bind(new InetSocketAddress(InetAddress.getByName(address), port));
		} catch (IOException e) {
			throw new UncheckedIOException("cannot listen on " + address + ":" + port, e);
		}
	}

	/** Accepts connections on a daemon thread, each connection served on its own daemon thread. */
	public void start() {
		daemon(() -> {
			while (!server.isClosed()) {
				try {
					Socket s = server.accept();
					daemon(() -> handle(s));
				} catch (IOException e) {
					// closed, or a failed accept: the loop condition decides
				}
			}
		});
	}

	/** Serves the connection until it ends, closing it then; close() drops it too. */
	protected void handle(Socket s) {
		connections.add(s);
		try (s) {
			serve(s);
		} catch (IOException e) {
			// peer gone
		} finally {
			connections.remove(s);
		}
	}

	protected abstract void serve(Socket s) throws IOException;

	/** Stops listening and drops the open connections. */
	public void close() {
		quietly(server);
		connections.forEach(TcpServer::quietly);
	}

	static void quietly(Closeable c) {
		try {
			c.close();
		} catch (IOException e) {
			// already gone
		}
	}

	static void daemon(Runnable r) {
		Thread t = new Thread(r);
		t.setDaemon(true);
		t.start();
	}
}
