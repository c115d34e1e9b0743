package com.elrerex.kirkfranklinsongs;

/**
 * Settings of the audio cache.
 */
public final class AudioPrefs
{
	private AudioPrefs()
	{
	}

	/** Cache storage is there to keep files in. */
	public static boolean hasCacheStorage()
	{
		// False while external storage is not mounted and no writable cache folder is known.
		return AudioCacheUtils.isStorageWritable();
	}

	/** Queued downloads start again by themselves. */
	public static boolean isAutoDownload()
	{
		// Always true here.
		return true;
	}
}
