package com.ValraDex.Humood_Al_Khudher;

/**
 * Listener for load events of loading metadata of a track.
 */
final class TrackMetadataLoadListener implements TrackMetadataLoader.LoadListener {
    /** Activity that created this track metadata listener. */
    final Podcast28920 activity;

    /** Podcast track item. */
    final AudioItem trackItem;

    /**
     * Create listener for events of loading metadata of given track.
     *
     * @param anAudiocast Activity that shows the track info
     * @param aTrackItem Podcast track
     */
    TrackMetadataLoadListener(
            Podcast28920 anAudiocast, AudioItem aTrackItem) {
        activity = anAudiocast;
        trackItem = aTrackItem;
    }

    @Override
    public void onLoaded(ListenerStats listenerStats) {
        // Show track info
        final TrackMetadataLoadListener listener = this;
        // The listener itself holds the track, so each load reports against the track it was
        // created for.
        Podcast28920.access$2700(activity, listener.trackItem, listenerStats);
    }

    @Override
    public void onLoadFailed(String lastBadHtml, int statusCode) {
        // Only codes -3 and -1 record the page source. Any other failure code leaves
        // activity.lastBadHtml as it was and does nothing else.
        if ((statusCode == -3) ||
                (statusCode == -1)) {
            // Remember HTML source of page that failed with one of these codes
            activity.lastBadHtml = lastBadHtml;
        }
    }
}
