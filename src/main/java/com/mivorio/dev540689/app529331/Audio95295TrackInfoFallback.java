package com.mivorio.dev540689.app529331;

/**
 * Shows track-info dialog 2 for an AudioItem when no lookup result is used. Only the item's title
 * and description are filled in, and the other text fields are emptied.
 */
final class Audio95295TrackInfoFallback
        implements Runnable
{
    final Audio95295 activity;
    final AudioItem item;

    Audio95295TrackInfoFallback(Audio95295 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // Removing dialog 3 and clearing the pending item and task come first, before any field
        // changes.
        this.activity.removeDialog(3);
        Audio95295.clearPendingTrackItem(this.activity);
        Audio95295.clearTrackInfoTask(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // Resetting the scroll keeps the dialog from opening partway down the previous text.
        Audio95295.resetTrackInfoScroll(this.activity);
        this.activity.showingTrackInfo = true;
        // Every field is set before this call, so dialog 2 reflects this item only.
        this.activity.showDialog(2);
    }
}
