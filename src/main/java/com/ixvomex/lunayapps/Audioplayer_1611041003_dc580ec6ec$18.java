package com.ixvomex.lunayapps;

final class Audioplayer_1611041003_dc580ec6ec$18
    implements Runnable
{

    final Audioplayer_1611041003_dc580ec6ec outer;
    final AudioItem item;

    Audioplayer_1611041003_dc580ec6ec$18(Audioplayer_1611041003_dc580ec6ec audioplayer_1611041003_dc580ec6ec, AudioItem audioitem)
    {
        outer = audioplayer_1611041003_dc580ec6ec;
        item = audioitem;
    }

    /**
     * Fills the same fields as the null-trackinfo case with empty metadata, but here access$5500
     * runs before the fields are set rather than after trackInfoLoaded.
     */
    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Audioplayer_1611041003_dc580ec6ec.access$5300(outer);
        Audioplayer_1611041003_dc580ec6ec.access$5500(outer);
        outer.trackTitle = item.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackGenre = "";
        outer.trackComment = "";
        outer.trackPath = item.path;
        Audioplayer_1611041003_dc580ec6ec.access$5100(outer);
        outer.trackInfoLoaded = true;
        outer.showDialog(2);
    }
}
