/*
 * Shows an audio playlist in a RecyclerView and drives playback through a bound AudioService,
 * updating its controls from the service's local broadcasts. onCreate either builds the playlist
 * from resource arrays or asks Audio95291_PlaylistManager to load or expand it; the manager
 * answers through PlaylistManagerReceiver and hands the result over in a static slot. onStart
 * binds the service and registers the receivers, onServiceConnected reconciles the local and
 * service playlists and may auto-play, and onStop undoes the binding and registration. Shuffle and
 * repeat modes are kept in SharedPreferences and pushed to both the local playlist and the
 * service. A long-press menu sets a track as ringtone, notification or alarm sound after a
 * write-settings then storage permission chain, and can fetch track info into legacy managed
 * dialogs.
 */
package com.mivorio.dev540689.app529331;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff.Mode;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for every control button and as the adapter's row click and context
 * menu callback, so all user input funnels into onClick, onItemClick and onCreateContextMenu
 * below.
 */
public class Audio95291 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean initialFlag = true;
    /**
     * Shared by every instance of this activity; isParentReachable asks it whether a parent
     * reachable under the "material" key exists.
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

    /**
     * Mirrors AudioService broadcasts into the controls, but only while the service's playlist is
     * the same playlist as this activity's, so broadcasts about another screen's playlist leave
     * this screen untouched.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("com.mivorio.dev540689.app529331.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.mivorio.dev540689.app529331.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev540689.app529331.extra.PLAYER_TYPE", 0);
                    // Enum valueOf throws IllegalArgumentException for a name that is not a
                    // PlaybackState constant and NullPointerException when the STATE extra is
                    // missing, so the sender must always supply a valid constant name.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        // Preparing shows the pause button and resets the position to zero before
                        // the first POSITION_CHANGED arrives, and stops any blinking left over
                        // from a paused track.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;

                        case Stopped:
                            // onStop nulls seekBar, so a Stopped broadcast arriving after a
                            // restart looks the view up again before resetting it.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            stopBlinking();

                            // A Stopped state blanks the title unless the no-track placeholder is
                            // showing, so the placeholder text survives a stop.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        // updateSeekBar re-reads duration and position from the service and,
                        // because the service now reports playing, schedules progressUpdater once
                        // a second.
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;

                        // Paused starts the blinking of the current time; every other state calls
                        // stopBlinking, which makes the time visible again.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkTask != null) {
                                blinkTask.start();
                            }
                            break;

                        default:
                            break;
                    }
                    // Every state change redraws the rows so the adapter can mark the current
                    // track; recyclerView is assumed non-null here because onCreate always assigns
                    // it.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else if ("com.mivorio.dev540689.app529331.broadcast.POSITION_CHANGED".equals(action)) {
                    // The same position value feeds the seek bar and the time label, so it must be
                    // in the units of getDuration, which updateSeekBar uses as the bar's max.
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.mivorio.dev540689.app529331.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.mivorio.dev540689.app529331.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlaying = intent.getStringExtra("com.mivorio.dev540689.app529331.extra.NOW_PLAYING_TEXT");
                    // Missing or empty text shows the no-track placeholder; otherwise, when the
                    // service reports Stopped and the title is not the placeholder, the title is
                    // blanked, matching the Stopped branch above.
                    if (nowPlaying == null || nowPlaying.length() == 0) {
                        nowPlaying = getString(R.string.no_track);
                    } else {
                        if (audioService != null) {
                            AudioService.PlaybackState state = audioService.getPlaybackState();
                            if (state == AudioService.PlaybackState.Stopped) {
                                if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                    nowPlaying = "";
                                }
                            }
                        }
                    }
                    setTrackTitle(nowPlaying);
                } else if ("com.mivorio.dev540689.app529331.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev540689.app529331.broadcast.ERROR".equals(action)) {
                    // An error message replaces the title; a broadcast without the extra leaves
                    // the title unchanged.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev540689.app529331.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev540689.app529331.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev540689.app529331.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles results from the playlist manager service: a loaded or expanded playlist replaces
     * the local one, a missing saved playlist triggers an expansion, and an expansion error hides
     * the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev540689.app529331.Audio95291.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed against the old playlist before it is replaced: true when the service
                // has no playlist or holds the same playlist, meaning the service should be given
                // the new one below.
                boolean hasPlaylist = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist)) {
                        hasPlaylist = true;
                    }
                }

                // Captured before the swap so the new playlist keeps the modes now in force
                // instead of whatever modes the loaded data carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager leaves its result in a static slot rather than in the broadcast;
                // null means there is nothing to apply and the screen keeps its current playlist.
                Playlist newPlaylist = Audio95291_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Done before the adapter is refreshed so the new playlist's current index
                    // already points at the track the service is playing.
                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleButton(getShuffleMode());
                    updateRepeatButton(getRepeatMode());
                    // The loaded playlist is written back through the manager with the current
                    // modes applied.
                    savePlaylist();
                    // audioService is non-null whenever hasPlaylist is true, because hasPlaylist
                    // is only set inside the null check above.
                    if (hasPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }

                    updateSeekBar();

                    // updateSeekBar never starts the blink, so a service that is paused on this
                    // playlist restarts it here after the reload.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        AudioService.PlaybackState state = audioService.getPlaybackState();
                        if (state == AudioService.PlaybackState.Paused) {
                            if (blinkTask != null) {
                                blinkTask.start();
                            }
                        }
                    }
                }

            } else if ("com.mivorio.dev540689.app529331.Audio95291.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing usable was loaded, so the playlist is rebuilt from the resource arrays;
                // the manager will answer with PLAYLIST_EXPANDED.
                expandPlaylist();

            } else if ("com.mivorio.dev540689.app529331.Audio95291.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same replacement steps as PLAYLIST_LOADED, except that no save is requested here
                // because expandPlaylist already asks the manager to save after expanding.
                boolean hasPlaylist = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist)) {
                        hasPlaylist = true;
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio95291_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleButton(getShuffleMode());
                    updateRepeatButton(getRepeatMode());
                    if (hasPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }

                }
                // Runs even when the manager returned no playlist, so the spinner never stays on
                // after an expansion finishes.
                hideRefreshAction();

            } else if ("com.mivorio.dev540689.app529331.Audio95291.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev540689.app529331.Audio95291.PlaylistManager.broadcast.ERROR".equals(action)) {
                // This local shadows the statusText field; it holds a PlaylistStatus name, and
                // valueOf throws for any name that is not a constant.
                String statusText  = intent.getStringExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_SAVING:
                            break;

                        case ERROR_LOADING:
                            break;

                        // Only the expansion error hides the spinner, since showRefreshAction is
                        // only called around expansions.
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reconciles the cache service's records for each playlist item with the files on disk and
     * with the current playback state, off the UI thread; doInBackground returns true when any
     * record changed so onPostExecute redraws the list. The activity field must be set before
     * execute.
     */
    final class SyncCacheTask extends AsyncTask {
        Audio95291 activity;

        @Override
        protected final void onPostExecute(Object result) {
            // Unboxes the Boolean from doInBackground; the list is only redrawn when a change was
            // reported and the task was not cancelled in the meantime.
            Boolean notify = (Boolean) result;
            if (!isCancelled() && notify && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // Activity fields are read from the background thread, so the playlist reference is
            // taken once, but activity.playlist is still read again in the loops below.
            Playlist playlist = activity.playlist;
            boolean result = false;
            if (playlist != null && activity.audioCacheService != null) {
                boolean storageAvailable = FileUtils.isExternalStorageAvailable();
                boolean storageMounted = FileUtils.isExternalStorageMounted();
                // With a bound service the loop also updates each item's playing, streaming,
                // paused or stopped status; without one only downloaded files are reconciled.
                if (activity.audioService != null) {
                    // Playing or paused
                    boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another playlist is playing, an empty item stands in for the current
                    // track so every isSameTrack comparison is made against a non-null item.
                    AudioItem showItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistSize = activity.playlist.size();
                    for (int trackIndex = 0; trackIndex < playlistSize && !isCancelled(); trackIndex++) {
                        AudioItem item = activity.playlist.getItem(trackIndex);
                        if (item != null) {
                            String itemUri = item.uri;
                            boolean isShowItem = item.isSameTrack(showItem);
                            // Check if already tracked
                            if (activity.audioCacheService.isTracked(itemUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUri);
                                // A pinned, downloaded item whose file is gone, or whose storage
                                // is unavailable, is unpinned so the cache may expire it.
                                if (cacheItem.downloaded) {
                                    boolean exists = storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (!exists) {
                                        // Allow to expire
                                        activity.audioCacheService.setItemFlag(itemUri, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (exists) {
                                        // Pin the item
                                        activity.audioCacheService.setItemFlag(itemUri, true);
                                    } else {
                                        // Mark as none
                                        activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading only when storage is mounted and
                                // the item is downloadable and not a live stream; queued items
                                // that fail these checks stay queued.
                                if (storageMounted && state == CacheItem.CacheState.QUEUED) {
                                    // See if can be downloaded
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // No longer playing?
                                    if (!playingThisPlaylist || !isShowItem) {
                                        activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }
                            // The current track gets STREAMING or PLAYING while the service plays,
                            // PAUSED while it is paused, and is skipped without a change in any
                            // other state.
                            if (playingThisPlaylist && isShowItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.PAUSED);
                                }
                                result = true;
                            }
                        }
                    }
                } else {
                    // Not playing
                    int playlistSize = activity.playlist.size();
                    // Without a service only cache records are checked; an item whose pinned file
                    // still exists is skipped without touching the result.
                    for (int trackIndex = 0; trackIndex < playlistSize && !isCancelled(); trackIndex++) {
                        AudioItem item = activity.playlist.getItem(trackIndex);
                        if (item != null) {
                            String itemUri = item.uri;
                            // Check if already tracked (pinned or cached)
                            if (activity.audioCacheService.isTracked(itemUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUri);
                                if (cacheItem.downloaded) {
                                    boolean exists = storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (exists) {
                                        continue;
                                    }
                                    // Allow to expire
                                    activity.audioCacheService.setItemFlag(itemUri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    boolean exists = storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (exists) {
                                        // Pin the item
                                        activity.audioCacheService.setItemFlag(itemUri, true);
                                    } else {
                                        // Mark as none
                                        activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                result = true;
                            }
                        }
                    }
                }
            }
            // True when at least one record was changed, false for a null playlist, an unbound
            // cache service or no changes.
            return result;
        }

        @Override
        protected final void onCancelled() {

        }
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio95291_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * -1 means not yet resolved; onCreate fills it from AppInfo, and the share text later uses it
     * to look up the app name.
     */
    int colorSchemeIndex = -1;
    /**
     * Created once by showToast and then reused, so rapid mode toggles replace the visible message
     * instead of queueing several toasts.
     */
    private Toast toast = null;
    /**
     * Starting tints for the controls; applyColors replaces them from the toolbar theme or from a
     * swatch colour.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;

    /**
     * Runs in a fixed order: control views and listeners, the list, restored state, then the
     * playlist, which is either built at once or requested from the manager service.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept in a field because onStart and onStop register and unregister the three receivers
        // through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio95291_activity_title);

        // Attempt to find (already inflated) music controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The stub exists only until it is first inflated; an inflated id of -1 lets the inflated
        // layout keep its own id, which onToolbarSwatchReady later looks up as music_controls.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            View musicControls = stub.inflate();
            if (musicControls == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons are cached in fields shared with updatePlayPauseButtons, which repeats the
        // same lazy lookup if they are still null.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Media item selectors
        ImageButton buttonPrev = (ImageButton) findViewById(R.id.prev);
        if (buttonPrev != null) {
            buttonPrev.setOnClickListener(this);
        }
        ImageButton buttonNext = (ImageButton) findViewById(R.id.next);
        if (buttonNext != null) {
            buttonNext.setOnClickListener(this);
        }

        // Shuffle/ repeat indicators
        ImageButton buttonShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (buttonShuffle != null) {
            buttonShuffle.setOnClickListener(this);
        }
        ImageButton buttonRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (buttonRepeat != null) {
            buttonRepeat.setOnClickListener(this);
        }

        // Later code calls recyclerView.getAdapter() without a null check, so the layout must
        // always contain this view.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only while still -1, so a value already set on this instance is not looked up
        // again.
        if (colorSchemeIndex == -1) {
            colorSchemeIndex = AppInfo.getAppNameResId(this);
        }

        boolean autoPlay = false;
        // A restored track-info request sets autoPlay, which below shortens the playlist load's
        // maximum age to zero.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                autoPlay = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The last title or error text is restored and shown again instead of waiting for the
            // service.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean resumePlaying = false;
        Intent intent = getIntent();
        if (intent != null) {
            // The auto-play index is read only on a fresh launch, so recreating the activity after
            // rotation does not start the track a second time.
            if (savedInstanceState == null) {
                autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            }
            resumePlaying = intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play at start applies only to a fresh launch that did not come from the
        // notification; refreshAdapter or onServiceConnected consumes it, whichever first runs
        // with both a playlist and a bound service.
        autoPlayOnStart = (savedInstanceState == null && resumePlaying == false ? true : false);

        // When the manager is already loading or expanding, no new request is started; the pending
        // one answers through PlaylistManagerReceiver.
        if (Audio95291_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio95291_track_types,
                        R.array.Audio95291_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Only an expansion shows the spinner; a plain load runs without it.
            if (Audio95291_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }

        } else {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio95291_track_types,
                    R.array.Audio95291_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The maximum age is zero when track info is showing or pending, forcing a fresh
                // load; otherwise 24 * 3600000 = 86,400,000 ms, one day, the same value onRestart
                // passes.
                long maxAge = showingTrackInfo || autoPlay ? 0 : (24 * 3600000);
                loadPlaylist(maxAge);

            } else {
                // A non-expandable playlist is built at once from four parallel resource arrays;
                // its folder is later prefixed to asset paths, for example to open a track for its
                // info.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Audio95291/playlist_22";
                Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this,
                        R.array.Audio95291_track_files,
                        R.array.Audio95291_track_titles,
                        R.array.Audio95291_track_descriptions,
                        R.array.Audio95291_track_types);
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                // The class name becomes the playlist id, the same id expandPlaylist gives the
                // playlist it seeds.
                tracksBuilder.id = getClass().getName();
                playlist = tracksBuilder.build();
                refreshAdapter();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // 0xFFFFFFFF is the value applyColors treats as "no colour given", so the toolbar theme
        // supplies the tint.
        applyColors(0xFFFFFFFF);
    }

    /**
     * Tints the controls: play, pause, previous, next and the time and title texts get the primary
     * colour, shuffle and repeat get the secondary colour that updateShuffleButton and
     * updateRepeatButton use for their inactive states.
     */
    private void applyColors(int fallbackColor) {
        // Opaque white means no usable colour was supplied, so the primary colour comes from the
        // toolbar theme; any other value is used directly.
        if (fallbackColor == 0xFFFFFFFF) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            // A theme attribute of 0 did not resolve, leaving primaryColor at its previous value,
            // initially 0xDFFFFFFF.
            if (toolbarTheme != 0) {
                Context toolbarContext = ThemeUtils.getThemedContext(this, toolbarTheme);
                primaryColor = ThemeUtils.getPrimaryColor(toolbarContext);
            }
        }
        else {
            primaryColor = fallbackColor;
        }
        // Secondary starts equal to primary and is replaced by the theme's derived secondary
        // colour when a toolbar theme resolves.
        secondaryColor = primaryColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            Context toolbarContext = ThemeUtils.getThemedContext(this, toolbarTheme);
            secondaryColor = ThemeUtils.getSecondaryColor(toolbarContext, primaryColor);
        }

        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(primaryColor, Mode.SRC_IN);
        }

        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(primaryColor, Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }

        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(primaryColor);
        }

        ImageView prevImage = (ImageView) findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(primaryColor, Mode.SRC_IN);
        }

        ImageView nextImage = (ImageView) findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(primaryColor, Mode.SRC_IN);
        }

        ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(secondaryColor, Mode.SRC_IN);
        }

        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(secondaryColor, Mode.SRC_IN);
        }

        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(primaryColor);
        }

    }

    private int toolbarColor;

    /**
     * A white swatch is ignored for the background; otherwise it colours the controls strip, and
     * the tints are always reapplied using the fallback colour.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int fallbackColor) {
        if (swatchColor != 0xFFFFFFFF) {
            toolbarColor = swatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyColors(fallbackColor);
    }

    /**
     * Always returns "audio_event": "Audio" lower-cased plus the suffix.
     */
    private static String eventName() {
        return "Audio".toLowerCase() + "_event";
    }

    private LocalBroadcastManager localBroadcastManager;
    /**
     * Each receiver field is non-null only between onStart and onStop; onStart registers a
     * receiver only when its field is null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private AudioService audioService;
    /**
     * Together these stop onStart from binding twice: it only binds when neither bound nor
     * binding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Set by cacheServiceConnection once the cache service connects; SyncCacheTask and several
     * context menu actions fall back to service intents while it is null.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private AudioCallbacks cacheRequest;
    private SyncCacheTask syncTask;

    /**
     * Re-read from the podcast preferences on every onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;

    /**
     * Inflated in onCreateDialog for dialog 2 and filled in onPrepareDialog from the trackInfo
     * fields below.
     */
    private View trackInfoView;
    /**
     * The track info texts and scroll offset are saved in onSaveInstanceState and restored in
     * onCreate, so dialog 2 can be rebuilt with the same content after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched; non-null while progress dialog 3 is waiting and saved
     * across recreation under "GettingTrackInfo".
     */
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;
    /**
     * The URL that last returned a bad HTML response; volatile because it is compared on the UI
     * thread through isDifferentFromLast and may be written from elsewhere.
     */
    volatile String lastBadHtml;
    private boolean playlistExpandable;
    private boolean autoPlayOnStart;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and false again in onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the options menu existed; onCreateOptionsMenu applies
     * it once refreshMenuItem is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh menu item is kept; true only for playlists that can be expanded.
     */
    private boolean needRefreshAction;

    private boolean allowRingtone = true; // Set to any of these to false to suppress and hide the corresponding option
    private boolean allowNotificationSound = true;
    private boolean allowAlarmSound = true;
    private boolean allowShare = true;
    private boolean allowOptionsShare = true;

    boolean showingTrackInfo;
    /**
     * Current phase of the blinking time display
     */
    private boolean blinkState = false;

    /**
     * Created with the activity, so runnables posted to it run on the main thread; track info
     * results use it to touch dialogs.
     */
    private final Handler handler = new Handler();
    private Playlist playlist;

    private int displayRotation = -1;

    /**
     * Track index requested through the launching intent; -1 means none, and it is reset to -1
     * once consumed.
     */
    private int autoPlayTrack = -1;

    /**
     * The context menu group waiting for a permission and the track it applies to; both are -1
     * when no request is pending and are always cleared together.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;

    /**
     * Binds the playback service, registers the three local receivers, then refreshes the seek
     * bar; before the connection completes audioService is null, so that refresh shows the idle
     * "no track" state.
     */
    @Override
    public void onStart() {
        super.onStart();
        playbackMode = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The START action and player type 0 are sent with the bind; BIND_AUTO_CREATE creates
            // the service if it is not running.
            Intent intent = new Intent("com.mivorio.dev540689.app529331.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev540689.app529331.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            // Lists every action AudioServiceReceiver checks; an action left out here would never
            // reach it.
            IntentFilter filter = new IntentFilter("com.mivorio.dev540689.app529331.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev540689.app529331.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev540689.app529331.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev540689.app529331.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev540689.app529331.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev540689.app529331.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev540689.app529331.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            // Lists every action PlaylistManagerReceiver handles; the manager must broadcast on
            // these exact strings.
            IntentFilter filter = new IntentFilter("com.mivorio.dev540689.app529331.Audio95291.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev540689.app529331.Audio95291.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev540689.app529331.Audio95291.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev540689.app529331.Audio95291.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev540689.app529331.Audio95291.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updateSeekBar();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio95291_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStop() {
        super.onStop();
        // The save is skipped while the manager is already saving or expanding, so a second write
        // does not run alongside the manager's own.
        if (playlistExpandable && !Audio95291_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
        // serviceBinding is reset together with serviceBound so the next onStart passes its guard
        // and binds again.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cleared so the next lookups fetch fresh views; a null trackTitleView also makes
        // updateSeekBar re-read the title from the service.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept for a configuration change; onPause clears the
        // flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is only captured while the info dialog is showing; otherwise the last
        // stored offset is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Seeds the manager's static playlist slot with an empty playlist carrying folder, modes and
     * id, then asks the manager service to fill it from the resource arrays and save it; the
     * answer arrives as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev540689.app529331.Audio95291.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio95291_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio95291/playlist_22";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        // Placed in the static slot before the service is started, so the manager finds the
        // folder, modes and id when it handles the EXPAND action.
        Audio95291_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.FILES_RES_ID", R.array.Audio95291_track_files);
        intent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio95291_track_titles);
        intent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio95291_track_descriptions);
        intent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio95291_track_types);
        // The same file name is used by loadPlaylist and savePlaylist, so an expansion's saved
        // result is what the next load reads.
        intent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.FILENAME", "Audio95291_playlist.json");
        intent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Creates the adapter on first use or swaps the playlist into the existing one, restores the
     * scroll position, and then may auto-play once the service is bound.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            adapter = new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio95291);
            recyclerView.setAdapter(adapter);
        }
        else {
            if (adapter != null) {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
                playlistAdapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        // An explicit track from the intent wins over auto-play at start; either plays only when
        // the service is stopped, or paused on a different playlist. Example: autoPlayTrack 3 with
        // the service paused on this same playlist plays nothing and just resets the index to -1.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;

            } else if (autoPlayOnStart) {
                boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                    playTrack(0);
                }
            }
            // Cleared whenever both playlist and service exist, so auto-play is attempted at most
            // once per launch.
            autoPlayOnStart = false;
        }
    }

    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        eventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Audio", "Play", "Audio95291");
    }

    /**
     * False whenever the service is unbound or no playlist exists; otherwise it compares the two
     * playlists through isSamePlaylist.
     */
    private boolean isPlayingThisPlaylist() {
        boolean result = false;
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            result = playlist.isSamePlaylist(servicePlaylist);
        }
        return result;
    }

    /**
     * Selects the index on the local playlist, then, only when the adapter returns an item and the
     * service is bound, hands the playlist to the service and starts playback of that index with
     * caching off.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioItem selectedItem;
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            selectedItem = ((PlaylistAdapter) adapter).getItem(index);
        } else {
            selectedItem = null;
        }
        if (selectedItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setCachingEnabled(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev540689.app529331.extra.TRACK_INDEX", index);
            startService(intent);

            // Dropping the cached title view makes updateSeekBar fetch the now-playing text again
            // instead of keeping the old title.
            trackTitleView = null;

            // When not yet bound, the same play intent is used to bind, and onServiceConnected
            // refreshes the seek bar; otherwise it is refreshed at once.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection,
                        Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Holds REPEAT_MODE and PLAYLIST_MODE; it is a different file from the activity preferences
     * that hold the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev540689.app529331.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode everywhere it is kept: service, local playlist, indicator and
     * preferences; commit writes synchronously, and the toast is shown only for a non-empty
     * message, so menu choices that pass null stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatButton(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the shuffle mode on both playlists, reshuffling the local one; the service's playlist
     * is reshuffled only when its order does not already match the local one, so a shared or
     * identically ordered playlist is not shuffled a second time.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleButton(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The stored preference wins; the playlist, then the service, then OFF are used only when
     * getPrefs returns null, and a missing key already reads as OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = readRepeatPref();
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    /**
     * Same lookup order as getRepeatMode, with SEQUENTIAL as the stored default and the last
     * fallback.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = readShufflePref();
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored name is not a RepeatMode constant, for
     * example after a constant is renamed.
     */
    private Playlist.RepeatMode readRepeatPref() {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            result = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return result;
    }

    /**
     * Reads the PLAYLIST_MODE key that setShuffleMode writes; an unknown stored name makes valueOf
     * throw.
     */
    private Playlist.ShuffleMode readShufflePref() {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            result = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return result;
    }

    /**
     * Uses the activity's own preferences, with row 0 when nothing was saved yet.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, for example in an empty list, so 0 is stored
            // instead.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    // The playback state name and current index are stored next to the list index
                    // in the same commit.
                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.playbackState.name());
                        editor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Redraws the seek bar, times, title and play/pause buttons from the service; when the service
     * is unbound or playing another playlist everything resets to an idle, disabled state with the
     * no-track placeholder.
     */
    private void updateSeekBar() {
        // Looked up on every call because onStop nulls the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else {
                seekBar.setEnabled(true);
                // The bar's max is the service duration, so progress values from the service and
                // from POSITION_CHANGED share its units.
                if (audioService.hasTrack()) {
                    // Update progress UI
                    seekBar.setMax(audioService.getDuration());

                    // The title is refreshed only when the cached view was dropped, no status text
                    // exists, or the placeholder is showing, so an error message or the current
                    // title is kept.
                    if ((trackTitleView == null || statusText == null) || statusText.equals(getString(R.string.no_track))) {
                        String nowPlaying = audioService.getNowPlayingText();
                        setTrackTitle(nowPlaying);
                    }

                    // Set the initial time values
                    int currTime = audioService.getCurrentPosition();
                    // -1 from the service means no position is known, which shows as zero.
                    if (currTime != -1) {
                        seekBar.setProgress(currTime);
                        setCurrentTime(TimeFormatter.format(currTime));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        setTotalTime(TimeFormatter.format(totalTime));
                    } else {
                        setTotalTime("0:00");
                    }

                    // The first tick is scheduled 1000 ms later; progressUpdater then reschedules
                    // itself while the service keeps playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }

                } else {
                    seekBar.setProgress(0);
                }
                // A new listener replaces the previous one on each call; it ignores touch start
                // and stop and reacts only to progress changes.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public final void onProgressChanged(SeekBar v, int progress,
                                                        boolean fromUser) {
                        // Only user drags seek; the service is asked to seek only while it still
                        // plays this playlist, but the time label follows the thumb either way.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }
                });
                // Play/pause visibility follows the service state, re-checked against this
                // playlist inside updatePlayPauseButtons.
                updatePlayPauseButtons(audioService.isPlaying());

            }
        }
    }

    /**
     * Asks the manager to load the saved playlist file if it is younger than maxAge milliseconds;
     * the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev540689.app529331.Audio95291.PlaylistManager.action.LOAD", null, this, Audio95291_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.FILENAME", "Audio95291_playlist.json");
        intent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The playlist to save goes through the manager's static slot, set before the SAVE request is
     * started; the file name matches loadPlaylist.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev540689.app529331.Audio95291.PlaylistManager.action.SAVE", null, this, Audio95291_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.FILENAME", "Audio95291_playlist.json");
        Audio95291_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Hands the given playlist to the service, keeping the service's current
     * track selected when the service is playing the same playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a bound service or a new playlist; when the service holds a
        // different playlist it returns early and the service keeps its own.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // The comparison is made against the playlist field, which callers have already
                // set to newPlaylist, so when the service holds an equal playlist the index search
                // is skipped.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int playingIndex = servicePlaylist.getCurrentIndex();
                    // When the service's index is unset or no longer points at the item it plays,
                    // the playing item is located in the new playlist, first by item and then by
                    // URI. Example: the service plays URI X, which sits at index 2 of the new
                    // list, so the new list's current index becomes 2.
                    if (playingIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(playingIndex), audioService.getCurrentItem())) {
                        // Get the index of the track being played in this playlist
                        AudioItem itemCurrentlyBeingPlayed = audioService.getCurrentItem();
                        if (itemCurrentlyBeingPlayed != null) {
                            playingIndex = newPlaylist.indexOf(itemCurrentlyBeingPlayed);
                            if (playingIndex == -1) {
                                playingIndex = newPlaylist.indexOfUri(itemCurrentlyBeingPlayed.uri);
                            }
                        } else {
                            playingIndex = -1;
                        }
                    }
                    // An index of -1 or one outside the new list leaves its current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(playingIndex)) {
                        newPlaylist.setCurrentIndex(playingIndex);
                    }
                }
                // The service's playback state is copied so the new playlist reports the same
                // state the service is in.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    /**
     * Before the options menu exists there is no item to attach the progress view to, so the
     * request is kept in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress_action);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Always clears the deferred request, so a spinner asked for before the menu existed will not
     * appear later.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }


    /**
     * Inflates the options menu, keeps or removes share and refresh according to the allow flags,
     * and applies a spinner that was requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (allowOptionsShare) {
            MenuItem mi = menu.findItem(R.id.share);
            if (mi != null) {
                mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (mi != null) {
                    mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    mi.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem stays null when refresh is not needed, which turns showRefreshAction and
        // hideRefreshAction into flag updates only.
        if (needRefreshAction) {
            // Just keep a reference for now
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem submenu = menu.findItem(R.id.shuffle_mode);
        if (submenu != null) {
            SubMenu sub = submenu.getSubMenu();
            if (sub != null) {
                Playlist.ShuffleMode state = getShuffleMode();
                MenuItem item;
                if (state == Playlist.ShuffleMode.SEQUENTIAL) {
                    item = sub.findItem(R.id.shuffle_mode_off);
                } else {
                    item = sub.findItem(R.id.shuffle_mode_on);
                }
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        submenu = menu.findItem(R.id.repeat_mode);
        if (submenu != null) {
            SubMenu sub = submenu.getSubMenu();
            if (sub != null) {
                Playlist.RepeatMode state = getRepeatMode();
                MenuItem item;
                if (state == Playlist.RepeatMode.ONE_TRACK) {
                    item = sub.findItem(R.id.repeat_mode_single);
                } else if (state == Playlist.RepeatMode.ALL_TRACKS) {
                    item = sub.findItem(R.id.repeat_mode_all);
                } else {
                    item = sub.findItem(R.id.repeat_mode_off);
                }
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Always answers with the "no current track" message, whatever is playing.
            case R.id.goto_current_track:
                Toast.makeText(Audio95291.this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, Audio95291.this, audioService.getClass()));
                }
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // Repeat choices are applied only when a playlist exists; otherwise the item falls
            // through to the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            // Saves the scroll position before the expansion replaces the list, then requests the
            // expansion, which also shows the spinner.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                handled = true;
                eventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Audio", "Refresh", "Audio95291");
                break;

            case R.id.share: {
                String text = "";
                // The share text prefers the service's now-playing text, unless it is the
                // placeholder, with the item URI appended when the item shows its URL; with no
                // track it describes the playlist's selected item, and with nothing at all it
                // names the app. Example: now playing "Song" with a shown URL U gives the
                // listening_to text for "Song", then " U".
                boolean hasNowPlaying = audioService != null && audioService.hasTrack();
                if (hasNowPlaying) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0) {
                        if (!nowPlaying.equals(getString(R.string.no_track))) {
                            text = getString(R.string.listening_to, nowPlaying);
                        }
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.showsUrl()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem selectedItem = playlist.getCurrentItem();
                        text = describeItem(selectedItem);
                    }
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfo.getAppName(Audio95291.this, colorSchemeIndex));
                }

                // Create the intent
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                startActivity(intent);

                handled = true;
            }
            break;
        }

        if (handled) {
            return handled;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * These group ids also serve as permission request codes: requestStoragePermission passes them
     * to requestPermissions and onRequestPermissionsResult switches on them.
     */
    private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_GROUP_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;

    /**
     * Each entry's item id is the row position, which onContextItemSelected reads back as the
     * track index; nothing is added for an invalid position or a missing playlist.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem selectedItem = playlist.getItem(position);
                if (selectedItem != null) {
                    menu.setHeaderTitle(selectedItem.title);
                    menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // The ringtone option needs both the allow flag and a telephony-capable device.
                if (allowRingtone && hasTelephony()) {
                    menu.add(CONTEXT_MENU_GROUP_RINGTONE, position, 0,
                            R.string.audio_context_menu_ringtone);
                }
                if (allowNotificationSound) {
                    menu.add(CONTEXT_MENU_GROUP_NOTIFICATION_SOUND, position, 0,
                            R.string.audio_context_menu_notification_sound);
                }
                if (allowAlarmSound) {
                    menu.add(CONTEXT_MENU_GROUP_ALARM_SOUND, position, 0,
                            R.string.audio_context_menu_alarm_sound);
                }
                if (allowShare) {
                    menu.add(CONTEXT_MENU_GROUP_SHARE, position, 0,
                            R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                case CONTEXT_MENU_GROUP_NOTIFICATION_SOUND:
                    if (allowNotificationSound) {
                        // The sound options first need permission to write system settings; once
                        // that is granted the storage permission is checked, and only then is the
                        // sound set.
                        if (canWriteSettings()) {
                            requestStoragePermission(CONTEXT_MENU_GROUP_NOTIFICATION_SOUND, index);
                        }
                        else {
                            requestWriteSettings(CONTEXT_MENU_GROUP_NOTIFICATION_SOUND, index);
                        }
                    }
                    break;

                case CONTEXT_MENU_GROUP_ALARM_SOUND:
                    if (allowAlarmSound) {
                        if (canWriteSettings()) {
                            requestStoragePermission(CONTEXT_MENU_GROUP_ALARM_SOUND, index);
                        }
                        else {
                            requestWriteSettings(CONTEXT_MENU_GROUP_ALARM_SOUND, index);
                        }
                    }
                    break;

                case CONTEXT_MENU_GROUP_RINGTONE:
                    if (allowRingtone) {
                        if (canWriteSettings()) {
                            requestStoragePermission(CONTEXT_MENU_GROUP_RINGTONE, index);
                        }
                        else {
                            requestWriteSettings(CONTEXT_MENU_GROUP_RINGTONE, index);
                        }
                    }
                    break;

                case CONTEXT_MENU_GROUP_SHARE: {
                    if (allowShare) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(index);
                            if (selectedItem != null) {
                                // An item whose describeItem text is empty falls back to the app
                                // name; a missing item or playlist shows an error toast instead of
                                // sharing.
                                String text = describeItem(selectedItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppInfo.getAppName(this, colorSchemeIndex));
                                }
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                            }
                            else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                }
                break;

                // Showing dialog 3 starts the fetch: onPrepareDialog reads pendingTrackItem and
                // launches the matching metadata task.
                case CONTEXT_MENU_GROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            pendingTrackItem = selectedItem;
                            showDialog(3);
                        }
                    }
                    break;

                // Downloads a downloadable, non-live item and plays it afterwards through a
                // PendingIntent that the cache service fires when caching finishes.
                case 11: {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                            // Fresh request codes keep each PendingIntent distinct, since Android
                            // treats PendingIntents with the same intent and request code as one
                            // and with flags 0 returns the existing one with its old extras.
                            int requestCode = IdGenerator.next();

                            Playlist selectedPlaylist = playlist;
                            String itemTitle = selectedItem.title;

                            Intent playIntent = new Intent("com.mivorio.dev540689.app529331.audio.action.PLAY", null,
                                    this, AudioService.class);

                            playIntent.putExtra("com.mivorio.dev540689.app529331.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.mivorio.dev540689.app529331.extra.PLAYER_TYPE", 0);
                            if (selectedPlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev540689.app529331.extra.PLAYLIST_ID", selectedPlaylist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev540689.app529331.extra.PLAYLIST_MANAGER_PREFIX", Audio95291_PlaylistManager.getActionPrefix());
                            if (itemTitle != null && !itemTitle.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev540689.app529331.extra.TITLE", itemTitle);
                            }

                            // Request to load playlist after it is completed
                            Intent loadIntent = Audio95291_PlaylistManager.createLoadIntent(this, "Audio95291_playlist.json");
                            playIntent.putExtra("com.mivorio.dev540689.app529331.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                            // Setup pending intent for after caching has finished
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                            // The bound cache service is called directly; without it the same
                            // download is requested through a DOWNLOAD intent that carries the
                            // autoplay PendingIntent.
                            if (pendingIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(selectedItem.uri, false, true, pendingIntent);
                                }
                                else {
                                    Intent intent = new Intent("com.mivorio.dev540689.app529331.AudioCache.action.DOWNLOAD", null, // No URI
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev540689.app529331.extra.FROM_URI", selectedItem.uri);
                                    intent.putExtra("com.mivorio.dev540689.app529331.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev540689.app529331.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(intent);
                                }
                                eventName();
                                getActivityTitleForAnalytics();
                                Analytics.trackEvent("Audio", "Play", "Audio95291");
                            }
                            else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;

                case 12:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        // A plain download without autoplay, limited to downloadable items that
                        // are not live streams, through the bound service or a DOWNLOAD intent.
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(selectedItem.uri);
                            }
                            else {
                                Intent intent = new Intent("com.mivorio.dev540689.app529331.AudioCache.action.DOWNLOAD", null, // No URI
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev540689.app529331.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.mivorio.dev540689.app529331.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case 13:
                    // Cancelling needs the bound cache service; without it the entry does nothing.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            audioCacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    break;

                case 14:
                    playTrack(index);
                    eventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Audio", "Play", "Audio95291");
                    break;

                case 15:
                    playTrack(index);
                    eventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Audio", "Play", "Audio95291");
                    break;

                // Pauses only when the service plays this playlist and the entry's row is its
                // current track; any other row does nothing.
                case 16:
                    if (audioService != null && playlist != null) {
                        boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (isPlayingThisPlaylist) {
                            if (playlist.isCurrentIndex(index)) {
                                audioService.playerType = 0;
                                audioService.setCachingEnabled(false);
                                startService(new Intent(audioService.getPauseAction(),
                                        null, this, audioService.getClass()));
                            }
                        }
                    }
                    break;

                // Same checks as the pause entry, but sends the stop action.
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (isPlayingThisPlaylist) {
                            if (playlist.isCurrentIndex(index)) {
                                audioService.playerType = 0;
                                audioService.setCachingEnabled(false);
                                startService(new Intent(audioService.getStopAction(),
                                        null, this, audioService.getClass()));
                            }
                        }
                    }
                    break;

                // For the current track of the playing playlist, seeks to 0 and resets its stored
                // progress; for any other row only the stored progress is reset, which needs the
                // cache service. The list redraws only when something changed.
                case 18: {
                    boolean updated = false;
                    if (audioService != null && playlist != null) {
                        boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (isPlayingThisPlaylist && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 0;
                            audioService.setCachingEnabled(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getItemUri(index), 0);
                            }
                            updated = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getItemUri(index), 0);
                                updated = true;
                            }
                        }

                        if (updated) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;

                // Deletes the item's cached file through the bound cache service or, when unbound,
                // through a DELETE intent.
                case 19:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(selectedItem.uri);
                            }
                            else {
                                Intent intent = new Intent("com.mivorio.dev540689.app529331.AudioCache.action.DELETE", null, // No URI
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev540689.app529331.extra.FROM_URI", selectedItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Records the pending group and track, then either asks for storage permission, through a
     * rationale dialog when Android says one should be shown, or, when already granted, sets the
     * sound at once and clears the pending values.
     */
    private void requestStoragePermission(int trackType, int trackIndex) {
        permissionRequestCode = trackType;
        permissionTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch(which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        permissionRequestCode = -1;
                                        permissionTrackIndex = -1;
                                        break;

                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the recorded group, so
                                        // onRequestPermissionsResult can tell which sound type to
                                        // set.
                                        ActivityCompat.requestPermissions(Audio95291.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;

                                    default:
                                        permissionRequestCode = -1;
                                        permissionTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                            }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, trackType);
            }
        } else {
            // Groups other than the three sound groups fall through without action; the pending
            // values are cleared in every case.
            switch (trackType) {
                case CONTEXT_MENU_GROUP_NOTIFICATION_SOUND:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case CONTEXT_MENU_GROUP_ALARM_SOUND:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                case CONTEXT_MENU_GROUP_RINGTONE:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                default:
                    break;
            }
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case CONTEXT_MENU_GROUP_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case CONTEXT_MENU_GROUP_NOTIFICATION_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case CONTEXT_MENU_GROUP_ALARM_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        // Reset ready for next request
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * Records the pending group and track, then explains the need; OK opens the system screen for
     * changing settings for this app, and onActivityResult continues the chain when it returns.
     */
    private void requestWriteSettings(int trackType, int trackIndex) {
        permissionRequestCode = trackType;
        permissionTrackIndex = trackIndex;
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev540689.app529331"));
                                // Request code 50 is the value onActivityResult checks to resume
                                // the chain.
                                startActivityForResult(intent, 50);
                                break;

                            default:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                });
    }

    /**
     * Before Android 6.0 (API 23) writing system settings needs no runtime grant, so true is
     * returned.
     */
    private boolean canWriteSettings() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Shows the track info dialog on the UI thread.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        // The task and pending item are cleared on the calling thread; everything that touches
        // dialogs runs in the posted runnable on the main thread.
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Removing the progress dialog rather than dismissing it makes the next
                    // showDialog(3) recreate it and run onPrepareDialog again.
                    removeDialog(3);
                    // The empty info is recognised by reference, so a stream without metadata
                    // shows just the item's title with no stream section.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String crnl = System.getProperty("line.separator");
                        // With a song title, the title shows the item title, a blank line, then
                        // the song title.
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + crnl + crnl
                                    + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        trackInfoShoutcast = ""
                                + getString(
                                info.status != 0 ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline)
                                + crnl;
                        trackInfoShoutcast += getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners) + crnl;
                        trackInfoShoutcast += getString(R.string.metadata_peak_listeners,
                                info.peakListeners) + crnl;
                        trackInfoShoutcast += getString(R.string.metadata_max_listeners,
                                info.maxListeners) + crnl;
                        trackInfoShoutcast += getString(R.string.metadata_bitrate,
                                info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always blanked here, so onPrepareDialog hides
                    // their sections for these results.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isDifferentFromLast(item.uri);
                }
            });
        }
    }

    /**
     * Returns whether this url differs from the last one that returned a bad HTML response.
     */
    private boolean isDifferentFromLast(String url) {
        // False for a null URL; with no bad URL recorded, any non-null URL counts as different.
        return (url != null && !url.equals(lastBadHtml));
    }

    /**
     * The same click listener serves both buttons and tells them apart by the which value; the
     * cancel listener handles back presses and taps outside.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener okClickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, okClickListener).setNegativeButton(android.R.string.cancel, okClickListener).setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Called to create a dialog to be shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Legacy managed dialogs: 2 is the track info view and 3 the progress shown while info
        // loads; the created dialog is cached and onPrepareDialog refreshes it on every show.
        Dialog dialog;
        switch (id) {
            case 2: {
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog,
                                                      int which) {
                                // Both OK and cancel clear showingTrackInfo, so later state saves
                                // stop capturing the scroll offset.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            }

            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface arg0) {
                        // Cancelling the progress dialog stops the fetch and removes the dialog so
                        // the next request starts clean.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Called to set up a dialog that has been created.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each section's heading, rule line and text are shown together when its string is
        // non-empty and hidden together otherwise; a missing title shows the "no title" text
        // instead.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView text;
                text = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (text != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        text.setText(trackInfoTitle);
                    } else {
                        text.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new text is laid out,
                        // restoring the offset saved across recreation.
                        final ScrollView scrollView;
                        scrollView = (ScrollView) trackInfoView
                                .findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Each time the progress dialog is shown, the info fetch for the pending item starts
            // here: live streams query remote metadata unless their URL is the last one that
            // returned bad HTML, assets and files read their own metadata.
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isDifferentFromLast(item.uri)) {
                        // Get track information asynchronously
                        pendingTrackItem = item;
                        Audio95291MetadataListener callback = new Audio95291MetadataListener(this, item);
                        RemoteMetadataTask connectTask = new RemoteMetadataTask(callback);
                        trackInfoTask = connectTask;
                        connectTask.execute(new String[]{item.uri});
                    } else {
                        // A URL that returned bad HTML before is not queried again; the dialog
                        // opens with the item's own title and no stream section.
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    pendingTrackItem = item;
                    Audio95291TrackInfoLoadedCallback callback = new Audio95291TrackInfoLoadedCallback(this, item);
                    if (item.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                        trackInfoTask = assetTask;
                        try {
                            String itemUri = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Asset paths are relative to the playlist folder. Example: folder
                            // "Audio95291/playlist_22" and URI "track" open
                            // "Audio95291/playlist_22/track".
                            if (folder != null && !"".equals(folder)) {
                                itemUri = folder + "/" + itemUri;
                            }
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(itemUri)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Audio95291TrackInfoFallback(this, item));
                            }
                        }
                    } else {
                        FileInfoTask fileTask = new FileInfoTask(callback);
                        trackInfoTask = fileTask;
                        fileTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With no pending item, for example after a cancel, an error runnable is posted
                // instead of starting a task.
                if (handler != null) {
                    handler.post(new Audio95291TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the write-settings screen: with the grant in place and a request still
        // pending, the chain continues to the storage step; otherwise the pending values are
        // cleared.
        if (requestCode == 50) {
            if (!canWriteSettings()) {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
            else {
                if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
                    requestStoragePermission(permissionRequestCode, permissionTrackIndex);
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasTelephony() {
        // A missing telephony manager is treated as having telephony; only PHONE_TYPE_NONE counts
        // as none.
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Sets a track as a system sound through SetRingtoneService after checking external storage,
     * the playlist, the index, that it is not a live stream, and telephony for ringtones; each
     * failed check shows its own toast.
     */
    private void setAsSound(int trackIndex, int soundType) {
        if (isStorageMounted()) {
            AudioItem selectedItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    selectedItem = playlist.getItem(trackIndex);
                }
                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        soundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                        else {
                            // The item, its playlist folder and the RingtoneManager type travel as
                            // extras; SetRingtoneReceiver is registered for the service's result
                            // broadcasts.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev540689.app529331.SetRingtoneService.AUDIO_ITEM", selectedItem);
                            intent.putExtra("com.mivorio.dev540689.app529331.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev540689.app529331.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }

        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    soundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names; any other type throws, and the
     * callers here pass only those three.
     */
    private String soundTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
    }

    /**
     * True only when external storage is mounted read-write.
     */
    private static boolean isStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Builds "title (album, artist, year)" with only the parts present, appends the URI when the
     * item shows its URL, uses the URI when there is no title, and always wraps the result in the
     * listening_to text. Example: title "T", album "A", year "Y", no artist gives "T (A, Y)".
     */
    private String describeItem(AudioItem selectedItem) {
        String text = "";
        if (selectedItem != null) {
            String title = selectedItem.title;
            if (title != null && title.length() > 0) {
                String album = selectedItem.album;
                String artist = selectedItem.artist;
                String year = selectedItem.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                text = title;
                if (selectedItem.showsUrl()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += selectedItem.uri;
                }
            } else {
                String uri = selectedItem.uri;
                if (uri != null && uri.length() > 0) {
                    text = selectedItem.uri;
                }
            }
        }
        text = getString(R.string.listening_to, text);
        return text;
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play always hands the local playlist to the service first and starts at the
                    // playlist's current index, or 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.mivorio.dev540689.app529331.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev540689.app529331.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    eventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Audio", "Play", "Audio95291");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass()));
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }

            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass()));
                }
                else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle){
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast for the new state.
                Playlist.ShuffleMode currentMode = getShuffleMode();
                if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat){
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
                // each step.
                Playlist.RepeatMode currentMode = getRepeatMode();
                switch (currentMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Exactly one of play and pause is visible: pause only when playing and the service holds this
     * playlist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playing = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Active shuffle is tinted with the primary colour and inactive with the secondary; the
     * SHUFFLE case keeps whatever drawable the button already shows.
     */
    private void updateShuffleButton(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch(mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleButton.setColorFilter(primaryColor, Mode.SRC_IN);
                    break;

                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK uses the repeat-one icon tinted primary, ALL_TRACKS the plain repeat icon tinted
     * primary, and OFF or anything else the plain icon tinted secondary.
     */
    private void updateRepeatButton(Playlist.RepeatMode mode) {
        ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (mode) {
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(primaryColor, Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(primaryColor, Mode.SRC_IN);
                    break;

                case OFF:
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(secondaryColor, Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Empty or null messages are ignored; the single toast is created lazily and its text replaced
     * on each call.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Views looked up lazily and cached; onStop nulls seekBar and trackTitleView so they are
     * fetched again after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;

    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    private void setCurrentTime(String currTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currTime);
        }
    }

    private TextView trackTitleView;

    private String statusText;

    /**
     * Sets the track name, listing, or error message.
     */
    private void setTrackTitle(String status) {
        // statusText is stored even when the view is missing; other code compares it with the
        // no-track placeholder and onSaveInstanceState saves it.
        statusText = status;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(status);
        }
    }

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Needs both the blink timer and the time view; the view is forced visible so a stop mid-blink
     * never leaves it hidden.
     */
    private void stopBlinking() {
        if (blinkTask != null && currentTimeView != null) {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the path the service
     * resolves for it exists on disk.
     */
    private boolean isCachedFileAvailable(String filePath) {
        return audioCacheService != null && filePath != null && filePath.length() > 0
                && new File(audioCacheService.getItemPath(filePath)).exists();
    }

    // Accessor for callers outside this class
    static void showTrackInfo(Audio95291 activity, AudioItem item, ShoutcastInfo info) {
        activity.showTrackInfo(item, info);
    }

    /**
     * Each of these helpers clears one field on the given activity and returns the cleared value,
     * so callers can use the call in an assignment.
     */
    static int resetTrackInfoScroll(Audio95291 activity) {
        activity.trackInfoScrollY = 0;
        return 0;
    }

    static AudioItem clearPendingTrackItem(Audio95291 activity) {
        activity.pendingTrackItem = null;
        return null;
    }

    static TrackInfoTask clearTrackInfoTask(Audio95291 activity) {
        activity.trackInfoTask = null;
        return null;
    }

    /**
     * Each tick flips blinkState and the current-time visibility, so consecutive ticks alternate
     * between shown and hidden.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkState) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Moves the seek bar and time label to the service position and reschedules itself every 1000
     * ms while the service plays; a missing service or seek bar ends the chain.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        // A position of -1 is passed to the bar, which ProgressBar clamps to its
                        // minimum, and the label shows 0:00.
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * On connect, takes the service from the binder, selects the shared cache file and merges this
     * activity's own cache file into it.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            // Select the file to use
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio95291_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheRequest = null;
        }
    };

    /**
     * Called when connection to the service is established.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder binder) {
            // The binder carries a reference to the service instance; the later null checks cover
            // a reference that yields null.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            // We may have missed the update from the service, and there
            // may not be anything else going on, so we need to do an
            // explicit update here.
            updateSeekBar();

            if (audioService != null && isPlayingThisPlaylist()) {
                AudioService.PlaybackState state = audioService.getPlaybackState();
                if (state == AudioService.PlaybackState.Paused) {
                    if (blinkTask != null) {
                        blinkTask.start();
                    }
                }
            }

            // Reconciles playlists: an empty service gets the local playlist; when the service
            // holds the same playlist, its instance replaces the local one and the adapter, so
            // both sides share one object from then on.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Push playlist to service
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setCachingEnabled(false);

                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // Use the service playlist going forward
                    playlist = servicePlaylist;
                    audioService.playerType = 0;
                    audioService.setCachingEnabled(false);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        ((PlaylistAdapter) adapter).setPlaylist(servicePlaylist);
                    }
                }

                // Same auto-play rule as refreshAdapter: play only when the service is stopped, or
                // paused on another playlist; both auto-play flags are cleared afterwards so it is
                // tried only once.
                boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !isSame);
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }

            // The indicators are refreshed here because the modes may now come from the service
            // when preferences are unavailable.
            updateShuffleButton(getShuffleMode());
            updateRepeatButton(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; audioService keeps its reference until onDestroy
            // sets it to null.
            serviceBound = false;
        }
    };

    @Override
    protected void onUserLeaveHint() {
    }

}
