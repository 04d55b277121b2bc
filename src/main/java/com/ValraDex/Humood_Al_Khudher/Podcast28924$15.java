/*
 * Callback for a remote track-info task. It passes loaded metadata for one audio item to the
 * owning Podcast28924, and stores the path-or-HTML text in lastBadHtml when the detected type is
 * -3 or -1.
 */
package com.ValraDex.Humood_Al_Khudher;

final class Podcast28924$15
implements RemoteTrackInfoTask.AudioLoadListener
{
    final AudioItem item;
    final Podcast28924 podcast;

    Podcast28924$15(Podcast28924 podcast, AudioItem item)
    {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(StreamMetadata metadata)
    {
        // The item captured at construction is passed back along with the metadata, so
        // showTrackInfo knows which entry it describes.
        podcast.showTrackInfo(item, metadata);
    }

    @Override
    public final void onAudioTypeDetected(String playlspathOrHtml, int type)
    {
        switch (type)
        {
            case -3:
            case -1:
            {
                podcast.lastBadHtml = playlspathOrHtml;
                break;
            }

            default:
            {
                break;
            }
        }
    }
}
