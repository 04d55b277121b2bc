/*
 * Runnable that fills the podcast object's track-info fields from the item alone, leaving the
 * fetched metadata blank, and then shows dialog 2.
 */
package com.ValraDex.Humood_Al_Khudher;

final class TrackInfoFallbackTask implements Runnable {
    
    final Podcast28925 podcast;
    final AudioItem item;
    
    TrackInfoFallbackTask(
        final Podcast28925 podcast, final AudioItem item
    ) {
        this.podcast = podcast;
        this.item = item;
    }
    
    /*
     * Shows the track info dialog with only the item's own title and description.
     */
    @Override
    public final void run() {
        podcast.removeDialog(3);
        podcast.finishTrackInfoRequest();
        
        podcast.prepareTrackInfoDialog();
        
        podcast.trackInfoTitle = item.title;
        // Artist, album, year and shoutcast are set to empty strings, replacing any values an
        // earlier request left in these shared fields.
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;

        podcast.applyTrackInfo();
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }
}
