/*
 * Keeps per-URL download records (file name, state, progress, downloaded flag) in an
 * access-ordered LinkedHashMap. Its size cap evicts the least recently used entry and deletes that
 * entry's file from the shared audio cache directory. The setters create an entry on first use
 * through obtain, so writing any field of an unknown key adds it and may evict another. Reads,
 * writes, save and load all synchronize on the map object. save writes entries in iteration order
 * and load puts them back in that order, so the recency order survives a round trip.
 */
package com.mivorio.dev540689.app529331;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The cache's items keyed by URL, at most {@code capacity} of them: adding one more evicts the
 * least recently used item, whose file is deleted and reported to the DeleteListener.
 * Saved and loaded as JSON (AudioCacheSaver, AudioCacheLoader).
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onFileDeleted(String key, String path, boolean deleted);
    }

    /**
     * With capacity 0, every entry added is evicted by that same put. Setters on it leave nothing
     * behind, and lookups fall back to the empty item or NONE.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public DeleteListener deleteListener;
    public AudioCallbacks.StatusListener statusListener;

    /**
     * Guarded by this object's monitor. Because of the access-order flag, iteration runs from
     * least to most recently accessed key.
     */
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int capacity, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // Access order: the eldest entry is the least recently used one
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // LinkedHashMap calls this after each insertion of a new key. With capacity 3,
                // adding a fourth key makes size() 4, so the eldest item's file is deleted and its
                // entry dropped.
                if (size() > capacity) {
                    deleteFile(eldest.getKey(), eldest.getValue());
                    return true;
                }
                return false;
            }
        };
    }

    private void deleteFile(String key, CacheItem item) {
        // An empty fileName means no file was recorded, so nothing is deleted or reported. The
        // listener hears only about files that existed, with deleted false when File.delete
        // failed.
        if (item.fileName.length() > 0) {
            File file = new File(getCacheDirectory(), item.fileName);
            if (file.exists()) {
                boolean deleted = file.delete();
                if (deleteListener != null) {
                    deleteListener.onFileDeleted(key, file.getAbsolutePath(), deleted);
                }
            }
        }
    }

    // The key's item, added if it is not there yet
    private CacheItem obtain(String key) {
        // get counts as an access and moves the key to the most recent end. A new key put here can
        // evict the eldest item.
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /**
     * Unlike get, containsKey does not change the access order.
     */
    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.downloaded;
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item : CacheItem.emptyItem();
    }

    public synchronized CacheItem.CacheState getStatus(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item.state : CacheItem.CacheState.NONE;
    }

    public synchronized void setStatus(String key, CacheItem.CacheState state) {
        CacheItem item = obtain(key);
        // The listener fires only on a real change, and it runs while this map's lock is held.
        if (item.state != state) {
            item.state = state;
            if (statusListener != null) {
                statusListener.onStatusChanged(key, state);
            }
        }
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        obtain(key).downloaded = downloaded;
    }

    public synchronized void setProgress(String key, int progress) {
        obtain(key).progress = progress;
    }

    public synchronized void setProgressAndStatus(String key, int progress, CacheItem.CacheState state) {
        setProgress(key, progress);
        setStatus(key, state);
    }

    public synchronized void setFileName(String key, String fileName) {
        obtain(key).fileName = fileName;
    }

    /** A file name of its own for the URL, keeping its extension (".mp3"). */
    public String generateFileName(String key) {
        // nameUUIDFromBytes turns the URL bytes into a name-based UUID, so the same URL always
        // yields the same 32 hex characters once the dashes are dropped.
        String name = UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
        String path = Uri.parse(key).getPath();
        // Only the URI path is tested, so a query string is ignored. A path /a/song.mp3 appends
        // .mp3, while /a/stream or /a/file.abcdef (six characters after the dot) adds nothing.
        if (path != null && path.matches(".*\\.[A-Za-z0-9]{1,5}")) {
            name += path.substring(path.lastIndexOf('.'));
        }
        return name;
    }

    /** The file of a key's item; a key that is no item (such as an item's fileName) is taken as a name in the cache directory. */
    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        // For an item with fileName abc.mp3 this gives the cache directory plus abc.mp3. For an
        // unknown key it gives the cache directory plus the key itself.
        String name = (item != null && item.fileName.length() > 0) ? item.fileName : key;
        return new File(getCacheDirectory(), name).getAbsolutePath();
    }

    public String getTempPath(String key) {
        return getPath(key) + ".tmp";
    }

    public String getCacheDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.mivorio.dev540689.app529331/cache/audio").getAbsolutePath();
    }

    /** Takes in the other map's items, which win over this map's for the same key. */
    public void mergeFrom(AudioCacheMap other) {
        List<Map.Entry<String, CacheItem>> entries;
        // Snapshots the other map's entries under its lock, then releases that lock before taking
        // this map's, so the two monitors are never held together.
        synchronized (other) {
            entries = new ArrayList<Map.Entry<String, CacheItem>>(other.items.entrySet());
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                // Each put is an access on this map, and a new key may evict this map's eldest
                // item and delete its file. The CacheItem objects end up shared by both maps.
                items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /** Writes the items, least recently used first, as JSON. */
    public synchronized void save(OutputStream out) throws IOException {
        try {
            JSONArray array = new JSONArray();
            // Iteration does not reorder an access-ordered map, so the entries come out least
            // recently used first.
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                JSONObject json = new JSONObject();
                json.put("key", entry.getKey());
                json.put("fileName", item.fileName);
                json.put("state", item.state.name());
                json.put("downloaded", item.downloaded);
                json.put("progress", item.progress);
                array.put(json);
            }
            JSONObject root = new JSONObject();
            root.put("items", array);
            out.write(root.toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            // JSON errors surface as IOException, so callers handle a single failure type.
            throw new IOException(e);
        }
    }

    /** Adds the items that {@link #save} wrote. */
    public synchronized void load(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        // Reads the whole stream into memory before parsing.
        while ((read = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, read);
        }
        try {
            JSONArray array = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8)).getJSONArray("items");
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                CacheItem item = new CacheItem();
                item.fileName = json.getString("fileName");
                item.state = CacheItem.CacheState.valueOf(json.getString("state"));
                item.downloaded = json.getBoolean("downloaded");
                item.progress = json.getInt("progress");
                // Items are put one by one, so a malformed entry leaves the earlier ones added.
                // Puts beyond capacity evict and delete files as usual.
                items.put(json.getString("key"), item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            // IllegalArgumentException comes from valueOf when the saved state name is not a
            // CacheState constant.
            throw new IOException(e);
        }
    }
}
