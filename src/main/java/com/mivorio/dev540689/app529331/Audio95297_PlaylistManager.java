/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome through in-process local broadcasts. Callers start it with an action
 * intent, for example from createLoadIntent; onHandleIntent dispatches to loadPlaylist or
 * savePlaylist, or builds an expanded playlist from resource string arrays. Every status change
 * goes through setStatus, which keeps it in a volatile field and also in private shared
 * preferences, so static helpers such as readStatus can query it without a service instance. The
 * static currentPlaylist is the playlist that expand and save work on, and the loaded and expanded
 * broadcasts replace it.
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

/**
 * An {@link IntentService} subclass for handling asynchronous playlist
 * loading and saving requests in a background thread. Can also expand a
 * playlist using media predefined in the resources.
 *
 * @see IntentService
 */
public class Audio95297_PlaylistManager extends IntentService {

	//
	// Actions

	public static String getActionPrefix() {
		// The prefix is shared by the action and broadcast strings below, but not by the extra
		// keys, which use a different prefix.
		return "com.mivorio.dev540689.app529331.Audio95297.PlaylistManager.";
	}
	/**
	 * Matched against the intent action in onHandleIntent; ACTION_CANCEL is also matched in
	 * onStartCommand.
	 */
	private static final String ACTION_LOAD = "com.mivorio.dev540689.app529331.Audio95297.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev540689.app529331.Audio95297.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev540689.app529331.Audio95297.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev540689.app529331.Audio95297.PlaylistManager.action.CANCEL";

	//
	// Extras

	private static final String EXTRA_FILENAME = "com.mivorio.dev540689.app529331.PlaylistManager.extra.FILENAME";
	/**
	 * Each of the four resource ids names a string array; the arrays are passed together to
	 * addTracks.
	 */
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev540689.app529331.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev540689.app529331.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev540689.app529331.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev540689.app529331.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * When this extra is absent, loading allows an age of one day; a value of zero or less turns
	 * off the age check.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev540689.app529331.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Ignored when the filename extra is an empty string.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev540689.app529331.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.mivorio.dev540689.app529331.PlaylistManager.extra.STATUS";
	/**
	 * Broadcasts carry the playlist id under this key; error broadcasts add it only when it is
	 * known.
	 */
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev540689.app529331.PlaylistManager.extra.PLAYLIST_ID";

	//
	// Broadcasts

	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev540689.app529331.Audio95297.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev540689.app529331.Audio95297.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev540689.app529331.Audio95297.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev540689.app529331.Audio95297.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_ERROR = "com.mivorio.dev540689.app529331.Audio95297.PlaylistManager.broadcast.ERROR";

	//
	// Preferences

	private static final String PREFERENCES_NAME = "com.mivorio.dev540689.app529331.Audio95297.PlaylistManager";
	/**
	 * Holds the PlaylistStatus constant's name() so that readStatus can turn it back with valueOf.
	 */
	private static final String PREFERENCES_STATUS = "STATUS";

	///////////////////////////////////

	/** Current playlist */
	private static Playlist currentPlaylist;
	/**
	 * Static, so the value outlives a single service instance and other classes in the package can
	 * read or replace it.
	 */
	static void setCurrentPlaylist(Playlist p_Playlist) { currentPlaylist = p_Playlist; }
	static Playlist getCurrentPlaylist() { return currentPlaylist; }

	/** Local broadcast manager */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	/** Current status of playlist */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/** Playlist loader object currently used for loading and saving */
	private volatile Playlist.PlaylistLoader loader;

	/** Playlist builder object currently used for expanding */
	private volatile Playlist.PlaylistBuilder expander;

	/** Cancelled flag for cancelling ongoing operations */
	private volatile boolean cancelled;

	/** Create */
    public Audio95297_PlaylistManager() {
        super("Audio95297_PlaylistManager");
    }

    /** Create */
    @Override
    public void onCreate() {
    		super.onCreate();
    		// Created here, not in the constructor, because the service Context is only ready once
    		// onCreate runs.
    		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

	/** Destroy */
	@Override
	public void onDestroy() {
		// A save in progress is left alone; only a load or save started under another status gets
		// its cache action set to CANCEL.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isLoading() || loader.isSaving())) {
				loader.cacheAction = Playlist.PlaylistLoader.CacheAction.CANCEL;
			}
		}
		// Expansion is cancelled whether it is running or still pending.
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/** Start */
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread, before the intent is queued for the worker thread, so a cancel
		// reaches the running request at once instead of waiting behind it in the queue.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// The volatile fields let the worker thread see these changes; onHandleIntent
				// checks the flag after loading and before expanding.
				cancelled = true;
				if (loader != null) { loader.cacheAction = Playlist.PlaylistLoader.CacheAction.CANCEL; }
				if (expander != null) { expander.cancel(); }
				stopSelf();
			}
		}
		// The cancel intent is still passed on, so onHandleIntent receives it later and does
		// nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

    ///////////////////////////////////

    /** Handle intent */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
	        	final String action = intent.getAction();
	        	if (ACTION_LOAD.equals(action)) {
	        		setStatus(PlaylistStatus.LOADING);
	        		final String filename = intent.getStringExtra(EXTRA_FILENAME);
	        		// The default of 86400000 ms is one day, but createLoadIntent always sets
	        		// zero, so intents built there skip the age check.
	        		final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
	        		// An empty or missing filename fails at once with ERROR_LOADING and no loader
	        		// is created.
	        		if (filename == null || "".equals(filename)) {
	            		setStatus(PlaylistStatus.ERROR_LOADING);
	            		broadcastError(filename, null);
	            		return;
	        		}
	            	final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
	        		// Any of the three cancel sources wins over the load result, even when a
	        		// playlist was read.
	        		if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
	            	    setStatus(PlaylistStatus.CANCELLED_LOADING);
	            	    broadcastError(filename, null);
	            	} else { // !cancelled
			        	if (playlist != null) {
			    			broadcastPlaylistLoaded(filename, playlist);
		            } else { // playlist == null
		            		// A null playlist means NOT_FOUND, STALE or ERROR_LOADING, or a loader
		            		// that was cancelled; loadPlaylist has already set the status, and the
		            		// broadcast carries it.
		            		broadcastPlaylistNotLoaded(filename);
		            } // playlist
	            }// !cancelled
	        	} else if (ACTION_EXPAND.equals(action)) {
		        	setStatus(PlaylistStatus.EXPANDING);
		        	// Expansion builds on whatever playlist is current when this intent is
		        	// handled, not when it was sent.
		        	final Playlist track1Playlist = currentPlaylist;
		        	if (track1Playlist != null) {
		        		final String playlistId = track1Playlist.id;
		        		final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		        		final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		        		final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		        		final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		        		final String filename = intent.getStringExtra(EXTRA_FILENAME);
		        		// For example, an empty filename gives false; a null filename reads the
		        		// extra, and if it is true, savePlaylist rejects the null name and reports
		        		// ERROR_SAVING.
		        		final boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
		        		// Expand with a local playlist definition
		        		Playlist exampleTrack1Playlist = null;
				        // This check happens before the builder is created, so it only sees the
				        // service-wide flag.
				        if (cancelled) {
				    	    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				    			broadcastError(null, track1Playlist.id);
		            } else if (track1Playlist != null) {
		            		// Get exampleTrack1Playlist from resources
		            		final Resources resources = getResources();
		            		if (resources != null) {
		            			// Use builder to instantiate playlist
		            			expander = new Playlist.PlaylistBuilder(track1Playlist.id, track1Playlist.name);
		            			if (expander != null) {
		            				final String[] filenameArray = resources.getStringArray(filesResId);
		            				final String[] titleArray = resources.getStringArray(titlesResId);
		            				final String[] descriptionArray = resources.getStringArray(descriptionsResId);
		            				final String[] trackTypeArray = resources.getStringArray(trackTypesResId);
		            				final Playlist.PlaylistBuilder builder = expander;
		            				// The expanded playlist keeps the id, name, folder, source,
		            				// shuffle mode and repeat mode of the current playlist; only
		            				// its tracks come from the four arrays.
		            				builder.folder = track1Playlist.folder;
		            				builder.source = track1Playlist.source;
		            				builder.shuffleMode = track1Playlist.shuffleMode;
		            				builder.repeatMode = track1Playlist.repeatMode;
		            				exampleTrack1Playlist = builder.addTracks(filenameArray, titleArray, descriptionArray, trackTypeArray).build();
		            			}
		            		}
		            } // expand track1 with example
		        		// Check cancelled flags again after expanding
		        		if (expander != null && expander.isCancelled()) {
		            	    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		            		broadcastError(null, playlistId);
		        		} else {
		            		if (exampleTrack1Playlist != null) {
		            			setStatus(PlaylistStatus.EXPANDED);
		            			// AudioService is notified before the broadcast, and the broadcast
		            			// then makes the expanded playlist current, before any save
		            			// starts.
		            			AudioService.onPlaylistExpanded(exampleTrack1Playlist);
		            			broadcastPlaylistExpanded(exampleTrack1Playlist);
		            			if (saveAfterExpanding) {
		            				// The optional save writes the expanded playlist directly, not
		            				// currentPlaylist.
		            				savePlaylist(exampleTrack1Playlist, filename);
		            			}
		            		} else { // unable to expand
		                		setStatus(PlaylistStatus.ERROR_EXPANDING);
			    					broadcastError(null, track1Playlist.id);
		            		}
		        		}
		        	} else { // track1Playlist == null
		        		// We needed to expand on top of track1's playlist but couldn't retrieve it
                		setStatus(PlaylistStatus.ERROR_EXPANDING);
	    					// No playlist id is available to put in the error broadcast.
	    					broadcastError(null, null);
		        	} // currentPlaylist
	        	} else if (ACTION_SAVE.equals(action)) {
	        		setStatus(PlaylistStatus.SAVING);
	        		final String filename = intent.getStringExtra(EXTRA_FILENAME);
	        		// Saves the current playlist as it is when this intent is handled;
	        		// savePlaylist reports an error if it is null.
	        		final Playlist playlist = currentPlaylist;
	        		savePlaylist(playlist, filename);
	        	} else if (ACTION_CANCEL.equals(action)) {
	        		// Cancelling is handled in onStartCommand
			}
        }
    }

    /** Load playlist synchronously */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
	    	Playlist playlist = null;
	    	loader = new Playlist.PlaylistLoader();
    		if (loader != null) {
    			try {
    				// The time is taken before loading, so the age is measured from when the
    				// request started.
    				final long timestamp = System.currentTimeMillis();
                	loader.load(this, filename);
                	if (loader.isCancelled() || loader.hasFailed()) {
                		// Cancelled status is set by the caller
                		if (loader.hasFailed()) { setStatus(PlaylistStatus.ERROR_LOADING); }
    				} else {
    					// For example, a loader timestamp 2 days old with a one-day limit gives an
    					// age above maxAgeMillisecs, so the status becomes STALE and null is
    					// returned; a timestamp in the future, which gives a negative age, is also
    					// treated as stale.
    					final long age = timestamp - loader.timestamp;
    					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
    		    			setStatus(PlaylistStatus.STALE);
    					} else { // within max age
    		    			playlist = loader.toPlaylist(this);
    		    			setStatus(PlaylistStatus.FRESH);
    	    		    	// AudioService is notified before the caller checks for a cancel and
    	    		    	// broadcasts the result.
    	    		    	AudioService.onPlaylistLoaded(playlist);
    					}
                	} // !failed
            } catch (FileNotFoundException ex) {
	        		// Caught before IOException because it is a subclass, so a missing file is
	        		// reported as NOT_FOUND rather than as a general load error.
	        		setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
            		ex.printStackTrace();
	    			setStatus(PlaylistStatus.ERROR_LOADING);
	        }
    		}
    		return playlist;
    }

	/** Save playlist synchronously */
	private void savePlaylist(final Playlist playlist, final String filename) {
		// A null playlist or a null or empty filename skips straight to the error path below.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
	    	// Replaces any loader left from loading, so a later cancel or onDestroy acts on this
	    	// save.
	    	loader = new Playlist.PlaylistLoader(playlist);
	    	if (loader == null) {
	    		return;
        		}
			try {
        			loader.save(this, filename);
        			setStatus(PlaylistStatus.SAVED);
        			broadcastSaved(filename);
        			// The return skips the error reporting below; only an IOException from save
        			// falls through to it.
        			return;
        		} catch (IOException ex) {
        			ex.printStackTrace();
        		}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/** Set playlist manager status */
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		// The preference is written before anything is broadcast, so receivers that call
		// readStatus see the new value.
		storeStatus(PREFERENCES_STATUS, newStatus);
	}

	/** Store a status value in preferences */
	private void storeStatus(final String key, final PlaylistStatus value) {
		final SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously on this worker thread, so the value is stored by the
				// time setStatus returns.
				editor.commit();
			}
		}
	}

	////////////////////////////////////

	/** Read playlist manager status */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = cw.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREFERENCES_STATUS)) {
				// The default is never used here, because contains has already confirmed the key
				// is present.
				final String strStatus = prefs.getString(PREFERENCES_STATUS, PlaylistStatus.UNKNOWN.name());
				// valueOf throws IllegalArgumentException for a string that is not a constant
				// name; values written by storeStatus always are.
				status = PlaylistStatus.valueOf(strStatus);
			}
		}
		return status;
	}

	/** Determine if expanding */
	static boolean isExpanding(ContextWrapper cw) {
		// Reads the stored preference, not the field, so it works from any component without
		// binding to the service.
		final PlaylistStatus status = Audio95297_PlaylistManager.readStatus(cw);
		return (status == PlaylistStatus.EXPANDING);
	}

	/** Determine if loading or expanding */
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		final PlaylistStatus status = Audio95297_PlaylistManager.readStatus(cw);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	/** Determine if saving or expanding */
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		final PlaylistStatus status = Audio95297_PlaylistManager.readStatus(cw);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	/** Create intent for loading playlist asynchronously */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio95297_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A zero age disables the staleness check in loadPlaylist, so any saved playlist that
        // loads without error is accepted.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
	}

	////////////////////////////////////

	/** Broadcast that playlist has been loaded */
	private void broadcastPlaylistLoaded(final String filename, final Playlist playlist) {
		// Broadcast playlist loaded
		if (playlist != null) {
	        final Intent playlistLoadedIntent = new Intent();
	        playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
	        playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// currentPlaylist is updated before sending, so receivers that call getCurrentPlaylist
			// get the playlist just loaded.
			currentPlaylist = playlist;
			playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
	        playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	        broadcastManager.sendBroadcast(playlistLoadedIntent);
		}
	}

	/** Broadcast that playlist has been expanded */
	private void broadcastPlaylistExpanded(final Playlist playlist) {
		// Broadcast playlist expanded
		if (playlist != null) {
	        final Intent playlistExpandedIntent = new Intent();
	        playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
	        playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// As with loading, the expanded playlist becomes current before receivers are
			// notified.
			currentPlaylist = playlist;
	        playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	        broadcastManager.sendBroadcast(playlistExpandedIntent);
		}
	}

	/** Broadcast that playlist has been saved */
	private void broadcastSaved(String filename) {
        final Intent playlistSavedIntent = new Intent();
        playlistSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(playlistSavedIntent);
	}

	/** Broadcast that playlist failed to load */
	private void broadcastPlaylistNotLoaded(String filename) {
        final Intent playlistNotLoadedIntent = new Intent();
        playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    // The status lets receivers tell apart why no playlist came back, for example NOT_FOUND
	    // from STALE.
	    playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
	    playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(playlistNotLoadedIntent);
	}

	/** Broadcast error */
	private void broadcastError(String filename, String playlistId) {
		// Error broadcast
        final Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_PLAYLIST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // status is read at send time, so it holds the value set by the failing step, such as
        // CANCELLED_LOADING or ERROR_SAVING.
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
        		errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
	}

}
