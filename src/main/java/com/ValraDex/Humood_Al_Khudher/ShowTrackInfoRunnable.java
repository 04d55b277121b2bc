package com.ValraDex.Humood_Al_Khudher;

/**
 * Runnable to show track info.
 */
final class ShowTrackInfoRunnable implements Runnable {
    /** UI thread activity that started this runnable. */
    final Podcast28920 activity;

    /** Track item. */
    final AudioItem trackItem;

    /**
     * Post a runnable to UI thread to show track info for given track.
     *
     * @param anAudiocast Activity that shows the track info
     * @param aTrackItem Track item
     */
    ShowTrackInfoRunnable(
            Podcast28920 anAudiocast, AudioItem aTrackItem) {
        activity = anAudiocast;
        trackItem = aTrackItem;
    }

    @Override
    public void run() {
        // This touches dialogs and activity fields, so it must run on the UI thread.
        activity.removeDialog(3);
        Podcast28920.access$4700(activity);

        // No track info available
        Podcast28920.access$4900(activity);
        // These are the same fields TrackInfoCallback fills. Everything except the title and
        // description is set blank because no metadata is available.
        activity.trackInfoTitle = trackItem.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = trackItem.description;
        Podcast28920.access$4500(activity);

        // Show track info
        activity.showingTrackInfo = true;
        // The fields above are set before the dialog is requested.
        activity.showDialog(2);
    }
}
