/*
 * Opens the track-info dialog with the AudioItem's title and url. Artist, album, genre and
 * description are set to empty strings.
 */
package com.mivorio.dev540689.app529331;

final class Audio95259TrackInfoFallback implements Runnable
{
	final Audio95259 owner;
	final AudioItem item;

	Audio95259TrackInfoFallback(Audio95259 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Audio95259.clearPendingTrackItem(owner);
		// The task is cleared before the fields are set, unlike the loaded callback, which clears
		// it last.
		Audio95259.clearTrackInfoTask(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoGenre = "";
		owner.trackInfoDescription = "";
		owner.trackInfoUrl = item.url;
		Audio95259.resetTrackInfoScroll(owner);
		// This owner uses trackInfoReady as its flag, set just before dialog 2.
		owner.trackInfoReady = true;
		owner.showDialog(2);
	}
}
