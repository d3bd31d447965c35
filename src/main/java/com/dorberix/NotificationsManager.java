/*
 * Keeps one notification per download, keyed by its NotifyID; tapping it opens the downloads
 * screen. ShowNotification must run first, because it stores on the state the builder that
 * updateNotification reuses. Each update redraws the custom layout from the Download and then
 * writes the Download back through Database, so the shown state and the stored record move
 * together.
 */
package com.dorberix;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.appsreso.tubemp3.music4shared.R;
import com.dorberix.utility.Database;
import com.dorberix.utility.Download;
import com.dorberix.utility.DownloadService;

import java.io.File;

/** Shows each download's notification, keeps it up to date and records the download. */
public class NotificationsManager {
	private final Context mCtx;
	private final Database database;
	private final NotificationManager nm;

	public NotificationsManager(Context context, Database database) {
		this.mCtx = context;
		this.database = database;
		this.nm = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	public DownloadService.State ShowNotification(DownloadService.State state) {
		// NEW_TASK is needed to start an activity from a context that is not itself an activity.
		Intent open = new Intent(mCtx, DownloadsActivity.class)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		state.notificationBuilder = new NotificationCompat.Builder(mCtx)
				.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(state.download.Title)
				.setContentIntent(PendingIntent.getActivity(mCtx,
						state.download.NotifyID, open, 0));
		updateNotification(state);
		return state;
	}

	public void updateNotification(DownloadService.State state) {
		Download dl = state.download;
		RemoteViews views = new RemoteViews(mCtx.getPackageName(),
				R.layout.custom_notification_layout);
		views.setTextViewText(R.id.txtName, new File(dl.FileName).getName());
		// An empty TStatus means progress is shown. For example, Downloaded 512000 of TotalBytes
		// 1024000 gives "50% (500 KB / 1000 KB)".
		if (dl.TStatus.equals("")) {
			views.setTextViewText(R.id.txtProgress, dl.Percent() + "% ("
					+ Utils.ConvertByte(dl.Downloaded) + " / "
					+ Utils.ConvertByte(dl.TotalBytes) + ")");
		} else {
			views.setTextViewText(R.id.txtProgress, dl.TStatus);
		}
		views.setTextViewText(R.id.txtSpeed, Utils.ConvertByte(dl.Speed) + "/s");
		views.setProgressBar(R.id.pgDownload, 100, dl.Percent(), false);
		// Only a running download (Status 0) is marked ongoing and so cannot be swiped away.
		state.notificationBuilder.setContent(views).setOngoing(dl.Status == 0);
		// a deleted download (Status 4) keeps no notification
		if (dl.Status == 4) {
			nm.cancel(dl.NotifyID);
		} else {
			nm.notify(dl.NotifyID, state.notificationBuilder.getNotification());
		}
		// Runs on every update, including for a deleted download, so the record keeps the last
		// state shown.
		database.UpdateDownload(dl);
	}

	public void RemoveNotification(int id) {
		nm.cancel(id);
	}
}
