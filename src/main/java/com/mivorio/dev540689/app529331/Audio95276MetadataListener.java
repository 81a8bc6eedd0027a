/*
 * Forwards a RemoteMetadataTask result for one AudioItem to Audio95276. Shoutcast info is shown
 * through showTrackInfo with that item, and some error codes keep the passed string in
 * lastBadHtml.
 */
package com.mivorio.dev540689.app529331;

/**
 * Anonymous class which implements {@link RemoteMetadataTask.Listener}.
 */
final class Audio95276MetadataListener implements RemoteMetadataTask.Listener {

    // Local reference to the outer class.
    final Audio95276 owner;

    // Captured variables.
    final AudioItem item;

    Audio95276MetadataListener(Audio95276 audio, AudioItem item) {
        owner = audio;
        this.item = item;
    }

    @Override
    public final void onShoutcastInfo(final ShoutcastInfo shoutcastInfo) {
        Audio95276.showTrackInfo(owner, item, shoutcastInfo);
    }

    @Override
    public final void onError(final String rawJsonOrXml, final int error) {
        // Only codes -3 and -1 store the string; any other code returns without changing
        // lastBadHtml, so an earlier stored value stays in place.
        if (error == -3 || error == -1)
            owner.lastBadHtml = rawJsonOrXml;
    }

}
