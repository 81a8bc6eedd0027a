/*
 * Removes managed dialog 3 from the Audio95296 activity and shows the unable_to_get_track_info
 * string as a long toast.
 */
package com.mivorio.dev540689.app529331;

import android.widget.Toast;

final class Audio95296TrackInfoErrorRunnable implements Runnable {
	final Audio95296 activity;

	Audio95296TrackInfoErrorRunnable(Audio95296 activity) {
		super();
		this.activity = activity;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();
	}
}
