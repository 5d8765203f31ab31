package com.ixvomex.lunayapps;

final class Audioplayer_1581345246_53b233b2a1$18 implements Runnable {
	final Audioplayer_1581345246_53b233b2a1 this$0;
	final AudioItem val$item;

	Audioplayer_1581345246_53b233b2a1$18(Audioplayer_1581345246_53b233b2a1 activity, AudioItem item)
	{
		this.this$0 = activity;
		this.val$item = item;
	}

	@Override
	public final void run()
	{
		// Shows the info dialog with only the item's title and description; every other field is
		// blank.
		this.this$0.removeDialog(3);
		Audioplayer_1581345246_53b233b2a1.access$5300(this.this$0);
		// Called before the fields are filled here, unlike the listener path, which calls it
		// after.
		Audioplayer_1581345246_53b233b2a1.access$5500(this.this$0);
		this.this$0.trackTitle = this.val$item.title;
		this.this$0.trackArtist = "";
		this.this$0.trackAlbum = "";
		this.this$0.trackGenre = "";
		this.this$0.trackComment = "";
		this.this$0.trackDescription = this.val$item.description;
		Audioplayer_1581345246_53b233b2a1.access$5100(this.this$0);
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
		return;
	}
}
