/*
 * Opens track-info dialog 2 for an AudioItem without a lookup result. Title and description come
 * from the item, and artist, album, year and shoutcast are emptied.
 */
package com.mivorio.dev540689.app529331;

final class Audio95302TrackInfoFallback
    implements Runnable
{

    final AudioItem item;
    final Audio95302 owner;

    @Override
    public final void run()
    {
        // Removing dialog 3 and clearing the pending item and task happen before any field is
        // written.
        owner.removeDialog(3);
        Audio95302.clearPendingTrackItem(owner);
        Audio95302.clearTrackInfoTask(owner);
        // These locals are only other names for owner and item.
        Audio95302 audio95302 = owner;
        AudioItem audioitem = item;
        audio95302.trackInfoTitle = audioitem.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio95302.resetTrackInfoScroll(owner);
        owner.showingTrackInfo = true;
        // Every field and the showing flag are set before dialog 2 is requested.
        owner.showDialog(2);
    }

    Audio95302TrackInfoFallback(Audio95302 audio95302, AudioItem audioitem)
    {
        owner = audio95302;
        item = audioitem;
    }
}
