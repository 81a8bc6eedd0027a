/*
 * Fills the Audio95294 track-info fields from a finished lookup for one AudioItem and shows dialog
 * 2, whether or not the lookup returned anything.
 */
package com.mivorio.dev540689.app529331;

final class Audio95294TrackInfoLoadedCallback
    implements TrackInfoCallback
{

    Audio95294TrackInfoLoadedCallback(Audio95294 audio95294, AudioItem audioitem)
    {
        activity = audio95294;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        activity.removeDialog(3);
        Audio95294.clearPendingTrackItem(activity);
        // Both branches set the title, shoutcast, description and scroll in the same way. They
        // differ only in artist, album and year, which are empty for a null result and copied from
        // the TrackInfo otherwise.
        if(trackinfo == null)
        {
            activity.trackInfoTitle = item.title;
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;
            Audio95294.resetTrackInfoScroll(activity);
        } else
        {
            activity.trackInfoTitle = item.title;
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
            // Shoutcast is cleared even when a result exists, because a TrackInfo supplies no such
            // value here.
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;
            Audio95294.resetTrackInfoScroll(activity);
        }
        // The flag is set and the task cleared after the fields and before the dialog call, so
        // dialog 2 is built from complete values.
        activity.showingTrackInfo = true;
        Audio95294.clearTrackInfoTask(activity);
        activity.showDialog(2);
        return;
    }

    private final Audio95294 activity;
    private final AudioItem item;
}
