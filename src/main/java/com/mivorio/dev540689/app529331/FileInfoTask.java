/*
 * Reads the tags of a local file or a remote stream off the main thread and hands a TrackInfo, or
 * null on failure, to the callback. The retriever is released in every case.
 */
package com.mivorio.dev540689.app529331;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/** Reads the tags of a track file (path) or stream (URL): execute(uri). */
final class FileInfoTask extends TrackInfoTask<String, TrackInfo> {
    private final TrackInfoCallback callback;

    FileInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        // Only the first uri is used; any further arguments are ignored.
        String uri = uris[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (uri.startsWith("http://") || uri.startsWith("https://")) {
                // Before Android 6 setDataSource(String) takes only a local path.
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                retriever.setDataSource(uri);
            }
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            // A source the retriever cannot open ends here, and the callback receives null.
            return null;
        } finally {
            try {
                // release sits in finally, so the retriever is freed on the success path and the
                // failure path alike.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
