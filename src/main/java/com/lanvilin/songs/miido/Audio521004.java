package com.lanvilin.songs.miido;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's screen: lists the current playlist's songs, plays the one tapped and shows the track
 * info of the one long-pressed (dialog 3 while reading, then dialog 2).
 */
public class Audio521004 extends ListActivity {
	static final String PLAYLIST_FILE = "playlist";
	static final String CACHE_FILE = "audio_cache";
	private static final String EXTRA = "com.example.songs.miido.PlaylistManager.extra.";

	String trackErrorMessage;
	String infoTitle;
	String infoArtist;
	String infoAlbum;
	String infoGenre;
	String infoComment;
	String infoUrl;
	boolean trackInfoShown;
	/**
	 * What dialog 2 shows below the title.
	 */
	String infoText;
	AudioCacheService cacheService;
	TrackLoader trackLoader;
	List<AudioItem> items = new ArrayList<>();

	final ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		@SuppressWarnings("unchecked")
		public void onServiceConnected(final ComponentName name, final IBinder binder) {
			cacheService = ((ServiceBinder<AudioCacheService>) binder).getService();
			cacheService.switchCache(CACHE_FILE, false);
			trackLoader = new TrackLoader(Audio521004.this, cacheService);
		}

		@Override
		public void onServiceDisconnected(final ComponentName name) {
			cacheService = null;
			trackLoader = null;
		}
	};

	final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			if (intent.getAction().endsWith("PLAYLIST_NOT_LOADED")) {
				Audio521004_PlaylistManager.setCurrentPlaylist(
						new Playlist.Expander(PLAYLIST_FILE, getString(R.string.app_name)).build());
				startService(new Intent(Audio521004_PlaylistManager.getActionPrefix() + "action.EXPAND", null,
						Audio521004.this, Audio521004_PlaylistManager.class)
						.putExtra(EXTRA + "FILES_RES_ID", R.array.song_files)
						.putExtra(EXTRA + "TITLES_RES_ID", R.array.song_titles)
						.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.song_descriptions)
						.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.song_track_types)
						.putExtra(EXTRA + "FILENAME", PLAYLIST_FILE)
						.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
			} else {
				showPlaylist();
			}
		}
	};

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		final Intent cacheIntent = new Intent("com.example.songs.miido.AudioCache.action.START", null, this,
				AudioCacheService.class);
		startService(cacheIntent);
		bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE);

		final IntentFilter filter = new IntentFilter();
		filter.addAction(Audio521004_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
		filter.addAction(Audio521004_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
		filter.addAction(Audio521004_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);

		getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(final AdapterView<?> parent, final View view, final int position,
					final long id) {
				showTrackInfo(items.get(position));
				return true;
			}
		});

		if (Audio521004_PlaylistManager.getCurrentPlaylist() == null) {
			startService(Audio521004_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
		} else {
			showPlaylist();
		}
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
		unbindService(cacheConnection);
		super.onDestroy();
	}

	void showPlaylist() {
		items = Audio521004_PlaylistManager.getCurrentPlaylist().tracks;
		final List<String> titles = new ArrayList<>();
		for (final AudioItem item : items) {
			titles.add(item.title);
		}
		setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
	}

	@Override
	protected void onListItemClick(final ListView list, final View view, final int position, final long id) {
		if (trackLoader != null) {
			trackErrorMessage = null;
			final AudioItem item = items.get(position);
			trackLoader.load(item, new PlayTrackListener(this, item));
			if (trackErrorMessage != null) {
				Toast.makeText(this, trackErrorMessage, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Shows dialog 3 and the waiting indicator until the item's tags are read from its cached file.
	 */
	void showTrackInfo(final AudioItem item) {
		showDialog(3);
		setProgressBarIndeterminateVisibility(true);
		if (cacheService != null && cacheService.isCached(item.url)) {
			new TrackTags.Reader(new ShowTrackTags(this, item), new ShowTrackInfoError(this))
					.execute(cacheService.getPath(item.url));
		} else {
			new ShowUntaggedTrackInfo(this, item).run();
		}
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		if (id == 3) {
			final ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.reading_track_info));
			dialog.setIndeterminate(true);
			return dialog;
		}
		if (id == 2) {
			return new AlertDialog.Builder(this)
					.setTitle(infoTitle)
					.setMessage(infoText)
					.setPositiveButton(android.R.string.ok, null)
					.create();
		}
		return super.onCreateDialog(id);
	}

	void playTrack(final AudioItem item, final Track track) {
		startService(new Intent(this, AudioService.class).putExtra(AudioService.EXTRA_PATH, track.path));
		setTitle(item.title);
	}

	void writeTrackInfo() {
		infoText = getString(R.string.track_info, infoArtist, infoAlbum, infoGenre, infoComment, infoUrl);
	}

	void endWaiting() {
		setProgressBarIndeterminateVisibility(false);
	}
}
