/*
 * Removes managed dialog 3 from the Audio95300 activity and shows the unable_to_get_track_info
 * string as a long toast.
 */
package com.mivorio.dev540689.app529331;

import android.widget.Toast;

final class Audio95300TrackInfoErrorRunnable
        implements Runnable {

    final Audio95300 audio;

    Audio95300TrackInfoErrorRunnable(Audio95300 audio9) {
        super();
        audio = audio9;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
