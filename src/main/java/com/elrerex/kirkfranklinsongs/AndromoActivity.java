package com.elrerex.kirkfranklinsongs;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the player screens: the content hook, the action bar as toolbar with its title and Up
 * navigation, and the hooks the screens override.
 */
public abstract class AndromoActivity extends Activity
{
	/** Tells whether a parent screen is there to go Up to. */
	public static class ParentChecker
	{
		public ParentChecker()
		{
		}

		public boolean isReachable(Activity activity, String key)
		{
			if (!(activity instanceof AndromoActivity))
				return false;
			String[] parents = ((AndromoActivity)activity).getParentClassNamesArray();
			if (parents == null)
				return false;
			for (String name : parents)
			{
				try
				{
					Class.forName(name);
					return true;
				}
				catch (ClassNotFoundException e)
				{
					// not part of this app
				}
			}
			return false;
		}
	}

	protected abstract boolean isParentReachable();

	public abstract String[] getParentClassNamesArray();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract boolean isDetailActivity();

	protected abstract boolean getHandleCustomWindowColor();

	protected abstract boolean isToolbarEnabled();

	protected abstract void setContentView();

	protected void onToolbarSwatchReady(int swatch, int textColor)
	{
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView();

		ActionBar actionBar = getActionBar();
		if (isToolbarEnabled() && actionBar != null)
		{
			actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
			int themeId = ThemeAttrs.getAttrResourceId(this, R.attr.toolbar_theme);
			Context themed = themeId != 0 ? ThemeAttrs.themedContext(this, themeId) : this;
			onToolbarSwatchReady(ThemeAttrs.getColorAttr(this, R.attr.colorPrimary), ThemeAttrs.getPrimaryTextColor(themed));
		}
	}

	protected void setToolbarTitle(int resId)
	{
		setTitle(resId);
	}

	public void onDelayedAdLoad()
	{
	}

	public Object onRetainCustomNonConfigurationInstance()
	{
		return null;
	}

	@Override
	public final Object onRetainNonConfigurationInstance()
	{
		return onRetainCustomNonConfigurationInstance();
	}

	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean handled)
	{
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == android.R.id.home && isParentReachable())
		{
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
