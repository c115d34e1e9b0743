package com.elrerex.kirkfranklinsongs;

import android.content.res.AssetFileDescriptor;

/**
 * Reads an asset track's tags. SKELETON: to be completed.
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
		return null;
	}
}
