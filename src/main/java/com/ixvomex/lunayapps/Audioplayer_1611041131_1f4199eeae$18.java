package com.ixvomex.lunayapps;

/**
 * Fills the track fields from the item alone, leaving the others empty. Unlike the TrackInfo
 * callback, it resets playback state before setting the fields.
 */
final class Audioplayer_1611041131_1f4199eeae$18 implements Runnable {
    final Audioplayer_1611041131_1f4199eeae  audioplayer;
    final AudioItem item;

    Audioplayer_1611041131_1f4199eeae$18(Audioplayer_1611041131_1f4199eeae audioplayer, AudioItem audioItem) {
        this.audioplayer = audioplayer;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        audioplayer.removeDialog(3);
        audioplayer.clearPendingTrack();
        audioplayer.resetPlaybackState();
        audioplayer.trackTitle = item.title;
        audioplayer.trackArtist = "";
        audioplayer.trackAlbum = "";
        audioplayer.trackGenre = "";
        audioplayer.trackComment = "";
        audioplayer.trackDescription = item.description;
        audioplayer.refreshTrackFields();
        audioplayer.showingTrackInfo = true;
        audioplayer.showDialog(2);
    }
}
