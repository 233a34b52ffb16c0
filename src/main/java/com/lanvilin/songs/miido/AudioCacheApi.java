package com.lanvilin.songs.miido;

/**
 * What a bound client asks of the audio cache. Items are keyed by the audio's URI.
 */
public interface AudioCacheApi
{
    interface StatusListener
    {
        void onStatusChanged(String filename, CacheItem.Status status);
    }

    boolean hasItem(String filename);

    boolean isCached(String filename);

    String getPath(String filename);

    CacheItem getItem(String filename);

    boolean deleteCached(String filename);

    boolean queueDownload(String filename);
}
