/*
 * Copies a lookup result for one AudioItem into the Audio95297 track fields and shows dialog 2. A
 * null result gives empty artist, album and year.
 */
package com.mivorio.dev540689.app529331;

final class Audio95297TrackInfoLoadedCallback implements TrackInfoCallback {
	private final Audio95297	audio;
	private final AudioItem		item;

	Audio95297TrackInfoLoadedCallback(Audio95297 initAudio, AudioItem initItem)
	{
		super();
		audio			= initAudio;
		item			= initItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		audio.removeDialog(3);
		Audio95297.clearPendingTrackItem(audio);
		audio.trackTitle		= item.title;
		// Only artist, album and year depend on the result. The title and description always come
		// from the item.
		if (info != null) {
			audio.trackArtist	= info.artist;
			audio.trackAlbum	= info.album;
			audio.trackYear		= info.year;
		}
		else {
			audio.trackArtist	= "";
			audio.trackAlbum	= "";
			audio.trackYear		= "";
		}
		audio.trackShoutcast	= "";
		audio.trackDescription	= item.description;
		Audio95297.resetTrackInfoScroll(audio);

		audio.showingTrackInfo	= true;
		// The task is cleared after the fields are set and right before the dialog opens.
		Audio95297.clearTrackInfoTask(audio);
		audio.showDialog(2);
	}
}
