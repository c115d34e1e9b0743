package com.elrerex.kirkfranklinsongs;

/**
 * Reads a file or remote track's tags. SKELETON: to be completed.
 */
public class FileInfoTask extends InfoTask<String>
{
	private final TrackInfoListener listener;

	public FileInfoTask(TrackInfoListener listener)
	{
		this.listener = listener;
	}

	@Override
	protected Object doInBackground(String... uris)
	{
		return null;
	}
}
