/*
 * Runs playlist loading, expanding and saving as queued intents on an IntentService worker thread,
 * and reports each outcome through local broadcasts. The current playlist lives in a static field
 * that the worker and other classes both read and replace. The status is kept in a field and
 * mirrored to SharedPreferences, so the static query methods can read it from any context. A LOAD
 * reads storage and checks its age; an EXPAND builds a new playlist from the current one plus
 * string-array resources and may save it; a SAVE writes the current playlist to a private file. A
 * CANCEL is acted on in onStartCommand, before it is queued, by flagging and cancelling the
 * running storage or expander.
 */
package com.lanvilin.songs.miido;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio521004_PlaylistManager extends IntentService {
	
	/**
	 * Last status passed to setStatus. It is volatile because onDestroy reads it on the main
	 * thread while the worker thread writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * The storage and expander of the job in progress, replaced at each load, save or expand, so
	 * that onStartCommand and onDestroy on the main thread can cancel them.
	 */
	private volatile Playlist.Storage storage;
	private volatile Playlist.Expander expander;
	/**
	 * Static, so it outlives this service instance; it is handed out and replaced through the
	 * getters below and by each successful load and expand.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Set when a CANCEL intent arrives; the worker checks it after loading and before expanding.
	 */
	private volatile boolean cancelled;
	public Audio521004_PlaylistManager() {
		super("Audio521004_PlaylistManager");
	}
	/**
	 * Assigned in onCreate, which runs before any intent is handled, so every broadcast below has
	 * it.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcaster;

	/**
	 * Action strings are this prefix plus action.LOAD, action.EXPAND, action.SAVE or
	 * action.CANCEL; broadcast actions are the prefix plus broadcast and a name.
	 */
	public static String getActionPrefix() {
		return "com.example.songs.miido.Audio521004.PlaylistManager.";
	}
	
	/**
	 * A maximum age of 0 turns off the age check in loadPlaylist, so a load started from this
	 * intent accepts stored data of any age.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(
				getActionPrefix() + "action.LOAD",
				null, context, Audio521004_PlaylistManager.class
		);
		intent.putExtra("com.example.songs.miido.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.example.songs.miido.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;	
	}
	
	 /**
	  * Returns a playlist only when storage loads, is neither cancelled nor FAILED, and passes the
	  * age check. With maxAgeMillisecs 5000, a start time of 10000 and a stored timestamp of 4000,
	  * the age is 6000, so the status becomes STALE and null is returned. A negative age is also
	  * STALE unless the check is off. A FAILED state returns null and leaves the status as
	  * LOADING.
	  */
	 private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		 Playlist result = null;
			storage = new Playlist.Storage();

			if (storage != null) {
				try {
					final long startTime = System.currentTimeMillis();
					storage.load(this, filename);
					if (!storage.isCancelled()) {
						if (storage.state != Playlist.Storage.State.FAILED) {
							final long age = startTime - storage.timestamp;
							if (maxAgeMillisecs <= 0L || (age >= 0L && age <= maxAgeMillisecs)) {
								result = new Playlist(storage, this, (byte) 0);
								setStatus(PlaylistStatus.FRESH);
								// AudioService gets the playlist here, before the caller's
								// cancellation check, so it is told even when the load is later
								// reported as cancelled.
								AudioService.onPlaylistLoaded(result);
							} else {
								setStatus(PlaylistStatus.STALE);
							}
						}
					}
				} catch (final FileNotFoundException e) {
					setStatus(PlaylistStatus.NOT_FOUND);
				} catch (final IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			return result;
	 }
	 
	/**
	 * A null playlist or a null or empty filename skips writing and reports ERROR_SAVING. A
	 * successful write returns early after the SAVED broadcast, and any IOException falls through
	 * to the same error report.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			storage = new Playlist.Storage(playlist);
			
			if (storage == null) {
				return;
			}
			
			try {
				storage.state = Playlist.Storage.State.RUNNING;
				DataOutputStream output = null;
				
				try {
					output = new DataOutputStream(
							new BufferedOutputStream(
								openFileOutput(filename, Context.MODE_PRIVATE)
							)
					);
					storage.write(output);
					storage.state = Playlist.Storage.State.FINISHED;
				} catch (final IOException e) {
					storage.state = Playlist.Storage.State.FAILED;
					// Rethrown so that the outer catch leads to the error report instead of the
					// SAVED broadcast.
					throw e;
				} finally {
					if (output != null) {
						// The nested finally closes the stream even when flush throws; an
						// exception from either still reaches the outer catch.
						try {
							output.flush();
						} finally {
							output.close();
						}
					}
				}
				
				setStatus(PlaylistStatus.SAVED);
				
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.example.songs.miido.PlaylistManager.extra.FILENAME", filename);
				broadcaster.sendBroadcast(broadcastIntent);
				return;
			} catch (final IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	 
	/**
	 * commit writes synchronously, so the static getStatus sees the new value as soon as this
	 * returns.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		
		final SharedPreferences settings = getSharedPreferences(
				"com.example.songs.miido.Audio521004.PlaylistManager",
				Context.MODE_PRIVATE
		);
		if (settings != null) {
			final SharedPreferences.Editor prefEditor = settings.edit();
			if (prefEditor != null) {
				prefEditor.putString("STATUS", newStatus.name());
				prefEditor.commit();
			}
		}
	}
	
	/**
	 * The STATUS extra is taken from the status field, so setStatus must be called first, as every
	 * caller here does.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.example.songs.miido.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcastIntent.putExtra("com.example.songs.miido.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra("com.example.songs.miido.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Reads the persisted name rather than the field, so it works without a service instance, and
	 * gives UNKNOWN when nothing is stored. A stored string that names no constant makes valueOf
	 * throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences settings = context.getSharedPreferences(
				"com.example.songs.miido.Audio521004.PlaylistManager", Context.MODE_PRIVATE);
		
		if (settings != null) {
			if (settings.contains("STATUS")) {
				result = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return result;
	}
	
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		PlaylistStatus current = getStatus(context);
		return (current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING);
	}
	     
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		PlaylistStatus current = getStatus(context);
		return (current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING);
	}
     
	static boolean isExpanding(final ContextWrapper context) {
		PlaylistStatus current = getStatus(context);
		return (current == PlaylistStatus.EXPANDING);
	}

	//Instance methods for IntentService

	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, storage is left to finish writing; otherwise a pending or running load is
		// marked CANCELLED. The expander is cancelled whatever the status.
		if (status != PlaylistStatus.SAVING) {
			if (storage != null) {
				if (    storage.state == Playlist.Storage.State.PENDING
					 || storage.state == Playlist.Storage.State.RUNNING
				) {
					
					storage.state = Playlist.Storage.State.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (    expander.state == Playlist.Expander.State.PENDING
				 || expander.state == Playlist.Expander.State.RUNNING
			  ) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
						
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.example.songs.miido.PlaylistManager.extra.FILENAME");
				// Intents from createLoadIntent carry 0. Without the extra, the limit is one day:
				// 1000 * 60 * 60 * 24 = 86,400,000 ms.
				final long maxAgeMillisecs = intent.getLongExtra(
						"com.example.songs.miido.PlaylistManager.extra.MAX_AGE_MILLISECS",
						1000L * 60L * 60L * 24L
				);
				
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist result = loadPlaylist(
							filename, maxAgeMillisecs
					);
					
					// Cancellation wins over the result. A playlist already given to AudioService
					// is neither stored in currentPlaylist nor broadcast as loaded.
					if (    cancelled
						 || ( storage != null && storage.isCancelled())
						 || (expander != null && expander.isCancelled())
					) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (result != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(
									getActionPrefix() + "broadcast.PLAYLIST_LOADED"
							);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The loaded playlist becomes current before the broadcast is sent, so
							// receivers calling getCurrentPlaylist get it.
							currentPlaylist = result;
							broadcastIntent.putExtra(
									"com.example.songs.miido.PlaylistManager.extra.FILENAME", filename
							);
							broadcastIntent.putExtra(
									"com.example.songs.miido.PlaylistManager.extra.PLAYLIST_ID", 
									result.id
							);
							broadcaster.sendBroadcast(broadcastIntent);
						} else {
							// Carries the status that loadPlaylist left, such as STALE, NOT_FOUND
							// or ERROR_LOADING, so receivers can tell why nothing was loaded.
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(
									getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED"
							);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(
									"com.example.songs.miido.PlaylistManager.extra.STATUS", status.name()
							);
							broadcastIntent.putExtra(
									"com.example.songs.miido.PlaylistManager.extra.FILENAME", filename
							);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					}
				}
				
			} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist result;
				// Read once, so a replacement of the static field during expansion does not change
				// what is expanded; toExpandId keeps its id for the reports.
				final Playlist toExpand = currentPlaylist;
				if (toExpand == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String toExpandId = toExpand.id;
				
				// Each resource id defaults to 0, and all four must name string arrays, since
				// getStringArray throws Resources.NotFoundException for an id with no such
				// resource.
				final int filesResId = intent.getIntExtra(
						"com.example.songs.miido.PlaylistManager.extra.FILES_RES_ID", 0
				);
				final int titlesResId = intent.getIntExtra(
						"com.example.songs.miido.PlaylistManager.extra.TITLES_RES_ID", 0
				);
				final int descriptionsResId = intent.getIntExtra(
						"com.example.songs.miido.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0
				);
				final int trackTypesResId = intent.getIntExtra(
						"com.example.songs.miido.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0
				);
				
				final String filename = intent.getStringExtra(
						"com.example.songs.miido.PlaylistManager.extra.FILENAME"
				);
				// Saving needs a non-empty filename and the flag. A null filename still passes
				// this test, and savePlaylist then reports ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(filename) &&
				intent.getBooleanExtra(
						"com.example.songs.miido.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
						false
				);
				
				if (cancelled) {
					result = null;
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, toExpand.id);
					return;
				} else {
					final Resources resources = getResources();
					if (resources == null) {
						result = null;
					} else {
						expander = new Playlist.Expander(toExpand.id, toExpand.name);
						if (expander == null) {
							result = null;
						} else {
							final String[] files = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions = resources.getStringArray(
									descriptionsResId
							);
							final String[] trackTypes = resources.getStringArray(
									trackTypesResId
							);
							
							// The new playlist keeps the current track, the repeat and shuffle
							// modes, and the flags of the one being expanded.
							expander.currentTrack = toExpand.currentTrack;
							expander.repeatMode = toExpand.repeatMode;
							expander.shuffleMode = toExpand.shuffleMode;
							expander.flags = toExpand.flags;
							
							result = expander.addTracks(
									files, titles, descriptions, trackTypes
							).build();
						}
					}
				}
				// A cancel from onStartCommand during addTracks or build is reported as cancelled,
				// ahead of any result.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, toExpandId);
				} else {
					if (result == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, toExpandId);
					} else {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(result);
						
						if (result != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(
									getActionPrefix() + "broadcast.PLAYLIST_EXPANDED"
							);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = result;
							broadcastIntent.putExtra(
									"com.example.songs.miido.PlaylistManager.extra.PLAYLIST_ID",
									result.id
							);
							broadcaster.sendBroadcast(broadcastIntent);
						}
						
						// Saving runs on the same worker thread after the EXPANDED broadcast and
						// moves the status on to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(result, filename);								
						}
					}
				}
			} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				final Playlist toSave = currentPlaylist;
				final String filename = intent.getStringExtra(
						"com.example.songs.miido.PlaylistManager.extra.FILENAME"
				);
				
				// currentPlaylist may be null, and savePlaylist turns that into ERROR_SAVING.
				savePlaylist(toSave, filename);				
			} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// IntentService queues intents for one worker thread, so a queued CANCEL would only run
		// after the current job; it is handled here on the main thread instead. The volatile flag
		// and the state changes reach the worker, and the intent is still passed on to super,
		// where onHandleIntent ignores it.
		if (   intent != null
			&& (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
			cancelled = true;
			if (storage != null) {
				storage.state = Playlist.Storage.State.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
