package com.mivorio.dev540689.app529331;

// Define a download listener that knows what download it belongs to
final class Audio95281MetadataListener
	implements Downloader.DownloadListener
{
	final Audio95281 owner;
	final AudioItem item;
	Audio95281MetadataListener(Audio95281 audio95281, final AudioItem item)
	{
		this.owner = audio95281;
		this.item = item;
	}
	
	@Override
	public final void onComplete(DownloadResult result) {
		// The item bound at construction goes with the result to showTrackInfo.
		Audio95281.showTrackInfo(owner, item, result);
	}
	@Override
	public final void onStatus(String message, int status) {
		// Remember the message reported with status -3 or -1
		if (status == -3 || status == -1) {
			// Any other status leaves errorMessage unchanged.
			owner.errorMessage = message;
		}
	}
}
