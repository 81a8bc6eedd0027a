/*
 * Fills the activity's track-info fields from a TrackInfo result and opens dialog 2. Title and
 * description come from the AudioItem, and artist, album and year come from the result.
 */
package com.mivorio.dev540689.app529331;

final class Audio95253TrackInfoLoadedCallback implements TrackInfoCallback
{
	final Audio95253 activity;
	final AudioItem item;

	Audio95253TrackInfoLoadedCallback(Audio95253 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		activity.removeDialog(3);
		Audio95253.clearPendingTrackItem(activity);

		// First, fill in the info we already have
		activity.trackInfoTitle = item.title;

		// A null result is accepted: the three fields then become "" rather than null, so a lookup
		// that returned nothing shows an empty artist.
		if (trackInfo != null)
		{
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		}
		else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// Shoutcast is blanked on both branches.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio95253.resetTrackInfoScroll(activity);
		activity.showingTrackInfo = true;
		// The task is cleared only after all fields are set and the flag is raised, right before
		// showDialog(2).
		Audio95253.clearTrackInfoTask(activity);
		activity.showDialog(2);
	}
}
