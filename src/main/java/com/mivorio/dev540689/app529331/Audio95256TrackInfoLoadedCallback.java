/*
 * Copies a TrackInfo result into the owner's track-info fields and opens dialog 2. The item
 * supplies title and description, and the result supplies artist, album and year.
 */
package com.mivorio.dev540689.app529331;

final class Audio95256TrackInfoLoadedCallback implements TrackInfoCallback {
	final Audio95256 owner;
	final AudioItem item;

	Audio95256TrackInfoLoadedCallback(Audio95256 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override public final void onTrackInfo(final TrackInfo trackInfo) {
		owner.removeDialog(3);
		Audio95256.clearPendingTrackItem(owner);
		owner.trackInfoTitle = item.title;
		// With a null result the three fields are set to "" instead, e.g. no info gives artist "".
		if(trackInfo != null) {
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
		Audio95256.resetTrackInfoScroll(owner);
		owner.showingTrackInfo = true;
		// Clearing the task comes after every field and showingTrackInfo are set, just before the
		// dialog opens.
		Audio95256.clearTrackInfoTask(owner);
		owner.showDialog(2);
	}
}
