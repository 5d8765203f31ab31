/*
 * Fills the player's track fields for one AudioItem without any metadata lookup. Only the title
 * and the path come from the item; artist, album, genre and comment are set to empty strings.
 * Playback is reset before the fields are filled, and the track-info dialog is shown once
 * infoReady is true.
 */
package com.ixvomex.lunayapps;

final class TrackInfoRunnable
    implements Runnable
{

    final Audioplayer_1621784828_0824e040f5 owner;
    final AudioItem item;

    TrackInfoRunnable(Audioplayer_1621784828_0824e040f5 audioplayer_1621784828_0824e040f5, AudioItem audioitem)
    {
        owner = audioplayer_1621784828_0824e040f5;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(AudioplayerActivity.DIALOG_GETTING_TRACK_INFO);
        Audioplayer_1621784828_0824e040f5.clearTrackInfo(owner);
        Audioplayer_1621784828_0824e040f5.resetPlayback(owner);
        owner.trackName = item.title;
        owner.artist = "";
        owner.album = "";
        owner.genre = "";
        owner.trackComment = "";
        owner.trackUri = item.path;
        Audioplayer_1621784828_0824e040f5.updateDisplayedTrack(owner);
        owner.infoReady = true;
        owner.showDialog(AudioplayerActivity.DIALOG_TRACK_INFO);
    }
}
