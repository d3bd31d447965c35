/*
 * Plays a local audio file in a popup screen with its embedded cover art, a progress bar, and
 * forward, backward, repeat and shuffle controls. onCreate loads a banner and an interstitial ad,
 * reads the "url" extra and calls initView, which wires the views, takes the track lists from
 * Frag_Listado and starts playback at once. A skip, or the end of a track while shuffle is on,
 * replaces the MediaPlayer with a new one built from the path at index fpos and restarts the
 * once-a-second progress updater. The repeat and shuffle click handlers always set the two flags
 * to opposite values, and each updater tick applies the repeat flag as looping. onDestroy stops
 * the updater and releases whichever player is current.
 */
package com.dorberix;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.appsreso.tubemp3.music4shared.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.exceptions.CannotReadException;
import org.jaudiotagger.audio.exceptions.InvalidAudioFrameException;
import org.jaudiotagger.audio.exceptions.ReadOnlyFileException;
import org.jaudiotagger.tag.TagException;

/**
 * The activity is the click, touch, completion and buffering listener for every control and for
 * each MediaPlayer it creates, so every replacement player must be re-registered with this.
 */
public class PopupActivity extends ActionBarActivity implements View.OnClickListener, View.OnTouchListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnBufferingUpdateListener {
	private ImageButton buttonPlayPause;
	private SeekBar seekBarProgress;
	public EditText editTextSongURL;

	private MediaPlayer mediaPlayer;
	private int mediaFileLengthInMilliseconds; // this value contains the song duration in milliseconds. Look at getDuration() method in MediaPlayer class

	/**
	 * Created during construction on the main thread, so the posted progress ticks run on the UI
	 * thread and can update views directly.
	 */
	private final Handler handler = new Handler();
	Intent i;
	TextView tv_time, tv_length, tv_song_name;
	ImageView repeat, shuffle, cover;
	boolean mplayer;

	ArrayList<String> path, duration, id, title;
	/**
	 * fpos is the index into path, duration and title of the track now playing and is moved by
	 * skips and completions; bpos keeps the starting index from the intent.
	 */
	int bpos, fpos, mCurrentPosition;
	/**
	 * rsong means repeat (the current track loops) and ssong means shuffle (a finished track moves
	 * on to the next index).
	 */
	boolean rsong, ssong;

	String url;
	private ImageButton backward, forward;
	/**
	 * Shown at the start of every onClick, whichever control was pressed.
	 */
	private InterstitialAd mInterstitial;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.popuplayout);

		AdView adView = this.findViewById(R.id.adMob1);
		// The emulator is registered as a test device for the banner request.
		AdRequest adRequest = new AdRequest.Builder()
				.addTestDevice(AdRequest.DEVICE_ID_EMULATOR).build();
		adView.loadAd(adRequest);

		mInterstitial = new InterstitialAd(this);
		mInterstitial.setAdUnitId(getString(R.string.InterstitialUnitId));
		mInterstitial.loadAd(new AdRequest.Builder().build());

		mInterstitial.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				super.onAdLoaded();
			}
		});

		// Permitting everything lets this screen read audio tags from disk and call the blocking
		// prepare on the main thread; the policy takes effect only at setThreadPolicy below.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
				.permitAll().build();
		getSupportActionBar().setBackgroundDrawable(
				new ColorDrawable(Color.parseColor("#996633")));

		getSupportActionBar().setTitle(
				Html.fromHtml("<font color=\"#ffffff\">MP3 Downloader</font>"));

		StrictMode.setThreadPolicy(policy);
		Intent intent = getIntent();
		// getExtras must not be null; url is a file path, used both to read tags through File and
		// as the MediaPlayer data source.
		this.url = intent.getExtras().getString("url");
		initView();

	}

	/**
	 * Progress is a percentage computed with float division, e.g. 30000 ms of 120000 ms gives 0.25
	 * * 100 = 25; integer division would give 0 until the end.
	 */
	private void primarySeekBarProgressUpdater() {
		// percentage of "was playing"/"song length"
		seekBarProgress
				.setProgress((int) (((float) mediaPlayer.getCurrentPosition() / mediaFileLengthInMilliseconds) * 100));
		if (mediaPlayer.isPlaying()) {
			// The updater reschedules itself every second only while playing, so after pause the
			// loop ends until the next call restarts it. Each call posts a new Runnable and removes
			// the earlier pending one, so only one chain runs.
			handler.removeCallbacks(progressUpdater);
			progressUpdater = new Runnable() {
				public void run() {
					primarySeekBarProgressUpdater();
					// Looping is set again on each tick, so a repeat toggle takes effect within
					// about a second while the track plays.
					if (rsong == true) {
						mediaPlayer.setLooping(true);
					} else {
						mediaPlayer.setLooping(false);
					}
				}
			};
			handler.postDelayed(progressUpdater, 1000);
		}
	}

	/**
	 * Starts from the bundled default image and replaces it only when the tag yields artwork
	 * bytes; a missing tag or artwork throws inside the try and keeps the default. decodeByteArray
	 * returns null for bytes it cannot decode, which leaves the cover view empty.
	 */
	public Bitmap getCover(AudioFile f) throws IOException {
		
		byte[] b = null;
		
		Bitmap bm=BitmapFactory.decodeResource(this.getResources(),R.drawable.yrhrjthfevwer);
		
		try {
			b = f.getTag().getFirstArtwork().getBinaryData();
			} catch (Exception e) {
				// no artwork: keep the default cover
			}

			if (b != null) {
				bm  =BitmapFactory.decodeByteArray(b, 0, b.length);
			}
		return bm;
	}

	/**
	 * This method initialise all the views in project
	 */
	private void initView() {
		buttonPlayPause = findViewById(R.id.ButtonTestPlayPause1);
		buttonPlayPause.setOnClickListener(this);
		backward = findViewById(R.id.backward);
		forward = findViewById(R.id.forward);
		tv_length = findViewById(R.id.tv_length);
		tv_time = findViewById(R.id.tv_time);
		repeat = findViewById(R.id.repeat);
		shuffle = findViewById(R.id.shuffle);
		cover = findViewById(R.id.imageCover);
		// Starting state: shuffle on and repeat off.
		ssong = true;
		repeat.setOnClickListener(this);
		shuffle.setOnClickListener(this);
		rsong = false;
		// These lists are shared with Frag_Listado, not copied. Indices in path, duration and title
		// are assumed to line up.
		title = Frag_Listado.arr_title;
		path = Frag_Listado.arr_path;
		duration = Frag_Listado.arr_duration;
		tv_song_name = findViewById(R.id.tv_song_name);
		i = this.getIntent();
		
		// tv_time shows the "size" extra and tv_length starts at zero; skips later put the
		// duration list entry in tv_time.
		tv_time.setText(i.getStringExtra("size"));
		tv_length.setText("0.00");
		tv_song_name.setText(i.getStringExtra("title"));
		// Skips step from this index, so "pos" should be the index of url in path; a missing extra
		// gives 0.
		fpos = i.getIntExtra("pos", 0);

		bpos = i.getIntExtra("pos", 0);
		Log.i("", i.getStringExtra("val") + " fpos " + i.getIntExtra("pos", 0));

		seekBarProgress = findViewById(R.id.SeekBarTestPlay1);
		seekBarProgress.setMax(99); // It means 100% .0-99
		seekBarProgress.setOnTouchListener(this);
		backward.setOnClickListener(this);
		forward.setOnClickListener(this);

		mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnBufferingUpdateListener(this); // Tell mediaplayer, on
														// which object the
														// oncomplition and
														// buffering should be
														// called
		mediaPlayer.setOnCompletionListener(this);
		
		// A cover that cannot be read is only logged; playback setup still goes ahead.
		AudioFile f = null;
		try {
			f = AudioFileIO.read(new File(url));
			Bitmap bm=getCover(f);
			cover.setImageBitmap(bm);
			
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

		try {
			// If setDataSource or prepare fails, nothing is started: the play button stays and the
			// user is told.
			mediaPlayer.setDataSource(url);
			mediaPlayer.prepare(); // Might take long! (for buffering, etc)
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, "Cannot play this song", Toast.LENGTH_LONG).show();
			return;
		}

		// Read only after a successful prepare; the updater and onTouch both scale by this length.
		mediaFileLengthInMilliseconds = mediaPlayer.getDuration(); // gets the
																	// song
																	// length in
																	// milliseconds

		if (!mediaPlayer.isPlaying()) {
			mediaPlayer.start();
			buttonPlayPause.setImageResource(R.drawable.fjosn_pause);
		} else {
			mediaPlayer.pause();
			buttonPlayPause.setImageResource(R.drawable.josg_gfay);
		}

		// Starts the progress chain now that playback is running.
		primarySeekBarProgressUpdater();
	}

	/**
	 * Holds the pending tick so it can be removed before a new one is posted and in onDestroy.
	 */
	Runnable progressUpdater;

	@Override
	public void onClick(View v) {
		mInterstitial.show();

		if (v.getId() == R.id.ButtonTestPlayPause1) {
			/** ImageButton onClick event handler. Method which start/pause mediaplayer playing */
			if (!mediaPlayer.isPlaying()) {
				Log.i("start", "start");
				mediaPlayer.start();
				buttonPlayPause.setImageResource(R.drawable.fjosn_pause);
			} else {
				mediaPlayer.pause();
				Log.i("pause", "pause");
				buttonPlayPause.setImageResource(R.drawable.josg_gfay);
			}

			// After a pause this updates the bar once and posts nothing; after a resume it starts
			// the chain again.
			primarySeekBarProgressUpdater();
		}
		if (v.getId() == R.id.forward) {
			try {
				// The old player is stopped and released, and a new instance is created for the
				// next track. The new player gets the completion and buffering listeners, so a
				// finished track still moves on after a skip.
				if (mediaPlayer != null) {
					if (mediaPlayer.isPlaying()) {
						mediaPlayer.stop();
					}
					mediaPlayer.release();
					mediaPlayer = null;
				}
				if (mediaPlayer == null) {
					mediaPlayer = new MediaPlayer();
					mediaPlayer.setOnCompletionListener(this);
					mediaPlayer.setOnBufferingUpdateListener(this);
				}
				buttonPlayPause.setImageResource(R.drawable.fjosn_pause);
				Log.i("", " forward " + fpos);
				// With 5 tracks, fpos 3 becomes 4 and fpos 4 wraps to 0. With an empty list fpos
				// becomes 0 and path.get throws IndexOutOfBoundsException, which is caught below
				// without a message.
				if (fpos < path.size() - 1) {
					fpos++;
				} else if (fpos > path.size()) {
					fpos = 0;
				} else if (fpos >= path.size() - 1) {
					fpos = 0;
				}
				Log.i("", " forward " + fpos);
				// The data source is set before the cover and labels, so a bad index leaves them
				// showing the previous track.
				mediaPlayer.setDataSource(path.get(fpos));
				
				AudioFile f = null;
				try {
					f = AudioFileIO.read(new File(path.get(fpos)));
					Bitmap bm=getCover(f);
					cover.setImageBitmap(bm);
					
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
				
				tv_time.setText(duration.get(fpos));
				tv_length.setText("0.00");
				tv_song_name.setText(title.get(fpos));
				// prepare blocks until the file is ready; it must come after setDataSource and
				// before start.
				mediaPlayer.prepare(); // Might take long! (for buffering, etc)
				mediaPlayer.start();
				mplayer = true;
				primarySeekBarProgressUpdater();

			} catch (IndexOutOfBoundsException e) {
			} catch (IllegalArgumentException e) {
			} catch (SecurityException e) {
			} catch (IllegalStateException e) {
			} catch (IOException e) {
				// the track cannot be played: show the play button, not pause
				buttonPlayPause.setImageResource(R.drawable.josg_gfay);
			}

		}
		if (v.getId() == R.id.backward) {
			try {
				if (mediaPlayer != null) {
					if (mediaPlayer.isPlaying()) {
						mediaPlayer.stop();
					}
					mediaPlayer.release();
					mediaPlayer = null;
				}
				if (mediaPlayer == null) {
					mediaPlayer = new MediaPlayer();
					mediaPlayer.setOnCompletionListener(this);
					mediaPlayer.setOnBufferingUpdateListener(this);
				}
				buttonPlayPause.setImageResource(R.drawable.fjosn_pause);
				Log.i("", path.size() + " backward " + fpos);

				// With 5 tracks, fpos 2 becomes 1 and fpos 0 wraps to 4.
				if (fpos <= path.size() && fpos != 0) {
					fpos--;
				} else if (fpos > path.size() && fpos != 0) {
					fpos = path.size() - 1;
				} else if (fpos == 0) {
					fpos = path.size() - 1;
				} else if (fpos == path.size() && fpos != 0) {
					fpos = path.size() - 1;
				}
				Log.i("", path.size() + " backward " + fpos);
				mediaPlayer.setDataSource(path.get(fpos));
				
				AudioFile f = null;
				try {
					f = AudioFileIO.read(new File(path.get(fpos)));
					Bitmap bm=getCover(f);
					cover.setImageBitmap(bm);
					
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
				
				tv_time.setText(duration.get(fpos));
				tv_length.setText("0.00");
				tv_song_name.setText(title.get(fpos));
				mediaPlayer.prepare(); // Might take long! (for buffering, etc)
				mediaPlayer.start();
				mplayer = true;
				primarySeekBarProgressUpdater();
			} catch (IndexOutOfBoundsException e) {
			} catch (IllegalArgumentException e) {
			} catch (SecurityException e) {
			} catch (IllegalStateException e) {
			} catch (IOException e) {
				// the track cannot be played: show the play button, not pause
				buttonPlayPause.setImageResource(R.drawable.josg_gfay);
			}
		}
		if (v.getId() == R.id.repeat) {

			// Turning repeat on turns shuffle off and the reverse, so exactly one flag is true;
			// looping itself changes only at the next updater tick.
			if (rsong == true) {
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
		}

		if (v.getId() == R.id.shuffle) {

			// Mirrors the repeat toggle from the other side, keeping rsong and ssong opposite.
			if (ssong == true) {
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

		}

	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		/** Seekbar onTouch event handler. Method which seeks MediaPlayer to seekBar primary progress position*/
		if (v.getId() == R.id.SeekBarTestPlay1) {
			if (mediaPlayer.isPlaying()) {
				SeekBar sb = (SeekBar) v;
				// Integer division comes first: for 200000 ms and progress 40, (200000 / 100) * 40
				// = 80000 ms; lengths below 100 ms give 0. Seeking happens only while playing.
				int playPositionInMillisecconds = (mediaFileLengthInMilliseconds / 100) * sb.getProgress();
				mediaPlayer.seekTo(playPositionInMillisecconds);
			}
		}
		// Returning false lets the SeekBar handle the touch as well, so its thumb still moves.
		return false;
	}

	@Override
	public void onBackPressed() {
		Log.i("onBackPressed", "onBackPressed");
		// Stops playback before closing; onDestroy releases the player.
		mediaPlayer.stop();
		PopupActivity.this.finish();
		super.onBackPressed();

	}

	@Override
	protected void onDestroy() {
		// However the screen goes (back, rotation, the system), the updates end and the player is
		// freed.
		handler.removeCallbacks(progressUpdater);
		// Releases the current player, which after a skip or completion is the newest instance and
		// not the first one made in initView.
		mediaPlayer.release();
		super.onDestroy();
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// Advances only while shuffle is on; with repeat on, the looping set by the updater keeps
		// the track playing.
		try {
			if (ssong == true) {

				mediaPlayer.stop();
				mediaPlayer.release();
				mediaPlayer = null;

				if (mediaPlayer == null) {
					mediaPlayer = new MediaPlayer();
					mediaPlayer.setOnCompletionListener(this);
					mediaPlayer.setOnBufferingUpdateListener(this);
				}
				buttonPlayPause.setImageResource(R.drawable.fjosn_pause);
				Log.i("", " forward " + fpos);
				// Steps like forward: after the last index it wraps to 0.
				if (fpos < path.size() - 1) {
					fpos++;
				} else if (fpos > path.size()) {
					fpos = 0;
				} else if (fpos >= path.size() - 1) {
					fpos = 0;
				}
				Log.i("", " forward " + fpos);
				mediaPlayer.setDataSource(path.get(fpos));
				tv_time.setText(duration.get(fpos));
				tv_length.setText("0.00");
				tv_song_name.setText(title.get(fpos));
				mediaPlayer.prepare(); // Might take long! (for buffering, etc)
				mediaPlayer.start();
				mplayer = true;

				// Just after start the position is near zero, so the bar shows the start; the
				// updater's next tick replaces this with the percentage.
				mCurrentPosition = mediaPlayer.getCurrentPosition() / 1000;
				seekBarProgress.setProgress(mCurrentPosition);
				Log.i("",
						mediaPlayer.getCurrentPosition() + " percent "
								+ mediaPlayer.getDuration());
				Log.i("", " stop " + i.getStringExtra("paths") + "1");
				primarySeekBarProgressUpdater();

				// ssong is true in this branch, so clearing rsong keeps the two flags opposite.
				rsong = false;

			}
		} catch (IndexOutOfBoundsException e) {
		} catch (IllegalArgumentException e) {
		} catch (SecurityException e) {
		} catch (IllegalStateException e) {
		} catch (IOException e) {
			buttonPlayPause.setImageResource(R.drawable.josg_gfay);
		}
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		// Buffering progress goes to the secondary bar, on the same 0 to 99 scale as the playback
		// percentage.
		seekBarProgress.setSecondaryProgress(percent);
	}

}
