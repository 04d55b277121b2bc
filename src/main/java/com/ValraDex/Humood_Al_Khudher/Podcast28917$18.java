/*
 * Closes dialog 3 on the activity and shows the unable_to_get_track_info string as a toast.
 */
package com.ValraDex.Humood_Al_Khudher;

import android.widget.Toast;

final class Podcast28917$18 implements Runnable
{
    final Podcast28917 activity;

    Podcast28917$18(final Podcast28917 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
