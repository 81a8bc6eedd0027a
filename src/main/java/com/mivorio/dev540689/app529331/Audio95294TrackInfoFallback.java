/*
 * Opens track-info dialog 2 for an AudioItem with no lookup result. Title and description come
 * from the item, and artist, album, year and shoutcast are set empty.
 */
package com.mivorio.dev540689.app529331;

final class Audio95294TrackInfoFallback
    implements Runnable
{

    Audio95294TrackInfoFallback(Audio95294 audio95294, AudioItem audioitem)
    {
        activity = audio95294;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // Removing dialog 3 and clearing the pending item and task happen before any field is
        // written.
        activity.removeDialog(3);
        Audio95294.clearPendingTrackItem(activity);
        Audio95294.clearTrackInfoTask(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // The scroll position is reset, so the new text starts from the top rather than where the
        // previous item was scrolled.
        Audio95294.resetTrackInfoScroll(activity);
        activity.showingTrackInfo = true;
        // The dialog opens only after every field has been assigned.
        activity.showDialog(2);
    }

    private final Audio95294 activity;
    private final AudioItem item;
}
