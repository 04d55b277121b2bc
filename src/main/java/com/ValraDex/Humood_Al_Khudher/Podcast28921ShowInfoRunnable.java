package com.ValraDex.Humood_Al_Khudher;

/**
 * Shows dialog 2 with only the item's title and description. The other fields are blanked so
 * values from an earlier item are not shown.
 */
final class Podcast28921ShowInfoRunnable implements Runnable {

final Podcast28921 owner;
final AudioItem item;
       
Podcast28921ShowInfoRunnable(Podcast28921 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
}

@Override
public final void run() {
    owner.removeDialog(3);
    
    // Make sure position finder isn't running while we show the dialog:
    owner.stopPositionFinder();
    // Here the wait comes before the fields are filled, unlike the track-info listener.
    owner.waitForMainThread();
	    
    // Fill in the title and description for the dialog:
	owner.trackInfoTitle = item.title;
	owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
	owner.trackInfoShoutcast = "";
	owner.trackInfoDescription = item.description;
	owner.updateTrackInfo();
	owner.showingTrackInfo = true;
	owner.showDialog(2);
}

}
