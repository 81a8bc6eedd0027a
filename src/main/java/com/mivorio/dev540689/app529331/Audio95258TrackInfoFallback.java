/*
 * Opens the track-info dialog from the AudioItem alone. Title and description are copied from the
 * item, and artist, album, year and shoutcast are set to empty strings because no lookup result
 * exists.
 */
package com.mivorio.dev540689.app529331;

final class Audio95258TrackInfoFallback implements Runnable {
    final Audio95258 audio;
    final AudioItem item;

    Audio95258TrackInfoFallback(Audio95258 audio95258, AudioItem audioItem) {
        audio = audio95258;
        item = audioItem;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio95258.clearPendingTrackItem(audio);
        // The task is cleared here before the fields are assigned, while the loaded callback
        // clears it only at the end.
        Audio95258.clearTrackInfoTask(audio);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio95258.resetTrackInfoScroll(audio);
        // The flag is raised after every field is set and right before showDialog(2).
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
    
}
