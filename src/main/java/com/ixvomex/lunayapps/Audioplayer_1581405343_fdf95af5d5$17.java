package com.ixvomex.lunayapps;

final class Audioplayer_1581405343_fdf95af5d5$17 implements TrackInfoListener
{
    final Audioplayer_1581405343_fdf95af5d5 this$0;
    final AudioItem val$item;

    Audioplayer_1581405343_fdf95af5d5$17(Audioplayer_1581405343_fdf95af5d5 paramPlayer, AudioItem paramAudioItem)
    {
        this.this$0 = paramPlayer;
        this.val$item = paramAudioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo paramTrackInfo)
    {
        this.this$0.removeDialog(3);
        Audioplayer_1581405343_fdf95af5d5.access$5300(this.this$0);
        this.this$0.infoTitle = val$item.title;
        // Without track info, artist, album and year are set to empty so values from the previous
        // track don't show.
        if (paramTrackInfo != null)
        {
            this.this$0.infoArtist = paramTrackInfo.artist;
            this.this$0.infoAlbum = paramTrackInfo.album;
            this.this$0.infoYear = paramTrackInfo.year;
        }
        else
        {
            this.this$0.infoArtist = "";
            this.this$0.infoAlbum = "";
            this.this$0.infoYear = "";
        }
        // The comment is always cleared, whether or not track info arrived.
        this.this$0.infoComment = "";
        this.this$0.infoLocation = val$item.path;
        Audioplayer_1581405343_fdf95af5d5.access$5100(this.this$0);
        this.this$0.showingTrackInfo = true;
        Audioplayer_1581405343_fdf95af5d5.access$5500(this.this$0);
        // Called only after every info field is set, so the dialog shows the new values.
        this.this$0.showDialog(2);
    }
}
