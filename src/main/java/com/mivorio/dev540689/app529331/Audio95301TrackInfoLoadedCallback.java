/*
 * Copies a lookup result for one AudioItem into the Audio95301 track fields and shows dialog 2. A
 * null result gives empty artist, album and year.
 */
package com.mivorio.dev540689.app529331;

final class Audio95301TrackInfoLoadedCallback implements TrackInfoCallback {
	final Audio95301 audio;
	final AudioItem item;

	Audio95301TrackInfoLoadedCallback(Audio95301 audio1, AudioItem audioitem) {
		audio = audio1;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		audio.removeDialog(3);
		Audio95301.clearPendingTrackItem(audio);
		audio.trackTitle = item.title;
		// A non-null result supplies artist, album and year. The item always supplies the title
		// and description.
		if(trackinfo != null) {
			audio.trackArtist = trackinfo.artist;
			audio.trackAlbum = trackinfo.album;
			audio.trackYear = trackinfo.year;
		} else {
			audio.trackArtist = "";
			audio.trackAlbum = "";
			audio.trackYear = "";
		}
		audio.trackShoutcast = "";
		audio.trackDescription = item.description;
		Audio95301.resetTrackInfoScroll(audio);
		audio.showingTrackInfo = true;
		// The task is cleared after the fields are set and just before dialog 2 is requested.
		Audio95301.clearTrackInfoTask(audio);
		audio.showDialog(2);
	}
}
