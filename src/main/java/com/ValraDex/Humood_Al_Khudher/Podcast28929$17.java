/*
 * Runnable that shows track info for an item without loaded metadata: title and description come
 * from the item, the other fields are blanked, and the views are reset, refreshed and shown, the
 * same steps Podcast28929$16 takes for a null TrackInfo.
 */
package com.ValraDex.Humood_Al_Khudher;

final class Podcast28929$17 implements Runnable
{
	 final Podcast28929 podcast;
     final AudioItem item;

	    Podcast28929$17(Podcast28929 p, AudioItem audioitem)
	    {
	        podcast = p;
	        item = audioitem;
	    }

	    @Override
	    public final void run()
	        {
	            podcast.removeDialog(3);
	            podcast.stopRefreshAnimation();
	            podcast.trackInfoTitle = item.title;
	            podcast.trackInfoArtist = "";
	            podcast.trackInfoAlbum = "";
	            podcast.trackInfoYear = "";
	            podcast.trackInfoShoutcast = "";
	            podcast.trackInfoDescription = item.description;
	            podcast.resetTrackInfoViews();
	            podcast.showingTrackInfo = true;
	            podcast.refreshTrackInfo();
	            podcast.showDialog(2);
	        }
}
