/*
 * Copies a TrackInfo read for one AudioItem into Audio95283's info fields and replaces dialog 3
 * with dialog 2; location and description come from the item, while title, artist and album come
 * from the TrackInfo.
 */
package com.mivorio.dev540689.app529331;

/**
 * Shows the track info dialog once the TrackInfo has been read.
 */
final class Audio95283TrackInfoLoadedCallback
implements TrackInfoCallback
{
	final Audio95283 audio;
	final AudioItem item;           

	Audio95283TrackInfoLoadedCallback(Audio95283 audio, AudioItem item)
	{
		super();
		this.audio = audio;
		this.item = item;
	}

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        audio.removeDialog(3);

        Audio95283.clearPendingTrackItem(audio);
        audio.infoLocation = item.location;

        // A null trackInfo blanks title, artist and album; infoComment is blanked in both cases.
        if(trackInfo != null)
        {
            audio.infoTitle = trackInfo.title;
            audio.infoArtist = trackInfo.artist;
            audio.infoAlbum = trackInfo.album;
        }
        else
        {
            audio.infoTitle = "";
            audio.infoArtist = "";
            audio.infoAlbum = "";
        }

        audio.infoComment = "";
        audio.infoDescription = item.description;

        Audio95283.resetTrackInfoScroll(audio);
        audio.infoDialogPending = true;
        // Cleared only after the fields and flag are set.
        Audio95283.clearTrackInfoTask(audio);
        audio.showDialog(2);
    }
}
