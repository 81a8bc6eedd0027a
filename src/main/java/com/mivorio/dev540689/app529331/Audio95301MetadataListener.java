/*
 * Forwards ShoutcastInfo for one AudioItem to Audio95301.showTrackInfo. For error codes -3 and -1
 * it keeps the error string in lastBadHtml.
 */
package com.mivorio.dev540689.app529331;

final class Audio95301MetadataListener implements RemoteMetadataTask.Listener {
	final Audio95301 audio;
	final AudioItem item;

	Audio95301MetadataListener(Audio95301 audio1, AudioItem audioitem) {
		audio = audio1;
		item = audioitem;
	}

	@Override
	public final void onShoutcastInfo(ShoutcastInfo shoutcastinfo) {
		Audio95301.showTrackInfo(audio, item, shoutcastinfo);
	}

	@Override
	public final void onError(String url, int code) {
		// Any other code is ignored, and lastBadHtml keeps its earlier value.
		if (code == -3 || code == -1) {
			audio.lastBadHtml = url;
		}
	}
}
