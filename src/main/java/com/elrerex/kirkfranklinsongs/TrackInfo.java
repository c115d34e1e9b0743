package com.elrerex.kirkfranklinsongs;

/**
 * Tags of a track.
 */
public class TrackInfo
{
	/**
	 * Each tag stays null until set.
	 */
	public String artist;
	public String album;
	public String year;
}
