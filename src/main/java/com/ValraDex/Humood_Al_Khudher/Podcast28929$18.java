/*
 * Runnable that closes dialog 3 and shows a toast saying the track info could not be obtained.
 */
package com.ValraDex.Humood_Al_Khudher;

import android.widget.Toast;

final class Podcast28929$18 implements Runnable
{
    final Podcast28929 podcast;

    Podcast28929$18(Podcast28929 p)
    {
        podcast = p;
    }

    @Override
    public final void run()
        {
            podcast.removeDialog(3);
            // Duration 1 is Toast.LENGTH_LONG.
            Toast.makeText(podcast, R.string.unable_to_get_track_info, 1).show();
        }
}
