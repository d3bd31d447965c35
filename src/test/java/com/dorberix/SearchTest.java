/*
 * Drives HomeActivity's online search and the Player1 stream screen through Robolectric, checking
 * what a user would see. A search is started from the search field's editor action, the search
 * button or a launch extra. Each test then waits on background.settle() so that the fetched rows
 * reach the lvlist adapter before the test reads them. Results start at adapter position 1:
 * position 0 is a row with no item, and it is all the list holds when nothing was fetched. The
 * player tests read the private mediaPlayer field by reflection and compare button icons by the
 * drawable resource each icon was made from.
 */
package com.dorberix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.appsreso.tubemp3.music4shared.R;

import java.io.IOException;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

public class SearchTest extends AppTest {

	/**
	 * Fires IME_ACTION_SEARCH on the field itself, so the search starts from the keyboard's search
	 * key and not from a button. Settling before the list is read is what lets the results be
	 * counted.
	 */
	private ListView search(HomeActivity activity, String words) {
		EditText field = activity.findViewById(R.id.lblSearchText);
		field.setText(words);
		field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		background.settle();
		return listIn(activity.getWindow().getDecorView(), R.id.lvlist);
	}

	/**
	 * Builds a fresh row view for the position, passing no view to reuse, and reads its R.id.title
	 * text. Position 0 has no item, so callers start at 1.
	 */
	private static String title(ListView list, int position) {
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.title)).getText().toString();
	}

	@Test
	public void searchListsMatchingTracksOfBothServices() {
		ListView list = search(launch(), "blue");

		// Three matches for "blue" follow the leading row, in the order checked below. Row 3 must
		// also carry a decoded thumbnail bitmap.
		assertEquals(1 + 3, list.getAdapter().getCount());
		assertEquals("Blue Morning", title(list, 1));
		assertEquals("Blue Harbour Lights", title(list, 2));
		assertEquals("Morning Blue Sky", title(list, 3));
		ImageView thumb = (ImageView) list.getAdapter().getView(3, null, list).findViewById(R.id.thumb_image);
		assertNotNull(((BitmapDrawable) thumb.getDrawable()).getBitmap());
	}

	@Test
	public void launchIntentSearchesItsText() {
		// A "searchtext" extra in the launch intent starts a search without the field being
		// touched.
		Intent launch = new Intent().putExtra("searchtext", "desert");
		HomeActivity activity = Robolectric.buildActivity(HomeActivity.class, launch).setup().get();
		background.settle();

		ListView list = listIn(activity.getWindow().getDecorView(), R.id.lvlist);
		assertEquals(1 + 1, list.getAdapter().getCount());
		assertEquals("Desert Wind", title(list, 1));
	}

	@Test
	public void withoutNetworkNothingIsFetched() {
		HomeActivity activity = launch();
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network info, the connectivity check sees the device as offline.
		shadowOf(cm).setActiveNetworkInfo(null);

		((EditText) activity.findViewById(R.id.lblSearchText)).setText("blue");
		activity.findViewById(R.id.lblsearch).performClick();
		background.settle();

		assertEquals("Please Check Your Internet Connection.", ShadowToast.getTextOfLatestToast());
		// Only the leading row is left, and its item is null, so nothing was fetched.
		assertNull(listIn(activity.getWindow().getDecorView(), R.id.lvlist).getAdapter().getItem(0));
		assertEquals(1, listIn(activity.getWindow().getDecorView(), R.id.lvlist).getAdapter().getCount());
	}

	@Test
	public void filterKeepsOneSourceOn() {
		HomeActivity activity = launch();
		shadowOf(activity).clickMenuItem(R.id.filter);
		background.settle();
		AlertDialog filter = latestDialog();
		// Clicking items 0 and 1 flips both sources. With both off, OK must not close the filter;
		// it must show a new dialog that is open.
		shadowOf(filter).clickOnItem(0);
		shadowOf(filter).clickOnItem(1);
		filter.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		background.settle();

		AlertDialog again = latestDialog();
		assertNotSame(filter, again);
		assertTrue(again.isShowing());
		// Flipping item 1 back on leaves one source, so OK now opens no further dialog.
		shadowOf(again).clickOnItem(1);
		again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		background.settle();
		assertSame(again, latestDialog());

		ListView list = search(activity, "blue");
		// With one source left, "blue" finds only Morning Blue Sky instead of three tracks.
		assertEquals(1 + 1, list.getAdapter().getCount());
		assertEquals("Morning Blue Sky", title(list, 1));
	}

	@Test
	public void aRowPlaysItsSourcesStreamInPlayer1() {
		HomeActivity activity = launch();
		ListView list = search(activity, "blue");

		// Row 3 is Morning Blue Sky. The tap asks first, and only the positive button starts
		// Player1.
		tapRow(list, 3);
		AlertDialog dialog = latestDialog();
		assertEquals("Play and Download Song", shadowOf(dialog).getTitle().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		background.settle();

		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Player1.class.getName(), started.getComponent().getClassName());
		// The url points at services.address() with the tapped track's id and format.
		assertEquals(services.address() + "//?trackid=201&format=mp31", started.getStringExtra("url"));

		Player1 player = Robolectric.buildActivity(Player1.class, started).setup().get();
		MediaPlayer media = ReflectionHelpers.getField(player, "mediaPlayer");
		ImageButton button = player.findViewById(R.id.ButtonTestPlayPause1);
		assertTrue(media.isPlaying());
		// fjosn_pause shows while the player is playing; josg_gfay is the icon after a pause.
		assertEquals(R.drawable.fjosn_pause, shadowOf(button.getDrawable()).getCreatedFromResId());

		button.performClick();
		assertTrue(!media.isPlaying());
		assertEquals(R.drawable.josg_gfay, shadowOf(button.getDrawable()).getCreatedFromResId());
		button.performClick();
		assertTrue(media.isPlaying());

		SeekBar seek = player.findViewById(R.id.SeekBarTestPlay1);
		// Only the ACTION_UP touch makes the player seek. 30000 ms is progress 50 as a share of
		// the 60000 ms length that the media player gets for a source with no file length of its
		// own.
		seek.setProgress(50);
		long now = SystemClock.uptimeMillis();
		seek.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(30000, media.getCurrentPosition());

		// Leaving the player must null its mediaPlayer field. Idling two more seconds then runs
		// any delayed main-looper work that was still queued.
		player.onBackPressed();
		assertTrue(player.isFinishing());
		assertNull(ReflectionHelpers.getField(player, "mediaPlayer"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	@Test
	public void player1FreesItsPlayerHoweverItCloses() {
		// Player1 opens straight from an intent that carries the url, with no search before it.
		Intent stream = new Intent().putExtra("url", services.address() + "//?trackid=201&format=mp31");
		ActivityController<Player1> screen = Robolectric.buildActivity(Player1.class, stream).setup();
		MediaPlayer playing = ReflectionHelpers.getField(screen.get(), "mediaPlayer");
		// recreate destroys the activity and builds it again. The END state means the first
		// MediaPlayer was released rather than left behind.
		screen.recreate();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(playing).getState());
	}

	@Test
	public void aStreamThatCannotBeOpenedIsNotShownAsPlaying() {
		String url = services.address() + "//?trackid=999&format=mp31";
		// Registering an IOException for this exact data source makes the player's attempt to open
		// the stream fail.
		ShadowMediaPlayer.addException(DataSource.toDataSource(url), new IOException("Not Found"));
		Player1 player = Robolectric.buildActivity(Player1.class, new Intent().putExtra("url", url)).setup().get();
		ImageButton button = player.findViewById(R.id.ButtonTestPlayPause1);
		// After the failure, the button shows josg_gfay and not the pause icon, and a toast says
		// the song cannot play.
		assertEquals(R.drawable.josg_gfay, shadowOf(button.getDrawable()).getCreatedFromResId());
		assertEquals("Cannot play this song", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aSearchWithoutResultsEnds() {
		search(launch(), "nothingmatchesthis");
		// Whichever dialog the search showed last must be dismissed, even when no track matches.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void aNewSearchKeepsTheShownRowsUntilItsOwnArrive() {
		HomeActivity activity = launch();
		ListView list = search(activity, "blue");
		EditText field = activity.findViewById(R.id.lblSearchText);
		field.setText("desert");
		field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// Before the second search is settled, layOut shows the four "blue" rows still in place
		// instead of an emptied list.
		layOut(list);
		assertEquals(1 + 3, list.getAdapter().getCount());
		background.settle();
		assertEquals("Desert Wind", title(list, 1));
	}
}
