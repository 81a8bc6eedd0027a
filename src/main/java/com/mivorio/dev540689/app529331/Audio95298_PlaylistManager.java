/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread, which handles
 * queued intents one after another. Each job reports progress through a status value that is kept
 * in a field and also written to a private preferences file, and reports its outcome through local
 * broadcasts. LOAD reads a file and checks its age. EXPAND builds a new playlist from four
 * string-array resources on top of the current one, and SAVE writes a playlist to a file. A
 * successful load or expand becomes the static current playlist. Cancellation arrives on the main
 * thread in onStartCommand and reaches the running job through volatile fields.
 */
package com.mivorio.dev540689.app529331;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio95298_PlaylistManager extends IntentService {

  /**
   * Action and broadcast names all begin with the prefix returned by getActionPrefix; the extra
   * keys below use a different prefix.
   */
  private static final String LOAD = "com.mivorio.dev540689.app529331.Audio95298.PlaylistManager.action.LOAD";
  private static final String EXPAND = "com.mivorio.dev540689.app529331.Audio95298.PlaylistManager.action.EXPAND";
  private static final String SAVE = "com.mivorio.dev540689.app529331.Audio95298.PlaylistManager.action.SAVE";
  private static final String CANCEL = "com.mivorio.dev540689.app529331.Audio95298.PlaylistManager.action.CANCEL";

  /**
   * These are sent through LocalBroadcastManager, so only receivers registered inside this app's
   * process get them.
   */
  private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev540689.app529331.Audio95298.PlaylistManager.broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev540689.app529331.Audio95298.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev540689.app529331.Audio95298.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev540689.app529331.Audio95298.PlaylistManager.broadcast.PLAYLIST_SAVED";
  private static final String BROADCAST_ERROR = "com.mivorio.dev540689.app529331.Audio95298.PlaylistManager.broadcast.ERROR";

  /**
   * The status extra carries status.name() and is sent only with not-loaded and error broadcasts.
   */
  private static final String EXTRA_STATUS = "com.mivorio.dev540689.app529331.PlaylistManager.extra.STATUS";
  private static final String PlaylistManager_EXTRA_FILENAME = "com.mivorio.dev540689.app529331.PlaylistManager.extra.FILENAME";
  /**
   * Milliseconds; when the extra is absent, onHandleIntent uses one day, while createLoadIntent
   * sets 0 to turn the age check off.
   */
  private static final String PlaylistManager_EXTRA_MAX_AGE = "com.mivorio.dev540689.app529331.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String PlaylistManager_EXTRA_PLAYLIST_ID = "com.mivorio.dev540689.app529331.PlaylistManager.extra.PLAYLIST_ID";
  private static final String PlaylistManager_EXTRA_FILES_RES_ID = "com.mivorio.dev540689.app529331.PlaylistManager.extra.FILES_RES_ID";
  private static final String PlaylistManager_EXTRA_TITLES_RES_ID = "com.mivorio.dev540689.app529331.PlaylistManager.extra.TITLES_RES_ID";
  private static final String PlaylistManager_EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev540689.app529331.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String PlaylistManager_EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev540689.app529331.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String PlaylistManager_EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev540689.app529331.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  // shared preferences file and the key holding the last status
  private static final String PlaylistManager = "com.mivorio.dev540689.app529331.Audio95298.PlaylistManager";
  private static final String KEY_STATUS = "STATUS";

  /**
   * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Set on the main thread by a CANCEL intent and read by the worker; nothing in this class clears
   * it for the life of the instance.
   */
  private volatile boolean cancelled;

  /**
   * Kept in fields rather than locals so onStartCommand and onDestroy can cancel the job the
   * worker is running; the same loader field is reused for both loads and saves.
   */
  private volatile com.mivorio.dev540689.app529331.Playlist.PlaylistLoader loader;
  private volatile com.mivorio.dev540689.app529331.Playlist.PlaylistBuilder expander;
  private LocalBroadcastManager broadcastManager;

  /**
   * Static so the playlist outlives the service instance, which stops once its queue drains;
   * EXPAND and SAVE read it, and successful loads and expands replace it.
   */
  private static com.mivorio.dev540689.app529331.Playlist currentPlaylist;

  public Audio95298_PlaylistManager() {
    // The name is used for the worker thread.
    super("Audio95298_PlaylistManager");
  }

  static void setCurrentPlaylist(
    com.mivorio.dev540689.app529331.Playlist playlist) {
    currentPlaylist = playlist;
  }

  static com.mivorio.dev540689.app529331.Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  @Override public void onCreate() {
    super.onCreate();
    // Created here because onHandleIntent only runs after onCreate, and every broadcast helper
    // uses it.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }


  @Override public void onDestroy() {
    // A save in progress is allowed to finish; only a load or save seen while the status is
    // something other than SAVING gets its cache action set to CANCEL.
    if (status != PlaylistStatus.SAVING) {
      if (loader != null && (loader.isLoading() || loader.isSaving()))
        loader.cacheAction = com.mivorio.dev540689.app529331.Playlist.PlaylistLoader.CacheAction.CANCEL;
    }

    if (expander != null) {
      if (expander.isPending() || expander.isRunning())
        expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      String action = intent.getAction();
      // Handled here because onStartCommand runs at once on the main thread, whereas
      // onHandleIntent would see CANCEL only after the running job ends.
      if (CANCEL.equals(action)) {
        cancelled = true;
        if (loader != null) {
          loader.cacheAction = com.mivorio.dev540689.app529331.Playlist.PlaylistLoader.CacheAction.CANCEL;
        }
        if (expander != null) {
          expander.cancel();
        }
        stopSelf();
      }
    }
    // The intent is still queued, so CANCEL later reaches onHandleIntent, where it does nothing.
    return super.onStartCommand(intent, flags, startId);
  }


  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (LOAD.equals(action)){
        updateStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(PlaylistManager_EXTRA_FILENAME);
        final long maxAge = intent.getLongExtra(PlaylistManager_EXTRA_MAX_AGE, DateUtils.DAY_IN_MILLIS);
        // A null or empty filename ends the job with ERROR_LOADING before any loader is created.
        if (filename == null || "".equals(filename))
        {
          updateStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename,null);
        } else {
          com.mivorio.dev540689.app529331.Playlist playlist = loadPlaylist(filename, maxAge);
          // Checked after loading returns, so a cancel that arrived mid-load wins over a
          // successful result and yields CANCELLED_LOADING.
          if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
            updateStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename,null);
          } else if (playlist==null) {
            // loadPlaylist has already set the reason (STALE, NOT_FOUND or ERROR_LOADING), and the
            // broadcast carries it as the status extra.
            broadcastPlaylistNotLoaded(filename);
          } else {
            broadcastPlaylistLoaded(filename,playlist);
          }
        }
      } else if (EXPAND.equals(action)){
        updateStatus(PlaylistStatus.EXPANDING);
        // Read into a local once, so the whole expand works on one playlist even if the static
        // field is replaced meanwhile.
        com.mivorio.dev540689.app529331.Playlist temp = currentPlaylist;
        if (temp == null)
        {
          updateStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null,null);
        }
        else
        {
          String playlistId = temp.id;
          // Each resource ID reads as 0 when its extra is absent.
          final int files = intent.getIntExtra(PlaylistManager_EXTRA_FILES_RES_ID,0);
          final int titles = intent.getIntExtra(PlaylistManager_EXTRA_TITLES_RES_ID,0);
          final int descriptions = intent.getIntExtra(PlaylistManager_EXTRA_DESCRIPTIONS_RES_ID,0);
          final int trackTypes = intent.getIntExtra(PlaylistManager_EXTRA_TRACK_TYPES_RES_ID,0);
          final String filename = intent.getStringExtra(PlaylistManager_EXTRA_FILENAME);
          // An empty filename or an absent flag disables saving; a null filename passes this test,
          // but savePlaylist then rejects it with ERROR_SAVING.
          boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(PlaylistManager_EXTRA_SAVE_AFTER_EXPANDING,false);
          com.mivorio.dev540689.app529331.Playlist playlist = null;
          if (cancelled) {
            updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null,temp.id);
          }
          else if (temp != null) {
            final Resources res = this.getResources();
            if (res != null) {
              // The builder is stored in the field before building, so a CANCEL or onDestroy
              // during addTracks or build can cancel it.
              expander = new com.mivorio.dev540689.app529331.Playlist.PlaylistBuilder(temp.id, temp.name);
              if (expander != null) {
                String[] aFiles = res.getStringArray(files);
                String[] aTitles = res.getStringArray(titles);
                String[] aDescriptions = res.getStringArray(descriptions);
                String[] aTrackTypes = res.getStringArray(trackTypes);
                // The current playlist's folder, source, shuffle and repeat settings are copied so
                // the expanded playlist keeps them.
                expander.folder = temp.folder;
                expander.source = temp.source;
                expander.shuffleMode = temp.shuffleMode;
                expander.repeatMode = temp.repeatMode;
                playlist = expander.addTracks(aFiles,aTitles,aDescriptions,aTrackTypes).build();
              }
            }
          }
          // A builder cancelled mid-build yields CANCELLED_EXPANDING even if build still returned
          // a playlist.
          if (expander!=null && expander.isCancelled()) {
            updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null,temp.id);
          } else if (playlist != null) {
            updateStatus(PlaylistStatus.EXPANDED);
            // AudioService is told first; the broadcast then makes this playlist current.
            com.mivorio.dev540689.app529331.AudioService.onPlaylistExpanded(playlist);
            if (playlist != null) {
              broadcastPlaylistExpanded(playlist);
            }
            // The save runs inside the same job, so the status moves EXPANDED, then SAVING, then
            // SAVED or ERROR_SAVING.
            if (saveAfterExpanding) {
              savePlaylist(playlist, filename);
            }
          } else {
            updateStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null,temp.id);
          }
        }
      } else if (SAVE.equals(action)) {
        updateStatus(PlaylistStatus.SAVING);
        final String filename = intent.getStringExtra(PlaylistManager_EXTRA_FILENAME);
        // Saves whatever playlist is current; a null playlist or filename ends in ERROR_SAVING.
        savePlaylist(currentPlaylist, filename);
      } else if (CANCEL.equals(action)) {
        // cancellation is handled in onStartCommand
      }
    }
  }

  private void broadcastPlaylistLoaded(
          String filename, com.mivorio.dev540689.app529331.Playlist playlist) {
    if (playlist != null) {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_PLAYLIST_LOADED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      // The playlist becomes current before sending, so receivers that call getCurrentPlaylist see
      // the new one.
      currentPlaylist = playlist;
      intent.putExtra(PlaylistManager_EXTRA_FILENAME, filename);
      intent.putExtra(PlaylistManager_EXTRA_PLAYLIST_ID,playlist.id);
      broadcastManager.sendBroadcast(intent);
    }
  }

  private void broadcastPlaylistNotLoaded(String filename) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // The status lets receivers tell NOT_FOUND from STALE or ERROR_LOADING.
    intent.putExtra(EXTRA_STATUS, status.name());
    intent.putExtra(PlaylistManager_EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(intent);
  }


  /**
   * Returns a playlist only when the load was neither cancelled nor failed and the file is young
   * enough; every other path returns null with the reason in status.
   */
  private com.mivorio.dev540689.app529331.Playlist loadPlaylist(String filename, long maxAge) {
    loader = new com.mivorio.dev540689.app529331.Playlist.PlaylistLoader();
    com.mivorio.dev540689.app529331.Playlist pLoaded = null;
    if (loader != null) {
      try {
        // The time is taken before loading, so time spent reading does not count toward the file's
        // age.
        long now = System.currentTimeMillis();
        loader.load(this, filename);
        if (loader.isCancelled() || loader.hasFailed()) {
          // cancelled or failed: nothing is returned
          if (!loader.isCancelled()) {
            updateStatus(PlaylistStatus.ERROR_LOADING);
          }
        } else {
          long age = now - loader.timestamp;
          // With maxAge 86,400,000 and a timestamp two days old, age is 172,800,000, which is over
          // the limit, so the result is STALE. A timestamp in the future gives a negative age and
          // is also stale, and a maxAge of 0 or less skips the check.
          if (maxAge > 0 && (age < 0 || age > maxAge)) {
            updateStatus(PlaylistStatus.STALE);
          } else {
            pLoaded = loader.toPlaylist(this);
            updateStatus(PlaylistStatus.FRESH);
            com.mivorio.dev540689.app529331.AudioService.onPlaylistLoaded(pLoaded);
          }
        }
      } catch (FileNotFoundException e) {
        updateStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        updateStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return pLoaded;
  }

  /**
   * Only a completed save returns early; every other path falls through to ERROR_SAVING and an
   * error broadcast.
   */
  private void savePlaylist(com.mivorio.dev540689.app529331.Playlist playlist, String filename) {
    if (playlist != null && filename != null && !"".equals(filename)) {
      updateStatus(PlaylistStatus.SAVING);
      // The new loader replaces the field, so a CANCEL arriving during the save sets its cache
      // action, while onDestroy leaves it alone because the status is SAVING.
      loader = new com.mivorio.dev540689.app529331.Playlist.PlaylistLoader(playlist);
      if (loader == null) {
        return;
      } else {
        try {
          loader.save(this,filename);
          updateStatus(PlaylistStatus.SAVED);
          broadcastSaved(filename);
          return;
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
    updateStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename,null);
  }


  /**
   * The field feeds this instance's broadcasts, and the preference lets other components read the
   * status through readStatus.
   */
  private void updateStatus(PlaylistStatus status) {
    this.status = status;
    saveStatus(KEY_STATUS,status);
  }


  private void saveStatus(String key, PlaylistStatus value) {
    SharedPreferences prefs =
            getSharedPreferences(PlaylistManager, Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor edit = prefs.edit();
      if (edit != null) {
        edit.putString(key,value.name());
        // commit writes synchronously on the worker thread, so the status is stored before the
        // broadcast that follows is sent.
        edit.commit();
      }
    }
  }

  /**
   * Returns UNKNOWN when no status has ever been stored.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences(PlaylistManager,Context.MODE_PRIVATE);
    if (prefs != null) {
      if (prefs.contains(KEY_STATUS)) {
        result = PlaylistStatus.valueOf(
                prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
      }
    }
    return result;
  }


  /**
   * These helpers report the last stored status, which remains until the next update even when no
   * job is running.
   */
  static boolean isExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  static Intent createLoadIntent(Context context, String filename) {
    // An explicit intent aimed at this service; a max age of 0 accepts the saved file however old
    // it is.
    Intent intent = new Intent(LOAD,null,context,Audio95298_PlaylistManager.class);
    intent.putExtra(PlaylistManager_EXTRA_FILENAME, filename);
    // zero disables the age check
    intent.putExtra(PlaylistManager_EXTRA_MAX_AGE, 0L);
    return intent;
  }


  private void broadcastSaved(String filename) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(PlaylistManager_EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Load errors pass the filename and expand errors pass the playlist ID; each is added only when
   * non-null.
   */
  private void broadcastError(String filename, String id) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      intent.putExtra(PlaylistManager_EXTRA_FILENAME, filename);
    }
    if (id != null) {
      intent.putExtra(PlaylistManager_EXTRA_PLAYLIST_ID, id);
    }
    broadcastManager.sendBroadcast(intent);
  }

  private void broadcastPlaylistExpanded(com.mivorio.dev540689.app529331.Playlist playlist) {
    if (playlist != null) {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      currentPlaylist = playlist;
      intent.putExtra(PlaylistManager_EXTRA_PLAYLIST_ID, playlist.id);
      broadcastManager.sendBroadcast(intent);
    }
  }



  /**
   * Lets other classes match this service's actions and broadcasts by prefix, since the name
   * constants are private.
   */
  public static String getActionPrefix() {
    return "com.mivorio.dev540689.app529331.Audio95298.PlaylistManager.";
  }


}
