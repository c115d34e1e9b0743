package com.elrerex.kirkfranklinsongs;

/**
 * One entry of the audio cache. SKELETON: to be completed.
 */
public class CacheItem
{
	public enum State { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR }

	private static final CacheItem EMPTY = new CacheItem();

	public boolean keepCached;
	public String fileName;
	public State state = State.NONE;
	public int progress;

	public static CacheItem empty()
	{
		return EMPTY;
	}
}
