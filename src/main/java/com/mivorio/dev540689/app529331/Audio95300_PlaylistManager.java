/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time: it loads a
 * playlist from a file, expands the current playlist with tracks from string-array resources, or
 * saves it to a file. Results go out as local broadcasts carrying the filename, playlist id or
 * status name. Each status change is kept in a volatile field and also committed to
 * SharedPreferences, so other components can query progress through readStatus and its helpers.
 * Cancel intents are handled on the main thread in onStartCommand, which flags the loader and
 * expander that the worker thread is using. The last loaded or expanded playlist is kept in a
 * static field that outlives the service instance.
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
 * Handles loading and storing the playlist in the background
 */
public class Audio95300_PlaylistManager extends IntentService {
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
	public static final String EXTRA_FILENAME = "com.mivorio.dev540689.app529331.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev540689.app529331.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev540689.app529331.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev540689.app529331.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev540689.app529331.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev540689.app529331.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Private, so intents built elsewhere fall back to the one-day default in onHandleIntent;
	 * createLoadIntent sets it to 0, which disables the age check.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev540689.app529331.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = "com.mivorio.dev540689.app529331.PlaylistManager.extra.STATUS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev540689.app529331.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String SHARED_PREFS_NAME = "com.mivorio.dev540689.app529331.Audio95300.PlaylistManager";
	private static final String SP_STATUS = "STATUS";
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
	 * it is only ever set to true, so a fresh service instance is needed to clear it.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager localBroadcastManager;

	public Audio95300_PlaylistManager() {
		super("Audio95300_PlaylistManager");
	}

	// Holds the current playlist, which is either null or the latest
	// loaded/expanded playlist.
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Static, so the playlist survives onDestroy and is shared by every instance in the process;
	 * ACTION_EXPAND and ACTION_SAVE both depend on an earlier successful load or expand.
	 */
	private static Playlist currentPlaylist;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;	
	/**
	 * Kept in fields rather than locals so onStartCommand and onDestroy can reach the work in
	 * progress from another thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish; only loads or expansions are cancelled when the
		// service goes away.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isLoading() || loader.isSaving())) {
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
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel takes effect while
		// onHandleIntent is still busy with earlier work; the cancel intent is still passed to
		// super and later reaches onHandleIntent, where it does nothing.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.cacheAction = Playlist.PlaylistLoader.CacheAction.CANCEL;
				}
				if (expander != null) {
					expander.cancel();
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
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, (String) null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMs);
					// Cancellation is checked after loadPlaylist returns and takes priority, so a
					// playlist that did load is dropped and CANCELLED_LOADING is broadcast.
					if (cancelled ||
						((loader != null) && loader.isCancelled()) ||
						((expander != null) && expander.isCancelled())
						) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, (String) null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								Intent bi = new Intent();
								bi.setAction(BROADCAST_PLAYLIST_LOADED);
								bi.addCategory(Intent.CATEGORY_DEFAULT);
								// The static playlist is set before the broadcast is sent, so
								// receivers calling getCurrentPlaylist see the new one.
								setCurrentPlaylist(playlist);
								bi.putExtra(EXTRA_FILENAME, filename);
								bi.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								localBroadcastManager.sendBroadcast(bi);
							}
						} else {
							Intent bi = new Intent();
							bi.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							bi.addCategory(Intent.CATEGORY_DEFAULT);
							// The status names the reason loadPlaylist set, such as STALE,
							// NOT_FOUND or ERROR_LOADING.
							bi.putExtra(EXTRA_STATUS, status.name());
							bi.putExtra(EXTRA_FILENAME, filename);
							localBroadcastManager.sendBroadcast(bi);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expanded = null;
				
				
				Playlist playlist = getCurrentPlaylist();
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String) null, (String) null);
				} else {
					String playlistId = playlist.id;
					// All four ids are needed; a missing extra defaults to 0, which getStringArray
					// rejects with Resources.NotFoundException.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check, so saveAfter can be true; savePlaylist
					// then rejects the null name and broadcasts ERROR_SAVING after the expand
					// succeeds.
					boolean saveAfter = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	
					if (cancelled) {
						expanded = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String) null, playlist.id);
					} else {
						if (playlist == null) {
							expanded = null;
						} else {
							Resources res = getResources();
							if (res == null) {
								expanded = null;
							} else {
								// Stored in the field before the arrays are read so a cancel
								// arriving during addTracks or build can reach it.
								expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
								if (expander != null) {
									String[] filesArray = res.getStringArray(filesResId);
									String[] titlesArray = res.getStringArray(titlesResId);
									String[] descriptionsArray = res.getStringArray(descriptionsResId);
									String[] trackTypesArray = res.getStringArray(trackTypesResId);
									// Copied from the source playlist so the expanded one keeps
									// its folder, source, shuffle and repeat settings.
									expander.folder = playlist.folder;
									expander.source = playlist.source;
									expander.shuffleMode = playlist.shuffleMode;
									expander.repeatMode = playlist.repeatMode;
									expanded = expander
										.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray)
										.build();
								} else {
									expanded = null;
								}
							}
						}
					}
					// The builder may have been cancelled mid-build even if build returned a
					// playlist; that result is then discarded.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String) null, playlistId);
					} else {
						if (expanded != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService is told about the expanded playlist before any
							// broadcast receiver is.
							AudioService.onPlaylistExpanded(expanded);
	
							if (expanded != null) {
								Intent bi = new Intent();
								bi.setAction(BROADCAST_PLAYLIST_EXPANDED);
								bi.addCategory(Intent.CATEGORY_DEFAULT);
								setCurrentPlaylist(expanded);
								bi.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
								localBroadcastManager.sendBroadcast(bi);
							}
							if (saveAfter) {
								savePlaylist(expanded, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError((String) null, playlistId);
						}
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever playlist is current; if none has been loaded, savePlaylist
				// reports ERROR_SAVING.
				Playlist playlist = getCurrentPlaylist();
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	private Playlist loadPlaylist(String filename, long maxAgeMs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			// Captured before the load, so age is measured from when the request started rather
			// than after a slow read.
			long now = System.currentTimeMillis();
			try {
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long ageMs = now - loader.timestamp;
					// Example: with maxAgeMs 86400000 and a timestamp two hours old, ageMs is
					// 7200000 and the playlist is FRESH; a timestamp in the future gives a
					// negative ageMs and STALE; maxAgeMs 0 accepts any age.
					if (maxAgeMs <= 0 || (ageMs >= 0 && ageMs <= maxAgeMs)) {
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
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

	private void savePlaylist(Playlist playlist, String filename) {
		// Returns straight away on success; a null playlist, an empty or null filename, or an
		// IOException from save all fall through to the single error path below.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, (String) null);
	}

	/**
	 * The in-memory field feeds broadcast extras and onDestroy, while the persisted copy feeds
	 * readStatus callers.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		storeStatus(SP_STATUS, newStatus);
	}

	private void storeStatus(String key, PlaylistStatus pStatus) {
		SharedPreferences sp = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString(key, pStatus.name());
				// commit writes synchronously, so a readStatus call right after setStatus returns
				// sees the new value.
				editor.commit();
			}
		}
	}

	static PlaylistStatus readStatus(ContextWrapper context) {
		// Returned as is when the key has never been written, for example before any intent has
		// been handled.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		if (sp != null) {
			if (sp.contains(SP_STATUS)) {
				String strStatus = sp.getString(SP_STATUS, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(strStatus);
			}
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * True while a save is running and also during an expand, since an expand may end with a save
	 * when EXTRA_SAVE_AFTER_EXPANDING is set.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio95300_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist accept the file however old its timestamp is.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * The status extra comes from the field, so callers set the status first; filename and
	 * playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Called from the static initializers of the action and broadcast constants, so all of them
	 * share this prefix.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev540689.app529331.Audio95300.PlaylistManager.";
	}
}
