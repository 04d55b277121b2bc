/*
 * Fetch listener that hands the finished stats, with the item it was made for, to the podcast
 * object and keeps the response HTML for some result codes.
 */
package com.ValraDex.Humood_Al_Khudher;

final class TrackInfoLoadListener implements MetadataFetcher.LoadListener {
    
    final Podcast28925 podcast;
    final AudioItem item;
    
    TrackInfoLoadListener(
        final Podcast28925 podcast, final AudioItem item
    ) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onLoaded(ListenerStats stats) {
        podcast.handleTrackInfoLoaded(item, stats);
    }
    
    @Override
    public final void onHtmlResult(String html, int which) {
        // Codes -3 and -1 keep the HTML of the response
        switch (which) {
            // Both cases fall through to the default break, so any other code leaves lastBadHtml
            // unchanged.
            case -3:
            case -1:
                podcast.lastBadHtml = html;
            default:
                break;
        }
    }
}
