/*
 * Shows Audio95289's dialog 2 from the AudioItem alone, with artist, album, year and shoutcast set
 * to empty strings.
 */
package com.mivorio.dev540689.app529331;

final class Audio95289TrackInfoFallback implements Runnable {
	final Audio95289 audio;
	final AudioItem item;
	
	Audio95289TrackInfoFallback(Audio95289 audio, AudioItem item){
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		// Both are cleared after dialog 3 is removed and before any field is written.
		Audio95289.clearPendingTrackItem(this.audio);
		Audio95289.clearTrackInfoTask(this.audio);
		this.audio.trackInfoTitle = this.item.title;
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		Audio95289.resetTrackInfoScroll(this.audio);
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
	}

}
