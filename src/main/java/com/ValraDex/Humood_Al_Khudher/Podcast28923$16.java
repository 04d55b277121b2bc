/*
 * Fills the owner's track-info fields for one AudioItem from a loaded TrackInfo, then refreshes
 * the track-info menu and shows dialog 2.
 */
package com.ValraDex.Humood_Al_Khudher;

final class Podcast28923$16 implements TrackInfoListener {
    final Podcast28923 this$0;
    final AudioItem val$item;

    Podcast28923$16(final Podcast28923 this$0, final AudioItem val$item) {
        super();
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void onTrackInfoLoaded(final TrackInfo trackInfo) {
        this$0.removeDialog(3);
        this$0.resetTrackInfo();
        this$0.trackInfoTitle = val$item.title;
        // A null TrackInfo still leads to the dialog: title and description come from the item,
        // and artist, album and year are set to empty strings.
        if (trackInfo != null) {
            this$0.trackInfoArtist = trackInfo.artist;
            this$0.trackInfoAlbum = trackInfo.album;
            this$0.trackInfoYear = trackInfo.year;
        }
        else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.applyTrackInfo();
        this$0.showingTrackInfo = true;
        this$0.updateTrackInfoMenu();
        this$0.showDialog(2);
    }
}
