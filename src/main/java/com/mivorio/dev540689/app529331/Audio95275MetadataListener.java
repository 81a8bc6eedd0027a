/*
 * Relays a RemoteMetadataTask result for one AudioItem to Audio95275. It shows shoutcast info
 * through showTrackInfo, and for codes -3 and -1 it keeps the error string in lastBadHtml.
 */
package com.mivorio.dev540689.app529331;

final class Audio95275MetadataListener implements RemoteMetadataTask.Listener {
	final Audio95275 this$0;
	final AudioItem item;
	
	Audio95275MetadataListener(Audio95275 audio, AudioItem audioitem) {
		super();
		this$0 = audio;
		item = audioitem;
	}
	
	@Override
	public final void onShoutcastInfo(ShoutcastInfo shoutcastinfo) {
		Audio95275.showTrackInfo(this$0, item, shoutcastinfo);
	}
	
	@Override
	public final void onError(String url, int result) {
		// Any other result code leaves lastBadHtml untouched.
		if (result == -3 || result == -1) {
			this$0.lastBadHtml = url;
		}
	}
}
