/*
 * Loads, expands and saves one process-wide current playlist on a background worker, and reports
 * each outcome through local broadcasts. Requests arrive as intents. onStartCommand acts on cancel
 * requests straight away on the main thread, while load, expand and save run one at a time in
 * onHandleIntent. File work goes through Playlist.PlaylistLoader and expansion from resource
 * arrays through Playlist.PlaylistBuilder. Both are held in volatile fields so the cancel path and
 * onDestroy can reach them. Each status change is also written to SharedPreferences, so other
 * components can poll progress through the static read helpers.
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

public class Audio95258_PlaylistManager extends IntentService
{
    /**
     * Every action name begins with ACTION_PREFIX, which getActionPrefix exposes to other classes.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev540689.app529331.Audio95258.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    public static final String EXTRA_PREFIX = "com.mivorio.dev540689.app529331.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    public static final String BROADCAST_TYPE_PREFIX = "com.mivorio.dev540689.app529331.Audio95258.PlaylistManager.broadcast.";
    public static final String BROADCAST_TYPE_PLAYLIST_LOADED = BROADCAST_TYPE_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_TYPE_PLAYLIST_NOT_LOADED = BROADCAST_TYPE_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_TYPE_PLAYLIST_SAVED = BROADCAST_TYPE_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_TYPE_PLAYLIST_EXPANDED = BROADCAST_TYPE_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_TYPE_ERROR = BROADCAST_TYPE_PREFIX + "ERROR";

    /**
     * These are replaced on each load, save or expand on the worker thread and read on the main
     * thread during cancel and destroy, hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Last value passed to setStatus; error and not-loaded broadcasts report it, so it must be set
     * before they are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a cancel request and not cleared anywhere in this class, so later load or expand
     * requests handled by the same instance report cancellation.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives any one service instance and is shared with the rest of the package
     * through the accessors below.
     */
    private static Playlist currentPlaylist;


	public Audio95258_PlaylistManager()
	{
		super("Audio95258_PlaylistManager");
	}


    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }


    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }


	@Override
	public void onCreate()
	{
		super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
	}


	@Override
	public void onDestroy()
	{
        // A running load is abandoned on destroy, but a save in progress is left to finish so the
        // file is not cut short.
        if(status != PlaylistStatus.SAVING)
        {
            if (loader != null && (loader.isLoading() || loader.isSaving()))
            {
                loader.cacheAction = Playlist.PlaylistLoader.CacheAction.CANCEL;
            }
        }

        if(expander != null && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }

		super.onDestroy();
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// This runs on the main thread before the intent is queued, so a cancel reaches the loader
		// and expander at once instead of waiting behind queued work.
		if(intent != null)
		{
			String action = intent.getAction();

			if (ACTION_CANCEL.equals(action))
			{
                cancelled = true;
                if(loader != null)
                {
                    loader.cacheAction = Playlist.PlaylistLoader.CacheAction.CANCEL;
                }
                if(expander != null)
                {
                    expander.cancel();
                }
                // Stopping the service also runs onDestroy, which repeats the cancellation checks
                // there.
                stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}


	@Override
	protected void onHandleIntent(Intent intent)
	{
        if(intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent the limit is one day, 1000 * 60 * 60 * 24 = 86,400,000
                // ms. A value of 0 or less turns the age check off.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
                if(filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked after loading returns, so a cancel that arrived
                    // mid-load turns any result into CANCELLED_LOADING.
                    if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist == null)
                    {
                        // The status that loadPlaylist left behind, such as NOT_FOUND, STALE or
                        // ERROR_LOADING, tells receivers why nothing was loaded.
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_TYPE_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_TYPE_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced only on a successful load.
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                Playlist oldPlaylist = getCurrentPlaylist();
                if(oldPlaylist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                else
                {
                    // Captured before building so the later error broadcasts still name the
                    // playlist being expanded.
                    String playlistId = oldPlaylist.id;
                    // All four ids must be supplied, because 0 is not a valid resource id and
                    // getStringArray would throw for it.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs both the flag and a non-empty name. A null filename passes this
                    // test, but savePlaylist then rejects it and broadcasts an error.
                    boolean saveAfterExpanding = !"".equals(saveFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                    }
                    else if (oldPlaylist != null)
                    {
                        Resources res = getResources();
                        if (res != null)
                        {
                            // The new builder copies the old playlist's id, name, folder, source
                            // and play modes, then adds the tracks from the four resource arrays.
                            expander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.name);
                            if (expander != null)
                            {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                expander.folder = oldPlaylist.folder;
                                expander.source = oldPlaylist.source;
                                expander.shuffleMode = oldPlaylist.shuffleMode;
                                expander.repeatMode = oldPlaylist.repeatMode;
                                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancelled build is checked before the null result so that it reports
                    // CANCELLED_EXPANDING rather than ERROR_EXPANDING.
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (playlist == null)
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is told of the new playlist before the shared field is
                        // updated and before receivers are notified.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null)
                        {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_TYPE_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                            if (saveAfterExpanding)
                            {
                                // The save runs on this same worker thread, so the status moves
                                // EXPANDED, SAVING, then SAVED or ERROR_SAVING.
                                savePlaylist(playlist, saveFilename);
                            }
                        }
                    }
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                String destinationFilename = intent.getStringExtra(EXTRA_FILENAME);
                // Whatever playlist is current gets saved; if there is none, savePlaylist
                // broadcasts ERROR_SAVING.
                Playlist p = getCurrentPlaylist();
                savePlaylist(p, destinationFilename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // cancelling is handled in onStartCommand
            }
        }
	}


    /**
     * Returns a playlist only when the load succeeded and the file is recent enough. Otherwise it
     * returns null and leaves the reason in status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist p = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // The time is taken before loading, so age is measured from when the request
                // began.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled load that did not fail changes no status here and returns null.
                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    long age = now - loader.timestamp;
                    // negative age if your system's clock hasn't been set accurately
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis))
                    {
                        p = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(p);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (loader.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return p;
    }


    /**
     * A null playlist, or a null or empty filename, skips the write and goes straight to the error
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        boolean failed = playlist == null || filename == null || "".equals(filename);
        if(!failed)
        {
            setStatus(PlaylistStatus.SAVING);

            // Replacing loader lets a cancel request in onStartCommand reach this save as well.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null)
            {
                try
                {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    failed = true;
                }
            }
        }
        if(failed)
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }


    /**
     * Each change is kept in memory and written to preferences, so readers in other components see
     * it.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        persistStatus("STATUS", status);
    }


    private void persistStatus(String key, PlaylistStatus status)
    {
        SharedPreferences settings = getSharedPreferences("com.mivorio.dev540689.app529331.Audio95258.PlaylistManager", Context.MODE_PRIVATE);
        if(settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString(key, status.name());
                // commit writes synchronously, blocking the worker thread until the status is
                // stored, so a later readStatus sees it.
                editor.commit();
            }
        }
    }


    /**
     * Returns UNKNOWN when no status has been stored yet. valueOf throws if the stored text is not
     * a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences("com.mivorio.dev540689.app529331.Audio95258.PlaylistManager", Context.MODE_PRIVATE);
        if(settings != null)
        {
            if(settings.contains("STATUS"))
            {
                String strStatus = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(strStatus);
            }
        }
        return status;
    }


    /**
     * Reads the stored status rather than the instance field, so any component holding a context
     * can call it.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }


    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }


    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }


    /**
     * A maximum age of 0 turns off the age check, so a load from this intent accepts the file
     * however old it is.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio95258_PlaylistManager.class);
        loadIntent.putExtra(Audio95258_PlaylistManager.EXTRA_FILENAME, filename);
        loadIntent.putExtra(Audio95258_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }


    private void broadcastSaved(String filename)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_TYPE_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }


    /**
     * The broadcast carries the status field as it stands, and filename or id are added only when
     * not null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_TYPE_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if(filename != null)
        {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null)
        {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }


    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }
}
