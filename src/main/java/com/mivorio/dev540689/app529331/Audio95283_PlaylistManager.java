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
 * An {@link IntentService} subclass for handling asynchronous playlist loading, expansion and
 * saving.
 * <p/>
 * Operations on requests will be handled on the handler thread and the results will be
 * broadcast
 */
public class Audio95283_PlaylistManager extends IntentService {

	/**
	 * Last playlist read from disk
	 */
	private static Playlist currentPlaylist;

	/**
	 * Current status of the playlist
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Reference to the stream loader
	 */
	private volatile Playlist.PlaylistLoader loader;

	/**
	 * Reference to the expansion background task (if active)
	 */
	private volatile Playlist.PlaylistBuilder expander;

	/**
	 * Flag set to true when a cancellation request is received
	 */
	private volatile boolean cancelled;

	/**
	 * Local broadcast manager
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Standard constructor
	 */
	public Audio95283_PlaylistManager() {

		// Call super constructor
		super("Audio95283_PlaylistManager");
	}

	/**
	 * Sets the current playlist
	 */
	static void setCurrentPlaylist(Playlist pl) {
		// Static, so the playlist outlives each service instance for as long as the process lives;
		// EXPAND and SAVE read what an earlier LOAD stored here.
		currentPlaylist = pl;
	}

	/**
	 * Gets the current playlist
	 */
	static Playlist getCurrentPlaylist() {
		// Null until a load or an expansion has stored a playlist.
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set before any intent reaches the worker thread, so every broadcast below has a manager
		// to send through.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Cancels any running load (unless saving) and any running expansion
	 */
	@Override
	public void onDestroy() {

		// Record whether a save is in progress
		boolean cancellingLoad = (this.status == PlaylistStatus.SAVING);

		// If this service is being killed off and we are not saving
		if (!cancellingLoad) {

			// If we have a loader that is downloading or parsing
			if ((loader != null) && (loader.isLoading() || loader.isSaving())) {

				// Cancel the loading activity
				loader.cacheAction = Playlist.PlaylistLoader.CacheAction.CANCEL;
			}
		}

		// If we have an expander
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {

			// Cancel the expansion activity
			expander.cancel();
		}

		// Call superclass
		super.onDestroy();
	}

	/**
	 * Handles cancel requests as soon as they arrive, before they are queued for the worker thread.
	 *
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// If we have an intent and the action is a cancel
		if ((intent != null) && ("com.mivorio.dev540689.app529331.Audio95283.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {

			// Set the cancellation flag
			cancelled = true;

			// If a loader is currently in progress
			if (loader != null) {

				// Cancel the loading
				loader.cacheAction = Playlist.PlaylistLoader.CacheAction.CANCEL;
			}

			// If we have an expander
			if (expander != null) {

				// Cancel expansion
				expander.cancel();
			}

			// Stop the service
			stopSelf();
		}

		// Call superclass
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * The IntentService calls this method from the default worker thread with
	 * the intent that started the service. When this method returns, IntentService
	 * stops the service, as appropriate.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// Keeps the id of the playlist being expanded so cancellation and error broadcasts can
		// still name it.
		String buildId;

		// If we have an intent
		if (intent != null) {

			// Extract the action
			final String action = intent.getAction();

			// If this is a load request
			if ("com.mivorio.dev540689.app529331.Audio95283.PlaylistManager.action.LOAD".equals(action)) {

				// Start loading
				setStatus(PlaylistStatus.LOADING);

				// Get the filename
				String filename = intent.getStringExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.FILENAME");

				// Get optional max stream age in milliseconds
				long maxAgeMilliSecs = intent.getLongExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

				// If we do not have a valid filename
				if ((filename == null) || ("".equals(filename))){

					// Log an error
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}else {

					// Load the playlist
					Playlist pl = loadPlaylist(filename, maxAgeMilliSecs);

					// If neither this service nor the loading and expansion activities were cancelled
					if (!cancelled && ((loader == null) || (!loader.isCancelled())) && ((expander == null) || !expander.isCancelled())) {

						// If a playlist has been read
						if (pl != null) {

							// Create the broadcast intent
							Intent broadcast = new Intent();
							// The current playlist is stored before sending, so receivers calling
							// getCurrentPlaylist see the one named in this broadcast.
							broadcast.setAction("com.mivorio.dev540689.app529331.Audio95283.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);

							// Set the current playlist
							Audio95283_PlaylistManager.setCurrentPlaylist(pl);

							broadcast.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.FILENAME", filename);
							broadcast.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.PLAYLIST_ID", pl.id);

							// Broadcast
							broadcastManager.sendBroadcast(broadcast);

						} else {

							// Broadcast that the playlist was not loaded
							Intent broadcast = new Intent();
							broadcast.setAction("com.mivorio.dev540689.app529331.Audio95283.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Status carries the reason loadPlaylist recorded, such as STALE,
							// NOT_FOUND or ERROR_LOADING.
							broadcast.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.STATUS", status.name());
							broadcast.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.FILENAME", filename);
							broadcastManager.sendBroadcast(broadcast);
						}

					} else {

						// Load was cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						// A cancelled load never replaces the current playlist, even if reading
						// finished.
						broadcastError(filename, null);
					}
				}

			} else if ("com.mivorio.dev540689.app529331.Audio95283.PlaylistManager.action.EXPAND".equals(action)) {

				// Start building playlist
				setStatus(PlaylistStatus.EXPANDING);

				// Extract the current playlist
				Playlist pl = getCurrentPlaylist();

				// Expansion works on the playlist left by the last load or expansion in this
				// process.
				if (pl != null) {

					// Get a reference to the playlist id
					buildId = pl.id;

					// Extract the parameters
					final int fileResId = intent.getIntExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titleResId = intent.getIntExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descResId = intent.getIntExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.FILENAME");
					// A null filename passes the empty-string test; savePlaylist then rejects it
					// and reports ERROR_SAVING.
					final boolean saveAfter = (!"".equals(filename)) && intent.getBooleanExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					// The expanded playlist, or null if no expansion took place
					Playlist newPlaylist = null;

					// If we have been cancelled before starting
					if (cancelled) {

						// Broadcast a cancelled expansion
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, pl.id);

					} else {

						// Create the expander
						Resources res = getResources();

						if (res != null) {
							// Held in a field so a cancel arriving in onStartCommand or onDestroy,
							// on another thread, can reach the running builder.
							expander = new Playlist.PlaylistBuilder(pl.id, pl.name);

							// If the expander was created successfully
							if (expander != null) {

								// Expand the playlist, using section initialisers from string array resources
								String[] filenames = res.getStringArray(fileResId);
								String[] titles = res.getStringArray(titleResId);
								String[] descs = res.getStringArray(descResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);

								// Copied before addTracks so the expanded playlist keeps the
								// folder, source, shuffle and repeat settings of the one it
								// replaces.
								expander.folder = pl.folder;
								expander.source = pl.source;
								expander.shuffleMode = pl.shuffleMode;
								expander.repeatMode = pl.repeatMode;

								newPlaylist = expander.addTracks(filenames, titles, descs, trackTypes).build();
							}
						}
					}

					// If the expansion was cancelled
					if ((expander != null) && (expander.isCancelled())) {

						// Broadcast a cancelled expansion
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						// Checked after build because a cancel can land while expansion runs; a
						// cancelled run never reports EXPANDED, even if build returned a playlist.
						broadcastError(null, buildId);

					} else {

						if (newPlaylist != null) {

							// Expansion completed
							setStatus(PlaylistStatus.EXPANDED);

							// Notify the audio service
							AudioService.onPlaylistExpanded(newPlaylist);

							// Create the broadcast intent
							Intent broadcast = new Intent();
							// As with loading, the new playlist becomes current before the
							// broadcast goes out.
							broadcast.setAction("com.mivorio.dev540689.app529331.Audio95283.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);

							// The expanded playlist becomes the current one
							Audio95283_PlaylistManager.setCurrentPlaylist(newPlaylist);

							broadcast.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);

							// Broadcast
							broadcastManager.sendBroadcast(broadcast);

							// If we should save after broadcasting
							if (saveAfter) {

								// Save
								savePlaylist(newPlaylist, filename);
							}
						} else {

							// Broadcast an error
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, buildId);
						}
					}

				} else {

					// No playlist to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else if ("com.mivorio.dev540689.app529331.Audio95283.PlaylistManager.action.SAVE".equals(action)) {

				// Start saving playlist
				setStatus(PlaylistStatus.SAVING);

				// Get the filename
				String filename = intent.getStringExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.FILENAME");

				// Save the current playlist
				savePlaylist(getCurrentPlaylist(), filename);

			} else if ("com.mivorio.dev540689.app529331.Audio95283.PlaylistManager.action.CANCEL".equals(action)) {

				// Cancel requests are handled in onStartCommand
			}
		}
	}

	/**
	 * Load playlist from disk
	 *
	 * @param filename           The filename of the playlist
	 * @param maxStreamAgeMillis Max age in milli seconds before the stored playlist counts as stale
	 * @return The playlist, or null if not read
	 */
	private Playlist loadPlaylist(String filename, long maxStreamAgeMillis) {
		Playlist pl = null;

		// Create a stream loader
		loader = new Playlist.PlaylistLoader();

		// Load the streams
		if (loader != null) {
			// The time is taken before reading so time spent loading does not add to the age. A
			// limit of zero or less disables the stale check; a negative age, a timestamp later
			// than the read, counts as stale. Example: limit 86400000 (the default, 24 hours) and
			// a timestamp 90000000 ms old gives STALE and a null result.
			try {

				// Get the time before reading
				final long before = System.currentTimeMillis();

				// Read the playlist
				loader.load(this, filename);

				// If the read was neither cancelled nor failed
				if (!loader.isCancelled() && !loader.hasFailed()){

					// Get the stream age
					long streamAge = before - loader.timestamp;

					// If stale
					if ((maxStreamAgeMillis > 0) && ((streamAge < 0) || (streamAge > maxStreamAgeMillis))) {

						// Mark as stale
						setStatus(PlaylistStatus.STALE);

					} else {

						// Update the current playlist
						pl = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						// Notify the audio service
						AudioService.onPlaylistLoaded(pl);
					}
				} else if (loader.hasFailed()) {
					// A cancelled, not failed, read leaves status LOADING; the caller then records
					// CANCELLED_LOADING.
					setStatus(PlaylistStatus.ERROR_LOADING);
				}

			} catch (FileNotFoundException ffe) {

				// Record not found
				setStatus(PlaylistStatus.NOT_FOUND);

			} catch (IOException ioe) {
				// FileNotFoundException is a subclass of IOException, so its catch has to stay
				// first for NOT_FOUND to be reported apart from other read errors.
				ioe.printStackTrace();

				// Record error
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		// Return the result
		return pl;
	}



	/**
	 * Writes the playlist to the named file and broadcasts PLAYLIST_SAVED. A null playlist or a
	 * null or empty filename goes straight to ERROR_SAVING. Replaces the loader field, so a cancel
	 * during the save targets this loader; onDestroy leaves it alone while status is SAVING.
	 */
	private void savePlaylist(Playlist pl, String filename){

		// If we have a playlist and a filename
		if ((pl != null) && (filename != null) && (!"".equals(filename))) {

			// Set the status
			setStatus(PlaylistStatus.SAVING);

			// Create a loader
			loader = new Playlist.PlaylistLoader(pl);

			// If the loader could not be allocated
			if (loader == null) {
				// Returns with status still SAVING and no broadcast.
				return;
			}

			try {

				// Save the playlist
				loader.save(this, filename);

				// Set the flag and persist
				setStatus(PlaylistStatus.SAVED);

				// Notify the ui
				broadcastSaved(filename);

				// Done
				return;
			} catch (IOException ioe) {

				// Log error message
				ioe.printStackTrace();
			}
		}

		// If we get here, log an error
		setStatus(PlaylistStatus.ERROR_SAVING);
		// The error broadcast carries the filename only when it is non-null.
		broadcastError(filename, null);
	}

	/**
	 * Set the status and persist it
	 */
	private void setStatus(PlaylistStatus aStatus) {

		// Set the status
		status = aStatus;

		// Persist status
		persistStatus("STATUS", aStatus);
	}

	/**
	 * Persist a status value
	 *
	 * @param name  Name of the type of status to persist
	 * @param value Current updated value
	 */
	private void persistStatus(String name, PlaylistStatus value) {

		// Get the preferences
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540689.app529331.Audio95283.PlaylistManager", MODE_PRIVATE);

		// If we have preferences
		if (prefs != null) {

			// Save the status
			SharedPreferences.Editor editor = prefs.edit();

			// If we have an editor
			if (editor != null) {
				// The key must match the one readStatus looks up.
				editor.putString(name, value.name());
				// commit writes synchronously, so readStatus in other components sees the new
				// value once setStatus returns; this runs on the worker thread, not the main one.
				editor.commit();
			}
		}
	}

	/**
	 * Read the current status
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {

		// Create something to return
		PlaylistStatus rval = PlaylistStatus.UNKNOWN;

		// Get the preferences
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev540689.app529331.Audio95283.PlaylistManager", MODE_PRIVATE);

		// If we have preferences and we have the status
		if ((prefs != null) && (prefs.contains("STATUS"))) {

			// Read status
			String st = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());

			// Convert the string to our status
			rval = PlaylistStatus.valueOf(st);
		}

		// Return the status
		return rval;
	}

	/**
	 * Is the manager currently expanding the playlist
	 */
	static boolean isExpanding(ContextWrapper context){

		// Read the status
		PlaylistStatus status = readStatus(context);

		// Return the result
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Is the manager currently loading or expanding the playlist
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context){

		// Read the status
		PlaylistStatus status = readStatus(context);

		// Return the result
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * Is the manager currently saving or expanding the playlist
	 */
	static boolean isSavingOrExpanding(ContextWrapper context){

		// Read the status
		PlaylistStatus status = readStatus(context);

		// Return the result
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * Build an intent for loading into the playlist manager
	 *
	 * @param context  Context used to target the service
	 * @param filename Filename of playlist to load
	 * @return The intent for loading into the playlist manager
	 */
	static Intent createLoadIntent(Context context, String filename) {

		// Create the intent
		Intent loadIntent = new Intent("com.mivorio.dev540689.app529331.Audio95283.PlaylistManager.action.LOAD", null, context, Audio95283_PlaylistManager.class);

		// Add the filename
		loadIntent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.FILENAME", filename);

		// Add the maximum stream age
		long maxStreamAge = 0;

		// Add the max stream age
		loadIntent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.MAX_AGE_MILLISECS", maxStreamAge);

		// The max age sent is 0, which disables the stale check, so a load started with this
		// intent accepts the stored playlist whatever its age.
		return loadIntent;
	}

	/**
	 * Broadcast that the playlist was saved
	 */
	private void broadcastSaved(String localName) {

		// Create the broadcast intent
		Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev540689.app529331.Audio95283.PlaylistManager.broadcast.PLAYLIST_SAVED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);

		broadcast.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.FILENAME", localName);

		// Broadcast
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Broadcast an error together with the current status
	 */
	private void broadcastError(String localName, String playlistId) {

		// Create the broadcast intent
		Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev540689.app529331.Audio95283.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Callers set the status before calling, so the broadcast reports the outcome that caused
		// the error.
		broadcast.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.STATUS", status.name());

		if (localName != null) {
			broadcast.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.FILENAME", localName);
		}

		if (playlistId != null) {
			broadcast.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}

		// Broadcast
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Get the prefix to be applied to all actions and broadcasts
	 */
	public static String getActionPrefix() {
		// Action and broadcast names start with this prefix; extra keys use a different prefix and
		// do not.
		return "com.mivorio.dev540689.app529331.Audio95283.PlaylistManager.";
	}
}
