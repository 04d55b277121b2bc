/*
 * Runnable that shows the info dialog for one AudioItem with no track info: title and description
 * come from the item, and every other field is empty.
 */
package com.ValraDex.Humood_Al_Khudher;

final class Podcast28918$17
    implements Runnable
{

	Podcast28918$17(Podcast28918 podcast, AudioItem item)
    {
        this.this$0 = podcast;
        track = item;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.clearTrackInfo();
        this$0.infoTitle = track.title;
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoYear = "";
        this$0.infoShoutcast = "";
        this$0.infoDescription = track.description;
        // The view refresh and dialog preparation follow the field updates so dialog 2 shows this
        // track.
        this$0.refreshInfoView();
        this$0.showingTrackInfo = true;
        this$0.prepareInfoDialog();
        this$0.showDialog(2);
    }

    final Podcast28918 this$0;
    final AudioItem track;
}
