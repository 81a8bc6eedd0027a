/*
 * Fills the Audio95291 track-info fields from a finished lookup for one AudioItem, then shows
 * dialog 2. A null TrackInfo still opens the dialog, with empty artist, album and year.
 */
package com.mivorio.dev540689.app529331;

final class Audio95291TrackInfoLoadedCallback
	implements TrackInfoCallback
{

	final Audio95291 this$0;
	final AudioItem val$item;

	Audio95291TrackInfoLoadedCallback(Audio95291 audio95291, AudioItem audioitem)
	{
		this$0 = audio95291;
		val$item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		// Dialog 3 is removed and the pending item is cleared before any field is written.
		this$0.removeDialog(3);
		Audio95291.clearPendingTrackItem(this$0);
		this$0.trackInfoTitle = val$item.title;
		// Title and description always come from the AudioItem. Only artist, album and year depend
		// on the lookup result.
		if (trackinfo != null)
		{
			this$0.trackInfoArtist = trackinfo.artist;
			this$0.trackInfoAlbum = trackinfo.album;
			this$0.trackInfoYear = trackinfo.year;
		} else
		{
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		Audio95291.resetTrackInfoScroll(this$0);
		this$0.showingTrackInfo = true;
		Audio95291.clearTrackInfoTask(this$0);
		// Every field is assigned before this call, so whatever builds dialog 2 sees this item's
		// values.
		this$0.showDialog(2);
	}
}
