/*
 * Shows a list of audio tracks and drives a bound AudioService for playback, with an
 * AudioCacheService for downloads and cached files. onCreate either builds a fixed playlist from
 * resource arrays or asks Audio95286_PlaylistManager to load or expand one, and the manager's
 * results come back as local broadcasts that replace the playlist field. onStart binds the player
 * and registers three local receivers, and onStop saves the playlist, unbinds and unregisters
 * them, so the two must stay paired. When the player connects, the activity reconciles its
 * playlist with the service's and then runs any pending autoplay. Shuffle and repeat modes are
 * stored in shared preferences and copied to both the activity's playlist and the service. Context
 * menu entries set system sounds through a write-settings then storage permission chain, manage
 * downloads, and show track details through managed dialogs 2 and 3.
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
import android.graphics.PorterDuff;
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

import com.mivorio.dev540689.app529331.AudioService.PlaybackState;
import com.mivorio.dev540689.app529331.CacheItem.CacheState;
import com.mivorio.dev540689.app529331.Playlist.AdvanceReason;
import com.mivorio.dev540689.app529331.Playlist.PlaylistBuilder;
import com.mivorio.dev540689.app529331.Playlist.PlaylistSource;
import com.mivorio.dev540689.app529331.Playlist.RepeatMode;
import com.mivorio.dev540689.app529331.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Receives clicks on the transport buttons through onClick, and row taps and long-press menus from
 * PlaylistAdapter through the two listener interfaces.
 */
public class Audio95286 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean firstLaunch = true;
    /**
     * Static, so one helper is shared by every instance of this activity; isParentReachable asks
     * it about the "material" parent.
     */
    private static MivorioActivity.ActivityHelper themeHelper = new MivorioActivity.ActivityHelper();
    /**
     * String resource id of the app name, -1 until onCreate resolves it; the share actions use the
     * app name as their last-resort text.
     */
    int appTitleRes = -1;
    /**
     * Which system sound to set (1 ringtone, 2 notification, 3 alarm), kept across the permission
     * dialogs, the settings screen and the permission callback; -1 means nothing is pending.
     */
    private int pendingPermissionType = -1;
    /**
     * Playlist position of the track waiting on that permission flow; it is cleared to -1 together
     * with pendingPermissionType on every outcome.
     */
    private int pendingItemIndex = -1;
    /**
     * Background colour of the controls bar, taken from the toolbar colour in onToolbarSwatchReady
     * when that colour is not -1.
     */
    private int musicControlsColor;
    /**
     * Re-read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Last text given to setTrackTitle; it is saved and restored across recreation and compared
     * with the no_track string to decide whether a real title is showing.
     */
    private String statusText;
    private LocalBroadcastManager broadcastManager;
    private AudioService playerService;
    private Toast toast = null;
    /**
     * Tint for play, pause, previous, next, the time labels and any active shuffle or repeat
     * indicator; applyToolbarColors replaces it from the theme or toolbar swatch.
     */
    private int primaryColor = -536870913;
    /**
     * Tint for shuffle and repeat when they are off; applyToolbarColors derives it from
     * primaryColor through the toolbar theme.
     */
    private int secondaryColor = -536870913;
    /**
     * True between onServiceConnected and onStop; playTrack checks it to choose between binding
     * again and just refreshing the UI.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as a bind is requested so a second onStart before the connection arrives does
     * not bind again; onStop clears it with serviceBound.
     */
    private boolean serviceBindPending = false;
    private boolean cacheServiceBound;
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheService cacheService;
    /**
     * Flip-flop used by blinker; it is toggled after each tick so the current-time label
     * alternates between visible and invisible.
     */
    private boolean indicatorVisible = false;
    /**
     * Created with the activity, so posted work runs on the thread that created it; track-info
     * results are posted here before touching dialogs.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, read only on a fresh create; -1
     * means none, and it is reset to -1 once playback of it has been decided.
     */
    private int autoPlayTrack = -1;

    /**
     * Cancelled and dropped in onStop so a sync started while visible cannot report into a stopped
     * activity.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Runs when bindService for the AudioService succeeds; it refreshes the UI and then merges the
     * activity's playlist with the one the service already holds.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            // The binder carries the service through serviceReference; the result can be null,
            // which the later checks on playerService guard against.
            ServiceBinder binder = (ServiceBinder) iBinder;
            playerService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            // Refresh first so the seek bar, times and buttons show what the service is doing
            // before the playlist is reconciled.
            updatePlayerUi();

            // A paused service on this playlist makes the current-time label blink, the same cue
            // the Paused broadcast gives.
            if (playerService != null && isPlayingCurrentPlaylist()) {
                if (playerService.getPlaybackState() == PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            // If the service already holds a non-empty list with the same identity, the activity
            // adopts the service's object so both share one current index and order; if it holds a
            // different non-empty list, nothing is handed over; only a null or empty service list
            // is replaced by ours.
            if (playlist != null && playerService != null) {
                final Playlist servicePlaylist = playerService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Player type 0 and caching off are set on every path that gives this
                    // activity's playlist to the service.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        playerService.playerType = 0;
                        playerService.setCachingEnabled(false);

                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    // The service had no usable playlist, so it receives the activity's one.
                    playerService.setPlaylist(playlist);
                    playerService.playerType = 0;
                    playerService.setCachingEnabled(false);
                }

                // An explicit track from the launch intent wins and is played here without
                // checking the service state; both autoplay flags are cleared so it happens once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    // Plain autoplay starts track 0 only if the service is stopped, or paused on
                    // another playlist. Example: service paused on this same playlist, so nothing
                    // starts and the pause is kept.
                    final boolean samePlaylist = playlist.isSamePlaylist(playerService.getPlaylist());
                    if (playerService.isStopped() || (playerService.isPaused() && !samePlaylist)) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }

            // Indicators are recomputed now that the playlist and service are known to the
            // effective-mode lookups.
            updateShuffleIndicator(getEffectiveShuffleMode());
            updateRepeatIndicator(getEffectiveRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared here; playerService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * On connection the cache service first selects the shared cache file and then merges this
     * activity's own cache file into it, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            cacheService = (AudioCacheService) serviceBinder.serviceReference.get();
            cacheServiceBound = true;

            cacheService.selectCache("audio_cache.dat");
            cacheService.loadAndMerge("Audio95286_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // The metadata loader is dropped along with the cache binding.
            metadataLoader = null;
        }
    };

    /**
     * Each tick flips the current-time label; stopBlinking stops the timer and leaves the label
     * visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (indicatorVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                // Toggled after use, so a tick that finds false hides the label and the next one
                // shows it.
                indicatorVisible = !indicatorVisible;
            }
        }
    });
    /**
     * Keeps the seek bar and current time in step with the player by reposting itself every 1000
     * ms through the seek bar while the service reports playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (playerService == null) {
                return;
            }

            if (seekBar != null) {
                final int trackPosition = playerService.getCurrentPosition();
                // -1 means the player has no position; the progress call then receives -1, which
                // SeekBar clamps to its minimum, and the label shows 0:00.
                if (trackPosition != -1) {
                    seekBar.setProgress(trackPosition);
                    setCurrentTime(TimeFormatter.format(trackPosition));
                }
                else {
                    seekBar.setProgress(trackPosition);
                    setCurrentTime("0:00");
                }

                // The loop ends by itself once playback stops; onStop also nulls seekBar, which
                // stops it at the next tick.
                if (playerService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The playlist shown in the list; it may be replaced by the service's instance or by the
     * manager's result, so other code reads it fresh each time.
     */
    private Playlist playlist;
    private AudioCallbacks metadataLoader;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause, i.e. during a
     * configuration change.
     */
    private boolean configurationRetained;
    /**
     * True when the playlist comes from the manager's load and expand actions rather than being
     * built locally; saved in the instance state.
     */
    private boolean playlistExpandable;
    /**
     * True on a fresh launch that did not come from the notification; cleared once the autoplay
     * decision is taken in the connection callback or updatePlaylistView.
     */
    private boolean autoPlayPending;

    //region Shoutcast
    volatile String lastBadHtml;
    AudioItem pendingItem;
    /**
     * Background task fetching details for the track info dialog; cancelled when the progress
     * dialog is cancelled and in onDestroy.
     */
    TrackInfoTask metadataTask;
    private View trackInfoView;
    /**
     * True while the track info dialog is open; saved so the dialog contents can be rebuilt after
     * recreation, and cleared by the dialog's OK and cancel handlers.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the track info dialog, captured in onSaveInstanceState and reapplied in
     * onPrepareDialog.
     */
    int trackInfoScrollY;
    //endregion

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared helper with the "material" key.
        return themeHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio95286_activity_title);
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Builds the UI, restores saved dialog and title state, then gets a playlist by one of three
     * paths: request a load from the manager, build a fixed playlist from resource arrays, or wait
     * for a manager operation already running.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed before onStart, which registers the receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio95286_activity_title);

        // Inflates the controls layout into the stub; an inflated id of -1 (View.NO_ID) keeps the
        // id from the layout itself, which onToolbarSwatchReady later finds as music_controls.
        final ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(-1);
            if (musicControls.inflate() == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // Play and pause are cached in fields because updatePlayPauseButtons toggles them often;
        // the other buttons are only wired to onClick.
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

        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The adapter is attached later by updatePlaylistView once a playlist exists.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once, unless already set.
        if (appTitleRes == -1) {
            appTitleRes = AppInfo.getAppNameResId(this);
        }

        // Restore the saved UI state, if we have one
        boolean justRotated = false;
        // justRotated is true when the track info dialog was open or a track-info fetch was
        // running, and it makes the playlist load below pass a max age of 0 instead of 24 hours.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            justRotated = showingTrackInfo;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                justRotated = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Re-applied right away so the title bar shows the previous text before the service
            // reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Restores the menu state so a refresh spinner requested before recreation resumes
            // once the menu is built.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;

        final Intent intent = getIntent();
        if (intent != null) {
            // The autoplay extra is read only on a fresh create so a rotation does not restart the
            // track.
            if (savedInstanceState == null) {
                autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            }
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Plain autoplay is for fresh launches only; a launch from the playback notification keeps
        // whatever the service is doing.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // When the manager is idle, an expandable playlist is requested from it and a fixed one is
        // built here; when it is busy, its result will arrive by broadcast.
        if (!Audio95286_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio95286_track_types, R.array.Audio95286_track_files);

            if (playlistExpandable) {
                // Keeps the refresh item in the options menu for expandable playlists.
                needRefreshAction = true;

                // 24 * 60 * 60 * 1000 is 86,400,000 ms; with dialog state being restored the
                // request instead passes 0.
                loadPlaylist(!showingTrackInfo && !justRotated
                        ? 24 * 60 * 60 * 1000 //  24 hour default timeout
                        : 0);
            }
            else {
                // The fixed playlist is built from four parallel resource arrays: files, titles,
                // descriptions and types.
                final PlaylistBuilder builder = new PlaylistBuilder(this);

                builder.folder = "Audio95286/playlist_17";
                final PlaylistBuilder trackBuilder = builder.addTracks(this,
                        R.array.Audio95286_track_files, R.array.Audio95286_track_titles,
                        R.array.Audio95286_track_descriptions, R.array.Audio95286_track_types);
                // The id is the activity's class name, the same id expandPlaylist uses, so
                // playlists from both paths carry one identity.
                trackBuilder.source = PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getEffectiveShuffleMode();
                trackBuilder.repeatMode = getEffectiveRepeatMode();
                trackBuilder.id = getClass().getName();

                playlist = trackBuilder.build();
                updatePlaylistView();
            }
        }
        else {
            // On a fresh create during a manager operation the expandable flag is recomputed,
            // since no saved value exists; otherwise the restored value is kept.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio95286_track_types, R.array.Audio95286_track_files);
            }
            // Shows the refresh spinner while an expand is already running.
            if (Audio95286_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Records the current rotation, if a display is available.
        final WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 tells applyToolbarColors to take the colour from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * Sets primaryColor and secondaryColor and tints the controls. An argument of -1 means "use
     * the theme"; if the theme has no toolbar theme either, primaryColor keeps its previous value.
     * Because -1 is the sentinel, opaque white (ARGB -1) cannot be passed in as a colour.
     */
    private void applyToolbarColors(int primaryColor) {
        if (primaryColor == -1) {
            final int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                this.primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
            }
        }
        else {
            this.primaryColor = primaryColor;
        }

        // Without a toolbar theme the secondary colour equals the primary one.
        secondaryColor = this.primaryColor;

        // The secondary colour is derived from the primary colour just chosen, so the primary must
        // be set first.
        final int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId),
                    this.primaryColor);
        }

        final ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView nowPlaying = (TextView) findViewById(R.id.track_title);
        if (nowPlaying != null) {
            nowPlaying.setTextColor(this.primaryColor);
        }
        final TextView currentText = (TextView) findViewById(R.id.time_current);
        if (currentText != null) {
            currentText.setTextColor(this.primaryColor);
        }

        final ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView totalText = (TextView) findViewById(R.id.time_total);
        if (totalText != null) {
            totalText.setTextColor(this.primaryColor);
        }
    }

    /**
     * A toolbarColor of -1 leaves the controls background unchanged; the swatch colour goes to
     * applyToolbarColors, where -1 again means theme colours.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int swatchColor) {
        if (toolbarColor != -1) {
            musicControlsColor = toolbarColor;
            final LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(musicControlsColor);
            }
        }

        applyToolbarColors(swatchColor);
    }

    /**
     * Yields "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    //region Lifecycle
    @Override
    public void onStart() {
        // Binds the player service if not already bound or binding, registers the three local
        // receivers, and refreshes the player UI.
        super.onStart();

        // Re-read on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // The START action with player type 0 is the bind intent; BIND_AUTO_CREATE creates the
        // service if it is not running.
        if (!serviceBound && !serviceBindPending) {
            serviceBindPending = true;

            Intent bindIntent = new Intent("com.mivorio.dev540689.app529331.audio.action.START", null, this,
                    AudioService.class);
            bindIntent.putExtra("com.mivorio.dev540689.app529331.extra.PLAYER_TYPE", 0);

            bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null; onStop unregisters it and nulls
        // the field, so each start and stop pair registers and unregisters it once.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev540689.app529331.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev540689.app529331.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev540689.app529331.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev540689.app529331.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev540689.app529331.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev540689.app529331.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev540689.app529331.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev540689.app529331.Audio95286.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev540689.app529331.Audio95286.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev540689.app529331.Audio95286.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev540689.app529331.Audio95286.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev540689.app529331.Audio95286.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // playerService is not cleared in onStop, so on a restart this can read the previously
        // bound instance before the new connection arrives.
        updatePlayerUi();
    }

    /**
     * For expandable playlists, resumes a pending manager result: EXPANDED triggers a fresh
     * expand, SAVED a load with the 24-hour limit; other statuses do nothing here.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            final PlaylistStatus status = Audio95286_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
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

        // Saves the scroll position and current track so restoreListPosition can return to them.
        saveListPosition();

        // Cleared here; onRetainCustomNonConfigurationInstance sets it again if the pause is part
        // of a configuration change.
        configurationRetained = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStop() {
        super.onStop();

        // Saves only when the manager is not already saving or expanding.
        if (playlistExpandable && !Audio95286_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancels any cache sync before the service references it reads are released.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding resets both bind flags so the next onStart binds again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindPending = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping the cached views stops progressUpdater at its next tick and forces fresh
        // lookups after restart.
        trackTitleView = null;
        seekBar = null;

        // Removes the spinner while the menu may still exist; startProgressWhenReady is cleared
        // too.
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // Cancels the track-info fetch so its result cannot reach a destroyed activity.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;

        // The service reference is kept through onStop and only released here.
        playerService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change.
        configurationRetained = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saved only when a fetch is running; onCreate uses its presence to mark the restore as
        // justRotated.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view; when the dialog is not showing
        // nothing is written and restore defaults to 0.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
    //endregion

    //region Playlist methods
    private void expandPlaylist() {
        // Asks the manager service to rebuild the playlist from the resource arrays. An empty
        // playlist with the same folder, modes and id goes to the manager first through a static
        // setter; the result comes back as PLAYLIST_EXPANDED or ERROR.
        final Intent intent = new Intent(
                "com.mivorio.dev540689.app529331.Audio95286.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio95286_PlaylistManager.class);

        final PlaylistBuilder builder = new PlaylistBuilder(this);
        builder.folder = "Audio95286/playlist_17";
        builder.source = PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getEffectiveShuffleMode();
        builder.repeatMode = getEffectiveRepeatMode();
        builder.id = getClass().getName();

        // Must be set before startService so the manager finds it when it handles the intent.
        Audio95286_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio95286_track_files);
        intent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio95286_track_titles);
        intent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio95286_track_descriptions);
        intent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio95286_track_types);
        intent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.FILENAME", "Audio95286_playlist.json");
        // Asks the manager to write the expanded playlist to the file afterwards, so
        // PLAYLIST_EXPANDED needs no separate save.
        intent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Binds the current playlist to the list and then performs any autoplay; if the service is not
     * connected yet, the autoplay flags stay set for onServiceConnected.
     */
    private void updatePlaylistView() {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created on the first call and only given the new playlist afterwards,
        // which keeps its listeners in place.
        if (recyclerView.getAdapter() == null) {
            final PlaylistAdapter adapter
                    = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio95286);
            recyclerView.setAdapter(adapter);
        }
        else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Restores the scroll position saved in onPause or before a refresh.
        restoreListPosition();

        if (playlist != null && playerService != null) {
            if (autoPlayTrack >= 0) {
                final Playlist servicePlaylist = playerService.getPlaylist();
                final boolean samePlaylist = playlist.isSamePlaylist(servicePlaylist);

                // Unlike the connection callback, an explicit track plays here only if the service
                // is stopped or paused on another playlist. Example: AutoPlayTrack 3 with the
                // service paused on this playlist clears the flags without playing.
                if (playerService.isStopped() || (playerService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending) {
                final Playlist servicePlaylist = playerService.getPlaylist();
                final boolean samePlaylist = playlist.isSamePlaylist(servicePlaylist);

                if (playerService.isStopped() || (playerService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }

                autoPlayPending = false;
            }
        }
    }

    // OnItemClickListener methods
    @Override
    public final void onItemClick(final int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1) for a row no longer bound, are
        // ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Audio", "Play", "Audio95286");
    }

    /**
     * Marks the track current in the playlist, then, if the adapter has an item at that position
     * and the service is known, hands the playlist to the service and sends the play action for
     * that index.
     */
    private void playTrack(final int position) {
        if (playlist != null) {
            // The index is updated even when no service is available, so the row shows as current.
            playlist.setCurrentIndex(position);
        }

        AudioItem item = null;
        // The adapter holds the same playlist, so its item confirms that the position is valid
        // before anything is sent.
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(position);
        }

        if (item != null) {
            if (playerService != null) {
                playerService.setPlaylist(playlist);
                playerService.playerType = 0;
                playerService.setCachingEnabled(false);

                // Play goes through startService as well as the binding, with the index in
                // TRACK_INDEX.
                final Intent intent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
                intent.putExtra("com.mivorio.dev540689.app529331.extra.TRACK_INDEX", position);

                startService(intent);

                // Nulling the title view makes updatePlayerUi fetch the now-playing text again.
                trackTitleView = null;
                // If the binding was lost, the same intent is used to bind again, and the
                // connection callback then refreshes the UI.
                if (!serviceBound) {
                    serviceBindPending = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    updatePlayerUi();
                }
            }
        }
    }

    /**
     * Private preferences file holding REPEAT_MODE and PLAYLIST_MODE as enum names.
     */
    private SharedPreferences getPlayerPrefs() {
        return getSharedPreferences("com.mivorio.dev540689.app529331.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode to the service and playlist, updates the indicator, stores it, and
     * shows the message as a toast when it is non-empty; menu selections pass null and get no
     * toast.
     */
    private void setRepeatMode(final RepeatMode mode, final String message) {
        if (playerService != null) {
            playerService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        final SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                // commit writes synchronously, so the next getStoredRepeatMode reads the new
                // value.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Applies a shuffle mode to the activity playlist and to the service's playlist, which can be
     * a separate object, then updates the indicator and stores the choice.
     */
    private void setShuffleMode(final ShuffleMode mode, final String message) {
        Playlist servicePlaylist = null;

        if (playlist != null) {
            playlist.shuffleMode = mode;

            // Turning shuffle on reorders the list; turning it off only changes the mode field
            // here.
            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        if (playerService != null) {
            servicePlaylist = playerService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            // The service's list is shuffled only when there is no activity playlist or
            // hasSameOrder reports its order differs from the one just shuffled.
            if (mode == ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        final SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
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
     * The stored preference wins. getStoredRepeatMode returns OFF by default whenever the
     * preferences object exists, so the playlist, service and OFF fallbacks run only when it is
     * null.
     */
    private RepeatMode getEffectiveRepeatMode() {
        RepeatMode repeatMode = getStoredRepeatMode();
        // Fallback order: activity playlist, then service, then OFF.
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (playerService != null) {
                repeatMode = playerService.getRepeatMode();
            }
            else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private ShuffleMode getEffectiveShuffleMode() {
        ShuffleMode shuffleMode = getStoredShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (playerService != null) {
                shuffleMode = playerService.getShuffleMode();
            }
            else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private RepeatMode getStoredRepeatMode() {
        final SharedPreferences prefs = getPlayerPrefs();
        // valueOf throws IllegalArgumentException if the stored string is not a RepeatMode name.
        return prefs != null ? RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name())) : null;
    }

    private ShuffleMode getStoredShuffleMode() {
        final SharedPreferences prefs = getPlayerPrefs();
        return prefs != null ? ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Scrolls to the first fully visible row saved by saveListPosition, defaulting to 0.
     */
    private void restoreListPosition() {
        int listIndex = 0;

        final SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Records the first fully visible row, and when a playlist exists also its playback state name
     * and current index, in the activity's private preferences.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION arises when no row is fully visible, for example on an empty list; 0 is
            // stored instead.
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            final SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    // Stores the state name and index alongside the scroll position.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    //region Options Menu
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before the refresh menu item existed; onCreateOptionsMenu
     * starts the spinner when it sees this flag.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the refresh item stays in the menu; set for expandable playlists and saved
     * in the instance state.
     */
    private boolean needRefreshAction;

    /**
     * Inflates the menu, keeps or removes share and refresh, and starts a refresh spinner
     * requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share is forced into the action bar with its own icon when enabled.
        if (shareMenuEnabled) {
            final MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is set only when refresh is kept, so the spinner helpers see null
        // otherwise.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A spinner requested while the item did not exist starts now.
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Checks the submenu entry that matches the effective shuffle and repeat modes each time the
     * menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Handle shuffle mode
        final MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            final SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
            if (shuffleSubMenu != null) {
                // SEQUENTIAL checks "off"; any other mode checks "on".
                final ShuffleMode shuffleMode = getEffectiveShuffleMode();
                final MenuItem menuItem = shuffleSubMenu.findItem(
                        shuffleMode == ShuffleMode.SEQUENTIAL
                                ? R.id.shuffle_mode_off : R.id.shuffle_mode_on
                );
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        // Handle repeat mode
        final MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            final SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
            if (repeatSubMenu != null) {
                final RepeatMode repeatMode = getEffectiveRepeatMode();
                // OFF and any mode not listed in the switch fall back to the "off" entry.
                int menuResourceId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        menuResourceId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuResourceId = R.id.repeat_mode_all;
                        break;
                }
                final MenuItem menuItem = repeatSubMenu.findItem(menuResourceId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Each branch sets handled only when it consumed the item; otherwise the item goes to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.refresh:
                // The scroll position is saved before expanding so updatePlaylistView can restore
                // it when the new list arrives.
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Audio", "Refresh", "Audio95286");
                handled = true;
                break;
            case R.id.stop:
                // Stop is sent only when a service is known; the item counts as handled either
                // way.
                if (playerService != null) {
                    final Intent intent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.share:
                handled = true;

                // Share text prefers the service's now-playing text plus the track URI when the
                // item shows its URL, then a description of the playlist's current item, then the
                // app name.
                String shareText = "";
                if (playerService != null && playerService.hasTrack()) {
                    String title = playerService.getNowPlayingText();
                    if (title != null && title.length() > 0) {
                        String result = getString(R.string.listening_to, title);
                        // A now-playing text equal to the no_track string counts as no title.
                        if (title.equals(getString(R.string.no_track))) {
                            result = "";
                        }
                        shareText = result;
                    }

                    final AudioItem item1 = playerService.getCurrentItem();
                    if (item1 != null) {
                        // Example: now-playing text "Song A" and URI "a.mp3" give the formatted
                        // listening_to text for "Song A" followed by " a.mp3".
                        if (item1.showsUrl()) {
                            if (shareText.length() > 0) {
                                shareText = shareText + " ";
                            }
                            shareText = shareText + item1.uri;
                        }
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Used when the service has no track; -1 as current index means no track is
                    // selected.
                    shareText = describeTrack(playlist.getCurrentItem());
                }

                // Last resort: the app name in the same listening_to format.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            AppInfo.getAppName(this, appTitleRes));
                }

                final Intent sharingIntent = new Intent(Intent.ACTION_SEND);

                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, shareText);

                startActivity(sharingIntent);
                break;
            // Repeat entries are handled only when a playlist exists; without one, the selection
            // falls through to super.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // Shuffle entries change the mode without setting handled, so super also sees them.
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            // Only shows a toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }
    //endregion

    //region Context Menu
    private boolean isPlayingCurrentPlaylist() {
        // True when the service holds a playlist with the same identity as the activity's; most
        // playback UI and broadcasts are gated on this.
        return playerService != null && playlist != null && playlist.isSamePlaylist(playerService.getPlaylist());
    }

    /**
     * Builds a long-press menu where the group id selects the action and the item id carries the
     * playlist position; onContextItemSelected reads both back.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, final int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Group 6, Track Info, is added only when an item exists at the position.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry needs a device with phone capability in addition to the flag.
        if (ringtoneEnabled && isPhoneDevice()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationSoundEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmSoundEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Dispatches on group id, with the item id as the playlist position; groups 1 to 3 go through
     * permissions, and the rest act on the playlist, cache or player.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();
        // -1 is Menu.NONE, which this menu never uses for its items, so such items go to super.
        if (id == -1) {
            return super.onContextItemSelected(menuItem);
        }

        boolean handled = true;
        AudioItem item;
        switch (menuItem.getGroupId()) {
            // When the app may already write system settings it moves on to the storage
            // permission; otherwise it first sends the user to the settings screen. The group
            // number is also the permission request code.
            case 1: // Set Ringtone
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, id);
                    }
                    else {
                        requestWriteSettingsPermission(1, id);
                    }
                }
                break;
            case 2: // Set Notification Sound
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, id);
                    }
                    else {
                        requestWriteSettingsPermission(2, id);
                    }
                }
                break;
            case 3: // Set Alarm Sound
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, id);
                    }
                    else {
                        requestWriteSettingsPermission(3, id);
                    }
                }
                break;
            // Sharing a single row uses describeTrack on that item, with the same app-name
            // fallback as the options menu.
            case 4: // Share
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        item = playlist.getItem(id);
                        if (item != null) {
                            String shareText = describeTrack(item);

                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, appTitleRes));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);

                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Download and then play: the PLAY intent is wrapped in a PendingIntent that the cache
            // service fires after the download finishes, with a second PendingIntent to reload the
            // saved playlist file.
            case 11: // Download and Play
                if (playlist != null) {
                    item = playlist.getItem(id);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // Two separate request codes from IdGenerator keep the play and load
                        // PendingIntents distinct, since PendingIntents differing only in extras
                        // would otherwise be the same one.
                        final int requestCode = IdGenerator.next();

                        final Playlist currentPlaylist = playlist;
                        final String title = item.title;

                        final Intent playIntent = new Intent("com.mivorio.dev540689.app529331.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev540689.app529331.extra.TRACK_INDEX", id);
                        playIntent.putExtra("com.mivorio.dev540689.app529331.extra.PLAYER_TYPE", 0);

                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev540689.app529331.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }

                        playIntent.putExtra("com.mivorio.dev540689.app529331.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio95286_PlaylistManager.getPrefix());

                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev540689.app529331.extra.TITLE", title);
                        }

                        // Carried in the play intent so the receiving service can reload this
                        // activity's playlist file.
                        final Intent loadIntent = Audio95286_PlaylistManager.createLoadIntent(this, "Audio95286_playlist.json");
                        final PendingIntent loadPendingIntent = PendingIntent.getService(this,
                                IdGenerator.next(), loadIntent, 0);
                        playIntent.putExtra("com.mivorio.dev540689.app529331.extra.PLAYLIST_LOAD_INTENT",
                                loadPendingIntent);

                        // With the cache service bound, the download is requested directly;
                        // otherwise a DOWNLOAD intent starts the cache service with the autoplay
                        // intent attached.
                        final PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingIntent != null) {
                            // The boolean arguments are given exactly as the cache service defines
                            // them.
                            if (cacheService != null) {
                                cacheService.startDownload(item.uri, false, true, pendingIntent);
                            }
                            else {
                                final Intent downloadIntent = new Intent(
                                        "com.mivorio.dev540689.app529331.AudioCache.action.DOWNLOAD",
                                        null,
                                        this.getApplicationContext(),
                                        AudioCacheService.class);

                                downloadIntent.putExtra("com.mivorio.dev540689.app529331.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.mivorio.dev540689.app529331.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev540689.app529331.extra.AUTOPLAY_INTENT",
                                        pendingIntent);

                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent("Audio", "Play", "Audio95286");
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Download only: the same eligibility checks as above (downloadable, not a live
            // stream), with AUTOPLAY false on the intent path.
            case 12: // Download
                if (playlist != null) {
                    item = playlist.getItem(id);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.downloadFile(item.uri);
                        }
                        else {
                            final Intent downloadIntent = new Intent(
                                    "com.mivorio.dev540689.app529331.AudioCache.action.DOWNLOAD",
                                    null,
                                    this.getApplicationContext(),
                                    AudioCacheService.class);

                            downloadIntent.putExtra("com.mivorio.dev540689.app529331.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.mivorio.dev540689.app529331.extra.AUTOPLAY", false);

                            startService(downloadIntent);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; there is no intent fallback.
            case 13: // Cancel Download
                if (playlist != null && cacheService != null) {
                    item = playlist.getItem(id);
                    if (item != null) {
                        cacheService.cancelDownload(item.uri);
                    }
                }
                break;
            case 14: // Play
                playTrack(id);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Audio", "Play", "Audio95286");
                break;
            case 15: // Resume (same as play)
                playTrack(id);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Audio", "Play", "Audio95286");
                break;
            // Pause and stop apply only when the service plays this playlist and the chosen row is
            // its current track.
            case 16: // Pause
                if (playerService != null && playlist != null) {
                    final boolean isPlaying = playlist.isSamePlaylist(playerService.getPlaylist());
                    if (isPlaying && playlist.isCurrentIndex(id)) {
                        playerService.playerType = 0;
                        playerService.setCachingEnabled(false);
                        final Intent serviceIntent = new Intent(playerService.getPauseAction(), null, this,
                                playerService.getClass());
                        startService(serviceIntent);
                    }
                }
                break;
            case 17: // Stop
                if (playerService != null && playlist != null) {
                    final boolean isPlaying = playlist.isSamePlaylist(playerService.getPlaylist());
                    if (isPlaying && playlist.isCurrentIndex(id)) {
                        playerService.playerType = 0;
                        playerService.setCachingEnabled(false);
                        final Intent serviceIntent = new Intent(playerService.getStopAction(), null, this,
                                playerService.getClass());
                        startService(serviceIntent);
                    }
                }
                break;
            // Reset rewinds the player to 0 when the row is the one playing, and clears the saved
            // progress in the cache in either case; rows are refreshed only if something changed.
            case 18: // Reset
                if (playerService != null && playlist != null) {
                    boolean update = false;

                    final boolean isPlaying = playlist.isSamePlaylist(playerService.getPlaylist());
                    if (isPlaying && playlist.isCurrentIndex(id)) {
                        playerService.playerType = 0;
                        playerService.setCachingEnabled(false);
                        // seekTo(0) applies only to the current track, since the service plays
                        // nothing else.
                        playerService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getItemUri(id), 0);
                        }

                        update = true;
                    }
                    else {
                        // For other rows, only the saved progress is cleared, and only with the
                        // cache service bound.
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getItemUri(id), 0);

                            update = true;
                        }
                    }

                    if (update) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Removes the cached copy, directly or through a DELETE intent when the cache service
            // is not bound.
            case 19: // Remove Download
                if (playlist != null) {
                    item = playlist.getItem(id);
                    if (item != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(item.uri);
                        }
                        else {
                            final Intent deleteIntent = new Intent(
                                    "com.mivorio.dev540689.app529331.AudioCache.action.DELETE",
                                    null,
                                    this.getApplicationContext(),
                                    AudioCacheService.class);

                            deleteIntent.putExtra("com.mivorio.dev540689.app529331.extra.FROM_URI", item.uri);

                            startService(deleteIntent);
                        }
                    }
                }
                break;
            // Unknown groups go to super and return its result instead of handled.
            default:
                return super.onContextItemSelected(menuItem);
            // Track Info stores the item and shows progress dialog 3; onPrepareDialog for dialog 3
            // starts the fetch.
            case 6: // Track Info
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
        }

        return handled;
    }

    /**
     * Second step of the system-sound flow. If storage write access is already granted, it sets
     * the sound at once; otherwise it asks, possibly after a rationale dialog, and
     * onRequestPermissionsResult finishes the job. The request code is the sound type 1 to 3.
     */
    private void requestStoragePermission(final int permission, final int id) {
        pendingPermissionType = permission;
        pendingItemIndex = id;

        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Pending values are stored before asking so the asynchronous result can find the item.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog's OK button starts the request with the stored type; cancel or
            // the negative button clears the pending state.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio95286.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;

                                    default:
                                        // The user declined to grant the permission.
                                        pendingPermissionType = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingItemIndex = -1;
                            }
                        }
                );
            }
            else {
                // No rationale needed, so the system prompt is shown directly.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permission);
            }
        }
        else {
            // Permission already granted, just go ahead
            switch (permission) {
                // Maps group 1 to 3 to RingtoneManager types.
                case 1:
                    setSystemSound(id, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setSystemSound(id, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setSystemSound(id, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Clear pending state
            pendingPermissionType = -1;
            pendingItemIndex = -1;
        }

    }

    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {

        // One click listener serves both buttons and tells them apart by the which argument; the
        // cancel listener covers back presses and outside touches.
        final AlertDialog builder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create();

        builder.show();
    }

    /**
     * Request codes 1 to 3 come from requestStoragePermission and use the stored item index; an
     * empty grantResults, from an interrupted request, counts as denied. The pending state is
     * cleared for every code.
     */
    @Override
    public void onRequestPermissionsResult(int permissionType, String[] permissions, int[] grantResults) {
        switch (permissionType) {
            case 1:
                // pendingItemIndex still holds the row chosen before the prompt.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            // Other request codes belong to the superclass.
            default:
                // Allow superclass to handle the result.
                super.onRequestPermissionsResult(permissionType, permissions, grantResults);
                break;
        }

        // Clear pending state
        pendingPermissionType = -1;
        pendingItemIndex = -1;
    }

    /**
     * Kept apart from the permission request codes 1 to 3.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * First step when the app cannot write system settings: explains why, then opens this
     * package's write-settings screen; onActivityResult picks up from there.
     */
    private void requestWriteSettingsPermission(final int permission, final int id) {
        pendingPermissionType = permission;
        pendingItemIndex = id;

        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The user grants the setting on that screen; onActivityResult
                                // checks it again instead of trusting the result code.
                                final Intent goToSettings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                goToSettings.setData(Uri.parse("package:com.mivorio.dev540689.app529331"));
                                startActivityForResult(goToSettings, REQUEST_WRITE_SETTINGS);
                                break;

                            default:
                                pendingPermissionType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingItemIndex = -1;
                    }
                }
        );
    }

    /**
     * Before API 23 there is no runtime check for writing settings, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }

    /**
     * Static entry points that take the activity explicitly; they deliver a result or clear one
     * track-info field.
     */
    static void showTrackInfo(Audio95286 audio, AudioItem item, ShoutcastInfo info) {
        audio.onTrackInfoLoaded(item, info);
    }

    /**
     * Returns 0, the value just stored.
     */
    static int resetTrackInfoScroll(Audio95286 audio) {
        audio.trackInfoScrollY = 0;
        return 0;
    }

    /**
     * Returns null, the value just stored.
     */
    static AudioItem clearPendingTrackItem(Audio95286 audio) {
        audio.pendingItem = null;
        return null;
    }

    /**
     * Returns null, the value just stored.
     */
    static TrackInfoTask clearTrackInfoTask(Audio95286 audio) {
        audio.metadataTask = null;
        return null;
    }

    /**
     * Takes a fetched result, fills the track-info fields and swaps the progress dialog for the
     * info dialog. The task and pending item are cleared at once; the dialog work is posted
     * through the handler.
     */
    private void onTrackInfoLoaded(final AudioItem item, final ShoutcastInfo info) {
        metadataTask = null;
        pendingItem = null;

        // Dialog calls must run on the thread that owns the handler.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    // Without usable stream details, only the title is shown and the stream
                    // section is empty, which hides it.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        final String LINEBREAK = System.getProperty("line.separator");
                        // Example: item title "Radio X" and song title "Track Y" give "Radio X", a
                        // blank line, then "Track Y".
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + LINEBREAK + LINEBREAK + info.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }

                        StringBuilder builder = new StringBuilder();
                        // A non-zero status is reported as online; then listener counts, peak,
                        // maximum and bitrate follow, one per line.
                        builder.append(getString(
                                info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
                        builder.append(LINEBREAK);

                        builder.append(getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners));
                        builder.append(LINEBREAK);

                        builder.append(getString(R.string.metadata_peak_listeners, info.peakListeners));
                        builder.append(LINEBREAK);

                        builder.append(getString(R.string.metadata_max_listeners, info.maxListeners));
                        builder.append(LINEBREAK);

                        builder.append(getString(R.string.metadata_bitrate, info.bitrate));

                        trackInfoShoutcast = builder.toString();
                    }
                    else {
                        // No stream details: title only and an empty stream section.
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are blank on this path, so onPrepareDialog hides
                    // those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    // Managed dialog 2; onPrepareDialog copies the fields into it.
                    showDialog(2);

                    isDifferentFromLastHtml(item.uri);
                }
            });
        }
    }

    /**
     * Compares a stream URI with lastBadHtml, restored from the instance state; false for a null
     * URI or an exact match, which makes onPrepareDialog skip the remote fetch.
     */
    private boolean isDifferentFromLastHtml(final String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Creates managed dialogs: 2 is the track info view, 3 an indeterminate progress dialog for
     * the fetch; other ids go to super.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            // The inflated view is kept in trackInfoView so onPrepareDialog and
            // onSaveInstanceState can reach its widgets.
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Clearing the flag on OK or cancel stops the dialog being rebuilt
                                // after the next recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            // Cancelling dialog 3 stops the running fetch; removeDialog discards it so the next
            // showDialog(3) builds a fresh one.
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;

                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Fills dialog 2 from the track-info fields, or starts the fetch when dialog 3 is shown; it
     * also runs when a managed dialog is restored after recreation, which restarts a saved fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Each section (artist, album, year, stream details, description) shows its heading,
        // separator and text only when its text is non-empty.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleView.setText(trackInfoTitle);
                    }
                    else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }

                // The same views are reused for each of the following sections.
                View divider = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                divider = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                divider = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                divider = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                divider = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The saved scroll offset is applied only when there is a description, and
                        // posted so it runs after the dialog lays out.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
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
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            // A null pending item means there is nothing to fetch, so an error runnable is posted
            // instead.
            final AudioItem item = pendingItem;
            if (item != null) {
                // A live stream goes to the remote metadata task unless its URI matches
                // lastBadHtml, in which case empty details are shown at once.
                if (item.type.isLiveStream()) {
                    if (isDifferentFromLastHtml(item.uri)) {
                        pendingItem = item;

                        // The listener carries the activity and item so the result can return
                        // through showTrackInfo.
                        final Audio95286MetadataListener callback = new Audio95286MetadataListener(this, item);
                        final RemoteMetadataTask task = new RemoteMetadataTask(callback);
                        metadataTask = task;
                        task.execute(new String[]{item.uri});
                    }
                    else {
                        onTrackInfoLoaded(item, ShoutcastInfo.empty());
                    }
                }
                else {
                    pendingItem = item;
                    final Audio95286TrackInfoLoadedCallback callback = new Audio95286TrackInfoLoadedCallback(this, item);

                    // Assets are read through a file descriptor; other items go to FileInfoTask
                    // with their URI.
                    if (item.isAsset()) {
                        final AssetMetadataTask task = new AssetMetadataTask(callback);
                        metadataTask = task;

                        try {
                            String path = item.uri;
                            // Example: folder "Audio95286/playlist_17" and URI "a.mp3" give
                            // "Audio95286/playlist_17/a.mp3"; an empty folder leaves the URI
                            // alone.
                            final String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }

                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        }
                        catch (IOException ioe) {
                            // If the asset cannot be opened, the fetch state is cleared and a
                            // fallback runnable is posted to show what is known.
                            ioe.printStackTrace();

                            metadataTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new Audio95286TrackInfoFallback(this, item));
                            }
                        }
                    }
                    else {
                        final FileInfoTask task = new FileInfoTask(callback);
                        metadataTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            }
            else {
                // Posted rather than run inline because this is still inside dialog preparation.
                if (handler != null) {
                    handler.post(new Audio95286TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    /**
     * Back from the write-settings screen: if writing is now allowed, the flow goes on to the
     * storage step with the stored values; otherwise the pending state is cleared.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // Both values must still be set; a cancelled dialog would have cleared them.
                if (pendingPermissionType != -1 && pendingItemIndex != -1) {
                    requestStoragePermission(pendingPermissionType, pendingItemIndex);
                }
            }
            else {
                pendingPermissionType = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A missing telephony service counts as a phone; otherwise a phone type other than NONE is
     * required.
     */
    private boolean isPhoneDevice() {
        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks in order: external storage mounted, playlist present, index valid, not a live stream,
     * and a phone for ringtones; the first failure shows a toast. If all pass, it starts
     * SetRingtoneService with the item, folder and type.
     */
    private void setSystemSound(int id, int type) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        Playlist currentPlaylist = playlist;
        if (currentPlaylist == null) {
            Toast.makeText(this,
                    R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        // An invalid index leaves item null and ends in the "could not get selected item" toast.
        if (currentPlaylist.isValidIndex(id)) {
            item = currentPlaylist.getItem(id);
        }
        if (item != null) {
            if (item.type.isLiveStream()) {
                Toast.makeText(this,
                        getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(type)),
                        Toast.LENGTH_LONG).show();
            }
            else if (!isPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE) {
                // Only ringtones need phone capability; notification and alarm sounds pass this
                // check.
                Toast.makeText(this,
                        R.string.unable_to_set_ringtone_on_wifi,
                        Toast.LENGTH_LONG).show();
            }
            else {
                // The folder is passed because item URIs can be relative to it, as in the asset
                // path built for track info.
                final Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev540689.app529331.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.mivorio.dev540689.app529331.SetRingtoneService.AUDIO_FOLDER",
                        currentPlaylist.folder);
                intent.putExtra("com.mivorio.dev540689.app529331.SetRingtoneService.RINGTONE_TYPE", type);

                startService(intent);
            }
        }
        else {
            Toast.makeText(this,
                    R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Localised name for the three RingtoneManager types; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(final int type) {
        String typeName = "";

        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }

        return typeName;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Builds "title (album, artist, year)" with only the present parts, adds the URI when the item
     * shows its URL, and uses the URI alone when there is no title.
     */
    private String describeTrack(AudioItem item) {
        String text = "";
        if (item != null) {
            final String title = item.title;
            if (title != null && title.length() > 0) {
                final String album = item.album;
                final String artist = item.artist;
                final String year = item.year;

                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;

                text = title;
                // Example: title "Song", album "LP", no artist, year "1999" gives "Song (LP,
                // 1999)"; artist and year alone gives "Song (Artist, 1999)".
                if (hasAlbum || hasArtist || hasYear) {
                    text = text + " (";
                    if (hasAlbum) {
                        text = text + album;
                        if (hasArtist) {
                            text = text + ", " + artist;
                        }
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        text = text + artist;
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    }
                    else if (hasYear) {
                        text = text + year;
                    }
                    text = text + ")";
                }
                // The URI is added after a space so the shared text includes a link.
                if (item.showsUrl()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }

                    text = text + item.uri;
                }
            }
            else {
                // Without a title, the URI stands in for the whole description.
                final String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }

        // Even an empty description is passed through the listening_to format.
        return getString(R.string.listening_to, text);
    }

    //endregion
    //endregion

    @Override
    public void onClick(View view) {
        // Handles the transport buttons and indicators; previous and next act on the service only
        // when it is playing this playlist.
        if (view != null) {
            final int id = view.getId();

            if (id == R.id.play) {
                if (playerService != null) {
                    playerService.setPlaylist(playlist);
                    playerService.playerType = 0;

                    final Intent serviceIntent = new Intent(playerService.getPlayAction(), null, this,
                            playerService.getClass());
                    // Resumes at the playlist's current index, which can be -1 when none is
                    // selected; with no playlist, track 0 is sent.
                    final int resumeIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    serviceIntent.putExtra("com.mivorio.dev540689.app529331.extra.TRACK_INDEX", resumeIndex);
                    serviceIntent.putExtra("com.mivorio.dev540689.app529331.extra.PLAYER_TYPE", 0);

                    startService(serviceIntent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Audio", "Play", "Audio95286");
                }
            }
            else if (id == R.id.pause) {
                if (playerService != null) {
                    final Intent serviceIntent = new Intent(playerService.getPauseAction(), null, this,
                            playerService.getClass());
                    startService(serviceIntent);
                }
            }
            else if (id == R.id.stop) {
                if (playerService != null) {
                    final Intent serviceIntent = new Intent(playerService.getStopAction(), null, this,
                            playerService.getClass());
                    startService(serviceIntent);
                }
            }
            else if (id == R.id.prev) {
                // When the service plays another playlist, previous and next only move this
                // playlist's cursor and refresh the rows; nothing starts playing.
                if (isPlayingCurrentPlaylist()) {
                    final Intent serviceIntent = new Intent(playerService.getPreviousAction(), null, this,
                            playerService.getClass());
                    startService(serviceIntent);
                }
                else if (playlist != null) {
                    // Moves the playlist's own cursor back and redraws the rows.
                    playlist.previous();

                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    final Intent serviceIntent = new Intent(playerService.getNextAction(), null, this,
                            playerService.getClass());
                    startService(serviceIntent);
                }
                else if (playlist != null) {
                    playlist.advance(AdvanceReason.MANUAL);

                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE and shows a toast.
                ShuffleMode mode = getEffectiveShuffleMode();
                if (mode == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, with a toast for each step.
                final RepeatMode repeatMode = getEffectiveRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    //region Player Progress updates and BroadcastReceivers
    private void startRefreshAnimation() {
        // Shows the refresh spinner if the menu item exists; otherwise it sets a flag so
        // onCreateOptionsMenu starts the spinner later.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress_action);

            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears the spinner and any pending request for one.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }

        startProgressWhenReady = false;
    }

    /**
     * Rebuilds the seek bar, times, title and play/pause state from the service when it is playing
     * this playlist; otherwise resets them to "no track".
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The seek bar is looked up on every call because onStop nulls it.
            if (playerService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (playerService.hasTrack()) {
                    // Seek bar units are the service's duration and position values, so progress
                    // can go straight to seekTo.
                    seekBar.setMax(playerService.getDuration());

                    // The title is taken from the service only when the view was dropped, no title
                    // is set, or the no-track text is showing, so a text such as an error stays.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(playerService.getNowPlayingText());
                    }

                    // -1 means no position yet, shown as 0:00.
                    int trackPosition = playerService.getCurrentPosition();
                    if (trackPosition != -1) {
                        seekBar.setProgress(trackPosition);
                        setCurrentTime(TimeFormatter.format(trackPosition));
                    }
                    else {
                        final int defaultPosition = 0;
                        seekBar.setProgress(defaultPosition);
                        setCurrentTime("0:00");
                    }

                    final int playerDuration = playerService.getDuration();
                    if (playerDuration != -1) {
                        setTotalTime(TimeFormatter.format(playerDuration));
                    }
                    else {
                        setTotalTime("0:00");
                    }

                    // Starts the once-a-second progress loop while playing.
                    if (playerService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // A fresh listener is set on every call; only user drags seek, and only when this
                // playlist is in the service, though the time label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && playerService != null) {
                            final boolean samePlaylist = isPlayingCurrentPlaylist();

                            // Checked again on each change because the service may switch
                            // playlists while the bar is shown.
                            if (samePlaylist) {
                                playerService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });

                updatePlayPauseButtons(playerService.isPlaying());
            }
            else { // Not the correct playlist, reset playlist player UI
                // Another playlist, or no service: disable seeking, show no track, stop blinking
                // and redraw rows so none shows as playing.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");

                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the manager to read the saved playlist file if it is younger than maxAgeMillis; it
     * answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter starts an expand.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        final Intent intent = new Intent(
                "com.mivorio.dev540689.app529331.Audio95286.PlaylistManager.action.LOAD",
                null, this, Audio95286_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.FILENAME", "Audio95286_playlist.json");
        intent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    /**
     * Hands the current playlist to the manager through its static setter before starting the SAVE
     * action, which writes it to the playlist file.
     */
    private void savePlaylist() {
        final Intent intent = new Intent(
                "com.mivorio.dev540689.app529331.Audio95286.PlaylistManager.action.SAVE",
                null, this, Audio95286_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.FILENAME", "Audio95286_playlist.json");
        // Set before startService so the manager reads this playlist and not an older one.
        Audio95286_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    // Hands the given playlist to the player service, keeping the service's current track when possible
    private void syncServicePlaylist(final Playlist newPlaylist) {
        // With no service or no new playlist, nothing happens; with no service playlist, the new
        // one is handed over directly.
        if (playerService != null && newPlaylist != null) {
            final Playlist servicePlaylist = playerService.getPlaylist();
            if (servicePlaylist != null) {

                // If the service's list differs from the activity's but has another identity, the
                // method returns without handing anything over, so the service keeps its own list.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service's index is kept when it points at the item actually playing;
                    // otherwise the playing item is looked up in the new list, first by item and
                    // then by URI. Example: the service plays "a.mp3" at index 5 and the new list
                    // has it at 2, so index 2 is used.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            playerService.getCurrentItem())) {
                        final AudioItem item = playerService.getCurrentItem();
                        index = -1;
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        }
                    }

                    // An index not found in the new list leaves its current index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The playback state is copied so the new list reports the same state as the one
                // it replaces.
                newPlaylist.playbackState = playerService.getPlaybackState();
            }

            playerService.setPlaylist(newPlaylist);
            playerService.playerType = 0;
        }
    }

    /**
     * True only with the cache service bound, a non-empty path, and an existing file at the cache
     * service's path for it; this is a disk check, run from CacheSyncTask's background work.
     */
    private boolean isCachedFileAvailable(final String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getItemPath(path)).exists();
    }

    /**
     * Shows exactly one of play or pause; playing counts only when the service holds this
     * playlist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        final boolean isPlaying = playing && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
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
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shuffle on tints the current icon with the primary colour; off or any other mode resets the
     * icon and uses the secondary colour.
     */
    private void updateShuffleIndicator(final ShuffleMode mode) {
        final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            switch (mode) {
                case SHUFFLE:
                    shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK uses the repeat-one icon and ALL_TRACKS the normal one, both in the primary
     * colour; OFF and other modes use the normal icon in the secondary colour.
     */
    private void updateRepeatIndicator(final RepeatMode mode) {
        final ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatView != null) {
            switch (mode) {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                // Repeat-one has its own icon so it can be told apart from repeat-all.
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * One Toast is reused so quick toggles replace the text instead of queueing several toasts;
     * empty or null messages are ignored.
     */
    private void showToast(final String message) {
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
     * The view is looked up lazily and cached; it is not cleared in onStop.
     */
    private void setTotalTime(final String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    private void setCurrentTime(final String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * statusText is updated even when the view is missing, so the text is still saved and
     * re-applied later.
     */
    private void setTrackTitle(final String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Needs the current-time view, which blinker toggles; the label is left visible after
     * stopping.
     */
    private void stopBlinking() {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Background pass that brings cache entries for each playlist item in line with the files on
     * disk and the player's state, returning a Boolean that says whether anything changed. owner
     * must be set before execute, and the task reads owner's fields from its worker thread.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * The activity whose playlist, cache service and player service are read.
         */
        Audio95286 owner;

        /**
         * With no playlist or no cache service, nothing is checked and false is returned.
         */
        @Override
        protected final Object doInBackground(final Object[] params) {
            boolean updated = false;

            if (owner.playlist == null || owner.cacheService == null) {
                if (owner.playlist != null) {
                    final AudioCacheService cacheService = owner.cacheService;
                }
            }
            else {
                final boolean externalStorageAvailable = FileUtils.isExternalStorageAvailable();
                final boolean externalStorageMounted = FileUtils.isExternalStorageMounted();

                // With a player service, a second set of checks covers queued downloads and
                // playing or streaming states; without one, only the downloaded flag and the file
                // on disk are reconciled.
                if (owner.playerService != null) {
                    final boolean isLoadedInPlayer = owner.playlist.isSamePlaylist(owner.playerService.getPlaylist());
                    // When this playlist is not in the player, AudioItem.empty() stands in as the
                    // playing item.
                    final AudioItem currentItem = isLoadedInPlayer
                            ? owner.playerService.getCurrentItem() : AudioItem.empty();

                    final int size = owner.playlist.size();
                    for (int i = 0; i < size; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        final AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean isSameItem = item.isSameTrack(currentItem);

                            // If we have a cache entry, check state
                            if (owner.cacheService.isTracked(uri)) {
                                // Rules: a flagged download whose file is gone loses the flag; a
                                // DOWNLOADED entry without the flag gets it if the file exists, or
                                // is reset to NONE if not.
                                final CacheItem cacheItem = owner.cacheService.getCacheItem(uri);

                                // The file is checked only when external storage is available;
                                // otherwise the file counts as missing.
                                if (cacheItem.downloaded) {
                                    boolean isCached = false;
                                    if (externalStorageAvailable) {
                                        isCached = owner.isCachedFileAvailable(cacheItem.fileName);
                                    }
                                    if (!isCached) {
                                        // Not cached and queued to be cached, clear them.
                                        owner.cacheService.setItemFlag(uri, false);
                                        updated = true;
                                    }
                                }
                                else {
                                    if (cacheItem.state == CacheState.DOWNLOADED) {
                                        // Only change isCached if it was previously on
                                        boolean isCached = false;
                                        if (externalStorageAvailable) {
                                            isCached = owner.isCachedFileAvailable(cacheItem.fileName);
                                        }
                                        if (isCached) {
                                            owner.cacheService.setItemFlag(uri, true);
                                        }
                                        else {
                                            owner.cacheService.setItemStatus(uri, CacheState.NONE);
                                        }

                                        updated = true;
                                    }
                                }

                                // A queued entry starts downloading only with storage mounted and
                                // a downloadable, non-live item.
                                if (externalStorageMounted && cacheItem.state == CacheState.QUEUED) {
                                    // Queued for downloading, and setting is on
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        owner.cacheService.downloadFile(item.uri);
                                    }
                                }
                                else if (cacheItem.state == CacheState.PLAYING || cacheItem.state == CacheState.STREAMING) {
                                    // Status is playing or streaming, but not in player
                                    if (!isLoadedInPlayer || !isSameItem) {
                                        // An entry marked playing or streaming that is not the
                                        // player's current item is set to STOPPED.
                                        owner.cacheService.setItemStatus(uri, CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }

                            // The player's current item gets STREAMING, PLAYING or PAUSED to match
                            // the service.
                            if (isLoadedInPlayer && isSameItem) {
                                if (owner.playerService.isPlaying()) {
                                    if (owner.playerService.isStreaming()) {
                                        owner.cacheService.setItemStatus(uri, CacheState.STREAMING);
                                    }
                                    else {
                                        owner.cacheService.setItemStatus(uri, CacheState.PLAYING);
                                    }

                                    updated = true;
                                }
                                else if (owner.playerService.isPaused()) {
                                    owner.cacheService.setItemStatus(uri, CacheState.PAUSED);

                                    updated = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // No player service: only the file checks run, with the same rules as above.
                    final int size = owner.playlist.size();
                    for (int i = 0; i < size; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        final AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            // If we have a cache entry, check state
                            if (owner.cacheService.isTracked(uri)) {
                                final CacheItem cacheItem = owner.cacheService.getCacheItem(uri);

                                if (cacheItem.downloaded) {
                                    boolean isCached = false;
                                    if (externalStorageAvailable) {
                                        isCached = owner.isCachedFileAvailable(cacheItem.fileName);
                                    }
                                    if (!isCached) {
                                        // Not cached and queued to be cached, clear them.
                                        owner.cacheService.setItemFlag(uri, false);

                                        updated = true;
                                    }
                                }
                                else {
                                    if (cacheItem.state == CacheState.DOWNLOADED) {
                                        // Only change isCached if it was previously on
                                        boolean isCached = false;
                                        if (externalStorageAvailable) {
                                            isCached = owner.isCachedFileAvailable(cacheItem.fileName);
                                        }
                                        if (isCached) {
                                            owner.cacheService.setItemFlag(uri, true);
                                        }
                                        else {
                                            owner.cacheService.setItemStatus(uri, CacheState.NONE);
                                        }

                                        updated = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return updated;
        }

        @Override
        protected final void onCancelled() {

        }

        /**
         * Refreshes the rows only if the pass changed something and was not cancelled.
         */
        @Override
        protected final void onPostExecute(final Object result) {
            final boolean updated = (Boolean) result;

            if (!isCancelled()) {
                if (updated) {
                    if (owner.recyclerView != null) {
                        final RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    //endregion

    //region Broadcast Receivers
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Reacts to player broadcasts only while the service holds this playlist; state changes
         * update the controls and redraw the rows.
         */
        @Override
        public void onReceive(final Context context, final Intent aIntent) {
            String action = aIntent.getAction();

            // Broadcasts about another playlist are ignored so this screen does not show its
            // progress.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.mivorio.dev540689.app529331.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = aIntent.getStringExtra("com.mivorio.dev540689.app529331.extra.STATE");
                aIntent.getIntExtra("com.mivorio.dev540689.app529331.extra.PLAYER_TYPE", 0);
                // valueOf throws on a null or unknown state name.
                final PlaybackState state = PlaybackState.valueOf(stateName);
                switch (state) {
                    // Playing: full refresh, pause button shown, and blinking stopped.
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Preparing: the new title is shown and progress reset to 0 before a duration
                    // is known.
                    case Preparing:
                        if (playerService != null) {
                            setTrackTitle(playerService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Paused: play button shown and the current time blinks.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    // Stopped: progress reset and blinking stopped; the seek bar is looked up
                    // again if onStop dropped it.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // Clears a real title but leaves the no-track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }

                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev540689.app529331.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra is in the same units as the seek bar.
                    final int progress = aIntent.getIntExtra("com.mivorio.dev540689.app529331.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.format(progress));
                }
            }
            else if ("com.mivorio.dev540689.app529331.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = aIntent.getStringExtra("com.mivorio.dev540689.app529331.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no-track string; once stopped, a real title is replaced
                // with blank text.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                }
                else if (playerService != null
                        && playerService.getPlaybackState() == PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    title = "";
                }
                setTrackTitle(title);
            }
            else if ("com.mivorio.dev540689.app529331.broadcast.TRACK_CHANGED".equals(action)) {

            }
            else if ("com.mivorio.dev540689.app529331.broadcast.ERROR".equals(action)) {
                // Error messages replace the title; a null message leaves it unchanged.
                String message = aIntent.getStringExtra("com.mivorio.dev540689.app529331.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent aIntent) {

        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent aIntent) {
            final String action = aIntent.getAction();

            if ("com.mivorio.dev540689.app529331.SetRingtoneService.RINGTONE_SET".equals(action)) {

            }
            else if ("com.mivorio.dev540689.app529331.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Applies manager results: a loaded or expanded playlist replaces the activity's one, a
     * missing file starts an expand, and an expand error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev540689.app529331.Audio95286.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Measured before the playlist is replaced: true when the service has no playlist
                // or one with the old list's identity, false when there is no service.
                final boolean isLoadedInPlayer = playerService == null ? false
                        : (playerService.getPlaylist() == null ? true : playerService.getPlaylist().isSamePlaylist(playlist));
                final RepeatMode repeatMode = getEffectiveRepeatMode();
                final ShuffleMode shuffleMode = getEffectiveShuffleMode();
                // The loaded list is read from the manager's static holder; if it is null, the
                // broadcast is ignored.
                final Playlist savedPlaylist = Audio95286_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist == null) {
                    return;
                }

                playlist = savedPlaylist;
                // Current preferences override the modes stored in the file.
                playlist.repeatMode = repeatMode;
                playlist.shuffleMode = shuffleMode;

                // Lets the service's playing track keep its place in the new list.
                syncServicePlaylist(playlist);

                updatePlaylistView();

                updateShuffleIndicator(getEffectiveShuffleMode());
                updateRepeatIndicator(getEffectiveRepeatMode());

                // Writes the list back after the stored modes were replaced.
                savePlaylist();

                // The service gets the new object only if it was showing this playlist or had
                // none.
                if (isLoadedInPlayer) {
                    playerService.setPlaylist(playlist);
                    playerService.playerType = 0;
                }

                updatePlayerUi();

                if (playerService != null && isPlayingCurrentPlaylist()) {
                    if (playerService.getPlaybackState() == PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev540689.app529331.Audio95286.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No usable saved file, so the list is rebuilt from the resource arrays.
                expandPlaylist();
            }
            else if ("com.mivorio.dev540689.app529331.Audio95286.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same handling as a load, except for the save, which the manager already did
                // because SAVE_AFTER_EXPANDING was requested.
                final boolean isLoadedInPlayer = playerService == null ? false
                        : (playerService.getPlaylist() == null ? true : playerService.getPlaylist().isSamePlaylist(playlist));
                final RepeatMode repeatMode = getEffectiveRepeatMode();
                final ShuffleMode shuffleMode = getEffectiveShuffleMode();
                final Playlist savedPlaylist = Audio95286_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    updatePlaylistView();

                    updateShuffleIndicator(getEffectiveShuffleMode());
                    updateRepeatIndicator(getEffectiveRepeatMode());

                    if (isLoadedInPlayer) {
                        playerService.setPlaylist(playlist);
                        playerService.playerType = 0;
                    }
                }

                // The spinner stops even when no playlist was available.
                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev540689.app529331.Audio95286.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {

            }
            else if ("com.mivorio.dev540689.app529331.Audio95286.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusText = intent.getStringExtra(
                        "com.mivorio.dev540689.app529331.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // valueOf throws if the status name is unknown.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusText);

                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        // Only an expand error affects the UI, by removing the spinner the expand
                        // started.
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }
    //endregion

}
