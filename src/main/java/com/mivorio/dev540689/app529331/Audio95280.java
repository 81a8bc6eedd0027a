/*
 * Runs a playlist screen for audio tracks. It builds or loads a playlist, shows it in a
 * RecyclerView, binds to AudioService, and mirrors the service's state in a control bar with
 * play/pause, previous/next, shuffle, repeat, a seek bar and a title line. Commands go out as
 * Intents started on AudioService, the playlist manager service and the cache service. State comes
 * back as local broadcasts caught by the inner receivers, which onStart registers and onStop
 * unregisters. When the track arrays are expandable, the playlist arrives asynchronously from the
 * playlist manager, which hands it over through its static last-playlist slot; otherwise onCreate
 * builds it directly from resource arrays. Shuffle and repeat modes persist in shared preferences
 * and are pushed to both the local playlist and the service's copy, while a per-track context menu
 * offers track info, ringtone, notification and alarm sounds, sharing and cache actions.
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

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click, item-click and context-menu listener. refreshList passes this three times
 * to PlaylistAdapter, so row taps arrive in onItemClick and row menus are built in
 * onCreateContextMenu. The control-bar buttons registered in onCreate arrive in onClick.
 */
public class Audio95280 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    /**
     * A single static helper is shared by every instance of this screen and outlives activity
     * recreation; here it is consulted only by isParentReachable.
     */
    private static MivorioActivity.ActivityHelper sharedHelper
            = new MivorioActivity.ActivityHelper();

    @Override
    protected boolean isParentReachable()
    {
        return sharedHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The parent screen class names are read from a string-array resource on each call, not
        // held in code.
        return getResources()
                .getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio95280_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected void setContentView()
    {
        // The layout has to provide the music_controls ViewStub and R.id.recycler. onCreate
        // inflates the stub and uses the recycler view without a null check, so a layout lacking
        // it fails there.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Set as the folder of each playlist this class builds. onPrepareDialog prefixes asset paths
     * with the playlist folder, so a track uri "a.mp3" is opened as
     * "Audio95280/playlist_12/a.mp3". applySound also passes the folder to SetRingtoneService.
     */
    private static final String PLAYLIST_KEY = "Audio95280/playlist_12";
    /**
     * The one file name used for every load, save and expand request sent to the playlist manager,
     * and for the reload intent built by the download-and-play action. All of them therefore
     * address the same stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio95280_playlist.json";
    /**
     * Action of the play intent that the context-menu download-and-play action wraps in a
     * PendingIntent and hands to the cache service.
     */
    private static final String PLAY_ACTION = "com.mivorio.dev540689.app529331.audio.action.PLAY";

    private static boolean firstLaunch = true;

    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. It is saved as
     * "StatusText" and compared with R.string.no_track to decide whether a newer title may
     * overwrite it.
     */
    private String statusText;
    /**
     * Stays -1 until onCreate fills it from AppInfo.getAppNameResId. It is then passed to
     * AppInfo.getAppName to build the fallback share text.
     */
    int trackTypeIndex = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    /**
     * Records a refresh spinner that was requested before the options menu existed.
     * onCreateOptionsMenu sees it and shows the spinner once the item is created.
     */
    private boolean startProgressWhenReady;
    /**
     * True only for a fresh launch not started from a notification. It is consumed once: the first
     * attempt to start track 0 clears it, whether or not playback actually starts.
     */
    private boolean autoStartPlayback;
    /**
     * Becomes true in onRetainCustomNonConfigurationInstance and is reset by the next onPause.
     */
    private boolean retainingConfig;
    private AudioCallbacks adapterHolder;
    /**
     * The running track-info lookup, or null. It is cleared when results arrive, when the progress
     * dialog is cancelled and in onDestroy.
     */
    TrackInfoTask metadataTask;
    /**
     * Compared against a track uri by isNewStatus. Declared volatile so that a write made on
     * another thread is visible to the reader.
     */
    volatile String lastBadHtml;
    /**
     * Cancelled and dropped in onStop so that no reconciliation work outlives the visible screen.
     */
    private SyncCacheTask syncTask;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Null before the menu is built or after the refresh item has been removed. showRefreshAction
     * treats null as a signal to defer the spinner.
     */
    private MenuItem refreshMenuItem;
    /**
     * Chooses the asynchronous playlist path: when true, onCreate loads, onRestart reloads or
     * re-expands, and onStop saves through the playlist manager.
     */
    private boolean playlistExpandable;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is saved and restored so the
     * choice survives rotation.
     */
    private boolean needRefreshAction;
    /**
     * Track index taken from the "AutoPlayTrack" extra on a fresh launch only. -1 means none; the
     * value is cleared after the first attempt to play it.
     */
    private int autoPlayTrack = -1;
    /**
     * Type code of a pending sound request: 1 ringtone, 2 notification, 3 alarm, the same numbers
     * as the context-menu groups. It stays set across the asynchronous permission or settings
     * round trip; -1 means nothing is pending.
     */
    private int permissionRequestIndex = -1;
    /**
     * Playlist index of the track for the pending sound request, or -1. It is cleared together
     * with permissionRequestIndex on every exit path.
     */
    private int permissionRequestExtra = -1;

    /**
     * True while track-info dialog 2 is meant to be visible. It is saved so the dialog state
     * survives recreation, and it forces an immediate playlist reload (maxAge 0) in onCreate.
     */
    boolean showingTrackInfo;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * A single Toast is reused, so rapid shuffle or repeat toggles replace the text on screen
     * instead of queueing one toast per tap.
     */
    private Toast statusToast = null;

    /**
     * primaryTint colours the main controls and any active shuffle or repeat indicator;
     * secondaryTint colours inactive indicators. applyColors recomputes both.
     */
    private int primaryTint = 0xDFFFFFFF;
    private int secondaryTint = 0xDFFFFFFF;
    private int accentColor;

    /**
     * Feature switches checked twice: when the context menu is built and again when one of its
     * items is chosen. shareMenuEnabled separately controls the share item in the options menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Bound to the thread that constructs the activity. Track-info results and fallbacks are
     * posted through it so that dialogs are changed on that thread.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Rotation of the default display captured in onCreate; it stays -1 if no display is returned.
     */
    private int displayRotation = -1;

    @Override
    protected void onToolbarSwatchReady(int vibrantRgb, int textColor)
    {
        // -1 means no colour came from the swatch. In that case the control bar keeps its
        // background and only the tints are reapplied.
        if (vibrantRgb != -1)
        {
            accentColor = vibrantRgb;
            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null)
            {
                musicControlsLayout.setBackgroundColor(accentColor);
            }
        }
        // A textColor of -1 is forwarded as is, which makes applyColors fall back to the toolbar
        // theme's primary colour.
        applyColors(textColor);
    }

    /**
     * Derives primaryTint from textColor, or from the toolbar theme when textColor is -1, then
     * derives secondaryTint from primaryTint. The tints are then pushed onto every control-bar
     * view that exists. If the theme attribute resolves to 0, primaryTint keeps its previous value
     * and secondaryTint simply equals it. It runs once from onCreate and again whenever a toolbar
     * swatch arrives.
     */
    private void applyColors(int textColor)
    {
        if (textColor == -1)
        {
            // apply defaults
            int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0)
            {
                primaryTint = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        }
        else
        {
            primaryTint = textColor;
        }

        // Seeded with the primary tint so the indicators still get a colour when no toolbar theme
        // is available.
        secondaryTint = primaryTint;

        int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0)
        {
            secondaryTint = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResId),
                    primaryTint);
        }

        // play button
        ImageView play = (ImageView) findViewById(R.id.play);
        // Each view is null-checked because the control bar comes from a ViewStub that may not
        // have inflated.
        if (play != null)
        {
            play.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }

        // pause button
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null)
        {
            pause.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }

        // track title
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null)
        {
            trackTitle.setTextColor(primaryTint);
        }

        // current time
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null)
        {
            currentTime.setTextColor(primaryTint);
        }

        // prev button
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null)
        {
            prev.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }

        // next button
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null)
        {
            next.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }

        // shuffle indicator
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        // Indicators start in the secondary tint. updateShuffleButton and updateRepeatButton later
        // switch an active mode to the primary tint.
        if (shuffle != null)
        {
            shuffle.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        }

        // repeat indicator
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null)
        {
            repeat.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        }

        // duration
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null)
        {
            totalTime.setTextColor(primaryTint);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Obtained first because onStart registers all three receivers through this manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // set the toolbar title
        setToolbarTitle(R.string.Audio95280_activity_title);

        // need to do this to inflate the music controls layout
        @SuppressWarnings("deprecation") ViewStub actionBarStub
                = (ViewStub) findViewById(R.id.music_controls);
        if (actionBarStub != null)
        {
            // Inflates music_controls in place of the stub. An inflated id of -1 equals
            // View.NO_ID, so the stub does not overwrite the id of the inflated root.
            actionBarStub.setLayoutResource(R.layout.music_controls);
            actionBarStub.setInflatedId(-1);
            View actionBar = actionBarStub.inflate();
            if (actionBar == null)
            {
                actionBarStub.setVisibility(View.GONE);
            }
        }

        // playButton and pauseButton are cached fields that setPlayButtonsVisible also fills
        // lazily, so the lookup is skipped if they are already set.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null)
        {
            prev.setOnClickListener(this);
        }

        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null)
        {
            next.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            repeatIndicator.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list is used without a null check, so R.id.recycler must exist in audio_main.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Filled only while unset, so it is looked up once per instance.
        if (trackTypeIndex == -1)
        {
            trackTypeIndex = AppInfo.getAppNameResId(this);
        }

        // True when the screen is recreated with the track-info dialog open or a track-info lookup
        // pending. It forces the playlist to be reloaded at once instead of accepting one up to a
        // day old.
        boolean startedForState = false;
        if (savedInstanceState != null)
        {
            startedForState = savedInstanceState.getBoolean("ShowingTrackInfo");

            showingTrackInfo = startedForState;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // The track whose info was being fetched. Restoring it keeps dialog 3's target when
            // the activity is recreated mid-lookup.
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
            {
                startedForState = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Reapplies the last title so the control bar shows the same text after rotation,
            // before the service reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean startedFromNotification = false;
        Intent intent = getIntent();
        if (intent != null)
        {
            // Read only on a fresh start, so a rotation does not replay the requested track.
            if (savedInstanceState == null)
            {
                autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            }
            startedFromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Example: a cold launch gives true, while a launch from the notification or any
        // recreation gives false. Playback is therefore started only for a normal first launch.
        autoStartPlayback = savedInstanceState == null && !startedFromNotification;

        // When the playlist manager is already busy, no new load is requested. If it is expanding,
        // only the spinner is shown and the result arrives by broadcast.
        if (!Audio95280_PlaylistManager.isBusy(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio95280_track_types,
                    R.array.Audio95280_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;

                // 24 × 60 × 60 × 1000 = 86,400,000 ms, one day. This is sent as the maximum-age
                // extra of the load request; it is lowered to 0 when track info must be restored.
                long maxAge = 24 * 60 * 60 * 1000L;
                if (startedForState || showingTrackInfo)
                {
                    maxAge = 0L;
                }

                loadPlaylist(maxAge);
            }
            else
            {
                // The non-expandable path builds the playlist synchronously from four parallel
                // resource arrays. It uses the same folder and class-name id that expandPlaylist
                // gives its template, plus the persisted shuffle and repeat modes.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = PLAYLIST_KEY;
                builder = builder.addTracks(this,
                        R.array.Audio95280_track_files,
                        R.array.Audio95280_track_titles,
                        R.array.Audio95280_track_descriptions,
                        R.array.Audio95280_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.id = getClass().getName();
                playlist = builder.build();

                // Attaches the adapter now. If the service is already bound this may also start
                // auto-play; otherwise onServiceConnected does it later.
                refreshList();
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio95280_track_types,
                        R.array.Audio95280_track_files);
                // On a fresh start while the manager is busy, the refresh item is kept only if the
                // arrays are expandable. A recreation keeps the values restored from the saved
                // state.
                needRefreshAction = playlistExpandable;
            }

            if (Audio95280_PlaylistManager.isExpanding(this))
            {
                showRefreshAction();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // Applies default tints right away, before any toolbar swatch arrives.
        applyColors(-1);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // determine the type of player
        playerType = PodcastPreferences.getPlayerType(this);

        // bindPending stops a second bind while the first connection is still outstanding.
        // BIND_AUTO_CREATE creates the service if it is not running.
        if (!serviceBound && !bindPending)
        {
            bindPending = true;
            Intent iService = new Intent("com.mivorio.dev540689.app529331.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            iService.putExtra("com.mivorio.dev540689.app529331.extra.PLAYER_TYPE", 0);
            bindService(iService, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null. onStop unregisters it and nulls
        // the field, so every start registers exactly one instance.
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev540689.app529331.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev540689.app529331.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev540689.app529331.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev540689.app529331.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev540689.app529331.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev540689.app529331.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev540689.app529331.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev540689.app529331.Audio95280.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev540689.app529331.Audio95280.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev540689.app529331.Audio95280.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev540689.app529331.Audio95280.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev540689.app529331.Audio95280.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Before the service connects, audioService is null, so this shows the stopped "no track"
        // state until onServiceConnected refreshes it.
        refreshPlayerUi();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only the expandable path reacts to a restart. It re-expands if the manager last reported
        // EXPANDED and reloads (accepting a day-old file) if it reported SAVED; any other status
        // leaves the list as is.
        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Audio95280_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                long maxAge = 24 * 60 * 60 * 1000L;
                loadPlaylist(maxAge);
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Stores the list scroll position and playback details before the screen may be stopped or
        // destroyed.
        saveListIndex();

        retainingConfig = false;
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private boolean bindPending = false;
    private boolean serviceBound = false;
    private boolean cacheBound;

    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder service)
        {
            // The binder is cast to ServiceBinder and the service is taken from its reference. The
            // result is null-checked before each use below.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            refreshPlayerUi();
            // If the service is paused on this playlist, the current-time label starts blinking at
            // once.
            if (audioService != null
                && isPlayingThisPlaylist()
                && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                if (blinkHelper != null)
                {
                    blinkHelper.start();
                }
            }

            if (playlist != null
                && audioService != null)
            {
                // There are three outcomes. If the service holds a non-empty playlist that
                // isSamePlaylist matches, the activity adopts the service's instance and the
                // adapter is redrawn from it. If the service holds no playlist or an empty one, it
                // is handed this one. If it holds some other non-empty playlist, that playlist is
                // left untouched.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null
                    && servicePlaylist.size() != 0)
                {
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.playerType = 0;
                        audioService.setCachingEnabled(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setCachingEnabled(false);
                }

                // A track index from the launching intent wins over plain auto-start and is played
                // without checking the service state. Both flags are then cleared so a
                // reconnection does not replay it.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoStartPlayback = false;
                }
                else if (autoStartPlayback)
                {
                    // Track 0 starts only if the service is stopped, or paused on a different
                    // playlist; a pause on this same playlist is left alone. Either way the flag
                    // is cleared after this single attempt.
                    boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped()
                        || (audioService.isPaused() && !isSame))
                    {
                        playTrack(0);
                    }
                    autoStartPlayback = false;
                }
            }

            // Refreshed after connecting because getShuffleMode and getRepeatMode may fall back to
            // the service once it is known.
            updateShuffleButton(getShuffleMode());
            updateRepeatButton(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0)
        {
            // Only the flag is cleared; audioService still points at the last instance until
            // onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder service)
        {
            // The shared cache must be selected before this screen's own cache file is merged into
            // it; the two calls depend on that order.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            // initialize the cache
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio95280_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0)
        {
            cacheBound = false;
            // Losing the cache service also drops the adapter callbacks held in adapterHolder.
            adapterHolder = null;
        }
    };

    /**
     * Each tick flips the current-time label between visible and invisible. With progressBlinkOn
     * starting false, the first tick hides the label, the second shows it, and so on. stopBlinking
     * forces the label visible but leaves the phase flag where it was.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                if (progressBlinkOn)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                progressBlinkOn = !progressBlinkOn;
            }
        }
    });

    private boolean progressBlinkOn = false;

    /**
     * Polls the service once a second while it is playing, reposting itself on the seek bar and
     * stopping as soon as playback ends. A position of -1 means unknown: the bar receives -1,
     * which ProgressBar clamps to its minimum, and the label shows "0:00".
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getCurrentPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    private static String eventName()
    {
        // Lower-casing "Audio" and appending the suffix yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // The playlist is saved only when the manager is not already saving or expanding, so this
        // request does not overlap one already running.
        if (playlistExpandable
            && !Audio95280_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (syncTask != null)
        {
            syncTask.cancel(true);
            syncTask = null;
        }

        // Unbinding here means the service is released whenever the screen is not visible; onStart
        // binds again.
        if (serviceBound)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindPending = false;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping the cached views makes the next lookup fetch them afresh. A null trackTitleView
        // also tells refreshPlayerUi to retake the title from the service.
        trackTitleView = null;
        seekBar = null;

        // Also clears startProgressWhenReady, so a stopped screen does not resurrect the spinner
        // on its next menu build.
        hideRefreshAction();
    }

    @Override
    public void onDestroy()
    {
        // Cancelling the lookup keeps its callback from touching this activity after it is
        // destroyed.
        if (metadataTask != null)
        {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the instance is being retained for a configuration change; onPause clears the
        // mark again.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Only saved when a lookup is in progress; onCreate treats its presence as a reason to
        // force a fresh playlist load.
        if (pendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is captured only while it is showing; otherwise the last
        // stored offset is written unchanged.
        if (showingTrackInfo
            && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Starts a background expansion of the four track arrays. First an empty template playlist
     * with the usual folder, modes and class-name id is placed in the manager's static slot. The
     * manager is asked to save after expanding. The spinner stays until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING broadcast hides it.
     */
    private void expandPlaylist()
    {
        Intent service = new Intent("com.mivorio.dev540689.app529331.Audio95280.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio95280_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = PLAYLIST_KEY;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio95280_PlaylistManager.setLastPlaylist(builder.build());

        service.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio95280_track_files);
        service.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio95280_track_titles);
        service.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio95280_track_descriptions);
        service.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio95280_track_types);
        service.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        service.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        // The application context is used for the Intent so the request does not keep a reference
        // to this activity.
        startService(service);
        showRefreshAction();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps the playlist into it, then
     * restores the saved scroll position. If the service is bound, it performs the pending
     * auto-play; otherwise onServiceConnected does so later.
     */
    private void refreshList()
    {
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio95280));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListIndex();

        if (playlist != null
            && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                // Unlike the connection path, a requested track plays here only when the service
                // is stopped, or paused on another playlist. The request is dropped either way.
                boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                    || (audioService.isPaused() && !isSame))
                {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else
            {
                // Without a pending auto-start there is nothing to do, and the flag is already
                // false.
                if (!autoStartPlayback)
                {
                    return;
                }
                boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                    || (audioService.isPaused() && !isSame))
                {
                    playTrack(0);
                }
            }

            autoStartPlayback = false;
        }
    }

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0)
        {
            return;
        }

        playTrack(position);
        eventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Audio", "Play", "Audio95280");
    }

    private void playTrack(int position)
    {
        // The local index moves even when the service is not bound yet, so the row highlight
        // follows the tap.
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // Playback is only requested when the adapter has an item at that position and the service
        // is bound; otherwise only the local index changes.
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item != null
            && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setCachingEnabled(false);

            // Sent with startService as well as held by the binding, so the service can keep
            // playing after this screen unbinds in onStop.
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev540689.app529331.extra.TRACK_INDEX", position);
            startService(playIntent);

            // Clearing the cached title view makes refreshPlayerUi take the new track's
            // now-playing text.
            trackTitleView = null;

            // If the binding was lost, the play intent itself is reused to bind again and
            // onServiceConnected refreshes the UI.
            if (!serviceBound)
            {
                bindPending = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                refreshPlayerUi();
            }
        }
    }

    private SharedPreferences getPrefs()
    {
        // A named preferences file holding the shuffle and repeat modes. It is separate from the
        // activity-private preferences used for the list scroll position.
        return getSharedPreferences("com.mivorio.dev540689.app529331.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode everywhere it is held: the service, the local playlist, the indicator
     * and the stored preference (commit writes synchronously). A toast appears only for a
     * non-empty caption, so options-menu changes, which pass null, are silent.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String caption)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatButton(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null)
            {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }

        if (caption != null
                && caption.length() > 0)
        {
            showToast(caption);
        }
    }

    /**
     * Sets the mode on both playlists and persists it. With SHUFFLE the local list is reshuffled.
     * The service list is reshuffled only when hasSameOrder says it differs from the local one, or
     * when there is no local list. When the two already match, the list is not shuffled a second
     * time.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String caption)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null
                    ? !servicePlaylist.hasSameOrder(playlist)
                    : true))
            {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleButton(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null)
            {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }

        if (caption != null
                && caption.length() > 0)
        {
            showToast(caption);
        }
    }

    /**
     * The stored preference wins. loadRepeatMode defaults a missing key to OFF, so the fallback
     * chain (playlist, then service, then OFF) applies only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null)
        {
            repeatMode = playlist != null
                ? playlist.repeatMode
                : (audioService != null
                    ? audioService.getRepeatMode()
                    : Playlist.RepeatMode.OFF);
        }

        return repeatMode;
    }

    /**
     * Same order as getRepeatMode. A missing key yields SEQUENTIAL, so the playlist and service
     * values are consulted only without a preferences object.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null)
        {
            shuffleMode = playlist != null
                ? playlist.shuffleMode
                : (audioService != null
                    ? audioService.getShuffleMode()
                    : Playlist.ShuffleMode.SEQUENTIAL);
        }

        return shuffleMode;
    }

    private Playlist.RepeatMode loadRepeatMode()
    {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            // A missing key yields OFF. A stored name that matches no constant makes Enum.valueOf
            // throw IllegalArgumentException.
            result = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return result;
    }

    private Playlist.ShuffleMode loadShuffleMode()
    {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            // A missing key yields SEQUENTIAL. The name must match a ShuffleMode constant or
            // valueOf throws.
            result = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return result;
    }

    private void restoreListIndex()
    {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null)
        {
            // Defaults to the top of the list when nothing has been saved yet.
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListIndex()
    {
        if (layoutManager != null)
        {
            // NO_POSITION (-1) comes back when no row is fully visible, for example in a very
            // short viewport, and is stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
            {
                index = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor edit = preferences.edit();
                if (edit != null)
                {
                    edit.putInt("listIndex", index);
                    if (playlist != null)
                    {
                        // The playlist's playback state name and current index are written in the
                        // same commit as the scroll index.
                        edit.putString("playerState", playlist.playbackState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is enabled, the share item is forced onto the toolbar with its own icon;
        // otherwise it is removed from the inflated menu.
        if (shareMenuEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item survives only when a refresh is possible. If a spinner was requested
        // before the menu existed, it is shown now.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
            {
                showRefreshAction();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Runs each time the menu opens, so the checked radio items always reflect the stored
        // modes. SEQUENTIAL checks "off"; SHUFFLE checks "on".
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                int selectedId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                    ? R.id.shuffle_mode_off
                    : R.id.shuffle_mode_on;

                item = subMenu.findItem(selectedId);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                // OFF and any unknown mode check the "off" item.
                int selectedId = R.id.repeat_mode_off;
                switch (getRepeatMode())
                {
                    default:
                    case OFF:
                        break;
                    case ONE_TRACK:
                        selectedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        selectedId = R.id.repeat_mode_all;
                        break;
                }

                item = subMenu.findItem(selectedId);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = false;

        switch (item.getItemId())
        {
        case R.id.goto_current_track:
            // Always answers with the "no current track" message.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

            result = true;

            break;

        case R.id.share:
            {
                // The share text comes from the service's now-playing text when it has a track,
                // with an empty text or the "no track" string treated as nothing. Example: "Song
                // A" becomes the listening_to string formatted with "Song A". If the current item
                // showsUrl, its uri is appended after a space, or alone when the text is empty.
                String nowPlaying = "";
                if (audioService != null
                    && audioService.hasTrack())
                {
                    nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying == null
                        || nowPlaying.length() <= 0
                        || nowPlaying.equals(getString(R.string.no_track)))
                    {
                        nowPlaying = "";
                    }
                    else
                    {
                        nowPlaying = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null
                        && item1.showsUrl())
                    {
                        if (nowPlaying.length() > 0)
                        {
                            nowPlaying += " ";
                        }
                        nowPlaying += item1.uri;
                    }
                }
                else if (playlist != null
                    && playlist.getCurrentIndex() != -1)
                {
                    nowPlaying = buildListeningText(playlist.getCurrentItem());
                }

                // With nothing else available, the share text names the app instead.
                if (nowPlaying.length() == 0)
                {
                    nowPlaying = getString(R.string.listening_to,
                            AppInfo.getAppName(this, trackTypeIndex));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);

                startActivity(shareIntent);

                result = true;
            }
            break;

        case R.id.refresh:
            saveListIndex();
            // The scroll position is saved first because the expanded playlist will replace the
            // adapter contents.
            expandPlaylist();
            eventName();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Audio", "Refresh", "Audio95280");
            result = true;
            break;

        // The shuffle items leave result false, so super.onOptionsItemSelected still runs after
        // the mode changes.
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;

        // Repeat changes are applied only when a playlist exists; otherwise the base class handles
        // the item.
        case R.id.repeat_mode_off:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                result = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                result = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                result = true;
            }
            break;

        case R.id.stop:
            // The stop request goes to the service's own stop action; the item is consumed even
            // when the service is unbound.
            if (audioService != null)
            {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            result = true;
            break;
        }

        if (!result)
        {
            // get default processing
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Methods for the context menu
    ////////////////////////////////////////////////////////////////////////////////////////////////

    private boolean isPlayingThisPlaylist()
    {
        // The central guard for this screen: true only when a bound service is playing a playlist
        // that isSamePlaylist matches the local one. It is false while unbound.
        return audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int index)
    {
        // The group id encodes the action and the item id carries the track index, which
        // onContextItemSelected reads back. Items with an invalid index get no menu at all.
        if (playlist != null
                && playlist.isValidIndex(index))
        {
            AudioItem item = playlist.getItem(index);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                // Track info is offered only for a real item; a missing item gets a generic header
                // and only the sound and share entries.
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry is offered only on devices with a phone radio, as isCellularPhone
            // reports.
            if (ringtoneEnabled
                    && isCellularPhone())
            {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled)
            {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled)
            {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled)
            {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean result = true;
        // The item id is the track index set in onCreateContextMenu; -1 falls through to the base
        // class.
        int index = item.getItemId();
        if (index != -1)
        {
            switch (item.getGroupId())
            {
                case 1:
                    // Groups 1 to 3 first need permission to write system settings. With it, the
                    // flow continues to the storage-permission check; without it, the settings
                    // screen is requested and onActivityResult resumes the flow.
                    if (ringtoneEnabled)
                    {
                        if (canWriteSettings())
                        {
                            setSoundWithPermission(1, index);
                        }
                        else
                        {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled)
                    {
                        if (canWriteSettings())
                        {
                            setSoundWithPermission(2, index);
                        }
                        else
                        {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled)
                    {
                        if (canWriteSettings())
                        {
                            setSoundWithPermission(3, index);
                        }
                        else
                        {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;
                case 4:
                    if (shareEnabled)
                    {
                        Intent shareIntent = null;
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null)
                            {
                                // The share text uses the same builder as the options-menu share
                                // and falls back to the app name when empty.
                                String shareContent = buildListeningText(audioItem);
                                if (shareContent.length() == 0)
                                {
                                    shareContent = getString(R.string.listening_to,
                                            AppInfo.getAppName(Audio95280.this, trackTypeIndex));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareContent);
                            }
                            else
                            {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG)
                                        .show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG)
                                    .show();
                        }

                        if (shareIntent != null)
                        {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case 6:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            // Remembers the target and opens progress dialog 3; onPrepareDialog
                            // starts the lookup for pendingItem.
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;

                case 14:
                {
                    playTrack(index);
                    eventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Audio", "Play", "Audio95280");
                    break;
                }

                // Download-then-play applies only to downloadable items that are not live streams.
                case 11:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null
                                && audioItem.isDownloadable()
                                && !audioItem.type.isLiveStream())
                        {
                            // start the download, then play the track
                            int requestCode = IdGenerator.next();
                            Playlist pendingPlaylist = playlist;
                            String title = audioItem.title;
                            Intent intent = new Intent(PLAY_ACTION,
                                    null,
                                    this,
                                    AudioService.class);
                            // The deferred play intent carries the track index, player type, the
                            // owning playlist id, the playlist manager's action prefix and the
                            // title. It also nests a second PendingIntent that reloads the stored
                            // playlist file.
                            intent.putExtra("com.mivorio.dev540689.app529331.extra.TRACK_INDEX", index);
                            intent.putExtra("com.mivorio.dev540689.app529331.extra.PLAYER_TYPE", 0);
                            if (pendingPlaylist != null)
                            {
                                // set the owner id
                                intent.putExtra("com.mivorio.dev540689.app529331.extra.PLAYLIST_ID", pendingPlaylist.id);
                            }
                            intent.putExtra("com.mivorio.dev540689.app529331.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio95280_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty())
                            {
                                intent.putExtra("com.mivorio.dev540689.app529331.extra.TITLE", title);
                            }

                            // get the playlist loaded
                            Intent reloadIntent = Audio95280_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                            intent.putExtra("com.mivorio.dev540689.app529331.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), reloadIntent, 0));

                            PendingIntent playAfterDownload = PendingIntent.getService(this,
                                    requestCode,
                                    intent,
                                    0);

                            if (playAfterDownload != null)
                            {
                                // A bound cache service is called directly; otherwise an
                                // equivalent DOWNLOAD intent with AUTOPLAY true and the same
                                // PendingIntent starts the service.
                                if (audioCacheService != null)
                                {
                                    audioCacheService.startDownload(audioItem.uri, false, true, playAfterDownload);
                                }
                                else
                                {
                                    Intent downloadIntent = new Intent("com.mivorio.dev540689.app529331.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev540689.app529331.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev540689.app529331.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev540689.app529331.extra.AUTOPLAY_INTENT", playAfterDownload);
                                    startService(downloadIntent);
                                }

                                eventName();
                                getActivityTitleForAnalytics();
                                Analytics.trackEvent("Audio", "Play", "Audio95280");
                            }
                            else
                            {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG)
                                        .show();
                            }
                        }
                    }
                    break;

                // Same eligibility as download-and-play, but the download is requested without
                // autoplay.
                case 12:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null
                                && audioItem.isDownloadable()
                                && !audioItem.type.isLiveStream())
                        {
                            // start the download
                            if (audioCacheService != null)
                            {
                                audioCacheService.downloadFile(audioItem.uri);
                            }
                            else
                            {
                                Intent intent = new Intent("com.mivorio.dev540689.app529331.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev540689.app529331.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev540689.app529331.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Cancelling only works through a bound cache service; without one the selection
                // is ignored.
                case 13:
                    if (playlist != null
                            && audioCacheService != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                case 15:
                    {
                        playTrack(index);
                        eventName();
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Audio", "Play", "Audio95280");
                        break;
                    }

                // Pause and stop (the next case) act only when the chosen row is the current track
                // of the playlist the service is playing. Any other row is ignored.
                case 16:
                    if (audioService != null
                        && playlist != null)
                    {
                        boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean isCurrent = isSame
                            ? playlist.isCurrentIndex(index)
                            : false;
                        if (isSame
                            && isCurrent)
                        {
                            audioService.playerType = 0;
                            audioService.setCachingEnabled(false);

                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;

                case 17:
                    if (audioService != null
                        && playlist != null)
                    {
                        boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean isCurrent = isSame
                            ? playlist.isCurrentIndex(index)
                            : false;
                        if (isSame
                            && isCurrent)
                        {
                            audioService.playerType = 0;
                            audioService.setCachingEnabled(false);

                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;

                // Restart rewinds the service to 0 when this row is the current track. Otherwise
                // it only resets the stored progress, which needs a bound cache service. The list
                // is redrawn if anything changed.
                case 18:
                    if (audioService != null
                        && playlist != null)
                    {
                        boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean isCurrent = isSame
                            ? playlist.isCurrentIndex(index)
                            : false;
                        boolean updateAdapter = false;
                        if (isSame
                            && isCurrent)
                        {
                            audioService.playerType = 0;
                            audioService.setCachingEnabled(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null)
                            {
                                audioCacheService.setItemProgress(playlist.getItemUri(index), 0);
                            }
                            updateAdapter = true;
                        }
                        else if (audioCacheService != null)
                        {
                            audioCacheService.setItemProgress(playlist.getItemUri(index), 0);
                            updateAdapter = true;
                        }
                        if (updateAdapter)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Deletes the cached copy through the bound cache service, or through a DELETE
                // intent when unbound.
                case 19:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            }
                            else
                            {
                                Intent intent = new Intent("com.mivorio.dev540689.app529331.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev540689.app529331.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    result = super.onContextItemSelected(item);
                    break;
            }
        }
        else
        {
            result = super.onContextItemSelected(item);
        }

        return result;
    }

    /**
     * The sound type doubles as the permission request code, so onRequestPermissionsResult can map
     * codes 1, 2 and 3 back to ringtone, notification and alarm. The track index waits in
     * permissionRequestExtra. With storage permission already granted, the sound is applied at
     * once and both fields are cleared.
     */
    private void setSoundWithPermission(int type, int index)
    {
        permissionRequestIndex = type;
        permissionRequestExtra = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Show an explanation to the user asynchronously. After the user
                // sees the explanation, try again to request the permission.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int id)
                            {
                                switch (id)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        {
                                            // The request code is read from the field when the
                                            // button is pressed; it still holds the type set when
                                            // the dialog was opened.
                                            ActivityCompat.requestPermissions(Audio95280.this,
                                                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                    permissionRequestIndex);
                                            break;
                                        }
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        {
                                            permissionRequestIndex = -1;
                                            permissionRequestExtra = -1;
                                            break;
                                        }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                permissionRequestIndex = -1;
                                permissionRequestExtra = -1;
                            }
                        });
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
        else
        {
            // Permission has already been granted
            switch (type)
            {
                case 1:
                    applySound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    applySound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    applySound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequestIndex = -1;
            permissionRequestExtra = -1;
        }
    }

    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener onClick,
                                      DialogInterface.OnCancelListener onCancel)
    {
        // One listener serves both buttons and tells them apart by the button id; cancelling by
        // back or outside touch goes to onCancel instead.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, onClick)
                .setNegativeButton(android.R.string.cancel, onClick)
                .setOnCancelListener(onCancel)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults)
    {
        // Codes 1 to 3 apply the matching sound to the remembered track only when the first result
        // is granted. The pending fields are cleared afterwards in every case, including unrelated
        // codes.
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    applySound(permissionRequestExtra, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    applySound(permissionRequestExtra, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    applySound(permissionRequestExtra, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestIndex = -1;
        permissionRequestExtra = -1;
    }

    /**
     * Explains the need, then opens the system's write-settings screen for this app's package. The
     * answer arrives in onActivityResult with WRITE_SETTINGS_REQUEST, while the pending type and
     * index wait in the fields.
     */
    private void requestWriteSettingsPermission(int type, int index)
    {
        permissionRequestIndex = type;
        permissionRequestExtra = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int id)
                    {
                        switch (id)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev540689.app529331"));
                                startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            {
                                permissionRequestIndex = -1;
                                permissionRequestExtra = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        permissionRequestIndex = -1;
                        permissionRequestExtra = -1;
                    }
                });
    }

    /**
     * Activity request code that onActivityResult matches to resume a sound request after the
     * settings screen closes.
     */
    private static final int WRITE_SETTINGS_REQUEST = 50;

    private boolean canWriteSettings()
    {
        boolean result = true;
        // Writing system settings needs no runtime grant before API 23 (M), so older devices
        // always report true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Methods for track info downloading and display
    ////////////////////////////////////////////////////////////////////////////////////////////////

    AudioItem pendingItem;

    /**
     * Strings shown by track-info dialog 2, plus its scroll offset. They are saved and restored
     * with the instance state so the dialog can be redrawn after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;

    /**
     * Clears the task and pending item first, then posts the UI work through uiHandler. The posted
     * work removes progress dialog 3, fills the track-info fields, resets the scroll offset and
     * shows dialog 2.
     */
    private void onTrackInfoLoaded(final AudioItem item,
                                   final ShoutcastInfo info)
    {
        metadataTask = null;
        pendingItem = null;

        if (uiHandler != null)
        {
            uiHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);

                    setTrackInfo(item, info);

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    isNewStatus(item.uri);
                }
            });
        }
    }

    /**
     * With real stream info, the title becomes the item title, two line separators and the song
     * title. For example, "Radio X" and "Tune" give "Radio X\n\nTune" where the separator is "\n".
     * A status block of online/offline, listener counts and bitrate is also built. Artist, album
     * and year are always cleared, so those sections stay hidden.
     */
    private void setTrackInfo(AudioItem item, ShoutcastInfo info)
    {
        if (info != null
                && info != ShoutcastInfo.empty())
        {
            String newLine = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0)
            {
                trackInfoTitle = item.title + newLine + newLine + info.getSongTitle();
            }
            else
            {
                trackInfoTitle = item.title;
            }
            trackInfoShoutcast = (
                    getString(info.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline))
                    + newLine
                    + getString(R.string.metadata_current_listeners,
                    info.currentListeners,
                    info.uniqueListeners)
                    + newLine
                    + getString(R.string.metadata_peak_listeners,
                    info.peakListeners)
                    + newLine
                    + getString(R.string.metadata_max_listeners,
                    info.maxListeners)
                    + newLine
                    + getString(R.string.metadata_bitrate,
                    info.bitrate);
        }
        else
        {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private boolean isNewStatus(String html)
    {
        // True for any non-null string other than lastBadHtml. A null uri therefore never counts
        // as new.
        return html != null
                && !html.equals(lastBadHtml);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog result;
        switch (id)
        {
            // Dialog 2 keeps its inflated view in trackInfoView so onPrepareDialog and
            // onSaveInstanceState can reach its text and scroll views. Both OK and cancel clear
            // showingTrackInfo.
            case 2:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                result = builder
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

                break;
            }
            case 3:
            {
                ProgressDialog pd = new ProgressDialog(this);
                result = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling the progress dialog stops the running lookup and removes the dialog,
                // so the next request builds it fresh. When no task is running, cancel does
                // nothing extra.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (metadataTask != null)
                        {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                result = super.onCreateDialog(id);
                break;
        }
        return result;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 fills five sections: title, artist, album, year and stream status or
        // description. Each heading, rule and text appears only when its string is non-empty, and
        // an empty title shows the "no title" text.
        if (id == 2)
        {
            if (showingTrackInfo
                    && trackInfoView != null)
            {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                {
                    if (trackInfoTitle != null
                            && trackInfoTitle.length() > 0)
                    {
                        titleText.setText(trackInfoTitle);
                    }
                    else
                    {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null
                        && trackInfoArtist.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null)
                    {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null)
                    {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null
                        && trackInfoAlbum.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null)
                    {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null)
                    {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null
                        && trackInfoYear.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null)
                    {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null)
                    {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null
                        && trackInfoShoutcast.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null)
                    {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null)
                    {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null
                        && trackInfoDescription.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null)
                    {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);

                        // The saved scroll offset is applied after layout by posting to the scroll
                        // view. This happens only when a description is shown.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null)
                    {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3)
        {
            // Preparing dialog 3 starts the lookup. A live stream is queried remotely only if
            // isNewStatus accepts its uri; otherwise the info dialog opens at once with empty
            // info. An asset is read through an AssetFileDescriptor, and any other file through
            // FileInfoTask.
            AudioItem item = pendingItem;
            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    if (isNewStatus(item.uri))
                    {
                        pendingItem = item;
                        Audio95280MetadataListener onMetadata = new Audio95280MetadataListener(this, item);

                        RemoteMetadataTask task = new RemoteMetadataTask(onMetadata);
                        metadataTask = task;
                        task.execute(new String[]{item.uri});
                    }
                    else
                    {
                        onTrackInfoLoaded(item, ShoutcastInfo.empty());
                    }
                }
                else
                {
                    pendingItem = item;
                    Audio95280TrackInfoLoadedCallback fileInfoOnMetadata = new Audio95280TrackInfoLoadedCallback(this, item);

                    if (item.isAsset())
                    {
                        AssetMetadataTask task = new AssetMetadataTask(fileInfoOnMetadata);
                        metadataTask = task;

                        try
                        {
                            String path = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null
                                    && !"".equals(folder))
                            {
                                // Example: folder "Audio95280/playlist_12" and uri "a.mp3" open
                                // "Audio95280/playlist_12/a.mp3". An empty or missing folder
                                // leaves the uri unchanged.
                                path = folder + "/" + path;
                            }

                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            metadataTask = null;
                            pendingItem = null;
                            if (uiHandler != null)
                            {
                                uiHandler.post(new Audio95280TrackInfoFallback(this, item));
                            }
                        }
                    }
                    else
                    {
                        FileInfoTask info = new FileInfoTask(fileInfoOnMetadata);
                        metadataTask = info;
                        info.execute(new String[]{item.uri});
                    }
                }
            }
            else
            {
                // With no pending item there is nothing to look up, so an error runnable is
                // posted.
                if (uiHandler != null)
                {
                    uiHandler.post(new Audio95280TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Methods for setting ringtones, notification sounds and alarm sounds
    ////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // After the write-settings screen closes, a granted request with both pending values
        // resumes through setSoundWithPermission, which still checks storage permission. A refusal
        // clears the pending request.
        if (requestCode == WRITE_SETTINGS_REQUEST)
        {
            if (canWriteSettings())
            {
                // User granted us access
                if (permissionRequestIndex != -1
                        && permissionRequestExtra != -1)
                {
                    setSoundWithPermission(permissionRequestIndex, permissionRequestExtra);
                }
            }
            else
            {
                // User denied us access
                permissionRequestIndex = -1;
                permissionRequestExtra = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean isCellularPhone()
    {
        TelephonyManager phone = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as a phone. Only PHONE_TYPE_NONE, as on devices
        // without a radio, returns false.
        return phone == null
                || phone.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
     * for ringtones a phone radio. Each failure shows its own toast. Otherwise SetRingtoneService
     * gets the item, the playlist folder and the RingtoneManager type, and reports back through
     * SetRingtoneReceiver.
     */
    private void applySound(final int index, final int ringtoneType)
    {
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG)
                                .show();
                    }
                    else if (!isCellularPhone()
                            && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG)
                                .show();
                    }
                    else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev540689.app529331.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev540689.app529331.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev540689.app529331.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG)
                            .show();
                }
            }
            else
            {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG)
                        .show();
            }
        }
        else
        {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Only the three RingtoneManager types used in this class are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        int id;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return getString(id);
    }

    private static boolean isExternalStorageMounted()
    {
        // A read-only mount reports MEDIA_MOUNTED_READ_ONLY and therefore counts as not mounted.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    // builds the "listening to" text for sharing a track
    private String buildListeningText(AudioItem item)
    {
        // Title "Song" with artist "Band" and album "Live" gives "Song (Band, Live)"; with only an
        // album it gives "Song (Live)". If the item showsUrl, a space and the uri follow. An item
        // without a title uses its uri, and the result is always wrapped in the listening_to
        // format.
        String text = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null
                    && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear)
                {
                    String details = title + " (";
                    if (hasArtist)
                    {
                        details = details + artist;
                        if (hasAlbum)
                        {
                            details = details + ", " + album;
                        }
                        if (hasYear)
                        {
                            details = details + ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        details = details + album;
                        if (hasYear)
                        {
                            details = details + ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        details = details + year;
                    }
                    title = details + ")";
                }
                text = item.showsUrl()
                        ? (title.length() > 0 ? title + " " : title) + item.uri
                        : title;
            }
            else
            {
                String uri = item.uri;
                if (uri != null
                        && uri.length() > 0)
                {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    @Override
    public void onClick(View view)
    {
        if (view == null)
        {
            return;
        }

        int id = view.getId();
        if (id == R.id.play)
        {
            // Play hands the local playlist to the service and plays its current index, or 0
            // without a playlist. The press is ignored while unbound.
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;

                Intent playIntent = new Intent(audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                playIntent.putExtra("com.mivorio.dev540689.app529331.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.mivorio.dev540689.app529331.extra.PLAYER_TYPE", 0);
                startService(playIntent);

                eventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Audio", "Play", "Audio95280");
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass()));
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass()));
            }
        }
        else if (id == R.id.prev)
        {
            // When the service is playing this playlist, previous and next go to the service.
            // Otherwise only the local playlist moves and the list is redrawn to show the new
            // current row.
            if (isPlayingThisPlaylist())
            {
                startService(new Intent(audioService.getPreviousAction(),
                        null,
                        this,
                        audioService.getClass()));
            }
            else
            {
                if (playlist != null)
                {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG)
                            .show();
                }
            }
        }
        else if (id == R.id.next)
        {
            if (isPlayingThisPlaylist())
            {
                startService(new Intent(audioService.getNextAction(),
                        null,
                        this,
                        audioService.getClass()));
            }
            else
            {
                if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG)
                            .show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Toggles between SEQUENTIAL and SHUFFLE and confirms the change with a toast.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                    getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                    getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast naming the new mode.
            switch (repeatMode)
            {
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
                default:
                    break;
            }
        }
    }

    // show a menu item progress bar if there is a pending update
    private void showRefreshAction()
    {
        // When the menu item does not exist yet, the request is only recorded and
        // onCreateOptionsMenu shows the spinner later.
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress_action);
            startProgressWhenReady = false;
            return;
        }
        startProgressWhenReady = true;
    }

    private void hideRefreshAction()
    {
        // Removes the spinner and cancels any deferred request, so a later menu build does not
        // show it again.
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Views are looked up lazily and cached. seekBar and trackTitleView are cleared in onStop so
     * they are found again after a restart.
     */
    private TextView totalTimeView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Re-finds the seek bar on every call and does nothing if it is missing. While the service
     * plays this playlist, it syncs bounds, position, times, title and buttons, and starts polling
     * if playing. Otherwise it resets everything to the stopped "no track" state and redraws the
     * list.
     */
    private void refreshPlayerUi()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null
                    && isPlayingThisPlaylist())
            {
                seekBar.setEnabled(true);

                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The service text replaces the title only when the title view was just reset
                    // or the current text is missing or "no track". An error message already shown
                    // therefore stays until then.
                    if (trackTitleView == null
                            || statusText == null
                            || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1)
                    {
                        setTotalTime(TimeFormatter.format(duration));
                    }
                    else
                    {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // Replaced on each refresh. User drags seek the service only when it is playing
                // this playlist, but the time label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar,
                                                        int progress,
                                                        boolean fromUser)
                    {
                        if (fromUser
                                && audioService != null)
                        {
                            if (isPlayingThisPlaylist())
                            {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar arg0)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar arg0)
                    {
                    }
                });

                // The pause button shows only while the service reports playing.
                setPlayButtonsVisible(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayButtonsVisible(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // audio service messages
    // used to update the position and play button
    ////////////////////////////////////////////////////////////////////////////////////////////////

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Every broadcast is ignored unless the service is playing this playlist. For state
         * changes, Preparing and Playing show the pause button and stop blinking, Paused starts
         * blinking, and Stopped resets the position and blanks any real title. The list is then
         * redrawn.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist())
            {
                return;
            }

            if ("com.mivorio.dev540689.app529331.broadcast.STATE_CHANGED".equals(action))
            {
                String stateValue = intent.getStringExtra("com.mivorio.dev540689.app529331.extra.STATE");
                // The STATE extra must hold a PlaybackState name; valueOf throws on anything else.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateValue);
                switch (playbackState)
                {
                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayButtonsVisible(true);
                        stopBlinking();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                    case Playing:
                    {
                        refreshPlayerUi();
                        setPlayButtonsVisible(true);
                        stopBlinking();
                        break;
                    }
                    case Paused:
                    {
                        setPlayButtonsVisible(false);
                        if (blinkHelper != null)
                        {
                            blinkHelper.start();
                        }
                        break;
                    }
                    case Stopped:
                    {
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        setPlayButtonsVisible(false);
                        stopBlinking();
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev540689.app529331.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int seekPos = intent.getIntExtra("com.mivorio.dev540689.app529331.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTime(TimeFormatter.format(seekPos));
                }
            }
            else if ("com.mivorio.dev540689.app529331.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.mivorio.dev540689.app529331.extra.NOW_PLAYING_TEXT");

                // An empty text becomes "no track". A stopped service with a real title blanks the
                // line instead, matching the Stopped state handling.
                if (text == null
                    || text.length() == 0)
                {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                    && statusText != null
                    && !statusText.equals(getString(R.string.no_track)))
                {
                    text = "";
                }

                setTrackTitle(text);
            }
            else if ("com.mivorio.dev540689.app529331.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.dev540689.app529331.broadcast.ERROR".equals(action))
            {
                String message = intent.getStringExtra("com.mivorio.dev540689.app529331.extra.ERROR_MESSAGE");

                // A service error message replaces the title line and stays until the next title
                // update.
                if (message != null)
                {
                    setTrackTitle(message);
                }
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // playlist manager messages
    ////////////////////////////////////////////////////////////////////////////////////////////////

    // points the service at the new playlist, keeping its current track where possible
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // If the service holds a different playlist that is also not the same playlist as the new
        // one, nothing changes. Otherwise the service's current track is carried over: its index
        // is kept when it still points at the current item. If not, the item is looked up in the
        // new list by item, then by uri. For example, a current item found at 5 sets index 5; not
        // found leaves the index alone. The playback state is copied, then the service receives
        // the new list.
        if (audioService != null
            && newPlaylist != null)
        {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null)
            {
                if (!serviceList.isEqualTo(playlist))
                {
                    if (!serviceList.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }

                    int currentSelection = serviceList.getCurrentIndex();
                    if (currentSelection == -1
                        || !AudioItem.areSame(
                            serviceList.getItem(currentSelection),
                            audioService.getCurrentItem()))
                    {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null)
                        {
                            currentSelection = newPlaylist.indexOf(current);
                            if (currentSelection == -1)
                            {
                                currentSelection = newPlaylist.indexOfUri(current.uri);
                            }
                        }
                        else
                        {
                            currentSelection = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(currentSelection))
                    {
                        newPlaylist.setCurrentIndex(currentSelection);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev540689.app529331.Audio95280.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist is swapped: the list counts as active when the
                // service has no playlist or the same one as the old local list.
                boolean listWasActive = audioService != null
                    && (audioService.getPlaylist() == null
                    || audioService.getPlaylist().isSamePlaylist(playlist));
                // The stored modes are read before the swap and imposed on the incoming list, so a
                // reload never changes the user's shuffle or repeat choice.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio95280_PlaylistManager.getLastPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleButton(getShuffleMode());
                    updateRepeatButton(getRepeatMode());

                    // Saving right after a load writes the modes just applied back to the stored
                    // file.
                    savePlaylist();
                    if (listWasActive)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    refreshPlayerUi();

                    if (audioService != null
                        && isPlayingThisPlaylist()
                        && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinkHelper != null)
                        {
                            blinkHelper.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev540689.app529331.Audio95280.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
            }
            else if ("com.mivorio.dev540689.app529331.Audio95280.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean listWasActive = audioService != null
                    && (audioService.getPlaylist() == null
                    || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio95280_PlaylistManager.getLastPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleButton(getShuffleMode());
                    updateRepeatButton(getRepeatMode());

                    if (listWasActive)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }

                hideRefreshAction();
            }
            else if ("com.mivorio.dev540689.app529331.Audio95280.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev540689.app529331.Audio95280.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The STATUS extra must name a PlaylistStatus constant or valueOf throws. Only an
                // expansion error changes the UI, by hiding the spinner.
                String statusStr = intent.getStringExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.STATUS");
                if (statusStr != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status)
                    {
                        case ERROR_LOADING:
                        {
                            break;
                        }
                        case ERROR_SAVING:
                        {
                            break;
                        }
                        case ERROR_EXPANDING:
                        {
                            hideRefreshAction();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // set ringtone messages
    ////////////////////////////////////////////////////////////////////////////////////////////////

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        /**
         * Receives both result actions of SetRingtoneService and takes no action on either.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev540689.app529331.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.mivorio.dev540689.app529331.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    private void showToast(String message)
    {
        // Null or empty messages are ignored. The single cached toast has its text replaced and is
        // shown again.
        if (message != null
                && message.length() > 0)
        {
            if (statusToast == null)
            {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null)
            {
                statusToast.setText(message);
                statusToast.show();
            }
        }
    }

    /**
     * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, which
     * PlaylistManagerReceiver handles.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent service = new Intent("com.mivorio.dev540689.app529331.Audio95280.PlaylistManager.action.LOAD",
                null,
                this,
                Audio95280_PlaylistManager.class);
        service.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        service.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(service);
    }

    private void savePlaylist()
    {
        Intent service = new Intent("com.mivorio.dev540689.app529331.Audio95280.PlaylistManager.action.SAVE",
                null,
                this,
                Audio95280_PlaylistManager.class);
        service.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The manager's static slot is filled before the service starts, so the save request picks
        // up this playlist. The slot is shared with expand and load results, so this order
        // matters.
        Audio95280_PlaylistManager.setLastPlaylist(playlist);
        startService(service);
    }

    private boolean cacheFileExists(String path)
    {
        // False when the cache service is unbound or the path is empty; otherwise the cache
        // service resolves the path and the file's existence decides.
        return audioCacheService != null
                && path != null
                && path.length() > 0
                && new File(audioCacheService.getItemPath(path)).exists();
    }

    /**
     * Reconciles the cache record of each playlist track with the files on storage and with the
     * service's current track, in the background. The loop stops early when cancelled. All state
     * is read through the activity field, which has to be set before execute.
     */
    final class SyncCacheTask extends AsyncTask<Void, Void, Boolean>
    {
        Audio95280 activity;

        @Override
        protected Boolean doInBackground(Void... params)
        {
            Playlist list = activity.playlist;

            boolean needNotify = false;

            if (list != null
                    && activity.audioCacheService != null)
            {
                boolean storageMounted = FileUtils.isExternalStorageAvailable();
                boolean storageWritable = FileUtils.isExternalStorageMounted();

                if (activity.audioService != null)
                {
                    // Only a track of the playlist the service is playing can be the service's
                    // song; otherwise AudioItem.empty() is the comparison target.
                    boolean listWasActive = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem serviceSong = listWasActive
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();

                    for (int i = 0, size = activity.playlist.size();
                         i < size && !isCancelled();
                         ++i)
                    {
                        AudioItem listSong = activity.playlist.getItem(i);
                        if (listSong != null)
                        {
                            String uri = listSong.uri;
                            boolean isServiceSong = listSong.isSameTrack(serviceSong);

                            if (activity.audioCacheService.isTracked(uri))
                            {
                                CacheItem item = activity.audioCacheService.getCacheItem(uri);

                                // A track marked for offline keeping whose file is gone loses the
                                // mark. A DOWNLOADED track gets the mark if its file exists, or
                                // falls back to NONE if not.
                                if (item.downloaded)
                                {
                                    // make sure keep offline file exists
                                    if (!(storageMounted && activity.cacheFileExists(item.fileName)))
                                    {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        needNotify = true;
                                    }
                                }
                                else if (item.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // make sure cache file exists
                                    if (storageMounted && activity.cacheFileExists(item.fileName))
                                    {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    needNotify = true;
                                }

                                // stuck queued?
                                CacheItem.CacheState status = item.state;
                                // A QUEUED item with writable storage is requested again if it is
                                // downloadable and not a live stream. PLAYING or STREAMING on any
                                // track other than the service's current one becomes STOPPED.
                                if (storageWritable
                                        && status == CacheItem.CacheState.QUEUED)
                                {
                                    if (listSong.isDownloadable()
                                            && !listSong.type.isLiveStream())
                                    {
                                        activity.audioCacheService.downloadFile(listSong.uri);
                                    }
                                }
                                else if ((status == CacheItem.CacheState.PLAYING
                                        || status == CacheItem.CacheState.STREAMING)
                                        && !(listWasActive && isServiceSong))
                                {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    needNotify = true;
                                }
                            }

                            // The service's current track is marked STREAMING or PLAYING while
                            // playing, or PAUSED while paused. A stopped service leaves it
                            // untouched and does not trigger a redraw.
                            if (listWasActive
                                    && isServiceSong)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                }
                                else
                                {
                                    if (!activity.audioService.isPaused())
                                    {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                }
                                needNotify = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a service only the file checks run. Each tracked item whose marks
                    // change sets needNotify.
                    for (int i = 0, size = activity.playlist.size();
                         i < size && !isCancelled();
                         ++i)
                    {
                        AudioItem listSong = activity.playlist.getItem(i);
                        if (listSong != null)
                        {
                            String uri = listSong.uri;

                            if (activity.audioCacheService.isTracked(uri))
                            {
                                CacheItem item = activity.audioCacheService.getCacheItem(uri);

                                if (item.downloaded)
                                {
                                    // make sure keep offline file exists
                                    if (storageMounted && activity.cacheFileExists(item.fileName))
                                    {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(uri, false);
                                }
                                else
                                {
                                    if (item.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }

                                    // make sure cache file exists
                                    if (storageMounted && activity.cacheFileExists(item.fileName))
                                    {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                needNotify = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.audioCacheService;
            }

            return needNotify;
        }

        @Override
        protected void onPostExecute(Boolean needNotify)
        {
            // Redraws the list only when something changed and the task was not cancelled, so a
            // task cancelled in onStop leaves the views alone.
            if (!isCancelled()
                    && needNotify
                    && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled()
        {
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * SEQUENTIAL, and any unknown mode, restores the shuffle icon in the inactive tint. SHUFFLE
     * keeps the icon and switches to the active tint.
     */
    private void updateShuffleButton(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
        {
            switch (shuffleMode)
            {
                default:
                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffle.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF shows the plain repeat icon in the inactive tint. ONE_TRACK shows the repeat-one icon in
     * the active tint. ALL_TRACKS shows the plain icon in the active tint.
     */
    private void updateRepeatButton(Playlist.RepeatMode repeatMode)
    {
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null)
        {
            switch (repeatMode)
            {
                default:
                case OFF:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeat.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeat.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
                    break;

            }
        }
    }

    /**
     * The time views are found once and cached; a missing view makes the call a no-op.
     */
    private void setTotalTime(String time)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTime(String time)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(time);
        }
    }

    /**
     * The pause button shows only when playing is requested and the service is playing this
     * playlist; every other case shows the play button. This keeps the bar from claiming playback
     * while the service plays another list.
     */
    private void setPlayButtonsVisible(boolean playing)
    {
        if (playing
                && isPlayingThisPlaylist())
        {
            playing = true;
        }
        else
        {
            playing = false;
        }
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (playing)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (playing)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setTrackTitle(String title)
    {
        // The text is recorded first, so it is saved and restored even when the title view does
        // not exist.
        statusText = title;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    private void stopBlinking()
    {
        // Does nothing until the time view exists. Otherwise it stops the blink timer and leaves
        // the time visible.
        if (blinkHelper != null
                && currentTimeView != null)
        {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Package-level static helpers that reset or read private state of a given instance. Each
     * returns the value it just stored, such as -1, false, 0 or null.
     */
    static int clearAutoPlayTrack(Audio95280 audio)
    {
        audio.autoPlayTrack = -1;
        return -1;
    }

    static boolean clearAutoStart(Audio95280 audio)
    {
        audio.autoStartPlayback = false;
        return false;
    }

    static AudioCallbacks clearAudioCallbacks(Audio95280 audio)
    {
        audio.adapterHolder = null;
        return null;
    }

    /**
     * Routes a finished lookup into onTrackInfoLoaded, which posts the dialog change through
     * uiHandler.
     */
    static void showTrackInfo(Audio95280 audio, AudioItem item, ShoutcastInfo info)
    {
        audio.onTrackInfoLoaded(item, info);
    }

    static int clearPendingRequestType(Audio95280 audio)
    {
        audio.permissionRequestIndex = -1;
        return -1;
    }

    static int clearPendingPosition(Audio95280 audio)
    {
        audio.permissionRequestExtra = -1;
        return -1;
    }

    static int resetTrackInfoScroll(Audio95280 audio)
    {
        audio.trackInfoScrollY = 0;
        return 0;
    }

    static AudioItem clearPendingTrackItem(Audio95280 audio)
    {
        audio.pendingItem = null;
        return null;
    }

    static TrackInfoTask clearTrackInfoTask(Audio95280 audio)
    {
        audio.metadataTask = null;
        return null;
    }

    static boolean isCachedFilePresent(Audio95280 audio, String path)
    {
        return audio.cacheFileExists(path);
    }

    static void applyTrackInfo(Audio95280 audio, AudioItem item, ShoutcastInfo info)
    {
        audio.setTrackInfo(item, info);
    }

    static String formatTime(int time)
    {
        return TimeFormatter.format(time);
    }

    /**
     * Resets the seek bar and time label the same way the Stopped state does, finding the seek bar
     * first if it was cleared.
     */
    static void resetSeekBar(Audio95280 audio)
    {
        if (audio.seekBar == null)
        {
            audio.seekBar = (SeekBar) audio.findViewById(R.id.seekbar);
        }
        if (audio.seekBar != null)
        {
            audio.seekBar.setProgress(0);
        }
        audio.setCurrentTime("0:00");
    }

    static void startTimeBlink(Audio95280 audio)
    {
        if (audio.blinkHelper != null)
        {
            audio.blinkHelper.start();
        }
    }

    static void syncServicePlaylist(Audio95280 audio, Playlist newPlaylist)
    {
        audio.syncServicePlaylist(newPlaylist);
    }

    /**
     * Refreshes both indicators from the stored modes, as after a playlist swap.
     */
    static void updateModeIndicators(Audio95280 audio)
    {
        audio.updateShuffleButton(audio.getShuffleMode());
        audio.updateRepeatButton(audio.getRepeatMode());
    }

    /**
     * These four methods each return a constant and read no state: true, false, true and false in
     * turn.
     */
    static boolean access$7200()
    {
        return true;
    }

    static boolean access$7300()
    {
        return false;
    }

    static boolean access$7400()
    {
        return true;
    }

    static boolean access$7500()
    {
        return false;
    }

    /**
     * An empty override means the base class's handling of the user leaving this screen does not
     * run here.
     */
    @Override
    protected void onUserLeaveHint()
    {
        // do not call the base class
    }
}
