/*
 * Handles playlist load, expand and save requests one at a time on the IntentService worker
 * thread, and reports each outcome as a local broadcast. Each status change goes through
 * setStatus, which updates the volatile field and also writes the status name to a private
 * SharedPreferences file, so other components can read it through getStatus and the is helpers.
 * The last loaded or expanded playlist lives in a static field that the expand and save requests
 * read, and both fail when it is null. ACTION_CANCEL is handled in onStartCommand on the main
 * thread, so it can flag and stop work that the worker thread is still running.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio95302_PlaylistManager extends IntentService
{
	/**
	 * Returns the prefix that the ACTION constants start with.
	 */
	public static String getActionPrefix()
	{
		return "com.mivorio.dev540689.app529331.Audio95302.PlaylistManager.";
	}

	/**
	 * These are request actions handled in onHandleIntent. ACTION_CANCEL takes effect in
	 * onStartCommand instead.
	 */
	public static final String ACTION_LOAD 									= "com.mivorio.dev540689.app529331.Audio95302.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND 								= "com.mivorio.dev540689.app529331.Audio95302.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE 									= "com.mivorio.dev540689.app529331.Audio95302.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL 								= "com.mivorio.dev540689.app529331.Audio95302.PlaylistManager.action.CANCEL";

	/**
	 * These are sent through LocalBroadcastManager, so only receivers registered with it inside
	 * this process receive them.
	 */
	public static final String ACTION_EXPANDED 								= "com.mivorio.dev540689.app529331.Audio95302.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_LOADED 								= "com.mivorio.dev540689.app529331.Audio95302.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String ACTION_NOT_LOADED 							= "com.mivorio.dev540689.app529331.Audio95302.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_SAVED									= "com.mivorio.dev540689.app529331.Audio95302.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String ACTION_ERROR									= "com.mivorio.dev540689.app529331.Audio95302.PlaylistManager.broadcast.ERROR";

	public static final String EXTRA_FILENAME 								= "com.mivorio.dev540689.app529331.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID 							= "com.mivorio.dev540689.app529331.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID 							= "com.mivorio.dev540689.app529331.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID 					= "com.mivorio.dev540689.app529331.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID 					= "com.mivorio.dev540689.app529331.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING 					= "com.mivorio.dev540689.app529331.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS						= "com.mivorio.dev540689.app529331.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS									= "com.mivorio.dev540689.app529331.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID							= "com.mivorio.dev540689.app529331.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * This is the key under which setStatus stores the status name.
	 */
	public static final String PREF_STATUS									= "STATUS";

	/**
	 * These fields are volatile because onStartCommand and onDestroy read them on the main thread
	 * while onHandleIntent replaces them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	private volatile PlaylistStatus status 									= PlaylistStatus.UNKNOWN;
	/**
	 * This flag is set by ACTION_CANCEL and is never cleared in this class. After that, every
	 * later load or expand on this instance reports cancellation, while saves ignore it.
	 */
	private volatile boolean cancelled;

	/**
	 * This field is static, so it outlives any single service instance. The load and expand
	 * branches replace it before they broadcast.
	 */
	private static Playlist currentPlaylist;

	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	public Audio95302_PlaylistManager()
	{
		// The name passed to IntentService becomes the name of its worker thread.
		super(Audio95302_PlaylistManager.class.getSimpleName());
	}

	static void setCurrentPlaylist(Playlist p)
	{
		currentPlaylist = p;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// This is set up in onCreate, before any intent is delivered, so every broadcast below has
		// a manager to use.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// While status is SAVING the loader is left alone. Otherwise a load or save still running
		// is told to stop through cacheAction, and a pending or running expansion is cancelled.
		if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isLoading()
				|| playlistStore.isSaving()))
			playlistStore.cacheAction = Playlist.PlaylistLoader.CacheAction.CANCEL; // Stop any
																	// cache
																	// load or
																	// save that
																	// may be in
																	// progress
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
			playlistExpander.cancel(); // Stop any playlist expansion in progress
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// This runs on the main thread before the intent is queued, so a cancel can reach a load
		// or expansion already running on the worker thread. stopSelf() without a start id stops
		// the service even if other intents are still queued.
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (playlistStore != null)
					playlistStore.cacheAction = Playlist.PlaylistLoader.CacheAction.CANCEL; // Stop
																			// any
																			// cache
																			// load
																			// or
																			// save
																			// that
																			// may
																			// be
																			// in
																			// progress
				if (playlistExpander != null)
					playlistExpander.cancel(); // Stop any playlist expansion in
											// progress
				stopSelf();
			}
		}

		// The intent is still passed on, so ACTION_CANCEL also reaches onHandleIntent, where it
		// does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// A null intent is ignored.
		if (intent == null)
			return;
		final String action = intent.getAction();

		if (ACTION_LOAD.equals(action))
		{
			// LOADING is stored before the filename is checked, so isLoadingOrExpanding reports
			// true for the whole request.
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Defaults to one day
			final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					86400000L);
			// A missing or empty filename gives ERROR_LOADING. A null filename adds no FILENAME
			// extra to the error broadcast.
			if (filename == null || "".equals(filename))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
			else
			{
				final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				// This check runs only after loadPlaylist returns, so cancellation is reported
				// even if a load finished. By then loadPlaylist may already have set FRESH and
				// notified AudioService.
				if (cancelled
						|| playlistStore != null && playlistStore.isCancelled()
						|| playlistExpander != null && playlistExpander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if (playlist == null)
				{
					// Status here carries the reason that loadPlaylist recorded, such as STALE,
					// NOT_FOUND or ERROR_LOADING.
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				else
				{
					if (playlist != null)
					{
						// Broadcast the important info to other components
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The current playlist is set before sending, so a receiver that calls
						// getCurrentPlaylist sees the new one.
						setCurrentPlaylist(playlist);
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			}
		}
		else if (ACTION_EXPAND.equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);
			final Resources resources;

			final Playlist p = getCurrentPlaylist();
			// With no current playlist there is nothing to expand, so the error broadcast carries
			// neither a filename nor an id.
			if (p == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
			else
			{
				final String playlistId = p.id;
				// Each id names a string array resource. The four arrays are read together and
				// passed to addTracks.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Both conditions are needed: the filename must not be empty and the boolean extra
				// must be true. A null filename passes the first test, but savePlaylist then
				// rejects it with ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist expandedPlaylist = null;

				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, p.id);
				}
				else if (p != null && (resources = getResources()) != null)
				{
					// A new builder replaces the field for each request, so a cancel from
					// onStartCommand targets the expansion now in progress.
					playlistExpander = new Playlist.PlaylistBuilder(p.id, p.name);

					if (playlistExpander != null)
					{
						final String[] files = resources.getStringArray(filesResId);
						final String[] titles = resources.getStringArray(titlesResId);
						final String[] descriptions = resources.getStringArray(descriptionsResId);
						final String[] trackTypes = resources.getStringArray(trackTypesResId);

						// The expanded playlist takes its folder, source, shuffle and repeat
						// settings from the current playlist, and its id and name are passed to
						// the constructor.
						final Playlist.PlaylistBuilder builder = playlistExpander;
						builder.folder = p.folder;
						builder.source = p.source;
						builder.shuffleMode = p.shuffleMode;
						builder.repeatMode = p.repeatMode;

						expandedPlaylist = builder.addTracks(files,
								titles,
								descriptions,
								trackTypes).build();
					}
				}

				// If a cancel arrived during addTracks or build, the built playlist is dropped and
				// the current playlist stays unchanged.
				if (playlistExpander != null && playlistExpander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else
				{
					if (expandedPlaylist == null)
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
					else
					{
						// The order here is: AudioService is told first, then the static playlist
						// is replaced and EXPANDED is broadcast. Only then does the optional save
						// change status to SAVING and then to SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null)
						{
							// Broadcast the important info to other components
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(expandedPlaylist);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						if (saveAfterExpanding)
							savePlaylist(expandedPlaylist, filename);
					}
				}
			}
		}
		else if (ACTION_SAVE.equals(action))
		{
			// This saves whatever the static field holds. A null playlist or filename is turned
			// into ERROR_SAVING by savePlaylist.
			setStatus(PlaylistStatus.SAVING);
			final Playlist p = getCurrentPlaylist();
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(p, filename);
		}
		else if (ACTION_CANCEL.equals(action))
		{
			// Cancellation is handled in onStartCommand
		}
	}

	/**
	 * Returns a playlist only when the cache loads and is fresh enough. Otherwise it returns null,
	 * with the reason left in status.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs)
	{
		Playlist audioPlaylist = null;

		// Start loading the playlist
		playlistStore = new Playlist.PlaylistLoader();

		if (playlistStore != null)
		{
			try
			{
				// The time is taken before the load, so the time spent loading does not count
				// toward the playlist's age.
				long nowMillisecs = System.currentTimeMillis();
				playlistStore.load(this, filename);
				// A cancelled load matches neither branch, so status stays LOADING and null is
				// returned for the caller's cancel check.
				if (!(playlistStore.isCancelled() || playlistStore.hasFailed()))
				{
					long playlistAgeMillisecs = nowMillisecs - playlistStore.timestamp;
					// Example: with maxAge 86400000 and a timestamp 90000000 ms old, age 90000000
					// > 86400000 gives STALE and null. A future timestamp gives a negative age and
					// is also STALE. A maxAge of 0 or less skips the check.
					if (maxAgeMillisecs > 0
							&& (playlistAgeMillisecs < 0 || playlistAgeMillisecs > maxAgeMillisecs))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						audioPlaylist = playlistStore.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent broadcasts ACTION_LOADED.
						AudioService.onPlaylistLoaded(audioPlaylist);
					}
				}
				else if (playlistStore.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				// FileNotFoundException is a subtype of IOException, so it has to be caught first.
				// It maps to NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return audioPlaylist;
	}

	private void savePlaylist(Playlist p, String filename)
	{
		// A null playlist or a missing or empty filename is rejected before any write.
		if (p == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			// SAVING is set again because the expand path calls this method with status still at
			// EXPANDED. onDestroy then leaves the new loader alone.
			setStatus(PlaylistStatus.SAVING);
			// Wrapping the playlist in a new loader replaces playlistStore, so a later cancel or
			// onDestroy acts on this save.
			playlistStore = new Playlist.PlaylistLoader(p);
			if (playlistStore != null)
			{
				try
				{
					playlistStore.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
				}
				catch (IOException e)
				{
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * The field and the preference are updated together. Code in this service reads the field, and
	 * other components read the preference.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		putStatusPref(PREF_STATUS, newStatus);
	}

	private void putStatusPref(String tag, PlaylistStatus newStatus)
	{
		// This file is read back under the same name by getStatus.
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540689.app529331.Audio95302.PlaylistManager",
				MODE_PRIVATE);
		SharedPreferences.Editor prefsEdit = null;

		if (prefs != null && (prefsEdit = prefs.edit()) != null)
		{
			prefsEdit.putString(tag, newStatus.name());
			// commit() writes synchronously, so the new status is stored before setStatus returns.
			prefsEdit.commit();
		}
	}

	/**
	 * Returns UNKNOWN when no status has ever been stored. valueOf throws if the stored name
	 * matches no PlaylistStatus constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper c)
	{
		PlaylistStatus retval = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = c.getSharedPreferences("com.mivorio.dev540689.app529331.Audio95302.PlaylistManager",
				MODE_PRIVATE);

		if (prefs != null && prefs.contains(PREF_STATUS))
		{
			retval = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}
		return retval;
	}

	/**
	 * These helpers read the stored status, so they report the last value written. It can stay
	 * LOADING or EXPANDING if the service ends before writing another status.
	 */
	static boolean isExpanding(ContextWrapper c)
	{
		return (getStatus(c) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper c)
	{
		final PlaylistStatus status = getStatus(c);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper c)
	{
		final PlaylistStatus status = getStatus(c);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * The component is set explicitly and the max age is 0, so any readable cached playlist is
	 * accepted however old it is.
	 */
	static Intent createLoadIntent(Context c, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, c, Audio95302_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Sends ACTION_SAVED with the filename that was written.
	 */
	private void broadcastSaved(String filename)
	{
		// Broadcast the good news to anyone who is interested
		final Intent savedIntent = new Intent();
		savedIntent.setAction(ACTION_SAVED);
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(savedIntent);
	}

	/**
	 * The error broadcast carries the current status name as the reason. Filename and playlist id
	 * are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		// Broadcast the bad news to anyone who is interested
		final Intent errorIntent = new Intent();
		errorIntent.setAction(ACTION_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(errorIntent);
	}
}
