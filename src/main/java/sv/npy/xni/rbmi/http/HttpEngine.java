package sv.npy.xni.rbmi.http;

/**
 * Runs each request on a thread of its own, so that the caller never waits for the network.
 */
public class HttpEngine {
	public void execute(HttpRequest request) {
		new Thread(request).start();
	}
}
