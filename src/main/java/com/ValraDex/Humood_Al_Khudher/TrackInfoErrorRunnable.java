package com.ValraDex.Humood_Al_Khudher;

import android.widget.Toast;

/**
 * Runnable to show error after loading of track info fails.
 */
final class TrackInfoErrorRunnable implements Runnable {
    /** UI thread activity that started this runnable. */
    final Podcast28920 activity;

    /**
     * Post a runnable to UI thread to show that track info could not be loaded.
     *
     * @param anAudiocast Activity that shows the error
     */
    TrackInfoErrorRunnable(Podcast28920 anAudiocast) {
        activity = anAudiocast;
    }

    @Override
    public void run() {
        // This must run on the UI thread, because Toast.makeText needs a Looper thread and dialogs
        // belong to the activity.
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info,
                       Toast.LENGTH_LONG).show();
    }
}
