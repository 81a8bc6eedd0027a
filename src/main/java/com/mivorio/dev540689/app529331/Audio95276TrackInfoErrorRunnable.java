package com.mivorio.dev540689.app529331;

import android.widget.Toast;

/**
 * Anonymous class which implements {@link Runnable}.
 */
final class Audio95276TrackInfoErrorRunnable implements Runnable {

    // Local reference to the outer class.
    final Audio95276 owner;

    Audio95276TrackInfoErrorRunnable(Audio95276 audio) {
        owner = audio;
    }

    @Override
    public final void run() {
        // Closes dialog 3 only; the pending item, task and track info fields keep their current
        // values.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
