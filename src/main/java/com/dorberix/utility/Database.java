/*
 * Persists every Download in one SQLite table keyed by a unique NotifyID, the record that the
 * notification code and the downloads screen share. values and read are the two halves of the
 * mapping: each stored field goes out through values and comes back through read. Speed and Retry
 * are not stored, so they come back as 0.
 */
package com.dorberix.utility;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/** The downloads, kept by NotifyID so a stopped one can be resumed or started again. */
public class Database extends SQLiteOpenHelper {
	private static final String TABLE = "downloads";

	public Database(Context context) {
		super(context, "downloads.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// NotifyID is UNIQUE, which makes AddDownload fail for a repeated id instead of adding a
		// second row.
		db.execSQL("CREATE TABLE " + TABLE + " (NotifyID INTEGER UNIQUE, URL TEXT, FileName TEXT,"
				+ " Title TEXT, VideoID TEXT, Quality INTEGER, Downloaded INTEGER, TotalBytes INTEGER,"
				+ " Status INTEGER, TStatus TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + TABLE);
		onCreate(db);
	}

	private ContentValues values(Download download) {
		ContentValues values = new ContentValues();
		values.put("NotifyID", download.NotifyID);
		values.put("URL", download.URL);
		values.put("FileName", download.FileName);
		values.put("Title", download.Title);
		values.put("VideoID", download.VideoID);
		values.put("Quality", download.Quality);
		values.put("Downloaded", download.Downloaded);
		values.put("TotalBytes", download.TotalBytes);
		values.put("Status", download.Status);
		values.put("TStatus", download.TStatus);
		return values;
	}

	private Download read(Cursor c) {
		Download download = new Download();
		// Columns are found by name, so this mapping does not depend on column order.
		download.NotifyID = c.getInt(c.getColumnIndexOrThrow("NotifyID"));
		download.URL = c.getString(c.getColumnIndexOrThrow("URL"));
		download.FileName = c.getString(c.getColumnIndexOrThrow("FileName"));
		download.Title = c.getString(c.getColumnIndexOrThrow("Title"));
		download.VideoID = c.getString(c.getColumnIndexOrThrow("VideoID"));
		download.Quality = c.getInt(c.getColumnIndexOrThrow("Quality"));
		download.Downloaded = c.getInt(c.getColumnIndexOrThrow("Downloaded"));
		download.TotalBytes = c.getInt(c.getColumnIndexOrThrow("TotalBytes"));
		download.Status = c.getInt(c.getColumnIndexOrThrow("Status"));
		download.TStatus = c.getString(c.getColumnIndexOrThrow("TStatus"));
		return download;
	}

	/** False when a download with the same NotifyID is already recorded. */
	public boolean AddDownload(Download download) {
		// SQLiteDatabase.insert reports a conflict by returning -1 instead of throwing an
		// exception.
		return getWritableDatabase().insert(TABLE, null, values(download)) != -1;
	}

	public Download GetDownloadById(int notifyId) {
		Cursor c = getReadableDatabase().query(TABLE, null, "NotifyID = ?",
				new String[] { String.valueOf(notifyId) }, null, null, null);
		try {
			// Returns null when no row has this id; the cursor is closed in finally even if
			// reading it throws.
			return c.moveToFirst() ? read(c) : null;
		} finally {
			c.close();
		}
	}

	/** Every download, the newest first. */
	public Download[] GetDownloads() {
		// rowid DESC puts the most recently added download at index 0.
		Cursor c = getReadableDatabase().query(TABLE, null, null, null, null, null, "rowid DESC");
		try {
			ArrayList<Download> downloads = new ArrayList<Download>();
			while (c.moveToNext()) {
				downloads.add(read(c));
			}
			return downloads.toArray(new Download[downloads.size()]);
		} finally {
			c.close();
		}
	}

	public void UpdateDownload(Download download) {
		// Rewrites every stored column of the row with this NotifyID; if no such row exists,
		// nothing is written and no row is added.
		getWritableDatabase().update(TABLE, values(download), "NotifyID = ?",
				new String[] { String.valueOf(download.NotifyID) });
	}
}
