package com.ValraDex.Humood_Al_Khudher;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads the toolbar's colour from the theme and picks a readable colour for controls on it.
 */
public final class ThemeUtils
{
	private ThemeUtils()
	{
	}

	/** The style or theme an attribute points at, 0 when the theme does not set it. */
	public static int resolveAttribute(Context context, int attr)
	{
		TypedValue value = new TypedValue();
		if(!context.getTheme().resolveAttribute(attr, value, true))
			return 0;
		return value.resourceId;
	}

	/** The background colour (colorPrimary) that a toolbar style gives. */
	public static int getToolbarColor(Context context, int styleRes)
	{
		TypedArray a = context.obtainStyledAttributes(styleRes, new int[] { R.attr.colorPrimary });
		try
		{
			return a.getColor(0, Color.BLACK);
		}
		finally
		{
			a.recycle();
		}
	}

	/** 87% white on a dark colour, 87% black on a light one. */
	public static int getContrastColor(int color)
	{
		double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
		return luminance < 0.5 ? 0xDFFFFFFF : 0xDF000000;
	}
}
