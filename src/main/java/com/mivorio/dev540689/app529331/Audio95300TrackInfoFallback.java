/*
 * Opens track-info dialog 2 for an AudioItem using only its title and description. Artist, album,
 * year and shoutcast are emptied.
 */
package com.mivorio.dev540689.app529331;

final class Audio95300TrackInfoFallback
        implements Runnable {

    final Audio95300 audio;
    final AudioItem item;

    Audio95300TrackInfoFallback(Audio95300 audio9, AudioItem audioitem) {
        super();
        audio = audio9;
        item = audioitem;
    }

    @Override
    public final void run() {
        // Removing dialog 3 and clearing the pending item and task come before the fields are
        // changed.
        audio.removeDialog(3);
        Audio95300.clearPendingTrackItem(audio);
        Audio95300.clearTrackInfoTask(audio);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio95300.resetTrackInfoScroll(audio);
        audio.showingTrackInfo = true;
        // Every field, the scroll reset and the showing flag are set before dialog 2 is requested.
        audio.showDialog(2);
    }
}
