/*
 * Links the shared audio player screen to its own playlist manager: each of the three hooks calls
 * the matching static method of Audioplayer_1581345210_ca10e905bf_PlaylistManager, and every other
 * hook keeps the base defaults.
 */
package com.ixvomex.lunayapps;

import android.content.Intent;

/**
 * The audio player screen ca10, on the playlist of Audioplayer_1581345210_ca10e905bf_PlaylistManager.
 */
public class Audioplayer_1581345210_ca10e905bf extends AudioplayerActivity {

	@Override
	Intent createLoadIntent(String fileName) {
		return Audioplayer_1581345210_ca10e905bf_PlaylistManager.createLoadIntent(this, fileName);
	}

	@Override
	Playlist getCurrentPlaylist() {
		return Audioplayer_1581345210_ca10e905bf_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setCurrentPlaylist(Playlist playlist) {
		Audioplayer_1581345210_ca10e905bf_PlaylistManager.setCurrentPlaylist(playlist);
	}
}
