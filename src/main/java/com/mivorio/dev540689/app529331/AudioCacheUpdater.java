package com.mivorio.dev540689.app529331;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * SET_DOWNLOADED: marks KEY as downloaded to PATH in another cache than the service's current
 * one (AUDIO_CACHE_FILENAME: its registered map, else its file) and saves that file; then
 * broadcasts SAVED or ERROR with the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT…).
 * Started with startForegroundService, so it goes to the foreground while it works.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String EXTRA = "com.mivorio.dev540689.app529331.extra.";
    private static final String BROADCAST = "com.mivorio.dev540689.app529331.AudioCacheUpdater.broadcast.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_updater_notification,
                new NotificationCompat.Builder(this, "audio_cache")
                        .setContentTitle(getString(R.string.audio_manager_notification_channel))
                        .setSmallIcon(android.R.drawable.stat_sys_download_done)
                        .build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !"com.mivorio.dev540689.app529331.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String path = intent.getStringExtra(EXTRA + "PATH");

        try {
            AudioCacheMap map = AudioCacheService.findCacheMap(filename);
            if (map == null) {
                map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                File file = getFileStreamPath(filename);
                if (file.exists()) {
                    InputStream in = new FileInputStream(file);
                    try {
                        map.load(in);
                    } finally {
                        in.close();
                    }
                }
            }

            // All caches share one directory, so the item's file is the path's name
            map.setFileName(key, new File(path).getName());
            map.setDownloaded(key, true);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);

            OutputStream out = openFileOutput(filename, MODE_PRIVATE);
            try {
                map.save(out);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            broadcast(intent, "ERROR");
            return;
        }
        broadcast(intent, "SAVED");
    }

    private void broadcast(Intent request, String name) {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
