/*
 * Runs playlist jobs in the background: it loads a playlist from a file, expands one from
 * string-array resources, or saves one, and reports each outcome through local broadcasts.
 * onHandleIntent takes requests one at a time on the worker thread. onStartCommand sees a cancel
 * request at once on the main thread and flags the loader or builder the worker is using. The most
 * recent playlist lives in a static field, which is assigned before its success broadcast goes
 * out. Every status change passes through setStatus, which also writes it to shared preferences so
 * other components can query it with the static helpers.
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

public class Audio95276_PlaylistManager extends IntentService {
	
	// extras use a shorter prefix than actions and broadcasts
	private static final String EXTRA_PREFIX = "com.mivorio.dev540689.app529331.PlaylistManager.extra.";
	
	/**
	 * Preferences file holding the single "STATUS" key that saveStatus writes and getSavedStatus
	 * reads.
	 */
	private static final String PREFERENCES_NAME = "com.mivorio.dev540689.app529331.Audio95276.PlaylistManager";
	
	/**
	 * Static, so it outlives this service instance. A successful LOAD or EXPAND sets it, and
	 * EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Kept in fields so that onStartCommand and onDestroy, on the main thread, can cancel the job
	 * the worker is running.
	 */
	private volatile Playlist.PlaylistLoader loader; 
	private volatile Playlist.PlaylistBuilder builder;
	/**
	 * Set only by a CANCEL action and never cleared here, so on this instance later LOAD and
	 * EXPAND requests report cancellation.
	 */
	private volatile boolean cancelRequested;
	
	private LocalBroadcastManager broadcastManager;
	
	public Audio95276_PlaylistManager() {
		super("Audio95276_PlaylistManager");
	}
	
    @Override
    public void onCreate() {
        super.onCreate();  
        broadcastManager = LocalBroadcastManager.getInstance(this); 
    }
    
    @Override
    public void onDestroy() {
    	// While a save is under way the loader is left alone, so an in-progress write is not
    	// cancelled; otherwise an active load or save is marked to cancel.
    	if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
    		loader.cacheAction = Playlist.PlaylistLoader.CacheAction.CANCEL;
    	}
    	if (builder != null && (builder.isPending() || builder.isRunning())) {
    		builder.cancel();
    	}
        super.onDestroy();
    }  
    
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// CANCEL is caught here because queued intents reach onHandleIntent one by one, so a
			// cancel queued behind a long load would only be seen after that load ended.
			if (prefixed("CANCEL").equals(action)) {
				cancelRequested = true;
				if (loader != null) {
					loader.cacheAction = Playlist.PlaylistLoader.CacheAction.CANCEL;
				}
				if (builder != null) {
					builder.cancel();
				}
				// Stopping leads to onDestroy, which repeats the cancel checks on the loader and
				// builder.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (prefixed("LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
				// A missing extra defaults to one day, which is 86,400,000 ms. A value of 0 turns
				// off the age check in loadPlaylist.
				long maxAgeMillis = intent.getLongExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 1000L * 60L * 60L * 24L); // 1 day
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// Checked after loading, since a cancel can arrive mid-load, and any of the three
				// cancel signals overrides the result.
				if (cancelRequested || loader != null && loader.isCancelled() || builder != null && builder.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return; // cancelled
				}
				// A null result carries the reason that loadPlaylist set, such as STALE, NOT_FOUND
				// or ERROR_LOADING, in the not-loaded broadcast.
				if (playlist != null) {
					if (playlist != null) {
						// build new intent, broadcast it
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Receivers that call getCurrentPlaylist on this broadcast then get the
						// new playlist.
						currentPlaylist = playlist; // set playlist before broadcasting
						broadcastIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
						broadcastIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					// build new intent, broadcast it
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_PREFIX + "STATUS", status.name());
					broadcastIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else if (prefixed("EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// A local copy, so a reassignment of the static field during expansion does not
				// change which playlist is expanded.
				Playlist tempPlaylist = currentPlaylist;
				if (tempPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				boolean saveAfterExpanding = false;
				Playlist playlist = null;
				String tempPlaylistId = tempPlaylist.id;
				// All four ids must be sent. The default 0 is not a valid resource id, and
				// getStringArray throws for it.
				int filesResId = intent.getIntExtra(EXTRA_PREFIX + "FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra(EXTRA_PREFIX + "TITLES_RES_ID", 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", 0);
				String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
				// A null filename passes this test, and savePlaylist then reports ERROR_SAVING.
				if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", false)) {
					saveAfterExpanding = true;
				}
				// A cancel already received skips the resource reads and the build.
				if (cancelRequested) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, tempPlaylist.id);
				} else if (tempPlaylist != null) {
					// do expanding
					Resources myResources = getResources();
					if (myResources != null) {
						// The new builder starts from the current id and name. The copied folder,
						// source, shuffle and repeat settings keep the expanded playlist behaving
						// like the old one.
						builder = new Playlist.PlaylistBuilder(tempPlaylist.id, tempPlaylist.name);
						if (builder != null) {
							String[] files = null;
							String[] titles = null;
							String[] descriptions = null;
							String[] trackTypes = null;
							files = myResources.getStringArray(filesResId);
							titles = myResources.getStringArray(titlesResId);
							descriptions = myResources.getStringArray(descriptionsResId);
							trackTypes = myResources.getStringArray(trackTypesResId);
							// preserve current settings
							builder.folder = tempPlaylist.folder;
							builder.source = tempPlaylist.source;
							builder.shuffleMode = tempPlaylist.shuffleMode;
							builder.repeatMode = tempPlaylist.repeatMode;
							// expand
							playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// Catches a cancel that arrived from onStartCommand or onDestroy while the build
				// was running.
				if (builder != null && builder.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, tempPlaylistId);
					return; // cancelled
				}
				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);
					if (playlist != null) {
						// build new intent, broadcast it
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist; // set playlist before broadcasting
						broadcastIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					// The save runs after the expanded broadcast, so receivers see
					// PLAYLIST_EXPANDED before PLAYLIST_SAVED or the error.
					if (saveAfterExpanding) {
						savePlaylist(playlist, filename);
						return;
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, tempPlaylistId);
				}
			} else if (prefixed("SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
				// Saves whatever playlist is current. If there is none, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (prefixed("CANCEL").equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	/**
	 * Returns a playlist only when the data is fresh; otherwise it returns null with the status
	 * giving the reason. Worked example: with maxAgeMillis 86,400,000 and a timestamp 90,000,000
	 * ms before now, age exceeds the limit and the status is STALE. A timestamp in the future
	 * gives a negative age, which is also stale.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		// load current playlist
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (loader != null) {
			try {
				// The time is taken before the load, so age is measured from when the request
				// started.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						// expired data
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e1) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e1) {
				e1.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Rejects a null playlist or a null or empty filename before any file work.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || (filename == null || "".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Stored in the shared field so onDestroy can see it. Because status is SAVING, onDestroy
		// leaves it to finish.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			} catch (IOException e1) {
				e1.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
				return;
			}
		}
	}

	/**
	 * Keeps the in-memory status and the stored copy in step.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus("STATUS", newStatus);
	}

	private void saveStatus(String key, PlaylistStatus status) {
    	SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously on the worker thread, so the status is on disk
				// before the job continues.
				editor.commit();
			}
		}
	}

	/**
	 * Gives UNKNOWN when nothing is stored. valueOf throws IllegalArgumentException if the stored
	 * text is not an enum constant name.
	 */
	static PlaylistStatus getSavedStatus(ContextWrapper context) {
		PlaylistStatus savedStatus = PlaylistStatus.UNKNOWN;
    	SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")) {
			savedStatus = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return savedStatus;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return getSavedStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Reads the stored status, so it works from any component without a reference to the running
	 * service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus theStatus = getSavedStatus(context); 
		return theStatus == PlaylistStatus.LOADING || theStatus == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus theStatus = getSavedStatus(context); 
		return theStatus == PlaylistStatus.SAVING || theStatus == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Max age 0 disables the expiry check, so a file of any age loads as fresh.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio95276_PlaylistManager.class); 
		intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
		intent.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	/**
	 * For example, "LOAD" gives the prefix plus "action.LOAD", which matches the action that
	 * createLoadIntent sets.
	 */
	private static String prefixed(String subAction) {
		return getActionPrefix() + "action." + subAction;
	}
	
	private void broadcastSaved(String filename) {
		// build new intent, broadcast it
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * The current status name is always included, while the filename and playlist id are added
	 * only when they are not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		// build new intent, broadcast it
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_PREFIX + "STATUS", status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Shared by the action names and the broadcast names, so senders and receivers must build both
	 * from it.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev540689.app529331.Audio95276.PlaylistManager.";
	}

}
