/*
 * Shows the track-info dialog for one AudioItem without any TrackInfo: it closes dialog 3, keeps
 * the item's title and description, blanks the other fields, and opens dialog 2 in the same order
 * of steps as the listener in Podcast28922$16.
 */
package com.ValraDex.Humood_Al_Khudher;

final class Podcast28922$17
    implements Runnable
{
    final Podcast28922 this$0;
    final AudioItem item;

    @Override
    public final void run()
    {
        // access$4900 runs after the fields and showingTrackInfo are set, as on the listener path.
        this$0.removeDialog(3);
        Podcast28922.access$4700(this$0);
        this$0.trackInfoTitle = item.title;
        // Each field is reset to an empty string, so nothing from an earlier dialog is left
        // showing.
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        Podcast28922.access$4500(this$0);
        this$0.showingTrackInfo = true;
        Podcast28922.access$4900(this$0);
        this$0.showDialog(2);
    }

    Podcast28922$17(Podcast28922 podcast28922_, AudioItem audioitem)
    {
        this$0 = podcast28922_;
        item = audioitem;
    }
}
