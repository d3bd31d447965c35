/*
 * Searches one or two online music catalogues for a typed query, lists the matching tracks, and
 * lets the user stream or download the one picked. A search can start from the keyboard's search
 * action, the search icon, or a launching intent that carries extras. Each start clears the shared
 * result state and runs the soundcloud and/or jamendo task, as filtro selects. Each task appends
 * rows to lists and imgurl off the UI thread, then either rebuilds the list adapter from a copy of
 * lists or retries on empty results. A row click stores playid, dtitle and ssrc, which
 * resolveUrlplay turns into urlplay for either the player activity or DownloadService.
 */
package com.dorberix;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.appsreso.tubemp3.music4shared.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.dorberix.utility.DownloadService;
import com.dorberix.utility.JSONParser;
import com.dorberix.utility.LoadAds;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A fragment that is also the click listener for the search icon; its clicks arrive in onClick.
 */
public class MainActivity extends Fragment implements
		View.OnClickListener
{

	View rootView;
	EditText et_search;
	String urlplay;
	/**
	 * playid, dtitle and ssrc describe the row last chosen in the result list; resolveUrlplay and
	 * download read them, so a row click must set them before either runs.
	 */
	public String playid, dtitle, searchvalue, ssrc, query;
	ToggleButton toggleButton;
	SeekBar seek_bar;
	boolean tag;
	TextView tv_time;
	ProgressBar net_progressBar;
	static MediaPlayer mediaPlayer;
	AlertDialog dialog;
	Button play, pause, download, close;
	DecimalFormat decimalFormat;
	ArrayList<String> arr_title = new ArrayList<String>();
	ArrayList<String> arr_tag = new ArrayList<String>();
	ArrayList<String> arr_duration = new ArrayList<String>();
	ArrayList<String> arr_image = new ArrayList<String>();
	ArrayList<String> arr_videourl = new ArrayList<String>();
	ArrayList<String> arr_fileSize = new ArrayList<String>();

	/**
	 * Thumbnail addresses, appended in the same loop step as the matching row in lists, so index i
	 * in both refers to the same track; getView relies on this alignment.
	 */
	public ArrayList<String> imgurl = new ArrayList<String>();

	/**
	 * The shared result rows; each map has the keys title, id and src. Both search tasks append to
	 * it, and each new search clears it.
	 */
	private ArrayList<HashMap<String, String>> lists = new ArrayList<HashMap<String, String>>();

	InputMethodManager imm;
	ImageView lblsearch;
	EditText lblSearchText;

	boolean player;
	String search;
	private InterstitialAd mInterstitial;

	/**
	 * page is both a fresh-search marker and a retry counter: 2 means a new search, which shows
	 * the progress dialog. Each onPostExecute adds 2 to it.
	 */
	int page = 2, start_index = 1, vimeo_page = 1;
	/**
	 * Created with the fragment on the UI thread, so runnables posted from doInBackground run on
	 * the UI thread.
	 */
	private final Handler handler = new Handler();

	customAdapter adapter;
	/**
	 * filtro[0] turns on the soundcloud search and filtro[1] the jamendo search; the filter dialog
	 * writes into this array in place.
	 */
	public boolean[] filtro = new boolean[] { true, true };

	PullToRefreshListView list, lvlist;
	boolean toggle = false, viewtoggle = false, toggle_download = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// This local view, not the rootView field, is what the editor listener below captures to
		// hide the keyboard.
		View rootView = inflater.inflate(R.layout.activity_main, container,
				false);

		AdView adView = rootView.findViewById(R.id.adMob1);
		// The banner request marks the emulator as a test device.
		AdRequest adRequest = new AdRequest.Builder()
				.addTestDevice(AdRequest.DEVICE_ID_EMULATOR).build();
		adView.loadAd(adRequest);

		mInterstitial = new InterstitialAd(getActivity());
		mInterstitial
				.setAdUnitId(getString(R.string.InterstitialUnitId));
		mInterstitial.loadAd(new AdRequest.Builder().build());

		mInterstitial.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				super.onAdLoaded();
			}

		});

		// Lets every operation pass this thread's StrictMode policy, so network and disk work on
		// the main thread, such as the thumbnail downloads in customAdapter.getView, is not
		// flagged.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
				.permitAll().build();
		StrictMode.setThreadPolicy(policy);

		list = rootView.findViewById(R.id.lvlist);

		lblSearchText = rootView.findViewById(R.id.lblSearchText);
		lblsearch = rootView.findViewById(R.id.lblsearch);
		lblsearch.setOnClickListener(this);

		tag = false;
		decimalFormat = new DecimalFormat("#.##");

		// The adapter field is still null here; rows appear only when a search task's
		// onPostExecute installs a new customAdapter.
		list.setAdapter(adapter);
		// The list refreshes only when pulled from its bottom end; the tasks end the refresh
		// indicator with onRefreshComplete.
		list.setMode(PullToRefreshBase.Mode.PULL_FROM_END);

		// Needed for onCreateOptionsMenu to be called, which adds the filter item.
		setHasOptionsMenu(true);

		imm = (InputMethodManager) getActivity().getSystemService(
				Context.INPUT_METHOD_SERVICE);

		lblSearchText
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {

					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						// Only the search action starts a search, but the method returns true for
						// every action, so all editor actions are consumed.
						if (actionId == EditorInfo.IME_ACTION_SEARCH) {

							// Spaces are removed, not encoded, so "daft punk" becomes "daftpunk".
							// The tasks ignore the value passed to execute and read lblSearchText
							// again, with the same stripping.
							String et = lblSearchText.getText().toString()
									.replace(" ", "");
							Log.i("et", et);
							if (checkConnection()) {
								arr_duration.clear();
								arr_fileSize.clear();
								arr_image.clear();
								arr_title.clear();
								arr_tag.clear();
								arr_videourl.clear();

								// Resetting page to 2 makes the tasks treat this as a fresh
								// search: they show the progress dialog and begin the empty-result
								// retry cycle from its start.
								page = 2;
								start_index = 1;
								vimeo_page = 1;
								lists.clear();
								imgurl.clear();

								// With both filters on, both tasks run. Each onPostExecute
								// rebuilds the adapter from lists as it stands at that moment, so
								// the task that finishes last shows the rows from both sources.
								if (filtro[0] == true && filtro[1] == true) {
									new soundcloud().execute(et);
									new jamendo().execute(et);
								} else if (filtro[0] == true) {
									new soundcloud().execute(et);
								} else if (filtro[1] == true) {
									new jamendo().execute(et);
								}
							} else
								Toast.makeText(
										getActivity(),
										"Please Check Your Internet Connection.",
										Toast.LENGTH_SHORT).show();

							// The keyboard is hidden whether or not a search was started.
							imm.hideSoftInputFromWindow(rootView
									.getWindowToken(), 0);
						}
						return true;
					}
				});

		// When the activity was launched with extras, a search starts at once for the "searchtext"
		// extra.
		if (getActivity().getIntent().getExtras() != null) {

			if (checkConnection()) {
				arr_duration.clear();
				arr_fileSize.clear();
				arr_image.clear();
				arr_title.clear();
				arr_tag.clear();
				arr_videourl.clear();

				page = 2;
				start_index = 1;
				vimeo_page = 1;
				lists.clear();
				imgurl.clear();

				// et is read before setText, but the tasks read lblSearchText again in
				// doInBackground, after the extra has been placed in the field, so they search for
				// the extra's text.
				String et = lblSearchText.getText().toString()
						.replace(" ", "");

				lblSearchText.setText(getActivity().getIntent()
						.getStringExtra("searchtext"));
				if (filtro[0] == true && filtro[1] == true) {
					new soundcloud().execute(et);
					new jamendo().execute(et);
				} else if (filtro[0] == true) {
					new soundcloud().execute(et);
				} else if (filtro[1] == true) {
					new jamendo().execute(et);
				}
			} else
				Toast.makeText(getActivity(),
						"Please Check Your Internet Connection.",
						Toast.LENGTH_SHORT).show();
		}
		return rootView;
	}

	/**
	 * Blocks while it fetches and decodes the image, so it belongs off the main thread. It returns
	 * null on an IOException, and also when the stream cannot be decoded as a bitmap.
	 */
	public static Bitmap getBitmapFromURL(String src) {
		Bitmap myBitmap = null;
		try {
			Log.e("src", src);
			URL url = new URL(src);
			HttpURLConnection connection = (HttpURLConnection) url
					.openConnection();
			connection.setDoInput(true);
			connection.connect();
			InputStream input = connection.getInputStream();
			myBitmap = BitmapFactory.decodeStream(input);
			input.close();
			connection.disconnect();
			Log.e("Bitmap", "returned");

		} catch (IOException e) {
			e.printStackTrace();
			Log.e("Exception", "" + e.getMessage());

		}
		return myBitmap;
	}

	/** A service's address: the preference named after it, or the address itself. */
	String host(String address) {
		return PreferenceManager.getDefaultSharedPreferences(getActivity())
				.getString(address, address);
	}

	public boolean checkConnection() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getActivity()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Returns false when there is no active network, because getActiveNetworkInfo returns
		// null; otherwise that network must be both available and connected.
		return connectivityManager.getActiveNetworkInfo() != null
				&& connectivityManager.getActiveNetworkInfo().isAvailable()
				&& connectivityManager.getActiveNetworkInfo().isConnected();
	}

	@Override
	public void onClick(View v) {

		// Only the search icon is handled; all other views fall through to default.
		switch (v.getId()) 
		{

		case R.id.lblsearch:
			// The same reset and dispatch as the editor's search action, except that the keyboard
			// is not hidden here.
			String et = lblSearchText.getText().toString().replace(" ", "");
			if (checkConnection()) {
				arr_duration.clear();
				arr_fileSize.clear();
				arr_image.clear();
				arr_title.clear();
				arr_tag.clear();
				arr_videourl.clear();

				page = 2;

				start_index = 1;
				vimeo_page = 1;
				lists.clear();
				imgurl.clear();

				if (filtro[0] == true && filtro[1] == true) {
					new soundcloud().execute(et);
					new jamendo().execute(et);
				} else if (filtro[0] == true) {
					new soundcloud().execute(et);
				} else if (filtro[1] == true) {
					new jamendo().execute(et);
				}
			} else {
				Toast.makeText(getActivity(),
						"Please Check Your Internet Connection.",
						Toast.LENGTH_SHORT).show();
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Sends a NewDownload request to DownloadService with urlplay as its source, so resolveUrlplay
	 * must run first. The target file is MP3Download/<title>.mp3 on external storage.
	 */
	public void download(String trackid, String title) {
		Intent cd_service = new Intent(getActivity(), DownloadService.class);
		cd_service.putExtra("Action", "NewDownload");

		File folder = null;
		String sdcard = Environment.getExternalStorageDirectory()
				+ "/MP3Download/";

		folder = new File(sdcard);
		if (!folder.exists()) {
			folder.mkdirs();
		}

		// The title comes from a search result and may hold separators. For example, "../x"
		// resolves outside MP3Download, so the check fails and the download is dropped with only a
		// log line.
		folder = new File(sdcard, "/" + title + ".mp3");
		if (!isInsideFolder(new File(sdcard), folder)) {
			Log.e("folder", "Invalid file name: " + title);
			return;
		}

		cd_service.putExtra("downloadUrl", urlplay);
		Log.i("folder", folder.toString());
		cd_service.putExtra("fileName", folder.toString());
		cd_service.putExtra("quality", "64");
		cd_service.putExtra("title", title);
		cd_service.putExtra("videoID", "1");
		getActivity().startService(cd_service);

	}

	/**
	 * Canonical paths resolve "..", "." and symbolic links before the comparison. The separator
	 * appended to base keeps a sibling such as /MP3Download2/a.mp3 from matching /MP3Download/. An
	 * IOException counts as outside.
	 */
	private static boolean isInsideFolder(File base, File file) {
		try {
			String basePath = base.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(basePath);
		} catch (IOException e) {
			return false;
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Inflate the menu; this adds items to the action bar if it is present.
		inflater.inflate(R.menu.main, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle presses on the action bar items
		boolean ret = false;
		// The filter item opens the source dialog; other items go to the superclass.
		switch (item.getItemId()) {
		case R.id.filter:
			mostrarDialogFilter();
			ret = true;
			break;

		default:
			ret = super.onOptionsItemSelected(item);
			break;
		}
		return ret;
	}

	/**
	 * Each checkbox writes straight into filtro, so a change takes effect before OK is pressed.
	 * The dialog cannot be cancelled, so OK is the only way out.
	 */
	private void mostrarDialogFilter() {
		AlertDialog mAlertDialog = new AlertDialog.Builder(getActivity())
				.setMultiChoiceItems(R.array.select_dialog, filtro,
						new DialogInterface.OnMultiChoiceClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton, boolean isChecked) {
								filtro[whichButton] = isChecked;
							}
						})
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// At least one source must stay selected
								if (filtro[0] == false && filtro[1] == false) {
									mostrarDialogFilter();
								}
							}
						}).setCancelable(false).create();

		mAlertDialog.show();
	}

	/**
	 * Fetches up to 10 matching tracks as a JSON array and adds one row per track, with src set to
	 * "soundcloud". Its result field is never assigned, so onPostExecute receives null and bases
	 * its work on lists.
	 */
	public class soundcloud extends AsyncTask<String, Void, String> {

		String result;
		String json;
		JSONParser jParser;
		JSONArray tracks;
		JSONObject object;
		ProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			dialog = new ProgressDialog(getActivity());
			dialog.setTitle("Searching");
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dialog.setMessage("Please wait...");
			dialog.setCancelable(false);

			// The spinner appears only for a fresh search (page 2) or a retry (tag true), and only
			// while the activity is alive and not finishing.
			if (page == 2 || tag == true) {

				if (getActivity() != null && !getActivity().isFinishing()) {
					dialog.show();
				}

			}
		}

		@Override
		protected String doInBackground(String... params) {

			String et = lblSearchText.getText().toString().replace(" ", "");
			// Uri.encode percent-encodes the already space-stripped query before it is appended as
			// q.
			String url = host("http://api.soundcloud.com") + "/tracks.json?client_id=YOUR_SOUNDCLOUD_CLIENT_ID&limit="
					+ 10 + "&q=" + Uri.encode(et);

			searchvalue = search;

			Log.i("", " url " + url);
			jParser = new JSONParser();
			json = jParser.getJSONFromUrl(url, getActivity());
			try {
				// A response that is not a JSON array throws here; the catch-all below logs it,
				// and lists stays unchanged.
				tracks = new JSONArray(json);

				Log.i("", "  tracks.length() " + tracks.length());
				if (tracks.length() > 0) {

					for (int i = 0; i < tracks.length(); i++) {

						HashMap<String, String> hMap = new HashMap<String, String>();
						object = tracks.getJSONObject(i);

						// optString yields an empty string for a missing key, so a track without
						// artwork still adds an entry to imgurl and keeps the two lists aligned.
						String title = object.optString("title");

						String id = object.optString("id");
						String artwork_url = object.optString("artwork_url");

						Log.i("title", title);
						Log.i("artwork_url", artwork_url);

						imgurl.add(artwork_url);
						hMap.put("title", title);
						hMap.put("id", id);
						hMap.put("src", "soundcloud");

						lists.add(hMap);
					}

				} else {

					// The toast is shown on the UI thread, where the handler was made.
					if (tracks.length() <= 0) {
						handler.post(new Runnable() {
							public void run() {
								Toast.makeText(getActivity(), "No results found",
										Toast.LENGTH_LONG).show();
							}
						});
					}
				}
			} catch (Exception e) {
				System.out.println(e);
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			String et = lblSearchText.getText().toString().replace(" ", "");

			// The dialog is dismissed only if it is showing, which happens only when it was opened
			// in onPreExecute.
			if ((page == 2 || tag == true || lists.size() > 0) && dialog != null
					&& dialog.isShowing()) {

				dialog.hide();
				dialog.dismiss();
			}

			Log.i("", "  lists.size() " + lists.size());
			// Any rows count as success, including rows added by the other source's task; page
			// moves on by 2, and tag is cleared so later runs show no dialog.
			if (lists.size() > 0) {
				list.setAdapter(new customAdapter(getActivity(), lists));
				page = page + 2;
				tag = false;

			} else {

				// With no results the task re-runs the same query and sets tag so the next run
				// shows its dialog. page cycles 2, 4, back to 2; once it is back at 2 the query is
				// not run again, so empty results end the retries.
				page = page + 2;
				if (page == 6)
					page = 2;

				// When offline, the retry is skipped and a toast is shown, but page has already
				// moved, so the next empty result continues the cycle from there.
				if (checkConnection()) {
					if (page != 2) {
						new soundcloud().execute(et);
						tag = true;
					}
				} else
					Toast.makeText(getActivity(),
							"Please Check Your Internet Connection.",
							Toast.LENGTH_SHORT).show();

			}
			// Ends the pull-to-refresh state whether or not rows arrived.
			list.onRefreshComplete();
		}
	}

	/**
	 * Fetches up to 10 tracks whose names match the query, reads the "results" array of the JSON
	 * reply, and adds rows taken from name, id and album_image, with src set to "jamendo".
	 */
	public class jamendo extends AsyncTask<String, Void, String> {

		String result;
		String json;
		JSONParser jParser;
		JSONArray tracks;
		JSONObject object;
		ProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			dialog = new ProgressDialog(getActivity());
			dialog.setTitle("Searching");
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dialog.setMessage("Please wait...");
			dialog.setCancelable(false);

			if (page == 2 || tag == true) {

				if (getActivity() != null && !getActivity().isFinishing()) {
					dialog.show();
				}

			}
		}

		@Override
		protected String doInBackground(String... params) {

			// A new HTTP client is built for each run.
			HttpClient client = new DefaultHttpClient();
			String et = lblSearchText.getText().toString().replace(" ", "");

			HttpGet post = new HttpGet(host("https://api.jamendo.com") + "/v3.0/tracks/?client_id=YOUR_JAMENDO_CLIENT_ID&limit=10&namesearch=" + Uri.encode(et));
			try {
				HttpResponse response = client.execute(post);
				HttpEntity entity = response.getEntity();
				// The whole body becomes the task's result, but onPostExecute decides what to do
				// from lists, not from this value.
				result = EntityUtils.toString(entity);

				if (result != null) {
					try {

						JSONObject jsono = new JSONObject(result);
						// A missing "results" key gives an empty string; new JSONArray("") then
						// throws a JSONException, which is caught, and no rows are added.
						String data = jsono.optString("results");
						Log.i("data", data);
						JSONArray jArray = new JSONArray(data);
						Log.i("array", String.valueOf(jArray.length()));
						if (jArray.length() > 0) {
							for (int i = 0; i < jArray.length(); i++) {
								Log.i("in", "in" + i);

								HashMap<String, String> hMap = new HashMap<String, String>();

								String title = jArray.getJSONObject(i)
										.optString("name");
								Log.i("title", title);

								String id = jArray.getJSONObject(i).optString(
										"id");

								// Added to imgurl in the same step as the row, keeping the indexes
								// aligned for getView.
								String artwork_url = jArray.getJSONObject(i)
										.optString("album_image");

								Log.i("urlimg", artwork_url);
								imgurl.add(artwork_url);
								Log.i("id", id);

								hMap.put("title", title);
								hMap.put("id", id);
								hMap.put("src", "jamendo");

								lists.add(hMap);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

				}

			} catch (ClientProtocolException e) {

				e.printStackTrace();
			} catch (IOException e) {

				e.printStackTrace();
			}
			return result;

		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			String et = lblSearchText.getText().toString().replace(" ", "");

			if ((page == 2 || tag == true || lists.size() > 0) && dialog != null
					&& dialog.isShowing()) {

				dialog.hide();
				dialog.dismiss();
			}

			Log.i("", "  lists.size() " + lists.size());
			if (lists.size() > 0) {
				list.setAdapter(new customAdapter(getActivity(), lists));
				page = page + 2;
				tag = false;

			} else {

				// Same retry cycle as the soundcloud task: page goes 2, 4, then wraps to 2, where
				// the retries end, and tag forces the dialog on the re-run.
				page = page + 2;
				if (page == 6)
					page = 2;

				if (checkConnection()) {
					if (page != 2) {
						new jamendo().execute(et);
						tag = true;
					}
				} else
					Toast.makeText(getActivity(),
							"Please Check Your Internet Connection.",
							Toast.LENGTH_SHORT).show();

			}
			list.onRefreshComplete();

		}
	}

	/**
	 * Shows a snapshot of the rows. Each getView call inflates a new row view, and the rows'
	 * thumbnails come from the shared imgurl list by the same position.
	 */
	public class customAdapter extends BaseAdapter {
		private Context context;
		private ArrayList<HashMap<String, String>> data = new ArrayList<HashMap<String, String>>();
		private LayoutInflater inflater = null;

		public customAdapter(Context context,
				ArrayList<HashMap<String, String>> items) {

			this.context = context;
			// A copy: the search tasks clear and append to their list in the background while
			// this adapter is shown.
			data = new ArrayList<HashMap<String, String>>(items);

			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		}

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself, not the row's map.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// convertView is not reused; every call inflates a fresh row.
			View v = getActivity().getLayoutInflater().inflate(
					R.layout.customlist, null);

			TextView title = v.findViewById(R.id.title);
			TextView duration = v.findViewById(R.id.duration);
			TextView size = v.findViewById(R.id.length);

			ImageView thumbnail = v.findViewById(R.id.thumb_image);

			try 
			{
				// Html.fromHtml turns markup or entities in a title, such as "&amp;", into display
				// text.
				title.setText(Html.fromHtml(data.get(position).get("title")));
				
				try 
				{
					// The thumbnail is downloaded and decoded right here, for each row shown. An
					// empty or malformed address throws MalformedURLException, an IOException, so
					// it is caught and logged.
					URL imageURL = new URL(imgurl.get(position));
					InputStream imageStream = imageURL.openStream();
					Bitmap imageBitmap = BitmapFactory.decodeStream(imageStream);
					imageStream.close();

					thumbnail.setImageBitmap(imageBitmap);
				}
				catch (IOException e) 
				{
					Log.e("error", "Downloading Image Failed");
				}

				if (!data.get(position).get("duration").equals("")) {
					duration.setText("Duration :"
							+ data.get(position).get("duration"));
				}

				if (!data.get(position).get("size").equals("")) {

					size.setText("Size :" + data.get(position).get("size"));
				}
				Log.i("img1", imgurl.get(position));
				Log.i("" + position, data.get(position).get("duration") + " "
						+ "start " + data.get(position).get("size"));

			} 
			catch (Exception e) 
			{
				e.getMessage();
			}
			
			// Each getView call replaces the list's click listener, so the latest one handles
			// clicks, reading rows from this adapter's data.
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() 
			{
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3)
				{
					// LoadAds.loadInterstitialAds is called on each row click, before the choice
					// dialog is built.
					LoadAds.loadInterstitialAds(getActivity());
					
					LayoutInflater mInflater = LayoutInflater.from(getActivity());
					// Positions are shifted by one for the pull-to-refresh header
					playid = data.get(arg2 - 1).get("id");
					dtitle = data.get(arg2 - 1).get("title");
					ssrc = data.get(arg2 - 1).get("src");

					// OK streams the track through LoadData, Download resolves urlplay and hands
					// it to download, and CANCEL only closes the dialog.
					AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
					alert.setTitle("Play and Download Song");
					alert.setMessage(data.get(arg2 - 1).get("title"));
					alert.setPositiveButton("OK", new DialogInterface.OnClickListener() 
					{
						@Override
						public void onClick(DialogInterface dialog, int whichButton) 
						{
							LoadData task = new LoadData();
							task.execute();
						}
					});
					
					alert.setNeutralButton("Download", new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int whichButton)
						{
							// Must come before download, which reads urlplay.
							resolveUrlplay();
							download(playid, dtitle);
						}
					});

					alert.setNegativeButton("CANCEL",new DialogInterface.OnClickListener() 
					{
						public void onClick(DialogInterface dialog, int whichButton) 
						{
							dialog.cancel();
						}
					});
					
					AlertDialog alertDialog = alert.create();
					alertDialog.show();

				}
			});
			return v;
		}
	}

	/** Sets urlplay to the stream of the chosen row, by its source. */
	void resolveUrlplay() {
		// urlplay comes from the clicked row's source when both filters are on, otherwise from
		// whichever single source is selected.
		if (filtro[0] == true && filtro[1] == true) {
			if (ssrc.equals("soundcloud")) {
				urlplay = host("https://api.soundcloud.com") + "/tracks/" + playid + "/stream?client_id=YOUR_SOUNDCLOUD_CLIENT_ID";
			} else if (ssrc.equals("jamendo")) {
				urlplay = host("https://storage.jamendo.com") + "//?trackid=" + playid + "&format=mp31";
			}
		} else if (filtro[0] == true) {
			urlplay = host("https://api.soundcloud.com") + "/tracks/" + playid + "/stream?client_id=YOUR_SOUNDCLOUD_CLIENT_ID";
		} else if (filtro[1] == true) {
			urlplay = host("https://storage.jamendo.com") + "//?trackid=" + playid + "&format=mp31";
		}
	}

	/**
	 * Shows an indeterminate, non-cancellable progress dialog, builds the stream address from the
	 * chosen row, opens the player, then dismisses the dialog on the UI thread.
	 */
	public class LoadData extends AsyncTask<Void, Void, Void> {
		ProgressDialog progressDialog;

		@Override
		protected void onPreExecute() {
			progressDialog = ProgressDialog.show(getActivity(),
					"Loading Songs", "Loading...", true);

		}

		@Override
		protected Void doInBackground(Void... arg0) {

			// The activity is started from the background thread; progressDialog is dismissed after.
			resolveUrlplay();

			// The stream address goes in the "url" extra and the row's title in "urltitle".
			Intent i = new Intent(getActivity(), Player1.class);
			i.putExtra("url", urlplay);
			i.putExtra("urltitle", dtitle);
			startActivity(i);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Runs after doInBackground has returned, that is, after startActivity was called.
			progressDialog.dismiss();
		}
	}
}
