/*
 * Forwards ShoutcastInfo for one AudioItem to Audio95300.showTrackInfo. For error codes -3 and -1
 * it stores the error string in lastBadHtml.
 */
package com.mivorio.dev540689.app529331;

final class Audio95300MetadataListener implements RemoteMetadataTask.Listener {

    final Audio95300 audio;
    final AudioItem item;

    Audio95300MetadataListener(Audio95300 audio7, AudioItem audioitem) {
        super();
        audio = audio7;
        item = audioitem;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo downloadresult) {
        Audio95300.showTrackInfo(audio, item, downloadresult);
    }

    @Override
    public final void onError(String url, int code) {
        // The string parameter goes into lastBadHtml as it is. Other codes leave the field
        // unchanged.
        if (code == -3 || code == -1) {
            audio.lastBadHtml = url;
        }
    }
}
