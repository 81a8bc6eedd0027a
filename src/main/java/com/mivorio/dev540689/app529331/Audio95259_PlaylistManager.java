/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while cancel requests are acted on at once in onStartCommand. A load reads a file through a
 * PlaylistLoader and keeps the result in a static field. An expand builds a new playlist from that
 * stored one plus four resource string arrays, and may then save it. A save writes the stored
 * playlist out. Progress is recorded as a PlaylistStatus both in a volatile field and in shared
 * preferences, so other components can poll it through the static helpers, and each outcome is
 * announced by a local broadcast.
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

import static com.mivorio.dev540689.app529331.PlaylistStatus.*;


/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */

public class Audio95259_PlaylistManager extends IntentService {
	/**
	 * Actions accepted by onHandleIntent. CANCEL is acted on in onStartCommand instead, so it can
	 * interrupt a request that is already running.
	 */
	static final String ACTION_LOAD = "com.mivorio.dev540689.app529331.Audio95259.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND = "com.mivorio.dev540689.app529331.Audio95259.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE = "com.mivorio.dev540689.app529331.Audio95259.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL = "com.mivorio.dev540689.app529331.Audio95259.PlaylistManager.action.CANCEL";

	/**
	 * Local broadcasts sent back to listeners. ERROR and NOT_LOADED carry the status name in
	 * EXTRA_STATUS so a receiver can tell why.
	 */
	static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev540689.app529331.Audio95259.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev540689.app529331.Audio95259.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev540689.app529331.Audio95259.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev540689.app529331.Audio95259.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = "com.mivorio.dev540689.app529331.Audio95259.PlaylistManager.broadcast.ERROR";

	static final String EXTRA_FILENAME = "com.mivorio.dev540689.app529331.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev540689.app529331.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev540689.app529331.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_STATUS = "com.mivorio.dev540689.app529331.PlaylistManager.extra.STATUS";
	static final String EXTRA_FILES_RES_ID = "com.mivorio.dev540689.app529331.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev540689.app529331.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev540689.app529331.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev540689.app529331.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev540689.app529331.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * 86400000 ms is 24 hours; this is used when a load intent has no EXTRA_MAX_AGE_MILLISECS.
	 */
	static final long DEFAULT_PLAYLIST_MAX_AGE_MILLISECS = 86400000L;

	/**
	 * Preference key under which setStatus stores the status name.
	 */
	static final String STATUS = "STATUS";
	static final String PLAYLIST_MANAGER_SHARED_PREFS = "com.mivorio.dev540689.app529331.Audio95259.PlaylistManager";
	static final String Audio95259_ACTION_PREFIX = "com.mivorio.dev540689.app529331.Audio95259.PlaylistManager.";

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and touch these while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = UNKNOWN;
	/**
	 * Shared across instances. It is set by a successful load or expand and read as the input to
	 * expand and save.
	 */
	private static Playlist loadedPlaylist;
	private LocalBroadcastManager broadcastManager;
	
	public Audio95259_PlaylistManager() {
		super("Audio95259_PlaylistManager");
	}
	
	static void setLoadedPlaylist( Playlist playlist ) {
		loadedPlaylist = playlist;
	}
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Broadcasts stay within this process, so receivers must register with
		// LocalBroadcastManager.
		broadcastManager = LocalBroadcastManager.getInstance( this );
	}
	
	@Override
	public void onDestroy() {
		// While saving, the loader is not told to cancel, so a save in progress continues;
		// otherwise a loader that is loading or saving gets the CANCEL cache action.
		if( status != SAVING ) {
			if( loader != null && ( loader.isLoading() || loader.isSaving() ) ) {
				loader.cacheAction = Playlist.PlaylistLoader.CacheAction.CANCEL;
			}
		}
		if( expander != null && ( expander.isPending() || expander.isRunning() ) ) {
			expander.cancel();
		}
		super.onDestroy();
	}	
	
	@Override
	public int onStartCommand( Intent intent, int flags, int startId ) {

		// This runs on the main thread before the intent is queued, so a cancel reaches the loader
		// and expander of the request the worker thread is busy with. The cancel intent is still
		// queued by the super call and then ignored in onHandleIntent.
		if( intent != null ) {
			String action = intent.getAction();
			if( ACTION_CANCEL.equals( action) ) {
				cancelled = true;
				if( loader != null ) {
					loader.cacheAction = Playlist.PlaylistLoader.CacheAction.CANCEL;
				}
				if( expander != null ) {
					expander.cancel();
				}
				stopSelf();
			}
		}

		return super.onStartCommand( intent, flags, startId );
	}
	
	@Override
	protected void onHandleIntent( Intent intent ) {
		if( intent != null ) {
			final String action = intent.getAction();
			if( ACTION_LOAD.equals( action ) ) {
				setStatus( LOADING );
				final String filename = intent.getStringExtra( EXTRA_FILENAME );
				final long maxAgeMillis = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS, DEFAULT_PLAYLIST_MAX_AGE_MILLISECS );
				// A null or empty filename is rejected without creating a loader.
				if( filename == null || "".equals( filename ) ) {
					setStatus( ERROR_LOADING );
					broadcastError( filename, null );
				} else {
					Playlist playlist = loadPlaylist( filename, maxAgeMillis );
					// Cancellation wins over any result, so even a playlist that did load is
					// dropped and not stored.
					if( cancelled || ( loader != null && loader.isCancelled() ) || ( expander != null && expander.isCancelled() ) ) {
						setStatus( CANCELLED_LOADING );
						broadcastError( filename, null );
					} else if( playlist == null ) {
						Intent newIntent = new Intent();
						newIntent.setAction( BROADCAST_PLAYLIST_NOT_LOADED );
						newIntent.addCategory( Intent.CATEGORY_DEFAULT );
						newIntent.putExtra( EXTRA_STATUS, status.name() );
						newIntent.putExtra( EXTRA_FILENAME, filename );
						broadcastManager.sendBroadcast( newIntent );
					} else if( playlist != null ) {
						Intent newIntent = new Intent();
						newIntent.setAction( BROADCAST_PLAYLIST_LOADED );
						newIntent.addCategory( Intent.CATEGORY_DEFAULT );
						// Stored before broadcasting so a receiver can fetch it through
						// getLoadedPlaylist as soon as it gets the id.
						loadedPlaylist = playlist;
						newIntent.putExtra( EXTRA_FILENAME, filename );
						newIntent.putExtra( EXTRA_PLAYLIST_ID, playlist.id );
						broadcastManager.sendBroadcast( newIntent );
					}
				}
			} else if( ACTION_EXPAND.equals( action ) ) {
				setStatus( EXPANDING );
				// Expansion needs a playlist from an earlier load or expand; without one it fails
				// at once.
				Playlist srcPlaylist = loadedPlaylist;
				if( srcPlaylist == null ) {
					setStatus( ERROR_EXPANDING );
					broadcastError( null, null );
					return;
				}
				String srcPlaylistId = srcPlaylist.id;
				// Each resource id defaults to 0 when absent from the intent.
				final int filesResId = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
				final int titlesResId = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
				final int descriptionsResId = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
				final int trackTypesResId =  intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
				final String filename = intent.getStringExtra( EXTRA_FILENAME );
				// Saving is skipped for an empty filename. A null filename can still ask to save,
				// and savePlaylist then reports ERROR_SAVING.
				final boolean saveAfterExpanding = ( "".equals( filename ) ? false : 
							intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false ) );

				Playlist playlist = null;
				if( cancelled ) {
					setStatus( CANCELLED_EXPANDING );
					broadcastError( null, srcPlaylist.id );
				} else if( srcPlaylist != null ) {
					Resources resources = getResources();
					if( resources != null ) {
						// The builder is created with the source's id and name and takes its
						// folder, source, shuffle mode and repeat mode from the source below.
						expander = new Playlist.PlaylistBuilder( srcPlaylist.id, srcPlaylist.name );
						if( expander != null ) {
							String[] expFiles = resources.getStringArray( filesResId );
							String[] expTitles = resources.getStringArray( titlesResId );
							String[] expDescriptions = resources.getStringArray( descriptionsResId );
							String[] expTrackTypes = resources.getStringArray( trackTypesResId );
							Playlist.PlaylistBuilder currentExpander = expander;
							currentExpander.folder = srcPlaylist.folder;
							currentExpander.source = srcPlaylist.source;
							currentExpander.shuffleMode = srcPlaylist.shuffleMode;
							currentExpander.repeatMode = srcPlaylist.repeatMode;
							playlist = currentExpander.addTracks( expFiles, expTitles, expDescriptions, expTrackTypes )
							    .build();
						}
					}
				}
				// A cancel from onStartCommand during building is caught here, and the built
				// playlist is then discarded.
				if( expander != null && expander.isCancelled() ) {
					setStatus( CANCELLED_EXPANDING );
					broadcastError( null, srcPlaylistId );
					return;
				} else if( playlist != null ) {
					// AudioService is told before the broadcast, and the new playlist replaces the
					// stored one so later saves write it.
					setStatus( EXPANDED );
					AudioService.onPlaylistExpanded( playlist );
					if( playlist != null ) {
						Intent newIntent = new Intent();
						newIntent.setAction( BROADCAST_PLAYLIST_EXPANDED );
						newIntent.addCategory( Intent.CATEGORY_DEFAULT );
						loadedPlaylist = playlist;
						newIntent.putExtra( EXTRA_PLAYLIST_ID, playlist.id );
						broadcastManager.sendBroadcast( newIntent );
					}
					// The save runs in this same worker call, so its SAVED or error broadcast
					// follows the EXPANDED one.
					if( saveAfterExpanding ) {
						savePlaylist( playlist, filename );
					}
				} else {
					setStatus( ERROR_EXPANDING );
					broadcastError( null, srcPlaylistId );
				} 
			} else if( ACTION_SAVE.equals( action ) ) {
				setStatus( SAVING );
				// Saves whatever the last load or expand stored; a null playlist ends in
				// ERROR_SAVING.
				Playlist playlist = loadedPlaylist;
				savePlaylist( playlist, intent.getStringExtra( EXTRA_FILENAME ) );
			} else if( ACTION_CANCEL.equals( action ) ) {
				// handled by onStartCommand()
			}
		}
	}

	/**
	 * Loads the playlist from the given file. A positive maximum age marks
	 * older (or future-dated) files as stale instead of loading them.
	 */
	private Playlist loadPlaylist( String filename, long maxAgeMillis ) {
		// Each load gets a new loader, kept in the field so a cancel or onDestroy can reach it.
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if( loader != null ) {
			try {
				// Taken before the load so the time spent reading does not count toward the file's
				// age.
				final long startTimeMillis = System.currentTimeMillis();
				loader.load( this, filename );
				if( !loader.isCancelled() && !loader.hasFailed() ) {
					long age = ( startTimeMillis - loader.timestamp );
					// With the default 86400000 ms, a file stamped two days earlier has age
					// 172800000 and is STALE. One stamped in the future has a negative age and is
					// STALE too. A max age of 0, as createLoadIntent sets, skips the check.
					if( maxAgeMillis > 0 && ( age < 0 || age > maxAgeMillis ) ) {
						setStatus( STALE );
					} else {
						playlist = loader.toPlaylist( this );
                        setStatus(FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
				} else if( loader.hasFailed() ) {
					setStatus( ERROR_LOADING );
				}
			} catch( FileNotFoundException e ) {
				setStatus( NOT_FOUND );
			} catch( IOException e ) {
				e.printStackTrace();
				setStatus( ERROR_LOADING );
			}
		}
		return playlist;
	}
	
	/**
	 * Saves the playlist to the given file and broadcasts the result.
	 */
	private void savePlaylist( Playlist playlist, String filename ) {
		// Any path that does not reach the successful return falls through to report this status.
		PlaylistStatus saveStatus = ERROR_SAVING;
		if( playlist != null && filename != null && ! "".equals( filename ) ) {
			setStatus( SAVING );
			// The new loader wraps the playlist and replaces the field, so onStartCommand can set
			// CANCEL on it; onDestroy leaves it alone while status is SAVING.
			loader = new Playlist.PlaylistLoader( playlist );
			if( loader == null ) {
				return;
			}
			try {
				loader.save( this, filename );
				setStatus( SAVED );
				broadcastSaved( filename );
				// Returning here skips the error report below.
				return;
			} catch( IOException e ) {
				e.printStackTrace();
			}
		}
		setStatus( saveStatus );
		// The filename is left out of the broadcast when it is null.
		broadcastError( filename, null );
	}
	
	/**
	 * Saves the playlist manager's current status.
	 * 
	 * @param playlistManagerStatus The current status.
	 */
	private void setStatus( PlaylistStatus playlistManagerStatus ) {
		// The field is updated first because broadcastError reads status to fill EXTRA_STATUS.
		status = playlistManagerStatus;
		saveStatus( STATUS, playlistManagerStatus );
	}
		
	/**
	 * Saves the playlist manager status (expanding, loading, etc.).
	 * 
	 * @param key The name of the property under which to save the value.
	 * @param newStatus The status value to save.
	 */
	private void saveStatus( String key, PlaylistStatus newStatus ) {
		SharedPreferences prefs = getSharedPreferences( PLAYLIST_MANAGER_SHARED_PREFS, Context.MODE_PRIVATE );
		if( prefs != null ) {
			SharedPreferences.Editor editor = prefs.edit();
			if( editor != null ) {
				editor.putString( key, newStatus.name() );
				// commit writes synchronously, so a readStatus right after sees the new value.
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns the playlist manager's current status.
	 * 
	 * @return The status of the playlist manager.
	 */
	static PlaylistStatus readStatus( ContextWrapper context ) {
		PlaylistStatus status = UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences( PLAYLIST_MANAGER_SHARED_PREFS, Context.MODE_PRIVATE );
		if( prefs != null ) {
			if( prefs.contains( STATUS ) ) {
				String statusName = prefs.getString( STATUS, UNKNOWN.name() );
				// The stored name must match a PlaylistStatus constant, since valueOf throws
				// otherwise; an absent key gives UNKNOWN.
				status = PlaylistStatus.valueOf( statusName );
			}
		}
		return status;
	}

	/**
	 * Returns true if the service is currently expanding the playlist.
	 * 
	 * @param context The caller's context.
	 * @return True if a playlist expansion is in progress.
	 */
	static boolean isExpanding( ContextWrapper context ) {
		return readStatus( context ) == EXPANDING;
	}

	/**
	 * Returns true if the service is currently loading a playlist or expanding the playlist.
	 * 
	 * @param context The caller's context.
	 * @return True if a playlist manager task is in progress.
	 */
	static boolean isLoading( ContextWrapper context ) {
		PlaylistStatus status = readStatus( context );
		// EXPANDING counts as loading here and as saving in isSaving.
		return status == LOADING || status == EXPANDING;
	}

	/**
	 * Returns true if the service is currently saving a playlist or expanding the playlist.
	 * 
	 * @param context The caller's context.
	 * @return True if a playlist manager task is in progress.
	 */
	static boolean isSaving( ContextWrapper context ) {
		PlaylistStatus status = readStatus( context );
		return status == SAVING || status == EXPANDING;
	}
	
	/**
	 * A max age of 0 turns off the staleness check, so any readable file is loaded whatever its
	 * timestamp.
	 */
	static Intent createLoadIntent( Context context, String filename ) {
		Intent intent = new Intent( ACTION_LOAD, null, context, Audio95259_PlaylistManager.class );
		intent.putExtra( EXTRA_FILENAME, filename );
		intent.putExtra( EXTRA_MAX_AGE_MILLISECS, 0L );
		return intent;
	}
	
	private void broadcastSaved( String filename ) {
		Intent newIntent = new Intent();
		newIntent.setAction( BROADCAST_PLAYLIST_SAVED );
		newIntent.addCategory( Intent.CATEGORY_DEFAULT );
		newIntent.putExtra( EXTRA_FILENAME, filename );
		broadcastManager.sendBroadcast( newIntent );
	}

	private void broadcastError( String filename, String playlistId ) {
		Intent newIntent = new Intent();
		newIntent.setAction( BROADCAST_ERROR );
		newIntent.addCategory( Intent.CATEGORY_DEFAULT );
		// This is the status set just before the call.
		newIntent.putExtra( EXTRA_STATUS, status.name() );
		if( filename != null ) {
			newIntent.putExtra( EXTRA_FILENAME, filename );
		}
		if( playlistId != null ) {
			newIntent.putExtra( EXTRA_PLAYLIST_ID, playlistId );
		}
		broadcastManager.sendBroadcast( newIntent );
	}

	/**
	 * 
	 * @return the prefix for actions.
	 */
	public static String getActionPrefix() {
		return Audio95259_ACTION_PREFIX;
	}

}
