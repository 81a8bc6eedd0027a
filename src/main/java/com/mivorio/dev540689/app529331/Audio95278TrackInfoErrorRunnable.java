/*
 * Runs when the track-info lookup fails. It removes dialog 3 from the activity, then shows a long
 * toast saying track info could not be obtained.
 */
package com.mivorio.dev540689.app529331;

import android.widget.Toast;

final class Audio95278TrackInfoErrorRunnable implements Runnable {

    private final Audio95278 audio;

    Audio95278TrackInfoErrorRunnable(Audio95278 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
