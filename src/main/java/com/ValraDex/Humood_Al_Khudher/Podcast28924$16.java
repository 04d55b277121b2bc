/*
 * Fills the owner's track-info fields from a lookup result, then removes dialog 3 and shows dialog
 * 2 with those values.
 */
package com.ValraDex.Humood_Al_Khudher;

final class Podcast28924$16
implements TrackInfoListener
{
    final AudioItem item;
    final Podcast28924 podcast;

    Podcast28924$16(Podcast28924 podcast, AudioItem item)
    {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        podcast.removeDialog(3);
        podcast.clearTrackInfoState();
        podcast.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year left blank. Title and
        // description always come from the item.
        if (null != info)
        {
            podcast.trackInfoArtist = info.artist;
            podcast.trackInfoAlbum = info.album;
            podcast.trackInfoYear = info.year;
        }
        else
        {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        // The text update and dialog preparation run only after every field is set, so dialog 2 is
        // built from the new values.
        podcast.updateTrackInfoText();
        podcast.showingTrackInfo = true;
        podcast.prepareTrackInfoDialog();
        podcast.showDialog(2);
    }

}
