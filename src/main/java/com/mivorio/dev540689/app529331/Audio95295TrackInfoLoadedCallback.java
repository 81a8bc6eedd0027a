/*
 * Copies a track-info lookup result for one AudioItem into the Audio95295 fields and opens dialog
 * 2. A null result still opens the dialog, with empty artist, album and year.
 */
package com.mivorio.dev540689.app529331;

final class Audio95295TrackInfoLoadedCallback
        implements TrackInfoCallback
{
    final Audio95295 activity;
    final AudioItem item;

    Audio95295TrackInfoLoadedCallback(Audio95295 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        this.activity.removeDialog(3);
        Audio95295.clearPendingTrackItem(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        // Only artist, album and year depend on the result. For example, a null TrackInfo gives
        // three empty strings, while the title still comes from the item.
        if (trackInfo != null)
        {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        }
        else
        {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // Shoutcast is always emptied on this path, so nothing from an earlier stream lookup stays
        // visible.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio95295.resetTrackInfoScroll(this.activity);
        this.activity.showingTrackInfo = true;
        // The task is cleared after the fields are written and just before the dialog opens,
        // unlike the fallback, which clears it first.
        Audio95295.clearTrackInfoTask(this.activity);
        this.activity.showDialog(2);
    }
}
