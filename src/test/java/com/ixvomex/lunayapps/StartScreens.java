/*
 * Starts the audio cache service and registers its binder with the runner under the service class.
 * It then builds every activity that the package lists under the launcher category through its
 * setup lifecycle. For each one it waits until the track list has entries and prints the screen
 * title, the class name and each playlist entry's title, description and file. The runner is
 * closed after the last screen.
 */
package com.ixvomex.lunayapps;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start under Robolectric, its host here: launches each launcher screen, as a user's
 * tap on its launcher entry does, and prints what it lists. README.md gives the command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartScreens {

	@Test
	public void start() throws Exception {
		final Application application = RuntimeEnvironment.getApplication();
		final AppRunner app = new AppRunner();
		app.bind(AudioCacheService.class, app.start(new Intent(application, AudioCacheService.class)
			.setAction(AudioCacheService.ACTION_START)).onBind(null));
		final Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
			.setPackage(application.getPackageName());
		for (ResolveInfo entry : application.getPackageManager().queryIntentActivities(launcher, 0)) {
			@SuppressWarnings("unchecked")
			final Class<AudioplayerActivity> type = (Class<AudioplayerActivity>) Class.forName(entry.activityInfo.name);
			final AudioplayerActivity screen = Robolectric.buildActivity(type).setup().get();
			final RecyclerView list = screen.findViewById(R.id.track_list);
			// The list may fill only after setup returns, so printing waits until the adapter
			// reports at least one item.
			app.waitFor(() -> list.getAdapter().getItemCount() > 0);
			System.out.println(screen.getTitle() + " (" + type.getSimpleName() + "):");
			final Playlist playlist = screen.getCurrentPlaylist();
			// The three arrays are read at the same index, and the loop is bounded by the length
			// of files.
			for (int i = 0; i < playlist.files.length; i++) {
				System.out.println("  " + playlist.titles[i] + " - " + playlist.descriptions[i] + " <" + playlist.files[i] + ">");
			}
		}
		app.close();
	}
}
