/*
 * Drives a track list screen. onCreate registers for the playlist manager's broadcasts and cache
 * errors, binds AudioCacheService and asks the screen's manager to load the playlist file; a
 * PLAYLIST_NOT_LOADED answer leads to an expand request built from the array resources, and other
 * answers redraw the list from the manager's current playlist. A tap plays the track through
 * AudioService, from the cache when downloaded, or after a download that carries a pending play
 * intent. A long press opens a menu whose entries map by index to cache actions and to the
 * track-info flow, which reads tags on a background thread and hands results to subclass callbacks
 * on the main thread.
 */
package com.ixvomex.lunayapps;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * What the audio player screens do alike. A screen lists the playlist that its own playlist
 * manager loads, or expands from the example arrays and saves on the first run; it plays a tapped
 * track from the cache of AudioCacheService, downloading it first when needed, and offers the
 * cache actions and the track info on a long press. Each screen names its own playlist manager and
 * the helper classes that fill its track-info fields.
 */
public abstract class AudioplayerActivity extends Activity {

	/**
	 * Dialog ids for showDialog and onCreateDialog.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GETTING_TRACK_INFO = 3;
	static final String TYPE_PLAYLIST = "playlist";
	/**
	 * Shared by every screen's manager extras, while action names use the per-screen prefix from
	 * getManagerPrefix.
	 */
	static final String EXTRA_PREFIX = "com.ixvomex.lunayapps.PlaylistManager.extra.";

	private final List<AudioItem> items = new ArrayList<>();
	/**
	 * Bound to the main looper, so results posted from the tag-reading thread run on the UI
	 * thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final PlaylistReceiver playlistReceiver = new PlaylistReceiver();
	private final CacheErrorReceiver cacheErrorReceiver = new CacheErrorReceiver();
	private final CacheConnection cacheConnection = new CacheConnection();
	private LocalBroadcastManager broadcastManager;
	private RecyclerView.Adapter<TrackHolder> adapter;
	private AlertDialog trackInfoDialog;
	/**
	 * Null until the service connects and again after a disconnect; every cache use checks for it.
	 */
	CacheListener cache;
	/** The track this screen last had played, or downloaded to play. */
	AudioItem playingItem;

	/** The load intent of the screen's own playlist manager. */
	abstract Intent createLoadIntent(String fileName);

	abstract Playlist getCurrentPlaylist();

	abstract void setCurrentPlaylist(Playlist playlist);

	/** The screen's track-info listener, or null where the screen offers no track info. */
	TrackInfoListener newTrackInfoListener(AudioItem item) {
		return null;
	}

	/** Run when the track has no downloaded file to read tags from. */
	Runnable newNoInfoRunnable(AudioItem item) {
		return null;
	}

	/** Run when reading the tags fails. */
	Runnable newFailureRunnable() {
		return null;
	}

	/** The screen's callback for a remote playlist, or null where the screen plays it as it is. */
	MediaRequest.LoadCallback newLoadCallback(AudioItem item) {
		return null;
	}

	/** The track-info fields, as dialog 2 shows them. */
	CharSequence getTrackInfoText() {
		return "";
	}

	/** Dialog 2 was dismissed. */
	void onTrackInfoDismissed() {
	}

	String getPlaylistFileName() {
		// Example: for Audioplayer_1581345210_ca10e905bf this is
		// "Audioplayer_1581345210_ca10e905bf.playlist", so each screen has its own playlist and
		// cache files.
		return getClass().getSimpleName() + ".playlist";
	}

	String getCacheFileName() {
		return getClass().getSimpleName() + ".cache";
	}

	private String getManagerPrefix() {
		// Example: "com.ixvomex.lunayapps.Audioplayer_1581345210_ca10e905bf.PlaylistManager.", to
		// which the broadcast and action names are appended.
		return "com.ixvomex.lunayapps." + getClass().getSimpleName() + ".PlaylistManager.";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audioplayer);
		final RecyclerView list = findViewById(R.id.track_list);
		list.setLayoutManager(new ColumnGridLayoutManager(this, 1));
		adapter = new TrackAdapter();
		list.setAdapter(adapter);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		final IntentFilter playlistFilter = new IntentFilter();
		playlistFilter.addAction(getManagerPrefix() + "broadcast.PLAYLIST_LOADED");
		playlistFilter.addAction(getManagerPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
		playlistFilter.addAction(getManagerPrefix() + "broadcast.PLAYLIST_EXPANDED");
		// An intent's categories must all be in the filter, so broadcasts sent with
		// CATEGORY_DEFAULT match only because it is added here.
		playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
		final IntentFilter cacheFilter = new IntentFilter(AudioCacheService.BROADCAST_ERROR);
		cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.registerReceiver(cacheErrorReceiver, cacheFilter);

		// Binding is asynchronous, so cache can still be null when the list first appears; play
		// then falls back to the direct URL.
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		startService(createLoadIntent(getPlaylistFileName()));
	}

	@Override
	protected void onDestroy() {
		// Undoes both registrations and the binding made in onCreate.
		broadcastManager.unregisterReceiver(playlistReceiver);
		broadcastManager.unregisterReceiver(cacheErrorReceiver);
		unbindService(cacheConnection);
		super.onDestroy();
	}

	/** Makes a playlist of this screen current and has the manager expand and save it. */
	private void expandPlaylist() {
		// A new playlist for this screen becomes current before the manager expands into it.
		setCurrentPlaylist(new Playlist(getClass().getSimpleName(), getTitle().toString()));
		// The manager class is found by name, the screen's full class name plus
		// "_PlaylistManager".
		startService(new Intent(getManagerPrefix() + "action.EXPAND")
			.setClassName(this, getClass().getName() + "_PlaylistManager")
			.putExtra(EXTRA_PREFIX + "FILES_RES_ID", R.array.files)
			.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", R.array.titles)
			.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.descriptions)
			.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.track_types)
			.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true)
			.putExtra(EXTRA_PREFIX + "FILENAME", getPlaylistFileName()));
	}

	private void showPlaylist(Playlist playlist) {
		items.clear();
		// The four arrays are read in parallel, so titles, descriptions and trackTypes must be at
		// least as long as files.
		if (playlist != null && playlist.files != null) {
			for (int i = 0; i < playlist.files.length; i++) {
				items.add(new AudioItem(playlist.titles[i], playlist.descriptions[i],
					playlist.files[i], playlist.trackTypes[i]));
			}
		}
		adapter.notifyDataSetChanged();
	}

	void onTrackClick(AudioItem item) {
		final MediaRequest.LoadCallback callback = newLoadCallback(item);
		// The remote path needs both the "playlist" type and a subclass callback; otherwise even a
		// playlist item is played as a plain track.
		if (TYPE_PLAYLIST.equals(item.type) && callback != null) {
			playingItem = item;
			new MediaRequest(item.path, callback).start();
		} else {
			play(item);
		}
	}

	/** Plays the track from the cache; one that is not downloaded yet is played once it is. */
	private void play(AudioItem item) {
		playingItem = item;
		if (cache == null) {
			startService(AudioService.createPlayIntent(this, item.path, item.path));
			return;
		}
		final String cachePath = cache.getCachePath(item.path);
		final Intent playIntent = AudioService.createPlayIntent(this, cachePath, item.path);
		// Both the downloaded flag and an existing file are needed; a flagged entry whose file is
		// gone is downloaded again.
		if (cache.isDownloaded(item.path) && new File(cachePath).exists()) {
			startService(playIntent);
		} else {
			// The request code is the URL's hash, so each track gets its own pending intent, and
			// FLAG_UPDATE_CURRENT refreshes the extras of one already made for the same code.
			final PendingIntent autoplay = PendingIntent.getService(this, item.path.hashCode(), playIntent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			startService(new Intent(AudioCacheService.ACTION_DOWNLOAD, null, this, AudioCacheService.class)
				.putExtra(AudioCacheService.EXTRA_FROM_URI, item.path)
				.putExtra(AudioCacheService.EXTRA_AUTOPLAY, true)
				.putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, autoplay));
		}
	}

	/** Plays the first entry of a remote playlist, or shows the message kept for it. */
	void playLoadedPlaylist(AudioItem item, LoadedPlaylist loaded, String message) {
		// With no entries, the stored message, if any, is shown instead.
		if (loaded.items.isEmpty()) {
			if (message != null) {
				Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			}
			return;
		}
		final AudioItem first = loaded.items.get(0);
		// The first entry's path is passed as both path and track.
		startService(AudioService.createPlayIntent(this, first.path, first.path));
	}

	private void showTrackMenu(AudioItem item) {
		final List<String> actions = new ArrayList<>();
		actions.add(getString(R.string.download));
		actions.add(getString(R.string.cancel_download));
		actions.add(getString(R.string.delete_from_cache));
		// Track info, when offered, is the fourth entry, index 3, as TrackMenuListener expects.
		if (newTrackInfoListener(item) != null) {
			actions.add(getString(R.string.track_info));
		}
		new AlertDialog.Builder(this)
			.setTitle(item.title)
			.setItems(actions.toArray(new String[0]), new TrackMenuListener(item))
			.show();
	}

	/** Shows dialog 3 and reads the track's tags off the main thread. */
	private void showTrackInfo(AudioItem item) {
		final TrackInfoListener listener = newTrackInfoListener(item);
		// Dialog 3 shows before either branch, so the no-info and failure runnables and the
		// listener must each remove it.
		showDialog(DIALOG_GETTING_TRACK_INFO);
		if (cache == null || !cache.isDownloaded(item.path)) {
			handler.post(newNoInfoRunnable(item));
			return;
		}
		final String path = cache.getCachePath(item.path);
		final Runnable failure = newFailureRunnable();
		// The listener and the failure runnable are made on the main thread; only the tag reading
		// runs on the new thread.
		new Thread(() -> readTrackInfo(path, listener, failure), "TrackInfo").start();
	}

	private void readTrackInfo(String path, TrackInfoListener listener, Runnable failure) {
		final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(path);
			final String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
			final String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
			final String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
			final String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
			// Only when all four tags are missing is info null; otherwise each missing tag becomes
			// "".
			final TrackInfo info = artist == null && album == null && genre == null && year == null ? null
				: new TrackInfo(orEmpty(artist), orEmpty(album), orEmpty(genre), orEmpty(year));
			handler.post(() -> listener.onTrackInfo(info));
		} catch (RuntimeException e) {
			handler.post(failure);
		} finally {
			try {
				// The retriever is released on every path, success or failure.
				retriever.release();
			} catch (IOException ignored) {
			}
		}
	}

	private static String orEmpty(String value) {
		return value != null ? value : "";
	}

	/** Shows the track-info fields in dialog 2 when it is open. */
	void refreshTrackFields() {
		if (trackInfoDialog != null && trackInfoDialog.isShowing()) {
			trackInfoDialog.setMessage(getTrackInfoText());
		}
	}

	void resetPlaybackState() {
		playingItem = null;
	}

	/** The fields as dialog 2 shows them, one "label: value" line each. */
	CharSequence formatTrackInfo(int genreLabel, int descriptionLabel, String... values) {
		// The six labels pair by index with the first six values, so values needs at least six
		// entries.
		final int[] labels = { R.string.label_title, R.string.label_artist, R.string.label_album,
			genreLabel, R.string.label_comment, descriptionLabel };
		final StringBuilder text = new StringBuilder();
		for (int i = 0; i < labels.length; i++) {
			text.append(getString(labels[i])).append(": ").append(orEmpty(values[i])).append('\n');
		}
		// trim drops the final newline, so "Title: A\n...Description: \n" ends at "Description:".
		return text.toString().trim();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// onCreateDialog runs once per id until removeDialog, so dialog 2 is dropped on dismiss to
		// rebuild its message next time.
		if (id == DIALOG_GETTING_TRACK_INFO) {
			final ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.getting_track_info));
			return dialog;
		}
		if (id == DIALOG_TRACK_INFO) {
			trackInfoDialog = new AlertDialog.Builder(this)
				.setTitle(R.string.track_info)
				.setMessage(getTrackInfoText())
				.create();
			trackInfoDialog.setOnDismissListener(new TrackInfoDismissListener());
			return trackInfoDialog;
		}
		return super.onCreateDialog(id);
	}

	/** Clears the screen's flag, and drops dialog 2 so that it shows the fields anew next time. */
	private final class TrackInfoDismissListener implements DialogInterface.OnDismissListener {
		@Override
		public void onDismiss(DialogInterface dialog) {
			onTrackInfoDismissed();
			removeDialog(DIALOG_TRACK_INFO);
		}
	}

	private final class TrackMenuListener implements DialogInterface.OnClickListener {
		private final AudioItem item;

		TrackMenuListener(AudioItem item) {
			this.item = item;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Indexes follow showTrackMenu's order: 0 download, 1 cancel, 2 delete, 3 info. Info
			// works without the cache; the cache actions do nothing until it is connected.
			if (which == 3) {
				showTrackInfo(item);
			} else if (cache != null && which == 0) {
				cache.download(item.path);
			} else if (cache != null && which == 1) {
				cache.cancelDownload(item.path);
			} else if (cache != null && which == 2) {
				cache.deleteCache(item.path);
			}
		}
	}

	private final class PlaylistReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// LOADED and EXPANDED both redraw the list; only NOT_LOADED triggers an expand.
			if (intent.getAction().endsWith(".PLAYLIST_NOT_LOADED")) {
				expandPlaylist();
			} else {
				showPlaylist(getCurrentPlaylist());
			}
		}
	}

	private final class CacheErrorReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String message = intent.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE);
			if (message != null) {
				Toast.makeText(AudioplayerActivity.this, message, Toast.LENGTH_LONG).show();
			}
		}
	}

	private final class CacheConnection implements ServiceConnection {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder must be a ServiceBinder whose service is a CacheListener; the cast fails
			// otherwise.
			cache = (CacheListener) ((ServiceBinder<?>) binder).getService();
			cache.setCurrentFile(getCacheFileName());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cache = null;
		}
	}

	final class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
			View.OnLongClickListener {
		final TextView title;
		final TextView description;

		TrackHolder(View view) {
			super(view);
			title = view.findViewById(R.id.track_title);
			description = view.findViewById(R.id.track_description);
			view.setOnClickListener(this);
			view.setOnLongClickListener(this);
		}

		@Override
		public void onClick(View view) {
			onTrackClick(items.get(getAdapterPosition()));
		}

		@Override
		public boolean onLongClick(View view) {
			showTrackMenu(items.get(getAdapterPosition()));
			// Returning true consumes the long press, so no tap follows it.
			return true;
		}
	}

	private final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {
		@Override
		public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return new TrackHolder(LayoutInflater.from(parent.getContext())
				.inflate(R.layout.track_item, parent, false));
		}

		@Override
		public void onBindViewHolder(TrackHolder holder, int position) {
			holder.title.setText(items.get(position).title);
			holder.description.setText(items.get(position).description);
		}

		@Override
		public int getItemCount() {
			return items.size();
		}
	}
}
