/*
 * Closes dialog 3 and tells the user, through a toast, that track info could not be fetched.
 */
package com.ValraDex.Humood_Al_Khudher;

import android.widget.Toast;

final class Podcast28922$18
    implements Runnable
{
    final Podcast28922 this$0;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    Podcast28922$18(Podcast28922 podcast28922_)
    {
        this$0 = podcast28922_;
    }
}
