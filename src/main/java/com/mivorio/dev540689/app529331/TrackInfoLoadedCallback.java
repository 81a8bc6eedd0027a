/*
 * Receives looked-up track info and shows it in dialog 2 after removing dialog 3. The title and
 * description come from the item, and artist, album and year come from the result.
 */
package com.mivorio.dev540689.app529331;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio95260 audio;
    final AudioItem item;

    TrackInfoLoadedCallback(Audio95260 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        audio.removeDialog(3);
        audio.resetTrackInfo();
        audio.trackInfoTitle = item.title;
        // A null result blanks artist, album and year instead of failing, so the dialog still
        // opens with the item's title and description.
        if (info != null) {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // Stream info is always cleared on this path, whatever the result holds.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.refreshTrackInfoFields();
        audio.showingTrackInfo = true;
        audio.dismissTrackInfoLoading();
        audio.showDialog(2);
    }
}
