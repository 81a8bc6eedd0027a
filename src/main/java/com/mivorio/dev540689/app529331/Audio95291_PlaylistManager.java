/*
 * Runs playlist load, expand and save jobs one intent at a time on the IntentService worker
 * thread, reporting each outcome as a local broadcast and recording progress as a status in shared
 * preferences. A load reads a stored playlist through a PlaylistLoader, rejects it when it is
 * older than the allowed age, and publishes it as the static current playlist. An expand rebuilds
 * that current playlist with tracks from four string-array resources, then can save it. Cancel
 * intents are caught in onStartCommand on the main thread and set flags that the worker checks
 * between steps, while static helpers let other code read the stored status.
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

public class Audio95291_PlaylistManager extends IntentService {

	private static final String ACTION_LOAD = "com.mivorio.dev540689.app529331.Audio95291.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev540689.app529331.Audio95291.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev540689.app529331.Audio95291.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev540689.app529331.Audio95291.PlaylistManager.action.CANCEL";
	/**
	 * Used only when a load intent lacks the max-age extra; createLoadIntent always puts 0, which
	 * turns the age check off.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000; // 1 day
	private static final String EXTRA_FILENAME = "com.mivorio.dev540689.app529331.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev540689.app529331.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev540689.app529331.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev540689.app529331.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev540689.app529331.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev540689.app529331.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev540689.app529331.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev540689.app529331.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.mivorio.dev540689.app529331.PlaylistManager.extra.STATUS";
	
	private static final String BROAD_PLAYLIST_LOADED = "com.mivorio.dev540689.app529331.Audio95291.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROAD_PLAYLIST_NOT_LOADED = "com.mivorio.dev540689.app529331.Audio95291.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROAD_PLAYLIST_EXPANDED = "com.mivorio.dev540689.app529331.Audio95291.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROAD_PLAYLIST_SAVED = "com.mivorio.dev540689.app529331.Audio95291.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROAD_ERROR = "com.mivorio.dev540689.app529331.Audio95291.PlaylistManager.broadcast.ERROR";
	
	private static final String PREFS_NAME = "com.mivorio.dev540689.app529331.Audio95291.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";

    /**
     * Static so the playlist outlives each service instance; load and expand replace it, and
     * expand and save read it, so both need an earlier successful load or a setCurrentPlaylist
     * call.
     */
    private static Playlist currentPlaylist = null;
	
	/**
	 * These fields are volatile because the main thread (onStartCommand, onDestroy) and the worker
	 * thread (onHandleIntent) each write what the other reads.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistBuilder playlistBuilder;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcaster;

	public Audio95291_PlaylistManager() {
		super("Audio95291_PlaylistManager");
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
		// A save in progress is left to finish; only a loader that is still loading, or one that
		// is saving outside the SAVING status, gets its cacheAction set to CANCEL.
		if (status != PlaylistStatus.SAVING) {
			if (playlistStore != null && (playlistStore.isLoading() || playlistStore.isSaving())) {
				playlistStore.cacheAction = Playlist.PlaylistLoader.CacheAction.CANCEL;
			}
		}
		if (playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
			playlistBuilder.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Runs on the main thread as soon as the intent arrives, so cancellation reaches a job
			// the worker is already running; the intent is still queued by super and does nothing
			// in onHandleIntent.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistStore != null) {
					playlistStore.cacheAction = Playlist.PlaylistLoader.CacheAction.CANCEL;
				}
				if (playlistBuilder != null) {
					playlistBuilder.cancel();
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
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A max age of 0 or less skips the staleness check in loadPlaylist.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				// Checked after loadPlaylist returns, so a playlist that loaded fully is still
				// dropped if a cancel arrived during the load.
				if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					if (playlist != null) {
						final Intent nintent = new Intent();
						nintent.setAction(BROAD_PLAYLIST_LOADED);
						nintent.addCategory(Intent.CATEGORY_DEFAULT);
				        // Set before the broadcast is sent, so receivers can fetch the new
				        // playlist through getCurrentPlaylist.
				        currentPlaylist = playlist;
						nintent.putExtra(EXTRA_FILENAME, filename);
						nintent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(nintent);
					}
				} else {
					final Intent nintent = new Intent();
					nintent.setAction(BROAD_PLAYLIST_NOT_LOADED);
					nintent.addCategory(Intent.CATEGORY_DEFAULT);
					// A null result carries the reason set by loadPlaylist, such as STALE,
					// NOT_FOUND or ERROR_LOADING.
					nintent.putExtra(EXTRA_STATUS, status.name());
					nintent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(nintent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Read once into a local, so a later setCurrentPlaylist call cannot swap the
				// playlist during the build.
				final Playlist playlistToBuild = currentPlaylist;
				if (playlistToBuild == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				Playlist playlist = null;
				final String sourcePlaylistId = playlistToBuild.id;
				// Missing ids default to 0, and getStringArray throws Resources.NotFoundException
				// for an id it cannot resolve, so callers must supply all four.
				final int filesrid = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int trackTitlesrid = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int trackDescrsrid = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypes  = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test; with the flag set, savePlaylist then rejects
				// it and broadcasts ERROR_SAVING after the expanded broadcast.
				final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistToBuild.id);					
				} else if (playlistToBuild != null) {
					final Resources res = getResources();
					if (res != null) {
						// Id, name, folder, source, shuffle and repeat modes are copied from the
						// source playlist, so only the tracks come from the resource arrays.
						playlistBuilder = new Playlist.PlaylistBuilder(playlistToBuild.id, playlistToBuild.name);
						if (playlistBuilder != null) {
							final String[] filelist = res.getStringArray(filesrid);
							final String[] titles = res.getStringArray(trackTitlesrid);
							final String[] dscrs = res.getStringArray(trackDescrsrid);
							final String[] ttypes = res.getStringArray(trackTypes);
							playlistBuilder.folder = playlistToBuild.folder;
							playlistBuilder.source = playlistToBuild.source;
							playlistBuilder.shuffleMode = playlistToBuild.shuffleMode;
							playlistBuilder.repeatMode = playlistToBuild.repeatMode;
							playlist = playlistBuilder.addTracks(filelist, titles, dscrs, ttypes).build();
						}
					}
				}
				// Checks the builder's own flag, because onStartCommand or onDestroy may cancel it
				// while addTracks or build is running.
				if (playlistBuilder != null && playlistBuilder.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylistId);
					return;
				}
				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);
					if (playlist != null) {
						final Intent nintent = new Intent();
						nintent.setAction(BROAD_PLAYLIST_EXPANDED);
						nintent.addCategory(Intent.CATEGORY_DEFAULT);
				        currentPlaylist = playlist;
						nintent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(nintent);
					}
					if (saveAfterExpanding) {
						// Runs on this worker thread, so the status moves from EXPANDED to SAVING
						// and then to SAVED or ERROR_SAVING before the next intent is handled.
						savePlaylist(playlist, filename);
					}					
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, sourcePlaylistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current; when there is none, savePlaylist sets
				// ERROR_SAVING and broadcasts an error.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Returns a playlist only when the loader finished without cancellation or failure and the
	 * stored timestamp is within the age limit; otherwise it returns null, with the status giving
	 * the reason. The loader is kept in a field so cancellation can reach it.
	 */
	private Playlist loadPlaylist(final String fileName, final long maxAgeMillisecs) {
		Playlist result = null;
		Playlist.PlaylistLoader builder = playlistStore = new Playlist.PlaylistLoader();
		if (builder != null) {
			try {
				long timeCheckpoint = System.currentTimeMillis();
				playlistStore.load(this, fileName);
				if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
					// For example, with the one-day default, a file stamped 30 minutes ago has age
					// 1800000 ms and is FRESH; a timestamp in the future gives a negative age,
					// which counts as STALE whenever the limit is above 0.
					long playlistAge = timeCheckpoint - playlistStore.timestamp;
					if (maxAgeMillisecs > 0 && (playlistAge < 0 || playlistAge > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = playlistStore.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
			    		AudioService.onPlaylistLoaded(result);  // notify the service of the playlist loaded from file
					}
				} else if (playlistStore.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfe) {
				// Caught before IOException because FileNotFoundException is its subclass.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	private void savePlaylist(final Playlist playlist, final String fileName) {
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Kept in the field so onDestroy can see isSaving.
		playlistStore = new Playlist.PlaylistLoader(playlist);
		if (playlistStore == null) return;
		try {
			playlistStore.save(this, fileName);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(fileName);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}
	
	/**
	 * The field supplies the reason sent in broadcasts, and the stored copy lets readStatus report
	 * progress to code that does not hold this instance.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		putStatus(STATUS_KEY, newStatus);
	}
	
	private void putStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, which is acceptable here because setStatus runs on
				// the worker thread, and a readStatus call after setStatus returns sees the new
				// value.
				editor.commit();
			}
		}
	}
	
	/**
	 * Gives UNKNOWN when no status was ever stored; valueOf throws IllegalArgumentException if the
	 * stored string is not a PlaylistStatus constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_KEY)) {
			result = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Reflects the last status written, which stays stored after this service instance is
	 * destroyed.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus readStatus = readStatus(contextWrapper);
		return readStatus == PlaylistStatus.LOADING
				|| readStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus readStatus = readStatus(contextWrapper);
		return readStatus == PlaylistStatus.SAVING
				|| readStatus == PlaylistStatus.EXPANDING;
	}

	static Intent createLoadIntent(Context context, String playlistFileName) {
		Intent result = new Intent(ACTION_LOAD, null, context, Audio95291_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, playlistFileName);
		// Passing 0 disables the staleness check, so a stored playlist of any age is accepted.
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return result;
	}

	private void broadcastSaved(final String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROAD_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Callers set the status first, since its name is the only reason the receivers get.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROAD_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

    /**
     * Shared by the action and broadcast strings above, so a receiver can match them; the extra
     * keys use a shorter prefix.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev540689.app529331.Audio95291.PlaylistManager.";
    }
}
