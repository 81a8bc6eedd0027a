/*
 * Opens the track-info dialog using just the AudioItem. The title and description come from the
 * item, and artist, album, year and shoutcast are set to "".
 */
package com.mivorio.dev540689.app529331;

final class Audio95275TrackInfoFallback implements Runnable {
	final Audio95275 this$0;
	final AudioItem item;
	
	Audio95275TrackInfoFallback(Audio95275 audio, AudioItem audioitem) {
		super();
		this$0 = audio;
		item = audioitem;
	}
	
	@Override
	public final void run() {
		this$0.removeDialog(3);
		Audio95275.clearPendingTrackItem(this$0);
		// The pending item and the task are both cleared before the fields are written.
		Audio95275.clearTrackInfoTask(this$0);
		this$0.trackInfoTitle = item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		Audio95275.resetTrackInfoScroll(this$0);
		// The flag is set after all fields are filled and immediately before dialog 2 opens.
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
