/*
 * Fills Audio95259's fields from a TrackInfo result and opens dialog 2. It uses genre in place of
 * year, a url from the item, and an always-empty description.
 */
package com.mivorio.dev540689.app529331;

final class Audio95259TrackInfoLoadedCallback implements TrackInfoCallback
{
	final Audio95259 owner;
	final AudioItem item;

	Audio95259TrackInfoLoadedCallback(Audio95259 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		owner.removeDialog(3);
		Audio95259.clearPendingTrackItem(owner);
		owner.trackInfoTitle = item.title;
		// A null result sets artist, album and genre to "" rather than null.
		if(trackInfo != null)
		{
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoGenre = trackInfo.genre;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoGenre = "";
		}
		// Description is blanked on both branches, while the url always comes from the item.
		owner.trackInfoDescription = "";
		owner.trackInfoUrl = item.url;
		Audio95259.resetTrackInfoScroll(owner);
		owner.trackInfoReady = true;
		// The task is cleared after the ready flag is set, right before the dialog is shown.
		Audio95259.clearTrackInfoTask(owner);
		owner.showDialog(2);
	}
}
