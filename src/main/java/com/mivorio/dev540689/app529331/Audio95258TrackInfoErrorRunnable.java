/*
 * Runs after a failed track-info lookup: it removes the owner's dialog with id 3 and shows a long
 * toast saying the track info is unavailable.
 */
package com.mivorio.dev540689.app529331;

import android.widget.Toast;

final class Audio95258TrackInfoErrorRunnable implements Runnable {
    final Audio95258 audio;

    Audio95258TrackInfoErrorRunnable(Audio95258 audio95258) {
        audio = audio95258;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
    
}
