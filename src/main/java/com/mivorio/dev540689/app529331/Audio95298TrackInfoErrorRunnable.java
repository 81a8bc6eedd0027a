/*
 * Removes managed dialog 3 from the Audio95298 activity and shows the unable_to_get_track_info
 * string as a long toast.
 */
package com.mivorio.dev540689.app529331;

import android.widget.Toast;

final class Audio95298TrackInfoErrorRunnable
	implements Runnable
{
	final Audio95298 activity;

	Audio95298TrackInfoErrorRunnable(Audio95298 audio95298)
	{
		activity = audio95298;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
