/*
 * Runs on a failed track-info lookup, removing the owner's dialog with id 3 and then showing a
 * long unable_to_get_track_info toast.
 */
package com.mivorio.dev540689.app529331;

import android.widget.Toast;

final class Audio95259TrackInfoErrorRunnable implements Runnable
{
	final Audio95259 owner;

	Audio95259TrackInfoErrorRunnable(Audio95259 owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
