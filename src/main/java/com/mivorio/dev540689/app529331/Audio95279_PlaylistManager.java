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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p/>
 */
public class Audio95279_PlaylistManager extends IntentService {
    /**
     * Actions and broadcasts share this prefix, while extras use EXTRA_PREFIX, which has a
     * different middle part.
     */
    private final static String ACTION_PREFIX = "com.mivorio.dev540689.app529331.Audio95279." + "PlaylistManager" + ".";
    private final static String EXTRA_PREFIX = "com.mivorio.dev540689.app529331.PlaylistManager.";
    /**
     * Name of the private SharedPreferences file that holds the last status under PREF_STATUS.
     */
    private final static String PREFERENCE_NAME = "com.mivorio.dev540689.app529331.Audio95279." + "PlaylistManager";

    public static String getActionPrefix(){
        return ACTION_PREFIX;
    }

    // actions this service handles
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    public static final String EXTRA_PARAM_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_PARAM_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_PARAM_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_PARAM_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PARAM_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    public static final String EXTRA_PARAM_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_PARAM_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PARAM_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    public static final String EXTRA_PARAM_STATUS = EXTRA_PREFIX + "extra.STATUS";

    public static final String PREF_STATUS = "STATUS";

    /**
     * Volatile because these are assigned on the worker thread but cancelled from the main thread
     * in onStartCommand and onDestroy.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder builder;

    /**
     * Static, so the loaded or expanded playlist outlives this service instance, which stops
     * itself once its queue is empty; EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;

    /**
     * Set only by a CANCEL intent and never cleared on this instance.
     */
    private volatile boolean cancelled;

    public Audio95279_PlaylistManager() {
        super("Audio95279_PlaylistManager");
        // Only the in-memory status starts as UNKNOWN; nothing is persisted until the first
        // setStatus call.
        status = PlaylistStatus.UNKNOWN;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio95279_PlaylistManager.currentPlaylist = currentPlaylist;
    }
    static Playlist getCurrentPlaylist(){
        return currentPlaylist;
    }

    private volatile PlaylistStatus status;

    @Override
    public void onCreate(){
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy(){
        // While saving, the loader is left alone so the file write can finish; otherwise a running
        // load or save is flagged for cancellation.
        if (status != PlaylistStatus.SAVING) {
            // abort first pass of loading
            if (loader != null && (loader.isLoading() || loader.isSaving()))
                loader.cacheAction = Playlist.PlaylistLoader.CacheAction.CANCEL;
        }
        // abort expansion
        if (builder != null && (builder.isRunning() || builder.isPending()))
            builder.cancel();

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so CANCEL can
            // reach work that is already running on the worker thread instead of waiting behind
            // it.
            if (ACTION_CANCEL.equals(action)){
                cancelled = true;
                if (loader != null)
                    loader.cacheAction = Playlist.PlaylistLoader.CacheAction.CANCEL;
                if (builder != null)
                    builder.cancel();
                this.stopSelf();
            }
        }
        // The CANCEL intent is still passed on and queued, but onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     * When all requests have been handled, the IntentService stops itself,
     * so you should not call {@link #stopSelf}.
     *
     * @param intent The value passed to {@link
     *               android.content.Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_PARAM_FILENAME);
                // Without the extra, the maximum age is 24 * 60 * 60 * 1000 = 86,400,000 ms, one
                // day; createLoadIntent passes 0, which turns the age check off.
                final long maxAge = intent.getLongExtra(EXTRA_PARAM_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAge);
                    // Any of the three cancel signals turns the result into CANCELLED_LOADING,
                    // even if a playlist was returned.
                    if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // A null playlist means STALE, NOT_FOUND or ERROR_LOADING was set in
                        // loadPlaylist, and the status extra lets receivers tell these apart.
                        if (playlist == null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(EXTRA_PARAM_STATUS, status.name());
                            broadcast.putExtra(EXTRA_PARAM_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcast);
                        } else {
                            if (playlist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // Kept as the prototype that a later EXPAND builds on and the
                                // playlist that SAVE writes.
                                Audio95279_PlaylistManager.currentPlaylist = playlist;
                                broadcast.putExtra(EXTRA_PARAM_FILENAME, filename);
                                broadcast.putExtra(EXTRA_PARAM_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }
                        }
                    }
                } else {
                    // A missing or empty filename fails at once, without creating a loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // get cached prototype and use it as source
                final Playlist proto = Audio95279_PlaylistManager.currentPlaylist;
                if (proto != null) {
                    final String protoId = proto.id;
                    // A missing id defaults to 0, which is not a valid resource, so getStringArray
                    // would throw Resources.NotFoundException; callers must supply all four ids.
                    final int fileResId = intent.getIntExtra(EXTRA_PARAM_FILES_RES_ID, 0);
                    final int titleResId = intent.getIntExtra(EXTRA_PARAM_TITLES_RES_ID, 0);
                    final int descrResId = intent.getIntExtra(EXTRA_PARAM_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypeResId = intent.getIntExtra(EXTRA_PARAM_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_PARAM_FILENAME);
                    // A null filename still makes this true if the flag is set, but savePlaylist
                    // then rejects it and broadcasts ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_PARAM_SAVE_AFTER_EXPANDING, false);
                    // A cancel that arrived before expansion began skips the build completely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, proto.id);
                    } else {
                        if (proto != null) {
                            final Resources resources = getResources();
                            if (resources != null) {
                                // Stored in the field before the build starts, so onStartCommand
                                // or onDestroy can cancel it from the main thread while addTracks
                                // runs.
                                builder = new Playlist.PlaylistBuilder(proto.id, proto.name);
                                if (builder != null) {
                                    final String[] files = resources.getStringArray(fileResId);
                                    final String[] titles = resources.getStringArray(titleResId);
                                    final String[] descriptions = resources.getStringArray(descrResId);
                                    final String[] trackTypes = resources.getStringArray(trackTypeResId);
                                    // The expanded playlist inherits the prototype's source,
                                    // folder and playback modes; only the tracks come from
                                    // resources.
                                    builder.source = proto.source;
                                    builder.folder = proto.folder;
                                    builder.shuffleMode = proto.shuffleMode;
                                    builder.repeatMode = proto.repeatMode;
                                    playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // Checked after the build, because a cancel can arrive while it is running.
                    if (builder != null && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, protoId);
                    } else {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is told about the expanded playlist before the UI
                            // broadcast goes out.
                            AudioService.onPlaylistExpanded(playlist);
                            // notify UI
                            if (playlist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // Replaces the prototype, so a later SAVE writes the expanded
                                // playlist rather than the one originally loaded.
                                Audio95279_PlaylistManager.currentPlaylist =
                                        playlist;
                                broadcast.putExtra(
                                        EXTRA_PARAM_PLAYLIST_ID,
                                        playlist.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }
                            // save expanded playlist, if requested
                            if (saveAfterExpanding)
                                savePlaylist(playlist, filename);
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, protoId);
                        }
                    }
                } else {
                    // No prototype has been loaded, so there is neither a filename nor an id to
                    // report.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Set before saving so onDestroy leaves the loader running; savePlaylist sets it
                // again.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_PARAM_FILENAME);
                savePlaylist(Audio95279_PlaylistManager.currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    // LOAD'ing - reads the playlist file and checks its age
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
            try {
                // Taken before loading, so the time spent reading the file does not count toward
                // its age.
                long startTm = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // File age is start time minus the timestamp read from the file, e.g.
                    // 90,000,000 - 0 measured against a maxAge of 86,400,000 is too old.
                    long fileTm = startTm - loader.timestamp;
                    // A negative age, meaning the timestamp lies in the future, also counts as
                    // stale; a stale file returns null and toPlaylist is never called.
                    if (maxAge > 0 && (fileTm < 0 || fileTm > maxAge))
                        setStatus(PlaylistStatus.STALE);
                    else {
                        // Only a fresh file is converted, and AudioService is notified before the
                        // caller broadcasts.
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
            } catch (FileNotFoundException e) {
                // Caught before IOException, because FileNotFoundException is a subclass and would
                // otherwise be reported as a general load error.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioex) {
                ioex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        // Returns null for a stale, missing, failed or cancelled load; the status set above tells
        // these apart.
        return playlist;
    }

    // SAVE'ing
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename falls through to ERROR_SAVING below.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader from the last LOAD, so cancel requests from now on target this
            // save.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
                return;
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                // Returning here skips the error handling below; only a failed IOException or the
                // guard above reaches it.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename,null);
    }

    /**
     * Each status change updates both the in-memory field used in broadcasts and the persisted
     * copy that the static helpers read.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREF_STATUS, status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFERENCE_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so a readStatus call that
                // follows sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN if no status has been saved; valueOf throws IllegalArgumentException if the
     * stored name matches no PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PREFERENCE_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS))
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));

        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        // EXPANDING also counts as loading, since expansion builds a new playlist.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        // EXPANDING also counts as saving, because an expansion may end by saving the result.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent(ACTION_LOAD, null, context, Audio95279_PlaylistManager.class);
        i.putExtra(EXTRA_PARAM_FILENAME, filename);
        // A maxAge of 0 turns off the staleness check in loadPlaylist, so any readable file is
        // accepted as FRESH.
        i.putExtra(EXTRA_PARAM_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    private void broadcastSaved(String filename){
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_PARAM_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }
    private void broadcastError(String filename, String playlistId){
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status set just before this call, so receivers can tell cancellation from
        // failure; filename and id are added only when known.
        broadcast.putExtra(EXTRA_PARAM_STATUS, status.name());
        if (filename != null)
            broadcast.putExtra(EXTRA_PARAM_FILENAME, filename);
        if (playlistId != null)
            broadcast.putExtra(EXTRA_PARAM_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcast);
    }
}
