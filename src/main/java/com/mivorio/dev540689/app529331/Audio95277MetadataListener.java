/*
 * Passes a RemoteMetadataTask result for one AudioItem on to Audio95277. Shoutcast info goes to
 * showTrackInfo with that item, and an error string may be kept in lastBadHtml.
 */
package com.mivorio.dev540689.app529331;

final class Audio95277MetadataListener implements RemoteMetadataTask.Listener {
	
	final Audio95277 owner;
	final AudioItem item;
	
	Audio95277MetadataListener(Audio95277 audio, AudioItem item) {
		owner = audio;
		this.item = item;
	}
	
	@Override
	public final void onShoutcastInfo(ShoutcastInfo shoutcastInfo) {
		Audio95277.showTrackInfo(owner, item, shoutcastInfo);
	}
	
	@Override
	public final void onError(String htmlStatus, int responseCode) {
		// Only codes -3 and -1 record the string; other codes are ignored.
		if (responseCode == -3 || responseCode == -1) {
			owner.lastBadHtml = htmlStatus;
		}
	}
	
}
