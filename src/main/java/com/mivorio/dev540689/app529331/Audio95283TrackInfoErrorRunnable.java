package com.mivorio.dev540689.app529331;

import android.widget.Toast;

/**
 * Reports that the track info could not be read.
 */
final class Audio95283TrackInfoErrorRunnable
implements Runnable
{

	final Audio95283 audio;
	
	Audio95283TrackInfoErrorRunnable(Audio95283 audio)
	{
		super();
		this.audio = audio;
	}

    @Override
    public final void run()
    {
        // Close dialog 3 first, then report the failure. No info fields are changed here.
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
