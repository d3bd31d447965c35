/*
 * Lists the saved playlist entries from DatabaseHandler as a pull-to-refresh list that grows a
 * page at a time. The getlist task reads the entries from offset max in the background and reads
 * each file's tags to get its cover. It appends each entry to maplist and to the static parallel
 * lists, then swaps in a PlaylistAdapter over a copy of maplist and advances max by ten. Tapping a
 * row offers Play, which starts PopupActivity1 with the entry's fields, or Remove, which deletes
 * the entry from the database and from every list. A second path pages MediaStore playlist names
 * into arr_title through getSdcardAudios, Audiogrip and Audioadapter, whose rows open showpopup.
 */
package com.dorberix;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.appsreso.tubemp3.music4shared.R;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.dorberix.db.DatabaseHandler;
import com.dorberix.db.Playlist;
import com.dorberix.utility.LoadAds;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.exceptions.CannotReadException;
import org.jaudiotagger.audio.exceptions.InvalidAudioFrameException;
import org.jaudiotagger.audio.exceptions.ReadOnlyFileException;
import org.jaudiotagger.tag.TagException;

public class PlaylistsActivity extends Fragment {

	/**
	 * Static, so the contents outlive each fragment instance and are reachable from other classes;
	 * onCreateView clears the title, duration and path lists before the first page loads.
	 */
	public static ArrayList<String> arr_title = new ArrayList<String>();
	public static ArrayList<String> arr_duration = new ArrayList<String>();
	public static ArrayList<String> arr_path = new ArrayList<String>();
	public static ArrayList<String> arr_album = new ArrayList<String>();

	DecimalFormat decimalFormat;
	DatabaseHandler db;
	AlertDialog dialog;
	File from, to;
	String path;
	PullToRefreshListView lv;
	/**
	 * One cover per loaded entry, kept at the same index as arr_path by getlist, which adds the
	 * default cover when a file's tags cannot be read.
	 */
	public static ArrayList<Bitmap> arr_bitmap = new ArrayList<Bitmap>();
	public static boolean popup = false;
	ArrayList<String> arr_id = new ArrayList<String>();
	ArrayList<String> arr_artist = new ArrayList<String>();
	Audioadapter adapter;
	/**
	 * max is the database offset getlist loads the next page from; pos is the index into the
	 * adapter's data of the row last tapped in PlaylistAdapter.
	 */
	int Audio_column_index, count, max, pos;
	Cursor Audiocursor;
	/**
	 * Row offset for the MediaStore query in Audiogrip, moved on by ten after each page in
	 * getSdcardAudios.
	 */
	int offset = 0;
	Handler handler;
	ArrayList<String> toBeScanned = new ArrayList<String>();
	/**
	 * Every loaded entry in load order, keyed by "id", "path", "artist", "title", "duration" and
	 * "album"; PlaylistAdapter is always built from a copy of it.
	 */
	ArrayList<HashMap<String, String>> maplist = new ArrayList<HashMap<String, String>>();
	// The application, which the background load reads the default cover through, so leaving the
	// tab while it runs does not need the detached fragment.
	Context context;

	/**
	 * Resets paging and the shared lists, asks the media scanner to index the download folder,
	 * wires pull-to-refresh, and starts loading the first page, in that order.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.activity_playlists,
				container, false);

		LoadAds.loadInterstitialAds(getActivity());
		// Both counters start at zero, so the first query of either path reads from the first row.
		max = 0;
		offset = 0;
		lv = rootView.findViewById(R.id.lvlist);
		decimalFormat = new DecimalFormat("#.##");
		arr_id.clear();
		arr_duration.clear();
		arr_title.clear();
		arr_path.clear();
		arr_bitmap.clear();
		// Only pulling past the bottom of the list triggers onRefresh, so each pull loads the next
		// page rather than reloading the list.
		lv.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		db = new DatabaseHandler(getActivity());
		context = getActivity().getApplicationContext();

		adapter = new Audioadapter();
		path = Environment.getExternalStorageDirectory().toString()
				+ "/MP3_Downloader";

		// Ask the media scanner to pick up the download folder
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			// Before KitKat the else branch sends ACTION_MEDIA_MOUNTED for the folder's file URI
			// instead, which makes the scanner rescan the storage.
			Intent mediaScanIntent = new Intent(
					Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
			File file = new File(path);
			Uri contentUri = Uri.fromFile(file);
			mediaScanIntent.setData(contentUri);
			getActivity().sendBroadcast(mediaScanIntent);
		} else {
			getActivity().sendBroadcast(
					new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri
							.parse("file://" + path)));
		}

		// Each pull starts a fresh getlist, which reads from the current max, so pages arrive one
		// after another as long as each load finishes before the next pull.
		lv.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {

				new getlist().execute();

			}
		});
		new getlist().execute();
		return rootView;
	}

	/**
	 * Background load of one page of MediaStore playlist names into arr_title through Audiogrip.
	 */
	public class getSdcardAudios extends AsyncTask<String, Void, Void> {
		ProgressDialog dialog;
		String result;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = new ProgressDialog(getActivity());
			dialog.setTitle("Loading ");
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dialog.setMessage("Please wait...");
			dialog.setCancelable(false);

		}

		@Override
		protected Void doInBackground(String... params) {
			Audiogrip();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Only the first page attaches the adapter; later pages add to arr_title, which that
			// same adapter reads its count and rows from.
			if (offset == 0) {
				lv.setAdapter(adapter);
			}
			// Advances by the query's LIMIT of 10, so the third load reads rows 21 to 30.
			offset = offset + 10;
			lv.onRefreshComplete();
			super.onPostExecute(result);
		}
	}

	/**
	 * Runs on the background thread and appends each playlist name from one MediaStore page to
	 * arr_title; it reads no other column.
	 */
	public void Audiogrip() {
		String[] proj = { MediaStore.Audio.Playlists._ID,
				MediaStore.Audio.Playlists.NAME };
		final String where = MediaStore.Audio.Playlists.NAME.length()
				+ " > 0 ";
		// The LIMIT and OFFSET ride on the sort-order string, so the provider returns at most ten
		// rows in descending name order starting at offset.
		Audiocursor = getActivity().getContentResolver().query(
				MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, proj, where,
				null, "name DESC LIMIT 10 OFFSET " + offset);
		try {
			// Kept in the count field; the loop below walks the cursor itself and does not use it.
			count = Audiocursor.getCount();

			if (Audiocursor.moveToFirst()) {
				do {

					String title = Audiocursor.getString(Audiocursor
							.getColumnIndexOrThrow(MediaStore.Audio.Playlists.NAME));
					arr_title.add(title);
				} while (Audiocursor.moveToNext());

			}
		} catch (NullPointerException e) {
			return;
		} finally {
			if (Audiocursor != null) {
				Audiocursor.close();
			}
		}
	}

	/**
	 * Shows one row per entry in arr_title, inflating a new row view on every call instead of
	 * reusing convertView.
	 */
	public class Audioadapter extends BaseAdapter {
		@Override
		public int getCount() {
			return arr_title.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			View v = getActivity().getLayoutInflater().inflate(
					R.layout.customdllist, null);
			TextView tv_name = v.findViewById(R.id.tv_name);
			TextView tv_size = v.findViewById(R.id.tv_size);
			TextView tv_artist = v.findViewById(R.id.tv_artist);
			ImageView iv_image = v.findViewById(R.id.image);

			try {
				tv_name.setText(arr_title.get(position));
			} catch (Exception e) {
				e.getMessage();
			}
			// The listener belongs to the whole list, so each getView replaces it; every version
			// does the same thing and passes the tapped position on to showpopup.
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View v, int pos,
						long arg3) {
					showpopup(pos);
				}
			});
			return v;
		}
	}

	/**
	 * Shows the rows of its own copy of maplist and takes each row's cover from the static
	 * arr_bitmap at the same position.
	 */
	public class PlaylistAdapter extends BaseAdapter {
		ArrayList<String> _filenames = new ArrayList<String>();
		private Activity _activity;
		private ArrayList<HashMap<String, String>> data = new ArrayList<HashMap<String, String>>();

		public PlaylistAdapter(Activity activity,
				ArrayList<HashMap<String, String>> filenames) {
			_activity = activity;
			// A copy: the next page is appended to maplist in the background while this adapter
			// is shown.
			data = new ArrayList<HashMap<String, String>>(filenames);
		}

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			View v = getActivity().getLayoutInflater().inflate(
					R.layout.customplaylist, null);
			TextView tv_name = v.findViewById(R.id.tv_name);
			TextView tv_size = v.findViewById(R.id.tv_size);
			TextView tv_artist = v.findViewById(R.id.tv_artist);
			ImageView iv_image = v.findViewById(R.id.image);
			TextView tv_album = v.findViewById(R.id.tv_album);

			try {
				// Any exception while filling the row is caught, so the fields not yet set stay
				// empty while the row itself still appears.
				tv_name.setText(data.get(position).get("title"));
				tv_size.setText(data.get(position).get("duration"));
				tv_artist.setText(data.get(position).get("album"));
				tv_album.setText(data.get(position).get("artist"));
				iv_image.setImageBitmap((arr_bitmap.get(position)));
			} catch (Exception e) {
				e.getMessage();
			}
			// As in Audioadapter, each getView replaces the list-wide click listener; all of them
			// work on this adapter's data.
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View v, int posi,
						long arg3) {
					LoadAds.loadInterstitialAds(getActivity());
					// The pull-to-refresh list counts its header as row 0
					pos = posi - 1;
					View promptsView = LayoutInflater.from(getActivity())
							.inflate(R.layout.activity_todo_popup, null);
					AlertDialog.Builder builder = new AlertDialog.Builder(
							getActivity());
					builder.setView(promptsView);
					// With the header offset removed, a tap on list position 3 reads data.get(2),
					// the third entry.
					builder.setTitle(data.get(pos).get("title"));
					ListView list = promptsView
							.findViewById(R.id.list);
					// The dialog offers two choices, so the handler below is called with position
					// 0 for Play and 1 for Remove.
					String arr[] = { "Play", "Remove from playlist" };
					ArrayAdapter<String> modedataadapter = new ArrayAdapter<String>(
							getActivity(), android.R.layout.simple_list_item_1,
							arr);
					modedataadapter.setDropDownViewResource(R.id.list);
					list.setAdapter(modedataadapter);
					list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> arg0, View v,
								int position, long arg3) {
							if (position == 0) {
								// PopupActivity1 receives the entry's path, its database id under
								// "image", its duration under "size", its title and its index pos,
								// plus the markers tag "0" and val "playlist".
								getActivity().startActivity(
										new Intent(getActivity(),
												PopupActivity1.class)
												.putExtra("paths",
														data.get(pos).get(
																"path"))
												.putExtra("image",
														data.get(pos).get("id"))
												.putExtra(
														"size",
														data.get(pos).get(
																"duration"))
												.putExtra(
														"title",
														data.get(pos).get(
																"title"))
												.putExtra("pos", pos)
												.putExtra("tag", "0")
												.putExtra("val", "playlist"));

							} else if (position == 1) {
								// The database row is deleted by id before the in-memory lists
								// change, so the entry is gone even if the list update below
								// throws.
								db.deleteplaylist(data.get(pos).get("id"));
								// maplist is passed to the new adapter as its data list, so
								// removing from maplist also removes the row from the list shown;
								// the adapter is replaced so the view rebuilds from that list. The
								// parallel lists PopupActivity1 plays from drop it too.
								maplist.remove(pos);
								arr_title.remove(pos);
								arr_path.remove(pos);
								arr_duration.remove(pos);
								arr_album.remove(pos);
								arr_bitmap.remove(pos);
								arr_id.remove(pos);
								arr_artist.remove(pos);
								// the stored rows after it move up one, so the next page starts
								// one earlier
								max = max - 1;
								lv.setAdapter(new PlaylistAdapter(
										getActivity(), maplist));

								Toast.makeText(getActivity(),
										"Removed from Playlist",
										Toast.LENGTH_LONG).show();
							} else if (position == 2) {
								Intent share = new Intent(
										Intent.ACTION_SEND);
								share.setType("image/*");
								share.putExtra(
										Intent.EXTRA_SUBJECT,
										getString(R.string.app_name));
								share.putExtra(Intent.EXTRA_STREAM,
										Uri.parse(data.get(pos).get("path")));
								startActivity(Intent.createChooser(share,
										"Share with"));

							}

							else if (position == 3) {

							}

							else if (position == 4) {
								AlertDialog.Builder alert = new AlertDialog.Builder(
										getActivity());
								alert.setTitle(data.get(pos).get("title")
										+ " Edit tags");
								from = new File(arr_title.get(pos));
								final EditText input = new EditText(
										getActivity());
								input.setText(from.getName());
								alert.setView(input);
								alert.setPositiveButton("OK",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int whichButton) {
												String value = input
														.getEditableText()
														.toString();
												String path = data
														.get(pos).get(
																"title")
														.toString();
												String name = from.getName();
												path = path.replace(name,
														value);
												to = new File(path);
												from.renameTo(to);
												db.updatename(
														data.get(pos).get(
																"id"),
														value);

												HashMap<String, String> map = new HashMap<String, String>();

												map.put("id", data.get(pos)
														.get("id"));
												map.put("path",
														data.get(pos).get(
																"path"));
												map.put("artist",
														data.get(pos).get(
																"artist"));
												map.put("title", value);
												map.put("duration",
														data.get(pos).get(
																"duration"));
												map.put("album",
														data.get(pos).get(
																"album"));
												maplist.remove(pos);
												maplist.add(pos, map);

												lv.setAdapter(new PlaylistAdapter(
														getActivity(),
														maplist));

												Toast.makeText(
														getActivity(),
														"Renamed Audio",
														Toast.LENGTH_LONG)
														.show();
											}
										});
								alert.setNegativeButton(
										"CANCEL",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int whichButton) {
												dialog.cancel();
											}
										});
								AlertDialog alertDialog = alert.create();
								alertDialog.show();

							}

							else if (position == 5) {
								db.deleteplaylist(data.get(pos).get("id"));
								Toast.makeText(getActivity(),
										"Removed from Playlist ",
										Toast.LENGTH_LONG).show();
								maplist.remove(pos);
								lv.setAdapter(new PlaylistAdapter(
										getActivity(), maplist));

							}
							// Closes the options dialog after any choice; it is read through the
							// field assigned below, which holds the dialog created for the last
							// tap.
							dialog.dismiss();
						}
					});
					// Stored in the fragment's field so the inner item listener can reach and
					// dismiss it.
					dialog = builder.create();
					dialog.show();
				}
			});
			return v;
		}
	}

	/**
	 * Background page load of saved entries; the fields hold the current entry's values while the
	 * loop runs.
	 */
	class getlist extends AsyncTask<String, String, String> {
		String title, path, album, duration, id, artist;

		@Override
		public void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... arg) {
			// Asks the database for entries starting at offset max, so it runs off the UI thread.
			List<Playlist> playlist = db.getAllplaylist(max);

			for (Playlist cn : playlist) {
				HashMap<String, String> map = new HashMap<String, String>();
				id = cn.getid();
				path = cn.getpath();
				artist = cn.getartist();
				title = cn.gettitle();
				duration = cn.getduration();
				album = cn.getalbum();

				map.put("id", id);
				map.put("path", path);
				map.put("artist", artist);
				map.put("title", title);
				map.put("duration", duration);
				map.put("album", album);
				AudioFile audioFile;
				// The cover comes from the file's tags; a file that cannot be read gets the default
				// cover below, so arr_bitmap keeps lining up with the rows.
				try {
					audioFile = AudioFileIO.read(new File(path));
					Bitmap img = getCover(audioFile);
					arr_bitmap.add(img);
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
				// The sizes are equal only when the try block added no cover for this entry: with
				// 3 entries loaded both lists hold 3, a failed read leaves arr_bitmap at 3 so the
				// default makes it 4, and a successful read has already made it 4.
				if (arr_bitmap.size() == arr_path.size()) {
					arr_bitmap.add(BitmapFactory.decodeResource(context.getResources(),
							R.drawable.yrhrjthfevwer));
				}

				// These parallel static lists are appended in the same order as maplist so that
				// index i refers to the same entry in each.
				arr_artist.add(artist);
				arr_path.add(path);
				arr_id.add(id);
				arr_duration.add(duration);
				arr_album.add(album);
				arr_title.add(title);
				maplist.add(map);

			}
			return null;
		}

		@Override
		protected void onPostExecute(String file_url) {
			// An empty result keeps the current adapter; otherwise a new adapter over a copy of
			// the whole maplist replaces it, so every loaded page is shown again.
			if (maplist.size() > 0) {
				lv.setAdapter(new PlaylistAdapter(getActivity(), maplist));
			}
			// Called whether or not any rows came back, so the pull indicator always stops.
			lv.onRefreshComplete();
			// Grows by ten whatever number of rows came back; after the first load the next page
			// starts at offset 10, less one for each removal.
			max += 10;
		}
	}

	/**
	 * Builds the options dialog for row x of the MediaStore name list, titled with arr_title at x
	 * and offering "Play" and "Add to playlist".
	 */
	public void showpopup(int x) {

		final int pos = x;
		View promptsView = LayoutInflater.from(getActivity()).inflate(
				R.layout.activity_todo_popup, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		builder.setView(promptsView);

		builder.setTitle(arr_title.get(pos));
		ListView list = promptsView.findViewById(R.id.list);

		String arr[] = { "Play", "Add to playlist" };

		ArrayAdapter<String> modedataadapter = new ArrayAdapter<String>(
				getActivity(), android.R.layout.simple_list_item_1, arr);
		modedataadapter.setDropDownViewResource(R.id.list);
		list.setAdapter(modedataadapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View v,
					final int position, long arg3) {

				if (position == 0) {

				}

				else if (position == 1) {

				}

				else if (position == 2) {

				}

				else if (position == 3) {

				}

				else if (position == 4) {
					AlertDialog.Builder alert = new AlertDialog.Builder(
							getActivity());

					alert.setTitle("Edit tags");
					from = new File(arr_path.get(position));
					final EditText input = new EditText(getActivity());
					input.setText(from.getName());
					alert.setView(input);
					alert.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									String value = input.getEditableText()
											.toString();
									String path = arr_path.get(position)
											.toString();
									String name = from.getName();
									path = path.replace(name, value);
									to = new File(path);
									from.renameTo(to);

									ContentValues values = new ContentValues();
									values.put(MediaStore.MediaColumns.DATA,
											path);
									values.put(MediaStore.MediaColumns.TITLE,
											value);
									getActivity()
											.getContentResolver()
											.update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
													values,
													MediaStore.MediaColumns._ID
															+ "="
															+ Integer.parseInt(arr_id
																	.get(position)),
													null);
									Toast.makeText(getActivity(),
											"Renamed Audio",
											Toast.LENGTH_LONG).show();
								}
							});
				}
			}
		});
		// Kept in the dialog field like the playlist dialog, replacing whichever dialog was stored
		// there before.
		dialog = builder.create();
		dialog.show();
	}

	/**
	 * Scales bm to newWidth by newHeight with a scale matrix; note the height comes before the
	 * width in the parameters. A 200 by 100 bitmap sized to 50 by 50 gets scale factors 0.25 and
	 * 0.5.
	 */
	public Bitmap getResizedBitmap(Bitmap bm, int newHeight, int newWidth) {

		int width = bm.getWidth();

		int height = bm.getHeight();

		float scaleWidth = ((float) newWidth) / width;

		float scaleHeight = ((float) newHeight) / height;

		Matrix matrix = new Matrix();

		matrix.postScale(scaleWidth, scaleHeight);
		// Passing false turns off bilinear filtering, so the resized pixels are sampled without
		// smoothing.
		Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height,
				matrix, false);

		return resizedBitmap;

	}

	/**
	 * Returns the decoded first embedded artwork of audioFile, or the app's default drawable when
	 * there is none.
	 */
	public Bitmap getCover(AudioFile audioFile) throws IOException {
		Bitmap bitmapThumb;
		byte[] imageData = null;

		// Default artwork when the file has none
		bitmapThumb = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.yrhrjthfevwer);

		// Any exception here, such as a file with no tag or no artwork, is swallowed and leaves
		// imageData null, so the default cover is kept.
		try {

			imageData = audioFile.getTag().getFirstArtwork().getBinaryData();
		} catch (Exception e) {
		}
		// If the bytes are not a decodable image, decodeByteArray returns null and that null is
		// returned in place of the default cover.
		if (imageData != null) {
			bitmapThumb = BitmapFactory.decodeByteArray(imageData, 0,
					imageData.length);
		}
		return bitmapThumb;
	}

}
