/*
 * Static helpers that resolve attributes against a context's theme: resource ids through a
 * TypedValue, and colours through a one-entry TypedArray. themedContext wraps a context in another
 * theme, so the colour getters then read that theme's values.
 */
package com.elrerex.kirkfranklinsongs;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads theme attributes: the toolbar theme, its text colours and the primary colour.
 */
public final class ThemeAttrs
{
	private ThemeAttrs()
	{
	}

	/**
	 * Returns 0 when the theme lacks the attribute; the true flag follows references down to the
	 * final resource.
	 */
	public static int getAttrResourceId(Context context, int attr)
	{
		TypedValue value = new TypedValue();
		if (context.getTheme().resolveAttribute(attr, value, true))
			return value.resourceId;
		return 0;
	}

	public static Context themedContext(Context context, int themeRes)
	{
		return new ContextThemeWrapper(context, themeRes);
	}

	public static int getPrimaryTextColor(Context themed)
	{
		return getColor(themed, android.R.attr.textColorPrimary, 0xDFFFFFFF);
	}

	public static int getSecondaryTextColor(Context themed, int fallback)
	{
		return getColor(themed, android.R.attr.textColorSecondary, fallback);
	}

	public static int getColorAttr(Context context, int attr)
	{
		return getColor(context, attr, 0);
	}

	/**
	 * The array holds only the requested attribute at index 0; fallback comes back when the theme
	 * leaves it unset, and recycle runs even if getColor throws.
	 */
	private static int getColor(Context context, int attr, int fallback)
	{
		TypedArray array = context.obtainStyledAttributes(new int[] { attr });
		try
		{
			return array.getColor(0, fallback);
		}
		finally
		{
			array.recycle();
		}
	}
}
