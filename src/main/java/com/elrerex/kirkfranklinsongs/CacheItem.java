package com.elrerex.kirkfranklinsongs;

/**
 * One entry of the audio cache: its state, play progress and the name of its file in the cache
 * directory; keepCached is set while that file is downloaded and kept.
 */
public class CacheItem
{
	public enum State { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR }

	/**
	 * One shared instance for every unknown uri: callers must only read it, or the change shows
	 * for all of them.
	 */
	private static final CacheItem EMPTY = new CacheItem();

	public boolean keepCached;
	public String fileName;
	public State state = State.NONE;
	public int progress;

	/** The shared entry of a uri the cache does not know. */
	public static CacheItem empty()
	{
		return EMPTY;
	}
}
