package com.ixvomex.lunayapps;

import android.widget.Toast;

/**
 * Reports the failure without touching any of the owner's track fields.
 */
final class TrackInfoFailureRunnable
    implements Runnable
{

    final Audioplayer_1621784828_0824e040f5 owner;

    TrackInfoFailureRunnable(Audioplayer_1621784828_0824e040f5 audioplayer_1621784828_0824e040f5)
    {
        owner = audioplayer_1621784828_0824e040f5;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
