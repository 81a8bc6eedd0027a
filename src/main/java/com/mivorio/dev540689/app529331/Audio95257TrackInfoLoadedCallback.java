/*
 * Fills the owner's track-info fields from a TrackInfo result, then opens dialog 2. The AudioItem
 * always supplies title and description, and the result supplies artist, album and year when it is
 * present.
 */
package com.mivorio.dev540689.app529331;

final class Audio95257TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio95257 owner;
    final AudioItem item;

    Audio95257TrackInfoLoadedCallback(Audio95257 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        owner.removeDialog(3);

        Audio95257.clearPendingTrackItem(owner);

        owner.trackInfoTitle = item.title;

        // A null info is allowed: artist, album and year then become "" instead of null, so the
        // dialog gets empty text rather than missing fields.
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }

        // Shoutcast is blanked whether or not info was null.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;


        Audio95257.resetTrackInfoScroll(owner);
        owner.showingTrackInfo = true;
        // Here the task is cleared last, after the flag is set, whereas the fallback clears it
        // before filling the fields.
        Audio95257.clearTrackInfoTask(owner);
        owner.showDialog(2);
    }
}
