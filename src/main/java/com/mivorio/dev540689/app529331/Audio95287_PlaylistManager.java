/*
 * A background service that loads, expands and saves one shared playlist, handling one request at
 * a time on a worker thread and reporting each outcome through local broadcasts. Callers send
 * LOAD, EXPAND, SAVE or CANCEL intents, and onHandleIntent dispatches on the action. File work
 * goes to a Playlist.PlaylistLoader and track building goes to a Playlist.PlaylistBuilder. Results
 * are kept in a static field that later EXPAND and SAVE requests read, so those need a playlist
 * loaded or set first. Each step records a PlaylistStatus in a field and in shared preferences,
 * which the static helpers read back for other components.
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

public class Audio95287_PlaylistManager extends IntentService {

	/**
	 * Prefix for the action and broadcast names only; the extra keys below spell out their own
	 * prefix, so changing this leaves the extras unchanged.
	 */
	private static final String NAMESPACE = "com.mivorio.dev540689.app529331.Audio95287.PlaylistManager.";

	/**
	 * Preference file holding the last status under the STATUS key, shared between this service
	 * and the static readers.
	 */
	private static final String PREFERENCES_NAME = "com.mivorio.dev540689.app529331.Audio95287.PlaylistManager";

	private static final String ACTION_LOAD = NAMESPACE + "action.LOAD";
	private static final String ACTION_EXPAND = NAMESPACE + "action.EXPAND";
	private static final String ACTION_SAVE = NAMESPACE + "action.SAVE";
	private static final String ACTION_CANCEL = NAMESPACE + "action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = NAMESPACE + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = NAMESPACE + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = NAMESPACE + "broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = NAMESPACE + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = NAMESPACE + "broadcast.PLAYLIST_SAVED";

	private static final String EXTRA_FILENAME = "com.mivorio.dev540689.app529331.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev540689.app529331.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev540689.app529331.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev540689.app529331.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev540689.app529331.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev540689.app529331.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev540689.app529331.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.mivorio.dev540689.app529331.PlaylistManager.extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev540689.app529331.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String STATUS = "STATUS";

	/**
	 * Static, so it outlives each service instance within the process; it is written after a
	 * successful load or expansion, or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Max age 0 turns off the staleness check in loadPlaylist, which applies only when the age
	 * limit is above zero; without this extra the limit would default to one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio95287_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Volatile because these are assigned on the worker thread but read for cancellation by
	 * onStartCommand and onDestroy on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile  Playlist.PlaylistBuilder expander = null;

	private volatile boolean cancelled = false;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Holds the value last passed to setStatus; the error and not-loaded broadcasts send its name
	 * so receivers learn why a request failed.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio95287_PlaylistManager() {
		super("Audio95287_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running load is cancelled unless a save is in progress, so stopping the service does
		// not abort a write; a pending or running expansion is always cancelled.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isLoading() || loader.isSaving())) {
			loader.cacheAction = Playlist.PlaylistLoader.CacheAction.CANCEL;
		}
		if ( (expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// CANCEL is handled here because this runs at once on the main thread, while
		// onHandleIntent would see it only after the current request finished.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true; // cancel anything in progress
			if (loader != null) {
				loader.cacheAction = Playlist.PlaylistLoader.CacheAction.CANCEL;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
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
				// A missing extra falls back to one day; createLoadIntent always supplies 0, which
				// disables the age check.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if ((filename != null) && ! "".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked after the load returns, so a cancel that arrives
					// during loading wins even if a playlist came back.
					if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						Intent announceIntent = new Intent();
						announceIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						announceIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						announceIntent.putExtra(EXTRA_FILENAME, filename);
						announceIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(announceIntent);
					} else {
						// A null playlist without cancellation carries the status loadPlaylist
						// left, such as STALE, NOT_FOUND or ERROR_LOADING.
						Intent announceIntent = new Intent();
						announceIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						announceIntent.addCategory(Intent.CATEGORY_DEFAULT);
						announceIntent.putExtra(EXTRA_STATUS, status.name());
						announceIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(announceIntent);
					}
				} else {
					// Reached for a missing or empty filename; no loader is created.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist partialPlaylist = getCurrentPlaylist();
				if (partialPlaylist != null) {
					String playlistId = partialPlaylist.id;
					// Four string-array resource ids, read with getStringArray below, supply the
					// new tracks.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename disables the follow-up save. A null filename passes this
					// test, but savePlaylist then rejects it and reports ERROR_SAVING.
					final boolean saveAfterExpanding = ! "".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist result = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, partialPlaylist.id);
					} else if (partialPlaylist != null) {
						final Resources res = getResources();
						if (res != null) {
							// The new builder copies the id, name, folder, source, shuffle mode
							// and repeat mode from the current playlist, so the expanded result
							// keeps those settings while addTracks supplies the tracks.
							expander = new Playlist.PlaylistBuilder(partialPlaylist.id, partialPlaylist.name);
							if (expander != null) {
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								expander.folder = partialPlaylist.folder;
								expander.source = partialPlaylist.source;
								expander.shuffleMode = partialPlaylist.shuffleMode;
								expander.repeatMode = partialPlaylist.repeatMode;
								Playlist.PlaylistBuilder expandedBuilder = expander.addTracks(files, titles, descriptions, trackTypes);
								result = expandedBuilder.build();
							}
						}
					}
					// Checked after building, so a cancel sent from onStartCommand while addTracks
					// ran overrides a built result.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (result != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the result before the broadcast goes out and
						// before currentPlaylist is replaced.
						AudioService.onPlaylistExpanded(result);
						Intent announceIntent = new Intent();
						announceIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						announceIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = result;
						announceIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
						broadcastManager.sendBroadcast(announceIntent);
						// The save runs on the same worker thread after the expanded broadcast, so
						// the status moves from EXPANDED to SAVING and then to SAVED or
						// ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(result, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds; if nothing is held, savePlaylist reports
				// ERROR_SAVING.
				Playlist playlist = getCurrentPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// this is dealt with in #onStartCommand
			}
		}
	}

	/**
	 * Returns the loaded playlist, or null with the reason left in status. It replaces the shared
	 * loader, so CANCEL and onDestroy act on this load.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so the age is measured from when the request
				// started.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					// With a one-day limit of 86,400,000 ms and a timestamp two days old, the age
					// is 172,800,000 ms, which exceeds the limit and gives STALE and null. A
					// negative age, from a timestamp later than now, also counts as stale.
					if ( (maxAgeMillisecs > 0) && (age < 0L || age > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
						playlist = null;
					} else {
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				} else {
					playlist = null;
					// When cancelled, the status stays LOADING here; onHandleIntent then sets
					// CANCELLED_LOADING.
					if (!loader.isCancelled()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
				playlist = null;
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				playlist = null;
			}
		} else {
			playlist = null;
		}
		return playlist;
	}

	/**
	 * Replaces the shared loader with one wrapping the playlist, so CANCEL now targets this save;
	 * onDestroy leaves it alone while the status is SAVING. Invalid input or an IOException ends
	 * in ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean success = false;
		if (playlist != null && filename != null && ! "".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				success = true;
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (!success) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatus(STATUS, status);
	}

	private void writeStatus(String name, PlaylistStatus status) {
		SharedPreferences sp = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString(name, status.name());
				// commit writes synchronously on the worker thread, so the stored status is
				// current before the following broadcast is sent.
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status has been stored; stored values are enum names written by
	 * writeStatus, so they parse back with valueOf.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = contextWrapper.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if ((sp != null) && sp.contains(STATUS)) {
			result = Enum.valueOf(PlaylistStatus.class, sp.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Reports true during EXPANDING as well as LOADING.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Also reports true during EXPANDING.
	 */
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Lets other code supply the playlist that EXPAND and SAVE act on without loading one first.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent announceIntent = new Intent();
		announceIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		announceIntent.addCategory(Intent.CATEGORY_DEFAULT);
		announceIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(announceIntent);
	}

	/**
	 * Always carries the current status name; the filename and playlist id are added only when
	 * they are not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent announceIntent = new Intent();
		announceIntent.setAction(BROADCAST_ERROR);
		announceIntent.addCategory(Intent.CATEGORY_DEFAULT);
		announceIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			announceIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			announceIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(announceIntent);
	}

	/**
	 * Broadcast action names are this prefix followed by "broadcast." and the event name.
	 */
	public static String getNamespace() {
		return NAMESPACE;
	}
}
