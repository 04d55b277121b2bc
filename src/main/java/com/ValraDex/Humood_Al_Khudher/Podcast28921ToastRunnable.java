/*
 * Removes the owner's dialog 3, then shows the unable_to_get_track_info string as a long toast
 * over the owner.
 */
package com.ValraDex.Humood_Al_Khudher;

import android.widget.Toast;

final class Podcast28921ToastRunnable implements Runnable {

final Podcast28921 owner;
        
Podcast28921ToastRunnable(Podcast28921 owner) {
    this.owner = owner;
}

@Override
public final void run() {
	owner.removeDialog(3);
	Toast
		.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
		.show();
}

}
