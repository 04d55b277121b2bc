/*
 * Fills the Podcast28927 track-info fields from a finished TrackInfo lookup for one AudioItem,
 * then swaps dialog 3 for dialog 2.
 */
package com.ValraDex.Humood_Al_Khudher;

final class Podcast28927$16 implements TrackInfoListener {
    Podcast28927$16(Podcast28927 podcast, AudioItem pi) {
        outer = podcast;
        item = pi;
    }

    final Podcast28927 outer;
    final AudioItem item;

    @Override
    public final void trackInfoListComplete(TrackInfo trackInfo) {
        outer.removeDialog(3);
        Podcast28927.clearTrackInfo(outer);

        outer.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year set to empty strings
        // rather than null.
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // The fields are filled and the views updated before the dialog is prepared and shown.
        Podcast28927.updateTrackInfoViews(outer);
        outer.showingTrackInfo = true;
        Podcast28927.prepareTrackInfoDialog(outer);
        outer.showDialog(2);
    }
}
