/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread and
 * reports each outcome through local broadcasts. A load reads a file through a PlaylistLoader and
 * checks its age. An expand rebuilds the current playlist with tracks from string-array resources
 * and may then save it, and a save writes the current playlist. The static current playlist is
 * shared across instances and replaced by successful load and expand results. Each status change
 * is also written to shared preferences, so other components can query it through the static
 * helpers, and a cancel request is intercepted on delivery to stop work already running.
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

public class Audio95288_PlaylistManager extends IntentService {
	static final String ACTION_PREFIX = "com.mivorio.dev540689.app529331.Audio95288.PlaylistManager.";
	static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	/**
	 * The BROADCAST_ values are suffixes; the sent action is getActionPrefix() plus one of them,
	 * e.g. ACTION_PREFIX + "broadcast.PLAYLIST_LOADED".
	 */
	static final String BROADCAST_LOADED = "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_SAVED = "broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = "broadcast.ERROR";
	static final String EXTRA_PREFIX = "com.mivorio.dev540689.app529331.PlaylistManager.extra.";
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	static final String PREFS_NAME = "com.mivorio.dev540689.app529331.Audio95288.PlaylistManager";

	/**
	 * Volatile because the worker thread writes it while onDestroy and the broadcast helpers read
	 * it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static so the playlist outlives any one service instance; broadcastLoaded and
	 * broadcastExpanded set it just before sending, so receivers calling getCurrentPlaylist see
	 * the new playlist.
	 */
	private static Playlist currentPlaylist;
	private volatile Playlist.PlaylistLoader loader; /* used for loading or saving action */
	private volatile Playlist.PlaylistBuilder expander; /* used for expanding actions */
	/**
	 * Set on the main thread by a cancel request and checked by the worker; nothing in this class
	 * resets it to false.
	 */
	private volatile boolean cancelled;
	private android.support.v4.content.LocalBroadcastManager mb;
	
	static void setCurrentPlaylist(Playlist pl) {
		currentPlaylist = pl;
	}
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	public Audio95288_PlaylistManager() {
		super("Audio95288_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mb = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A loader still saving is left running so that a partly written file is not abandoned;
		// any unfinished load is marked for cancellation.
		if (status != PlaylistStatus.SAVING  && loader != null && (loader.isLoading() || loader.isSaving())) {
			/* cancel an unfinished loader unless a save is in progress */
		    loader.cacheAction = Playlist.PlaylistLoader.CacheAction.CANCEL;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	    // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
	    // effect even while onHandleIntent is busy with an earlier request.
	    if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
	    	cancelled = true;
	    	if (loader != null) {
	    		loader.cacheAction = Playlist.PlaylistLoader.CacheAction.CANCEL;
	    	}
	    	if (expander != null) {
	    		expander.cancel();
	    	}
	    	stopSelf();
	    }
	    // The cancel intent is still passed on to the queue; onHandleIntent then ignores it.
	    return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			/* load the playlist file; default maximum age is one day */
		    final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
			// A missing extra gives one day in milliseconds (86400000); createLoadIntent passes 0,
			// which turns the age check off.
			final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			if (playlistFilename == null || "".equals(playlistFilename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
		        broadcastError(playlistFilename, null);
			} else {
				final Playlist loaded = loadPlaylist(playlistFilename, maxAge);
		        // Any cancellation outranks the load result, so a playlist loaded just before the
		        // cancel is not broadcast.
		        if (cancelled || (loader != null && loader.isCancelled()) ||
		        		(expander != null && expander.isCancelled())) {
		        	setStatus(PlaylistStatus.CANCELLED_LOADING);
		    		broadcastError(playlistFilename, null);
		        } else if (loaded != null) {
		        	broadcastLoaded(loaded, playlistFilename);
		        } else {
		        	// Reached when the file was missing, stale or failed to load; EXTRA_STATUS
		        	// carries NOT_FOUND, STALE or ERROR_LOADING respectively.
		        	Intent bi = new Intent();
	        	    bi.setAction(getActionPrefix() + BROADCAST_NOT_LOADED);
	        	    bi.addCategory(Intent.CATEGORY_DEFAULT);
	        	    bi.putExtra(EXTRA_STATUS, status.name());
	        	    bi.putExtra(EXTRA_FILENAME, playlistFilename);
	                mb.sendBroadcast(bi);
		        }
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			/* expand the current playlist */
			Playlist before = currentPlaylist;
			if (before == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			boolean save;
			final String playlistId = before.id;
			Playlist expanded = null;
			// The four extras name string-array resources whose entries are handed to addTracks
			// together.
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int timesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
			// Saving needs the flag set and a filename other than ""; savePlaylist also reports an
			// error for a null name.
			save = !"".equals(playlistFilename) &&
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			
			if (cancelled) {
	        	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    		broadcastError(null, playlistId);
			} else if (before != null) {
				Resources resources = getResources();
				if (resources != null) {
					// A new builder takes the id and name of the current playlist and copies its
					// folder, source, shuffle and repeat settings, so only the tracks differ.
					expander = new Playlist.PlaylistBuilder(before.id, before.name);
					if (expander != null) {
						String[] filenames = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descResId);
						String[] tracktypes = resources.getStringArray(timesResId);
						expander.folder = before.folder;
						expander.source = before.source;
						expander.shuffleMode = before.shuffleMode;
						expander.repeatMode = before.repeatMode;
						expanded = expander.addTracks(filenames, titles, descriptions,
								tracktypes).build();
					}
				}
			}
			if (expander != null && expander.isCancelled()) {
				/* check again just in case it was cancelled since last check */
	        	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    		broadcastError(null, playlistId);
			} else if (expanded != null) {
				// Listeners are told about the expansion before the optional save, so a save
				// failure does not hide a successful expand.
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(expanded);
	        	broadcastExpanded(expanded);
	        	if (save) {
	        		/* save the expanded version */
	        		savePlaylist(expanded, playlistFilename);
	        	}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
	    		broadcastError(null, playlistId);
			}
			
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(currentPlaylist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			/* cancelling is handled in onStartCommand */
		}

	}

	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist loaded = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled load leaves the status at LOADING, so onHandleIntent can still
				// report CANCELLED_LOADING through its own checks.
				if (loader.isCancelled() || loader.hasFailed()) {
					/* cancelled/interrupted or failed while loading i.e. we don't 
					 * know if it's stale at this point
					 */
					if (!loader.isCancelled()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					// The clock is read before load, so the time spent loading is not counted in
					// the age.
					long age = now - loader.timestamp;
					// For example, with maxAge 86400000, a file saved 90000000 ms ago is STALE,
					// and so is one whose timestamp lies in the future (age below 0).
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						/* stale */
						setStatus(PlaylistStatus.STALE);
					} else {
						loaded = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// The load result is passed to AudioService here, before onHandleIntent
						// decides whether to broadcast it.
						AudioService.onPlaylistLoaded(loaded);
					}
				}
			} catch (FileNotFoundException e) {
				/* no such file */
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loaded;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The loader is reused to write; onDestroy checks its isSaving state to avoid
			// cancelling the write.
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
		// Reached on a null playlist, a null or empty filename, or an IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}


	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// The status is stored under the key "STATUS", which getStatus reads back.
		saveStatus("STATUS", status);
	}	

	private void saveStatus(String name, PlaylistStatus status) {
		/* persisted in prefs so that getStatus() can read it from other components */
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(name, status.name());
				// commit writes synchronously, so the stored status matches the field before the
				// worker moves on.
				editor.commit();
			}
		}
	}	

	/**
	 * Returns UNKNOWN if nothing was stored yet; valueOf throws IllegalArgumentException for a
	 * stored name that is not a PlaylistStatus constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				String stored = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(stored);
			}
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * The zero max age means the loaded file is accepted however old it is.
	 */
	static Intent createLoadIntent(Context c, String filename) {
		Intent i = new Intent(ACTION_LOAD, null, c, Audio95288_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}
 
	private void broadcastSaved(String filename) {
	    Intent i = new Intent();
	    i.setAction(getActionPrefix() + BROADCAST_SAVED);
	    i.addCategory(Intent.CATEGORY_DEFAULT);
	    i.putExtra(EXTRA_FILENAME, filename);
	    mb.sendBroadcast(i);
	}
	
	private void broadcastLoaded(Playlist playlist, String filename) {
		if (playlist != null) {
			Intent bi = new Intent();
			bi.setAction(getActionPrefix() + BROADCAST_LOADED);
			bi.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			bi.putExtra(EXTRA_FILENAME, filename);
			bi.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			mb.sendBroadcast(bi);
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent bi = new Intent();
	    bi.setAction(getActionPrefix() + BROADCAST_ERROR);
	    bi.addCategory(Intent.CATEGORY_DEFAULT);
	    // The status sent is the field's value at send time, set by the caller just before, e.g.
	    // ERROR_SAVING or CANCELLED_EXPANDING.
	    bi.putExtra(EXTRA_STATUS, status.name());
	    if (filename != null) bi.putExtra(EXTRA_FILENAME, filename);
	    if (playlistId != null) bi.putExtra(EXTRA_PLAYLIST_ID, playlistId);
	    mb.sendBroadcast(bi);
	}
	
	private void broadcastExpanded(Playlist playlist) {
	    if (playlist != null) {
	    	Intent bi = new Intent();
	    	bi.setAction(getActionPrefix() + BROADCAST_EXPANDED);
	    	bi.addCategory(Intent.CATEGORY_DEFAULT);
	    	// Assigned before sending, like broadcastLoaded, so only the id travels in the intent
	    	// and receivers fetch the playlist itself through getCurrentPlaylist.
	    	currentPlaylist = playlist;
	    	bi.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	    	mb.sendBroadcast(bi);
	    }
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
}
