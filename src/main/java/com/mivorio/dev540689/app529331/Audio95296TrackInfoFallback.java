/*
 * Opens track-info dialog 2 for an AudioItem without a lookup result. The title and description
 * come from the item, and artist, album, year and shoutcast are emptied.
 */
package com.mivorio.dev540689.app529331;

final class Audio95296TrackInfoFallback implements Runnable {
	final Audio95296 activity;
	final AudioItem item;

	Audio95296TrackInfoFallback(Audio95296 activity, AudioItem item) {
		super();
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		// Removing dialog 3 and clearing the pending item and task happen before the fields are
		// overwritten.
		this.activity.removeDialog(3);
		Audio95296.clearPendingTrackItem(this.activity);
		Audio95296.clearTrackInfoTask(this.activity);
		this.activity.trackInfoTitle = this.item.title;
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		Audio95296.resetTrackInfoScroll(this.activity);
		this.activity.showingTrackInfo = true;
		// Every field, the scroll reset and the showing flag are in place before dialog 2 is
		// requested.
		this.activity.showDialog(2);
	}
}
