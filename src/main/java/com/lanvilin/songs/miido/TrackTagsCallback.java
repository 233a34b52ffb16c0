package com.lanvilin.songs.miido;

/**
 * Hears the tags read from a track's file, or null when it has none.
 */
interface TrackTagsCallback {
	void onTagsRead(TrackTags tags);
}
