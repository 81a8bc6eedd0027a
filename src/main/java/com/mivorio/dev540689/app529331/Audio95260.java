package com.mivorio.dev540689.app529331;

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
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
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
 * The activity is its own click listener for the control buttons and its own item-click and
 * context-menu listener for the playlist adapter, so the adapter calls back into onItemClick and
 * onCreateContextMenu here.
 */
public class Audio95260 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Context menu group IDs: onCreateContextMenu passes the row position as the item ID and one
     * of these as the group ID, and onContextItemSelected switches on the group, so every value in
     * this block and the next must stay distinct.
     */
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_PLAY_NOW = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESTART = 18;
    private static final int MENU_GROUP_DELETE_THIS = 19;
    private static final int MENU_GROUP_TRACK_INFO = 6;

    /**
     * These three groups double as permission request codes below, so the same number routes a
     * menu choice, a runtime permission result and the pending sound type through
     * ensureStoragePermission and onRequestPermissionsResult.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;

    /**
     * IDs for the managed dialogs built in onCreateDialog and refilled in onPrepareDialog; the
     * wait dialog starts the lookup and the info dialog shows its result.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_WAIT = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * pending system sound request.
     */
    private static final int ACTIVITY_REQUEST_WRITE_SETTINGS = 50;

    /**
     * Name of the playlist file that the playlist manager loads, saves and writes after expanding;
     * the same name goes into the load intent attached to download-and-play requests.
     */
    private static final String PlaylistFilename = "Audio95260_playlist.json";
    /**
     * Used as the analytics label for play and refresh events and as the prefix of the per-screen
     * cache file merged in cacheConnection.
     */
    private static final String PlayerVersion = "Audio95260";

    /* GUI controls */
    private SeekBar seekBar;
    /**
     * The control views are looked up lazily by their setters when null; onStop drops
     * trackTitleView and seekBar so the next use finds them again in the current layout.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 means not yet resolved; onCreate fills it from AppInfo, and the share actions use it to
     * name the app when no track text is available.
     */
    int defaultTitleId = -1;

    private static final int PERMISSION_REQUEST_RINGTONE = MENU_GROUP_RINGTONE;
    private static final int PERMISSION_REQUEST_NOTIFICATION = MENU_GROUP_NOTIFICATION;
    private static final int PERMISSION_REQUEST_ALARM = MENU_GROUP_ALARM;

    /**
     * Carry the sound type and row across the rationale dialog, the settings screen and the
     * asynchronous permission result; -1 means nothing is pending, and every outcome resets both.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;

    /***********************************************************************************************
     * Customization
     **********************************************************************************************/
    // Set to true to enable the Set as Ringtone context menu option, otherwise false to disable.
    // Note: Requires the user to enable the WRITE settings special permission access.
    private boolean ringtoneMenuEnabled = true;

    // Set to true to enable the Set as Notification Sound context menu option, otherwise false to disable.
    // Note: Requires the user to enable the WRITE settings special permission access.
    private boolean notificationMenuEnabled = true;

    // Set to true to enable the Set as Alarm Sound context menu option, otherwise false to disable.
    // Note: Requires the user to enable the WRITE settings special permission access.
    private boolean alarmMenuEnabled = true;

    // Set to true to enable the Share context menu option, otherwise false to disable.
    private boolean shareMenuEnabled = true;

    // Set to true to enable the Share option, otherwise false to disable.
    private boolean shareOptionEnabled = true;

    /**
     * Muted swatch from onToolbarSwatchReady, painted as the background of the music controls bar.
     */
    private int swatchColor;

    /**
     * Refreshed from PodcastPreferences at each onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;

    /**
     * Reconciles the cache service's records for every row with what is on storage and with the
     * service's playback state, off the UI thread. owner must be set before execute, since
     * doInBackground reads its playlist and services directly. It returns whether any record
     * changed so onPostExecute refreshes the list once instead of per row.
     */
    class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
        Audio95260 owner;

        @Override
        protected Boolean doInBackground(Object... params) {
            // Becomes true as soon as any row's cache flag or status is changed, and decides
            // whether the adapter is refreshed afterwards.
            boolean updatedUi = false;

            // Without a playlist or a connected cache service nothing is checked and false is
            // returned, so no refresh follows.
            if (owner.playlist != null && owner.cacheService != null) {
                // Storage state is sampled once per run, so every row is judged against the same
                // snapshot even if storage changes mid-loop.
                boolean storageAvailable = FileUtils.isExternalStorageAvailable();
                boolean storageMounted = FileUtils.isExternalStorageMounted();
                CacheItem item;
                String uriString;
                CacheItem.CacheState state;
                AudioItem currentItem;
                AudioItem itemAtUri;
                boolean isCurrentTrack;
                boolean isPlayingThisList;

                // With a playback service the rows also get their playing status reconciled; the
                // else branch further down only reconciles downloaded files.
                if (owner.audioService != null) {
                    isPlayingThisList = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    if (isPlayingThisList) {
                        // When the service is on another list, AudioItem.empty() is compared
                        // instead; isPlayingThisList being false already keeps the playing-status
                        // block below from running.
                        currentItem = owner.audioService.getCurrentItem();
                    }
                    else {
                        currentItem = AudioItem.empty();
                    }
                    final int count = owner.playlist.size();
                    // isCancelled is checked on every pass so cancel(true) from onStop stops the
                    // scan between rows rather than at the end.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        itemAtUri = owner.playlist.getItem(i);
                        if (itemAtUri != null) {
                            uriString = itemAtUri.uri;
                            isCurrentTrack = itemAtUri.isSameTrack(currentItem);

                            // Rows the cache service does not track have no record to fix and only
                            // take part in the playing-status step below.
                            if (owner.cacheService.isTracked(uriString)) {
                                item = owner.cacheService.getCacheItem(uriString);
                                // A row marked downloaded whose file is gone, or whose storage is
                                // unavailable, loses its downloaded flag.
                                if (item.downloaded) {
                                    if (!(storageAvailable && owner.cachedFileExists(item.fileName))) {
                                        owner.cacheService.setItemFlag(uriString, false);
                                        updatedUi = true;
                                    }
                                }
                                else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && owner.cachedFileExists(item.fileName)) {
                                        owner.cacheService.setItemFlag(uriString, true);
                                    }
                                    else {
                                        owner.cacheService.setItemStatus(uriString, CacheItem.CacheState.NONE);
                                    }
                                    updatedUi = true;
                                }

                                // The status is read from the record fetched at the top of this
                                // pass.
                                state = item.state;
                                // Queued rows start downloading only while storage is mounted and
                                // only for downloadable, non-live tracks; otherwise they stay
                                // queued for a later run.
                                if (storageMounted && state == CacheItem.CacheState.QUEUED) {
                                    if (itemAtUri.isDownloadable() && !itemAtUri.type.isLiveStream()) {
                                        owner.cacheService.downloadFile(itemAtUri.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
                                        (!isPlayingThisList || !isCurrentTrack)) {
                                    owner.cacheService.setItemStatus(uriString, CacheItem.CacheState.STOPPED);
                                    updatedUi = true;
                                }
                            }

                            // The service's current row is stamped with STREAMING, PLAYING or
                            // PAUSED; because this marks a change on each run while playing, the
                            // list is refreshed after every run during playback.
                            if (isPlayingThisList && isCurrentTrack) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.cacheService.setItemStatus(uriString, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        owner.cacheService.setItemStatus(uriString, CacheItem.CacheState.PLAYING);
                                    }
                                    updatedUi = true;
                                }
                                else if (owner.audioService.isPaused()) {
                                    owner.cacheService.setItemStatus(uriString, CacheItem.CacheState.PAUSED);
                                    updatedUi = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Same file reconciliation as the first branch without the playing-status
                    // steps; changes to one copy of these checks need to be made to the other.
                    final int count = owner.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        itemAtUri = owner.playlist.getItem(i);
                        if (itemAtUri != null) {
                            uriString = itemAtUri.uri;
                            if (owner.cacheService.isTracked(uriString)) {
                                item = owner.cacheService.getCacheItem(uriString);
                                if (item.downloaded) {
                                    if (!(storageAvailable && owner.cachedFileExists(item.fileName))) {
                                        owner.cacheService.setItemFlag(uriString, false);
                                        updatedUi = true;
                                    }
                                }
                                else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && owner.cachedFileExists(item.fileName)) {
                                        owner.cacheService.setItemFlag(uriString, true);
                                    }
                                    else {
                                        owner.cacheService.setItemStatus(uriString, CacheItem.CacheState.NONE);
                                    }
                                    updatedUi = true;
                                }
                            }
                        }
                    }
                }
            }

            return updatedUi;
        }

        @Override
        protected void onPostExecute(Boolean updatedUi) {
            // Runs on the UI thread; a cancelled task or a run with no changes leaves the list
            // untouched, otherwise the whole data set is redrawn because changed rows are not
            // tracked individually.
            if (!isCancelled() && updatedUi) {
                if (owner.playlistView != null) {
                    RecyclerView.Adapter adapter = owner.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    private static boolean sFirstLaunch = true;
    /**
     * Shared across instances of this screen and consulted by isParentReachable.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

    /**
     * Last text given to setTrackTitle, kept even when the view is missing; it is saved across
     * recreation and compared with the no_track string to decide whether the title should be
     * refreshed or cleared.
     */
    private String statusText;
    /**
     * True while the track info dialog is up; it is saved across recreation and makes onCreate ask
     * for a playlist load with no maximum age.
     */
    boolean showingTrackInfo;
    /**
     * Row to play from the launch intent's AutoPlayTrack extra, -1 for none; it is consumed once
     * by onServiceConnected or bindPlaylist, whichever sees both the playlist and the service
     * first.
     */
    private int autoPlayTrack = -1;
    /**
     * True only on a fresh launch that did not come from the notification; it starts the first
     * track once the playlist and service are both ready, then clears.
     */
    private boolean autoStartPending;
    /**
     * Set when a configuration-change instance is retained and cleared again in onPause.
     */
    private boolean retainedInstance;

    protected RecyclerView playlistView;
    protected LinearLayoutManager playlistLayout;

    /**
     * Replaced wholesale when the playlist manager broadcasts a load or expansion, and swapped for
     * the service's own instance in onServiceConnected when both describe the same list, so the
     * two may share one object.
     */
    private Playlist playlist;

    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    /* Audio services */
    private AudioService audioService;
    private AudioCacheService cacheService;

    private View trackInfoView;
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * volatile so a value written on one thread is seen on another; isNewHtml compares stream URIs
     * against it.
     */
    volatile String lastBadHtml;
    private Audio95260.CacheSyncTask cacheSyncTask;

    /**
     * The track info fields are kept so the dialog can be refilled after recreation;
     * onSaveInstanceState and onCreate carry them under the matching keys.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Decides whether the refresh item stays in the options menu; it is set only for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    private MenuItem refreshMenuItem;
    /**
     * Set when startRefreshing runs before the menu exists, so onCreateOptionsMenu can start the
     * spinner once the refresh item is available.
     */
    private boolean startProgressWhenReady;

    /**
     * One toast is reused so quick repeated taps replace its text instead of queueing several
     * toasts.
     */
    private Toast toast = null;

    /**
     * Defaults until applyThemeColors resolves the theme or toolbar colors; primary tints active
     * controls and secondary tints inactive indicators.
     */
    private int primaryColor = 0xdfffffff; // Player text color
    private int secondaryColor = 0xdfffffff;

    /**
     * serviceBinding stops onStart and playTrackAt from issuing a second bindService while one is
     * pending; onStop resets both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean blinkState = false;

    /**
     * Created with the activity on the main thread, so runnables posted to it update the dialogs
     * on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Rotation of the default display when this instance was created, -1 if the display was
     * unavailable.
     */
    private int displayRotation = -1;

    private AudioCallbacks cacheLink;

    /**
     * Connection for the playback service: once connected it reconciles this screen's playlist
     * with the service's and fires any pending autoplay.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder hands over a reference whose get() can return null, which is why the
            // steps below check audioService again.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // The controls are refreshed first; if the service is paused on this list the current
            // time starts blinking to show the paused state.
            updatePlaybackUi();
            if (audioService != null && isPlayingThisPlaylist() &&
                    audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // An empty service gets this list; a service holding the same list has its instance
            // adopted here, keeping its current index and state, and the adapter switches to it; a
            // service playing another list is left alone.
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setCachingEnabled(false);
                }
                else {
                    boolean sameList = playlist.isSamePlaylist(serviceList);
                    if (sameList) {
                        playlist = serviceList;
                        audioService.playerType = 0;
                        audioService.setCachingEnabled(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }

                // An explicit track plays unconditionally; the first-track autostart plays only if
                // the service is stopped, or paused on a different list, so reopening the screen
                // does not interrupt what is playing.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1; // Clear it to not autoplay again
                    autoStartPending = false;
                }
                else {
                    if (autoStartPending) {
                        if (audioService.isStopped() ||
                                (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                            playTrackAt(0);
                        }
                        autoStartPending = false;
                    }
                }
            }
            // Indicators are redrawn now that the service and playlist are available for the mode
            // lookup's fallback.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its last reference until
            // onDestroy.
            serviceBound = false;
        }
    };

    private boolean cacheBound;
    /**
     * Connection for the download cache service; on connect it selects the shared cache file and
     * then merges this screen's own cache file into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            cacheService.selectCache("audio_cache.dat");
            cacheService.loadAndMerge(PlayerVersion + "_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheLink = null;
        }
    };

    /**
     * Each tick flips the current-time label between visible and invisible; resetTimeBlink stops
     * the timer and forces the label visible again.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkState) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Redraws the seek bar and elapsed time, then reposts itself one second later only while the
     * service is playing, so it stops by itself on pause or stop, or when onStop clears seekBar.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                final int currentPosition = audioService.getCurrentPosition();
                // -1 means the service has no position yet; the label then shows 0:00.
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormatter.format(currentPosition));
                }
                else {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000 /* milliseconds */);
                }
            }
        }
    };

    @Override
    protected boolean isParentReachable() {
        // Whether the parent screen can be reached is answered by the shared helper with the
        // "material" key.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio95260_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Wires the controls, restores saved state, then either builds the playlist from resources or
     * asks the playlist manager for it; the playback service is bound later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keep a broadcast manager ready for the life of this activity instance.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio95260_activity_title);

        // The controls layout comes from a stub; NO_ID keeps the inflated root's own ID, and the
        // stub is hidden if inflation produced nothing.
        ViewStub stubView = (ViewStub) findViewById(R.id.music_controls);
        if (stubView != null) {
            stubView.setLayoutResource(R.layout.music_controls);
            stubView.setInflatedId(View.NO_ID);
            View view = stubView.inflate();
            if (view == null) {
                stubView.setVisibility(View.GONE);
            }
        }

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

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The layout manager must be set before an adapter is attached in bindPlaylist.
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        playlistLayout = new LinearLayoutManager(this);
        playlistView.setLayoutManager(playlistLayout);

        if (defaultTitleId == -1) {
            defaultTitleId = AppInfo.getAppNameResId(this);
        }

        boolean hasTrackInfoTaskRunning = false;

        // A saved trackInfoItem means a lookup was in progress before recreation, which also
        // forces a fresh playlist load below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                hasTrackInfoTaskRunning = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;

        // The autoplay extra is read only on a fresh start, so rotating the screen does not
        // restart the same track.
        Intent intent = getIntent();
        if (intent != null) {
            if (savedInstanceState == null) {
                autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            }
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Example: a first launch from the launcher gives true, a launch from the notification or
        // any recreation gives false.
        autoStartPending = savedInstanceState == null && !fromNotification;

        // Three paths: manager idle and list expandable, so load through the manager; manager idle
        // and list static, so build it here; manager busy, so only work out expandability on a
        // fresh start and show the spinner if it is expanding.
        if (!Audio95260_PlaylistManager.isLoadingOrExpanding(this)) {
            // Playlist may be expandable depending on the presence of track type
            // entries in the track_types array resource for the playlist.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio95260_track_types, R.array.Audio95260_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Maximum age is 0 while track info is shown or was being fetched, otherwise 24 *
                // 60 * 60 * 1000 = 86,400,000 ms, one day, which still fits in an int before
                // widening to long.
                final long maxAgeMilliSecs = showingTrackInfo || hasTrackInfoTaskRunning ? 0 : 24 * 60 * 60 * 1000;
                requestPlaylistLoad(maxAgeMilliSecs);
            }
            else {
                // Otherwise the playlist is static and built from its files, titles,
                // descriptions and types arrays.
                final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The folder is the assets path prefix used when opening track files, as in
                // onPrepareDialog.
                builder.folder = "Audio95260/playlist_6";
                final Playlist.PlaylistBuilder loaded = builder.addTracks(this,
                        R.array.Audio95260_track_files,
                        R.array.Audio95260_track_titles,
                        R.array.Audio95260_track_descriptions,
                        R.array.Audio95260_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                // The class name serves as the playlist ID, the same ID expandPlaylist gives its
                // builder.
                loaded.id = getClass().getName();
                playlist = loaded.build();
                bindPlaylist();
            }
        }
        else {
            // If the playlist manager is running then try to determine
            // for ourselves whether the list is expandable for retry
            // purposes.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio95260_track_types, R.array.Audio95260_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio95260_PlaylistManager.isExpanding(this)) {
                startRefreshing();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout container = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, container);

        // Determine initial orientation we are starting in, which may not
        // be the same as the device default orientation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Init for color not loaded.
        applyThemeColors(-1);
    }

    /**
     * -1 asks for the primary color from the toolbar theme attribute; any other value is used as
     * given. The secondary color is then resolved from the same theme against that primary,
     * falling back to the primary itself.
     */
    private void applyThemeColors(int primaryColorResolved) {
        if (primaryColorResolved == -1) {
            int attr = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (attr != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, attr));
            }
        }
        else {
            primaryColor = primaryColorResolved;
        }

        // Secondary color defaults to the primary color.
        secondaryColor = primaryColor;
        {
            final int attr = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (attr != 0) {
                secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, attr), primaryColor);
            }
        }

        // Play, pause, previous, next, title and times take the primary color; shuffle and repeat
        // take the secondary color until their indicators mark an active mode.
        ImageView btn = (ImageView) findViewById(R.id.play);
        if (btn != null) {
            btn.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        btn = (ImageView) findViewById(R.id.pause);
        if (btn != null) {
            btn.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        btn = (ImageView) findViewById(R.id.prev);
        if (btn != null) {
            btn.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        btn = (ImageView) findViewById(R.id.next);
        if (btn != null) {
            btn.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        btn = (ImageView) findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            btn.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        btn = (ImageView) findViewById(R.id.indicator_repeat);
        if (btn != null) {
            btn.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

    }

    /**
     * A swatch of -1 means none was found and the background stays as it is; the colors are
     * reapplied either way, and a toolbar color of -1 falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int mutedDarkSwatch, int toolbarSwapColor) {
        if (mutedDarkSwatch != -1) {
            swatchColor = mutedDarkSwatch;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(swatchColor);
            }
        }

        applyThemeColors(toolbarSwapColor);
    }

    /**
     * Yields "audio_event".
     */
    private static String getAnalyticsEventName() {
        String eventName = "Audio".toLowerCase() + "_event";
        return eventName;
    }

    /**
     * Reads the player type, binds the playback service once and registers the three local
     * receivers; the UI is refreshed straight away and again when the service connects.
     */
    @Override
    public void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        // Guarded so a bind still pending from playTrackAt is not doubled.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent audioIntent = new Intent("com.mivorio.dev540689.app529331.audio.action.START", null, this,
                    AudioService.class);
            // Player type 0 matches the playerType the rest of this class assigns to the service.
            audioIntent.putExtra("com.mivorio.dev540689.app529331.extra.PLAYER_TYPE", 0);
            bindService(audioIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when null; onStop unregisters and nulls it, so one
        // start registers it once.
        if (audioReceiver == null) {
            IntentFilter audioIntentFilter = new IntentFilter("com.mivorio.dev540689.app529331.broadcast.STATE_CHANGED");
            audioIntentFilter.addAction("com.mivorio.dev540689.app529331.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioIntentFilter.addAction("com.mivorio.dev540689.app529331.broadcast.POSITION_CHANGED");
            audioIntentFilter.addAction("com.mivorio.dev540689.app529331.broadcast.TRACK_CHANGED");
            audioIntentFilter.addAction("com.mivorio.dev540689.app529331.broadcast.ERROR");
            audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, audioIntentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            final IntentFilter ringtoneFilter =
                    new IntentFilter("com.mivorio.dev540689.app529331.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev540689.app529331.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            final IntentFilter playlistMgrFilter =
                    new IntentFilter("com.mivorio.dev540689.app529331.Audio95260.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistMgrFilter.addAction("com.mivorio.dev540689.app529331.Audio95260.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistMgrFilter.addAction("com.mivorio.dev540689.app529331.Audio95260.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistMgrFilter.addAction("com.mivorio.dev540689.app529331.Audio95260.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistMgrFilter.addAction("com.mivorio.dev540689.app529331.Audio95260.PlaylistManager.broadcast.ERROR");
            playlistMgrFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistMgrFilter);
            }
        }

        // Update the state of the custom Now Playing UI.
        updatePlaybackUi();
    }

    /**
     * For expandable playlists, returning to the screen checks the manager's saved status: an
     * expanded list is expanded again, and a saved one is reloaded if at most a day old (24l keeps
     * the product in long arithmetic).
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio95260_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(24l * 60 * 60 * 1000);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Saves the scroll position, playback state and current index on every pause.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListState();
        retainedInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        final LinearLayout container = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, container);
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding, cancels the sync
     * task, unbinds the service, unregisters the receivers, drops view references and stops the
     * spinner.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio95260_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Get rid of GUI controls references and stop the view refresh.
        trackTitleView = null;
        // With seekBar null the progress runnable stops at its next tick.
        seekBar = null;

        stopRefreshing();
    }

    /**
     * Cancels a running metadata lookup and clears its item; the service reference is released
     * here rather than in onStop.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        // Release references we should not save/restore with this activity instance.
        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys read back in onCreate; the dialog's scroll offset is captured only while the
     * info dialog is showing and has a scroll view.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        if (trackInfoItem != null) {
            state.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);
        state.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }


    /**
     * Hands the manager an empty playlist carrying this screen's folder, modes and ID through the
     * static slot, then starts the EXPAND action with the resource array IDs and asks for a save
     * afterwards. The spinner runs until PLAYLIST_EXPANDED or an expansion error arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev540689.app529331.Audio95260.PlaylistManager.action.EXPAND", null, getApplicationContext(),
                Audio95260_PlaylistManager.class);

        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio95260/playlist_6";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio95260_PlaylistManager.setLastPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.FILES_RES_ID", R.array.Audio95260_track_files);
        intent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio95260_track_titles);
        intent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio95260_track_descriptions);
        intent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio95260_track_types);
        intent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.FILENAME", PlaylistFilename);
        intent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshing();
    }

    /**
     * Attaches the current playlist to the list, creating the adapter on first use and swapping
     * its list afterwards, and restores the saved scroll row. If the service is connected it then
     * consumes the pending autoplay; otherwise onServiceConnected does that later.
     */
    private void bindPlaylist() {
        if (playlistView == null) {
            return;
        }

        PlaylistAdapter adapter;
        if (playlistView.getAdapter() == null) {
            adapter = new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio95260);
            playlistView.setAdapter(adapter);
        }
        else {
            adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListScroll();

        if (playlist != null && audioService != null) {
            boolean isTheSameList;

            if (autoPlayTrack >= 0) { // Start with specific track, if we can.
                isTheSameList = playlist.isSamePlaylist(audioService.getPlaylist());
                // The requested track plays only if the service is stopped or paused on a
                // different list; the request is dropped either way.
                if (audioService.isStopped() || (audioService.isPaused() && !isTheSameList)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (autoStartPending) { // Start with first track, if we can.
                isTheSameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isTheSameList)) {
                    playTrackAt(0); // Start with first song.
                }
            }
            else {
                // Nothing was pending, so autoStartPending is left as it is.
                return;
            }
            autoStartPending = false;
        }
    }

    /**
     * Negative positions, such as an adapter's no-position value, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrackAt(position);

            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Audio", "Play", PlayerVersion);
        }
    }

    /**
     * Moves the playlist to the row and, when the row exists and the service is connected, gives
     * the service this list and starts its play action for that index. Without a service only the
     * index moves.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        final PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        final AudioItem item = adapter != null ? adapter.getItem(position) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setCachingEnabled(false);
            final Intent startIntent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            startIntent.putExtra("com.mivorio.dev540689.app529331.extra.TRACK_INDEX", position);
            startService(startIntent);
            // Clearing the title view makes updatePlaybackUi take the new title from the service
            // instead of keeping the old one.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                // Update the UI to the fact the audio service is binding
                updatePlaybackUi();
            }
        }
    }

    /**
     * Both modes live in this one preferences file, under the REPEAT_MODE and PLAYLIST_MODE keys.
     */
    private SharedPreferences getPlaybackPrefs() {
        final SharedPreferences prefs =
                getSharedPreferences("com.mivorio.dev540689.app529331.AudioActivity", Context.MODE_PRIVATE);
        return prefs;
    }

    /**
     * Applies the mode to the service and the local list, redraws the indicator, then stores the
     * name with a synchronous commit; a non-empty message is shown as a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);
        final SharedPreferences prefs = getPlaybackPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Sets the mode on the local list and reshuffles it when turning shuffle on, then does the
     * same for the service's list, stores the mode and shows the message.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
        Playlist serviceList = null;

        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null) {
            // Set the corresponding mode.
            serviceList.shuffleMode = mode;
            // Reshuffle the service playlist when shuffle is on and it does not
            // match this playlist, or when there is no playlist here.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !serviceList.hasSameOrder(playlist) : true)) {
                serviceList.shuffle();
            }
        }

        updateShuffleIndicator(mode);
        final SharedPreferences prefs = getPlaybackPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * The stored preference wins; the playlist, then the service, then OFF are fallbacks used only
     * when the preferences are unavailable, since the stored lookup has its own default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatModePref();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShuffleModePref();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * A missing key gives OFF; a stored name that is no enum constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.RepeatMode loadRepeatModePref() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPlaybackPrefs();
        if (prefs != null) {
            final String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(name);
        }
        return mode;
    }

    /**
     * A missing key gives SEQUENTIAL; an unknown stored name makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.ShuffleMode loadShuffleModePref() {
        Playlist.ShuffleMode mode = null;
        final SharedPreferences prefs = getPlaybackPrefs();
        if (prefs != null) {
            final String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(name);
        }
        return mode;
    }

    /**
     * Reads the row saved by saveListState from this activity's private preferences, defaulting to
     * the top row.
     */
    private void restoreListScroll() {
        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0); // Default to first row.
            if (playlistLayout != null) {
                playlistLayout.scrollToPosition(position);
            }
        }
    }

    /**
     * Stores the first fully visible row, so a row cut off at the top is not the one restored;
     * with no such row, 0 is stored. Playback state and current index are saved alongside when a
     * playlist exists.
     */
    private void saveListState() {

        if (playlistLayout != null) {
            // Store the first completely visible row, in case only a partial row
            // is currently visible at the top.
            int position = playlistLayout.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Configure share menu item if it is currently enabled.
        if (shareOptionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh action is only offered for expandable playlists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshing();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Checks the submenu item matching the current shuffle and repeat modes each time the menu
     * opens, so it reflects changes made with the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem topItem = menu.findItem(R.id.shuffle_mode);
        if (topItem != null) {
            SubMenu subMenu = topItem.getSubMenu();
            if (subMenu != null) {
                final Playlist.ShuffleMode mode = getShuffleMode();
                int itemId;
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    itemId = R.id.shuffle_mode_off;
                }
                else {
                    itemId = R.id.shuffle_mode_on;
                }
                MenuItem item = subMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        topItem = menu.findItem(R.id.repeat_mode);
        if (topItem != null) {
            SubMenu subMenu = topItem.getSubMenu();
            if (subMenu != null) {
                final Playlist.RepeatMode mode = getRepeatMode();
                int itemId;
                switch (mode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem item = subMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Items not fully handled here are passed on to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            // The repeat choices are applied only with a playlist; without one they fall through
            // to the superclass.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else {
                    handled = false;
                }
                break;

            // The shuffle choices change the mode and are also passed to the superclass, because
            // handled stays false.
            case R.id.shuffle_mode_on:
                handled = false;
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                handled = false;
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // The shared text prefers the service's now-playing text, unless it is the no_track
            // string, with the URL added when the item shows it; next the playlist's current row;
            // last the app name. Example: now-playing text "Intro" and a URL-showing item give the
            // listening_to text with "Intro" followed by a space and the URI.
            case R.id.share: {
                String msg = "";

                if (audioService != null && audioService.hasTrack()) {
                    final String titleText = audioService.getNowPlayingText();
                    if (titleText != null && titleText.length() > 0 &&
                            !titleText.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, titleText);
                    }
                    final AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.showsUrl()) {
                        if (msg.length() > 0) {
                            msg += " ";
                        }
                        msg += item2.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    final AudioItem item2 = playlist.getCurrentItem();
                    msg = formatNowPlaying(item2);
                }

                if (msg.length() == 0) {
                    msg = getString(R.string.listening_to, AppInfo.getAppName(this, defaultTitleId));
                }
                final Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(shareIntent);
            }
            break;

            // The scroll row is saved first so the list returns to it after the expanded playlist
            // is rebound.
            case R.id.refresh: {
                saveListState();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Audio", "Refresh", PlayerVersion);
            }
            break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
                break;

            default:
                handled = false;
                break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * False whenever the service or the playlist is missing.
     */
    private boolean isPlayingThisPlaylist() {
        boolean isPlayingThisList = false;

        if (audioService != null && playlist != null) {
            isPlayingThisList = playlist.isSamePlaylist(audioService.getPlaylist());
        }

        return isPlayingThisList;
    }

    /**
     * Builds the row menu only for a valid row; each item's ID is the row position, the title
     * comes from the track, and the ringtone choice appears only on phone devices.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {

        if (playlist != null && playlist.isValidIndex(position)) {
            final AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && isPhoneDevice()) {
                menu.add(MENU_GROUP_RINGTONE, position, 0,
                        R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(MENU_GROUP_NOTIFICATION, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The item ID carries the row position and the group ID the action; an ID of -1 and unknown
     * groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;

        final int position = item.getItemId();
        if (position != -1) {
            final int menuGroupId = item.getGroupId();
            switch (menuGroupId) {
                // Only the item is stored here; onPrepareDialog for the wait dialog starts the
                // actual lookup.
                case MENU_GROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            trackInfoItem = trackItem;
                            showDialog(DIALOG_TRACK_INFO_WAIT);
                        }
                    }
                    break;

                // Each system sound choice first needs the write-settings access and then the
                // storage permission; ensureStoragePermission continues the flow and
                // requestWriteSettings resumes it from onActivityResult.
                case MENU_GROUP_RINGTONE:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(PERMISSION_REQUEST_RINGTONE, position);
                        }
                        else {
                            requestWriteSettings(PERMISSION_REQUEST_RINGTONE, position);
                        }
                    }
                    break;

                case MENU_GROUP_NOTIFICATION:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(PERMISSION_REQUEST_NOTIFICATION, position);
                        }
                        else {
                            requestWriteSettings(PERMISSION_REQUEST_NOTIFICATION, position);
                        }
                    }
                    break;

                case MENU_GROUP_ALARM:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(PERMISSION_REQUEST_ALARM, position);
                        }
                        else {
                            requestWriteSettings(PERMISSION_REQUEST_ALARM, position);
                        }
                    }
                    break;

                case MENU_GROUP_SHARE:
                    if (shareMenuEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            final AudioItem shareItem = playlist.getItem(position);
                            if (shareItem != null) {
                                String msg = formatNowPlaying(shareItem);
                                if (msg.length() == 0) {
                                    msg = getString(R.string.listening_to,
                                            AppInfo.getAppName(this, defaultTitleId));
                                }
                                intent = new Intent();
                                intent.setAction(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, msg);
                            }
                            else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                    .show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                // Wraps a PLAY intent for this row in a PendingIntent that the cache service fires
                // once the file is cached, with a second PendingIntent that reloads the playlist
                // file. Fresh request codes from IdGenerator keep each PendingIntent from matching
                // an earlier one.
                case MENU_GROUP_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem playItem = playlist.getItem(position);
                        if (playItem != null && playItem.isDownloadable() && !playItem.type.isLiveStream()) {
                            // Download this track and play it as soon as it is cached.
                            final int intentId = IdGenerator.next();
                            final Playlist list = playlist;
                            final String title = playItem.title;
                            final Intent startIntent = new Intent("com.mivorio.dev540689.app529331.audio.action.PLAY", null, this,
                                    AudioService.class);
                            startIntent.putExtra("com.mivorio.dev540689.app529331.extra.TRACK_INDEX", position);
                            startIntent.putExtra("com.mivorio.dev540689.app529331.extra.PLAYER_TYPE", 0);
                            if (list != null) {
                                startIntent.putExtra("com.mivorio.dev540689.app529331.extra.PLAYLIST_ID", list.id);
                            }
                            startIntent.putExtra("com.mivorio.dev540689.app529331.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio95260_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                startIntent.putExtra("com.mivorio.dev540689.app529331.extra.TITLE", title);
                            }
                            final Intent loadIntent = Audio95260_PlaylistManager.createLoadIntent(this, PlaylistFilename);
                            PendingIntent pendingLoadIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                            startIntent.putExtra("com.mivorio.dev540689.app529331.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);
                            final PendingIntent pendingIntent = PendingIntent.getService(this, intentId, startIntent, 0);
                            if (pendingIntent != null) {
                                // A connected cache service takes the request directly; otherwise
                                // it is queued by starting the cache service with a DOWNLOAD
                                // intent carrying the autoplay intent.
                                if (cacheService != null) {
                                    cacheService.startDownload(playItem.uri, false, true, pendingIntent);
                                }
                                else {
                                    // Queue request to download this item and then
                                    // play as soon as it is cached.
                                    final Intent queueIntent = new Intent("com.mivorio.dev540689.app529331.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    queueIntent.putExtra("com.mivorio.dev540689.app529331.extra.FROM_URI", playItem.uri);
                                    queueIntent.putExtra("com.mivorio.dev540689.app529331.extra.AUTOPLAY", true);
                                    queueIntent.putExtra("com.mivorio.dev540689.app529331.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(queueIntent);
                                }

                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                                Analytics.trackEvent("Audio", "Play", PlayerVersion);
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                // Same download as above without autoplay, again queued through an intent when the
                // cache service is not connected.
                case MENU_GROUP_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem downloadItem = playlist.getItem(position);
                        if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadFile(downloadItem.uri);
                            }
                            else {
                                final Intent queueIntent = new Intent("com.mivorio.dev540689.app529331.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                queueIntent.putExtra("com.mivorio.dev540689.app529331.extra.FROM_URI", downloadItem.uri);
                                queueIntent.putExtra("com.mivorio.dev540689.app529331.extra.AUTOPLAY", false);
                                startService(queueIntent);
                            }
                        }
                    }
                    break;

                // Cancelling needs the connected cache service; there is no queued fallback.
                case MENU_GROUP_CANCEL_DOWNLOAD:
                    if (playlist != null && cacheService != null) {
                        AudioItem cancelItem = playlist.getItem(position);
                        if (cancelItem != null) {
                            cacheService.cancelDownload(cancelItem.uri);
                        }
                    }
                    break;

                case MENU_GROUP_PLAY: {
                    playTrackAt(position);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Audio", "Play", PlayerVersion);
                }
                break;

                case MENU_GROUP_PLAY_NOW: {
                    playTrackAt(position);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Audio", "Play", PlayerVersion);
                }
                break;

                // Pause and stop act only when the row is the current track of the list the
                // service is playing; any other row is ignored.
                case MENU_GROUP_PAUSE:
                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
                        audioService.playerType = 0;
                        audioService.setCachingEnabled(false);
                        startService(new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass()));
                    }
                    break;

                case MENU_GROUP_STOP:
                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
                        audioService.playerType = 0;
                        audioService.setCachingEnabled(false);
                        startService(new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass()));
                    }
                    break;

                // The current track is rewound in the player and its stored progress reset; any
                // other row only has its stored progress reset, which needs the cache service. The
                // list is redrawn when something changed.
                case MENU_GROUP_RESTART:
                    if (audioService != null && playlist != null) {
                        boolean needNotification = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            // Rewind the current track to its start.
                            audioService.playerType = 0;
                            audioService.setCachingEnabled(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getItemUri(position), 0);
                            }
                            needNotification = true;
                        }
                        else if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getItemUri(position), 0);
                            needNotification = true;
                        }

                        if (needNotification) {
                            final RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Deletes the cached copy through the connected service or, failing that, through
                // a DELETE intent.
                case MENU_GROUP_DELETE_THIS:
                    if (playlist != null) {
                        AudioItem deleteItem = playlist.getItem(position);
                        if (deleteItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(deleteItem.uri);
                            }
                            else {
                                final Intent deleteIntent = new Intent("com.mivorio.dev540689.app529331.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev540689.app529331.extra.FROM_URI", deleteItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;

                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        }
        else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Checks the storage permission and sets the system sound once it is granted.
     */
    private void ensureStoragePermission(int requestCode, int trackIndex) {
        // The pending values are stored first because the permission result arrives later,
        // possibly after the rationale dialog.
        pendingPermissionRequest = requestCode;
        pendingTrackIndex = trackIndex;
        int permissionCheck = ContextCompat.checkSelfPermission(this, storagePermissionName);
        // Without the permission the method only shows the rationale or requests it and returns;
        // onRequestPermissionsResult sets the sound once granted.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, storagePermissionName)) {
                final String permissionRequest = getString(R.string.file_save_permission_request);
                showPermissionRationale(permissionRequest,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The stored pending code is used because the click comes
                                        // later, after this method has returned.
                                        ActivityCompat.requestPermissions(Audio95260.this,
                                                new String[]{storagePermissionName},
                                                pendingPermissionRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[]{storagePermissionName}, requestCode);
            }
            return;
        }

        // Already granted: the sound is set at once and the pending values are cleared.
        switch (requestCode) {
            case PERMISSION_REQUEST_RINGTONE:
                setSystemSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case PERMISSION_REQUEST_NOTIFICATION:
                setSystemSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case PERMISSION_REQUEST_ALARM:
                setSystemSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
        }
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * The same click listener serves both buttons and tells them apart by the which argument;
     * dismissing the dialog goes to the cancel listener.
     */
    private void showPermissionRationale(String permissionRequest, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).
                setMessage(permissionRequest).
                setPositiveButton(android.R.string.ok, clickListener).
                setNegativeButton(android.R.string.cancel, clickListener).
                setOnCancelListener(onCancelListener).
                create().
                show();
    }

    /**
     * An empty result array means the request was cancelled; the row comes from pendingTrackIndex,
     * and both pending values are cleared whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_REQUEST_NOTIFICATION:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_REQUEST_ALARM:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                // Other requests.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Explains the need, then opens the system write-settings screen for this package; the answer
     * arrives in onActivityResult under ACTIVITY_REQUEST_WRITE_SETTINGS.
     */
    private void requestWriteSettings(int requestCode, int position) {
        pendingPermissionRequest = requestCode;
        pendingTrackIndex = position;
        final String permissionRequest = getString(R.string.write_settings_permission_request);
        showPermissionRationale(permissionRequest,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                final Intent intent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev540689.app529331"));
                                startActivityForResult(intent, ACTIVITY_REQUEST_WRITE_SETTINGS);
                            }
                            break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Below API 23 (M) the write-settings access is not a separate runtime grant, so this is true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                Settings.System.canWrite(Audio95260.this) : true;
    }

    void resetTrackInfo() {
        trackInfoItem = null;
    }

    void refreshTrackInfoFields() {
        trackInfoScrollY = 0;
    }

    void dismissTrackInfoLoading() {
        trackInfoTask = null;
    }

    /**
     * Clears the lookup state, then on the UI thread swaps the wait dialog for the info dialog.
     * Example: an item titled "Radio" with stream song "Song A" gets the title "Radio", two line
     * breaks, "Song A". Artist, album and year are blanked, so their sections are hidden.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_TRACK_INFO_WAIT);
                    // The empty sentinel is compared by reference, so only that instance counts as
                    // no stream data.
                    if (info == null || info == ShoutcastInfo.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else {
                        String newLine = System.getProperty("line.separator");

                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newLine + newLine + info.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }

                        // The stream lines list online or offline status, current and unique
                        // listeners, peak and maximum listeners, and bitrate, one per line.
                        trackInfoShoutcast = getString(info.status != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline) +
                                newLine +
                                getString(R.string.metadata_current_listeners,
                                        info.currentListeners, info.uniqueListeners) +
                                newLine +
                                getString(R.string.metadata_peak_listeners,
                                        info.peakListeners) +
                                newLine +
                                getString(R.string.metadata_max_listeners,
                                        info.maxListeners) +
                                newLine +
                                getString(R.string.metadata_bitrate,
                                        info.bitrate);
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * True only for a non-null URI that differs from lastBadHtml.
     */
    private boolean isNewHtml(String html) {
        boolean isNew = html != null && !html.equals(lastBadHtml);
        return isNew;
    }

    /**
     * Managed dialogs are built once per ID and reused by later showDialog calls; onPrepareDialog
     * refills them each time they are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_TRACK_INFO:
                // Kept so onPrepareDialog can fill the fields and onSaveInstanceState can read the
                // scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;

            case DIALOG_TRACK_INFO_WAIT:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the wait dialog cancels the running lookup and removes the dialog so
                // the next request builds a fresh one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_TRACK_INFO_WAIT);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * For the info dialog, each section (heading, divider, text) is shown only when its text is
     * non-empty; for the wait dialog, the lookup matching the track type starts here.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    }
                    else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                final View artistTitleView = trackInfoView.findViewById(R.id.artist_heading);
                final View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                final TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistTitleView != null) {
                        artistTitleView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistTitleView != null) {
                        artistTitleView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                final View albumTitleView = trackInfoView.findViewById(R.id.album_heading);
                final View albumLineView = trackInfoView.findViewById(R.id.album_line);
                final TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumTitleView != null) {
                        albumTitleView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumTitleView != null) {
                        albumTitleView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                final View yearTitleView = trackInfoView.findViewById(R.id.year_heading);
                final View yearLineView = trackInfoView.findViewById(R.id.year_line);
                final TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearTitleView != null) {
                        yearTitleView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearTitleView != null) {
                        yearTitleView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                final View shoutcastTitleView = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastTitleView != null) {
                        shoutcastTitleView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastTitleView != null) {
                        shoutcastTitleView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                final View descriptionTitleView = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionTitleView != null) {
                        descriptionTitleView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the pending layout pass, when the
                            // text's height is known and the saved offset can be reached.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionTitleView != null) {
                        descriptionTitleView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DIALOG_TRACK_INFO_WAIT) {
            // Live streams with a URI not equal to lastBadHtml are queried remotely, other live
            // streams are shown at once with empty stream data; assets are read from the APK
            // through a file descriptor, and anything else by FileInfoTask. A missing item posts
            // the error runnable.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        trackInfoItem = item;
                        final MetadataListener callbacks =
                                new MetadataListener(this, item);
                        RemoteMetadataTask metadataTask = new RemoteMetadataTask(callbacks);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(item.uri);
                    }
                    else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                }
                else {
                    trackInfoItem = item;
                    final TrackInfoLoadedCallback callbacks =
                            new TrackInfoLoadedCallback(this, item);
                    if (item.isAsset()) {
                        AssetMetadataTask metadataTask = new AssetMetadataTask(callbacks);
                        trackInfoTask = metadataTask;
                        try {
                            String assetFilename = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Example: folder "Audio95260/playlist_6" and uri "a.mp3" give
                            // "Audio95260/playlist_6/a.mp3"; a null or empty folder leaves the
                            // bare file name.
                            String pathname = folder != null && !"".equals(folder) ? folder + "/" + assetFilename : assetFilename;
                            metadataTask.execute(getAssets().openFd(pathname));
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new TrackInfoFallback(this, item));
                            }
                        }
                    }
                    else {
                        FileInfoTask fileInfoTask = new FileInfoTask(callbacks);
                        trackInfoTask = fileInfoTask;
                        fileInfoTask.execute(item.uri);
                    }
                }
            }
            else {
                if (handler != null) {
                    handler.post(new TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    /**
     * Returning from the settings screen re-checks the access: if now granted and a request is
     * pending, the storage permission step continues; if not, the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == ACTIVITY_REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                    ensureStoragePermission(pendingPermissionRequest, pendingTrackIndex);
                }
            }
            else {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A missing telephony manager counts as a phone; only a phone type of NONE marks the device as
     * not a phone.
     */
    private boolean isPhoneDevice() {
        boolean isPhone = false;
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            isPhone = true;
        }
        return isPhone;
    }

    /**
     * Checks storage, playlist, row and stream type in turn, reporting each failure with a toast,
     * and otherwise starts SetRingtoneService with the item, its folder and the sound type.
     * Ringtones are refused on devices without telephony.
     */
    private void setSystemSound(int position, int type) {
        if (isStorageMounted()) {
            if (playlist != null) {
                final AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String typeName = ringtoneTypeName(type);
                        String errorMsg = getString(R.string.unable_to_set_live_stream, typeName);
                        Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
                    }
                    else {
                        // Block setting a ringtone on pure Wi-Fi devices.
                        boolean isPhone = isPhoneDevice();
                        if (!isPhone && type == RingtoneManager.TYPE_RINGTONE) {
                            String errorMsg = getString(R.string.unable_to_set_ringtone_on_wifi);
                            Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
                        }
                        else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.
                                    putExtra("com.mivorio.dev540689.app529331.SetRingtoneService.AUDIO_ITEM", item).
                                    putExtra("com.mivorio.dev540689.app529331.SetRingtoneService.AUDIO_FOLDER", playlist.folder).
                                    putExtra("com.mivorio.dev540689.app529331.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            String typeName = ringtoneTypeName(type);
            String errorMsg = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Throws IllegalArgumentException for any type other than the three RingtoneManager types that
     * callers here pass.
     */
    private String ringtoneTypeName(int type) {
        String typeName;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    /**
     * Returns true if the external storage is mounted and so writable.
     */
    private static boolean isStorageMounted() {
        boolean isMounted = false;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            isMounted = true;
        }
        return isMounted;
    }

    /**
     * Adds album, artist and year in parentheses, separated by commas, after the title, then the
     * URI when the item shows it, and wraps the result in the listening_to string. Example: title
     * "Intro", album "Live", artist "Band" gives "Intro (Live, Band)". With no title the URI, or
     * an empty string, is used instead.
     */
    private String formatNowPlaying(AudioItem item) {
        String title = "";

        if (item != null) {
            title = item.title;
            if (title != null && title.length() > 0) {
                final String album = item.album;
                final String artist = item.artist;
                final String year = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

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
                    }
                    else {
                        if (hasArtist) {
                            title += artist;
                            if (hasYear) {
                                title += ", " + year;
                            }
                        }
                        else {
                            if (hasYear) {
                                title += year;
                            }
                        }
                    }

                    title += ")";
                }

                if (item.showsUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
            }
            else {
                title = item.uri;
                if (title == null || title.length() == 0) {
                    title = "";
                }
            }
        }

        String msg = getString(R.string.listening_to, title);

        return msg;
    }

    /**
     * Maps each control button to an action; the play button gives the service this playlist and
     * plays its current index, or index 0 when there is no playlist.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            final int viewId = view.getId();

            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    final Intent startIntent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    startIntent.putExtra("com.mivorio.dev540689.app529331.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    startIntent.putExtra("com.mivorio.dev540689.app529331.extra.PLAYER_TYPE", 0);
                    startService(startIntent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Audio", "Play", PlayerVersion);
                }
            }
            else if (viewId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass()));
                }
            }
            else if (viewId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
            }
            else if (viewId == R.id.prev) {
                // When the service is playing this playlist it selects the track;
                // otherwise only the list position moves without starting playback.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass()));
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        final RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (viewId == R.id.next) {
                // When the service is playing this playlist it selects the track;
                // otherwise only the list position moves without starting playback.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass()));
                }
                else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        final RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (viewId == R.id.indicator_shuffle) {
                // The shuffle button toggles between sequential and shuffled, with a toast naming
                // the new mode.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (viewId == R.id.indicator_repeat) {
                // The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
                final Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Runtime permission checked before a track is copied out as a system sound.
     */
    private static final String storagePermissionName = "android.permission.WRITE_EXTERNAL_STORAGE";

    /**
     * Registered in onStart for the two sound-service actions and tells them apart by the action
     * string.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.mivorio.dev540689.app529331.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev540689.app529331.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Shows the progress action view on the refresh item; without the item yet, the request is
     * remembered for onCreateOptionsMenu.
     */
    private void startRefreshing() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress_action);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Removes the progress view and drops any remembered start.
     */
    private void stopRefreshing() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Re-finds the seek bar, then either mirrors the service's track (duration, position, title,
     * play or pause) when it is playing this list, or resets every control to the no-track state
     * and redraws the list.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) Audio95260.this.findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when none is on display, none is
                    // stored, or the stored one is the no_track text.
                    if (trackTitleView == null ||
                            statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    final int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    final int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        setTotalTime(TimeFormatter.format(totalTime));
                    }
                    else {
                        setTotalTime("0:00");
                    }

                    // The one-second progress loop is started only while playing; progressUpdater
                    // keeps it going.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000 /* milliseconds */);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // The listener is replaced on each refresh; only user drags seek, and only when
                // this list is the one playing, while the time label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });
                setPlayPauseVisible(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayPauseVisible(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetTimeBlink();
                final RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the manager to load the saved playlist file if it is no older than the given age; the
     * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter starts an
     * expansion.
     */
    private void requestPlaylistLoad(long maxAgeMilliSecs) {
        Intent intent = new Intent("com.mivorio.dev540689.app529331.Audio95260.PlaylistManager.action.LOAD", null, this,
                Audio95260_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.FILENAME", PlaylistFilename);
        intent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(intent);
    }

    /**
     * The list is handed over through the manager's static slot before the SAVE action starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev540689.app529331.Audio95260.PlaylistManager.action.SAVE", null, this,
                Audio95260_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.FILENAME", PlaylistFilename);
        Audio95260_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }

    /**
     * Gives the service the new list while keeping its place. If the service's list differs from
     * the old one and is not the same playlist as the new one, the service is left alone.
     * Otherwise the current index is carried over, located by item and then by URI when the
     * service's index does not match its current item. Example: the service plays a track at index
     * 4 and the new list has it at 6, so the new list's index becomes 6.
     */
    private void syncServicePlaylist(Playlist newList) {
        if (audioService != null && newList != null) {
            final Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                if (!serviceList.isEqualTo(playlist)) {
                    if (!serviceList.isSamePlaylist(newList)) {
                        return;
                    }
                    int currentIndex = serviceList.getCurrentIndex();
                    if (currentIndex == -1 ||
                            !AudioItem.areSame(serviceList.getItem(currentIndex), audioService.getCurrentItem())) {
                        final AudioItem oldItem = audioService.getCurrentItem();
                        if (oldItem != null) {
                            currentIndex = newList.indexOf(oldItem);
                            if (currentIndex == -1) {
                                currentIndex = newList.indexOfUri(oldItem.uri);
                            }
                        }
                        else {
                            currentIndex = -1;
                        }
                    }
                    if (newList.isValidIndex(currentIndex)) {
                        newList.setCurrentIndex(currentIndex);
                    }
                }
                // Always push the playing state into the new playlist.
                newList.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newList);
            audioService.playerType = 0;
        }
    }

    /**
     * Applies the playlist manager's results: a loaded or expanded list replaces this one, a
     * missing one triggers expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.mivorio.dev540689.app529331.Audio95260.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean isTheSameList = true;
                // Decided before the list is replaced: false with no service or when the service
                // holds another list, true when the service has no list at all.
                if (audioService == null ||
                        (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    isTheSameList = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadList = Audio95260_PlaylistManager.getLastPlaylist();
                if (loadList != null) {
                    playlist = loadList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    bindPlaylist();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is saved back so the file carries the modes just applied.
                    savePlaylist();
                    // True here implies the service exists, which is why audioService needs no
                    // null check.
                    if (isTheSameList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev540689.app529331.Audio95260.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("com.mivorio.dev540689.app529331.Audio95260.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isTheSameList = true;
                if (audioService == null ||
                        (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    isTheSameList = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadList = Audio95260_PlaylistManager.getLastPlaylist();
                if (loadList != null) {
                    playlist = loadList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    bindPlaylist();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (isTheSameList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                stopRefreshing();
            }
            else if ("com.mivorio.dev540689.app529331.Audio95260.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev540689.app529331.Audio95260.PlaylistManager.broadcast.ERROR".equals(action)) {
                // valueOf throws IllegalArgumentException if the status is not a PlaylistStatus
                // constant.
                String value = intent.getStringExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.STATUS");
                if (value != null) {
                    final PlaylistStatus status = PlaylistStatus.valueOf(value);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshing();
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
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
     * Mirrors playback broadcasts on the controls, but only while the service is playing this
     * screen's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                // Ignore all received broadcasts if we are not playing this list.
                return;
            }

            if ("com.mivorio.dev540689.app529331.broadcast.STATE_CHANGED".equals(action)) {
                String value = intent.getStringExtra("com.mivorio.dev540689.app529331.extra.STATE");
                intent.getIntExtra("com.mivorio.dev540689.app529331.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold a PlaybackState constant name; a missing extra makes
                // valueOf throw.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(value);

                switch (state) {
                    case Playing: {
                        updatePlaybackUi();
                        setPlayPauseVisible(true);
                        resetTimeBlink();
                    }
                    break;

                    case Paused:
                        setPlayPauseVisible(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    // The seek bar may have been dropped in onStop, so it is looked up again
                    // before being reset.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        setPlayPauseVisible(false);
                        resetTimeBlink();

                        // A real title on display is cleared; the no_track text is left as it is.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayPauseVisible(true);
                        resetTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        break;
                }

                // Every state change redraws the rows so their status icons follow the service.
                final RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev540689.app529331.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    final int position = intent.getIntExtra("com.mivorio.dev540689.app529331.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev540689.app529331.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text shows no_track; a text arriving while the service is stopped
                // clears a title already on display instead.
                String playingText = intent.getStringExtra("com.mivorio.dev540689.app529331.extra.NOW_PLAYING_TEXT");
                if (playingText == null || playingText.length() == 0) {
                    playingText = getString(R.string.no_track);
                }
                else {
                    // When stopped with a title already on display, clear it.
                    if (audioService != null &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            playingText = "";
                        }
                    }
                }
                setTrackTitle(playingText);
            }
            else if (!"com.mivorio.dev540689.app529331.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev540689.app529331.broadcast.ERROR".equals(action)) {
                final String errorStatus = intent.getStringExtra("com.mivorio.dev540689.app529331.extra.ERROR_MESSAGE");
                if (errorStatus != null) {
                    setTrackTitle(errorStatus);
                }
            }
        }
    }

    /**
     * Null or empty text shows nothing; otherwise the shared toast is created once and its text
     * replaced.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * The pause button shows, replacing play, only when playing is requested and the service is
     * playing this list.
     */
    private void setPlayPauseVisible(boolean play) {
        boolean showPause = play && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sequential mode resets the icon and tints it with the secondary color; shuffle keeps the
     * current icon and tints it with the primary color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {

        final ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            Drawable drawable;

            switch (mode) {
                case SEQUENTIAL: {
                    drawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    button.setImageDrawable(drawable);
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                }
                break;
                case SHUFFLE: {
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                }
                break;
                default: {
                    drawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    button.setImageDrawable(drawable);
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                }
                break;
            }
        }
    }

    /**
     * OFF shows the plain repeat icon in the secondary color, ONE_TRACK the repeat-one icon in
     * primary, ALL_TRACKS the plain icon in primary.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            Drawable drawable;

            switch (mode) {
                case OFF:
                    drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    imageView.setImageDrawable(drawable);
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    drawable = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    imageView.setImageDrawable(drawable);
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    imageView.setImageDrawable(drawable);
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    imageView.setImageDrawable(drawable);
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * The text is stored in statusText even when the view is missing, so it is still saved with
     * the instance state.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Does nothing until the time label has been looked up.
     */
    private void resetTimeBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * False without a cache service or with an empty path; otherwise checks the file at the path
     * the cache service maps the name to.
     */
    private boolean cachedFileExists(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getItemPath(path)).exists();
    }

}
