/*
 * Sends a RemoteMetadataTask result for one AudioItem to Audio95259; the info callback here is
 * onInfo, and it passes the item to showTrackInfo.
 */
package com.mivorio.dev540689.app529331;

final class Audio95259MetadataListener implements RemoteMetadataTask.Listener
{
	final Audio95259 owner;
	final AudioItem item;

	Audio95259MetadataListener(Audio95259 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onInfo(ShoutcastInfo shoutcastInfo)
	{
		Audio95259.showTrackInfo(owner, item, shoutcastInfo);
	}

	@Override
	public final void onError(String msg, int resId)
	{
		// Only codes -3 and -1 store the passed string in metadataErrorMessage; other codes are
		// dropped.
		if(resId == -3 || resId == -1)
		{
			owner.metadataErrorMessage = msg;
		}
	}
}
