package com.elrerex.kirkfranklinsongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map handed over through AudioCacheService.putCacheMap under FILENAME to that
 * file of the app's files dir. Broadcasts SAVED, CANCELLED (no such map) or ERROR with the request's
 * extras.
 */
public class AudioCacheSaver extends IntentService
{
	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Started as a foreground service on API 26+, so it must enter the foreground right away.
		AudioCacheUtils.startForeground(this);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
			return;
		String filename = intent.getStringExtra("com.elrerex.kirkfranklinsongs.extra.FILENAME");
		// When no map was handed over under this name, the answer is CANCELLED and nothing is
		// written.
		AudioCacheMap map = AudioCacheService.getCacheMap(filename);
		String result;
		if (map == null)
			result = "CANCELLED";
		else
		{
			try
			{
				// Writes under the map's lock, so changes made meanwhile wait.
				map.write(getFileStreamPath(filename));
				result = "SAVED";
			}
			catch (IOException e)
			{
				result = "ERROR";
			}
		}
		Intent broadcast = new Intent("com.elrerex.kirkfranklinsongs.AudioCacheSaver.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The extras go back so the sender can match the answer.
		broadcast.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
