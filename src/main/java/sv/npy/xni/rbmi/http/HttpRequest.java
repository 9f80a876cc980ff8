package sv.npy.xni.rbmi.http;

import java.io.InputStream;
import java.util.Map;

/**
 * A request that HttpEngine runs. The answer's code, headers and body stay readable until reset()
 * or close().
 */
public interface HttpRequest extends Runnable {
	public void setListener(HttpListener l);

	/** The request headers, filled by the caller before the request runs. */
	public Map<String, String> getHeaders();

	/** The answer's headers, found regardless of case. */
	public Map<String, String> getResponseHeaders();

	public int getResponseCode();

	public InputStream getInputStream();

	public Exception getException();

	/** Clears the last answer so that the request can run again. */
	public void reset();

	public void close();
}
