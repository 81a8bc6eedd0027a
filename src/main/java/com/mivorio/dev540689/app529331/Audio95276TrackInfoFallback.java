/*
 * Opens the track-info dialog from the AudioItem alone when no lookup result is used. The title
 * and description come from the item, and artist, album, year and shoutcast are set to empty
 * strings.
 */
package com.mivorio.dev540689.app529331;

/**
 * Anonymous class which implements {@link Runnable}.
 */
final class Audio95276TrackInfoFallback implements Runnable {

    // Local reference to the outer class.
    final Audio95276 owner;

    // Captured variables.
    final AudioItem item;

    Audio95276TrackInfoFallback(Audio95276 audio, AudioItem item) {
        owner = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio95276.clearPendingTrackItem(owner);
        // The task is cleared before any field is filled, which is the opposite of the loaded
        // callback, where clearing happens after the flag is set.
        Audio95276.clearTrackInfoTask(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio95276.resetTrackInfoScroll(owner);
        // The flag is raised only once all six fields hold values, just before dialog 2 opens.
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

}
