/*
 * An IntentService that loads, expands and saves playlists on its worker thread and reports each
 * outcome as a local broadcast. The static last-playlist slot connects the steps. A load fills it,
 * an expand reads it as the base and replaces it with the result, and a save writes whatever it
 * holds. Every status change goes through setStatus, which keeps the value in a volatile field and
 * also in private shared preferences, so the static query helpers can read it without a service
 * instance. Cancel requests are handled in onStartCommand on the calling thread, which signals the
 * active loader or builder.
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

public class Audio95296_PlaylistManager extends IntentService {
	/**
	 * The prefix method returns a literal, so it is safe to call here during static
	 * initialisation.
	 */
	private static final String ACTION_BASE = getActionPrefix();

	private static final String ACTION_LOAD   = ACTION_BASE + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
	private static final String ACTION_SAVE   = ACTION_BASE + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";

	private static final String BROADCAST_ERROR = ACTION_BASE + "broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_BASE + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BASE + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_BASE + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_BASE + "broadcast.PLAYLIST_SAVED";

	/**
	 * This preference file holds only the STATUS_KEY entry that writeStatus keeps current.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev540689.app529331.Audio95296.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";

	private static final String EXTRA_FILENAME                   = "com.mivorio.dev540689.app529331.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID               = "com.mivorio.dev540689.app529331.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID              = "com.mivorio.dev540689.app529331.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID        = "com.mivorio.dev540689.app529331.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID         = "com.mivorio.dev540689.app529331.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID                = "com.mivorio.dev540689.app529331.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS                     = "com.mivorio.dev540689.app529331.PlaylistManager.extra.STATUS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING       = "com.mivorio.dev540689.app529331.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS          = "com.mivorio.dev540689.app529331.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Static, so it outlives a single service instance: LOAD and EXPAND write it, while EXPAND and
	 * SAVE read it.
	 */
	private static Playlist lastPlaylist;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because onDestroy and onStartCommand read it on the main thread while
	 * onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * A new loader or builder replaces these for each operation, and each stays in place
	 * afterwards until the next one replaces it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Once set, this is never cleared in this instance, so every later LOAD or EXPAND it handles
	 * takes its cancelled branch.
	 */
	private volatile boolean cancelRequested;
	
	
	static void setLastPlaylist(Playlist playlist) { 
		lastPlaylist = playlist; 
	}
	
	static Playlist getLastPlaylist() { 
		return lastPlaylist; 
	}
		
	public Audio95296_PlaylistManager() {
		super("Audio95296_PlaylistManager");		
	}
	  
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish; otherwise a loader that is still loading or saving
		// is told to cancel.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isLoading() || loader.isSaving())) { 
				loader.cacheAction = Playlist.PlaylistLoader.CacheAction.CANCEL;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	  
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		String action = intent != null ? intent.getAction() : null;
		// Cancel is handled here because onHandleIntent runs queued intents one at a time, so a
		// queued CANCEL would only be reached after the current work ends; the queued copy does
		// nothing.
		if (intent != null && ACTION_CANCEL.equals(action)) { 
			cancelRequested = true;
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
	protected void onHandleIntent(final Intent intent) {
		boolean boolResult;
		String filename; 
		Playlist playlist;
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Load Playlist
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent the limit is one day; createLoadIntent passes 0, which
				// turns the age check off in loadPlaylist.
				long maxAgeInMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000); // 1 day
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, (String)null);						
				} else {
					playlist = loadPlaylist(filename, maxAgeInMs);
					// This also counts a builder that was cancelled during an earlier EXPAND in
					// this instance, because the expander field keeps that builder.
					if (cancelRequested || ((loader != null) && loader.isCancelled()) ||
						((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, (String)null);
					} else if (playlist != null) { 
						// broadcast loaded
						if (playlist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is stored before the broadcast, so a receiver that
							// calls getLastPlaylist sees the new one.
							lastPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);							
						}		
					} else {
						// broadcast not loaded
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Here the status is whatever loadPlaylist left, for example STALE,
						// NOT_FOUND or ERROR_LOADING.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The expansion builds on the last loaded playlist and copies its id, name,
				// folder, source and modes onto a new builder.
				Playlist current = lastPlaylist;
				if (current == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String)null, (String)null);
				} else {
					String playlistId = current.id;
					// Each id defaults to 0 when missing, and all four are looked up with
					// getStringArray, so callers must supply valid array resources.
					int fileResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titleResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving happens only when the flag is set and the filename is not empty; a
					// null filename with the flag set still reaches savePlaylist, which then
					// reports ERROR_SAVING.
					boolResult = "".equals(filename) ?
								 false :
								 intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					playlist = null;
					if (cancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String)null, current.id);
					} else if (current != null) {
						Resources rez = getResources();
						if (rez != null) {
							expander = new Playlist.PlaylistBuilder(current.id, current.name);
							if (expander != null) {
								String[] files = rez.getStringArray(fileResId);
								String[] titles = rez.getStringArray(titleResId);
								String[] descs = rez.getStringArray(descResId);
								String[] types = rez.getStringArray(typeResId);
								expander.folder = current.folder;
								expander.source = current.source;
								expander.shuffleMode = current.shuffleMode;
								expander.repeatMode = current.repeatMode;
								// The four arrays are passed to addTracks together, in files,
								// titles, descriptions, types order.
								playlist = expander.addTracks(files, titles, descs, types).build();
							}
						}
					}
					
                    // onStartCommand can cancel the builder from the main thread while build runs
                    // here.
                    if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String)null, playlistId); 
                    } else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
					    // AudioService is told first; then the expanded playlist replaces the last
					    // one, so a later SAVE writes the expanded version.
					    AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            lastPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);                          
                        }                                    
						// savePlaylist overwrites EXPANDED with SAVING and then SAVED or
						// ERROR_SAVING.
						if (boolResult) {
                            savePlaylist(playlist, filename);
                        }
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError((String)null, playlistId);
					}
				}

			} else if (ACTION_SAVE.equals(action)) {
				// Save playlist
				setStatus(PlaylistStatus.SAVING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// With no playlist loaded or expanded yet this is null, and savePlaylist reports
				// ERROR_SAVING.
				playlist = lastPlaylist;
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				
			}
		}		
	}
	
	
	/**
	 * Returns a playlist only when the load succeeded and the cache is fresh. For example, with a
	 * limit of 86400000 and a timestamp two days old, the age is 172800000, which exceeds the
	 * limit, so the status becomes STALE and the result is null. A timestamp in the future also
	 * counts as stale.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeInMilliSeconds) { 
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so the load's own duration is not added to the
				// age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					
					if ((maxAgeInMilliSeconds > 0) && (age < 0 || age > maxAgeInMilliSeconds)) {
						setStatus(PlaylistStatus.STALE);
					} else {						
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		boolean error = false;
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			error = true;
		} else { 
			setStatus(PlaylistStatus.SAVING);
			// While this loader writes, the status is SAVING, which makes onDestroy leave it
			// running.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) { 
				return;
			} else {
				try {
					loader.save(this, filename);
				} catch (IOException ex) {
					ex.printStackTrace();
					error = true;
				}
			}
		}
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, (String)null);
		} else {
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
		}
	}

	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;		
		// commit writes synchronously, so another component reading the status right after this
		// returns sees the new value.
		writeStatus(STATUS_KEY, status);
	}

	private void writeStatus(final String key, final PlaylistStatus status) {
		SharedPreferences sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor spe = sp.edit();
			if (spe != null) {
				spe.putString(key, status.name());
				spe.commit();
			}
		}
	}

	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (sp != null && sp.contains(STATUS_KEY)) {
			// writeStatus stores enum names, so valueOf maps a stored value back to its constant.
			result = PlaylistStatus.valueOf(sp.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// An expansion counts as loading here, and isBusy counts it as busy as well.
		return (status ==  PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isBusy(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status ==  PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * The max age is 0, so loadPlaylist accepts a cached playlist of any age.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio95296_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	private void broadcastSaved(final String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Every error broadcast carries the current status name; the filename and playlist id are
	 * added only when non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Every action and broadcast name in this class starts with this prefix.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev540689.app529331.Audio95296.PlaylistManager.";
	}
}
