package com.dorberix;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.Toast;

import com.appsreso.tubemp3.music4shared.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

public class Player1 extends ActionBarActivity implements View.OnClickListener, View.OnTouchListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnBufferingUpdateListener {
	public EditText editTextSongURL;
	private final Handler handler = new Handler();
	private InterstitialAd mInterstitial;

	private ImageButton buttonPlayPause;

	private SeekBar seekBarProgress;

	private MediaPlayer mediaPlayer;
	private int mediaFileLengthInMilliseconds; // this value contains the song
												// duration in milliseconds.
												// Look at
												// getDuration() method in
												// MediaPlayer class

	Runnable progressUpdater;

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.player1);
		// Banner ad
		AdView adView = this.findViewById(R.id.adMob1);
		AdRequest adRequest = new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR).build();
		adView.loadAd(adRequest);
		// fullscreen ad
		mInterstitial = new InterstitialAd(this);
		mInterstitial.setAdUnitId(getString(R.string.InterstitialUnitId));
		mInterstitial.loadAd(new AdRequest.Builder().build());
		mInterstitial.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				super.onAdLoaded();
			}
		});
		// Actionbar
		getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#996633")));
		getSupportActionBar().setTitle(Html.fromHtml("<font color=\"#ffffff\">MP3 Downloader</font>"));
		// allow network access on the main thread
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		// This must be set before initView, because prepare() reads from the URL on this thread.
		StrictMode.setThreadPolicy(policy);
		// The launching intent must carry a "url" extra, and it must be read before initView,
		// which hands it to the player.
		url = getIntent().getExtras().getString("url");

		// create the MediaPlayer
		initView();
	}
String url;
String title;
	/**
	 * Method which updates the SeekBar primary progress by current song playing
	 * position
	 */
	private void primarySeekBarProgressUpdater() {
		// The float cast keeps the division from truncating to 0. For example, 60000 ms played of
		// 240000 ms gives 0.25 * 100 = 25.
		seekBarProgress
				.setProgress((int) (((float) mediaPlayer.getCurrentPosition() / mediaFileLengthInMilliseconds) * 100f)); // This
																														// math
																														// construction
																														// give
																														// a
																														// percentage
																														// of
																														// "was
																														// playing"/"song
																														// length"
		if (mediaPlayer.isPlaying()) {
			// A pending update from before a pause is dropped, so only one chain runs.
			handler.removeCallbacks(progressUpdater);
			progressUpdater = new Runnable() {
				public void run() {
					primarySeekBarProgressUpdater();
				}
			};
			// Reschedules itself every 1000 ms only while playing. Pausing ends the chain, and
			// onClick restarts it.
			handler.postDelayed(progressUpdater, 1000);
		}
	}

	/**
	 * Method which initialize the player view and set the player view's on
	 * click listeners and SeekBar change listener.
	 */
	private void initView() {
		// initialize view objects
		this.buttonPlayPause = findViewById(R.id.ButtonTestPlayPause1);
		this.buttonPlayPause.setOnClickListener(this);

		this.seekBarProgress = findViewById(R.id.SeekBarTestPlay1);
		// Progress is a percentage, and the buffering percent also lands on this same scale.
		this.seekBarProgress.setMax(99); // It means 100% .0-99
		this.seekBarProgress.setOnTouchListener(this);

		this.mediaPlayer = new MediaPlayer();
		this.mediaPlayer.setOnBufferingUpdateListener(this);
		this.mediaPlayer.setOnCompletionListener(this);

		try {
			this.mediaPlayer.setDataSource(url);
			// prepare() is synchronous, so the duration and the start below only follow once the
			// stream is ready.
			this.mediaPlayer.prepare();
		} catch (Exception e) {
			e.printStackTrace();
			// Nothing to play: the play button stays and the user is told.
			Toast.makeText(this, "Cannot play this song", Toast.LENGTH_LONG).show();
			return;
		}

		// Read once, after prepare; onTouch uses it to turn a percentage back into milliseconds.
		this.mediaFileLengthInMilliseconds = this.mediaPlayer.getDuration(); // gets
																				// the
																				// song
																				// length
		// in
		// milliseconds from
		// URL

		if (!this.mediaPlayer.isPlaying()) {
			// Right after prepare the player is not playing, so this branch starts playback at
			// once.
			this.mediaPlayer.start();
			this.buttonPlayPause.setImageResource(R.drawable.fjosn_pause);
		} else {
			this.mediaPlayer.pause();
			this.buttonPlayPause.setImageResource(R.drawable.josg_gfay);
		}

		primarySeekBarProgressUpdater();
	}

	@Override
	public void onClick(View v) {
		// The interstitial is shown on every click, before play or pause toggles.
		mInterstitial.show();
		if (v.getId() == R.id.ButtonTestPlayPause1) {
			/** ImageButton onClick event handler. Method which start/pause mediaplayer playing */
			if (!this.mediaPlayer.isPlaying()) {
				Log.i("start", "start");
				this.mediaPlayer.start();
				this.buttonPlayPause.setImageResource(R.drawable.fjosn_pause);
			} else {
				this.mediaPlayer.pause();
				Log.i("pause", "pause");
				this.buttonPlayPause.setImageResource(R.drawable.josg_gfay);
			}

			primarySeekBarProgressUpdater();
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (v.getId() == R.id.SeekBarTestPlay1) {
			/**
			 * Seekbar onTouch event handler. Method which seeks MediaPlayer to
			 * seekBar primary progress position
			 */
			if (this.mediaPlayer.isPlaying()) {
				SeekBar sb = (SeekBar) v;
				// Dividing first works in whole hundredths. For example, 250099 ms / 100 = 2500,
				// and 2500 * 40 = 100000 ms; the remainder is dropped.
				int playPositionInMillisecconds = (this.mediaFileLengthInMilliseconds / 100) * sb.getProgress();
				// Seeking happens only while playing, so touches on a paused bar move the thumb
				// but not the player.
				this.mediaPlayer.seekTo(playPositionInMillisecconds);
			}
		}
		// Returning false lets the SeekBar handle the touch itself and move its thumb.
		return false;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		/** Method which updates the SeekBar secondary progress by current song loading from URL position */
		this.seekBarProgress.setSecondaryProgress(percent);
	}

	@Override
	public void onBackPressed() {
		Log.i("onBackPressed", "onBackPressed");
		// stop comes before release, and the field is cleared after, so no later call reaches the
		// released player.
		mediaPlayer.stop();
		mediaPlayer.release();
		mediaPlayer = null;
		// Drops a pending update so it cannot run against the cleared player.
		handler.removeCallbacks(progressUpdater);

		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		// Rotation or the system finishing the screen also ends the updates and frees the player.
		handler.removeCallbacks(progressUpdater);
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
		super.onDestroy();
	}

}
