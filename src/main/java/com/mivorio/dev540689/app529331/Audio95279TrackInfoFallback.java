/*
 * Shows the track-info dialog from the AudioItem alone. Title and description come from the item,
 * and album, artist, year and shoutcast are set to empty strings.
 */
package com.mivorio.dev540689.app529331;

final class Audio95279TrackInfoFallback implements Runnable {
	final Audio95279 outer;

	final AudioItem item;

	Audio95279TrackInfoFallback(final Audio95279 activity, final AudioItem item) {
		this.outer = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Audio95279.clearPendingTrackItem(outer);
		// The task is cleared before the fields are filled, unlike in the loaded callback.
		Audio95279.clearTrackInfoTask(outer);

		outer.trackInfoTitle = item.title;
		outer.trackInfoAlbum = "";
		outer.trackInfoArtist = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio95279.resetTrackInfoScroll(outer);
		// The flag goes true only after all fields are set, right before dialog 2.
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
