/*
 * Listener for a remote track-info load on one audio item: success passes the item and its
 * metadata to Podcast28929.showTrackInfo, and failure may record the error text.
 */
package com.ValraDex.Humood_Al_Khudher;

final class Podcast28929$15 implements RemoteTrackInfoTask.LoadListener
{
    final Podcast28929 podcast;
    final AudioItem item;

    Podcast28929$15(Podcast28929 p, AudioItem audioitem)
    {
        podcast = p;
        item = audioitem;
    }

    @Override
    public final void onTrackLoaded(StreamMetadata streammetadata)
    {
            Podcast28929.showTrackInfo(podcast, item, streammetadata);
    }

    @Override
    public final void onLoadError(String s, int i)
    {
        // Only error codes -3 and -1 store the message in lastBadHtml; other codes are ignored.
        if (i == -3 || i == -1)
            podcast.lastBadHtml = s;
    }
}
