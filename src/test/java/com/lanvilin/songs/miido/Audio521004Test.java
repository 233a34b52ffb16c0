/*
 * Robolectric tests drive the Audio521004 screen end to end: launching it with a bound cache
 * service, tapping to play, and long-pressing for track info. The shared TestHost builds each
 * service once, so the test's cache field is the same instance the screen binds to, and tests
 * change its entries directly to steer what the screen reads.
 */
package com.lanvilin.songs.miido;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio521004Test
{
    private static final String NOON = "http://localhost:8080/noon.wav";

    private final TestHost host = new TestHost();
    /**
     * Same instance the launch helper binds, because TestHost keeps one service per class.
     */
    private final AudioCacheService cache = host.service(AudioCacheService.class);

    /** Launches the screen as Android would, with the bound AudioCacheService handed to it. */
    static Audio521004 launch(TestHost host, Playlist playlist)
    {
        // Makes bindService on the context hand back this binder, so the screen gets the test's
        // cache service.
        shadowOf(host.context).setComponentNameAndServiceForBindService(
                new ComponentName(host.context, AudioCacheService.class), host.service(AudioCacheService.class).onBind(new Intent()));
        // A null playlist makes the screen fall back to the bundled songs, as the first test
        // shows.
        Audio521004_PlaylistManager.setCurrentPlaylist(playlist);
        Audio521004 activity = Robolectric.buildActivity(Audio521004.class).setup().get();
        // Runs the services the screen started during setup, such as playlist work, before the
        // test looks.
        host.runStartedServices();
        return activity;
    }

    private Audio521004 launchWithOneSong(String url)
    {
        Playlist.Expander expander = new Playlist.Expander("one", "One");
        // Four parallel arrays of one entry each: URL, title "Song", and two empty strings.
        return launch(host, expander.addTracks(new String[] {url}, new String[] {"Song"}, new String[] {""}, new String[] {""}).build());
    }

    private String longPressShows(Audio521004 activity)
    {
        ListView list = activity.getListView();
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        // Idling the main looper delivers the AsyncTask result and the dialog it opens; TestHost
        // runs AsyncTask work inline.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A toast, once shown, wins over any dialog, since the toast count only grows within a
        // test.
        return ShadowToast.shownToastCount() > 0 ? ShadowToast.getTextOfLatestToast()
                : shadowOf(dialog).getTitle() + "\n" + shadowOf(dialog).getMessage();
    }

    @Test
    public void firstStartListsTheBundledSongs()
    {
        Audio521004 activity = launch(host, null);
        // Three bundled songs, read back from the adapter: "Morning" first, "Evening" last.
        assertEquals(3, activity.getListAdapter().getCount());
        assertEquals("Morning", activity.getListAdapter().getItem(0));
        assertEquals("Evening", activity.getListAdapter().getItem(2));
        assertTrue(host.context.getFileStreamPath(Audio521004.PLAYLIST_FILE).exists());
    }

    @Test
    public void tapPlaysTheSong()
    {
        // Every data source reports 1000 ms, so the shadow player has something to play.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        Audio521004 activity = launch(host, null);
        // Position 1 is the second bundled song, "Noon".
        shadowOf(activity.getListView()).performItemClick(1);
        // The tap asks for AudioService; running it is what makes the player start.
        host.runStartedServices();
        assertTrue(host.service(AudioService.class).player.isPlaying());
        assertEquals("Noon", activity.getTitle());
    }

    @Test
    public void tapOnASongWithoutUrlShowsWhy()
    {
        // An empty URL takes TrackLoader's first branch, error -1, and a toast.
        shadowOf(launchWithOneSong("").getListView()).performItemClick(0);
        assertEquals(host.context.getString(R.string.track_has_no_url), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void longPressShowsTheTrackInfo()
    {
        Audio521004 activity = launchWithOneSong(NOON);
        // Before caching, the dialog holds only title and URL with every tag empty.
        assertEquals("Song\nArtist: \nAlbum: \nGenre: \nComment: \nURL: " + NOON, longPressShows(activity));

        cache.setCacheFlag(NOON, true);
        cache.cacheMap.setPath(NOON, "/cache/noon.wav");
        // Artist and genre are set but not album, so TrackTags turns the missing album into "",
        // and ShowTrackTags blanks the comment.
        ShadowMediaMetadataRetriever.addMetadata("/cache/noon.wav", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ana");
        ShadowMediaMetadataRetriever.addMetadata("/cache/noon.wav", MediaMetadataRetriever.METADATA_KEY_GENRE, "Folk");
        assertEquals("Song\nArtist: Ana\nAlbum: \nGenre: Folk\nComment: \nURL: " + NOON, longPressShows(activity));
    }

    @Test
    public void longPressOnAnUnreadableFileShowsAToast()
    {
        Audio521004 activity = launchWithOneSong(NOON);
        cache.setCacheFlag(NOON, true);
        cache.cacheMap.setPath(NOON, "/cache/broken.wav");
        // setDataSource throws this RuntimeException, which Reader records as a failure, so the
        // error toast is expected in place of the dialog.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/cache/broken.wav"), new IllegalArgumentException());
        assertEquals(host.context.getString(R.string.unable_to_get_track_info), longPressShows(activity));
    }
}
