/*
 * Shows Audio95290's dialog 2 from the AudioItem alone, blanking artist, album, year and
 * shoutcast.
 */
package com.mivorio.dev540689.app529331;

final class Audio95290TrackInfoFallback implements Runnable {
    final Audio95290 owner;
    final AudioItem item;
    Audio95290TrackInfoFallback(final Audio95290 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // The pending item and task are cleared right after dialog 3 is removed, before any field
        // is set.
        Audio95290.clearPendingTrackItem(owner);
        Audio95290.clearTrackInfoTask(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio95290.resetTrackInfoScroll(owner);
        // Set before showDialog(2) is called.
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
