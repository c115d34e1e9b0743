package com.elrerex.kirkfranklinsongs;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Common base of the track info lookups: a live stream's status page, or a track's tags.
 */
public abstract class InfoTask<Params> extends AsyncTask<Params, Void, Object>
{
	/**
	 * Reads artist, album and year from a retriever whose data source is set; null when the track has none of
	 * them.
	 */
	static TrackInfo readTags(MediaMetadataRetriever retriever)
	{
		String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		if (year == null)
		{
			// The date tag reads like "20080101T000000.000Z": its first four digits are the year.
			String date = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
			if (date != null && date.length() >= 4)
				year = date.substring(0, 4);
		}
		// Null rather than an all-empty info, so the listener can tell a track without tags.
		if (artist == null && album == null && year == null)
			return null;

		TrackInfo trackInfo = new TrackInfo();
		// Missing tags become empty strings, so readers of the info need no null checks.
		trackInfo.artist = artist != null ? artist : "";
		trackInfo.album = album != null ? album : "";
		trackInfo.year = year != null ? year : "";
		return trackInfo;
	}

	static void release(MediaMetadataRetriever retriever)
	{
		try
		{
			// A failure to release is only logged; the tags were already read.
			retriever.release();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
}
