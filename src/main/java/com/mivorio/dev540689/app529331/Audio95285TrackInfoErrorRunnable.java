/*
 * Removes Audio95285's dialog 3 and shows a long toast with the unable-to-get-track-info string,
 * without touching any track fields.
 */
package com.mivorio.dev540689.app529331;

import android.widget.Toast;

final class Audio95285TrackInfoErrorRunnable implements Runnable {
    final Audio95285 owner;

    Audio95285TrackInfoErrorRunnable(Audio95285 audio95285) {
        owner = audio95285;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
