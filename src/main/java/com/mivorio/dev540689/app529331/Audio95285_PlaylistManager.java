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
 * An {@link IntentService} subclass that loads, expands and saves playlists
 * on a separate handler thread.
 */
public class Audio95285_PlaylistManager extends IntentService {
	
	// ----- Static Fields -----
    private static Playlist currentPlaylist;
	
    /**
     * Sets the current playlist to the specified value, so specified playlist can be used within this class.
     * 
     * @param playlist The playlist to set.
     */
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
    
    /**
     * Gets the currently loaded playlist for use by other classes.
     * 
     * @return The current playlist.
     */
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
	
	// ----- Fields -----
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Kept in memory for this instance's own broadcasts and mirrored into SharedPreferences by
     * setStatus, so the static readers can see it without a service instance.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    private volatile boolean cancelled;
	
	
	// ----- Constructors -----
	public Audio95285_PlaylistManager() {
		// This name is given to the IntentService worker thread.
		super("Audio95285_PlaylistManager");
	}
	
	
	// ----- Methods -----	
    /**
     * Creates the Playlist Manager.
     * 
     * @see android.app.IntentService#onCreate()
     */
    @Override
	public void onCreate() {
		super.onCreate();
		// Broadcasts stay inside this app's process.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	

	/**
     * Destroys the Playlist Manager.
     * 
     * @see android.app.IntentService#onDestroy()
     */
	@Override
	public void onDestroy() {
		// If saving, let it finish. Otherwise, cancel the loader if it is loading or saving.
		if (status != PlaylistStatus.SAVING
				&& playlistLoader != null && (playlistLoader.isLoading() || playlistLoader.isSaving())) {
			playlistLoader.cacheAction = Playlist.PlaylistLoader.CacheAction.CANCEL;
		}
		// Cancel the expander, if it's running.
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel(); 
		}
		super.onDestroy();
	}


	/**
     * Handles start commands sent to this service.
     * 
     * @param intent the intent for this start command.
     * @param flags the flags for this start command.
     * @param startId the identifier for this start command.
     * 
     * @see android.app.IntentService#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null)
        {
            final String action = intent.getAction();

            // This runs on the main thread as soon as the intent arrives. onHandleIntent handles
            // intents one at a time on the worker thread, so a CANCEL handled there would only run
            // after the current LOAD, EXPAND or SAVE had finished.
            if ("com.mivorio.dev540689.app529331.Audio95285.PlaylistManager.action.CANCEL".equals(action))
            {
            	// Flag that the operation has been cancelled.
            	cancelled = true;
            	// Stop any operation that is already running, since onDestroy will only get called after all currently queued Intents are handled. 
				if (playlistLoader != null) {
					playlistLoader.cacheAction = Playlist.PlaylistLoader.CacheAction.CANCEL;
				}
            	if (playlistExpander != null) {
            		playlistExpander.cancel(); 
            	}
            	// Now stop the service.
            	this.stopSelf();
            }
        }
        
        // Every intent, CANCEL included, is still handed to IntentService and queued. CANCEL
        // reaches onHandleIntent later, where its branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

	@Override
	protected void onHandleIntent(Intent intent) {
	    if (intent != null) {
	        final String action = intent.getAction();

	        // =====
	        // LOAD
	        // =====
	        if ("com.mivorio.dev540689.app529331.Audio95285.PlaylistManager.action.LOAD".equals(action)) {
	        	setStatus(PlaylistStatus.LOADING);
	        	final String filename = intent.getStringExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.FILENAME");
	        	// This default applies only when the extra is absent: 60 * 60 * 24 * 1000 =
	        	// 86,400,000 ms, one day. createLoadIntent always sends 0, which loadPlaylist
	        	// treats as no age limit.
	        	final long maxAgeMilliseconds = intent.getLongExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.MAX_AGE_MILLISECS", 60 * 60 * 24 * 1000);
	        	Playlist playlist = null;
	        	
	        	// Make sure filename is specified.
	        	if (filename == null || "".equals(filename)) {
	        		setStatus(PlaylistStatus.ERROR_LOADING);
	        		broadcastError(filename, null);
	        		return;
	        	}
	        	
	        	// Load the playlist.
	        	playlist = loadPlaylist(filename, maxAgeMilliseconds);

	        	// If cancelled, report it.
	        	if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
	        			|| (playlistExpander != null && playlistExpander.isCancelled())) {
	        		// loadPlaylist also returns null when cancelled, so this check must come
	        		// before the null test below. Without it, a cancel would be reported as
	        		// PLAYLIST_NOT_LOADED.
	        		setStatus(PlaylistStatus.CANCELLED_LOADING);
	        		broadcastError(filename, null);
	        		return;
	        	}
	        		
        		// Now broadcast the results.
	        	if (playlist != null) {
	        		// Broadcast success.
		        	if (playlist != null) {
		            	Intent broadcastIntent = new Intent();
		            	broadcastIntent.setAction("com.mivorio.dev540689.app529331.Audio95285.PlaylistManager.broadcast.PLAYLIST_LOADED");
		            	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		            	// Set before sending, so receivers that call getCurrentPlaylist see the
		            	// new playlist.
		            	currentPlaylist = playlist;
		            	broadcastIntent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.FILENAME", filename);
		            	broadcastIntent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
		            	broadcastManager.sendBroadcast(broadcastIntent);
		        	}
	        	} else {
	        		// Broadcast failure.
	            	Intent broadcastIntent = new Intent();
	            	broadcastIntent.setAction("com.mivorio.dev540689.app529331.Audio95285.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	            	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	            	// At this point status holds whatever loadPlaylist set, such as STALE,
	            	// NOT_FOUND or ERROR_LOADING, so receivers can tell why the load failed.
	            	broadcastIntent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.STATUS", status.name());
	            	broadcastIntent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.FILENAME", filename);
	            	broadcastManager.sendBroadcast(broadcastIntent);
	        	}
	        	return;
	        }
	        
	        // ========
	        // EXPAND
	        // ========
	        if ("com.mivorio.dev540689.app529331.Audio95285.PlaylistManager.action.EXPAND".equals(action)) {
	        	setStatus(PlaylistStatus.EXPANDING);
	        	// Expand the current playlist; without one there is nothing to expand.
	        	final Playlist playlist1 = currentPlaylist;
	        	if (playlist1 == null) {
	        		setStatus(PlaylistStatus.ERROR_EXPANDING);
	        		broadcastError(null, null);
	        		return;
	        	}
	        	// Taken from the original playlist so error broadcasts still carry an id when no
	        	// expanded playlist is built.
	        	String id = playlist1.id;
	        	// All four resource IDs must be supplied. A missing extra gives 0, which is not a
	        	// valid resource ID, and getStringArray throws Resources.NotFoundException for it.
	        	final int parsedFilesResourceId = intent.getIntExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.FILES_RES_ID", 0);
	        	final int parsedTitlesResourceId = intent.getIntExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.TITLES_RES_ID", 0);
	        	final int parsedDescriptionsResourceId = intent.getIntExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
	        	final int parsedTrackFormatsResourceId = intent.getIntExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
	        	final String filename = intent.getStringExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.FILENAME");
	        	// An empty filename turns saving off. A null filename passes this test, but
	        	// savePlaylist then rejects it and reports ERROR_SAVING.
	        	final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
	        	
	        	Playlist playlist = null;
	        	
	        	// If cancelled, report it.
	        	if (cancelled) {
	        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        		broadcastError(null, playlist1.id);
	        	} else {
		        	// Get the resources object.
		        	final Resources resources = getResources();
		        	if (resources != null) {
		        		// Create the playlist builder.
			        	this.playlistExpander = new Playlist.PlaylistBuilder(playlist1.id, playlist1.name);
			        	if (this.playlistExpander != null) {
				        	// Retrieve the data from XML resources.
				        	final String[] parsedFiles = resources.getStringArray(parsedFilesResourceId);
				        	final String[] parsedTitles = resources.getStringArray(parsedTitlesResourceId);
				        	final String[] parsedDescriptions = resources.getStringArray(parsedDescriptionsResourceId);
				        	final String[] parsedTrackTypes = resources.getStringArray(parsedTrackFormatsResourceId);
				        	
				        	// Expand the playlist.
				        	this.playlistExpander.folder = playlist1.folder;
				        	// The builder constructor takes only the id and name, so the remaining
				        	// settings are copied across by hand before building.
				        	this.playlistExpander.source = playlist1.source;
				        	this.playlistExpander.shuffleMode = playlist1.shuffleMode;
				        	this.playlistExpander.repeatMode = playlist1.repeatMode;
				        	playlist = this.playlistExpander.addTracks(parsedFiles, parsedTitles, parsedDescriptions, parsedTrackTypes).build();
			        	}
		        	}
	        	}

        		// If cancelled, report it.
	        	if (playlistExpander != null && playlistExpander.isCancelled()) {
	        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        		broadcastError(null, id);
	        		return;
	        	}
	        	
	        	if (playlist != null) {
	        		setStatus(PlaylistStatus.EXPANDED);

	            	// AudioService is told about the playlist before the PLAYLIST_EXPANDED
	            	// broadcast goes out.
	            	AudioService.onPlaylistExpanded(playlist);
	        		
	        		// Indicate success.
	        		if (playlist != null) {
	                	Intent broadcastIntent = new Intent();
	                	broadcastIntent.setAction("com.mivorio.dev540689.app529331.Audio95285.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	                	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                	// Keep a reference to the expanded playlist.
		            	currentPlaylist = playlist;
	                	broadcastIntent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
	            		broadcastManager.sendBroadcast(broadcastIntent);
	        		}
	        		// Save the playlist, if requested.
	            	if (saveAfterExpanding) {
	            		savePlaylist(playlist, filename);
	            	}
	        	} else {
	        		setStatus(PlaylistStatus.ERROR_EXPANDING);
	        		broadcastError(null, id);
	        	}
	        	return;
	        }
	        
	        // ========
	        // SAVE
	        // ========
	        if ("com.mivorio.dev540689.app529331.Audio95285.PlaylistManager.action.SAVE".equals(action)) {
	        	setStatus(PlaylistStatus.SAVING);
	        	// SAVE always writes the current static playlist. If it is null, or the filename
	        	// is null or empty, this ends in ERROR_SAVING and an ERROR broadcast.
	        	final Playlist playlist = currentPlaylist;
	        	final String filename = intent.getStringExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.FILENAME");
	        	savePlaylist(playlist, filename);
	        	
	        	return;
	        }
	        
	        // ========
	        // CANCEL
	        // ========
	        if ("com.mivorio.dev540689.app529331.Audio95285.PlaylistManager.action.CANCEL".equals(action)) {
	        }
	    }
	}
	
	/**
	 * Loads the specified playlist.
	 * 
	 * @param filename The name of the playlist to load.
	 * @param maxAgeMillis If greater than zero, the maximum permitted age of a cached Playlist.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    	Playlist playlist = null;
    	this.playlistLoader = new Playlist.PlaylistLoader();
    	
    	// Load the playlist.
    	try {
    		if (this.playlistLoader != null) {
    			// The time is sampled before loading, so the time spent loading does not count
    			// toward the playlist's age.
    			long currentTime = System.currentTimeMillis();
	            this.playlistLoader.load(this, filename);
	            // If cancelled or failed, return nothing.
	        	if (this.playlistLoader.isCancelled()
	        			|| this.playlistLoader.hasFailed()) {
	        		// On cancel, status stays LOADING here. The caller then sets
	        		// CANCELLED_LOADING.
	        		if (!this.playlistLoader.isCancelled()) {
	        			setStatus(PlaylistStatus.ERROR_LOADING);
	        		}
	        		return null;
	        	}
	            // Only accept the playlist if it is not too old.
	            long ageMillis = currentTime - this.playlistLoader.timestamp;
	            // With a limit set, a negative age (cache timestamp later than now) counts as
	            // stale. For example, a timestamp of 1,000, a current time of 90,000,000 and a
	            // limit of 86,400,000 give an age of 89,999,000, so the playlist is STALE and null
	            // is returned.
	            if (maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
	            	playlist = this.playlistLoader.toPlaylist(this);
	            	setStatus(PlaylistStatus.FRESH);
	            	AudioService.onPlaylistLoaded(playlist);
	            } else {
	            	setStatus(PlaylistStatus.STALE);
	            }
    		}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		// Return the playlist.
		return playlist;
	}
	
	/**
	 * Saves the specified playlist to the specified file.
	 * 
	 * @param playlist The playlist to save.
	 * @param filename The filename of the playlist to save.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
    	
    	try {
    		if (playlist != null && filename != null && !"".equals(filename)) {
    			this.setStatus(PlaylistStatus.SAVING);
	            // Replacing the loader lets onDestroy and CANCEL reach the loader that is saving.
	            this.playlistLoader = new Playlist.PlaylistLoader(playlist);
	            if (this.playlistLoader == null) {
	            	return;
	            }
	        	this.playlistLoader.save(this, filename);
	        	// Notify of success.
				this.setStatus(PlaylistStatus.SAVED);
	        	broadcastSaved(filename);
	            return;
    		}
		} catch (IOException e) {
			// Falls through to the failure report below.
			e.printStackTrace();
		}
    	// Report failure.
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Indicates whether playlist expansion is in progress.
	 * 
	 * @return True, if expanding; otherwise, false.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	
	/**
	 * Indicates whether a playlist is being loaded.
	 * 
	 * @return True, if loading or expanding; otherwise, false.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	private void setStatus(PlaylistStatus status) {
		// Broadcasts read this field, so setStatus must be called before broadcastError or
		// broadcastSaved.
		this.status = status;
		saveStatus("STATUS", status);
	}
	
	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences settings = this.getSharedPreferences("com.mivorio.dev540689.app529331.Audio95285.PlaylistManager", MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so readStatus in other components sees the new
				// value as soon as setStatus returns.
				editor.commit();
			}
		}
	}
	
	/**
	 * The stored value outlives the service. If the process dies mid-operation, a value such as
	 * LOADING or SAVING stays until the next setStatus.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences("com.mivorio.dev540689.app529331.Audio95285.PlaylistManager", MODE_PRIVATE);
		if (settings != null && settings.contains("STATUS")) {
			String value = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			// The value is stored by enum name. Renaming a PlaylistStatus constant makes valueOf
			// throw IllegalArgumentException for values saved earlier.
			status = PlaylistStatus.valueOf(value);
		}
		return status;
	}
	
	/**
	 * Creates an Intent to load the specified playlist.
	 * 
	 * @param context The context in which to create the Intent.
	 * @param filename The filename of the playlist to load.
	 * @return The Intent that can be used to load the playlist.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		
		final Intent intent = new Intent("com.mivorio.dev540689.app529331.Audio95285.PlaylistManager.action.LOAD", null, context, Audio95285_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	private void broadcastSaved(String filename) {
    	Intent broadcastIntent = new Intent();
    	broadcastIntent.setAction("com.mivorio.dev540689.app529331.Audio95285.PlaylistManager.broadcast.PLAYLIST_SAVED");
    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	broadcastIntent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.FILENAME", filename);
    	this.broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void broadcastError(String filename, String playlistId) {
		// Notify of the errored request.
    	Intent broadcastIntent = new Intent();
    	broadcastIntent.setAction("com.mivorio.dev540689.app529331.Audio95285.PlaylistManager.broadcast.ERROR");
    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	// The filename and playlist id are optional. Receivers get only those that were non-null.
    	broadcastIntent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.STATUS", this.status.name());
    	if (filename != null) {
    		broadcastIntent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.FILENAME", filename);
    	}
    	if (playlistId != null) {
    		broadcastIntent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    	}
    	this.broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Gets the prefix to be used for Broadcast actions.
	 * 
	 * @return The prefix to use for Actions.
	 */
	public static String getActionPrefix() {
		// Action and broadcast names share this prefix. Extra keys use a different prefix, without
		// Audio95285, so they cannot be built from it.
		return "com.mivorio.dev540689.app529331.Audio95285.PlaylistManager.";
	}
}
