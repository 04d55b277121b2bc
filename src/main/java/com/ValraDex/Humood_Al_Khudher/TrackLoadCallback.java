/*
 * Receives the result of a stream metadata load for one AudioItem and forwards loaded metadata,
 * together with that item, to activity.showTrackInfo.
 */
package com.ValraDex.Humood_Al_Khudher;

final class TrackLoadCallback implements StreamMetadataLoader.AudioLoadListener {
    final Podcast28926 activity;
    final AudioItem item;

    TrackLoadCallback(Podcast28926 podcast28926, AudioItem audioItem) {
        activity = podcast28926;
        item = audioItem;
    }

    @Override
    public final void onLoaded(StreamMetadata streammetadata) {
        activity.showTrackInfo(item, streammetadata);
    }

    @Override
    public final void onFailed(String manualUrl, int failureCode) {
        // Only failure codes -3 and -1 store manualUrl in activity.lastHtml; every other code is
        // ignored, and nothing is shown to the user here.
        if(failureCode == -3 || failureCode == -1) activity.lastHtml = manualUrl;
    }
}
