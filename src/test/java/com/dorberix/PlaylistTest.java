/*
 * Exercises the Playlists tab and the player it opens, using songs written to MP3Download and rows
 * added directly through DatabaseHandler. The tab shows one extra row ahead of the songs, so row n
 * is song n, and it loads ten songs at a time. Playing a row starts PopupActivity1, whose static
 * MediaPlayer is replaced on each track change; when a song ends, the player moves to the next one
 * and wraps to the first.
 */
package com.dorberix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.appsreso.tubemp3.music4shared.R;
import com.dorberix.db.DatabaseHandler;
import com.dorberix.db.Playlist;
import com.dorberix.host.MediaStoreStandIn;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

public class PlaylistTest extends AppTest {
	private final File folder = new File(Environment.getExternalStorageDirectory(), "MP3Download");

	/** Songs "Song 1" to "Song n", n seconds long each, added to the playlist in that order. */
	private ListView playlistTab(int count) throws Exception {
		DatabaseHandler db = new DatabaseHandler(RuntimeEnvironment.getApplication());
		for (int i = 1; i <= count; i++) {
			File song = SongsTest.song(folder, "Song " + i, i, false);
			db.addplaylist(new Playlist(String.valueOf(i), song.getPath(), "Artist " + i, "Song " + i, "0:0" + i, "Album " + i));
		}
		store = MediaStoreStandIn.register();
		HomeActivity activity = launch();
		activity.findViewById(R.id.lblPlaylists).performClick();
		background.settle();
		return listIn(activity.getWindow().getDecorView(), R.id.lvlist);
	}

	private static String text(ListView list, int row, int id) {
		return ((TextView) list.getAdapter().getView(row, null, list).findViewById(id)).getText().toString();
	}

	/** Taps a playlist row and picks Play (0) or Remove from playlist (1). */
	private void act(ListView list, int row, int action) {
		tapRow(list, row);
		((ListView) latestDialog().findViewById(R.id.list)).performItemClick(null, action, action);
		background.settle();
	}

	private PopupActivity1 play(ListView list, int row) {
		act(list, row, 0);
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// The tab only requests PopupActivity1; the test builds it from that intent to bring the
		// player on screen.
		return Robolectric.buildActivity(PopupActivity1.class, started).setup().get();
	}

	@Test
	public void playlistTabListsTenAtATimeAndRemoves() throws Exception {
		ListView list = playlistTab(12);
		// One extra row plus the first page of ten, even though twelve songs are saved.
		assertEquals(1 + 10, list.getCount());
		assertEquals("Song 1", text(list, 1, R.id.tv_name));
		assertEquals("0:01", text(list, 1, R.id.tv_size));
		assertEquals("Album 1", text(list, 1, R.id.tv_artist));
		assertEquals("Artist 1", text(list, 1, R.id.tv_album));

		// With the background held, scrolling to the last row queues the next page's load. Once
		// the background is released, arr_title reaches 12 while the list, even after a fresh
		// layout, still counts 11. Only after settle does the list show all 12 songs.
		CountDownLatch busy = holdBackground();
		list.setSelection(list.getCount() - 1);
		shadowOf(Looper.getMainLooper()).idle();
		busy.countDown();
		for (int i = 0; i < 500 && PlaylistsActivity.arr_title.size() < 12; i++) {
			Thread.sleep(10);
		}
		layOut(list);
		assertEquals(1 + 10, list.getCount());
		background.settle();
		assertEquals(1 + 12, list.getCount());
		assertEquals("Song 12", text(list, 12, R.id.tv_name));

		// Removes row 2 (Song 2), so Song 3 moves up to row 2. The table keeps 11 songs: 10 on the
		// first page and 1 on the second.
		act(list, 2, 1);
		assertEquals(1 + 11, list.getCount());
		assertEquals("Song 3", text(list, 2, R.id.tv_name));
		assertEquals(11, new DatabaseHandler(RuntimeEnvironment.getApplication()).getAllplaylist(0).size()
				+ new DatabaseHandler(RuntimeEnvironment.getApplication()).getAllplaylist(10).size());
		PopupActivity1 player = play(list, 2);
		assertEquals("Song 3", ((TextView) player.findViewById(R.id.tv_song_name)).getText().toString());
		// Index 1 holds Song 3's path because Song 2 was removed from the shared lists as well.
		assertEquals(new File(folder, "Song 3.mp3").getPath(), PlaylistsActivity.arr_path.get(1));
		player.onBackPressed();
	}

	@Test
	public void playerStepsWrapsAndMovesOn() throws Exception {
		ListView list = playlistTab(3);
		play(list, 1);
		// Starting Song 3 must end Song 1's MediaPlayer, not leave it running.
		MediaPlayer earlier = PopupActivity1.player;
		PopupActivity1 player = play(list, 3);
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(earlier).getState());
		TextView name = player.findViewById(R.id.tv_song_name);
		assertEquals("Song 3", name.getText().toString());
		assertEquals(View.GONE, player.findViewById(R.id.play).getVisibility());

		player.findViewById(R.id.pause).performClick();
		assertEquals(View.VISIBLE, player.findViewById(R.id.play).getVisibility());
		assertTrue(!PopupActivity1.player.isPlaying());
		player.findViewById(R.id.play).performClick();
		assertTrue(PopupActivity1.player.isPlaying());

		MediaPlayer skipped = PopupActivity1.player;
		// Forward from the last song wraps to Song 1, and backward from Song 1 wraps to Song 3.
		player.findViewById(R.id.forward).performClick();
		assertEquals("Song 1", name.getText().toString());
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(skipped).getState());
		player.findViewById(R.id.backward).performClick();
		assertEquals("Song 3", name.getText().toString());
		player.findViewById(R.id.backward).performClick();
		assertEquals("Song 2", name.getText().toString());

		// Song 2 lasts 2 s, so after 1.2 s tv_length reads 0:01 and tv_time reads 0:02. One more
		// second ends it and Song 3 follows; Song 3's 3 s later, the player wraps to Song 1.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
		assertEquals("0:01", ((TextView) player.findViewById(R.id.tv_length)).getText().toString());
		assertEquals("0:02", ((TextView) player.findViewById(R.id.tv_time)).getText().toString());
		MediaPlayer ending = PopupActivity1.player;
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals("Song 3", name.getText().toString());
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(ending).getState());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals("Song 1", name.getText().toString());
		player.onBackPressed();
	}

	@Test
	public void notificationReopensThePlayerOnThePlayingTrack() throws Exception {
		ListView list = playlistTab(3);
		PopupActivity1 player = play(list, 1);
		// Song 1 lasts 1 s, so after 1.2 s the player has moved on to Song 2.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
		MediaPlayer playing = PopupActivity1.player;

		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// The player posts its notification under id 0.
		Notification shown = shadowOf(nm).getNotification(0);
		Intent reopen = shadowOf(shown.contentIntent).getSavedIntent();
		assertEquals(PopupActivity1.class.getName(), reopen.getComponent().getClassName());
		AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
		// Playing leaves the ringer mode at normal.
		assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());

		// Reopening from the notification shows the current track and keeps the same playing
		// MediaPlayer instead of starting another.
		PopupActivity1 again = Robolectric.buildActivity(PopupActivity1.class, reopen).setup().get();
		assertEquals("Song 2", ((TextView) again.findViewById(R.id.tv_song_name)).getText().toString());
		assertSame(playing, PopupActivity1.player);
		assertTrue(playing.isPlaying());
		again.onBackPressed();
	}

	@Test
	public void leavingTheTabWhileItLoadsIsHarmless() throws Exception {
		SongsTest.song(folder, "Song 1", 1, false);
		new DatabaseHandler(RuntimeEnvironment.getApplication()).addplaylist(new Playlist("1",
				new File(folder, "Song 1.mp3").getPath(), "Artist 1", "Song 1", "0:01", "Album 1"));
		HomeActivity activity = launch();
		// The tab's load runs only after Search has replaced the tab, and it still fills
		// arr_bitmap with the one song's entry without failing.
		leaveTabWhileItLoads(activity, R.id.lblPlaylists);
		assertEquals(1, PlaylistsActivity.arr_bitmap.size());
	}
}
