package com.mivorio.dev540689.app529331;

import android.widget.Toast;

/**
 * Used when track info cannot be read at all. Unlike the fallback, it fills no track fields.
 */
final class Audio95284TrackInfoErrorRunnable implements Runnable {
	
	final Audio95284 outer;

	Audio95284TrackInfoErrorRunnable(Audio95284 outer) {
		
		this.outer = outer;
	}

	@Override
	public final void run() {

		// Remove the progress wait window if is active
		outer.removeDialog(3);

		// Display a toast
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
