/*
 * Passes a ShoutcastInfo for one AudioItem to Audio95286.showTrackInfo and records the html of
 * some errors.
 */
package com.mivorio.dev540689.app529331;

final class Audio95286MetadataListener implements RemoteMetadataTask.Listener {
	final Audio95286 owner;
	final AudioItem item;

	Audio95286MetadataListener(Audio95286 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onShoutcastInfo(ShoutcastInfo info) {
		Audio95286.showTrackInfo(owner, item, info);
	}

	@Override
	public final void onError(String html, int errorCode) {
		// Only -3 and -1 overwrite lastBadHtml.
		if (errorCode == -3 || errorCode == -1) {
			owner.lastBadHtml = html;
		}
	}
}
