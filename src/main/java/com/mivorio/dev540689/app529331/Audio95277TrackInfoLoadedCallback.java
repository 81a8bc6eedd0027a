/*
 * Fills Audio95277's track-info fields from a TrackInfo result and opens dialog 2. Title and
 * description come from the AudioItem, and artist, album and year come from the result.
 */
package com.mivorio.dev540689.app529331;

final class Audio95277TrackInfoLoadedCallback implements TrackInfoCallback {
	
	final Audio95277 owner;
	final AudioItem item;
	
	Audio95277TrackInfoLoadedCallback(Audio95277 audio, AudioItem item) {
		owner = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		Audio95277.clearPendingTrackItem(owner);
		owner.trackInfoTitle = item.title;
		// With a null result these three fields become "" rather than null.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// Shoutcast is blanked whatever the result.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio95277.resetTrackInfoScroll(owner);
		owner.showingTrackInfo = true;
		// The task is cleared last, after the flag, right before the dialog is shown.
		Audio95277.clearTrackInfoTask(owner);
		owner.showDialog(/*TRACK_INFO_DIALOG*/2);
	}
	
}
