/*
 * Forwards ShoutcastInfo for one AudioItem to Audio95295.showTrackInfo. It records the error text
 * in lastBadHtml only for codes -3 and -1.
 */
package com.mivorio.dev540689.app529331;

final class Audio95295MetadataListener implements RemoteMetadataTask.Listener {
	final Audio95295 activity;
	final AudioItem item;

	Audio95295MetadataListener(Audio95295 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onShoutcastInfo(ShoutcastInfo info) {
		Audio95295.showTrackInfo(this.activity, this.item, info);
	}

	@Override
	public final void onError(String html, int code) {
		// Other error codes are dropped without touching the activity.
		if ((code == -3) || (code == -1))
			this.activity.lastBadHtml = html;
	}
}
