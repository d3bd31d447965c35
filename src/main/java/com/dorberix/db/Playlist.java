/*
 * Holds one playlist row's six text values in the table's column order;
 * DatabaseHandler.addplaylist writes them and getAllplaylist builds new instances from them.
 */
package com.dorberix.db;

/** A song in the playlist; id is its media store id. */
public class Playlist {
	String id, path, artist, title, duration, album;

	/**
	 * The argument order matches the columns: id, path, artist, title, duration, album.
	 */
	public Playlist(String id, String path, String artist, String title,
			String duration, String album) {
		this.id = id;
		this.path = path;
		this.artist = artist;
		this.title = title;
		this.duration = duration;
		this.album = album;
	}

	public String getid() {
		return id;
	}

	public String getpath() {
		return path;
	}

	public String getartist() {
		return artist;
	}

	public String gettitle() {
		return title;
	}

	public String getduration() {
		return duration;
	}

	public String getalbum() {
		return album;
	}
}
