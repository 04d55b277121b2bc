/*
 * Handles TrackInfo for one AudioItem by closing dialog 3, filling the Podcast28922 track-info
 * fields from the item and the TrackInfo, and then showing dialog 2.
 */
package com.ValraDex.Humood_Al_Khudher;

final class Podcast28922$16 implements TrackInfoListener
{
    final Podcast28922 this$0;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        Podcast28922.access$4700(this$0);
        this$0.trackInfoTitle = item.title;
        // A null TrackInfo still opens the dialog, with artist, album and year blank and only the
        // item's own title and description.
        if (trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        Podcast28922.access$4500(this$0);
        // The flag is set after the fields are filled and before access$4900 runs, in the same
        // order as Podcast28922$17.
        this$0.showingTrackInfo = true;
        Podcast28922.access$4900(this$0);
        this$0.showDialog(2);
    }

    Podcast28922$16(Podcast28922 podcast28922_, AudioItem audioitem)
    {
        this$0 = podcast28922_;
        item = audioitem;
    }
}
