/*
 * Checks the launcher's tab switching, its exit confirmation on back, and the preference helpers
 * it inherits from Utilities. Each test launches through AppTest, so the music services, the
 * background executor and the device setup are in place first.
 */
package com.dorberix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.appsreso.tubemp3.music4shared.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class HomeActivityTest extends AppTest {

	@Test
	public void opensOnSearchAndEachTabShowsItsScreen() {
		HomeActivity activity = launch();
		assertTrue(activity.getFragmentManager().findFragmentById(R.id.container) instanceof MainActivity);

		// Each click commits a fragment replace, which takes effect only once the main looper is
		// idled.
		activity.findViewById(R.id.lblSongs).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.getFragmentManager().findFragmentById(R.id.container) instanceof Frag_Listado);

		activity.findViewById(R.id.lblPlaylists).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.getFragmentManager().findFragmentById(R.id.container) instanceof PlaylistsActivity);

		activity.findViewById(R.id.lblSearch).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.getFragmentManager().findFragmentById(R.id.container) instanceof MainActivity);
	}

	@Test
	public void backAsksBeforeExiting() {
		HomeActivity activity = launch();
		// The first back shows the exit question. The negative button dismisses it and the
		// activity keeps running, while the positive button on a second back finishes it.
		activity.onBackPressed();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("Do you wish to exit?", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(activity.isFinishing());

		activity.onBackPressed();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void savedPreferencesReadBackAndDefaultsHold() {
		HomeActivity activity = launch();
		// Unset keys read back as "" for text, 5 for numbers and true for flags.
		assertEquals("", activity.LoadPref("name"));
		assertEquals(5, activity.LoadPrefInt("count"));
		assertTrue(activity.LoadPrefBool("flag"));
		assertEquals("", activity.LoadPref("name", activity));

		// The one-argument and two-argument forms keep separate values: the same key reads "saved"
		// through one and "default saved" through the other.
		activity.SavePref("name", "saved");
		activity.SavePref("name", "default saved", activity);
		activity.SavePrefInt("count", 9);
		assertEquals("saved", activity.LoadPref("name"));
		assertEquals("default saved", activity.LoadPref("name", activity));
		assertEquals(9, activity.LoadPrefInt("count"));
	}
}
