/*
 * Removes dialog 3 and shows the unable-to-get-track-info message as a toast; duration 1 equals
 * Toast.LENGTH_LONG.
 */
package com.ValraDex.Humood_Al_Khudher;

import android.widget.Toast;

final class Podcast28918$18
    implements Runnable
{

	Podcast28918$18(Podcast28918 podcast)
    {
        this.this$0 = podcast;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    final Podcast28918 this$0;
}
