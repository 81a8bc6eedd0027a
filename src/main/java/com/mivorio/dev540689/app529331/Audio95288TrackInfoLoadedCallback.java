/*
 * Fills Audio95288's track fields once a TrackInfo for one AudioItem arrives, then swaps dialog 3
 * for dialog 2; title and description come from the item.
 */
package com.mivorio.dev540689.app529331;

final class Audio95288TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio95288 audio;
    final AudioItem item;
    
    Audio95288TrackInfoLoadedCallback(final Audio95288 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.audio.removeDialog(3);
        Audio95288.clearPendingTrackItem(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        // A null trackInfo gives empty artist, album and year, so nothing from an earlier lookup
        // remains.
        if (trackInfo != null) {
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoYear = trackInfo.year;
        }
        else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        Audio95288.resetTrackInfoScroll(this.audio);
        this.audio.showingTrackInfo = true;
        // Cleared after the fields and flag are set, just before the dialog is shown.
        Audio95288.clearTrackInfoTask(this.audio);
        this.audio.showDialog(2);
    }
}
