/*
 * Fills the activity's track-info fields from the AudioItem alone, with artist, album, year and
 * shoutcast left blank. It then saves them, marks track info as showing and shows dialog 2, after
 * removing dialog 3 and unmuting the audio stream.
 */
package com.ValraDex.Humood_Al_Khudher;

final class ShowTrackInfoRunnable
    implements Runnable
{
    final Podcast28926 activity;
    final AudioItem item;

    ShowTrackInfoRunnable(Podcast28926 podcast28926, AudioItem audioItem)
    {
        activity = podcast28926;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.unmuteAudioStream();
        activity.updateTrackInfoDialog();
        // These are the same fields TrackInfoCallback sets when it gets no TrackInfo.
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.saveTrackInfo();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
