/*
 * Closes the track-info progress dialog and shows a long toast saying the track information could
 * not be got.
 */
package com.ixvomex.lunayapps;

import android.widget.Toast;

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
        owner.removeDialog(AudioplayerActivity.DIALOG_GETTING_TRACK_INFO);
        // Toast.makeText needs a thread with a Looper, such as the main thread.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
