/*
 * Handles one load request at a time on the IntentService worker thread. A missing file answers
 * FILE_NOT_FOUND, and a read failure answers ERROR with nothing registered. Otherwise the filled
 * map is registered with AudioCacheService before LOADED goes out.
 */
package com.mivorio.dev540689.app529331;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache file FILENAME from app storage into a new AudioCacheMap, registers it with
 * AudioCacheService under that name and broadcasts LOADED, FILE_NOT_FOUND or ERROR, carrying
 * the request's FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    private static final String BROADCAST = "com.mivorio.dev540689.app529331.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.mivorio.dev540689.app529331.extra.FILENAME");

        File file = getFileStreamPath(filename);
        if (!file.exists()) {
            broadcast(intent, "FILE_NOT_FOUND");
            return;
        }

        // A fresh map is filled here and registered only after it has been read in full. A failed
        // load therefore leaves whatever AudioCacheService already holds untouched.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try {
            InputStream in = new FileInputStream(file);
            try {
                map.load(in);
            } finally {
                // The close runs in finally, so the stream is closed even when load throws. A
                // failing close is also reported as ERROR.
                in.close();
            }
        } catch (IOException e) {
            broadcast(intent, "ERROR");
            return;
        }

        // The map is registered before LOADED is broadcast, so a receiver can already find it
        // through AudioCacheService.findCacheMap.
        AudioCacheService.registerCacheMap(filename, map);
        broadcast(intent, "LOADED");
    }

    private void broadcast(Intent request, String name) {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // putExtras copies every extra of the request, so receivers get FILENAME and
        // MERGE_AND_DELETE back unchanged.
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
