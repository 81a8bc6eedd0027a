/*
 * Hands a ShoutcastInfo for one AudioItem to Audio95290.showTrackInfo and stores the message of
 * some errors in lastStatusHtml.
 */
package com.mivorio.dev540689.app529331;

final class Audio95290MetadataListener implements RemoteMetadataTask.Listener {
    final Audio95290 owner;
    final AudioItem item;
    Audio95290MetadataListener(final Audio95290 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onShoutcastInfo(final ShoutcastInfo result) {
        Audio95290.showTrackInfo(owner, item, result);
    }

    /**
     * Any code other than -3 or -1 leaves lastStatusHtml as it was.
     */
    @Override
    public final void onError(final String message, final int code) {
        // only these error codes keep the message
        if (code == -3 || code == -1) {
            owner.lastStatusHtml = message;
        }
    }
}
