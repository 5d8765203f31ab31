/*
 * Handles the answer to a track info request for one item: it closes the waiting dialog, calls
 * clearTrackInfo, fills the activity's track fields, refreshes the shown track, sets
 * trackInfoReady, calls resetPlayback and then opens the track info dialog. Title and description
 * always come from the item, and the comment is always blank.
 */
package com.ixvomex.lunayapps;

final class TrackInfoHandler implements TrackInfoListener {
    final Audioplayer_1581405404_6b94bd20ab activity;
    final AudioItem item;

    TrackInfoHandler(Audioplayer_1581405404_6b94bd20ab activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.activity.removeDialog(AudioplayerActivity.DIALOG_GETTING_TRACK_INFO);
        Audioplayer_1581405404_6b94bd20ab.clearTrackInfo(this.activity);
        this.activity.trackTitle = this.item.title;
        // A null info still runs every later step, with blank artist, album and genre, so the info
        // dialog opens either way.
        if (info != null) {
            this.activity.trackArtist = info.artist;
            this.activity.trackAlbum = info.album;
            this.activity.trackGenre = info.genre;
        } else {
            this.activity.trackArtist = "";
            this.activity.trackAlbum = "";
            this.activity.trackGenre = "";
        }

        this.activity.trackComment = "";
        this.activity.trackDescription = this.item.description;

        Audioplayer_1581405404_6b94bd20ab.updateDisplayedTrack(this.activity);
        this.activity.trackInfoReady = true;
        Audioplayer_1581405404_6b94bd20ab.resetPlayback(this.activity);
        this.activity.showDialog(AudioplayerActivity.DIALOG_TRACK_INFO);
    }
}
