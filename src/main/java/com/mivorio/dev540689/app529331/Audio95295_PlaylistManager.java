/*
 * Runs playlist loading, expanding and saving one request at a time on the IntentService worker
 * thread, and reports each outcome as a local broadcast. A CANCEL request is acted on at once in
 * onStartCommand on the main thread: it sets flags on the loader and builder that the worker's
 * running request then checks. The loaded or expanded playlist is kept in a static field so other
 * components can read it with getCurrentPlaylist. Each status change is written to
 * SharedPreferences, so the static is* helpers can query progress without a bound service.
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

public class Audio95295_PlaylistManager extends IntentService {
	/**
	 * Shared by every instance and caller; it is replaced only after a successful load or expand,
	 * and always before the matching broadcast is sent.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
	 * read them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistBuilder playlistBuilder;
	private volatile Playlist.PlaylistLoader playlistStore;
	private LocalBroadcastManager broadcastManager;

	public Audio95295_PlaylistManager() {
		super("Audio95295_PlaylistManager");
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
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish so the file is not left half written; any other
		// load or save is told to stop.
		if (status != PlaylistStatus.SAVING
				&& playlistStore != null
				&& (playlistStore.isLoading() || playlistStore.isSaving())) {
			// stop reading or writing
			playlistStore.cacheAction = Playlist.PlaylistLoader.CacheAction.CANCEL;
		}
		if (playlistBuilder != null
				&& (playlistBuilder.isRunning() || playlistBuilder.isPending())) {
			playlistBuilder.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs before super enqueues the intent, so a cancel takes effect while an earlier
		// request is still running on the worker thread. The CANCEL intent is still queued
		// afterwards, and onHandleIntent ignores it.
		if (intent != null) {
			String action = intent.getAction();
			if ("com.mivorio.dev540689.app529331.Audio95295.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (playlistStore != null) {
					playlistStore.cacheAction = Playlist.PlaylistLoader.CacheAction.CANCEL;
				}
				if (playlistBuilder != null) {
					playlistBuilder.cancel();
				}
				// Stopping triggers onDestroy, which repeats the cancellation on the loader and
				// builder if they are still busy.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.mivorio.dev540689.app529331.Audio95295.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent
						.getStringExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.FILENAME");
				// The default of 86400000 ms is 24 hours; createLoadIntent passes 0 instead, which
				// turns the age check off.
				long maxAge = intent.getLongExtra(
						"com.mivorio.dev540689.app529331.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, (String) null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked before the null result, so a load stopped part way
					// reports CANCELLED_LOADING rather than PLAYLIST_NOT_LOADED.
					if (cancelled || playlistStore != null
							&& playlistStore.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, (String) null);
					} else if (playlistBuilder != null
							&& playlistBuilder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, (String) null);
					} else if (playlist == null) {
						// The playlist was not produced without an error being thrown, so the
						// broadcast carries the status set by loadPlaylist, for example STALE or
						// NOT_FOUND.
						Intent i = new Intent();
						i.setAction("com.mivorio.dev540689.app529331.Audio95295.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						i.addCategory("android.intent.category.DEFAULT");
						i.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.STATUS", status.name());
						i.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(i);
					} else {
						if (playlist != null) {
							Intent i = new Intent();
							i.setAction("com.mivorio.dev540689.app529331.Audio95295.PlaylistManager.broadcast.PLAYLIST_LOADED");
							i.addCategory("android.intent.category.DEFAULT");
							// The static playlist is set before the broadcast so that receivers
							// calling getCurrentPlaylist already get the new one.
							setCurrentPlaylist(playlist);
							i.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.FILENAME", filename);
							i.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.PLAYLIST_ID",
									playlist.id);
							broadcastManager.sendBroadcast(i);
						}
					}
				}
			} else if ("com.mivorio.dev540689.app529331.Audio95295.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					String resourceId = playlist.id;
					// The resource ids default to 0 when an extra is missing; the four arrays are
					// passed to the builder together.
					int filesResId = intent.getIntExtra(
							"com.mivorio.dev540689.app529331.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra(
							"com.mivorio.dev540689.app529331.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra(
							"com.mivorio.dev540689.app529331.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra(
							"com.mivorio.dev540689.app529331.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent
							.getStringExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.FILENAME");
					// Only an empty string disables saving here; a null filename passes this test,
					// and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpand = !"".equals(filename)
							&& intent
									.getBooleanExtra(
											"com.mivorio.dev540689.app529331.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
											false);
					Playlist expanded = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String) null, playlist.id);
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							String[] files = null;
							String[] titles = null;
							String[] descriptions = null;
							String[] trackTypes = null;
							// The builder is stored in the field so that a cancel arriving on the
							// main thread can stop addTracks or build.
							playlistBuilder = new Playlist.PlaylistBuilder(playlist.id,
									playlist.name);
							if (playlistBuilder != null) {
								files = resources.getStringArray(filesResId);
								titles = resources.getStringArray(titlesResId);
								descriptions = resources
										.getStringArray(descriptionsResId);
								trackTypes = resources
										.getStringArray(trackTypesResId);
								// The new playlist keeps the original's folder, source, shuffle
								// mode and repeat mode; only the tracks come from the resource
								// arrays.
								playlistBuilder.folder = playlist.folder;
								playlistBuilder.source = playlist.source;
								playlistBuilder.shuffleMode = playlist.shuffleMode;
								playlistBuilder.repeatMode = playlist.repeatMode;
								expanded = playlistBuilder.addTracks(files,
										titles, descriptions, trackTypes).build();
							}
						}
					}
					// A builder cancelled during the build is reported as a cancellation, even if
					// a playlist was still returned.
					if (playlistBuilder != null && playlistBuilder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String) null, resourceId);
					} else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told about the expanded playlist before the broadcast
						// goes out and before the optional save.
						AudioService.onPlaylistExpanded(expanded);
						if (expanded != null) {
							Intent i = new Intent();
							i.setAction("com.mivorio.dev540689.app529331.Audio95295.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							i.addCategory("android.intent.category.DEFAULT");
							setCurrentPlaylist(expanded);
							i.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.PLAYLIST_ID",
									expanded.id);
							broadcastManager.sendBroadcast(i);
						}
						if (saveAfterExpand) {
							savePlaylist(expanded, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError((String) null, resourceId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String) null, (String) null);
				}
			} else if ("com.mivorio.dev540689.app529331.Audio95295.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist,
						intent.getStringExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.FILENAME"));
			} else if ("com.mivorio.dev540689.app529331.Audio95295.PlaylistManager.action.CANCEL".equals(action)) {
				// cancellation is handled in onStartCommand()
			}
		}
	}

	/** Loads the playlist from the given file. */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null) {
			try {
				// The time is taken before reading the file, so a slow read does not add to the
				// measured age.
				long currentTimeMillis = System.currentTimeMillis();
				playlistStore.load(this, filename);
				if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
					// For example, with maxAge 86400000 and a timestamp 3600000 ms ago, the
					// difference is 3600000, and the playlist is FRESH. A timestamp in the future
					// gives a negative difference, and the playlist is STALE.
					long timeSinceLastModified = currentTimeMillis
							- playlistStore.timestamp;
					// a max age of zero or less disables the staleness check
					if (maxAgeMillis <= 0
							|| timeSinceLastModified >= 0
							&& timeSinceLastModified <= maxAgeMillis) {
						playlist = playlistStore.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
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
		return playlist;
	}

	/** Saves the playlist into the given file. */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, (String) null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Stored in the field so that onDestroy can see that a save is in progress.
			playlistStore = new Playlist.PlaylistLoader(playlist);
			if (playlistStore == null) {
				return;
			}
			try {
				playlistStore.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, (String) null);
			}
		}
	}

	/**
	 * Callers must set the status before broadcasting, because broadcastError and
	 * PLAYLIST_NOT_LOADED read the status field.
	 */
	private void setStatus(PlaylistStatus aStatus) {
		status = aStatus;
		persistStatus("STATUS", aStatus);
	}

	private void persistStatus(String key, PlaylistStatus aStatus) {
		SharedPreferences preferences = getSharedPreferences(
				"com.mivorio.dev540689.app529331.Audio95295.PlaylistManager", 0);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, aStatus.name());
				// commit writes synchronously, so a getStatus call made right after it sees the
				// new value.
				editor.commit();
			}
		}
	}

	/**
	 * Reads the value persisted by setStatus, so it works from any component's context. It returns
	 * UNKNOWN if no status was ever stored. A stored name that is not a PlaylistStatus constant
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(
				"com.mivorio.dev540689.app529331.Audio95295.PlaylistManager", 0);
		if (preferences != null
				&& preferences
						.contains("STATUS")) {
			status = PlaylistStatus.valueOf(preferences.getString(
					"STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Both statuses are checked, because an expand run with SAVE_AFTER_EXPANDING is followed by a
	 * save.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * A max age of 0 means any cached file is accepted, however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.mivorio.dev540689.app529331.Audio95295.PlaylistManager.action.LOAD", null, context,
				Audio95295_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0);
		return intent;
	}

	private void broadcastSaved(String filename) {
		Intent i = new Intent();
		i.setAction("com.mivorio.dev540689.app529331.Audio95295.PlaylistManager.broadcast.PLAYLIST_SAVED");
		i.addCategory("android.intent.category.DEFAULT");
		i.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(i);
	}

	/**
	 * The status extra is always present. The filename and playlist id are added only when they
	 * are non-null, so receivers must allow for either one being missing.
	 */
	private void broadcastError(String filename, String resourceId) {
		Intent i = new Intent();
		i.setAction("com.mivorio.dev540689.app529331.Audio95295.PlaylistManager.broadcast.ERROR");
		i.addCategory("android.intent.category.DEFAULT");
		i.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			i.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.FILENAME", filename);
		}
		if (resourceId != null) {
			i.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.PLAYLIST_ID", resourceId);
		}
		broadcastManager.sendBroadcast(i);
	}

	/**
	 * All action strings in this class start with this prefix; the extra keys use a different
	 * prefix that omits Audio95295.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev540689.app529331.Audio95295.PlaylistManager.";
	}
}
