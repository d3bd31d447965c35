/*
 * Holds the Cancel and Delete flags that DownloadService's command handler sets and a Downloader
 * thread polls, along with that transfer's context, manager and state.
 */
package com.dorberix.utility;

import android.annotation.SuppressLint;
import android.content.Context;

import com.dorberix.NotificationsManager;

@SuppressLint("DefaultLocale")
public class Server {
	Boolean Finish=false;
	Boolean Cancel=false;
	Boolean Delete=false;
	NotificationsManager mgr;
	Context mCtx;
	DownloadService.State state;

	String uniqueId = "";
	String mp3File = "";
	String Msg = "";
	String logLength = "0";


	public Server(Context context, NotificationsManager manager,
			DownloadService.State state) {

		this.mgr = manager;
		this.mCtx = context;
		this.state = state;

	}


}
