/*
 * Runnable that closes the loading dialog and shows the track-info dialog for one audio item,
 * filled with only the item's title and description and with the other metadata fields blank.
 */
package com.ValraDex.Humood_Al_Khudher;

final class RefreshTrackInfoRunnable implements Runnable {

    final Podcast28919 podcast;
    final AudioItem item;

    RefreshTrackInfoRunnable(Podcast28919 podcast_,
                             AudioItem item_) {

        podcast = podcast_;
        item = item_;

    }

    @Override
    public final void run() {
        // Dialog 3 is the loading dialog, dialog 2 shows the track info.
        podcast.removeDialog(3);
        podcast.showTrackNumberSpinner();
        podcast.updateTrackInfoDialog();
        podcast.trackInfoTitle = item.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        // The dialog is created after all fields are set so it shows this item's values.
        // showingTrackInfo is set before the dialog is shown.
        podcast.createTrackInfoDialog();
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }

}
