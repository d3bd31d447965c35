/*
 * Checks the Songs tab of HomeActivity and the PopupActivity player against real tagged MP3 files
 * written into MP3Download on external storage. Each test writes its songs with song(), then
 * registers the media store so that it scans them, launches the app and opens the tab. The tab
 * lists songs longest first, after one leading row, so with songs 1 to n seconds long, row 1 is
 * Song n and row n is Song 1. A tap on a row opens an action dialog. The tests then check the
 * files, the media store rows, the static Frag_Listado lists and the player screen.
 */
package com.dorberix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.appsreso.tubemp3.music4shared.R;
import com.dorberix.db.DatabaseHandler;
import com.dorberix.db.Playlist;
import com.dorberix.host.MediaStoreStandIn;
import com.dorberix.host.MusicServices;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.images.Artwork;
import org.jaudiotagger.tag.images.ArtworkFactory;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

public class SongsTest extends AppTest {
	/**
	 * The folder that the tests write songs into and that the media store scans when it is
	 * registered.
	 */
	private final File folder = new File(Environment.getExternalStorageDirectory(), "MP3Download");

	/** A tagged song of the given length in MP3Download, with embedded art when asked. */
	static File song(File folder, String title, int seconds, boolean art) throws Exception {
		// mkdirs creates the folder on first use; later calls leave it as it is.
		folder.mkdirs();
		File file = new File(folder, title + ".mp3");
		// Writes the audio first, because jaudiotagger reads the file back before any tag can be
		// attached.
		Files.write(file.toPath(), MusicServices.silence(seconds));
		AudioFile audio = AudioFileIO.read(file);
		// Takes the existing tag or creates the default kind for the file, so the fields below
		// have a tag to land on.
		Tag tag = audio.getTagOrCreateAndSetDefault();
		tag.setField(FieldKey.TITLE, title);
		tag.setField(FieldKey.ARTIST, "Artist of " + title);
		tag.setField(FieldKey.ALBUM, "Album of " + title);
		if (art) {
			// The art is an 8 by 8 ARGB bitmap saved as PNG bytes, so the tag holds image data
			// that can be decoded.
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
			Artwork artwork = ArtworkFactory.getNew();
			artwork.setBinaryData(png.toByteArray());
			artwork.setMimeType("image/png");
			artwork.setPictureType(3);
			tag.setField(artwork);
		}
		// Nothing reaches the file until commit writes the tag.
		audio.commit();
		return file;
	}

	/** Opens the Songs tab over songs "Song 1" to "Song n", n seconds long each. */
	private ListView songsTab(HomeActivity activity) {
		// Clicking lblSongs opens the tab, and settling lets its load finish before the list is
		// read.
		activity.findViewById(R.id.lblSongs).performClick();
		background.settle();
		return listIn(activity.getWindow().getDecorView(), R.id.lvlist);
	}

	private HomeActivity withSongs(int count) throws Exception {
		// Song i is i seconds long, and only the last song carries art. For example, withSongs(3)
		// gives Song 1 (1 s), Song 2 (2 s) and Song 3 (3 s, with art).
		for (int i = 1; i <= count; i++) {
			song(folder, "Song " + i, i, i == count);
		}
		// The store is registered only after the files exist, because it scans MP3Download at
		// registration.
		store = MediaStoreStandIn.register();
		return launch();
	}

	private static String text(android.view.View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/**
	 * Returns the resource id that the row's cover bitmap was made from. Rows without art show
	 * R.drawable.yrhrjthfevwer, so any other value means embedded art was used.
	 */
	private static int coverOf(ListView list, int row) {
		ImageView cover = (ImageView) list.getAdapter().getView(row, null, list).findViewById(R.id.image);
		return shadowOf(((BitmapDrawable) cover.getDrawable()).getBitmap()).getCreatedFromResId();
	}

	private PopupActivity startedPlayer() {
		// Builds PopupActivity from the intent the app started last, as the system would after
		// Play.
		return Robolectric.buildActivity(PopupActivity.class,
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
	}

	/** Taps a song row and picks one of Play, Delete, Rename, Add to playlist. */
	private void act(ListView list, int row, int action) {
		tapRow(list, row);
		// The tap opens a dialog whose R.id.list holds the actions. The action index is passed as
		// both the position and the id.
		ListView actions = (ListView) latestDialog().findViewById(R.id.list);
		actions.performItemClick(null, action, action);
		background.settle();
	}

	@Test
	public void songsTabListsLongestFirstTenAtATime() throws Exception {
		ListView list = songsTab(withSongs(12));
		// There are twelve songs but only ten rows after the leading row, because the tab loads
		// ten at a time.
		assertEquals(1 + 10, list.getCount());

		android.view.View first = list.getAdapter().getView(1, null, list);
		assertEquals("Song 12", text(first, R.id.tv_name));
		assertEquals("0:11", text(first, R.id.tv_size));
		assertEquals("Artist of Song 12", text(first, R.id.tv_artist));
		// Song 12 was written with art, so its cover is not the default, while Song 11 falls back
		// to the default.
		assertNotEquals(R.drawable.yrhrjthfevwer, coverOf(list, 1));
		assertEquals("Song 11", text(list.getAdapter().getView(2, null, list), R.id.tv_name));
		assertEquals(R.drawable.yrhrjthfevwer, coverOf(list, 2));

		// The latch from holdBackground is counted down only after the last row is selected and
		// the main looper has run, so the next page is asked for before the background work is let
		// go.
		CountDownLatch busy = holdBackground();
		list.setSelection(list.getCount() - 1);
		shadowOf(Looper.getMainLooper()).idle();
		busy.countDown();
		// Waits up to 500 × 10 ms = 5 s for the static Frag_Listado.arr_id to reach 12 ids, which
		// means the next page has been read in the background.
		for (int i = 0; i < 500 && Frag_Listado.arr_id.size() < 12; i++) {
			Thread.sleep(10);
		}
		layOut(list);
		// The ids are in, but the adapter still counts 11 after a layout, so the rows change only
		// once settle runs the main-thread part.
		assertEquals(1 + 10, list.getCount());
		background.settle();
		assertEquals(1 + 12, list.getCount());
		// Row 12 is Song 1, the shortest song, which comes last in longest-first order.
		assertEquals("Song 1", text(list.getAdapter().getView(12, null, list), R.id.tv_name));
	}

	@Test
	public void aSongWhoseFileCannotBeReadKeepsTheCoversInStep() throws Exception {
		song(folder, "Song 1", 1, true);
		song(folder, "Song 2", 2, false);
		song(folder, "Song 3", 3, false);
		// The store scans all three files before Song 2's file is deleted, so Song 2's row stays
		// while its file cannot be read.
		store = MediaStoreStandIn.register();
		new File(folder, "Song 2.mp3").delete();
		ListView list = songsTab(launch());

		// The order is Song 3, Song 2, Song 1. Song 2 falls back to the default cover, and Song 1
		// at row 3 keeps its own art instead of shifting onto another row.
		assertEquals("Song 2", text(list.getAdapter().getView(2, null, list), R.id.tv_name));
		assertEquals(R.drawable.yrhrjthfevwer, coverOf(list, 2));
		assertNotEquals(R.drawable.yrhrjthfevwer, coverOf(list, 3));
	}

	@Test
	public void leavingTheTabWhileItLoadsIsHarmless() throws Exception {
		HomeActivity activity = withSongs(2);
		// Both titles must still be in Frag_Listado.arr_title after the tab is left while it
		// loads.
		leaveTabWhileItLoads(activity, R.id.lblSongs);
		assertEquals(2, Frag_Listado.arr_title.size());
	}

	@Test
	public void playOpensThePlayerOnTheSong() throws Exception {
		ListView list = songsTab(withSongs(3));
		// With three songs, row 2 is Song 2. The player gets its path and pos 1, which is its
		// index counted from 0 without the leading row.
		act(list, 2, 0);
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(PopupActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(new File(folder, "Song 2.mp3").getPath(), started.getStringExtra("url"));
		assertEquals(1, started.getIntExtra("pos", -1));
	}

	@Test
	public void deleteRemovesTheSongAndKeepsTheRowsInStep() throws Exception {
		ListView list = songsTab(withSongs(3));
		// Row 1 is Song 3, the longest. Deleting it must remove the file and its media store row,
		// which leaves two rows.
		act(list, 1, 1);

		assertFalse(new File(folder, "Song 3.mp3").exists());
		try (Cursor left = RuntimeEnvironment.getApplication().getContentResolver()
				.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
			assertEquals(2, left.getCount());
		}
		assertEquals("Song 2", text(list.getAdapter().getView(1, null, list), R.id.tv_name));
		// Playing row 1 afterwards must open Song 2's path, which shows the paths shifted along
		// with the titles.
		act(list, 1, 0);
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(new File(folder, "Song 2.mp3").getPath(), started.getStringExtra("url"));
	}

	@Test
	public void renameRenamesTheFileAndItsRow() throws Exception {
		ListView list = songsTab(withSongs(2));
		// With two songs, row 1 is Song 2. The rename dialog's view is an EditText prefilled with
		// the file name.
		act(list, 1, 2);
		EditText name = (EditText) shadowOf(latestDialog()).getView();
		assertEquals("Song 2.mp3", name.getText().toString());
		name.setText("Renamed.mp3");
		latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		background.settle();

		File renamed = new File(folder, "Renamed.mp3");
		assertTrue(renamed.exists());
		assertFalse(new File(folder, "Song 2.mp3").exists());
		try (Cursor row = RuntimeEnvironment.getApplication().getContentResolver().query(
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[] { "title" }, "_data = ?",
				new String[] { renamed.getPath() }, null)) {
			assertTrue(row.moveToFirst());
			// The store row found by the new path carries the new name as its title.
			assertEquals("Renamed.mp3", row.getString(0));
		}
		assertEquals("Renamed.mp3", text(list.getAdapter().getView(1, null, list), R.id.tv_name));
		// Index 0 of arr_path holds row 1's path, counted without the leading row.
		assertEquals(renamed.getPath(), Frag_Listado.arr_path.get(0));
	}

	@Test
	public void addToPlaylistOnceEvenAfterTheTabReopens() throws Exception {
		HomeActivity activity = withSongs(2);
		// Opens the tab, leaves it for the search tab and opens it again, so the adds below run on
		// a reopened tab.
		songsTab(activity);
		activity.findViewById(R.id.lblSearch).performClick();
		background.settle();
		ListView list = songsTab(activity);

		// With two songs, row 2 is Song 1. Action 3 adds it to playlist 0 with its title, album
		// and artist.
		act(list, 2, 3);
		assertEquals("Added to the Playlist ", ShadowToast.getTextOfLatestToast());
		List<Playlist> playlist = new DatabaseHandler(activity).getAllplaylist(0);
		assertEquals(1, playlist.size());
		assertEquals("Song 1", playlist.get(0).gettitle());
		assertEquals("Album of Song 1", playlist.get(0).getalbum());
		assertEquals("Artist of Song 1", playlist.get(0).getartist());

		// Adding the same song again must be refused with its own toast, leaving one entry.
		act(list, 2, 3);
		assertEquals("Already Added to the Playlist ", ShadowToast.getTextOfLatestToast());
		assertEquals(1, new DatabaseHandler(activity).getAllplaylist(0).size());
	}

	@Test
	public void playerStepsWrapsAndMovesOnWhenATrackEnds() throws Exception {
		ListView list = songsTab(withSongs(3));
		// Row 1 is Song 3, so the player opens on it and shows a cover, because Song 3 was written
		// with art.
		act(list, 1, 0);
		PopupActivity player = startedPlayer();
		TextView name = player.findViewById(R.id.tv_song_name);
		assertEquals("Song 3", name.getText().toString());
		assertNotNull(((ImageView) player.findViewById(R.id.imageCover)).getDrawable());

		MediaPlayer first = ReflectionHelpers.getField(player, "mediaPlayer");
		// Forward moves from Song 3 to Song 2 and releases the old MediaPlayer. The new
		// MediaPlayer must again have the activity as its buffering listener.
		player.findViewById(R.id.forward).performClick();
		assertEquals("Song 2", name.getText().toString());
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
		MediaPlayer next = ReflectionHelpers.getField(player, "mediaPlayer");
		assertSame(player, ReflectionHelpers.getField(next, "mOnBufferingUpdateListener"));
		player.findViewById(R.id.forward).performClick();
		assertEquals("Song 1", name.getText().toString());
		// Forward from Song 1, the last song, wraps to Song 3, and backward from Song 3 wraps to
		// Song 1.
		player.findViewById(R.id.forward).performClick();
		assertEquals("Song 3", name.getText().toString());
		player.findViewById(R.id.backward).performClick();
		assertEquals("Song 1", name.getText().toString());

		MediaPlayer ending = ReflectionHelpers.getField(player, "mediaPlayer");
		// Song 1 lasts 1 s, so two seconds of idling end it: the player moves on to Song 3 and
		// releases the ended MediaPlayer. Song 3 lasts 3 s, so three more seconds reach Song 2.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals("Song 3", name.getText().toString());
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(ending).getState());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals("Song 2", name.getText().toString());
		player.onBackPressed();
	}

	@Test
	public void leavingThePlayerFreesIt() throws Exception {
		ListView list = songsTab(withSongs(1));
		act(list, 1, 0);
		ActivityController<PopupActivity> screen = Robolectric.buildActivity(PopupActivity.class,
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
		MediaPlayer playing = ReflectionHelpers.getField(screen.get(), "mediaPlayer");
		// Recreating the activity must release the MediaPlayer it was playing, which shows as END.
		screen.recreate();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(playing).getState());
		screen.get().onBackPressed();
	}

	@Test
	public void aSongThatCannotBeOpenedIsNotShownAsPlaying() throws Exception {
		ListView list = songsTab(withSongs(2));
		File gone = new File(folder, "Song 2.mp3");
		gone.delete();
		// Song 2's file is gone, and opening its path is made to throw, so the player cannot start
		// it.
		ShadowMediaPlayer.addException(DataSource.toDataSource(gone.getPath()), new FileNotFoundException(gone.getPath()));
		act(list, 1, 0);
		PopupActivity player = startedPlayer();

		android.widget.ImageButton play = (android.widget.ImageButton) player.findViewById(R.id.ButtonTestPlayPause1);
		// The play icon josg_gfay and the toast show the failure instead of a playing state.
		assertEquals(R.drawable.josg_gfay, shadowOf(play.getDrawable()).getCreatedFromResId());
		assertEquals("Cannot play this song", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void repeatAndShuffleSwitchEachOther() throws Exception {
		ListView list = songsTab(withSongs(1));
		act(list, 1, 0);
		PopupActivity player = startedPlayer();
		ImageView repeat = player.findViewById(R.id.repeat);
		ImageView shuffle = player.findViewById(R.id.shuffle);

		// Turning repeat on sets it to once and leaves shuffle off. Turning shuffle on then
		// switches repeat to all.
		repeat.performClick();
		assertEquals(R.drawable.tbrtrjukiopeat_once, shadowOf(repeat.getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.ujnmko_off_btn, shadowOf(shuffle.getDrawable()).getCreatedFromResId());
		shuffle.performClick();
		assertEquals(R.drawable.drfrvtghtat_all, shadowOf(repeat.getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.poiljhnble_on_btn, shadowOf(shuffle.getDrawable()).getCreatedFromResId());

		android.widget.ImageButton play = (android.widget.ImageButton) player.findViewById(R.id.ButtonTestPlayPause1);
		// The song is still playing after these clicks, so the first click pauses it (josg_gfay)
		// and the second plays it again (fjosn_pause).
		play.performClick();
		assertEquals(R.drawable.josg_gfay, shadowOf(play.getDrawable()).getCreatedFromResId());
		play.performClick();
		assertEquals(R.drawable.fjosn_pause, shadowOf(play.getDrawable()).getCreatedFromResId());
	}
}
