/*
 * Passes the result of a remote metadata load for one audio item back to the podcast screen.
 * Loaded metadata is shown for that item, and the response from certain failed loads is kept on
 * the podcast.
 */
package com.ValraDex.Humood_Al_Khudher;

final class MetadataLoadListener implements
        RemoteTrackInfoTask.AudioLoadListener {

    final Podcast28919 podcast;
    final AudioItem item;

    MetadataLoadListener(Podcast28919 podcast_, AudioItem item_) {
        podcast = podcast_;
        item = item_;
    }

    @Override
    public final void onMetadataLoaded(StreamMetadata streamMetadata) {
        podcast.showTrackInfo(item, streamMetadata);
    }

    @Override
    public final void onLoadStatus(String html, int fileSize) {
        // Only the error results -3 and -1 keep the response.
        switch (fileSize) {

            case -3:
            case -1:
                // This overwrites any response kept earlier. All other results, success included,
                // leave lastBadHtml as it was.
                podcast.lastBadHtml = html;
                break;

        }
    }

}
