/*
 * setUp gives every media source a 1000 ms duration and keeps each new player's shadow in creation
 * order. It then starts the server from AudioCacheTest, resets each screen's cache map, and starts
 * and binds AudioCacheService through the AppRunner before any screen is launched. tearDown closes
 * the runner, releases any held /slow* response and restores java.io.tmpdir. The helpers launch a
 * screen, lay out its track list, open a track's menu and wait for a player to start.
 */
package com.ixvomex.lunayapps;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Launches the screens as Robolectric does, with a bound AudioCacheService, the app's services run
 * by an AppRunner, an HTTP server of the test's own on localhost and a cache directory of its own.
 */
public abstract class ScreenFixture {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	final Application application = RuntimeEnvironment.getApplication();
	final CountDownLatch release = new CountDownLatch(1);
	/**
	 * Filled by the create listener, so the last element is always the newest player.
	 */
	final List<ShadowMediaPlayer> players = new ArrayList<>();
	HttpServer server;
	AppRunner app;
	AudioCacheService cacheService;
	private String previousTmpDir;

	@Before
	public void setUp() throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		server = AudioCacheTest.serve(release);
		previousTmpDir = System.getProperty("java.io.tmpdir");
		System.setProperty("java.io.tmpdir", folder.getRoot().getPath());
		for (String screen : PlaylistManagerTest.SCREENS) {
			AudioCacheService.registerCacheMap(screen + ".cache", null);
		}
		app = new AppRunner(AudioCacheService.BROADCAST_DOWNLOADED, AudioCacheService.BROADCAST_DELETED);
		cacheService = app.start(new Intent(application, AudioCacheService.class).setAction(AudioCacheService.ACTION_START));
		// Binding the binder from onBind lets the screens' bindService calls reach this running
		// service.
		app.bind(AudioCacheService.class, cacheService.onBind(null));
	}

	@After
	public void tearDown() {
		app.close();
		release.countDown();
		server.stop(0);
		System.setProperty("java.io.tmpdir", previousTmpDir);
	}

	String url(String path) {
		return "http://localhost:" + server.getAddress().getPort() + path;
	}

	/** Saves the screen's playlist file with the given tracks, as its manager saves it. */
	void savePlaylist(Class<?> screen, String[] files, String[] types) throws Exception {
		final Playlist playlist = new Playlist(screen.getSimpleName(), "Saved");
		playlist.files = files;
		playlist.titles = files.clone();
		playlist.descriptions = files.clone();
		playlist.trackTypes = types;
		new Playlist.PlaylistLoader(playlist).save(application, screen.getSimpleName() + ".playlist");
	}

	/** Launches the screen and waits until it lists its playlist and has bound the cache. */
	<T extends AudioplayerActivity> ActivityController<T> launch(Class<T> type) {
		final ActivityController<T> controller = Robolectric.buildActivity(type).setup();
		// Waits until the list has at least one item and the screen's cache field is set, meaning
		// the playlist is shown and the service is bound.
		app.waitFor(() -> list(controller.get()).getAdapter().getItemCount() > 0 && controller.get().cache != null);
		return controller;
	}

	static RecyclerView list(Activity screen) {
		return screen.findViewById(R.id.track_list);
	}

	static View itemView(Activity screen, int position) {
		final RecyclerView list = list(screen);
		// findViewHolderForAdapterPosition finds only laid-out views, so the list is measured and
		// laid out at 480 by 800 first.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
			View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	/** Chooses an action of the track's long-press menu. */
	static void chooseFromMenu(Activity screen, int position, int action) {
		itemView(screen, position).performLongClick();
		// The long press opens the menu as an AlertDialog, and action is the index of the item
		// clicked.
		final AlertDialog menu = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		shadowOf(menu).clickOnItem(action);
	}

	ShadowMediaPlayer awaitPlayer(String path) {
		// Only the newest player counts: it must have path as its data source and have reached
		// STARTED.
		app.waitFor(() -> !players.isEmpty()
			&& DataSource.toDataSource(path).equals(players.get(players.size() - 1).getDataSource())
			&& players.get(players.size() - 1).getState() == ShadowMediaPlayer.State.STARTED);
		return players.get(players.size() - 1);
	}
}
