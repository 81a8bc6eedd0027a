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
 * <p>Loads, expands and saves a playlist in a background thread using an IntentService.</p>
 *
 * <p>Request loading - call {@link #createLoadIntent(Context, String)}
 * and pass the returned {@link Intent} into {@link #startService(Intent)}.</p>
 * <p>Listen for loaded, not loaded or error broadcasts.</p>
 * <p>To expand the last loaded playlist, send an "expand" intent into {@link #startService(Intent)}.
 * The current track, position and dates come from the old playlist.</p>
 * <p>Listen for broadcasts for expanded or error.</p>
 * <p>On expand, the playlist is saved when {@link #EXTRA_SAVE_AFTER_EXPANDING} is set.</p>
 * <p>Listen for broadcasts for saved or error.</p>
 * <p>The current status is stored in shared preferences, see {@link #readStatus(ContextWrapper)}.</p>
 * <p>Loading and expanding can be cancelled by sending {@link #ACTION_CANCEL}.</p>
 */
public class Audio95260_PlaylistManager extends IntentService {

  public final static String ACTION_PREFIX = "com.mivorio.dev540689.app529331.Audio95260.PlaylistManager.";

  // Actions pass into service
  /**
   * Cancel started load/expand.
   */
  private final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
  /**
   * Load playlist with a filename specified by {@link #EXTRA_FILENAME}
   */
  private final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
  /**
   * Expand last loaded playlist using resources from other extras
   */
  private final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
  /**
   * Save last loaded or expanded playlist to filename specified by {@link #EXTRA_FILENAME}
   */
  private final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";


  private final static String EXTRA_PREFIX = "com.mivorio.dev540689.app529331.PlaylistManager.extra.";

  /**
   * Filename to load playlist from or to save to
   */
  public final static String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

  private final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

  private final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

  private final static String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

  /**
   * Expand playlist parts with titles taken from the resource whose
   * id it is passed. See {@link #EXTRA_FILES_RES_ID}, {@link #EXTRA_DESCRIPTIONS_RES_ID} and
   * {@link #EXTRA_TRACK_TYPES_RES_ID}
   */
  public final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";

  public final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

  /**
   * Expand playlist parts with filenames taken from the resource whose
   * id it is passed. See {@link #EXTRA_TITLES_RES_ID}, {@link #EXTRA_DESCRIPTIONS_RES_ID} and
   * {@link #EXTRA_TRACK_TYPES_RES_ID}
   */
  public final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";

  /**
   * Expand playlist parts with track types taken from the resource whose
   * id it is passed. See {@link #EXTRA_TITLES_RES_ID}, {@link #EXTRA_DESCRIPTIONS_RES_ID} and
   * {@link #EXTRA_FILES_RES_ID}
   */
  public final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

  /**
   * For when expanding the playlist, save the expanded version to the filename
   * supplied by {@link #EXTRA_FILENAME}
   */
  public final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

  /**
   * The last playlist successfully loaded and, if needed, expanded.
   */
  private static Playlist lastPlaylist = null;

  /**
   * Loader reference used when loading data from a file and writing a playlist back to file.
   */
  private volatile Playlist.PlaylistLoader loader = null;

  /**
   * PlaylistBuilder reference - parts are resolved and expanded into a real {@link Playlist}
   */
  private volatile Playlist.PlaylistBuilder expander = null;

  /**
   * Current status
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * Set by receiving {@link #ACTION_CANCEL}
   */
  private volatile boolean cancelled = false;

  private LocalBroadcastManager broadcastManager;

  /**
   * The playlist is static, so it outlives each service instance and is shared with code outside
   * the service.
   */
  static void setLastPlaylist(Playlist playlist) {
    lastPlaylist = playlist;
  }

  /**
   * Returns {@link #lastPlaylist} or {@code null} if no playlist has been loaded or expanded yet.
   *
   * @return the last loaded or expanded playlist
   */
  static Playlist getLastPlaylist() {
    return lastPlaylist;
  }

  public Audio95260_PlaylistManager() {
    super("Audio95260_PlaylistManager");
  }

  @Override
  public void onCreate() {
    super.onCreate();

    // Used to broadcast when a playlist has been loaded/expanded/saved or a request failed
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  public static final String getActionPrefix() {
    return ACTION_PREFIX;
  }

  @Override
  public void onDestroy() {
    // A save in progress is left to finish when the service is destroyed; only loads, and saves
    // not started by a save request, are told to cancel.
    if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
      loader.cacheAction = Playlist.PlaylistLoader.CacheAction.CANCEL;
    }
    if (null != expander && (expander.isPending() || expander.isRunning())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        if (loader != null) {
          loader.cacheAction = Playlist.PlaylistLoader.CacheAction.CANCEL;
        }
        if (expander != null) {
          expander.cancel();
        }
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        Playlist result = null;
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // defaults to one day
        long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
        if (filename != null && !"".equals(filename)) {
          result = loadPlaylist(filename, maxAgeMillis);
          // Cancellation can come from the flag or from either helper, so all three are checked
          // before the result is looked at.
          if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else if (result == null) {
            // The status set by loadPlaylist (STALE, NOT_FOUND or ERROR_LOADING) goes with the
            // broadcast so receivers can tell why nothing was loaded.
            Intent broadcast = new Intent();
            broadcast.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_STATUS, status.name());
            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcast);
          } else if (result != null) {
            Intent broadcast = new Intent();
            broadcast.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // lastPlaylist is replaced only on a successful load, so a failed load keeps the
            // previous playlist for a later expand.
            lastPlaylist = result;
            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcast.putExtra(EXTRA_PLAYLIST_ID, result.id);
            broadcastManager.sendBroadcast(broadcast);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // expand the last loaded playlist
        Playlist toExpand = lastPlaylist;
        // used in error broadcasts to set playlistId
        String oldPlaylistId = null;
        String filename = null;
        Playlist newPlaylist = null;
        boolean saveAfterExpand = false;
        if (toExpand != null) {
          oldPlaylistId = toExpand.id;
          Resources res;
          // Each id must name a string-array resource; Resources.getStringArray throws for an id
          // that does not, including the default 0.
          int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          filename = intent.getStringExtra(EXTRA_FILENAME);
          // A null filename passes this test; savePlaylist then rejects it and reports
          // ERROR_SAVING.
          saveAfterExpand = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, toExpand.id);
          } else if (toExpand != null) {
            // do the playlist expansion stuff
            res = getResources();
            if (res != null) {
              // The expanded playlist keeps the old id and name, and folder, source, shuffle and
              // repeat mode are copied across.
              expander = new Playlist.PlaylistBuilder(toExpand.id, toExpand.name);
              String[] titles, descriptions, files, trackTypes;
              if (expander != null) {
                files = res.getStringArray(filesResId);
                titles = res.getStringArray(titlesResId);
                descriptions = res.getStringArray(descriptionsResId);
                trackTypes = res.getStringArray(trackTypesResId);
                expander.folder = toExpand.folder;
                expander.source = toExpand.source;
                expander.shuffleMode = toExpand.shuffleMode;
                expander.repeatMode = toExpand.repeatMode;
                newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
              }
            }
          }
          // Cancellation is checked before the result, so an expansion cancelled late is reported
          // as cancelled even if a playlist was built.
          if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, oldPlaylistId);
          } else if (newPlaylist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService gets the new playlist before listeners hear of it.
            AudioService.onPlaylistExpanded(newPlaylist);
            Intent broadcast = new Intent();
            broadcast.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            lastPlaylist = newPlaylist;
            broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
            broadcastManager.sendBroadcast(broadcast);
            if (saveAfterExpand) {
              // this takes place in the same thread so careful with long saves
              savePlaylist(newPlaylist, filename);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, oldPlaylistId);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(lastPlaylist, intent.getStringExtra(EXTRA_FILENAME));
      } else if (ACTION_CANCEL.equals(action)) {
        // handled in onStartCommand
      }
    }
  }

  /**
   * Load a single playlist from a file but don't expand it i.e.
   * resolve the contents to a {@link Playlist} instance.
   *
   * @param filename     file to load from
   * @param maxAgeMillis maximum age of the saved playlist, 0 or less skips the check
   * @return the loaded playlist or {@code null}
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    Playlist result = null;
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        // The time is taken before loading, so time spent reading the file doesn't count towards
        // the age.
        long now = System.currentTimeMillis();
        loader.load(this, filename);
        if (loader.isCancelled() || loader.hasFailed()) {
          // nothing usable was read - leave result null
          setStatus(PlaylistStatus.ERROR_LOADING);
        } else {
          // a max age of 0 skips the date/time check
          long age = now - loader.timestamp;
          // For example, with now at 10,000 and a timestamp of 4,000 the age is 6,000; with a max
          // age of 5,000 the playlist is STALE.
          if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
            // age is negative when the saved time lies in the future
            setStatus(PlaylistStatus.STALE);
          } else {
            result = loader.toPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(result);
          }
        }
      } catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return result;
  }

  private void savePlaylist(Playlist toSave, String filename) {
    if (toSave != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      loader = new Playlist.PlaylistLoader(toSave);
      if (loader != null) {
        try {
          loader.save(this, filename);
          setStatus(PlaylistStatus.SAVED);
          broadcastSaved(filename);
          return;
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
    // Invalid input and an IOException both end here; only a successful save returns early.
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * broadcastError reads this field, so the status must be set before an error is broadcast.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    storeStatus("STATUS", status);
  }

  private void storeStatus(String statusKey, PlaylistStatus status) {
    // This file name and the "STATUS" key must match readStatus.
    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540689.app529331.Audio95260.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null) {
      final SharedPreferences.Editor edit = prefs.edit();
      if (edit != null) {
        edit.putString(statusKey, status.name());
        // commit writes before returning, so the stored status is current once setStatus returns.
        edit.commit();
      }
    }
  }

  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;

    SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev540689.app529331.Audio95260.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null && prefs.contains("STATUS")) {
      // Only enum names are stored, so renaming a PlaylistStatus constant makes valueOf throw for
      // a value stored under the old name.
      result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return result;
  }

  /**
   * Is the stored status PlaylistStatus.EXPANDING?
   *
   * @param context
   * @return
   */
  static boolean isExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.EXPANDING;
  }

  /**
   * Is either PlaylistStatus.LOADING or PlaylistStatus.EXPANDING?
   *
   * @param context
   * @return
   */
  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  /**
   * Is either PlaylistStatus.SAVING or PlaylistStatus.EXPANDING?
   *
   * @param context
   * @return
   */
  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  /**
   * Create a load intent for a service.
   *
   * @param filename
   * @return load intent
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audio95260_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    // 0 skips the age check when loading
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
    return intent;
  }

  private void broadcastSaved(String filename) {
    Intent intent = new Intent();
    intent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(intent);
  }

  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(ACTION_PREFIX + "broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(intent);
  }

}
