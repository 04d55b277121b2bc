/*
 * Fills the podcast screen's track-info fields from a loaded TrackInfo and the audio item, then
 * redisplays them; the title and description always come from the item, not from the loaded info.
 */
package com.ValraDex.Humood_Al_Khudher;

final class Podcast28929$16 implements TrackInfoListener
{
    final Podcast28929 podcast;
    final AudioItem item;

    Podcast28929$16(Podcast28929 p, AudioItem audioitem)
    {
        podcast = p;
        item = audioitem;
    }

    @Override
    public final void onInfoLoaded(TrackInfo trackinfo)
    {
            podcast.removeDialog(3);
            podcast.stopRefreshAnimation();
            podcast.trackInfoTitle = item.title;
            // A null TrackInfo blanks artist, album and year, so values from an earlier track are
            // not shown.
            if (trackinfo != null)
            {
                podcast.trackInfoArtist = trackinfo.artist;
                podcast.trackInfoAlbum = trackinfo.album;
                podcast.trackInfoYear = trackinfo.year;
            } else
            {
                podcast.trackInfoArtist = "";
                podcast.trackInfoAlbum = "";
                podcast.trackInfoYear = "";
            }
            // The Shoutcast field is cleared on both paths.
            podcast.trackInfoShoutcast = "";
            podcast.trackInfoDescription = item.description;
            podcast.resetTrackInfoViews();
            podcast.showingTrackInfo = true;
            podcast.refreshTrackInfo();
            podcast.showDialog(2);
        }
}
