package com.mivorio.dev540689.app529331;

final class Audio95279MetadataListener implements RemoteMetadataTask.Listener {
	final Audio95279 outer;

	final AudioItem item;

	Audio95279MetadataListener(final Audio95279 activity, final AudioItem item) {
		this.outer = activity;
		this.item = item;
	}

	/**
	 * Called when track has finished loading.
	 */
	@Override
	public final void onShoutcastInfo(ShoutcastInfo infoResult) {
		Audio95279.showTrackInfo(outer, item, infoResult);
	}

	/**
	 * Called when track has NOT been loaded.
	 */
	@Override
	public final void onError(String trackUrl, int errorCode) {
		// Remember the track only for error codes -3 and -1
		if ((errorCode == -3) || (errorCode == -1)) {
			// Codes other than -3 and -1 skip this, leaving lastBad7Html with its earlier value.
			outer.lastBad7Html = trackUrl;
		}
	}
}
