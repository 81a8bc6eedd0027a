/*
 * Copies a track-info lookup for one AudioItem into the Audio95299 fields and shows dialog 2. A
 * null result still shows the dialog, with artist, album and year empty.
 */
package com.mivorio.dev540689.app529331;

final class Audio95299TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio95299 outer;
    final AudioItem item;

    Audio95299TrackInfoLoadedCallback(Audio95299 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.outer.removeDialog(3);
        Audio95299.clearPendingTrackItem(this.outer);
        this.outer.trackInfoTitle = this.item.title;
        // Artist, album and year come from a non-null result. For a null one all three become "",
        // while title and description still come from the item.
        if(trackInfo != null) {
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }

        // Shoutcast is always emptied here, so a value from an earlier stream lookup is not shown.
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        Audio95299.resetTrackInfoScroll(this.outer);
        this.outer.showingTrackInfo = true;
        // The task is cleared after the fields are set, immediately before dialog 2 is requested.
        Audio95299.clearTrackInfoTask(this.outer);
        this.outer.showDialog(2);
    }
}
