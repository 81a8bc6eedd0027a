package com.mivorio.dev540689.app529331;

/** Callback receiving shoutcast info for an audio item. */
final class Audio95280MetadataListener
	implements RemoteMetadataTask.Listener {

	final Audio95280 this$0;
	final AudioItem val$item;
	
	Audio95280MetadataListener(final Audio95280 activity, AudioItem item) {
		this.this$0 = activity;
		this.val$item = item;
	}
	
	// called if shoutcast info was found
	@Override
	public final void onShoutcastInfo(ShoutcastInfo scInfo) {
		Audio95280.showTrackInfo(this.this$0, this.val$item, scInfo);
	}

	// called if shoutcast info was NOT found
	@Override
	public final void onError(String html, int code) {
		// Only -3 and -1 store the string; other codes leave lastBadHtml unchanged.
		if (code == -3 
		||  code == -1) {
			this.this$0.lastBadHtml = html;
		}
	}

}
