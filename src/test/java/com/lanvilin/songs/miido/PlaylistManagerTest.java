/*
 * Robolectric tests run Audio521004_PlaylistManager through its intents and check each outcome by
 * the last local broadcast plus the manager's reported status. They cover expand-and-save with a
 * load back, missing, stale and unreadable files, failures to expand or save, and cancelling a
 * queued load. One test checks that AudioService stops playing when a playlist is loaded.
 */
package com.lanvilin.songs.miido;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContextWrapper;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;

import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
    /**
     * The manager supplies its own prefix; actions and broadcasts append "action." or "broadcast."
     * and a name.
     */
    private static final String PREFIX = Audio521004_PlaylistManager.getActionPrefix();
    private static final String EXTRA = "com.example.songs.miido.PlaylistManager.extra.";

    private final TestHost host = new TestHost();
    /**
     * A wrapper around the application context, handed to the manager's static status queries.
     */
    private final ContextWrapper context = new ContextWrapper(host.context);
    private final List<Intent> broadcasts = host.broadcasts(PREFIX + "broadcast.PLAYLIST_LOADED",
            PREFIX + "broadcast.PLAYLIST_NOT_LOADED", PREFIX + "broadcast.PLAYLIST_EXPANDED",
            PREFIX + "broadcast.PLAYLIST_SAVED", PREFIX + "broadcast.ERROR");

    private Intent intent(String action)
    {
        return new Intent(PREFIX + "action." + action, null, host.context, Audio521004_PlaylistManager.class);
    }

    private Intent expandIntent(String filename)
    {
        // Points the expand at the bundled resource arrays and saves the result under the filename
        // when done.
        return intent("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.song_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.song_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.song_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.song_track_types)
                .putExtra(EXTRA + "FILENAME", filename)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private String last()
    {
        Intent intent = broadcasts.get(broadcasts.size() - 1);
        // Action without the prefix plus the status at the time of the check, e.g.
        // "broadcast.PLAYLIST_SAVED SAVED".
        return intent.getAction().substring(PREFIX.length()) + " " + Audio521004_PlaylistManager.getStatus(context);
    }

    private void savePlaylist(String filename)
    {
        Playlist.Expander expander = new Playlist.Expander("bundled", "Songs");
        // Values other than the defaults, so the round trip shows each one is saved and read back.
        expander.currentTrack = 2;
        expander.repeatMode = 1;
        expander.shuffleMode = 1;
        expander.flags = 5;
        Audio521004_PlaylistManager.setCurrentPlaylist(expander.build());
        // The expand keeps these fields and the id and name, and fills in the three bundled
        // tracks.
        host.start(expandIntent(filename));
    }

    @Test
    public void expandedPlaylistIsSavedAndLoadsBack()
    {
        savePlaylist("list");
        // EXPANDED is the first broadcast; the SAVED one comes last.
        assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
        assertEquals("broadcast.PLAYLIST_SAVED SAVED", last());

        // Clearing the in-memory playlist forces the load to read the file.
        Audio521004_PlaylistManager.setCurrentPlaylist(null);
        host.start(Audio521004_PlaylistManager.createLoadIntent(host.context, "list"));
        assertEquals("broadcast.PLAYLIST_LOADED FRESH", last());
        Playlist loaded = Audio521004_PlaylistManager.getCurrentPlaylist();
        assertEquals("bundled", loaded.id);
        assertEquals("Songs", loaded.name);
        assertEquals(3, loaded.tracks.size());
        assertEquals("Noon", loaded.tracks.get(1).title);
        assertEquals("http://localhost:8080/noon.wav", loaded.tracks.get(1).url);
        assertEquals("audio/wav", loaded.tracks.get(1).type);
        // Track index, modes and flags all survive the save and load unchanged.
        assertEquals(2, loaded.currentTrack);
        assertEquals(1, loaded.repeatMode);
        assertEquals(1, loaded.shuffleMode);
        assertEquals(5, loaded.flags);
    }

    @Test
    public void loadOfAMissingFileIsNotFound()
    {
        host.start(Audio521004_PlaylistManager.createLoadIntent(host.context, "missing"));
        // A file that was never saved reports NOT_FOUND.
        assertEquals("broadcast.PLAYLIST_NOT_LOADED NOT_FOUND", last());
    }

    @Test
    public void oldFileIsStaleUnderTheDefaultMaxAge() throws Exception
    {
        savePlaylist("old");
        try (RandomAccessFile file = new RandomAccessFile(host.context.getFileStreamPath("old"), "rw"))
        {
            file.seek(4);
            // Overwrites the eight bytes at offset 4 with a time two days back; a LOAD with no
            // max-age extra then reports STALE.
            file.writeLong(System.currentTimeMillis() - 2L * 24 * 60 * 60 * 1000);
        }
        host.start(intent("LOAD").putExtra(EXTRA + "FILENAME", "old"));
        assertEquals("broadcast.PLAYLIST_NOT_LOADED STALE", last());
    }

    @Test
    public void fileThatHoldsNoPlaylistIsNotLoaded() throws Exception
    {
        // Mode 0 is the private mode; the file holds only plain text.
        try (FileOutputStream out = host.context.openFileOutput("junk", 0))
        {
            out.write("not a playlist".getBytes("UTF-8"));
        }
        host.start(Audio521004_PlaylistManager.createLoadIntent(host.context, "junk"));
        // The failed load is expected to leave the status at LOADING, so the loading flag still
        // reads true.
        assertEquals("broadcast.PLAYLIST_NOT_LOADED LOADING", last());
        assertTrue(Audio521004_PlaylistManager.isLoadingOrExpanding(context));
        assertFalse(Audio521004_PlaylistManager.isSavingOrExpanding(context));
    }

    @Test
    public void expandWithoutACurrentPlaylistFails()
    {
        Audio521004_PlaylistManager.setCurrentPlaylist(null);
        // Nothing to expand from, so the expand ends in ERROR_EXPANDING and clears its flag.
        host.start(expandIntent("list"));
        assertEquals("broadcast.ERROR ERROR_EXPANDING", last());
        assertFalse(Audio521004_PlaylistManager.isExpanding(context));
    }

    @Test
    public void saveWithAnEmptyFilenameFails()
    {
        Audio521004_PlaylistManager.setCurrentPlaylist(new Playlist.Expander("id", "name").build());
        // An empty filename is refused with ERROR_SAVING.
        host.start(intent("SAVE").putExtra(EXTRA + "FILENAME", ""));
        assertEquals("broadcast.ERROR ERROR_SAVING", last());
    }

    @Test
    public void cancelDuringALoadCancelsIt()
    {
        savePlaylist("list");
        Audio521004_PlaylistManager manager = host.service(Audio521004_PlaylistManager.class);
        Looper worker = TestHost.worker(manager);
        // Pausing the worker looper leaves the load queued but not run, so the cancel arrives
        // before it starts.
        shadowOf(worker).pause();
        manager.onStartCommand(Audio521004_PlaylistManager.createLoadIntent(host.context, "list"), 0, 10);
        manager.onStartCommand(intent("CANCEL"), 0, 11);
        shadowOf(worker).unPause();
        // Runs the worker and main loopers; the last broadcast must then be CANCELLED_LOADING.
        TestHost.idle(manager);
        assertEquals("broadcast.ERROR CANCELLED_LOADING", last());
    }

    @Test
    public void audioServicePlaysATrackUntilThePlaylistIsReplaced()
    {
        // Gives the shadow player a 1000 ms source at this path, so it can start.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/songs/noon.wav"), new ShadowMediaPlayer.MediaInfo(1000, 0));
        AudioService service = host.start(new Intent(host.context, AudioService.class)
                .putExtra(AudioService.EXTRA_PATH, "/songs/noon.wav"));
        MediaPlayer player = service.player;
        assertTrue(player.isPlaying());

        // Loading an empty playlist replaces the current one; after idling, the player must have
        // stopped.
        AudioService.onPlaylistLoaded(new Playlist.Expander("id", "name").build());
        TestHost.idle(service);
        assertFalse(player.isPlaying());
    }
}
