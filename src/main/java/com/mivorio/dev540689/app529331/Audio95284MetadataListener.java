package com.mivorio.dev540689.app529331;

/**
 * Listener for shoutcast info
 */
final class Audio95284MetadataListener implements RemoteMetadataTask.Listener {
	
	final Audio95284 outer;
	final AudioItem item;

	Audio95284MetadataListener(Audio95284 outer, AudioItem item) {
		
		this.outer = outer;
		this.item = item;
	}

	/**
	 * Called when shoutcast info arrives
	 * @param info Shoutcast info
	 */
	@Override
	public final void onShoutcastInfo(ShoutcastInfo info) {

			// Hand the info over to the activity
			Audio95284.showTrackInfo(outer, item, info);

	}

	@Override
	public final void onError(String html, int metadataTaskStatus) {

		// Statuses other than -3 and -1 are ignored, and lastBadHtml keeps whatever it held
		// before.
		if ((metadataTaskStatus == -3) || (metadataTaskStatus == -1)) {

			// Remember the response for these statuses
			outer.lastBadHtml = html;
		}
	}
}
