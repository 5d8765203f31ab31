package com.ixvomex.lunayapps;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Facts about the display the app runs on.
 */
public final class DisplayUtils {

	private DisplayUtils() {
	}

	/** True on a large or extra large screen. */
	public static boolean isLargeScreen(Context context) {
		final int size = context.getResources().getConfiguration().screenLayout
			& Configuration.SCREENLAYOUT_SIZE_MASK;
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/** The display width in pixels. */
	public static int getDisplayWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}
}
