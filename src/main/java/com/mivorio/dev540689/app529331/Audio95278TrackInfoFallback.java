/*
 * Opens the track-info dialog using only the AudioItem. The title and description are taken from
 * the item, and artist, album, year and shoutcast are emptied because no lookup result is applied.
 */
package com.mivorio.dev540689.app529331;

final class Audio95278TrackInfoFallback implements Runnable {

    private final Audio95278 audio;
    private final AudioItem item;

    Audio95278TrackInfoFallback(Audio95278 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio95278.clearPendingTrackItem(audio);
        // The task is cleared before the fields are set, whereas the loaded callback clears it at
        // the very end.
        Audio95278.clearTrackInfoTask(audio);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio95278.resetTrackInfoScroll(audio);
        // The flag is raised after every field is filled and right before showDialog(2).
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
