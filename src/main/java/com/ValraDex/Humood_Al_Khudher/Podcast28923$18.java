/*
 * Closes dialog 3 and shows a long toast saying that track info could not be fetched.
 */
package com.ValraDex.Humood_Al_Khudher;

import android.widget.Toast;

final class Podcast28923$18 implements Runnable {
    final Podcast28923 this$0;

    Podcast28923$18(final Podcast28923 podcast28923) {
        super();
        this.this$0 = podcast28923;
    }
    
    @Override
    public final void run() {
        this$0.removeDialog(3);
        // The literal 1 equals Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
