package com.elrerex.kirkfranklinsongs;

/**
 * The audio cache's entries by uri. SKELETON: to be completed.
 */
public class AudioCacheMap
{
	public interface DeleteCallback
	{
		void onDeleted(String key, String path, boolean success);
	}

	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	public AudioCacheListener.Listener listener;
	public DeleteCallback deleteCallback;

	public AudioCacheMap(int capacity, DeleteCallback deleteCallback)
	{
		this.deleteCallback = deleteCallback;
	}

	public boolean contains(String key) { return false; }
	public CacheItem getItem(String key) { return CacheItem.empty(); }
	public boolean isCached(String key) { return false; }
	public void setCached(String key, boolean cached) { }
	public CacheItem.State getState(String key) { return CacheItem.State.NONE; }
	public void setState(String key, CacheItem.State state) { }
	public void setProgress(String key, int progress) { }
	public void setProgressAndState(String key, int progress, CacheItem.State state) { }
	public String getDirectory() { return ""; }
	public String generateFileName(String key) { return ""; }
	public void setFileName(String key, String fileName) { }
	public String getFilePath(String key) { return null; }
	public String getPartialPath(String key) { return null; }
	public void mergeFrom(AudioCacheMap other) { }
}
