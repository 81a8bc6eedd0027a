/*
 * Shows Audio95287's dialog 2 with only the AudioItem's title and description, blanking artist,
 * album, year and shoutcast.
 */
package com.mivorio.dev540689.app529331;

final class Audio95287TrackInfoFallback implements Runnable {
	final Audio95287 activity;
	final AudioItem item;

	Audio95287TrackInfoFallback(Audio95287 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		// Runs after dialog 3 is removed and before any track field is written.
		Audio95287.clearPendingTrackItem(activity);
		Audio95287.clearTrackInfoTask(activity);
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;

		Audio95287.resetTrackInfoScroll(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
