package com.lanvilin.songs.miido;

import android.content.Context;

/**
 * Finds what plays an item: its cached file or, while it downloads into the cache, its URL.
 */
final class TrackLoader {

	interface Listener {
		void onTrackLoaded(Track track);

		/**
		 * errorId -1: the item has no URL; -3: it is not cached and can't be downloaded.
		 */
		void onTrackError(String errorMsg, int errorId);
	}

	private final Context context;
	private final AudioCacheApi cache;

	TrackLoader(final Context context, final AudioCacheApi cache) {
		this.context = context;
		this.cache = cache;
	}

	/**
	 * Answers the listener on the calling thread.
	 */
	void load(final AudioItem item, final Listener listener) {
		if (item.url == null || item.url.length() == 0) {
			listener.onTrackError(context.getString(R.string.track_has_no_url), -1);
		} else if (cache.isCached(item.url)) {
			listener.onTrackLoaded(new Track(cache.getPath(item.url)));
		} else if (cache.queueDownload(item.url)) {
			listener.onTrackLoaded(new Track(item.url));
		} else {
			listener.onTrackError(context.getString(R.string.no_network), -3);
		}
	}
}
