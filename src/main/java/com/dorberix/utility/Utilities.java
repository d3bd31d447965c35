/*
 * Base Activity that gives subclasses preference helpers, resets the tab backgrounds and asks for
 * confirmation before exiting on Back. The single-argument helpers use the private
 * "MP3_Sharedpref" file, while the overloads taking a Context use the default preferences. Every
 * helper stores the preferences and editor it used in shared fields.
 */
package com.dorberix.utility;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.LinearLayout;

import com.dorberix.db.DatabaseHandler;

public class Utilities extends Activity {

    protected LinearLayout lblSearch, lblSetting, lblSongs, lblPlaylists,
            lblArtists, lblAlbums;
    public String SharedPref_filename = "MP3_Sharedpref";
    public SharedPreferences spref;
    public SharedPreferences.Editor editor;
    protected DatabaseHandler db = new DatabaseHandler(this);


    /**
     * Needs a subclass to assign all five layout fields first; lblSearch is left as it is.
     */
    public void search() {
        lblAlbums.setBackground(null);
        lblArtists.setBackground(null);
        lblSongs.setBackground(null);
        lblPlaylists.setBackground(null);
        lblSetting.setBackground(null);
    }

    /**
     * commit writes synchronously, so the value is stored when this returns.
     */
    public void SavePref(String key, String value) {
        spref = getSharedPreferences(SharedPref_filename, MODE_PRIVATE);
        editor = spref.edit();
        editor.putString(key, value);
        editor.commit();
    }

    public void SavePref(String key, String value, Context context) {
        try {
            spref = PreferenceManager.getDefaultSharedPreferences(context);
            editor = spref.edit();
            editor.putString(key, value);
            editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void SavePrefInt(String key, int value) {
        spref = getSharedPreferences(SharedPref_filename, MODE_PRIVATE);
        editor = spref.edit();
        editor.putInt(key, value);
        editor.commit();
    }


    public String LoadPref(String key) {
        spref = getSharedPreferences(SharedPref_filename, MODE_PRIVATE);
        return spref.getString(key, "");
    }

    public String LoadPref(String key, Context context) {
        spref = PreferenceManager.getDefaultSharedPreferences(context);
        return spref.getString(key, "");
    }


    /**
     * Returns true for a key that was never saved.
     */
    public Boolean LoadPrefBool(String key) {
        spref = getSharedPreferences(SharedPref_filename, MODE_PRIVATE);
        return spref.getBoolean(key, true);
    }

    /**
     * Returns 5 for a key that was never saved.
     */
    public int LoadPrefInt(String key) {
        spref = getSharedPreferences(SharedPref_filename, MODE_PRIVATE);
        return spref.getInt(key, 5);
    }

    public void showAlert() {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        alertDialogBuilder.setTitle("MP3 Downloader");

        alertDialogBuilder.setMessage("Do you wish to exit?").setPositiveButton("ok", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Back never finishes the activity directly; only the dialog's "ok" button calls finish.
     */
    @Override
    public void onBackPressed() {
        showAlert();
    }
}
