package com.ixvomex.lunayapps;

/**
 * One track of a playlist.
 */
public class AudioItem {

	public final String title;
	public final String description;
	/** The track's file or URL. */
	public final String path;
	/** The track type, from the playlist's trackTypes. */
	public final String type;

	public AudioItem(String title, String description, String path, String type) {
		this.title = title;
		this.description = description;
		this.path = path;
		this.type = type;
	}
}
