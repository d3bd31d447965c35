/*
 * Lists every recorded download from Database and rebuilds the list's adapter once a second while
 * the screen is in the foreground. A tapped row opens a dialog, and the chosen item's index picks
 * the action code sent to DownloadService with the row's NotifyID. The refresh loop exists only
 * between onResume and onPause.
 */
package com.dorberix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.appsreso.tubemp3.music4shared.R;
import com.dorberix.utility.Database;
import com.dorberix.utility.Download;
import com.dorberix.utility.DownloadService;

/** The recorded downloads, refreshed every second while shown; a tap stops, deletes or restarts one. */
public class DownloadsActivity extends Activity implements AdapterView.OnItemClickListener {
	ListView list;
	Database database;
	DownloadsListAdapter adapter;
	private final Handler handler = new Handler();

	/**
	 * Re-reads all downloads and swaps in a new adapter on each tick, then reschedules itself 1000
	 * ms later, so it keeps running until it is removed from the handler.
	 */
	private final Runnable refresh = new Runnable() {
		public void run() {
			adapter = new DownloadsListAdapter(DownloadsActivity.this,
					R.layout.custom_notification_layout, database.GetDownloads(), list);
			list.setAdapter(adapter);
			handler.postDelayed(this, 1000);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		list = new ListView(this);
		setContentView(list);
		database = new Database(this);
		list.setOnItemClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		handler.post(refresh);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Without this, the self-posting refresh would keep querying the database and rebuilding
		// the list after the screen is left.
		handler.removeCallbacks(refresh);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		final Download dl = adapter.getItemAtPosition(position);
		// These codes line up by index with the dialog items, so item 1 (Delete) sends "Delete"
		// and item 2 sends "Redl".
		final String[] actions = { "SR", "Delete", "Redl" };
		new AlertDialog.Builder(this)
				.setTitle(dl.Title)
				.setItems(new String[] { "Stop/Resume", "Delete", "Redownload" },
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								startService(new Intent(DownloadsActivity.this, DownloadService.class)
										.putExtra("Action", actions[which])
										.putExtra("NotifyID", dl.NotifyID));
							}
						}).show();
	}
}
