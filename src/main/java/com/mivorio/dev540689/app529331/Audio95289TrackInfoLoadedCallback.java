/*
 * Copies a TrackInfo for one AudioItem into Audio95289's track fields and replaces dialog 3 with
 * dialog 2.
 */
package com.mivorio.dev540689.app529331;

final class Audio95289TrackInfoLoadedCallback implements TrackInfoCallback {
	final Audio95289 audio;
	final AudioItem item;
	
	Audio95289TrackInfoLoadedCallback(Audio95289 audio, AudioItem item){
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		this.audio.removeDialog(3);
		Audio95289.clearPendingTrackItem(this.audio);
		this.audio.trackInfoTitle = this.item.title;
		// A null info blanks artist, album and year; title and description come from the item
		// either way.
		if(info != null) {
			this.audio.trackInfoArtist = info.artist;
			this.audio.trackInfoAlbum = info.album;
			this.audio.trackInfoYear = info.year;
		} else {
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
		}

		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		Audio95289.resetTrackInfoScroll(this.audio);

		this.audio.showingTrackInfo = true;
		// Cleared only once the flag is set.
		Audio95289.clearTrackInfoTask(this.audio);
		this.audio.showDialog(2);
	}
}
