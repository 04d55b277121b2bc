/*
 * Shows the track-info dialog for an item without looked-up metadata. Title and description come
 * from the item, every other field is blank, then dialog 3 is removed and dialog 2 shown.
 */
package com.ValraDex.Humood_Al_Khudher;

final class Podcast28924$17
implements Runnable
{
    final AudioItem item;
    final Podcast28924 podcast;

    Podcast28924$17(Podcast28924 podcast, AudioItem item)
    {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run()
    {
        podcast.removeDialog(3);
        podcast.clearTrackInfoState();
        podcast.trackInfoTitle = item.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        // Same order as the listener path given a null result: fields first, then the text update,
        // the flag, dialog preparation and display.
        podcast.updateTrackInfoText();
        podcast.showingTrackInfo = true;
        podcast.prepareTrackInfoDialog();
        podcast.showDialog(2);
    }
}
