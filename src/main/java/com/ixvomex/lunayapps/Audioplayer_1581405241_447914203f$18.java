package com.ixvomex.lunayapps;

final class Audioplayer_1581405241_447914203f$18 implements Runnable
{

    /**
     * Same steps as the track-info callback, but with no info at all. Only title and path come
     * from the item; everything else is an empty string.
     */
    @Override
    public final void run()
    {
        player.removeDialog(3);
        Audioplayer_1581405241_447914203f.access$5300(player);
        Audioplayer_1581405241_447914203f.access$5500(player);
        player.infoTitle = item.title;
        player.infoArtist = "";
        player.infoAlbum = "";
        player.infoGenre = "";
        player.infoComment = "";
        player.infoPath = item.path;
        Audioplayer_1581405241_447914203f.access$5100(player);
        player.infoDialogPending = true;
        player.showDialog(2);
    }

    Audioplayer_1581405241_447914203f$18(Audioplayer_1581405241_447914203f audioplayer_1581405241_447914203f, AudioItem audioitem)
    {
        player = audioplayer_1581405241_447914203f;
        item = audioitem;
    }

    private final Audioplayer_1581405241_447914203f player;
    private final AudioItem item;
}
