package com.elrerex.kirkfranklinsongs;

/**
 * Hears the result of a tag lookup on the main thread; trackInfo is null when there are no tags.
 */
public interface TrackInfoListener
{
	/**
	 * Implementations must check for null before reading fields.
	 */
	void onTrackInfo(TrackInfo trackInfo);
}
