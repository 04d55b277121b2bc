/*
 * Shows track info for one audio item without looked-up details, following the same steps
 * Podcast28917$16 takes for a null result: artist, album and year stay empty, and the title and
 * description come from the item.
 */
package com.ValraDex.Humood_Al_Khudher;

final class Podcast28917$17 implements Runnable
{
    final Podcast28917 activity;
    final AudioItem audioItem;
    
    Podcast28917$17(final Podcast28917 activity, final AudioItem item) {
        this.activity = activity;
        this.audioItem = item;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.clearTrackInfo();
        this.activity.trackInfoTitle = this.audioItem.title;
        final Podcast28917 podcast = this.activity;
        final String s = "";
        podcast.trackInfoArtist = s;
        podcast.trackInfoAlbum = s;
        podcast.trackInfoYear = s;
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.audioItem.description;
        this.activity.updateTrackInfoViews();
        // Keeps the same order as the track-info listener, setting the flag before
        // prepareTrackInfoDialog.
        this.activity.showingTrackInfo = true;
        this.activity.prepareTrackInfoDialog();
        this.activity.showDialog(2);
    }
}
