/*
 * Loads, expands and saves playlists on the IntentService worker thread and reports each outcome
 * to in-app listeners through LocalBroadcastManager. A load reads a file through a PlaylistLoader
 * and rejects it as stale when it is older than the allowed age. An expand builds a new playlist
 * from four string-array resources plus the metadata of the current playlist, and can then save
 * it. The static current playlist is shared state: a successful load or expand sets it, and expand
 * and save read it. Every status change is kept both in a volatile field and in shared
 * preferences, so the static helpers can query it without a service instance. Cancel is handled on
 * the main thread in onStartCommand by flagging the active loader or builder, so it can stop work
 * that is already running.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio95290_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives each service instance; loads, expands and setCurrentPlaylist replace
	 * it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
	 * the main thread; savePlaylist reuses this same field for writing.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder builder;
	/**
	 * Set only by a CANCEL intent; nothing in this class clears it, so every later load or expand
	 * in the same instance reports cancellation.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager localBroadcastManager;

	static void setCurrentPlaylist(Playlist pl) {
		currentPlaylist = pl;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	public Audio95290_PlaylistManager() {
		super("Audio95290_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast helper uses this manager, and onCreate runs before any intent is
		// handled, so it is always set by then.
		localBroadcastManager = LocalBroadcastManager.getInstance(Audio95290_PlaylistManager.this);
	}

	@Override
	public void onDestroy() {
		// While the status is SAVING the loader is left alone so the write can finish; otherwise
		// an active load or save is stopped through its cacheAction.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isLoading() || loader.isSaving()) {
					loader.cacheAction = Playlist.PlaylistLoader.CacheAction.CANCEL;
				}
			}
		}
		if (builder != null) {
			if (builder.isPending() || builder.isRunning()) {
				builder.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a cancel reaches the loader
		// or builder even while onHandleIntent is busy; the intent still goes to super and later
		// hits the empty CANCEL branch below.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.cacheAction = Playlist.PlaylistLoader.CacheAction.CANCEL;
				if (builder != null)
					builder.cancel();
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
				final String fileName = intent
						.getStringExtra(EXTRA_FILENAME);
				// The default is one day, 1000 * 60 * 60 * 24 = 86,400,000 ms; a value of 0 or
				// less turns the staleness check off.
				final long maxAgeMillis = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 1000L * 60 * 60 * 24);
				Playlist pl = null;
				if ((fileName == null) || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}
				pl = loadPlaylist(fileName, maxAgeMillis);
				// Cancellation is checked after the load returns, because loadPlaylist sets no
				// status for a cancelled loader; builder may be one left behind by an earlier
				// expand in this instance.
				if (cancelled || (loader != null && loader.isCancelled())
						|| (builder != null && builder.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
					return;
				}
				if (pl != null) {
					if (pl != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent
								.setAction("com.mivorio.dev540689.app529331.Audio95290.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcastIntent
								.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = pl;
						broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
						localBroadcastManager.sendBroadcast(broadcastIntent);
					}
					return;
				}
				// Broadcast Playlist Not Loaded
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.mivorio.dev540689.app529331.Audio95290.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
				localBroadcastManager.sendBroadcast(broadcastIntent);
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// A local snapshot, so a concurrent setCurrentPlaylist cannot swap the source
				// playlist partway through the expand.
				Playlist currentPlaylist = Audio95290_PlaylistManager.currentPlaylist;
				if (currentPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String id = currentPlaylist.id;
				// A missing extra gives 0, which is not a valid resource id, so callers must
				// supply all four array ids.
				int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// A null file name passes this test; savePlaylist then rejects it and reports
				// ERROR_SAVING.
				boolean shouldSave = !"".equals(fileName)
						&& intent.getBooleanExtra(
								EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist pl = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylist.id);
				} else {
					Resources res = getResources();
					if (res != null) {
						// Assigning the field before building lets a cancel from onStartCommand
						// reach this builder.
						builder = new Playlist.PlaylistBuilder(currentPlaylist.id,
								currentPlaylist.name);
						if (builder != null) {
							// Get track arrays
							String[] files = res
									.getStringArray(filesId);
							String[] titles = res
									.getStringArray(titlesId);
							String[] descriptions = res
									.getStringArray(descriptionsId);
							String[] trackTypes = res
									.getStringArray(trackTypesId);

							// Copy metadata
							builder.folder = currentPlaylist.folder;
							builder.source = currentPlaylist.source;
							builder.shuffleMode = currentPlaylist.shuffleMode;
							builder.repeatMode = currentPlaylist.repeatMode;

							// Expand playlist
							pl = builder.addTracks(files, titles, descriptions, trackTypes)
									.build();
						}
					}
				}

				// Checked before pl, so a build that was cancelled part way is reported as
				// cancelled and not as a failure.
				if (builder != null && builder.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, id);
					return;
				}

				if (pl != null) {
					setStatus(PlaylistStatus.EXPANDED);
					
					// The audio service learns of the new playlist before listeners get the
					// broadcast.
					AudioService.onPlaylistExpanded(pl);
					
					if (pl != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.mivorio.dev540689.app529331.Audio95290.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replacing the shared playlist means a later ACTION_SAVE writes the
						// expanded version.
						Audio95290_PlaylistManager.currentPlaylist = pl;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
						localBroadcastManager.sendBroadcast(broadcastIntent);
					}
					// The save runs on this worker thread after the expand broadcast and moves the
					// status on to SAVING, then SAVED or ERROR_SAVING.
					if (shouldSave) {
						savePlaylist(pl, fileName);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, id);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever the shared playlist is; if none has been loaded or expanded,
				// savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist,
						intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				
			}
		}
	}

	/**
	 * Returns null on every failure after setting the status, except cancellation, which leaves
	 * the status at LOADING for the caller to detect.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return null;
		}
		Playlist pl = null;
		try {
			// The time is taken before reading, so the time spent loading does not count toward
			// the playlist's age.
			long timeNow = System.currentTimeMillis();
			loader.load(this, fileName);
			if (loader.isCancelled() || loader.hasFailed()) {
				if (!loader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return null;
			}
			long age = timeNow - loader.timestamp;
			// With a one-day limit, a timestamp 90,000,000 ms old is over 86,400,000 and so stale;
			// a timestamp in the future gives a negative age and is stale too.
			if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis))) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			pl = loader.toPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			
			AudioService.onPlaylistLoaded(pl);
			return pl;
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return null;
	}

	private void savePlaylist(Playlist pl, String fileName) {
		if ((pl == null) || (fileName == null) || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replaces the shared loader field, so onStartCommand and onDestroy act on this save.
		loader = new Playlist.PlaylistLoader(pl);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, fileName);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(fileName);
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}
	
	/**
	 * The field and the stored preference are always updated together.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences settings = getSharedPreferences(
				"com.mivorio.dev540689.app529331.Audio95290.PlaylistManager", 0);
		if (settings == null) {
			return;
		}
		SharedPreferences.Editor editor = settings.edit();
		if (editor == null) {
			return;
		}
		editor.putString(key, status.name());
		// commit writes synchronously on the worker thread, so getStatus sees the new value as
		// soon as setStatus returns.
		editor.commit();
	}

	/**
	 * Reads the status stored by the service; gives UNKNOWN when the preferences or the key are
	 * absent, and valueOf throws if the stored text names no constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context
				.getSharedPreferences(
						"com.mivorio.dev540689.app529331.Audio95290.PlaylistManager",
						0);
		if (settings == null) {
			return status;
		}
		if (!settings.contains("STATUS")) {
			return status;
		}
		status = PlaylistStatus.valueOf(settings.getString("STATUS",
				PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	
	/**
	 * Like the two helpers below, this depends on the stored status, not on a running service.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING ? true
				: false;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING ? true : false;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING ? true : false;
	}

	/**
	 * Max age 0 turns off the staleness check, so a load intent built here accepts a file of any
	 * age.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio95290_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	private void broadcastSaved(String fileName) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev540689.app529331.Audio95290.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * The status name is always attached; the file name and playlist id are added only when not
	 * null.
	 */
	private void broadcastError(String fileName, String id) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev540689.app529331.Audio95290.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null)
			intent.putExtra(EXTRA_FILENAME, fileName);
		if (id != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, id);
		localBroadcastManager.sendBroadcast(intent);
	}

	public static String getPrefix() {
		return "com.mivorio.dev540689.app529331.Audio95290.PlaylistManager.";
	}

	/**
	 * These action strings share the prefix from getPrefix, which also ends each broadcast name
	 * above.
	 */
	public static final String ACTION_LOAD = getPrefix() + "action.LOAD";
	public static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
	public static final String ACTION_SAVE = getPrefix() + "action.SAVE";
	public static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";

	// Extras use a prefix without the "Audio95290." part
	public static final String EXTRA_FILENAME = "com.mivorio.dev540689.app529331.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev540689.app529331.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev540689.app529331.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev540689.app529331.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.mivorio.dev540689.app529331.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev540689.app529331.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev540689.app529331.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev540689.app529331.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev540689.app529331.PlaylistManager.extra.TRACK_TYPES_RES_ID";

}
