/*
 * Forwards ShoutcastInfo for one AudioItem to Audio95298.showTrackInfo. For error codes -3 and -1
 * it stores the error text in lastBadHtml.
 */
package com.mivorio.dev540689.app529331;

final class Audio95298MetadataListener implements RemoteMetadataTask.Listener
{
	final Audio95298 activity;
	final AudioItem item;
	
	Audio95298MetadataListener(Audio95298 audio95298, AudioItem audioitem)
	{
		activity = audio95298;
		item = audioitem;
	}

	@Override
	public final void onShoutcastInfo(ShoutcastInfo info)
	{
		Audio95298.showTrackInfo(activity, item, info);
	}
	
	@Override
	public final void onError(String badHtml, int errorCode) {
		// Any other error code is ignored, leaving lastBadHtml unchanged.
		if(errorCode == -3 || errorCode == -1)
			activity.lastBadHtml = badHtml;
	}
}
