/*
 * Runs playlist jobs on the IntentService worker thread and reports each result through local
 * broadcasts. Callers start it with LOAD, EXPAND, SAVE or CANCEL intents. CANCEL is acted on in
 * onStartCommand, so it takes effect while other intents are still queued. The jobs share the
 * static currentPlaylist: loads and expansions replace it, and EXPAND and SAVE read it. A status
 * value is kept in memory and in shared preferences, so other components can query it through
 * readStatus and its helpers. The loader and expander fields hold the active workers so that
 * cancellation and onDestroy can reach them.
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

public class Audio95278_PlaylistManager extends IntentService {
	// ---------------------- Constants ----------------------

	private static final String ACTION_PREFIX = "com.mivorio.dev540689.app529331.Audio95278.PlaylistManager.";
	
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	
	/**
	 * Private preferences file whose only key, PREFKEY_STATUS, holds the enum name of the last
	 * status.
	 */
	private static final String PREFERENCE_NAME = "com.mivorio.dev540689.app529331.Audio95278.PlaylistManager";
	
	private static final String PREFKEY_STATUS = "STATUS";
	
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String EXTRA_STATUS = "com.mivorio.dev540689.app529331" + ".PlaylistManager.extra.STATUS";

	private static final String EXTRA_FILENAME = "com.mivorio.dev540689.app529331" + ".PlaylistManager.extra.FILENAME";

	/**
	 * When this extra is absent the LOAD handler uses one day. createLoadIntent sets it to 0,
	 * which turns the age check off.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev540689.app529331" + ".PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev540689.app529331" + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev540689.app529331" + ".PlaylistManager.extra.PLAYLIST_ID";

	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev540689.app529331" + ".PlaylistManager.extra.FILES_RES_ID";
	
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev540689.app529331" + ".PlaylistManager.extra.TITLES_RES_ID";
	
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev540689.app529331" + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev540689.app529331" + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

	// ---------------------- Variables ----------------------
	
	private static Playlist currentPlaylist;

	/**
	 * Every change goes through setStatus, which also persists it. The error and not-loaded
	 * broadcasts send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcaster;

	/**
	 * Volatile because onStartCommand and onDestroy read it on the main thread while the worker
	 * thread replaces it.
	 */
	private volatile Playlist.PlaylistLoader loader;

	private volatile Playlist.PlaylistBuilder expander;

	/**
	 * Set by CANCEL on the main thread and never cleared in this class, so it affects every later
	 * LOAD and EXPAND handled by this instance.
	 */
	private volatile boolean cancelled;

	// ---------------------- Methods ----------------------
	
	/**
	 * Sets the current playlist.
	 * 
	 * @param playlist
	 *        the playlist.
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();

		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Make sure the cancel flag is turned on
		if ((status != PlaylistStatus.SAVING) && (loader != null)) {
			if (loader.isLoading() || loader.isSaving()) {
				loader.cacheAction = Playlist.PlaylistLoader.CacheAction.CANCEL;
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Handle actions that can be executed in parallel with the intent queue
		if (intent != null) {
			final String action = intent.getAction();

			// Handled here rather than in onHandleIntent, which would reach it only after every
			// earlier queued intent had finished.
			if (ACTION_CANCEL.equals(action)) {
				// Set a flag
				cancelled = true;

				// Cancel the loader, if active
				if (loader != null) {
					loader.cacheAction = Playlist.PlaylistLoader.CacheAction.CANCEL;
				}
				// Cancel the expander, if active
				if (expander != null) {
					expander.cancel();
				}

				stopSelf();
			}
		}

		// The intent, CANCEL included, is still queued for onHandleIntent, where CANCEL does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * IntentService must override this to handle any Intents it receives.
	 * 
	 * @param intent
	 *        the Intent.
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		Playlist newPlaylist;
		Resources r;
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				// First get loader parameters (default maximum age: one day)
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// 86400000 ms is 24 × 60 × 60 × 1000, one day.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(fileName, null);
				} else {
					// Then load the playlist
					newPlaylist = loadPlaylist(fileName, maxAgeMillisecs);
					// Checked after load returns, because loading runs synchronously on this
					// thread. A cancelled expander left from an earlier EXPAND also marks this
					// load as cancelled.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(fileName, null);
					} else if (newPlaylist == null) {
						broadcastPlaylistNotLoaded(fileName);
					} else {
						broadcastPlaylistLoaded(newPlaylist, fileName);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				boolean saveAfterExpanding = false;
				String fileName;
				newPlaylist = null;

				// Get the master playlist
				final Playlist masterPlaylist = currentPlaylist;
				if (masterPlaylist != null) {
					final String masterPlaylistId = masterPlaylist.id;

					final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					fileName = intent.getStringExtra(EXTRA_FILENAME);
					// A null file name also passes this check. savePlaylist then rejects it and
					// reports ERROR_SAVING.
					if (!"".equals(fileName)) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, masterPlaylist.id);
					} else {
						// Expand the master playlist
						if (masterPlaylist != null) {
							r = getResources();
							if (r != null) {
								// Stored in the field before use, so a CANCEL arriving during the
								// build can call cancel on it.
								expander = new Playlist.PlaylistBuilder(masterPlaylist.id, masterPlaylist.name);
								if (expander != null) {
									final String[] files = r.getStringArray(filesResID);

									final String[] titles = r.getStringArray(titlesResID);

									final String[] descriptions = r.getStringArray(descriptionsResID);

									final String[] trackTypes = r.getStringArray(trackTypesResID);

									// Copy defaults from master
									expander.folder = masterPlaylist.folder;
									expander.source = masterPlaylist.source;
									expander.shuffleMode = masterPlaylist.shuffleMode;
									expander.repeatMode = masterPlaylist.repeatMode;

									// addTracks takes the four resource arrays exactly as read,
									// and build yields the expanded playlist.
									newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					// Cancellation is tested first, so a cancelled build is reported as cancelled
					// even if build returned a playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, masterPlaylistId);
					} else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told before the broadcast goes out, and
						// broadcastPlaylistExpanded also makes the result the current playlist.
						AudioService.onPlaylistExpanded(newPlaylist);

						broadcastPlaylistExpanded(newPlaylist);

						if (saveAfterExpanding) {
							// savePlaylist sets SAVING and then SAVED or ERROR_SAVING, so the
							// persisted status no longer reads EXPANDED.
							savePlaylist(newPlaylist, fileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendErrorBroadcast(null, masterPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// If currentPlaylist is null or the name is null or empty, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, fileName);
			} else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand
			}
		}
	}

	/**
	 * Returns a playlist only if the load was neither cancelled nor failed and the file is fresh.
	 * Otherwise it returns null after setting the status.
	 */
	private Playlist loadPlaylist(final String fileName, final long maxAgeMillisecs) {
		long fileAgeMillisecs;
		final long timeInMillisecs;
		Playlist newPlaylist;
		newPlaylist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so age is measured from when the request
				// started.
				timeInMillisecs = System.currentTimeMillis();
				loader.load(this, fileName);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					fileAgeMillisecs = timeInMillisecs - loader.timestamp;
					// With maxAge 86400000 and a timestamp two days old, age is 172800000 > max,
					// so the result is STALE and null. A future timestamp, giving a negative age,
					// is also stale. A maxAge of 0 or less skips the check.
					if (maxAgeMillisecs > 0 && (fileAgeMillisecs < 0 || fileAgeMillisecs > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						// We have our playlist!
						newPlaylist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						AudioService.onPlaylistLoaded(newPlaylist);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (final FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return newPlaylist;
	}

	/**
	 * The only successful path is the early return. Invalid input or an IOException falls through
	 * to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String fileName) {
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);

			// Save current playlist
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				sendSavedBroadcast(fileName);

				return;
			} catch (final IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		sendErrorBroadcast(fileName, null);
	}

	/**
	 * Keeps the in-memory status and the persisted copy in step. Both are written on every change.
	 */
	private void setStatus(final PlaylistStatus status) {
		// Save the status in volatile memory
		this.status = status;

		// Also persist it
		persistStatus(PREFKEY_STATUS, status);
	}

	private void persistStatus(final String key, final PlaylistStatus value) {
		final SharedPreferences preferences = getSharedPreferences(PREFERENCE_NAME, MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so a readStatus call made after this returns sees
				// the new value.
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when nothing has been stored. valueOf throws IllegalArgumentException for a
	 * stored name that matches no constant.
	 */
	static PlaylistStatus readStatus(final ContextWrapper cw) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences preferences = cw.getSharedPreferences(PREFERENCE_NAME, MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains(PREFKEY_STATUS)) {
				// Decode the status
				result = PlaylistStatus.valueOf(preferences.getString(PREFKEY_STATUS,
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}

	static boolean isExpanding(final ContextWrapper cw) {
		return readStatus(cw) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING also counts as loading here.
	 */
	static boolean isLoading(final ContextWrapper cw) {
		final PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper cw) {
		final PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * A maximum age of 0 disables the staleness check, so a cached file of any age is accepted.
	 */
	static Intent createLoadIntent(final Context context, final String fileName) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio95278_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}

	private void broadcastPlaylistLoaded(final Playlist playlist, final String fileName) {
		if (playlist != null) {
			final Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);

			// Keep the loaded playlist as the current one
			setCurrentPlaylist(playlist);
			intent.putExtra(EXTRA_FILENAME, fileName);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistNotLoaded(final String fileName) {
		// Send a broadcast with the loading status
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		// The status here is STALE, NOT_FOUND, ERROR_LOADING, or LOADING when the load was
		// cancelled without failing.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, fileName);
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(final Playlist playlist) {
		if (playlist != null) {
			final Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
			// Keep the expanded playlist as the current one
			setCurrentPlaylist(playlist);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(intent);
		}
	}

	private void sendSavedBroadcast(final String fileName) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * File name and playlist id are added only when non-null, so receivers must allow for either
	 * being absent.
	 */
	private void sendErrorBroadcast(final String fileName, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			intent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Default constructor. Gives the IntentService class a worker thread name.
	 */
	public Audio95278_PlaylistManager() {
		// The name given to super names the worker thread that runs onHandleIntent.
		super("Audio95278_PlaylistManager");
	}
}
