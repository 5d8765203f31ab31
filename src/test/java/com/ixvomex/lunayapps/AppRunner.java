package com.ixvomex.lunayapps;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Runs the app as Android would: it collects the app's local broadcasts of the given actions, and
 * while it waits for them it runs the main looper and hands each service that the app starts its
 * intent, one instance a service class as long as the test runs.
 */
final class AppRunner extends BroadcastReceiver {

	final List<Intent> received = new ArrayList<>();
	final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	/** Every intent a service was handed, in order. */
	final List<Intent> startedIntents = new ArrayList<>();
	private final List<Intent> bound = new ArrayList<>();

	AppRunner(String... actions) {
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

	/**
	 * Has binding the service hand its binder to the client. Robolectric also lists a bind
	 * intent as a started service; it is not started, since Android starts no service to bind it.
	 */
	void bind(Class<? extends Service> type, IBinder binder) {
		bound.add(new Intent(RuntimeEnvironment.getApplication(), type));
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
			new ComponentName(RuntimeEnvironment.getApplication(), type), binder);
	}

	/** Stops listening and destroys the services it started, as the end of the app's process would. */
	void close() {
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).unregisterReceiver(this);
		for (ServiceController<? extends Service> controller : services.values()) {
			controller.destroy();
		}
	}

	/** Starts the service that the intent names, or hands its instance the intent. */
	@SuppressWarnings("unchecked")
	<T extends Service> T start(Intent intent) {
		for (Intent bind : bound) {
			if (bind.filterEquals(intent)) {
				return null;
			}
		}
		final String name = intent.getComponent().getClassName();
		ServiceController<? extends Service> controller = services.get(name);
		try {
			if (controller == null) {
				controller = Robolectric.buildService((Class<T>) Class.forName(name), intent).create();
				services.put(name, controller);
			}
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
		startedIntents.add(intent);
		return (T) controller.withIntent(intent).startCommand(0, 1).get();
	}

	/** Runs the app until the condition holds, for ten seconds at most. */
	void waitFor(BooleanSupplier condition) {
		final long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				final List<String> actions = new ArrayList<>();
				for (Intent intent : received) {
					actions.add(intent.getAction() + " " + intent.getExtras());
				}
				fail("timed out, having received " + actions);
			}
			Intent started;
			while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
				start(started);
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
