package com.elrerex.kirkfranklinsongs;

/**
 * Storage checks of the audio cache. SKELETON: to be completed.
 */
public final class AudioCacheUtils
{
	private AudioCacheUtils()
	{
	}

	public static boolean isStorageWritable()
	{
		return false;
	}
}
