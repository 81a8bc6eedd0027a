/*
 * Downloads one file at a time on the IntentService worker thread. Cancels are recorded in
 * cancelTimes from onStartCommand on the main thread. The worker checks that map before the
 * transfer starts and after every buffer it reads. Data is written to TO_PATH plus ".tmp" and
 * renamed into place only once complete. Progress broadcasts are throttled to one per 500 ms.
 */
package com.mivorio.dev540689.app529331;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time, through a ".tmp" file beside it.
 * Its broadcasts (DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED, ERROR) carry the request's extras.
 * A CANCEL for a URI cancels the downloads of it that were asked for before the cancel's TIMESTAMP.
 */
public class FileDownloader extends IntentService {
    private static final String EXTRA = "com.mivorio.dev540689.app529331.extra.";
    private static final String BROADCAST = "com.mivorio.dev540689.app529331.FileDownloader.broadcast.";
    private static final String ACTION_CANCEL = "com.mivorio.dev540689.app529331.FileDownloader.action.CANCEL";

    // URI -> time of its latest cancel
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel takes effect at once, not after the downloads queued before it
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Without a TIMESTAMP, the cancel uses the current time, so it covers every download
            // of that URI requested up to now.
            String url = intent.getStringExtra(EXTRA + "FROM_URI");
            if (url != null) {
                cancelTimes.put(url, intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
            }
        }
        // The cancel intent is still passed to super and queued, so onHandleIntent must skip it.
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String url, long timestamp) {
        Long cancelTime = cancelTimes.get(url);
        // A download is cancelled when the latest cancel time is equal to or later than its
        // request time. Example: a request at 1000 with a cancel at 1500 is cancelled (1500 >=
        // 1000), while a request at 2000 proceeds.
        return cancelTime != null && cancelTime >= timestamp;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }

        String url = intent.getStringExtra(EXTRA + "FROM_URI");
        String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
        // A request without TIMESTAMP gets 0, so any cancel ever recorded for its URI cancels it.
        long timestamp = intent.getLongExtra(EXTRA + "TIMESTAMP", 0);

        if (isCancelled(url, timestamp)) {
            broadcast(intent, "CANCELLED");
            return;
        }
        // DOWNLOADING is sent before the existing-file check, so receivers see it even when no
        // connection is made.
        broadcast(intent, "DOWNLOADING");

        File file = new File(toPath);
        // An existing target counts as already downloaded unless OVERWRITE is true.
        if (file.exists() && !intent.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
            broadcast(intent, "DOWNLOADED");
            return;
        }

        // Writing to the ".tmp" sibling keeps a partial download from ever appearing under
        // TO_PATH.
        File tempFile = new File(toPath + ".tmp");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }

            int code = connection.getResponseCode();
            // Integer division keeps only the status class. For example, 404/100 is 4 and 304/100
            // is 3, so every code outside 200-299 is reported as an error.
            if (code / 100 != 2) {
                broadcastError(intent, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }

            String contentType = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (contentType != null && unacceptable != null) {
                // Parameters are cut off and the type is lower-cased. For example, "Audio/MPEG;
                // charset=x" becomes "audio/mpeg", which is then compared with the list's entries
                // exactly as they are given.
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptable.contains(mimeType)) {
                    broadcastError(intent, "Unacceptable content type: " + mimeType);
                    return;
                }
            }

            // getContentLength gives -1 when the server sends no length, and TOTAL_BYTES then
            // carries -1.
            long total = connection.getContentLength();
            long done = 0;
            long lastProgressTime = 0;
            // mkdirs creates the target's folders, so TO_PATH may point into a directory that does
            // not exist yet.
            tempFile.getParentFile().mkdirs();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(tempFile);
            try {
                byte[] buffer = new byte[16384];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    // A cancel is noticed after at most one more read of up to 16 KB. The partial
                    // temp file is then deleted, and no DOWNLOADED follows.
                    if (isCancelled(url, timestamp)) {
                        out.close();
                        tempFile.delete();
                        broadcast(intent, "CANCELLED");
                        return;
                    }
                    out.write(buffer, 0, read);
                    done += read;

                    long now = SystemClock.elapsedRealtime();
                    // lastProgressTime starts at 0, so the first chunk reports at once. After
                    // that, reports come at most every 500 ms of elapsed real time, for example at
                    // 0, 500 and 1000 ms even if hundreds of reads fall in between.
                    if (now - lastProgressTime >= 500) {
                        lastProgressTime = now;
                        Intent progress = new Intent(BROADCAST + "PROGRESS");
                        progress.addCategory(Intent.CATEGORY_DEFAULT);
                        progress.putExtras(intent);
                        progress.putExtra(EXTRA + "PROGRESS_BYTES", done);
                        progress.putExtra(EXTRA + "TOTAL_BYTES", total);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
                    }
                }
            } finally {
                out.close();
                in.close();
            }

            // The old target is removed first, so an OVERWRITE download replaces it. If the rename
            // still fails, the temp file is dropped and ERROR is sent.
            file.delete();
            if (!tempFile.renameTo(file)) {
                tempFile.delete();
                broadcastError(intent, "Unable to write " + toPath);
                return;
            }
            broadcast(intent, "DOWNLOADED");
        } catch (IOException e) {
            // Any IOException, including connect and read timeouts (15 s and 30 s), deletes the
            // temp file. The ERROR_MESSAGE may then be null.
            tempFile.delete();
            broadcastError(intent, e.getMessage());
        } finally {
            if (connection != null) {
                // disconnect sits in finally, so it also runs on each early return after the
                // connection is opened.
                connection.disconnect();
            }
        }
    }

    private void broadcast(Intent request, String name) {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * ERROR carries the request's extras plus ERROR_MESSAGE, so a receiver can tell which download
     * failed and why.
     */
    private void broadcastError(Intent request, String message) {
        Intent intent = new Intent(BROADCAST + "ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
