/*
 * Runs playlist loading, expansion from resource string arrays and saving on the IntentService
 * worker thread, and reports each outcome through local broadcasts. onHandleIntent dispatches on
 * the intent action: LOAD goes through loadPlaylist, EXPAND builds a new playlist from the static
 * currentPlaylist plus four resource arrays and may then call savePlaylist, and SAVE writes
 * currentPlaylist to a file. Every state change goes through setStatus, which updates the volatile
 * field and also writes the status name into private SharedPreferences, so other components can
 * query progress through readStatus and its helpers. Cancellation arrives through onStartCommand
 * on the main thread, which flags the live loader or builder while the worker is still busy.
 */
package com.mivorio.dev540689.app529331;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio95289_PlaylistManager extends IntentService {

    /**
     * Shared by every instance in the process. It is replaced only after a successful load or
     * expand, and EXPAND and SAVE read it as their input.
     */
    private static Playlist currentPlaylist;
    /**
     * Holds whichever loader was created last, for either loading or saving. It is volatile
     * because onStartCommand and onDestroy read it on the main thread while the worker thread
     * assigns it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Once set, it stays true for the life of this instance, so any LOAD or EXPAND still queued
     * afterwards is reported as cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;
    /**
     * Only this instance sees this field; other components read the persisted copy through
     * readStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio95289_PlaylistManager() {
        super(Audio95289_PlaylistManager.class.getSimpleName());
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is writing during SAVING is left to finish. Loads, and saves started while
        // the status is not SAVING, are flagged to cancel, and the builder is cancelled in every
        // case.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isLoading() || loader.isSaving())) {
                loader.cacheAction = Playlist.PlaylistLoader.CacheAction.CANCEL;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Handled here because onHandleIntent runs queued intents one at a time, so a CANCEL
            // queued there would only run after the work it should stop. The intent is still
            // passed to super below, and onHandleIntent then ignores it.
            if ("com.mivorio.dev540689.app529331.Audio95289.PlaylistManager.action.CANCEL".equals(action)) {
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
        return super.onStartCommand(intent, flags, startId);
    }

    @Override    
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev540689.app529331.Audio95289.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.FILENAME");
                // When the extra is absent, the age limit is 86400000 ms, which is 24 hours.
                // createLoadIntent sends 0, which turns the age check in loadPlaylist off.
                final long createAfterMillis = intent.getLongExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);
                Playlist playlist = null;
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, createAfterMillis);
                    // The service flag, the loader flag and the builder flag are all checked,
                    // because onStartCommand may have set any of them during loadPlaylist.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    } 
                } else {
                    // A null or empty filename fails without creating a loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // send broadcast
                if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcastMsg = new Intent();
                        broadcastMsg.setAction("com.mivorio.dev540689.app529331.Audio95289.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcastMsg.addCategory(Intent.CATEGORY_DEFAULT);
                        // The shared playlist is replaced before the broadcast is sent, so
                        // receivers that call getCurrentPlaylist get the new one.
                        currentPlaylist = playlist;
                        broadcastMsg.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.FILENAME", filename);
                        broadcastMsg.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcaster.sendBroadcast(broadcastMsg);                    
                    }
                } else {
                    // The status extra carries the reason loadPlaylist set, such as STALE,
                    // NOT_FOUND or ERROR_LOADING.
                    Intent broadcastMsg = new Intent();
                    broadcastMsg.setAction("com.mivorio.dev540689.app529331.Audio95289.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcastMsg.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastMsg.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.STATUS", status.name());
                    broadcastMsg.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.FILENAME", filename);
                    broadcaster.sendBroadcast(broadcastMsg);
                }
            } else if ("com.mivorio.dev540689.app529331.Audio95289.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // The shared playlist is copied into a local first, so a concurrent
                // setCurrentPlaylist cannot swap the source halfway through the expansion.
                final Playlist tempPlaylist = currentPlaylist;
                String playlistId = "";
                if (tempPlaylist != null) {
                    playlistId = tempPlaylist.id;
                }else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Each of the four ids defaults to 0, which getStringArray cannot resolve. Callers
                // must therefore supply all four array ids.
                final int filesResId = intent.getIntExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResId = intent.getIntExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResId = intent.getIntExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String filename = intent.getStringExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.FILENAME");
                // When filename is null, this test still passes. savePlaylist then rejects the
                // null name and broadcasts ERROR_SAVING after the EXPANDED broadcast.
                final boolean save = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, tempPlaylist.id);
                } else if (tempPlaylist != null) {
                    final Resources source = getResources();
                    if (source != null) {
                        // The builder reuses the source id and name, so receivers can match the
                        // expanded playlist to the old one by PLAYLIST_ID.
                        expander = new Playlist.PlaylistBuilder(tempPlaylist.id, tempPlaylist.name);
                        if (expander != null) {
                            String[] filenames = source.getStringArray(filesResId);
                            String[] titles = source.getStringArray(titlesResId);
                            String[] descriptions = source.getStringArray(descriptionsResId);
                            String[] trackTypes = source.getStringArray(trackTypesResId);
                            expander.folder = tempPlaylist.folder;
                            expander.source = tempPlaylist.source;
                            expander.shuffleMode = tempPlaylist.shuffleMode;
                            expander.repeatMode = tempPlaylist.repeatMode;
                            playlist = expander.addTracks(filenames, titles, descriptions, trackTypes).build();
                        }
                    }
                } 
                // This check runs after build because onStartCommand can cancel the builder while
                // addTracks or build is running. A cancelled builder is reported as cancelled even
                // when build returned a playlist.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is notified before currentPlaylist is replaced and before the
                    // broadcast is sent.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        Intent broadcastMsg = new Intent();
                        broadcastMsg.setAction("com.mivorio.dev540689.app529331.Audio95289.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcastMsg.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcastMsg.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcaster.sendBroadcast(broadcastMsg);
                    }
                    // The save runs only after the EXPANDED broadcast. The status then moves on to
                    // SAVING, and then to SAVED or ERROR_SAVING.
                    if (save) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if ("com.mivorio.dev540689.app529331.Audio95289.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.FILENAME");
                // Whatever playlist is current at this moment is written. If there is none,
                // savePlaylist reports ERROR_SAVING.
                Playlist tempPlaylist = currentPlaylist;
                savePlaylist(tempPlaylist, filename);
            } else if ("com.mivorio.dev540689.app529331.Audio95289.PlaylistManager.action.CANCEL".equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    private Playlist loadPlaylist(final String filename, long createAfterMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before the load, so the time spent reading the file does not
                // count toward the playlist's age.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled load returns null without changing the status, and onHandleIntent
                // then sets CANCELLED_LOADING. A failed load sets ERROR_LOADING here.
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (!loader.isCancelled()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
                // Example: with a limit of 86400000 and a timestamp 90000000 ms before now, the
                // age is above the limit, so the status becomes STALE and null is returned. A
                // timestamp later than now gives a negative age, which also counts as STALE. A
                // limit of 0 accepts any age.
                final long age = now - loader.timestamp;
                if (createAfterMillis > 0 && (age < 0 || age > createAfterMillis)) {
                    setStatus( PlaylistStatus.STALE);
                } else {
                    playlist = loader.toPlaylist(this);
                    setStatus( PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);                  
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader field is reused for saving so that onStartCommand and onDestroy can reach
            // the active writer.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus( PlaylistStatus.SAVED);
                broadcastSaved(filename);
                // The return skips the error path below. An IOException from save falls through to
                // it instead.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // This is reached for a null playlist, a null or empty filename, or a failed write.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        // Every transition is persisted, so readStatus keeps showing the last state even after the
        // service is gone.
        persistStatus("STATUS", status);
    }

    private void persistStatus(final String key, final PlaylistStatus value) {
        final SharedPreferences preferences = getSharedPreferences("com.mivorio.dev540689.app529331.Audio95289.PlaylistManager", MODE_PRIVATE); 
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously on the worker thread, so the new value can be read
                // as soon as setStatus returns.
                editor.commit();
            }
        }
    }

    static PlaylistStatus readStatus(final ContextWrapper source) {
        PlaylistStatus value = PlaylistStatus.UNKNOWN;
        final SharedPreferences preferences = source.getSharedPreferences("com.mivorio.dev540689.app529331.Audio95289.PlaylistManager", MODE_PRIVATE); 
        if (preferences != null && preferences.contains("STATUS")) {
            // valueOf throws IllegalArgumentException if the stored string is not the name of a
            // PlaylistStatus constant.
            value = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return value;
    }

    /**
     * This helper reads the persisted status, not the field, so it works from any context whether
     * or not the service is running.
     */
    static boolean isExpanding(final ContextWrapper source) {
        return (readStatus(source) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(final ContextWrapper source) {
        final PlaylistStatus status = readStatus(source);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper source) {
        final PlaylistStatus status = readStatus(source);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static Intent createLoadIntent(final Context source, final String filename) {
        Intent cmd = new Intent("com.mivorio.dev540689.app529331.Audio95289.PlaylistManager.action.LOAD", null, source, Audio95289_PlaylistManager.class);
        cmd.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.FILENAME", filename);
        // A maximum age of 0 makes loadPlaylist accept a saved playlist however old it is.
        cmd.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.MAX_AGE_MILLISECS", (long)0);
        return cmd;
    }

    private void broadcastSaved(final String filename) {
        Intent broadcastMsg = new Intent();
        broadcastMsg.setAction("com.mivorio.dev540689.app529331.Audio95289.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcastMsg.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastMsg.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.FILENAME", filename);
        broadcaster.sendBroadcast(broadcastMsg);
    }

    /**
     * The current status name is included, so one ERROR action can carry every failure and
     * cancellation outcome. The filename and playlist id are added only when they are known.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent broadcastMsg = new Intent();
        broadcastMsg.setAction("com.mivorio.dev540689.app529331.Audio95289.PlaylistManager.broadcast.ERROR");
        broadcastMsg.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastMsg.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcastMsg.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastMsg.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(broadcastMsg);
    }

    /**
     * Every action and broadcast string this class uses starts with this prefix.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev540689.app529331.Audio95289.PlaylistManager.";
    }
}
