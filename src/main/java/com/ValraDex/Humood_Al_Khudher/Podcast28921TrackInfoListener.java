package com.ValraDex.Humood_Al_Khudher;

/**
 * Fills the owner's track-info fields for the loaded item and shows dialog 2.
 */
final class Podcast28921TrackInfoListener implements TrackInfoListener {

final Podcast28921 owner;
final AudioItem item;
        
Podcast28921TrackInfoListener(Podcast28921 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
}

@Override
public final void onTrackInfoLoaded(TrackInfo trackInfo) {
    owner.removeDialog(3);
    
    // Make sure position finder isn't running while we show the dialog:
    owner.stopPositionFinder();
    
    // Fill in the track info for the dialog:
    owner.trackInfoTitle = item.title;
	// With no track info, the fields are blanked so values from an earlier item are not shown.
	if (trackInfo != null) {
	    owner.trackInfoArtist = trackInfo.artist;
	    owner.trackInfoAlbum = trackInfo.album;
	    owner.trackInfoYear = trackInfo.year;
	}
	else {
	    owner.trackInfoArtist = "";
	    owner.trackInfoAlbum = "";
	    owner.trackInfoYear = "";
	}
	owner.trackInfoShoutcast = "";
	owner.trackInfoDescription = item.description;
	owner.updateTrackInfo();
	    
	owner.showingTrackInfo = true;
	    
    // Wait until the main thread is ready:
    owner.waitForMainThread();
	    
	owner.showDialog(2);
}

}
