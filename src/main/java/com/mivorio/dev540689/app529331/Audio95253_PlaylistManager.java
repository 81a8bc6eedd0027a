package com.mivorio.dev540689.app529331;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio95253_PlaylistManager extends IntentService {

	/**
	 * Static, so the playlist outlives each service instance and is shared with the package
	 * through the accessors below.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Package protected method to specify the current playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist) { Audio95253_PlaylistManager.currentPlaylist = playlist; }
	
	/**
	 * Package protected method to obtain the current playlist.
	 */
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	
	
	public static final String ACTION_PREFIX = "com.mivorio.dev540689.app529331.Audio95253.PlaylistManager.";
	public static String getActionPrefix() { return ACTION_PREFIX; }
	
	/**
	 * Load playlist file. If the file isn't found, does not exist, or is older
	 * than the supplied amount of time, a broadcast is raised.
	 */
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	/**
	 * Expand the current playlist and optionally save it.
	 */
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	/**
	 * Save the current playlist to the given file.
	 */
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	/**
	 * Cancel an expansion or file loading operation that is currently in progress.
	 */
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	public static final String EXTRA_FILENAME = "com.mivorio.dev540689.app529331.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev540689.app529331.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev540689.app529331.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev540689.app529331.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev540689.app529331.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev540689.app529331.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev540689.app529331.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.mivorio.dev540689.app529331.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev540689.app529331.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * Successfully loaded the playlist file contained in the specified filename.<br/>
	 * <b>Extras</b>:<ul>
	 * <li><i>EXTRA_FILENAME</i>: the playlist file that was loaded.</li>
	 * <li><i>EXTRA_PLAYLIST_ID</i>: the playlist ID.</li>
	 * </ul>
	 */
	public static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	/**
	 * Unable to load the playlist file, for example because it didn't exist or was too old.<br/>
	 * <b>Extras</b>:<ul>
	 * <li><i>EXTRA_STATUS</i>: the playlist handler status.</li>
	 * <li><i>EXTRA_FILENAME</i>: the playlist file that was requested.</li>
	 * </ul>
	 */
	public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	/**
	 * Successfully expanded the playlist file.<br/>
	 * <b>Extras</b>:<ul>
	 * <li><i>EXTRA_PLAYLIST_ID</i>: the playlist ID.</li>
	 * </ul>
	 */
	public static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	/**
	 * Successfully saved the playlist file.<br/>
	 * <b>Extras</b>:<ul>
	 * <li><i>EXTRA_FILENAME</i>: the playlist file that was saved.</li>
	 * </ul>
	 */
	public static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	/**
	 * Problem handling the playlist file. Could be one of the following
	 * <ul>
	 * <li>Request to cancel loading of a playlist succeeded.</li>
	 * <li>Request to cancel expansion of a playlist succeeded.</li>
	 * <li>Problem encountered during load, save, or expansion operations.</li>
	 * </ul>
	 * <b>Extras</b>:<ul>
	 * <li><i>EXTRA_STATUS</i>: the playlist handler status.</li>
	 * <li><i>EXTRA_FILENAME</i>: the file involved when the problem occurred.</li>
	 * <li><i>EXTRA_PLAYLIST_ID</i>: the playlist ID.</li>
	 * </ul>
	 */
	public static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	/**
	 * These fields are volatile because the main thread (onStartCommand, onDestroy) writes them
	 * while the worker thread in onHandleIntent reads them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	private volatile boolean cancelled;

	public Audio95253_PlaylistManager() {
		super("Audio95253_PlaylistManager");
	}

	@Override public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override public void onDestroy() {
		// A save in progress is left to finish. Only a running load or save on a loader is told to
		// cancel, and only when the service is not in the SAVING state.
		if(status != PlaylistStatus.SAVING && playlistFile != null) {
			if(playlistFile.isLoading() || playlistFile.isSaving())
				playlistFile.cacheAction = Playlist.PlaylistLoader.CacheAction.CANCEL;
		}
		if(playlistExpander != null) {
			if(playlistExpander.isPending() || playlistExpander.isRunning())
				playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Cancel is handled here on the main thread because onHandleIntent runs queued intents one at
	 * a time and would only see it after the current load or expansion ends. The intent is still
	 * passed to super below, so it is queued and reaches the empty ACTION_CANCEL branch.
	 */
	@Override public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			final String action = intent.getAction();
			if(ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if(playlistFile != null)
					playlistFile.cacheAction = Playlist.PlaylistLoader.CacheAction.CANCEL;
				if(playlistExpander != null)
					playlistExpander.cancel();
				// Stop the service once the running operations were told to cancel.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override protected void onHandleIntent(Intent intent) {
		if(intent == null) return;

		final String action = intent.getAction();

		if(ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The default maximum age is 24 h: 24 * 60 * 60 * 1000 = 86,400,000 ms.
			final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
			if(filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			// Attempt to load this playlist file.
			final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
			// If the operation was cancelled, abort. Send a ACTION_ERROR message.
			if(cancelled || (playlistFile != null && playlistFile.isCancelled())
					|| (playlistExpander != null && playlistExpander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			// If the playlist couldn't be loaded, indicate why to broadcast listeners.
			if(playlist == null) {
				// The EXTRA_STATUS sent here is whatever loadPlaylist last set: NOT_FOUND, STALE
				// or ERROR_LOADING. If the load is neither cancelled nor failed, it stays LOADING.
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
				return;
			}
			// Keep track of the playlist that was loaded for subsequent use.
			currentPlaylist = playlist;
			final Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(broadcastIntent);
		} else
		if(ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Read the static once so that a playlist set concurrently cannot change the source
			// partway through this expansion.
			final Playlist sourcePlaylist = currentPlaylist;
			if(sourcePlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String playlistId = sourcePlaylist.id;
			// All four resource IDs must be supplied. 0 is not a valid resource ID, and
			// getStringArray throws Resources.NotFoundException for it.
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// An empty filename turns saving off. A null filename passes this test, but
			// savePlaylist then rejects it with ERROR_SAVING.
			final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			Playlist expandedPlaylist = null;
			if(cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, sourcePlaylist.id);
			} else {
				if(sourcePlaylist != null) {
					final Resources resources = getResources();
					if(resources != null) {
						playlistExpander = new Playlist.PlaylistBuilder(sourcePlaylist.id,
								sourcePlaylist.name);
						if(playlistExpander != null) {
							final String[] fileInfo = resources.getStringArray(filesResId);
							final String[] titleInfo = resources.getStringArray(titlesResId);
							final String[] descriptionInfo = resources.getStringArray(descriptionsResId);
							final String[] trackTypeInfo = resources.getStringArray(trackTypesResId);
							playlistExpander.folder = sourcePlaylist.folder;
							playlistExpander.source = sourcePlaylist.source;
							playlistExpander.shuffleMode = sourcePlaylist.shuffleMode;
							playlistExpander.repeatMode = sourcePlaylist.repeatMode;
							expandedPlaylist = playlistExpander.addTracks(fileInfo, titleInfo, descriptionInfo,
									trackTypeInfo).build();
						}
					}
				}
			}
			// This check comes after build so that a cancel arriving during addTracks reports
			// CANCELLED_EXPANDING instead of EXPANDED.
			if(playlistExpander != null && playlistExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			if(expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService is told before listeners get the broadcast, and before
				// currentPlaylist is replaced.
				AudioService.onPlaylistExpanded(expandedPlaylist);
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				currentPlaylist = expandedPlaylist;
				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
				broadcastManager.sendBroadcast(broadcastIntent);
				// Saving runs after the EXPANDED broadcast, so the stored status moves on to SAVED
				// or ERROR_SAVING.
				if(saveAfterExpanding)
					savePlaylist(expandedPlaylist, filename);
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else
		if(ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(currentPlaylist, filename);
		} else
		if(ACTION_CANCEL.equals(action)) {
		}
	}

	/**
	 * Saves a playlist object to the given file and broadcasts the result.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {

		// A null playlist, null filename or empty filename is reported as ERROR_SAVING without
		// touching any file.
		if(playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		playlistFile = new Playlist.PlaylistLoader(playlist);
		if(playlistFile == null) return;
		try {
			playlistFile.save(this, filename);
		} catch(IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVED);
		broadcastSaved(filename);
	}
	
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		playlistFile = new Playlist.PlaylistLoader();
		if(playlistFile != null) {
			try {
				// The time is taken before loading so that the time spent reading does not add to
				// the file's age.
				final long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				if(!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
					long timestamp = playlistFile.timestamp;
					long ageMillis = now - timestamp;
					// A maxAgeMillis of 0 or less turns off the age check, which is what
					// createLoadIntent relies on. A negative age means a timestamp in the future
					// and also counts as stale. Example: with the default 86,400,000 ms, a file
					// saved 90,000,000 ms ago is STALE.
					if(maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						// Status becomes FRESH only after toPlaylist succeeds.
						final Playlist playlist = playlistFile.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
						return playlist;
					}
				} else if(playlistFile.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch(FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch(IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return null;
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		storeStatus("STATUS", status);
	}

	private void storeStatus(final String key, final PlaylistStatus status) {
		// The preferences file is named after ACTION_PREFIX without its trailing dot. getStatus
		// must use the same name or it will always report UNKNOWN.
		final SharedPreferences sharedPreferences = getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);
		if(sharedPreferences == null) return;
		final SharedPreferences.Editor editor = sharedPreferences.edit();
		if(editor == null) return;
		editor.putString(key, status.name());
		// commit writes synchronously on the worker thread before the operation continues.
		editor.commit();
	}

	/**
	 * Class method that allows external classes to find out what the last status of the PlaylistManager
	 * was without being bound to the service. An application-unique shared preference is used to store
	 * the setting.
	 * @param ctx a ContextWrapper to be used in the API call.
	 * @return a PlaylistStatus
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx) {
		// This returns the last persisted status, not whether the service is actually running an
		// operation.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences sharedPreferences = ctx.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);
		if(sharedPreferences != null && sharedPreferences.contains("STATUS")) {
			// valueOf throws IllegalArgumentException if the stored name is no longer a
			// PlaylistStatus constant.
			status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper ctx) {
		return getStatus(ctx) == PlaylistStatus.EXPANDING;
	}
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		final PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		final PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static Intent createLoadIntent(Context ctx, final String filename) {
		// A max age of 0 means any file age is accepted.
		Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio95253_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // Allow the file to be as old as it gets.

		return intent;
	}
	private void broadcastSaved(final String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	/**
	 * Convenience method to send an error broadcast with extras.
	 */
	private void broadcastError(String filename, String playlistId) {
		// A null filename or playlistId is left out of the extras rather than sent as null.
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is read at send time, so setStatus must be called before this method.
		intent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if(playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}
}
