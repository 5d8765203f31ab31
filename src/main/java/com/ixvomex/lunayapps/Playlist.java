/*
 * Holds a playlist's id, title, thirteen metadata strings and its tracks as four parallel arrays,
 * plus two helpers that produce one. PlaylistLoader reads or writes the playlist as JSON in a
 * private app file and records its state, save time and parse failure. PlaylistExpander collects
 * metadata and arrays and builds a Playlist unless it was cancelled. Both keep volatile flags so
 * another thread can poll progress or cancel.
 */
package com.ixvomex.lunayapps;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * A playlist: its id, title and metadata, and its tracks as four parallel lists.
 */
public class Playlist {

	/**
	 * Index i links a JSON key to a field, so this order must match getMetadata and setMetadata. A
	 * new key has to be added in all three places.
	 */
	private static final String[] METADATA = { "description", "author", "artwork", "category",
		"language", "link", "source", "copyright", "metadata", "options", "properties",
		"attributes", "extras" };

	public String id;
	public String title;
	public String description, author, artwork, category, language, link, source, copyright,
		metadata, options, properties, attributes, extras;
	/**
	 * Entry i of each array describes the same track, and any of the arrays may be null.
	 */
	public String[] files, titles, descriptions, trackTypes;

	public Playlist(String id, String title) {
		this.id = id;
		this.title = title;
	}

	private String[] getMetadata() {
		return new String[] { description, author, artwork, category, language, link, source,
			copyright, metadata, options, properties, attributes, extras };
	}

	private void setMetadata(String[] values) {
		description = values[0];
		author = values[1];
		artwork = values[2];
		category = values[3];
		language = values[4];
		link = values[5];
		source = values[6];
		copyright = values[7];
		metadata = values[8];
		options = values[9];
		properties = values[10];
		attributes = values[11];
		extras = values[12];
	}

	/**
	 * Reads and writes a playlist file in the app's private files, as JSON.
	 */
	public static class PlaylistLoader {

		public enum CancelState { NONE, CANCELLED }

		private enum State { PENDING, RUNNING, DONE }

		/** Set to CANCELLED from another thread to stop a load. */
		public volatile CancelState cancelState = CancelState.NONE;
		/** When the playlist was saved, in milliseconds. */
		public long timestamp;

		/**
		 * Volatile so isPending and isRunning can be polled from another thread. Load and save
		 * both move it from PENDING to RUNNING to DONE, and it ends at DONE even after an
		 * exception.
		 */
		private volatile State state = State.PENDING;
		/**
		 * Set only for malformed JSON; I/O errors propagate and leave it false.
		 */
		private boolean failed;
		private Playlist playlist;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		public void load(Context context, String filename) throws IOException {
			state = State.RUNNING;
			try (InputStream in = context.openFileInput(filename)) {
				final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				final byte[] buffer = new byte[8192];
				int n;
				// Cancellation is checked before each read. A cancelled load returns with playlist
				// unchanged, state DONE and failed still false.
				while (!isCancelled() && (n = in.read(buffer)) > 0) {
					bytes.write(buffer, 0, n);
				}
				if (isCancelled()) {
					return;
				}
				final JSONObject json = new JSONObject(bytes.toString(StandardCharsets.UTF_8.name()));
				// id and timestamp are required: a missing one throws JSONException and sets
				// failed. Every other key defaults to null.
				final Playlist read = new Playlist(json.getString("id"), json.optString("title", null));
				final String[] values = new String[METADATA.length];
				for (int i = 0; i < values.length; i++) {
					values[i] = json.optString(METADATA[i], null);
				}
				read.setMetadata(values);
				read.files = toArray(json.optJSONArray("files"));
				read.titles = toArray(json.optJSONArray("titles"));
				read.descriptions = toArray(json.optJSONArray("descriptions"));
				read.trackTypes = toArray(json.optJSONArray("trackTypes"));
				timestamp = json.getLong("timestamp");
				// Assigned only after every field, timestamp included, has parsed, so a failed
				// load keeps the previous playlist.
				playlist = read;
			} catch (JSONException e) {
				failed = true;
			} finally {
				state = State.DONE;
			}
		}

		/**
		 * Needs the playlist given to the constructor. org.json drops a key whose value is null,
		 * so null metadata and arrays are left out, and load's opt calls read them back as null.
		 */
		public void save(Context context, String filename) throws IOException {
			state = State.RUNNING;
			try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
				final JSONObject json = new JSONObject();
				json.put("id", playlist.id);
				json.put("title", playlist.title);
				final String[] values = playlist.getMetadata();
				for (int i = 0; i < values.length; i++) {
					json.put(METADATA[i], values[i]);
				}
				json.put("files", toJson(playlist.files));
				json.put("titles", toJson(playlist.titles));
				json.put("descriptions", toJson(playlist.descriptions));
				json.put("trackTypes", toJson(playlist.trackTypes));
				// The save time is taken before writing and stored in the file, so a later load
				// restores the same value.
				timestamp = System.currentTimeMillis();
				json.put("timestamp", timestamp);
				out.write(json.toString().getBytes(StandardCharsets.UTF_8));
			} catch (JSONException e) {
				// JSON errors are rethrown as IOException, so callers handle a single exception
				// type.
				throw new IOException(e);
			} finally {
				state = State.DONE;
			}
		}

		public Playlist getPlaylist(Context context) {
			return playlist;
		}

		/** True when the file read holds no playlist. */
		public boolean hasFailed() {
			return failed;
		}

		public boolean isCancelled() {
			return cancelState == CancelState.CANCELLED;
		}

		public boolean isPending() {
			return state == State.PENDING;
		}

		public boolean isRunning() {
			return state == State.RUNNING;
		}

		private static String[] toArray(JSONArray array) throws JSONException {
			if (array == null) {
				return null;
			}
			final String[] values = new String[array.length()];
			for (int i = 0; i < values.length; i++) {
				// JSON nulls come back as null, matching toJson, which writes null entries as
				// JSONObject.NULL.
				values[i] = array.isNull(i) ? null : array.getString(i);
			}
			return values;
		}

		private static JSONArray toJson(String[] values) {
			if (values == null) {
				return null;
			}
			final JSONArray array = new JSONArray();
			for (String value : values) {
				array.put(value == null ? JSONObject.NULL : value);
			}
			return array;
		}
	}

	/**
	 * Makes a playlist from copied metadata and the tracks of four parallel arrays.
	 */
	public static class PlaylistExpander {

		public final String id;
		public final String title;
		public String description, author, artwork, category, language, link, source, copyright,
			metadata, options, properties, attributes, extras;
		public String[] files, titles, descriptions, trackTypes;

		/**
		 * Volatile so that a cancel from another thread is seen by expand and build.
		 */
		private volatile boolean cancelled;
		private volatile boolean started;
		private volatile boolean running;

		public PlaylistExpander(String id, String title) {
			this.id = id;
			this.title = title;
		}

		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
				String[] trackTypes) {
			started = true;
			running = true;
			// A cancel before this point leaves the arrays unset.
			if (!cancelled) {
				this.files = files;
				this.titles = titles;
				this.descriptions = descriptions;
				this.trackTypes = trackTypes;
			}
			// running is true only during the copy, and started stays true, so isPending is false
			// after the first expand.
			running = false;
			return this;
		}

		/** The new playlist, or null when the expansion was cancelled. */
		public Playlist build() {
			// Checked again at build time, so a cancel after expand still gives null.
			if (cancelled) {
				return null;
			}
			final Playlist playlist = new Playlist(id, title);
			// The values go in the METADATA order that setMetadata expects. The arrays are the
			// same objects passed to expand, not copies.
			playlist.setMetadata(new String[] { description, author, artwork, category, language,
				link, source, copyright, metadata, options, properties, attributes, extras });
			playlist.files = files;
			playlist.titles = titles;
			playlist.descriptions = descriptions;
			playlist.trackTypes = trackTypes;
			return playlist;
		}

		public void cancel() {
			cancelled = true;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		public boolean isPending() {
			return !started;
		}

		public boolean isRunning() {
			return running;
		}
	}
}
