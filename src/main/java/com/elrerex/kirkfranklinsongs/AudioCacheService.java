/*
 * Keeps the current audio cache map in memory and drives the helper services that load, save and
 * update cache files and download audio into the cache, turning their local broadcasts into
 * AudioCache broadcasts for the rest of the app. Requests arrive as start-command actions or as
 * calls through the binder. A download sets the item's state, starts FileDownloader and puts the
 * service in the foreground, and the downloader's replies come back to FileDownloaderReceiver,
 * which updates the map, the pending set and the active-download count. Saving and loading pass
 * maps to AudioCacheSaver and AudioCacheLoader by file name through the static cacheMaps registry,
 * and a second request for the name already in flight is dropped. Each status change stamps
 * lastChangeTime, and a save starts when that is newer than the last saved start time, as when the
 * last active download ends or the service is destroyed.
 */
package com.elrerex.kirkfranklinsongs;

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
 * Holds one current AudioCacheMap at a time, bound to currentFilename. Everything else reads and
 * writes that map through the small delegating getters and setters, each of which quietly does
 * nothing once onDestroy has set the map to null.
 */
public class AudioCacheService extends Service implements AudioCacheListener {
    /**
     * Name of the cache file whose map is cacheMap, or empty before setCurrentFilename runs.
     * SAVE_CACHE and LOAD_CACHE fall back to it, and download and cancel intents carry it so that
     * replies can be matched to the current map.
     */
    private String currentFilename = "";
    /**
     * A load to start after the running save ends. Each of the saver receiver's three outcomes
     * starts it and clears it, and startLoader also clears it when it starts that same name
     * directly.
     */
    private String pendingLoadFilename = "";

    /**
     * The four receivers are created and registered in onCreate and unregistered and nulled in
     * onDestroy; the null checks in onCreate keep a receiver from being registered twice.
     */
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    // Time of the last change to the cache map; a save is needed while it is newer than lastSaveTime.
    private long lastChangeTime;
    /**
     * Start time of the last save that reported SAVED, taken from the TIMESTAMP the saver echoes
     * back, not from the time the reply arrived.
     */
    private long lastSaveTime;
    /**
     * Name of the save and of the load now in flight, empty when there is none. startSaver and
     * startLoader drop a request for the name already in flight, and the receivers accept only
     * replies that carry that name.
     */
    private String savingFilename, loadingFilename;

    /**
     * Created in onCreate. Every broadcast helper sends through it, so none of them may run before
     * onCreate.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Static registry of maps by cache file name, shared by all instances and reachable through
     * putCacheMap and getCacheMap. The saver intent carries only a file name, so the map to write
     * must be registered here first. A ConcurrentHashMap is created on first use.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * URIs with a download in flight. It is created by addPending and set back to null whenever it
     * becomes empty, so every reader checks for null first.
     */
    private Set<String> pendingDownloads;

    /**
     * The map of currentFilename. It is replaced by setCurrentFile and mergeLoadedCache and is
     * null after onDestroy.
     */
    private AudioCacheMap cacheMap;
    /**
     * Optional extra listener. When it is set, cacheStatusListener forwards each status change to
     * it after sending the STATUS_CHANGE broadcast.
     */
    private AudioCacheListener.Listener statusListener;
    private NotificationManager notificationManager;
    /**
     * Built once by getNotificationBuilder and reused for the foreground notification and every
     * progress update.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of downloads started by startDownload that have not yet ended. The service stays in
     * the foreground while it is above zero. Each finish, cancel or error reply lowers it by one,
     * and it is clamped at zero.
     */
    private int activeDownloads;

    /**
     * Builds the two callbacks before any map is created, because the first map here and every
     * later map are handed mapDeleteCallback and cacheStatusListener.
     */
    public AudioCacheService() {
        // Reports a map-driven file deletion as a DELETED broadcast on success, or as an ERROR
        // broadcast carrying the formatted unable_to_delete_file message with the path.
        mapDeleteCallback = new AudioCacheMap.DeleteCallback() {
            @Override
            public final void onDeleted(String key, String path, boolean success) {
                if (success) {
                    AudioCacheService.this.broadcastDeleted(key, path);
                    return;
                }
                AudioCacheService.this.broadcastErrorMessage(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
            }
        };
        // Uses the same 1024 that getDefaultCacheSize returns. onCreate attaches the listener
        // afterwards.
        cacheMap = new AudioCacheMap(1024, mapDeleteCallback);
        // Stamping lastChangeTime on each status change is what makes isSaveNeeded true, so any
        // state change later leads to a save through saveIfModified.
        cacheStatusListener = new AudioCacheListener.Listener() {
            @Override
            public final void onStatusChanged(String key, CacheItem.State state) {
                AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                AudioCacheService.this.broadcastStatus(key, state);
                if (AudioCacheService.this.statusListener != null) {
                    AudioCacheService.this.statusListener.onStatusChanged(key, state);
                }
            }
        };
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        AudioCacheMap.setDirectory(this);

        this.notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android 8 on; older versions use the builder's
        // settings alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // A low importance shows download progress without sound; the
            // channel id must match the one used by getNotificationBuilder.
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            this.notificationManager.createNotificationChannel(notificationChannel);
        }

        // The constructor already made a map, so this only replaces a map that is null or the
        // shared EMPTY instance.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(1024, this.mapDeleteCallback);
        }
        // Without this listener, state changes in the map would neither broadcast STATUS_CHANGE
        // nor mark the cache as changed.
        cacheMap.listener = cacheStatusListener;

        // Each receiver hears only the actions of one helper. CATEGORY_DEFAULT is added so that
        // intents carrying that category, as every broadcast in this class does, still match the
        // filter.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.elrerex.kirkfranklinsongs.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.elrerex.kirkfranklinsongs.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.elrerex.kirkfranklinsongs.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.elrerex.kirkfranklinsongs.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.elrerex.kirkfranklinsongs.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.downloaderReceiver, intentFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter intentFilter2 = new IntentFilter("com.elrerex.kirkfranklinsongs.AudioCacheSaver.broadcast.SAVED");
            intentFilter2.addAction("com.elrerex.kirkfranklinsongs.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter2.addAction("com.elrerex.kirkfranklinsongs.AudioCacheSaver.broadcast.ERROR");
            intentFilter2.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.saverReceiver, intentFilter2);
                // An empty name means no save is in flight, so the first save request is never
                // mistaken for a repeat.
                this.savingFilename = "";
            }
        }
        if (this.loaderReceiver == null) {
            IntentFilter intentFilter3 = new IntentFilter("com.elrerex.kirkfranklinsongs.AudioCacheLoader.broadcast.LOADED");
            intentFilter3.addAction("com.elrerex.kirkfranklinsongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter3.addAction("com.elrerex.kirkfranklinsongs.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter3.addAction("com.elrerex.kirkfranklinsongs.AudioCacheLoader.broadcast.ERROR");
            intentFilter3.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.loaderReceiver, intentFilter3);
                this.loadingFilename = "";
            }
        }

        if (this.updaterReceiver == null) {
            IntentFilter intentFilter4 = new IntentFilter("com.elrerex.kirkfranklinsongs.AudioCacheUpdater.broadcast.SAVED");
            intentFilter4.addAction("com.elrerex.kirkfranklinsongs.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter4.addAction("com.elrerex.kirkfranklinsongs.AudioCacheUpdater.broadcast.ERROR");
            intentFilter4.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.updaterReceiver, intentFilter4);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.elrerex.kirkfranklinsongs.AudioCache.action.START")) {
        } else if (action.equals("com.elrerex.kirkfranklinsongs.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.elrerex.kirkfranklinsongs.extra.FILENAME");
            // A missing or empty FILENAME falls back to currentFilename. If both are empty,
            // startSaver receives an empty or null name and does nothing.
            if ((filename == null || filename.length() == 0) && this.currentFilename != null && this.currentFilename.length() > 0) {
                filename = this.currentFilename;
            }
            // With ONLY_IF_CHANGED set, the save runs only when isSaveNeeded is true. Without it,
            // the save always runs, apart from the repeat check in startSaver.
            if (!intent.getBooleanExtra("com.elrerex.kirkfranklinsongs.extra.ONLY_IF_CHANGED", false) || isSaveNeeded()) {
                saveCache(filename);
            }
        } else if (action.equals("com.elrerex.kirkfranklinsongs.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.elrerex.kirkfranklinsongs.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && this.currentFilename != null && this.currentFilename.length() > 0) {
                filename = this.currentFilename;
            }
            startLoader(filename);
        } else if (action.equals("com.elrerex.kirkfranklinsongs.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.elrerex.kirkfranklinsongs.AudioCache.action.DOWNLOAD")) {
            // The AUTOPLAY_INTENT extra may be absent, in which case null reaches startDownload,
            // which then omits it from the downloader intent.
            startDownload(intent.getStringExtra("com.elrerex.kirkfranklinsongs.extra.FROM_URI"), intent.getBooleanExtra("com.elrerex.kirkfranklinsongs.extra.OVERWRITE", false), intent.getBooleanExtra("com.elrerex.kirkfranklinsongs.extra.AUTOPLAY", false), intent.getParcelableExtra("com.elrerex.kirkfranklinsongs.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.elrerex.kirkfranklinsongs.AudioCache.action.DELETE")) {
            // Deletion goes through the current map only; a URI that the map does not hold as
            // cached is left alone.
            deleteFromCache(intent.getStringExtra("com.elrerex.kirkfranklinsongs.extra.FROM_URI"));
        }
        return Service.START_NOT_STICKY;
    }

    /**
     * Every call counts one download but posts under the same notification id, so several
     * downloads share a single foreground notification.
     */
    private void startDownloadForeground(Notification notification) {
        this.activeDownloads++;
        this.startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Saves the current map to currentFilename only if a status change came after the start of the
     * last completed save. It is called when the active count reaches zero and from onDestroy.
     */
    private void saveIfModified() {
        if (isSaveNeeded()) {
            startSaver(this.currentFilename, this.cacheMap);
        }
    }

    private void saveCache(String filename) {
        startSaver(filename, this.cacheMap);
    }

    /**
     * Does nothing for an empty or null name or a null map, or when this same name is already
     * being saved. A different name starts at once and replaces savingFilename, so replies for the
     * earlier name stop matching. On Android 8 and later, the started saver must call
     * startForeground promptly.
     */
    private void startSaver(String filename, AudioCacheMap audioCacheMap) {
        if (!(filename == null || filename.length() <= 0 || audioCacheMap == null)) {
            if (!filename.equals(this.savingFilename)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                // Registers the map before starting the saver, because the saver finds the map
                // only through this registry.
                AudioCacheService.putCacheMap(filename, audioCacheMap);
                intent.putExtra("com.elrerex.kirkfranklinsongs.extra.FILENAME", filename);
                // The saver echoes the start time, so a change made while it writes stays newer
                // than the save.
                intent.putExtra("com.elrerex.kirkfranklinsongs.extra.TIMESTAMP", System.currentTimeMillis());
                this.savingFilename = filename;
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Ignores empty names and a repeat of the load in flight. loadingFilename is cleared by the
     * loader receiver on CANCELLED, FILE_NOT_FOUND and ERROR for that name, and on LOADED when the
     * name is still current.
     */
    final void startLoader(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(this.loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.elrerex.kirkfranklinsongs.extra.FILENAME", filename);
            this.loadingFilename = filename;
            startService(intent);
            if (filename.equals(this.pendingLoadFilename)) {
                this.pendingLoadFilename = "";
            }
        }
    }

    /**
     * A null map removes the entry for the name, and an empty or null name is ignored. For
     * example, putCacheMap("a.dat", null) deletes the entry for "a.dat".
     */
    public static void putCacheMap(String filename, AudioCacheMap audioCacheMap) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (audioCacheMap != null) {
                    cacheMaps.put(filename, audioCacheMap);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for an empty name, before any map has been registered, or when no map is
     * registered under that name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(filename);
        }
        return null;
    }

    /**
     * Asks the loader to load another cache file with MERGE_AND_DELETE set, so that its reply goes
     * to mergeLoadedCache. The current file and files already flagged as not found are skipped,
     * and filename must not be null.
     */
    public final void mergeAndDelete(String filename) {
        if (filename.length() > 0 && !isMarkedNotFound(this, filename) && !filename.equals(this.currentFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.elrerex.kirkfranklinsongs.extra.FILENAME", filename);
            intent.putExtra("com.elrerex.kirkfranklinsongs.extra.MERGE_AND_DELETE", true);
            startService(intent);
        }
    }

    /**
     * Registers the current map under its name before saving it, so the saver can find it even if
     * the map was never registered. This is used when switching away from a named file.
     */
    private void flushCurrent() {
        putCacheMap(this.currentFilename, this.cacheMap);
        saveCache(this.currentFilename);
    }

    /**
     * If no map is registered under the name, a fresh empty map is created, registered and filled
     * by a load; the merge flag has no effect on that path. Otherwise the registered map is
     * adopted, its callbacks are pointed at this service, and with merge set the previous current
     * map is merged into it first. For example, items set while no file was named are kept once
     * the first file's map is adopted.
     */
    private void setCurrentFile(String filename, boolean merge) {
        AudioCacheMap cacheMap = getCacheMap(filename);
        if (cacheMap == null) {
            this.cacheMap = new AudioCacheMap(1024, this.mapDeleteCallback);
            this.cacheMap.listener = this.cacheStatusListener;
            putCacheMap(filename, this.cacheMap);
            startLoader(filename);
        } else {
            cacheMap.deleteCallback = this.mapDeleteCallback;
            cacheMap.listener = this.cacheStatusListener;
            if (merge) {
                if (!(this.cacheMap == null || cacheMap == this.cacheMap)) {
                    cacheMap.mergeFrom(this.cacheMap);
                }
            }
            this.cacheMap = cacheMap;
        }
        this.currentFilename = filename;
    }

    /**
     * A repeat of the current name does nothing. Switching from no name merges the unnamed map's
     * items into the new file's map. Switching from a named file first flushes and saves that
     * file, then switches without merging. With no map at all, the switch happens without
     * flushing. The filename must not be null.
     */
    public final void setCurrentFilename(String filename) {
        if (filename.length() > 0) {
            if (this.cacheMap != null) {
                if (filename.equals(this.currentFilename)) {
                    return;
                }
                String previousFilename = this.currentFilename;
                if (previousFilename == null || previousFilename.length() <= 0) {
                    setCurrentFile(filename, true);
                    return;
                }
                flushCurrent();
            }
            setCurrentFile(filename, false);
        }
    }

    /**
     * Backs both the ONLY_IF_CHANGED check of SAVE_CACHE and saveIfModified.
     */
    private boolean isSaveNeeded() {
        // True while a status change has happened since the last completed save started;
        // lastSaveTime moves only on the saver's SAVED broadcast.
        return this.lastChangeTime > this.lastSaveTime;
    }

    /**
     * Uses a set, so adding the same URI twice keeps a single entry; a repeated add does not
     * change the active count either.
     */
    private void addPending(String key) {
        if (this.pendingDownloads == null) {
            this.pendingDownloads = new ArraySet<>();
        }
        this.pendingDownloads.add(key);
    }

    /**
     * False for a null key or while no download is pending.
     */
    final boolean isPending(String key) {
        return this.pendingDownloads != null && key != null && this.pendingDownloads.contains(key);
    }

    /**
     * Starts a download without overwrite or autoplay, returning the same result as startDownload.
     */
    public final boolean requestDownload(String uri) {
        return startDownload(uri, false, false, null);
    }

    /**
     * The channel id "audio_cache" matches the channel created in onCreate. The notification is
     * ongoing and alerts only once, so later progress updates on the same id make no sound.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder == null) {
            this.notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache").setContentTitle(getString(R.string.status_downloading)).setCategory(Notification.CATEGORY_SERVICE).setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }
        return this.notificationBuilder;
    }

    /**
     * Returns true when the URI is already pending, when it is cached and its file exists (the
     * state is set to READY and ALREADY_IN_CACHE is broadcast, with no download), or when a
     * download was started. It returns false for a null map, an empty URI, or storage that is not
     * writable. overwrite only decides whether the cached-file check is skipped.
     */
    public final boolean startDownload(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        NotificationCompat.Builder builder;
        if (isPending(uri)) {
            return true;
        }
        // Clears the file name shown by the previous download; updateProgressNotification sets it
        // again once progress arrives.
        builder = getNotificationBuilder().setContentText("");
        if (!(this.cacheMap == null || uri == null || uri.length() <= 0)) {
            if (!overwrite && this.cacheMap.isCached(uri)) {
                String filePath = this.cacheMap.getFilePath(uri);
                // A map entry marked cached whose file no longer exists falls through to a fresh
                // download instead of reporting a hit.
                if (new File(filePath).exists()) {
                    this.cacheMap.setState(uri, CacheItem.State.READY);
                    broadcastAlreadyInCache(uri, filePath);
                    return true;
                }
            }
            if (AudioCacheUtils.isStorageWritable()) {
                // QUEUED is set before the file name is generated; the downloader's DOWNLOADING
                // reply later moves the state on. mkdirs ignores whether the directory already
                // exists.
                this.cacheMap.setState(uri, CacheItem.State.QUEUED);
                new File(this.cacheMap.getDirectory()).mkdirs();
                String fileName = this.cacheMap.generateFileName(uri);
                this.cacheMap.setFileName(uri, fileName);
                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.elrerex.kirkfranklinsongs.extra.FROM_URI", uri);
                downloadIntent.putExtra("com.elrerex.kirkfranklinsongs.extra.TO_PATH", this.cacheMap.getFilePath(uri));
                downloadIntent.putExtra("com.elrerex.kirkfranklinsongs.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.elrerex.kirkfranklinsongs.extra.AUTOPLAY", autoplay);
                // The current file name travels with the request, so FileDownloaderReceiver can
                // tell whether a reply belongs to the current map or must be forwarded to another
                // cache file.
                downloadIntent.putExtra("com.elrerex.kirkfranklinsongs.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
                downloadIntent.putExtra("com.elrerex.kirkfranklinsongs.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    downloadIntent.putExtra("com.elrerex.kirkfranklinsongs.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // The downloader is always sent OVERWRITE false here, whatever the overwrite
                // argument was.
                downloadIntent.putExtra("com.elrerex.kirkfranklinsongs.extra.OVERWRITE", false);
                // Lists text/html as an unacceptable response type for the downloader.
                ArrayList<String> unacceptableTypes = new ArrayList<>();
                unacceptableTypes.add("text/html");
                downloadIntent.putStringArrayListExtra("com.elrerex.kirkfranklinsongs.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
                // The service enters the foreground and counts one active download only for a
                // request sent here; its finish, cancel or error broadcast lowers it again.
                startDownloadForeground(builder.build());
                startService(downloadIntent);
                // The URI is added after the service starts, so the pending set and the active
                // count both track this download until a finish, cancel or error reply arrives.
                addPending(uri);
                return true;
            }
        }
        return false;
    }

    /**
     * Only a QUEUED or DOWNLOADING item is cancelled. State and counters are not touched here; the
     * downloader's CANCELLED reply updates them in FileDownloaderReceiver.
     */
    public final void cancelDownload(String uri) {
        if (!(this.cacheMap == null || uri == null || uri.length() <= 0)) {
            CacheItem.State state = this.cacheMap.getState(uri);
            if (state == CacheItem.State.QUEUED || state == CacheItem.State.DOWNLOADING) {
                Intent intent = new Intent("com.elrerex.kirkfranklinsongs.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.elrerex.kirkfranklinsongs.extra.FROM_URI", uri);
                intent.putExtra("com.elrerex.kirkfranklinsongs.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.elrerex.kirkfranklinsongs.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
                startService(intent);
            }
        }
    }

    /**
     * Returns true whenever storage is writable and the map holds the URI as cached, even when the
     * path is empty or the later deletion fails; the outcome arrives as a DELETED or ERROR
     * broadcast. If the file is already missing, the item is marked uncached and READY at once,
     * with no broadcast.
     */
    public final boolean deleteFromCache(final String uri) {
        if (!(this.cacheMap == null || uri == null || uri.length() <= 0 || !AudioCacheUtils.isStorageWritable())) {
            if (this.cacheMap.isCached(uri)) {
                final String filePath = this.cacheMap.getFilePath(uri);
                if (filePath != null && filePath.length() > 0) {
                    if (new File(filePath).exists()) {
                        new FileDeleter(new FileDeleter.Callback() {
                            @Override
                            public final void onComplete(boolean success) {
                                if (success) {
                                    // The map is changed only after the file is actually deleted,
                                    // so a failed deletion leaves the item cached.
                                    AudioCacheService.this.cacheMap.setCached(uri, false);
                                    AudioCacheService.this.cacheMap.setState(uri, CacheItem.State.READY);
                                    AudioCacheService.this.broadcastDeleted(uri, filePath);
                                    return;
                                }
                                AudioCacheService.this.broadcastErrorMessage(uri, AudioCacheService.this.getString(R.string.unable_to_delete_file, filePath));
                            }
                        }).execute(filePath);
                    } else {
                        this.cacheMap.setCached(uri, false);
                        this.cacheMap.setState(uri, CacheItem.State.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Returns an empty string when there is no map, so callers get a path without a cache
     * directory.
     */
    public final String getCacheDirectory() {
        AudioCacheMap audioCacheMap = this.cacheMap;
        if (audioCacheMap != null) {
            return audioCacheMap.getDirectory();
        }
        return "";
    }

    public final String getCachePath(String fileName) {
        return new File(getCacheDirectory(), fileName).getPath();
    }

    /**
     * Returns CacheItem.empty() rather than null once the map is gone.
     */
    public final CacheItem getItem(String key) {
        AudioCacheMap audioCacheMap = this.cacheMap;
        return audioCacheMap != null ? audioCacheMap.getItem(key) : CacheItem.empty();
    }

    /**
     * Ready here means the map has an entry for the key, whatever its cached flag or state.
     */
    public final boolean isReady(String key) {
        AudioCacheMap audioCacheMap = this.cacheMap;
        return audioCacheMap != null ? audioCacheMap.contains(key) : false;
    }

    public final boolean isCached(String key) {
        AudioCacheMap audioCacheMap = this.cacheMap;
        return audioCacheMap != null ? audioCacheMap.isCached(key) : false;
    }

    /**
     * Only marks the item in the map; no file is fetched or removed here.
     */
    public final void setKeepCached(String key, boolean cached) {
        AudioCacheMap cacheMap = this.cacheMap;
        if (cacheMap != null) {
            cacheMap.setCached(key, cached);
        }
    }

    public final void setProgress(String key, int progress) {
        AudioCacheMap cacheMap = this.cacheMap;
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }

    /**
     * Goes through the map, so a state change reaches cacheStatusListener, which stamps the change
     * time and broadcasts it.
     */
    public final void setState(String key, CacheItem.State state) {
        AudioCacheMap cacheMap = this.cacheMap;
        if (cacheMap != null) {
            cacheMap.setState(key, state);
        }
    }

    public final void setProgressAndState(String key, int progress, CacheItem.State state) {
        AudioCacheMap cacheMap = this.cacheMap;
        if (cacheMap != null) {
            cacheMap.setProgressAndState(key, progress, state);
        }
    }

    /**
     * Returns an empty string when there is no map; partialPath does the same for the partial file
     * path.
     */
    public final String getFilePath(String key) {
        AudioCacheMap audioCacheMap = this.cacheMap;
        return audioCacheMap != null ? audioCacheMap.getFilePath(key) : "";
    }

    public final String partialPath(String key) {
        AudioCacheMap audioCacheMap = this.cacheMap;
        return audioCacheMap != null ? audioCacheMap.getPartialPath(key) : "";
    }

    @Override
    public void onDestroy() {
        if (this.downloaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFilename = "";
        }
        if (this.loaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFilename = "";
        }
        if (this.updaterReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }
        saveIfModified();
        AudioCacheMap audioCacheMap = this.cacheMap;
        if (audioCacheMap != null) {
            audioCacheMap.listener = null;
            this.cacheMap.deleteCallback = null;
        }
        this.cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Same capacity value that every map here is created with.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * All AudioCache broadcasts are sent through the local broadcast manager, so they stay within
     * this app's process, and each carries CATEGORY_DEFAULT to match filters that list it.
     */
    final void broadcastDownloaded(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.elrerex.kirkfranklinsongs.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elrerex.kirkfranklinsongs.extra.FROM_URI", uri);
        intent.putExtra("com.elrerex.kirkfranklinsongs.extra.TO_PATH", path);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.elrerex.kirkfranklinsongs.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elrerex.kirkfranklinsongs.extra.FROM_URI", uri);
        intent.putExtra("com.elrerex.kirkfranklinsongs.extra.TO_PATH", path);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The state is sent by its enum name and the key under the FILE extra, not under FROM_URI as
     * in the download broadcasts.
     */
    private void broadcastStatus(String key, CacheItem.State state) {
        Intent intent = new Intent();
        intent.setAction("com.elrerex.kirkfranklinsongs.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elrerex.kirkfranklinsongs.extra.STATUS", state.name());
        intent.putExtra("com.elrerex.kirkfranklinsongs.extra.FILE", key);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.elrerex.kirkfranklinsongs.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elrerex.kirkfranklinsongs.extra.FILENAME", filename);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.elrerex.kirkfranklinsongs.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elrerex.kirkfranklinsongs.extra.FILENAME", filename);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.elrerex.kirkfranklinsongs.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elrerex.kirkfranklinsongs.extra.FILENAME", filename);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.elrerex.kirkfranklinsongs.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elrerex.kirkfranklinsongs.extra.FROM_URI", uri);
        intent.putExtra("com.elrerex.kirkfranklinsongs.extra.TO_PATH", path);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends ERROR with an empty FILE and no message; broadcastErrorMessage is the variant used
     * when a file and a reason are known.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.elrerex.kirkfranklinsongs.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elrerex.kirkfranklinsongs.extra.FILE", "");
        this.localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String file, String message) {
        Intent intent = new Intent();
        intent.setAction("com.elrerex.kirkfranklinsongs.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elrerex.kirkfranklinsongs.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.elrerex.kirkfranklinsongs.extra.FILE", file);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The flag is kept in this app's private preferences, so it survives restarts; apply writes in
     * the background. Once it is set, mergeAndDelete does not ask for that file again.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            // The flag key is "notfound_" plus the file name, so "a.dat" is
            // stored as "notfound_a.dat".
            SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor edit = sharedPreferences.edit();
                if (edit != null) {
                    edit.putBoolean("notfound_" + filename, true);
                    edit.apply();
                }
            }
        }
    }

    /**
     * False for an empty or null name or when the flag was never written.
     */
    private static boolean isMarkedNotFound(Context context, String filename) {
        if (!(filename == null || filename.length() <= 0)) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                return sharedPreferences.getBoolean("notfound_" + filename, false);
            }
        }
        return false;
    }


    /**
     * This field has no initializer, so the value assigned in the constructor stands even though
     * the declaration comes after it; the same holds for cacheStatusListener.
     */
    private AudioCacheMap.DeleteCallback mapDeleteCallback;

    private AudioCacheListener.Listener cacheStatusListener;


    /**
     * Handles loader replies. Merge loads go to mergeLoadedCache. A normal LOADED is applied only
     * while that file is still current; LOADED for a file that has since stopped being current is
     * dropped. Replies for other names are ignored.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename;
            if ("com.elrerex.kirkfranklinsongs.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                filename = intent.getStringExtra("com.elrerex.kirkfranklinsongs.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra("com.elrerex.kirkfranklinsongs.extra.MERGE_AND_DELETE", false)) {
                        // The change time is stamped only when a merge happened, so the merged map
                        // is written by the next saveIfModified or ONLY_IF_CHANGED save.
                        if (AudioCacheService.this.mergeLoadedCache(filename)) {
                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(filename);
                        }
                    } else if (filename.equals(AudioCacheService.this.currentFilename)) {
                        // Adopts the map registered under that name and merges the map in use
                        // while it loaded, so that items set during the load are kept.
                        AudioCacheService.this.setCurrentFile(filename, true);
                        if (filename.equals(AudioCacheService.this.pendingLoadFilename)) {
                            AudioCacheService.this.pendingLoadFilename = "";
                        }
                        // Stamped after the merge, so the combined map counts as unsaved.
                        AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(filename);
                        AudioCacheService.this.loadingFilename = "";
                    }
                }
            } else if ("com.elrerex.kirkfranklinsongs.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra("com.elrerex.kirkfranklinsongs.extra.FILENAME");
                // Only the load in flight may be reported as cancelled; a stale reply for another
                // name does nothing.
                if (filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.loadingFilename = "";
                }
            } else if ("com.elrerex.kirkfranklinsongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                filename = intent.getStringExtra("com.elrerex.kirkfranklinsongs.extra.FILENAME");
                // A merge source that is not found is flagged, so mergeAndDelete skips it from
                // then on. A normal load that is not found is reported as a generic error.
                if (intent.getBooleanExtra("com.elrerex.kirkfranklinsongs.extra.MERGE_AND_DELETE", false)) {
                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFilename = "";
                }
            } else if ("com.elrerex.kirkfranklinsongs.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra("com.elrerex.kirkfranklinsongs.extra.FILENAME");
                // Errors from merge loads are ignored and leave loadingFilename as it was, since
                // mergeAndDelete never set it.
                if (!intent.getBooleanExtra("com.elrerex.kirkfranklinsongs.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
                        AudioCacheService.this.broadcastError();
                        AudioCacheService.this.loadingFilename = "";
                    }
                }
            }
        }
    }

    // Merges the loaded cache of another file into the current one and deletes that file.
    private boolean mergeLoadedCache(final String filename) {
        // Returns true only when a map is registered under a name other than the current one. For
        // example, with "main.dat" current and "old.dat" loaded, old.dat's map takes main's
        // entries, becomes the current map and is registered as "main.dat". Then the old.dat file
        // is deleted, flagged as not found and removed from the registry.
        boolean merged = false;
        if (filename != null) {
            if (filename.length() > 0) {
                if (!filename.equals(this.currentFilename)) {
                    AudioCacheMap cacheMap = getCacheMap(filename);
                    if (cacheMap != null) {
                        if (cacheMap != null) {
                            cacheMap.deleteCallback = this.mapDeleteCallback;
                            cacheMap.listener = this.cacheStatusListener;
                            if (!(cacheMap == this.cacheMap || this.cacheMap == null)) {
                                cacheMap.mergeFrom(this.cacheMap);
                            }
                            this.cacheMap = cacheMap;
                            AudioCacheService.putCacheMap(this.currentFilename, this.cacheMap);
                        }
                        // getFileStreamPath resolves the name inside the app's private files
                        // directory. The deletion result is ignored by the empty callback.
                        String absolutePath = getFileStreamPath(filename).getAbsolutePath();
                        if (new File(absolutePath).exists()) {
                            new FileDeleter(new FileDeleter.Callback() {
                                @Override
                                public final void onComplete(boolean success) {
                                }
                            }).execute(absolutePath);
                        }
                        // The file is flagged even when it was not on disk, so a later
                        // mergeAndDelete for that name is skipped.
                        markNotFound(this, filename);
                        if (!(filename == null || filename.length() <= 0 || cacheMaps == null)) {
                            cacheMaps.remove(filename);
                        }
                        merged = true;
                    }
                }
            }
        }
        return merged;
    }

    /**
     * Handles saver replies, accepting only those for savingFilename. Whichever way the save ends,
     * savingFilename is freed and any pending load is started afterwards.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename;
            if ("com.elrerex.kirkfranklinsongs.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                filename = intent.getStringExtra("com.elrerex.kirkfranklinsongs.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
                    // For example, a save started at time 1000 whose map changes at 1200 during
                    // writing sets lastSaveTime to 1000, so isSaveNeeded stays true. If the
                    // TIMESTAMP extra is missing, the current time is used instead.
                    AudioCacheService.this.lastSaveTime = intent.getLongExtra("com.elrerex.kirkfranklinsongs.extra.TIMESTAMP", System.currentTimeMillis());
                    AudioCacheService.this.broadcastSaved(filename);
                    AudioCacheService.this.savingFilename = "";
                    if (AudioCacheService.this.pendingLoadFilename != null && AudioCacheService.this.pendingLoadFilename.length() > 0) {
                        AudioCacheService.this.startLoader(AudioCacheService.this.pendingLoadFilename);
                        AudioCacheService.this.pendingLoadFilename = "";
                    }
                }
            } else if ("com.elrerex.kirkfranklinsongs.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra("com.elrerex.kirkfranklinsongs.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.savingFilename = "";
                    if (AudioCacheService.this.pendingLoadFilename != null && AudioCacheService.this.pendingLoadFilename.length() > 0) {
                        AudioCacheService.this.startLoader(AudioCacheService.this.pendingLoadFilename);
                        AudioCacheService.this.pendingLoadFilename = "";
                    }
                }
            } else if ("com.elrerex.kirkfranklinsongs.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra("com.elrerex.kirkfranklinsongs.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.savingFilename = "";
                    if (AudioCacheService.this.pendingLoadFilename != null && AudioCacheService.this.pendingLoadFilename.length() > 0) {
                        AudioCacheService.this.startLoader(AudioCacheService.this.pendingLoadFilename);
                        AudioCacheService.this.pendingLoadFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles replies from AudioCacheUpdater, which sendSingleCacheUpdate starts for downloads
     * that belong to another cache file. SAVED may fire the autoplay intent and always
     * rebroadcasts DOWNLOADED; CANCELLED and ERROR only settle the bookkeeping.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String key;
            if ("com.elrerex.kirkfranklinsongs.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                key = intent.getStringExtra("com.elrerex.kirkfranklinsongs.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.elrerex.kirkfranklinsongs.extra.PATH");
                    if (intent.getBooleanExtra("com.elrerex.kirkfranklinsongs.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.elrerex.kirkfranklinsongs.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                // The download belonged to another cache file, so
                                // FileDownloaderReceiver did not autoplay it; this is the only
                                // place where that autoplay happens.
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                                // The autoplay target is gone; nothing to start.
                            }
                        }
                    }
                    // A key that is still pending was not removed by the downloader receiver,
                    // which removes it whenever the current map holds the key; the count is
                    // lowered here instead, so each download lowers it once.
                    if (AudioCacheService.this.isPending(key)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(key);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(key, path);
                        AudioCacheService.this.activeDownloads = AudioCacheService.this.activeDownloads - 1;
                        // When the last download ends, a changed map is saved and the foreground
                        // state is dropped, and stopForeground(true) also removes the
                        // notification.
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfModified();
                            AudioCacheService.this.stopForeground(true);
                        }
                        return;
                    }
                    // A key that is not pending is rebroadcast without touching the count, because
                    // it was counted elsewhere or never counted.
                    AudioCacheService.this.broadcastDownloaded(key, path);
                }
            } else if ("com.elrerex.kirkfranklinsongs.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                key = intent.getStringExtra("com.elrerex.kirkfranklinsongs.extra.KEY");
                // Only a pending key adjusts the count, which keeps a cancel from lowering it
                // twice.
                if (key != null && key.length() > 0 && AudioCacheService.this.isPending(key)) {
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(key);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }
                    AudioCacheService.this.activeDownloads = AudioCacheService.this.activeDownloads - 1;
                    if (AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        AudioCacheService.this.saveIfModified();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            } else if ("com.elrerex.kirkfranklinsongs.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                key = intent.getStringExtra("com.elrerex.kirkfranklinsongs.extra.KEY");
                if (key != null && key.length() > 0 && AudioCacheService.this.isPending(key)) {
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(key);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }
                    AudioCacheService.this.activeDownloads = AudioCacheService.this.activeDownloads - 1;
                    if (AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        AudioCacheService.this.saveIfModified();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles downloader replies. A reply is accepted when it names the current cache file or its
     * URI is in the current map. DOWNLOADED for another cache file is also forwarded to the
     * updater. cacheMap must not be null here, which onDestroy ensures by unregistering this
     * receiver before clearing the map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFilename = intent.getStringExtra("com.elrerex.kirkfranklinsongs.extra.AUDIO_CACHE_FILENAME");
            // Whether the download belongs to the cache file currently in use.
            boolean isCurrent = cacheFilename != null && cacheFilename.equals(AudioCacheService.this.currentFilename);
            if ("com.elrerex.kirkfranklinsongs.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.elrerex.kirkfranklinsongs.extra.FROM_URI");
                // DOWNLOADING adds the URI to the pending set without raising activeDownloads, so
                // a download not started by startDownload may later lower the count; the clamp at
                // zero absorbs that.
                if (uri != null && uri.length() > 0 && (isCurrent || AudioCacheService.this.cacheMap.contains(uri))) {
                    String path = intent.getStringExtra("com.elrerex.kirkfranklinsongs.extra.TO_PATH");
                    AudioCacheService.this.cacheMap.setState(uri, CacheItem.State.DOWNLOADING);
                    AudioCacheService.this.addPending(uri);
                    AudioCacheService.this.broadcastDownloading(uri, path);
                }
            }
            if ("com.elrerex.kirkfranklinsongs.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("com.elrerex.kirkfranklinsongs.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrent || AudioCacheService.this.cacheMap.contains(uri)) {
                        String path = intent.getStringExtra("com.elrerex.kirkfranklinsongs.extra.TO_PATH");
                        // The cached flag is set before the state change, so listeners that react
                        // to DOWNLOADED already see the item as cached.
                        AudioCacheService.this.cacheMap.setCached(uri, true);
                        AudioCacheService.this.cacheMap.setState(uri, CacheItem.State.DOWNLOADED);
                        // A download of another cache file autoplays once, on the updater's SAVED.
                        if (isCurrent && intent.getBooleanExtra("com.elrerex.kirkfranklinsongs.extra.AUTOPLAY", false)) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.elrerex.kirkfranklinsongs.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                    // The autoplay target is gone; nothing to start.
                                }
                            }
                        }
                        // Computed before the removal below, since isPending would be false
                        // afterwards; this lets each counted download lower activeDownloads
                        // exactly once.
                        boolean wasTracked = isCurrent || AudioCacheService.this.isPending(uri);
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(uri);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(uri, path);
                        if (wasTracked) {
                            AudioCacheService.this.activeDownloads = AudioCacheService.this.activeDownloads - 1;
                            if (AudioCacheService.this.activeDownloads <= 0) {
                                AudioCacheService.this.activeDownloads = 0;
                                AudioCacheService.this.saveIfModified();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                    // Runs for every download of another cache file, even when the current map
                    // also holds the URI, so that file's own map records the download through the
                    // updater.
                    if (!isCurrent) {
                        String path = intent.getStringExtra("com.elrerex.kirkfranklinsongs.extra.TO_PATH");
                        AudioCacheService.this.sendSingleCacheUpdate(cacheFilename, uri, path, intent);
                    }
                }
            } else if ("com.elrerex.kirkfranklinsongs.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.elrerex.kirkfranklinsongs.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (isCurrent || AudioCacheService.this.cacheMap.contains(uri))) {
                    // Progress updates only the notification; no state or broadcast changes.
                    AudioCacheService.this.updateProgressNotification(intent.getLongExtra("com.elrerex.kirkfranklinsongs.extra.PROGRESS_BYTES", 0), intent.getLongExtra("com.elrerex.kirkfranklinsongs.extra.TOTAL_BYTES", 0), intent.getStringExtra("com.elrerex.kirkfranklinsongs.extra.TO_PATH"));
                }
            } else if ("com.elrerex.kirkfranklinsongs.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.elrerex.kirkfranklinsongs.extra.FROM_URI");
                // Sets CANCELLED and, for a tracked download, releases it from the pending set and
                // the count the same way DOWNLOADED does.
                if (!(uri == null || uri.length() <= 0 || (!isCurrent && !AudioCacheService.this.cacheMap.contains(uri)))) {
                    AudioCacheService.this.cacheMap.setState(uri, CacheItem.State.CANCELLED);
                    if (isCurrent || AudioCacheService.this.isPending(uri)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(uri);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.activeDownloads = AudioCacheService.this.activeDownloads - 1;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfModified();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            } else if ("com.elrerex.kirkfranklinsongs.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.elrerex.kirkfranklinsongs.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (isCurrent || AudioCacheService.this.cacheMap.contains(uri))) {
                    AudioCacheService.this.cacheMap.setState(uri, CacheItem.State.ERROR);
                    String errorMessage = intent.getStringExtra("com.elrerex.kirkfranklinsongs.extra.ERROR_MESSAGE");
                    // An empty or missing message falls back to the generic ERROR broadcast with
                    // an empty FILE.
                    if (errorMessage == null || errorMessage.length() <= 0) {
                        AudioCacheService.this.broadcastError();
                    } else {
                        AudioCacheService.this.broadcastErrorMessage(uri, errorMessage);
                    }
                    if (isCurrent || AudioCacheService.this.isPending(uri)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(uri);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.activeDownloads = AudioCacheService.this.activeDownloads - 1;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfModified();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Posts under the same id as the foreground notification, so it updates that notification in
     * place. Byte counts are narrowed to int, so they show correctly only below 2147483648; for
     * example, 5000000 of 10000000 bytes draws a bar that is half full. A null path shows an empty
     * file name.
     */
    void updateProgressNotification(long progressBytes, long totalBytes, String path) {
        NotificationCompat.Builder notificationBuilder = getNotificationBuilder();
        int max = (int) totalBytes;
        int progress = (int) progressBytes;
        String fileName = "";
        if (path != null) {
            // Backslash is tried only when no slash is present, and the
            // name is the part after the last separator, so "music/a.mp3" shows "a.mp3".
            int separatorIndex = path.lastIndexOf('/');
            if (separatorIndex < 0) {
                separatorIndex = path.lastIndexOf('\\');
            }
            if (separatorIndex >= 0) {
                fileName = path.substring(separatorIndex + 1);
            } else {
                fileName = path;
            }
        }
        notificationBuilder.setContentText(fileName);
        notificationBuilder.setProgress(max, progress, false);
        this.notificationManager.notify(R.id.audio_download_notification, notificationBuilder.build());
    }

    /**
     * Sent for each accepted DOWNLOADING reply, with the target path the downloader reported.
     */
    void broadcastDownloading(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.elrerex.kirkfranklinsongs.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elrerex.kirkfranklinsongs.extra.FROM_URI", uri);
        intent.putExtra("com.elrerex.kirkfranklinsongs.extra.TO_PATH", path);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    // Records a download that belongs to another cache file in that file.
    private void sendSingleCacheUpdate(String cacheFilename, String key, String path, Intent intent) {
        // Needs a non-empty cache file name, key and path, or nothing is sent. All extras of the
        // downloader's broadcast are copied first, so AUTOPLAY, AUTOPLAY_INTENT and TIMESTAMP
        // travel along, and then the file name, key and path are set over them. The updater is
        // started as a foreground service, so on Android 8 and later it must call startForeground
        // promptly.
        if (cacheFilename != null) {
            if (!cacheFilename.isEmpty() && key != null && !key.isEmpty() && path != null && !path.isEmpty()) {
                Intent updateIntent = new Intent("com.elrerex.kirkfranklinsongs.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                if (intent != null) {
                    updateIntent.putExtras(intent.getExtras());
                }
                updateIntent.putExtra("com.elrerex.kirkfranklinsongs.extra.AUDIO_CACHE_FILENAME", cacheFilename);
                updateIntent.putExtra("com.elrerex.kirkfranklinsongs.extra.KEY", key);
                updateIntent.putExtra("com.elrerex.kirkfranklinsongs.extra.PATH", path);
                ContextCompat.startForegroundService(this, updateIntent);
            }
        }
    }
}
