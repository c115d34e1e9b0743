package com.elrerex.kirkfranklinsongs;

import java.util.Locale;

/**
 * Formats a time in milliseconds as "m:ss".
 */
public final class TimeFormat
{
	private TimeFormat()
	{
	}

	public static String format(int ms)
	{
		// Negatives show as 0:00; 125500 gives 2:05, 3600000 gives 60:00.
		int seconds = Math.max(ms, 0) / 1000;
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
