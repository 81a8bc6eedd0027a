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

import java.io.File;
import java.io.IOException;

public class Audio95288 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * getEventName lowercases this and appends "_event", giving "audio_event".
     */
    static final String EVENT_PREFIX = "Audio";

    /**
     * Playlist file name handed to Audio95288_PlaylistManager for the LOAD, SAVE and EXPAND
     * requests and to createLoadIntent, so all of this screen's playlist requests work on one
     * stored file.
     */
    private final static String PLAYLIST_NAME = "Audio95288_playlist.json";
    /**
     * Cache file names used when the cache service connects: the main file is selected first, then
     * the temporary file's entries are merged into it, in that order.
     */
    private final static String CACHE_FILE_MAIN = "audio_cache.dat";
    private final static String CACHE_FILE_TEMP = "Audio95288_cache.dat";

    /**
     * Bundle keys: onSaveInstanceState writes each of these and onCreate reads them back, so
     * renaming a key on one side alone silently loses that piece of state. This key stores
     * pendingTrackItem as a Parcelable, and its presence on restore marks a track-info fetch that
     * was under way.
     */
    private final static String TRACK_INFO_GETTING_INFO = "GettingTrackInfo";
    private final static String TRACK_INFO_SHOWING_INFO = "ShowingTrackInfo";
    private final static String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private final static String TRACK_INFO_TITLE = "TrackInfoTitle";
    private final static String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private final static String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private final static String TRACK_INFO_YEAR = "TrackInfoYear";
    private final static String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private final static String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private final static String LAST_BAD_7_HTML = "LastBad7Html";
    private final static String LAST_REQUIRE_REFRESH_ACTION = "NeedRefreshAction";
    private final static String LAST_START_PROGRESS_ANIMATION = "StartProgressWhenActionReady";
    private final static String LAST_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private final static String LAST_STATUS_TEXT = "StatusText";

    /**
     * Compared by isNewHtml against a live stream's uri; a match makes onPrepareDialog skip the
     * remote fetch and show empty stream info at once. volatile, so a value written on another
     * thread is seen by the UI thread. It survives recreation through the LAST_BAD_7_HTML key.
     */
    volatile String lastBadHtml;

    private static boolean sFirstLaunch = true;
    /**
     * Shared by every instance of this activity; isParentReachable asks it, with the "material"
     * key, whether a parent screen can be reached.
     */
    private static ActivityHelper activityHelper = new ActivityHelper() ;

    private LocalBroadcastManager localBroadcastManager;
    /**
     * -1 means not yet resolved; onCreate fills it from AppInfo.getAppNameResId, and the share
     * actions pass it to AppInfo.getAppName to build their fallback text.
     */
    int appId = -1;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. It is saved
     * across recreation and compared with the no_track string to decide whether updateSeekBar and
     * the receiver may overwrite the title.
     */
    private String statusText;
    /**
     * Together with the next field this holds a sound request while permission is sought: this one
     * holds the context-menu group (1 ringtone, 2 notification, 3 alarm) and the next the track
     * index. -1 in either means nothing pending; the paths that finish or abandon the request
     * reset both.
     */
    private int pendingPermissionRequest = -1;
    private int pendingRingtoneType = -1;

    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;

    /**
     * True when the playlist is handled by Audio95288_PlaylistManager (loaded, expanded and saved
     * as a file) rather than built in place from resource arrays; onRestart and onStop act on the
     * playlist only in this case.
     */
    private boolean playlistExpandable;
    /**
     * Set in onCreate for a fresh launch that did not come from a notification; onServiceConnected
     * or refreshAdapter clears it once it has decided whether to start track 0, so this auto-start
     * is attempted only once per launch.
     */
    private boolean autoStartPending;
    private boolean retainingInstance;
    /**
     * Remembers that the refresh spinner was requested before the options menu existed;
     * onCreateOptionsMenu starts it once the refresh item is found. Saved across recreation so an
     * expansion in progress keeps its spinner.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the refresh action stays in the options menu; set for expandable playlists.
     */
    private boolean needRefreshAction;

    /**
     * serviceBinding is raised as soon as bindService is called and serviceBound only when the
     * connection arrives, so onStart does not bind twice while a connection is pending; onStop
     * clears both after unbinding a bound service.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Content view of dialog 2, inflated in onCreateDialog and reused by onPrepareDialog to fill
     * the sections and by onSaveInstanceState to read the scroll offset.
     */
    private View trackInfoView;
    /**
     * Text shown in the track-info dialog: showTrackInfo fills these, onPrepareDialog renders each
     * non-empty one as a section, and all are saved across recreation so a restored dialog shows
     * the same content. trackInfoScrollY is reapplied to the dialog's scroll view after layout.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True from showTrackInfo until the dialog is closed with OK or cancelled; onPrepareDialog
     * fills the dialog only while it is set, and onCreate loads the playlist with a zero max age
     * instead of 24 hours when it was set.
     */
    boolean showingTrackInfo;
    /**
     * Track whose details are being fetched behind progress dialog 3; non-null from the
     * context-menu choice until showTrackInfo, a cancel or a failure clears it. Because it is
     * saved, a recreated activity restarts the fetch when the progress dialog is prepared again.
     */
    AudioItem pendingTrackItem;

    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null again when that item is
     * removed; startRefreshAnimation and stopRefreshAnimation check it before touching the action
     * view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Gates the set-as-ringtone context entry, which is also left out on devices without
     * telephony.
     */
    private boolean ringtoneEnabled = true;

    private Playlist playlist;
    /**
     * Switches for the other context-menu actions, checked when the menu is built and again when
     * an entry is chosen; shareOptionEnabled instead decides whether the options menu keeps its
     * share item.
     */
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareOptionEnabled = true;
    private boolean cacheBound;

    private AudioCallbacks metadataTask;
    /**
     * Background job filling the track-info dialog; kept so the progress dialog's cancel and
     * onDestroy can cancel it, and cleared by showTrackInfo when a result is delivered.
     */
    TrackInfoTask trackInfoTask;

    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private int primaryColor = -0x20000001; // Not the same as Color.TRANSPARENT (0x00000000)
    private int secondaryColor = -0x20000001; // Not the same as Color.TRANSPARENT (0x00000000)
    /**
     * Background colour set on the controls bar by onToolbarSwatchReady.
     */
    private int controlsBackgroundColor;

    /**
     * Services reached through the binders' serviceReference; either can be null, so uses below
     * check the reference first or go through isPlayingPlaylist, which does.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;

    /**
     * Local-broadcast receivers, created and registered in onStart and unregistered and nulled in
     * onStop, so a null field means not registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Cache reconciliation task; onStop cancels it and drops the reference.
     */
    private CacheStateUpdater cacheStateTask;
    /**
     * Connection to AudioService: on connect it shares one playlist with the service, plays any
     * pending auto-play track and refreshes the controls; on disconnect only the bound flag drops.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder service) {
            // The binder exposes the service through serviceReference.get(), which can yield null,
            // hence the audioService checks that follow.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // Now that the service is known, the seek bar, times, title and buttons can reflect
            // its state.
            updateSeekBar();
            // A service paused on this playlist restarts the blinking current-time label that
            // marks the pause.
            if (audioService != null && isPlayingPlaylist()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }
            // Playlist sharing: a service with no playlist (null or size 0) takes this one; a
            // service already on the same playlist is kept and its instance adopted here and in
            // the adapter, so both sides see one current index; a service on some other playlist
            // is left playing it.
            if (playlist != null && audioService != null) {
                Playlist sharedPlaylist = audioService.getPlaylist();
                if (sharedPlaylist == null || sharedPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setCachingEnabled(false);
                } else if (playlist.isSamePlaylist(sharedPlaylist)) {
                    playlist = sharedPlaylist;
                    audioService.playerType = 0;
                    audioService.setCachingEnabled(false);
                    PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(sharedPlaylist);
                    }
                }
                // An explicit track index from the launching intent wins over the generic
                // auto-start and is played whatever the service is doing; both markers are reset
                // so a later reconnect does not play it again.
                if (autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    autoStartPending = false;
                } else if (autoStartPending) {
                    // The activity was started by some event other than a service
                    // signaling a different track to be played.
                    boolean onPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // Track 0 starts only when the service is stopped, or paused on a different
                    // playlist. Example: a service paused on this same playlist gives onPlaylist
                    // true, so nothing starts and the user resumes it; a service playing another
                    // list is neither stopped nor paused, so it keeps playing.
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !onPlaylist)) {
                        playTrack(0);
                    }
                    autoStartPending = false;
                }
            }
            // Icons are refreshed here because the mode getters may fall back to the service's
            // values.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            // Only the flag drops; audioService keeps its reference until onDestroy clears it.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService: on connect it selects the main cache file and merges the
     * temporary file's entries into it; a disconnect drops the bound flag and metadataTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            audioCacheService.selectCache(CACHE_FILE_MAIN);
            audioCacheService.loadAndMerge(CACHE_FILE_TEMP);
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            cacheBound = false;
            metadataTask = null;
        }
    };

    /**
     * Row to play as soon as possible, read from the "AutoPlayTrack" extra on a fresh launch; -1
     * means none. onServiceConnected or refreshAdapter consumes it and resets it to -1.
     */
    int autoPlayIndex = -1;

    /**
     * Each tick flips the current-time label between shown and hidden; started while playback is
     * paused and stopped by stopBlinking, which leaves the label shown.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // blinkVisible starts false, so the first tick hides the label and sets the flag,
                // the second shows it again, and so on.
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    private boolean blinkVisible = false;
    /**
     * Created on the thread that builds the activity, so runnables posted from background-task
     * callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Seek-bar ticker: reads the service position and shows it as progress and formatted text, or
     * 0:00 when the service reports -1, then re-posts itself one second later only while the
     * service is still playing, so the loop ends by itself on pause or stop. With no service or no
     * seek bar it does nothing and is not re-posted.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {

                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    // Start the timer again
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }

                    return;
                }

            }
        }
    };
    /**
     * Rotation of the default display captured in onCreate; stays -1 when no display was
     * available.
     */
    private int displayRotation = -1;

    /**
     * Static bridges to instance members that take the activity explicitly; the reset helpers
     * return the value just stored (0 or null).
     */
    static void showTrackInfo(Audio95288 audio, AudioItem item, ShoutcastInfo info) {
        audio.showTrackInfo(item, info);
    }

    static int resetTrackInfoScroll(Audio95288 audio) {
        audio.trackInfoScrollY = 0;
        return 0;
    }

    static AudioItem clearPendingTrackItem(Audio95288 audio) {
        audio.pendingTrackItem = null;
        return null;
    }

    static TrackInfoTask clearTrackInfoTask(Audio95288 audio) {
        audio.trackInfoTask = null;
        return null;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio95288_activity_title);
    }

    @Override
    protected void setContentView() { setContentView(R.layout.audio_main); }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    public void onCreate(final Bundle saved) {
        super.onCreate(saved);

        // Local broadcasts stay inside the app; the same manager registers and unregisters the
        // receivers in onStart and onStop.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio95288_activity_title);

        // The player controls come from a ViewStub. With an inflated id of NO_ID the inflated root
        // keeps the id from its own layout; if inflation yields nothing the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Play and pause are looked up only when not yet cached; every transport button sends its
        // clicks to onClick, which dispatches on the view id.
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

        // The layout must supply this RecyclerView; it is used without a null check here.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once per instance.
        if (appId == -1) {
            appId = AppInfo.getAppNameResId(this);
        }

        Intent intent;

        // Records whether a track-info fetch was under way before recreation; like an open info
        // dialog, this makes the playlist load below use a zero max age instead of 24 hours.
        boolean gettingTrackInfo = false;
        // State restored from a previous instance, read with the same keys onSaveInstanceState
        // writes.
        if (saved != null) {
            showingTrackInfo = saved.getBoolean(TRACK_INFO_SHOWING_INFO);
            lastBadHtml = saved.getString(LAST_BAD_7_HTML);
            pendingTrackItem = (AudioItem) saved.getParcelable(TRACK_INFO_GETTING_INFO);
            if (pendingTrackItem != null) {
                gettingTrackInfo = true;
            }

            trackInfoTitle = saved.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = saved.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = saved.getString(TRACK_INFO_ARTIST);
            trackInfoYear = saved.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = saved.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = saved.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = saved.getInt(TRACK_INFO_SCROLL_Y, 0);
            // The saved title text is shown again immediately, before the service reconnects.
            statusText = saved.getString(LAST_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = saved.getBoolean(LAST_START_PROGRESS_ANIMATION);
            needRefreshAction = saved.getBoolean(LAST_REQUIRE_REFRESH_ACTION);
            playlistExpandable = saved.getBoolean(LAST_PLAYLIST_IS_EXPANDABLE);
        }

        intent = getIntent();
        boolean fromNotification = false;
        // The auto-play index is taken only on a fresh launch, so a rotation does not replay the
        // track; the notification flag is read on every creation.
        if (intent != null) {
            if (saved == null) {
                autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            }
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Auto-start only on a fresh launch not opened from the notification. Example: a first
        // launch from the launcher gives true; a recreation after rotation, or a notification tap,
        // gives false.
        autoStartPending = saved == null && !fromNotification;

        // When the playlist manager is idle this instance decides how to get its playlist;
        // otherwise it waits for the manager's broadcast and only shows the spinner if an
        // expansion is running.
        if (!Audio95288_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio95288_track_types, R.array.Audio95288_track_files);
            if (playlistExpandable) {
                // remote - show the refresh icon if it's possible to refresh the playlist.
                needRefreshAction = true;

                // remote - load playlist
                long maxLoadAge = 0;
                // 86,400,000 ms = 24 × 60 × 60 × 1000, the same value onRestart passes; it drops
                // to 0 while track info is shown or being fetched.
                if (!showingTrackInfo && !gettingTrackInfo) {
                    maxLoadAge = 86400000; // 24 hours
                }
                loadPlaylist(maxLoadAge);
            } else {
                // local - need playlist
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // Local playlist: tracks come from four resource arrays under this folder, with
                // the saved modes and the class name as id, the same folder and id that
                // expandPlaylist gives its builder.
                builder.folder = "Audio95288/playlist_19";
                Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this, R.array.Audio95288_track_files,
                        R.array.Audio95288_track_titles, R.array.Audio95288_track_descriptions,
                        R.array.Audio95288_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.id = getClass().getName();
                playlist = trackBuilder.build();
                // Installs the adapter and runs the auto-play decision now that a playlist exists.
                refreshAdapter();
            }
        } else {
            // local - loading or saving playlist
            if (saved == null) {
                // Just started loading playlist
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio95288_track_types, R.array.Audio95288_track_files);
                // On a fresh start while the manager is busy the flags are computed here; after
                // recreation they already came from the Bundle.
                needRefreshAction = playlistExpandable;
            }
            // Only an expansion shows the spinner; a load or save in progress does not.
            if (Audio95288_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adContainer);
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyToolbarColors to read the colour from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * Tints the player controls: color -1 takes the primary colour from the toolbar theme (keeping
     * the previous value when the theme attribute is missing), any other value is used as given;
     * the secondary colour is derived from it through the theme, or equals it without one. Primary
     * goes to play, pause, prev, next, the title and both times, secondary to shuffle and repeat,
     * whose tints updateShuffleIcon and updateRepeatIcon later set by mode.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            primaryColor = color;
        }
        secondaryColor = primaryColor;
        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), primaryColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(primaryColor);
        }
        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(primaryColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(primaryColor);
        }
    }

    /**
     * Called with colours for the toolbar; a background of -1 leaves the controls bar as it is,
     * and a controlColor of -1 makes applyToolbarColors fall back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int controlColor) {
        if (backgroundColor != -1) {
            controlsBackgroundColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyToolbarColors(controlColor);
    }

    /**
     * True only when the service is known and holds the same playlist as this screen; most UI
     * updates and the service receiver are gated on it, so playback of a different playlist does
     * not drive these controls.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Binds to AudioService with the START action and player type 0 unless already bound or
     * binding, registers each local receiver that is not yet registered, then refreshes the seek
     * bar from whatever service reference is already held.
     */
    @Override
    public void onStart() {
        super.onStart();
        // bind to player state services
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent bindIntent = new Intent("com.mivorio.dev540689.app529331.audio.action.START",
                    null, this, AudioService.class);
            bindIntent.putExtra("com.mivorio.dev540689.app529331.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.mivorio.dev540689.app529331.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev540689.app529331.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev540689.app529331.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev540689.app529331.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev540689.app529331.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev540689.app529331.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev540689.app529331.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev540689.app529331.Audio95288.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev540689.app529331.Audio95288.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev540689.app529331.Audio95288.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev540689.app529331.Audio95288.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev540689.app529331.Audio95288.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }

        updateSeekBar();
    }

    /**
     * Runs when returning from a stopped state, and acts only for manager-backed playlists: the ad
     * is refreshed and, by the manager's status, an expanded playlist triggers a new expansion
     * while a saved one is loaded back with a 24-hour max age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio95288_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Load after the playlist has been saved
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

    /**
     * Saves the list scroll position and the playlist's state on each pause, so restoreListScroll
     * can return to the same row later.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adContainer);
    }

    /**
     * Releases what onStart acquired: the playlist is saved first (unless the manager is already
     * saving or expanding), the cache task cancelled, the service unbound and each receiver
     * unregistered and nulled so onStart registers fresh ones.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio95288_PlaylistManager.isSavingOrExpanding(this)) {
                // Save the playlist
                savePlaylist();
            }
        }

        if (cacheStateTask != null) {
            cacheStateTask.cancel(true);
            cacheStateTask = null;
        }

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

        // Dropping the cached title view makes the next updateSeekBar reload the title from the
        // service; with seekBar null, a pending progressUpdater tick finds no seek bar and does
        // not re-post itself.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // Cancels a running info fetch and forgets its track before the activity goes away; the
        // service reference is dropped too.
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
        // Marks that this instance is being retained across a configuration change.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only a fetch in progress is stored; onCreate treats the key's presence as a fetch to
        // resume.
        if (pendingTrackItem != null) {
            outState.putParcelable(TRACK_INFO_GETTING_INFO, pendingTrackItem);
        }

        outState.putString(LAST_BAD_7_HTML, lastBadHtml);
        outState.putBoolean(TRACK_INFO_SHOWING_INFO, showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // key is not written and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(LAST_START_PROGRESS_ANIMATION, startProgressWhenReady);
        outState.putBoolean(LAST_REQUIRE_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(LAST_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(LAST_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle saved) {
        super.onRestoreInstanceState(saved);
    }

    /**
     * Asks the playlist manager to rebuild the remote playlist: a Playlist built without tracks
     * but carrying folder, modes and id is handed over through setCurrentPlaylist, and the intent
     * carries the resource ids of the four track arrays, the file name and a request to save after
     * expanding. PlaylistManagerReceiver stops the spinner started here on PLAYLIST_EXPANDED or
     * ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev540689.app529331.Audio95288.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio95288_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio95288/playlist_19";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio95288_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.FILES_RES_ID", R.array.Audio95288_track_files);
        intent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio95288_track_titles);
        intent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio95288_track_descriptions);
        intent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio95288_track_types);
        intent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.FILENAME", PLAYLIST_NAME);
        intent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Puts the current playlist into the RecyclerView (a new adapter the first time, setPlaylist
     * afterwards), restores the scroll position, then, if the service is known, makes the pending
     * auto-play decision. Unlike onServiceConnected, an explicit autoPlayIndex is played here only
     * when the service is stopped or paused on another playlist. Example: index 2 while the
     * service plays another list is dropped without playing, and both markers are cleared.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio95288));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        // Restore the list's state only after adapter is updated
        restoreListScroll();
        if (playlist != null) {
            if (audioService != null) {
                if (autoPlayIndex >= 0) {
                    boolean onPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !onPlaylist)) {
                        playTrack(autoPlayIndex);
                    }
                    autoPlayIndex = -1;
                } else if (autoStartPending) {
                    boolean onPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // The activity was started by some event other than a service
                    // signaling a different track to be played.
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !onPlaylist)) {
                        playTrack(0);
                    }
                } else {
                    return;
                }
                autoStartPending = false;
            }
        }
    }

    /**
     * A row tap plays that row and logs a Play analytics event; negative rows are ignored.
     */
    @Override
    public final void onItemClick(final int rowIndex) {
        if (rowIndex < 0) {
            // Invalid index passed in, maybe an error occurred?
            return;
        }
        // User clicked on a track. Start playing the selected track.
        playTrack(rowIndex);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Audio", "Play", "Audio95288");
    }

    /**
     * Marks the row current on the local playlist, confirms the adapter has an item there, then
     * hands the whole playlist to the service with caching off and sends its play action with the
     * row as TRACK_INDEX. Nothing is sent when the service is unknown. A bound service gets an
     * immediate seek-bar refresh; otherwise the play intent is also used to bind.
     */
    private void playTrack(int rowIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(rowIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selectedTrack;
        if (adapter != null) {
            selectedTrack = adapter.getItem(rowIndex);
        } else {
            selectedTrack = null;
        }
        if (selectedTrack != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;
                audioService.setCachingEnabled(false);
                Intent startIntent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                // Tell the service which rowIndex to select
                startIntent.putExtra("com.mivorio.dev540689.app529331.extra.TRACK_INDEX", rowIndex);
                startService(startIntent);

                // Rebind the service in case it was previously unbound
                trackTitleView = null;
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Named preference file holding the shuffle and repeat modes; separate from getPreferences,
     * which holds the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev540689.app529331.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode everywhere it lives: service, local playlist, icon and the REPEAT_MODE
     * preference (written with commit, so synchronously), then shows msg as a toast when it is
     * non-empty. The options menu passes null, the repeat button passes a message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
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
     * Applies a shuffle mode to the local playlist, reshuffling it for SHUFFLE, and then to the
     * service's playlist. The service's playlist is reshuffled only when there is no local
     * playlist or hasSameOrder reports a difference, so an instance shared with this screen is not
     * shuffled twice. The mode is stored as PLAYLIST_MODE and an optional toast shown.
     */
    private void setShuffleMode(Playlist.ShuffleMode playlistType,
                                String msg) {
        if (playlist != null) {
            playlist.shuffleMode = playlistType;
            if (playlistType == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist sharedPlaylist;
        if (audioService != null) {
            sharedPlaylist = audioService.getPlaylist();
        } else {
            sharedPlaylist = null;
        }
        if (sharedPlaylist != null) {
            sharedPlaylist.shuffleMode = playlistType;
            if (playlistType == Playlist.ShuffleMode.SHUFFLE) {
                boolean sameMode = true;
                if (playlist != null) {
                    sameMode = !sharedPlaylist.hasSameOrder(playlist);
                }
                if (sameMode) {
                    sharedPlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(playlistType);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playlistType.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Resolution order: the saved preference, then the local playlist, then the service, then OFF.
     * Because the saved lookup supplies OFF when the key is absent, the later fallbacks are
     * reached only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = getSavedRepeatMode();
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

    /**
     * Same resolution order as getRepeatMode, ending in SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = getSavedShuffleMode();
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
     * A missing REPEAT_MODE key yields OFF; a stored name that matches no constant makes valueOf
     * throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(name);
        }

        return mode;
    }

    /**
     * Same as getSavedRepeatMode for the PLAYLIST_MODE key, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(name);
        }

        return mode;
    }

    /**
     * Scrolls to the row saveListState stored under listIndex in the activity's own preferences,
     * or to row 0 when nothing was saved.
     */
    private void restoreListScroll() {
        SharedPreferences prefs;
        prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row (0 when none is, for example on an empty list) together
     * with the playlist's playback-state name and current index, in the activity's own preferences
     * with a synchronous commit.
     */
    private void saveListState() {
        if (layoutManager != null) {
            // Save the first COMPLETELY visible item for list
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs;
            prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.playbackState.name());
                        int currentTrackIndex = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", currentTrackIndex);
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Builds the options menu: share is pinned to the action bar with its icon when enabled, and
     * the refresh item is kept only when needRefreshAction is set, starting the spinner now if it
     * was requested before the menu existed. Otherwise refreshMenuItem is cleared so the animation
     * methods leave the menu alone.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareOptionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The superclass overload receives the inflater and menu to finish building the menu.
        result = super.onCreateOptionsMenu(inflater, menu, true);
        return result;
    }

    /**
     * Checks the submenu entries matching the current modes each time the menu opens; a repeat
     * mode not listed falls back to the Off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu shuffleMenu = menuItem.getSubMenu();
            if (shuffleMenu != null) {
                int itemId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                MenuItem item = shuffleMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu repeatMenu = menuItem.getSubMenu();
            if (repeatMenu != null) {
                int itemId;
                Playlist.RepeatMode option = getRepeatMode();
                switch (option) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        itemId = R.id.repeat_mode_off;
                }
                MenuItem item = repeatMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;
        switch (item.getItemId()) {

            case R.id.share:
                // Share text: while the service has a track it is listening_to with the
                // now-playing text (skipped when empty or equal to no_track), plus the track uri
                // when the item shows its URL; otherwise describeTrack of the local current item;
                // with nothing at all, the app name. Example: now-playing "Song" with showsUrl
                // true gives listening_to("Song") followed by a space and the uri.
                String shareMsg = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        shareMsg = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentTrack = audioService.getCurrentItem();
                    if (currentTrack != null && currentTrack.showsUrl()) {
                        if (shareMsg.length() > 0) {
                            shareMsg += " ";
                        }
                        shareMsg += currentTrack.uri;
                    }
                } else {
                    if (playlist != null) {
                        int currentTrackIndex = playlist.getCurrentIndex();
                        if (currentTrackIndex != -1) {
                            AudioItem currentTrackItem = playlist.getCurrentItem();
                            shareMsg = describeTrack(currentTrackItem);
                        }
                    }
                }
                if (shareMsg.length() == 0) {
                    String appName = AppInfo.getAppName(this, appId);
                    shareMsg = getString(R.string.listening_to, appName);
                }
                Intent sendIntent = new Intent()
                        .setAction(Intent.ACTION_SEND)
                        .setType("text/plain")
                        .putExtra(Intent.EXTRA_TEXT, shareMsg);
                startActivity(sendIntent);
                processed = true;
                break;

            // This entry only tells the user there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;

            // The shuffle entries leave processed false, so after the mode changes the item is
            // also passed to the superclass.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // Repeat entries act only when a playlist exists; otherwise they fall through to the
            // superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;

            case R.id.refresh:
                // Get updated playlist
                saveListState();
                // The scroll position saved just above lets refreshAdapter return to it when the
                // expanded playlist arrives.
                expandPlaylist();

                processed = true;
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Audio", "Refresh", "Audio95288");
                break;

            // Stop is sent as a start intent carrying the service's stop action.
            case R.id.stop:
                if (audioService != null) {
                    Intent startService = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(startService);
                }
                processed = true;
                break;
        }

        if (processed)  {
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Each entry uses its group id to name the action and the row position as its item id, which
     * onContextItemSelected reads back. No menu is built for an invalid row, and the track-info
     * entry is added only when the row's item exists.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu,
                                    int position) {
        /* Show context menu with the following entries:
           1 - Set as Ringtone
           2 - Set as Notification Sound
           3 - Set as Alarm Sound
           4 - Share with Friends
         */
        // Show context menu only if there is a playlist and the track index is valid
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem currentTrackItem = playlist.getItem(position);
            if (currentTrackItem != null) {
                menu.setHeaderTitle(currentTrackItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // GroupID, item id, order, item title
            if (ringtoneEnabled && hasTelephony()) {
                // Ringtone is offered only with telephony, the same test setAsRingtone applies to
                // the ringtone type.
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
    }

    /**
     * Dispatches context-menu choices by group id, with the item id carrying the row. Groups 1 to
     * 3 need WRITE_SETTINGS and then storage permission before setAsRingtone runs; 4 shares; 6
     * starts a track-info fetch; 11 to 19 drive downloads and playback of that row. Unknown groups
     * and item id -1 go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = false;
        int id = item.getItemId();
        if (id != -1) {
            Intent intent = null;
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneEnabled) {
                        // Without WRITE_SETTINGS the user is sent to the system page first;
                        // onActivityResult then resumes with the storage step.
                        if (canWriteSettings()) {
                            requestRingtonePermission(1, id);
                        } else {
                            requestWriteSettingsPermission(1, id);
                        }
                    }
                    result = true;
                    break;

                case 2:
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(2, id);
                        } else {
                            requestWriteSettingsPermission(2, id);
                        }
                    }
                    result = true;
                    break;

                case 3:
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(3, id);
                        } else {
                            requestWriteSettingsPermission(3, id);
                        }
                    }
                    result = true;
                    break;

                // Shares the chosen row's description, with a toast when the row or the playlist
                // is missing.
                case 4: {
                    if (shareEnabled) {
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(id);
                            if (track != null) {
                                String shareMsg = describeTrack(track);
                                if (shareMsg.length() == 0) {
                                    String appName = AppInfo.getAppName(this, appId);
                                    shareMsg = getString(R.string.listening_to, appName);
                                }
                                intent = new Intent()
                                        .setAction(Intent.ACTION_SEND)
                                        .setType("text/plain")
                                        .putExtra(Intent.EXTRA_TEXT, shareMsg);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    result = true;
                }
                break;

                // Track info: the row is remembered and progress dialog 3 shown; onPrepareDialog
                // for that dialog starts the actual fetch.
                case 6: {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(id);
                        if (track != null) {
                            pendingTrackItem = track;
                            showDialog(3);
                        }
                    }
                    result = true;
                }
                break;

                // Download then play, for downloadable non-live rows only: a play intent with this
                // row, the playlist id, the manager's action prefix, an optional title and a
                // PendingIntent that reloads the playlist file is wrapped in a PendingIntent and
                // given with the download request, directly to a bound cache service or through a
                // DOWNLOAD intent with AUTOPLAY set.
                case 11: {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(id);
                        if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                            // Request codes come from IdGenerator so each PendingIntent stays
                            // distinct; PendingIntents for equal intents with the same request
                            // code would otherwise be shared.
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String trackName = track.title;
                            Intent startIntent = new Intent("com.mivorio.dev540689.app529331.audio.action.PLAY",
                                    null, this, AudioService.class);
                            startIntent.putExtra("com.mivorio.dev540689.app529331.extra.TRACK_INDEX", id);
                            startIntent.putExtra("com.mivorio.dev540689.app529331.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                startIntent.putExtra("com.mivorio.dev540689.app529331.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            startIntent.putExtra("com.mivorio.dev540689.app529331.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio95288_PlaylistManager.getActionPrefix());
                            if (trackName != null && !trackName.isEmpty()) {
                                startIntent.putExtra("com.mivorio.dev540689.app529331.extra.TITLE", trackName);
                            }
                            Intent loadIntent = Audio95288_PlaylistManager.createLoadIntent(this, PLAYLIST_NAME);
                            startIntent.putExtra("com.mivorio.dev540689.app529331.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent serviceIntent = PendingIntent.getService(this, requestCode, startIntent, 0);
                            if (serviceIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(track.uri,
                                            false, true, serviceIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.mivorio.dev540689.app529331.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev540689.app529331.extra.FROM_URI",
                                            track.uri);
                                    downloadIntent.putExtra("com.mivorio.dev540689.app529331.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev540689.app529331.extra.AUTOPLAY_INTENT", serviceIntent);

                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                                Analytics.trackEvent("Audio", "Play", "Audio95288");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    result = true;
                }
                break;

                // Download only, again limited to downloadable non-live rows; the DOWNLOAD intent
                // path sets AUTOPLAY to false.
                case 12: {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(id);
                        if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(track.uri);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev540689.app529331.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev540689.app529331.extra.FROM_URI",
                                        track.uri);
                                downloadIntent.putExtra("com.mivorio.dev540689.app529331.extra.AUTOPLAY", false);

                                startService(downloadIntent);
                            }
                        }
                    }
                    result = true;
                }
                break;

                // Cancel works only through a bound cache service; otherwise the choice does
                // nothing.
                case 13:
                    if (playlist != null) {
                        if (audioCacheService != null) {
                            AudioItem track = playlist.getItem(id);
                            if (track != null) {
                                audioCacheService.cancelDownload(track.uri);
                            }
                        }
                    }
                    result = true;
                    break;

                // Both groups play the row exactly like a list tap and log the same analytics
                // event.
                case 14:
                    playTrack(id);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Audio", "Play", "Audio95288");
                    result = true;
                    break;

                case 15:
                    playTrack(id);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Audio", "Play", "Audio95288");
                    result = true;
                    break;

                // Pause and stop apply only when the row is the service's current track on this
                // same playlist; any other row is ignored.
                case 16:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                            // Context menu selection matches the playing track
                            audioService.playerType = 0;
                            audioService.setCachingEnabled(false);
                            Intent startIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(startIntent);
                        }
                    }
                    result = true;
                    break;

                case 17:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                            // Context menu selection matches the playing track
                            audioService.playerType = 0;
                            audioService.setCachingEnabled(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    result = true;
                    break;

                // Restart from the beginning: the playing row is seeked to 0 and its stored
                // progress reset; any other row only has its stored progress reset, and only with
                // a bound cache service. The list is then redrawn so the row shows the new
                // position.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean refreshAdapter = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                            audioService.playerType = 0;
                            audioService.setCachingEnabled(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getItemUri(id), 0);
                            }
                            refreshAdapter = true;
                        } else if (audioCacheService != null) {
                            // Track not currently playing. Reset its position
                            audioCacheService.setItemProgress(playlist.getItemUri(id), 0);
                            refreshAdapter = true;
                        }
                        // Make sure that the updated position is reflected in the list
                        if (refreshAdapter) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    result = true;
                    break;

                // Deletes the row's cached file, through the bound service or a DELETE intent.
                case 19:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(id);
                        if (track != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(track.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.mivorio.dev540689.app529331.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev540689.app529331.extra.FROM_URI",
                                        track.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    result = true;
                    break;

                default:
                    result = super.onContextItemSelected(item);
                    break;
            }
        } else {
            result = super.onContextItemSelected(item);
        }

        return result;
    }

    /**
     * Second permission step for setting a sound. Without WRITE_EXTERNAL_STORAGE it explains first
     * when the platform advises it, then requests with req as the request code so
     * onRequestPermissionsResult maps 1, 2 and 3 to ringtone, notification and alarm. With the
     * permission it sets the sound at once and clears the pending pair.
     */
    private void requestRingtonePermission(int req, int trackIndex) {
        pendingPermissionRequest = req;
        pendingRingtoneType = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain to the user why the storage permission is needed
                showRationale(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(final DialogInterface dialogInterface, final int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingPermissionRequest still equals req here, since
                                        // only the negative and cancel paths reset it.
                                        ActivityCompat.requestPermissions(Audio95288.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;

                                    default:
                                        // User decided not to grant permission to save file
                                        pendingPermissionRequest = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                // User canceled dialog
                                pendingPermissionRequest = -1;
                                pendingRingtoneType = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                // The result arrives in onRequestPermissionsResult with req as request code.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        req);
            }
        } else {
            // Permission granted. Set ringtone
            switch (req) {
                case 1:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    // Do nothing
                    break;
            }
            pendingPermissionRequest = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * OK and Cancel share one listener, which tells them apart by its which argument; dismissing
     * the dialog without a button goes to cancelListener.
     */
    private void showRationale(String rationale,
                               DialogInterface.OnClickListener listener,
                               DialogInterface.OnCancelListener cancelListener) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(rationale)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Request codes 1, 2 and 3 map to ringtone, notification and alarm, using the track index kept
     * in pendingRingtoneType. A denied or interrupted request does nothing, and the pending pair
     * is cleared for every code, including those passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int permRequestId, String permissions[],
                                           int[] grantResults) {
        switch (permRequestId) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Permission was granted; set the sound.
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);

                }
                break;

            case 2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Permission was granted; set the sound.
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);

                }
                break;

            case 3:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Permission was granted; set the sound.
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);

                }
                break;

            default:
                super.onRequestPermissionsResult(permRequestId, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingRingtoneType = -1;
    }

    /**
     * First permission step: shows a rationale and, on OK, opens the system page where the user
     * can let this package modify settings, with request code 50. The pending pair is kept while
     * the user is on that page and cleared only on refusal or cancel.
     */
    private void requestWriteSettingsPermission(int req, int trackIndex) {
        pendingPermissionRequest = req;
        pendingRingtoneType = trackIndex;
        showRationale(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Launch modify ringtone settings permission
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev540689.app529331"));
                                startActivityForResult(intent, 50);
                                break;

                            default:
                                // User decided not to grant WRITE_SETTINGS
                                pendingPermissionRequest = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // User canceled dialog
                        pendingPermissionRequest = -1;
                        pendingRingtoneType = -1;
                    }
                });
    }

    /**
     * From API 23 the user grants WRITE_SETTINGS at runtime, checked through
     * Settings.System.canWrite; older versions have no such check, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }
        return result;
    }

    /**
     * Delivers fetched track details: the task and pending item are cleared right away, then the
     * UI work is posted to the handler so it runs on the UI thread. The progress dialog is
     * removed, the fields for dialog 2 are filled and that dialog shown.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo result) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3); // progress dialog
                    // No stream result: the title is the item's alone and the stream section stays
                    // empty, so onPrepareDialog hides it.
                    if (result == null || result == ShoutcastInfo.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        // With a song title the dialog title becomes the item title, a blank line
                        // and the song; for example "Radio" and "Song A" give "Radio", an empty
                        // line, then "Song A".
                        String endLine = System.getProperty("line.separator");
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title +
                                    endLine +
                                    endLine +
                                    result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Stream section, one line each: online when status is non-zero else
                        // offline, then current and unique listeners, peak, maximum and bitrate.
                        trackInfoShoutcast =
                                getString(result.status != 0 ?
                                        R.string.metadata_status_online :
                                        R.string.metadata_status_offline) +
                                        endLine +
                                        getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) +
                                        endLine +
                                        getString(R.string.metadata_peak_listeners, result.peakListeners) +
                                        endLine +
                                        getString(R.string.metadata_max_listeners, result.maxListeners) +
                                        endLine +
                                        getString(R.string.metadata_bitrate, result.bitrate);
                    }

                    // Artist, album and year are cleared, so those sections are hidden for this
                    // item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0; // scroll to top

                    showingTrackInfo = true;
                    showDialog(2);

                    isNewHtml(item.uri);

                }
            }); // end of handler.post()
        }
    } // end of showTrackInfo()

    /**
     * True only for a non-null uri different from lastBadHtml. Example: with lastBadHtml null any
     * non-null uri gives true; once lastBadHtml equals that uri it gives false.
     */
    private boolean isNewHtml(String uriString) {
        boolean result = false;
        if (uriString != null) {
            if (lastBadHtml == null ||
                    !uriString.equals(lastBadHtml)) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Managed dialogs: each id is created once and reused until removeDialog, while
     * onPrepareDialog refreshes it before every show. Id 2 is the info dialog, whose view is kept
     * in trackInfoView; id 3 is the indeterminate progress dialog, whose cancel stops a running
     * fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {

            case 2: // showing dialog
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Both OK and cancel clear the flag, so onPrepareDialog and
                                // onSaveInstanceState stop treating the dialog as open.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case 3: // progress bar for getting track metadata
                final ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        // Acts only while a fetch is running; removing the dialog makes the next
                        // showDialog(3) build a fresh one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        } // end of switch()

        return dialog;
    } // end of onCreateDialog()

    /**
     * Runs before each show of a managed dialog, including when one is restored after recreation.
     * For id 2 it fills the info dialog from the trackInfo fields; for id 3 it starts the
     * background fetch for pendingTrackItem, whose result arrives through showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id,
                                   Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView stats;
        if (id == 2) {

            if (showingTrackInfo) {
                if (trackInfoView != null) {

                    // Update the dialog rather than creating it twice
                    stats = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (stats != null) {
                        if (trackInfoTitle != null &&
                                trackInfoTitle.length() > 0) {
                            stats.setText(trackInfoTitle);
                        } else {
                            stats.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // Each section (heading, divider line, text) is shown only when its text is
                    // non-empty and set to GONE otherwise, so empty sections take no space.
                    final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    final TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null &&
                            trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    final View albumLine = trackInfoView.findViewById(R.id.album_line);
                    final TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null &&
                            trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    final View yearLine = trackInfoView.findViewById(R.id.year_line);
                    final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null &&
                            trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    final TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null &&
                            trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null &&
                            trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the dialog lays out the new
                            // text; trackInfoScrollY is 0 for a new result and the saved offset
                            // after recreation.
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
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }

                }
            }

        } else if (id == 3) {

            // Chooses how to read the metadata: a live stream goes to RemoteMetadataTask unless
            // its uri matches lastBadHtml, an asset is opened from the app's assets for
            // AssetMetadataTask, and anything else goes to FileInfoTask with its uri.
            // trackInfoTask is set before execute so a cancel can reach it.
            AudioItem item = pendingTrackItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // Live stream: fetch the Shoutcast status page unless it already failed
                    if (isNewHtml(item.uri)) {
                        pendingTrackItem = item;
                        Audio95288MetadataListener callbacks = new Audio95288MetadataListener(this, item);
                        RemoteMetadataTask curTask = new RemoteMetadataTask(callbacks);
                        trackInfoTask = curTask;
                        curTask.execute(new String[]{item.uri});
                        return;
                    }
                    // A uri that matches lastBadHtml is shown at once with empty stream info.
                    showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }
                // Read the metadata on a background thread.
                pendingTrackItem = item;
                Audio95288TrackInfoLoadedCallback callbacks = new Audio95288TrackInfoLoadedCallback(this, item);
                if (item.isAsset()) {
                    AssetMetadataTask curTask = new AssetMetadataTask(callbacks);
                    trackInfoTask = curTask;
                    try {
                        // Assets are opened relative to the playlist folder. Example: folder
                        // "Audio95288/playlist_19" and uri "a.mp3" give
                        // "Audio95288/playlist_19/a.mp3"; a null or empty folder leaves the uri
                        // unchanged.
                        String assetPath = item.uri;
                        String path = playlist != null ? playlist.folder : null;
                        if (path != null && !"".equals(path)) {
                            assetPath = path + "/" + assetPath;
                        }
                        AssetFileDescriptor descriptor =
                                getAssets().openFd(assetPath);
                        curTask.execute(descriptor);
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Audio95288TrackInfoFallback(this, item));
                        }
                        return;
                    }
                }
                FileInfoTask curTask = new FileInfoTask(callbacks);
                trackInfoTask = curTask;
                curTask.execute(new String[]{item.uri});
                return;
            }
            // The progress dialog is showing, but no job is running.
            if (handler != null) {
                handler.post(new Audio95288TrackInfoErrorRunnable(this));
            }
        } // end of progress dialog

    } // end of onPrepareDialog()

    /**
     * Request code 50 is the return from the WRITE_SETTINGS page: if writing is allowed now, a
     * still-pending request continues to the storage-permission step; otherwise it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            // User is returning from the modify system settings page
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 &&
                        pendingRingtoneType != -1) {
                    requestRingtonePermission(pendingPermissionRequest,
                            pendingRingtoneType);
                }
            } else {
                // User did not allow WRITE_SETTINGS
                pendingPermissionRequest = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Only a phone type of PHONE_TYPE_NONE counts as no telephony; when no TelephonyManager is
     * available the device is treated as having telephony.
     */
    private boolean hasTelephony() {
        boolean result = false;
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
            if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
                result = true;
            }
        } else {
            result = true;
        }
        return result;
    }

    /**
     * Final step for a sound: needs mounted external storage, a playlist, a valid row, a non-live
     * item and, for the ringtone type, telephony; each failure shows its own toast. On success
     * SetRingtoneService receives the item, the playlist folder and the RingtoneManager type.
     */
    private void setAsRingtone(int trackIndex, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev540689.app529331.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev540689.app529331.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev540689.app529331.SetRingtoneService.RINGTONE_TYPE", type);

                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Label for a RingtoneManager type, used in toasts; only the ringtone, notification and alarm
     * types are accepted, any other value throws.
     */
    private String getRingtoneTypeName(int type) {
        String name = null;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return name;
    }

    /**
     * Only MEDIA_MOUNTED counts; read-only or absent storage returns false.
     */
    private static boolean isExternalStorageMounted() {
        boolean result;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Builds "title (artist, album, year)" with only the parts present, appends the uri when the
     * item shows its URL, and wraps the result in listening_to. Example: title "Song", artist "A",
     * no album, year "1999" gives "Song (A, 1999)". With no title the uri alone is used, and with
     * neither the inserted text is empty.
     */
    private String describeTrack(AudioItem track) {
        String trackDesc = "";
        if (track != null) {
            String title = track.title;
            if (title != null && title.length() > 0) {
                String artist = track.artist;
                String album = track.album;
                String year = track.year;
                boolean hasArtist;
                boolean hasAlbum;
                boolean hasYear;
                hasArtist = (artist != null && artist.length() > 0);
                hasAlbum = (album != null && album.length() > 0);
                hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    title = title + " (";
                    if (hasArtist) {
                        title = title + artist;
                        if (hasAlbum) {
                            title = title + ", " + album;
                        }
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasAlbum) {
                        title = title + album;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasYear) {
                        title = title + year;
                    }
                    title += ")";
                }
                if (track.showsUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += track.uri;
                }
                trackDesc = title;
            } else {
                String uri = track.uri;
                if (uri != null && uri.length() > 0) {
                    trackDesc = track.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackDesc);
    }

    /**
     * Transport clicks: play, pause and stop go to the service as start intents; prev and next go
     * to the service only when it plays this playlist, otherwise they just move the local current
     * index and redraw the list; the shuffle and repeat indicators change mode with a toast.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            Intent intent;
            int viewId = v.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    Intent startService = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    // The service starts at the local playlist's current index, or 0 when there is
                    // no playlist.
                    int index = 0;
                    if (playlist != null) {
                        index = playlist.getCurrentIndex();
                    }
                    startService.putExtra("com.mivorio.dev540689.app529331.extra.TRACK_INDEX", index);
                    startService.putExtra("com.mivorio.dev540689.app529331.extra.PLAYER_TYPE", 0);
                    startService(startService);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Audio", "Play", "Audio95288");
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                if (isPlayingPlaylist()) {
                    intent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter =
                                recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isPlayingPlaylist()) {
                    intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter =
                                recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, one step per
                // click.
                Playlist.RepeatMode mode = getRepeatMode();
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
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * If the refresh item exists its action view becomes the progress layout; otherwise the
     * request is remembered and honoured by onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress_action);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Restores the plain refresh item and cancels any remembered request.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Syncs the controls with the service, looking the seek bar up again on each call. With no
     * service, or another playlist playing, everything is reset to idle (0:00, no_track, play
     * button, no blinking) and the list redrawn. Otherwise the bar is enabled and set from
     * duration and position (-1 shown as 0:00), the title is reloaded only when the view was
     * dropped or shows no_track, and the one-second ticker starts while playing.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter =
                        recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            } else {
                seekBar.setEnabled(true);
            }
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                if (trackTitleView == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int currentPosition = audioService.getCurrentPosition();
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                int totalTime = audioService.getDuration();
                if (totalTime != -1) {
                    setTotalTimeText(TimeFormatter.format(totalTime));
                } else {
                    setTotalTimeText("0:00");
                }
                // Start the timer again
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            // User drags seek the service only when it plays this playlist, though the time label
            // follows the thumb whenever the service is known; programmatic progress changes are
            // ignored.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean isFromUser) {
                    if (isFromUser) {
                        if (audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                }


                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }


                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // audioService is non-null here, since the early return above covers the null case.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Requests a load of PLAYLIST_NAME no older than maxAgeMillis; results are handled by
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev540689.app529331.Audio95288.PlaylistManager.action.LOAD",
                null, this, Audio95288_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.FILENAME", PLAYLIST_NAME);
        intent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The playlist is passed through setCurrentPlaylist before the SAVE intent is started, the
     * same handoff expandPlaylist uses.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev540689.app529331.Audio95288.PlaylistManager.action.SAVE",
                null, this, Audio95288_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.FILENAME", PLAYLIST_NAME);
        Audio95288_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private static String getEventName() {
        return EVENT_PREFIX.toLowerCase() + "_event";
    }

    // Carries the service's current track and state over to a newly loaded playlist.
    private void updateFromPlaylist(Playlist newPlaylist) {
        // If the service has no playlist it simply receives newPlaylist. When its playlist is not
        // equal to the activity's playlist field (which the receivers have already set to
        // newPlaylist), it must still be the same playlist or the service is left alone. The
        // service's current index is reused if it still points at the playing item; otherwise that
        // item is searched for in newPlaylist by item, then by uri. The playback state is copied
        // before the service is given newPlaylist.
        if (audioService != null && newPlaylist != null) {
            Playlist sharedPlaylist = audioService.getPlaylist();
            if (sharedPlaylist != null) {
                if (!sharedPlaylist.isEqualTo(playlist)) {
                    if (!sharedPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = sharedPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(sharedPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            index = newPlaylist.indexOf(currentTrack);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentTrack.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    /**
     * False for a null or empty name or without a cache service; otherwise checks the file at the
     * path the cache service gives.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * Exactly one of play and pause is shown: pause only while playing this screen's playlist,
     * play in every other case.
     */
    private void updatePlayPauseButtons(boolean nowPlaying) {
        boolean show = nowPlaying && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (show) {
                // Hide the play button when the player is playing
                playButton.setVisibility(View.GONE);
            } else {
                // Show the play button when the player is paused
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (show) {
                // Show the pause button when the player is playing
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                // Hide the pause button when the player is paused
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it primary; SEQUENTIAL and any other value show
     * the shuffle icon in the secondary colour.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon; ONE_TRACK and ALL_TRACKS are tinted primary,
     * while OFF and any other value use the plain repeat icon in the secondary colour.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            switch (mode) {
                case OFF:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            // Replace any existing toast message with the current message.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * The label setters look their view up once and cache it; onStop does not clear these two.
     */
    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so the text is still saved and
     * compared later.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Acts only once the time label is known, and leaves the label visible whatever phase the
     * blink was in.
     */
    private void stopBlinking() {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev540689.app529331.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev540689.app529331.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }

    }

    /**
     * Mirrors AudioService broadcasts in the controls, but only while the service plays this
     * screen's playlist; every broadcast is ignored otherwise.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.mivorio.dev540689.app529331.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev540689.app529331.extra.STATE");
                intent.getIntExtra("com.mivorio.dev540689.app529331.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; a missing or unknown name
                // makes valueOf throw.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing shows the pause button, stops blinking and resets the position so
                    // the new track starts at 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped returns to the play button and blanks the title unless it already
                    // shows no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing re-syncs everything through updateSeekBar, which also restarts the
                    // one-second ticker.
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused shows the play button and starts the blinking time label.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                }
                // Rows are redrawn after each state change so each row can reflect the new state.
                RecyclerView.Adapter adapter =
                        recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev540689.app529331.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing SEEK_POSITION extra reads as 0.
                    int seekPosition = intent.getIntExtra("com.mivorio.dev540689.app529331.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev540689.app529331.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes no_track. Non-empty text arriving while the service is
                // stopped and the title is not no_track becomes an empty title, matching the
                // Stopped branch.
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev540689.app529331.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                                statusText != null &&
                                statusText.equals(getString(R.string.no_track)) == false) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev540689.app529331.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do
            } else if ("com.mivorio.dev540689.app529331.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev540689.app529331.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Applies playlist-manager results. For LOADED and EXPANDED, samePlaylist is computed before
     * the playlist field is replaced, so it compares the service's playlist with the old one:
     * false without a service, true when the service has no playlist or the same one. The new
     * playlist keeps the current modes, is reconciled with the service and shown; LOADED also
     * saves it and re-syncs the seek bar, and EXPANDED stops the spinner. NOT_LOADED starts an
     * expansion, and ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            boolean samePlaylist;
            Playlist.RepeatMode currentRepeatMode;
            Playlist.ShuffleMode currentShuffleMode;

            String action = intent.getAction();
            if ("com.mivorio.dev540689.app529331.Audio95288.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                samePlaylist = true;
                if (audioService == null) {
                    samePlaylist = false;
                } else {
                    Playlist sharedPlaylist = audioService.getPlaylist();
                    if (sharedPlaylist != null) {
                        if (!sharedPlaylist.isSamePlaylist(playlist)) {
                            samePlaylist = false;
                        }
                    }
                }
                currentRepeatMode = getRepeatMode();
                currentShuffleMode = getShuffleMode();
                Playlist updatedPlaylist = Audio95288_PlaylistManager.getCurrentPlaylist();
                if (updatedPlaylist != null) {
                    playlist = updatedPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;
                    updateFromPlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylist();
                    // samePlaylist implies audioService is non-null, since it is false whenever
                    // the service is missing.
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    updateSeekBar();
                    if (audioService != null && isPlayingPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev540689.app529331.Audio95288.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Playlist not loaded. Fetch updated playlist
                expandPlaylist();
            } else if ("com.mivorio.dev540689.app529331.Audio95288.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                samePlaylist = true;
                if (audioService == null) {
                    samePlaylist = false;
                } else {
                    Playlist sharedPlaylist = audioService.getPlaylist();
                    if (sharedPlaylist != null) {
                        if (!sharedPlaylist.isSamePlaylist(playlist)) {
                            samePlaylist = false;
                        }
                    }
                }
                currentRepeatMode = getRepeatMode();
                currentShuffleMode = getShuffleMode();
                Playlist updatedPlaylist = Audio95288_PlaylistManager.getCurrentPlaylist();
                if (updatedPlaylist != null) {
                    playlist = updatedPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;
                    updateFromPlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.mivorio.dev540689.app529331.Audio95288.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do
            } else if ("com.mivorio.dev540689.app529331.Audio95288.PlaylistManager.broadcast.ERROR".equals(action)) {
                String playlistStatus = intent.getStringExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.STATUS");
                if (playlistStatus != null) {
                    // A STATUS value that matches no PlaylistStatus constant makes valueOf throw.
                    PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
                    switch (status) {
                        case ERROR_LOADING:
                            // Not much to do here since it wasn't loaded.
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        case ERROR_SAVING:
                            // nothing to do here.
                            break;

                    }
                }
            }
        }
    }

    /**
     * Reconciles, on a background thread, the cache record of each playlist row the cache tracks
     * with the files on storage and with the player's state, returning whether any record changed;
     * onPostExecute then redraws the list unless the task was cancelled. doInBackground
     * dereferences the activity field, so it must be assigned before execute.
     */
    final class CacheStateUpdater extends AsyncTask {
        Audio95288 activity;

        @Override
        protected final Object doInBackground(final Object[] params) {
            boolean updated = false;
            Playlist currentPlaylist = activity.playlist;
            // Nothing is done without both a playlist and a cache service.
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean extStorageAvail = FileUtils.isExternalStorageAvailable();
                boolean extStorageMounted = FileUtils.isExternalStorageMounted();
                if (activity.audioService != null) {
                    AudioItem currentTrackItem;
                    boolean playingCurrentPlaylist;
                    // When the service plays another list, AudioItem.empty() is used as the
                    // current track to compare rows with.
                    playingCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    if (playingCurrentPlaylist) {
                        currentTrackItem = activity.audioService.getCurrentItem();
                    } else {
                        currentTrackItem = AudioItem.empty();
                    }
                    int trackCount = activity.playlist.size();
                    // isCancelled is checked per row, so a cancel from onStop ends the loop early.
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uriString = item.uri;
                            boolean currentTrack = item.isSameTrack(currentTrackItem);
                            if (activity.audioCacheService.isTracked(uriString)) {
                                CacheItem ci = activity.audioCacheService.getCacheItem(uriString);
                                // File reconciliation: a record flagged as downloaded whose file
                                // is gone loses the flag; a record in DOWNLOADED state without the
                                // flag gets it when the file exists, or drops to NONE when it does
                                // not.
                                if (ci.downloaded) {
                                    if (!(extStorageAvail && activity.cachedFileExists(ci.fileName))) {
                                        // Local file no longer exists
                                        activity.audioCacheService.setItemFlag(uriString, false);
                                        updated = true;
                                    }
                                } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (extStorageAvail && activity.cachedFileExists(ci.fileName)) {
                                        activity.audioCacheService.setItemFlag(uriString, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uriString, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                                CacheItem.CacheState status = ci.state;
                                // A QUEUED downloadable, non-live row starts downloading when
                                // storage is mounted; a row left in PLAYING or STREAMING that is
                                // not the service's current track on this list is set to STOPPED.
                                if (extStorageMounted && status == CacheItem.CacheState.QUEUED) {
                                    // Start downloading the file.
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING ||
                                        status == CacheItem.CacheState.STREAMING) &&
                                        (!playingCurrentPlaylist || !currentTrack)) {
                                    activity.audioCacheService.setItemStatus(uriString, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                            // The current track's record mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; in any other state the row is
                            // skipped without marking an update.
                            if (playingCurrentPlaylist && currentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(uriString, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uriString, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemStatus(uriString, CacheItem.CacheState.PAUSED);
                                }
                                updated = true;
                            }
                        }
                    }
                } else {
                    // Without the service only file reconciliation runs; rows already consistent
                    // are skipped with continue, and the rest mark an update.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uriString = item.uri;
                            if (activity.audioCacheService.isTracked(uriString)) {
                                CacheItem ci = activity.audioCacheService.getCacheItem(uriString);
                                if (ci.downloaded) {
                                    if (extStorageAvail && activity.cachedFileExists(ci.fileName)) {
                                        continue;
                                    }
                                    // Local file no longer exists
                                    activity.audioCacheService.setItemFlag(uriString, false);
                                } else {
                                    if (ci.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (extStorageAvail && activity.cachedFileExists(ci.fileName)) {
                                        activity.audioCacheService.setItemFlag(uriString, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uriString, CacheItem.CacheState.NONE);
                                    }
                                }
                                updated = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return updated;
        }

        @Override
        protected final void onPostExecute(final Object result) {
            // doInBackground returns the boxed updated flag, so the cast to Boolean holds.
            boolean updated = (Boolean) result;
            if (!isCancelled()) {
                if (updated) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter =
                                activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
