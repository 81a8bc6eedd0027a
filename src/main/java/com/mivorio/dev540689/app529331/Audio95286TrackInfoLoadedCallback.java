/*
 * Fills Audio95286's track fields from a TrackInfo and its AudioItem, then swaps dialog 3 for
 * dialog 2.
 */
package com.mivorio.dev540689.app529331;

final class Audio95286TrackInfoLoadedCallback implements TrackInfoCallback {
	final Audio95286 owner;
	final AudioItem item;

	Audio95286TrackInfoLoadedCallback(Audio95286 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		Audio95286.clearPendingTrackItem(owner);
		owner.trackInfoTitle = item.title;
		// A null trackInfo yields empty artist, album and year; title and description still come
		// from the item.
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
		Audio95286.resetTrackInfoScroll(owner);
		owner.showingTrackInfo = true;
		// Unlike in the fallback, the task is cleared only after the fields and flag are set.
		Audio95286.clearTrackInfoTask(owner);
		owner.showDialog(2);
	}
}
