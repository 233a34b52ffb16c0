package com.lanvilin.songs.miido;

import android.content.Intent;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME to the app's private file of that name, then
 * answers SAVED, ERROR or, when stopped first, CANCELLED.
 */
public class AudioCacheSaver extends CacheHelperService
{
    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        startForeground(2);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra(EXTRA + "FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result = "ERROR";
        if (stopped)
            result = "CANCELLED";
        else if (map != null)
        {
            try
            {
                map.save(this, filename);
                result = "SAVED";
            }
            catch (IOException e)
            {
                // Answered as ERROR
            }
        }
        reply(intent, new Intent("com.example.songs.miido.AudioCacheSaver.broadcast." + result));
    }
}
