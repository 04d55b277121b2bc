/*
 * Stand-in for the ad network (not part of the app): the action run after an interstitial,
 * which starts the screen it holds.
 */
package com.ValraDex.Humood_Al_Khudher;

import android.app.Activity;
import android.content.Intent;

public class AdIntentAction implements Runnable
{
	private final Activity activity;
	private final Intent intent;

	public AdIntentAction(Activity activity, Intent intent)
	{
		this.activity = activity;
		this.intent = intent;
	}

	@Override
	public void run()
	{
		activity.startActivity(intent);
	}
}
