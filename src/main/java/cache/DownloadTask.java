/*
 * Represents one URL paired with a target file, and acts as the listener of its own HTTP request.
 * resume() queues it through DownloadManager.addTask; the engine then calls onResponse, and a 200
 * response streams the body into a temporary file beside the target, which is renamed when the
 * stream ends. Every state change goes through setState, which saves through the manager and
 * notifies the DownloadListener. Blocked tasks send a header value built from the temporary file's
 * length and append only when the response reports a start equal to that length; unblocked tasks
 * start from zero.
 */
package cache;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Map;

import sv.npy.xni.rbmi.http.HttpConnection;
import sv.npy.xni.rbmi.http.HttpListener;
import sv.npy.xni.rbmi.http.HttpRequest;
import sv.npy.xni.rbmi.http.RequestUrl;
import sv.npy.xni.rbmi.util.StringTable;

/**
 * Class to handle the download process as a user perspective. After creating a
 * new DownloadTask, resume() must be called to add the object to the
 * download manager.
 * 
 * Responses other than 200 close the request and, like request errors, make
 * the download fail.
 */
public class DownloadTask implements HttpListener {

	/**
	 * Status codes, also stored in the status column. Usual path: INITIAL, then INITIALIZED on
	 * resume, RUNNING on a 200 response, then COMPLETED or FAILED.
	 */
	public final static int STATE_COMPLETED = 4;
	public final static int STATE_INITIAL = 0;
	public final static int STATE_PAUSED = 3;
	public final static int STATE_RUNNING = 2;
	public final static int STATE_INITIALIZED = 1;
	public final static int STATE_FAILED = 5;
	/**
	 * Passed as the constructor flags and stored in the flags column.
	 */
	public final static int TYPE_UNBLOCKED = 0;
	public final static int TYPE_BLOCKED = 1;
	private DownloadListener listener;
	private BufferedInputStream input;
	private Object tag;
	private int maxRetries = 3;
	private HttpRequest request;
	private DownloadManager manager;
	private File file;
	private int state;
	private String contentType;
	private String url;
	/**
	 * Bytes already in the temporary file at start, plus every byte written since.
	 */
	private long downloaded;
	/**
	 * -1 means unknown.
	 */
	private long totalLength;
	private String label;
	private int type;
	private String extra;
	private long createdTime;

	/**
	 * Rebuilds a task from a stored row while the manager loads. register() is not called, so the
	 * request has no listener or headers until retry() goes through restart().
	 */
	DownloadTask(Context c, TaskInfo info) {
		RequestUrl r = new RequestUrl(info.url);
		request = new HttpConnection(c, r);
		manager = DownloadManager.getInstance();

		url = info.url;
		file = new File(info.filePath);
		downloaded = info.downloaded;
		totalLength = info.totalLength;
		state = info.status;
		contentType = info.contentType;
		label = info.label;
		type = info.flags;
		extra = info.extra;
		createdTime = info.createdTime;
	}

	/**
	 * Creates a simple task to download a file.
	 */
	public DownloadTask(String url, File file, int flags) {
		this.file = file;
		this.url = url;
		request = new HttpConnection(DownloadManager.getInstance().context, new RequestUrl(url));
		totalLength = -1;
		state = STATE_INITIAL;
		type = flags;
		createdTime = System.currentTimeMillis();
		register();
	}

	/*
	 * Writes the stream content to the file
	 */
	private void saveStream(InputStream inputStream) {
		RandomAccessFile output = null;

		try {

			/* stream content is saved to a temporary file */
			File tmp = new File(file.getAbsolutePath() + StringTable.get(81));
			File parent = tmp.getParentFile();

			if (!parent.exists()) {
				parent.mkdirs();
			}

			byte[] buff = new byte[4096];
			int bytes = 0;
			output = new RandomAccessFile(tmp, StringTable.get(563));

			/*
			 * If the task is blocked, the stream content will be written to the
			 * end of the temporary file
			 */
			if (type == TYPE_BLOCKED) {
				// For a blocked task the response header must match the table value. Otherwise the
				// task becomes unblocked and FAILED, and the thrown exception reaches the catch,
				// whose second onError does nothing because the state is unchanged.
				String contentRange = request.getResponseHeaders().get(StringTable.get(835));
				if (StringTable.get(564).equalsIgnoreCase(contentRange)) {
					contentRange = request.getResponseHeaders().get(StringTable.get(566));

					if (contentRange != null) {
						// The first six characters are skipped and the first split piece is read
						// as the start offset. It must equal the temporary file's length so that
						// bytes are appended exactly at its end.
						contentRange = contentRange.substring(6);
						String[] temp = contentRange.split(StringTable.get(82));
						int begin = Integer.valueOf(temp[0]).intValue();

						if (begin != output.length()) {
							throw new RuntimeException(StringTable.get(58));
						}

						output.seek(output.length());
					}
				} else {
					type = TYPE_UNBLOCKED;
					onError(null);
					throw new RuntimeException(StringTable.get(59));
				}
			}

			/*
			 * If the task is stopped, the loop is finished
			 */
			while (state == STATE_RUNNING) {
				bytes = inputStream.read(buff);

				if (bytes == -1) {
					break;
				}

				output.write(buff, 0, bytes);
				downloaded += bytes;

				if (listener != null) {
					listener.onProgress(this, bytes);
				}
			}

			// Only reaching the end of the stream moves the temporary file into place and marks the
			// task completed; a stopped task keeps its partial temporary file.
			if (bytes == -1) {
				tmp.renameTo(file);
				setState(STATE_COMPLETED);
			}
		} catch (Exception e) {
			e.printStackTrace();
			onError(e);
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}

			if (output != null) {
				try {
					output.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}

			// The request is closed on every path, so another attempt needs restart() to build a
			// new connection.
			if (request != null) {
				request.close();
			}
		}
	}

	/**
	 * The exception is ignored; only the state change matters.
	 */
	private void onError(Exception e) {
		setState(STATE_FAILED);
	}

	/**
	 * Makes this task the request's listener and sets its headers. For a blocked task downloaded
	 * starts at the temporary file's length; with a 1000-byte temporary file, progress counts from
	 * 1000.
	 */
	private void register() {
		request.setListener(this);

		if (type == TYPE_BLOCKED) {
			long length = getFileLength();
			downloaded = length;
			String fileRange = StringTable.get(79) + length + StringTable.get(560);
			request.getHeaders().put(StringTable.get(561), fileRange);
		} else {
			downloaded = 0;
			request.getHeaders().put(StringTable.get(562), StringTable.get(80));
		}

		manager = DownloadManager.getInstance();
	}

	/**
	 * Uses a new connection because saveStream closed the old one. The state is INITIALIZED before
	 * resumeTask, so onResponse accepts the reply; resumeTask does nothing unless the task is in
	 * the manager's list.
	 */
	private void restart() {
		request = new HttpConnection(DownloadManager.getInstance().context, new RequestUrl(url));
		
		clearHeaders();
		register();
		setState(STATE_INITIALIZED);
		manager.resumeTask(this);
	}

	private void clearHeaders() {
		if (request != null) {
			request.getHeaders().put(StringTable.get(577), StringTable.get(112));
			request.getHeaders().put(StringTable.get(578), StringTable.get(838));
			request.getHeaders().put(StringTable.get(580), StringTable.get(839));

			if (type == TYPE_BLOCKED) {
				long length = getFileLength();
				downloaded = length;
				String fileRange = StringTable.get(79) + length + StringTable.get(582);
				request.getHeaders().put(StringTable.get(583), fileRange);
			} else {
				request.getHeaders().put(StringTable.get(584), StringTable.get(80));
				downloaded = 0;
			}

			request.getHeaders().put(StringTable.get(585), StringTable.get(113));
			request.getHeaders().put(StringTable.get(586), StringTable.get(840));
		}
	}

	public String getExtra() {
		return extra;
	}

	/**
	 * Setting the same state does nothing, so listeners hear only real changes. When cancel runs
	 * here, its own setState(STATE_INITIAL) saves and reports INITIAL first, and this call then
	 * reports the current state, which is already INITIAL.
	 */
	public void setState(int newState) {
		if (newState != state) {
			state = newState;

			if ((state == STATE_COMPLETED && manager.isPaused())
					|| (state == STATE_FAILED && manager.isStopped())) {
				cancel();
			} else {
				manager.updateTask(this);
			}

			if (listener != null) {
				listener.onStateChanged(this, state);
			}
		}
	}

	public void setTag(Object o) {
		tag = o;
	}

	public void setLabel(String newLabel) {
		label = newLabel;
	}

	public void setListener(DownloadListener l) {
		listener = l;
	}

	/**
	 * Handles responses only while INITIALIZED or RUNNING. The HttpConnection error, timeout and
	 * closed codes arrive through the same status argument.
	 */
	@Override
	public void onResponse(HttpRequest event, int status) {
		switch (state) {
		case STATE_RUNNING:
		case STATE_INITIALIZED:
			switch (status) {
			case 200:
				setState(STATE_RUNNING);

				InputStream inputStream = event.getInputStream();

				input = new BufferedInputStream(inputStream, 4096);
				// Reset to -1 so getTotalLength parses this response instead of reusing a stored
				// value.
				totalLength = -1;
				totalLength = getTotalLength();
				// Streaming runs on the thread that delivered the response and returns only when
				// the loop ends.
				saveStream(input);
				break;
			case HttpConnection.STATE_ERROR:
			case HttpConnection.STATE_TIMEOUT:
				onError(event.getException());
				break;
			case HttpConnection.STATE_CLOSED:
				break;
			default:
				event.close();
				onError(null);
				break;
			}
		default:
			break;
		}
	}

	public HttpRequest getRequest() {
		return request;
	}

	public File getFile() {
		return file;
	}

	public long getCreatedTime() {
		return createdTime;
	}

	/**
	 * An existing target file completes the task without downloading. Otherwise only an INITIAL
	 * task does anything.
	 */
	public void resume() {
		if (fileExists()) {
			setState(STATE_COMPLETED);
		} else {
			switch (state) {
			case STATE_INITIAL:
				// The match is by URL and file, so another object for the same download counts as
				// found.
				DownloadTask t = manager.findTask(this);

				if (t == null) {
					downloaded = 0;
					setState(STATE_INITIALIZED);
					manager.addTask(this);
				} else {
					if ((!manager.isQueued(this) || t.state == STATE_COMPLETED || t.state == STATE_FAILED)
							&& file != null) {
						// The finished or failed task is replaced, so addTask stores and starts this one.
						manager.removeTask(t);
						setState(STATE_INITIALIZED);
						manager.addTask(this);
					}
				}
				break;
			}
		}
	}

	@Override
	public boolean equals(Object o) {
		// A null URL or file makes a task unequal to everything, itself included.
		if (o instanceof DownloadTask) {
			DownloadTask t = (DownloadTask) o;
			String s = getUrl();

			return s != null && file != null && s.equals(t.getUrl())
					&& file.equals(t.getFile());
		}

		return false;
	}

	/**
	 * Only PAUSED or FAILED tasks restart; other states are left as they are.
	 */
	public void retry() {
		if (fileExists()) {
			setState(STATE_COMPLETED);
		} else {
			switch (state) {
			case STATE_PAUSED:
			case STATE_FAILED:
				restart();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Resets to INITIAL, then removes the task from the list and database and closes its request.
	 */
	public void cancel() {
		setState(STATE_INITIAL);
		manager.removeTaskIfPresent(this);
	}

	public int getState() {
		return state;
	}

	/**
	 * Parsed once from a 200 response: the text after the last separator is trimmed and read as a
	 * long. It stays -1 if the header is absent.
	 */
	public long getTotalLength() {
		// With no request, the stored value is returned as it is.
		if (request == null) {
			return totalLength;
		}

		if (totalLength == -1) {
			if (request.getResponseCode() == 200) {
				Map<String, String> m = request.getResponseHeaders();

				if (m != null) {
					String s = m.get(StringTable.get(570));
					if (s != null) {
						int index = s.lastIndexOf(StringTable.get(571));
						String value = s.substring(index + 1).trim();
						// A non-numeric value throws NumberFormatException; onResponse calls this
						// outside saveStream's try.
						totalLength = Long.valueOf(value).longValue();
					}
				}
			}
		}

		return totalLength;
	}

	public long getDownloaded() {
		return downloaded;
	}

	/**
	 * Needs a request; the value is cached after the first 200 response that provides it.
	 */
	public String getContentType() {
		if (contentType == null && request.getResponseCode() == 200) {
			Map<String, String> m = request.getResponseHeaders();

			if (m != null) {
				contentType = m.get(StringTable.get(572));
			}
		}

		return contentType;
	}

	public String getLabel() {
		return label;
	}

	public int getType() {
		return type;
	}

	public String getUrl() {
		return url;
	}

	public Object getTag() {
		return tag;
	}

	public long getFileLength() {
		// Same temporary path as saveStream. A missing file or a directory gives 0.
		File tmp = new File(file.getAbsoluteFile() + StringTable.get(81));

		return tmp.exists() && tmp.isFile() ? tmp.length() : 0;
	}

	/**
	 * A task with no file reports false.
	 */
	public boolean fileExists() {
		return file != null ? file.exists() : false;
	}

	@Override
	public String toString() {
		return StringTable.get(574) + getUrl() + StringTable.get(836) + file
				+ StringTable.get(836) + state + StringTable.get(836) + downloaded
				+ StringTable.get(836) + totalLength + StringTable.get(851);
	}
}
