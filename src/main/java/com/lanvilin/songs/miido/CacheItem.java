package com.lanvilin.songs.miido;

/**
 * One cached audio file: where it is on the device, whether it is there, its status and its
 * download progress.
 */
public class CacheItem
{
    public enum Status
    {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    String path = "";
    boolean cached;
    Status status = Status.READY;
    int progress;

    /**
     * The item of a key that has none.
     */
    static CacheItem empty()
    {
        return new CacheItem();
    }
}
