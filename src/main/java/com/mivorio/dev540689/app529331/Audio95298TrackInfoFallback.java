/*
 * Opens track-info dialog 2 for an AudioItem without lookup data. Title and description come from
 * the item, and artist, album, year and shoutcast are emptied.
 */
package com.mivorio.dev540689.app529331;

final class Audio95298TrackInfoFallback
	implements Runnable
{

	final Audio95298 activity;
	final AudioItem item;

	Audio95298TrackInfoFallback(Audio95298 audio95298, AudioItem audioitem)
	{
		activity = audio95298;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		// Dialog 3, the pending item and the task are cleared first, before any field changes.
		activity.removeDialog(3);
		Audio95298.clearPendingTrackItem(activity);
		Audio95298.clearTrackInfoTask(activity);
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio95298.resetTrackInfoScroll(activity);
		activity.showingTrackInfo = true;
		// Every field is in place before this call, so dialog 2 reflects only this item.
		activity.showDialog(2);
	}
}
