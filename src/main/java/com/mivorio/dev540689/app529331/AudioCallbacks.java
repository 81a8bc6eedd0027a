package com.mivorio.dev540689.app529331;

/** What the cache service offers its clients: news of a cache item's state. */
public interface AudioCallbacks {

    /**
     * Called only when a key's state actually changes, while the cache map is locked.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState status);
    }
}
