// Stand-in for the device's media store and media scanner, which Robolectric doesn't have: a
// ContentProvider for MediaStore's authority ("media") over an SQLite audio table. Its rows come
// from scanning files as the device's scanner does: title, artist, album and duration from each
// file's tags (jaudiotagger), the path in _data. It scans MP3Download when registered and, before
// each query, the files the app asked MediaScannerConnection to scan. Deleting a row deletes its file.
package com.dorberix.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaScannerConnection;

public class MediaStoreStandIn extends ContentProvider {
    private SQLiteDatabase db;

    /** Registers the stand-in for MediaStore's authority and scans MP3Download. */
    public static MediaStoreStandIn register() {
        MediaStoreStandIn store = Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        File[] files = new File(Environment.getExternalStorageDirectory(), "MP3Download").listFiles();
        if (files != null) {
            for (File file : files) {
                store.scan(file.getPath());
            }
        }
        return store;
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT UNIQUE,"
                + " _display_name TEXT, title TEXT, artist TEXT, album TEXT, duration INTEGER, _size INTEGER)");
        return true;
    }

    /** Adds the file's row, read from its tags, as the device's scanner does. */
    public void scan(String path) {
        File file = new File(path);
        ContentValues values = new ContentValues();
        values.put("_data", file.getPath());
        values.put("_display_name", file.getName());
        values.put("title", file.getName().replaceFirst("\\.[^.]*$", ""));
        values.put("_size", file.length());
        try {
            AudioFile audio = AudioFileIO.read(file);
            int duration = (int) Math.round(audio.getAudioHeader().getPreciseTrackLength() * 1000);
            values.put("duration", duration);
            Device.length(file.getPath(), duration);
            Tag tag = audio.getTag();
            if (tag != null && !tag.getFirst(FieldKey.TITLE).isEmpty()) {
                values.put("title", tag.getFirst(FieldKey.TITLE));
                values.put("artist", tag.getFirst(FieldKey.ARTIST));
                values.put("album", tag.getFirst(FieldKey.ALBUM));
            }
        } catch (Exception e) {
            return; // not audio that can be read: the scanner leaves it out
        }
        db.insertWithOnConflict("audio", null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    /**
     * Query, update and delete ignore the uri and always act on the audio table, whereas the real
     * media store picks its table from the uri.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        for (String path : ShadowMediaScannerConnection.getSavedPaths()) {
            scan(path);
        }
        return db.query("audio", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update("audio", values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        try (Cursor rows = db.query("audio", new String[] { "_data" }, selection, selectionArgs, null, null, null)) {
            while (rows.moveToNext()) {
                new File(rows.getString(0)).delete();
            }
        }
        return db.delete("audio", selection, selectionArgs);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, db.insert("audio", null, values));
    }

    /**
     * Always null here, whereas the real media store reports a MIME type for its media uris.
     */
    @Override
    public String getType(Uri uri) {
        return null;
    }
}
