package com.ixvomex.lunayapps;

import java.util.List;

/**
 * The entries of a remote playlist that a MediaRequest read.
 */
public class LoadedPlaylist {

	public final String path;
	public final List<AudioItem> items;

	public LoadedPlaylist(String path, List<AudioItem> items) {
		this.path = path;
		this.items = items;
	}
}
