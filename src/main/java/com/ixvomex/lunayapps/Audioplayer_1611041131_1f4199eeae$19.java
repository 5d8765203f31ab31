package com.ixvomex.lunayapps;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports the failure instead of showing track details.
 */
final class Audioplayer_1611041131_1f4199eeae$19 implements Runnable {
    final Audioplayer_1611041131_1f4199eeae  audioplayer;

    Audioplayer_1611041131_1f4199eeae$19(Audioplayer_1611041131_1f4199eeae audioplayer) {
        this.audioplayer = audioplayer;
    }

    @Override
    public final void run() {
        audioplayer.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(audioplayer, R.string.unable_to_get_track_info, 1).show();
    }
}
