/*
 * Receives the track info loaded for one audio item. It closes the loading dialog, copies the
 * item's title and description and the loaded artist, album and year onto the podcast, then builds
 * and shows the track-info dialog.
 */
package com.ValraDex.Humood_Al_Khudher;

final class TrackInfoCallback implements TrackInfoListener {

    final Podcast28919 podcast;
    final AudioItem item;

    TrackInfoCallback(Podcast28919 podcast_, AudioItem item_) {
        podcast = podcast_;
        item = item_;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        // Dialog 3 is the loading dialog, dialog 2 shows the track info.
        podcast.removeDialog(3);
        podcast.showTrackNumberSpinner();
        podcast.trackInfoTitle = item.title;
        // When trackInfo is null, empty strings are used instead, so the dialog never keeps the
        // artist, album or year of a previous item.
        if (trackInfo != null) {
            podcast.trackInfoArtist = trackInfo.artist;
            podcast.trackInfoAlbum = trackInfo.album;
            podcast.trackInfoYear = trackInfo.year;
        } else {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        podcast.createTrackInfoDialog();
        podcast.showingTrackInfo = true;
        // The dialog is updated after the fields are set and after it is created, so it shows the
        // values just copied.
        podcast.updateTrackInfoDialog();
        podcast.showDialog(2);
    }

}
