package com.elrerex.kirkfranklinsongs;

/*
 * Receives the result of loading the data for an audio item.
 */
final class TrackLoadCallback implements TrackMetadataLoader.LoadCallback
{
	final Audio567507 owner;
	final AudioItem item;
	
	TrackLoadCallback(Audio567507 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onLoaded(TrackMetadata trackData)
	{
		owner.fetchTrackInfo(item, trackData);		
	}

	@Override
	public final void onError(String streamUri, int errorCode)
	{
		// Only these two result codes keep the returned text.
		if ((errorCode == StreamInfoTask.ERROR_BAD_PAGE) || (errorCode == StreamInfoTask.ERROR_NO_PAGE))
		{
			owner.lastBadHtml = streamUri;
		}
	}			
}
