/*
 * Keeps one process-wide manager that owns the in-memory task list, the HttpEngine that runs
 * requests, and the TaskDatabase rows mirroring that list. Construction reloads stored rows and
 * drops completed ones, ones with a blank URL, ones older than 30 days and duplicates, then marks
 * interrupted ones failed. DownloadTask calls back into it: addTask stores and starts a request,
 * resumeTask reruns a reset request, updateTask saves state, and the remove methods delete the row
 * and close the request. getInstance(Context) must run before any DownloadTask is built, because
 * tasks fetch the manager with getInstance().
 */
package cache;

import android.content.Context;

import java.util.LinkedList;
import java.util.List;

import sv.npy.xni.rbmi.http.HttpEngine;

/**
 * Keeps the queue of download tasks and their stored state.
 */
public class DownloadManager {

	/**
	 * Assigned at the top of the constructor so that tasks built while loading already get this
	 * manager from getInstance().
	 */
	private static DownloadManager instance;
	/**
	 * Holds DownloadTask objects and is also the lock the mutating methods synchronize on.
	 */
	private LinkedList tasks;
	private HttpEngine engine;
	/**
	 * Read by DownloadTask.setState: when set, a completed (paused) or failed (stopped) task is
	 * cancelled instead of saved.
	 */
	private boolean paused;
	private boolean stopped;
	private TaskDatabase database;
	/**
	 * Application context, read by DownloadTask whenever it builds a new HttpConnection.
	 */
	Context context;

	private DownloadManager(Context c) {
		instance = this;
		context = c;
		engine = new HttpEngine();
		tasks = new LinkedList();

		database = new TaskDatabase(c);
		List list = database.loadTasks();

		for (int i = 0; i < list.size(); i++) {
			TaskInfo info = (TaskInfo) list.get(i);
			DownloadTask t = new DownloadTask(c, info);
			int state = t.getState();

			// A null URL is not removed here; only a URL that is empty after trimming is.
			if (state == DownloadTask.STATE_COMPLETED
					|| (t.getUrl() != null && "".equals(t.getUrl().trim()))) {
				removeTask(t);
			} else {
				// 30 days is 2,592,000,000 ms, above the int maximum of 2,147,483,647, so the L
				// suffix keeps the product in long arithmetic.
				if (System.currentTimeMillis() - t.getCreatedTime() > 30
						* 24 * 60 * 60 * 1000L) {
					removeTask(t);
					continue;
				}

				// States left mid-download by an earlier run become FAILED so retry() can restart
				// them. The stored row is not rewritten, because updateTask only saves tasks
				// already in the list.
				switch (state) {
				case DownloadTask.STATE_INITIAL:
				case DownloadTask.STATE_INITIALIZED:
				case DownloadTask.STATE_PAUSED:
				case DownloadTask.STATE_RUNNING:
					t.setState(DownloadTask.STATE_FAILED);
					break;
				default:
					break;
				}

				// Duplicates are judged by DownloadTask.equals, that is the same URL and the same
				// file.
				if (!isQueued(t)) {
					tasks.add(t);
				} else {
					removeTask(t);
				}
			}
		}
	}

	/**
	 * Returns null until getInstance(Context) has run once.
	 */
	public static DownloadManager getInstance() {
		return instance;
	}

	/**
	 * Synchronized so only one manager is built; on later calls c is ignored.
	 */
	public static synchronized DownloadManager getInstance(Context c) {
		if (instance == null) {
			c = c.getApplicationContext(); // keep the application context
			instance = new DownloadManager(c);
		}

		return instance;
	}

	/**
	 * Converts a task into a database row. Lengths are narrowed to int, so counts above
	 * 2,147,483,647 bytes wrap. A null file is stored as an empty path.
	 */
	private TaskInfo toTaskInfo(DownloadTask d) {
		TaskInfo info = new TaskInfo();
		info.url = d.getUrl();
		info.filePath = d.getFile() == null ? "" : d.getFile().toString();
		info.status = d.getState();
		info.totalLength = (int) d.getTotalLength();
		info.downloaded = (int) d.getDownloaded();
		info.contentType = d.getContentType();
		info.label = d.getLabel();
		info.flags = d.getType();
		info.extra = d.getExtra();
		info.createdTime = d.getCreatedTime();

		return info;
	}

	public boolean isQueued(DownloadTask d) {
		return tasks.contains(d);
	}

	/**
	 * Returns the queued object equal to d, which can be a different instance with its own state.
	 */
	public DownloadTask findTask(DownloadTask d) {
		synchronized (tasks) {
			for (int i = 0; i < tasks.size(); i++) {
				DownloadTask t = (DownloadTask) tasks.get(i);

				if (t.equals(d)) {
					return t;
				}
			}

			return null;
		}
	}

	public boolean isPaused() {
		return paused;
	}

	/**
	 * Package-private; resume() calls it. An equal task already in the list is not added again;
	 * instead d itself gets retry().
	 */
	void addTask(DownloadTask d) {
		synchronized (tasks) {
			if (!tasks.contains(d)) {
				tasks.add(d);
				database.insertTask(toTaskInfo(d));
				engine.execute(d.getRequest());
			} else {
				d.retry();
			}
		}
	}

	public boolean isStopped() {
		return stopped;
	}

	public List getTasks() {
		return tasks;
	}

	/**
	 * Touches the row and the request only when the list actually held d.
	 */
	public void removeTaskIfPresent(DownloadTask d) {
		synchronized (tasks) {
			if (tasks.remove(d)) {
				database.deleteTask(toTaskInfo(d));
				d.getRequest().close();
			}
		}
	}

	/**
	 * Always deletes the row and closes the request, even for a task not in the list; the
	 * constructor relies on this for tasks it never queued.
	 */
	public void removeTask(DownloadTask d) {
		synchronized (tasks) {
			tasks.remove(d);
			database.deleteTask(toTaskInfo(d));
			d.getRequest().close();
		}
	}

	/**
	 * The reset lets an already used request run again; tasks not in the list are ignored.
	 */
	void resumeTask(DownloadTask d) {
		synchronized (tasks) {
			if (tasks.contains(d)) {
				d.getRequest().reset();
				engine.execute(d.getRequest());
			}
		}
	}

	/**
	 * State changes made before addTask stay in memory only.
	 */
	public void updateTask(DownloadTask d) {
		synchronized (tasks) {
			if (tasks.contains(d)) {
				database.updateTask(toTaskInfo(d));
			}
		}
	}
}
