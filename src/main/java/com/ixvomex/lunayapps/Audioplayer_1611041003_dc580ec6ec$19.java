package com.ixvomex.lunayapps;

import android.widget.Toast;

final class Audioplayer_1611041003_dc580ec6ec$19
    implements Runnable
{

    final Audioplayer_1611041003_dc580ec6ec outer;

    Audioplayer_1611041003_dc580ec6ec$19( Audioplayer_1611041003_dc580ec6ec audioplayer_1611041003_dc580ec6ec)
    {
        outer = audioplayer_1611041003_dc580ec6ec;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed before the message is shown.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
