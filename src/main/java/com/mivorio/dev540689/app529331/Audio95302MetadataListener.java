/*
 * Forwards ShoutcastInfo for one AudioItem to Audio95302.showTrackInfo. For error codes -3 and -1
 * it stores the error string in the owner's lastBadHtml.
 */
package com.mivorio.dev540689.app529331;

final class Audio95302MetadataListener
    implements RemoteMetadataTask.Listener
{

    final AudioItem item;
    final Audio95302 owner;

    @Override
    public final void onShoutcastInfo(ShoutcastInfo shoutcastinfo)
    {
        Audio95302.showTrackInfo(owner, item, shoutcastinfo);
    }

    Audio95302MetadataListener(Audio95302 audio95302, AudioItem audioitem)
    {
        owner = audio95302;
        item = audioitem;
    }

    @Override
    public final void onError(String url, int code)
    {
        // Other codes are dropped, and lastBadHtml keeps any earlier value.
        if(code == -3 || code == -1)
        {
            owner.lastBadHtml = url;
        }
    }
}
