/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. A load reads a file through a PlaylistLoader
 * and drops it as stale when its timestamp falls outside a maximum age. An expand builds a new
 * playlist from the static shared playlist plus four string-array resources. A save writes the
 * shared playlist back through a PlaylistLoader. Successful loads and expands replace the shared
 * playlist that later expand and save requests read, while cancel requests are acted on in
 * onStartCommand so they can reach the work already running.
 */
package com.mivorio.dev540689.app529331;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio95275_PlaylistManager extends IntentService {
    /**
     * Prefix for every action and broadcast name; with its trailing dot removed it also names the
     * preferences file that holds the status.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev540689.app529331.Audio95275.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    /**
     * Broadcast sent for any failed or cancelled request; it always carries the current status
     * name, plus a filename or playlist id only when one is known.
     */
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    // Extras for the actions
    private static final String EXTRA_FILENAME = "com.mivorio.dev540689.app529331.PlaylistManager.extra.FILENAME";
    /**
     * Long extra read by the load action; a value of zero or less turns the staleness check off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev540689.app529331.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Only honoured when the expand intent also carries a filename that is not empty.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev540689.app529331.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Extras for the broadcasts
    private static final String EXTRA_STATUS = "com.mivorio.dev540689.app529331.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev540689.app529331.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Resource ids of the four parallel string arrays that the expand action feeds to
     * PlaylistBuilder.addTracks; a missing extra reads as 0.
     */
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev540689.app529331.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev540689.app529331.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev540689.app529331.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev540689.app529331.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Holds the last playlist that loaded or expanded successfully, and is the input for the
     * expand and save actions.
     */
    private static Playlist sharedPlaylist;
    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The loader for the current load or save, kept in a field so onStartCommand and onDestroy can
     * mark it cancelled from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set only by a cancel intent and never cleared, so every request handled later by the same
     * instance sees it.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    public Audio95275_PlaylistManager() {
        super("Audio95275_PlaylistManager");
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setSharedPlaylist(final Playlist playlist) {
        sharedPlaylist = playlist;
    }

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; otherwise a loader that is still loading or saving
        // has its cacheAction set to CANCEL.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isLoading() || loader.isSaving()))
                loader.cacheAction = Playlist.PlaylistLoader.CacheAction.CANCEL;
        }

        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            // Cancel is handled here rather than in onHandleIntent because onStartCommand runs on
            // the main thread at once, while onHandleIntent waits for the queued request ahead of
            // it to finish.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (loader != null)
                    loader.cacheAction = Playlist.PlaylistLoader.CacheAction.CANCEL;

                if (expander != null)
                    expander.cancel();

                stopSelf();
            }
        }

        // The cancel intent is still queued by the superclass, which is why onHandleIntent has an
        // empty branch for it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Creates an intent that starts this service to load the given playlist file.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        Intent intent = new Intent(context, Audio95275_PlaylistManager.class);
        intent.setAction(ACTION_LOAD);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        // A maximum age of 0 turns the staleness check off, so any readable file counts as fresh.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the default maximum age is one day.
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMilliSecs);

                // Checks the cancel flag and both helper objects, because a cancel that arrives
                // mid-load may only have set the loader's cacheAction.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // When the result is null, loadPlaylist has already set STALE, NOT_FOUND or
                // ERROR_LOADING, and that status goes out with the broadcast.
                if (loadedPlaylist != null)
                    broadcastPlaylistLoaded(loadedPlaylist, filename);
                else
                    broadcastPlaylistNotLoaded(filename);

                return;
            }

            if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Read once into a local so that a later change to the static field cannot affect
                // this request.
                final Playlist playlistToExpand = sharedPlaylist;

                if (playlistToExpand == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                final String playlistId = playlistToExpand.id;
                final int resIdFiles = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int resIdTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int resIdDescriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int resIdTrackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test, but savePlaylist then rejects it and reports
                // ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist expandedPlaylist = null;

                if (cancelled) {
                    // No return here: the checks below still report a result.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistToExpand.id);
                } else {
                    final Resources resources = getResources();

                    if (playlistToExpand != null && resources != null) {
                        // Stored in the field before the arrays are read so that a cancel arriving
                        // during the build can reach it.
                        expander = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.name);

                        if (expander != null) {
                            // All four resource ids must name string arrays, because
                            // getStringArray throws Resources.NotFoundException for an id such as
                            // the default 0.
                            final String[] files = resources.getStringArray(resIdFiles);
                            final String[] titles = resources.getStringArray(resIdTitles);
                            final String[] descriptions = resources.getStringArray(resIdDescriptions);
                            final String[] trackTypes = resources.getStringArray(resIdTrackTypes);

                            // The copy keeps the original folder, source, shuffle mode and repeat
                            // mode; only the tracks come from the resources.
                            expander.folder = playlistToExpand.folder;
                            expander.source = playlistToExpand.source;
                            expander.shuffleMode = playlistToExpand.shuffleMode;
                            expander.repeatMode = playlistToExpand.repeatMode;

                            expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, (playlistToExpand != null) ? playlistToExpand.id : null);
                    return;
                }

                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService is told before receivers get the broadcast, and
                    // broadcastPlaylistExpanded makes the result the shared playlist.
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    if (expandedPlaylist != null)
                        broadcastPlaylistExpanded(expandedPlaylist);

                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, (playlistToExpand != null) ? playlistToExpand.id : null);
                }

                return;
            }

            if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again and then ends in SAVED or ERROR_SAVING, each with
                // its broadcast.
                setStatus(PlaylistStatus.SAVING);

                final Playlist playlistToSave = sharedPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlistToSave, filename);
                return;
            }

            if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand.
                return;
            }
        }
    }

    /**
     * Returns the playlist only when the load finished without cancel or failure and its age is
     * within limits; each other outcome returns null, and every outcome except a cancel sets a
     * status first.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs) {
        Playlist loadedPlaylist = null;
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // Sampled before loading so the age measures the file's timestamp against the
                // moment the request began.
                final long beforeLoadingMilliSecs = System.currentTimeMillis();
                loader.load(this, filename);

                if (loader.isCancelled() || loader.hasFailed()) {
                    loadedPlaylist = null;
                    // A cancelled load keeps its LOADING status here and the caller reports the
                    // cancel.
                    if (!loader.isCancelled()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    final long estimatedAgeMilliSecs = beforeLoadingMilliSecs - loader.timestamp;

                    // The check runs only for a positive maximum. For example, with one day
                    // (86,400,000 ms) and a timestamp 30 hours old, the age is 108,000,000 ms and
                    // the playlist is STALE. A timestamp later than the start time gives a
                    // negative age and is also treated as STALE.
                    if (maxAgeMilliSecs > 0L && (estimatedAgeMilliSecs < 0L || estimatedAgeMilliSecs > maxAgeMilliSecs)) {
                        loadedPlaylist = null;
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        loadedPlaylist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    }
                }
            } catch (FileNotFoundException e) {
                loadedPlaylist = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                loadedPlaylist = null;
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return loadedPlaylist;
    }

    /**
     * Success returns early, so the error status and broadcast at the end cover a null playlist, a
     * null or empty filename, and a failed write.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Replaces the loader field so that onDestroy sees this save through the SAVING status
            // and leaves it running.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
                return;

            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Each change is mirrored to shared preferences so that other components can query progress
     * through the static readers below.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus("STATUS", status);
    }

    private void saveStatus(final String name, final PlaylistStatus status) {
        final SharedPreferences preferences = getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);

        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString(name, status.name());
                // commit writes synchronously, so a readStatus call made after this returns sees
                // the new value.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; stored values are always enum names
     * written by saveStatus, so valueOf can parse them.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences preferences = context.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);

        if (preferences != null && preferences.contains("STATUS"))
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

        return status;
    }

    /**
     * These helpers compare one stored status snapshot, which may be stale if the service was
     * stopped before it reached a final status.
     */
    static boolean isExpanding(final ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    private void broadcastPlaylistLoaded(final Playlist playlist, final String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The shared playlist is replaced before the broadcast is sent, so receivers can fetch it
        // with getSharedPlaylist.
        sharedPlaylist = playlist;
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the reason the load returned nothing, such as STALE or NOT_FOUND.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(final Playlist playlist) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sharedPlaylist = playlist;
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sent with whatever status was set last, so receivers tell a cancel from an error by this
        // value.
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);

        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(intent);
    }

}
