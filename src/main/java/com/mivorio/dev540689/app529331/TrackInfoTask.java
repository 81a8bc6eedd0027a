package com.mivorio.dev540689.app529331;

import android.os.AsyncTask;

/**
 * The common base of the track-info tasks (Shoutcast status, asset tags, file tags), so that
 * one field of an activity can hold, and cancel, whichever of them runs.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
