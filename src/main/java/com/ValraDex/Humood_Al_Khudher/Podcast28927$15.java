/*
 * Receives the result of one remote track-info load for the AudioItem it holds, on behalf of a
 * Podcast28927.
 */
package com.ValraDex.Humood_Al_Khudher;

final class Podcast28927$15 implements RemoteTrackInfoTask.AudioLoadListener {
    Podcast28927$15(Podcast28927 podcast, AudioItem playlistItem) {
        outer = podcast;
        item = playlistItem;
    }

    final Podcast28927 outer;
    final AudioItem item;

    @Override
    public final void onLoaded(StreamMetadata streamMetadata)
    {
        Podcast28927.showTrackInfo(outer, item, streamMetadata);
    }

    @Override
    public final void onFailure(String s, int i)
    {
        // Only failure codes -3 and -1 keep the message in lastBadHtml; any other code is ignored.
        if (i == -3
                || i == -1)
        {
            outer.lastBadHtml = s;
        }
    }
}
