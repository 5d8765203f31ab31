/*
 * Passes the outcome of a media load request back to the activity for one AudioItem. A successful
 * result goes to the activity's track-result handler together with that item, and some errors
 * store their message on the activity.
 */
package com.ixvomex.lunayapps;

final class TrackResultListener implements MediaRequest.LoadCallback {
    final Audioplayer_1581405404_6b94bd20ab activity;
    final AudioItem item;

    TrackResultListener(Audioplayer_1581405404_6b94bd20ab activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onLoaded(LoadedPlaylist result) {
        Audioplayer_1581405404_6b94bd20ab.handleTrackResult(this.activity, this.item, result);
    }

    @Override
    public final void onError(String message, int code) {
        // Only the nothing-playable and unreadable codes store the message; any other code leaves
        // the status message unchanged.
        if (code == MediaRequest.ERROR_NOTHING_PLAYABLE || code == MediaRequest.ERROR_UNREADABLE) {
            this.activity.statusMessage = message;
        }

    }
}
