/*
 * Forwards a ShoutcastInfo result for one AudioItem to Audio95285.showTrackInfo.
 */
package com.mivorio.dev540689.app529331;

final class Audio95285MetadataListener implements ShoutcastInfoTask.Listener {
    final Audio95285 owner;

    final AudioItem item;

    Audio95285MetadataListener(Audio95285 audio95285, AudioItem audioItem) {
        owner = audio95285;
        item = audioItem;
    }

    @Override
    public final void onResult(ShoutcastInfo info) {
        Audio95285.showTrackInfo(owner, item, info);
    }

    @Override
    public final void onError(String html, int code) {
        // Keeps the html as lastBadHtml only for code -3 or -1; other codes leave the stored value
        // as it was.
        if (code == -3 || code == -1) owner.lastBadHtml = html;
    }
}
