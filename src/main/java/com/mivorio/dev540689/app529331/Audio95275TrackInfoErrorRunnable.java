/*
 * Runs when the track-info lookup fails: it removes dialog 3 from the activity, then shows a long
 * toast with the unable_to_get_track_info string.
 */
package com.mivorio.dev540689.app529331;

import android.widget.Toast;

final class Audio95275TrackInfoErrorRunnable implements Runnable {
	final Audio95275 this$0;
	
	Audio95275TrackInfoErrorRunnable(Audio95275 audio) {
		super();
		this$0 = audio;
	}
	
	@Override
	public final void run() {
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
