/*
 * Runs when a track-info lookup fails: it removes the activity's dialog with id 3, then shows a
 * long unable_to_get_track_info toast.
 */
package com.mivorio.dev540689.app529331;

import android.widget.Toast;

final class Audio95279TrackInfoErrorRunnable implements Runnable {
	final Audio95279 outer;

	Audio95279TrackInfoErrorRunnable(final Audio95279 activity) {
		this.outer = activity;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
