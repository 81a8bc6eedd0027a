/*
 * Takes the TrackInfo for one AudioItem and fills Audio95285's track fields, with title and
 * description from the item and artist, album and year from the TrackInfo, then shows dialog 2.
 */
package com.mivorio.dev540689.app529331;

final class Audio95285TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio95285 owner;

    final AudioItem item;

    Audio95285TrackInfoLoadedCallback(Audio95285 audio95285, AudioItem audioItem) {
        owner = audio95285;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        Audio95285.clearPendingTrackItem(owner);
        owner.trackInfoTitle = item.title;
        // With a null trackInfo all three become empty strings rather than keeping earlier values.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio95285.resetTrackInfoScroll(owner);
        owner.showingTrackInfo = true;
        // Cleared only after the flag is set.
        Audio95285.clearTrackInfoTask(owner);
        owner.showDialog(2);
    }
}
