package com.lanvilin.songs.miido;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache's items by key (the audio's URI). Each mutator creates the item that is missing.
 * statusListener hears every status change, deleteListener the deletes that the map does itself.
 */
public class AudioCacheMap
{
    public interface DeleteListener
    {
        void onDeleteResult(String filename, String fullPath, boolean success);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    private static final int FORMAT = 0x41434d31;

    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();
    volatile DeleteListener deleteListener;
    volatile AudioCacheApi.StatusListener statusListener;

    AudioCacheMap(DeleteListener deleteListener)
    {
        this.deleteListener = deleteListener;
    }

    private CacheItem find(String key)
    {
        return key == null ? null : items.get(key);
    }

    private CacheItem item(String key)
    {
        return items.computeIfAbsent(key, k -> new CacheItem());
    }

    boolean hasItem(String key)
    {
        return find(key) != null;
    }

    boolean isCached(String key)
    {
        CacheItem item = find(key);
        return item != null && item.cached;
    }

    String getPath(String key)
    {
        CacheItem item = find(key);
        return item == null ? "" : item.path;
    }

    CacheItem getItem(String key)
    {
        CacheItem item = find(key);
        return item == null ? CacheItem.empty() : item;
    }

    void setCacheFlag(String key, boolean cached)
    {
        item(key).cached = cached;
    }

    void setStatus(String key, CacheItem.Status status)
    {
        item(key).status = status;
        AudioCacheApi.StatusListener listener = statusListener;
        if (listener != null)
            listener.onStatusChanged(key, status);
    }

    void setProgress(String key, int progress)
    {
        item(key).progress = progress;
    }

    /**
     * The file at the path that is replaced, if there is one, is deleted.
     */
    void setPath(final String key, String path)
    {
        CacheItem item = item(key);
        final String replaced = item.path;
        item.path = path;
        if (!replaced.equals(path) && new File(replaced).exists())
        {
            new FileDeleteTask(success ->
            {
                DeleteListener listener = deleteListener;
                if (listener != null)
                    listener.onDeleteResult(key, replaced, success);
            }).execute(replaced);
        }
    }

    /**
     * Adds the other map's items that this one lacks.
     */
    void merge(AudioCacheMap other)
    {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet())
            items.putIfAbsent(entry.getKey(), entry.getValue());
    }

    /**
     * The folder of the audio files. On Android, java.io.tmpdir is the app's cache folder.
     */
    String getDirectory()
    {
        return new File(System.getProperty("java.io.tmpdir"), "audio").getPath();
    }

    /**
     * A new file name in getDirectory(), after the last part of the key's path.
     */
    String createTempPath(String key)
    {
        return new File(getDirectory(), System.currentTimeMillis() + "_" + key.substring(key.lastIndexOf('/') + 1)).getPath();
    }

    void save(Context context, String filename) throws IOException
    {
        Map<String, CacheItem> snapshot = new HashMap<>(items);
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE))))
        {
            out.writeInt(FORMAT);
            out.writeInt(snapshot.size());
            for (Map.Entry<String, CacheItem> entry : snapshot.entrySet())
            {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.path);
                out.writeBoolean(item.cached);
                out.writeUTF(item.status.name());
                out.writeInt(item.progress);
            }
        }
    }

    /**
     * Throws FileNotFoundException when there is no such file.
     */
    static AudioCacheMap load(Context context, String filename) throws IOException
    {
        AudioCacheMap map = new AudioCacheMap(null);
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename))))
        {
            if (in.readInt() != FORMAT)
                throw new IOException(filename + " holds no audio cache");
            for (int count = in.readInt(); count > 0; count--)
            {
                CacheItem item = map.item(in.readUTF());
                item.path = in.readUTF();
                item.cached = in.readBoolean();
                item.status = CacheItem.Status.valueOf(in.readUTF());
                item.progress = in.readInt();
            }
        }
        return map;
    }
}
