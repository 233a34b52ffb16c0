/*
 * Robolectric tests drive AudioCacheService and its helpers through intents, a bound client and
 * direct calls, against a local HTTP server that serves audio, an HTML page and 404s. Recorded
 * local broadcasts, reduced to "ACTION STATUS" strings, pin the order of status changes; other
 * checks look at cached flags, stored paths and files on disk. Saved cache files, merges and
 * deletions of replaced files are checked across separate service instances.
 */
package com.lanvilin.songs.miido;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
    /**
     * Prefixes the service's action names use; intents and broadcasts are built by appending a
     * suffix.
     */
    private static final String ACTION = "com.example.songs.miido.AudioCache.action.";
    private static final String BROADCAST = "com.example.songs.miido.AudioCache.broadcast.";
    private static final String EXTRA = "com.example.songs.miido.extra.";
    /**
     * The body served for song.wav; the cached file must hold exactly these eight bytes.
     */
    private static final byte[] SONG = {82, 73, 70, 70, 1, 2, 3, 4};

    private final TestHost host = new TestHost();
    /**
     * Registered at construction, before any service exists, so every broadcast from the start of
     * a test is recorded.
     */
    private final List<Intent> broadcasts = host.broadcasts(BROADCAST + "DOWNLOADED", BROADCAST + "ALREADY_IN_CACHE",
            BROADCAST + "DELETED", BROADCAST + "ERROR", BROADCAST + "SAVED", BROADCAST + "LOADED", BROADCAST + "STATUS_CHANGE");
    /**
     * The server starts with the test object; port 0 lets the system pick a free port.
     */
    private final HttpServer server = serve();
    /**
     * The song URL is built from whichever port the server got.
     */
    private final String song = "http://127.0.0.1:" + server.getAddress().getPort() + "/song.wav";
    private final AudioCacheService service = host.service(AudioCacheService.class);

    /** The audio host: song.wav, an HTML page, and 404 for anything else. */
    private static HttpServer serve()
    {
        try
        {
            // Binds to loopback only; a backlog of 0 means the system default.
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/song.wav", exchange -> answer(exchange, "audio/wav", SONG));
            // A 200 answer with an HTML content type, used to check that a non-audio answer ends
            // in an error.
            server.createContext("/page", exchange -> answer(exchange, "text/html; charset=utf-8", new byte[] {60, 112, 62}));
            server.start();
            return server;
        }
        catch (IOException e)
        {
            throw new AssertionError(e);
        }
    }

    private static void answer(HttpExchange exchange, String type, byte[] body) throws IOException
    {
        exchange.getResponseHeaders().set("Content-Type", type);
        // Sends a fixed Content-Length equal to the body size.
        exchange.sendResponseHeaders(200, body.length);
        // Closing the body stream completes the exchange.
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(body);
        }
    }

    @After
    public void stopServer()
    {
        // Stops at once, without waiting for open exchanges, so the next test can bind a new
        // server.
        server.stop(0);
    }

    private Intent intent(String action, String filename)
    {
        // Both extras carry the same value, so one helper serves URL actions such as DOWNLOAD and
        // file actions such as SAVE_CACHE.
        return new Intent(ACTION + action, null, host.context, AudioCacheService.class).putExtra(EXTRA + "FROM_URI", filename)
                .putExtra(EXTRA + "FILENAME", filename);
    }

    private List<String> actions()
    {
        List<String> actions = new ArrayList<>();
        for (Intent intent : broadcasts)
            actions.add(intent.getAction().substring(BROADCAST.length())
                    + (intent.hasExtra(EXTRA + "STATUS") ? " " + intent.getStringExtra(EXTRA + "STATUS") : ""));
        return actions;
    }

    @Test
    public void downloadFetchesIntoTheCacheAndPlays() throws Exception
    {
        Intent autoplay = new Intent("autoplay");
        // With autoplay on, the service is expected to send this PendingIntent when the file is
        // ready.
        host.start(intent("DOWNLOAD", song).putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT",
                PendingIntent.getBroadcast(host.context, 0, autoplay, PendingIntent.FLAG_IMMUTABLE)));
        host.runStartedServices();

        // The item moves through QUEUED, DOWNLOADING and DOWNLOADED before the final DOWNLOADED
        // broadcast.
        assertEquals(List.of("STATUS_CHANGE QUEUED", "STATUS_CHANGE DOWNLOADING", "STATUS_CHANGE DOWNLOADED", "DOWNLOADED"), actions());
        assertTrue(service.isCached(song));
        assertArrayEquals(SONG, Files.readAllBytes(new File(service.getPath(song)).toPath()));
        // The autoplay intent, once sent, is recorded as the context's first broadcast.
        assertEquals("autoplay", shadowOf(host.context).getBroadcastIntents().get(0).getAction());

        broadcasts.clear();
        // A second request for the cached song is answered right away as READY and
        // ALREADY_IN_CACHE, with no download.
        host.start(intent("DOWNLOAD", song));
        assertEquals(List.of("STATUS_CHANGE READY", "ALREADY_IN_CACHE"), actions());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void htmlAnswerAndMissingFileEndInError()
    {
        // Same server: the HTML page, then a path with no context, which the JDK server answers
        // with 404.
        String page = song.replace("song.wav", "page");
        String missing = song.replace("song.wav", "missing.wav");
        host.start(intent("DOWNLOAD", page));
        host.start(intent("DOWNLOAD", missing));
        host.runStartedServices();
        assertEquals(CacheItem.Status.ERROR, service.getItem(page).status);
        assertEquals(CacheItem.Status.ERROR, service.getItem(missing).status);
        assertFalse(service.isCached(page));
        // A failed download must leave no file at the path reserved for it.
        assertFalse(new File(service.getPath(missing)).exists());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void boundClientDownloadsAndDeletes()
    {
        // The binder returns the service itself, used here through its client interface.
        AudioCacheApi api = ((ServiceBinder<AudioCacheService>) service.onBind(new Intent())).getService();
        assertFalse(api.hasItem(song));
        // Only queues; the download runs when the started services run.
        assertTrue(api.queueDownload(song));
        host.runStartedServices();
        assertTrue(api.hasItem(song));
        assertEquals(CacheItem.Status.DOWNLOADED, api.getItem(song).status);
        File file = new File(api.getPath(song));
        assertTrue(file.exists());

        broadcasts.clear();
        assertTrue(api.deleteCached(song));
        // The file is deleted only after the main looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(file.exists());
        assertFalse(api.isCached(song));
        // Deleting sends READY for the item's new status, then DELETED.
        assertEquals(List.of("STATUS_CHANGE READY", "DELETED"), actions());
    }

    @Test
    public void savedCacheLoadsIntoAnotherInstance()
    {
        host.start(intent("DOWNLOAD", song));
        host.runStartedServices();
        host.start(intent("SAVE_CACHE", "saved"));
        host.runStartedServices();
        assertTrue(actions().contains("SAVED"));

        // A new process: nothing registered, a new service
        AudioCacheService.registerCacheMap("saved", null);
        AudioCacheService other = Robolectric.buildService(AudioCacheService.class).create().get();
        other.switchCache("saved", false);
        host.runStartedServices();
        assertTrue(actions().contains("LOADED"));
        assertTrue(other.isCached(song));
        // The loaded entry points at the same file the first instance downloaded.
        assertEquals(service.getPath(song), other.getPath(song));
    }

    @Test
    public void missingCacheFileIsAnErrorAndMergeModeDeletesTheFile() throws Exception
    {
        // No file named "nothing" was saved, so switching to it ends in a single ERROR.
        service.switchCache("nothing", false);
        host.runStartedServices();
        assertEquals(List.of("ERROR"), actions());

        // A map with no delete listener, saved as a file the loader can merge.
        AudioCacheMap old = new AudioCacheMap(null);
        old.setCacheFlag("old.wav", true);
        old.save(host.context, "old");
        // Starts the loader service directly; the merge adds the old entries to the current cache,
        // then deletes the file.
        host.start(new Intent(host.context, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "old")
                .putExtra(EXTRA + "MERGE_AND_DELETE", true));
        assertTrue(service.isCached("old.wav"));
        // After the merge, the file counts as not found and is gone from storage.
        assertTrue(AudioCacheService.isNotFound(host.context, "old"));
        assertFalse(host.context.getFileStreamPath("old").exists());
        // ERROR is left from the earlier switch; LOADED comes from the merge.
        assertEquals(List.of("ERROR", "LOADED"), actions());
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThere() throws Exception
    {
        service.switchCache("first", false);
        // Queued while "first" is the current cache; switching to "second" happens before it runs.
        host.start(intent("DOWNLOAD", song));
        service.switchCache("second", false);
        host.runStartedServices();
        assertFalse(service.isCached(song));
        // The finished download is written to the cache file that was current when it was queued,
        // not the current map.
        assertTrue(AudioCacheMap.load(host.context, "first").isCached(song));
        assertTrue(actions().contains("DOWNLOADED"));
    }

    @Test
    public void replacedPathDeletesItsFile() throws Exception
    {
        List<String> deleted = new ArrayList<>();
        // The listener records each deletion as "key path success".
        AudioCacheMap map = new AudioCacheMap((key, path, success) -> deleted.add(key + " " + path + " " + success));
        File first = File.createTempFile("first", ".wav");
        map.setPath("song", first.getPath());
        // Giving the key a new path deletes the file of the old one.
        map.setPath("song", first.getPath() + ".new");
        // Deletion is posted to the main looper, so nothing happens until it is idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(first.exists());
        assertEquals(List.of("song " + first.getPath() + " true"), deleted);
    }
}
