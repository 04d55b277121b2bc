/*
 * Removes the activity's dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.ValraDex.Humood_Al_Khudher;

import android.widget.Toast;

final class ToastUnableRunnable
    implements Runnable
{
    final Podcast28926 activity;

    ToastUnableRunnable(Podcast28926 podcast28926)
    {
        activity = podcast28926;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
