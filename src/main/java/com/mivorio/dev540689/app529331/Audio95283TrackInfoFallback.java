/*
 * Shows Audio95283's dialog 2 with only the item's location and description, blanking title,
 * artist, album and comment, after removing dialog 3 and clearing the pending item and task.
 */
package com.mivorio.dev540689.app529331;

/**
 * Shows the track info dialog without a TrackInfo.
 */
final class Audio95283TrackInfoFallback
implements Runnable
{
	final Audio95283 audio;
	final AudioItem item;           

	Audio95283TrackInfoFallback(Audio95283 audio, AudioItem item)
	{
		super();
		this.audio = audio;
		this.item = item;
	}

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Audio95283.clearPendingTrackItem(audio);
        Audio95283.clearTrackInfoTask(audio);
        audio.infoLocation = item.location;
        audio.infoTitle = "";
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoComment = "";
        audio.infoDescription = item.description;

        Audio95283.resetTrackInfoScroll(audio);
        // Set before showDialog(2) is called.
        audio.infoDialogPending = true;
        audio.showDialog(2);
    }
}
