package com.mivorio.dev540689.app529331;

/** Shows the track info dialog without extra info after a failed lookup. */
final class Audio95280TrackInfoFallback
		implements Runnable {

	final Audio95280 this$0;
	final AudioItem val$item;

	Audio95280TrackInfoFallback(final Audio95280 activity, final AudioItem item) {
		this.this$0 = activity;
		this.val$item = item;
	}

	@Override
	public final void run() {
		// clean up dialog
		this.this$0.removeDialog(3);
		// Cleared before any field is written; the loaded callback instead clears the task after
		// the fields.
		Audio95280.clearPendingTrackItem(this.this$0);
		Audio95280.clearTrackInfoTask(this.this$0);

		// copy title
		this.this$0.trackInfoTitle = this.val$item.title;
		// copy empty other info
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		// copy empty shoutcast info
		this.this$0.trackInfoShoutcast = "";

		// Taken from the item like the title, so it survives a failed lookup.
		this.this$0.trackInfoDescription = this.val$item.description;
		Audio95280.resetTrackInfoScroll(this.this$0);

		this.this$0.showingTrackInfo = true;
		// show track info dialog
		this.this$0.showDialog(2);
	}
}
