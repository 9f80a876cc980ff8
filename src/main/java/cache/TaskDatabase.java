/*
 * Stores TaskInfo rows in one SQLite table through DownloadDatabaseHelper. The static column names
 * are shared with the helper's create statement. Each method opens the database, runs one query,
 * insert, update or delete, and closes it again. Update and delete select rows with the task's URL
 * and file path as their two selection arguments.
 */
package cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import sv.npy.xni.rbmi.util.StringTable;

/**
 * SQLite storage for download tasks.
 */
class TaskDatabase {
	/**
	 * Read once when the class loads. Renaming a column needs a higher helper version, since
	 * onUpgrade is the only path that rebuilds the table.
	 */
	static String columnId = StringTable.get(16);
	static String columnUrl = StringTable.get(17);
	static String columnPath = StringTable.get(18);
	static String columnDownloaded = StringTable.get(19);
	static String columnTotalLength = StringTable.get(20);
	static String columnStatus = StringTable.get(21);
	static String columnLabel = StringTable.get(22);
	static String columnContentType = StringTable.get(23);
	static String columnFlags = StringTable.get(24);
	static String columnExtra = StringTable.get(25);
	static String columnCreatedTime = StringTable.get(26);
	private DownloadDatabaseHelper dbHelper;

	public TaskDatabase(Context c) {
		dbHelper = new DownloadDatabaseHelper(c);
	}

	/**
	 * Returns every row in no set order; an empty table gives an empty list.
	 */
	public synchronized List loadTasks() {
		List list = new ArrayList();
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// Same table name as the helper's create statement.
		Cursor cursor = db.query(StringTable.get(103), null, null, null, null, null, null);

		while (cursor.moveToNext()) {
			TaskInfo info = new TaskInfo();
			info.url = cursor.getString(cursor.getColumnIndex(columnUrl));
			info.filePath = cursor.getString(cursor.getColumnIndex(columnPath));
			info.downloaded = cursor.getInt(cursor
					.getColumnIndex(columnDownloaded));
			info.totalLength = cursor.getInt(cursor
					.getColumnIndex(columnTotalLength));
			info.status = cursor.getInt(cursor.getColumnIndex(columnStatus));
			info.contentType = cursor.getString(cursor
					.getColumnIndex(columnContentType));
			info.label = cursor.getString(cursor.getColumnIndex(columnLabel));
			info.flags = cursor.getInt(cursor.getColumnIndex(columnFlags));
			info.extra = cursor.getString(cursor.getColumnIndex(columnExtra));
			info.createdTime = cursor.getLong(cursor
					.getColumnIndex(columnCreatedTime));
			list.add(info);
		}

		// Cursor and database are closed before returning, so the list is detached from the
		// database.
		cursor.close();
		db.close();

		return list;
	}

	/**
	 * Each call opens and closes the shared database, so every method is synchronized on this
	 * object.
	 */
	public synchronized void insertTask(TaskInfo d) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		ContentValues c = new ContentValues();
		c.put(columnUrl, d.url);
		c.put(columnPath, d.filePath);
		c.put(columnDownloaded, d.downloaded);
		c.put(columnTotalLength, d.totalLength);
		c.put(columnStatus, d.status);
		c.put(columnContentType, d.contentType);
		c.put(columnLabel, d.label);
		c.put(columnFlags, d.flags);
		c.put(columnExtra, d.extra);
		c.put(columnCreatedTime, d.createdTime);

		// Duplicate rows are kept out only because DownloadManager.addTask checks its list first.
		db.insert(StringTable.get(103), null, c);
		db.close();
	}

	public synchronized void deleteTask(TaskInfo info) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// Uses the same selection and arguments as updateTask, so both act on the same rows.
		db.delete(StringTable.get(103), StringTable.get(111), new String[] { info.url, info.filePath });
		db.close();
	}

	/**
	 * Rewrites every column, URL and path included, from the given snapshot.
	 */
	public synchronized void updateTask(TaskInfo d) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		ContentValues c = new ContentValues();
		c.put(columnUrl, d.url);
		c.put(columnPath, d.filePath);
		c.put(columnDownloaded, d.downloaded);
		c.put(columnTotalLength, d.totalLength);
		c.put(columnStatus, d.status);
		c.put(columnContentType, d.contentType);
		c.put(columnLabel, d.label);
		c.put(columnFlags, d.flags);
		c.put(columnExtra, d.extra);
		c.put(columnCreatedTime, d.createdTime);

		db.update(StringTable.get(103), c, StringTable.get(111), new String[] { d.url, d.filePath });
		db.close();
	}
}
