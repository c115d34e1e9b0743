/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome to the app through local broadcasts. LOAD reads a stored playlist and
 * keeps it in the static loadedPlaylist slot. EXPAND builds a new playlist from that slot plus
 * four string-array resources, and can then save it. SAVE writes the slot to a file. Every step
 * records a PlaylistStatus both in a field and in SharedPreferences, so other components can poll
 * progress through readStatus. A CANCEL intent is handled on the main thread in onStartCommand and
 * flags the job the worker is running.
 */
package com.elrerex.kirkfranklinsongs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio567507_PlaylistManager extends IntentService {
    /**
     * Prefix for the request and broadcast action names; receivers can get it from getActionPrefix
     * to build their intent filters.
     */
    private static final String actionPrefix = "com.elrerex.kirkfranklinsongs.Audio567507.PlaylistManager.";
    private static final String ACTION_LOAD = actionPrefix + "action.LOAD";
    private static final String ACTION_EXPAND = actionPrefix + "action.EXPAND";
    private static final String ACTION_SAVE = actionPrefix + "action.SAVE";
    private static final String ACTION_CANCEL = actionPrefix + "action.CANCEL";

    /**
     * Extra keys use their own prefix, separate from the action names, and are shared by request
     * intents and result broadcasts.
     */
    private static final String EXTRA_FILENAME = "com.elrerex.kirkfranklinsongs.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE = "com.elrerex.kirkfranklinsongs.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.elrerex.kirkfranklinsongs.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.elrerex.kirkfranklinsongs.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.elrerex.kirkfranklinsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.elrerex.kirkfranklinsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.elrerex.kirkfranklinsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.elrerex.kirkfranklinsongs.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.elrerex.kirkfranklinsongs.PlaylistManager.extra.STATUS";

    /**
     * Result broadcasts go out through LocalBroadcastManager, so only receivers in this app
     * process get them.
     */
    private static final String ACTION_PLAYLIST_LOADED = actionPrefix + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = actionPrefix + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = actionPrefix + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = actionPrefix + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = actionPrefix + "broadcast.ERROR";

    /**
     * Status is persisted here rather than kept only in memory, so callers can read it without
     * binding to the service.
     */
    private static final String PREFS_FILE = "com.elrerex.kirkfranklinsongs.Audio567507.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    public static String getActionPrefix() { return actionPrefix; }

    /**
     * Static, so the playlist is shared with other classes in the package and outlives any single
     * service instance while the process lives. EXPAND and SAVE read it, and a successful LOAD or
     * EXPAND replaces it.
     */
    private static Playlist loadedPlaylist;
    static void setLoadedPlaylist(Playlist playlist) { loadedPlaylist = playlist; }
    static Playlist getLoadedPlaylist() { return loadedPlaylist; }

    private LocalBroadcastManager broadcaster;
    /**
     * The volatile fields are written by the worker thread in onHandleIntent and read by the main
     * thread in onStartCommand and onDestroy, so each thread sees the other's latest value.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio567507_PlaylistManager() {
        super("Audio567507_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish. Otherwise a loader that is still loading or saving
        // is marked CANCELLED.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isLoading() || playlistLoader.isSaving())) {
                playlistLoader.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
            }
        }
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isFinished())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // The CANCEL intent still goes to super.onStartCommand below and is queued, but
                // onHandleIntent does nothing with it.
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist = null;
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE, DateUtils.DAY_IN_MILLIS);
                // A missing or empty filename is rejected before any loader is created. The error
                // broadcast then carries no filename extra, because broadcastError skips null.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    // loadPlaylist leaves the outcome in status, for example FRESH, STALE,
                    // NOT_FOUND or ERROR_LOADING, and returns null unless the data was fresh
                    // enough.
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // A cancel wins over a result. Even if a playlist came back, it is not stored
                    // and an error broadcast is sent instead.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent result_intent = new Intent();
                            result_intent.setAction(ACTION_PLAYLIST_LOADED);
                            result_intent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Only a loaded playlist that was not cancelled replaces the shared
                            // slot.
                            loadedPlaylist = playlist;
                            result_intent.putExtra(EXTRA_FILENAME, filename);
                            result_intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(result_intent);
                        }
                    }
                    else {
                        Intent result_intent = new Intent();
                        result_intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        result_intent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Listeners learn why nothing was loaded from the status name. STALE, for
                        // instance, means the file was read but was older than the max age.
                        result_intent.putExtra(EXTRA_STATUS, status.name());
                        result_intent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(result_intent);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                playlist = loadedPlaylist;
                // Captured before expansion, so error broadcasts name the playlist that was being
                // expanded.
                String playlistId = playlist != null ? playlist.id : null;
                Resources resources;
                if (playlist != null) {
                    // Each resource id defaults to 0 when its extra is missing, and
                    // Resources.getStringArray throws NotFoundException for an id that does not
                    // exist, so callers must supply all four ids.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descrResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off. A null filename still passes this test,
                    // but savePlaylist then rejects it and broadcasts ERROR_SAVING.
                    final boolean doSave = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        playlist = null;
                        return;
                    } else if (playlist != null) {
                        resources = this.getResources();
                        if (resources != null) {
                            // The expanded playlist reuses the loaded one's id and folderName, and
                            // the next lines copy its title, category, description and artwork, so
                            // only the tracks come from the resource arrays.
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.folderName);
                            if (playlistExpander != null) {
                                final String[] filenames = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descrs = resources.getStringArray(descrResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                playlistExpander.title = playlist.title;
                                playlistExpander.category = playlist.category;
                                playlistExpander.description = playlist.description;
                                playlistExpander.artwork = playlist.artwork;
                                playlist = playlistExpander
                                        .addTracks(filenames, titles, descrs, trackTypes)
                                        .build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    }
                    // A cancel that reached the expander while it was building takes precedence
                    // over a built playlist.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(loadedPlaylist);

                        if (playlist != null) {
                            Intent result_intent = new Intent();
                            result_intent.setAction(ACTION_PLAYLIST_EXPANDED);
                            result_intent.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedPlaylist = playlist;
                            result_intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(result_intent);
                        }
                        // Saving runs on the same worker thread after the EXPANDED broadcast, so
                        // listeners see EXPANDED first and then SAVED or an error.
                        if (doSave) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // SAVE uses whatever the shared slot holds. If nothing was loaded, savePlaylist
                // reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(loadedPlaylist, filename);
            }
            if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns the playlist only when the loader finished without cancel or failure and the stored
     * data is within maxAgeMillisecs. Every other path returns null, with status set to explain
     * why.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        // Stored in the field before loading starts, so a CANCEL arriving on the main thread can
        // mark this loader while load runs.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            long startTime;
            try {
                startTime = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
                    // Age is measured from just before the load began. With a one-day limit of
                    // 86,400,000 ms and a timestamp two hours old, age is 7,200,000 and the data
                    // counts as FRESH.
                    long age = startTime - playlistLoader.timestamp;
                    // A max age of zero or less turns off the age check. A negative age, meaning a
                    // timestamp later than startTime, counts as STALE.
                    if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
                        playlist = playlistLoader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reaches ERROR_SAVING for a null playlist, a null or empty filename, or an IOException from
     * save. Only a completed save returns early with SAVED.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the load loader in the field, so a CANCEL now targets the save, and
            // onDestroy leaves it alone while status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            else {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * broadcastError reads the status field, so callers set the status first to get the right
     * value into the error broadcast.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREF_STATUS, status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a readStatus call from another component right
                // after sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. A stored name that matches no enum
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Reads the persisted status rather than the field, so it works from any component without a
     * service instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Intent createLoadIntent(Context packageContext, String filename)
    {
        Intent intent = new Intent(Audio567507_PlaylistManager.ACTION_LOAD, null,
            packageContext, Audio567507_PlaylistManager.class);
        intent.putExtra(Audio567507_PlaylistManager.EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so a playlist loaded
        // through this intent is used however old it is.
        intent.putExtra(Audio567507_PlaylistManager.EXTRA_MAX_AGE, 0L);
        return intent;
    }

    private void broadcastSaved(String filename) {
        Intent result_intent = new Intent();
        result_intent.setAction(ACTION_PLAYLIST_SAVED);
        result_intent.addCategory(Intent.CATEGORY_DEFAULT);
        result_intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(result_intent);
    }

    /**
     * Each null argument is left out of the intent, so receivers should check for the filename and
     * playlist id extras before using them.
     */
    private void broadcastError(String filename, String playlist_id) {
        Intent result_intent = new Intent();
        result_intent.setAction(ACTION_ERROR);
        result_intent.addCategory(Intent.CATEGORY_DEFAULT);
        result_intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            result_intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlist_id != null) {
            result_intent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
        }
        broadcaster.sendBroadcast(result_intent);
    }

}
