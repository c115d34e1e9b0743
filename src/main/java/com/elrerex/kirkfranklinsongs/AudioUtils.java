package com.elrerex.kirkfranklinsongs;

import android.content.Context;

/**
 * The label a share text falls back to when no track gives one: the app's name.
 */
public final class AudioUtils
{
	private AudioUtils()
	{
	}

	public static int getShareLabelId(Context context)
	{
		return context.getApplicationInfo().labelRes;
	}

	public static String getShareLabel(Context context, int labelId)
	{
		// Id 0 means the app has no label resource; getString would reject it, so the label is
		// empty instead.
		return labelId != 0 ? context.getString(labelId) : "";
	}
}
