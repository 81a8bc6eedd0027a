/*
 * Removes managed dialog 3 from the Audio95302 activity and shows the unable_to_get_track_info
 * string as a long toast.
 */
package com.mivorio.dev540689.app529331;

import android.widget.Toast;

final class Audio95302TrackInfoErrorRunnable
    implements Runnable
{

    final Audio95302 owner;

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio95302TrackInfoErrorRunnable(Audio95302 audio95302)
    {
        owner = audio95302;
    }
}
