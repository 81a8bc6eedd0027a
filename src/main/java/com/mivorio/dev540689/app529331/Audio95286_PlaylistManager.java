/*
 * Runs playlist load, expand and save jobs one intent at a time on the IntentService worker
 * thread, and reports each outcome as a local broadcast. onHandleIntent dispatches by action: load
 * reads a file through a Playlist.PlaylistLoader and rejects it if it is too old, expand builds a
 * new playlist from four resource string arrays with a Playlist.PlaylistBuilder, and save writes
 * the current playlist out. Every stage change goes through setStatus, which also commits the
 * status to shared preferences, so other components can query it through the static getStatus
 * helpers without binding. The loaded or expanded playlist is kept in a static field that the rest
 * of the package reads. Cancel intents are caught in onStartCommand on the main thread, so they
 * reach a job that is already running.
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

public class Audio95286_PlaylistManager extends IntentService {
	// Shared preferences are used to indicate our current status
	private static final String PREFS_NAME = "com.mivorio.dev540689.app529331.Audio95286.PlaylistManager";
	// Actions
	public static final String ACTION_LOAD = "com.mivorio.dev540689.app529331.Audio95286.PlaylistManager.action.LOAD";
	public static final String ACTION_CANCEL = "com.mivorio.dev540689.app529331.Audio95286.PlaylistManager.action.CANCEL";
	public static final String ACTION_SAVE = "com.mivorio.dev540689.app529331.Audio95286.PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND = "com.mivorio.dev540689.app529331.Audio95286.PlaylistManager.action.EXPAND";
	// Extras used by various actions and broadcasts
	public static final String EXTRA_FILENAME = "com.mivorio.dev540689.app529331.PlaylistManager.extra.FILENAME";
	/**
	 * Milliseconds. A value of zero or less turns the age check off, and when the extra is absent
	 * a load uses one day.
	 */
	public static final String EXTRA_MAX_AGE = "com.mivorio.dev540689.app529331.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev540689.app529331.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.mivorio.dev540689.app529331.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev540689.app529331.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev540689.app529331.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev540689.app529331.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev540689.app529331.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev540689.app529331.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	// Broadcasts
	public static final String BROADCAST_NOT_LOADED = "com.mivorio.dev540689.app529331.Audio95286.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_LOADED = "com.mivorio.dev540689.app529331.Audio95286.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_EXPANDED = "com.mivorio.dev540689.app529331.Audio95286.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_SAVED = "com.mivorio.dev540689.app529331.Audio95286.PlaylistManager.broadcast.PLAYLIST_SAVED";
	/**
	 * Carries EXTRA_STATUS, plus whichever of EXTRA_FILENAME and EXTRA_PLAYLIST_ID the failing job
	 * knew.
	 */
	public static final String BROADCAST_ERROR = "com.mivorio.dev540689.app529331.Audio95286.PlaylistManager.broadcast.ERROR";

	/**
	 * Obtained in onCreate; every broadcast in this class is sent through it, so receivers must
	 * register with LocalBroadcastManager.
	 */
	private LocalBroadcastManager broadcastManager;

	// Volatile: set from onStartCommand as well as from the worker thread
	private volatile Playlist.PlaylistLoader playlistLoader;
	/**
	 * Replaced by each expand job and kept in a field so that onDestroy and a cancel intent can
	 * reach the running builder.
	 */
	private volatile Playlist.PlaylistBuilder playlistExpander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only ever set to true in this class, so it stays set for the life of this service instance
	 * and later queued loads and expands report as cancelled.
	 */
	private volatile boolean cancelled;

	/**
	 * Static, so it outlives any one service instance. It is written by successful load and expand
	 * broadcasts, read by expand and save, and exposed through the package-level accessors.
	 */
	private static Playlist currentPlaylist;
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

	public Audio95286_PlaylistManager() {
		super("Audio95286_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A save in progress is left alone so the write is not abandoned. Otherwise an active loader
	 * is flagged with the CANCEL cache action and a pending or running expander is cancelled.
	 */
	@Override
	public void onDestroy() {
		// Cancel any current operation we started, unless we're saving
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isLoading() || playlistLoader.isSaving())) {
			playlistLoader.cacheAction = Playlist.PlaylistLoader.CacheAction.CANCEL;
		}

		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;

			if (playlistLoader != null) {
				playlistLoader.cacheAction = Playlist.PlaylistLoader.CacheAction.CANCEL;
			}

			if (playlistExpander != null) {
				playlistExpander.cancel();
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
				String playlistFile = intent.getStringExtra(EXTRA_FILENAME);
				// 1000 * 60 * 60 * 24 = 86,400,000 ms, one day.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 1000 * 60 * 60 * 24);

				// A missing or empty filename skips loading and is reported as ERROR_LOADING.
				if (playlistFile != null && !"".equals(playlistFile)) {
					Playlist playlist = loadPlaylist(playlistFile, maxAge);

					// We may have been cancelled while we were off doing work
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFile, null);
					} else {
						if (playlist != null) {
							handleActionBroadcastLoaded(playlist, playlistFile);
						} else {
							handleActionBroadcastNotLoaded(playlistFile);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFile, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Read the static once into a local, so that the rest of this job works on one
				// playlist even if the field is replaced meanwhile.
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					String playlistId = playlist.id;
					// Each resource id defaults to 0 when its extra is missing.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String saveFileName = intent.getStringExtra(EXTRA_FILENAME);
					// Needs the boolean extra. A filename that is absent rather than empty still
					// passes this test, and savePlaylist then rejects it and reports ERROR_SAVING.
					boolean savePlaylist =
							!"".equals(saveFileName) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist expandedPlaylist = null;

					// Abort if we were cancelled while sitting in our queue
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					} else if (playlist != null) {
						// This is how we get access to resources
						Resources res = getResources();

						if (res != null) {
							// The builder takes the id and name of the current playlist, so the
							// expanded playlist keeps both.
							playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
							if (playlistExpander != null) {
								String[] sl1 = res.getStringArray(filesResId);
								String[] sl2 = res.getStringArray(titlesResId);
								String[] sl3 = res.getStringArray(descriptionsResId);
								String[] sl4 = res.getStringArray(trackTypesResId);

								// Carry the original playlist's properties over to the builder
								playlistExpander.folder = playlist.folder;
								playlistExpander.source = playlist.source;
								playlistExpander.shuffleMode = playlist.shuffleMode;
								playlistExpander.repeatMode = playlist.repeatMode;

								// Arrays go in the order files, titles, descriptions, track types.
								expandedPlaylist = playlistExpander.addTracks(sl1, sl2, sl3, sl4).build();
							}
						}
					}

					// We may have been cancelled while we were off doing work
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told first. The broadcast that follows also replaces
						// currentPlaylist with the expanded one before an optional save writes it.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						handleActionBroadcastExpanded(expandedPlaylist);
						if (savePlaylist) {
							this.savePlaylist(expandedPlaylist, saveFileName);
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
				// Saves whatever currentPlaylist holds at the time; a null playlist or filename
				// ends as ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Returns a playlist only when the file loaded and is fresh, and records the outcome in the
	 * status. For example, with maxAge 86,400,000 and a file stamped 25 hours ago, age is
	 * 90,000,000, which exceeds maxAge, so the status is STALE and null is returned. A timestamp
	 * in the future gives a negative age and is also stale. A cancelled load that did not fail
	 * leaves the status at LOADING for the caller to settle.
	 */
	private Playlist loadPlaylist(String playlistFile, long maxAge) {
		Playlist playlist = null;

		playlistLoader = new Playlist.PlaylistLoader();

		if (playlistLoader != null) {
			try {
				// Taken before loading, so the time spent reading the file does not count toward
				// the age.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, playlistFile);

				// We may have been cancelled while we were off doing work
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					// Don't use an out-of-date playlist
					long age = now - playlistLoader.timestamp;
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistLoader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (playlistLoader.hasFailed()) {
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
	 * Success returns early. A null playlist, a null or empty filename, or an IOException all fall
	 * through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String playlistFile) {
		if (playlist != null && playlistFile != null && !"".equals(playlistFile)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, playlistFile);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(playlistFile);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(playlistFile, null);
	}

	/**
	 * Keeps the in-memory field and the persisted copy in step; broadcasts read the field.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		persistStatus("STATUS", status);
	}

	private void persistStatus(String key, PlaylistStatus newStatus) {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, newStatus.name());
				// commit writes synchronously, so a getStatus call in another component sees the
				// new value once this returns.
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet. valueOf throws IllegalArgumentException if
	 * the stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(ContextWrapper cw) {
		PlaylistStatus actual = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = cw.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains("STATUS")) {
				actual = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}

		return actual;
	}

	static boolean isExpanding(ContextWrapper cw) {
		return getStatus(cw) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * currentPlaylist is replaced before sending, so receivers that call getCurrentPlaylist see
	 * the newly loaded playlist.
	 */
	private void handleActionBroadcastLoaded(Playlist playlist, String playlistFile) {
		if (playlist != null) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_LOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			broadcastIntent.putExtra(EXTRA_FILENAME, playlistFile);
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}

	private void handleActionBroadcastNotLoaded(String playlistFile) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_NOT_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports the status set by loadPlaylist, for example NOT_FOUND.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		broadcastIntent.putExtra(EXTRA_FILENAME, playlistFile);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void handleActionBroadcastExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_EXPANDED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}

	private void broadcastSaved(String playlistFile) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, playlistFile);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String playlistFile, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (playlistFile != null) {
			intent.putExtra(EXTRA_FILENAME, playlistFile);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	// Creates an ACTION_LOAD intent with default settings
	static Intent createLoadIntent(Context context, String playlistFile) {
		// Max age 0 turns off the staleness check, so a file of any age loads.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio95286_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFile);
		intent.putExtra(EXTRA_MAX_AGE, (long) 0);
		return intent;
	}

	/**
	 * PREFS_NAME plus a dot, which is also the start of every ACTION_ and BROADCAST_ name; the
	 * EXTRA_ names use a different prefix.
	 */
	public static String getPrefix() { return "com.mivorio.dev540689.app529331.Audio95286.PlaylistManager."; }
}
