/*
 * Runnable that closes dialog 3 of a Podcast28927 and shows a long toast reporting that track info
 * was unavailable.
 */
package com.ValraDex.Humood_Al_Khudher;

import android.widget.Toast;

final class Podcast28927$18 implements Runnable {
    Podcast28927$18(Podcast28927 podcast) {
        outer = podcast;
    }

    final Podcast28927 outer;

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
