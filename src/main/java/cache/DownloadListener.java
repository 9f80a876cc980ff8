/*
 * Callbacks DownloadTask makes when its state changes and after each chunk it writes.
 */
package cache;

public interface DownloadListener
{
	public void onStateChanged(DownloadTask t, int newState);

	/**
	 * byteCount is the size of the last chunk only; the running total is getDownloaded().
	 */
	public void onProgress(DownloadTask t, long byteCount);
}
