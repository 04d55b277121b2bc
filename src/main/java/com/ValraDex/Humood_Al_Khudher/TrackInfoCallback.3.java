/*
 * Listener that fills the activity's track-info fields when track info arrives, then saves them,
 * marks track info as showing, refreshes the dialog and shows dialog 2. Title and description
 * always come from the AudioItem, while artist, album and year come from the TrackInfo.
 */
package com.ValraDex.Humood_Al_Khudher;

final class TrackInfoCallback implements TrackInfoListener {
    final Podcast28926 activity;
    final AudioItem item;

    TrackInfoCallback(Podcast28926 podcast28926, AudioItem audioItem) {
        activity = podcast28926;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        activity.removeDialog(3);
        activity.unmuteAudioStream();
        activity.trackInfoTitle = item.title;
        // A null TrackInfo leaves artist, album and year as empty strings, so the activity never
        // stores null for them here.
        if(trackinfo != null) {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // Shoutcast is blank on both branches; nothing in TrackInfo feeds it.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.saveTrackInfo();
        activity.showingTrackInfo = true;
        activity.updateTrackInfoDialog();
        activity.showDialog(2);
    }
}
