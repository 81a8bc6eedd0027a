/*
 * Removes Audio95291's dialog 3 and shows a long toast with the unable-to-get-track-info string.
 */
package com.mivorio.dev540689.app529331;

import android.widget.Toast;

final class Audio95291TrackInfoErrorRunnable
	implements Runnable
{

	final Audio95291 this$0;

	Audio95291TrackInfoErrorRunnable(Audio95291 audio95291)
	{
		this$0 = audio95291;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
