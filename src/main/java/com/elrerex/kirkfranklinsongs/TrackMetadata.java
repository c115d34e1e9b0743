package com.elrerex.kirkfranklinsongs;

/**
 * Statistics of a live stream, read from its status page.
 */
public class TrackMetadata
{
	/**
	 * Shared by every caller, so its fields must not be changed.
	 */
	private static final TrackMetadata EMPTY = new TrackMetadata();

	public int status;
	public int currentListeners;
	public int uniqueListeners;
	public int peakListeners;
	public int maxListeners;
	public int bitrate;
	String songTitle = "";

	/** The shared "no information" value, compared by reference. */
	public static TrackMetadata empty()
	{
		return EMPTY;
	}

	public String getSongTitle()
	{
		// A null title reads as empty.
		return songTitle != null ? songTitle : "";
	}
}
