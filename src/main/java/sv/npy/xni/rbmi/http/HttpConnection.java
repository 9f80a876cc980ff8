/*
 * Sends a GET request when run() is called and hands the outcome to the listener on that same
 * thread. reset(), which the constructor calls, clears the answer state that run() fills. close()
 * may come from another thread, hence the volatile flag. Request headers and the listener outlive
 * reset(), so one object can run again.
 */
package sv.npy.xni.rbmi.http;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * A GET request over HttpURLConnection. The listener gets the HTTP status code, or
 * STATE_CLOSED, STATE_ERROR or STATE_TIMEOUT when no answer came.
 */
public class HttpConnection implements HttpRequest {
	/** The request was closed before it was answered. */
	public final static int STATE_CLOSED = -2;
	/** An I/O failure other than a timeout; getException() tells it. */
	public final static int STATE_ERROR = -3;
	/** The connection or a read timed out; getException() tells it. */
	public final static int STATE_TIMEOUT = -4;
	/**
	 * Milliseconds, used for both the connect and the read timeout; either one running out raises
	 * SocketTimeoutException, which is reported as STATE_TIMEOUT.
	 */
	private final static int TIMEOUT = 30000;
	private final RequestUrl url;
	private final Map<String, String> headers = new HashMap<String, String>();
	private Map<String, String> responseHeaders;
	private int responseCode;
	private InputStream input;
	private Exception exception;
	private HttpListener listener;
	private HttpURLConnection connection;
	private volatile boolean closed;

	public HttpConnection(Context c, RequestUrl url) {
		this.url = url;
		reset();
	}

	@Override
	public void run() {
		int status;

		try {
			// A request closed before it starts goes through the catch below, so the listener
			// still hears STATE_CLOSED.
			if (closed) {
				throw new IOException("closed");
			}

			connection = (HttpURLConnection) url.toURL().openConnection();
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);

			for (Map.Entry<String, String> e : headers.entrySet()) {
				connection.setRequestProperty(e.getKey(), e.getValue());
			}

			status = connection.getResponseCode();

			// The header map holds a null key for the status line, which a TreeMap ordered by
			// CASE_INSENSITIVE_ORDER could not take.
			for (String name : connection.getHeaderFields().keySet()) {
				if (name != null) {
					responseHeaders.put(name, connection.getHeaderField(name));
				}
			}

			// HttpURLConnection throws from getInputStream() for codes of 400 and above, so those
			// answers read the error stream instead, which can be null.
			input = status < 400 ? connection.getInputStream() : connection.getErrorStream();
			responseCode = status;
		} catch (IOException e) {
			exception = e;
			// A failure after close() counts as STATE_CLOSED whatever its type; responseCode then
			// stays -1 from reset().
			status = closed ? STATE_CLOSED
					: e instanceof SocketTimeoutException ? STATE_TIMEOUT : STATE_ERROR;
		}

		if (listener != null) {
			listener.onResponse(this, status);
		}
	}

	@Override
	public void setListener(HttpListener l) {
		listener = l;
	}

	@Override
	public Map<String, String> getHeaders() {
		return headers;
	}

	@Override
	public Map<String, String> getResponseHeaders() {
		return responseHeaders;
	}

	@Override
	public int getResponseCode() {
		return responseCode;
	}

	@Override
	public InputStream getInputStream() {
		return input;
	}

	@Override
	public Exception getException() {
		return exception;
	}

	@Override
	public void reset() {
		closed = false;
		responseCode = -1;
		// Rebuilt on each reset so that an earlier answer's headers do not mix in; keys match
		// regardless of case.
		responseHeaders = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
		input = null;
		exception = null;
		connection = null;
	}

	@Override
	public void close() {
		closed = true;

		if (input != null) {
			try {
				input.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		if (connection != null) {
			connection.disconnect();
		}
	}
}
