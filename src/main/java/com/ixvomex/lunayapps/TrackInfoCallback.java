/*
 * Receives metadata for one AudioItem and copies it into the player's track fields. Artist, album
 * and genre come from the TrackInfo, or are empty strings when it is null. The track name and path
 * come from the item, and the comment is always blank. It then refreshes the display, marks the
 * info ready, resets playback and replaces the progress dialog with the track-info dialog.
 */
package com.ixvomex.lunayapps;

final class TrackInfoCallback
    implements TrackInfoListener
{

    final Audioplayer_1621784828_0824e040f5 owner;
    final AudioItem item;

    TrackInfoCallback(Audioplayer_1621784828_0824e040f5 audioplayer_1621784828_0824e040f5, AudioItem audioitem)
    {
        owner = audioplayer_1621784828_0824e040f5;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        owner.removeDialog(AudioplayerActivity.DIALOG_GETTING_TRACK_INFO);
        Audioplayer_1621784828_0824e040f5.clearTrackInfo(owner);
        owner.trackName = item.title;
        if(trackinfo != null)
        {
            owner.artist = trackinfo.artist;
            owner.album = trackinfo.album;
            owner.genre = trackinfo.genre;
        } else
        {
            owner.artist = "";
            owner.album = "";
            owner.genre = "";
        }
        // No comment text comes from TrackInfo, so it is always blank.
        owner.trackComment = "";
        owner.trackUri = item.path;
        Audioplayer_1621784828_0824e040f5.updateDisplayedTrack(owner);
        // Set only after the display has been updated with the new fields.
        owner.infoReady = true;
        Audioplayer_1621784828_0824e040f5.resetPlayback(owner);
        owner.showDialog(AudioplayerActivity.DIALOG_TRACK_INFO);
    }
}
