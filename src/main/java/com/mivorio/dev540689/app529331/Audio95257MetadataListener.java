/*
 * Forwards a RemoteMetadataTask result for one AudioItem to Audio95257. Shoutcast info is passed
 * to showTrackInfo with that item, and certain error codes record the given string in lastBadHtml.
 */
package com.mivorio.dev540689.app529331;

final class Audio95257MetadataListener implements RemoteMetadataTask.Listener {
    final Audio95257 owner;
    final AudioItem item;

    Audio95257MetadataListener(Audio95257 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo result) {
        // The item captured at construction is passed along, so showTrackInfo gets the item this
        // lookup was started for.
        Audio95257.showTrackInfo(owner, item, result);
    }

    /* keeps the url for error codes -3 and -1 */
    @Override
    public final void onError(String url, int errorCode) {
        if (errorCode == -3 || errorCode == -1) {
            owner.lastBadHtml = url;
        }
    }

}
