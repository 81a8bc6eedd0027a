/*
 * Passes a ShoutcastInfo for one AudioItem to Audio95291.showTrackInfo and keeps some error
 * strings in lastBadHtml.
 */
package com.mivorio.dev540689.app529331;

final class Audio95291MetadataListener
	implements RemoteMetadataTask.Listener
{

	final Audio95291 this$0;
	final AudioItem val$item;

	@Override
	public final void onShoutcastInfo(ShoutcastInfo shoutcastinfo)
	{
		Audio95291.showTrackInfo(this$0, val$item, shoutcastinfo);
	}

	@Override
	public final void onError(String url, int code)
	{
		// Only code -3 or -1 overwrites lastBadHtml.
		if (code == -3 || code == -1)
			this$0.lastBadHtml = url;
	}

	Audio95291MetadataListener(Audio95291 audio95291, AudioItem audioitem)
	{
		this$0 = audio95291;
		val$item = audioitem;
	}
}
