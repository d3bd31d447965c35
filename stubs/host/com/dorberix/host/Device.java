// Stand-in for the device's own parts that Robolectric leaves to each run: free space on external
// storage, the media store (MediaStoreStandIn) and the length of what MediaPlayer plays (a file's
// tagged length; anything else plays for a minute). Also points the app's service settings at the
// MusicServices stand-in.
package com.dorberix.host;

import android.content.Context;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.util.DataSource;

public final class Device {
    private static final Map<DataSource, ShadowMediaPlayer.MediaInfo> LENGTHS = new ConcurrentHashMap<>();

    private Device() {
    }

    /** Sets up the device and points the app at the services; returns the media store. */
    public static MediaStoreStandIn install(Context context, MusicServices services) {
        File storage = Environment.getExternalStorageDirectory();
        ShadowStatFs.registerStats(storage, 1 << 20, 1 << 19, 1 << 19);
        ShadowMediaPlayer.setMediaInfoProvider(
                source -> LENGTHS.getOrDefault(source, new ShadowMediaPlayer.MediaInfo(60000, 0)));
        for (String service : new String[] { "http://api.soundcloud.com", "https://api.soundcloud.com",
                "https://api.jamendo.com", "https://storage.jamendo.com" }) {
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putString(service, services.address()).commit();
        }
        return MediaStoreStandIn.register();
    }

    /** MediaPlayer plays the file at path for ms, as the device would decode it. */
    static void length(String path, int ms) {
        LENGTHS.put(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(ms, 0));
    }
}
