/*
 * Copies a TrackInfo result into Audio95258's track-info fields and opens dialog 2. The AudioItem
 * gives title and description, and the result gives artist, album and year.
 */
package com.mivorio.dev540689.app529331;

final class Audio95258TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio95258 audio;
    final AudioItem item;

    Audio95258TrackInfoLoadedCallback(Audio95258 audio95258, AudioItem audioItem) {
        audio = audio95258;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        audio.removeDialog(3);
        Audio95258.clearPendingTrackItem(audio);
        audio.trackInfoTitle = item.title;
        // When info is null, artist, album and year are set to "" instead of null; for example, a
        // lookup with no result still shows the item's title with blank artist and album.
        if (info != null)
        {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // Shoutcast is cleared on both paths.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio95258.resetTrackInfoScroll(audio);
        audio.showingTrackInfo = true;
        // The task is cleared last, after the flag, just before the dialog is shown.
        Audio95258.clearTrackInfoTask(audio);
        audio.showDialog(2);
    }
    
}
