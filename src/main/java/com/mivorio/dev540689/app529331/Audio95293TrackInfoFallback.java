/*
 * Opens the track-info dialog 2 for an AudioItem using only the item's own title and description.
 * Artist, album, year and the shoutcast field are set to empty strings.
 */
package com.mivorio.dev540689.app529331;

final class Audio95293TrackInfoFallback implements Runnable {
    final Audio95293 owner;
    final AudioItem item;

    Audio95293TrackInfoFallback(Audio95293 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        // The dialog, pending item and task are all cleared before any field is written, which is
        // earlier than in the loaded callback.
        owner.removeDialog(3);
        Audio95293.clearPendingTrackItem(owner);
        Audio95293.clearTrackInfoTask(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio95293.resetTrackInfoScroll(owner);
        owner.showingTrackInfo = true;
        // All fields are set before this call, so dialog 2 never shows values left over from a
        // previous item.
        owner.showDialog(2);
    }
}
