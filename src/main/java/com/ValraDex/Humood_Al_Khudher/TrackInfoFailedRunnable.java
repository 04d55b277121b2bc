/*
 * Runnable for when track info cannot be fetched: it closes the loading dialog and shows a long
 * error toast on the podcast screen.
 */
package com.ValraDex.Humood_Al_Khudher;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {

    final Podcast28919 podcast;

    TrackInfoFailedRunnable(Podcast28919 podcast_) {
        podcast = podcast_;
    }

    @Override
    public final void run() {
        // Dialog 3 is the loading dialog.
        podcast.removeDialog(3);
        Toast.makeText(podcast,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }

}
