/*
 * Fills Audio95281's track fields from an AudioItem alone, blanking artist, album, year and
 * comment, then replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev540689.app529331;

final class Audio95281TrackInfoFallback
	implements Runnable
{
	final Audio95281 owner;
	final AudioItem item;
	Audio95281TrackInfoFallback(Audio95281 audio95281, final AudioItem item)
	{
		this.owner = audio95281;
		this.item = item;
	}
	
	@Override
	public final void run() {
		// Remove the "searching" dialog
		owner.removeDialog(3);
		Audio95281.clearPendingTrackItem(owner);
		Audio95281.clearTrackInfoTask(owner);
		owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackComment = "";
		owner.trackDescription = item.description;
		Audio95281.resetTrackInfoScroll(owner);
		// Raised before showDialog(2) is called, so it is already true when dialog 2 is requested.
		owner.trackInfoLoaded = true;
		// Show the play dialog
		owner.showDialog(2);
	}
}
