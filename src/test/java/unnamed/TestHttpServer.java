/*
 * Runs a real HTTP server for a test client: every path goes to handle, which logs the request,
 * may block on the latch, then answers from the public volatile fields, so a test can change body,
 * status or range handling between requests.
 */
package unnamed;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

/**
 * A loopback HTTP server for the tests: serves body, from the start of a "Range: bytes=N-"
 * header with 206 (or as the page of an error status), and records what each request asked for.
 */
public class TestHttpServer {
	public final HttpServer server;

	/**
	 * Filled from the server's pool threads in arrival order, hence synchronized; headers holds
	 * the matching request headers at the same index.
	 */
	public final List<String> uris = Collections.synchronizedList(new ArrayList<String>());

	public final List<Headers> headers = Collections.synchronizedList(new ArrayList<Headers>());

	public volatile byte[] body;

	public volatile String lastModified = "Tue, 01 Dec 2026 10:00:00 GMT";

	public volatile int status = 200;

	public volatile boolean ignoreRange;

	/** When set, each answer waits for it. */
	public volatile CountDownLatch gate;

	/**
	 * Port 0 lets the system pick a free port, which port() then reports; requests are served as
	 * soon as this returns.
	 */
	public TestHttpServer(String address, int port, byte[] body) throws IOException {
		this.body = body;
		server = HttpServer.create(new InetSocketAddress(address, port), 0);
		server.createContext("/", this::handle);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public String url(String path) {
		return "http://localhost:" + port() + path;
	}

	private void handle(HttpExchange ex) throws IOException {
		uris.add(ex.getRequestURI().toString());
		headers.add(ex.getRequestHeaders());
		try {
			if (gate != null) {
				gate.await();
			}
		} catch (InterruptedException e) {
		}
		ex.getResponseHeaders().set("Last-Modified", lastModified);
		String range = ex.getRequestHeaders().getFirst("Range");
		// Expects exactly the bytes=N- form: the digits between "bytes=" and the trailing dash, so
		// "bytes=100-" starts at 100.
		int from = range == null || ignoreRange ? 0 : Integer.parseInt(range.substring(6, range.length() - 1));
		int len = body.length - from;
		// An offset at or past the end sends -1, meaning no body, with the status unchanged.
		if (len < 1) {
			ex.sendResponseHeaders(status, -1);
		} else {
			// A 200 with a nonzero offset becomes 206; any other status set by the test is sent as
			// is.
			ex.sendResponseHeaders(status != 200 ? status : from > 0 ? 206 : 200, len);
			ex.getResponseBody().write(body, from, len);
		}
		ex.close();
	}
}
