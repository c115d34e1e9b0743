package com.elrerex.kirkfranklinsongs;

import android.app.ActionBar;
import android.app.Activity;
import android.graphics.drawable.Drawable;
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

		/**
		 * True as soon as one of the screen's parent class names loads in this process. A null or
		 * empty list, or a screen that is not an AndromoActivity, gives false.
		 */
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
					// Only whether the class exists matters. A name that does not load is skipped
					// and the next one is tried.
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
		// The content comes first, and the action bar is looked up only after it.
		setContentView();

		ActionBar actionBar = getActionBar();
		// The Up arrow shows only when a parent is reachable. A screen without an action bar skips
		// this.
		if (isToolbarEnabled() && actionBar != null)
			actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		// The screens inflate their controls in onCreate, so the bar's colours are handed to them
		// only once it has run.
		if (isToolbarEnabled() && getActionBar() != null)
			onToolbarSwatchReady(ThemeAttrs.getColorAttr(this, R.attr.colorPrimary), getToolbarTextColor());
	}

	private int getToolbarTextColor()
	{
		int themeId = ThemeAttrs.getAttrResourceId(this, R.attr.toolbar_theme);
		// A zero toolbar_theme means no toolbar theme is set, so the screen's own theme gives the
		// colour.
		return ThemeAttrs.getPrimaryTextColor(themeId != 0 ? ThemeAttrs.themedContext(this, themeId) : this);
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
		// Final, so screens hand over state only through onRetainCustomNonConfigurationInstance.
		return onRetainCustomNonConfigurationInstance();
	}

	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean handled)
	{
		// The action icons take the bar's text colour.
		int color = getToolbarTextColor();
		for (int i = 0; i < menu.size(); i++)
		{
			Drawable icon = menu.getItem(i).getIcon();
			if (icon != null)
				icon.mutate().setTint(color);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == android.R.id.home && isParentReachable())
		{
			// Up closes this screen, going back to whatever lies under it, rather than starting
			// the parent anew.
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
