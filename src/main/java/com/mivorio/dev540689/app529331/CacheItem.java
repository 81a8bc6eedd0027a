package com.mivorio.dev540689.app529331;

/** One entry of an AudioCacheMap: the state of a URL and the file it is cached in. */
public class CacheItem {

    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public CacheState state = CacheState.NONE;

    // The file's name in the cache directory, "" until one is given
    public String fileName = "";

    // The file is complete in the cache
    public boolean downloaded;

    public int progress;

    public static CacheItem emptyItem() {
        return new CacheItem();
    }
}
