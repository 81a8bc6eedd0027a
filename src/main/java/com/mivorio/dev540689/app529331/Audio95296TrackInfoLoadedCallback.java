/*
 * Copies a track-info lookup for one AudioItem into the Audio95296 fields, then shows dialog 2. A
 * null result still shows the dialog, with artist, album and year empty.
 */
package com.mivorio.dev540689.app529331;

final class Audio95296TrackInfoLoadedCallback implements TrackInfoCallback {
	final Audio95296 activity;
	final AudioItem item;

	Audio95296TrackInfoLoadedCallback(Audio95296 activity, AudioItem item) {
		super();
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.activity.removeDialog(3);
		Audio95296.clearPendingTrackItem(this.activity);
		this.activity.trackInfoTitle = this.item.title;
		// Artist, album and year come from a non-null result and are set to empty strings
		// otherwise. Title and description always come from the item.
		if (trackInfo != null) {
			this.activity.trackInfoArtist = trackInfo.artist;
			this.activity.trackInfoAlbum = trackInfo.album;
			this.activity.trackInfoYear = trackInfo.year;
		} else {
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}
		// Shoutcast is emptied on both paths.
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		Audio95296.resetTrackInfoScroll(this.activity);
		this.activity.showingTrackInfo = true;
		// The task is cleared only after the fields are set, just before dialog 2 is requested.
		Audio95296.clearTrackInfoTask(this.activity);
		this.activity.showDialog(2);
	}
}
