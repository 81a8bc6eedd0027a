/*
 * Tests Playlist.PlaylistBuilder expanding remote playlists served by a loopback HttpServer: an
 * M3U with an #EXTINF title and both relative and absolute entries, a PLS for a live station, an
 * unregistered path that answers 404, and /slow.m3u, which holds the request open. The slow
 * handler counts down requested when hit, then blocks on release for up to 10 s, so the cancel
 * test can observe the builder mid-download. stopServer counts down release before stopping so a
 * blocked handler can finish.
 */
package com.mivorio.dev540689.app529331;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/** The PlaylistManagers' form of the builder, which expands remote playlists (against a loopback server). */
@RunWith(RobolectricTestRunner.class)
public class PlaylistBuilderTest {
    private HttpServer server;
    private String base;
    /**
     * Opened by the slow handler once the builder's request has reached it.
     */
    private final CountDownLatch requested = new CountDownLatch(1);
    /**
     * Holds the slow handler until the test ends or 10 s pass.
     */
    private final CountDownLatch release = new CountDownLatch(1);

    @Before
    public void startServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool keeps the blocked slow handler from stalling other requests, which the
        // default single dispatch thread would.
        server.setExecutor(Executors.newCachedThreadPool());
        // One titled relative entry, a blank line, and one absolute entry without #EXTINF.
        serve("/music/list.m3u", "#EXTM3U\n#EXTINF:123,Song One\nsong1.mp3\n\nhttp://127.0.0.1/song2.mp3\n");
        // A single-entry PLS with a title and length -1.
        serve("/radio.pls", "[playlist]\nNumberOfEntries=1\nFile1=http://127.0.0.1/stream\nTitle1=Radio One\nLength1=-1\nVersion=2\n");
        server.createContext("/slow.m3u", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                requested.countDown();
                try {
                    release.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag that await cleared.
                    Thread.currentThread().interrupt();
                }
                // Closes without sending any response, so the client's request ends without data.
                exchange.close();
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void serve(String path, final String body) {
        server.createContext(path, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] data = body.getBytes("UTF-8");
                // A fixed length equal to the UTF-8 byte count.
                exchange.sendResponseHeaders(200, data.length);
                OutputStream out = exchange.getResponseBody();
                out.write(data);
                out.close();
            }
        });
    }

    @After
    public void stopServer() {
        // Released first so a still-blocked slow handler returns before the server stops.
        release.countDown();
        server.stop(0);
    }

    @Test
    public void expandsRemotePlaylistsIntoTheirEntries() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio95250", "Name");
        // Folder and repeat mode are set on the builder and must carry into the built playlist.
        builder.folder = "Audio95250/playlist_0";
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // A builder is pending before addTracks starts.
        assertTrue(builder.isPending());
        // Trace of the expected 4 items: intro is 1, the M3U adds 2, the PLS adds 1, and the 404
        // list adds none.
        Playlist p = builder.addTracks(
                new String[] {"intro.mp3", base + "/music/list.m3u", base + "/radio.pls", base + "/gone.m3u"},
                new String[] {"Intro", "Album", "Radio", "Gone"},
                new String[] {"First", "Songs", "Live", "Missing"},
                new String[] {"asset", "playlist", "live", "url"}).build();

        // After a completed expansion the builder is in none of its in-progress or cancelled
        // states.
        assertFalse(builder.isPending() || builder.isRunning() || builder.isCancelled());
        assertEquals(4, p.size());
        assertTrue(p.getItem(0).isAsset());
        assertEquals("intro.mp3", p.getItemUri(0));
        // A relative entry resolves against the playlist's URL; #EXTINF names it
        assertEquals(base + "/music/song1.mp3", p.getItemUri(1));
        assertEquals("Song One", p.getItem(1).title);
        assertTrue(p.getItem(1).isDownloadable());
        assertEquals("http://127.0.0.1/song2.mp3", p.getItemUri(2));
        // An absolute entry without #EXTINF takes the playlist entry's own title and description.
        assertEquals("Album", p.getItem(2).title);
        assertEquals("Songs", p.getItem(2).description);
        // The entries of a live station's .pls are live streams
        assertEquals("http://127.0.0.1/stream", p.getItemUri(3));
        assertEquals("Radio One", p.getItem(3).title);
        assertTrue(p.getItem(3).type.isLiveStream());
        assertFalse(p.getItem(3).isDownloadable());
        // The unreachable list (404) is left out
        assertEquals(-1, p.indexOfUri(base + "/gone.m3u"));
        assertEquals("Audio95250/playlist_0", p.folder);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, p.repeatMode);
    }

    @Test
    public void cancelStopsAnExpansionInFlight() throws Exception {
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio95250", "Name");
        // addTracks blocks on the slow download, so it runs on its own thread while the test
        // cancels.
        Thread expanding = new Thread(new Runnable() {
            @Override
            public void run() {
                builder.addTracks(new String[] {base + "/slow.m3u", "later.mp3"}, new String[] {"Slow", "Later"},
                        new String[] {"", ""}, new String[] {"playlist", "asset"});
            }
        });
        expanding.start();
        // Waits until the server has seen the request, so the cancel lands mid-download.
        assertTrue(requested.await(5, TimeUnit.SECONDS));
        assertTrue(builder.isRunning());

        builder.cancel();
        // Joins for at most 5 s, well short of the handler's 10 s hold, so the thread can only end
        // in time through cancel.
        expanding.join(5000);
        assertFalse("the download in flight is dropped", expanding.isAlive());
        assertTrue(builder.isCancelled());
        // A cancelled builder builds no playlist.
        assertNull(builder.build());
    }
}
