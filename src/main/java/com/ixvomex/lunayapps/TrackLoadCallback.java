/*
 * Forwards a loaded playlist for one AudioItem to the player's handleTrackResult, and on error
 * keeps the message for only two codes.
 */
package com.ixvomex.lunayapps;

final class TrackLoadCallback
    implements MediaRequest.LoadCallback
{

    final Audioplayer_1621784828_0824e040f5 owner;
    final AudioItem item;

    TrackLoadCallback(Audioplayer_1621784828_0824e040f5 audioplayer_1621784828_0824e040f5, AudioItem audioitem)
    {
        owner = audioplayer_1621784828_0824e040f5;
        item = audioitem;
    }

    @Override
    public final void onLoaded(LoadedPlaylist loadedplaylist)
    {
        Audioplayer_1621784828_0824e040f5.handleTrackResult(owner, item, loadedplaylist);
    }

    @Override
    public final void onError(String message, int code)
    {
        // Only these two codes store the message in errorMessage; any other code is dropped here
        // without effect.
        if(code == MediaRequest.ERROR_NOTHING_PLAYABLE || code == MediaRequest.ERROR_UNREADABLE)
            owner.errorMessage = message;
    }
}
