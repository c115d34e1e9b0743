package com.elrerex.kirkfranklinsongs;

/**
 * Something that follows the audio cache; its Listener hears each entry's state change.
 */
public interface AudioCacheListener
{
	interface Listener
	{
		/**
		 * key is the entry's uri, and state is its state after the change.
		 */
		void onStatusChanged(String key, CacheItem.State state);
	}
}
