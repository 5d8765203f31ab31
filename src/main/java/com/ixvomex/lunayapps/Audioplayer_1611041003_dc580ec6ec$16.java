package com.ixvomex.lunayapps;

final class Audioplayer_1611041003_dc580ec6ec$16
    implements MediaRequest.LoadCallback
{
    final Audioplayer_1611041003_dc580ec6ec outer;
    final AudioItem item;

    Audioplayer_1611041003_dc580ec6ec$16(Audioplayer_1611041003_dc580ec6ec audioplayer_1611041003_dc580ec6ec, AudioItem audioitem)
    {
        outer = audioplayer_1611041003_dc580ec6ec;
        item = audioitem;
    }

    @Override
    public final void onLoaded(LoadedPlaylist loadedplaylist)
    {
        Audioplayer_1611041003_dc580ec6ec.access$3300(outer, item, loadedplaylist);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only error codes -3 and -1 record the message. Other codes are ignored, and
        // loadErrorMessage keeps its previous value.
        if(i == -3 || i == -1)
            outer.loadErrorMessage = s;
    }
}
