/*
 * Tests Playlist's navigation, shuffling and comparisons, and the PlaylistLoader that saves and
 * loads it as JSON; Robolectric supplies the Context for file access. A static helper builds
 * n-track URL playlists from four parallel arrays, and two calls with the same id and count give
 * equal playlists. The tests change the public fields (repeatMode, shuffleMode, source, item
 * fields) directly, then check getCurrentIndex, the boolean that advance returns, and the three
 * comparison methods. Each loader case uses its own file name so that no case reads another's
 * file.
 */
package com.mivorio.dev540689.app529331;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /** A playlist of n url tracks, built from the four arrays as a PlaylistManager does. */
    static Playlist playlist(String id, int n) {
        String[] files = new String[n];
        String[] titles = new String[n];
        String[] descriptions = new String[n];
        String[] types = new String[n];
        for (int i = 0; i < n; i++) {
            files[i] = "http://127.0.0.1/track" + i + ".mp3";
            titles[i] = "Track " + i;
            descriptions[i] = "Description " + i;
            types[i] = "url";
        }
        // addTracks takes the arrays in the order files, titles, descriptions, types, and pairs
        // their entries by position.
        return new Playlist.PlaylistBuilder(id, "Name").addTracks(files, titles, descriptions, types).build();
    }

    @Test
    public void repeatModesDecideWhatFollowsATrack() {
        Playlist p = playlist("A", 3);
        // A fresh playlist has no current track, which is shown as -1.
        assertEquals(-1, p.getCurrentIndex());

        // OFF: a finished last track ends the list; Next always moves, wrapping
        p.setCurrentIndex(1);
        assertTrue(p.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, p.getCurrentIndex());
        // Repeat is OFF by default here: advancing from the last track returns false and clears
        // the index to -1.
        assertFalse(p.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(-1, p.getCurrentIndex());
        // From no track (-1), MANUAL goes to the first track and returns true.
        assertTrue(p.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, p.getCurrentIndex());
        p.setCurrentIndex(2);
        assertTrue(p.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, p.getCurrentIndex());

        // Previous wraps from the first track, and from none, to the last
        p.previous();
        assertEquals(2, p.getCurrentIndex());
        // With no current track, previous also lands on the last index, here 2.
        p.setCurrentIndex(-1);
        p.previous();
        assertEquals(2, p.getCurrentIndex());

        // ONE_TRACK repeats a finished track, but Next moves on
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // COMPLETED returns true and stays on track 2.
        assertTrue(p.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, p.getCurrentIndex());
        // MANUAL wraps from 2 to 0 even under ONE_TRACK.
        p.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, p.getCurrentIndex());

        // ALL_TRACKS: the first track follows the last
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.setCurrentIndex(2);
        assertTrue(p.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, p.getCurrentIndex());

        // A MANUAL playlist does not move on by itself
        p.source = Playlist.PlaylistSource.MANUAL;
        // COMPLETED returns false and leaves the index at 0, whatever the repeat mode.
        assertFalse(p.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, p.getCurrentIndex());
    }

    @Test
    public void shuffleVisitsEveryTrackOnceAndKeepsTheCurrentOne() {
        Playlist p = playlist("A", 10);
        p.setCurrentIndex(3);
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // The current index names a track, not a shuffled position, so it stays 3 after shuffling.
        p.shuffle();
        assertEquals(3, p.getCurrentIndex());
        assertTrue(p.isCurrentIndex(3));

        List<Integer> visited = new ArrayList<Integer>();
        for (int i = 0; i < 10; i++) {
            // Ten MANUAL steps over ten tracks visit each one once and end back on track 3, so the
            // shuffled order is a cycle through all tracks.
            p.advance(Playlist.AdvanceReason.MANUAL);
            visited.add(p.getCurrentIndex());
        }
        assertEquals(10, new HashSet<Integer>(visited).size());
        assertEquals(Integer.valueOf(3), visited.get(9));
        // Previous walks the same order back
        p.previous();
        // Previous after the tenth step returns to the ninth track visited.
        assertEquals(visited.get(8), Integer.valueOf(p.getCurrentIndex()));

        // Back to sequential: on from the current track
        int current = p.getCurrentIndex();
        p.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        p.advance(Playlist.AdvanceReason.MANUAL);
        // Sequential mode steps by track index again. For example, current 9 gives (9 + 1) % 10 =
        // 0.
        assertEquals((current + 1) % 10, p.getCurrentIndex());
    }

    @Test
    public void comparisonsTellOwnerContentsAndOrderApart() {
        Playlist a = playlist("A", 10);
        Playlist same = playlist("A", 10);
        // The current index and playback state differ between the two, yet none of the three
        // comparisons below sees the difference.
        same.setCurrentIndex(4);
        same.playbackState = AudioService.PlaybackState.Playing;
        assertTrue(a.isSamePlaylist(same));
        assertTrue(a.isEqualTo(same));
        assertTrue(a.hasSameOrder(same));

        // Same owner, other contents
        Playlist edited = playlist("A", 10);
        // Changing one title breaks isEqualTo and hasSameOrder, while isSamePlaylist still holds
        // because both playlists have the id "A".
        edited.getItem(0).title = "Other";
        assertTrue(a.isSamePlaylist(edited));
        assertFalse(a.isEqualTo(edited));
        assertFalse(a.hasSameOrder(edited));

        // Other owner, same tracks
        Playlist other = playlist("B", 10);
        assertFalse(a.isSamePlaylist(other));
        assertFalse(a.isEqualTo(other));
        // hasSameOrder ignores the id and compares only the tracks in play order.
        assertTrue(a.hasSameOrder(other));
        // A null argument gives false rather than an exception.
        assertFalse(a.isSamePlaylist(null));

        // Shuffled, the same tracks play in another order (10! orders: never the sorted one by chance)
        a.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        a.shuffle();
        // A shuffled playlist still has the same order as itself.
        assertTrue(a.hasSameOrder(a));
        assertFalse(a.hasSameOrder(other));
        // Shuffling does not change which playlist this is.
        assertTrue(a.isSamePlaylist(same));
    }

    /** The round trip keeps what the screens need and the save time, from which a PlaylistManager tells STALE. */
    @Test
    public void loaderSavesAndLoadsAPlaylist() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Playlist p = playlist("com.mivorio.dev540689.app529331.Audio95250", 3);
        p.folder = "Audio95250/playlist_0";
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Artist and year are set only on item 1, so the round trip shows set fields coming back
        // and unset ones staying null.
        p.getItem(1).artist = "Artist";
        p.getItem(1).year = "1999";

        // Taken before the save so the saved timestamp can be bounded on both sides.
        long before = System.currentTimeMillis();
        Playlist.PlaylistLoader saver = new Playlist.PlaylistLoader(p);
        saver.save(context, "Audio95250_playlist.json");
        // The timestamp is taken during save, between before and the current time.
        assertTrue(saver.timestamp >= before && saver.timestamp <= System.currentTimeMillis());

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "Audio95250_playlist.json");
        // Once load returns, none of failed, cancelled or loading is set.
        assertFalse(loader.hasFailed() || loader.isCancelled() || loader.isLoading());
        assertEquals(saver.timestamp, loader.timestamp);
        Playlist loaded = loader.toPlaylist(context);
        assertTrue(loaded.isEqualTo(p));
        assertEquals("1999", loaded.getItem(1).year);
        // An artist that was never set comes back as null.
        assertNull(loaded.getItem(0).artist);
    }

    @Test
    public void loaderReportsMissingBrokenAndCancelledFiles() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        try {
            // A missing file makes load throw FileNotFoundException instead of setting hasFailed.
            new Playlist.PlaylistLoader().load(context, "Audio95253_playlist.json");
            fail("no file, no playlist");
        } catch (FileNotFoundException expected) {
            // NOT_FOUND
        }

        OutputStream out = context.openFileOutput("Audio95256_playlist.json", Context.MODE_PRIVATE);
        // The JSON is cut off inside the items array, which makes parsing fail.
        out.write("{\"timestamp\": 1, \"items\": [".getBytes("UTF-8"));
        out.close();
        Playlist.PlaylistLoader broken = new Playlist.PlaylistLoader();
        broken.load(context, "Audio95256_playlist.json");
        // A parse failure is recorded in hasFailed rather than thrown, and toPlaylist then gives
        // null.
        assertTrue(broken.hasFailed());
        assertNull(broken.toPlaylist(context));

        Playlist.PlaylistLoader cancelledSave = new Playlist.PlaylistLoader(playlist("A", 1));
        // Setting CANCEL before saving stops the save: the loader reports isCancelled and no file
        // is created.
        cancelledSave.cacheAction = Playlist.PlaylistLoader.CacheAction.CANCEL;
        cancelledSave.save(context, "Audio95257_playlist.json");
        assertTrue(cancelledSave.isCancelled());
        assertFalse(context.getFileStreamPath("Audio95257_playlist.json").exists());

        Playlist.PlaylistLoader cancelledLoad = new Playlist.PlaylistLoader();
        cancelledLoad.cacheAction = Playlist.PlaylistLoader.CacheAction.CANCEL;
        // A cancelled load of the same broken file is not reported as failed, and still gives no
        // playlist.
        cancelledLoad.load(context, "Audio95256_playlist.json");
        assertFalse(cancelledLoad.hasFailed());
        assertNull(cancelledLoad.toPlaylist(context));
    }
}
