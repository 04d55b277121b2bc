/*
 * Runnable that removes dialog 3 on Podcast28928 and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.ValraDex.Humood_Al_Khudher;

import android.widget.Toast;

final class Podcast28928$18
  implements Runnable
{
  final Podcast28928 this$0;

  Podcast28928$18(Podcast28928 paramPodcast28928)
  {
    this.this$0 = paramPodcast28928;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
