/*
 * Shows Audio95285's dialog 2 using only the AudioItem's title and description; the artist, album,
 * year and shoutcast fields are blanked.
 */
package com.mivorio.dev540689.app529331;

final class Audio95285TrackInfoFallback implements Runnable {
    final Audio95285 owner;

    final AudioItem item;

    Audio95285TrackInfoFallback(Audio95285 audio95285, AudioItem audioItem) {
        owner = audio95285;
        item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // The pending item and task are cleared after dialog 3 is removed and before any field is
        // written.
        Audio95285.clearPendingTrackItem(owner);
        Audio95285.clearTrackInfoTask(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio95285.resetTrackInfoScroll(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
