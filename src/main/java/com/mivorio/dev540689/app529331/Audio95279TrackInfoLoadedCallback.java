/*
 * Fills Audio95279's track-info fields from a result and opens dialog 2. The AudioItem gives title
 * and description, and the TrackInfo gives album, artist and year.
 */
package com.mivorio.dev540689.app529331;

/**
 * Received track info.
 */
final class Audio95279TrackInfoLoadedCallback implements TrackInfoCallback {
	final Audio95279 outer;

	final AudioItem item;

	Audio95279TrackInfoLoadedCallback(final Audio95279 activity, final AudioItem item) {
		this.outer = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);
		Audio95279.clearPendingTrackItem(outer);
		outer.trackInfoTitle = item.title;
		// A null trackInfo sets album, artist and year to "" instead of null, so the dialog still
		// opens with the item's title.
		if (trackInfo != null) {
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoAlbum = "";
			outer.trackInfoArtist = "";
			outer.trackInfoYear = "";
		}
		// Shoutcast is emptied regardless of the result.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio95279.resetTrackInfoScroll(outer);
		outer.showingTrackInfo = true;
		// The task is cleared as the last step before showDialog(2), after the flag is set.
		Audio95279.clearTrackInfoTask(outer);
		outer.showDialog(2);
	}
}
