/*
 * Opens the track-info dialog using only what the AudioItem carries. Title and description come
 * from the item, while artist, album, year and shoutcast are set to empty strings.
 */
package com.mivorio.dev540689.app529331;

final class Audio95253TrackInfoFallback implements Runnable
{
	final Audio95253 activity;
	final AudioItem item;

	Audio95253TrackInfoFallback(Audio95253 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		// Unlike the loaded callback, this clears the pending item and the task before any field
		// is filled.
		Audio95253.clearPendingTrackItem(activity);
		Audio95253.clearTrackInfoTask(activity);
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio95253.resetTrackInfoScroll(activity);
		// The flag is set only after every field has a value, just before dialog 2 is shown.
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
