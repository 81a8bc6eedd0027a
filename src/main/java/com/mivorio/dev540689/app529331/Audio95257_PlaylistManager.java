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
 * An {@link IntentService} subclass for handling asynchronous reading, expanding
 * or saving of playlists in a service to avoid causing blocking calls on the UI thread.
 * 
 */
public class Audio95257_PlaylistManager extends IntentService {
	/**
	 * These are static initializers that call the static getActionPrefix, so every action shares
	 * one prefix.
	 */
	private static final String ACTION_CANCEL =  getActionPrefix() + "action.CANCEL";
	private static final String ACTION_EXPAND =  getActionPrefix() + "action.EXPAND";
	private static final String ACTION_LOAD =  getActionPrefix() + "action.LOAD";
	private static final String ACTION_SAVE =  getActionPrefix() + "action.SAVE";
	
	public static final String ACTION_PLAYLIST_LOADED =  getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED =  getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_NOT_LOADED =  getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_SAVED =  getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String ACTION_ERROR =  getActionPrefix() + "broadcast.ERROR";
	
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev540689.app529331.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev540689.app529331.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev540689.app529331.PlaylistManager.extra.TITLES_RES_ID";	
	private static final String EXTRA_FILENAME = "com.mivorio.dev540689.app529331.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev540689.app529331.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev540689.app529331.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev540689.app529331.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.mivorio.dev540689.app529331.PlaylistManager.extra.STATUS";	
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev540689.app529331.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	private static final String SHARED_PREFS_NAME = "com.mivorio.dev540689.app529331.Audio95257.PlaylistManager";
			
	private static final String PREF_STATUS_KEY = "STATUS";	
	
	/**
	 * This is static so it survives between service instances; IntentService stops itself once its
	 * queue is empty.
	 */
	private static Playlist currentPlaylist; // Keeps track of the current playlist.
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Sets the current playlist.
	 */
	static void setCurrentPlaylist(Playlist playlistIn) {
		currentPlaylist = playlistIn;
	}
	
	/**
	 * Returns the current playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	public Audio95257_PlaylistManager() {
		super("Audio95257_PlaylistManager");
	}

	/**
	 * Sets our status variable and persists it.
	 */
	private void setStatus(PlaylistStatus statusIn) {
		status = statusIn;
		persistStatus(PREF_STATUS_KEY, statusIn);
	}
	
	/**
	 * Persists the status variable value so that it still persists even
	 * if this service is killed by the system.
	 * 
	 * @param key - The preference key of the value to persist
	 * @param pls - The actual PlaylistStatus to persist.
	 */
	private void persistStatus(String key, PlaylistStatus pls)
	{
		SharedPreferences sharedPrefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		
		if (sharedPrefs == null)
			return;

		SharedPreferences.Editor editor = sharedPrefs.edit();
		
		if (editor == null)
		{
			return;
		}
		
		// The enum is stored by name and read back with valueOf, so renaming or removing a
		// PlaylistStatus constant makes getStatus throw on a value saved earlier.
		editor.putString(key, pls.name());
		// commit writes synchronously, so the new status is on disk before the next step or
		// broadcast and before getStatus is called from another component.
		editor.commit();
	}

	/**
	 * Because this service is the thing that keeps track of the
	 * status of loading, expanding or saving the playlist it is the only 
	 * thing that knows what the currentStatus is. So it has to save it
	 * somehow so that the Activity classes can call this to figure out
	 * what's going on.
	 * 
	 * @param ctx - the context this method is being called from.
	 * @return - The PlaylistStatus of what this service is doing, or UNKNOWN if none or just started.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		// Just in case this is being called from the activity before even the service has started.
		SharedPreferences sharedPrefs = ctx.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		if (sharedPrefs == null)
			return result;
		
		// If the status was never written, UNKNOWN is returned, for example before the service has
		// ever run.
		if (sharedPrefs.contains(PREF_STATUS_KEY))
		{
			String statusAsName = sharedPrefs.getString(PREF_STATUS_KEY, PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(statusAsName);
		}
		
		return result;
	}

	
	/**
	 * Allows querying whether the service is currently expanding the playlist.
	 * 
	 * @param ctx - the context this method is being called from.
	 * @return - TRUE if the PlaylistManager is expanding the playlist, or
	 * FALSE if it isn't.
	 */
	static boolean isExpanding(ContextWrapper ctx)
	{
		PlaylistStatus status = getStatus(ctx);
		
		return (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Allows us to check more than one state with a single call.
	 *
	 * @param ctx - the context this method is being called from.
	 * @return - true if the service is currently loading or expanding the playlist.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctx)
	{
		PlaylistStatus status = getStatus(ctx);
		
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	/**
	* Allows us to check more than one state with a single call.
	*
	* @param ctx - the context this method is being called from.
	* @return - true if the service is currently saving or expanding the playlist.
	*/
	static boolean isSavingOrExpanding(ContextWrapper ctx)
	{
		PlaylistStatus status = getStatus(ctx);
		
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static Intent createLoadIntent(Context context, String filename) {
		Intent result = new Intent(ACTION_LOAD, null, context, Audio95257_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 disables the staleness check of the saved playlist.
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return result;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A running save is never cancelled here, so the file write is left to finish; only loads
		// are cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				// only need to bother if we're doing something
				if (loader.isLoading() || loader.isSaving()) {
					loader.cacheAction = Playlist.PlaylistLoader.CacheAction.CANCEL;
				}
			}
		}
		
		if (expander != null) {
			if ( expander.isPending() || expander.isRunning() ) {
				// only need to bother if we're doing something
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}

	/**
	 * Cancel is handled here on the main thread because onHandleIntent runs queued intents one at
	 * a time, so a cancel left to it would wait behind the work it is meant to stop. The loader,
	 * expander and flags are volatile because this thread writes them while the worker thread
	 * reads them.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				// The next lines just force the action to cancel
				// right away without waiting.
				if (loader != null) {
					loader.cacheAction = Playlist.PlaylistLoader.CacheAction.CANCEL;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still passed on and queued; onHandleIntent then ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * The IntentService calls this method from the default worker thread with
	 * the intent that started the service. When this method returns, IntentService
	 * stops the service, so it should only handle a single Intent request.
	 * 
	 * The service should only process one intent at a time. If it is asked to load and then to expand
	 * the playlist, each action needs to be done in its own call to this method. 
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				final Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
				// The expander is checked as well because it is kept from an earlier EXPAND intent
				// handled by this service instance.
				if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled()) ) {
					// check both the loader (if it was used) and expander (if it was used) 
					// to figure out if we were told to stop loading or expanding.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// A null playlist is reported as not loaded.
				if (playlist != null) {
					if (playlist != null) { 
						final Intent successIntent = new Intent();
						successIntent.setAction(ACTION_PLAYLIST_LOADED);
						successIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The current playlist is set before the broadcast, so receivers that call
						// getCurrentPlaylist see the new one.
						setCurrentPlaylist(playlist);
						successIntent.putExtra(EXTRA_FILENAME, filename);
						successIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(successIntent);
					}
					return;
				}
				final Intent errorIntent = new Intent();
				errorIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
				errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
				errorIntent.putExtra(EXTRA_STATUS, status.name());
				errorIntent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(errorIntent);
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = getCurrentPlaylist();
				if (playlist != null) {
					String currentId = playlist.id;
					Playlist expandedPlaylist = null;
					// All four array resource IDs must be supplied. The default of 0 is not a
					// valid resource ID, and getStringArray throws Resources.NotFoundException for
					// it.
					final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check. savePlaylist then rejects it and reports
					// ERROR_SAVING.
					final boolean saveAfterExpand = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentId);
					} else {
						final Resources resources = getResources(); 
						if (resources != null) {
							expander = new Playlist.PlaylistBuilder(currentId, playlist.name);
							if (expander != null) {
								final String[] files = resources.getStringArray(filesId);
								final String[] titles = resources.getStringArray(titlesId);
								final String[] descriptions = resources.getStringArray(descriptionsId);
								final String[] trackTypes = resources.getStringArray(trackTypesId);
								expander.folder = playlist.folder;
								expander.source = playlist.source;
								expander.shuffleMode = playlist.shuffleMode;
								expander.repeatMode = playlist.repeatMode;
								expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// expander may be null if no expansion was ever started.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentId);
						return;
					}
					if (expandedPlaylist != null) {
						// EXPANDED is set before any save, and the save then moves the status on
						// to SAVING and then SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) { 
							// in this case expandedPlaylist should not be null, but check just in case.				
							final Intent successIntent = new Intent();
							successIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							successIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is set before the broadcast, so receivers get
							// the expanded playlist from getCurrentPlaylist.
							setCurrentPlaylist(expandedPlaylist);
							successIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcaster.sendBroadcast(successIntent);
						}
						if (saveAfterExpand) {
							savePlaylist(expandedPlaylist, filename);						
						}
					} else {
						// If we got here we were trying to expand the playlist.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final Playlist playlist = getCurrentPlaylist();
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}
	
	/**
	 * Loads the playlist within this service so it doesn't slow down the UI thread.
	 * 
	 * @param filename - The filename to use to persist the playlist. This is just 
	 * the filename, without the path.
	 * 
	 * @param maxAgeMilliSecs - The max age for the saved playlist in milliseconds.
	 * If the saved playlist is older than this interval then we know we have to get it.
	 * 
	 * @return the Playlist object loaded from the file or null if the file could not be loaded.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
	{
		loader = new Playlist.PlaylistLoader();
		Playlist result = null;
		
		// check the loader
		if (loader != null)
		{
			try {
				// The time is taken before loading, so time spent reading the file does not count
				// toward the playlist's age.
				long currentDateMS = System.currentTimeMillis();
				// May not have been previously saved.
				loader.load(this, filename);
				// On cancel the status stays LOADING here; onHandleIntent then sets
				// CANCELLED_LOADING.
				if (loader.isCancelled() || loader.hasFailed()) {
					// If we were cancelled or had an error, return the null result.
					if (!loader.isCancelled()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return result;
				}
				
				long previousDateMS = loader.timestamp;
				long lifetime = (currentDateMS - previousDateMS);

				// Make sure it isn't too old. The old version of the playlist may have been
				// saved long in the past, so compare the difference between its saved date
				// and the current date and see if it is too old.
				if ((maxAgeMilliSecs > 0) && ((lifetime < 0) || (lifetime > maxAgeMilliSecs)))
				{
					setStatus(PlaylistStatus.STALE);
				} else {
					// It exists and is not too old so load the full playlist data!
					result = loader.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(result);
				}
			}
			catch (FileNotFoundException e) // Could not load the file
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			} 
			catch (IOException ioe)
			{
				ioe.printStackTrace();
				// Something unforeseen happened. 
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return result;
	}

	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The loader field is replaced so that a cancel or onDestroy acts on this save rather
			// than on an earlier load.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// This is reached for a null playlist, a null or empty filename, or a failed write. The
		// broadcast's filename extra may be missing.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Used to prefix the values of our actions so they don't coincide
	 * with anything else in this or any other app.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev540689.app529331.Audio95257.PlaylistManager.";
	}
	
	private void broadcastPlaylistSaved(final String filename) {
		final Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status is sent, so callers must call setStatus before broadcastError.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);			
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);			
		}
		broadcaster.sendBroadcast(intent);
	}
}
