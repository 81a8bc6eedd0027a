/*
 * Saves the cache map registered under FILENAME to the app's private file of that name. Every
 * start command first puts the service in the foreground and then queues the intent. The worker
 * thread then looks up the map, writes it, and reports the outcome. The file is the same one that
 * AudioCacheLoader reads through getFileStreamPath.
 */
package com.mivorio.dev540689.app529331;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the AudioCacheMap registered with AudioCacheService under FILENAME to that file in app
 * storage and broadcasts SAVED, CANCELLED (no such map) or ERROR with the FILENAME.
 * Started with startForegroundService, so it goes to the foreground while it works.
 */
public class AudioCacheSaver extends IntentService {
    private static final String BROADCAST = "com.mivorio.dev540689.app529331.AudioCacheSaver.broadcast.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on each start and before super queues the intent, so the service is in the
        // foreground as soon as possible after startForegroundService. The notification uses the
        // "audio_cache" channel id.
        startForeground(R.id.audio_cache_saver_notification,
                new NotificationCompat.Builder(this, "audio_cache")
                        .setContentTitle(getString(R.string.audio_manager_notification_channel))
                        .setSmallIcon(android.R.drawable.stat_sys_download_done)
                        .build());
        // super hands the intent to the worker queue for onHandleIntent and returns the
        // IntentService start mode.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.mivorio.dev540689.app529331.extra.FILENAME");

        // When no map is registered under this name, nothing is written and the request ends as
        // CANCELLED.
        AudioCacheMap map = AudioCacheService.findCacheMap(filename);
        if (map == null) {
            broadcast(filename, "CANCELLED");
            return;
        }

        try {
            // MODE_PRIVATE replaces any existing file of that name, so the saved map fully
            // overwrites the earlier contents.
            OutputStream out = openFileOutput(filename, MODE_PRIVATE);
            try {
                map.save(out);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            broadcast(filename, "ERROR");
            return;
        }
        broadcast(filename, "SAVED");
    }

    /**
     * Unlike the loader and updater, this broadcast carries only FILENAME and none of the
     * request's other extras.
     */
    private void broadcast(String filename, String name) {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev540689.app529331.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
