/*
 * Removes managed dialog 3 from the Audio95297 activity and shows the unable_to_get_track_info
 * string as a long toast.
 */
package com.mivorio.dev540689.app529331;

import android.widget.Toast;

final class Audio95297TrackInfoErrorRunnable implements Runnable
{
	private final Audio95297 audio;

	Audio95297TrackInfoErrorRunnable(Audio95297 initAudio) {
		super();
		audio = initAudio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
