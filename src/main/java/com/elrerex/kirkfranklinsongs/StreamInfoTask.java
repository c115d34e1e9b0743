package com.elrerex.kirkfranklinsongs;

/**
 * Reads a live stream's status page. SKELETON: to be completed.
 */
public class StreamInfoTask extends InfoTask<String>
{
	private final TrackMetadataLoader.LoadCallback callback;

	public StreamInfoTask(TrackMetadataLoader.LoadCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected Object doInBackground(String... uris)
	{
		return null;
	}
}
