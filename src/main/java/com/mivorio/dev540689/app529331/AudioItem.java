package com.mivorio.dev540689.app529331;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/** One track of a Playlist. Parcelable: the screens send it to SetRingtoneService. */
public class AudioItem implements Parcelable {

    /**
     * What a track's uri is. The tokens of the AudioN_track_types arrays are these names in
     * lower case:
     * asset    - a file in the assets, relative to the playlist's folder ("AudioN/playlist_k")
     * url      - an http(s) URL of an audio file (can be downloaded and cached)
     * live     - an http(s) URL of a live Shoutcast/Icecast stream (never cached nor a ringtone)
     * playlist - an http(s) URL of a remote .m3u/.pls/.asx playlist, expanded into its entries
     *            by Playlist.PlaylistBuilder (a PlaylistManager does it)
     */
    public enum TrackType {
        ASSET, URL, LIVE, PLAYLIST;

        public static TrackType fromToken(String token) {
            return valueOf(token.trim().toUpperCase(java.util.Locale.US));
        }

        public boolean isLiveStream() {
            return this == LIVE;
        }

        public boolean isExpandable() {
            return this == PLAYLIST;
        }
    }

    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public String uri;
    public TrackType type;

    public AudioItem(String uri, TrackType type, String title, String description) {
        this.uri = uri;
        this.type = type;
        this.title = title;
        this.description = description;
    }

    /** The "no track" item. */
    public static AudioItem empty() {
        return new AudioItem("", TrackType.ASSET, "", "");
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** An audio file at a URL, which can be downloaded (live streams cannot). */
    public boolean isDownloadable() {
        return type == TrackType.URL;
    }

    /** Whether the share text gives the track's web address. */
    public boolean showsUrl() {
        return type == TrackType.URL || type == TrackType.LIVE;
    }

    /** The same track: same kind, address and title. */
    public boolean isSameTrack(AudioItem other) {
        return other != null && type == other.type && TextUtils.equals(uri, other.uri)
                && TextUtils.equals(title, other.title);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.isSameTrack(b));
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return isSameTrack(other) && TextUtils.equals(description, other.description)
                && TextUtils.equals(artist, other.artist) && TextUtils.equals(album, other.album)
                && TextUtils.equals(year, other.year);
    }

    @Override
    public int hashCode() {
        return (uri != null) ? uri.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(type.name());
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), TrackType.valueOf(in.readString()),
                    in.readString(), in.readString());
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
