package com.mivorio.dev540689.app529331;

final class Audio95284TrackInfoFallback implements Runnable {

	final Audio95284 outer;
	final AudioItem item;

	Audio95284TrackInfoFallback(Audio95284 outer, AudioItem item) {

		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {

		// Remove the progress wait window if is active
		outer.removeDialog(3);

		// Both the pending item and the task are cleared up front, before any field is set.
		Audio95284.clearPendingTrackItem(outer);
		Audio95284.clearTrackInfoTask(outer);

		// Fill in the track information from the item alone
		outer.trackInfoTitle = item.title;
		// Fields the item cannot supply are set to empty strings, not null.
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;

		// Show the dialog and remember we are showing track info
		Audio95284.resetTrackInfoScroll(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
