package com.mivorio.dev540689.app529331;

final class Audio95279Closure18 implements Runnable {
	final Audio95279 outer;

	final AudioItem item;

	Audio95279Closure18(final Audio95279 activity, final AudioItem item) {
		this.outer = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Audio95279.access$4500(outer);
		Audio95279.access$4700(outer);

		outer.infoTitle = item.title;
		outer.infoAlbum = "";
		outer.infoArtist = "";
		outer.infoGenre = "";
		outer.infoComment = "";
		outer.infoPath = item.path;
		Audio95279.access$4300(outer);
		outer.trackInfoReady = true;
		outer.showDialog(2);
	}
}
