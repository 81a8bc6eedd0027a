/*
 * Runs playlist load, expand and save jobs one intent at a time on the IntentService worker
 * thread, reports each outcome through local broadcasts, and writes a status to shared preferences
 * so other components can check progress without binding. Load reads a file through a
 * PlaylistLoader, checks its age and publishes the result as the current playlist. Expand rebuilds
 * the current playlist from four string-array resources and may then save it. Save writes the
 * current playlist to a file. The static current playlist links these jobs, since expand and save
 * read what an earlier load or expand stored.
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

public class Audio95299_PlaylistManager extends IntentService
{
	/**
	 * Every action and broadcast name is built from this prefix, so senders and receivers must use
	 * these constants, not literal strings.
	 */
	private static final String INTENT_PREFIX = getPrefix();
	public static final String ACTION_LOAD = INTENT_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = INTENT_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = INTENT_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = INTENT_PREFIX + "action.CANCEL";
	
	public static final String BROADCAST_PREFIX = INTENT_PREFIX + "broadcast.";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	
	/**
	 * Extras use their own prefix, which differs from the action prefix.
	 */
	public static final String PLAYLIST_MANAGER_PREFIX = "com.mivorio.dev540689.app529331.PlaylistManager.extra.";
	public static final String EXTRA_FILENAME = PLAYLIST_MANAGER_PREFIX +"FILENAME";
	public static final String EXTRA_FILES_RES_ID = PLAYLIST_MANAGER_PREFIX +"FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = PLAYLIST_MANAGER_PREFIX +"TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = PLAYLIST_MANAGER_PREFIX +"DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = PLAYLIST_MANAGER_PREFIX +"TRACK_TYPES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECONDS = PLAYLIST_MANAGER_PREFIX +"MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = PLAYLIST_MANAGER_PREFIX +"PLAYLIST_ID";
	public static final String EXTRA_STATUS = PLAYLIST_MANAGER_PREFIX +"STATUS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = PLAYLIST_MANAGER_PREFIX +"SAVE_AFTER_EXPANDING";
	
	private LocalBroadcastManager broadcaster;
	
	private static final String STATE_PREFS = "com.mivorio.dev540689.app529331.Audio95299.PlaylistManager";
	private static final String STATE_KEY_STATUS = "STATUS";
	
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread. store and expander persist between jobs, so a
	 * later job can still see the loader or builder left by an earlier one.
	 */
	private volatile Playlist.PlaylistLoader store;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Static, so it outlives a single service instance for as long as the process lives, and other
	 * classes can read it through getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	static void setCurrentPlaylist(Playlist current)
	{
		currentPlaylist = current;
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	public Audio95299_PlaylistManager()
	{
		super("Audio95299_PlaylistManager");
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// A loader that is loading or saving is cancelled through its cacheAction, except while
		// the status is SAVING, so that a write already under way can finish.
		if (status != PlaylistStatus.SAVING && store != null)
		{
			if (store.isLoading() || store.isSaving())
				store.cacheAction = Playlist.PlaylistLoader.CacheAction.CANCEL;
		}
		if (expander != null)
		{
			if (expander.isPending() || expander.isRunning())
				expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			// Cancel is handled here because onHandleIntent only receives intents one after
			// another, so a queued cancel would wait behind the job it should stop. The cancelled
			// flag is never reset, so queued load and expand jobs in this instance then report
			// cancellation.
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (store != null)
					store.cacheAction = Playlist.PlaylistLoader.CacheAction.CANCEL;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				
				// The default of 86400000 ms allows one day. createLoadIntent passes 0 instead,
				// which turns the age check off.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECONDS, 86400000L);
				
				// A missing or empty name is reported as ERROR_LOADING, and the error broadcast
				// then carries no filename extra when the name is null.
				if (fileName == null || "".equals(fileName))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, (String)null);
					return;
				}
				
				// loadPlaylist sets the status itself (FRESH, STALE, NOT_FOUND or ERROR_LOADING)
				// and returns null unless the status is FRESH.
				final Playlist playlist = loadPlaylist(fileName, maxAge);
				
				// The expander check can see a builder left by an earlier expand job, because the
				// field is not cleared between jobs.
				if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, (String)null);
					return;
				}
				
				if (playlist != null)
				{
					if (playlist != null)
					{
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The current playlist is stored before sending, so receivers that call
						// getCurrentPlaylist get the new one.
						setCurrentPlaylist(playlist);
						broadcast.putExtra(EXTRA_FILENAME, fileName);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(broadcast);
					}
				}
				else
				{
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Receivers use the status to tell a stale file from a missing one or a read
					// error.
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, fileName);
					broadcaster.sendBroadcast(broadcast);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expand currentPlaylist, cache it and maybe write it to disk
				Playlist playlistToExpand = currentPlaylist;
				if (playlistToExpand == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String)null, (String)null);
					return;
				}
				Playlist playlist = null;
				String playlistId = playlistToExpand.id;
				
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// An empty name turns saving off. A null name does not: savePlaylist then rejects
				// it and broadcasts ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError((String)null, playlistToExpand.id);
				}
				else
				{
					Resources res = getResources();
					if (res != null)
					{
						// The builder takes the id and name, then the folder, source, shuffle and
						// repeat modes of the playlist being expanded. Its tracks come from the
						// four resource arrays, which are read as parallel lists.
						expander = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.name);
						if (expander != null)
						{
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							expander.folder = playlistToExpand.folder;
							expander.source = playlistToExpand.source;
							expander.shuffleMode = playlistToExpand.shuffleMode;
							expander.repeatMode = playlistToExpand.repeatMode;
							playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}

				// Cancellation takes precedence, even when build already returned a playlist.
				if ((expander != null && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError((String)null, playlistId);
					return;
				}
				if (playlist != null)
				{
					// The status becomes EXPANDED before the playlist is handed to AudioService
					// and broadcast.
					setStatus(PlaylistStatus.EXPANDED);
					// publish it to the exported instance in the AudioService
					AudioService.onPlaylistExpanded(playlist);
					
					if (playlist != null)
					{
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(playlist);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(broadcast);
					}
					
					// Saving runs in the same job, so the status goes from EXPANDED to SAVING and
					// then to SAVED or ERROR_SAVING.
					if (saveAfterExpanding) savePlaylist(playlist, fileName);
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String)null, playlistId);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);

				// Whatever playlist is current gets saved. If it is null, savePlaylist reports
				// ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				
				savePlaylist(playlist, fileName);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// handled in onStartCommand
			}
		}
	}
	
	private Playlist loadPlaylist(String fileName, long maxAge)
	{
		store = new Playlist.PlaylistLoader();
		Playlist result = null;
		if (store != null)
		{
			try
			{
				// The time is taken before reading, so the time spent loading does not count
				// toward the age.
				long now = System.currentTimeMillis();
				store.load(this, fileName);
				// If the loader was cancelled without failing, the status stays LOADING and the
				// null result lets onHandleIntent report the cancellation.
				if (!store.isCancelled() && !store.hasFailed())
				{
					long age = now - store.timestamp;
					// Example: with maxAge 86400000 and a timestamp 90000000 ms before now, the
					// age exceeds maxAge, so the status becomes STALE and null is returned. A
					// timestamp in the future gives a negative age, which is also stale. A maxAge
					// of zero or less skips the check.
					if (maxAge > 0 && (age < 0 || age > maxAge))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						result = store.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
				}
				else if (store.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
			}
			catch (FileNotFoundException e)
			{
				// This catch must stay before the IOException catch, because FileNotFoundException
				// is a subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	private void savePlaylist(Playlist playlist, String fileName)
	{
		if (playlist != null && fileName != null && !"".equals(fileName))
		{
			setStatus(PlaylistStatus.SAVING);
			// Replacing the shared store lets cancel and onDestroy reach the saving loader.
			// onDestroy leaves it alone while the status is SAVING.
			store = new Playlist.PlaylistLoader(playlist);
			if (store == null)
				return;
			try
			{
				store.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(fileName);
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		// Reached on a null playlist, a null or empty file name, or an IOException during the
		// write.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, (String)null);
	}
	
	/**
	 * (Re)set the Status and save it in SharedPrefs
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		saveStatus(STATE_KEY_STATUS, newStatus);
	}
	
	/**
	 * commit writes synchronously, so a loadStatus call from another component right after
	 * setStatus sees the new value.
	 */
	private void saveStatus(String key, PlaylistStatus value)
	{
		SharedPreferences prefs = getSharedPreferences(STATE_PREFS, MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet. Otherwise the stored enum name is turned
	 * back into a constant with valueOf.
	 */
	static PlaylistStatus loadStatus(ContextWrapper cw)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences(STATE_PREFS, MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATE_KEY_STATUS))
		{
			String name = prefs.getString(STATE_KEY_STATUS, PlaylistStatus.UNKNOWN.name()); 
			result = PlaylistStatus.valueOf(name);
		}
		return result;
	}
	
	static boolean isExpanding(ContextWrapper cw)
	{
		return loadStatus(cw) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper cw)
	{
		PlaylistStatus status = loadStatus(cw);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper cw)
	{
		PlaylistStatus status = loadStatus(cw);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * A max age of 0 makes loadPlaylist skip the staleness check, so any successful read is
	 * returned.
	 */
	static Intent createLoadIntent(Context ctx, String fileName)
	{
		final Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio95299_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECONDS, 0L);
		return intent;
	}
	
	private void broadcastSaved(String fileName)
	{
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		broadcaster.sendBroadcast(intent);
	}
	
	private void broadcastError(String fileName, String playlistId)
	{
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is read when the broadcast is built, so it reflects the setStatus call made
		// just before it.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null)
			intent.putExtra(EXTRA_FILENAME, fileName);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(intent);
	}
	
	/**
	 * A static method, so the static field initializers can call it. Its text matches the
	 * preferences file name plus a trailing dot.
	 */
	public static String getPrefix() {
		return "com.mivorio.dev540689.app529331.Audio95299.PlaylistManager.";
	}
}
