/*
 * Runnable that does what the listener in Podcast28928$16 does when no TrackInfo is given. It
 * removes dialog 3, takes the title and description from the captured item, blanks artist, album,
 * year and shoutcast, and then shows dialog 2.
 */
package com.ValraDex.Humood_Al_Khudher;

final class Podcast28928$17
  implements Runnable
{
  final Podcast28928 this$0;
  final AudioItem val$item;

  Podcast28928$17(Podcast28928 paramPodcast28928, AudioItem paramAudioItem)
  {
    this.this$0 = paramPodcast28928;
    this.val$item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    Podcast28928.access$4700(this.this$0);
    this.this$0.trackInfoTitle = this.val$item.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    Podcast28928.access$4500(this.this$0);
    this.this$0.trackInfoShowing = true;
    Podcast28928.access$4900(this.this$0);
    this.this$0.showDialog(2);
  }
}
