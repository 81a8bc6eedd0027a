/*
 * Copies a lookup result for one AudioItem into the Audio95300 track-info fields and opens dialog
 * 2. A null result still opens it, with empty artist, album and year.
 */
package com.mivorio.dev540689.app529331;

final class Audio95300TrackInfoLoadedCallback implements TrackInfoCallback {

    final Audio95300 audio;
    final AudioItem item;

    Audio95300TrackInfoLoadedCallback(Audio95300 audio8, AudioItem audioitem) {
        super();
        audio = audio8;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        audio.removeDialog(3);
        Audio95300.clearPendingTrackItem(audio);
        audio.trackInfoTitle = item.title;
        // Only artist, album and year depend on the result. The item always supplies the title and
        // description.
        if (trackinfo != null) {
            audio.trackInfoArtist = trackinfo.artist;
            audio.trackInfoAlbum = trackinfo.album;
            audio.trackInfoYear = trackinfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // Shoutcast is emptied on both paths.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio95300.resetTrackInfoScroll(audio);
        audio.showingTrackInfo = true;
        // The task is cleared after all fields are written and right before the dialog opens,
        // unlike the fallback, which clears it first.
        Audio95300.clearTrackInfoTask(audio);
        audio.showDialog(2);
    }
}
