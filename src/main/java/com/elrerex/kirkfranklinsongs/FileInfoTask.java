package com.elrerex.kirkfranklinsongs;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track file or remote address and gives them to the listener on the main thread (null when
 * there are none).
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
		// Only the first uri is read; any others are ignored.
		String uri = uris[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			// Network addresses use the overload that takes headers; a local path uses the plain
			// one.
			if (uri.startsWith("http://") || uri.startsWith("https://"))
				retriever.setDataSource(uri, new HashMap<String, String>());
			else
				retriever.setDataSource(uri);
			return readTags(retriever);
		}
		catch (RuntimeException e)
		{
			// The device cannot read this track: it shows without tags.
			e.printStackTrace();
			return null;
		}
		finally
		{
			// Released on every path, including a setDataSource that threw.
			release(retriever);
		}
	}

	@Override
	protected void onPostExecute(Object trackInfo)
	{
		listener.onTrackInfo((TrackInfo)trackInfo);
	}
}
