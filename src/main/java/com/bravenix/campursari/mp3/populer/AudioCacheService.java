/*
 * Keeps one in-memory audio cache map current, and starts helper services to download items, load
 * cache files, save them and record downloads into other cache files, then reacts to their local
 * broadcasts by updating item state and re-broadcasting results to the rest of the app. Requests
 * arrive either as start intents handled in onStartCommand or as direct calls on the AdHolder
 * methods. Loads and saves run one at a time: pendingLoadFile and pendingSaveFile block a repeat
 * request for the same name until a matching result clears them. Downloads are tracked in
 * pendingDownloads and counted in activeDownloads, and the service stays in the foreground with
 * one progress notification until the count returns to zero, when it saves the cache if it
 * changed. A static registry maps cache filenames to cache maps, so a map can be looked up by name
 * after a switch of cache file.
 */
package com.bravenix.campursari.mp3.populer;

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

/**
 * Implements AdHolder so clients can manage cache items by key; each of those methods forwards to
 * currentCache, and the getters return a neutral value (an empty item, an empty string or false)
 * when there is no current cache.
 */
public class AudioCacheService extends Service implements AdHolder
{
    /**
     * Prefix for the SharedPreferences keys that mark a cache file as not found; for example, a
     * file named extra.dat is marked under the key notfound_extra.dat with the value true.
     */
    private static final String NOTFOUND_PREF_KEY_PREFIX = "notfound_";
    /**
     * Name of the private SharedPreferences file that holds the not-found marks.
     */
    private static final String PREFERENCES_FILENAME = "AudioCacheService";

    /**
     * Local-only broadcast channel, used both to receive results from the helper services and to
     * send this service's own status broadcasts.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Registry from cache filename to cache map, created lazily by registerCache. Being static,
     * its entries stay reachable after a switch of cache file and across instances of this service
     * in the same process.
     */
    private static Map<String, AudioCacheMap> caches;
    /**
     * currentFile names the cache file that currentCache belongs to and stays empty until a cache
     * is selected; queuedFile, when not empty, is loaded once the pending save finishes.
     * pendingSaveFile and pendingLoadFile hold the one save and the one load in flight: an equal
     * name blocks a second request, and each is cleared when the matching result arrives.
     */
    private String currentFile = "", queuedFile = "", pendingSaveFile, pendingLoadFile;
    /**
     * Built once and reused, so each progress update only changes the text and progress bar of the
     * same notification.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Wall-clock times of the last recorded cache change and of the last confirmed save;
     * hasChangedSinceSave compares them to decide whether a save is needed. Both start at 0, so a
     * fresh instance has nothing to save until something changes.
     */
    private long lastChangeTime, lastSaveTime;
    /**
     * Keys of downloads that were requested or reported as running. The set is set back to null
     * whenever it becomes empty, and isPending treats null as "nothing pending".
     */
    private Set<String> pendingDownloads;
    private AdHolder.StatusListener statusListener;
    /**
     * Count of download requests still treated as running. Each request sent adds one, and each
     * finished, cancelled or failed result for a pending key takes one off, clamped at zero.
     */
    private int activeDownloads;


    /**
     * Capacity given to every cache map this service builds: in the field initialiser, in onCreate
     * and in selectCache, so all of them are created the same way.
     */
    static int defaultCacheSize()
    {
        return 1024;
    }


    /**
     * Sets up the network state helper, the notification channel, the current cache and four local
     * receivers. Each receiver is created and registered only while its field is null, and
     * onDestroy unregisters it and nulls the field again, so one instance never registers the same
     * receiver twice.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
        // Initialised before any request can arrive, because startDownload checks
        // NetworkState.isAvailable before sending a download.
        NetworkState.init(this);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// Notification channels exist only from API 26 on; on older releases NotificationCompat
		// ignores the channel id. The id audio_cache must match the one passed in
		// getNotificationBuilder. Low importance, no lights, vibration or badge, and hiding on the
		// lock screen keep download progress quiet.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
            String channelName = getString(R.string.audio_manager_notification_channel);
            NotificationChannel channel = new NotificationChannel("audio_cache", channelName, NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
		}

        // The field initialiser has already built a map, so this branch only replaces a null or
        // the EMPTY placeholder.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY)
        {
            final int cacheSize = defaultCacheSize();

            currentCache = new AudioCacheMap(cacheSize, deleteListener);
        }

        // Attaching the status listener makes every reported item status change stamp
        // lastChangeTime and send a STATUS_CHANGE broadcast.
        currentCache.statusListener = cacheStatusListener;

        if (downloaderReceiver == null)
        {
            // Covers the downloader's five outcomes; FileDownloaderReceiver then decides per
            // broadcast whether it belongs to the current cache.
            IntentFilter downloaderFilter = new IntentFilter("com.bravenix.campursari.mp3.populer.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.bravenix.campursari.mp3.populer.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.bravenix.campursari.mp3.populer.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.bravenix.campursari.mp3.populer.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.bravenix.campursari.mp3.populer.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null)
            {
                broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }

        if (saverReceiver == null)
        {
            // Saver results; AudioCacheSaverReceiver acts only on the one whose filename equals
            // pendingSaveFile.
            IntentFilter saverFilter = new IntentFilter("com.bravenix.campursari.mp3.populer.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.bravenix.campursari.mp3.populer.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.bravenix.campursari.mp3.populer.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();

            if (saverReceiver != null)
            {
                broadcastManager.registerReceiver(saverReceiver, saverFilter);
                // Starts with no save in flight, so the first save request is not dropped as a
                // duplicate.
                pendingSaveFile = "";
            }
        }

        if (loaderReceiver == null)
        {
            // Loader results for both normal loads and merge-and-delete loads, told apart by the
            // MERGE_AND_DELETE extra on each broadcast.
            IntentFilter loaderFilter = new IntentFilter("com.bravenix.campursari.mp3.populer.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.bravenix.campursari.mp3.populer.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.bravenix.campursari.mp3.populer.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.bravenix.campursari.mp3.populer.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();

            if (loaderReceiver != null)
            {
                broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                // Starts with no load in flight, so the first load request is not dropped as a
                // duplicate.
                pendingLoadFile = "";
            }
        }

        if (updaterReceiver == null)
        {
            // Results from the updater service, which records a finished download in a cache file
            // other than the current one.
            IntentFilter updaterFilter = new IntentFilter("com.bravenix.campursari.mp3.populer.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.bravenix.campursari.mp3.populer.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.bravenix.campursari.mp3.populer.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();

            if (updaterReceiver != null)
            {
                broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }


    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }


    /**
     * Unregisters all receivers, clears the pending markers, saves if something changed, then
     * detaches the listeners from the cache. Detaching them means a map that is still held in the
     * static registry no longer calls back into this destroyed instance.
     */
    @Override
    public void onDestroy()
    {
        if (downloaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null)
        {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            pendingSaveFile = "";
        }

        if (loaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            pendingLoadFile = "";
        }

        if (updaterReceiver != null)
        {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Must run before currentCache is cleared, since the save is built from currentCache.
        // pendingSaveFile was cleared just above, so this save is not dropped as a duplicate, but
        // its result will not be received here because the saver receiver is already unregistered.
        saveIfChanged();

        if (currentCache != null)
        {
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }

        currentCache = null;

        super.onDestroy();
    }


    /**
     * Dispatches start commands by action. SAVE_CACHE and LOAD_CACHE fall back to currentFile when
     * no filename is given; DOWNLOAD and DELETE take the item key from the FROM_URI extra.
     * START_NOT_STICKY means the system does not restart the service just to redeliver nothing
     * after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent.getAction();

        if (action.equals("com.bravenix.campursari.mp3.populer.AudioCache.action.START"))
        {
            // Nothing to do here
        }
        else if (action.equals("com.bravenix.campursari.mp3.populer.AudioCache.action.SAVE_CACHE"))
        {
            String filename = intent.getStringExtra("com.bravenix.campursari.mp3.populer.extra.FILENAME");

            // Example: a SAVE_CACHE intent with no filename while currentFile is songs.dat saves
            // songs.dat. With both empty, the empty or null name reaches startSaver, which then
            // does nothing.
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0)
            {
                filename = currentFile;
            }

            final boolean onlyIfChanged = intent.getBooleanExtra("com.bravenix.campursari.mp3.populer.extra.ONLY_IF_CHANGED", false);

            // With ONLY_IF_CHANGED false the save always starts. With it true, a last change at
            // 1000 ms and a last save at 2000 ms, the save is skipped.
            if (!onlyIfChanged || hasChangedSinceSave())
            {
                saveCacheFile(filename);
            }
        }
        else if (action.equals("com.bravenix.campursari.mp3.populer.AudioCache.action.LOAD_CACHE"))
        {
            String filename = intent.getStringExtra("com.bravenix.campursari.mp3.populer.extra.FILENAME");

            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0)
            {
                filename = currentFile;
            }

            // startLoading ignores an empty name and a name that is already being loaded.
            startLoading(filename);
        }
        else if (action.equals("com.bravenix.campursari.mp3.populer.AudioCache.action.SET_ITEM"))
        {
            // Nothing to do here
        }
        else if (action.equals("com.bravenix.campursari.mp3.populer.AudioCache.action.DOWNLOAD"))
        {
            String key = intent.getStringExtra("com.bravenix.campursari.mp3.populer.extra.FROM_URI");
            // OVERWRITE makes startDownload request the item again even when a stored file exists;
            // AUTOPLAY and its PendingIntent are carried to the downloader and fired when the
            // download finishes.
            boolean overwrite = intent.getBooleanExtra("com.bravenix.campursari.mp3.populer.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.bravenix.campursari.mp3.populer.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.bravenix.campursari.mp3.populer.extra.AUTOPLAY_INTENT");

            startDownload(key, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("com.bravenix.campursari.mp3.populer.AudioCache.action.DELETE"))
        {
            String key = intent.getStringExtra("com.bravenix.campursari.mp3.populer.extra.FROM_URI");

            deleteItem(key);
        }

        return START_NOT_STICKY;
    }


    /**
     * Returns a new binder built around this instance on each bind.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<>(this);
    }


    /**
     * Returning true asks the system to call onRebind when clients bind again after all of them
     * have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent)
    {
        return true;
    }


    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }


    /**
     * Like the other setters below, this does nothing when there is no current cache.
     */
    @Override
    public final void setItemPriority(String key, int priority)
    {
        if (currentCache != null)
        {
            currentCache.setPriority(key, priority);
        }
    }


    @Override
    public final void updateItem(String key, int priority, CacheItem.CacheState status)
    {
        if (currentCache != null)
        {
            currentCache.updateItem(key, priority, status);
        }
    }


    @Override
    public final void setItemStatus(String key, CacheItem.CacheState status)
    {
        if (currentCache != null)
        {
            currentCache.setStatus(key, status);
        }
    }


    @Override
    public final void setItemFlag(String key, boolean flag)
    {
        if (currentCache != null)
        {
            currentCache.setFlag(key, flag);
        }
    }


    /**
     * Plain download request without overwrite or autoplay; the result follows the rules of
     * startDownload.
     */
    @Override
    public final boolean downloadItem(String key)
    {
        return startDownload(key, false, false, null);
    }


    /**
     * Sends a cancel request to the downloader only while the item is QUEUED or DOWNLOADING. The
     * status change and the counter update are not done here; they happen in
     * FileDownloaderReceiver when a CANCELLED broadcast arrives.
     */
    @Override
    public final void cancelDownload(String key)
    {
        if (currentCache != null && key != null && key.length() > 0)
        {
            CacheItem.CacheState status = currentCache.getState(key);

            if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING)
            {
                Intent updateIntent = new Intent("com.bravenix.campursari.mp3.populer.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                updateIntent.putExtra("com.bravenix.campursari.mp3.populer.extra.FROM_URI", key);
                // The request repeats the key and the current cache filename, the same extras that
                // identify a download when it is started.
                updateIntent.putExtra("com.bravenix.campursari.mp3.populer.extra.TIMESTAMP", System.currentTimeMillis());
                updateIntent.putExtra("com.bravenix.campursari.mp3.populer.extra.AUDIO_CACHE_FILENAME", currentFile);

                startService(updateIntent);
            }
        }
    }


    /**
     * Returns true for any stored key. When the file exists, the delete runs through DeleteTask
     * and a failure is reported only through an ERROR broadcast; when the file is already gone the
     * item is reset at once without a DELETED broadcast; an empty path leaves the item untouched.
     * Unstored keys, empty keys and a missing cache return false.
     */
    @Override
    public final boolean deleteItem(String key)
    {
        if (currentCache != null && key != null && key.length() > 0 && currentCache.isStored(key))
        {
            final String path = currentCache.getPath(key);

            if (path != null && path.length() > 0)
            {
                if (new File(path).exists())
                {
                    // On success the flag is cleared and the status set back to READY before
                    // DELETED is broadcast with the key and the removed path.
                    new DeleteTask(new DeleteTask.DeleteTaskListener()
                    {
                        @Override
                        public void onDeleted(boolean success)
                        {
                            if (success)
                            {
                                currentCache.setFlag(key, false);
                                currentCache.setStatus(key, CacheItem.CacheState.READY);
                                broadcastDeleted(key, path);
                            }
                            else
                            {
                                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    }).execute(path);
                }
                else
                {
                    // The file is already missing, so only the cache entry is reset, to the same
                    // state a successful delete leaves.
                    currentCache.setFlag(key, false);
                    currentCache.setStatus(key, CacheItem.CacheState.READY);
                }
            }

            return true;
        }

        return false;
    }


    /**
     * Has three cases: the current file is ignored; with no current file, selectCache merges the
     * items already held in memory into the new file's cache; otherwise the current cache is
     * registered and saved under its own name, and the new file's cache becomes current without a
     * merge. filename must not be null.
     */
    @Override
    public final void switchCacheFile(String filename)
    {
        if (filename.length() > 0)
        {
            if (currentCache != null)
            {
                // Ignore switches to the current cache file
                if (filename.equals(currentFile))
                {
                    return;
                }

                if (currentFile == null || currentFile.length() <= 0)
                {
                    selectCache(filename, true);
                    return;
                }

                // Registering before saving keeps the old map reachable by name, so a later switch
                // back finds it through getCache instead of starting from an empty map.
                saveCurrentCache();
            }

            selectCache(filename, false);
        }
    }


    @Override
    public final CacheItem getItem(String key)
    {
        if (currentCache != null)
        {
            return currentCache.getItem(key);
        }

        return CacheItem.empty();
    }


    @Override
    public final boolean containsItem(String key)
    {
        if (currentCache != null)
        {
            return currentCache.containsKey(key);
        }

        return false;
    }


    @Override
    public final boolean isCached(String key)
    {
        if (currentCache != null)
        {
            return currentCache.isStored(key);
        }

        return false;
    }


    @Override
    public final String getItemPath(String key)
    {
        if (currentCache != null)
        {
            return currentCache.getPath(key);
        }

        return "";
    }


    @Override
    public final String getItemName(String key)
    {
        if (currentCache != null)
        {
            return currentCache.getName(key);
        }

        return "";
    }


    @Override
    public final String getCacheDirectory()
    {
        if (currentCache != null)
        {
            return currentCache.getDirectory();
        }

        return "";
    }


    /**
     * Asks the loader to read another cache file with MERGE_AND_DELETE set, so
     * AudioCacheLoaderReceiver folds its items into the current cache and deletes the file. This
     * request does not use pendingLoadFile, so it neither blocks nor is blocked by a normal load.
     */
    @Override
    public final void startMergeAndDelete(String filename)
    {
        // Only load the file if it isn't marked as not found, and if it's not the current file
        if (filename.length() > 0 && !isMarkedNotFound(this, filename))
        {
            if (!filename.equals(currentFile))
            {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.bravenix.campursari.mp3.populer.extra.FILENAME", filename);
                intent.putExtra("com.bravenix.campursari.mp3.populer.extra.MERGE_AND_DELETE", true);

                startService(intent);
            }
        }
    }


    /**
     * Adds or replaces the map for a name, or removes the entry when cache is null; a null or
     * empty name is ignored. ConcurrentHashMap rejects null values, which is why a null cache is
     * handled by remove instead of put.
     */
    public static void registerCache(String filename, AudioCacheMap cache)
    {
        if (filename != null && filename.length() > 0)
        {
            if (caches == null)
            {
                caches = new ConcurrentHashMap<>();
            }

            if (caches != null)
            {
                if (cache != null)
                {
                    caches.put(filename, cache);
                }
                else if (caches != null)
                {
                    caches.remove(filename);
                }
            }
        }
    }


    /**
     * Returns null for a null or empty name, before anything has been registered, or for a name
     * that has no entry.
     */
    public static AudioCacheMap getCache(String filename)
    {
        AudioCacheMap cache = null;

        if (filename != null && filename.length() > 0)
        {
            if (caches != null)
            {
                cache = caches.get(filename);
            }
        }

        return cache;
    }


    /**
     * Each call counts one more active download and posts the notification under the same id in
     * the foreground, so several downloads share one notification instead of adding new ones.
     */
    private void showDownloadNotification(Notification notification)
    {
        activeDownloads++;

        startForeground(R.id.audio_download_notification, notification);
    }


    /**
     * Builds the shared builder once. Callers set content text and progress on it before each
     * build, so what one call sets stays on the builder for the next. Ongoing keeps the
     * notification from being swiped away, and only-alert-once keeps repeated progress updates
     * from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null)
        {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
					.setShowWhen(false);
        }

        return notificationBuilder;
    }


    /**
     * Reads the not-found mark for a file; a null or empty name, or a name never marked, gives
     * false.
     */
    private static boolean isMarkedNotFound(Context context, String filename)
    {
        boolean notFound = false;

        if (filename != null && filename.length() > 0)
        {
            final String tag = NOTFOUND_PREF_KEY_PREFIX + filename;

            SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);

            if (prefs != null)
            {
                notFound = prefs.getBoolean(tag, false);
            }
        }

        return notFound;
    }


    /**
     * Stores the mark with apply, which updates the in-memory preferences at once and writes to
     * disk in the background, so a following isMarkedNotFound in the same process already sees it.
     * Nothing in this class clears a mark.
     */
    private static void markNotFound(Context context, String filename)
    {
        if (filename != null && filename.length() > 0)
        {
            final String tag = NOTFOUND_PREF_KEY_PREFIX + filename;

            SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);

            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null)
                {
                    editor.putBoolean(tag, true);
                    editor.apply();
                }
            }
        }
    }


    /**
     * Given to every cache map this service builds or adopts, so a delete reported by a map
     * produces the same DELETED or ERROR broadcast as deleteItem.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener()
    {
        @Override
        public void onDelete(String key, String path, boolean success)
        {
            if (success)
            {
                broadcastDeleted(key, path);
            }
            else
            {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Field initialisers run in textual order, so deleteListener is already set when this map is
     * built; onCreate then adds the status listener.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(defaultCacheSize(), deleteListener);
    /**
     * Stamps lastChangeTime, which is what makes hasChangedSinceSave true and lets saveIfChanged
     * save, then broadcasts STATUS_CHANGE with the key and the state's enum name, and finally
     * passes the change on to statusListener when one is set.
     */
    private AdHolder.StatusListener cacheStatusListener = new AdHolder.StatusListener()
    {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheState status)
        {
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.bravenix.campursari.mp3.populer.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.bravenix.campursari.mp3.populer.extra.STATUS", status.name());
            intent.putExtra("com.bravenix.campursari.mp3.populer.extra.FILE", key);

            broadcastManager.sendBroadcast(intent);

            if (statusListener != null)
            {
                statusListener.onStatusChanged(key, status);
            }
        }
    };


    /**
     * Makes the cache for filename current. With no registered map, a new empty map becomes
     * current, is registered and a load of the file starts; with loadExisting, the previous map's
     * items are merged into it first. With a registered map, that map is adopted with this
     * service's listeners, and with loadExisting the current items are merged into it. currentFile
     * is updated last in both cases.
     */
    private void selectCache(String filename, boolean loadExisting)
    {
        AudioCacheMap cache = getCache(filename);

        if (cache == null)
        {
            // The previous map has to be kept before currentCache is replaced, because it is the
            // merge source.
            AudioCacheMap previous = currentCache;
            currentCache = new AudioCacheMap(defaultCacheSize(), deleteListener);
            currentCache.statusListener = cacheStatusListener;

            if (loadExisting && previous != null)
            {
                currentCache.mergeFrom(previous);
            }

            // Registered before the load starts. When the normal LOADED result later calls
            // selectCache for this name, getCache returns this same map, and the identity check
            // below prevents merging it into itself.
            registerCache(filename, currentCache);

            startLoading(filename);
        }
        else
        {
            // A registered map may still hold listeners from an earlier instance, or null ones
            // left by onDestroy, so they are pointed at this instance again.
            cache.deleteListener = deleteListener;
            cache.statusListener = cacheStatusListener;

            // The identity check keeps a map from being merged into itself when the registered map
            // is already current.
            if (loadExisting && currentCache != null && cache != currentCache)
            {
                cache.mergeFrom(currentCache);
            }

            currentCache = cache;
        }

        currentFile = filename;
    }


    /**
     * Example: a change stamped at 5000 ms after a save confirmed at 4000 ms gives true; once a
     * save is confirmed at 6000 ms it gives false again.
     */
    private boolean hasChangedSinceSave()
    {
        return lastChangeTime > lastSaveTime;
    }


    private void saveIfChanged()
    {
        if (hasChangedSinceSave())
        {
            saveCacheFile(currentFile);
        }
    }


    /**
     * Registers the map under the current name before saving, so the same map can be found again
     * after the switch.
     */
    private void saveCurrentCache()
    {
        registerCache(currentFile, currentCache);

        saveCacheFile(currentFile);
    }


    private void saveCacheFile(String filename)
    {
        startSaver(filename, currentCache);
    }


    /**
     * Allows one save per name at a time: a request for the name already pending is dropped, while
     * a request for another name replaces pendingSaveFile, after which the earlier save's result
     * is ignored by AudioCacheSaverReceiver. Only the name goes in the intent; the map itself is
     * reachable under that name through the static registry.
     */
    private void startSaver(String filename, AudioCacheMap cache)
    {
        if (filename != null && filename.length() > 0 && cache != null)
        {
            // Don't try to re-save the same file
            if (!filename.equals(pendingSaveFile))
            {
                Intent saverIntent = new Intent(this, AudioCacheSaver.class);

                registerCache(filename, cache);

                saverIntent.putExtra("com.bravenix.campursari.mp3.populer.extra.FILENAME", filename);
				
				pendingSaveFile = filename;

                // Started as a foreground service, which from API 26 on requires the started
                // service to call startForeground soon after it starts.
                ContextCompat.startForegroundService(this, saverIntent);
            }
        }
    }


    /**
     * Follows the same one-at-a-time rule as startSaver, using pendingLoadFile, which
     * AudioCacheLoaderReceiver clears when a matching result arrives. Starting a load of the
     * queued file also clears queuedFile, so it is not loaded twice.
     */
    final void startLoading(String filename)
    {
        if (filename != null && filename.length() > 0)
        {
            // Don't try to reload the same file again
            if (!filename.equals(pendingLoadFile))
            {
                final Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                loaderIntent.putExtra("com.bravenix.campursari.mp3.populer.extra.FILENAME", filename);

                pendingLoadFile = filename;

                startService(loaderIntent);

                if (filename.equals(queuedFile))
                {
                    queuedFile = "";
                }
            }
        }
    }


    /**
     * This and the broadcast helpers below send this service's results over the local broadcast
     * manager; DOWNLOADED, ALREADY_IN_CACHE and DELETED carry the key as FROM_URI and the local
     * path as TO_PATH.
     */
    final void broadcastDownloaded(String key, String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.bravenix.campursari.mp3.populer.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bravenix.campursari.mp3.populer.extra.FROM_URI", key);
        intent.putExtra("com.bravenix.campursari.mp3.populer.extra.TO_PATH", filename);

        broadcastManager.sendBroadcast(intent);
    }


    final void broadcastLoaded(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.bravenix.campursari.mp3.populer.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bravenix.campursari.mp3.populer.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(intent);
    }


    final void broadcastCancelled(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.bravenix.campursari.mp3.populer.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bravenix.campursari.mp3.populer.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(intent);
    }


    /**
     * Generic error without a message; FILE is sent as an empty string rather than left out.
     */
    final void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction("com.bravenix.campursari.mp3.populer.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bravenix.campursari.mp3.populer.extra.FILE", "");

        broadcastManager.sendBroadcast(intent);
    }


    /**
     * Error with a message; FILE carries whatever key or file name the caller passes.
     */
    final void broadcastErrorMessage(String filename, String message)
    {
        Intent intent = new Intent();
        intent.setAction("com.bravenix.campursari.mp3.populer.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bravenix.campursari.mp3.populer.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.bravenix.campursari.mp3.populer.extra.FILE", filename);

        broadcastManager.sendBroadcast(intent);
    }


    private void broadcastAlreadyInCache(String key, String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.bravenix.campursari.mp3.populer.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bravenix.campursari.mp3.populer.extra.FROM_URI", key);
        intent.putExtra("com.bravenix.campursari.mp3.populer.extra.TO_PATH", filename);

        broadcastManager.sendBroadcast(intent);
    }


    final void broadcastDeleted(String key, String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.bravenix.campursari.mp3.populer.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bravenix.campursari.mp3.populer.extra.FROM_URI", key);
        intent.putExtra("com.bravenix.campursari.mp3.populer.extra.TO_PATH", filename);

        broadcastManager.sendBroadcast(intent);
    }


    /**
     * Acts only on results whose filename equals pendingSaveFile; results for older or unknown
     * saves are dropped. Each matching result clears pendingSaveFile and starts loading the queued
     * file if there is one, so a queued load waits behind the save. Only SAVED updates
     * lastSaveTime.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("com.bravenix.campursari.mp3.populer.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                final String filename = intent.getStringExtra("com.bravenix.campursari.mp3.populer.extra.FILENAME");

                // Only broadcast if we're expecting this save
                if (filename != null && filename.equals(pendingSaveFile))
                {
                    // The time of confirmation, not of the request; hasChangedSinceSave compares
                    // later changes against this value.
                    lastSaveTime = System.currentTimeMillis();

                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.bravenix.campursari.mp3.populer.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.bravenix.campursari.mp3.populer.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(savedIntent);

                    pendingSaveFile = "";

                    // The load is started before queuedFile is cleared; startLoading clears it as
                    // well when the names match.
                    if (queuedFile != null && queuedFile.length() > 0)
                    {
                        startLoading(queuedFile);
                        queuedFile = "";
                    }
                }
            }
            else if ("com.bravenix.campursari.mp3.populer.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                final String filename = intent.getStringExtra("com.bravenix.campursari.mp3.populer.extra.FILENAME");

                if (filename != null && filename.equals(pendingSaveFile))
                {
                    // A cancelled save is reported under the saved file's name; lastSaveTime is
                    // not touched, so the unsaved changes still count.
                    broadcastCancelled(filename);

                    pendingSaveFile = "";

                    if (queuedFile != null && queuedFile.length() > 0)
                    {
                        startLoading(queuedFile);
                        queuedFile = "";
                    }
                }
            }
            else if ("com.bravenix.campursari.mp3.populer.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                final String filename = intent.getStringExtra("com.bravenix.campursari.mp3.populer.extra.FILENAME");

                if (filename != null && filename.equals(pendingSaveFile))
                {
                    // A failed save sends the generic error without a message and leaves
                    // lastSaveTime as it was, so a later saveIfChanged tries again.
                    broadcastError();

                    pendingSaveFile = "";

                    if (queuedFile != null && queuedFile.length() > 0)
                    {
                        startLoading(queuedFile);
                        queuedFile = "";
                    }
                }
            }
        }
    }


    /**
     * A null key and a missing set both count as not pending.
     */
    final boolean isPending(String key)
    {
        return (pendingDownloads != null && key != null && pendingDownloads.contains(key));
    }


    /**
     * Adding a key that is already present changes nothing, so repeated DOWNLOADING broadcasts for
     * one key keep a single entry.
     */
    private void addPendingDownload(String key)
    {
        if (pendingDownloads == null)
        {
            pendingDownloads = new ArraySet<>();
        }

        pendingDownloads.add(key);
    }


    /**
     * Returns true when the key is already pending, when a new request was sent, or when the
     * stored file already exists and READY plus ALREADY_IN_CACHE were reported. Returns false for
     * a null or empty key, for a missing cache, and when a download is needed but no network is
     * available, in which case nothing is changed.
     */
    public final boolean startDownload(String key, boolean overwrite, boolean autoPlay, PendingIntent autoplayIntent)
    {
        boolean downloading = false;

        if (isPending(key))
        {
            downloading = true;
        }
        else
        {
            if (currentCache != null && key != null && key.length() > 0)
            {
                // A download is needed when overwrite is set, when the key is not stored, or when
                // its recorded file is gone; for example, a stored key whose file was removed is
                // downloaded again.
                if (overwrite || !currentCache.isStored(key) || !new File(currentCache.getPath(key)).exists())
                {
                    if (NetworkState.isAvailable())
                    {
                        // Marked QUEUED before the request is sent, so clients see the item
                        // waiting before the downloader reports DOWNLOADING.
                        currentCache.setStatus(key, CacheItem.CacheState.QUEUED);

                        String localPath = "";

                        // The cache directory is created first so that the path made below has a
                        // parent folder to be written into.
                        File cacheFolder = new File(currentCache.getDirectory());
                        cacheFolder.mkdirs();

                        localPath = currentCache.createPath(key);

                        // Record the local path in the cache map right away with a queued status,
                        // before the download request is sent.
                        // The file won't actually exist there until the download is complete.
                        currentCache.recordPath(key, localPath);

                        Intent downloadIntent = new Intent(this, FileDownloader.class);

                        downloadIntent.putExtra("com.bravenix.campursari.mp3.populer.extra.FROM_URI", key);
                        // The path is read back from the cache after recordPath, so the downloader
                        // is sent exactly the path the cache has recorded.
                        downloadIntent.putExtra("com.bravenix.campursari.mp3.populer.extra.TO_PATH", currentCache.getPath(key));
                        downloadIntent.putExtra("com.bravenix.campursari.mp3.populer.extra.ACCEPT_HEADER", "audio/*");
                        downloadIntent.putExtra("com.bravenix.campursari.mp3.populer.extra.AUTOPLAY", autoPlay);
                        // The cache filename travels with the request and comes back on the
                        // downloader's broadcasts, where FileDownloaderReceiver compares it with
                        // currentFile to tell whether a result belongs to the current cache.
                        downloadIntent.putExtra("com.bravenix.campursari.mp3.populer.extra.AUDIO_CACHE_FILENAME", currentFile);
                        downloadIntent.putExtra("com.bravenix.campursari.mp3.populer.extra.TIMESTAMP", System.currentTimeMillis());

                        if (autoplayIntent != null)
                        {
                            downloadIntent.putExtra("com.bravenix.campursari.mp3.populer.extra.AUTOPLAY_INTENT", autoplayIntent);
                        }

                        downloadIntent.putExtra("com.bravenix.campursari.mp3.populer.extra.OVERWRITE", false);
                        // The request asks for audio in its Accept header and lists text/html as
                        // unacceptable.
                        ArrayList<String> unacceptableTypes = new ArrayList<>();
                        unacceptableTypes.add("text/html");
                        downloadIntent.putStringArrayListExtra("com.bravenix.campursari.mp3.populer.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);

                        // Each request that is sent posts the notification and counts one active
                        // download.
                        showDownloadNotification(getNotificationBuilder().setContentText("").build());

                        // The request is sent before the key is recorded as pending; a DOWNLOADING
                        // broadcast for the key adds it again, which the set ignores.
                        startService(downloadIntent);
                        addPendingDownload(key);
                        downloading = true;
                    }
                }
                else if (!overwrite)
                {
                    // This branch runs only when the file was just found to exist, so the item is
                    // reported ready without a network request.
                    String existingFile = currentCache.getPath(key);

                    File file = new File(existingFile);
                    if (file.exists())
                    {
                        downloading = true;

                        currentCache.setStatus(key, CacheItem.CacheState.READY);

                        broadcastAlreadyInCache(key, existingFile);
                    }
                }
            }
        }

        return downloading;
    }


    /**
     * Handles loader results in two modes. Normal loads act only when the file is still the
     * current one, and then clear pendingLoadFile; merge-and-delete loads, started by
     * startMergeAndDelete, fold another file's map into the current cache and delete that file
     * without touching pendingLoadFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("com.bravenix.campursari.mp3.populer.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                final String filename = intent.getStringExtra("com.bravenix.campursari.mp3.populer.extra.FILENAME");

                if (filename != null && filename.length() > 0)
                {
                    final boolean mergeAndDelete = intent.getBooleanExtra("com.bravenix.campursari.mp3.populer.extra.MERGE_AND_DELETE", false);

                    if (mergeAndDelete)
                    {
                        boolean allowLoadeEvent = false;

                        if (filename.length() > 0)
                        {
                            // Don't delete the current cache file
                            if (!filename.equals(currentFile))
                            {
                                // The loaded map is looked up by its filename; when none is
                                // registered, nothing is merged, the file is kept, no mark is
                                // written and no LOADED is sent.
                                AudioCacheMap cache = getCache(filename);

                                if (cache != null)
                                {
                                    // Take a reference to this cache file, so that when the merge is finished,
                                    // the merged cache is saved with the currentFile filename
                                    if (cache != null)
                                    {
                                        cache.deleteListener = deleteListener;
                                        cache.statusListener = cacheStatusListener;

                                        // The merge goes from the current map into the loaded one,
                                        // and the loaded map then takes the place of currentCache.
                                        if (cache != currentCache && currentCache != null)
                                        {
                                            cache.mergeFrom(currentCache);
                                        }

                                        currentCache = cache;

                                        // Registering under currentFile makes this combined map
                                        // the one found for the current file name from now on.
                                        registerCache(currentFile, currentCache);
                                    }

                                    allowLoadeEvent = true;

                                    // Now delete the file
                                    File file = getFileStreamPath(filename);
                                    // getFileStreamPath resolves the name inside the app's private
                                    // files directory, so cache filenames are plain names, not
                                    // paths.
                                    final String path = file.getAbsolutePath();

                                    if (file.exists())
                                    {
                                        // The delete result is ignored; the file is marked not
                                        // found either way, so startMergeAndDelete does not merge
                                        // it again.
                                        new DeleteTask(new DeleteTask.DeleteTaskListener()
                                        {
                                            @Override
                                            public void onDeleted(boolean success)
                                            {
                                            }
                                        }).execute(path);
                                    }

                                    markNotFound(AudioCacheService.this, filename);

                                    // Remove this cache object from the extra caches map, so it will be GCed
                                    if (filename.length() > 0 && caches != null)
                                    {
                                        caches.remove(filename);
                                    }
                                }
                            }
                        }

                        // If we have a cache instance that's potentially different to the currentCache, then
                        // we merged and deleted it.
                        // Send out an update to say so.
                        if (allowLoadeEvent)
                        {
                            // Stamping a change makes the next saveIfChanged write the merged
                            // result to the current file.
                            lastChangeTime = System.currentTimeMillis();

                            broadcastLoaded(filename);
                        }
                    }
                    else
                    {
                        // A normal LOADED result for a file that is no longer current changes
                        // nothing here.
                        if (filename.equals(currentFile))
                        {
                            // With loadExisting, items held before the load are merged into the
                            // loaded map when the loader registered a different map under this
                            // name; when it is the same map, it is simply kept.
                            selectCache(filename, true);

                            if (filename.equals(queuedFile))
                            {
                                queuedFile = "";
                            }

                            // Stamped so the loaded state counts as changed and is saved by the
                            // next saveIfChanged.
                            lastChangeTime = System.currentTimeMillis();

                            broadcastLoaded(filename);

                            pendingLoadFile = "";
                        }
                    }
                }
            }
            else if ("com.bravenix.campursari.mp3.populer.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                final String filename = intent.getStringExtra("com.bravenix.campursari.mp3.populer.extra.FILENAME");

                // Only the pending load's cancellation is reported; a stale one is dropped.
                if (filename != null && filename.equals(pendingLoadFile))
                {
                    broadcastCancelled(filename);

                    pendingLoadFile = "";
                }
            }
            else if ("com.bravenix.campursari.mp3.populer.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                final String filename = intent.getStringExtra("com.bravenix.campursari.mp3.populer.extra.FILENAME");
                final boolean mergeAndDelete = intent.getBooleanExtra("com.bravenix.campursari.mp3.populer.extra.MERGE_AND_DELETE", false);

                // A missing merge source is marked so startMergeAndDelete skips it next time; a
                // missing normal load is reported as an error only when it is the pending one.
                if (mergeAndDelete)
                {
                    markNotFound(AudioCacheService.this, filename);
                }
                else
                {
                    if (filename != null && filename.equals(pendingLoadFile))
                    {
                        broadcastError();

                        pendingLoadFile = "";
                    }
                }
            }
            else if ("com.bravenix.campursari.mp3.populer.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                final String filename = intent.getStringExtra("com.bravenix.campursari.mp3.populer.extra.FILENAME");
                final boolean mergeAndDelete = intent.getBooleanExtra("com.bravenix.campursari.mp3.populer.extra.MERGE_AND_DELETE", false);

                // Errors during merge-and-delete send nothing and write no mark, so the same merge
                // can be requested again later.
                if (!mergeAndDelete)
                {
                    if (filename != null && filename.equals(pendingLoadFile))
                    {
                        broadcastError();

                        pendingLoadFile = "";
                    }
                }
            }
        }
    }


    /**
     * Each downloader broadcast is accepted when its cache filename equals currentFile or when
     * currentCache already holds the key. Finished, cancelled and failed downloads update the
     * item's state, drop the key from pendingDownloads and take one from activeDownloads; when the
     * count reaches zero the cache is saved if it changed and the foreground notification is
     * removed.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String intentAction = intent.getAction();

            final String intentFilename = intent.getStringExtra("com.bravenix.campursari.mp3.populer.extra.AUDIO_CACHE_FILENAME");
            // Example: a download requested while a.dat was current and finishing after a switch
            // to b.dat is not for the current cache; it is still applied here when b.dat's map
            // holds the key, and it is also passed to the updater to record it in a.dat.
            final boolean intentForCurrentCache = (intentFilename != null && intentFilename.equals(currentFile));

            if ("com.bravenix.campursari.mp3.populer.FileDownloader.broadcast.DOWNLOADING".equals(intentAction))
            {
                final String filename = intent.getStringExtra("com.bravenix.campursari.mp3.populer.extra.FROM_URI");

                if (filename != null && filename.length() > 0)
                {
                    if (intentForCurrentCache || currentCache.containsKey(filename))
                    {
                        String localPath = intent.getStringExtra("com.bravenix.campursari.mp3.populer.extra.TO_PATH");

                        currentCache.setStatus(filename, CacheItem.CacheState.DOWNLOADING);

                        // Re-adding the key keeps it pending until a DOWNLOADED, CANCELLED or
                        // ERROR broadcast removes it.
                        addPendingDownload(filename);

                        Intent updateIntent = new Intent();
                        updateIntent.setAction("com.bravenix.campursari.mp3.populer.AudioCache.broadcast.DOWNLOADING");
                        updateIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        updateIntent.putExtra("com.bravenix.campursari.mp3.populer.extra.FROM_URI", filename);
                        updateIntent.putExtra("com.bravenix.campursari.mp3.populer.extra.TO_PATH", localPath);

                        broadcastManager.sendBroadcast(updateIntent);
                    }
                }
            }

            if ("com.bravenix.campursari.mp3.populer.FileDownloader.broadcast.DOWNLOADED".equals(intentAction))
            {
                final String filename = intent.getStringExtra("com.bravenix.campursari.mp3.populer.extra.FROM_URI");

                if (filename != null && filename.length() > 0)
                {
                    if (intentForCurrentCache || currentCache.containsKey(filename))
                    {
                        String localPath = intent.getStringExtra("com.bravenix.campursari.mp3.populer.extra.TO_PATH");

                        // The flag is set on a finished download and cleared again by deleteItem,
                        // together with the status change.
                        currentCache.setFlag(filename, true);
                        currentCache.setStatus(filename, CacheItem.CacheState.DOWNLOADED);

                        boolean autoPlay = intent.getBooleanExtra("com.bravenix.campursari.mp3.populer.extra.AUTOPLAY", false);

                        if (autoPlay)
                        {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.bravenix.campursari.mp3.populer.extra.AUTOPLAY_INTENT");

                            if (autoplayIntent != null)
                            {
                                // A cancelled PendingIntent is ignored, so only the autoplay is
                                // skipped and the rest of the handling goes on.
                                try
                                {
                                    autoplayIntent.send();
                                }
                                catch (PendingIntent.CanceledException e)
                                {
                                }
                            }
                        }

                        // Computed before the key is removed below, since isPending would be false
                        // afterwards.
                        boolean reduceActiveDownloads = (intentForCurrentCache || isPending(filename));

                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(filename);
                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(filename, localPath);

                        if (reduceActiveDownloads)
                        {
                            activeDownloads--;
                            // Clamped so extra results cannot push the counter below zero; only
                            // reaching zero saves and leaves the foreground state.
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // If the downloaded file is not for the currentCache, save it to its own cache file
                    if (!intentForCurrentCache)
                    {
                        // The path is read again here because this branch also runs when the
                        // current cache does not hold the key.
                        String localPath = intent.getStringExtra("com.bravenix.campursari.mp3.populer.extra.TO_PATH");

                        if (intentFilename != null && !intentFilename.isEmpty()
                                && filename != null && !filename.isEmpty()
                                && localPath != null && !localPath.isEmpty())
                        {
                            // The updater receives all of the downloader's extras plus the cache
                            // name, key and path, and its broadcasts are handled by
                            // AudioCacheUpdaterReceiver.
                            Intent updateIntent = new Intent("com.bravenix.campursari.mp3.populer.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);

                            if (intent != null)
                            {
                                updateIntent.putExtras(intent.getExtras());
                            }

                            updateIntent.putExtra("com.bravenix.campursari.mp3.populer.extra.AUDIO_CACHE_FILENAME", intentFilename);
                            updateIntent.putExtra("com.bravenix.campursari.mp3.populer.extra.KEY", filename);
                            updateIntent.putExtra("com.bravenix.campursari.mp3.populer.extra.PATH", localPath);

                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            }
            else if ("com.bravenix.campursari.mp3.populer.FileDownloader.broadcast.PROGRESS".equals(intentAction))
            {
                final String filename = intent.getStringExtra("com.bravenix.campursari.mp3.populer.extra.FROM_URI");

                if (filename != null && filename.length() > 0)
                {
                    if (intentForCurrentCache || currentCache.containsKey(filename))
                    {
                        // Missing byte counts default to 0, and the notification's progress bar
                        // takes the counts as ints.
                        long progress = intent.getLongExtra("com.bravenix.campursari.mp3.populer.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.bravenix.campursari.mp3.populer.extra.TOTAL_BYTES", 0);
                        String localPath = intent.getStringExtra("com.bravenix.campursari.mp3.populer.extra.TO_PATH");
                        String displayName = "";

                        if (localPath != null)
                        {
                            // Example: /data/cache/track.mp3 is shown as track.mp3; a path with
                            // only backslashes is split at the last backslash; a bare name with
                            // neither separator is shown whole.
                            int separator = localPath.lastIndexOf('/');

                            if (separator < 0)
                            {
                                separator = localPath.lastIndexOf('\\');
                            }

                            if (separator >= 0)
                            {
                                displayName = localPath.substring(separator + 1);
                            }
                            else
                            {
                                displayName = localPath;
                            }
                        }

                        // Posted under the same id used by startForeground, so progress replaces
                        // the foreground notification instead of adding another.
                        Notification currentNotification = getNotificationBuilder()
                                .setContentText(displayName)
                                .setProgress((int) total, (int) progress, false)
                                .build();

                        notificationManager.notify(R.id.audio_download_notification, currentNotification);
                    }
                }
            }
            else if ("com.bravenix.campursari.mp3.populer.FileDownloader.broadcast.CANCELLED".equals(intentAction))
            {
                final String filename = intent.getStringExtra("com.bravenix.campursari.mp3.populer.extra.FROM_URI");

                if (filename != null && filename.length() > 0)
                {
                    if (intentForCurrentCache || currentCache.containsKey(filename))
                    {
                        // The state is set to CANCELLED even when the key is not pending; only a
                        // pending key, or one for the current cache, releases a download slot.
                        currentCache.setStatus(filename, CacheItem.CacheState.CANCELLED);

                        boolean reduceActiveDownloads = (intentForCurrentCache || isPending(filename));

                        if (reduceActiveDownloads)
                        {
                            if (pendingDownloads != null)
                            {
                                pendingDownloads.remove(filename);
                                if (pendingDownloads.isEmpty())
                                {
                                    pendingDownloads = null;
                                }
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
            else if ("com.bravenix.campursari.mp3.populer.FileDownloader.broadcast.ERROR".equals(intentAction))
            {
                final String filename = intent.getStringExtra("com.bravenix.campursari.mp3.populer.extra.FROM_URI");

                if (filename != null && filename.length() > 0)
                {
                    if (intentForCurrentCache || currentCache.containsKey(filename))
                    {
                        currentCache.setStatus(filename, CacheItem.CacheState.ERROR);

                        String error = intent.getStringExtra("com.bravenix.campursari.mp3.populer.extra.ERROR_MESSAGE");

                        // A message from the downloader is passed on with the key; without one,
                        // the generic error without a message is sent.
                        if (error != null && error.length() > 0)
                        {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.bravenix.campursari.mp3.populer.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.bravenix.campursari.mp3.populer.extra.ERROR_MESSAGE", error);
                            errorIntent.putExtra("com.bravenix.campursari.mp3.populer.extra.FILE", filename);
                            broadcastManager.sendBroadcast(errorIntent);
                        }
                        else
                        {
                            broadcastError();
                        }

                        // Same release rule as for finished and cancelled downloads: the current
                        // cache's downloads and pending keys each take one off the counter.
                        boolean reduceActiveDownloads = (intentForCurrentCache || isPending(filename));

                        if (reduceActiveDownloads)
                        {
                            if (pendingDownloads != null)
                            {
                                pendingDownloads.remove(filename);
                                if (pendingDownloads.isEmpty())
                                {
                                    pendingDownloads = null;
                                }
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


    /**
     * Handles results for downloads recorded into a cache file other than the current one. Results
     * are matched by key only: a pending key releases one download slot on any outcome, and SAVED
     * also broadcasts DOWNLOADED whether or not the key was pending and fires the autoplay intent
     * when the result asks for it.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("com.bravenix.campursari.mp3.populer.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                final String key = intent.getStringExtra("com.bravenix.campursari.mp3.populer.extra.KEY");

                if (key != null && key.length() > 0)
                {
                    final String path = intent.getStringExtra("com.bravenix.campursari.mp3.populer.extra.PATH");

                    if (intent.getBooleanExtra("com.bravenix.campursari.mp3.populer.extra.AUTOPLAY", false))
                    {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.bravenix.campursari.mp3.populer.extra.AUTOPLAY_INTENT");

                        if (autoplayIntent != null)
                        {
                            try
                            {
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException e)
                            {
                            }
                        }
                    }

                    // Only a pending key releases a download slot; the result for a key that is
                    // not pending is still reported as downloaded below.
                    if (isPending(key))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }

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
            else if ("com.bravenix.campursari.mp3.populer.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                final String key = intent.getStringExtra("com.bravenix.campursari.mp3.populer.extra.KEY");

                // Cancelled updates for keys that are not pending are ignored, so the counter is
                // only reduced for downloads this instance counted.
                if (key != null && key.length() > 0 && isPending(key))
                {
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                        {
                            pendingDownloads = null;
                        }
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
            else if ("com.bravenix.campursari.mp3.populer.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                final String key = intent.getStringExtra("com.bravenix.campursari.mp3.populer.extra.KEY");

                // Failed updates follow the same rule as cancelled ones; no error broadcast is
                // sent for them here.
                if (key != null && key.length() > 0 && isPending(key))
                {
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                        {
                            pendingDownloads = null;
                        }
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
