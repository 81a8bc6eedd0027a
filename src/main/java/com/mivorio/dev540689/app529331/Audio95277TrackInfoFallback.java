/*
 * Shows the track-info dialog from the AudioItem alone. Title and description come from the item,
 * and artist, album, year and shoutcast are set to "".
 */
package com.mivorio.dev540689.app529331;

final class Audio95277TrackInfoFallback implements Runnable {
	
	final Audio95277 owner;
	final AudioItem item;
	
	Audio95277TrackInfoFallback(Audio95277 audio, AudioItem item) {
		owner = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Audio95277.clearPendingTrackItem(owner);
		// The task is cleared before the fields are assigned, unlike in the loaded callback.
		Audio95277.clearTrackInfoTask(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio95277.resetTrackInfoScroll(owner);
		// The flag is set after every field and just before the dialog opens.
		owner.showingTrackInfo = true;
		owner.showDialog(/*TRACK_INFO_DIALOG*/2);
	}
	
}
