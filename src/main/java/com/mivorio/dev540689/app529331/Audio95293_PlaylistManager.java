/*
 * Runs playlist work on a background worker: loading a saved playlist from a file, expanding the
 * shared current playlist with tracks from string-array resources, and saving a playlist to a
 * file. Each step records a PlaylistStatus both in memory and in SharedPreferences, so other
 * components can poll it through the static status helpers. Results go out as in-process
 * broadcasts and through AudioService callbacks. The static currentPlaylist is the state shared
 * with callers: expand reads it as a template, save writes it, and successful load or expand
 * broadcasts replace it. Cancel requests act on the loader or builder that is currently held.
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
 * As an IntentService, queued intents are handled one at a time in onHandleIntent on a worker
 * thread, while onStartCommand and onDestroy run on the main thread.
 */
public class Audio95293_PlaylistManager extends IntentService {
	
    /**
     * Prefixes every action and broadcast name, and getActionPrefix exposes it to receivers.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev540689.app529331.Audio95293.PlaylistManager.";

	static private final String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	static private final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	static private final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	static private final String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	static private final String ACTION_BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
    /**
     * Extra keys use their own prefix rather than ACTION_PREFIX, so senders and receivers must use
     * these exact strings.
     */
    private static final String EXTRA_STATUS = "com.mivorio.dev540689.app529331.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev540689.app529331.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILENAME = "com.mivorio.dev540689.app529331.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev540689.app529331.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev540689.app529331.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev540689.app529331.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev540689.app529331.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev540689.app529331.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev540689.app529331.PlaylistManager.extra.FILES_RES_ID";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    
    /**
     * Set in onCreate; broadcasts sent through it reach only receivers registered in this app
     * process.
     */
    private android.support.v4.content.LocalBroadcastManager broadcaster;
    
    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread to cancel work in progress.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistBuilder;
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives any one service instance and is shared with callers through the
     * accessors below.
     */
    private static Playlist currentPlaylist;

    public Audio95293_PlaylistManager() {
        super("Audio95293_PlaylistManager");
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
    	this.broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
    	// When the status is SAVING the loader is left alone; otherwise a load or save still
    	// running is told to cancel before the service goes away.
    	if ((status != PlaylistStatus.SAVING) && (playlistLoader != null) && 
    	        (playlistLoader.isLoading() || playlistLoader.isSaving())) {
    		playlistLoader.cacheAction = Playlist.PlaylistLoader.CacheAction.CANCEL;
    	}
        if ((playlistBuilder != null) && (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
            playlistBuilder.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Cancel is acted on here rather than in onHandleIntent, because queued intents would
            // wait behind the running one. Handling it here lets the flag and cancel calls reach
            // the running load, expand or save at once.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.cacheAction = Playlist.PlaylistLoader.CacheAction.CANCEL;
                }
                if (playlistBuilder != null) {
                    playlistBuilder.cancel();
                }
                stopSelf();
            }
        }

        // The intent is still passed to the superclass and queued, cancel included; in
        // onHandleIntent, cancel does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the maximum age is 86400000 ms, which is 24 hours. A value of
                // 0 turns the age check off in loadPlaylist.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A null or empty filename is rejected with ERROR_LOADING and an error broadcast,
                // without touching the loader.
                if ((filename != null) && !"".equals(filename)) {
                	Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                	// Cancellation is checked first, so a cancelled load reports CANCELLED_LOADING
                	// even if a playlist came back.
                	if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || 
                	        (playlistBuilder != null && playlistBuilder.isCancelled())) {
                	    setStatus(PlaylistStatus.CANCELLED_LOADING);
                	    sendError(filename, null);
                	}
                	else if (playlist == null) {
                		// The broadcast carries the reason set in loadPlaylist, for example STALE,
                		// NOT_FOUND or ERROR_LOADING.
                		sendNotLoaded(status, filename);
                	}
            		else if (playlist != null) {
            			sendLoaded(playlist, filename);
            		}
                }
                else {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	sendError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
                // The static field is read once, so a change to it during the build does not mix
                // two templates.
                final Playlist template = currentPlaylist;
                if (template != null) {
                    final String templateTid = template.id;
                	// All four array ids are passed straight to getStringArray, so the caller must
                	// supply each one.
                	final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                	final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                	final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                	final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename disables the save. A null filename with the flag set
                    // passes this test, but savePlaylist then rejects it and broadcasts
                    // ERROR_SAVING.
                    final boolean doSave = !"".equals(filename) && 
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                	Playlist expanded = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, template.id);
                    }
                	else if (template != null) {
                		final Resources resources = getResources();
                		if (resources != null) {
                    		// The builder is kept in the field so that a cancel or onDestroy on
                    		// the main thread can stop it mid-build.
                    		playlistBuilder = new Playlist.PlaylistBuilder(template.id, template.name);
                    		if (playlistBuilder != null) {
                        		final String[] files = resources.getStringArray(filesResId);
                        		final String[] titles = resources.getStringArray(titlesResId);
                        		final String[] descriptions = resources.getStringArray(descriptionsResId);
                        		final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                playlistBuilder.folder = template.folder;
                                playlistBuilder.source = template.source;
                                playlistBuilder.shuffleMode = template.shuffleMode;
                                playlistBuilder.repeatMode = template.repeatMode;
                        		expanded = playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
                    		}
                		}
                	}
                    // This is checked after building, so a cancel that arrives during addTracks or
                    // build wins over any result.
                    if ((playlistBuilder != null) && playlistBuilder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, templateTid);
                    }
                	else if (expanded == null) {
                	    setStatus(PlaylistStatus.ERROR_EXPANDING);
                	    sendError(null, templateTid);
                	}
            		else if (expanded != null) {
            		    // AudioService is told first. sendExpanded then makes the result the
            		    // current playlist. The optional save comes last and sends its own SAVED
            		    // or error broadcast.
            		    setStatus(PlaylistStatus.EXPANDED);
            			AudioService.onPlaylistExpanded(expanded);
            			sendExpanded(expanded);
            			if (doSave) {
            				savePlaylist(expanded, filename);
            			}
            		}
                }
                else {
                    // No current playlist exists to use as a template.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
                final String filename =
                        intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is current. savePlaylist handles a null playlist by
                // reporting ERROR_SAVING.
                final Playlist playlist = currentPlaylist;
                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
            }
        }
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		// A new loader for each load replaces the field, so cancel requests reach this load.
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
    			// Holds milliseconds from currentTimeMillis despite its name, and is compared with
    			// the loader's timestamp below.
    			long currentTimeSecs = System.currentTimeMillis();
				playlistLoader.load(Audio95293_PlaylistManager.this, filename);
	            if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
	    			long ageMillisecs = currentTimeSecs - playlistLoader.timestamp;
					// With maxAgeMillisecs 86400000 and a timestamp 90000000 ms old, the age
					// exceeds the limit and the playlist is STALE. A negative age, meaning a
					// timestamp in the future, is also STALE. A max age of 0 or less skips the
					// check.
					if ((maxAgeMillisecs > 0) && ((ageMillisecs < 0) || (ageMillisecs > maxAgeMillisecs))) {
	                    setStatus(PlaylistStatus.STALE);
					}
					else {
					    // Only a fresh playlist is converted and handed to AudioService; a stale
					    // one is left unconverted and null is returned.
					    playlist = playlistLoader.toPlaylist(Audio95293_PlaylistManager.this);
	                    setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (playlistLoader.hasFailed()) {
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

    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
			// The loader is replaced with one wrapping the playlist, so onDestroy and cancel act
			// on this save.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
	    	if (playlistLoader != null) {
				try {
					playlistLoader.save(Audio95293_PlaylistManager.this, filename);
					setStatus(PlaylistStatus.SAVED);
					sendSaved(filename);
					// The return skips the error path below. That path is reached on invalid
					// input, a null loader, or an IOException.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
	    	}
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendError(filename, null);
    }

    private void setStatus(PlaylistStatus status) {
    	// The status is kept in memory for the broadcasts and persisted for the static queries,
    	// which read it from a ContextWrapper without reaching this instance.
    	this.status = status;
    	saveStatus("STATUS", status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
    	// This name and the key "STATUS" must match those read in getStatus. commit writes
    	// synchronously on the worker thread, so the status is stored before the next step.
    	SharedPreferences preferences = getSharedPreferences("com.mivorio.dev540689.app529331.Audio95293.PlaylistManager", Context.MODE_PRIVATE);
    	if (preferences != null) {
    		SharedPreferences.Editor editor = preferences.edit();
        	if (editor != null) {
        		editor.putString(key, status.name());
        		editor.commit();
        	}
    	}
    }
    
    /**
     * Returns UNKNOWN when nothing has been stored. A stored name must match a PlaylistStatus
     * constant, or valueOf throws IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = ctx.getSharedPreferences("com.mivorio.dev540689.app529331.Audio95293.PlaylistManager", Context.MODE_PRIVATE);
    	if (preferences != null) {
			if (preferences.contains("STATUS")) {
			    String statusName = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			    status = PlaylistStatus.valueOf(statusName);
			}
    	}
        return status;
    }
    
    static boolean isExpanding(ContextWrapper ctx) {
    	return (getStatus(ctx) == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Reads the persisted status, so the answer reflects the last setStatus even after the service
     * has stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
    	return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }
    
    static Intent createLoadIntent(Context ctx, String filename) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, ctx, Audio95293_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 disables the staleness check, so a saved playlist of any age is loaded.
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    private void sendSaved(String filename) {
    	Intent intent = new Intent();
    	intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra(EXTRA_FILENAME, filename);
    	broadcaster.sendBroadcast(intent);
    }

    private void sendNotLoaded(PlaylistStatus status, String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Takes the status as a parameter, though the caller passes the current field value.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    private void sendLoaded(Playlist playlist, String filename) {
    	if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The current playlist is replaced before broadcasting, so receivers calling
            // getCurrentPlaylist see the new one.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(intent);
    	}
    }

    private void sendExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // As in sendLoaded, the expanded playlist becomes current before receivers are told.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(intent);
        }
    }

    private void sendError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers learn the kind of failure from the status name, such as CANCELLED_EXPANDING or
        // ERROR_SAVING. The filename and id are added only when non-null.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    /**
     * The action constants are private, so receivers build the broadcast names from this prefix
     * plus "broadcast." and the event name.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
}
