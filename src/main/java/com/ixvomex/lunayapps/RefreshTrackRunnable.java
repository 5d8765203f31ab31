/*
 * Replaces the activity's shown track with a plain entry built from an AudioItem. It closes the
 * pending info dialog, clears the old info and resets playback, then fills the title and
 * description from the item and blanks the tag fields. Finally it redraws the track and opens the
 * info dialog.
 */
package com.ixvomex.lunayapps;

/**
 * Same result as TrackInfoHandler with null info, except that resetPlayback runs before the
 * fields are filled.
 */
final class RefreshTrackRunnable implements Runnable {
    final Audioplayer_1581405404_6b94bd20ab activity;
    final AudioItem item;

    RefreshTrackRunnable(Audioplayer_1581405404_6b94bd20ab activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(AudioplayerActivity.DIALOG_GETTING_TRACK_INFO);
        Audioplayer_1581405404_6b94bd20ab.clearTrackInfo(this.activity);
        Audioplayer_1581405404_6b94bd20ab.resetPlayback(this.activity);
        this.activity.trackTitle = this.item.title;
        this.activity.trackArtist = "";
        this.activity.trackAlbum = "";
        this.activity.trackGenre = "";
        this.activity.trackComment = "";
        this.activity.trackDescription = this.item.description;
        Audioplayer_1581405404_6b94bd20ab.updateDisplayedTrack(this.activity);
        // The ready flag is raised only after the fields and display are updated, just before the
        // info dialog opens.
        this.activity.trackInfoReady = true;
        this.activity.showDialog(AudioplayerActivity.DIALOG_TRACK_INFO);
    }
}
