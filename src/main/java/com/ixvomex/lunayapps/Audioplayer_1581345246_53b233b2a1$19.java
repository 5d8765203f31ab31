package com.ixvomex.lunayapps;

import android.widget.Toast;

final class Audioplayer_1581345246_53b233b2a1$19 implements Runnable {
	final Audioplayer_1581345246_53b233b2a1 this$0;

	Audioplayer_1581345246_53b233b2a1$19(Audioplayer_1581345246_53b233b2a1 activity)
	{
		this.this$0 = activity;
	}

	@Override
	public final void run()
	{
		this.this$0.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG; dialog 3 is dismissed in this failure case too.
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
		return;
	}
}
