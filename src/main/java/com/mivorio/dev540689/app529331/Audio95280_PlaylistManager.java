/*
 * Loads, expands and saves playlists on the IntentService worker thread, handling one queued
 * intent at a time and reporting each outcome as a local broadcast. A LOAD reads a playlist file,
 * accepts it only if it is recent enough, and stores it in the static lastPlaylist. EXPAND and
 * SAVE then work on that stored playlist, so a LOAD (or setLastPlaylist) must come first. Every
 * step records its PlaylistStatus in SharedPreferences, which other components read through the
 * static helpers without binding to the service. A CANCEL intent is acted on in onStartCommand on
 * the main thread, so it can stop a load or expansion that is still running.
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

public class Audio95280_PlaylistManager extends IntentService
{
	/**
	 * Prefix for the request actions and the broadcast actions; the extras use INTENT_PREFIX
	 * instead, so receivers must match both.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev540689.app529331.Audio95280.PlaylistManager.";
	public static String getActionPrefix() { return ACTION_PREFIX; }
	private static final String INTENT_PREFIX = "com.mivorio.dev540689.app529331.PlaylistManager.";

	/**
	 * Volatile because the worker thread writes it while onDestroy and onStartCommand run on the
	 * main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Held in a field, not a local, so a cancel arriving on the main thread can reach the running
	 * loader or builder.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;

	/**
	 * Only ever set to true, so once a CANCEL arrives it stays set for the rest of this service
	 * instance.
	 */
	private volatile boolean cancelled;
	
	// Local Broadcast Manager
	private LocalBroadcastManager broadcastManager;
	
	// Track the last playlist that we loaded or expanded
	private static Playlist lastPlaylist;
	static void setLastPlaylist(Playlist _basePlaylist)
	{
		Audio95280_PlaylistManager.lastPlaylist = _basePlaylist;
	}
	static Playlist getLastPlaylist()
	{
		return lastPlaylist;
	}

	public Audio95280_PlaylistManager()
	{
		super("Audio95280_PlaylistManager");
	}
	
	@Override public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A save in progress is left to finish; only a load, or a save started while the status
		// was something else, is flagged to cancel.
		if (status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isLoading() || this.loader.isSaving()))
		{
			this.loader.cacheAction = Playlist.PlaylistLoader.CacheAction.CANCEL;
		}
		if (this.expander != null && (this.expander.isPending() || this.expander.isRunning()))
		{
			this.expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			// This runs before the intent is queued, so a cancel takes effect while onHandleIntent
			// is still busy with an earlier request. The intent is still passed to super and later
			// reaches onHandleIntent as a no-op.
			if (ACTION_CANCEL.equals(action))
			{
				this.cancelled = true;
				if (this.loader != null)
				{
					this.loader.cacheAction = Playlist.PlaylistLoader.CacheAction.CANCEL;
				}
				if (this.expander != null)
				{
					this.expander.cancel();
				}
				this.stopSelf();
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
				this.setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Falls back to one day when the extra is absent; createLoadIntent always sends 0,
				// which removes the age limit.
				final long maxAgeInMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				
				if (filename == null || "".equals(filename))
				{
					// Nowhere to try and get the playlist from
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				}
				else
				{
					final Playlist loadedPlaylist = this.loadPlaylist(filename, maxAgeInMilliSecs);

					// Cancellation is checked before the result, so a cancel wins even if a
					// playlist came back. A builder left in expander by an earlier expansion also
					// counts here if it was cancelled.
					if (this.cancelled || this.loader != null && this.loader.isCancelled() || this.expander != null && this.expander.isCancelled())
					{
						// Cancelled - so back out
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					}
					else if (loadedPlaylist != null)
					{
						// We loaded the playlist - so broadcast its ID
						Intent receiverIntent = new Intent();
						receiverIntent.setAction(Audio95280_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
						receiverIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before broadcasting, so a receiver that reacts by sending EXPAND
						// or SAVE finds this playlist.
						Audio95280_PlaylistManager.lastPlaylist = loadedPlaylist;
						receiverIntent.putExtra(INTENT_PREFIX + "extra.FILENAME", filename);
						receiverIntent.putExtra(INTENT_PREFIX + "extra.PLAYLIST_ID", loadedPlaylist.id);
						broadcastManager.sendBroadcast(receiverIntent);
					}
					else
					{
						// We didn't get a playlist - broadcast a failure
						Intent receiverIntent = new Intent();
						receiverIntent.setAction(Audio95280_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
						receiverIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status loadPlaylist left behind: NOT_FOUND, STALE or
						// ERROR_LOADING.
						receiverIntent.putExtra(INTENT_PREFIX + "extra.STATUS", status.name());
						receiverIntent.putExtra(INTENT_PREFIX + "extra.FILENAME", filename);
						broadcastManager.sendBroadcast(receiverIntent);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				this.setStatus(PlaylistStatus.EXPANDING);
				
				// Playlist to expand
				final Playlist playlistToExpand = Audio95280_PlaylistManager.lastPlaylist;
				if (playlistToExpand == null)
				{
					// Nothing to expand
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
					return;
				}
				// Kept so the later error broadcasts can name the playlist even when no expanded
				// playlist was built.
				final String groupId = playlistToExpand.id;
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this check, but savePlaylist then rejects it with
				// ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(playlistFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				// Expand the playlist
				Playlist expandedPlaylist = null;

				if (this.cancelled)
				{
					// Cancelled - report it; the checks below report the missing playlist as well
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, playlistToExpand.id);
				}
				else
				{
					Resources res = this.getResources();
					if (res != null)
					{
						// The builder gets the base playlist's id and name, and the lines below
						// copy its folder, source, shuffle and repeat settings, so the expanded
						// playlist keeps them and only gains the tracks.
						this.expander = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.name);
						if (this.expander != null)
						{
							String[] allFiles = res.getStringArray(filesResId);

							String[] allTitles = res.getStringArray(titlesResId);

							String[] allDescriptions = res.getStringArray(descriptionsResId);

							String[] trackTypes = res.getStringArray(trackTypesResId);

							this.expander.folder = playlistToExpand.folder;
							this.expander.source = playlistToExpand.source;
							this.expander.shuffleMode = playlistToExpand.shuffleMode;
							this.expander.repeatMode = playlistToExpand.repeatMode;
							Playlist.PlaylistBuilder playlistExpander = this.expander.addTracks(allFiles, allTitles, allDescriptions, trackTypes);
							expandedPlaylist = playlistExpander.build();
						}
					}
				}
					
				// Checked before the result, so a cancel during the build reports
				// CANCELLED_EXPANDING even if build returned a playlist.
				if (this.expander != null && this.expander.isCancelled())
				{
					// Cancelled - so back out
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, groupId);
				}
				else if (expandedPlaylist != null)
				{
					// We expanded the playlist
					this.setStatus(PlaylistStatus.EXPANDED);

					// Supply the playlist to the AudioService to handle
					AudioService.onPlaylistExpanded(expandedPlaylist);
					
					// Broadcast the playlist is available
					Intent receiverIntent = new Intent();
					receiverIntent.setAction(Audio95280_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
					receiverIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Replacing the stored playlist means a later SAVE writes the expanded
					// version; the save below runs only after the EXPANDED broadcast has gone out.
					Audio95280_PlaylistManager.lastPlaylist = expandedPlaylist;
					receiverIntent.putExtra(INTENT_PREFIX + "extra.PLAYLIST_ID", expandedPlaylist.id);
					broadcastManager.sendBroadcast(receiverIntent);
					
					if (saveAfterExpanding)
					{
						this.savePlaylist(expandedPlaylist, playlistFilename);
					}
				}
				else
				{
					// We didn't expand the playlist
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);

					// Broadcast the error
					this.broadcastError(null, groupId);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				this.setStatus(PlaylistStatus.SAVING);

				// A missing stored playlist or filename is reported by savePlaylist as
				// ERROR_SAVING.
				final Playlist playlistToSave = Audio95280_PlaylistManager.lastPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				this.savePlaylist(playlistToSave, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Handled in onStartCommand
			}
		}
	}

	/**
	 * Loads the playlist file, and returns it if it is not older than the given age
	 */
	private Playlist loadPlaylist(String filename, final long maxAgeInMilliSecs)
	{
		// Assigned to the field before loading so a cancel or onDestroy can flag it mid-load.
		this.loader = new Playlist.PlaylistLoader();
		Playlist loadedPlaylist = null;
		if (this.loader != null)
		{
			try
			{
				// Taken before the load, so the age is measured against the moment the request
				// started.
				final long current = System.currentTimeMillis();

				this.loader.load(this, filename);
				if (this.loader.isCancelled() || this.loader.hasFailed())
				{
					// Nothing loaded
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
				else
				{
		
					final long age = current - this.loader.timestamp;
					// A max age of 0 or less accepts any file. For example, with the one-day
					// default of 86,400,000 ms, a file stamped 10 hours earlier has an age of
					// 36,000,000 and counts as FRESH, while one stamped 30 hours earlier is STALE.
					// A timestamp in the future gives a negative age and is also STALE unless
					// there is no limit.
					if (maxAgeInMilliSecs <= 0 || (age >= 0 && age <= maxAgeInMilliSecs))
					{
						loadedPlaylist = this.loader.toPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);

						// Supply the playlist to the AudioService to handle
						AudioService.onPlaylistLoaded(loadedPlaylist);
					}
					else
					{
						this.setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				// Caught before IOException, which it extends, so a missing file gets its own
				// status.
				this.setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	}

	/**
	 * Saves the supplied playlist to the filename provided
	 */
	private void savePlaylist(final Playlist playlistToSave, String filename)
	{
		if (playlistToSave == null || filename == null || "".equals(filename))
		{
			// Notify user
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		// Setting SAVING here keeps onDestroy from cancelling the loader that does the save.
		this.setStatus(PlaylistStatus.SAVING);
		
		// Save the playlist
		this.loader = new Playlist.PlaylistLoader(playlistToSave);
		
		if (this.loader == null)
		{
			return;
		}
		boolean ok = true;

		try
		{
			this.loader.save(this, filename);
		}
		catch (IOException e)
		{
			ok = false;
			e.printStackTrace();
		}
		
		if (ok)
		{
			// Notify user
			this.setStatus(PlaylistStatus.SAVED);
			this.broadcastSaved(filename);
		}
		else
		{
			// Notify user
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
		}
	}

	/**
	 * Every outcome goes through here, and broadcastError reads the field, so the status must be
	 * set before any error broadcast.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		saveStatus("STATUS", status);
	}
	
	private void saveStatus(String statusName, PlaylistStatus status)
	{
		SharedPreferences settings = this.getSharedPreferences("com.mivorio.dev540689.app529331.Audio95280.PlaylistManager", MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString(statusName, status.name());
				// commit writes synchronously, so a readStatus call made right after sees the new
				// value.
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet. A stored name that matches no constant
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences settings = context.getSharedPreferences("com.mivorio.dev540689.app529331.Audio95280.PlaylistManager", MODE_PRIVATE);
		if (settings != null && settings.contains("STATUS"))
		{
			status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	static boolean isExpanding(ContextWrapper _aContext)
	{
		return readStatus(_aContext) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Saving does not count as busy here, unlike in isSavingOrExpanding.
	 */
	static boolean isBusy(ContextWrapper _aContext)
	{
		PlaylistStatus status = readStatus(_aContext);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper _aContext)
	{
		PlaylistStatus status = readStatus(_aContext);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String EXTRA_FILENAME = INTENT_PREFIX + "extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = INTENT_PREFIX + "extra.MAX_AGE_MILLISECS";
	/**
	 * 1 × 24 × 60 × 60 × 1000 = 86,400,000 ms, which fits in an int before it is widened to long.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 1 * 24 * 60 * 60 * 1000;
	static Intent createLoadIntent(Context _aContext, String filename)
	{
		// Targets this service explicitly, so only this class receives the request.
		Intent playlistIntent = new Intent(Audio95280_PlaylistManager.ACTION_LOAD, null, _aContext, Audio95280_PlaylistManager.class);
		playlistIntent.putExtra(Audio95280_PlaylistManager.EXTRA_FILENAME, filename);
		// A max age of 0 means a playlist file of any age is accepted.
		playlistIntent.putExtra(Audio95280_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0l);
		return playlistIntent;
	}

	public static final String EXTRA_FILES_RES_ID = INTENT_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = INTENT_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = INTENT_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = INTENT_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = INTENT_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	private void broadcastSaved(String filename)
	{
		Intent receiverIntent = new Intent();
		receiverIntent.setAction(Audio95280_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		receiverIntent.addCategory(Intent.CATEGORY_DEFAULT);
		receiverIntent.putExtra(INTENT_PREFIX + "extra.FILENAME", filename);
		broadcastManager.sendBroadcast(receiverIntent);
	}

	/**
	 * Filename and id are added only when given, so receivers must expect either extra to be
	 * missing. The status extra is always present.
	 */
	private void broadcastError(String filename, String id)
	{
		Intent receiverIntent = new Intent();
		receiverIntent.setAction(Audio95280_PlaylistManager.getActionPrefix() + "broadcast.ERROR");
		receiverIntent.addCategory(Intent.CATEGORY_DEFAULT);
		receiverIntent.putExtra(INTENT_PREFIX + "extra.STATUS", status.name());
		if (filename != null)
		{
			receiverIntent.putExtra(INTENT_PREFIX + "extra.FILENAME", filename);
		}
		if (id != null)
		{
			receiverIntent.putExtra(INTENT_PREFIX + "extra.PLAYLIST_ID", id);
		}
		broadcastManager.sendBroadcast(receiverIntent);
	}
}
