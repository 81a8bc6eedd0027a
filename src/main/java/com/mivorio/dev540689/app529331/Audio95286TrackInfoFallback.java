/*
 * Shows Audio95286's dialog 2 with track fields taken from the AudioItem alone; artist, album,
 * year and shoutcast are set to empty strings.
 */
package com.mivorio.dev540689.app529331;

final class Audio95286TrackInfoFallback implements Runnable {
	final Audio95286 owner;
	final AudioItem item;

	Audio95286TrackInfoFallback(Audio95286 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Audio95286.clearPendingTrackItem(owner);
		Audio95286.clearTrackInfoTask(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio95286.resetTrackInfoScroll(owner);
		// Set before showDialog(2) is called.
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
