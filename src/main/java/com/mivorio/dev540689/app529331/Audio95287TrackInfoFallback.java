package com.mivorio.dev540689.app529331;

final class Audio95287TrackInfoFallback implements Runnable {
	final Audio95287 activity;
	final AudioItem item;

	Audio95287TrackInfoFallback(Audio95287 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Audio95287.access$4500(activity);
		Audio95287.access$4700(activity);
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;

		Audio95287.access$4300(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
