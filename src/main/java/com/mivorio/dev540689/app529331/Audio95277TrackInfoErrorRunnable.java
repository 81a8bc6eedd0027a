/*
 * Runs when a track-info lookup fails: it removes the owner's dialog with id 3 and shows a long
 * unable_to_get_track_info toast.
 */
package com.mivorio.dev540689.app529331;

import android.widget.Toast;

final class Audio95277TrackInfoErrorRunnable implements Runnable {
	
	final Audio95277 owner;
	
	Audio95277TrackInfoErrorRunnable(Audio95277 audio) {
		owner = audio;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
}
