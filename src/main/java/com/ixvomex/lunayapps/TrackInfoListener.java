package com.ixvomex.lunayapps;

/**
 * Receives the tags read from a track, or null when the track has none.
 */
interface TrackInfoListener {
	void onTrackInfo(TrackInfo info);
}
