package com.mivorio.dev540689.app529331;

final class Audio95302Closure17
    implements TrackInfoCallback
{

    final AudioItem item;
    final Audio95302 owner;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        owner.removeDialog(3);
        Audio95302.access$4500(owner);
        Audio95302 audio95302 = owner;
        AudioItem audioitem = item;
        audio95302.trackTitle1 = audioitem.title;
        if(trackinfo != null)
        {
            owner.trackArtist = trackinfo.artist;
            owner.trackAlbum = trackinfo.album;
            owner.trackYear = trackinfo.year;
        } else
        {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        Audio95302.access$4300(owner);
        owner.showingTrackInfo = true;
        Audio95302.access$4700(owner);
        owner.showDialog(2);
    }

    Audio95302Closure17(Audio95302 audio95302, AudioItem audioitem)
    {
        owner = audio95302;
        item = audioitem;
    }
}
