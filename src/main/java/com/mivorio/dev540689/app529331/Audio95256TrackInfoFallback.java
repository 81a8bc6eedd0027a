/*
 * Opens the track-info dialog from the AudioItem alone, with artist, album, year and shoutcast set
 * to "" and title and description taken from the item.
 */
package com.mivorio.dev540689.app529331;

final class Audio95256TrackInfoFallback implements Runnable {
	final Audio95256 owner;
	final AudioItem item;

	Audio95256TrackInfoFallback(Audio95256 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override public final void run() {
		owner.removeDialog(3);
		Audio95256.clearPendingTrackItem(owner);
		// The task is cleared before the fields are filled, which is the reverse of the loaded
		// callback's order.
		Audio95256.clearTrackInfoTask(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio95256.resetTrackInfoScroll(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
