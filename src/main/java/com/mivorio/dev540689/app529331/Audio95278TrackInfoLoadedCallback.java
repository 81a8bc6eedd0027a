/*
 * Copies a TrackInfo result into Audio95278's track-info fields and opens dialog 2. The AudioItem
 * gives title and description, and the result gives artist, album and year.
 */
package com.mivorio.dev540689.app529331;

final class Audio95278TrackInfoLoadedCallback implements TrackInfoCallback {

    private final Audio95278 audio;
    private final AudioItem item;

    Audio95278TrackInfoLoadedCallback(Audio95278 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        audio.removeDialog(3);
        Audio95278.clearPendingTrackItem(audio);
        audio.trackInfoTitle = item.title;
        // A null info is allowed: artist, album and year are then set to "" instead of null, so
        // e.g. a missing result shows the title with blank details.
        if (info != null) {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // Shoutcast is blanked on both paths.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio95278.resetTrackInfoScroll(audio);
        audio.showingTrackInfo = true;
        // The task is cleared only after all fields and the flag are set, just before the dialog
        // is shown.
        Audio95278.clearTrackInfoTask(audio);
        audio.showDialog(2);
    }
}
