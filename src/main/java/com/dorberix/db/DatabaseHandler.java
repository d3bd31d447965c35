/*
 * Stores the playlist songs in one SQLite table and reads them back ten at a time, in the order
 * they were added. The column order in the CREATE statement matches the Playlist constructor,
 * which getAllplaylist relies on when it reads columns by position.
 */
package com.dorberix.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/** The playlist, in the order its songs were added. */
public class DatabaseHandler extends SQLiteOpenHelper {
	private static final String TABLE = "playlist";

	public DatabaseHandler(Context context) {
		super(context, "playlist.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// id is UNIQUE, so a song can appear in the table only once.
		db.execSQL("CREATE TABLE " + TABLE + " (id TEXT UNIQUE, path TEXT, artist TEXT,"
				+ " title TEXT, duration TEXT, album TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// A version change drops every saved song.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE);
		onCreate(db);
	}

	public void addplaylist(Playlist playlist) {
		ContentValues values = new ContentValues();
		values.put("id", playlist.getid());
		values.put("path", playlist.getpath());
		values.put("artist", playlist.getartist());
		values.put("title", playlist.gettitle());
		values.put("duration", playlist.getduration());
		values.put("album", playlist.getalbum());
		// insert returns -1 instead of throwing on a duplicate id, so adding a song twice leaves
		// one row and reports nothing.
		getWritableDatabase().insert(TABLE, null, values);
	}

	/** True when the song with this id is in the playlist already. */
	public boolean getid(String id) {
		Cursor c = getReadableDatabase().query(TABLE, new String[] { "id" },
				"id = ?", new String[] { id }, null, null, null);
		try {
			return c.getCount() > 0;
		} finally {
			c.close();
		}
	}

	public void deleteplaylist(String id) {
		getWritableDatabase().delete(TABLE, "id = ?", new String[] { id });
	}

	public void updatename(String id, String title) {
		ContentValues values = new ContentValues();
		values.put("title", title);
		getWritableDatabase().update(TABLE, values, "id = ?", new String[] { id });
	}

	/** The ten songs after the first offset ones. */
	public List<Playlist> getAllplaylist(int offset) {
		// rowid grows with each insert, so this is insertion order. With 12 songs, offset 0
		// returns songs 1 to 10 and offset 10 returns songs 11 and 12.
		Cursor c = getReadableDatabase().rawQuery("SELECT * FROM " + TABLE
				+ " ORDER BY rowid LIMIT 10 OFFSET ?",
				new String[] { String.valueOf(offset) });
		List<Playlist> playlist = new ArrayList<Playlist>();
		try {
			while (c.moveToNext()) {
				playlist.add(new Playlist(c.getString(0), c.getString(1),
						c.getString(2), c.getString(3), c.getString(4),
						c.getString(5)));
			}
		} finally {
			c.close();
		}
		return playlist;
	}
}
