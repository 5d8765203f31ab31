package com.ixvomex.lunayapps;

final class Audioplayer_1581345316_5d1b242d56$16 implements MediaRequest.LoadCallback {
   final Audioplayer_1581345316_5d1b242d56 activity;
   final AudioItem item;

   Audioplayer_1581345316_5d1b242d56$16(Audioplayer_1581345316_5d1b242d56 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onLoaded(LoadedPlaylist loaded) {
      Audioplayer_1581345316_5d1b242d56.access$3300(this.activity, this.item, loaded);
   }

   @Override
   public final void onError(String message, int code) {
      // Only codes -3 and -1 store the message as the activity's error. Other codes are dropped.
      if (code == -3 || code == -1) {
         this.activity.errorMessage = message;
      }
   }
}
