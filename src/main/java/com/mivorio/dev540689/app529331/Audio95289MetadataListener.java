/*
 * Sends a ShoutcastInfo for one AudioItem to Audio95289.showTrackInfo and keeps the html of some
 * errors.
 */
package com.mivorio.dev540689.app529331;

final class Audio95289MetadataListener implements RemoteMetadataTask.Listener {
	final Audio95289 audio;
	final AudioItem item;
	
	Audio95289MetadataListener(Audio95289 audio, AudioItem item){
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onShoutcastInfo(ShoutcastInfo info) {
		Audio95289.showTrackInfo(this.audio, this.item, info);
	}
	
	@Override
	public final void onError(String html, int error) {
		// Only error -3 or -1 stores the html.
		if(error == -3 || error == -1) {
			this.audio.lastBadHtml = html;
		}
	}
	

}
