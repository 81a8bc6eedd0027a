/*
 * Removes Audio95289's dialog 3 and shows a long toast with the unable-to-get-track-info string.
 */
package com.mivorio.dev540689.app529331;

import android.widget.Toast;

final class Audio95289TrackInfoErrorRunnable implements Runnable {
	final Audio95289 audio;
	
	Audio95289TrackInfoErrorRunnable(Audio95289 audio){
		this.audio = audio;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();
	}
}
