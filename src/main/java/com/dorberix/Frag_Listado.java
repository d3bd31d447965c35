/*
 * Lists audio files from the device media store whose path contains "MP3Download", ten at a time,
 * longest first, and offers actions on each one. An AsyncTask loads a page in the background when
 * the view is created and on each pull-from-end refresh. Each page is appended to parallel lists
 * of title, duration, id, path, album, artist and cover, and offset then moves ahead by ten.
 * Audioadapter draws rows from those lists by position. Tapping a row opens a dialog that plays
 * the file in PopupActivity, deletes it from the media store, renames the file and its entry, or
 * adds it to the playlist database. Every action indexes all the lists with the same position, so
 * they must stay the same length and order.
 */
package com.dorberix;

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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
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
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.dorberix.db.DatabaseHandler;
import com.dorberix.db.Playlist;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.exceptions.CannotReadException;
import org.jaudiotagger.audio.exceptions.InvalidAudioFrameException;
import org.jaudiotagger.audio.exceptions.ReadOnlyFileException;
import org.jaudiotagger.tag.TagException;

public class Frag_Listado extends Fragment {

   PullToRefreshListView lv;
   /**
    * Parallel lists: index i in each one describes the same track. They are static, so all
    * instances share them, and onCreateView clears them.
    */
   public static ArrayList<String> arr_title = new ArrayList<String>();
   public static ArrayList<String> arr_duration = new ArrayList<String>();
   public static ArrayList<String> arr_id = new ArrayList<String>();
   public static ArrayList<String> arr_path = new ArrayList<String>();
   public static ArrayList<String> arr_album = new ArrayList<String>();
   public static ArrayList<Bitmap> arr_bitmap = new ArrayList<Bitmap>();
   /**
    * Unlike the lists above, this one is an instance field, and onCreateView does not clear it.
    */
   ArrayList<String> arr_artist = new ArrayList<String>();
   public static boolean popup = false;

   Handler handler;
   Cursor Audiocursor;
   Audioadapter adapter;
   int count;
   DecimalFormat decimalFormat;

   int Audio_column_index;
   String path;
   File from, to;
   /**
    * Row offset of the next page in the media-store query. At 0 the task shows its spinner and
    * sets the adapter; later pages only notify the adapter.
    */
   int offset = 0;
   ArrayList<String> toBeScanned = new ArrayList<String>();


   /**
    * The action dialog for a tapped row, dismissed after any choice is made.
    */
   AlertDialog dialog;

   /**
    * Index into the parallel lists of the row last tapped. The action handlers and the rename
    * dialog read it after the tap handler sets it.
    */
   int pos;
   // The application, which the background load reads the media store and the default cover
   // through, so leaving the tab while it runs does not need the detached fragment.
   Context context;


   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container,
                            Bundle savedInstanceState) {
      // Inflate the layout for this fragment
      View rootView = inflater.inflate(R.layout.activity_song, container,
              false);

      AdView adView = rootView.findViewById(R.id.adMob1);
      // Ads are requested with the emulator registered as a test device.
      AdRequest  adRequest = new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR).build();
      adView.loadAd(adRequest);

      // A new view starts again from the first page, so the lists must be emptied too.
      offset = 0;
      lv = rootView.findViewById(R.id.lvlist);
      context = getActivity().getApplicationContext();
      decimalFormat = new DecimalFormat("#.##");
      arr_id.clear();
      arr_duration.clear();
      arr_title.clear();
      arr_path.clear();
      arr_album.clear();
      arr_bitmap.clear();
      // Pulling from the end of the list loads the next page.
      lv.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
      Log.i("", "oncreate fragment");
      adapter = new Audioadapter();
      lv.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
         @Override
         public void onRefresh(PullToRefreshBase<ListView> refreshView) {
            new getSdcardAudios().execute();
         }
      });
      // The first page is loaded as soon as the view is created, without waiting for a pull.
      new getSdcardAudios().execute();
      return rootView;
   }

   // Loads the next page of audio files in the background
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
         if(offset == 0) {
            // The spinner is shown only for the first page; later pages load under the
            // pull-to-refresh indicator.
            dialog.show();
         }
      }

      @Override
      protected Void doInBackground(String... arg0) {

         // Appends to the shared lists off the main thread; the adapter's row count is not updated
         // until onPostExecute.
         Audiogrip();
         return null;
      }

      @Override
      protected void onPostExecute(Void result) {
         // The adapter is set only on the first page; later pages only notify, so the list keeps
         // its scroll position. The rows appended in the background are shown from here on.
         adapter.rows = arr_title.size();
         if(offset == 0){
            dialog.dismiss();
            Log.i("", "if adapter");
            lv.setAdapter(adapter);
         } else {
            Log.i("", "else adapter");
            adapter.notifyDataSetChanged();
         }
         // The offset moves ahead by ten even when a page returns fewer rows. For example, the
         // third load uses OFFSET 20.
         offset += 10;
         // Ends the pull indicator that the refresh listener started.
         lv.onRefreshComplete();
         Log.i("", "refresh complete");
         super.onPostExecute(result);
      }

   }


   /**
    * Reads one page of matching rows from the media store and appends one entry per row to each
    * parallel list, in the same order. A cover that cannot be read is replaced by the default
    * drawable.
    */
   public void Audiogrip() {

      String[] projection = {MediaStore.Audio.Media._ID,
              MediaStore.Audio.Media.DATA,
              MediaStore.Audio.Media.DISPLAY_NAME,
              MediaStore.Audio.Media.ALBUM,
              MediaStore.Audio.Media.SIZE,
              MediaStore.Audio.Media.DURATION,
              MediaStore.Audio.Media.TITLE,
              MediaStore.Audio.Media.ARTIST
      };

      // LIMIT and OFFSET ride on the sort clause. With offset 20 this returns rows 21 to 30,
      // ordered from the longest duration down.
      Audiocursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection,
              MediaStore.Audio.Media.DATA + " like ? ", new String[] { "%MP3Download%"}, 
              MediaStore.Audio.Media.DURATION + " DESC LIMIT 10 OFFSET " + offset );
      Log.i("path", ""+ MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
      try {
         // A null cursor throws here; the catch below logs the error and adds nothing.
         count = Audiocursor.getCount();
         Log.i("count", String.valueOf(count));

         // An empty page makes moveToFirst return false, so the lists are left unchanged.
         if (Audiocursor.moveToFirst()) {

            do {
               String name = Audiocursor
                       .getString(Audiocursor
                               .getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));

               String album = Audiocursor
                       .getString(Audiocursor
                               .getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM));

               // The duration in milliseconds is read as an int, formatted, and stored in
               // arr_duration. For example, 185000 is shown as "3:05".
               long duration = Audiocursor.getInt(Audiocursor
                       .getColumnIndex(MediaStore.Audio.Media.DURATION));
               arr_duration.add(convertDuration(duration));

               int audioId = Audiocursor.getInt(Audiocursor
                       .getColumnIndexOrThrow(MediaStore.Audio.Media._ID));
               String filePath = Audiocursor
                       .getString(Audiocursor
                               .getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
               String artist = null;
               Log.i("", duration + " path " + filePath);


               // The artist is added to arr_artist, which the adapter shows under tv_artist.
               try {
                  artist = Audiocursor.getString(Audiocursor
                          .getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));
                  arr_artist.add(artist);
               } catch (NullPointerException e) {

               }
               
               // The cover is read from the file's tags; a file that cannot be read gets the default
               // cover below, so arr_bitmap keeps step with the other lists.
               try{
                  AudioFile audioFile = AudioFileIO.read(new File(filePath));
                  Bitmap img = getCover(audioFile);
                  arr_bitmap.add(img);
               }catch (CannotReadException e) {

                  e.printStackTrace();
               }  catch (IOException e) {

                  e.printStackTrace();
               } catch (TagException e) {


                  e.printStackTrace();
               } catch (ReadOnlyFileException e) {


                  e.printStackTrace();
               } catch (InvalidAudioFrameException e) {


                  e.printStackTrace();
               }
               // arr_path does not hold this row yet, so equal sizes mean no cover was added
               // above.
               if (arr_bitmap.size() == arr_path.size()) {
                  arr_bitmap.add(BitmapFactory.decodeResource(context.getResources(), R.drawable.yrhrjthfevwer));
               }
               // The path is added only after the cover check, because that check compares against
               // the size of arr_path before this row.
               arr_path.add(filePath);
               arr_title.add(name);
               arr_album.add(album);
               Log.i("title", String.valueOf(name));
               // arr_id holds the MediaStore _ID as a string. Delete, rename and the playlist
               // use it.
               arr_id.add(audioId + "");

            } while (Audiocursor.moveToNext());

         }
      } catch (NullPointerException e) {
         Log.e("Error", "");

      } finally {
         // The cursor is closed whether the loop ended normally or through the caught exception.
         if (Audiocursor != null) {
            Audiocursor.close();
         }
      }

   }
   /**
    * Starts from the default drawable. If reading the tag or its first artwork throws for any
    * reason, such as a missing tag, the data is treated as absent and the default is returned.
    * Otherwise the embedded bytes are decoded and returned; BitmapFactory returns null for bytes
    * it cannot decode.
    */
   public Bitmap getCover(AudioFile audio) throws IOException {

      byte[] binaryData;
      Bitmap b = BitmapFactory.decodeResource(context.getResources(), R.drawable.yrhrjthfevwer);
      try {
         binaryData = audio.getTag().getFirstArtwork().getBinaryData();
      }catch (Exception e){
         binaryData = null;
      }

      // use embedded artwork when present, otherwise keep the default image
      if(binaryData != null) {
         b = BitmapFactory.decodeByteArray(binaryData, 0, binaryData.length);
      }

      return b;
   }


   /**
    * Row count follows arr_title as it stood when a page finished loading or a row was deleted, so
    * a page still loading in the background does not change it unseen by the list. Every other
    * list is read by the same position.
    */
   public class Audioadapter extends BaseAdapter {
      /**
       * Set from arr_title's size in onPostExecute and decremented on delete.
       */
      int rows;

      @Override
      public int getCount() {
         return rows;
      }

      @Override
      public Object getItem(int position) {
         // The position itself stands in for the item, because row data lives in the parallel
         // lists.
         return position;
      }

      @Override
      public long getItemId(int position) {
         return position;
      }

      @Override
      public View getView(int position, View convertView, ViewGroup parent) {

         // Each row is inflated fresh without a parent, so convertView is never reused.
         View v = getActivity().getLayoutInflater().inflate(
                 R.layout.customdllist, null);
         TextView tv_name = v.findViewById(R.id.tv_name);
         TextView tv_size = v.findViewById(R.id.tv_size);
         TextView tv_artist = v.findViewById(R.id.tv_artist);
         ImageView iv_image = v.findViewById(R.id.image);
         // If any list is shorter than position, the exception is swallowed and the remaining
         // views keep their layout defaults. For example, a missing artist also leaves the cover
         // unset.
         try {
            tv_name.setText(arr_title.get(position));
            tv_size.setText(arr_duration.get(position));
            tv_artist.setText(arr_artist.get(position));
            iv_image.setImageBitmap(arr_bitmap.get(position));
            Log.i("", " id " + arr_id.get(pos));
            Log.i("", " pos " + position);
         } catch (Exception e) {
            String error = e.getMessage();
         }
         // Tapping an item offers play, delete, rename and add to playlist
         lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View v, int position,
                                    long arg3) {

               // the pull-to-refresh header takes the first row
               pos = position-1;
               Log.i("", " pos " + pos);

               LayoutInflater layoutInflater = LayoutInflater
                       .from(getActivity());
               View promptsView = layoutInflater.inflate(
                       R.layout.activity_todo_popup, null);
               AlertDialog.Builder builder = new AlertDialog.Builder(
                       getActivity());

               // use the popup layout as the dialog's content
               builder.setView(promptsView);
               builder.setTitle(arr_title.get(pos));

               ListView list = promptsView.findViewById(R.id.list);
               // The choice index maps to the checks below: 0 plays, 1 deletes, 2 renames, 3 adds
               // to the playlist.
               String[] arr = { "Play", "Delete", "Rename", "Add to playlist" };

               ArrayAdapter<String> modedataadapter = new ArrayAdapter<String>(
                       getActivity(),
                       android.R.layout.simple_list_item_1, arr);
               modedataadapter.setDropDownViewResource(R.id.list);
               list.setAdapter(modedataadapter);

               list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                  @Override
                  public void onItemClick(AdapterView<?> parent, View view, int position ,long id) {

                     if (position == 0) {
                        // PopupActivity receives the path as "url", the media id as "image", the
                        // duration text as "size", and the title and list index.
                        startActivity(new Intent(getActivity(),PopupActivity.class).putExtra("url",
                                arr_path.get(pos)).putExtra ("image",arr_id.get(pos)).putExtra("size",arr_duration.get(pos)).putExtra("title",arr_title.get(pos)).putExtra("pos",pos));
                        Log.i("", pos + " po poath " + arr_path.get(pos));
                     }

                     if (position == 1) {
                        Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                        // Removes the media-store entry twice: once by _ID and once by the file
                        // path in DATA.
                        getActivity().getContentResolver().delete(
                                uri,
                                MediaStore.Audio.Media._ID + "="+ Integer.parseInt(arr_id.get(pos)), null);
                        getActivity().getContentResolver().delete(
                                uri,MediaStore.Audio.Media.DATA + "=?", new String[] { arr_path.get(pos) });
                        // Every parallel list is trimmed, so indexes after pos still line up.
                        arr_title.remove(pos);
                        arr_duration.remove(pos);
                        arr_artist.remove(pos);
                        arr_bitmap.remove(pos);
                        arr_path.remove(pos);
                        arr_id.remove(pos);
                        arr_album.remove(pos);
                        // The row count is reduced to match the trimmed lists, and the adapter is
                        // set again to redraw the list.
                        adapter.rows--;
                        lv.setAdapter(adapter);

                        Toast.makeText(getActivity(), "Deleted Audio", Toast.LENGTH_LONG).show();
                     }

                     if (position == 2) {
                        AlertDialog.Builder alert = new AlertDialog.Builder(
                                getActivity());

                        alert.setTitle(arr_title.get(pos) + " Edit tags");
                        // Kept in a field so the OK handler can rename this file after the dialog
                        // closes.
                        from = new File(arr_path.get(pos));

                        final EditText input = new EditText(getActivity());
                        input.setText(from.getName());
                        alert.setView(input);

                        alert.setPositiveButton("OK",
                                new DialogInterface.OnClickListener() {
                                   @Override
                                   public void onClick(DialogInterface dialog,int whichButton) {

                                      String value = input.getEditableText()
                                              .toString();
                                      // The new name replaces the old file name inside the file's
                                      // path. That result is the new file path, the DATA column and
                                      // the new arr_path entry; the name is the new title.
                                      String replace = arr_path.get(pos)
                                              .replace(from.getName(), value);
                                      to = new File(replace);
                                      from.renameTo(to);
                                      ContentValues values = new ContentValues();
                                      values.put(MediaStore.Audio.Media.DATA,
                                              replace);
                                      values.put(MediaStore.Audio.Media.TITLE, value);
                                      Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

                                      // The entry is matched by its media _ID, so the changed path
                                      // does not affect the lookup.
                                      getActivity().getContentResolver().update(uri, values,
                                              MediaStore.Audio.Media._ID + "=" + Integer.parseInt(arr_id.get(pos)), null);

                                      // Removing and then inserting at pos keeps the list's size
                                      // and the order of the other entries.
                                      arr_title.remove(pos);
                                      arr_title.add(pos, value);
                                      arr_path.set(pos, replace);
                                      lv.setAdapter(adapter);

                                      Toast.makeText(getActivity(), "Renamed Audio", Toast.LENGTH_LONG).show();
                                   }

                                });
                        alert.setNegativeButton("CANCEL",
                                new DialogInterface.OnClickListener() {
                                   @Override
                                   public void onClick(
                                           DialogInterface dialog, int whichButton) {
                                      dialog.cancel();
                                   }
                                });

                        AlertDialog alertDialog = alert.create();
                        alertDialog.show();

                     }
                     if(position == 3){
                        // When getid returns true, the "Already Added" message is shown and
                        // nothing is written.
                        DatabaseHandler db = new DatabaseHandler(getActivity());
                        if(!db.getid(arr_id.get(pos))){
                           Log.i("", " id " + arr_id.get(pos));
                           db.addplaylist(new Playlist( arr_id.get(pos),arr_path.get(pos),arr_artist.get(pos),arr_title.get(pos),arr_duration.get(pos),arr_album.get(pos)));
                           Toast.makeText(getActivity(), "Added to the Playlist ", Toast.LENGTH_LONG).show();
                        }
                        else{
                           Toast.makeText(getActivity(), "Already Added to the Playlist ", Toast.LENGTH_LONG).show();
                        }
                     }
                     // Runs after any choice; the rename dialog is a separate dialog and stays
                     // open.
                     dialog.dismiss();
                  }

               });


               dialog = builder.create();
               dialog.show();
            }
         });

         return v;
      }

   }




   /**
    * Turns milliseconds into "m:ss", or "h:m:ss" when there is at least one hour. For example,
    * 3725000 gives 1 hour, then (3725000 - 3600000) / 60000 = 2 minutes, then 5 seconds, so
    * "1:2:05". Minutes are not zero-padded.
    */
   public String convertDuration(long duration) {
      String out = null;
      long hours = 0;
      try {
         hours = (duration / 3600000);
      } catch (Exception e) {
         e.printStackTrace();
         return out;
      }
      long remaining_minutes = (duration - (hours * 3600000)) / 60000;
      String minutes = String.valueOf(remaining_minutes);
      if (minutes.equals(0)) {
         minutes = "00";
      }
      long remaining_seconds = (duration - (hours * 3600000)
              - (remaining_minutes * 60000)) / 1000;
      String seconds = String.valueOf(remaining_seconds);
      // Seconds are padded to two digits, e.g. 5 becomes "05".
      if (seconds.length() < 2) {
         seconds = "0" + seconds;
      }

      if (hours > 0) {
         out = hours + ":" + minutes + ":" + seconds;
      } else {
         out = minutes + ":" + seconds;
      }

      return out;
   }
}
