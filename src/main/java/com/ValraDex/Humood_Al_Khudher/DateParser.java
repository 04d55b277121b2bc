package com.ValraDex.Humood_Al_Khudher;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Parses the publication dates that feeds give (RFC 822, as RSS 2.0 has them, or ISO 8601).
 */
public final class DateParser
{
	private static final String[] FORMATS = {
		"EEE, d MMM yyyy HH:mm:ss zzz",
		"EEE, d MMM yyyy HH:mm:ss Z",
		"d MMM yyyy HH:mm:ss zzz",
		"EEE, d MMM yyyy",
		"yyyy-MM-dd'T'HH:mm:ssZ",
		"yyyy-MM-dd"
	};

	private DateParser()
	{
	}

	/** The date, or null when the text is in none of the known forms. */
	public static Date parse(String text)
	{
		if(text == null)
			return null;
		for(String format : FORMATS)
		{
			try
			{
				return new SimpleDateFormat(format, Locale.US).parse(text.trim());
			}
			catch(ParseException e)
			{
				// try the next form
			}
		}
		return null;
	}
}
