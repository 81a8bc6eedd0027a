/*
 * Fills the Audio95293 track-info fields from a finished lookup for one AudioItem, then shows
 * dialog 2. A null result still shows the dialog, with artist, album and year left empty.
 */
package com.mivorio.dev540689.app529331;

final class Audio95293TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio95293 owner;
    final AudioItem item;

    Audio95293TrackInfoLoadedCallback(Audio95293 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo ti) {
        owner.removeDialog(3);
        Audio95293.clearPendingTrackItem(owner);
        owner.trackInfoTitle = item.title;
        // Artist, album and year come from the result only when it is non-null. Title and
        // description are always taken from the AudioItem.
        if (ti != null) {
            owner.trackInfoArtist = ti.artist;
            owner.trackInfoAlbum = ti.album;
            owner.trackInfoYear = ti.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The shoutcast field is cleared in both cases, so a value from an earlier stream lookup
        // does not carry over.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio95293.resetTrackInfoScroll(owner);
        owner.showingTrackInfo = true;
        // The task is cleared after the fields are set and just before the dialog opens.
        Audio95293.clearTrackInfoTask(owner);
        owner.showDialog(2);
    }
}
