package com.lanvilin.songs.miido;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its tracks, the current position, the repeat and shuffle modes and flags.
 */
final class Playlist {
	String id;
	String name;
	int currentTrack;
	int repeatMode;
	int shuffleMode;
	int flags;
	final List<AudioItem> tracks;

	private Playlist(final String id, final String name, final List<AudioItem> tracks,
			final int currentTrack, final int repeatMode, final int shuffleMode, final int flags) {
		this.id = id;
		this.name = name;
		this.tracks = tracks;
		this.currentTrack = currentTrack;
		this.repeatMode = repeatMode;
		this.shuffleMode = shuffleMode;
		this.flags = flags;
	}

	/**
	 * Takes over the playlist that the storage has read.
	 */
	Playlist(final Storage storage, final Context context, final byte unused) {
		this(storage.playlist.id, storage.playlist.name, storage.playlist.tracks, storage.playlist.currentTrack,
				storage.playlist.repeatMode, storage.playlist.shuffleMode, storage.playlist.flags);
	}

	/**
	 * Reads a playlist from, or writes one to, a private file. The file starts with FORMAT and
	 * the time it was written.
	 */
	static final class Storage {
		enum State { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

		private static final int FORMAT = 0x504c5331;

		volatile State state = State.PENDING;
		long timestamp;
		private Playlist playlist;

		Storage() {
		}

		Storage(final Playlist playlist) {
			this.playlist = playlist;
		}

		boolean isCancelled() {
			return state == State.CANCELLED;
		}

		/**
		 * Ends FAILED when the file holds no playlist, and stops early once the state turns
		 * CANCELLED.
		 */
		void load(final Context context, final String filename) throws IOException {
			state = State.RUNNING;
			try (DataInputStream in = new DataInputStream(
					new BufferedInputStream(context.openFileInput(filename)))) {
				if (in.readInt() != FORMAT) {
					state = State.FAILED;
					return;
				}
				timestamp = in.readLong();
				final Playlist read = new Playlist(in.readUTF(), in.readUTF(), new ArrayList<AudioItem>(),
						in.readInt(), in.readInt(), in.readInt(), in.readInt());
				for (int count = in.readInt(); count > 0; count--) {
					if (isCancelled()) {
						return;
					}
					read.tracks.add(new AudioItem(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
				}
				playlist = read;
			}
			if (!isCancelled()) {
				state = State.FINISHED;
			}
		}

		void write(final DataOutputStream out) throws IOException {
			out.writeInt(FORMAT);
			out.writeLong(System.currentTimeMillis());
			writeString(out, playlist.id);
			writeString(out, playlist.name);
			out.writeInt(playlist.currentTrack);
			out.writeInt(playlist.repeatMode);
			out.writeInt(playlist.shuffleMode);
			out.writeInt(playlist.flags);
			out.writeInt(playlist.tracks.size());
			for (final AudioItem track : playlist.tracks) {
				writeString(out, track.title);
				writeString(out, track.url);
				writeString(out, track.description);
				writeString(out, track.type);
			}
		}

		private static void writeString(final DataOutputStream out, final String value) throws IOException {
			out.writeUTF(value == null ? "" : value);
		}
	}

	/**
	 * Builds a playlist from string arrays, one track per file. A cancelled expander adds
	 * nothing more.
	 */
	static final class Expander {
		enum State { PENDING, RUNNING, FINISHED, CANCELLED }

		volatile State state = State.PENDING;
		int currentTrack;
		int repeatMode;
		int shuffleMode;
		int flags;
		private final String id;
		private final String name;
		private final List<AudioItem> tracks = new ArrayList<>();

		Expander(final String id, final String name) {
			this.id = id;
			this.name = name;
		}

		void cancel() {
			state = State.CANCELLED;
		}

		boolean isCancelled() {
			return state == State.CANCELLED;
		}

		Expander addTracks(final String[] files, final String[] titles, final String[] descriptions,
				final String[] trackTypes) {
			if (state == State.PENDING) {
				state = State.RUNNING;
			}
			for (int i = 0; i < files.length && !isCancelled(); i++) {
				tracks.add(new AudioItem(titles[i], files[i], descriptions[i], trackTypes[i]));
			}
			return this;
		}

		Playlist build() {
			if (!isCancelled()) {
				state = State.FINISHED;
			}
			return new Playlist(id, name, new ArrayList<>(tracks), currentTrack, repeatMode, shuffleMode, flags);
		}
	}
}
