/*
 * Relays metadata lookups for one AudioItem to Audio95288: a ShoutcastInfo goes to showTrackInfo,
 * and certain errors leave their html on the activity.
 */
package com.mivorio.dev540689.app529331;

final class Audio95288MetadataListener implements RemoteMetadataTask.Listener {
    final Audio95288 audio;
    final AudioItem item;
    
    Audio95288MetadataListener(final Audio95288 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void onShoutcastInfo(final ShoutcastInfo shoutcastInfo) {
        Audio95288.showTrackInfo(this.audio, this.item, shoutcastInfo);
    }
    
    @Override
    public final void onError(final String lastBadHtml, final int errorCode) {
        // Only -3 or -1 overwrite lastBadHtml; any other code keeps the earlier value.
        if (errorCode == -3 || errorCode == -1) {
            this.audio.lastBadHtml = lastBadHtml;
        }
    }
}
