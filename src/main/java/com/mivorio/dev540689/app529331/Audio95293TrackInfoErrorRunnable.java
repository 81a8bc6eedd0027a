/*
 * Removes managed dialog 3 from the Audio95293 activity and shows the unable_to_get_track_info
 * string as a long toast.
 */
package com.mivorio.dev540689.app529331;

import android.widget.Toast;

final class Audio95293TrackInfoErrorRunnable implements Runnable {
    final Audio95293 owner;

    Audio95293TrackInfoErrorRunnable(Audio95293 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
