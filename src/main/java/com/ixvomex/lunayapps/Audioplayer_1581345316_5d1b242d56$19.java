package com.ixvomex.lunayapps;

import android.widget.Toast;

final class Audioplayer_1581345316_5d1b242d56$19 implements Runnable {
   final Audioplayer_1581345316_5d1b242d56 activity;

   Audioplayer_1581345316_5d1b242d56$19(Audioplayer_1581345316_5d1b242d56 activity) {
      this.activity = activity;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed first.
      Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
   }
}
