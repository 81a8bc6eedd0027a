/*
 * Removes managed dialog 3 from the Audio95299 activity and shows the unable_to_get_track_info
 * string as a long toast.
 */
package com.mivorio.dev540689.app529331;

import android.widget.Toast;

final class Audio95299TrackInfoErrorRunnable implements Runnable {
    final Audio95299 outer;

    Audio95299TrackInfoErrorRunnable(Audio95299 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
