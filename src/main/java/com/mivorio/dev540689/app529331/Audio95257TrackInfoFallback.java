/*
 * Shows the track-info dialog with only the AudioItem's own data. The title and description come
 * from the item, and every other field is set to an empty string.
 */
package com.mivorio.dev540689.app529331;

final class Audio95257TrackInfoFallback implements Runnable {
    final Audio95257 owner;
    final AudioItem item;

    Audio95257TrackInfoFallback(Audio95257 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);

        // Both the pending item and the task are cleared first, before any field is written.
        Audio95257.clearPendingTrackItem(owner);
        Audio95257.clearTrackInfoTask(owner);

        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        Audio95257.resetTrackInfoScroll(owner);
        // showingTrackInfo goes true only once all six fields hold values, and dialog 2 is opened
        // right after.
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
