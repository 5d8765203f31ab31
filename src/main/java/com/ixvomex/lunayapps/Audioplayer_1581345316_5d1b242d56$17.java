package com.ixvomex.lunayapps;

final class Audioplayer_1581345316_5d1b242d56$17 implements TrackInfoListener {
   final Audioplayer_1581345316_5d1b242d56 activity;
   final AudioItem item;

   Audioplayer_1581345316_5d1b242d56$17(Audioplayer_1581345316_5d1b242d56 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      this.activity.removeDialog(3);
      Audioplayer_1581345316_5d1b242d56.access$5300(this.activity);
      this.activity.infoTitle = this.item.title;
      // A null info still shows dialog 2, with empty artist, album and genre.
      if(info != null) {
         this.activity.infoArtist = info.artist;
         this.activity.infoAlbum = info.album;
         this.activity.infoGenre = info.genre;
      } else {
         this.activity.infoArtist = "";
         this.activity.infoAlbum = "";
         this.activity.infoGenre = "";
      }

      // The comment is always cleared, whatever info holds.
      this.activity.infoComment = "";
      this.activity.infoPath = this.item.path;
      Audioplayer_1581345316_5d1b242d56.access$5100(this.activity);
      this.activity.showingTrackInfo = true;
      Audioplayer_1581345316_5d1b242d56.access$5500(this.activity);
      this.activity.showDialog(2);
   }
}
