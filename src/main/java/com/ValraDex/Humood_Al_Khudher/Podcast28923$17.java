/*
 * Shows dialog 2 for one AudioItem using only the item's own title and description, with the
 * artist, album, year and Shoutcast fields cleared.
 */
package com.ValraDex.Humood_Al_Khudher;

final class Podcast28923$17 implements Runnable {
    final Podcast28923 this$0;
    final AudioItem val$item;

    Podcast28923$17(final Podcast28923 this$0, final AudioItem val$item) {
        super();
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void run() {
        // Dialog 3 is removed before the fields are reset, the same order used when a TrackInfo
        // arrives in Podcast28923$16.
        this$0.removeDialog(3);
        this$0.resetTrackInfo();
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.applyTrackInfo();
        this$0.showingTrackInfo = true;
        // Called after showingTrackInfo is set, so the menu sees that track info is showing.
        this$0.updateTrackInfoMenu();
        this$0.showDialog(2);
    }
}
