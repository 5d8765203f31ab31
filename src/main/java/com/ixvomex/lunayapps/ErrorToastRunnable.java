/*
 * Closes the track-info progress dialog on the given activity and shows a long toast saying track
 * info could not be read.
 */
package com.ixvomex.lunayapps;

import android.widget.Toast;

final class ErrorToastRunnable implements Runnable {
    final Audioplayer_1581405404_6b94bd20ab activity;

    ErrorToastRunnable(Audioplayer_1581405404_6b94bd20ab activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // The pending dialog is removed before the toast is shown.
        this.activity.removeDialog(AudioplayerActivity.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
