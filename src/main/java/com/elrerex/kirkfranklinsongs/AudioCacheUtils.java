package com.elrerex.kirkfranklinsongs;

import android.app.Notification;
import android.app.Service;
import android.os.Build;
import android.os.Environment;

import java.io.File;

/**
 * Storage checks of the audio cache.
 */
public final class AudioCacheUtils
{
	/**
	 * Differs from the player's notification id 1, so a worker's notification does not replace it.
	 */
	private static final int WORKER_NOTIFICATION_ID = 2;

	private AudioCacheUtils()
	{
	}

	/** External storage is mounted, or the folder holding the cache directory can be written. */
	public static boolean isStorageWritable()
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
			return true;
		// With no directory set yet there is no parent, and the answer is false.
		File parent = new File(AudioCacheMap.directory).getParentFile();
		return parent != null && parent.canWrite();
	}

	/** A cache worker started with startForegroundService must enter the foreground (API 26+). */
	static void startForeground(Service service)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			service.startForeground(WORKER_NOTIFICATION_ID, new Notification.Builder(service, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_sys_download).setContentTitle(service.getString(R.string.status_downloading)).build());
	}
}
