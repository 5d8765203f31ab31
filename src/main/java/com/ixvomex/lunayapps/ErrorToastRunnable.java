package com.ixvomex.lunayapps;

import android.widget.Toast;

final class ErrorToastRunnable implements Runnable {
    final Audioplayer_1581405404_6b94bd20ab activity;

    ErrorToastRunnable(Audioplayer_1581405404_6b94bd20ab activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // The value 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
