package sv.npy.xni.rbmi.http;

/**
 * Told once a request has its answer. status is the HTTP status code, or one of the negative
 * HttpConnection states when no answer came.
 */
public interface HttpListener {
	public void onResponse(HttpRequest event, int status);
}
