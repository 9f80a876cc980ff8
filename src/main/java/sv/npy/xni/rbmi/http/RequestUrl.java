package sv.npy.xni.rbmi.http;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * The address that a request is sent to.
 */
public class RequestUrl {
	private final String url;

	public RequestUrl(String url) {
		this.url = url;
	}

	URL toURL() throws MalformedURLException {
		return new URL(url);
	}
}
