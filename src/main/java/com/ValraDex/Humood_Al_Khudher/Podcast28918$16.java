/*
 * Fills the podcast's info fields for one AudioItem when track info arrives, then removes dialog 3
 * and shows dialog 2 with those values.
 */
package com.ValraDex.Humood_Al_Khudher;

final class Podcast28918$16
    implements TrackInfoListener
{

	Podcast28918$16(Podcast28918 podcast, AudioItem item)
    {
        this.this$0 = podcast;
        track = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        this$0.clearTrackInfo();
        this$0.infoTitle = track.title;
        // With null trackinfo, artist, album and year become empty strings, while title and
        // description still come from the AudioItem.
        if (trackinfo != null)
        {
            this$0.infoArtist = trackinfo.artist;
            this$0.infoAlbum = trackinfo.album;
            this$0.infoYear = trackinfo.year;
        } else
        {
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoYear = "";
        }
        this$0.infoShoutcast = "";
        this$0.infoDescription = track.description;
        // All fields are set before refreshInfoView and prepareInfoDialog run, so both see this
        // track's values.
        this$0.refreshInfoView();
        this$0.showingTrackInfo = true;
        this$0.prepareInfoDialog();
        this$0.showDialog(2);
    }

    final Podcast28918 this$0;
    final AudioItem track;
}
