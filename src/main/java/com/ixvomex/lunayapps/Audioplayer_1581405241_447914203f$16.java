package com.ixvomex.lunayapps;

final class Audioplayer_1581405241_447914203f$16 implements MediaRequest.LoadCallback
{

    /**
     * Hands the result to the player together with the item this request was made for.
     */
    @Override
    public final void onLoaded(LoadedPlaylist trackResult)
    {
        Audioplayer_1581405241_447914203f.access$3300(player, item, trackResult);
    }

    /**
     * Only codes -3 and -1 record the message in lastError. Every other code is ignored.
     */
    @Override
    public final void onError(String s, int i)
    {
        if(i == -3 || i == -1)
            player.lastError = s;
    }

    Audioplayer_1581405241_447914203f$16(Audioplayer_1581405241_447914203f audioplayer_1581405241_447914203f, AudioItem audioitem)
    {
        player = audioplayer_1581405241_447914203f;
        item = audioitem;
    }

    private final Audioplayer_1581405241_447914203f player;
    private final AudioItem item;
}
