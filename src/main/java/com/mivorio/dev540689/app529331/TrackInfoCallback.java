package com.mivorio.dev540689.app529331;

/** Gets the tags read by AssetMetadataTask or FileInfoTask, on the UI thread; null if they could not be read. */
interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
