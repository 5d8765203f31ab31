package com.ixvomex.lunayapps;

final class Audioplayer_1581405343_fdf95af5d5$18
    implements Runnable
{
    final Audioplayer_1581405343_fdf95af5d5 this$0;
    final AudioItem val$item;

    Audioplayer_1581405343_fdf95af5d5$18(Audioplayer_1581405343_fdf95af5d5 paramPlayer, AudioItem paramAudioItem)
    {
        this.this$0 = paramPlayer;
        this.val$item = paramAudioItem;
    }

    @Override
    public final void run()
    {
        // Fallback with no track info: only title and location get values, and every other field
        // is set to empty.
        this.this$0.removeDialog(3);
        Audioplayer_1581405343_fdf95af5d5.access$5300(this.this$0);
        Audioplayer_1581405343_fdf95af5d5.access$5500(this.this$0);
        this.this$0.infoTitle = val$item.title;
        this.this$0.infoArtist = "";
        this.this$0.infoAlbum = "";
        this.this$0.infoYear = "";
        this.this$0.infoComment = "";
        this.this$0.infoLocation = val$item.path;
        Audioplayer_1581405343_fdf95af5d5.access$5100(this.this$0);
        this.this$0.showingTrackInfo = true;
        // Called last, after every info field is set.
        this.this$0.showDialog(2);
    }
}
