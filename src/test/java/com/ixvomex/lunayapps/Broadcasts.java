package com.ixvomex.lunayapps;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Collects the app's local broadcasts of the given actions, and waits for them while the main
 * looper runs.
 */
final class Broadcasts extends BroadcastReceiver {

	final List<Intent> received = new ArrayList<>();

	Broadcasts(String... actions) {
		final IntentFilter filter = new IntentFilter();
		for (String action : actions) {
			filter.addAction(action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(this, filter);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		received.add(intent);
	}

	/** The first broadcast of the action received, waited for. */
	Intent await(String action) {
		waitFor(() -> find(action) != null);
		return find(action);
	}

	Intent find(String action) {
		for (Intent intent : received) {
			if (action.equals(intent.getAction())) {
				return intent;
			}
		}
		return null;
	}

	/** Runs the main looper until the condition holds, for ten seconds at most. */
	static void waitFor(BooleanSupplier condition) {
		final long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
