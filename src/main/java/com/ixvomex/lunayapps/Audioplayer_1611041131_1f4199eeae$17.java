package com.ixvomex.lunayapps;

/**
 * Bound to one AudioItem. The track fields are filled from the item and the optional TrackInfo
 * before the fields are refreshed and dialog 2 is shown.
 */
final class Audioplayer_1611041131_1f4199eeae$17 implements TrackInfoListener {
    final Audioplayer_1611041131_1f4199eeae  audioplayer;
    final AudioItem item;

    Audioplayer_1611041131_1f4199eeae$17(Audioplayer_1611041131_1f4199eeae audioplayer, AudioItem audioItem) {
        this.audioplayer = audioplayer;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audioplayer.removeDialog(3);
        audioplayer.clearPendingTrack();
        audioplayer.trackTitle = item.title;
        // A null TrackInfo leaves artist, album and genre as empty strings, not null.
        if ( trackInfo != null ) {
            audioplayer.trackArtist = trackInfo.artist;
            audioplayer.trackAlbum = trackInfo.album;
            audioplayer.trackGenre = trackInfo.genre;
        } else {
            audioplayer.trackArtist = "";
            audioplayer.trackAlbum = "";
            audioplayer.trackGenre = "";
        }
        audioplayer.trackComment = "";
        audioplayer.trackDescription = item.description;
        audioplayer.refreshTrackFields();
        audioplayer.showingTrackInfo = true;
        audioplayer.resetPlaybackState();
        audioplayer.showDialog(2);
    }
}
