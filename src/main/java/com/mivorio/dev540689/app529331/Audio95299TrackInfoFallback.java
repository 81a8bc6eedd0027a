/*
 * Opens track-info dialog 2 for an AudioItem with no lookup result. Title and description come
 * from the item, and artist, album, year and shoutcast are set to empty strings.
 */
package com.mivorio.dev540689.app529331;

final class Audio95299TrackInfoFallback implements Runnable {
    final Audio95299 outer;
    final AudioItem item;

    Audio95299TrackInfoFallback(Audio95299 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        // Removing dialog 3 and clearing the pending item and task happen before any field is
        // overwritten.
        this.outer.removeDialog(3);
        Audio95299.clearPendingTrackItem(this.outer);
        Audio95299.clearTrackInfoTask(this.outer);
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        // Resetting the scroll makes the new text start at the top.
        Audio95299.resetTrackInfoScroll(this.outer);
        this.outer.showingTrackInfo = true;
        // The dialog opens only after every field has been set.
        this.outer.showDialog(2);
    }
}
