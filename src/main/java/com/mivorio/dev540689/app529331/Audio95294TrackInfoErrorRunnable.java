/*
 * Removes managed dialog 3 from the Audio95294 activity and shows the unable_to_get_track_info
 * string as a long toast.
 */
package com.mivorio.dev540689.app529331;

import android.widget.Toast;

final class Audio95294TrackInfoErrorRunnable
    implements Runnable
{

    Audio95294TrackInfoErrorRunnable(Audio95294 audio95294)
    {
        activity = audio95294;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    private final Audio95294 activity;
}
