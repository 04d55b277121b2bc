package com.ValraDex.Humood_Al_Khudher;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out PendingIntent request codes, a new one per call, so that two PendingIntents for the
 * same action are never merged.
 */
public final class RequestCodes
{
	private static final AtomicInteger last = new AtomicInteger(1000);

	private RequestCodes()
	{
	}

	public static int next()
	{
		return last.incrementAndGet();
	}
}
