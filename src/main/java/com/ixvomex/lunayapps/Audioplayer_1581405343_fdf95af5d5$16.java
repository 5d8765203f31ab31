package com.ixvomex.lunayapps;

/*
 * Handler called upon playlist info receipt
 */
final class Audioplayer_1581405343_fdf95af5d5$16 implements MediaRequest.LoadCallback {
    final Audioplayer_1581405343_fdf95af5d5 this$0;
    final AudioItem val$item;

    Audioplayer_1581405343_fdf95af5d5$16(Audioplayer_1581405343_fdf95af5d5 paramPlayer, AudioItem paramAudioItem)
    {
        this.this$0 = paramPlayer;
        this.val$item = paramAudioItem;
    }

    @Override
    public final void onLoaded(LoadedPlaylist paramLoadedPlaylist) {
        // Passes the item captured when the listener was created, not one looked up later.
        Audioplayer_1581405343_fdf95af5d5.access$3300(this.this$0, this.val$item, paramLoadedPlaylist);
    }

    @Override
    public final void onError(String paramString, int paramInt) {
        // Only codes -3 and -1 record the message in detailsError. Other codes are ignored.
        if ((paramInt == -3) || (paramInt == -1))
            this.this$0.detailsError = paramString;
    }
}
