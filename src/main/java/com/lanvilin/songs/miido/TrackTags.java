package com.lanvilin.songs.miido;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * The tags of an audio file. A missing tag is "".
 */
final class TrackTags {
	final String artist;
	final String album;
	final String genre;

	private TrackTags(final String artist, final String album, final String genre) {
		this.artist = artist == null ? "" : artist;
		this.album = album == null ? "" : album;
		this.genre = genre == null ? "" : genre;
	}

	/**
	 * Returns null when the file has none of the tags; throws a RuntimeException when it can't be
	 * read.
	 */
	static TrackTags read(final String path) {
		final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(path);
			final String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
			final String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
			final String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
			return artist == null && album == null && genre == null ? null : new TrackTags(artist, album, genre);
		} finally {
			try {
				retriever.release();
			} catch (final IOException e) {
				// Nothing is left to free
			}
		}
	}

	/**
	 * Reads the tags of the file at the path it is executed with in the background, and hands
	 * them to the callback on the main thread, or runs onError when the file can't be read.
	 */
	static final class Reader extends AsyncTask<String, Void, TrackTags> {
		private final TrackTagsCallback callback;
		private final Runnable onError;
		private boolean failed;

		Reader(final TrackTagsCallback callback, final Runnable onError) {
			this.callback = callback;
			this.onError = onError;
		}

		@Override
		protected TrackTags doInBackground(final String... paths) {
			try {
				return read(paths[0]);
			} catch (final RuntimeException e) {
				failed = true;
				return null;
			}
		}

		@Override
		protected void onPostExecute(final TrackTags tags) {
			if (failed) {
				onError.run();
			} else {
				callback.onTagsRead(tags);
			}
		}
	}
}
