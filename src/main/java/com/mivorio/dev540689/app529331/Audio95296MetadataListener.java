/*
 * Forwards ShoutcastInfo for one AudioItem to Audio95296.showTrackInfo. For error codes -3 and -1
 * it stores the error text in the activity's lastErrorHtml.
 */
package com.mivorio.dev540689.app529331;

final class Audio95296MetadataListener implements RemoteMetadataTask.Listener {
	final Audio95296 activity;
	final AudioItem item;

	Audio95296MetadataListener(Audio95296 activity, AudioItem item) {
		super();
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onShoutcastInfo(ShoutcastInfo shoutcastInfo) {
		Audio95296.showTrackInfo(this.activity, this.item, shoutcastInfo);
	}

	@Override
	public final void onError(String errorMsg, int errorCode) {
		// This listener writes lastErrorHtml. Any other code leaves that field as it was.
		if (errorCode == -3 || errorCode == -1) {
			this.activity.lastErrorHtml = errorMsg;
		}
	}
}
