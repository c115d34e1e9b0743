package com.elrerex.kirkfranklinsongs;

/**
 * Callbacks of a live stream's metadata lookup.
 */
public final class TrackMetadataLoader
{
	private TrackMetadataLoader()
	{
	}

	public interface LoadCallback
	{
		/**
		 * Also called after onError with TrackMetadata.empty(); compare by reference to tell it
		 * from real statistics.
		 */
		void onLoaded(TrackMetadata trackMetadata);

		/**
		 * streamUri is the address of the stream whose status page was missing (-1) or not understood (-3); onLoaded
		 * with TrackMetadata.empty() follows.
		 */
		void onError(String streamUri, int errorCode);
	}
}
