/*
 * Reports that track info could not be fetched by removing dialog 3 on the Audio95260 and showing
 * a long toast.
 */
package com.mivorio.dev540689.app529331;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio95260 audio;

    TrackInfoErrorRunnable(Audio95260 audio) {
        this.audio = audio;
    }

    @Override
    public void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
