package com.ixvomex.lunayapps;

import android.widget.Toast;

final class Audioplayer_1581405241_447914203f$19 implements Runnable
{

    /**
     * Removes dialog 3 and shows a long toast (duration 1 is Toast.LENGTH_LONG) instead of the
     * info dialog.
     */
    @Override
    public final void run()
    {
        player.removeDialog(3);
        Toast.makeText(player, R.string.unable_to_get_track_info, 1).show();
    }

    Audioplayer_1581405241_447914203f$19(Audioplayer_1581405241_447914203f audioplayer_1581405241_447914203f)
    {
        player = audioplayer_1581405241_447914203f;
    }

    private final Audioplayer_1581405241_447914203f player;
}
