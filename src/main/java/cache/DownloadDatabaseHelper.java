/*
 * Creates and versions the SQLite database behind TaskDatabase, with one table whose column names
 * come from TaskDatabase's static fields. onCreate joins table-string pieces with those names into
 * one create statement. onUpgrade drops the table and runs onCreate again, so every stored task is
 * lost when the version changes.
 */
package cache;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import sv.npy.xni.rbmi.util.StringTable;

class DownloadDatabaseHelper extends SQLiteOpenHelper {
	DownloadDatabaseHelper(Context c) {
		// Schema version 5: a database stored with an older version goes through onUpgrade on
		// first open.
		super(c, StringTable.get(15), null, 5);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The time is written into the SQL text itself, so it is fixed when the table is built
		// rather than taken per row.
		long epochTime = System.currentTimeMillis();
		db.execSQL(StringTable.get(542) + StringTable.get(103) + StringTable.get(833)
				+ TaskDatabase.columnId + StringTable.get(544) + TaskDatabase.columnUrl
				+ StringTable.get(545) + TaskDatabase.columnPath + StringTable.get(546)
				+ TaskDatabase.columnDownloaded + StringTable.get(547)
				+ TaskDatabase.columnTotalLength + StringTable.get(548)
				+ TaskDatabase.columnStatus + StringTable.get(549)
				+ TaskDatabase.columnContentType + StringTable.get(550)
				+ TaskDatabase.columnLabel + StringTable.get(551)
				+ TaskDatabase.columnFlags + StringTable.get(552)
				+ TaskDatabase.columnExtra + StringTable.get(553)
				+ TaskDatabase.columnCreatedTime + StringTable.get(554) + epochTime
				+ StringTable.get(555));
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		/* drop the task table and create it again */
		db.execSQL(StringTable.get(559) + StringTable.get(103));
		// The rebuilt table gets a new creation time in its statement.
		onCreate(db);
	}
}
