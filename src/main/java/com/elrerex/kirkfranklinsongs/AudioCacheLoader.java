package com.elrerex.kirkfranklinsongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the cache map file FILENAME (in the app's files dir) and hands the map over through
 * AudioCacheService.putCacheMap under that name. Broadcasts LOADED, FILE_NOT_FOUND, CANCELLED (no
 * file name) or ERROR with the request's extras, so MERGE_AND_DELETE comes back too.
 */
public class AudioCacheLoader extends IntentService
{
	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
			return;
		// A missing or empty name is answered with CANCELLED, without touching files.
		String filename = intent.getStringExtra("com.elrerex.kirkfranklinsongs.extra.FILENAME");
		String result;
		if (filename == null || filename.length() == 0)
			result = "CANCELLED";
		else
		{
			// getFileStreamPath rejects names holding a path separator.
			File file = getFileStreamPath(filename);
			if (!file.exists())
				result = "FILE_NOT_FOUND";
			else
			{
				try
				{
					// A malformed file, whether bad JSON or an unknown state, ends as ERROR, and
					// nothing is handed over.
					AudioCacheService.putCacheMap(filename, AudioCacheMap.read(file));
					result = "LOADED";
				}
				catch (IOException e)
				{
					result = "ERROR";
				}
			}
		}
		Intent broadcast = new Intent("com.elrerex.kirkfranklinsongs.AudioCacheLoader.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// All request extras go back, so the receiver can tell its own request apart.
		broadcast.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
