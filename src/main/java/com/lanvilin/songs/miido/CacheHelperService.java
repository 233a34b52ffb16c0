package com.lanvilin.songs.miido;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Base of the audio cache's helper services: each handles its intents one at a time on its worker
 * thread and answers AudioCacheService with local broadcasts that carry the request's extras.
 */
abstract class CacheHelperService extends IntentService
{
    static final String EXTRA = "com.example.songs.miido.extra.";

    /**
     * Set once the service is stopped; work that has not finished then is cancelled.
     */
    volatile boolean stopped;

    CacheHelperService(String name)
    {
        super(name);
    }

    /**
     * For the services that AudioCacheService starts in the foreground: they must call
     * startForeground at once.
     */
    final void startForeground(int id)
    {
        startForeground(id, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .build());
    }

    final void reply(Intent request, Intent result)
    {
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    @Override
    public void onDestroy()
    {
        stopped = true;
        super.onDestroy();
    }
}
