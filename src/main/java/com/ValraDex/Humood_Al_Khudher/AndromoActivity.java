package com.ValraDex.Humood_Al_Khudher;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: onCreate sets the screen's content (setContentView()) and its
 * toolbar, with Up to the parent screen that getParentClassNamesArray() names.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
	/** Tells whether a screen's parent can be navigated to. */
	public static class ActivityHelper
	{
		public ActivityHelper()
		{
		}

		/**
		 * True when the navigation style is the app's ("material", Up in the toolbar) and one of
		 * the screen's parent classes is a screen of this app.
		 */
		public boolean isReachable(Activity activity, String style)
		{
			if(!"material".equals(style) || !(activity instanceof AndromoActivity))
				return false;
			String[] parents = ((AndromoActivity) activity).getParentClassNamesArray();
			return parents != null && findParent(activity, parents) != null;
		}
	}

	private static String findParent(Activity activity, String[] parents)
	{
		for(String name : parents)
		{
			try
			{
				activity.getPackageManager().getActivityInfo(new ComponentName(activity, name), 0);
				return name;
			}
			catch(PackageManager.NameNotFoundException e)
			{
				// not a screen of this app
			}
		}
		return null;
	}

	protected Toolbar toolbar;

	/** Sets the screen's layout; called by onCreate before it returns. */
	protected abstract void setContentView();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView();
		if(isToolbarEnabled())
		{
			toolbar = (Toolbar) findViewById(R.id.toolbar);
			if(toolbar != null)
				setSupportActionBar(toolbar);
			ActionBar actionBar = getSupportActionBar();
			if(actionBar != null && isParentReachable())
				actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}

	/** Once the screen's own onCreate is done: its toolbar colour, then a late ad load. */
	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		int color = -1;
		Drawable background = toolbar == null ? null : toolbar.getBackground();
		if(background instanceof ColorDrawable)
			color = ((ColorDrawable) background).getColor();
		onToolbarSwatchReady(color, color == -1 ? -1 : ThemeUtils.getContrastColor(color));
		onDelayedAdLoad();
	}

	protected void setToolbarTitle(int titleRes)
	{
		setTitle(titleRes);
		ActionBar actionBar = getSupportActionBar();
		if(actionBar != null)
			actionBar.setTitle(titleRes);
	}

	/** Ends a screen's menu creation; the menu shows when showMenu is true. */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showMenu)
	{
		super.onCreateOptionsMenu(menu);
		return showMenu;
	}

	/** Up: a detail screen returns to the screen below it, others open their parent. */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if(item.getItemId() == android.R.id.home)
		{
			String parent = isDetailActivity() ? null : findParent(this, getParentClassNamesArray());
			if(parent != null)
				startActivity(new Intent().setClassName(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/** Called when ads may load late; the screens reload their banner. */
	public void onDelayedAdLoad()
	{
	}

	/** The toolbar's colour and a readable colour on it, -1 for none. */
	protected void onToolbarSwatchReady(int toolbarColor, int bestComplementaryColor)
	{
	}

	protected boolean isToolbarEnabled()
	{
		return true;
	}

	protected boolean isParentReachable()
	{
		return false;
	}

	protected boolean isDetailActivity()
	{
		return false;
	}

	public String[] getParentClassNamesArray()
	{
		return new String[0];
	}

	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	protected String getActivityTitleForAnalytics()
	{
		return null;
	}

	protected String getActivityTypeForAnalytics()
	{
		return null;
	}
}
