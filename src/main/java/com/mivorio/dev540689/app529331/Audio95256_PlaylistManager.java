/*
 * Runs playlist work one request at a time on an IntentService worker thread. LOAD reads a
 * playlist file through Playlist.PlaylistLoader and rejects it when its timestamp is older than a
 * maximum age. EXPAND builds a full playlist from four string-array resources with
 * Playlist.PlaylistBuilder, and SAVE writes a playlist to a file. The static currentPlaylist is
 * shared by these requests, so EXPAND and SAVE act on whatever the last successful LOAD or EXPAND,
 * or setCurrentPlaylist, stored there. Every step records a PlaylistStatus in private shared
 * preferences, which the static helpers read back, and results go out as local broadcasts.
 */
package com.mivorio.dev540689.app529331;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio95256_PlaylistManager extends IntentService {

    /**
     * Replaced by each load and each save; onStartCommand and onDestroy touch it from the main
     * thread while the worker uses it, hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Holds the builder of the latest EXPAND and stays set afterwards, so a later LOAD also checks
     * whether that builder was cancelled.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Only ever set to true, so once a CANCEL arrives every later LOAD or EXPAND handled by this
     * service instance reports cancellation.
     */
    private volatile boolean cancelled;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Static, so it is shared by all instances of the service and outlives each one.
     */
    private static Playlist currentPlaylist;
    /**
     * Mirrored to shared preferences by setStatus; its name is sent in the error and not-loaded
     * broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio95256_PlaylistManager() {
        super("Audio95256_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist pl) {
        currentPlaylist = pl;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast in this class goes through this manager, so it must be set before any
        // request is handled.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // cancel a running load unless the playlist is being saved,
        // and cancel a running expansion
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isLoading() || loader.isSaving()) {
                    // Cancellation is requested by setting cacheAction on the loader instead of
                    // calling a method on it.
                    loader.cacheAction = Playlist.PlaylistLoader.CacheAction.CANCEL;
                }
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Action strings are this prefix plus "action.X" and broadcast actions this prefix plus
     * "broadcast.X"; senders and receivers must match them exactly.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev540689.app529331.Audio95256.PlaylistManager.";
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // a CANCEL request is handled right away, no matter what is running
        if (intent != null) {
            String action = intent.getAction();
            // CANCEL is caught here on the main thread because onHandleIntent takes queued
            // requests one by one, so a queued CANCEL would wait until the running request had
            // finished.
            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.cacheAction = Playlist.PlaylistLoader.CacheAction.CANCEL;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // Also runs for CANCEL, so that intent is still queued and later reaches the empty CANCEL
        // branch in onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.FILENAME");
                // The default age is 1000*60*60*24 = 86,400,000 ms, one day; createLoadIntent
                // sends 0, which turns the age check in loadPlaylist off.
                final long buildTimeThresholdMillis = intent.getLongExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        (1000*60*60*24));
                Playlist pl = null;
                if (filename != null && !"".equals(filename)) {
                    pl = loadPlaylist(filename, buildTimeThresholdMillis);
                    // Checked after the load, and it overrides a successfully loaded playlist: a
                    // CANCEL flag, a cancelled loader, or a builder cancelled during an earlier
                    // EXPAND discards the result.
                    if (cancelled ||
                        (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (pl != null) {
                        if (pl != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced before the broadcast is sent, so
                            // receivers can read it through getCurrentPlaylist.
                            currentPlaylist = pl;
                            broadcastIntent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.FILENAME", filename);
                            broadcastIntent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.PLAYLIST_ID", pl.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        return;
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, (String)null);
                    return;
                }

                // the playlist could not be loaded; report the status and the filename

                Intent broadcastIntent = new Intent();
                // Reached when loadPlaylist returned null without cancellation; the STATUS extra
                // carries the reason it recorded, such as STALE, NOT_FOUND or ERROR_LOADING.
                broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.STATUS", status.name());
                broadcastIntent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(broadcastIntent);

            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist pl = null;
                // Copied into a local so the whole build works on one playlist even if
                // setCurrentPlaylist is called meanwhile.
                Playlist rawPl = currentPlaylist;
                if (rawPl == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String id = rawPl.id;
                // All four ids must be supplied; 0 is not a valid resource id, and getStringArray
                // throws Resources.NotFoundException for it, which is not caught here.
                int filesResId = intent.getIntExtra(
                                        "com.mivorio.dev540689.app529331.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra(
                                        "com.mivorio.dev540689.app529331.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra(
                                        "com.mivorio.dev540689.app529331.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra(
                                        "com.mivorio.dev540689.app529331.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String filename = intent.getStringExtra(
                                        "com.mivorio.dev540689.app529331.PlaylistManager.extra.FILENAME");
                // A null filename passes this test; savePlaylist then rejects it and reports
                // ERROR_SAVING.
                final boolean save = (!"".equals(filename) &&
                                        intent.getBooleanExtra(
                                        "com.mivorio.dev540689.app529331.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, rawPl.id);
                    pl = null;
                } else if (rawPl != null) {
                    String files[], titles[] = null, descriptions[] = null, trackTypes[] = null;
                    Resources r = getResources();
                    if (r != null) {
                        // A new builder per request, carrying the raw playlist's id and name; its
                        // folder, source, shuffle and repeat modes are copied below.
                        expander = new Playlist.PlaylistBuilder(rawPl.id, rawPl.name);
                        if (expander != null) {
                            files = r.getStringArray(filesResId);
                            titles = r.getStringArray(titlesResId);
                            descriptions = r.getStringArray(descriptionsResId);
                            trackTypes = r.getStringArray(trackTypesResId);
                            expander.folder = rawPl.folder;
                            expander.source = rawPl.source;
                            expander.shuffleMode = rawPl.shuffleMode;
                            expander.repeatMode = rawPl.repeatMode;
                            pl = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Checked after the build because a CANCEL on the main thread can call
                // expander.cancel while the build is running.
                if ((expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, id);
                    return;
                } else if (pl != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told about the new playlist before the broadcast and before
                    // any save.
                    AudioService.onPlaylistExpanded(pl);
                    if (pl != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = pl;
                        broadcastIntent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.PLAYLIST_ID", pl.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // Runs on the same worker thread after the EXPANDED broadcast, moving the
                    // status on to SAVING and then SAVED or ERROR_SAVING.
                    if (save) {
                        savePlaylist(pl, filename);
                    }
                    return;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, id);
                    return;
                }
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                Playlist rawPl = currentPlaylist;
                // Uses the shared playlist; if none is set, savePlaylist reports ERROR_SAVING.
                savePlaylist(rawPl, intent.getStringExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.FILENAME"));
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    private Playlist loadPlaylist(String filename, long buildTimeThresholdMillis) {
        Playlist mivorioPlaylist = null;
        
        // A new loader per load, so a CANCEL that sets cacheAction reaches the load now in
        // progress.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
            
                // The time is taken before loading, so the age below is measured from the start of
                // the request.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                
                // A cancelled load returns null without a status; the caller's cancellation check
                // then sets CANCELLED_LOADING.
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (!loader.isCancelled()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
            
                // Example: with the one-day threshold of 86,400,000 ms, a file stamped 90,000,000
                // ms before now is stale. A timestamp in the future gives a negative age and is
                // also stale, and a threshold of 0 or less skips the check.
                long buildTimeMillis = now - loader.timestamp;
                if (buildTimeThresholdMillis > 0 &&
                    (buildTimeMillis < 0 || buildTimeMillis > buildTimeThresholdMillis)) {
                    // older than the allowed age
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                
                mivorioPlaylist = loader.toPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is notified here, before onHandleIntent sends the PLAYLIST_LOADED
                // broadcast.
                AudioService.onPlaylistLoaded(mivorioPlaylist);
                
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();

                // Any other I/O failure during the load ends up here.
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return mivorioPlaylist;
    }

    private void savePlaylist(Playlist pl, String fname) {
        boolean saved = false;
        if (pl != null && fname != null && !"".equals(fname)) {
            setStatus(PlaylistStatus.SAVING);
            // The new loader wraps the playlist to be written; onDestroy skips cancelling it while
            // the status is SAVING.
            loader = new Playlist.PlaylistLoader(pl);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, fname);
                // Set only when save returns without an exception.
                saved = true;
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(fname);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Covers a null playlist, a null or empty filename, and a failed save.
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fname, (String)null);
        }
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Every status change is also written to preferences, which is what readStatus and its
        // helpers see.
        saveStatusPreference("STATUS", this.status);
    }

    private void saveStatusPreference(String key, PlaylistStatus status) {
        SharedPreferences sp = getSharedPreferences("com.mivorio.dev540689.app529331.Audio95256.PlaylistManager", MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor spe = sp.edit();
            if (spe != null) {
                spe.putString(key, status.name());
                // commit writes synchronously, so other components that read the status right
                // after setStatus returns get the new value.
                spe.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing is stored; valueOf throws IllegalArgumentException if the
     * stored name is not a PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp;
        sp = ctx.getSharedPreferences("com.mivorio.dev540689.app529331.Audio95256.PlaylistManager", MODE_PRIVATE);
        if (sp != null) {
            String statusText = "";
            if (sp.contains("STATUS")) {
                statusText = sp.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusText);
            }
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper ctx) {
        // Reads the stored status, not the service field, so it works from any Context and
        // reflects the last setStatus call even after the service has stopped.
        if (Audio95256_PlaylistManager.readStatus(ctx) == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }

    /**
     * True for LOADING or EXPANDING, the same stored value as isExpanding.
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = Audio95256_PlaylistManager.readStatus(ctx);
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }

    /**
     * True for SAVING or EXPANDING; the stored SAVING stays until the save sets SAVED or
     * ERROR_SAVING.
     */
    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = Audio95256_PlaylistManager.readStatus(ctx);
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }

    static Intent createLoadIntent(Context c, String filename) {
        Intent intent = new Intent((getActionPrefix() + "action.LOAD"),
                                    null, c, Audio95256_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.FILENAME", filename);
        // A maximum age of 0 disables the staleness check, so a playlist built by this intent is
        // accepted however old its file is.
        intent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.MAX_AGE_MILLISECS", (long)0);
        return intent;
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The STATUS extra is always sent from the current status field; the filename and playlist id
     * are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }
}
