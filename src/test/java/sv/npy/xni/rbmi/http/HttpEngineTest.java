package sv.npy.xni.rbmi.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class HttpEngineTest {
	private HttpServer server;
	/**
	 * Written on the server's handler thread and read by the test thread.
	 */
	private volatile String sentHeader;

	@Before
	public void startServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/file", x -> {
			sentHeader = x.getRequestHeaders().getFirst("X-Probe");
			byte[] body = "hello".getBytes();
			x.getResponseHeaders().add("Content-Type", "text/plain");
			x.sendResponseHeaders(200, body.length);
			x.getResponseBody().write(body);
			x.close();
		});
		server.start();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	/** Runs the request through the engine as DownloadManager does, and waits for its answer. */
	private int run(HttpRequest r, ByteArrayOutputStream body) throws InterruptedException {
		int[] state = new int[1];
		CountDownLatch done = new CountDownLatch(1);
		r.setListener((event, s) -> {
			state[0] = s;
			// The stream is null when no answer came, which try-with-resources skips; body is
			// written only on 200.
			try (InputStream in = event.getInputStream()) {
				if (s == 200) {
					in.transferTo(body);
				}
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
			done.countDown();
		});
		new HttpEngine().execute(r);
		// If the listener never counts down, for example because it threw, the wait fails after 10
		// seconds.
		assertEquals(true, done.await(10, TimeUnit.SECONDS));
		return state[0];
	}

	private String address(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	@Test
	public void answerBringsBodyAndHeadersAndRequestHeadersAreSent() throws Exception {
		HttpRequest r = new HttpConnection(null, new RequestUrl(address("/file")));
		r.getHeaders().put("X-Probe", "sent");
		ByteArrayOutputStream body = new ByteArrayOutputStream();

		assertEquals(200, run(r, body));
		assertArrayEquals("hello".getBytes(), body.toByteArray());
		// Lower case finds Content-Type because the response headers are ordered
		// case-insensitively.
		assertEquals("text/plain", r.getResponseHeaders().get("content-type"));
		assertEquals(200, r.getResponseCode());
		assertEquals("sent", sentHeader);

		// reset() clears the answer but not the request headers, so the second run sends X-Probe
		// again.
		r.reset();
		assertEquals(-1, r.getResponseCode());
		assertEquals(200, run(r, new ByteArrayOutputStream()));
	}

	@Test
	public void otherStatusArrivesAsItsCode() throws Exception {
		HttpRequest r = new HttpConnection(null, new RequestUrl(address("/missing")));
		// HttpServer has no context for /missing and answers 404, which arrives as the status, not
		// as a negative state.
		assertEquals(404, run(r, new ByteArrayOutputStream()));
		r.close();
	}

	@Test
	public void failuresArriveAsNegativeStates() throws Exception {
		int port;
		// The port is bound and then released, so nothing listens there and the connection is
		// refused, an IOException other than a timeout.
		try (ServerSocket s = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
			port = s.getLocalPort();
		}
		HttpRequest refused = new HttpConnection(null, new RequestUrl("http://127.0.0.1:" + port + "/"));
		assertEquals(HttpConnection.STATE_ERROR, run(refused, null));
		assertNotNull(refused.getException());

		HttpRequest closed = new HttpConnection(null, new RequestUrl(address("/file")));
		// Closing before the run makes run() fail at once and report STATE_CLOSED.
		closed.close();
		assertEquals(HttpConnection.STATE_CLOSED, run(closed, null));
	}
}
