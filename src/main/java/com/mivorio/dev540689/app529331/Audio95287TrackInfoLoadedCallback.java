/*
 * Copies a TrackInfo for one AudioItem into Audio95287's track fields, then replaces dialog 3 with
 * dialog 2.
 */
package com.mivorio.dev540689.app529331;

final class Audio95287TrackInfoLoadedCallback implements TrackInfoCallback {
	final Audio95287 activity;
	final AudioItem item;

	Audio95287TrackInfoLoadedCallback(Audio95287 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo track) {
		activity.removeDialog(3);
		Audio95287.clearPendingTrackItem(activity);

		activity.trackInfoTitle = item.title;

		// A null track blanks artist, album and year; the shoutcast field is blanked either way.
		if (track != null) {
			activity.trackInfoArtist = track.artist;
			activity.trackInfoAlbum = track.album;
			activity.trackInfoYear = track.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}

		activity.trackInfoShoutcast = "";

		activity.trackInfoDescription = item.description;

		Audio95287.resetTrackInfoScroll(activity);

		activity.showingTrackInfo = true;
		// Cleared only after the flag is set.
		Audio95287.clearTrackInfoTask(activity);
		activity.showDialog(2);
	}
}
