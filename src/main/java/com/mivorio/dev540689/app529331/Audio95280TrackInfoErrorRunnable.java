/*
 * Runs on an Audio95280 activity to drop dialog 3 and show a long toast with the
 * unable-to-get-track-info string; it sets no track fields.
 */
package com.mivorio.dev540689.app529331;

import android.widget.Toast;

final class Audio95280TrackInfoErrorRunnable
		implements Runnable {

	final Audio95280 this$0;

	Audio95280TrackInfoErrorRunnable(final Audio95280 activity) {
		this.this$0 = activity;
	}

	@Override
	public final void run() {
		// clean up dialog
		this.this$0.removeDialog(3);
		// show notification
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
