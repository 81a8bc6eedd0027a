package com.mivorio.dev540689.app529331;

/**
 * Listener for track info
 */
final class Audio95284TrackInfoLoadedCallback implements TrackInfoCallback {

	final Audio95284 outer;
	final AudioItem item;

	Audio95284TrackInfoLoadedCallback(Audio95284 outer, AudioItem item) {

		this.outer = outer;
		this.item = item;
	}

	/**
	 * Called when track info arrives
	 * @param track Track info, or null if not found
	 */
	@Override
	public final void onTrackInfo(TrackInfo track) {

		// Remove the progress wait window if is active
		outer.removeDialog(3);

		Audio95284.clearPendingTrackItem(outer);

		// Set track details
		outer.trackInfoTitle = item.title;

		// If we have track info
		if (track != null) {

			outer.trackInfoArtist = track.artist;
			outer.trackInfoAlbum = track.album;
			outer.trackInfoYear = track.year;

		} else {

			// Clear the fields
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}

		// The shoutcast field is always blanked here, even when track info arrived.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;

		// Show the dialog
		Audio95284.resetTrackInfoScroll(outer);
		outer.showingTrackInfo = true;
		// The task is cleared only after the fields and flag are set, as the last step before
		// showDialog(2).
		Audio95284.clearTrackInfoTask(outer);
		outer.showDialog(2);
	}
}
