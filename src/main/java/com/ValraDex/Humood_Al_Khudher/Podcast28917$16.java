/*
 * Handles a track-info result for one audio item: it closes dialog 3 and resets the activity's
 * track-info fields, fills them from the result or with empty strings when the result is null,
 * then refreshes the views and opens dialog 2.
 */
package com.ValraDex.Humood_Al_Khudher;

final class Podcast28917$16 implements TrackInfoListener
{
    final Podcast28917 activity;
    final AudioItem audioItem;
    
    Podcast28917$16(final Podcast28917 activity, final AudioItem item) {
        this.activity = activity;
        this.audioItem = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.clearTrackInfo();
        this.activity.trackInfoTitle = this.audioItem.title;
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        }
        else {
            final Podcast28917 podcast = this.activity;
            final String s = "";
            podcast.trackInfoArtist = s;
            podcast.trackInfoAlbum = s;
            podcast.trackInfoYear = s;
        }
        // The shoutcast field is always cleared here, and the description always comes from the
        // audio item rather than from the track info.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.audioItem.description;
        this.activity.updateTrackInfoViews();
        // Set before prepareTrackInfoDialog so the menu reflects the track info being shown.
        this.activity.showingTrackInfo = true;
        this.activity.prepareTrackInfoDialog();
        this.activity.showDialog(2);
    }
}
