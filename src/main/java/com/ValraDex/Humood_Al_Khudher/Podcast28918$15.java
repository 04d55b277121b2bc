/*
 * Listener tied to one Podcast28918 and one AudioItem: a successful metadata load shows that
 * track's info with the listener stats, and a load error may keep the returned html.
 */
package com.ValraDex.Humood_Al_Khudher;

final class Podcast28918$15
    implements MetadataFetcher.LoadListener
{

	Podcast28918$15(Podcast28918 podcast, AudioItem item)
    {
        this.this$0 = podcast;
        track = item;
    }

    @Override
    public final void onLoaded(ListenerStats listenerstats)
    {
        this$0.showTrackInfo(track, listenerstats);
    }

    @Override
    public final void onLoadError(String html, int code)
    {
		// Only codes -3 and -1 store the html; any other code is ignored.
		if (code == -3 || code == -1) {
	       this$0.lastBadHtml = html;		
		}
    }

    final Podcast28918 this$0;
    final AudioItem track;
}
