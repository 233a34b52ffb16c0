package com.lanvilin.songs.miido;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;

/**
 * The app's playback service. One MediaPlayer plays the track whose path or URL a start intent
 * carries in EXTRA_PATH.
 */
public class AudioService extends Service {
	static final String EXTRA_PATH = "com.example.songs.miido.extra.PATH";

	/**
	 * The running instance, which the static hooks reach. Only touched on the main thread.
	 */
	private static AudioService running;
	MediaPlayer player;

	/**
	 * The track list that playback follows was replaced by a loaded one.
	 */
	static void onPlaylistLoaded(final Playlist playlist) {
		stopPlaying();
	}

	/**
	 * The track list that playback follows was replaced by an expanded one.
	 */
	static void onPlaylistExpanded(final Playlist playlist) {
		stopPlaying();
	}

	/**
	 * Called from the playlist manager's worker thread, so the player is stopped on the main thread.
	 */
	private static void stopPlaying() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (running != null) {
					running.player.reset();
				}
			}
		});
	}

	@Override
	public void onCreate() {
		super.onCreate();
		player = new MediaPlayer();
		player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(final MediaPlayer mediaPlayer) {
				mediaPlayer.start();
			}
		});
		running = this;
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		final String path = intent == null ? null : intent.getStringExtra(EXTRA_PATH);
		if (path != null) {
			try {
				player.reset();
				player.setDataSource(path);
				player.prepareAsync();
			} catch (final IOException e) {
				Log.e("AudioService", "Unable to play " + path, e);
			}
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		running = null;
		player.release();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(final Intent intent) {
		return null;
	}
}
