/*
 * An IntentService that loads, expands and saves a playlist on its worker thread and reports each
 * outcome through local broadcasts. It records progress as a PlaylistStatus, both in a field and
 * in private shared preferences. A load puts its result into a static cached playlist. An expand
 * reads that cached playlist, builds a new one from string-array resources and replaces the cache.
 * A save writes the cached playlist to a file. Cancel runs in onStartCommand on the calling thread
 * and reaches any current loader or builder; static helpers let other components read the stored
 * status.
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

public class Audio95301_PlaylistManager extends IntentService {
	private static final String extraParameter = "com.mivorio.dev540689.app529331.PlaylistManager.extra";
    /**
     * Every request action and broadcast action starts with this prefix, which getActionPrefix
     * exposes so receivers can match broadcasts.
     */
    private static final String actionPrefix = "com.mivorio.dev540689.app529331.Audio95301.PlaylistManager.";
    /**
     * Name of the private preferences file where setStatus stores the status under the key
     * "STATUS".
     */
    private static final String preferencesName = "com.mivorio.dev540689.app529331.Audio95301.PlaylistManager";

	
	/**
	 * Extra keys are built by appending a suffix to extraParameter and are used both in requests
	 * and in report broadcasts.
	 */
	private static final String intentFilePath = extraParameter + ".FILENAME";
	private static final String intentPlaylistId = extraParameter + ".PLAYLIST_ID";
	private static final String intentMaxAge = extraParameter + ".MAX_AGE_MILLISECS";
	
    private static final String intentFilesResId = extraParameter + ".FILES_RES_ID";
    private static final String intentTitlesResId = extraParameter + ".TITLES_RES_ID";
    private static final String intentDescriptionsResId = extraParameter + ".DESCRIPTIONS_RES_ID";
    private static final String intentTrackTypesResId = extraParameter + ".TRACK_TYPES_RES_ID";
    /**
     * This boolean extra only has an effect when the expand request also carries a non-empty file
     * path.
     */
    private static final String intentSaveAfterExpanding = extraParameter + ".SAVE_AFTER_EXPANDING";
    /**
     * Carries the status enum's name(), so receivers can tell which failure occurred.
     */
    private static final String intentStatus = extraParameter + ".STATUS";

    private static final String  actionLoad = actionPrefix + "action.LOAD";
    private static final String  actionExpand = actionPrefix + "action.EXPAND";
    private static final String  actionSave = actionPrefix + "action.SAVE";
    private static final String  actionCancel = actionPrefix + "action.CANCEL";

    private static final String  broadcastLoaded = actionPrefix + "broadcast.PLAYLIST_LOADED";
    private static final String  broadcastNotLoaded = actionPrefix + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String  broadcastExpanded = actionPrefix + "broadcast.PLAYLIST_EXPANDED";
    private static final String  broadcastSaved = actionPrefix + "broadcast.PLAYLIST_SAVED";
    private static final String  broadcastError = actionPrefix + "broadcast.ERROR";
    
    
    /**
     * Written by setStatus on the worker thread and read by onDestroy and the broadcast builders,
     * so it is volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Assigned in onCreate, which must run before any broadcast is sent.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    
    /**
     * Only ever set to true, by a cancel intent; it is checked after a load and before an expand.
     */
    private volatile boolean cancelled;
    
    /**
     * These hold the most recent loader and builder so that cancel and onDestroy, which run on the
     * main thread, can reach work in progress. Each load, save or expand replaces them.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    
	public Audio95301_PlaylistManager() {
		super("Audio95301_PlaylistManager");
	}
	
	/* Cached playlist */
	
    private static Playlist cachedPlaylist;
    
    /**
     * The cache is static so it outlives a service instance and is shared with callers in the same
     * process. Load and expand replace it, and expand and save read it.
     */
    static void setCachedPlaylist(Playlist playlist) {
    	cachedPlaylist = playlist;
    }
    
    static Playlist getCachedPlaylist() {
    	return cachedPlaylist;
    }
    
    
	/* Service state */
	
    @Override public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }
    
    @Override public void onDestroy() {
        // A loader that is busy is told to cancel through cacheAction. This is skipped while the
        // status is SAVING, so a save in progress is left to finish.
        if ((status != PlaylistStatus.SAVING) && (playlistStore != null) && (playlistStore.isLoading() || playlistStore.isSaving())) {
            playlistStore.cacheAction = Playlist.PlaylistLoader.CacheAction.CANCEL;
        }
        if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs before the intent is queued for onHandleIntent, so a cancel takes
        // effect while an earlier intent is still being handled.
        if ((intent != null) && Audio95301_PlaylistManager.actionCancel.equals(intent.getAction())) {
            cancelled = true;
            if (playlistStore != null) {
                playlistStore.cacheAction = Playlist.PlaylistLoader.CacheAction.CANCEL;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still passed to super and queued, and onHandleIntent later returns
        // at once for it.
        return super.onStartCommand(intent, flags, startId);
    }
    
    @Override protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (actionLoad.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filePath = intent.getStringExtra(intentFilePath);
                // defaults to one day
                final long maxFileAgeMillisecs = intent.getLongExtra(intentMaxAge, 86400000L);
                if ((filePath == null) || "".equals(filePath)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filePath, null);
                } else {
	                final Playlist playlist = loadPlaylist(filePath, maxFileAgeMillisecs);
	                // Cancellation is checked after the load returns because the flag may be set
	                // during it. A builder left over from an earlier expand also counts if it was
	                // cancelled.
	                if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
	                    setStatus(PlaylistStatus.CANCELLED_LOADING);
	                    broadcastError(filePath, null);
	                } else if (playlist != null) {
	                    if (playlist != null) {
	                        Intent report = new Intent();
	                        report.setAction(broadcastLoaded);
	                        report.addCategory(Intent.CATEGORY_DEFAULT);
	                        // The cache is set before the broadcast so receivers that call
	                        // getCachedPlaylist see the new playlist.
	                        setCachedPlaylist(playlist);
	                        report.putExtra(intentFilePath, filePath);
	                        report.putExtra(intentPlaylistId, playlist.id);
	                        broadcastManager.sendBroadcast(report);
	                    }
	                } else {
	                    Intent report = new Intent();
	                    report.setAction(broadcastNotLoaded);
	                    report.addCategory(Intent.CATEGORY_DEFAULT);
	                    report.putExtra(intentStatus, status.name());
	                    report.putExtra(intentFilePath, filePath);
	                    broadcastManager.sendBroadcast(report);
	                }
                }
                return;
            }
            if (actionExpand.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // The static field is read once into a local, so a concurrent setCachedPlaylist
                // cannot change the playlist partway through the expand.
                final Playlist readOnlyPlaylist = cachedPlaylist;
                if (readOnlyPlaylist != null) {
	                final String originalPlaylistDateTime = readOnlyPlaylist.id;
	                // Callers must supply all four resource ids, because a missing id defaults to
	                // 0 and the calls to getStringArray need a real resource.
	                final int filesResId = intent.getIntExtra(intentFilesResId, 0);
	                final int titlesResId = intent.getIntExtra(intentTitlesResId, 0);
	                final int descriptionsResId = intent.getIntExtra(intentDescriptionsResId, 0);
	                final int trackTypesResId = intent.getIntExtra(intentTrackTypesResId, 0);
	                final String filePath = intent.getStringExtra(intentFilePath);
	                // A null path passes this check; savePlaylist then reports ERROR_SAVING.
	                final boolean savePlaylist = !"".equals(filePath) && intent.getBooleanExtra(intentSaveAfterExpanding, false);
	                
	                if (cancelled) {
	                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                        broadcastError(null, readOnlyPlaylist.id);
	                } else if (readOnlyPlaylist != null) {
	                    final Resources resources = getResources();
	                    if (resources != null) {
	                        // The new playlist keeps the cached playlist's id and name and copies
	                        // its folder, source, shuffle and repeat settings. Its tracks come
	                        // from four parallel string arrays.
	                        playlistExpander = new Playlist.PlaylistBuilder(readOnlyPlaylist.id, readOnlyPlaylist.name);
	                        if (playlistExpander != null) {
	                            final String[] trackFiles = resources.getStringArray(filesResId);
	                            final String[] trackTitles = resources.getStringArray(titlesResId);
	                            final String[] trackDescriptions = resources.getStringArray(descriptionsResId);
	                            final String[] trackTypes = resources.getStringArray(trackTypesResId);
	                            playlistExpander.folder = readOnlyPlaylist.folder;
	                            playlistExpander.source = readOnlyPlaylist.source;
	                            playlistExpander.shuffleMode = readOnlyPlaylist.shuffleMode;
	                            playlistExpander.repeatMode = readOnlyPlaylist.repeatMode;
	                            playlist = playlistExpander.addTracks(trackFiles, trackTitles, trackDescriptions, trackTypes).build();
	                        }
	                    }
	                }
	               
	                // A cancelled builder is reported as a cancellation before a null result is
	                // treated as an error.
	                if (playlistExpander != null && playlistExpander.isCancelled()) {
	                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                    broadcastError(null, originalPlaylistDateTime);
	                } else if (playlist == null) {
	                    setStatus(PlaylistStatus.ERROR_EXPANDING);
	                    broadcastError(null, originalPlaylistDateTime);
	                } else {
	                    setStatus(PlaylistStatus.EXPANDED);
	                    // AudioService is notified before the cache is replaced and the expanded
	                    // broadcast is sent.
	                    AudioService.onPlaylistExpanded(playlist);
	                    if (playlist != null) {
	                        final Intent report = new Intent();
	                        report.setAction(broadcastExpanded);
	                        report.addCategory(Intent.CATEGORY_DEFAULT);
	                        setCachedPlaylist(playlist);
	                        report.putExtra(intentPlaylistId, playlist.id);
	                        broadcastManager.sendBroadcast(report);
	                    }
	                    // The save runs after the expanded broadcast, so the status then moves on
	                    // to SAVING and then to SAVED or ERROR_SAVING.
	                    if (savePlaylist) {
	                        savePlaylist(playlist, filePath);
	                    }
	                }
                } else {
                        // With no cached playlist there is nothing to expand, so the error carries
                        // neither a file nor an id.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, null);
                }
                return;
            }
            if (actionSave.equals(action)) {
                // Setting SAVING first keeps onDestroy from cancelling the loader. A null cached
                // playlist ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filePath = intent.getStringExtra(intentFilePath);
                savePlaylist(cachedPlaylist, filePath);
                return;
            }
            // Cancel action has already been processed.
            if (actionCancel.equals(action)) return;
        }
    }
    
	/* PlaylistManager methods */
	private Playlist loadPlaylist(String fileToLoad, long loadIfNewerThanMillisecs) {
		// The playlist is returned only when the loader neither cancelled nor failed and the file
		// is fresh enough. Otherwise the result is null and the status records why.
		Playlist result = null;
		
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null) {
        	try {
        		// The time is taken before loading, so the time the load takes is not counted in
        		// the file's age.
        		final long now = System.currentTimeMillis();
        		playlistStore.load(this, fileToLoad);
        		if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
        			final long fileAgeMillisecs = now - playlistStore.timestamp;
        			// Example: with a limit of 86400000 and a timestamp 3600000 ms before now, the
        			// age is 3600000, which is within the limit, so the file is FRESH. A limit of
        			// 0 or less accepts any age. A negative age, from a timestamp after now,
        			// counts as STALE.
        			if (loadIfNewerThanMillisecs <= 0 || (fileAgeMillisecs >= 0 && fileAgeMillisecs <= loadIfNewerThanMillisecs)) {
                		result = playlistStore.toPlaylist(this);
                		setStatus(PlaylistStatus.FRESH);
                		AudioService.onPlaylistLoaded(result);
        			} else {
        				setStatus(PlaylistStatus.STALE);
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
        
        return result;
	}

    /**
     * A null playlist, or a null or empty path, skips the save and goes straight to ERROR_SAVING
     * and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filePath) {
        if ((playlist != null) && (filePath != null) && !"".equals(filePath)) {
            setStatus(PlaylistStatus.SAVING);
            // The new loader replaces playlistStore, so cancel and onDestroy act on this save.
            playlistStore = new Playlist.PlaylistLoader(playlist);
            if (playlistStore == null) {
                return;
            }
            try {
                playlistStore.save(this, filePath);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filePath);
                // Returning here skips the error path, which is reached only on invalid input or
                // an IOException.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filePath, null);
    }

    /**
     * The field serves this instance's broadcasts and onDestroy. The preferences copy serves the
     * static readers in other components.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	storeStatus("STATUS", status);
    }
    
    private void storeStatus(String tag, PlaylistStatus status) {
        final SharedPreferences sharedPreferences = getSharedPreferences(preferencesName, MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(tag, status.name());
                // commit writes synchronously, so a getStatus call made right after it sees the
                // new value.
                editor.commit();
            }
        }
    }



    /**
     * Returns UNKNOWN when no status has been stored yet; otherwise the stored enum name is mapped
     * back with valueOf.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = context.getSharedPreferences(preferencesName, MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    
    static boolean isExpanding(ContextWrapper context) {
    	return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * A max age of 0 turns off the freshness check, so the file loads whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        final Intent intent = new Intent(actionLoad, null, context, Audio95301_PlaylistManager.class);
        intent.putExtra(intentFilePath, fileName);
        intent.putExtra(intentMaxAge, 0L);
        return intent;
    }

    private void broadcastSaved(String fileName) {
        final Intent intent = new Intent();
        intent.setAction(broadcastSaved);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(intentFilePath, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The current status name is always attached, and a file name or id is added only when it is
     * not null.
     */
    private void broadcastError(String fileName, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(broadcastError);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(intentStatus, status.name());
        if (fileName != null) {
            intent.putExtra(intentFilePath, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(intentPlaylistId, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }
    

    
    public static String getActionPrefix() {
    	return actionPrefix;
    }
}
