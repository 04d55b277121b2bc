/*
 * Runnable that removes dialog 3 and shows a long toast saying the track info could not be got,
 * without showing dialog 2.
 */
package com.ValraDex.Humood_Al_Khudher;

import android.widget.Toast;

final class UnableToGetTrackInfoTask implements Runnable {
    
    final Podcast28925 podcast;
    
    UnableToGetTrackInfoTask(
        final Podcast28925 podcast
    ) {
        this.podcast = podcast;
    }
    
    @Override
    public final void run() {
        podcast.removeDialog(3);
        // The podcast object serves as the Context for the toast.
        Toast.makeText(
            podcast, 
            R.string.unable_to_get_track_info, 
            Toast.LENGTH_LONG
        ).show();
    }
}
