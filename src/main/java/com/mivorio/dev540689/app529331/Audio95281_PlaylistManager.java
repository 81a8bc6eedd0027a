/*
 * Runs playlist work off the main thread, one queued intent at a time: LOAD reads a saved playlist
 * file, EXPAND builds a full playlist from string-array resources, and SAVE writes one to a file.
 * Results go out as local broadcasts, and each step is recorded as a PlaylistStatus in private
 * shared preferences so other components can poll it through readStatus and the is* helpers. The
 * playlist last loaded or expanded sits in a static field, which EXPAND and SAVE read, so a load
 * or a setCurrentPlaylist call has to come first. CANCEL bypasses the queue in onStartCommand and
 * stops whatever loader or builder is in progress.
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

public class Audio95281_PlaylistManager extends IntentService
{
    //----------------------------------------------------------

    public static String getActionPrefix()
    {
        // The action strings in this class start with this prefix, but the extra keys use a
        // different one without the Audio95281 segment.
        return "com.mivorio.dev540689.app529331.Audio95281.PlaylistManager.";
    }

    //----------------------------------------------------------

    private static Playlist currentPlaylist;
    /**
     * Set only by broadcastLoaded and broadcastExpanded on the worker thread, and by package
     * callers; EXPAND and SAVE both read it, and they fail with an error status when it is null.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    //----------------------------------------------------------

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    //----------------------------------------------------------

    private volatile boolean cancelled;
    /**
     * Replaced on every load and save and read from the main thread in onStartCommand and
     * onDestroy while the worker writes it, which is why both work objects are volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder builder;

    /**
     * Assigned in onCreate, which runs before any intent is delivered, so the broadcast helpers
     * can use it without a null check.
     */
    private LocalBroadcastManager broadcaster;

    //----------------------------------------------------------

    public Audio95281_PlaylistManager()
    {
        // The name given to the superclass labels the worker thread that runs onHandleIntent.
        super("Audio95281_PlaylistManager");
    }

    //----------------------------------------------------------

    @Override public void onCreate()
    {
        super.onCreate();        

        broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    //----------------------------------------------------------

    @Override public void onDestroy()
    {
        // A save in progress is left to finish; only a load is signalled to stop, by setting the
        // loader's cacheAction.
        if(status != PlaylistStatus.SAVING)
        {
            if((loader != null) && (loader.isLoading() || loader.isSaving()))
            {
                loader.cacheAction = Playlist.PlaylistLoader.CacheAction.CANCEL;
            }
        }

        // A builder is cancelled regardless of status, so an EXPAND with save-after-expanding can
        // be cut short during its build step.
        if((builder != null) && (builder.isPending() || builder.isRunning()))
            builder.cancel();

        super.onDestroy();
    }
    
    //----------------------------------------------------------

    @Override public int onStartCommand(Intent intent, int flags, int startId)
    {
        if(intent != null)
        {
            final String action = intent.getAction();
            
            // CANCEL is acted on here, on the main thread, because onHandleIntent only sees it
            // after the running job finishes.
            if("com.mivorio.dev540689.app529331.Audio95281.PlaylistManager.action.CANCEL".equals(action))
            {
                // Nothing resets this flag, so it stays true for the rest of this service
                // instance.
                cancelled = true;           
                
                if(loader != null)
                {
                    loader.cacheAction = Playlist.PlaylistLoader.CacheAction.CANCEL;
                }
                
                if(builder != null)
                {
                    builder.cancel();
                }
                
                stopSelf();
            }
        }
        
        // Every intent, CANCEL included, is still queued for onHandleIntent; CANCEL does nothing
        // there.
        return super.onStartCommand(intent, flags, startId);
    }
    
    //----------------------------------------------------------

    @Override protected void onHandleIntent(Intent intent)
    {
        if(intent != null)
        {
        	final String action = intent.getAction();
        	
        	if("com.mivorio.dev540689.app529331.Audio95281.PlaylistManager.action.LOAD".equals(action))
        	{
        	    setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.FILENAME");
                // The default of 86400000 ms is 24 hours; a value of 0 or less turns off the age
                // check in loadPlaylist, as createLoadIntent does.
                final long maxAgeMs = intent.getLongExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                     
                final Playlist playlist;
                // A null filename sends an error with no FILENAME extra, while an empty one sends
                // the empty string.
                if( ( filename == null ) || ( "".equals(filename ) ) )
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                else
                    playlist = loadPlaylist(filename, maxAgeMs);
                
                // A cancellation seen after loading overrides the status loadPlaylist set, so
                // FRESH becomes CANCELLED_LOADING; AudioService.onPlaylistLoaded may already have
                // been called by then.
                if(cancelled || ( ( loader != null ) && loader.isCancelled() ) || ( ( builder != null ) && builder.isCancelled() ) )
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                        
                if(playlist != null)          	    
            	{
            		// playlist loaded successfully
            	    
            	    if(playlist != null)
            	    {
            	        // broadcastLoaded also makes this the current playlist before receivers
            	        // are notified.
            	        broadcastLoaded(filename, playlist);
            	    }
            	}
                else
                {
                    // A null result covers stale, missing and failed files; the STATUS extra tells
                    // receivers which one it was.
                    broadcastNotLoaded(filename);
                }
        	}
            else if("com.mivorio.dev540689.app529331.Audio95281.PlaylistManager.action.EXPAND".equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                
                final Playlist playlist = getCurrentPlaylist();

                // Expanding needs a playlist already held as current, normally from a prior LOAD.
                if(playlist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                final String playlist_id = playlist.id;
                
                // Each resource id defaults to 0 when its extra is absent, and all four are read
                // with getStringArray below.
                final int filesResId = intent.getIntExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descrResId = intent.getIntExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);                
                final int trackTypesResId = intent.getIntExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);                
                final String filename = intent.getStringExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.FILENAME");
                // "".equals(null) is false, so a missing filename with the flag true still yields
                // true; savePlaylist then rejects the null name with ERROR_SAVING after EXPANDED
                // has been broadcast.
                final boolean saveAfterExpanding = ( ( !"".equals(filename) ) && ( intent.getBooleanExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) ) );
                
                final Playlist expanded_playlist;
                if(cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist_id);
                    expanded_playlist = null;
                }
                else if(playlist != null)
                {
                    final Resources res = getResources();
    
                    if(res != null)
                    {
                        // Stored in the field before building so that a CANCEL or onDestroy
                        // arriving mid-build can reach it.
                        builder = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                    
                        if(builder != null)
                        {
                            // The four arrays are handed to addTracks together, one entry per
                            // track.
                            final String[] fileList = res.getStringArray(filesResId);
                            final String[] titleList = res.getStringArray(titlesResId);
                            final String[] descrList = res.getStringArray(descrResId);
                            final String[] trackTypeList = res.getStringArray(trackTypesResId);
                            
                            // Folder, source, shuffle and repeat settings are copied so the
                            // expanded playlist keeps the original's settings.
                            builder.folder = playlist.folder;
                            builder.source = playlist.source;
                            builder.shuffleMode = playlist.shuffleMode;

                            builder.repeatMode = playlist.repeatMode;

                            expanded_playlist = builder.addTracks(fileList, titleList, descrList, trackTypeList).build();
                        }
                        else
                            expanded_playlist = null;
                    }
                    else
                        expanded_playlist = null;
                }
                else
                    expanded_playlist = null;
                
                // A cancellation during addTracks or build wins over any result, so nothing is
                // broadcast as expanded.
                if( ( builder != null ) && ( builder.isCancelled() ) )
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist_id);
                    return;
                }
                
                if(expanded_playlist != null)
                {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService gets the new playlist before the broadcast, and
                    // broadcastExpanded then replaces the current playlist with it.
                    AudioService.onPlaylistExpanded(expanded_playlist);
                    broadcastExpanded(expanded_playlist);
                    
                    if(saveAfterExpanding)
                    {
                        // Saving comes after the EXPANDED broadcast, so the stored status moves on
                        // to SAVING and then SAVED or ERROR_SAVING.
                        savePlaylist(expanded_playlist, filename);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlist_id);
                }
            }
            else if("com.mivorio.dev540689.app529331.Audio95281.PlaylistManager.action.SAVE".equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                
                final Playlist playlist = getCurrentPlaylist();

                final String filename = intent.getStringExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.FILENAME");
                // A null current playlist or a missing filename ends in ERROR_SAVING inside
                // savePlaylist.
                savePlaylist(playlist, filename);
            }
            else if("com.mivorio.dev540689.app529331.Audio95281.PlaylistManager.action.CANCEL".equals(action))
            {
                // handled in onStartCommand
            }
        }
    }
    
    //----------------------------------------------------------

    private Playlist loadPlaylist(String playlistFilename, long maxAgeMs)
    {
        Playlist hydratedPlaylist = null;
        
        // Kept in the field before load starts so that cancel paths can set its cacheAction while
        // it runs.
        loader = new Playlist.PlaylistLoader();
        
        if(loader != null)
        {
            try
            {
                // The clock is read before loading, so time spent reading the file does not add to
                // the age.
                final long nowMs = System.currentTimeMillis();
                loader.load(this, playlistFilename);

                // A loader that was cancelled but did not fail leaves the status at LOADING;
                // onHandleIntent then changes it to CANCELLED_LOADING.
                if( ( !loader.isCancelled() && !loader.hasFailed() ) )
                {
                    // For example, a file stamped 2 hours before nowMs gives ageMs 7200000, which
                    // is within the default 86400000 and counts as fresh.
                    final long ageMs = nowMs - loader.timestamp;
                    
                    // A negative age, from a timestamp later than nowMs, is treated as stale
                    // unless the age limit is off.
                    if( ( maxAgeMs <= 0 ) || ( ( ageMs >= 0 ) && ( ageMs <= maxAgeMs ) ) )
                    {
                        // Only a fresh file is turned into a Playlist and reported to
                        // AudioService; a stale one returns null with status STALE.
                        hydratedPlaylist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(hydratedPlaylist);
                    }
                    else
                    {
                        // stale playlist
                        
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if(loader.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch(FileNotFoundException ex)
            {
                // no saved playlist file
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(IOException ex)
            {
                // An IOException other than a missing file is reported as ERROR_LOADING, the same
                // as a loader failure.
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return hydratedPlaylist;
    }
    
    //----------------------------------------------------------

    private void savePlaylist(Playlist playlist, String playlistFilename)
    {
        // A null playlist or a null or empty filename fails before any file work and reports the
        // error with whatever filename was given.
        if( ( playlist == null ) || ( playlistFilename == null ) || ( "".equals(playlistFilename) ) )
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFilename, null);
            return;
        }
        
        setStatus(PlaylistStatus.SAVING);
        // While this loader saves, status is SAVING, so onDestroy does not signal it to cancel.
        this.loader = new Playlist.PlaylistLoader(playlist);
        
        if(this.loader != null)
        {
            try
            {
                this.loader.save(this, playlistFilename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(playlistFilename);
            }
            catch(IOException ex)
            {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(playlistFilename, null);
            }
        }
    }

    //----------------------------------------------------------

    private void setStatus(PlaylistStatus newStatus)
    {
        // The in-memory field feeds the STATUS extra of later broadcasts, and the preference copy
        // serves readStatus in other components.
        status = newStatus;
        
        saveStatus(PREF_STATUS, status);
    }
    
    //----------------------------------------------------------

    private static final String PREF_STATUS = "STATUS";

    private void saveStatus(String key, PlaylistStatus value)
    {
        // This preference file name must match the one in readStatus, or status changes would not
        // be seen.
        final SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540689.app529331.Audio95281.PlaylistManager", Context.MODE_PRIVATE);

        if(prefs != null)
        {
            final SharedPreferences.Editor editor = prefs.edit();

            if(editor != null)
            {
                editor.putString(key, value.name());
                // commit writes synchronously, so a reader sees the new status as soon as
                // setStatus returns; blocking is acceptable on the worker thread.
                editor.commit();
            }
        }
    }

    //----------------------------------------------------------

    static PlaylistStatus readStatus(ContextWrapper context)
    {
        // UNKNOWN is returned when no status has been stored yet.
        PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;

        final SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev540689.app529331.Audio95281.PlaylistManager", Context.MODE_PRIVATE);

        if(prefs != null)
        {
            if(prefs.contains(PREF_STATUS))
                readStatus = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return readStatus;
    }

    //----------------------------------------------------------

    static boolean isExpanding(ContextWrapper context)
    {
        // Reads the persisted status, so it reflects the last setStatus call even from another
        // component.
        return ( ( readStatus(context) == PlaylistStatus.EXPANDING ) );
    }

    //----------------------------------------------------------

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        final PlaylistStatus readStatus = readStatus(context);

        // For example, a status of FRESH after a finished load makes this false.
        return ( ( readStatus == PlaylistStatus.LOADING ) || ( readStatus == PlaylistStatus.EXPANDING ) );
    }

    //----------------------------------------------------------

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        final PlaylistStatus readStatus = readStatus(context);

        return ( ( readStatus == PlaylistStatus.SAVING ) || ( readStatus == PlaylistStatus.EXPANDING ) );
    }

    //----------------------------------------------------------

    static Intent createLoadIntent(Context context, String playlistFilename)
    {
        // The explicit component makes the intent reach this service.
        Intent createdIntent = new Intent("com.mivorio.dev540689.app529331.Audio95281.PlaylistManager.action.LOAD", null, context, Audio95281_PlaylistManager.class);

        createdIntent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.FILENAME", playlistFilename);
        // A max age of 0 makes loadPlaylist accept the file however old its timestamp is.
        createdIntent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L); // no age limit
        
        return createdIntent;
    }

    private void broadcastSaved(String filename)
    {
        final Intent intent = new Intent();

        intent.setAction("com.mivorio.dev540689.app529331.Audio95281.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);        
    }

    private void broadcastError(String filename, String playlist_id)
    {
        final Intent intent = new Intent();

        intent.setAction("com.mivorio.dev540689.app529331.Audio95281.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status name lets receivers tell a cancellation apart from a load, expand or
        // save error.
        intent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.STATUS", status.name());
        
        // Filename and playlist id are added only when non-null; the expand path passes a null
        // filename and a playlist id.
        if(filename != null)
            intent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.FILENAME", filename);
        if(playlist_id != null)
            intent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.PLAYLIST_ID", playlist_id);
        
        broadcaster.sendBroadcast(intent);        
    }

    private void broadcastLoaded(String filename, Playlist playlist)
    {
        final Intent intent = new Intent();

        intent.setAction("com.mivorio.dev540689.app529331.Audio95281.PlaylistManager.broadcast.PLAYLIST_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // The current playlist is replaced before sending, so a receiver that calls
        // getCurrentPlaylist gets the new one.
        setCurrentPlaylist(playlist);
        
        intent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
        broadcaster.sendBroadcast(intent);        
    }

    private void broadcastExpanded(Playlist playlist)
    {
        final Intent intent = new Intent();

        intent.setAction("com.mivorio.dev540689.app529331.Audio95281.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Same ordering as in broadcastLoaded: receivers of the expanded broadcast read the
        // expanded playlist as current.
        setCurrentPlaylist(playlist);
        
        intent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

        broadcaster.sendBroadcast(intent);        
    }

    private void broadcastNotLoaded(String filename)
    {
        // broadcast that we did not load playlist
        final Intent intent = new Intent();

        intent.setAction("com.mivorio.dev540689.app529331.Audio95281.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // For a null load result the status is STALE, NOT_FOUND or ERROR_LOADING, depending on
        // where loadPlaylist stopped.
        intent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.STATUS", status.name());
        intent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);        
    }
    
    //-----------------------------------------------------------
}
