package com.lanvilin.songs.miido;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records KEY as cached at PATH in the cache file AUDIO_CACHE_FILENAME (its
 * registered map, else the map read from that file, else a new one) and saves that file, then
 * answers SAVED, ERROR or, when stopped first, CANCELLED.
 */
public class AudioCacheUpdater extends CacheHelperService
{
    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        startForeground(3);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String result = "CANCELLED";
        if (!stopped)
        {
            try
            {
                AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                if (map == null)
                {
                    try
                    {
                        map = AudioCacheMap.load(this, filename);
                    }
                    catch (FileNotFoundException e)
                    {
                        map = new AudioCacheMap(null);
                    }
                }
                map.setPath(key, intent.getStringExtra(EXTRA + "PATH"));
                map.setCacheFlag(key, true);
                map.setStatus(key, CacheItem.Status.DOWNLOADED);
                map.save(this, filename);
                result = "SAVED";
            }
            catch (IOException e)
            {
                result = "ERROR";
            }
        }
        reply(intent, new Intent("com.example.songs.miido.AudioCacheUpdater.broadcast." + result));
    }
}
