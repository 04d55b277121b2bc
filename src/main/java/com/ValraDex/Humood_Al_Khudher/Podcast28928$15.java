/*
 * Forwards a remote audio load result for one captured item to its Podcast28928. Loaded metadata
 * goes to access$2700 together with the item, and an error stores its message in lastBadHtml only
 * for codes -3 and -1; any other code is ignored.
 */
package com.ValraDex.Humood_Al_Khudher;

final class Podcast28928$15
  implements RemoteTrackInfoTask.AudioLoadListener
{
  final Podcast28928 this$0;
  final AudioItem val$item;

  Podcast28928$15(Podcast28928 paramPodcast28928, AudioItem paramAudioItem)
  {
    this.this$0 = paramPodcast28928;
    this.val$item = paramAudioItem;
  }

  @Override
  public final void onLoaded(StreamMetadata paramStreamMetadata)
  {
    Podcast28928.access$2700(this.this$0, this.val$item, paramStreamMetadata);
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    if ((paramInt == -3) || (paramInt == -1))
      this.this$0.lastBadHtml = paramString;
  }
}
