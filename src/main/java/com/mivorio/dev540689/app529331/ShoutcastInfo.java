package com.mivorio.dev540689.app529331;

/** The status of a Shoutcast stream, as its /7.html page gives it. */
final class ShoutcastInfo {
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    /** Non-zero while the stream is online. */
    final int status;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    private final String songTitle;

    ShoutcastInfo(int currentListeners, int status, int peakListeners, int maxListeners, int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /** The one "no status" value, shown for a stream whose status page is known to be missing. */
    static ShoutcastInfo empty() {
        return EMPTY;
    }

    /** The title now playing; "" if none. */
    String getSongTitle() {
        return songTitle;
    }
}
