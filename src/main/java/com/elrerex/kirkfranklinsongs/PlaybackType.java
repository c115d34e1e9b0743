package com.elrerex.kirkfranklinsongs;

/**
 * How the player reaches remote tracks.
 */
public enum PlaybackType
{
	/**
	 * The only value, so every remote track is reached this way.
	 */
	STREAM
}
