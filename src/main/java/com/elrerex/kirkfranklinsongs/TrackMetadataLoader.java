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
		void onLoaded(TrackMetadata trackMetadata);

		void onError(String html, int errorCode);
	}
}
