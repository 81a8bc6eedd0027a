/*
 * Relays a RemoteMetadataTask result for one AudioItem: shoutcast info goes to
 * Audio95253.showTrackInfo with that item, and an error string is stored in lastBadHtml.
 */
package com.mivorio.dev540689.app529331;

final class Audio95253MetadataListener implements RemoteMetadataTask.Listener
{
	final Audio95253 activity;
	final AudioItem item;

	Audio95253MetadataListener(Audio95253 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onShoutcastInfo(ShoutcastInfo shoutcastInfo)
	{
		Audio95253.showTrackInfo(activity, item, shoutcastInfo);
	}

	@Override
	public final void onError(String url, int code)
	{
		// Only codes -3 and -1 store the string; any other code leaves lastBadHtml as it was.
		if (code == -3 || code == -1)
			activity.lastBadHtml = url;
	}
}
