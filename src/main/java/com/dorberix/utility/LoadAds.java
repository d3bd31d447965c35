/*
 * Loads one interstitial ad per call, using the unit id from the app's string resources.
 */
package com.dorberix.utility;

import android.app.Activity;

import com.appsreso.tubemp3.music4shared.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class LoadAds {

	/** Loads an interstitial and shows it once it has loaded. */
	public static void loadInterstitialAds(Activity activity) {
		final InterstitialAd interstitial = new InterstitialAd(activity);
		interstitial.setAdUnitId(activity.getString(R.string.InterstitialUnitId));
		interstitial.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				// Called from the load callback, because an interstitial can only be shown once it
				// has loaded.
				interstitial.show();
			}
		});
		interstitial.loadAd(new AdRequest.Builder().build());
	}
}
