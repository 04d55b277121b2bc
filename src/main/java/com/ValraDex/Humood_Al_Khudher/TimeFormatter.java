package com.ValraDex.Humood_Al_Khudher;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Formats playback times ("m:ss", "h:mm:ss") and download sizes for the screens.
 */
public final class TimeFormatter
{
	private TimeFormatter()
	{
	}

	/** A position or duration in ms; a negative one shows as 0:00. */
	public static String format(int millis)
	{
		return formatSeconds(millis / 1000);
	}

	/** A duration in seconds. */
	public static String formatSeconds(int seconds)
	{
		if(seconds < 0)
			seconds = 0;
		int hours = seconds / 3600;
		int minutes = seconds / 60 % 60;
		if(hours > 0)
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
		return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
	}

	/** Fills a "%1$s of %2$s" format with two byte counts. */
	public static String formatProgress(Context context, long bytes, long totalBytes, String format)
	{
		return String.format(format, Formatter.formatShortFileSize(context, bytes),
			Formatter.formatShortFileSize(context, totalBytes));
	}

	/** Fills a "%1$s" format with a byte count. */
	public static String formatBytes(Context context, long bytes, String format)
	{
		return String.format(format, Formatter.formatShortFileSize(context, bytes));
	}

	/** A byte count in kilobytes, for an int ProgressBar. */
	public static int toProgressUnits(long bytes)
	{
		return (int) (bytes / 1024);
	}
}
