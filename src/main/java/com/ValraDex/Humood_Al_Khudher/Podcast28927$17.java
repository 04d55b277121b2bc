/*
 * Runnable that shows the track-info dialog using only the AudioItem's own title and description,
 * for when no TrackInfo is available.
 */
package com.ValraDex.Humood_Al_Khudher;

final class Podcast28927$17 implements Runnable {
    Podcast28927$17(Podcast28927 podcast, AudioItem pi) {
        outer = podcast;
        item = pi;
    }

    final Podcast28927 outer;
    final AudioItem item;

    @Override
    public final void run() {
        outer.removeDialog(3);
        Podcast28927.clearTrackInfo(outer);
        outer.trackInfoTitle = item.title;
        // The other fields are set to empty strings, not null, matching the null-result path of
        // the TrackInfo listener.
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Podcast28927.updateTrackInfoViews(outer);
        outer.showingTrackInfo = true;
        Podcast28927.prepareTrackInfoDialog(outer);
        outer.showDialog( 2 );	
    }
}
