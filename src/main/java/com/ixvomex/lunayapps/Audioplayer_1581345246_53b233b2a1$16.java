package com.ixvomex.lunayapps;

final class Audioplayer_1581345246_53b233b2a1$16 implements MediaRequest.LoadCallback {
	final Audioplayer_1581345246_53b233b2a1 this$0;
	final AudioItem val$item;

	Audioplayer_1581345246_53b233b2a1$16(Audioplayer_1581345246_53b233b2a1 activity, AudioItem item)
	{
		this.this$0 = activity;
		this.val$item = item;
	}

	@Override
	public final void onLoaded(LoadedPlaylist loadedPlaylist)
	{
		// Passes the loaded playlist back to the activity together with the item it was requested
		// for.
		Audioplayer_1581345246_53b233b2a1.access$3300(this.this$0, this.val$item, loadedPlaylist);
	}

	@Override
	public final void onError(String message, int code)
	{
		// Only codes -3 and -1 record the message; every other error code is ignored.
		if (code == -3 || code == -1) {
			this.this$0.lastErrorMessage = message;
		}
	}
}
