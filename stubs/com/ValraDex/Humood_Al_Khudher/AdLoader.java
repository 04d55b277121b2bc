/*
 * Stand-in for the ad network (not part of the app): the ad calls the screens make show no ad,
 * and an action deferred until after an interstitial runs at once.
 */
package com.ValraDex.Humood_Al_Khudher;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdLoader
{
	private AdLoader()
	{
	}

	/** Would load a banner into the container (which may be null); shows none. */
	public static void loadBanner(Activity activity, LinearLayout container)
	{
	}

	/** Would show an interstitial first; runs the action at once. */
	public static void showInterstitial(Activity activity, AdIntentAction action)
	{
		action.run();
	}

	/** Would let an interstitial be due again after a restart. */
	public static void onActivityRestart()
	{
	}

	public static void onActivityStop(Activity activity)
	{
	}
}
