/*
 * Plain record carrying one task between DownloadTask, DownloadManager and TaskDatabase, with one
 * field per table column.
 */
package cache;

import sv.npy.xni.rbmi.util.StringTable;

/**
 * In-memory class to hold different task properties.
 */
class TaskInfo {
	public String url;
	public String filePath;
	public int status;
	/**
	 * int here, so DownloadManager narrows the task's long counts when filling it.
	 */
	public int downloaded;
	/**
	 * -1 means unknown, the same meaning DownloadTask gives it.
	 */
	public int totalLength = -1;
	public String contentType;
	public String label;
	public int flags;
	public String extra;
	/**
	 * Milliseconds since the epoch; the manager's 30-day expiry compares against it.
	 */
	public long createdTime;

	public TaskInfo() {
	}

	@Override
	public String toString() {
		return StringTable.get(537) + url + StringTable.get(830) + filePath + StringTable.get(830) + status
				+ StringTable.get(830) + downloaded + StringTable.get(830) + totalLength
				+ StringTable.get(849) + contentType + StringTable.get(849) + label + StringTable.get(830)
				+ extra + StringTable.get(830) + createdTime + StringTable.get(853);
	}
}
