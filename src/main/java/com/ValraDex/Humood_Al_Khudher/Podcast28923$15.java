/*
 * Receives the result of a metadata load for one AudioItem and passes it back to the owning
 * Podcast28923 instance, either to show its track info or to keep failing HTML.
 */
package com.ValraDex.Humood_Al_Khudher;

final class Podcast28923$15 implements MetadataFetcher.LoadListener {
    final Podcast28923 this$0;
    final AudioItem val$item;

    Podcast28923$15(final Podcast28923 this$0, final AudioItem val$item) {
        super();
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void onMetadataLoaded(final ListenerStats listenerStats) {
        this$0.showTrackInfo(val$item, listenerStats);
    }
    
    @Override
    public final void onLoadError(final String lastBadHtml, final int n) {
        // Only error codes -3 and -1 keep the bad HTML on the owner; any other code is ignored.
        if (n == -3 || n == -1) {
            this$0.lastBadHtml = lastBadHtml;
        }
    }
}
