/*
 * Fills the Podcast28928 track info fields for one captured item once track info arrives, removing
 * dialog 3 first and showing dialog 2 last. Title and description always come from the item;
 * artist, album and year come from the TrackInfo, or are set blank when it is null.
 */
package com.ValraDex.Humood_Al_Khudher;

final class Podcast28928$16
  implements TrackInfoListener
{
  final Podcast28928 this$0;
  final AudioItem val$item;

  Podcast28928$16(Podcast28928 paramPodcast28928, AudioItem paramAudioItem)
  {
    this.this$0 = paramPodcast28928;
    this.val$item = paramAudioItem;
  }

  @Override
  public final void onTrackInfoLoaded(TrackInfo paramTrackInfo)
  {
    this.this$0.removeDialog(3);
    Podcast28928.access$4700(this.this$0);
    this.this$0.trackInfoTitle = this.val$item.title;
    if (paramTrackInfo != null)
    {
      this.this$0.trackInfoArtist = paramTrackInfo.artist;
      this.this$0.trackInfoAlbum = paramTrackInfo.album;
      this.this$0.trackInfoYear = paramTrackInfo.year;
    }
    else
    {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    Podcast28928.access$4500(this.this$0);
    // All fields and trackInfoShowing are set before showDialog(2) is called.
    this.this$0.trackInfoShowing = true;
    Podcast28928.access$4900(this.this$0);
    this.this$0.showDialog(2);
  }
}
