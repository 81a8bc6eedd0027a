/*
 * Copies the TrackInfo for one AudioItem into Audio95290's track fields, then replaces dialog 3
 * with dialog 2; title and description come from the item.
 */
package com.mivorio.dev540689.app529331;

final class Audio95290TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio95290 owner;
    final AudioItem item;
    Audio95290TrackInfoLoadedCallback(final Audio95290 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info) {
        owner.removeDialog(3);
        Audio95290.clearPendingTrackItem(owner);
        owner.trackInfoTitle = item.title;
        // A null info leaves artist, album and year as empty strings.
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio95290.resetTrackInfoScroll(owner);
        owner.showingTrackInfo = true;
        // Cleared after the fields and flag are set, unlike in the fallback.
        Audio95290.clearTrackInfoTask(owner);
        owner.showDialog(2);
    }
}
