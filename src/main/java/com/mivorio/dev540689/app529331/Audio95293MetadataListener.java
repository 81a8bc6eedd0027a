/*
 * Passes the ShoutcastInfo loaded for one AudioItem to Audio95293.showTrackInfo. On error codes -3
 * and -1 it keeps the returned text in the owner's lastBadHtml.
 */
package com.mivorio.dev540689.app529331;

final class Audio95293MetadataListener implements ShoutcastInfoLoader.Listener {
    final Audio95293 owner;
    final AudioItem item;

    Audio95293MetadataListener(final Audio95293 ownerObtained, final AudioItem itemDownloaded) {
        owner = ownerObtained;
        item = itemDownloaded;
    }

    @Override
    public final void onResult(final ShoutcastInfo info) {
        Audio95293.showTrackInfo(owner, item, info);
    }

    @Override
    public final void onError(final String html, final int error) {
        // Any other code is ignored, and lastBadHtml keeps its earlier value.
        if (error == -3 || error == -1) owner.lastBadHtml = html;
    }
}
