/*
 * Copies a TrackInfo result into Audio95276's track-info fields and opens dialog 2. Dialog 3 is
 * removed first, and title and description always come from the captured AudioItem. Artist, album
 * and year come from the result.
 */
package com.mivorio.dev540689.app529331;

/**
 * Anonymous class which implements {@link TrackInfoCallback}.
 */
final class Audio95276TrackInfoLoadedCallback implements TrackInfoCallback {

    // Local reference to the outer class.
    final Audio95276 owner;

    // Captured variables.
    final AudioItem item;

    Audio95276TrackInfoLoadedCallback(Audio95276 audio, AudioItem item) {
        owner = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        Audio95276.clearPendingTrackItem(owner);
        owner.trackInfoTitle = item.title;

        // A null trackInfo is handled by setting artist, album and year to "" rather than null;
        // e.g. a failed lookup still shows the item's title with blank artist, album and year.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }

        // Shoutcast is cleared on both branches.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio95276.resetTrackInfoScroll(owner);
        owner.showingTrackInfo = true;
        // The task is cleared only after the fields and the flag are set, as the last step before
        // showDialog(2).
        Audio95276.clearTrackInfoTask(owner);
        owner.showDialog(2);
    }

}
