/*
 * Keeps a map of audio files cached by URL key, starts downloads of missing ones through
 * FileDownloader, and stays in the foreground with a progress notification while downloads run.
 * Work arrives as start commands or as direct calls on the bound service. The outcomes of the
 * downloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater services come back as local
 * broadcasts, handled by four inner receivers that onCreate registers. Each outcome updates the
 * current map's item status, the pending URL set and the activeDownloads counter; when that
 * counter reaches zero, the map is saved if it changed and the notification is removed. Maps for
 * several cache files sit in a static registry keyed by filename, so selecting, loading or merging
 * a cache can reuse or replace the current map.
 */
package com.mivorio.dev540689.app529331;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Receiver callbacks, onCreate, onStartCommand and onDestroy all run on the main thread, so they
 * never interleave with each other. Public methods reached through the binder run on whatever
 * thread the caller uses.
 */
public class AudioCacheService extends Service implements AudioCallbacks {
    /**
     * Assigned in onCreate. Every broadcast helper and every receiver registration goes through
     * it, so none of them may run before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Name of the cache file the current map belongs to, empty until a cache is selected.
     * Downloads are tagged with it, and FileDownloaderReceiver compares incoming tags against it
     * to decide whether an event belongs to this map or must be handed to AudioCacheUpdater.
     */
    private String currentFileName = "";
    /**
     * When this is non-empty at the end of a save, the saver receiver loads the file and then
     * clears the field. loadFile and a matching LOADED event also clear it.
     */
    private String pendingLoadFileName = "";

    /**
     * hasUnsavedChanges is true while lastModifiedTime > lastSavedTime. This field takes the
     * save's start time, not its end. Example: a save starts at 1000 ms, a status change comes at
     * 1500 ms and SAVED arrives at 2000 ms; 1500 > 1000, so the change still counts as unsaved.
     */
    private long lastSavedTime;
    /**
     * Stamped by startSaving just before the saver service starts. It is copied into lastSavedTime
     * only when SAVED arrives for the same file.
     */
    private long savingStartTime;
    /**
     * Updated by every map status change and by each successful load or merge.
     */
    private long lastModifiedTime;
    /**
     * File whose save is in flight. startSaving drops a second request for the same name, and the
     * saver receiver ignores events for any other name. It is reset to empty however the save
     * ends.
     */
    private String savingFileName;
    /**
     * File whose load is in flight. loadFile skips a repeat request for it, and the loader
     * receiver reports cancel and error events only for this name.
     */
    private String loadingFileName;
    /**
     * URLs this service is waiting on. The set is created lazily and set back to null whenever it
     * empties, so every read goes through isPending or a null check.
     */
    private Set<String> pendingUrls;
    /**
     * Number of foreground holds. Each startDownload call that gets past the pending check adds
     * one. Early exits, and each finished, cancelled or failed download whose key was pending,
     * remove one. The count is clamped at zero, and reaching zero drops the foreground
     * notification.
     */
    private int activeDownloads;

    /**
     * Given to every map this service creates or adopts. Deletions done inside a map become
     * DELETED broadcasts, or ERROR broadcasts carrying the unable_to_delete_file message with the
     * path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onFileDeleted(String key, String path, boolean deleted) {
            if (deleted) {
                broadcastDeleted(key, path);
            } else {
                broadcastError(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Field initializers run in textual order, so deleteListener is already set here.
     * mapStatusListener is declared later and would still be null at this point, which is why
     * onCreate attaches it. The map stays unnamed until selectCache or a load picks a file.
     */
    private AudioCacheMap currentMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);

    /**
     * Static, so maps registered by one instance stay visible to findCacheMap callers anywhere in
     * the process. registerCacheMap creates it as a ConcurrentHashMap on first use.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * When non-null, receives each status change after the STATUS_CHANGE broadcast has been sent.
     */
    private AudioCallbacks.StatusListener listener;

    /**
     * Built once and reused, so text and progress set for one notification stay on the builder
     * until they are overwritten.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    /**
     * Attached as statusListener to the current map. Each change stamps lastModifiedTime, which
     * makes hasUnsavedChanges true and lets the next counter-zero save or the onDestroy save write
     * the map. The STATUS_CHANGE broadcast carries the enum name and the key.
     */
    private AudioCallbacks.StatusListener mapStatusListener = new AudioCallbacks.StatusListener() {
        @Override
        public void onStatusChanged(final String key, CacheItem.CacheState status) {
            lastModifiedTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev540689.app529331.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev540689.app529331.extra.STATUS", status.name());
            intent.putExtra("com.mivorio.dev540689.app529331.extra.FILE", key);
            localBroadcastManager.sendBroadcast(intent);

            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    };

    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Handles results from AudioCacheUpdater, which records downloads into cache files other than
     * the current one. SAVED always rebroadcasts DOWNLOADED and can fire autoplay. All three
     * actions release the pending entry and one foreground hold, but only for keys that are
     * pending here.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev540689.app529331.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev540689.app529331.extra.KEY");

                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.mivorio.dev540689.app529331.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.mivorio.dev540689.app529331.extra.AUTOPLAY", false);
                    PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev540689.app529331.extra.AUTOPLAY_INTENT");

                    // Autoplay runs only when both the flag and the PendingIntent are present. A
                    // PendingIntent that has been cancelled is ignored.
                    if (autoplay && autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                            // Ignore errors
                        }
                    }

                    // A key that is not in the pending set still gets its DOWNLOADED broadcast,
                    // but it leaves activeDownloads untouched.
                    if (isPending(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        broadcastDownloaded(key, path);

                        // When the last hold goes, the map is saved if it changed, and
                        // stopForeground(true) removes the notification. Clamping to zero keeps
                        // extra completions from driving the count negative.
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.mivorio.dev540689.app529331.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev540689.app529331.extra.KEY");

                // Cancellations and errors from the updater send no broadcast of their own. They
                // only clear the pending entry and release the hold.
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(key);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.mivorio.dev540689.app529331.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev540689.app529331.extra.KEY");

                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(key);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Handles FileDownloader progress and results. An event is taken when it is tagged with
     * currentFileName or when the current map already tracks its URL; otherwise it is ignored. The
     * exception is a DOWNLOADED event tagged for another cache, which is forwarded to
     * AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String eventFileName = intent.getStringExtra("com.mivorio.dev540689.app529331.extra.AUDIO_CACHE_FILENAME");
            // False when the tag is missing. An empty tag matches while currentFileName is still
            // empty.
            boolean forCurrentCache = (eventFileName != null && eventFileName.equals(currentFileName));

            if ("com.mivorio.dev540689.app529331.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev540689.app529331.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (forCurrentCache || currentMap.contains(url)) {
                        String path = intent.getStringExtra("com.mivorio.dev540689.app529331.extra.TO_PATH");
                        // Adds the URL to the pending set without raising activeDownloads, since
                        // the hold was taken in startDownload. The set collapses the duplicate
                        // add.
                        currentMap.setStatus(url, CacheItem.CacheState.DOWNLOADING);

                        // Mark this url as pending
                        addPendingUrl(url);

                        // Notify listeners
                        broadcastDownloading(url, path);
                    }
                }
            }

            if ("com.mivorio.dev540689.app529331.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev540689.app529331.extra.FROM_URI");

                if (url != null && url.length() > 0) {
                    if (forCurrentCache || currentMap.contains(url)) {
                        String path = intent.getStringExtra("com.mivorio.dev540689.app529331.extra.TO_PATH");
                        // The downloaded flag is set before the status, so it is already true when
                        // the status change is reported.
                        currentMap.setDownloaded(url, true);
                        currentMap.setStatus(url, CacheItem.CacheState.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.mivorio.dev540689.app529331.extra.AUTOPLAY", false);
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev540689.app529331.extra.AUTOPLAY_INTENT");

                        if (autoplay && autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Ignore errors
                            }
                        }

                        // Computed before the URL is removed below, because isPending would be
                        // false afterwards. A download tagged for the current cache releases a
                        // hold even when its URL was not pending.
                        boolean broadcast = (forCurrentCache || isPending(url));

                        if (pendingUrls != null) {
                            pendingUrls.remove(url);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        // Sent for every handled URL, pending or not, and before the counter
                        // check, so listeners hear about the file before a possible save starts.
                        broadcastDownloaded(url, path);

                        if (broadcast) {
                            // Notify the service
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // Runs whenever the tag differs from currentFileName, even if the current map
                    // also tracked the URL above. Example: a download starts under cache "a", then
                    // the user selects "b". The DOWNLOADED event still carries "a", so
                    // AudioCacheUpdater starts with AUDIO_CACHE_FILENAME "a", KEY set to the URL
                    // and PATH set to the saved file. Its SAVED result later arrives at
                    // AudioCacheUpdaterReceiver.
                    if (!forCurrentCache) {
                        String path = intent.getStringExtra("com.mivorio.dev540689.app529331.extra.TO_PATH");
                        if (eventFileName != null && !eventFileName.isEmpty()) {
                            if (url != null && !url.isEmpty()) {
                                if (path != null && !path.isEmpty()) {
                                    // On Android O and later, a service started from the
                                    // background must be started through startForegroundService,
                                    // which ContextCompat uses below. On older versions it falls
                                    // back to plain startService.
                                    Intent updater = new Intent(
                                            "com.mivorio.dev540689.app529331.AudioCacheUpdater.action.SET_DOWNLOADED",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheUpdater.class);

                                    // Pass through all the extras from FileDownloader
                                    if (intent != null) {
                                        // All downloader extras, including AUTOPLAY and
                                        // AUTOPLAY_INTENT, are copied first. The explicit puts
                                        // below then add or overwrite the keys the updater reads.
                                        updater.putExtras(intent.getExtras());
                                    }

                                    // Tell the updater what needs to be updated and to where
                                    updater.putExtra("com.mivorio.dev540689.app529331.extra.AUDIO_CACHE_FILENAME", eventFileName);
                                    updater.putExtra("com.mivorio.dev540689.app529331.extra.KEY", url);
                                    updater.putExtra("com.mivorio.dev540689.app529331.extra.PATH", path);

                                    // Start the updater to update the relevant cache
                                    ContextCompat.startForegroundService(AudioCacheService.this, updater);
                                }
                            }
                        }
                    }
                }
            }

            // Updates the notification in place. It uses the same id as startForeground, so the
            // foreground notification shows the current file name and a determinate progress bar.
            if ("com.mivorio.dev540689.app529331.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev540689.app529331.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (forCurrentCache || currentMap.contains(url)) {
                        long bytesDownloaded = intent.getLongExtra("com.mivorio.dev540689.app529331.extra.PROGRESS_BYTES", 0);
                        // Both byte counts default to 0 when the extra is missing.
                        long bytesTotal = intent.getLongExtra("com.mivorio.dev540689.app529331.extra.TOTAL_BYTES", 0);

                        String path = intent.getStringExtra("com.mivorio.dev540689.app529331.extra.TO_PATH");
                        String filename = "";
                        if (path != null) {
                            // Takes the name after the last '/', or after the last backslash when
                            // there is no '/'. Example: "/sdcard/audio/a1.mp3" gives "a1.mp3". A
                            // path with neither separator is used whole, and a null path gives
                            // empty text.
                            int i = path.lastIndexOf('/');
                            if (i < 0) {
                                i = path.lastIndexOf('\\');
                            }

                            filename = (i >= 0) ? path.substring(i + 1) : path;
                        }

                        Notification notification = getNotificationBuilder()
                                .setContentText(filename)
                                .setProgress((int)bytesTotal, (int)bytesDownloaded, false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.mivorio.dev540689.app529331.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // Cancellation sets the status, which the status listener broadcasts. It then
                // releases the pending entry and the hold exactly as DOWNLOADED does, without a
                // broadcast of its own.
                String url = intent.getStringExtra("com.mivorio.dev540689.app529331.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (forCurrentCache || currentMap.contains(url)) {
                        currentMap.setStatus(url, CacheItem.CacheState.CANCELLED);

                        boolean broadcast = (forCurrentCache || isPending(url));

                        if (pendingUrls != null) {
                            pendingUrls.remove(url);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        if (broadcast) {
                            // Notify the service
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev540689.app529331.FileDownloader.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev540689.app529331.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (forCurrentCache || currentMap.contains(url)) {
                        currentMap.setStatus(url, CacheItem.CacheState.ERROR);
                        // The downloader's message goes in the FILE extra of an ERROR broadcast.
                        // Without a message, broadcastGenericError sends ERROR with an empty FILE.
                        String errormsg = intent.getStringExtra("com.mivorio.dev540689.app529331.extra.ERROR_MESSAGE");
                        if (errormsg != null && errormsg.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.mivorio.dev540689.app529331.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.mivorio.dev540689.app529331.extra.FILE", errormsg);
                            localBroadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastGenericError();
                        }

                        boolean broadcast = (forCurrentCache || isPending(url));

                        if (pendingUrls != null) {
                            pendingUrls.remove(url);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        if (broadcast) {
                            // Notify the service
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    private AudioCacheSaverReceiver saverReceiver;

    /**
     * Reacts only to events for savingFileName and ignores results for any other file. Every
     * outcome clears savingFileName, so the next save of that file can start. It then starts any
     * load that was waiting for the save to finish.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev540689.app529331.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev540689.app529331.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    // Uses the start time, so changes made while the saver was writing stay marked
                    // as unsaved.
                    lastSavedTime = savingStartTime;
                    broadcastSaved(filename);
                    savingFileName = "";

                    // Start pending load if there is one
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadFile(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            } else if ("com.mivorio.dev540689.app529331.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev540689.app529331.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastCancelled(filename);
                    savingFileName = "";

                    // Start pending load if there is one
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadFile(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            } else if ("com.mivorio.dev540689.app529331.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev540689.app529331.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastGenericError();
                    savingFileName = "";

                    // Start pending load if there is one
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadFile(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
        }
    }

    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Handles AudioCacheLoader results. A LOADED event with MERGE_AND_DELETE folds another cache
     * into the current one. A plain LOADED event matters only for currentFileName; loads of any
     * other file are ignored. Failed merge loads are either recorded as not found or dropped
     * silently, while failures of the tracked load send a generic error.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev540689.app529331.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev540689.app529331.extra.FILENAME");

                if (filename != null && filename.length() > 0) {
                    // merge returns false when no map is registered under the name, and then no
                    // LOADED broadcast is sent.
                    if (intent.getBooleanExtra("com.mivorio.dev540689.app529331.extra.MERGE_AND_DELETE", false)) {
                        // Load from another cache into the current map and then delete the file
                        if (merge(filename)) {
                            lastModifiedTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFileName)) {
                        // Loaded the active cache.

                        switchCache(filename, true);

                        // When a map is registered under filename, switchCache (called just above)
                        // adopts it and merges the previous map's items into it. When none is
                        // registered, switchCache creates an empty map and calls loadFile. That
                        // call does nothing while loadingFileName still equals filename, because
                        // the field is only cleared below.
                        if (filename.equals(pendingLoadFileName)) {
                            pendingLoadFileName = "";
                        }

                        lastModifiedTime = System.currentTimeMillis();
                        broadcastLoaded(filename);

                        loadingFileName = "";
                    }
                }
            } else if ("com.mivorio.dev540689.app529331.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev540689.app529331.extra.FILENAME");
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            } else if ("com.mivorio.dev540689.app529331.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                boolean mergingCache = intent.getBooleanExtra("com.mivorio.dev540689.app529331.extra.MERGE_AND_DELETE", false);
                String filename = intent.getStringExtra("com.mivorio.dev540689.app529331.extra.FILENAME");

                // Persisting the flag makes later loadAndMerge calls for this file return at once,
                // even after a restart.
                if (mergingCache) {
                    // Trying to merge a missing cache. Mark it as known not to be there
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFileName)) {
                    broadcastGenericError();
                    loadingFileName = "";
                }
            } else if ("com.mivorio.dev540689.app529331.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev540689.app529331.extra.FILENAME");
                boolean mergingCache = intent.getBooleanExtra("com.mivorio.dev540689.app529331.extra.MERGE_AND_DELETE", false);

                // Errors during a merge load are dropped without any broadcast.
                if (!mergingCache && filename != null && filename.equals(loadingFileName)) {
                    broadcastGenericError();
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Folds the cache loaded as filename into the current cache, then deletes that file. The map
     * registered under filename gets this service's listeners, absorbs the current map's items,
     * becomes currentMap and is registered under currentFileName. The file is then deleted,
     * flagged as not found and dropped from the registry. Returns false, changing nothing, when
     * the name is empty, names the current file, or has no registered map.
     */
    private boolean merge(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(currentFileName)) {
            AudioCacheMap loadedMap = findCacheMap(filename);
            if (loadedMap != null) {
                loadedMap.deleteListener = deleteListener;
                loadedMap.statusListener = mapStatusListener;

                // Merge the current contents into the loaded map and use it as the current cache
                if (loadedMap != currentMap && currentMap != null) {
                    loadedMap.mergeFrom(currentMap);
                }
                currentMap = loadedMap;
                // Replaces the old current map in the registry, so the saver writes the merged
                // contents under the current name. If currentFileName is empty, registerCacheMap
                // ignores the call.
                registerCacheMap(currentFileName, currentMap);

                // Delete the merged cache file
                File cacheFile = getFileStreamPath(filename);
                // getFileStreamPath resolves the name inside the app's private files directory.
                final String cachePath = cacheFile.getAbsolutePath();
                if (cacheFile.exists()) {
                    // FileDeleteTask reports back through the callback. Only a failure is
                    // reported, as an ERROR broadcast keyed by the full path.
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onDeleteFinished(boolean deleted) {
                            if (!deleted) {
                                broadcastError(cachePath, getString(R.string.unable_to_delete_file, cachePath));
                            }
                        }
                    }).execute(new String[]{cachePath});
                }

                // The merged file is gone, so don't try to load it again
                markNotFound(this, filename);
                // The file is flagged as not found whether or not the delete succeeds, so
                // loadAndMerge will not ask for it again. Its registry entry is then removed.
                if (cacheMaps != null) {
                    cacheMaps.remove(filename);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Each call takes one hold. Repeated startForeground calls with the same id replace the single
     * notification rather than adding more.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Releases a hold that startDownload took on a path that queued nothing. Unlike the receivers,
     * it does not save the map.
     */
    private void endForegroundNotification() {
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            stopForeground(true);
        }
    }

    /**
     * Saves the current map under currentFileName only if something changed since the last
     * completed save. startSaving ignores an empty name.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            long modTime = System.currentTimeMillis();
            startSaving(currentFileName, currentMap);
        }
    }

    /**
     * Always writes the current map, even when filename names a different cache, as a SAVE_CACHE
     * request can ask for.
     */
    private void saveCacheFile(String filename) {
        startSaving(filename, currentMap);
    }

    /**
     * Starts AudioCacheSaver for map under filename. A request for a file that is already being
     * saved is dropped, not queued. An empty name or a null map does nothing. The map is
     * registered before the saver starts, and savingFileName and savingStartTime are set so the
     * saver receiver can match the result.
     */
    private void startSaving(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (map != null) {
                if (!filename.equals(savingFileName)) {
                    Intent intent = new Intent(this, AudioCacheSaver.class);

                    // Register the map so that AudioCacheSaver can find it
                    registerCacheMap(filename, map);

                    // Pass in the filename
                    intent.putExtra("com.mivorio.dev540689.app529331.extra.FILENAME", filename);

                    savingFileName = filename;
                    savingStartTime = System.currentTimeMillis();

                    ContextCompat.startForegroundService(this, intent);
                }
            }
        }
    }

    /**
     * Starts AudioCacheLoader for filename unless that file is already loading; the result comes
     * back to AudioCacheLoaderReceiver. A pending load for the same name is cleared, because this
     * request replaces it.
     */
    final void loadFile(String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.mivorio.dev540689.app529331.extra.FILENAME", filename);
                loadingFileName = filename;
                startService(intent);

                if (filename.equals(pendingLoadFileName)) {
                    pendingLoadFileName = "";
                }
            }
        }
    }

    /**
     * Capacity argument given to every AudioCacheMap this service creates.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Adds or replaces the entry for filename, or removes it when map is null. A null or empty
     * filename is ignored.
     */
    public static void registerCacheMap(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }

            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(filename, map);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for an empty name, before anything has been registered, or when the name is not
     * registered.
     */
    public static AudioCacheMap findCacheMap(String filename) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps != null) {
                return cacheMaps.get(filename);
            }
        }

        return null;
    }

    /**
     * Asks AudioCacheLoader to load filename with MERGE_AND_DELETE; its LOADED result makes the
     * loader receiver call merge. filename must not be null. Files flagged as not found, and the
     * current file, are skipped.
     */
    public final void loadAndMerge(String filename) {
        if (filename.length() > 0) {

            // If cache file has already been marked as not found, just ignore
            if (isMarkedNotFound(this, filename)) {
                return;
            }

            if (!filename.equals(currentFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.mivorio.dev540689.app529331.extra.FILENAME", filename);
                intent.putExtra("com.mivorio.dev540689.app529331.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Writes the current map under its own name whether or not it changed, unless a save of that
     * name is already running.
     */
    private void flushCurrentCache() {
        // Ensure the map is registered, so that AudioCacheSaver can find it
        registerCacheMap(currentFileName, currentMap);

        // Flush the cache to disk
        saveCacheFile(currentFileName);
    }

    /**
     * Makes the map for filename current. If none is registered, a new empty map is created,
     * registered and loaded from disk, and the previous map's items are not carried over, whatever
     * merge says. If one exists, it gets this service's listeners and, when merge is true, absorbs
     * the previous map's items. The previous map is not saved here; selectCache flushes it first
     * when needed.
     */
    private void switchCache(String filename, boolean merge) {
        AudioCacheMap matchingMap = findCacheMap(filename);
        if (matchingMap == null) {
            // No matching map was found. Create a new one
            currentMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            currentMap.statusListener = mapStatusListener;

            // Add to the list
            registerCacheMap(filename, currentMap);

            // Load the latest file
            loadFile(filename);
        } else {
            matchingMap.deleteListener = deleteListener;
            matchingMap.statusListener = mapStatusListener;

            // Merge the current contents into the matched map
            if (merge) {
                if (currentMap != null && matchingMap != currentMap) {
                    matchingMap.mergeFrom(currentMap);
                }
            }

            currentMap = matchingMap;
        }
        this.currentFileName = filename;
    }

    /**
     * filename must not be null, and an empty name does nothing. When a current name exists, the
     * current map is saved before switching and is not merged into the new one. With no current
     * name yet, items tracked so far are merged into the selected cache's map, but only if that
     * map is already registered. Otherwise switchCache starts from an empty map and loads the
     * file.
     */
    public final void selectCache(String filename) {
        if (filename.length() > 0) {
            if (currentMap == null) {
                switchCache(filename, false);
            } else {
                // If this is already the current file, nothing need be done
                if (filename.equals(currentFileName)) {
                    return;
                }

                // If there is a current filename, then flush the cache and switch to the new one.
                if (currentFileName == null || currentFileName.length() <= 0) {
                    switchCache(filename, true);
                } else {
                    flushCurrentCache();

                    // Now switch to using this cache.
                    switchCache(filename, false);
                }
            }
        }
    }

    /**
     * Compares millisecond timestamps, so a change stamped in the same millisecond the last save
     * started counts as saved.
     */
    private boolean hasUnsavedChanges() {
        return (lastModifiedTime > lastSavedTime);
    }

    /**
     * ArraySet ignores duplicates, so a URL added both by startDownload and by the DOWNLOADING
     * event is stored once.
     */
    private void addPendingUrl(String url) {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<String>();
        }

        pendingUrls.add(url);
    }

    /**
     * False for a null URL or when nothing is pending.
     */
    final boolean isPending(final String url) {
        return (pendingUrls != null && url != null && pendingUrls.contains(url));
    }

    /**
     * Same as startDownload without overwrite or autoplay. Returns true when the file is cached,
     * queued or already pending.
     */
    public final boolean downloadFile(String key) {
        return this.startDownload(key, false, false, null);
    }

    /**
     * The "audio_cache" channel is created in onCreate on Android O and later. Ongoing keeps the
     * notification from being swiped away, and alert-once keeps progress updates from alerting
     * again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Returns true when the key is already pending, when the file is cached and present, or when a
     * download was queued. Returns false when there is no map, the key is null or empty, or
     * external storage is not mounted. A hold is taken before any check. Every path that queues
     * nothing releases it; a queued download's hold is released by a receiver when its result
     * arrives.
     */
    public final boolean startDownload(final String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A pending key returns before taking a hold, so a repeated request never adds a second
        // count for the same download.
        if (isPending(key)) {
            return true;
        }

        // Keep the service in the foreground while downloading.
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        startForegroundNotification(notification);

        if (currentMap != null) {
            if (key != null && key.length() > 0) {
                // A cached entry whose file has vanished falls through and is downloaded again.
                // With overwrite set, the file is always downloaded.
                if (!overwrite && currentMap.isCached(key)) {
                    // The cached file already exists. Return it.
                    String path = currentMap.getPath(key);
                    if (new File(path).exists()) {
                        currentMap.setStatus(key, CacheItem.CacheState.READY);

                        // Notify listeners
                        broadcastAlreadyInCache(key, path);
                        endForegroundNotification();
                        return true;
                    }
                }

                if (FileUtils.isExternalStorageMounted()) {
                    // Mark the URL as queued
                    currentMap.setStatus(key, CacheItem.CacheState.QUEUED);

                    // Make sure the cache directory exists
                    File cacheDir = new File(currentMap.getCacheDirectory());
                    // Creates any missing parent directories and leaves an existing directory as
                    // it is.
                    cacheDir.mkdirs();

                    // Generate the filename for this item
                    String filename = currentMap.generateFileName(key);

                    // Add the filename to the cache map
                    currentMap.setFileName(key, filename);

                    // Queue the download
                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("com.mivorio.dev540689.app529331.extra.FROM_URI", key);
                    // getPath reads the file name stored in the map just above, so TO_PATH points
                    // at the newly generated file.
                    intent.putExtra("com.mivorio.dev540689.app529331.extra.TO_PATH", currentMap.getPath(key));
                    intent.putExtra("com.mivorio.dev540689.app529331.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.mivorio.dev540689.app529331.extra.AUTOPLAY", autoplay);
                    // Tags the request with the cache it belongs to. The receiver routes results
                    // tagged for another cache to AudioCacheUpdater.
                    intent.putExtra("com.mivorio.dev540689.app529331.extra.AUDIO_CACHE_FILENAME", currentFileName);
                    intent.putExtra("com.mivorio.dev540689.app529331.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null) {
                        intent.putExtra("com.mivorio.dev540689.app529331.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }
                    intent.putExtra("com.mivorio.dev540689.app529331.extra.OVERWRITE", overwrite);

                    ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                    unacceptableMimeTypes.add("text/html");
                    intent.putStringArrayListExtra("com.mivorio.dev540689.app529331.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                    // After the downloader is started, the key is marked pending. This lets its
                    // CANCELLED, ERROR or DOWNLOADED result release the hold taken above.
                    startService(intent);

                    // Mark this url as being pending
                    addPendingUrl(key);

                    return true;
                }
            }
        }

        endForegroundNotification();
        return false;
    }

    /**
     * Sends CANCEL only for items that are QUEUED or DOWNLOADING. The hold and the pending entry
     * are released when the CANCELLED broadcast comes back, not here.
     */
    public final void cancelDownload(String key) {
        if (currentMap != null) {
            if (key != null && key.length() > 0) {
                CacheItem.CacheState status = currentMap.getStatus(key);
                if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
                    Intent intent = new Intent("com.mivorio.dev540689.app529331.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                    intent.putExtra("com.mivorio.dev540689.app529331.extra.FROM_URI", key);
                    intent.putExtra("com.mivorio.dev540689.app529331.extra.TIMESTAMP", System.currentTimeMillis());
                    intent.putExtra("com.mivorio.dev540689.app529331.extra.AUDIO_CACHE_FILENAME", currentFileName);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Returns true as soon as the key is cached in the current map, before the delete has
     * finished; the outcome arrives as a DELETED or ERROR broadcast. When the file is already
     * gone, the item is reset to not downloaded and READY without a broadcast. Returns false when
     * there is no map, the key is empty, external storage is unmounted or the key is not cached.
     */
    public final boolean deleteCachedFile(final String key) {
        if (currentMap != null) {
            if (key != null && key.length() > 0) {
                if (FileUtils.isExternalStorageMounted()) {
                    if (currentMap.isCached(key)) {
                        final String path = currentMap.getPath(key);
                        if (path != null && path.length() > 0) {
                            File file = new File(path);
                            if (file.exists()) {
                                FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                    @Override
                                    public void onDeleteFinished(boolean status) {
                                        // On success the item stays tracked but is marked not
                                        // downloaded and READY, so a later startDownload fetches
                                        // it again.
                                        if (status) {
                                            currentMap.setDownloaded(key, false);
                                            currentMap.setStatus(key, CacheItem.CacheState.READY);
                                            broadcastDeleted(key, path);
                                        } else {
                                            broadcastError(key, getString(R.string.unable_to_delete_file, path));
                                        }
                                    }
                                });

                                task.execute(new String[]{path});
                            } else {
                                // Make sure the state is reset
                                currentMap.setDownloaded(key, false);
                                currentMap.setStatus(key, CacheItem.CacheState.READY);
                            }
                        }

                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Returns an empty string when there is no map. currentMap becomes null only in onDestroy, so
     * this accessor and the others below return defaults after the service is destroyed.
     */
    public final String getCacheDirectory() {
        String path = "";
        if (currentMap != null) {
            path = currentMap.getCacheDirectory();
        }
        return path;
    }

    /**
     * Returns CacheItem.emptyItem() when there is no map.
     */
    public final CacheItem getCacheItem(String key) {
        if (currentMap != null) {
            return currentMap.getItem(key);
        }
        return CacheItem.emptyItem();
    }

    public final boolean isTracked(String key) {
        if (currentMap != null) {
            return currentMap.contains(key);
        }
        return false;
    }

    public final boolean isCached(String key) {
        if (currentMap != null) {
            return currentMap.isCached(key);
        }
        return false;
    }

    /**
     * This setter and the ones below write to the current map and do nothing when there is no map.
     */
    public final void setItemFlag(String key, boolean state) {
        if (currentMap != null) {
            currentMap.setDownloaded(key, state);
        }
    }

    public final void setItemProgress(String key, int progress) {
        if (currentMap != null) {
            currentMap.setProgress(key, progress);
        }
    }

    public final void setItemStatus(String key, CacheItem.CacheState status) {
        if (currentMap != null) {
            currentMap.setStatus(key, status);
        }
    }

    public final void setItemProgressStatus(String key, int progressPercent, CacheItem.CacheState status) {
        if (currentMap != null) {
            currentMap.setProgressAndStatus(key, progressPercent, status);
        }
    }

    public final String getItemPath(String key) {
        if (currentMap != null) {
            return currentMap.getPath(key);
        }
        return "";
    }

    public final String getItemTempPath(String key) {
        if (currentMap != null) {
            return currentMap.getTempPath(key);
        }
        return "";
    }

    /**
     * Creates the low-importance "audio_cache" channel on Android O and later, hidden on the lock
     * screen and with no badge, lights or vibration. It then attaches the status listener and
     * registers the four receivers. Each receiver is registered only while its field is null, so a
     * second call does not register it twice.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Ensure cache is set up
        if (currentMap == null || currentMap == AudioCacheMap.EMPTY) {
            // A map equal to AudioCacheMap.EMPTY is replaced with a real map before the status
            // listener is attached.
            currentMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
        }
        currentMap.statusListener = mapStatusListener;

        if (downloaderReceiver == null) {
            final IntentFilter fileDownloaderFilter = new IntentFilter("com.mivorio.dev540689.app529331.FileDownloader.broadcast.DOWNLOADED");
            fileDownloaderFilter.addAction("com.mivorio.dev540689.app529331.FileDownloader.broadcast.DOWNLOADING");
            fileDownloaderFilter.addAction("com.mivorio.dev540689.app529331.FileDownloader.broadcast.PROGRESS");
            fileDownloaderFilter.addAction("com.mivorio.dev540689.app529331.FileDownloader.broadcast.CANCELLED");
            fileDownloaderFilter.addAction("com.mivorio.dev540689.app529331.FileDownloader.broadcast.ERROR");
            fileDownloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, fileDownloaderFilter);
            }
        }

        if (saverReceiver == null) {
            final IntentFilter cacheSaverFilter = new IntentFilter("com.mivorio.dev540689.app529331.AudioCacheSaver.broadcast.SAVED");
            cacheSaverFilter.addAction("com.mivorio.dev540689.app529331.AudioCacheSaver.broadcast.CANCELLED");
            cacheSaverFilter.addAction("com.mivorio.dev540689.app529331.AudioCacheSaver.broadcast.ERROR");
            cacheSaverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, cacheSaverFilter);
                // Clears any save name left over, so the first save after registration is not
                // blocked.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            final IntentFilter cacheLoaderFilter = new IntentFilter("com.mivorio.dev540689.app529331.AudioCacheLoader.broadcast.LOADED");
            cacheLoaderFilter.addAction("com.mivorio.dev540689.app529331.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            cacheLoaderFilter.addAction("com.mivorio.dev540689.app529331.AudioCacheLoader.broadcast.CANCELLED");
            cacheLoaderFilter.addAction("com.mivorio.dev540689.app529331.AudioCacheLoader.broadcast.ERROR");
            cacheLoaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, cacheLoaderFilter);
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            final IntentFilter updaterFilter = new IntentFilter("com.mivorio.dev540689.app529331.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.mivorio.dev540689.app529331.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.mivorio.dev540689.app529331.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    /**
     * Each broadcast helper sends through the local broadcast manager, so only receivers inside
     * this app see it. The key-based helpers put the URL key in FROM_URI and the file path in
     * TO_PATH.
     */
    final void broadcastDownloading(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev540689.app529331.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev540689.app529331.extra.FROM_URI", key);
        intent.putExtra("com.mivorio.dev540689.app529331.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev540689.app529331.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev540689.app529331.extra.FROM_URI", key);
        intent.putExtra("com.mivorio.dev540689.app529331.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev540689.app529331.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev540689.app529331.extra.FROM_URI", key);
        intent.putExtra("com.mivorio.dev540689.app529331.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Results for the saver and loader carry only the FILENAME extra.
     */
    final void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev540689.app529331.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev540689.app529331.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev540689.app529331.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev540689.app529331.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev540689.app529331.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev540689.app529331.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev540689.app529331.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev540689.app529331.extra.FROM_URI", key);
        intent.putExtra("com.mivorio.dev540689.app529331.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries an empty FILE and no ERROR_MESSAGE, so it tells listeners only that something
     * failed.
     */
    final void broadcastGenericError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev540689.app529331.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev540689.app529331.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Same ERROR action as the generic error, but with the message and the key or path it
     * concerns.
     */
    final void broadcastError(String key, String errormsg) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev540689.app529331.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev540689.app529331.extra.ERROR_MESSAGE", errormsg);
        intent.putExtra("com.mivorio.dev540689.app529331.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Stores a "notfound_" + filename flag in the private "AudioCacheService" preferences; apply
     * writes it in the background. Null or empty names are ignored.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * False for null or empty names and for unset flags. loadAndMerge reads it before asking the
     * loader.
     */
    private static boolean isMarkedNotFound(Context context, String filename) {
        boolean ret = false;
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                ret = prefs.getBoolean("notfound_" + filename, false);
            }
        }
        return ret;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder holding this service, through which callers reach
        // the public methods directly.
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * Returning true from onUnbind makes the system call onRebind, not onBind, when clients bind
     * again after all have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // Allow this to rebind
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Receivers are removed first, so no late result can touch state being torn down. Any unsaved
     * changes are then handed to the saver, which finds the map through the static registry
     * because startSaving registers it. The listeners are detached because that map stays in the
     * registry, and currentMap is cleared so the public methods do nothing afterwards.
     */
    @Override
    public void onDestroy() {
        // Unregister the receivers
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Save the latest version of the cache
        saveIfChanged();

        // Disable the listeners
        if (currentMap != null) {
            currentMap.statusListener = null;
            currentMap.deleteListener = null;
        }
        currentMap = null;

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // intent and its action must be non-null; a null action throws here.
        String action = intent.getAction();

        // START only brings the service up, since onCreate has already done the setup.
        if (!action.equals("com.mivorio.dev540689.app529331.AudioCache.action.START")) {
            if (action.equals("com.mivorio.dev540689.app529331.AudioCache.action.SAVE_CACHE")) {
                String filename = intent.getStringExtra("com.mivorio.dev540689.app529331.extra.FILENAME");

                // If there is no filename, use the current one.
                if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                    // Reached only when FILENAME is empty and a current name exists. If both are
                    // empty, filename stays empty and startSaving ignores the request.
                    filename = currentFileName;
                }

                // With ONLY_IF_CHANGED, the save is skipped unless hasUnsavedChanges is true.
                // Either way, it is the current map that gets written.
                boolean onlyIfModified = intent.getBooleanExtra("com.mivorio.dev540689.app529331.extra.ONLY_IF_CHANGED", false);

                // Only save if it has been modified or if the save isn't conditional
                if (!onlyIfModified || hasUnsavedChanges()) {
                    saveCacheFile(filename);
                }
            } else if (action.equals("com.mivorio.dev540689.app529331.AudioCache.action.LOAD_CACHE")) {
                String filename = intent.getStringExtra("com.mivorio.dev540689.app529331.extra.FILENAME");

                if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                    filename = currentFileName;
                }

                // Uses the same fallback to the current name; an empty result makes loadFile do
                // nothing.
                loadFile(filename);
            } else if (action.equals("com.mivorio.dev540689.app529331.AudioCache.action.SET_ITEM")) {
            } else if (action.equals("com.mivorio.dev540689.app529331.AudioCache.action.DOWNLOAD")) {
                // SET_ITEM, handled just above, is accepted and does nothing.
                String key = intent.getStringExtra("com.mivorio.dev540689.app529331.extra.FROM_URI");

                boolean overwrite = intent.getBooleanExtra("com.mivorio.dev540689.app529331.extra.OVERWRITE", false);
                boolean autoplay = intent.getBooleanExtra("com.mivorio.dev540689.app529331.extra.AUTOPLAY", false);
                PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev540689.app529331.extra.AUTOPLAY_INTENT");

                // A missing FROM_URI makes startDownload take and release a hold and return false.
                startDownload(key, overwrite, autoplay, autoplayIntent);
            } else if (action.equals("com.mivorio.dev540689.app529331.AudioCache.action.DELETE")) {
                String key = intent.getStringExtra("com.mivorio.dev540689.app529331.extra.FROM_URI");
                // deleteCachedFile ignores a null or empty key and returns false.
                deleteCachedFile(key);
            }
        }

        // With START_NOT_STICKY, if the process is killed the system does not restart the service
        // with a null intent, which the getAction call above would not accept.
        return START_NOT_STICKY;
    }
}
