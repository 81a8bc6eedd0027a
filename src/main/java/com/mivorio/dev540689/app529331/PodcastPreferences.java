package com.mivorio.dev540689.app529331;

import android.content.Context;

/** The player settings of the audio screens. */
public class PodcastPreferences {

    /** Every screen streams its tracks through AudioService. */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
