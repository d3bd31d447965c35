/*
 * An activity that plays the tracks of a playlist held by PlaylistsActivity, driven by the
 * intent's "val", "pos" and "tag" extras. onCreate wires the buttons and either starts the track
 * at "pos" through player() or, when relaunched from its own notification, reattaches the screen
 * to the static MediaPlayer already running. The play, pause, backward and forward buttons, and
 * onCompletion, all change that one shared player and the index fpos. updateSeekProgress then
 * refreshes the seek bar and the time labels every 100 ms. Each start posts notification id 0,
 * whose tap intent reopens this activity with tag "1", and notifycancel removes it.
 */
package com.dorberix;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.appsreso.tubemp3.music4shared.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.exceptions.CannotReadException;
import org.jaudiotagger.audio.exceptions.InvalidAudioFrameException;
import org.jaudiotagger.audio.exceptions.ReadOnlyFileException;
import org.jaudiotagger.tag.TagException;

public class PopupActivity1 extends ActionBarActivity implements
		View.OnClickListener, MediaPlayer.OnCompletionListener {

	/**
	 * Parallel lists indexed by fpos: title, path and duration at one index describe the same
	 * track.
	 */
	ArrayList<String> title;
	ArrayList<String> path;
	ArrayList<String> id;
	ArrayList<String> duration;
	/**
	 * fpos is the index of the track now loaded into player.
	 */
	int fpos, bpos, mCurrentPosition;
	TextView tv_song_name;
	TextView tv_time, tv_length;
	ImageButton play, backward, forward, pause;
	String mPath;
	ImageView imageCover;
	String val;
	/**
	 * rsong means the current track loops, and ssong means the next track starts on completion.
	 * The repeat and shuffle buttons always set them to opposite values.
	 */
	boolean rsong, ssong;
	ImageView repeat, shuffle;
	public static NotificationManager nm;
	Notification notification;
	/**
	 * Written on each refresh tick by updateSeekProgress: progress is a percentage from 0 to 100,
	 * and the two durations are in milliseconds.
	 */
	public static int progress, currentDuration, totalDuration;
	private final Handler handler = new Handler();
	Intent i;
	/**
	 * Set true after this instance starts playback. The pause button only pauses the player while
	 * it is true.
	 */
	boolean mplayer;
	SeekBar seek_bar;
	/**
	 * The player is static, so it outlives this activity instance, and a relaunch with tag "1" can
	 * show the track that is still playing.
	 */
	public static MediaPlayer player, fplayer, bplayer;
	private InterstitialAd mInterstitial;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.popuplayout1);
		AdView adView = this.findViewById(R.id.adMob1);
		AdRequest adRequest = new AdRequest.Builder()
		     .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
		       .build();	    
		adView.loadAd(adRequest);	
		// The interstitial is loaded once here and shown on every button click in onClick.
		mInterstitial = new InterstitialAd(PopupActivity1.this);
		mInterstitial.setAdUnitId(getString(R.string.InterstitialUnitId));
	     mInterstitial.loadAd(new AdRequest.Builder().build());
	     mInterstitial.setAdListener(new AdListener() {
	            @Override
	            public void onAdLoaded() {
	                super.onAdLoaded();
	            }
	        });	 	
		getSupportActionBar().setBackgroundDrawable(
				getResources().getDrawable(R.drawable.actionimg));
		getSupportActionBar().setTitle(
				Html.fromHtml("<font color=\"#ffffff\">MP3 Downloader</font>"));

		tv_length = findViewById(R.id.tv_length);
		tv_time = findViewById(R.id.tv_time);
		tv_song_name = findViewById(R.id.tv_song_name);
		seek_bar = findViewById(R.id.seek_bar);
		imageCover = findViewById(R.id.imageCover);
		rsong = false;

		// nm is set only by notification(), so this cancels the id-0 notification only if one was
		// posted earlier in this process.
		notifycancel();
		i = getIntent();
		if (i.getStringExtra("val").equals("playlist")) {
			// These are the same list objects PlaylistsActivity holds, not copies.
			title = PlaylistsActivity.arr_title;
			path = PlaylistsActivity.arr_path;
			duration = PlaylistsActivity.arr_duration;
			val = "playlist";
		}

		// mPath is always the first track, whatever pos says, and readFileToBytes reads that
		// file.
		mPath = path.get(0).trim();
		mplayer = false;

		tv_time.setText(i.getStringExtra("size"));
		tv_length.setText("0.00");

		tv_song_name.setText(i.getStringExtra("title"));

		// fpos and bpos both start at the "pos" extra, with 0 when it is absent.
		fpos = i.getIntExtra("pos", 0);
		bpos = i.getIntExtra("pos", 0);

		Log.i("", i.getStringExtra("val") + " fpos " + i.getIntExtra("pos", 0));

		play = findViewById(R.id.play);
		backward = findViewById(R.id.backward);
		forward = findViewById(R.id.forward);
		pause = findViewById(R.id.pause);
		repeat = findViewById(R.id.repeat);
		shuffle = findViewById(R.id.shuffle);

		// Shuffle starts on, so a finished track advances to the next one by default.
		ssong = true;
		shuffle.setImageResource(R.drawable.poiljhnble_on_btn);

		play.setOnClickListener(this);
		backward.setOnClickListener(this);
		forward.setOnClickListener(this);
		pause.setOnClickListener(this);
		repeat.setOnClickListener(this);
		shuffle.setOnClickListener(this);

		seek_bar.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				try {

					// A touch seeks only while audio is playing. Returning false lets the SeekBar
					// still handle the touch and move its thumb.
					if (player != null && player.isPlaying()) {
						SeekBar tmpSeekBar = (SeekBar) v;
						/**
						 * seekTo() takes the position in milliseconds. So we
						 * are converting percentage to milliseconds. We divide
						 * it by 100 to get a 1% value of duration then multiply
						 * it by progress chosen by user.
						 */
						int lengthOfAudio = player.getDuration();

						// Integer division comes first. For example, with a 250,000 ms track and
						// progress 40, this gives 2,500 * 40 = 100,000 ms.
						player.seekTo(lengthOfAudio / 100
								* tmpSeekBar.getProgress());

						int currentDuration = player.getCurrentPosition();

						player.seekTo(currentDuration);
						player.setOnCompletionListener(PopupActivity1.this);
					}
				} catch (Exception e) {
				}

				return false;
			}
		});

		Log.i("", i.getStringExtra("tag") + "  playing " + path.get(fpos));
		// Tag "0" starts the track at fpos from scratch. Tag "1" comes from the notification: the
		// player is already playing, so only the title, the buttons and the refresh loop are
		// restored.
		if (i.getStringExtra("tag").equals("0")) {
			player();
		} else if (i.getStringExtra("tag").equals("1")) {
			tv_song_name.setText(title.get(fpos));
			pause.setVisibility(View.VISIBLE);
			play.setVisibility(View.GONE);
			updateSeekProgress();
		}
	}

	public void onClick(View view) {
		mInterstitial.show();
		switch (view.getId()) {
		/************************************ Play button *************************************************/
		case R.id.play:
			pause.setVisibility(View.VISIBLE);
			play.setVisibility(View.GONE);
			if (player != null) {
				player.start();
				notification();
				mplayer = true;
			}
			break;
		/************************************ Pause button *************************************************/
		case R.id.pause:
			pause.setVisibility(View.GONE);
			play.setVisibility(View.VISIBLE);
			if (mplayer && player != null) {
				player.pause();

				notifycancel();
				mplayer = false;
			}
			break;
		/************************************ Repeat button *************************************************/
		case R.id.repeat:
			// Turning repeat off turns shuffle on, and turning it on turns shuffle off, so exactly
			// one of the two modes is active.
			if (rsong) {
				Toast.makeText(getApplicationContext(), "Repeat is OFF",
						Toast.LENGTH_LONG).show();
				rsong = false;
				repeat.setImageResource(R.drawable.drfrvtghtat_all);

				ssong = true;
				shuffle.setImageResource(R.drawable.poiljhnble_on_btn);
			} else {
				Toast.makeText(getApplicationContext(), "Repeat is ON",
						Toast.LENGTH_LONG).show();
				rsong = true;
				repeat.setImageResource(R.drawable.tbrtrjukiopeat_once);

				ssong = false;
				shuffle.setImageResource(R.drawable.ujnmko_off_btn);
			}

			break;
		/************************************ Shuffle button *************************************************/
		case R.id.shuffle:
			// This mirrors the repeat case with the roles swapped, which keeps rsong equal to the
			// opposite of ssong.
			if (ssong) {
				Toast.makeText(getApplicationContext(), "Shuffle is OFF",
						Toast.LENGTH_LONG).show();
				ssong = false;
				shuffle.setImageResource(R.drawable.ujnmko_off_btn);
				rsong = true;
				repeat.setImageResource(R.drawable.tbrtrjukiopeat_once);
			} else {
				Toast.makeText(getApplicationContext(), "Shuffle is ON",
						Toast.LENGTH_LONG).show();
				ssong = true;
				shuffle.setImageResource(R.drawable.poiljhnble_on_btn);

				rsong = false;
				repeat.setImageResource(R.drawable.drfrvtghtat_all);
			}
			break;
		/************************************ Backward button *************************************************/
		case R.id.backward:
			try {
				// The old player is stopped only if it is playing and is then released. A fresh
				// MediaPlayer is built each time, because setDataSource is allowed only on a player
				// in its idle state.
				if (player != null) {
					if (player.isPlaying()) {
						player.stop();
					}
					player.release();
					player = null;
				}
				if (player == null)
					player = new MediaPlayer();
				player.setOnCompletionListener(this);
			
			pause.setVisibility(View.VISIBLE);
			play.setVisibility(View.GONE);
			Log.i("", path.size() + " backward " + fpos);
			// With 5 tracks, fpos 3 becomes 2, and fpos 0 wraps to 4.
			if (fpos <= path.size() && fpos != 0) {
				fpos = fpos - 1;
			} else if (fpos > path.size() && fpos != 0) {
				fpos = path.size() - 1;
			} else if (fpos == 0) {
				fpos = path.size() - 1;
			} else if (fpos == path.size() && fpos != 0) {
				fpos = path.size() - 1;
			}
			Log.i("", path.size() + " backward " + fpos);
			// The data source is set before the UI labels change, so a bad path leaves the
			// previous title and duration on screen.
			player.setDataSource(path.get(fpos));

			tv_time.setText(duration.get(fpos));
			tv_length.setText("0.00");

			tv_song_name.setText(title.get(fpos));

			AudioFile audioFile1;
			try {
				// The cover is read from the file's tags. A failure only logs, and the old cover
				// stays shown while playback still continues.
				audioFile1 = AudioFileIO.read(new File(path.get(fpos)));

				Bitmap img = getCover(audioFile1);
				imageCover.setImageBitmap(img);
	            
			} catch (CannotReadException e1) {
				e1.printStackTrace();
			} catch (IOException e1) {
				e1.printStackTrace();
			} catch (TagException e1) {
				e1.printStackTrace();
			} catch (ReadOnlyFileException e1) {
				e1.printStackTrace();
			} catch (InvalidAudioFrameException e1) {
				e1.printStackTrace();
			}

			// prepare() is synchronous, so the UI thread waits until the file is ready to play.
			// start() is legal only after it succeeds.
			player.prepare();
			player.start();
			notification();
			mplayer = true;
			updateSeekProgress();
			}catch (IndexOutOfBoundsException e1) {
			}catch (IllegalArgumentException e5) {
			} catch (SecurityException e5) {
			} catch (IllegalStateException e5) {
			} catch (IOException e5) {
				// the track cannot be played: show the play button, not pause
				pause.setVisibility(View.GONE);
				play.setVisibility(View.VISIBLE);
			}
			break;
		/************************************ Forward button *************************************************/
		case R.id.forward:
			try {
				if (player != null) {
					if (player.isPlaying()) {
						player.stop();
					}
					player.release();
					player = null;
				}
				if (player == null)
					player = new MediaPlayer();
				player.setOnCompletionListener(this);
			
			pause.setVisibility(View.VISIBLE);
			play.setVisibility(View.GONE);
			Log.i("", " forward " + fpos);
			// This uses the same stepping as onCompletion: forward from the last index wraps
			// to 0, as backward wraps from 0 to the last.
			if (fpos < path.size() - 1) {
				// With 5 tracks, fpos 2 becomes 3, and fpos 4 wraps to 0.
				fpos = fpos + 1;
			} else if (fpos > path.size()) {
				fpos = 0;
			} else if (fpos >= path.size() - 1) {
				fpos = 0;
			}
			Log.i("", " forward " + fpos);
			player.setDataSource(path.get(fpos));

			tv_time.setText(duration.get(fpos));
			tv_length.setText("0.00");

			tv_song_name.setText(title.get(fpos));

			AudioFile audioFile;
			try {
				audioFile = AudioFileIO.read(new File(path.get(fpos)));

				Bitmap img = getCover(audioFile);
				imageCover.setImageBitmap(img);
			} catch (CannotReadException e1) {
				e1.printStackTrace();
			} catch (IOException e1) {
				e1.printStackTrace();
			} catch (TagException e1) {
				e1.printStackTrace();
			} catch (ReadOnlyFileException e1) {
				e1.printStackTrace();
			} catch (InvalidAudioFrameException e1) {
				e1.printStackTrace();
			}

			player.prepare();
			player.start();
			notification();
			mplayer = true;
			updateSeekProgress();
			} catch (IndexOutOfBoundsException e1) {
			}catch (IllegalArgumentException e5) {
			} catch (SecurityException e5) {
			} catch (IllegalStateException e5) {
			} catch (IOException e5) {
				// the track cannot be played: show the play button, not pause
				pause.setVisibility(View.GONE);
				play.setVisibility(View.VISIBLE);
			}
			break;
		}
	}

	/**
	 * Reads the whole file at mPath into memory in 1,024-byte chunks until read() returns -1. A
	 * missing file is logged and rethrown, and any other IOException propagates to the caller.
	 */
	public byte[] readFileToBytes() throws IOException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		try {
			InputStream is = new FileInputStream(new File(mPath));
			int nRead;
			byte[] temp = new byte[1024];
			while ((nRead = is.read(temp)) >= 0) {
				buffer.write(temp, 0, nRead);
			}
			is.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			throw e;
		}
		byte[] data = buffer.toByteArray();
		return data;
	}

	/**
	 * Releases any existing player and plays path.get(fpos) from the start. It follows the
	 * MediaPlayer order of new, setDataSource, prepare, start. If the file cannot be opened, the
	 * play button is shown again.
	 */
	public void player() {
	try
		{
		if (player != null) {
			if (player.isPlaying()) {
				player.stop();
				Log.i("", " player stop ");
			}
			player.release();
			player = null;
		}
		if (player == null)
			player = new MediaPlayer();
		
			Log.i("", player + " player playing " + player.isPlaying());
			pause.setVisibility(View.VISIBLE);
			play.setVisibility(View.GONE);

			player.setOnCompletionListener(this);

			player.setDataSource(path.get(fpos));

			AudioFile audioFile1;
			try {
				audioFile1 = AudioFileIO.read(new File(path.get(fpos)));
				Bitmap img = getCover(audioFile1);
				imageCover.setImageBitmap(img);
			} catch (CannotReadException e1) {
				e1.printStackTrace();
			} catch (IOException e1) {
				e1.printStackTrace();
			} catch (TagException e1) {
				e1.printStackTrace();
			} catch (ReadOnlyFileException e1) {
				e1.printStackTrace();
			} catch (InvalidAudioFrameException e1) {
				e1.printStackTrace();
			}
		
			player.prepare();
			player.start();
			updateSeekProgress();
			// The earlier notification is cancelled before a new one is posted under the same id
			// 0.
			notifycancel();
			notification();
			mplayer = true;
		} catch (IllegalArgumentException e5) {
			e5.printStackTrace();
		} catch (SecurityException e5) {
			e5.printStackTrace();
		} catch (IllegalStateException e5) {
			e5.printStackTrace();
		} catch (IOException e5) {
			e5.printStackTrace();
			pause.setVisibility(View.GONE);
			play.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Starts from the bundled default image and swaps it for the first embedded artwork when there
	 * is one. Any failure in the tag lookup, such as a file with no tag or no artwork, is
	 * swallowed and keeps the default.
	 */
	public Bitmap getCover(AudioFile f) throws IOException {
		byte[] binaryData = null;
		Bitmap icon = BitmapFactory.decodeResource(getResources(),
				R.drawable.yrhrjthfevwer);
		try {
			binaryData = f.getTag().getFirstArtwork().getBinaryData();
		} catch (Exception e) {

		}

		if (binaryData != null) {
			// BitmapFactory returns null for bytes it cannot decode, so artwork in an unreadable
			// format yields a null bitmap, not the default.
			icon = BitmapFactory.decodeByteArray(binaryData, 0,
					binaryData.length);

		}
         
		return icon;
	}

	/**
	 * Called when the shared player reaches the end of a track. It only advances to the next track
	 * when ssong is set, using the same wrap-around as the forward button. When ssong is false it
	 * does nothing here, because repeat relies on setLooping in updateSeekProgress.
	 */
	public void onCompletion(MediaPlayer mp) {
		
		Log.i("", " completed " + ssong);
		if (ssong) {

			try{
			// The completed player is stopped and released, and a new one is built, because a
			// player cannot take a second data source without being reset.
			player.stop();
			player.release();
			player = null;

			if (player == null)
				player = new MediaPlayer();
			player.setOnCompletionListener(this);
			pause.setVisibility(View.VISIBLE);
			play.setVisibility(View.GONE);
			
			Log.i("", " forward " + fpos);
			// Finishing the last track wraps to 0, as forward does.
			if (fpos < path.size() - 1) {
				fpos = fpos + 1;
			} else if (fpos > path.size()) {
				fpos = 0;
			} else if (fpos >= path.size() - 1) {
				fpos = 0;
			}
			Log.i("", " forward " + fpos);
			player.setDataSource(path.get(fpos));

			tv_time.setText(duration.get(fpos));
			tv_length.setText("0.00");

			tv_song_name.setText(title.get(fpos));

			player.prepare();
			player.start();
			notification();
			mplayer = true;

			mCurrentPosition = player.getCurrentPosition() / 1000;
			seek_bar.setProgress(mCurrentPosition);

			Log.i("", player.getCurrentPosition() + " percent "
					+ player.getDuration());

			Log.i("", " stop " + i.getStringExtra("paths") + "1");
			updateSeekProgress();
			// rsong is cleared after an advance. The repeat icon is not changed here.
			rsong = false;
			} catch (IndexOutOfBoundsException e) {
			} catch (IllegalArgumentException e) {
			} catch (SecurityException e) {
			} catch (IllegalStateException e) {
			} catch (IOException e) {
				pause.setVisibility(View.GONE);
				play.setVisibility(View.VISIBLE);
			}

		}
	}

	/**
	 * Reads the player's duration and position, and shows them as a percentage and as timer text.
	 * It then schedules itself again through seekUpdater. Any exception, such as an
	 * IllegalStateException from a released player, is swallowed before the repost, which ends the
	 * refresh chain.
	 */
	public void updateSeekProgress() {
		try{
		if(player!=null){
		totalDuration = player.getDuration();
		currentDuration = player.getCurrentPosition();
		progress = getProgressPercentage(currentDuration, totalDuration);

				seek_bar.setProgress(progress);

				tv_time.setText(milliSecondsToTimer(totalDuration));
				tv_length.setText(milliSecondsToTimer(currentDuration));

				// This reposts the same Runnable every 100 ms for as long as player is non-null,
				// so the seek bar and both time labels keep refreshing without any further call.
				// A pending one is dropped first, so extra calls keep a single chain of updates.
				handler.removeCallbacks(seekUpdater);
				handler.postDelayed(seekUpdater, 100);

				// The repeat flag is applied on every tick, so a tap on the repeat button takes
				// effect within about 100 ms while updates are running.
				if (rsong) {
					player.setLooping(true);
				} else {
					player.setLooping(false);

				}
		}
		} catch (Exception e) {
		}
	}

	/**
	 * Holds a single fixed Runnable so that removeCallbacks can find and drop the pending tick.
	 */
	private final Runnable seekUpdater = new Runnable() {
		public void run() {
			updateSeekProgress();
		}
	};

	/**
	 * Works in whole seconds. For example, 45,300 ms of 180,900 ms gives 45 / 180 * 100 = 25. When
	 * the total is under one second, the division gives NaN or Infinity, which intValue turns into
	 * 0 or Integer.MAX_VALUE.
	 */
	public int getProgressPercentage(long currentDuration, long totalDuration) {
		Double percentage = (double) 0;
		long currentSeconds = currentDuration / 1000;
		long totalSeconds = totalDuration / 1000;

		percentage = (((double) currentSeconds) / totalSeconds) * 100;

		return percentage.intValue();
	}

	/**
	 * Splits milliseconds into hours, minutes and seconds, and pads only the seconds to two
	 * digits. The hours part appears only when it is nonzero. For example, 185,000 ms gives
	 * "3:05", and 3,725,000 ms gives "1:2:05".
	 */
	public String milliSecondsToTimer(long milliseconds) {
		String finalTimerString = "";
		String secondsString = "";

		int hours = (int) (milliseconds / (1000 * 60 * 60));
		int minutes = (int) (milliseconds % (1000 * 60 * 60)) / (1000 * 60);
		int seconds = (int) ((milliseconds % (1000 * 60 * 60)) % (1000 * 60) / 1000);

		if (hours > 0) {
			finalTimerString = hours + ":";
		}

		if (seconds < 10) {
			secondsString = "0" + seconds;
		} else {
			secondsString = "" + seconds;
		}

		finalTimerString = finalTimerString + minutes + ":" + secondsString;
		return finalTimerString;
	}

	/********************************** Bannner Notification ************************************/
	public void notification() {
		nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// The tap intent carries tag "1", so onCreate reattaches to the running player and does
		// not restart the track. CLEAR_TOP reuses an existing instance of this activity in the
		// task.
		Intent notify_intent = new Intent(this, PopupActivity1.class);
		notify_intent.putExtra("val", val);
		notify_intent.putExtra("pos", fpos);
		notify_intent.putExtra("tag", "1");

		notify_intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// The request code comes from the current time, so each post gets a distinct PendingIntent
		// carrying the current fpos.
		PendingIntent contentIntent = PendingIntent.getActivity(this,
				(int) System.currentTimeMillis(), notify_intent, 0);
		notification = new Notification.Builder(this)
				.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(title.get(fpos))
				.setContentIntent(contentIntent).build();

		// The flags are assigned, not OR-ed in, so auto-cancel is the only flag set. DEFAULT_ALL
		// asks for the default sound, vibration and lights.
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		notification.defaults = Notification.DEFAULT_ALL;
		AudioManager audiomanager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// The ringer is silent while the notification is posted, then set back as the user had it.
		int ringerMode = audiomanager.getRingerMode();
		audiomanager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
		nm.notify(0, notification);
		audiomanager.setRingerMode(ringerMode);

	}

	/**
	 * Removes the id-0 notification, if any, and does nothing before the first notification() call
	 * has set nm.
	 */
	public void notifycancel() {

		if (nm != null) {
			nm.cancel(0);
		}

	}

	protected static final int RESULT_SPEECH = 1;

	@Override
	public void onBackPressed() {
		// The base call finishes the activity first. The static player is then released on both
		// paths, whether or not it is still playing, so a relaunch starts with no player.
		super.onBackPressed();
		// The player is stopped if it is playing and released, so no track continues after back
		// is pressed.
		if (player != null) {
			if (player.isPlaying()) {
				player.stop();
				player.release();
				player = null;

				Log.i("", " player stop ");
			} else {
				player.release();
				player = null;
				Log.i("", " player stop ");
			}
		}
		finish();
	}
}
