/*
 * Exercises AudioCacheService and AudioCacheMap under Robolectric against a loopback HTTP server
 * that serves a 100000-byte track, a 404 and an HTML page. Each test starts the service with an
 * action intent. runStartedServices then builds and runs the helper IntentServices it queued,
 * waiting for each one to stop itself. The local broadcasts the service sends are collected in
 * order and looked up by their action suffix. The cache map registered under "audio_cache.dat" is
 * static, so tearDown registers null for it and the next test starts with no map in memory.
 */
package com.mivorio.dev540689.app529331;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of every extra key; the tests append names such as FROM_URI, OVERWRITE and FILENAME.
     */
    private static final String EXTRA = "com.mivorio.dev540689.app529331.extra.";
    /**
     * Filled in setUp with each index cast to byte, so the content cycles through 0..127 and
     * -128..-1 (index 200 holds -56) and cannot be mistaken for the one-byte file written in the
     * overwrite test.
     */
    private static final byte[] TRACK = new byte[100000];

    private HttpServer server;
    private String base;
    private Application app;
    /**
     * Appended by the receiver registered in setUp, in delivery order; lastBroadcast reads it
     * newest first.
     */
    private final List<Intent> broadcasts = new ArrayList<Intent>();

    @Before
    public void setUp() throws IOException {
        for (int i = 0; i < TRACK.length; i++) {
            TRACK[i] = (byte) i;
        }
        // Port 0 lets the system pick a free port and backlog 0 takes the system default, so
        // parallel runs do not collide.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/track.mp3", new Reply(200, "audio/mpeg", TRACK));
        // An empty body makes Reply send length -1, so the 404 carries no body at all.
        server.createContext("/missing.mp3", new Reply(404, "text/plain", new byte[0]));
        // Status 200 with an HTML content type, so the failure comes from the content type rather
        // than the HTTP status; the expected message in reportsDownloadErrors omits the charset
        // parameter.
        server.createContext("/page.mp3", new Reply(200, "text/html; charset=utf-8", "<html></html>".getBytes()));
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        app = RuntimeEnvironment.getApplication();
        // Reports external storage as mounted to the code under test.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        IntentFilter filter = new IntentFilter();
        // Registers the five cache broadcast actions; lastBroadcast matches only the part after
        // ".broadcast.", so it must stay in step with these names.
        for (String name : new String[]{"DOWNLOADED", "DELETED", "SAVED", "LOADED", "ERROR"}) {
            filter.addAction("com.mivorio.dev540689.app529331.AudioCache.broadcast." + name);
        }
        // Lets the filter match broadcasts that carry the default category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // LocalBroadcastManager delivers on the main looper, so entries only appear after that
        // looper is idled, as runStartedServices and the delete polling loop do.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Stops at once without waiting for open exchanges.
        server.stop(0);
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
    }

    /** A DOWNLOAD as the screens send it: the served file lands in the cache, marked downloaded. */
    @Test
    public void downloadsIntoTheCache() throws IOException {
        String url = base + "/track.mp3";
        // download has already run the downloader helper, so the file and the DOWNLOADED broadcast
        // exist when it returns.
        AudioCacheService service = download(url).get();

        CacheItem item = service.getCacheItem(url);
        assertTrue(item.downloaded);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(service.isCached(url));
        File file = new File(service.getItemPath(url));
        // The item file must sit directly in the service's cache directory.
        assertEquals(new File(service.getCacheDirectory()), file.getParentFile());
        assertTrue(file.getName().endsWith(".mp3"));
        assertArrayEquals(TRACK, Files.readAllBytes(file.toPath()));
        // No ".tmp" sibling may be left once the download has finished.
        assertFalse(new File(file.getPath() + ".tmp").exists());
        // The DOWNLOADED broadcast names the source URL in FROM_URI.
        assertEquals(url, lastBroadcast("DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
    }

    /** A DOWNLOAD of a cached item is answered from the cache and leaves the foreground; with OVERWRITE it is fetched again. */
    @Test
    public void downloadsACachedItemAgainOnlyWithOverwrite() throws IOException {
        String url = base + "/track.mp3";
        ServiceController<AudioCacheService> controller = download(url);
        File file = new File(controller.get().getItemPath(url));
        // Replaces the cached file with a single byte: a length of 1 afterwards means the cache
        // answered, and 100000 matching bytes mean the file was fetched again.
        Files.write(file.toPath(), new byte[] {1});

        // startId 2 marks the second command to the same instance; download used 1.
        controller.withIntent(downloadIntent(url)).startCommand(0, 2);
        runStartedServices();
        // Answering from the cache must also take the service out of the foreground.
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
        assertEquals(1, file.length());

        Intent overwrite = downloadIntent(url);
        // OVERWRITE forces the fetch even though the item is cached, restoring the served bytes.
        overwrite.putExtra(EXTRA + "OVERWRITE", true);
        controller.withIntent(overwrite).startCommand(0, 3);
        runStartedServices();
        assertArrayEquals(TRACK, Files.readAllBytes(file.toPath()));
    }

    /** SAVE_CACHE writes the map to app storage; a new service that selects that file gets the item back. */
    @Test
    public void savesAndLoadsTheCacheMap() throws IOException {
        String url = base + "/track.mp3";
        ServiceController<AudioCacheService> first = download(url);
        String path = first.get().getItemPath(url);

        // SAVE_CACHE names the file the map is written to in the FILENAME extra.
        Intent save = new Intent("com.mivorio.dev540689.app529331.AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class);
        save.putExtra(EXTRA + "FILENAME", "audio_cache.dat");
        first.withIntent(save).startCommand(0, 2);
        // The saver is the only helper this command starts, so it is the first one run.
        IntentService saver = runStartedServices().get(0);
        // Started with startForegroundService: it must go to the foreground
        assertNotNull(shadowOf(saver).getLastForegroundNotification());
        assertEquals("audio_cache.dat", lastBroadcast("SAVED").getStringExtra(EXTRA + "FILENAME"));
        // The map lands in the app's private files directory, where getFileStreamPath resolves the
        // name.
        assertTrue(app.getFileStreamPath("audio_cache.dat").exists());
        first.destroy();

        // As after a restart: no map in memory, only the file
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        // A fresh instance, created without a start intent, must not know the URL before it
        // selects the saved cache.
        AudioCacheService second = Robolectric.buildService(AudioCacheService.class).create().get();
        assertFalse(second.isTracked(url));
        // selectCache queues a loader service; runStartedServices runs it, and the LOADED
        // broadcast follows.
        second.selectCache("audio_cache.dat");
        runStartedServices();

        assertNotNull(lastBroadcast("LOADED"));
        CacheItem item = second.getCacheItem(url);
        assertTrue(item.downloaded);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        // The reloaded item points at the same file path as before the save.
        assertEquals(path, second.getItemPath(url));
    }

    /** A DELETE removes the cached file and clears the item's flag. */
    @Test
    public void deletesTheCachedFile() throws Exception {
        String url = base + "/track.mp3";
        ServiceController<AudioCacheService> controller = download(url);
        File file = new File(controller.get().getItemPath(url));
        assertTrue(file.exists());

        Intent delete = new Intent("com.mivorio.dev540689.app529331.AudioCache.action.DELETE", null, app, AudioCacheService.class);
        delete.putExtra(EXTRA + "FROM_URI", url);
        controller.withIntent(delete).startCommand(0, 2);
        // FileDeleteTask deletes on a worker thread and answers on the main one
        for (int i = 0; i < 500 && lastBroadcast("DELETED") == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        // TO_PATH carries the path of the file that was removed.
        assertEquals(file.getPath(), lastBroadcast("DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(file.exists());
        assertFalse(controller.get().isCached(url));
        // The item stays tracked but returns to READY.
        assertEquals(CacheItem.CacheState.READY, controller.get().getCacheItem(url).state);
    }

    /** A failed download (HTTP error, refused MIME type) leaves no file; the service reports the message in extra.FILE. */
    @Test
    public void reportsDownloadErrors() {
        // Each case pairs a URL with the message expected in the FILE extra of the ERROR
        // broadcast.
        String[][] cases = {
                {base + "/missing.mp3", "HTTP 404 Not Found"},
                {base + "/page.mp3", "Unacceptable content type: text/html"},
        };
        for (String[] c : cases) {
            // Each case uses a fresh service; broadcasts accumulate across cases, so the newest
            // ERROR is the one this case produced.
            AudioCacheService service = download(c[0]).get();
            assertEquals(c[1], lastBroadcast("ERROR").getStringExtra(EXTRA + "FILE"));
            assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(c[0]).state);
            assertFalse(service.isCached(c[0]));
            // Neither the final file nor its ".tmp" sibling may survive a failed download.
            assertFalse(new File(service.getItemPath(c[0])).exists());
            assertFalse(new File(service.getItemPath(c[0]) + ".tmp").exists());
        }
    }

    /** Over capacity the least recently used item goes: its file is deleted and the DeleteListener told. */
    @Test
    public void evictsTheLeastRecentlyUsedItem() throws IOException {
        final List<String> deleted = new ArrayList<String>();
        // Capacity 2; the listener records key, path and result as one string for exact
        // comparison.
        AudioCacheMap map = new AudioCacheMap(2, new AudioCacheMap.DeleteListener() {
            @Override
            public void onFileDeleted(String key, String path, boolean ok) {
                deleted.add(key + " " + path + " " + ok);
            }
        });
        // No service runs here, so the cache directory has to be created by hand.
        new File(map.getCacheDirectory()).mkdirs();
        String[] keys = {base + "/a.mp3", base + "/b.mp3", base + "/c.mp3"};
        File[] files = new File[3];
        for (int i = 0; i < 3; i++) {
            // Empty files named the way the map names them, so eviction has real files to delete.
            files[i] = new File(map.getCacheDirectory(), map.generateFileName(keys[i]));
            assertTrue(files[i].createNewFile());
        }

        // Trace: a then b are added, reading a makes b the least recently used, and adding c
        // exceeds the capacity of 2, so b alone is evicted.
        map.setFileName(keys[0], files[0].getName());
        map.setFileName(keys[1], files[1].getName());
        map.getItem(keys[0]);
        map.setFileName(keys[2], files[2].getName());

        assertEquals(1, deleted.size());
        // The listener gets the evicted key, the absolute file path and true for a successful
        // delete.
        assertEquals(keys[1] + " " + files[1].getAbsolutePath() + " true", deleted.get(0));
        assertFalse(map.contains(keys[1]));
        assertFalse(files[1].exists());
        assertTrue(files[0].exists() && files[2].exists());
    }

    // Starts AudioCacheService with a DOWNLOAD of url and runs the download it starts
    private ServiceController<AudioCacheService> download(String url) {
        // flags 0 and startId 1; runStartedServices then runs the downloader the command queued.
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class, downloadIntent(url)).create().startCommand(0, 1);
        runStartedServices();
        return controller;
    }

    private Intent downloadIntent(String url) {
        Intent intent = new Intent("com.mivorio.dev540689.app529331.AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class);
        intent.putExtra(EXTRA + "FROM_URI", url);
        // AUTOPLAY false keeps the download from asking for playback.
        intent.putExtra(EXTRA + "AUTOPLAY", false);
        return intent;
    }

    // Runs the helper services that were started (downloader, loader, saver, updater) and what their broadcasts start
    @SuppressWarnings("unchecked")
    private List<IntentService> runStartedServices() {
        List<IntentService> ran = new ArrayList<IntentService>();
        // Idles first so work posted by the command has queued its service starts.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        // getNextStartedService pops the queue, and the idle at the end of each pass can queue
        // further starts from broadcasts, so the loop runs until nothing is left.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            try {
                // The started component is loaded by name and assumed to be an IntentService.
                Class<? extends IntentService> type = (Class<? extends IntentService>) Class.forName(intent.getComponent().getClassName());
                ServiceController<? extends IntentService> controller = Robolectric.buildService(type, intent).create().startCommand(0, 1);
                // Its worker thread stops the service when it is done
                for (int i = 0; i < 1000 && !shadowOf(controller.get()).isStoppedBySelf(); i++) {
                    Thread.sleep(10);
                }
                // Fails the test if the helper is still running after the wait.
                assertTrue(shadowOf(controller.get()).isStoppedBySelf());
                // The instance is kept after destroy so callers can query its shadow, as the save
                // test does for the foreground notification.
                ran.add(controller.get());
                controller.destroy();
            } catch (ClassNotFoundException | InterruptedException e) {
                // Wraps checked exceptions so test methods need not declare them.
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ran;
    }

    private Intent lastBroadcast(String name) {
        // Searches newest first and returns null when no match exists, which the delete polling
        // loop relies on.
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if (broadcasts.get(i).getAction().endsWith(".broadcast." + name)) {
                return broadcasts.get(i);
            }
        }
        return null;
    }

    /**
     * Answers every request to its context with a fixed status, content type and body.
     */
    private static final class Reply implements HttpHandler {
        private final int code;
        private final String type;
        private final byte[] body;

        Reply(int code, String type, byte[] body) {
            this.code = code;
            this.type = type;
            this.body = body;
        }

        @Override
        public void handle(HttpExchange exchange) throws IOException {
            exchange.getResponseHeaders().set("Content-Type", type);
            // HttpServer takes -1 as "no body" and any other length as a fixed Content-Length.
            exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        }
    }
}
