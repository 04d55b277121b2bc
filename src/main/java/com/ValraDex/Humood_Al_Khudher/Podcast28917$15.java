/*
 * Forwards metadata results for one audio item to the Podcast28917 activity: loaded stats are
 * shown as track info for that item, and for error codes -1 and -3 the returned HTML is kept in
 * the activity's lastBadHtml, while other codes are ignored.
 */
package com.ValraDex.Humood_Al_Khudher;

final class Podcast28917$15 implements MetadataFetcher.LoadListener
{
    final Podcast28917 activity;
    final AudioItem audioItem;
    
    Podcast28917$15(final Podcast28917 callback, final AudioItem item) {
        this.activity = callback;
        this.audioItem = item;
    }
    
    @Override
    public final void onMetadataLoaded(final ListenerStats stats) {
        this.activity.showTrackInfo(this.audioItem, stats);
    }
    
    @Override
    public final void onLoadError(final String html, final int error) {
        switch (error) {
            case -1:
            case -3: {
                this.activity.lastBadHtml = html;
                break;
            }
        }
    }
}
