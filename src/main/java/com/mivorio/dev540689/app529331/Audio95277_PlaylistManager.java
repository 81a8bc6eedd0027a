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

public class Audio95277_PlaylistManager extends IntentService
{
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * this is set to true if the user cancels the intent we're currently running. It is set from
     * onStartCommand() and read from the worker thread, so it must be volatile.
     */
    private volatile boolean cancelled;
    
    /**
     * in case the user cancels us, we need a reference to this so that we can stop expanding.
     * this must be volatile, along with fileLoader, since both may be set or used in other threads.
     */
    private volatile Playlist.PlaylistBuilder expander;
    
    /**
     * the playlist loader
     * this must be volatile, along with expander, since both may be set or used in other threads.
     */
    private volatile Playlist.PlaylistLoader fileLoader;
    
    /**
     * we send broadcasts to indicate when a playlist is loaded, and when the loaded playlist has been expanded
     * or saved. We also broadcast errors.
     */
    private LocalBroadcastManager broadcaster;
    
    /**
     * This is static so that the playlist outlives each IntentService instance, which is destroyed
     * once its queue is empty.
     */
    private static Playlist sharedPlaylist;
    
    public Audio95277_PlaylistManager() {
    	super("Audio95277_PlaylistManager");
    }
    
    static void setPlaylist(Playlist p) {
    	sharedPlaylist = p;
    }
    
    static Playlist getPlaylist() {
    	return sharedPlaylist;
    }
    
    /**
     * The IntentService calls this method from the default worker thread with the intent that started
     * the service. When this method returns, IntentService stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
    	// The intent can be null, and then there is nothing to do.
    	if (intent == null) {
    		return;
    	}
    	
    	final String action = intent.getAction();
    	if (LOAD_PLAYLIST_ACTION.equals(action)) {
    		setStatus(PlaylistStatus.LOADING);
    		final String filename = intent.getStringExtra(FILENAME_EXTRA);
    		// Without the extra the age limit defaults to 86400000 ms, which is 24 hours;
    		// createLoadIntent always sends 0, which turns the age check off.
    		long maxAgeMillis = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, 86400000L);
    		if (filename == null || "".equals(filename)) {
    			// nothing to load without a file name
    			setStatus(PlaylistStatus.ERROR_LOADING);
    			broadcastError(filename, null);
    			return;
    		}
			Playlist p = loadPlaylist(filename, maxAgeMillis);
    		// cancelled flag takes precedence - if this flag is set, we were cancelled
    		// and we don't care what else happened.
    		if (cancelled || ((fileLoader != null) && (fileLoader.isCancelled())) || ((expander != null) && (expander.isCancelled()))) {
        		// Cancellation is checked before the result, so a playlist that finished loading
        		// just before a cancel is dropped and sharedPlaylist keeps its previous value.
        		setStatus(PlaylistStatus.CANCELLED_LOADING);
        		broadcastError(filename, null);
    		} else if (p != null) { // broadcast any further successes or failures
    			if (p != null) {
        			Intent broadcastIntent = new Intent();
        			broadcastIntent.setAction(PLAYLIST_LOADED_BROADCAST_ACTION);
        			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        			// put the contents where all intent service requests can access it.
        			sharedPlaylist = p;
        			broadcastIntent.putExtra(FILENAME_EXTRA, filename);
        			broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, p.id);
        			broadcaster.sendBroadcast(broadcastIntent);
    			}
        		
    		} else {
    			Intent broadcastIntent = new Intent();
    			broadcastIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST_ACTION);
    			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    			// The status here is whatever loadPlaylist last set (STALE, NOT_FOUND or
    			// ERROR_LOADING), so receivers can tell why nothing was loaded.
    			broadcastIntent.putExtra(STATUS_EXTRA, status.name());
    			broadcastIntent.putExtra(FILENAME_EXTRA, filename);
    			broadcaster.sendBroadcast(broadcastIntent);
    		}
    		
    	} else if (EXPAND_PLAYLIST_ACTION.equals(action)) {
    		setStatus(PlaylistStatus.EXPANDING);
    		Playlist loadedPlaylist = sharedPlaylist;
    		Playlist p = null;
    		String playlistId = null;
    		// This is always null, so error broadcasts from expanding carry only the playlist id
    		// and never a file name.
    		final String errorFileName = null;
    		if (loadedPlaylist != null) {
    			playlistId = loadedPlaylist.id;
    			
				// All four resource ids default to 0; callers must supply real array ids, because
				// getStringArray throws Resources.NotFoundException for an id it cannot find.
				int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
				int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
				int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
				int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
				String filename = intent.getStringExtra(FILENAME_EXTRA);
				boolean save = intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);

				// Only an empty name turns saving off here; a null name still reaches
				// savePlaylist, which rejects it and broadcasts ERROR_SAVING.
				if ("".equals(filename))
				{
					// can't save if we don't have a file name!
					save = false;
				}
				
    			// The flag set by onStartCommand is checked before building; a cancel that arrives
    			// during build() is caught afterwards through expander.isCancelled().
    			if (cancelled) {
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            		broadcastError(errorFileName, loadedPlaylist.id);
    			} else if (loadedPlaylist != null) {
    				// already checked above, kept as a safety check
       				Resources r = getResources();
    				if (r != null) {
    					expander = new Playlist.PlaylistBuilder(loadedPlaylist.id, loadedPlaylist.name);
    					if (expander != null) {
    						String[] files = r.getStringArray(filesResId);
    						String[] titles = r.getStringArray(titlesResId);
    						String[] descriptions = r.getStringArray(descriptionsResId);
    						String[] trackTypes = r.getStringArray(trackTypesResId);
    						
    						// the builder's constructor only takes the id and version,
                            // so we copy the other properties now
    						expander.folder = loadedPlaylist.folder;
        					expander.source = loadedPlaylist.source;
                            expander.shuffleMode = loadedPlaylist.shuffleMode;
        					expander.repeatMode = loadedPlaylist.repeatMode;
    						
    						p = expander.addTracks(files, titles, descriptions, trackTypes).build();
    					}
    				}
    			}
    			
    			
        		// cancelling takes precedence - if the expander was cancelled
        		// we don't care what else happened.
        		if ((expander != null) && (expander.isCancelled())) {
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            		broadcastError(errorFileName, playlistId);
        		} else if (p != null) { // broadcast any further successes or failures
            		// The status is stored before AudioService and receivers are told, so a
            		// receiver calling getStatus already sees EXPANDED.
            		setStatus(PlaylistStatus.EXPANDED);
            		// let the audio service know about the expanded playlist
            		AudioService.onPlaylistExpanded(p);
        			if (p != null) {
        				Intent broadcastIntent = new Intent();
            			broadcastIntent.setAction(PLAYLIST_EXPANDED_BROADCAST_ACTION);
            			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            			// put the contents where all intent service requests can access it.
                		sharedPlaylist = p;
            			broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, p.id);
            			broadcaster.sendBroadcast(broadcastIntent);
        			}
        			
        			if (save) {
        				// Saving happens only after the EXPANDED broadcast, and it moves the
        				// status on to SAVING and then SAVED or ERROR_SAVING.
        				savePlaylist(p, filename);
        			}
        			
        		} else {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(errorFileName, playlistId);
        		}

    		} else {
        		setStatus(PlaylistStatus.ERROR_EXPANDING);
        		broadcastError(errorFileName, playlistId);
    		}
    	} else if (SAVE_PLAYLIST_ACTION.equals(action)) {
       		setStatus(PlaylistStatus.SAVING);
       		// If nothing has been loaded or expanded yet, sharedPlaylist is null and savePlaylist
       		// reports ERROR_SAVING.
       		savePlaylist(sharedPlaylist, intent.getStringExtra(FILENAME_EXTRA));
    	} else if (CANCEL_LOADING_EXPANDING_SAVING_ACTION.equals(action)) {
    		// onStartCommand will already have set the cancelled flag, we don't
    		// need to do anything else
    	}
    	
    }
    

    
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
    	Playlist p = null;
    	// whatever is in progress, set a new one
    	fileLoader = new Playlist.PlaylistLoader();
    	if (fileLoader != null) {
    		try {
    			// only actually load if file is not too old
    			// if maxAgeMillis is 0 then the age is not checked
    	        long haveNow = System.currentTimeMillis();
    			fileLoader.load(this, filename);
    			
    	        if (fileLoader.isCancelled()) {
    	        	// ignore this
    	        } else if (fileLoader.hasFailed()) {
    	        	// loading failed
    	        	setStatus(PlaylistStatus.ERROR_LOADING);
    	        } else {
    	        	// not cancelled
    	    		long fileAgeMillis = haveNow - fileLoader.timestamp;
    	        	// A timestamp in the future counts as stale. For example, with now = 100000,
    	        	// timestamp = 40000 and maxAgeMillis = 50000, the age is 60000 and the file is
    	        	// stale; with maxAgeMillis = 0 it is never stale.
    	        	boolean stale = (maxAgeMillis > 0) && ((fileAgeMillis < 0) || fileAgeMillis > maxAgeMillis); 
    	    		if (stale) {
    	        		setStatus(PlaylistStatus.STALE);
    	    		} else {
    	    			p = fileLoader.toPlaylist(this);
    	        		// note that expanding does not happen here
    	        		setStatus(PlaylistStatus.FRESH);
    	        		// AudioService hears about the load before the LOADED broadcast goes out
    	        		// from onHandleIntent.
    	        		AudioService.onPlaylistLoaded(p); 
    	    		}
    	        }
    		} catch (FileNotFoundException e) {
        		setStatus(PlaylistStatus.NOT_FOUND);
    		} catch (IOException e) {
    			e.printStackTrace();
        		setStatus(PlaylistStatus.ERROR_LOADING);
    		}
    	}
    	return p;
    }
    
    /**
     * Every call sends exactly one broadcast: SAVED on success, or an error for a null playlist, a
     * null or empty name, or an IOException.
     */
    private void savePlaylist(Playlist p, String filename) {
    	boolean success = false;
    	if (p != null && filename != null && !"".equals(filename)) {
    		setStatus(PlaylistStatus.SAVING); 
        	// This replaces fileLoader, so a cancel or onDestroy that arrives later acts on the
        	// saving loader.
        	fileLoader = new Playlist.PlaylistLoader(p);
        	if (fileLoader != null) {
        		try {
            		// save it as the current playlist
                    fileLoader.save(this, filename);
            		setStatus(PlaylistStatus.SAVED);
                    success = true;
    				broadcastSaved(filename);
        		} catch (IOException e) {
        			e.printStackTrace();
        		}
        	}
    	} 
    	if (!success) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
    	}
    }
    
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	// The status is written with commit() so that getStatus() in other components sees it even
    	// after this service has stopped.
    	saveStatus(STATUS_KEY, status);
    }
    
    private void saveStatus(String key, PlaylistStatus value)
    {
    	SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    	if (sharedPreferences != null)
	    {
	    	SharedPreferences.Editor edit = sharedPreferences.edit();
	    	if (edit != null)
	    	{
	    		edit.putString(key, value.name());
	    		edit.commit();
	    	}
	    }
    }
    
    static PlaylistStatus getStatus(ContextWrapper cw)
    {
    	PlaylistStatus retval = PlaylistStatus.UNKNOWN;
    	SharedPreferences sharedPreferences = cw.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    	if (sharedPreferences != null && sharedPreferences.contains(STATUS_KEY))
		{
    		// valueOf throws IllegalArgumentException if the stored name no longer matches a
    		// PlaylistStatus constant, for example after one is renamed.
    		retval = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
    	return retval;
    }
    
    static boolean isExpanding(ContextWrapper cw)
    {
    	PlaylistStatus status = getStatus(cw);
    	return (status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper cw)
    {
    	PlaylistStatus status = getStatus(cw);
    	return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper cw)
    {
    	PlaylistStatus status = getStatus(cw);
    	return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }
    
    static Intent createLoadIntent(Context context, String filename) {
    	Intent intent = new Intent(LOAD_PLAYLIST_ACTION, null, context, Audio95277_PlaylistManager.class);

    	intent.putExtra(FILENAME_EXTRA, filename);

    	intent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);
    	
    	return intent;
    }
    

    private void broadcastSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(PLAYLIST_SAVED_BROADCAST_ACTION);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(FILENAME_EXTRA, filename);
		broadcaster.sendBroadcast(broadcastIntent);			
	}
    
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ERROR_BROADCAST_ACTION);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(STATUS_EXTRA, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(FILENAME_EXTRA, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
		}
		broadcaster.sendBroadcast(broadcastIntent);			
	}
	

    @Override
    public void onCreate()
    {
    	super.onCreate();
		// This must be set before any intent is handled, because every broadcast path uses it;
		// local broadcasts reach only receivers in this process.
		broadcaster = LocalBroadcastManager.getInstance(this);
    }


    
    /**
     * if this is being destroyed while an expansion or loading is in progress, then we
     * stop it. Saving is never cancelled.
     */
    @Override
    public void onDestroy()
    {
    	// we can only cancel loading and expanding, but not saving.
    	if ((status != PlaylistStatus.SAVING) && (fileLoader != null) && ((fileLoader.isLoading()) || (fileLoader.isSaving())))
    	{
    		// Loaders are stopped through cacheAction, while the builder is stopped with cancel().
    		fileLoader.cacheAction = Playlist.PlaylistLoader.CacheAction.CANCEL;
    	}
    	if ((expander != null) && ((expander.isPending()) || (expander.isRunning())))
    	{
    		expander.cancel();
    	}
    	
    	super.onDestroy();
    }
    

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
    	if (intent != null) {
        	final String action = intent.getAction();
        	if (CANCEL_LOADING_EXPANDING_SAVING_ACTION.equals(action)) {
        		// onStartCommand runs on the main thread while onHandleIntent may be busy. The
        		// cancel intent is queued behind the running work, so the flag must be set here to
        		// reach it in time.
        		cancelled = true;
            	if (fileLoader != null)
            	{
            		fileLoader.cacheAction = Playlist.PlaylistLoader.CacheAction.CANCEL;
            	}
            	if (expander != null)
            	{
            		expander.cancel();
            	}
            	// we don't wait for the work in progress to actually stop
            	stopSelf(); 
        	} 
    	}
    	// The cancel intent is still queued, and onHandleIntent ignores it when it arrives.
    	return super.onStartCommand(intent, flags, startId);
    }
    


	/**
	 * Receivers match broadcasts against these strings, and getActionPrefix exposes the prefix, so
	 * changing it breaks any caller that builds or filters these actions.
	 */
	private static final String ACTION_NAMESPACE = "com.mivorio.dev540689.app529331.Audio95277.PlaylistManager.";
    private static final String LOAD_PLAYLIST_ACTION = ACTION_NAMESPACE + "action.LOAD";
    private static final String EXPAND_PLAYLIST_ACTION = ACTION_NAMESPACE + "action.EXPAND";
    private static final String SAVE_PLAYLIST_ACTION = ACTION_NAMESPACE + "action.SAVE";
    private static final String CANCEL_LOADING_EXPANDING_SAVING_ACTION = ACTION_NAMESPACE + "action.CANCEL";

    static final String PLAYLIST_LOADED_BROADCAST_ACTION = ACTION_NAMESPACE + "broadcast.PLAYLIST_LOADED";
    static final String PLAYLIST_EXPANDED_BROADCAST_ACTION = ACTION_NAMESPACE + "broadcast.PLAYLIST_EXPANDED";
    static final String PLAYLIST_SAVED_BROADCAST_ACTION = ACTION_NAMESPACE + "broadcast.PLAYLIST_SAVED";
    static final String PLAYLIST_NOT_LOADED_BROADCAST_ACTION = ACTION_NAMESPACE + "broadcast.PLAYLIST_NOT_LOADED";
    
    private static final String ERROR_BROADCAST_ACTION = ACTION_NAMESPACE + "broadcast.ERROR";

    // the status of the current operation is kept in these preferences
    private static final String PREFERENCES_NAME = "com.mivorio.dev540689.app529331.Audio95277.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";

    /**
     * Extras use a different namespace from actions; senders and receivers must use these exact
     * keys.
     */
    private static final String EXTRA_NAMESPACE = "com.mivorio.dev540689.app529331.PlaylistManager.extra.";

    /**
     * the name of the status, sent with error and not-loaded broadcasts
     */ 
    private static final String STATUS_EXTRA = EXTRA_NAMESPACE + "STATUS";

    private static final String FILENAME_EXTRA = EXTRA_NAMESPACE + "FILENAME";
    private static final String PLAYLIST_ID_EXTRA = EXTRA_NAMESPACE + "PLAYLIST_ID";
    
    // loading
    private static final String MAX_AGE_MILLISECS_EXTRA = EXTRA_NAMESPACE + "MAX_AGE_MILLISECS";

    // expanding using
    private static final String FILES_RES_ID_EXTRA = EXTRA_NAMESPACE + "FILES_RES_ID";
    private static final String TITLES_RES_ID_EXTRA = EXTRA_NAMESPACE + "TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID_EXTRA = EXTRA_NAMESPACE + "DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID_EXTRA = EXTRA_NAMESPACE + "TRACK_TYPES_RES_ID";
    private static final String SAVE_AFTER_EXPANDING_EXTRA = EXTRA_NAMESPACE + "SAVE_AFTER_EXPANDING";

    public static String getActionPrefix() {
    	return ACTION_NAMESPACE;
    }
}
