package com.dorberix;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.appsreso.tubemp3.music4shared.R;
import com.dorberix.host.Background;
import com.dorberix.host.Device;
import com.dorberix.host.MediaStoreStandIn;
import com.dorberix.host.MusicServices;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The app as its start runs it: the launcher over the stand-ins of the services and the device. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected MusicServices services;
	protected Background background;
	protected MediaStoreStandIn store;

	@Before
	public void startHost() throws IOException {
		services = MusicServices.start();
		background = Background.install();
		store = Device.install(RuntimeEnvironment.getApplication(), services);
	}

	@After
	public void stopHost() throws IOException {
		services.stop();
	}

	protected HomeActivity launch() {
		// setup runs the activity through onResume. Settling then lets the work the launch queued
		// finish before any check.
		HomeActivity activity = Robolectric.buildActivity(HomeActivity.class, new Intent()).setup().get();
		background.settle();
		return activity;
	}

	/** The ListView inside a pull-to-refresh list. */
	protected static ListView listIn(View root, int id) {
		// The pull-to-refresh view wraps the list as its first child.
		return (ListView) ((android.view.ViewGroup) root.findViewById(id)).getChildAt(0);
	}

	/** Taps a list's row, drawing it first as the screen would. */
	protected void tapRow(ListView list, int position) {
		// performItemClick does not draw the row, so getView supplies the row the click handler
		// receives.
		View row = list.getAdapter().getView(position, null, list);
		list.performItemClick(row, position, list.getAdapter().getItemId(position));
		background.settle();
	}

	/** Keeps the background thread busy until the latch is counted down, as a slow device would. */
	protected CountDownLatch holdBackground() {
		CountDownLatch gate = new CountDownLatch(1);
		// This task blocks the background thread, so work queued after it waits until the latch is
		// counted down.
		background.execute(() -> {
			try {
				gate.await();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		});
		return gate;
	}

	/** Opens the tab and leaves it for Search while its load waits behind other background work. */
	protected void leaveTabWhileItLoads(HomeActivity activity, int tab) {
		// The hold goes first, so the tab's load is queued but cannot run before the tab is
		// replaced.
		CountDownLatch busy = holdBackground();
		activity.findViewById(tab).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		activity.findViewById(R.id.lblSearch).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Released only after Search is shown, so the load completes for a tab no longer on
		// screen.
		busy.countDown();
		background.settle();
	}

	/** Lays the view out again where it stands, as the screen does on its next frame. */
	protected static void layOut(View view) {
		// Forces a fresh measure and layout at the current size, so adapter changes reach the
		// list's children.
		view.requestLayout();
		view.measure(View.MeasureSpec.makeMeasureSpec(view.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(view.getHeight(), View.MeasureSpec.EXACTLY));
		view.layout(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
	}

	protected static AlertDialog latestDialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}
}
