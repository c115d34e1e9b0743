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

/**
 * Handles load, expand and save requests one at a time on a worker thread, while a cancel request
 * is acted on at once in onStartCommand; status is mirrored to shared preferences so other
 * components can query it.
 */
public class Audio567502_PlaylistManager extends IntentService
{
	/**
	 * Actions and broadcasts share this prefix, so callers can build receivers that match every
	 * message from this service.
	 */
	private static final String ACTION_BASE = 
		"com.elrerex.kirkfranklinsongs.Audio567502.PlaylistManager.";
	
	private static final String PREFS_NAME = 
		"com.elrerex.kirkfranklinsongs.Audio567502.PlaylistManager";
	
	// These constants are used as keys when storing values in an Intent.
	private static final String KEY_BASE = "com.elrerex.kirkfranklinsongs.PlaylistManager.";
	private static final String KEY_FILENAME = KEY_BASE + "extra.FILENAME";
	private static final String KEY_MAX_AGE_MILLISECS = KEY_BASE + "extra.MAX_AGE_MILLISECS";
	private static final String KEY_STATUS = KEY_BASE + "extra.STATUS";
	private static final String KEY_FILES_RES_ID = KEY_BASE + "extra.FILES_RES_ID";
	private static final String KEY_TITLES_RES_ID = KEY_BASE + "extra.TITLES_RES_ID";
	private static final String KEY_DESCRIPTIONS_RES_ID = KEY_BASE + "extra.DESCRIPTIONS_RES_ID";
	private static final String KEY_TRACK_TYPES_RES_ID = KEY_BASE + "extra.TRACK_TYPES_RES_ID";
	private static final String KEY_SAVE_AFTER_EXPANDING = KEY_BASE + "extra.SAVE_AFTER_EXPANDING";
	private static final String KEY_PLAYLIST_ID = KEY_BASE + "extra.PLAYLIST_ID";
	
	/**
	 * Only status is stored under this key, kept apart from the Intent extra keys built from
	 * KEY_BASE.
	 */
	private static final String KEY_STATUS_INTERNAL = "STATUS";

	public Audio567502_PlaylistManager()
	{
		super("Audio567502_PlaylistManager");
	}
	
	/*
	 * Returns the base for the actions to which this service can respond.
	 */
	public static String getActionPrefix()
	{
		return ACTION_BASE;
	}
	
	/*
	 * Creates an intent that will start this service, to load the specified playlist.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio567502_PlaylistManager.class);
		intent.putExtra(KEY_FILENAME, filename);
		// A maximum age of zero means that the playlist is used however old it is.
		intent.putExtra(KEY_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	// The following are actions to which this service can respond.
	
	// Tells this service to load the specified playlist.
	private final static String ACTION_LOAD = ACTION_BASE + "action.LOAD";
	
	// Tells this service to convert the current playlist into a full playlist.
	private final static String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
	
	// Tells this service to save the current playlist.
	private final static String ACTION_SAVE = ACTION_BASE + "action.SAVE";
	
	// Tells this service to stop any playlist-related processing that may be in progress.
	private final static String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";
	
	// Broadcast after a playlist has been successfully loaded.
	private final static String BROADCAST_PLAYLIST_LOADED = ACTION_BASE + "broadcast.PLAYLIST_LOADED";
	
	// Broadcast after a playlist has been successfully expanded.
	private final static String BROADCAST_PLAYLIST_EXPANDED = ACTION_BASE + "broadcast.PLAYLIST_EXPANDED";
	
	// Broadcast after a playlist has been successfully saved.
	private final static String BROADCAST_PLAYLIST_SAVED = ACTION_BASE + "broadcast.PLAYLIST_SAVED";
	
	// Broadcast after a playlist was not loaded.
	private final static String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BASE + "broadcast.PLAYLIST_NOT_LOADED";
	
	// Broadcast after any error occurs.
	private final static String BROADCAST_ERROR = ACTION_BASE + "broadcast.ERROR";
	
	/**
	 * Set from the main thread in onStartCommand and read on the worker thread, hence volatile;
	 * once set it is never cleared for this instance.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Static so the playlist outlives each service instance, which stops itself when its queue is
	 * empty.
	 */
	private static Playlist currentPlaylist;
	
	/*
	 * Sets the specified playlist as the current playlist. 
	 */
	static void setCurrentPlaylist(Playlist newPlaylist)
	{
		currentPlaylist = newPlaylist;
	}
	
	/*
	 * Returns the current playlist.
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	private LocalBroadcastManager broadcastManager;
		
	private volatile Playlist.PlaylistLoader store;
	private volatile Playlist.PlaylistExpander builder;
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{		
		// A save in progress is not cancelled on destroy, so a partly written file is not
		// abandoned; loads and expansions are.
		if (status != PlaylistStatus.SAVING)
		{
			if ((store != null) && (store.isPending() || store.isRunning()))
				store.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
		}
		
		if ((builder != null) && (builder.isPending() || builder.isRunning()))
			builder.cancel();
		
		super.onDestroy();
	}

	/*
	 * Decides how to handle a request to start the service.
	 */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) 
    {
    	// Cancel has to act here because onHandleIntent only sees it after the queued work ahead
    	// of it is done.
    	if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction())))
    	{
    		cancelled = true;
    		if (store != null)
    			store.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
    		
    		if (builder != null)
    			builder.cancel();
    		
    		stopSelf();
    	}
    	
        // The cancel intent still reaches the queue, where onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
    
	/*
	 * Responds to an intent to offer this service a task to process.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(KEY_FILENAME);
				// Without this extra a playlist older than one day counts as stale;
				// createLoadIntent always passes 0, meaning any age is accepted.
				final long maxAgeMillisecs = intent.getLongExtra(KEY_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if ((filename == null) || ("".equals(filename)))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				// The checks run after loading because cancellation only flags the loader and
				// expander and does not interrupt the load.
				if ((cancelled) || ((store != null) && (store.isCancelled())) ||
					((builder != null) && (builder.isCancelled())))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				if (playlist != null)
				{
					broadcastLoaded(filename, playlist);					
				}
				else
				{
					// Reached for a stale, missing or unreadable file alike; the status extra in
					// the broadcast tells them apart.
					broadcastNotLoaded(filename);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist workingCopy = currentPlaylist;
				if (workingCopy == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = workingCopy.id;
				
				Playlist expandedPlaylist = null;
				
				final int filesRes = intent.getIntExtra(KEY_FILES_RES_ID, 0);
				final int titlesRes = intent.getIntExtra(KEY_TITLES_RES_ID, 0);
				final int descriptionsRes = intent.getIntExtra(KEY_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesRes = intent.getIntExtra(KEY_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(KEY_FILENAME);
				// A null filename still sets the flag, but savePlaylist then rejects it and
				// reports a save error.
				final boolean saveFlag = (!"".equals(filename)) && 
						(intent.getBooleanExtra(KEY_SAVE_AFTER_EXPANDING, false));
				
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, workingCopy.id);
					return;
				}
				else if (workingCopy != null)
				{
					Resources resources = getResources();
					if (resources != null)
					{
						builder = new Playlist.PlaylistExpander(workingCopy.id, workingCopy.title);
						if (builder != null)
						{
							// A zero or absent resource ID will make getStringArray throw, so all
							// four IDs must be supplied.
							String[] files = resources.getStringArray(filesRes);
							String[] titles = resources.getStringArray(titlesRes);
							String[] descriptions = resources.getStringArray(descriptionsRes);
							String[] trackTypes = resources.getStringArray(trackTypesRes);
							
							builder.publisher = workingCopy.publisher;
							builder.author = workingCopy.author;
							builder.fileNamePrefix = workingCopy.fileNamePrefix;
							builder.format = workingCopy.format;
							expandedPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
						}						
					}					
				}
				
				if ((builder != null) && (builder.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				
				if (expandedPlaylist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					// The unexpanded working copy is passed here, while the expanded playlist
					// becomes current in broadcastExpanded.
					AudioService.onPlaylistExpanded(workingCopy);
					if (expandedPlaylist != null)
						broadcastExpanded(expandedPlaylist);
					if (saveFlag)
					{
						savePlaylist(expandedPlaylist, filename);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(KEY_FILENAME);
				// The filename is not checked here; savePlaylist broadcasts an error for a null or
				// empty name or a null current playlist.
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// handled in onStartCommand()
			}
		}		
	}
	
	/*
	 * Loads a Playlist.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist loaded = null;
		store = new Playlist.PlaylistLoader();
		if (store != null)
		{
			try 
			{
				long loadTime = System.currentTimeMillis();
				store.load(this, filename);
				if ((!store.isCancelled()) && (!store.isFailed()))
				{
					// Age is measured from just before the load began; a negative age (timestamp
					// in the future) counts as stale unless maxAgeMillisecs is zero or less. For
					// example, with a one-day limit, a file saved 25 hours ago is stale.
					long age = loadTime - store.timestamp;
					if ((maxAgeMillisecs <= 0) || ((age >= 0) && (age <= maxAgeMillisecs)))
					{
						loaded = store.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(loaded);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException e) 
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);				
			}
		}		
		return loaded;
	}
	
	/*
	 * Saves a Playlist.
	 */
	private void savePlaylist(Playlist data, String filename)
	{
		if ((data != null) && (filename != null) && (!"".equals(filename)))
		{
			setStatus(PlaylistStatus.SAVING);
			// Replacing store also means a later cancel or destroy acts on this saver, not on an
			// earlier loader.
			store = new Playlist.PlaylistLoader(data);
			if (store == null)
				return;
			try
			{
				store.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}				
		}
		
		// Reached for invalid input as well as for a failed write.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/*
	 * Stores the current Playlist processing state in the shared preferences.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		saveStatus(KEY_STATUS_INTERNAL, newStatus);
	}
	
	/*
	 * Writes the specified status value to the shared preferences,
	 * with the specified key.
	 */
	private void saveStatus(String key, PlaylistStatus statusValue)
	{
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null)
        {
        	SharedPreferences.Editor editor = preferences.edit();
        	if (editor != null)
        	{
                editor.putString(key, statusValue.name());
                // commit writes synchronously so that getStatus in another component sees the new
                // value at once.
                editor.commit();        		
        	}        	
        }	
	}
	
	/*
	 * Reads the current Playlist processing state from the shared preferences.
	 */
	static PlaylistStatus getStatus(ContextWrapper client)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = client.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if ((preferences != null) && (preferences.contains(KEY_STATUS_INTERNAL)))
		{
			String statusName = preferences.getString(KEY_STATUS_INTERNAL, 
					PlaylistStatus.UNKNOWN.name());
			// valueOf throws if the stored name no longer matches an enum constant.
			result = PlaylistStatus.valueOf(statusName);			
		}
		return result;
	}
	
	/*
	 * Returns true if this service is currently expanding a Playlist.
	 */
	static boolean isExpanding(ContextWrapper client)
	{
		return (getStatus(client) == PlaylistStatus.EXPANDING);
	}
	
	/*
	 * Returns true if this service is currently loading or expanding a Playlist.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper client)
	{
		PlaylistStatus currentStatus = getStatus(client);	
		return ((currentStatus == PlaylistStatus.LOADING) || 
				(currentStatus == PlaylistStatus.EXPANDING));
	}
	
	/*
	 * Returns true if this service is currently saving or expanding a Playlist.
	 */
	static boolean isSavingOrExpanding(ContextWrapper client)
	{
		PlaylistStatus currentStatus = getStatus(client);	
		return ((currentStatus == PlaylistStatus.SAVING) || 
				(currentStatus == PlaylistStatus.EXPANDING));
	}
	
	/*
	 * Makes the loaded Playlist the current one and broadcasts a message saying that it has been loaded successfully.
	 */
	private void broadcastLoaded(String filename, Playlist loaded)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_LOADED);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	// Sets the current playlist before listeners are told, so receivers reading
    	// getCurrentPlaylist see the new one.
    	currentPlaylist = loaded;
		intent.putExtra(KEY_FILENAME, filename);		
       	intent.putExtra(KEY_PLAYLIST_ID, loaded.id);
		broadcastManager.sendBroadcast(intent);
	}
	
	/*
	 * Broadcasts a message saying that the current Playlist has been expanded successfully.
	 */
	private void broadcastExpanded(Playlist data)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	currentPlaylist = data;
		intent.putExtra(KEY_PLAYLIST_ID, currentPlaylist.id);
		broadcastManager.sendBroadcast(intent);
	}
	
	/*
	 * Broadcasts a message saying that the current Playlist has been saved.
	 */
	private void broadcastSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra(KEY_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	/*
	 * Broadcasts a message saying that there has been an error. 
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
   		// Carries the status at the time of the error, such as NOT_FOUND or CANCELLED_LOADING, so
   		// receivers can tell the cause.
   		intent.putExtra(KEY_STATUS, status.name());
   		
		if (filename != null)
			intent.putExtra(KEY_FILENAME, filename);
		
		if (playlistId != null)
			intent.putExtra(KEY_PLAYLIST_ID, playlistId);
   		
		broadcastManager.sendBroadcast(intent);
	}
	
	/*
	 * Broadcasts a message saying that the Playlist was not loaded.
	 */
	private void broadcastNotLoaded(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra(KEY_STATUS, status.name());
		intent.putExtra(KEY_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
}
