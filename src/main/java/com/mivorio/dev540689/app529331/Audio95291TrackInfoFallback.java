/*
 * Shows Audio95291's dialog 2 from the AudioItem alone, with artist, album, year and shoutcast set
 * to empty strings.
 */
package com.mivorio.dev540689.app529331;

final class Audio95291TrackInfoFallback
	implements Runnable
{

	final Audio95291 this$0;
	final AudioItem val$item;
	
	Audio95291TrackInfoFallback(Audio95291 audio95291, AudioItem audioitem)
	{
		this$0 = audio95291;
		val$item = audioitem;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		// Cleared after dialog 3 is removed and before any field is written.
		Audio95291.clearPendingTrackItem(this$0);
		Audio95291.clearTrackInfoTask(this$0);
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		Audio95291.resetTrackInfoScroll(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
