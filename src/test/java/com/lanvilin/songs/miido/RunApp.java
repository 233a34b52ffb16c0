package com.lanvilin.songs.miido;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Starts the app with Robolectric as the host, against the audio host of stubs/ on localhost:8080,
 * and prints what a user sees: `mvn -B test -Dtest=RunApp` (not part of the test run).
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp
{
    @Test
    public void run()
    {
        TestHost host = new TestHost();
        // Robolectric has no audio device: every source plays for a second
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        Audio521004 activity = Audio521004Test.launch(host, null);
        System.out.println("Screen: " + activity.getTitle());
        for (AudioItem item : activity.items)
            System.out.println("  " + item.title + "  (" + item.url + ")");

        shadowOf(activity.getListView()).performItemClick(0);
        host.runStartedServices();
        AudioItem first = activity.items.get(0);
        System.out.println("Tapped " + first.title + ": the title reads \"" + activity.getTitle() + "\", playing: "
                + host.service(AudioService.class).player.isPlaying() + ", cache: "
                + activity.cacheService.getItem(first.url).status + " " + activity.cacheService.getPath(first.url));
    }
}
