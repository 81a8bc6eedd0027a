/*
 * An IntentService that loads, expands and saves playlists on its worker thread and reports each
 * outcome through app-local broadcasts. onHandleIntent dispatches on the intent action. LOAD reads
 * a file through a Playlist.PlaylistLoader and checks its age. EXPAND builds a new playlist from
 * four resource string arrays on top of the static current playlist, and SAVE writes that current
 * playlist. Every state change goes through setStatus, which updates a volatile field and also
 * commits the value to SharedPreferences, where static helpers can read it from other components.
 * CANCEL is acted on in onStartCommand on the main thread, so it can flag and cancel work already
 * running in onHandleIntent.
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

public class Audio95284_PlaylistManager extends IntentService {
    public Audio95284_PlaylistManager() {
        super("Audio95284_PlaylistManager");
    }

    /**
     * Shared start of every action and broadcast string below; the extra keys use a different
     * prefix and do not begin with it.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev540689.app529331.Audio95284.PlaylistManager.";
    }

    /**
     * Loader of the latest load or save, replaced on each call. It is volatile because
     * onStartCommand and onDestroy read it from the main thread while the worker thread writes it.
     */
    private volatile Playlist.PlaylistLoader playlistStore;

    /**
     * Builder of the latest EXPAND, kept here so a CANCEL or onDestroy can cancel it in the middle
     * of a build.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;

    /**
     * Set only by a CANCEL in onStartCommand. It is checked after a load finishes and before an
     * expand starts.
     */
    private volatile boolean cancelled;

    /**
     * In-memory copy of the last status. The error and not-loaded broadcasts read it for their
     * STATUS extra, and onDestroy reads it to leave a running save alone.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static so it outlives each service instance. LOAD and EXPAND replace it, and EXPAND and SAVE
     * use it as input.
     */
    private static Playlist currentPlaylist;

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    private LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is allowed to finish; any other pending load or save on the loader is
        // flagged with cacheAction CANCEL.
        if (status != PlaylistStatus.SAVING) {
            if (playlistStore != null && (playlistStore.isLoading() || playlistStore.isSaving()))
                playlistStore.cacheAction = Playlist.PlaylistLoader.CacheAction.CANCEL;
        }

        // A builder that is queued or still adding tracks is cancelled so an expand does not
        // outlive the service.
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread as soon as the intent arrives, ahead of any work queued for
        // onHandleIntent, so CANCEL takes effect at once. The intent is still passed to super,
        // which queues it, and it later reaches the no-op CANCEL branch in onHandleIntent.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev540689.app529331.Audio95284.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (playlistStore != null)
                    playlistStore.cacheAction = Playlist.PlaylistLoader.CacheAction.CANCEL;
                if (playlistExpander != null)
                    playlistExpander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;

        final String action = intent.getAction();

        if ("com.mivorio.dev540689.app529331.Audio95284.PlaylistManager.action.LOAD".equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            final String playlistFilename = intent.getStringExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.FILENAME");
            // When the extra is absent, the maximum age defaults to 1000*60*60*24 = 86,400,000 ms,
            // one day. createLoadIntent passes 0, which turns off the staleness check in
            // loadPlaylist.
            final long maxAge = intent.getLongExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000L * 60 * 60 * 24);

            // A null or empty filename ends the load with ERROR_LOADING. When the filename is
            // null, the error broadcast carries no FILENAME extra.
            if (playlistFilename == null || "".equals(playlistFilename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(playlistFilename, null);
                return;
            }

            final Playlist playlist = loadPlaylist(playlistFilename, maxAge);

            // Cancellation is checked only after loadPlaylist returns, because a CANCEL can arrive
            // from the main thread during the load. It wins even over a loaded playlist; in that
            // case AudioService has already been told, but currentPlaylist is left unchanged.
            if (cancelled || (playlistStore != null && playlistStore.isCancelled()) ||
                    (playlistExpander != null && playlistExpander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(playlistFilename, null);
                return;
            }

            // A null result means the status is something like STALE, NOT_FOUND or ERROR_LOADING,
            // and the STATUS extra tells receivers which one.
            if (playlist == null) {
                Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction("com.mivorio.dev540689.app529331.Audio95284.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                notLoadedIntent.addCategory("android.intent.category.DEFAULT");

                notLoadedIntent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.STATUS", status.name());
                notLoadedIntent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.FILENAME", playlistFilename);

                broadcastManager.sendBroadcast(notLoadedIntent);
            } else {
                if (playlist != null) {
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction("com.mivorio.dev540689.app529331.Audio95284.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    loadedIntent.addCategory("android.intent.category.DEFAULT");

                    // Set before the broadcast so a receiver that calls getCurrentPlaylist sees
                    // the new playlist.
                    currentPlaylist = playlist;

                    loadedIntent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.FILENAME", playlistFilename);
                    loadedIntent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                    broadcastManager.sendBroadcast(loadedIntent);
                }
            }

            return;
        }

        if ("com.mivorio.dev540689.app529331.Audio95284.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // EXPAND works on whatever LOAD or setCurrentPlaylist left here. If it is null, the
            // result is ERROR_EXPANDING with no playlist id.
            final Playlist playlistToExpand = Audio95284_PlaylistManager.currentPlaylist;
            String basePlaylistId = null;

            if (playlistToExpand != null) {
                basePlaylistId = playlistToExpand.id;

                // Each resource id defaults to 0 when its extra is missing, and getStringArray
                // throws Resources.NotFoundException for an id that does not exist, so the caller
                // must supply all four.
                final int playlistFilesResId = intent.getIntExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.FILES_RES_ID", 0);
                final int playlistTitlesResId = intent.getIntExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int playlistDescriptionsResId = intent.getIntExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int playlistTrackTypesResId = intent.getIntExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String playlistFilename = intent.getStringExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.FILENAME");
                // Saving afterwards needs the flag set and a filename that is not empty. A null
                // filename passes this check, but savePlaylist then rejects it and reports
                // ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(playlistFilename) &&
                        intent.getBooleanExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                Playlist expanded = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistToExpand.id);
                } else if (playlistToExpand != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The builder takes the base playlist's id and name, and the lines below
                        // copy its folder, source, shuffle and repeat modes. The expanded playlist
                        // therefore keeps the base's identity and settings while taking its tracks
                        // from the four arrays.
                        playlistExpander = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.name);
                        if (playlistExpander != null) {
                            String[] files = resources.getStringArray(playlistFilesResId);
                            String[] titles = resources.getStringArray(playlistTitlesResId);
                            String[] desc = resources.getStringArray(playlistDescriptionsResId);
                            String[] types = resources.getStringArray(playlistTrackTypesResId);
                            Playlist.PlaylistBuilder builder = playlistExpander;
                            builder.folder = playlistToExpand.folder;
                            builder.source = playlistToExpand.source;
                            builder.shuffleMode = playlistToExpand.shuffleMode;
                            builder.repeatMode = playlistToExpand.repeatMode;
                            expanded = builder
                                    .addTracks(files, titles, desc, types)
                                    .build();
                        }
                    }
                }

                // A cancel that reached the builder during the build takes precedence over any
                // playlist it produced.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, basePlaylistId);
                    return;
                }

                if (expanded != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is notified before currentPlaylist is replaced and before the
                    // broadcast goes out.
                    AudioService.onPlaylistExpanded(expanded);
                    if (expanded != null) {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction("com.mivorio.dev540689.app529331.Audio95284.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        expandedIntent.addCategory("android.intent.category.DEFAULT");

                        currentPlaylist = expanded;

                        expandedIntent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.PLAYLIST_ID", expanded.id);

                        broadcastManager.sendBroadcast(expandedIntent);
                    }
                    // The save runs after the EXPANDED broadcast, so the status moves on to SAVING
                    // and then to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding)
                        savePlaylist(expanded, playlistFilename);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, basePlaylistId);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, basePlaylistId);
            }
            return;
        }

        if ("com.mivorio.dev540689.app529331.Audio95284.PlaylistManager.action.SAVE".equals(action)) {
            setStatus(PlaylistStatus.SAVING);

            String playlistFilename = intent.getStringExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.FILENAME");
            // Saves whatever currentPlaylist holds; if it is null or the filename is missing, the
            // result is ERROR_SAVING.
            savePlaylist(Audio95284_PlaylistManager.currentPlaylist, playlistFilename);
            return;
        }

        // Already handled in onStartCommand, so there is nothing left to do on the worker thread.
        if ("com.mivorio.dev540689.app529331.Audio95284.PlaylistManager.action.CANCEL".equals(action)) {
            return;
        }
    }

    /**
     * Returns a playlist only if the load neither failed nor was cancelled and the file is fresh
     * enough; otherwise it returns null with the reason in status. For example, with maxAge
     * 86,400,000 and a timestamp 25 hours old, age is 90,000,000, which exceeds maxAge, so the
     * status becomes STALE. A timestamp in the future gives a negative age and is also STALE. A
     * maxAge of 0 or less accepts any age.
     */
    private Playlist loadPlaylist(String playlistFilename, long maxAge) {
        Playlist playlist = null;
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null) {
            try {
                // Taken before the load so the time spent reading the file is not counted in the
                // age.
                final long now = System.currentTimeMillis();
                playlistStore.load(this, playlistFilename);
                // A cancelled load sets no status here and returns null; onHandleIntent then
                // reports CANCELLED_LOADING.
                if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                    long age = now - playlistStore.timestamp;
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistStore.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (playlistStore.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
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

    /**
     * A new loader wrapping the playlist replaces playlistStore so CANCEL can reach it. On success
     * this sends PLAYLIST_SAVED and returns early; bad input or an IOException falls through to
     * ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            playlistStore = new Playlist.PlaylistLoader(playlist);
            if (playlistStore == null) {
                return;
            }
            try {
                playlistStore.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The status is written to the field first and then committed to disk synchronously, so
     * readStatus in another component sees it as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus("STATUS", status);
    }

    private void persistStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540689.app529331.Audio95284.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing has been stored. valueOf throws IllegalArgumentException for a
     * string that is not a constant name; persistStatus only stores name(), so the value
     * round-trips.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev540689.app529331.Audio95284.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS"))
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    /**
     * Based on the last persisted status, which stays on disk until the next setStatus call, even
     * after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper context) {
        return PlaylistStatus.EXPANDING == readStatus(context);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = readStatus(context);
        return PlaylistStatus.LOADING == currentStatus ||
                PlaylistStatus.EXPANDING == currentStatus;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = readStatus(context);
        return PlaylistStatus.SAVING == currentStatus ||
                PlaylistStatus.EXPANDING == currentStatus;
    }

    /**
     * A max age of 0 means the file is accepted however old it is.
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        Intent intent = new Intent("com.mivorio.dev540689.app529331.Audio95284.PlaylistManager.action.LOAD",
                null, context, Audio95284_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.FILENAME", playlistFilename);
        intent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev540689.app529331.Audio95284.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");

        intent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * STATUS is always included. FILENAME and PLAYLIST_ID are added only when they are not null;
     * load and save errors pass a filename, and expand errors pass a playlist id.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev540689.app529331.Audio95284.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");

        intent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            intent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            intent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.PLAYLIST_ID", playlistId);

        broadcastManager.sendBroadcast(intent);
    }
}
