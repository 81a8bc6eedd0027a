/*
 * Forwards ShoutcastInfo for one AudioItem to Audio95299.showTrackInfo. For error codes -3 and -1
 * it stores the error text in lastBadHtml on the activity.
 */
package com.mivorio.dev540689.app529331;

final class Audio95299MetadataListener implements RemoteMetadataTask.Listener {
    final Audio95299 outer;
    final AudioItem item;

    Audio95299MetadataListener(Audio95299 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo info) {
        Audio95299.showTrackInfo(this.outer, this.item, info);
    }

    @Override
    public final void onError(String html, int code) {
        // Codes other than -3 and -1 leave lastBadHtml untouched.
        if(code == -3 || code == -1) {
            this.outer.lastBadHtml = html;
        }

    }
}
