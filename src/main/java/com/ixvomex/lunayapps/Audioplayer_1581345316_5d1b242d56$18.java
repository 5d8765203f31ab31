package com.ixvomex.lunayapps;

final class Audioplayer_1581345316_5d1b242d56$18 implements Runnable {
   final Audioplayer_1581345316_5d1b242d56 activity;
   final AudioItem item;

   Audioplayer_1581345316_5d1b242d56$18(Audioplayer_1581345316_5d1b242d56 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void run() {
      // Fills the same fields as the null-info case of the track-info callback. Here access$5500
      // runs before the fields are set, not after showingTrackInfo.
      this.activity.removeDialog(3);
      Audioplayer_1581345316_5d1b242d56.access$5300(this.activity);
      Audioplayer_1581345316_5d1b242d56.access$5500(this.activity);
      this.activity.infoTitle = this.item.title;
      this.activity.infoArtist = "";
      this.activity.infoAlbum = "";
      this.activity.infoGenre = "";
      this.activity.infoComment = "";
      this.activity.infoPath = this.item.path;
      Audioplayer_1581345316_5d1b242d56.access$5100(this.activity);
      this.activity.showingTrackInfo = true;
      this.activity.showDialog(2);
   }
}
