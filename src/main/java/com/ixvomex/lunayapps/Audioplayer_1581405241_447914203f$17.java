package com.ixvomex.lunayapps;

final class Audioplayer_1581405241_447914203f$17 implements TrackInfoListener
{

    /**
     * A null trackinfo clears artist, album and genre to empty strings, so no values from an
     * earlier item remain. The comment is always cleared.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        player.removeDialog(3);
        Audioplayer_1581405241_447914203f.access$5300(player);
        player.infoTitle = item.title;
        if(trackinfo != null)
        {
            player.infoArtist = trackinfo.artist;
            player.infoAlbum = trackinfo.album;
            player.infoGenre = trackinfo.genre;
        } else
        {
            player.infoArtist = "";
            player.infoAlbum = "";
            player.infoGenre = "";
        }
        player.infoComment = "";
        player.infoPath = item.path;
        Audioplayer_1581405241_447914203f.access$5100(player);
        // Dialog 3 is removed first, then dialog 2 shows the fields filled in here.
        player.infoDialogPending = true;
        Audioplayer_1581405241_447914203f.access$5500(player);
        player.showDialog(2);
    }

    Audioplayer_1581405241_447914203f$17(Audioplayer_1581405241_447914203f audioplayer_1581405241_447914203f, AudioItem audioitem)
    {
        player = audioplayer_1581405241_447914203f;
        item = audioitem;
    }

    private final Audioplayer_1581405241_447914203f player;
    private final AudioItem item;
}
