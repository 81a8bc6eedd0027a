/*
 * Relays a RemoteMetadataTask result for one AudioItem to Audio95256; shoutcast info goes to
 * showTrackInfo together with the captured item.
 */
package com.mivorio.dev540689.app529331;

/**
 * Listener for the shoutcast info lookup.
 */
final class Audio95256MetadataListener implements RemoteMetadataTask.Listener {
	final Audio95256 owner;
	final AudioItem item;

	Audio95256MetadataListener(Audio95256 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override public final void onShoutcastInfo(ShoutcastInfo shoutcastInfo) {
		Audio95256.showTrackInfo(owner, item, shoutcastInfo);
	}

	@Override public final void onError(final String streamUrl, final int code) {
		// Only codes -3 and -1 keep the passed string in lastBadUrl; any other code is ignored.
		if(code == -3 || code == -1)
			owner.lastBadUrl = streamUrl;
	}
}
