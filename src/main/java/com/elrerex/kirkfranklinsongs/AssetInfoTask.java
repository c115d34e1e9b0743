package com.elrerex.kirkfranklinsongs;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads an asset track's tags and gives them to the listener on the main thread (null when there are none).
 */
public class AssetInfoTask extends InfoTask<AssetFileDescriptor>
{
	private final TrackInfoListener listener;

	public AssetInfoTask(TrackInfoListener listener)
	{
		this.listener = listener;
	}

	@Override
	protected Object doInBackground(AssetFileDescriptor... files)
	{
		// Only the first descriptor is read.
		AssetFileDescriptor file = files[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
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
			// Runs on success and failure alike, so the retriever and the descriptor are always
			// given back.
			release(retriever);
			try
			{
				file.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onPostExecute(Object trackInfo)
	{
		// Runs on the main thread. The listener gets null when the track could not be read.
		listener.onTrackInfo((TrackInfo)trackInfo);
	}
}
