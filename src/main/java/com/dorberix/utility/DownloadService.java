/*
 * Runs file downloads as a foreground Android service, driven by start intents. onStartCommand
 * reads an "Action" extra: NewDownload stores a record in the database and starts a transfer,
 * Delete, SR and Redl stop, resume or restart one, and RN clears its notification. Each transfer
 * is a Downloader running on its own thread. It resumes from the bytes already on disk, streams
 * the response to the file and reports progress through NotificationsManager. The Downloads map is
 * the state shared between the command handler and the worker threads: stopping a transfer sets
 * its Server's Cancel/Delete flags or replaces or removes its map entry.
 */
package com.dorberix.utility;

import android.app.Activity;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.StatFs;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.util.SparseArray;
import android.widget.Toast;

import com.appsreso.tubemp3.music4shared.R;
import com.dorberix.NotificationsManager;
import com.dorberix.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;

public class DownloadService extends Service {
	/**
	 * Upper bound for one read, so the last read is sized to what remains; for example with
	 * TotalBytes 10000 and Downloaded 8192 the buffer is 1808 bytes.
	 */
	private static final int MAX_BUFFER_SIZE = 4096;
	private Handler mHandler;
	private NotificationsManager mgr;
    /**
     * Keyed by NotifyID and written by both the command thread and worker threads; a Downloader
     * keeps streaming only while it is still the entry under its own id.
     */
    public SparseArray<Downloader> Downloads = new SparseArray<>();
	public Database database;
	private Context mCtx;
	public Activity loadedActivity;
	public boolean ConvertCanceled = false;

	/**
	 * Static so other code can tell whether the service is alive; true from onCreate until
	 * onDestroy.
	 */
	public static boolean serviceState = false;

	@Override
	public void onCreate() {
		serviceState = true;
		mCtx = getBaseContext();
		database = new Database(mCtx);
		mgr = new NotificationsManager(mCtx, database);
		mHandler = new Handler();
		startForeground(1, new Notification());
		Log.i("start ", "service" + mgr.hashCode());
	}

	/**
	 * Starts nothing if a Downloader is already registered under this NotifyID, so a repeated
	 * request for a running transfer is only logged.
	 */
	public void StartThread(Download download, int id) {
		if (Downloads.get(download.NotifyID) == null){
			Downloader d = new Downloader(download, id);
			Downloads.put(download.NotifyID, d);
			Thread t = new Thread(d);
			t.start();
		}else{
			Log.d("OGMod", "E:StartThread " + download.NotifyID);
		}

	}

	@Override
	public void onDestroy() {
		Log.i("ondestroy ", "service");
		serviceState = false;
		stopForeground(false);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int id) {
		try {
			if (intent != null) {
				Bundle extra = intent.getExtras();
				String action = extra.getString("Action");
				if (action.equals("NewDownload")) {
						// new download
						Download download = new Download();
						download.URL = extra.getString("downloadUrl");
						Log.i("downloadservice",download.URL);
						download.FileName = extra.getString("fileName");
						download.Title = extra.getString("title");
						// Draws an id from 0 to 999998; the loop below draws again whenever
						// AddDownload returns false.
						download.NotifyID = new Random().nextInt(999999);
						download.VideoID = extra.getString("videoID");
						download.Quality = Integer.parseInt(extra
								.getString("quality"));
						while (!database.AddDownload(download)) {
							download.NotifyID = new Random().nextInt(999999);
						}

						//check null values
						if(download.URL != null && download.FileName != null && download.VideoID != null && download.Title != null){
							StartThread(download, id);
						}
				} else if (action.equals("Delete")) {
					int NotifyID = extra.getInt("NotifyID");
					if (Downloads.get(NotifyID) != null) {
						Downloads.get(NotifyID).server.Cancel = true;
						Downloads.get(NotifyID).server.Delete = true;
						Downloads.remove(NotifyID);
					}
					mgr.RemoveNotification(NotifyID);
				} else if (action.equals("SR")) {
					int NotifyID = extra.getInt("NotifyID");
					if (Downloads.get(NotifyID) != null) {
						Downloads.get(NotifyID).server.Cancel = true;
						Downloads.get(NotifyID).server.Delete = false;
					} else {
						StartThread(database.GetDownloadById(NotifyID), id);
					}
				} else if (action.equals("Redl")) {
					int NotifyID = extra.getInt("NotifyID");
					if (Downloads.get(NotifyID) != null) {
						Downloads.get(NotifyID).server.Cancel = true;
						Downloads.get(NotifyID).server.Delete = true;
						Downloads.remove(NotifyID);
					}
					Download SelectedItem = database.GetDownloadById(NotifyID);
					Download download = new Download();
					download.URL = SelectedItem.URL;
					download.FileName = SelectedItem.FileName;
					download.Title = SelectedItem.Title;
					download.NotifyID = SelectedItem.NotifyID;
					download.VideoID = SelectedItem.VideoID;
					database.UpdateDownload(download);
					// starting again: the old file goes, or the thread would resume it
					new File(download.FileName).delete();
					StartThread(download, id);
				} else if (action.equals("RN")) {
					int NotifyID = extra.getInt("NotifyID");
					mgr.RemoveNotification(NotifyID);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// With START_STICKY the system may restart the service with a null intent, which the null
		// check above ignores.
		return START_STICKY;
	}

	/**
	 * One instance per transfer. Retries start a new Thread on this same Runnable, so the retried
	 * flag and state carry over between attempts.
	 */
	class Downloader implements Runnable {
		State state;
		private Server server;
		Boolean retried = false;
		int startid;

		public Downloader(Download download, int id) {
			if (Downloads.get(download.NotifyID) == null) {
				Downloads.put(download.NotifyID, this);
			}

			State state = new State();
			state.download = download;

			startid = id;
			this.state = state;
			server = new Server(mCtx, mgr, state);
		}

		public void run() {
			state.download.TStatus = getString(R.string.Connect);

			//adding state to notification screen
            state = mgr.ShowNotification(state);
			state.download.Status = 0;

			boolean StartedDownloading = false;
			try {
                if (Utils.isOnline(mCtx)) {
					Log.i("download url", state.download.URL + "");
					Log.i("download state", state.download.FileName + "");

					URL url = new URL(state.download.URL);
					HttpURLConnection conn = (HttpURLConnection) url
							.openConnection();

					// When the file exists, Downloaded is taken from its length and the request
					// asks for the rest; for example 50000 bytes on disk gives "bytes=50000-".
					if (state.download.Downloaded >= 0) {
						File f = new File(state.download.FileName);
						if (f.exists()) {
							Log.i("", "file exist" + state.download.Downloaded);
							state.download.Downloaded = (int) f.length();
							conn.setRequestProperty("Range", "bytes="
									+ f.length() + "-");
						} else {
							Log.i("", "file exist else" + state.download.Downloaded);
							state.download.Downloaded = 0;
							conn.setRequestProperty("Range", "bytes=" + "0-");
						}
					} else {
						conn.setRequestProperty("Range", "bytes=" + "0-");
					}
					Log.i("came outside", "");
					conn.setDoInput(true);
					conn.setDoOutput(false);
					// A fresh transfer takes the response length as its total. A resumed one
					// compares it with the stored total instead.
					if (state.download.Downloaded == 0) {
						state.download.TotalBytes = conn.getContentLength();
						Log.i("if size", conn.getContentLength() + "");
					} else {
						int size = conn.getContentLength();
						Log.i("else size", conn.getContentLength() + "");

						// If a ranged request comes back reporting the full stored size, the
						// thread stops with the CNTR status rather than appending those bytes to
						// the existing file.
						if (size == state.download.TotalBytes) {
							Log.i("", state.download.Status + "totalbytes"
									+ state.download.TStatus + "");
							state.download.TStatus = getString(R.string.CNTR);
							state.download.Status = 2;

							mgr.updateNotification(state);
							Downloads.remove(state.download.NotifyID);
							return;
						} else if (size <= 1000) {
							// a tiny response is retried once before giving up
							if (retried) {
								Log.i("", state.download.Status + "rescaned"
										+ state.download.TStatus + "");
								state.download.TStatus = getString(R.string.Error);
								state.download.Status = 2;
								
								mgr.updateNotification(state);
								Downloads.remove(state.download.NotifyID);
								return;
							} else {
								Log.i("", state.download.Status + "rescaned else"
										+ state.download.TStatus + "");
								retried = true;
								state.download.TStatus = getString(R.string.Update);
								new Thread(this).start();
								return;
							}
						}
					}

					Log.i("cameout size", conn.getContentLength() + "");
					// Checked before any stream is opened, so a stop during connection setup ends
					// with status 4 when Delete is set and 3 otherwise.
					if (server.Cancel) {
						if (server.Delete) {
							state.download.Status = 4;
						} else {
							state.download.Status = 3;
						}
						state.download.TStatus = getString(R.string.Stopped);

						mgr.updateNotification(state);
						Downloads.remove(state.download.NotifyID);
						return;
					}

					// Also catches a length of -1, which getContentLength returns when the size is
					// unknown.
					if (state.download.TotalBytes <= 1000) {
						if (retried) {
							Log.i("rescanned error", state.download.TotalBytes
									+ "");
							state.download.TStatus = getString(R.string.Error);
							state.download.Status = 2;

							mgr.updateNotification(state);
							Downloads.remove(state.download.NotifyID);
							return;

						} else {
							retried = true;
							Log.i("else rescanned error", state.download.TotalBytes
									+ "");
							new Thread(this).start();
							return;
						}
					}

					OutputStream WriteStream = null;
					// Append mode keeps the bytes already on disk, so resumed data lands after
					// them.
					if (state.download.Downloaded >= 0) {
						WriteStream = new FileOutputStream(state.download.FileName,
								true);
					} else {
						WriteStream = new FileOutputStream(state.download.FileName);
					}

                    File file = new File(state.download.FileName);
                    // The stream above has created the file, so StatFs gets an existing path.
                    // Blocks times block size is computed in long to avoid int overflow, and the
                    // transfer aborts unless free space exceeds TotalBytes.
                    StatFs stat = new StatFs(file.getPath());
                    long bytesAvailable = (long) stat.getBlockSize() * (long) stat.getAvailableBlocks();
                    if(bytesAvailable <= state.download.TotalBytes){
                        stopSelf(startid);
                        Log.i("", "no space");
                        state.download.Status = 2;
                        state.download.TStatus = getString(R.string.NoSpace);
                        mHandler.post(new ToastRunnable(mCtx.getString(R.string.NoSpace)));
                        mgr.updateNotification(state);
                        WriteStream.close();
                        Downloads.remove(state.download.NotifyID);
                        return;
                    }
					if (server.Cancel) {
						if (server.Delete) {
							state.download.Status = 4;
						} else {
							state.download.Status = 3;
						}
						state.download.TStatus = getString(R.string.Stopped);

						mgr.updateNotification(state);
						WriteStream.close();
						Downloads.remove(state.download.NotifyID);
						return;
					}

					conn.connect();
					InputStream Istream = conn.getInputStream();

					long lasttime = System.currentTimeMillis();
					long lasttimespeed = System.currentTimeMillis();
					int bytespeed = 0;
					byte[] buffer;
					int bufferLength = 0;
					
					state.download.TStatus = getString(R.string.Downloading);
					mgr.updateNotification(state);
					StartedDownloading = true;
					Log.i("while if", state.download.Status + " " + 0 + "");
					// Runs while Status is 0. It ends on completion (1), a cancel (3 or 4), end of
					// stream, or when the map entry is no longer this Downloader.
					while (state.download.Status == 0) {

						if (state.download.TotalBytes - state.download.Downloaded > MAX_BUFFER_SIZE)
							buffer = new byte[MAX_BUFFER_SIZE];
						else
							buffer = new byte[state.download.TotalBytes - state.download.Downloaded];

						if ((bufferLength = Istream.read(buffer)) != -1) {
							WriteStream.write(buffer, 0, bufferLength);
							state.download.Downloaded += bufferLength;
							bytespeed += bufferLength;

							if (state.download.TotalBytes - state.download.Downloaded == 0) {

								state.download.TStatus = getString(R.string.Complete);
								state.download.Status = 1;

								mHandler.post(new ToastRunnable(mCtx.getString(R.string.Saved,state.download.FileName)));
							}
							// Speed is sampled about once a second from the bytes read since the
							// last sample, for example 262144 bytes over 1000 ms.
							if (System.currentTimeMillis() - lasttimespeed >= 1000) {
								
								state.download.Speed = Utils.CalculateSpeed(System.currentTimeMillis() - lasttimespeed, bytespeed);
								bytespeed = 0;
								lasttimespeed = System.currentTimeMillis();
							}
							
							// Throttles notification updates to one every two seconds, clearing
							// the text line so the notification shows progress.
							if (System.currentTimeMillis() - lasttime >= 2000) {
								lasttime = System.currentTimeMillis();
								state.download.TStatus = "";

								mgr.updateNotification(state);
							}
							if (server.Cancel) {
								if (server.Delete) {
									state.download.Status = 4;
								} else {
									state.download.Status = 3;
								}
								state.download.TStatus = getString(R.string.Stopped);

								mgr.updateNotification(state);
								break;
							}

							// Delete and Redl remove or replace this entry. In that case the
							// streams are closed and the notification is removed, without setting
							// a final status.
							if (Downloads.get(state.download.NotifyID) != this) {
								mgr.RemoveNotification(state.download.NotifyID);
								WriteStream.close();
								Istream.close();
								return;
							}
						} else {
							break;
						}
					}
					Log.i("while below", state.download.Status + " " + 0 + "");
					// A stream that ends while the status is still 0 is also reported as complete.
					if (state.download.Status == 0) {

						state.download.TStatus = getString(R.string.Complete);
						state.download.Status = 1;

						mHandler.post(new ToastRunnable(mCtx.getString(R.string.Saved, state.download.FileName)));
					}

                    // let the media scanner pick up the new file
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);

                        File f = new File(state.download.FileName);

                        Uri contentUri = Uri.fromFile(f);
                        mediaScanIntent.setData(contentUri);
                        sendBroadcast(mediaScanIntent);

                    } else {
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + state.download.FileName)));
                    }

                    // The scan callback stops the service for this start id once the new file has
                    // been indexed.
                    MediaScannerConnection.scanFile(mCtx, new String[] { state.download.FileName }, null,
                            new MediaScannerConnection.OnScanCompletedListener() {
                                @Override
                                public void onScanCompleted(String path, Uri uri) {
                                    System.out.println("SCAN COMPLETED: " + path);
                                    stopSelf(startid);
                                }
                            });

                    Log.i("downloaded filename", "file://" + state.download.FileName + " " + Environment.getExternalStorageDirectory());

					mgr.updateNotification(state);

					WriteStream.flush();
					WriteStream.close();
					Istream.close();
				} else {
					Log.i("", "error else");
					stopSelf(startid);
					state.download.Status = 2;
					state.download.TStatus = getString(R.string.NoNet);
					
					mgr.updateNotification(state);
				}
				// Final notification update and map removal happen for every outcome that reaches
				// here; failures in this step are ignored.
				try {
					Log.i("", "updatenotif");
					mgr.updateNotification(state);
					Downloads.remove(state.download.NotifyID);
				} catch (Exception e) {

				}
			} catch (Exception e) {
				// The first failure before any bytes were streamed retries once on a new thread.
				// Later failures, or any failure after streaming began, mark the download as an
				// error.
				if (++state.download.Retry == 1 && !StartedDownloading) {
					Log.i("", "error if catch");
					new Thread(this).start();
				} else {
					stopSelf(startid);
					Log.i("", "error else catch");
					state.download.TStatus = getString(R.string.Error);
					state.download.Status = 2;
					
					mgr.updateNotification(state);
					Downloads.remove(state.download.NotifyID);
					e.printStackTrace();
				}

			}
		}

	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Carried between Downloader, Server and NotificationsManager so they all read and update the
	 * same download record and notification builder.
	 */
	public static class State {
		public NotificationCompat.Builder notificationBuilder;
		public Download download;
	}

    /**
     * Posted to mHandler, which onCreate created on the main thread, so worker threads can show
     * toasts.
     */
    private class ToastRunnable implements Runnable {
        String mText;

        public ToastRunnable(String text) {
            mText = text;
        }

        @Override
        public void run(){
            Toast.makeText(mCtx.getApplicationContext(), mText, Toast.LENGTH_LONG).show();
        }
    }
}
