/*
 * Receives a TrackInfo for one AudioItem and copies it into Audio95281's track fields, with title
 * and description taken from the item, then swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev540689.app529331;

final class Audio95281TrackInfoLoadedCallback
	implements TrackInfoListener
{
	final Audio95281 owner;
	final AudioItem item;
	Audio95281TrackInfoLoadedCallback(Audio95281 audio95281, final AudioItem item)
	{
		this.owner = audio95281;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Remove the "searching" dialog
		owner.removeDialog(3);

		Audio95281.clearPendingTrackItem(owner);
		
		owner.trackTitle = item.title;
		// A null trackInfo gives empty artist, album and year, so none of them keeps a value from
		// an earlier lookup.
		if (trackInfo != null) {
			owner.trackArtist = trackInfo.artist;
			owner.trackAlbum = trackInfo.album;
			owner.trackYear = trackInfo.year;
		} else {
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
		}
		owner.trackComment = "";
		owner.trackDescription = item.description;
		Audio95281.resetTrackInfoScroll(owner);
		owner.trackInfoLoaded = true;
		Audio95281.clearTrackInfoTask(owner);
		// Show the play dialog
		owner.showDialog(2);
	}
}
