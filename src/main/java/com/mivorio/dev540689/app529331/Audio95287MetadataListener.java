/*
 * Relays a ShoutcastInfo for one AudioItem to Audio95287.showTrackInfo.
 */
package com.mivorio.dev540689.app529331;

final class Audio95287MetadataListener implements RemoteMetadataTask.Listener {
	final Audio95287 activity;
	final AudioItem item;

	Audio95287MetadataListener(Audio95287 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onShoutcastInfo(ShoutcastInfo shoutcast) {
		Audio95287.showTrackInfo(activity, item, shoutcast);
	}

	@Override
	public final void onError(String badHtml, int error) {
		// Stores badHtml as lastBadHtml only for error -3 or -1; other errors leave it untouched.
		if (error == -3 || error == -1) {
			activity.lastBadHtml = badHtml;
		}
	}

}
