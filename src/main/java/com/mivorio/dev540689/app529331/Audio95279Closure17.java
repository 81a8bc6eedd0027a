package com.mivorio.dev540689.app529331;

/**
 * Received track info.
 */
final class Audio95279Closure17 implements TrackInfoListener {
	final Audio95279 outer;

	final AudioItem item;

	Audio95279Closure17(final Audio95279 activity, final AudioItem item) {
		this.outer = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);
		Audio95279.access$4500(outer);
		outer.infoTitle = item.title;
		if (trackInfo != null) {
			outer.infoAlbum = trackInfo.album;
			outer.infoArtist = trackInfo.artist;
			outer.infoGenre = trackInfo.genre;
		} else {
			outer.infoAlbum = "";
			outer.infoArtist = "";
			outer.infoGenre = "";
		}
		outer.infoComment = "";
		outer.infoPath = item.path;
		Audio95279.access$4300(outer);
		outer.trackInfoReady = true;
		Audio95279.access$4700(outer);
		outer.showDialog(2);
	}
}
