/*
 * Callback that fills the podcast object's track-info fields from the item's title and description
 * plus the received artist, album and year, then shows dialog 2.
 */
package com.ValraDex.Humood_Al_Khudher;

final class TrackInfoReadyListener implements TrackInfoListener {
    
    final Podcast28925 podcast;
    final AudioItem item;
    
    TrackInfoReadyListener(
        final Podcast28925 podcast, final AudioItem item
    ) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        podcast.removeDialog(3);
        podcast.finishTrackInfoRequest();
        
        podcast.trackInfoTitle = item.title;
        // A null TrackInfo still shows the dialog, with artist, album and year set to empty
        // strings rather than null.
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

        podcast.applyTrackInfo();
        podcast.showingTrackInfo = true;
        // Here prepareTrackInfoDialog runs after the fields are applied, whereas the fallback task
        // calls it before setting them.
        podcast.prepareTrackInfoDialog();
        podcast.showDialog(2);
    }
}
