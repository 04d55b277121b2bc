package com.ValraDex.Humood_Al_Khudher;

import android.content.Context;

/**
 * The app's name and the sections' analytics ids and labels.
 */
public final class AppUtils
{
	private static final String SECTION_PREFIX = ".Podcast";
	private static final int FIRST_SECTION = 28916;

	private AppUtils()
	{
	}

	/** The resource id of the app's title, the fallback for getAppName. */
	public static int getAppTitleId(Context context)
	{
		int labelRes = context.getApplicationInfo().labelRes;
		return labelRes != 0 ? labelRes : R.string.app_name;
	}

	/** The app's label, or the title with the given resource id (-1 = none). */
	public static String getAppName(Context context, int titleId)
	{
		CharSequence label = context.getApplicationInfo().loadLabel(context.getPackageManager());
		if(label != null && label.length() > 0)
			return label.toString();
		return titleId > 0 ? context.getString(titleId) : "";
	}

	/** The section index of a list screen's class name, -1 when it names none. */
	public static int getActivityId(Context context, String className)
	{
		String prefix = context.getPackageName() + SECTION_PREFIX;
		if(className == null || !className.startsWith(prefix))
			return -1;
		try
		{
			int index = Integer.parseInt(className.substring(prefix.length())) - FIRST_SECTION;
			return index >= 0 && index < MainActivity.SECTION_TITLES.length ? index : -1;
		}
		catch(NumberFormatException e)
		{
			return -1;
		}
	}

	/** The title of the section with that index, "" for none. */
	public static String getActivityName(Context context, int id)
	{
		return id >= 0 && id < MainActivity.SECTION_TITLES.length ? context.getString(MainActivity.SECTION_TITLES[id]) : "";
	}
}
