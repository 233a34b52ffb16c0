package com.lanvilin.songs.miido;

/**
 * A loaded track: the path of its cached file, or the URL that streams it.
 */
final class Track {
	final String path;

	Track(final String path) {
		this.path = path;
	}
}
