/*
 * Shows track info when no lookup result is available. It closes dialog 3, then fills the fields
 * from the item's own title and description, blanks artist, album, year and stream info, and opens
 * dialog 2.
 */
package com.mivorio.dev540689.app529331;

final class TrackInfoFallback implements Runnable {
    final Audio95260 audio;
    final AudioItem item;

    TrackInfoFallback(Audio95260 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public void run() {
        audio.removeDialog(3);
        audio.resetTrackInfo();
        audio.dismissTrackInfoLoading();
        // The fields are all set before refreshTrackInfoFields so that dialog 2 shows these
        // values.
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.refreshTrackInfoFields();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
