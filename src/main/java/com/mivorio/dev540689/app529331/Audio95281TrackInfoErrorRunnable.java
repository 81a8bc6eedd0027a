package com.mivorio.dev540689.app529331;

import android.widget.Toast;

/**
 * Ends a failed lookup by closing dialog 3 and showing a toast. The track fields are left
 * untouched.
 */
final class Audio95281TrackInfoErrorRunnable
	implements Runnable
{
	final Audio95281 owner;
	Audio95281TrackInfoErrorRunnable(Audio95281 audio95281)
	{
		this.owner = audio95281;
	}
	
	@Override
	public final void run() {
		// Remove the "searching" dialog
		owner.removeDialog(3);

		// Display a message saying we couldn't find what we wanted
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
