package com.ixvomex.lunayapps;

final class Audioplayer_1581345246_53b233b2a1$17 implements TrackInfoListener {
	final Audioplayer_1581345246_53b233b2a1 this$0;
	final AudioItem val$item;

	Audioplayer_1581345246_53b233b2a1$17(Audioplayer_1581345246_53b233b2a1 activity, AudioItem item)
	{
		this.this$0 = activity;
		this.val$item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		// Dialog 3 is dismissed before the info dialog 2 is shown.
		this.this$0.removeDialog(3);
		Audioplayer_1581345246_53b233b2a1.access$5300(this.this$0);
		this.this$0.trackTitle = this.val$item.title;
		// Without track info, artist, album and genre are blanked; title and description always
		// come from the item.
		if (info == null) {
			this.this$0.trackArtist = "";
			this.this$0.trackAlbum = "";
			this.this$0.trackGenre = "";
		} else {
			this.this$0.trackArtist = info.artist;
			this.this$0.trackAlbum = info.album;
			this.this$0.trackGenre = info.genre;
		}
		this.this$0.trackComment = "";
		this.this$0.trackDescription = this.val$item.description;
		Audioplayer_1581345246_53b233b2a1.access$5100(this.this$0);
		this.this$0.showingTrackInfo = true;
		Audioplayer_1581345246_53b233b2a1.access$5500(this.this$0);
		this.this$0.showDialog(2);
		return;
	}
}
