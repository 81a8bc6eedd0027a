/*
 * Passes ShoutcastInfo loaded for one AudioItem to Audio95297.showTrackInfo. For error codes -3
 * and -1 it keeps the error text in lastBadHtml.
 */
package com.mivorio.dev540689.app529331;

final class Audio95297MetadataListener implements RemoteMetadataTask.Listener
{
	private final Audio95297	audio;
	private final AudioItem		item;

	Audio95297MetadataListener(Audio95297 initAudio, AudioItem initItem)
	{
		super();
		audio			= initAudio;
		item			= initItem;
	}

	@Override
	public final void onShoutcastInfo(ShoutcastInfo info) {
		Audio95297.showTrackInfo(audio, item, info);
	}

	@Override
	public final void onError(String html, int fault) {
		// Other fault codes are ignored, and lastBadHtml keeps any earlier value.
		if (fault == -3 || fault == -1) {
			audio.lastBadHtml = html;
		}
	} // onError()
}
