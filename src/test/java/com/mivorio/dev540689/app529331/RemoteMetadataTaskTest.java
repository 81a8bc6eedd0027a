/*
 * Tests RemoteMetadataTask, which reads a stream server's status page and reports to its listener
 * either a ShoutcastInfo or an error code with the URL. A loopback server on a free port records
 * the path and User-Agent of each request; it answers /7.html with the status code the test sets
 * and every other path with 404, each time with the same body. fetch runs the task, waits for its
 * background part, checks that nothing has reached the listener yet, then idles the main looper to
 * deliver. Listener calls are recorded as one flat list: an info object, or a URL followed by a
 * code.
 */
package com.mivorio.dev540689.app529331;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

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
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class RemoteMetadataTaskTest {

    private HttpServer server;
    /**
     * These fields are volatile because the handler writes and reads them on the server's threads
     * while the test thread reads and sets them.
     */
    private volatile int pageCode;
    private volatile String page;
    private volatile String requestedPath;
    private volatile String userAgent;

    /** What the listener got, in order, and whether each came on the UI thread. */
    private final List<Object> calls = new ArrayList<Object>();
    /**
     * Each callback ANDs in whether it ran on the main looper, so a single call off that thread
     * leaves this false.
     */
    private boolean allOnMainThread = true;

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port, which the tests read back through
        // getAddress().getPort().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                requestedPath = exchange.getRequestURI().getPath();
                userAgent = exchange.getRequestHeaders().getFirst("User-Agent");
                byte[] body = page.getBytes("UTF-8");
                // Only /7.html gets the chosen code, so a task that asked any other path would see
                // 404.
                exchange.sendResponseHeaders(requestedPath.equals("/7.html") ? pageCode : 404, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        // This is null when the unreachable-server test has already stopped the server.
        if (server != null) {
            server.stop(0);
        }
    }

    private String streamUrl(int port) {
        // The stream's path is "/;stream.mp3", and the task is expected to ask for /7.html on the
        // same host and port instead, as the first test asserts.
        return "http://127.0.0.1:" + port + "/;stream.mp3";
    }

    /** Runs the task to its end: the background part, then the UI-thread delivery. */
    private void fetch(String url) throws Exception {
        RemoteMetadataTask task = new RemoteMetadataTask(new RemoteMetadataTask.Listener() {
            @Override
            public void onShoutcastInfo(ShoutcastInfo info) {
                allOnMainThread &= Looper.myLooper() == Looper.getMainLooper();
                calls.add(info);
            }

            @Override
            public void onError(String url, int code) {
                allOnMainThread &= Looper.myLooper() == Looper.getMainLooper();
                calls.add(url);
                calls.add(code);
            }
        });
        task.execute(url);
        // get waits up to 30 s for the background result, which is then delivered through the main
        // looper, still not run at this point.
        task.get(30, TimeUnit.SECONDS);
        assertTrue("nothing is delivered off the UI thread", calls.isEmpty());
        // Idling the looper hands the pending result to the listener.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(allOnMainThread);
    }

    /** A live stream's status page: the seven values, the title keeping its commas. */
    @Test
    public void readsTheStatusPageOfTheStreamsServer() throws Exception {
        pageCode = 200;
        // The values are, in order, current listeners, status, peak, max, unique and bitrate;
        // everything after the sixth comma is the title, commas included.
        page = "<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><BODY>12,1,40,100,9,128,Artist - Song, live, 2019</body></html>";
        fetch(streamUrl(server.getAddress().getPort()));

        assertEquals("/7.html", requestedPath);
        // The request carries a browser-style User-Agent starting with "Mozilla/".
        assertTrue(userAgent, userAgent.startsWith("Mozilla/"));
        assertEquals(1, calls.size());
        ShoutcastInfo info = (ShoutcastInfo) calls.get(0);
        assertEquals(12, info.currentListeners);
        assertEquals(1, info.status);
        assertEquals(40, info.peakListeners);
        assertEquals(100, info.maxListeners);
        assertEquals(9, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Artist - Song, live, 2019", info.getSongTitle());
    }

    /** A server without /7.html (e.g. Icecast): error -1 with the stream's URL, then null. */
    @Test
    public void missingPageIsErrorMinusOne() throws Exception {
        pageCode = 404;
        page = "<html><body>Not found</body></html>";
        String url = streamUrl(server.getAddress().getPort());
        // The server answers 404 for /7.html here.
        fetch(url);

        // Three entries mean onError added the URL and the code, and onShoutcastInfo then received
        // null.
        assertEquals(3, calls.size());
        assertEquals(url, calls.get(0));
        assertEquals(-1, calls.get(1));
        assertNull(calls.get(2));
    }

    /** A page with no status body, or with values that are not numbers: error -3, then null. */
    @Test
    public void unparseablePageIsErrorMinusThree() throws Exception {
        pageCode = 200;
        String url = streamUrl(server.getAddress().getPort());
        // The first page has no comma list at all, and the second has "one" where the second
        // number belongs; both give -3.
        String[] pages = {"<html><body>Welcome to our radio</body></html>", "<html><body>12,one,40,100,9,128,Song</body></html>"};
        for (String bad : pages) {
            calls.clear();
            page = bad;
            fetch(url);
            // The page is used as the assertion message, so a failure shows which page caused it.
            assertEquals(bad, 3, calls.size());
            assertEquals(url, calls.get(0));
            assertEquals(-3, calls.get(1));
            assertNull(calls.get(2));
        }
    }

    /** A server that cannot be reached now: a code other than -1/-3, which the activities do not remember. */
    @Test
    public void unreachableServerIsATransientError() throws Exception {
        int port = server.getAddress().getPort();
        // Stopping the server leaves the port closed, and clearing the field keeps stopServer from
        // stopping it a second time.
        server.stop(0);
        server = null;
        String url = streamUrl(port);
        fetch(url);

        assertEquals(3, calls.size());
        assertEquals(url, calls.get(0));
        // Only the code's difference from -1 and -3 is fixed here; its exact value is left open.
        assertNotEquals(-1, calls.get(1));
        assertNotEquals(-3, calls.get(1));
        assertNull(calls.get(2));
    }
}
