/*
 * Passes a remote metadata fetch's results to the given Audio95260, showing stream info for the
 * item.
 */
package com.mivorio.dev540689.app529331;

final class MetadataListener implements RemoteMetadataTask.Listener {
    final Audio95260 audio;
    final AudioItem item;

    MetadataListener(Audio95260 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo info) {
        audio.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String errorMessage, int what) {
        // Only codes -3 and -1 keep the message in lastBadHtml; other errors are ignored.
        if (what == -3 || what == -1) {
            audio.lastBadHtml = errorMessage;
        }
    }
}
