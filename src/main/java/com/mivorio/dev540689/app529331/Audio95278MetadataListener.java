/*
 * Relays a RemoteMetadataTask result for one AudioItem to Audio95278. Shoutcast info goes to
 * showTrackInfo with the captured item, and error codes -3 and -1 store the passed string.
 */
package com.mivorio.dev540689.app529331;

final class Audio95278MetadataListener implements RemoteMetadataTask.Listener {
    private final Audio95278 audio;
    private final AudioItem item;
    
    Audio95278MetadataListener(Audio95278 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo info) {
        Audio95278.showTrackInfo(audio, item, info);
    }

    @Override
    public final void onError(String url, int code) {
        // Any other code leaves lastBadHtml unchanged.
        if ((code == -3) || (code == -1)) {
            audio.lastBadHtml = url;
        }
    }
}
