package com.lanvilin.songs.miido;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME, as AudioCacheSaver wrote it, into a new map registered under
 * FILENAME, then answers LOADED; FILE_NOT_FOUND, ERROR or, when stopped first, CANCELLED
 * otherwise.
 */
public class AudioCacheLoader extends CacheHelperService
{
    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra(EXTRA + "FILENAME");
        String result;
        if (stopped)
            result = "CANCELLED";
        else
        {
            try
            {
                AudioCacheService.registerCacheMap(filename, AudioCacheMap.load(this, filename));
                result = "LOADED";
            }
            catch (FileNotFoundException e)
            {
                result = "FILE_NOT_FOUND";
            }
            catch (IOException e)
            {
                result = "ERROR";
            }
        }
        reply(intent, new Intent("com.example.songs.miido.AudioCacheLoader.broadcast." + result));
    }
}
