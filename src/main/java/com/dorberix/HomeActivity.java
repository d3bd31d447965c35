/*
 * Hosts the three tabs. A click on a tab label replaces whatever fragment sits in the container
 * with a new instance of that tab's screen, and the Search screen is put there on first start.
 */
package com.dorberix;

import android.app.Fragment;
import android.os.Bundle;
import android.view.View;

import com.appsreso.tubemp3.music4shared.R;
import com.dorberix.utility.Utilities;

/** The launcher: the Search, Songs and Playlists tabs, each showing its screen below them. */
public class HomeActivity extends Utilities implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);

		lblSearch = findViewById(R.id.lblSearch);
		lblSongs = findViewById(R.id.lblSongs);
		lblPlaylists = findViewById(R.id.lblPlaylists);
		lblSearch.setOnClickListener(this);
		lblSongs.setOnClickListener(this);
		lblPlaylists.setOnClickListener(this);

		// On recreation the fragment manager restores the last tab itself, so adding Search again
		// would override it.
		if (savedInstanceState == null) {
			show(new MainActivity());
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.lblSearch:
			show(new MainActivity());
			break;
		case R.id.lblSongs:
			show(new Frag_Listado());
			break;
		case R.id.lblPlaylists:
			show(new PlaylistsActivity());
			break;
		}
	}

	private void show(Fragment fragment) {
		// commit runs later on the main thread, so the swap becomes visible only after the main
		// looper runs.
		getFragmentManager().beginTransaction()
				.replace(R.id.container, fragment).commit();
	}
}
