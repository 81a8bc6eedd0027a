/*
 * Opens track-info dialog 2 for an AudioItem with only its own title and description. The track
 * artist, album, year and shoutcast fields are emptied.
 */
package com.mivorio.dev540689.app529331;

final class Audio95297TrackInfoFallback implements Runnable
{
	private final Audio95297	audio;
	private final AudioItem		item;

	Audio95297TrackInfoFallback(Audio95297 initAudio, AudioItem initItem) {
		super();
		audio			= initAudio;
		item			= initItem;
	}

	@Override
	public final void run() {
		// Removing dialog 3 and clearing the pending item and task come before any field is
		// written.
		audio.removeDialog(3);
		Audio95297.clearPendingTrackItem(audio);
		Audio95297.clearTrackInfoTask(audio);

		audio.trackTitle		= item.title;
		audio.trackArtist		= "";
		audio.trackAlbum		= "";
		audio.trackYear			= "";
		audio.trackShoutcast	= "";
		audio.trackDescription	= item.description;
		Audio95297.resetTrackInfoScroll(audio);
		
		audio.showingTrackInfo	= true;
		// The fields are all set before this call, so dialog 2 shows this item.
		audio.showDialog(2);
	}
}
