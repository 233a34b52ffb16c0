package com.lanvilin.songs.miido;

/**
 * One track of a playlist. url is where the audio is fetched from, type its track type.
 */
final class AudioItem {
	final String title;
	final String url;
	final String description;
	final String type;

	AudioItem(final String title, final String url, final String description, final String type) {
		this.title = title;
		this.url = url;
		this.description = description;
		this.type = type;
	}
}
