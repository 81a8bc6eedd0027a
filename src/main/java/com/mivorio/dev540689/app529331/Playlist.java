package com.mivorio.dev540689.app529331;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The tracks of one audio screen, with the current track and the play order. */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** AUTOMATIC: a finished track is followed by the next one; MANUAL: playback stops. */
    public enum PlaylistSource { AUTOMATIC, MANUAL }

    /** MANUAL: the Next button; COMPLETED: the track played to its end. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    /** A track file that is a remote playlist, expanded into its entries. */
    private static final Pattern PLAYLIST_FILE = Pattern.compile("(?i)\\.(m3u|pls|asx)$");

    /** The owner activity's class name. */
    public String id;
    /** The asset folder of the tracks, "AudioN/playlist_k". */
    public String folder;
    public String name;
    public PlaylistSource source = PlaylistSource.AUTOMATIC;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /**
     * The list is held as given, not copied here.
     */
    private final List<AudioItem> items;
    /** The current item's index, -1 for none. */
    private int current = -1;
    /** The shuffled play order: item indexes. */
    private int[] order;

    Playlist(List<AudioItem> items) {
        this.items = items;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return (item != null && item.uri != null) ? item.uri : "";
    }

    public int getCurrentIndex() {
        return current;
    }

    public AudioItem getCurrentItem() {
        return getItem(current);
    }

    public void setCurrentIndex(int index) {
        // An index out of range clears the current track instead of throwing.
        current = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        return index == getCurrentIndex();
    }

    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // The match ignores case. Items with no URI are skipped, and a null uri finds nothing.
            if (items.get(i).uri != null && items.get(i).uri.equalsIgnoreCase(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** Makes a new random play order. */
    public void shuffle() {
        List<Integer> indexes = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            indexes.add(i);
        }
        Collections.shuffle(indexes);
        order = new int[indexes.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = indexes.get(i);
        }
    }

    /** Position of an item in the play order (-1 for none). */
    private int positionOf(int index) {
        // In SEQUENTIAL the position equals the index, and -1 passes through, so advance from no
        // track starts at position 0.
        if (index < 0 || shuffleMode != ShuffleMode.SHUFFLE) {
            return index;
        }
        ensureOrder();
        for (int i = 0; i < order.length; i++) {
            if (order[i] == index) {
                return i;
            }
        }
        return -1;
    }

    /** The item at a position of the play order. */
    private int indexAt(int position) {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return position;
        }
        ensureOrder();
        // position must lie in 0..size()-1.
        return order[position];
    }

    private void ensureOrder() {
        // The order is rebuilt when the item count changes, so a stale order never points past the
        // list.
        if (order == null || order.length != items.size()) {
            shuffle();
        }
    }

    /** Moves to the previous track of the play order, from the first (or none) to the last. */
    public void previous() {
        if (items.isEmpty()) {
            return;
        }
        // From no track (-1) the position is -2, and from the first track it is -1; both go to the
        // last track.
        int position = positionOf(current) - 1;
        if (position < 0) {
            position = items.size() - 1;
        }
        current = indexAt(position);
    }

    /**
     * Moves to the next track under the repeat mode: the Next button always moves (from the last
     * to the first); a finished track is repeated (ONE_TRACK), followed by the next one, the
     * first after the last (ALL_TRACKS) or none after the last (OFF). A MANUAL playlist does not
     * move on by itself.
     *
     * @return true if there is a track to play
     */
    public boolean advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            current = -1;
            return false;
        }
        if (reason == AdvanceReason.COMPLETED) {
            if (source == PlaylistSource.MANUAL) {
                return false;
            }
            // With no current track, ONE_TRACK falls through and starts the next one.
            if (repeatMode == RepeatMode.ONE_TRACK && current != -1) {
                return true;
            }
        }
        // With 3 items and the last one current, position 3 is past the end. A finished track then
        // stops under OFF; every other case wraps to position 0.
        int position = positionOf(current) + 1;
        if (position >= items.size()) {
            if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.OFF) {
                current = -1;
                return false;
            }
            position = 0;
        }
        current = indexAt(position);
        return true;
    }

    /** The same playlist: the same owner. */
    public boolean isSamePlaylist(Playlist other) {
        // Only the id is compared, so two playlists that both lack an id count as the same.
        return other != null && TextUtils.equals(id, other.id);
    }

    /** All the same but the play state (current track, play order, playback state). */
    public boolean isEqualTo(Object o) {
        if (!(o instanceof Playlist)) {
            return false;
        }
        Playlist other = (Playlist) o;
        return TextUtils.equals(id, other.id) && TextUtils.equals(name, other.name)
                && TextUtils.equals(folder, other.folder) && source == other.source
                && repeatMode == other.repeatMode && shuffleMode == other.shuffleMode
                && items.equals(other.items);
    }

    /** The same tracks in the same play order. */
    public boolean hasSameOrder(Playlist other) {
        // Tracks are compared in play order, so two shuffled playlists of the same tracks differ
        // unless their orders match.
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            if (!AudioItem.areSame(items.get(indexAt(i)), other.items.get(other.indexAt(i)))) {
                return false;
            }
        }
        return true;
    }

    /** Whether the tracks of these arrays include remote playlists to expand. */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesResId);
        String[] files = resources.getStringArray(filesResId);
        // The arrays are parallel: types needs at least as many entries as files.
        for (int i = 0; i < files.length; i++) {
            if (needsExpanding(AudioItem.TrackType.fromToken(types[i]), files[i])) {
                return true;
            }
        }
        return false;
    }

    private static boolean needsExpanding(AudioItem.TrackType type, String file) {
        // An ASSET track is never expanded because of its extension; a track whose type is
        // expandable always is.
        return type.isExpandable() || (type != AudioItem.TrackType.ASSET && PLAYLIST_FILE.matcher(file).find());
    }

    /** Builds a playlist from the four parallel track arrays (files, titles, descriptions, types). */
    public static class PlaylistBuilder {
        private static final Pattern PLS_LINE = Pattern.compile("(?i)(file|title)(\\d+)=(.*)");
        /**
         * Only double-quoted href values are taken, and one line can hold several refs.
         */
        private static final Pattern ASX_REF = Pattern.compile("(?i)<ref\\s+href\\s*=\\s*\"([^\"]*)\"");
        /** Other "key=value" lines of a .pls (Version, NumberOfEntries, LengthN). */
        private static final Pattern KEY_VALUE = Pattern.compile("^\\w+=");

        public String id;
        public String name;
        public String folder;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * These flags are volatile because cancel() and the state queries can run on a different
         * thread from addTracks.
         */
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;
        private boolean failed;
        private volatile HttpURLConnection connection;

        /** A builder for a screen: the playlist is named after the screen's title. */
        public PlaylistBuilder(Context context) {
            if (context instanceof Activity) {
                name = String.valueOf(((Activity) context).getTitle());
            }
        }

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /** Adds the tracks of the resource arrays as they are. */
        public PlaylistBuilder addTracks(Context context, int filesResId, int titlesResId,
                                         int descriptionsResId, int typesResId) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] types = resources.getStringArray(typesResId);
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], AudioItem.TrackType.fromToken(types[i]), titles[i], descriptions[i]));
            }
            return this;
        }

        /**
         * Adds the tracks, replacing each remote playlist (.m3u/.pls/.asx or of type "playlist")
         * by the entries it lists, fetched over HTTP. An entry that cannot be fetched is left out.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // started is set before the loop, so isPending() is false from then on, even after a
            // cancel.
            started = true;
            running = true;
            try {
                // Cancel is checked between tracks, and the remaining tracks are not added.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    AudioItem.TrackType type = AudioItem.TrackType.fromToken(types[i]);
                    if (!needsExpanding(type, files[i])) {
                        items.add(new AudioItem(files[i], type, titles[i], descriptions[i]));
                        continue;
                    }
                    try {
                        expand(files[i], type, titles[i], descriptions[i]);
                    } catch (IOException e) {
                        // After a cancel the exception comes from the disconnect and is neither
                        // logged nor counted as a failure. Tracks added before stay.
                        if (!cancelled) {
                            Log.w("PlaylistBuilder", "Unable to expand " + files[i], e);
                            failed = true;
                        }
                    }
                }
            } finally {
                running = false;
            }
            return this;
        }

        /** Adds the entries of the playlist at url: live streams stay live, others are URLs. */
        private void expand(String url, AudioItem.TrackType type, String title, String description) throws IOException {
            AudioItem.TrackType entryType = type.isLiveStream() ? AudioItem.TrackType.LIVE : AudioItem.TrackType.URL;
            // entry key -> {uri, title}, in the order they appear
            Map<String, String[]> entries = new LinkedHashMap<String, String[]>();
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            // The connection is published so that cancel() on another thread can disconnect it and
            // end a read in progress.
            connection = c;
            try {
                // A timeout surfaces as an IOException, which leaves this playlist's entries out.
                c.setConnectTimeout(15000);
                c.setReadTimeout(15000);
                // cancel() may have run before the connection was published, so the flag is
                // checked again before reading.
                if (cancelled) {
                    return;
                }
                BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8"));
                String entryTitle = null;
                String line;
                while (!cancelled && (line = in.readLine()) != null) {
                    line = line.trim();
                    Matcher pls = PLS_LINE.matcher(line);
                    Matcher asx = ASX_REF.matcher(line);
                    if (pls.matches()) {
                        // PLS entries are keyed by their number, so "File2=" and "Title2=" fill
                        // the same entry in whichever order they appear. m3u and asx keys use the
                        // running count, which only grows, so those keys never repeat.
                        String[] entry = entries.get("pls" + pls.group(2));
                        if (entry == null) {
                            entry = new String[2];
                            entries.put("pls" + pls.group(2), entry);
                        }
                        entry["file".equalsIgnoreCase(pls.group(1)) ? 0 : 1] = pls.group(3).trim();
                    } else if (line.regionMatches(true, 0, "#EXTINF:", 0, 8) && line.indexOf(',') != -1) {
                        entryTitle = line.substring(line.indexOf(',') + 1).trim();
                    } else if (asx.find()) {
                        do {
                            entries.put("asx" + entries.size(), new String[] {asx.group(1), null});
                        } while (asx.find());
                    } else if (line.length() > 0 && !line.startsWith("#") && !line.startsWith("[") && !line.startsWith("<")
                            && !KEY_VALUE.matcher(line).find()) {
                        entries.put("m3u" + entries.size(), new String[] {line, entryTitle});
                        entryTitle = null;
                    }
                }
            } finally {
                connection = null;
                c.disconnect();
            }
            // Entries read before a cancel are dropped; none is added.
            if (cancelled) {
                return;
            }
            for (String[] entry : entries.values()) {
                // A pls entry with only a TitleN line has no URI and is skipped.
                if (entry[0] != null && entry[0].length() > 0) {
                    String uri = new URL(new URL(url), entry[0]).toString();
                    String t = (entry[1] != null && entry[1].length() > 0) ? entry[1] : title;
                    items.add(new AudioItem(uri, entryType, t, description));
                }
            }
        }

        /** @return the playlist; null if cancelled, or if its expansion failed and left no track */
        public Playlist build() {
            // A failed expansion that still left some tracks gives a partial playlist.
            if (cancelled || (failed && items.isEmpty())) {
                return null;
            }
            // The playlist gets its own copy, so later additions to the builder do not reach it.
            Playlist p = new Playlist(new ArrayList<AudioItem>(items));
            p.id = id;
            p.name = name;
            p.folder = folder;
            p.source = source;
            p.shuffleMode = shuffleMode;
            p.repeatMode = repeatMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                p.shuffle();
            }
            return p;
        }

        /** Stops an expansion in progress, the download in flight too. */
        public void cancel() {
            // The flag is set before disconnecting, so the IOException the read then throws is
            // taken as a cancel, not a failure.
            cancelled = true;
            HttpURLConnection c = connection;
            if (c != null) {
                c.disconnect();
            }
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** Not started expanding yet. */
        public boolean isPending() {
            return !started && !cancelled;
        }

        /** Expanding. */
        public boolean isRunning() {
            return running;
        }
    }

    /** Saves a playlist to a JSON file in the app's storage and loads it back. */
    public static class PlaylistLoader {
        public enum CacheAction { NONE, CANCEL }

        /** Set to CANCEL to stop a load or save in progress. */
        public volatile CacheAction cacheAction = CacheAction.NONE;
        /** When the file was saved (ms). */
        public long timestamp;

        private Playlist playlist;
        private volatile boolean loading;
        private volatile boolean saving;
        private boolean failed;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file; a file that cannot be parsed makes hasFailed() true.
         *
         * @throws java.io.FileNotFoundException if there is no such file
         */
        public void load(Context context, String filename) throws IOException {
            loading = true;
            try {
                StringBuilder text = new StringBuilder();
                InputStream in = context.openFileInput(filename);
                try {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                    char[] buffer = new char[8192];
                    int read;
                    // Cancel is checked between 8192-char chunks. A cancelled load leaves playlist
                    // and timestamp as they were and does not count as a failure.
                    while (!isCancelled() && (read = reader.read(buffer)) != -1) {
                        text.append(buffer, 0, read);
                    }
                } finally {
                    in.close();
                }
                if (isCancelled()) {
                    return;
                }
                try {
                    JSONObject json = new JSONObject(text.toString());
                    // timestamp is set before the items are parsed, so it keeps the new value even
                    // if fromJson throws.
                    timestamp = json.getLong("timestamp");
                    playlist = fromJson(json);
                } catch (JSONException | IllegalArgumentException e) {
                    Log.w("PlaylistLoader", "Unable to read " + filename, e);
                    failed = true;
                }
            } finally {
                loading = false;
            }
        }

        /** Writes the playlist, stamped with the current time. */
        public void save(Context context, String filename) throws IOException {
            saving = true;
            try {
                // The stamp is taken even if the save is then cancelled.
                timestamp = System.currentTimeMillis();
                byte[] data;
                try {
                    data = toJson(playlist, timestamp).toString().getBytes("UTF-8");
                } catch (JSONException e) {
                    throw new IOException(e);
                }
                // A cancel before the file is opened leaves any earlier file untouched. Once
                // opened, MODE_PRIVATE replaces its content.
                if (isCancelled()) {
                    return;
                }
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(data);
                } finally {
                    out.close();
                }
            } finally {
                saving = false;
            }
        }

        /** The loaded playlist (null if none was read). */
        public Playlist toPlaylist(Context context) {
            return playlist;
        }

        public boolean hasFailed() {
            return failed;
        }

        public boolean isCancelled() {
            return cacheAction == CacheAction.CANCEL;
        }

        public boolean isLoading() {
            return loading;
        }

        public boolean isSaving() {
            return saving;
        }

        private static JSONObject toJson(Playlist p, long timestamp) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("timestamp", timestamp);
            json.put("id", p.id);
            json.put("name", p.name);
            json.put("folder", p.folder);
            json.put("source", p.source.name());
            json.put("repeatMode", p.repeatMode.name());
            json.put("shuffleMode", p.shuffleMode.name());
            JSONArray items = new JSONArray();
            for (AudioItem item : p.items) {
                JSONObject o = new JSONObject();
                // org.json drops a key whose value is null, and optString(name, null) reads it
                // back as null.
                o.put("uri", item.uri);
                o.put("type", item.type.name());
                o.put("title", item.title);
                o.put("description", item.description);
                o.put("artist", item.artist);
                o.put("album", item.album);
                o.put("year", item.year);
                items.put(o);
            }
            json.put("items", items);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            JSONArray array = json.getJSONArray("items");
            List<AudioItem> items = new ArrayList<AudioItem>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                AudioItem item = new AudioItem(o.optString("uri", null), AudioItem.TrackType.valueOf(o.getString("type")),
                        o.optString("title", null), o.optString("description", null));
                item.artist = o.optString("artist", null);
                item.album = o.optString("album", null);
                item.year = o.optString("year", null);
                items.add(item);
            }
            // Only the tracks and settings are stored. The current track and play order are not,
            // so a SHUFFLE playlist gets a new order on first use.
            Playlist p = new Playlist(items);
            p.id = json.optString("id", null);
            p.name = json.optString("name", null);
            p.folder = json.optString("folder", null);
            // Enums are stored by name(), so renaming a constant makes older files fail to load.
            p.source = PlaylistSource.valueOf(json.getString("source"));
            p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            return p;
        }
    }
}
