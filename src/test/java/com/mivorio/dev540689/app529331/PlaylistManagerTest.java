/*
 * Drives the playlist manager service under Robolectric with the same load and expand intents the
 * screen sends, then checks the local broadcasts it sends back and the static status and current
 * playlist it keeps. setUp registers one receiver for all five broadcast actions and starts a
 * loopback HTTP server on port 8000 that serves a two-entry .m3u, which the expand path fetches.
 * The run helper starts the service and pumps the main looper until the broadcast it names
 * arrives. Within a test the saved file persists: expand writes it, load reads it back, and one
 * test overwrites it with truncated JSON.
 */
package com.mivorio.dev540689.app529331;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * Audio95250's PlaylistManager, started with the intents Audio95250 sends: its playlist arrays name
 * an .m3u at http://localhost:8000/, served here on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Action names of both intents and broadcasts are built from this prefix plus "action." or
     * "broadcast." and a name.
     */
    private static final String PREFIX = "com.mivorio.dev540689.app529331.Audio95250.PlaylistManager.";
    /**
     * Extra keys use this separate prefix, which has no screen name in it; intents and broadcasts
     * share it.
     */
    private static final String EXTRA = "com.mivorio.dev540689.app529331.PlaylistManager.extra.";
    /**
     * The saved playlist's name in the app's private files; expand writes it and load reads it.
     */
    private static final String FILENAME = "Audio95250_playlist.json";
    /**
     * Set as the id of the playlist that expand builds, and expected back as the PLAYLIST_ID extra
     * of both the expanded and the loaded broadcasts.
     */
    private static final String ID = "com.mivorio.dev540689.app529331.Audio95250";

    private Application app;
    private HttpServer server;
    /**
     * The receiver appends to this list as broadcasts are delivered, and each run clears it first,
     * so it only ever holds the broadcasts of the current run.
     */
    private final List<Intent> received = new ArrayList<Intent>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        // All five outcomes are registered, so run can wait for whichever one it names and still
        // return the broadcasts that came before it.
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + b);
        }
        // A filter matches an intent only if it lists every category the intent carries, so this
        // lets through broadcasts that have the default category set.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);

        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8000), 0);
        server.createContext("/playlist.m3u", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] body = "#EXTM3U\n#EXTINF:2,Song One\nsong1.ogg\n#EXTINF:2,Song Two\nsong2.ogg\n".getBytes("UTF-8");
                // The content length must be sent before the body is written; here it is the exact
                // length of the UTF-8 bytes.
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // A delay of 0 frees port 8000 at once, so the next test's setUp can bind it again.
        server.stop(0);
    }

    /** Starts the manager with the intent and returns the broadcasts up to the one named last. */
    private List<Intent> run(Intent intent, String last) throws InterruptedException {
        received.clear();
        // create() followed by startCommand(flags 0, startId 1) hands the intent to a fresh
        // service instance in the same way the system would.
        Robolectric.buildService(Audio95250_PlaylistManager.class, intent).create().startCommand(0, 1);
        // The deadline is 20 s of wall time; after that the error lists every broadcast that did
        // arrive.
        long end = System.currentTimeMillis() + 20000L;
        while (System.currentTimeMillis() < end) {
            // LocalBroadcastManager delivers through a main-looper handler, so the receiver sees
            // nothing until the looper is idled here.
            shadowOf(Looper.getMainLooper()).idle();
            // Only the latest broadcast is compared. A run that ends on another action keeps
            // waiting until the deadline, while earlier broadcasts such as EXPANDED before SAVED
            // are returned along with the last one.
            if (!received.isEmpty() && received.get(received.size() - 1).getAction().equals(PREFIX + "broadcast." + last)) {
                // A copy is returned so that clearing the list in the next run cannot change what
                // the caller holds.
                return new ArrayList<Intent>(received);
            }
            // The short sleep gives any background work time to progress between idles of the
            // looper.
            Thread.sleep(10);
        }
        throw new AssertionError("no " + last + " broadcast; got " + received);
    }

    /**
     * A saved file older than maxAge milliseconds is reported STALE. For example, load(10) run 20
     * ms after a save gives STALE, and 86400000 (one day) treats a file that was just saved as
     * fresh.
     */
    private Intent load(long maxAge) {
        Intent intent = new Intent(PREFIX + "action.LOAD", null, app, Audio95250_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", FILENAME);
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        return intent;
    }

    /** What Audio95250.expandPlaylist() sends. */
    private Intent expand() {
        // The builder's fields are set directly, mirroring the screen; folder and repeat mode are
        // checked again on the expanded result.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.folder = "Audio95250/playlist_0";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        builder.id = ID;
        // The expansion works on the current playlist, so it has to be set before the intent runs;
        // otherwise the expanded result would not carry this id, folder or repeat mode.
        Audio95250_PlaylistManager.setCurrentPlaylist(builder.build());
        Intent intent = new Intent(PREFIX + "action.EXPAND", null, app, Audio95250_PlaylistManager.class);
        // These are resource ids of the screen's four parallel arrays, and the tracks are read
        // from them position by position.
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio95250_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio95250_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio95250_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio95250_track_types);
        intent.putExtra(EXTRA + "FILENAME", FILENAME);
        // With this flag the run sends PLAYLIST_EXPANDED and then PLAYLIST_SAVED, and the expand
        // test indexes the broadcasts in that order.
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    @Test
    public void loadOfMissingFileReportsNotLoaded() throws Exception {
        // Nothing has been saved yet in this test, so the first broadcast is NOT_LOADED with
        // status NOT_FOUND.
        Intent notLoaded = run(load(86400000L), "PLAYLIST_NOT_LOADED").get(0);
        assertEquals(FILENAME, notLoaded.getStringExtra(EXTRA + "FILENAME"));
        assertEquals("NOT_FOUND", notLoaded.getStringExtra(EXTRA + "STATUS"));
        // The static status keeps the last outcome after the broadcast has been delivered.
        assertEquals(PlaylistStatus.NOT_FOUND, Audio95250_PlaylistManager.getStatus(app));
    }

    @Test
    public void expandBuildsAndSavesThePlaylistAndLoadReadsItBack() throws Exception {
        List<Intent> broadcasts = run(expand(), "PLAYLIST_SAVED");
        assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
        assertEquals(ID, broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        // Index 1 is the SAVED broadcast, which carries the file name rather than the playlist id.
        assertEquals(FILENAME, broadcasts.get(1).getStringExtra(EXTRA + "FILENAME"));
        assertEquals(PlaylistStatus.SAVED, Audio95250_PlaylistManager.getStatus(app));
        assertTrue(app.getFileStreamPath(FILENAME).exists());

        // the .m3u entry is replaced by its two entries; the copied fields are the screen's
        Playlist expanded = Audio95250_PlaylistManager.getCurrentPlaylist();
        // The five entries are two tracks, the two .m3u songs resolved against the server, and the
        // stream, so index 3 is Song Two and index 4 is the live stream.
        String[] uris = {"track_1.ogg", "track_2.ogg", "http://localhost:8000/song1.ogg",
                "http://localhost:8000/song2.ogg", "http://localhost:8000/stream"};
        assertEquals(uris.length, expanded.size());
        for (int i = 0; i < uris.length; i++) {
            assertEquals(uris[i], expanded.getItemUri(i));
        }
        assertEquals("Song Two", expanded.getItem(3).title);
        assertTrue(expanded.getItem(4).type.isLiveStream());
        assertEquals("Audio95250/playlist_0", expanded.folder);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, expanded.repeatMode);

        // Loading with a one-day max age right after the save finds the file FRESH.
        Intent loaded = run(load(86400000L), "PLAYLIST_LOADED").get(0);
        assertEquals(ID, loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.FRESH, Audio95250_PlaylistManager.getStatus(app));
        Playlist read = Audio95250_PlaylistManager.getCurrentPlaylist();
        // The loaded playlist is a new object built from the file, yet isEqualTo still matches it
        // with the expanded one.
        assertNotSame(expanded, read);
        assertTrue(read.isEqualTo(expanded));
    }

    /** Older than the max age: STALE, not loaded, unless the age is not checked (createLoadIntent). Unreadable: not loaded. */
    @Test
    public void staleOrCorruptFileIsNotLoaded() throws Exception {
        run(expand(), "PLAYLIST_SAVED");
        // The 20 ms pause makes the file older than the 10 ms max age used next.
        Thread.sleep(20);

        Intent stale = run(load(10L), "PLAYLIST_NOT_LOADED").get(0);
        assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));
        // The intent from createLoadIntent loads the same file despite its age.
        run(Audio95250_PlaylistManager.createLoadIntent(app, FILENAME), "PLAYLIST_LOADED");

        OutputStream out = app.openFileOutput(FILENAME, Context.MODE_PRIVATE);
        // The truncated JSON replaces the valid save, so parsing the file fails.
        out.write("{\"timestamp\": ".getBytes("UTF-8"));
        out.close();
        // A max age of 0 still yields ERROR_LOADING rather than STALE, and exactly one broadcast.
        List<Intent> corrupt = run(load(0L), "PLAYLIST_NOT_LOADED");
        assertEquals(1, corrupt.size());
        assertEquals("ERROR_LOADING", corrupt.get(0).getStringExtra(EXTRA + "STATUS"));
        // After a failed load the manager no longer reports itself as loading or expanding.
        assertFalse(Audio95250_PlaylistManager.isLoadingOrExpanding(app));
    }
}
