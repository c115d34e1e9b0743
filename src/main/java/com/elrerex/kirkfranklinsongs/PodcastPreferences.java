package com.elrerex.kirkfranklinsongs;

import android.content.Context;

/**
 * Playback preferences of the player screens.
 */
public final class PodcastPreferences
{
	private PodcastPreferences()
	{
	}

	public static PlaybackType getPlaybackType(Context context)
	{
		// Every screen streams; the context is not read.
		return PlaybackType.STREAM;
	}
}
