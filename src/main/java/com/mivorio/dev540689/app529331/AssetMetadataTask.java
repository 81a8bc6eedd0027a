/*
 * Reads the tags of one track packed in the app's assets off the main thread and passes the
 * resulting TrackInfo to the callback. If the retriever rejects the source, the callback gets null
 * instead. The retriever and the descriptor are released in a finally block, so they are freed on
 * success and on failure alike.
 */
package com.mivorio.dev540689.app529331;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of a track in the app's assets: execute(assetFileDescriptor), which it closes. */
final class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoCallback callback;

    AssetMetadataTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... descriptors) {
        // Only the first descriptor is used; any further arguments are ignored.
        AssetFileDescriptor descriptor = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The descriptor's file can hold more than this one asset, so the start offset and
            // length pick out this track's bytes within it.
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            // This null reaches the callback through onPostExecute.
            return null;
        } finally {
            // Release has its own try, so a failing release still lets the descriptor be closed
            // after it.
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                descriptor.close();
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
