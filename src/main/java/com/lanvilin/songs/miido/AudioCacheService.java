package com.lanvilin.songs.miido;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi
{
    LocalBroadcastManager broadcastManager;
    /**
     * Filename of the save in flight, or "" for none. Saver results for any other filename are
     * ignored.
     */
    private String savingFile;
    /**
     * Filename of the load in flight, or "" for none. A second load of the same file is refused
     * while this matches.
     */
    private String loadingFile;
    private String queuedFile = "";

    // CacheMaps
    private static Map<String, AudioCacheMap> cacheMaps;

    String currentFile = ""; // Current filename associated with the cacheMap

    /**
     * The registry is static, so maps outlive any single service instance. It is created on first
     * registration.
     */
    public static void registerCacheMap(String filename, AudioCacheMap map)
    {
        // Register the built map with the given filename
        // If filename is empty, do nothing; a null map removes the registration
        // Overrides any map already registered with this filename
        if (filename != null && filename.length() > 0)
        {
            if (cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<>();
            if (cacheMaps != null)
            {
                if (map != null)
                    cacheMaps.put(filename, map);
                else
                    cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Returns null for a null or empty filename, or when nothing is registered under it.
     */
    public static AudioCacheMap getCacheMap(String filename)
    {
        AudioCacheMap map;
        if (filename != null && filename.length() > 0)
        {
            if (cacheMaps != null)
                map = cacheMaps.get(filename);
            else
                map = null;
        }
        else
            map = null;
        return map;
    }

    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener()
    {
        @Override
        public void onDeleteResult(String filename, final String fullPath, boolean success)
        {
            if (success)
                broadcastDeleted(filename, fullPath);
            else
                broadcastErrorMessage(filename,getString(R.string.unable_to_delete_file,fullPath));
        }
    };

    /**
     * onCreate keeps this map unless it is null or EMPTY, and attaches the status broadcaster to
     * it.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Both timestamps start at 0, so no save is needed until the first change is recorded.
     */
    private long lastSaveTime;
    private long lastChangeTime;
    private NotificationManager notificationManager;
    /**
     * Decremented by every result receiver and clamped at 0. When it reaches 0, the cache is saved
     * if changed and the foreground notification is removed.
     */
    private int activeDownloads; // Number of downloads currently in progress
    /**
     * Keys are FROM_URI values. The set is dropped back to null whenever it empties, so null means
     * no downloads are pending.
     */
    private Set<String> pendingDownloads; // Filenames(uri) indicating the files currently being downloaded

    // Builder for constructing notifications
    private NotificationCompat.Builder notificationBuilder;

    private AudioCacheApi.StatusListener statusListener;

    /**
     * Every status change moves lastChangeTime forward, which is what makes isSaveNeeded true. It
     * then relays the change as a local broadcast, followed by the optional statusListener.
     */
    private AudioCacheApi.StatusListener statusBroadcaster = new AudioCacheApi.StatusListener()
    {
        @Override
        public void onStatusChanged(final String filename, final CacheItem.Status status)
        {
            // Monitors changes and relays the changes locally by issuing a simple broadcast
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.example.songs.miido.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Receivers get the enum constant's name, so renaming a CacheItem.Status constant
            // changes what they receive.
            intent.putExtra("com.example.songs.miido.extra.STATUS", status.name());
            intent.putExtra("com.example.songs.miido.extra.FILE", filename);
            broadcastManager.sendBroadcast(intent);

            if (statusListener != null)
                statusListener.onStatusChanged(filename,status);
        }
    };

    /**
     * filename must not be null; only an empty string is checked. The key must match the one
     * written by setNotFound.
     */
    static boolean isNotFound(Context context, String filename)
    {
        // Returns true if the given filename has been flagged as not found, false otherwise
        boolean notFound = false;
        if (filename.length() > 0)
        {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null)
                notFound = prefs.getBoolean("notfound_" + filename,false);
        }
        return notFound;
    }

    private static void setNotFound(Context context, String filename)
    {
        // Flags the given filename as not found
        if (filename != null && filename.length() > 0)
        {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService",MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putBoolean("notfound_" + filename,true);
                    // apply writes to disk in the background, but the new value is readable at
                    // once.
                    editor.apply();
                }
            }
        }
    }

    /**
     * Strictly greater, so a change stamped in the same millisecond as the save does not count.
     */
    private boolean isSaveNeeded()
    {
        // Returns true if the cachemap has been internally altered by additions, status changes, etc
        // That is if last status change was posterior to the last save time
        return lastChangeTime > lastSaveTime;
    }

    private void saveIfChanged()
    {
        // Save to device but only if anything changed since last save
        if (isSaveNeeded())
        {
            // When currentFile is empty, startSaver does nothing.
            startSaver(currentFile,cacheMap);
        }
    }

    /**
     * When no map is registered for filename, a fresh map is registered and a background load is
     * started; its result returns through the LOADED broadcast. Otherwise the registered map
     * becomes current. With merge, the previous current map is merged into it first. currentFile
     * is updated last.
     */
    final void switchCache(String filename, boolean merge)
    {
        AudioCacheMap map = getCacheMap(filename);
        if (map == null)
        {
            // First reference to cachemap
            // Set listener here as well for cases when cache file does not exist!
            cacheMap = new AudioCacheMap(deleteListener);
            // Attached before the load so that status changes made while loading are still
            // broadcast.
            cacheMap.statusListener = statusBroadcaster;
            // Register the cachemap to allow saving / loading periodically
            registerCacheMap(filename, cacheMap);
            // Load the cache in the background
            startLoad(filename);
        }
        else
        {
            // Register the listeners on the existing map
            map.deleteListener = deleteListener;
            map.statusListener = statusBroadcaster;

            if (merge)
            {
                // Merge the previous map (if any) with newly set map
                if (cacheMap != null)
                {
                    // Merging a map into itself is skipped.
                    if (map != cacheMap)
                        map.merge(cacheMap);
                }
            }
            cacheMap = map;
        }
        currentFile = filename;
    }

    /**
     * Only one save per filename runs at a time. Requesting a different filename replaces
     * savingFile, and results for the earlier save are then ignored. The map is registered first
     * so it can be looked up by the filename passed in the intent.
     */
    private void startSaver(String filename, AudioCacheMap cachemap)
    {
        if (filename != null && filename.length() > 0)
        {
            if (cachemap != null)
            {
                // Nothing to do if this filename is already being saved
                if (!filename.equals(savingFile))
                {
                    Intent intent = new Intent(this, AudioCacheSaver.class);
                    // Register the built map with the given filename
                    registerCacheMap(filename, cachemap);
                    // This save request will override any previous registered map
                    intent.putExtra("com.example.songs.miido.extra.FILENAME", filename);
                    // startForegroundService requires the started service to call startForeground
                    // promptly on API 26 and later.
                    savingFile = filename;
                    // Start the saver
                    ContextCompat.startForegroundService(this,intent);
                }
            }
        }
    }

    /**
     * Null, empty or already-loading filenames are ignored. Starting the queued file clears the
     * queue.
     */
    final void startLoad(String filename)
    {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFile))
        {
            // Start a service to load the given cache file
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.example.songs.miido.extra.FILENAME", filename);
            loadingFile = filename;
            startService(intent);
            if (filename.equals(queuedFile))
                queuedFile = "";
        }
    }

    /**
     * The set ignores duplicates, so adding the same key again here or on DOWNLOADING has no
     * effect.
     */
    private void addPendingDownload(String pendingFilename)
    {
        // Adds the given pendingFilename to the set of active downloads
        if (pendingDownloads == null)
        {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(pendingFilename);
    }

    /**
     * Built once and reused, so each caller must set its own content text. The channel id must
     * match the one created in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        // Builds the notification object to be notified when download is initiated
        // Create builder
        if (notificationBuilder == null)
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        return notificationBuilder;
    }

    /**
     * For "a/b/song.mp3" this gives "song.mp3"; for "C:\x\song.mp3" it gives "song.mp3". A path
     * with no separator is returned whole, and a trailing '/' gives "". '/' is tried first, so
     * "a/b\c" gives "b\c".
     */
    private static String getFileName(String fullPath)
    {
        // Returns the part of the path following the last '/' (or '\' if there is none)
        if (fullPath == null)
            return "";
        int index = fullPath.lastIndexOf('/');
        if (index < 0)
            index = fullPath.lastIndexOf('\\');
        if (index >= 0)
            fullPath = fullPath.substring(index + 1);
        return fullPath;
    }

    // AudioCacheApi methods
    // Most methods simply call the cacheMap method
    @Override
    public final boolean hasItem(String filename)
    {
        // cacheMap is null after onDestroy, so these accessors fall back to false, "" or an empty
        // item.
        return (cacheMap != null) && cacheMap.hasItem(filename);
    }
    @Override
    public final boolean isCached(String filename)
    {
        return (cacheMap != null) && cacheMap.isCached(filename);
    }

    @Override
    public final String getPath(String filename)
    {
        return (cacheMap != null) ? cacheMap.getPath(filename) : "";
    }

    @Override
    public final CacheItem getItem(String filename)
    {
        return (cacheMap != null) ? cacheMap.getItem(filename) : CacheItem.empty();
    }

    /**
     * Returns true once an existing file's deletion is dispatched, before it completes. It also
     * returns true when a missing file only has its flag reset, or when the path is empty, in
     * which case nothing changes. Returns false when offline or when the item is not cached.
     */
    @Override
    public final boolean deleteCached(final String filename)
    {
        // Returns true if the file was flagged as cached and its deletion was handled
        // (either dispatched or, when the file doesn't exist, only the cache flag was reset),
        // false otherwise
        boolean proceed = false;
        if (((cacheMap!=null) && (filename != null)) && (filename.length() > 0))
        {
            // Check connectivity
            boolean connected = NetworkUtils.isAvailable();
            if (connected && cacheMap.isCached(filename))
            {
                final String path = cacheMap.getPath(filename);
                if ((path != null) && (path.length() > 0))
                {
                    if (new File(path).exists())
                    {
                        // The item is uncached and set to READY only on success. A failed delete
                        // leaves it cached and broadcasts an error.
                        new FileDeleteTask(new FileDeleteTask.DeleteCallback()
                        {
                            @Override
                            public void onResult(boolean success)
                            {
                                if (success)
                                {
                                    cacheMap.setCacheFlag(filename, false);
                                    cacheMap.setStatus(filename, CacheItem.Status.READY);
                                    broadcastDeleted(filename, path);
                                }
                                else
                                    broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file, path));
                            }
                        }).execute(path);
                        return true;
                    }
                    else
                    {
                        // File does not exist, update cacheflag
                        cacheMap.setCacheFlag(filename, false);
                        cacheMap.setStatus(filename, CacheItem.Status.READY);
                    }
                }
                proceed = true;
            }
        }
        return proceed;
    }

    @Override
    public final boolean queueDownload(String filename)
    {
        // Enqueues the given item for download
        return download(filename, false, false,null);
    }

    /**
     * A filename already pending returns true at once, with no new notification and no count
     * change. Otherwise the count rises and foreground starts before any other check; both are
     * undone when no download is queued. Returns false for an empty filename or when the network
     * is unavailable.
     */
    public final boolean download(String filename, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
    {
        // Prepare an ongoing notification in the notification bar indicating a download is in progress
        if (isPending(filename))
            // This filename exists in the pending map (i.e. already in queue for downloading)
            return true;

        boolean proceed = false;
        Notification notification = getNotificationBuilder().setContentText("").build();

        // A new download activates the foreground state
        activeDownloads++;
        // Start the service as foreground mode to perform downloads & notify the user of its progress
        startForeground(R.id.audio_download_notification,notification);

        if (cacheMap!=null && filename != null && filename.length() > 0)
        {
            // Assert not already cached
            boolean isCached = overwrite ? false : cacheMap.isCached(filename);
            // The cached flag alone is not enough; the file must also exist at its recorded path.
            if (!isCached || !new File(cacheMap.getPath(filename)).exists())
            {
                // Queue the file download
                String directory;
                if (NetworkUtils.isAvailable())
                {
                    cacheMap.setStatus(filename, CacheItem.Status.QUEUED);
                    directory = cacheMap.getDirectory();

                    File dir = new File(directory);
                    // mkdirs returns false when the directory already exists, so its result is not
                    // checked.
                    dir.mkdirs();
                    String tempPath = cacheMap.createTempPath(filename);
                    // The item's path becomes the temp path before TO_PATH is read below, so the
                    // downloader writes there.
                    cacheMap.setPath(filename, tempPath);
                    proceed = true;
                }
                if (proceed)
                {
                    Intent intent = new Intent(this, FileDownloader.class);
                    // This key is what every receiver and pendingDownloads use to identify the
                    // download.
                    intent.putExtra("com.example.songs.miido.extra.FROM_URI", filename); // The filename MUST be specified to identify the downloading file!
                    intent.putExtra("com.example.songs.miido.extra.TO_PATH", cacheMap.getPath(filename));
                    // Accept audio content only
                    intent.putExtra("com.example.songs.miido.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.example.songs.miido.extra.AUTOPLAY", autoplay);
                    // The receiver compares this tag with currentFile to decide whether the result
                    // belongs to the current map or must go to AudioCacheUpdater.
                    intent.putExtra("com.example.songs.miido.extra.AUDIO_CACHE_FILENAME", currentFile); // AudioCacheService set
                    intent.putExtra("com.example.songs.miido.extra.TIMESTAMP", System.currentTimeMillis()); // Start time

                    if (autoplayIntent != null)
                        intent.putExtra("com.example.songs.miido.extra.AUTOPLAY_INTENT",autoplayIntent);

                    // Always sent as false; the overwrite parameter only affects the cached check
                    // above.
                    intent.putExtra("com.example.songs.miido.extra.OVERWRITE",false);
                    ArrayList<String> filterList = new ArrayList<>();
                    filterList.add("text/html");
                    intent.putStringArrayListExtra("com.example.songs.miido.extra.UNACCEPTABLE_MIME_TYPES", filterList);
                    startService(intent);

                    addPendingDownload(filename);
                }
            }
            else
            {
                // File is cached and it exists on the device, set the cache status
                // accordingly and inform
                cacheMap.setStatus(filename, CacheItem.Status.READY);

                Intent intent = new Intent();
                intent.setAction("com.example.songs.miido.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.example.songs.miido.extra.FROM_URI", filename); // Name of the file in existence
                intent.putExtra("com.example.songs.miido.extra.TO_PATH", cacheMap.getPath(filename)); // Full path on device
                broadcastManager.sendBroadcast(intent);
                proceed = true; // Return without error as file exists
            }
        }
        // Only a queued download keeps the count raised, as only its result lowers it again
        if (!isPending(filename) && --activeDownloads <= 0)
        {
            activeDownloads = 0;
            stopForeground(true);
        }
        return proceed;
    }

    final boolean isPending(String filename)
    {
        // Returns true if the given filename is scheduled for download
        return (pendingDownloads != null) && (filename != null) && pendingDownloads.contains(filename);
    }

    // BROADCAST METHODS
    final void broadcastError()
    {
        // Broadcasts a global error state
        Intent intent = new Intent();
        // An empty FILE extra marks an error not tied to any file.
        intent.setAction("com.example.songs.miido.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.songs.miido.extra.FILE","");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String filename, String message)
    {
        Intent intent = new Intent();
        intent.setAction("com.example.songs.miido.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.songs.miido.extra.ERROR_MESSAGE",message);
        intent.putExtra("com.example.songs.miido.extra.FILE",filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The cancellation broadcast uses the FILENAME extra, while DELETED and DOWNLOADED use
     * FROM_URI and TO_PATH.
     */
    final void broadcastCancelled(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.example.songs.miido.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.songs.miido.extra.FILENAME",filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String uri, String fullPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.example.songs.miido.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.songs.miido.extra.FROM_URI",uri);
        intent.putExtra("com.example.songs.miido.extra.TO_PATH",fullPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.example.songs.miido.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.songs.miido.extra.FILENAME",filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Always saves the current map, whatever filename is given.
     */
    final void startSave(String filename)
    {
        // Start saving the current CacheMap to the given filename
        startSaver(filename,cacheMap);
    }

    final void broadcastDownloaded(String filename, String fullPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.example.songs.miido.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.songs.miido.extra.FROM_URI",filename);
        intent.putExtra("com.example.songs.miido.extra.TO_PATH",fullPath);
        broadcastManager.sendBroadcast(intent);
    }

    // CACHE METHODS
    // Cache mutators
    public final void setProgress(String filename, int percentComplete)
    {
        // Should be called when the cached file download progress changes
        if (cacheMap!=null)
            cacheMap.setProgress(filename, percentComplete);
    }

    public final void setCacheFlag(String filename, boolean cached)
    {
        if (cacheMap!=null)
            cacheMap.setCacheFlag(filename, cached);
    }

    public final void setStatus(String filename, CacheItem.Status status)
    {
        // Called by objects who want to post an update due to some event
        if (cacheMap!=null)
            cacheMap.setStatus(filename, status);
    }

    // Override methods
    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate()
    {
        // Perform setup
        super.onCreate();
        // Every broadcast method needs this, so none may run before onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // Create the NotificationChannel, only on API 26+
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            // Low importance means no sound. The id must match the one used by
            // getNotificationBuilder.
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel("audio_cache", name, importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            // Register the channel with the system
            notificationManager.createNotificationChannel(channel);
        }

        // If the cacheMap is empty (or not set), create a new one
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
            cacheMap = new AudioCacheMap(deleteListener);

        cacheMap.statusListener = statusBroadcaster;

        // Register receiver to handle file downloader events
        if (downloaderReceiver == null)
        {
            IntentFilter downloaderFilter = new IntentFilter("com.example.songs.miido.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.example.songs.miido.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.example.songs.miido.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.example.songs.miido.FileDownloader.broadcast.CANCELLED");

            // Error occurred in downloader
            downloaderFilter.addAction("com.example.songs.miido.FileDownloader.broadcast.ERROR");

            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
        }

        if (saverReceiver == null)
        {
            // Register receiver to handle file saver events
            IntentFilter saverFilter = new IntentFilter("com.example.songs.miido.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.example.songs.miido.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.example.songs.miido.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
            {
                broadcastManager.registerReceiver(saverReceiver, saverFilter);
                // Cleared together with registration so that no stale save blocks a new one.
                savingFile = "";
            }
        }

        if (loaderReceiver == null)
        {
            // Register receiver to handle file loader events
            IntentFilter loaderFilter = new IntentFilter("com.example.songs.miido.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.example.songs.miido.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.example.songs.miido.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.example.songs.miido.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
            {
                broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                loadingFile = "";
            }
        }

        if (updaterReceiver == null)
        {
            // Register receiver to handle cache updater events
            IntentFilter updaterFilter = new IntentFilter("com.example.songs.miido.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.example.songs.miido.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.example.songs.miido.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // With START_NOT_STICKY the system does not restart the service with a null intent, but
        // intent and action are still assumed to be non-null.
        int exitCode = START_NOT_STICKY;
        String action = intent.getAction();

        if (action.equals("com.example.songs.miido.AudioCache.action.START"))
        {
            // Nothing to do
        }
        else if (action.equals("com.example.songs.miido.AudioCache.action.SAVE_CACHE"))
        {
            String saveFile = intent.getStringExtra("com.example.songs.miido.extra.FILENAME");
            // An empty filename falls back to currentFile; if both are empty, the save is ignored.
            if (saveFile == null || saveFile.length() == 0)
            {
                // Attempt to use the current filename (if not empty)
                if ((currentFile != null) && currentFile.length() > 0)
                    saveFile = currentFile;
            }

            // Save the cachemap if it has changed
            if (!intent.getBooleanExtra("com.example.songs.miido.extra.ONLY_IF_CHANGED",false) || isSaveNeeded())
            {
                startSave(saveFile);
            }
        }
        else if (action.equals("com.example.songs.miido.AudioCache.action.LOAD_CACHE"))
        {
            // Attempts to load the cachemap from the given filename (if non-empty)
            // If none specified, attempt to use the current filename
            String loadFile = intent.getStringExtra("com.example.songs.miido.extra.FILENAME");
            if (loadFile == null || loadFile.length() == 0)
            {
                // Use the current filename (if not empty)
                if ((currentFile != null) && currentFile.length() > 0)
                    loadFile = currentFile;
            }
            startLoad(loadFile);
        }
        else if (action.equals("com.example.songs.miido.AudioCache.action.SET_ITEM"))
        {
            // Nothing to do
        }
        else if (action.equals("com.example.songs.miido.AudioCache.action.DOWNLOAD"))
        {
            // Retrieve parameters:
            String fromUri = intent.getStringExtra("com.example.songs.miido.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.example.songs.miido.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.example.songs.miido.extra.AUTOPLAY", false);
            PendingIntent pendingIntent = intent.getParcelableExtra("com.example.songs.miido.extra.AUTOPLAY_INTENT");
            download(fromUri, overwrite, autoplay, pendingIntent);
        }
        else if (action.equals("com.example.songs.miido.AudioCache.action.DELETE"))
        {
            // Retrieve parameters:
            String fromUri = intent.getStringExtra("com.example.songs.miido.extra.FROM_URI");
            // Delete the given item
            deleteCached(fromUri);
        }
        return exitCode;
    }

    /**
     * Returning true makes the system call onRebind for later binds.
     */
    @Override
    public boolean onUnbind(Intent intent)
    {
        // This method is called when user unbinds the service, return true
        // to receive onRebind
        return true;
    }

    /**
     * Receivers are unregistered before the final save, so the result of that save is no longer
     * handled by this instance.
     */
    @Override
    public void onDestroy()
    {
        // Destroy all alive receivers
        if (downloaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null)
        {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null)
        {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Save to the local internal storage if needed
        saveIfChanged();

        // The map stays in the static registry after this service is gone. Detaching the listeners
        // stops it from calling back into a destroyed service.
        if (cacheMap != null)
        {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        // This is called if service is swiped away from recent apps list
        super.onTaskRemoved(rootIntent);
    }

    // Inner classes

    // AudioCacheLoaderReceiver
    // Loads from a file to the internal memory
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.example.songs.miido.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String loadedFile = intent.getStringExtra("com.example.songs.miido.extra.FILENAME");
                if (loadedFile != null && loadedFile.length() > 0)
                {
                    boolean switched;
                    // Merge mode folds the current map into the loaded one, and the loaded map
                    // becomes current under currentFile. The loaded file on disk is then deleted,
                    // flagged as not found and unregistered. The loading marker is left untouched
                    // here.
                    if (intent.getBooleanExtra("com.example.songs.miido.extra.MERGE_AND_DELETE",false))
                    {
                        switched = false;

                        // Ensure the loadedFile is not the current one
                        // Get map for the file
                        AudioCacheMap loadedMap;
                        // A map loaded for the current file is never merged into itself, so its
                        // backing file is not deleted. In that case nothing is switched and no
                        // LOADED broadcast is sent.
                        if ((loadedFile != null && loadedFile.length() > 0) && loadedFile.equals(currentFile))
                            loadedMap = null;
                        else
                            loadedMap = getCacheMap(loadedFile);

                        if (loadedMap != null)
                        {
                            if (loadedMap != null)
                            {
                                // Register the listeners on the loaded map
                                loadedMap.deleteListener = deleteListener;
                                loadedMap.statusListener = statusBroadcaster;

                                // Merge the previous map (if any) with newly set map
                                if (loadedMap != cacheMap && cacheMap != null)
                                    loadedMap.merge(cacheMap);
                                cacheMap = loadedMap;

                                // Always reregister because items in the cachemap may have changed
                                registerCacheMap(currentFile,cacheMap);
                            }

                            // Try deleting the cached file
                            final File cacheFile = getFileStreamPath(loadedFile);
                            final String cacheFullPath = cacheFile.getAbsolutePath();

                            final boolean exists = cacheFile.exists();
                            if (exists)
                            {
                                new FileDeleteTask(new FileDeleteTask.DeleteCallback()
                                {
                                    @Override
                                    public void onResult(boolean success)
                                    {
                                        // The result is ignored
                                    }
                                }).execute(cacheFullPath);
                            }

                            // Flag the merged file and unregister its map
                            setNotFound(AudioCacheService.this, loadedFile);
                            if ((loadedFile != null) && loadedFile.length() > 0)
                            {
                                if (cacheMaps != null)
                                    cacheMaps.remove(loadedFile);
                            }

                            switched = true;
                        }

                        if (switched)
                        {
                            // Only mark the current time. A save should be scheduled in future if necessary
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(loadedFile);
                        }
                    }
                    else if (loadedFile.equals(currentFile))
                    {
                        // The current filename matches the currently selected object, swap out the
                        // cachemap with the newly retrieved one
                        switchCache(loadedFile, true);

                        // Check if loadedFile matches the queuedFile
                        if (loadedFile.equals(queuedFile))
                            queuedFile = "";

                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(loadedFile);
                        loadingFile = "";
                    }
                }
            }
            else if ("com.example.songs.miido.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String canceledFile = intent.getStringExtra("com.example.songs.miido.extra.FILENAME");
                if (canceledFile != null && canceledFile.equals(loadingFile))
                {
                    // The load was cancelled while it was executing
                    broadcastCancelled(canceledFile);
                    loadingFile = "";
                }
            }
            else if ("com.example.songs.miido.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String fileNotFound = intent.getStringExtra("com.example.songs.miido.extra.FILENAME");
                // In merge mode a missing file is only flagged; no error is broadcast and
                // loadingFile is kept.
                if (intent.getBooleanExtra("com.example.songs.miido.extra.MERGE_AND_DELETE",false))
                {
                    // Mark the given filename as not found
                    setNotFound(AudioCacheService.this,fileNotFound);
                }
                else if (fileNotFound != null && fileNotFound.equals(loadingFile))
                {
                    broadcastError();
                    loadingFile = "";
                }
            }
            else if ("com.example.songs.miido.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                // Clear the loading state marker
                if (!intent.getBooleanExtra("com.example.songs.miido.extra.MERGE_AND_DELETE",false))
                {
                    String errorFile = intent.getStringExtra("com.example.songs.miido.extra.FILENAME");
                    if (errorFile != null && errorFile.equals(loadingFile))
                    {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    // AudioCacheSaverReceiver
    // Handles the results of saving the current cache to file
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.songs.miido.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                // Only if filename matches savingFile
                String savedFile = intent.getStringExtra("com.example.songs.miido.extra.FILENAME");
                if ((savedFile != null) && savedFile.equals(savingFile))
                {
                    // Since this save was successful, mark the cachemap as current
                    lastSaveTime = System.currentTimeMillis();
                    Intent bcast = new Intent();
                    bcast.setAction("com.example.songs.miido.AudioCache.broadcast.SAVED");
                    bcast.addCategory(Intent.CATEGORY_DEFAULT);
                    bcast.putExtra("com.example.songs.miido.extra.FILENAME",savedFile);
                    broadcastManager.sendBroadcast(bcast);
                    savingFile = "";

                    // Check if a queued file exists (if any)
                    if ((queuedFile != null) && queuedFile.length() > 0)
                    {
                        // Start the load immediately
                        startLoad(queuedFile);
                        queuedFile = "";
                    }
                }
            }
            else if ("com.example.songs.miido.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String canceledFile = intent.getStringExtra("com.example.songs.miido.extra.FILENAME");
                if ((canceledFile != null) && canceledFile.equals(savingFile))
                {
                    // The save was cancelled
                    broadcastCancelled(canceledFile);
                    savingFile = "";

                    // Check if a queued file exists (if any)
                    if ((queuedFile != null) && queuedFile.length() > 0)
                    {
                        // Start the load immediately
                        startLoad(queuedFile);
                        queuedFile = "";
                    }
                }
            }
            else if ("com.example.songs.miido.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                // Clear the saving state marker
                String errorFile = intent.getStringExtra("com.example.songs.miido.extra.FILENAME");
                if ((errorFile != null) && errorFile.equals(savingFile))
                {
                    broadcastError();
                    savingFile = "";

                    // Check if a queued file exists (if any)
                    if ((queuedFile != null) && queuedFile.length() > 0)
                    {
                        // Start the load immediately
                        startLoad(queuedFile);
                        queuedFile = "";
                    }
                }
            }
        }
    }

    // AudioCacheUpdaterReceiver
    // Handles the results of the updater, which records downloads into cache files
    // that are not the current one
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.example.songs.miido.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String key = intent.getStringExtra("com.example.songs.miido.extra.KEY");
                if (key != null && key.length() > 0)
                {
                    String path = intent.getStringExtra("com.example.songs.miido.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.example.songs.miido.extra.AUTOPLAY", false);
                    if (autoplay)
                    {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.example.songs.miido.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null)
                        {
                            try
                            {
                                pendingIntent.send();
                            }
                            catch (PendingIntent.CanceledException e)
                            {
                                // Since the pending intent has been cancelled, do nothing further
                            }
                        }
                    }

                    // Only pending downloads lower the active count. A non-pending key is still
                    // broadcast as downloaded.
                    if (isPending(key))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        // Broadcast to registered receivers that operation has downloaded & saved to disk
                        broadcastDownloaded(key, path);
                        activeDownloads--;

                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                    else
                    {
                        broadcastDownloaded(key, path);
                    }
                }
            }
            else if ("com.example.songs.miido.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String key = intent.getStringExtra("com.example.songs.miido.extra.KEY");
                if (key != null && key.length() > 0)
                {
                    if (isPending(key))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        activeDownloads--;

                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.example.songs.miido.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String key = intent.getStringExtra("com.example.songs.miido.extra.KEY");
                if (key != null && key.length() > 0)
                {
                    if (isPending(key))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        activeDownloads--;

                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    // FileDownloaderReceiver
    // Relays messages originating from FileDownloader
    // When a file has been downloaded, the cacheMap will be updated
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // The cache filename the download was tagged with. localMap is true when that matches
            // the current map.
            String filename = intent.getStringExtra("com.example.songs.miido.extra.AUDIO_CACHE_FILENAME");
            boolean localMap = filename != null && filename.equals(currentFile);
            if ("com.example.songs.miido.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                // Update the status of the cache item and notify
                String uri = intent.getStringExtra("com.example.songs.miido.extra.FROM_URI");
                if (uri != null && uri.length() > 0)
                {
                    if (localMap || cacheMap.hasItem(uri))
                    {
                        // Set the cache status as DOWNLOADING, proceed with download
                        String fullPath = intent.getStringExtra("com.example.songs.miido.extra.TO_PATH");
                        cacheMap.setStatus(uri, CacheItem.Status.DOWNLOADING);
                        addPendingDownload(uri);

                        // Broadcast the item is downloading so the UI thread can set the status accordingly
                        Intent outbound = new Intent();
                        outbound.setAction("com.example.songs.miido.AudioCache.broadcast.DOWNLOADING");
                        outbound.addCategory(Intent.CATEGORY_DEFAULT);
                        outbound.putExtra("com.example.songs.miido.extra.FROM_URI", uri);
                        outbound.putExtra("com.example.songs.miido.extra.TO_PATH", fullPath);
                        broadcastManager.sendBroadcast(outbound);
                    }
                }

            }
            if ("com.example.songs.miido.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String uri = intent.getStringExtra("com.example.songs.miido.extra.FROM_URI");
                if (uri != null && uri.length() > 0)
                {
                    if (localMap || cacheMap.hasItem(uri))
                    {
                        String fullPath = intent.getStringExtra("com.example.songs.miido.extra.TO_PATH");
                        cacheMap.setCacheFlag(uri, true);
                        cacheMap.setStatus(uri, CacheItem.Status.DOWNLOADED);

                        boolean auto = intent.getBooleanExtra("com.example.songs.miido.extra.AUTOPLAY",false);
                        if (auto)
                        {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.example.songs.miido.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null)
                            {
                                try
                                {
                                    pendingIntent.send();
                                }
                                catch (PendingIntent.CanceledException e)
                                {
                                    // Since the pending intent has been cancelled, do nothing further
                                }
                            }
                        }

                        // The active download count only drops for downloads of the current map or pending ones
                        boolean hasPending = localMap || isPending(uri);
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        // Broadcast the item has been downloaded so the UI thread can set the status accordingly
                        broadcastDownloaded(uri, fullPath);

                        if (hasPending)
                        {
                            activeDownloads--;
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveIfChanged();

                                stopForeground(true);
                            }
                        }
                    }
                }


                // A download tagged with another cache file is forwarded even when the current map
                // also had the key. If it was pending, the count has already dropped above, so the
                // updater's SAVED result will not drop it again.
                if (!localMap)
                {
                    // The downloaded file doesn't match the current cache map, forward the intent to
                    // the AudioCacheUpdater service which updates the corresponding cache file.
                    // Ensure the critical items are present (cache filename, key and full path)
                    if (filename != null && filename.length() > 0)
                    {
                        if (uri != null && uri.length() > 0)
                        {
                            String path = intent.getStringExtra("com.example.songs.miido.extra.TO_PATH");
                            if (path != null && path.length() > 0)
                            {
                                // Pass the key (uri), filename and full path to the updater intent
                                Intent updaterIntent = new Intent("com.example.songs.miido.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                                if (intent != null)
                                    updaterIntent.putExtras(intent.getExtras());
                                updaterIntent.putExtra("com.example.songs.miido.extra.AUDIO_CACHE_FILENAME", filename);
                                updaterIntent.putExtra("com.example.songs.miido.extra.KEY", uri);
                                updaterIntent.putExtra("com.example.songs.miido.extra.PATH", path);
                                ContextCompat.startForegroundService(AudioCacheService.this,updaterIntent);
                            }
                        }
                    }
                }
            }
            else if ("com.example.songs.miido.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String uri = intent.getStringExtra("com.example.songs.miido.extra.FROM_URI");
                if (uri != null && uri.length() > 0)
                {
                    if (localMap || cacheMap.hasItem(uri))
                    {
                        // Update progress
                        long bytesRead = intent.getLongExtra("com.example.songs.miido.extra.PROGRESS_BYTES",0);
                        long length = intent.getLongExtra("com.example.songs.miido.extra.TOTAL_BYTES",0);

                        String name;
                        String fullPath = intent.getStringExtra("com.example.songs.miido.extra.TO_PATH");

                        if (fullPath != null)
                            name = getFileName(fullPath);
                        else
                            name = "";

                        // Display progress bar with the name of the file currently downloading
                        Notification notification = getNotificationBuilder()
                                .setContentText(name)
                                .setProgress((int)length,(int)bytesRead, false).build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            else if ("com.example.songs.miido.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String uri = intent.getStringExtra("com.example.songs.miido.extra.FROM_URI");
                if (uri != null && uri.length() > 0)
                {
                    if (localMap || cacheMap.hasItem(uri))
                    {
                        cacheMap.setStatus(uri, CacheItem.Status.CANCELLED);

                        // Only downloads for the current map or pending ones lower the active
                        // count.
                        if (localMap || isPending(uri))
                        {
                            if (pendingDownloads != null)
                            {
                                pendingDownloads.remove(uri);
                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }

                            activeDownloads--;

                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveIfChanged();

                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            else if ("com.example.songs.miido.FileDownloader.broadcast.ERROR".equals(action))
            {
                String uri = intent.getStringExtra("com.example.songs.miido.extra.FROM_URI");
                if (uri != null && uri.length() > 0)
                {
                    if (localMap || cacheMap.hasItem(uri))
                    {
                        cacheMap.setStatus(uri, CacheItem.Status.ERROR);

                        String message = intent.getStringExtra("com.example.songs.miido.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0)
                            broadcastErrorMessage(uri, message);
                        else
                            broadcastError();

                        // Same counting rule as for cancellation.
                        if (localMap || isPending(uri))
                        {
                            if (pendingDownloads != null)
                            {
                                pendingDownloads.remove(uri);
                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }

                            activeDownloads--;

                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveIfChanged();

                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }
}
