/*
 * Closes dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.ValraDex.Humood_Al_Khudher;

import android.widget.Toast;

final class Podcast28924$18
implements Runnable
{
    final Podcast28924 podcast;

    Podcast28924$18(Podcast28924 podcast)
    {
        this.podcast = podcast;
    }

    @Override
    public final void run()
    {
        podcast.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(podcast,
                       R.string.unable_to_get_track_info,
                       1).show();
    }
}
