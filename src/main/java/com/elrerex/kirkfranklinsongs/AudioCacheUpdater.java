package com.elrerex.kirkfranklinsongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records a finished download (KEY, file PATH) in the cache map file
 * AUDIO_CACHE_FILENAME that is not the current one (its handed-over map if there is one, else the
 * file), and saves that file. Broadcasts SAVED, CANCELLED (no file name or key) or ERROR with the
 * request's extras.
 */
public class AudioCacheUpdater extends IntentService
{
	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		AudioCacheUtils.startForeground(this);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
			return;
		// Only PATH's last name part is kept, so the file must lie in the cache directory.
		String filename = intent.getStringExtra("com.elrerex.kirkfranklinsongs.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.elrerex.kirkfranklinsongs.extra.KEY");
		String path = intent.getStringExtra("com.elrerex.kirkfranklinsongs.extra.PATH");
		String result;
		if (filename == null || filename.length() == 0 || key == null || key.length() == 0 || path == null)
			result = "CANCELLED";
		else
		{
			try
			{
				File file = getFileStreamPath(filename);
				// A handed-over map is changed in place, so its holder sees the download at once.
				// Otherwise the file's map is used, or an empty one when there is no file yet.
				AudioCacheMap map = AudioCacheService.getCacheMap(filename);
				if (map == null)
					map = file.exists() ? AudioCacheMap.read(file) : new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
				// The name is set first, so a listener told by the next calls can already find the
				// file's path.
				map.setFileName(key, new File(path).getName());
				// setCached may trim the oldest entry out once the map is full.
				map.setCached(key, true);
				map.setState(key, CacheItem.State.DOWNLOADED);
				// Written even for a handed-over map, so the file matches it.
				map.write(file);
				result = "SAVED";
			}
			catch (IOException e)
			{
				// Read and write failures, including a malformed file, end as ERROR.
				result = "ERROR";
			}
		}
		Intent broadcast = new Intent("com.elrerex.kirkfranklinsongs.AudioCacheUpdater.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
