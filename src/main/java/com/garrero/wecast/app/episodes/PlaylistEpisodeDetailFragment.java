package com.garrero.wecast.app.episodes;

import android.os.Bundle;

/**
 * Shows the detail of an episode in the playlist.
 */
public class PlaylistEpisodeDetailFragment extends BaseEpisodeDetailFragment {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate so the base onCreate already sees it.
		usedInPlaylist = true;
		super.onCreate(savedInstanceState);
	}

}
