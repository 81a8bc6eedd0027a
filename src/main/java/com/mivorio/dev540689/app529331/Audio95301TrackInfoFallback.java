/*
 * Opens track-info dialog 2 for an AudioItem with only its title and description. The track
 * artist, album, year and shoutcast fields are emptied.
 */
package com.mivorio.dev540689.app529331;

final class Audio95301TrackInfoFallback implements Runnable {
	final Audio95301 audio;
	final AudioItem item;

	Audio95301TrackInfoFallback(Audio95301 audio1, AudioItem audioitem) {
		audio = audio1;
		item = audioitem;
	}

	@Override
	public final void run() {
		// Dialog 3, the pending item and the task are cleared before any field changes.
		audio.removeDialog(3);
		Audio95301.clearPendingTrackItem(audio);
		Audio95301.clearTrackInfoTask(audio);
		audio.trackTitle = item.title;
		audio.trackArtist = "";
		audio.trackAlbum = "";
		audio.trackYear = "";
		audio.trackShoutcast = "";
		audio.trackDescription = item.description;
		Audio95301.resetTrackInfoScroll(audio);
		audio.showingTrackInfo = true;
		// The fields are complete before this call, so dialog 2 shows this item.
		audio.showDialog(2);
	}
}
