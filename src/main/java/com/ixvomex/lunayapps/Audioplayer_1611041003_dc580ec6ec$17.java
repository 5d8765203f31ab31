package com.ixvomex.lunayapps;

final class Audioplayer_1611041003_dc580ec6ec$17
    implements TrackInfoListener
{

    final Audioplayer_1611041003_dc580ec6ec outer;
    final AudioItem item;


    Audioplayer_1611041003_dc580ec6ec$17(Audioplayer_1611041003_dc580ec6ec audioplayer_1611041003_dc580ec6ec, AudioItem audioitem)
    {
        outer = audioplayer_1611041003_dc580ec6ec;
        item = audioitem;
    }

    /**
     * Removes dialog 3, then fills every track field before showDialog(2). When trackinfo is null,
     * artist, album and genre become empty strings, so no value from a previous track remains.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        outer.removeDialog(3);
        Audioplayer_1611041003_dc580ec6ec.access$5300(outer);
        outer.trackTitle = item.title;
        if(trackinfo != null)
        {
            outer.trackArtist = trackinfo.artist;
            outer.trackAlbum = trackinfo.album;
            outer.trackGenre = trackinfo.genre;
        } else
        {
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackGenre = "";
        }
        // Always cleared; trackinfo does not supply a comment.
        outer.trackComment = "";
        outer.trackPath = item.path;
        Audioplayer_1611041003_dc580ec6ec.access$5100(outer);
        outer.trackInfoLoaded = true;
        Audioplayer_1611041003_dc580ec6ec.access$5500(outer);
        outer.showDialog(2);
    }
}
