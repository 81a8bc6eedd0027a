/*
 * Runs when a track-info lookup fails: it removes the activity's dialog with id 3, then shows a
 * long toast saying the track info could not be fetched.
 */
package com.mivorio.dev540689.app529331;

import android.widget.Toast;

final class Audio95253TrackInfoErrorRunnable implements Runnable
{
	final Audio95253 activity;

	Audio95253TrackInfoErrorRunnable(Audio95253 activity)
	{
		this.activity = activity;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
