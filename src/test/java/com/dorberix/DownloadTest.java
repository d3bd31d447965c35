/*
 * Drives a download from the search dialog through DownloadService and checks the result in the
 * saved file, the Database record, the notification, toasts and the downloads screen. The dialog
 * only records the intent it would start. Each test passes that intent, and later SR, Delete, Redl
 * and RN actions, to one service instance it creates, then polls until the download's thread has
 * finished. MusicServices supplies the song bytes and can slow, hold or cut the transfer.
 */
package com.dorberix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.appsreso.tubemp3.music4shared.R;
import com.dorberix.host.MusicServices;
import com.dorberix.utility.Download;
import com.dorberix.utility.DownloadService;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

public class DownloadTest extends AppTest {
	private final File folder = new File(Environment.getExternalStorageDirectory(), "MP3Download");
	/**
	 * Created on the first send and reused, so every action in a test reaches the same Downloads
	 * map and database.
	 */
	private DownloadService service;

	/** Searches, taps the row and presses the dialog's Download; returns what it asked the service. */
	private Intent downloadFromDialog(String words, int row) {
		HomeActivity activity = launch();
		EditText field = activity.findViewById(R.id.lblSearchText);
		field.setText(words);
		field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		background.settle();
		tapRow(listIn(activity.getWindow().getDecorView(), R.id.lvlist), row);
		// The neutral button is the dialog's Download; the started service is only recorded, not
		// run.
		latestDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		background.settle();
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
	}

	private void send(Intent intent) {
		if (service == null) {
			service = Robolectric.buildService(DownloadService.class).create().get();
		}
		// Called directly with start id 1, as the system would do after startService.
		service.onStartCommand(intent, 0, 1);
	}

	private void send(String action, int notifyId) {
		send(new Intent(RuntimeEnvironment.getApplication(), DownloadService.class)
				.putExtra("Action", action).putExtra("NotifyID", notifyId));
	}

	private Download only() {
		// Downloads are listed newest first, so index 0 is the download this test started.
		return service.database.GetDownloads()[0];
	}

	/** Waits until the download's thread has ended, running the main looper meanwhile. */
	private Download waitForEnd(int notifyId) throws InterruptedException {
		// Loops while the service still holds the download or its record says running (Status 0),
		// for at most 500 rounds of 20 ms, about 10 seconds. Idling the main looper lets the work
		// the download posts there run.
		for (int i = 0; i < 500 && (service.Downloads.get(notifyId) != null || service.database.GetDownloadById(notifyId).Status == 0); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		// One more idle delivers anything posted as the thread ended.
		shadowOf(Looper.getMainLooper()).idle();
		return service.database.GetDownloadById(notifyId);
	}

	private Notification notification(int notifyId) {
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(nm).getNotification(notifyId);
	}

	private static String text(Notification notification, int id) {
		// Applies the RemoteViews into a throwaway parent to read the text the notification would
		// show.
		View shown = notification.contentView.apply(RuntimeEnvironment.getApplication(),
				new FrameLayout(RuntimeEnvironment.getApplication()));
		return ((TextView) shown.findViewById(id)).getText().toString();
	}

	@Test
	public void downloadFromTheDialogSavesTheServedFile() throws Exception {
		Intent asked = downloadFromDialog("blue", 1);
		assertEquals("NewDownload", asked.getStringExtra("Action"));
		send(asked);
		Download done = waitForEnd(only().NotifyID);

		File file = new File(folder, "Blue Morning.mp3");
		// MusicServices serves silence(3) for this song, so the file must hold exactly those
		// bytes.
		assertArrayEquals(MusicServices.silence(3), Files.readAllBytes(file.toPath()));
		assertEquals(1, done.Status);
		assertEquals("Complete", done.TStatus);
		Notification shown = notification(done.NotifyID);
		// Status 1 is not running, so the notification is not ongoing and can be dismissed.
		assertEquals(0, shown.flags & Notification.FLAG_ONGOING_EVENT);
		assertEquals("Complete", text(shown, R.id.txtProgress));
		assertEquals("Blue Morning.mp3", text(shown, R.id.txtName));
		assertEquals(DownloadsActivity.class.getName(),
				shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
		assertEquals("Saved " + file.getPath(), ShadowToast.getTextOfLatestToast());
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(file.getPath()));
	}

	@Test
	public void aTitleLeavingTheFolderStartsNothing() {
		HomeActivity activity = launch();
		MainActivity search = (MainActivity) activity.getFragmentManager().findFragmentById(R.id.container);
		// A title of "../x" would name a path outside MP3Download, and it must not start any
		// service.
		search.download("101", "../x");
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
	}

	@Test
	public void withoutNetworkTheDownloadEndsInNoNet() throws Exception {
		Intent asked = downloadFromDialog("blue", 1);
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The network is removed only after the search, so the results still load and only the
		// download finds no network.
		shadowOf(cm).setActiveNetworkInfo(null);
		send(asked);
		Download failed = waitForEnd(only().NotifyID);
		assertEquals(2, failed.Status);
		assertEquals("No internet connection", failed.TStatus);
		assertFalse(new File(folder, "Blue Morning.mp3").exists());
	}

	@Test
	public void withoutFreeSpaceTheDownloadEndsInNoSpace() throws Exception {
		Intent asked = downloadFromDialog("blue", 1);
		// Reports 100 blocks on external storage, with none free or available.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 0, 0);
		send(asked);
		Download failed = waitForEnd(only().NotifyID);
		assertEquals(2, failed.Status);
		assertEquals("Not enough free space", failed.TStatus);
		assertEquals("Not enough free space", ShadowToast.getTextOfLatestToast());
	}

	/** Resumes the download and checks that it completes with the whole file. */
	private void resumeCompletes(int id) throws Exception {
		// SR on a stopped or failed download starts it again. The file must then equal silence(5)
		// byte for byte, so the resumed part has to join the saved part with no gap or repeat.
		send("SR", id);
		assertEquals(1, waitForEnd(id).Status);
		assertArrayEquals(MusicServices.silence(5), Files.readAllBytes(new File(folder, "Desert Wind.mp3").toPath()));
	}

	@Test
	public void stopThenResumeCompletesTheFile() throws Exception {
		// The transfer is throttled so the stop can land mid-file. The loop waits up to 200 rounds
		// of 10 ms for the first bytes to reach disk.
		services.bytesPerSecond = 40000;
		send(downloadFromDialog("desert", 1));
		int id = only().NotifyID;
		File file = new File(folder, "Desert Wind.mp3");
		for (int i = 0; i < 200 && file.length() == 0; i++) {
			Thread.sleep(10);
		}
		send("SR", id);
		Download stopped = waitForEnd(id);
		assertEquals(3, stopped.Status);
		assertEquals("Stopped", stopped.TStatus);
		long partial = file.length();
		assertTrue(partial > 0 && partial < MusicServices.silence(5).length);

		services.bytesPerSecond = 0;
		resumeCompletes(id);
		// The service must not have called stopSelf after the resumed download finished.
		assertFalse(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void stoppedWhileConnectingItResumes() throws Exception {
		// MusicServices keeps the request waiting until the latch opens, so SR arrives while the
		// download is still connecting and must leave it Stopped.
		services.hold = new CountDownLatch(1);
		send(downloadFromDialog("desert", 1));
		int id = only().NotifyID;
		send("SR", id);
		services.hold.countDown();
		assertEquals(3, waitForEnd(id).Status);

		resumeCompletes(id);
	}

	@Test
	public void aDownloadCutByTheNetworkResumesLater() throws Exception {
		// MusicServices drops the connection after 8192 bytes, giving a failed download (Status 2)
		// that SR completes once cutting is turned off.
		services.cutAfter = 8192;
		send(downloadFromDialog("desert", 1));
		int id = only().NotifyID;
		Download failed = waitForEnd(id);
		assertEquals(2, failed.Status);
		assertEquals("Download failed", failed.TStatus);

		services.cutAfter = 0;
		resumeCompletes(id);
	}

	@Test
	public void deleteCancelsAndRemovesTheNotification() throws Exception {
		services.bytesPerSecond = 40000;
		send(downloadFromDialog("desert", 1));
		int id = only().NotifyID;
		// Lets the throttled download get under way before it is deleted.
		Thread.sleep(300);
		send("Delete", id);
		assertEquals(4, waitForEnd(id).Status);
		// Status 4 makes updateNotification cancel the notification instead of posting it.
		assertNull(notification(id));
	}

	@Test
	public void redownloadAndRemoveNotification() throws Exception {
		send(downloadFromDialog("blue", 1));
		int id = only().NotifyID;
		waitForEnd(id);
		File file = new File(folder, "Blue Morning.mp3");
		// Overwrites the finished file, so Redl must rewrite it from the start rather than keep or
		// extend it.
		Files.write(file.toPath(), new byte[] { 1, 2, 3 });

		send("Redl", id);
		assertEquals(1, waitForEnd(id).Status);
		assertArrayEquals(MusicServices.silence(3), Files.readAllBytes(file.toPath()));

		send("RN", id);
		assertNull(notification(id));
	}

	@Test
	public void downloadsScreenListsAndActsOnDownloads() throws Exception {
		send(downloadFromDialog("blue", 1));
		int id = only().NotifyID;
		waitForEnd(id);

		// setup runs onResume, which posts the refresh; idling runs it once so the list has its
		// adapter.
		DownloadsActivity screen = Robolectric.buildActivity(DownloadsActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = screen.list;
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Blue Morning.mp3", ((TextView) row.findViewById(R.id.txtName)).getText().toString());
		assertEquals("Complete", ((TextView) row.findViewById(R.id.txtProgress)).getText().toString());
		assertEquals(100, ((ProgressBar) row.findViewById(R.id.pgDownload)).getProgress());
		assertEquals(View.GONE, row.findViewById(R.id.txtSpeed).getVisibility());

		list.performItemClick(row, 0, 0);
		AlertDialog actions = latestDialog();
		shadowOf(Looper.getMainLooper()).idle();
		// Item 1 maps to "Delete" through the screen's action array; the intent is only recorded,
		// carrying the row's NotifyID.
		shadowOf(actions).clickOnItem(1);
		Intent asked = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertNotNull(asked);
		assertEquals("Delete", asked.getStringExtra("Action"));
		assertEquals(id, asked.getIntExtra("NotifyID", 0));
	}
}
