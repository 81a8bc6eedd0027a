/*
 * Passes the ShoutcastInfo loaded for one AudioItem to Audio95294.showTrackInfo. On error codes -3
 * and -1 it stores the string argument in lastBadHtml.
 */
package com.mivorio.dev540689.app529331;

final class Audio95294MetadataListener implements RemoteMetadataTask.Listener {
    final Audio95294 activity;
    final AudioItem item;

    Audio95294MetadataListener(Audio95294 audio95294,
            AudioItem audioItem) {
        activity = audio95294;
        item = audioItem;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo shoutcastinfo) {
        Audio95294.showTrackInfo(activity, item, shoutcastinfo);
    }

    @Override
    public final void onError(String url, int code) {
        // The string parameter is stored as it arrives. Codes other than -3 and -1 leave
        // lastBadHtml unchanged.
        if (code == -3 || code == -1)
            activity.lastBadHtml = url;
    }
}
