package com.ValraDex.Humood_Al_Khudher;

/**
 * Callback for listening to retrieved track metadata.
 */
final class TrackInfoCallback implements TrackInfoListener {
    /** Activity that created this track info callback. */
    final Podcast28920 activity;

    /** Podcast track item. */
    final AudioItem trackItem;

    /**
     * Create callback for track info for given track.
     *
     * @param anAudiocast Activity that shows the track info
     * @param aTrackItem Podcast track
     */
    TrackInfoCallback(
            Podcast28920 anAudiocast, AudioItem aTrackItem) {
        activity = anAudiocast;
        trackItem = aTrackItem;
    }

    @Override
    public void onTrackInfo(TrackInfo trackInfo) {
        // Cancel progress dialog
        activity.removeDialog(3);
        Podcast28920.access$4700(activity);

        // Keep track info, including artist, album and year
        activity.trackInfoTitle = trackItem.title;
        // A null trackInfo still opens the dialog, with artist, album and year blank instead of
        // null.
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // This is always cleared here. The title and description always come from the track item,
        // never from trackInfo.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = trackItem.description;

        Podcast28920.access$4500(activity);

        // Show track info dialog
        activity.showingTrackInfo = true;
        Podcast28920.access$4900(activity);
        // All track info fields are filled before showDialog(2) is called.
        activity.showDialog(2);
    }
}
