package com.ixvomex.lunayapps;

import android.widget.Toast;

final class Audioplayer_1581405343_fdf95af5d5$19
    implements Runnable
{
    final Audioplayer_1581405343_fdf95af5d5 this$0;

    Audioplayer_1581405343_fdf95af5d5$19(Audioplayer_1581405343_fdf95af5d5 paramPlayer)
    {
        this.this$0 = paramPlayer;
    }

    @Override
    public final void run()
    {
        this.this$0.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG. Dialog 3 is removed first in this path too.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
