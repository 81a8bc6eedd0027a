/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread, one queued
 * intent at a time, chosen by the intent action. Each step records a PlaylistStatus in a field and
 * in shared preferences, and reports its outcome to in-process receivers through local broadcasts.
 * A loaded or expanded playlist is kept in the static lastPlaylist, which EXPAND and SAVE read, so
 * a LOAD or setLastPlaylist call must come first. Cancel requests arrive through onStartCommand on
 * the main thread and set flags that the running worker step checks. Static helpers let other
 * components read the stored status without binding to the service.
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

public class Audio95294_PlaylistManager extends IntentService {
	/**
	 * Shared-preferences file where setStatus stores the latest status name under PREF_KEY_STATUS,
	 * and where getStatus reads it back.
	 */
	public static final String PREFS_NAME = "com.mivorio.dev540689.app529331.Audio95294.PlaylistManager";
	public static final String PREF_KEY_STATUS = "STATUS";
	protected static final String ACTION_PREFIX = "com.mivorio.dev540689.app529331.Audio95294.PlaylistManager.";
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	/**
	 * These actions are sent through LocalBroadcastManager, so only receivers registered in this
	 * process get them.
	 */
	public static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_ERROR = BROADCAST_PREFIX + "ERROR";
	// Extras use a prefix without the "Audio95294." part
	public static final String EXTRA_PREFIX = "com.mivorio.dev540689.app529331.PlaylistManager.extra.";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RESOURCE_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RESOURCE_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RESOURCE_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RESOURCE_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent reads and writes them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Set only by a cancel intent, and nothing in this class clears it, so intents handled later
	 * by the same instance also see it.
	 */
	private volatile boolean cancelled;

	/**
	 * Static, so it outlives a single service instance and passes the playlist from LOAD to later
	 * EXPAND and SAVE intents.
	 */
	private static Playlist lastPlaylist;

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	static void setLastPlaylist(Playlist value)
	{
		lastPlaylist = value;
	}

	static Playlist getLastPlaylist()
	{
		return lastPlaylist;
	}
	public Audio95294_PlaylistManager() {
		super("Audio95294_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created here rather than in the constructor because getInstance needs a usable context.
		this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader's cache action is left unchanged, so destroying the service
		// does not mark a save in progress as cancelled.
		if (status != PlaylistStatus.SAVING) {
			if ((this.loader != null) && (this.loader.isLoading() || this.loader.isSaving())) {
				this.loader.cacheAction = Playlist.PlaylistLoader.CacheAction.CANCEL;
			}
		}
		if ((this.expander != null) && (this.expander.isPending() || this.expander.isRunning())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs before the intent is queued, so a cancel takes effect on work
		// already running instead of waiting behind it. The intent still goes on to super, where
		// onHandleIntent treats it as a no-op.
		if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
			this.cancelled = true;
			if (this.loader != null) {
				this.loader.cacheAction = Playlist.PlaylistLoader.CacheAction.CANCEL;
			}
			if (this.expander != null) {
				this.expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// defaults to one day
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			// A missing or empty name fails before any loader is created.
			if ((filename == null) || ("".equals(filename))) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				sendErrorBroadcast(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAge);
			// Checked after loading returns, so a cancel that arrived during the load turns any
			// result into CANCELLED_LOADING.
			if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled()))) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				sendErrorBroadcast(filename, null);
				return;
			}
			// Without a cancel, a null result means loadPlaylist left STALE, NOT_FOUND or
			// ERROR_LOADING in status, which receivers get in EXTRA_STATUS.
			if (playlist == null) {
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_STATUS, this.status.name());
				broadcast.putExtra(EXTRA_FILENAME, filename);
				this.broadcastManager.sendBroadcast(broadcast);
				return;
			}
			if (playlist != null) {
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// Stored before sending, so a receiver that calls getLastPlaylist gets this
				// playlist.
				lastPlaylist = playlist;
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				this.broadcastManager.sendBroadcast(broadcast);
			}
		}
		else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = lastPlaylist;
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				sendErrorBroadcast(null, null);
				return;
			}
			String playlistId = playlist.id;
			// Ids default to 0 when the extra is absent.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RESOURCE_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RESOURCE_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESOURCE_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RESOURCE_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// For example, an empty filename gives false whatever the flag is; a null filename
			// passes this test, and savePlaylist then reports ERROR_SAVING.
			boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			Playlist expandedPlaylist;
			if (this.cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				sendErrorBroadcast(null, playlist.id);
				expandedPlaylist = null;
			}
			else if (playlist == null) {
				expandedPlaylist = null;
			}
			else {
				Resources resources = getResources();
				if (resources == null) {
					expandedPlaylist = null;
				}
				else {
					// The builder gets the id and name, and the copied folder, source, shuffle and
					// repeat settings carry over. The tracks come from four string arrays, one
					// each for files, titles, descriptions and track types.
					this.expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
					if (this.expander == null) {
						expandedPlaylist = null;
					}
					else {
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);
						this.expander.folder = playlist.folder;
						this.expander.source = playlist.source;
						this.expander.shuffleMode = playlist.shuffleMode;
						this.expander.repeatMode = playlist.repeatMode;
						expandedPlaylist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			// A cancel during the build wins over a built result.
			if ((this.expander != null) && (this.expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				sendErrorBroadcast(null, playlistId);
				return;
			}
			if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService is told about the expanded playlist before the broadcast is sent.
				AudioService.onPlaylistExpanded(expandedPlaylist);
				if (expandedPlaylist != null) {
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Replacing lastPlaylist means a later SAVE writes the expanded version.
					lastPlaylist = expandedPlaylist;
					broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					this.broadcastManager.sendBroadcast(broadcast);
				}
				if (saveAfterExpanding) {
					savePlaylist(expandedPlaylist, filename);
				}
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				sendErrorBroadcast(null, playlistId);
			}
		}
		else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Uses whatever lastPlaylist holds; if it is null, savePlaylist sets ERROR_SAVING.
			savePlaylist(lastPlaylist, filename);
		}
		else if (ACTION_CANCEL.equals(action)) {
			// cancelling is handled in onStartCommand
		}
	}

	/**
	 * Returns a playlist only when it was read and its age fits maxAgeMillis; otherwise it returns
	 * null and status records why.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			try {
				// Taken before load, so the age is measured from when the request began.
				long now = System.currentTimeMillis();
				this.loader.load(this, filename);
				if ((this.loader.isCancelled()) || (this.loader.hasFailed())) {
					// A cancelled load leaves status at LOADING, and the caller then sets
					// CANCELLED_LOADING.
					if (!this.loader.isCancelled()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}
				long age = now - this.loader.timestamp;
				// Example: with the one-day default, a timestamp two hours old gives age 7200000,
				// which is within 86400000, so the result is FRESH. A timestamp in the future
				// gives a negative age, so the result is STALE. A maxAge of 0 or less accepts any
				// age.
				if ((maxAgeMillis <= 0L) || ((age >= 0L) && (age <= maxAgeMillis))) {
					playlist = this.loader.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
				else {
					setStatus(PlaylistStatus.STALE);
				}
			}
			catch (FileNotFoundException e) {
				// Caught before IOException because it is a subclass; a missing file gives
				// NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replaces the loading loader, so onStartCommand and onDestroy now act on this save.
		this.loader = new Playlist.PlaylistLoader(playlist);
		if (this.loader == null) {
			return;
		}
		try
		{
			// On success, status and broadcast follow in that order; any IOException skips both
			// and reports ERROR_SAVING.
			this.loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			sendSavedBroadcast(filename);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
		}
	}

	private void setStatus(PlaylistStatus status) {
		// The field feeds the EXTRA_STATUS of broadcasts, and the preference serves other
		// components through getStatus.
		this.status = status;
		putStatus(PREF_KEY_STATUS, status);
	}

	private void putStatus(String key, PlaylistStatus value)
	{
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs == null) {
			return;
		}
		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null) {
			return;
		}
		editor.putString(key, value.name());
		// commit writes synchronously, so the stored status is in place before any broadcast that
		// follows; blocking is acceptable on the worker thread.
		editor.commit();
	}

	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if ((prefs != null) && (prefs.contains(PREF_KEY_STATUS))) {
			// valueOf throws IllegalArgumentException on a name that is not a PlaylistStatus
			// constant; putStatus writes only constant names.
			status = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio95294_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist accept the saved playlist however old it is.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	private void sendSavedBroadcast(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		this.broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Always carries the current status; the filename and playlist id are added only when they are
	 * non-null.
	 */
	private void sendErrorBroadcast(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcastManager.sendBroadcast(broadcast);
	}

}
