/*
 * Copies a lookup result for one AudioItem into the Audio95298 track-info fields and shows dialog
 * 2. A null result still shows it, with artist, album and year empty.
 */
package com.mivorio.dev540689.app529331;

final class Audio95298TrackInfoLoadedCallback implements TrackInfoCallback
{
	final Audio95298 activity;
	final AudioItem item;
	
	Audio95298TrackInfoLoadedCallback(Audio95298 audio95298, AudioItem audioitem)
	{
		activity = audio95298;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		activity.removeDialog(3);
		Audio95298.clearPendingTrackItem(activity);
		activity.trackInfoTitle = item.title;
		// A non-null result supplies artist, album and year. A null one leaves them as empty
		// strings, while the title still comes from the item.
		if(trackinfo != null)
		{
			activity.trackInfoArtist = trackinfo.artist;
			activity.trackInfoAlbum = trackinfo.album;
			activity.trackInfoYear = trackinfo.year;
		} else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio95298.resetTrackInfoScroll(activity);
		activity.showingTrackInfo = true;
		// The task is cleared after the fields are written and just before dialog 2 is requested.
		Audio95298.clearTrackInfoTask(activity);
		activity.showDialog(2);
	}
}
