package com.ixvomex.lunayapps;

/**
 * Bound to one AudioItem, which is passed back with the loaded result.
 */
final class Audioplayer_1611041131_1f4199eeae$16 implements MediaRequest.LoadCallback {
    final Audioplayer_1611041131_1f4199eeae  audioplayer;
    final AudioItem item;

    Audioplayer_1611041131_1f4199eeae$16(Audioplayer_1611041131_1f4199eeae audioplayer, AudioItem audioItem) {
        this.audioplayer = audioplayer;
        this.item = audioItem;
    }

    @Override
    public final void onLoaded(LoadedPlaylist loadedPlaylist) {
        audioplayer.handleLoadedPlaylist(item, loadedPlaylist);
    }

    /**
     * Any other code is ignored, and errorMessage keeps its previous value.
     */
    @Override
    public final void onError(String string, int n) {
        // Only codes -3 and -1 keep the message.
        switch ( n ) {
            case -3:
            case -1:
                audioplayer.errorMessage = string;
        }
    }
}
