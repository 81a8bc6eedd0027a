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
 * The activity is its own click listener for the player buttons and its own item-click and
 * context-menu listener for the playlist adapter created in refreshPlaylistView, so all user
 * actions funnel into onClick, onItemClick and onContextItemSelected.
 */
public class Audio95301 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * One helper is shared by every instance because it is static; isParentReachable asks it about
     * this activity with the "material" key.
     */
    private static MivorioActivity.ActivityHelper parentChecker;

    /**
     * Null until playbackConnection connects; onStop does not clear it, so after a stop and
     * restart it still points to the earlier service object until the next connection replaces it.
     */
    private AudioService audioService;
    /**
     * serviceBound is set in onServiceConnected and checked in onStop before unbinding;
     * bindingInProgress is raised before bindService so onStart does not issue a second bind while
     * one is pending, and both are lowered in onStop.
     */
    private boolean serviceBound;
    private boolean bindingInProgress;

    /**
     * Set only by cacheConnection when it connects; the context-menu cache actions fall back to
     * sending intents to AudioCacheService whenever this is null.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;

    // Tint colors for consistent icon styling
    private int swatchColor;
    private int activeColor;           // Color for enabled/play state icons
    private int inactiveColor;         // Muted color for disabled/off state icons

    /**
     * Each receiver is created and registered in onStart only while null and is unregistered and
     * nulled in onStop, which keeps registration to one instance per start/stop cycle.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioReceiver;

    private AudioCallbacks audioCallbacks;

    /**
     * Toggled on every blinker tick; true means the next tick makes the current-time text visible,
     * false means it hides it.
     */
    private boolean blinkState;

    /**
     * Created with the activity on the main thread, so runnables posted to it (track-info results,
     * fallbacks and errors) run on the UI thread.
     */
    private final Handler handler = new Handler();

    private ImageButton playButton;
    private ImageButton pauseButton;

    private TextView    titleView;
    private SeekBar     seekBar;
    private TextView    currentTimeView;
    private TextView    totalTimeView;

    /**
     * True while the track-info dialog (id 2) is meant to be on screen; saved in
     * onSaveInstanceState and cleared when that dialog is confirmed or cancelled.
     */
    boolean showingTrackInfo;
    private View        trackInfoView;
    /**
     * Vertical scroll offset of the track-info dialog's scroll view, captured when state is saved
     * and re-applied by onPrepareDialog; loadTrackInfo resets it to 0 for each new result.
     */
    int                 trackInfoScrollY;
    /**
     * Item whose information is being fetched; it is parcelled on save, and a non-null value after
     * recreation makes onCreate treat track info as active.
     */
    AudioItem           pendingItem;
    /**
     * The running metadata task, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    TrackInfoTask       pendingTask;
    /**
     * Compared with an item's uri by isDifferentFromLastBad; it is saved and restored under the
     * "LastBad7Html" key, and volatile makes writes visible across threads.
     */
    volatile String     lastBadHtml;
    /**
     * These six strings fill the sections of the track-info dialog; an empty or null value hides
     * that section's heading, divider and text in onPrepareDialog.
     */
    String              trackTitle;
    String              trackAlbum;
    String              trackArtist;
    String              trackYear;
    String              trackShoutcast;
    String              trackDescription;

    /**
     * Cancelled and dropped in onStop so a reconciliation pass does not outlive the visible
     * activity.
     */
    private CacheSyncTask cacheTask;

    /**
     * The list the activity shows; it is replaced when the manager delivers a loaded or expanded
     * list and when the service already holds the same list.
     */
    private Playlist playlist;
    /**
     * True only on a fresh launch that did not come from a notification; cleared once the first
     * automatic play decision has been made.
     */
    private boolean startPlayback;
    /**
     * Whether the playlist comes from the manager service rather than straight from the resource
     * arrays; this choice gates loading, saving and the refresh action.
     */
    private boolean playlistExpandable;

    protected RecyclerView          playlistView;
    protected LinearLayoutManager   layoutManager;
    /**
     * Raised in onRetainCustomNonConfigurationInstance and lowered again in onPause.
     */
    private boolean                 retainingInstance;

    /**
     * refreshPending decides whether the refresh item stays in the options menu, and
     * progressPending records a request to show its spinner that arrived before the menu existed;
     * refreshItem is that item, or null when the menu has none.
     */
    private boolean refreshPending;
    private boolean progressPending;
    private MenuItem refreshItem;

    /**
     * One toast reused by showToast so that a new message replaces the old one instead of queueing
     * behind it.
     */
    private Toast toast;

    private LocalBroadcastManager broadcastManager;

    /**
     * Mirrors whatever setTrackTitle last wrote, so the title survives recreation and can be
     * compared with the no-track text.
     */
    private String  statusText;

    /**
     * -1 means the app name resource has not been looked up yet; onCreate resolves it once.
     */
    int appNameId;
    
    /**
     * pendingType holds 1, 2 or 3 (ringtone, notification, alarm) and pendingTrackIndex the
     * playlist position, kept while a permission dialog or the settings screen is open; -1 in both
     * means nothing is pending.
     */
    private int pendingType;
    private int pendingTrackIndex;

    private PlayerType playerType;

    /**
     * Flags that decide which context and options menu entries are offered; the constructor sets
     * all of them to true.
     */
    private boolean showRingtoneItem;
    private boolean showNotificationItem;
    private boolean showAlarmItem;
    private boolean showShareContextItem;
    private boolean showShareMenuItem;

    private static boolean isFirstRun;

    private int lastRotation;
    /**
     * Track index passed in the launching intent's "AutoPlayTrack" extra, or -1 when none; it is
     * cleared once played.
     */
    private int autoPlayTrack;

    static {
        // isFirstRun and parentChecker are static, so this block runs once per process rather than
        // once per activity instance.
        isFirstRun = true;
        parentChecker = new MivorioActivity.ActivityHelper();
    }

    /**
     * Establishes the -1 sentinels that later code tests for: no app name yet, no pending ringtone
     * request, no rotation read and no auto-play track. Both tint colors start equal and are
     * replaced when applyColorTheme runs at the end of onCreate.
     */
    public Audio95301() {
        appNameId = -1;
        pendingType = -1;
        pendingTrackIndex = -1;
        playerType = PlayerType.STREAM;
        toast = null;
        activeColor = 0xdfffffff;
        inactiveColor = 0xdfffffff;
        serviceBound = false;
        bindingInProgress = false;
        showRingtoneItem = true;
        showNotificationItem = true;
        showAlarmItem = true;
        showShareContextItem = true;
        showShareMenuItem = true;
        blinkState = false;
        lastRotation = -1;
        autoPlayTrack = -1;
    }

    /**
     * Delegates to the shared static helper, passing this activity and the "material" key.
     */
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Reads the class-name string array from resources each time it is called.
     */
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected String getActivityTitleForAnalytics() {
        return getString( R.string.Audio95301_activity_title );
    }

    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Inflates the audio_main layout; the views looked up in onCreate must exist in it or in the
     * music_controls stub it contains.
     */
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The four overrides that follow return fixed answers that the base activity uses to choose
     * window color handling, toolbar use and detail-screen behavior.
     */
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Wires the player views and list, restores saved dialog and menu state, reads auto-play flags
     * from the intent, then either asks the playlist manager to load the list or builds it
     * directly from resources. Playback itself cannot start here because the service is bound
     * later in onStart.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        broadcastManager = LocalBroadcastManager.getInstance(this);
        
        setToolbarTitle( R.string.Audio95301_activity_title );

        // The controls stub is swapped for the music_controls layout; setInflatedId(View.NO_ID)
        // leaves the inflated root with the id its own layout gives it, and the stub is hidden if
        // inflation yields nothing.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            View inflated = musicControls.inflate();
            if (inflated == null) {
                musicControls.setVisibility(View.GONE);
            }
        }
        // The buttons are looked up only when null because setPlayButtonVisible may already have
        // cached them; each registered click lands in onClick.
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

        // The list is expected to exist in the layout, because setHasFixedSize is called on the
        // result without a null check.
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        boolean isTrackInfo = false;

        // Resolved only once; the share actions later use this id to fall back to the app name
        // when there is nothing to describe.
        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameResId(this);
        }

        // See if we have any restored state
        if (savedInstanceState != null) {
            // These keys must match exactly the ones written in onSaveInstanceState, otherwise the
            // restored values silently fall back to their defaults.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            isTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A non-null item means a metadata fetch was running, so the track-info path is
            // treated as active even though the dialog was not yet visible.
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                isTrackInfo = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Pushes the restored title back into the view; setTrackTitle also rewrites statusText
            // with the same value.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // Restores whether the refresh spinner was still owed to the menu and whether the
            // refresh item was wanted, so a rotation during expansion keeps the spinner.
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // The auto-play index is read only on a fresh launch, so recreating the activity after
        // rotation does not start the same track again.
        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            if (savedInstanceState == null) {
                autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            }
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Example: first launch from the launcher gives true; the same launch from a notification,
        // or any recreation with saved state, gives false.
        startPlayback = (savedInstanceState == null && !fromNotification);

        // When the manager is idle the list source is chosen now; when it is busy loading or
        // expanding, its eventual broadcast will deliver the list and this branch only fixes the
        // menu flags.
        if (!Audio95301_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio95301_track_types,
                    R.array.Audio95301_track_files);
            if (playlistExpandable) {
                refreshPending = true;

                final long maxAgeMillis;
                // A maximum age of 0 is sent when track info is shown or being fetched, otherwise
                // 86400000 ms (24 hours); the value travels to the manager as its
                // MAX_AGE_MILLISECS extra.
                if (showingTrackInfo || isTrackInfo) {
                    maxAgeMillis = 0L;
                } else {
                    maxAgeMillis = 86400000L;
                }
                loadPlaylist(maxAgeMillis);
            } else {
                // Build the playlist from the bundled track arrays
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The same folder string is used by expandPlaylist and as the fallback asset
                // folder in onPrepareDialog, so asset paths stay consistent between built and
                // expanded lists.
                builder.folder = "Audio95301/playlist_31";
                Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this,
                        R.array.Audio95301_track_files,
                        R.array.Audio95301_track_titles,
                        R.array.Audio95301_track_descriptions,
                        R.array.Audio95301_track_types);
                // Modes come from the stored preferences through getShuffleMode and getRepeatMode,
                // so a freshly built list starts in the user's last chosen modes.
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                // expandPlaylist sets the same id, so the directly built list and the manager's
                // list carry one identity.
                tracksBuilder.id = getClass().getName();
                playlist = tracksBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // On recreation the saved flags are kept; only a fresh start recomputes expandability
            // and whether the refresh action is wanted.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio95301_track_types,
                        R.array.Audio95301_track_files);
                refreshPending = playlistExpandable;
            }

            // While the manager is still expanding, the spinner is requested now; showRefreshItem
            // defers it through progressPending if the menu does not exist yet.
            if (Audio95301_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        // Hardware volume keys on this screen adjust the music stream rather than the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, layout);

        // Records the display rotation at creation time into lastRotation.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Apply colored icons based on accent color
        applyColorTheme(-1);
    }

    /**
     * -1 as vibrantColor means no swatch color, leaving the controls background as it was; the
     * accent color is always passed on, and -1 there makes applyColorTheme fall back to the
     * toolbar theme.
     */
    protected void onToolbarSwatchReady( int vibrantColor, int accentColor ) {
        if( vibrantColor != -1 )
        {
            swatchColor = vibrantColor;

            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor( swatchColor );
            }
        }

        applyColorTheme(accentColor);
    }

    /**
     * Chooses activeColor from the passed accent or, for -1, from the toolbar theme's primary
     * color, then derives inactiveColor from the theme's secondary color, defaulting to
     * activeColor when the theme attribute is absent. SRC_IN tinting recolors each icon while
     * keeping its shape's alpha.
     */
    private void applyColorTheme( int accentColor ) {
        // Determine the accent color to use for icons
        if (accentColor == -1) {
            // When the toolbar theme attribute resolves to 0, activeColor keeps whatever value it
            // had before, which on the first call is the constructor's value.
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            activeColor = accentColor;
        }

        // Calculate a muted version for inactive states from the toolbar theme
        inactiveColor = activeColor;
        // The theme is looked up again here because the accent branch above skips the first
        // lookup.
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
        }

        // Apply accent color to play and pause buttons
        ImageView playBtn = (ImageView) findViewById(R.id.play);
        // Play, pause, previous and next icons plus both time labels and the title take
        // activeColor.
        if (playBtn != null) {
            playBtn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseBtn = (ImageView) findViewById(R.id.pause);
        if (pauseBtn != null) {
            pauseBtn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Apply accent color to "Now Playing" title text
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(activeColor);
        }

        // Apply accent color to track time text
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeColor);
        }

        // Initialize track navigation buttons with active color
        ImageView prevBtn = (ImageView) findViewById(R.id.prev);
        if (prevBtn != null) {
            prevBtn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextBtn = (ImageView) findViewById(R.id.next);
        if (nextBtn != null) {
            nextBtn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle button: muted color (off state is default)
        ImageView shuffleBtn = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleBtn != null) {
            // Shuffle and repeat are tinted as off here; updateShuffleIcon and updateRepeatIcon
            // apply the real modes when updateModeIcons runs.
            shuffleBtn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        // Repeat button: muted color (off state is default)
        ImageView repeatBtn = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatBtn != null) {
            repeatBtn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        // Apply accent color to Total time text
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    /**
     * Lowercases "Audio" and appends "_event", giving "audio_event".
     */
    private static String analyticsEventName() {
        return ("Audio".toLowerCase() + "_event");
    }
    
    /**
     * Reads the player type setting, binds to AudioService with a START action and player type 0,
     * and registers the three local receivers. The final UI refresh uses whichever service
     * reference is currently held; onServiceConnected refreshes again once the binding completes.
     */
    public void onStart() {
        super.onStart();

        // Get the podcast player type set in the app settings
        playerType = PodcastPreferences.getPlayerType(this);

        // Skips binding when already bound or when a bind is still pending, so repeated starts do
        // not stack connections.
        if (!serviceBound && !bindingInProgress) {
            bindingInProgress = true;
            Intent intent = new Intent( "com.mivorio.dev540689.app529331.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev540689.app529331.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // The service receiver hears state, now-playing text, position, track-change and error
        // broadcasts; all of them are filtered again in AudioServiceReceiver.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter( "com.mivorio.dev540689.app529331.broadcast.STATE_CHANGED" );
            intentFilter.addAction("com.mivorio.dev540689.app529331.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev540689.app529331.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev540689.app529331.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev540689.app529331.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }
        // Result broadcasts from SetRingtoneService after setTrackAsRingtone starts it.
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter( "com.mivorio.dev540689.app529331.SetRingtoneService.RINGTONE_SET" );
            intentFilter.addAction("com.mivorio.dev540689.app529331.SetRingtoneService.ERROR");
            intentFilter.addCategory( Intent.CATEGORY_DEFAULT );
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        // Manager broadcasts that deliver a loaded, missing, saved or expanded playlist, or an
        // error.
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter( "com.mivorio.dev540689.app529331.Audio95301.PlaylistManager.broadcast.PLAYLIST_LOADED" );
            intentFilter.addAction("com.mivorio.dev540689.app529331.Audio95301.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction( "com.mivorio.dev540689.app529331.Audio95301.PlaylistManager.broadcast.PLAYLIST_SAVED" );
            intentFilter.addAction( "com.mivorio.dev540689.app529331.Audio95301.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
            intentFilter.addAction("com.mivorio.dev540689.app529331.Audio95301.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory( Intent.CATEGORY_DEFAULT );
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        refreshPlaybackUi();
    }

    protected void onUserLeaveHint() {
    }

    /**
     * Runs only when coming back from stopped. For a manager-driven list it refreshes ads, then
     * either re-runs expansion when the manager reports EXPANDED or reloads the saved file with a
     * 24-hour limit when it reports SAVED.
     */
    protected void onRestart() {
        super.onRestart();
        if( playlistExpandable ) {
            AdManager.refresh();

            final PlaylistStatus status = Audio95301_PlaylistManager.getStatus( this);
            if( status == PlaylistStatus.EXPANDED ) {
                // We have a new playlist, pick it up
                expandPlaylist();
                return;
            }
            if( status == PlaylistStatus.SAVED ) {
                // Check if the playlist needs refreshing
                loadPlaylist( 86400000L ); // (24 * 60 * 60 * 1000L)
            }
        }
    }

    public void onResume() {
        super.onResume();
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Stores the list's scroll position and the playlist's playback state and current index before
     * the activity leaves the foreground.
     */
    public void onPause() {
        super.onPause();

        saveListState();

        retainingInstance = false;
    }

    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, layout);
    }

    /**
     * Saves the list through the manager, stops the cache reconciliation task, unbinds from the
     * playback service and unregisters all receivers. Dropping titleView and seekBar forces fresh
     * lookups on the next start, and the progress updater stops reposting because it finds seekBar
     * null.
     */
    public void onStop() {
        super.onStop();

        // Saving is skipped while the manager is already saving or expanding, so this stop does
        // not start a competing save with a possibly outdated list.
        if( playlistExpandable ) {
            // Save the playlist and existing track states - but only if the manager isn't already saving or expanding it
            if( !Audio95301_PlaylistManager.isSavingOrExpanding( this ) ) {
                savePlaylistToFile();
            }
        }

        if(cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Only an established binding is undone; bindingInProgress is reset too, so the next
        // onStart binds again.
        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindingInProgress = false;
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

        titleView = null;
        seekBar = null;

        // Clears the spinner and progressPending, so a pending spinner request does not carry over
        // past this stop.
        hideRefreshItem();
    }


    /**
     * Cancels any running metadata task and drops the pending item and the service reference
     * before the base class tears the activity down.
     */
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }


    /**
     * Marks that the activity is being recreated for a configuration change; the base class still
     * supplies the retained object.
     */
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }
    
    /**
     * Writes every field that onCreate reads back. The dialog scroll offset is read from the live
     * scroll view only while track info is showing, otherwise the key is left out and onCreate
     * falls back to 0.
     */
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // A Bundle key is written only when a fetch is running, so after restore pendingItem is
        // null unless one was in progress.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshPending);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }


    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState( inState );
    }

    /**
     * Asks the playlist manager to expand the list from the resource arrays and save it afterward.
     * A builder-made list with no tracks but with folder, modes and id is placed in the manager's
     * static cache first, and the manager's reply arrives as a PLAYLIST_EXPANDED broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent( "com.mivorio.dev540689.app529331.Audio95301.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio95301_PlaylistManager.class );

        // Set the cached playlist for the manager to expand
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio95301/playlist_31";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        // The cache must be filled before startService, since the static cache is the only channel
        // that carries the template list to the manager.
        Audio95301_PlaylistManager.setCachedPlaylist(builder.build());

        // Set intent supplemental fields
        intent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.FILES_RES_ID", R.array.Audio95301_track_files);
        intent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio95301_track_titles);
        intent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio95301_track_descriptions);
        intent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio95301_track_types);
        // Load, save and expand all use the same file name, so the list saved after expanding is
        // the one later loads read.
        intent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.FILENAME", "Audio95301_playlist.json");
        intent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Show the progress indicator while the playlist is being expanded
        showRefreshItem();
    }

    /**
     * Gives the adapter the current list, restores the saved scroll position, then decides whether
     * to start playback. Example: autoPlayTrack 3 with the service stopped plays track 3; with the
     * service already playing this list nothing starts, but autoPlayTrack is still cleared.
     */
    private void refreshPlaylistView() {
        if( playlistView == null ) {
            return;
        }

        // Create an adapter if needed, otherwise just set the new list for it to use
        if( playlistView.getAdapter() == null ) {
            // The adapter receives this activity three times: as context, item-click listener and
            // context-menu listener.
            playlistView.setAdapter( new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio95301) );
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
            if( adapter != null ) {
                adapter.setPlaylist( playlist );
            }
        }

        // Restore the saved list scroll position
        restoreListScroll();

        // Both the list and the service are needed to decide playback; if the service is not
        // connected yet, onServiceConnected makes the same decision.
        if( playlist != null && audioService != null ) {
            if( autoPlayTrack >= 0 ) {
                // If the service is active, or paused on a different playlist, start playback of the requested track
                boolean sameList = playlist.isSamePlaylist( audioService.getPlaylist() );

                // Playback starts only when the service is idle, or paused on a different list; a
                // paused track from this same list is left paused.
                if( audioService.isStopped() || ( audioService.isPaused() && !sameList ) ) {
                    playTrack( autoPlayTrack );
                }

                autoPlayTrack = -1;
            } else {
                // Without an explicit track or a fresh launch, nothing is started automatically.
                if( !startPlayback ) {
                    return;
                }

                // Start the playback automatically on the first track
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !sameList) ) {
                    playTrack(0);
                }
            }
            startPlayback = false;
        }
    }

    /**
     * Negative positions are ignored; valid ones play that track and log a "Play" analytics event.
     */
    public final void onItemClick( int position ) {
        // See whether we have a valid track to play
        if( position < 0 ) {
            return;
        }
        
        playTrack(position);

        analyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Audio", "Play", "Audio95301");
    }


    /**
     * Sets the list's current index, then hands the whole list to the service and starts it with a
     * play intent carrying the index. The index is updated even when playback cannot start, so the
     * selection still moves when the service is not yet connected.
     */
    private void playTrack(int index)
    {
        // Set the current playlist index
        if( playlist != null ) {
            playlist.setCurrentIndex( index );
        }

        // See whether we have a valid track to play
        PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();

        AudioItem track = adapter != null ? (AudioItem)adapter.getItem( index ) : null;
        // Without a loaded adapter item or a connected service, only the selection changes.
        if (track == null || audioService == null) {
            return;
        }

        audioService.setPlaylist( playlist );

        audioService.playerType = 0;
        // Caching is turned off for playback started from this screen.
        audioService.setCachingEnabled( false );

        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.mivorio.dev540689.app529331.extra.TRACK_INDEX", index);

        startService( intent );

        // Force the title view to be looked up again
        titleView = null;

        // Bind to the service if not bound yet
        if( !serviceBound ) {
            bindingInProgress = true;
            // Binding with the same play intent re-establishes the connection when this runs
            // outside the started state; otherwise the UI is refreshed directly.
            bindService( intent, playbackConnection, Context.BIND_AUTO_CREATE );
        } else {
            refreshPlaybackUi();
        }
    }

    /**
     * A private preferences file keyed by its own name holds the repeat and shuffle modes; list
     * scroll state lives separately in getPreferences(0).
     */
    private SharedPreferences getPrefs() {
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540689.app529331.AudioActivity", MODE_PRIVATE);
        return prefs;
    }

    /**
     * Applies the repeat mode to the service, the local list, the icon and preferences in that
     * order, then shows a toast only for non-empty text. commit writes synchronously, so the value
     * is stored before this method returns.
     */
    private void setRepeatMode( Playlist.RepeatMode repeatMode, String quickFixText ) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (quickFixText != null && quickFixText.length() > 0) {
            showToast(quickFixText);
        }
    }

    /**
     * Sets the mode on the activity's list and shuffles it for SHUFFLE, then does the same on the
     * service's list; the service list is shuffled only when hasSameOrder reports it differs from
     * the activity list, or when the activity has no list.
     */
    private void setShuffleMode( Playlist.ShuffleMode shuffleMode, String quickFixText ) {
        if( playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // If the new setting requires shuffling,
            if( shuffleMode == Playlist.ShuffleMode.SHUFFLE ) {
                playlist.shuffle();
            }
        }

        Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
        if( serviceList != null ) {
            // Update the setting on the service's playlist as well
            serviceList.shuffleMode = shuffleMode;
            // If the new setting requires shuffling, perform randomization if the playlists don't match
            if( shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    ( playlist != null ? !serviceList.hasSameOrder(playlist) : true ) ) {

                serviceList.shuffle();
            }
        }

        updateShuffleIcon(shuffleMode);
        
        SharedPreferences prefs = getPrefs();
        if(prefs != null ) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (quickFixText != null && quickFixText.length() > 0) {
            showToast(quickFixText);
        }
    }

    /**
     * Stored preferences win; the fallbacks to the list, the service or OFF apply only when the
     * preferences object is null. Example: no stored key yields the default "OFF", which valueOf
     * turns into OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatMode();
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
     * Same precedence as getRepeatMode, with SEQUENTIAL as the final default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShuffleMode();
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

    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // valueOf throws IllegalArgumentException if the stored text is not an enum constant
            // name; setRepeatMode only ever stores name() values.
            return Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            return null;
        }
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            return Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            return null;
        }
    }

    // Scrolls the list back to the saved top list item index
    private void restoreListScroll() {
        // Reads the index written by saveListState from the activity's own preferences, defaulting
        // to 0, and scrolls the list straight to it.
        SharedPreferences prefs = getPreferences(0);
        final int index;
        if(prefs != null ) {
            index = prefs.getInt("listIndex", 0);

            if( layoutManager != null ) {
                layoutManager.scrollToPosition( index );
            }
        }
    }

    // Stores the currently visible top list item index so we can resume scrolling to the same
    // position on page reinflate/resume
    private void saveListState() {
        // Only completely visible rows count; findFirstCompletelyVisibleItemPosition returns -1
        // when none is fully visible, and that is stored as 0.
        final int index;
        if( layoutManager != null ) {
            index = layoutManager.findFirstCompletelyVisibleItemPosition();

            SharedPreferences prefs = getPreferences(0);
            final int listIndex = index != -1 ? index : 0;

            // Save the index, do this even if set to zero
            if(prefs != null ) {
                SharedPreferences.Editor editor = prefs.edit();
                if( editor != null ) {
                    editor.putInt("listIndex", listIndex);
                    // Also save the audio player state and current track
                    if( playlist != null ) {
                        // The playlist's playback state and current index are stored alongside the
                        // scroll index.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Builds the options menu: share is forced into the action bar or removed, and refresh is kept
     * only while refreshPending is set. A spinner requested before the menu existed is applied
     * here through progressPending.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if(showShareMenuItem) {
            final MenuItem item = menu.findItem( R.id.share );
            if( item != null ) {
                item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );

                if( item != null ) {
                    item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem( R.id.share );
        }

        if( refreshPending ) {
            refreshItem = menu.findItem(R.id.refresh);

            if( progressPending) {
                showRefreshItem();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Passes the inflater and a true flag on to the base class's three-argument menu builder.
        return super.onCreateOptionsMenu( inflater, menu, true );
    }

    /**
     * Runs before each menu display and checks the submenu option that matches the current stored
     * mode. Example: a stored SHUFFLE checks shuffle_mode_on, and a stored ONE_TRACK checks
     * repeat_mode_single.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem btnMode = menu.findItem( R.id.shuffle_mode );
        if( btnMode != null ) {
            SubMenu submenu = btnMode.getSubMenu();
            if( submenu != null ) {
                int id = R.id.shuffle_mode_on;
                switch( getShuffleMode() ) {
                    case SEQUENTIAL: id = R.id.shuffle_mode_off;
                        break;
                    case SHUFFLE: id = R.id.shuffle_mode_on;
                        break;
                }
                MenuItem option = submenu.findItem( id );
                if (option != null) {
                    option.setChecked(true);
                }
            }
        }

        btnMode = menu.findItem( R.id.repeat_mode );
        if( btnMode != null ) {
            SubMenu submenu = btnMode.getSubMenu();
            if( submenu != null ) {
                int id = R.id.repeat_mode_off;
                switch( getRepeatMode() ) {
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case OFF:
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                MenuItem option = submenu.findItem( id );
                if( option != null ) {
                    option.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Shuffle choices leave handled false, so the base class also sees those items; repeat choices
     * count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch(item.getItemId()) {

            case R.id.goto_current_track:
                Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();

                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, null );
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode( Playlist.ShuffleMode.SHUFFLE, null );
                break;
            case R.id.repeat_mode_off:
                if( playlist != null ) {
                    setRepeatMode( Playlist.RepeatMode.OFF, null );
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if( playlist != null ) {
                    setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if( playlist != null ) {
                    setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
                    handled = true;
                }
                break;

            // The scroll position is saved before expansion, because the refreshed list is rebuilt
            // and then scrolled back by refreshPlaylistView.
            case R.id.refresh:
                saveListState();

                expandPlaylist();

                analyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Audio", "Refresh", "Audio95301");

                handled = true;
                break;

            // The share text is built from the service's now-playing text plus the current item's
            // uri when it shows one, or from describeItem for a selected but not yet playing
            // track. If that still yields nothing, the app name is used instead.
            case R.id.share:
                String text = "";

                String nowPlaying = "";

                // Check whether anything has started playing yet
                if( audioService != null && audioService.hasTrack() ) {
                    // A now-playing text equal to the no-track string is treated as nothing
                    // playing and produces no sentence.
                    nowPlaying = audioService.getNowPlayingText();

                    if( nowPlaying != null && nowPlaying.length() > 0 ) {
                        if( !nowPlaying.equals( getString(R.string.no_track) ) ) {
                            text = getString( R.string.listening_to, nowPlaying );
                        }
                    }
                    // Add the URL to whatever track is currently playing
                    AudioItem currentItem = audioService.getCurrentItem();
                    if( currentItem != null ) {
                        // Example: now-playing "Song A" and an item that shows its uri "u" produce
                        // the listening-to sentence for "Song A" followed by " u".
                        if( currentItem.showsUrl() ) {
                            if( text.length() > 0 ) {
                                text += " ";
                            }
                            text += currentItem.uri;
                        }
                    }
                } else if( playlist != null && playlist.getCurrentIndex() != -1 ) {
                    // Nothing playing yet, but just create the share text based on the current selection
                    text =  describeItem( playlist.getCurrentItem() );
                }

                nowPlaying = text;
                if( nowPlaying.length() == 0 ) {
                    nowPlaying = AppInfo.getAppName( this, appNameId );
                    text = getString(R.string.listening_to, nowPlaying);
                }

                Intent sendIntent = new Intent();
                sendIntent.setAction( Intent.ACTION_SEND);
                sendIntent.setType( "text/plain" );
                sendIntent.putExtra( Intent.EXTRA_TEXT, text );

                startActivity( sendIntent );

                handled = true;
                break;

            // Sends the service its stop action; nothing is sent when the service is not
            // connected.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True only when the service is connected and its list counts as the same playlist as the one
     * shown here.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Each entry's item id is the track position and its group id selects the action: 1 ringtone,
     * 2 notification, 3 alarm, 4 share, 6 track info. onContextItemSelected switches on exactly
     * these group ids.
     */
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if( playlist != null && playlist.isValidIndex(position) ) {
            final AudioItem item = playlist.getItem(position);

            if( item != null ) {
                menu.setHeaderTitle( item.title );
                // The track-info entry is offered only when the position maps to a real item.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle( R.string.audio_context_menu_title );
            }

            // The ringtone entry appears only on devices that report a phone type.
            if (showRingtoneItem) {
                if (hasTelephony()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (showNotificationItem) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if(showAlarmItem) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if( showShareContextItem ) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The position comes back as the item id. Groups 1 to 3 go through canWriteSettings, then
     * either the storage-permission step or the write-settings screen, and both record the pending
     * action so it can resume after the user answers.
     */
    public boolean onContextItemSelected(MenuItem item) {
        final int position = item.getItemId();
        boolean consumed = true;
        Intent sendIntent = null;
        String nowPlaying = "";

        if( position != -1 ) {
            switch(item.getGroupId()) {
                case 1:
                    if (showRingtoneItem) {
                        if (canWriteSettings()) {
                            requestStoragePermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;

                case 2:
                    if (showNotificationItem) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;

                case 3:
                    if (showAlarmItem) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;

                // Shares describeItem's text for the chosen position, re-reading the item in case
                // the list changed while the menu was open.
                case 4:
                    if(showShareContextItem) {
                        // Check to make sure we have a playlist to work with, even if nothing is playing
                        if (playlist != null) {
                            // Try to get the requested item, this could have been removed from the list meanwhile
                            AudioItem requestedItem = playlist.getItem(position);
                            if (requestedItem != null) {
                                nowPlaying = describeItem(requestedItem);
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = AppInfo.getAppName( this, appNameId );
                                    nowPlaying = getString(R.string.listening_to, nowPlaying);
                                }
                                sendIntent = new Intent();
                                sendIntent.setAction(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;

                // Stores the item and opens the progress dialog; onPrepareDialog for id 3 starts
                // the metadata task that finally shows dialog 2.
                case 6:
                    if( playlist != null ) {
                        AudioItem item3 = playlist.getItem(position);
                        if( item3 != null ) {
                            pendingItem = item3;
                            showDialog(3); // Runs the async task and shows results
                        }
                    }
                break;

                // Downloads the track and plays it afterward. The play intent carries the index,
                // playlist id, manager prefix, title and a nested PendingIntent for reloading the
                // playlist file, and it goes either to the bound cache service or in a DOWNLOAD
                // intent.
                case 11: {
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                            // Fresh request codes keep each PendingIntent distinct, since
                            // PendingIntents whose intents differ only in extras would otherwise
                            // match an existing one and share its extras.
                            int requestCode = IdGenerator.next();
                            String name = item2.title;
                            // Create an action for the intent that will be executed when the download finishes
                            final Intent action = new Intent("com.mivorio.dev540689.app529331.audio.action.PLAY", null, this, AudioService.class);
                            action.putExtra("com.mivorio.dev540689.app529331.extra.TRACK_INDEX", position);
                            action.putExtra("com.mivorio.dev540689.app529331.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                action.putExtra("com.mivorio.dev540689.app529331.extra.PLAYLIST_ID", playlist.id);
                            }
                            action.putExtra("com.mivorio.dev540689.app529331.extra.PLAYLIST_MANAGER_PREFIX", Audio95301_PlaylistManager.getActionPrefix());
                            if (name != null && !name.isEmpty()) {
                                action.putExtra("com.mivorio.dev540689.app529331.extra.TITLE", name);
                            }

                            // Create a pending intent for the playlist loading from file
                            final Intent loadPlaylistIntent = Audio95301_PlaylistManager.createLoadIntent(this, "Audio95301_playlist.json");
                            action.putExtra("com.mivorio.dev540689.app529331.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this,
                                    IdGenerator.next(), loadPlaylistIntent, 0));

                            final PendingIntent actionIntent = PendingIntent.getService(this, requestCode, action, 0);
                            if (actionIntent != null) {
                                if (cacheService != null) {
                                    cacheService.startDownload( item2.uri, false, true, actionIntent );
                                } else {
                                    final Intent downloadIntent = new Intent("com.mivorio.dev540689.app529331.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev540689.app529331.extra.FROM_URI", item2.uri);
                                    downloadIntent.putExtra("com.mivorio.dev540689.app529331.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev540689.app529331.extra.AUTOPLAY_INTENT", actionIntent);

                                    startService(downloadIntent);
                                }
                                analyticsEventName();
                                getActivityTitleForAnalytics();
                                Analytics.trackEvent("Audio", "Play", "Audio95301");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                            // This break leaves the switch after a download is started; the break
                            // after the if covers the cases where nothing was started.
                            break;
                        }
                    }
                break;
                }

                // Same checks as group 11, but downloads without auto-play and without any
                // completion intent.
                case 12: {
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadFile(item2.uri);
                            } else {
                                final Intent downloadIntent = new Intent("com.mivorio.dev540689.app529331.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev540689.app529331.extra.FROM_URI", item2.uri);
                                downloadIntent.putExtra("com.mivorio.dev540689.app529331.extra.AUTOPLAY", false);

                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                }

                // Removes the cached copy through the bound service when available, otherwise
                // through a DELETE intent to the cache service.
                case 19: // Delete cached file
                    if( playlist != null ) {
                        AudioItem item3 = playlist.getItem( position );
                        if( item3 != null ) {
                            if( cacheService != null ) {
                                cacheService.deleteCachedFile(item3.uri);
                            } else {
                                final Intent intent = new Intent("com.mivorio.dev540689.app529331.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev540689.app529331.extra.FROM_URI", item3.uri);

                                startService(intent);
                            }
                        }
                    }

                    break;

                // Cancelling works only through a bound cache service; no intent is sent when it
                // is unbound.
                case 13: // Cancel download
                    if( playlist != null && cacheService != null ) {
                        AudioItem item3 = playlist.getItem( position );
                        if( item3 != null ) {
                            cacheService.cancelDownload( item3.uri );
                        }
                    }

                    break;

                // Both groups simply play the chosen position and log a "Play" event.
                case 14: {
                    playTrack(position);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Audio", "Play", "Audio95301");
                    break;
                }
                case 15: {
                    playTrack(position);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Audio", "Play", "Audio95301");
                    break;
                }
                // Pauses only when the service is playing this list and the chosen position is its
                // current track, so pausing another row does nothing.
                case 16: // Pause the track
                    if( audioService != null && playlist != null && playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 0;

                        audioService.setCachingEnabled( false );
                        Intent intent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
                        startService( intent );
                    }
                break;

                // Same guard as pause: only the service's current track of this list can be
                // stopped here.
                case 17: // Stop the track
                    if( audioService != null && playlist != null && playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 0;

                        // Disable auto-start so that later selections won't automatically start playback
                        audioService.setCachingEnabled( false );
                        // Then execute the stop
                        Intent intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
                        startService( intent );
                    }
                break;

                // For the service's current track the player seeks to 0 and the cached progress is
                // reset; for any other row only the cached progress is reset. The list redraws
                // only if one of these happened.
                case 18: { // Seek -> 0
                    if (audioService != null && playlist != null) {
                        boolean seeked = false;

                        // Reset service position if it's on the same playlist
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 0;
                            // Disable auto-start so that later selections won't automatically start playback
                            audioService.setCachingEnabled(false);
                            // Then execute the seek to the start
                            audioService.seekTo(0);

                            // Also reset the cache service position
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getItemUri(position), 0);
                            }

                            seeked = true;
                        } else if (cacheService != null) {
                            // Reset the cache service position
                            cacheService.setItemProgress(playlist.getItemUri(position), 0);

                            seeked = true;
                        }

                        if (seeked) {
                            RecyclerView.Adapter adapter2 = playlistView.getAdapter();
                            if (adapter2 != null) {
                                adapter2.notifyDataSetChanged();
                            }
                        }
                    }

                    break;
                }
                // Unknown groups, and items with position -1, are passed to the base class, whose
                // answer becomes the result.
                default:
                    consumed = super.onContextItemSelected(item);
                    break;
            }
        } else {
            consumed = super.onContextItemSelected(item);
        }

        return consumed;
    }

    /**
     * The action type doubles as the permission request code, so onRequestPermissionsResult can
     * map codes 1, 2 and 3 back to ringtone, notification and alarm. If permission is already
     * granted, the action runs at once. Example: type 2 with permission granted sets a
     * notification sound and clears the pending fields.
     */
    private void requestStoragePermission(int type, int trackIndex) {
        pendingType = type;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ) {
            // When the platform advises a rationale, the explanation dialog is shown first and the
            // request is made only on OK; Cancel, back or outside touch clear the pending action.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user, then request the permission again if accepted
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingType equals the type passed in, because it was stored at
                                // the top of this method.
                                ActivityCompat.requestPermissions(Audio95301.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Cancelled
                                pendingType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            switch (type) {
                case 1:
                    setTrackAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * One click listener serves both buttons and tells them apart by the which argument;
     * dismissing the dialog goes to the separate cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener okCancelCallback, DialogInterface.OnCancelListener cancelCallback) {
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, okCancelCallback)
                .setNegativeButton(android.R.string.cancel, okCancelCallback)
                .setOnCancelListener(cancelCallback)
                .create().show();
    }

    /**
     * An empty grantResults array, meaning the request was interrupted, leaves the action undone.
     * The pending fields are cleared after every outcome, including codes handled by the base
     * class.
     */
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // permission was granted

                    setTrackAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // permission was granted

                    setTrackAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // permission was granted

                    setTrackAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Explains why system-settings access is needed and on OK opens the platform's write-settings
     * screen for this app with request code 50; onActivityResult re-checks access and continues
     * with the storage step.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        pendingType = type;
        pendingTrackIndex = trackIndex;
        
        showPermissionDialog( getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        final Intent intent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev540689.app529331"));
                        Audio95301.this.startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // Cancelled
                        pendingType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Returns true below API 23, where write-settings access needs no user approval; from API 23
     * it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
            if( !Settings.System.canWrite(this)) {
                canWrite = false;
            }
        }

        return canWrite;
    }

    // Called from the track info listeners once a track's info has been retrieved
    static void showTrackInfo(Audio95301 activity, AudioItem item, ShoutcastInfo info) {
        // Static entry points used by the listener classes, which hold the activity and forward
        // results or clear its fields; the clearing helpers return 0 or null so callers can assign
        // the result.
        activity.loadTrackInfo(item, info);
    }

    static int resetTrackInfoScroll(Audio95301 activity) {
        activity.trackInfoScrollY = 0;
        return 0;
    }

    static AudioItem clearPendingTrackItem(Audio95301 activity) {
        activity.pendingItem = null;
        return null;
    }

    static TrackInfoTask clearTrackInfoTask(Audio95301 activity) {
        activity.pendingTask = null;
        return null;
    }
    
    /**
     * Clears the pending task and item immediately, then posts to the main thread to remove the
     * progress dialog, fill the fields, reset the scroll and show the info dialog, since the
     * caller may be on another thread.
     */
    private void loadTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        pendingTask = null;
        pendingItem = null;
        
        if (handler != null) {
            handler.post(new Runnable() { // Show the results on the main thread
                public void run() {
                    removeDialog(3); // Remove the progress dialog

                    fillShoutcastInfo(item, info);

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * With real stream metadata the title gains the song after two line breaks, and a block lists
     * status, listeners, peak, maximum and bitrate. Example: item "Radio" and song "X" give
     * "Radio", a blank line, then "X". Artist, album and year are always blanked, so those
     * sections stay hidden.
     */
    private void fillShoutcastInfo(AudioItem item, ShoutcastInfo info) {
        // Compared by reference with the shared empty instance, so only that exact object counts
        // as no metadata.
        if (info != null && info != ShoutcastInfo.empty()) {
            String lf = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                trackTitle = item.title + lf + lf + info.getSongTitle();
            } else {
                trackTitle = item.title;
            }
            // A status of 0 chooses the offline label and any other value the online label.
            trackShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lf +
                    getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lf +
                    getString(R.string.metadata_peak_listeners, info.peakListeners) + lf +
                    getString(R.string.metadata_max_listeners, info.maxListeners) + lf +
                    getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackTitle = item.title;
            trackShoutcast = "";
        }

        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    /**
     * A null uri returns false; otherwise returns true unless it equals lastBadHtml, so while
     * lastBadHtml is null every non-null uri counts as different.
     */
    private boolean isDifferentFromLastBad(String info) {
        // Don't keep track of any that have no URL
        if (info == null) {
            return false;
        }
        return !info.equals(lastBadHtml);
    }


    /**
     * Id 2 builds the track-info dialog and keeps its view in trackInfoView for onPrepareDialog;
     * id 3 builds the progress dialog whose cancel stops the task. removeDialog(3) discards the
     * managed instance, so the next showDialog(3) builds a new one.
     */
    protected Dialog onCreateDialog(final int id) {
        final Dialog dlg;
        
        switch(id) {
            case 2:
                final LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
                dlg = dialogBuilder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) { // Ok was clicked
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) { // Cancelled
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case 3:
                final ProgressDialog pd = new ProgressDialog(this);
                dlg = pd;
                
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) { // Cancelled
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dlg = super.onCreateDialog(id);
                break;
        }

        return dlg;
    }

    // Get here after onCreateDialog
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs on every showDialog. For id 2 it fills each section or hides it when its text is
        // empty; for id 3 it starts the fetch that leads back to loadTrackInfo.
        super.onPrepareDialog(id, dialog);
        
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    if (trackTitle != null && trackTitle.length() > 0) {
                        tv.setText(trackTitle);
                    } else {
                        tv.setText(getString(R.string.track_has_no_title));
                    }
                }

                View vw = trackInfoView.findViewById(R.id.artist_heading);
                View vw2 = trackInfoView.findViewById(R.id.artist_line);

                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each optional section hides or shows its heading, divider line and text
                // together, so an empty field leaves no empty heading behind.
                if (trackArtist == null || trackArtist.length() <= 0) {
                    if (vw != null) {
                        vw.setVisibility(View.GONE);
                    }
                    if (vw2 != null) {
                        vw2.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                } else {
                    if (vw != null) {
                        vw.setVisibility(View.VISIBLE);
                    }
                    if (vw2 != null) {
                        vw2.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                }

                vw = trackInfoView.findViewById(R.id.album_heading);
                vw2 = trackInfoView.findViewById(R.id.album_line);

                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum == null || trackAlbum.length() <= 0) {
                    if (vw != null) {
                        vw.setVisibility(View.GONE);
                    }
                    if (vw2 != null) {
                        vw2.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                } else {
                    if (vw != null) {
                        vw.setVisibility(View.VISIBLE);
                    }
                    if (vw2 != null) {
                        vw2.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                }

                vw = trackInfoView.findViewById(R.id.year_heading);
                vw2 = trackInfoView.findViewById(R.id.year_line);

                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackYear == null || trackYear.length() <= 0) {
                    if (vw != null) {
                        vw.setVisibility(View.GONE);
                    }
                    if (vw2 != null) {
                        vw2.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                } else {
                    if (vw != null) {
                        vw.setVisibility(View.VISIBLE);
                    }
                    if (vw2 != null) {
                        vw2.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                }

                vw = trackInfoView.findViewById(R.id.shoutcast_heading);
                vw2 = trackInfoView.findViewById(R.id.shoutcast_line);

                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast == null || trackShoutcast.length() <= 0) {
                    if (vw != null) {
                        vw.setVisibility(View.GONE);
                    }
                    if (vw2 != null) {
                        vw2.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                } else {
                    if (vw != null) {
                        vw.setVisibility(View.VISIBLE);
                    }
                    if (vw2 != null) {
                        vw2.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                }

                vw = trackInfoView.findViewById(R.id.description_heading);
                vw2 = trackInfoView.findViewById(R.id.description_line);

                tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackDescription == null || trackDescription.length() <= 0) {
                    if (vw != null) {
                        vw.setVisibility(View.GONE);
                    }
                    if (vw2 != null) {
                        vw2.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                } else {
                    if (vw != null) {
                        vw.setVisibility(View.VISIBLE);
                    }
                    if (vw2 != null) {
                        vw2.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackDescription);
                        tv.setVisibility(View.VISIBLE);
                        // If a previous instance was saved, restore its scroll position
                        final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if( scrollview != null ) {
                            // The scroll is posted instead of done at once, because the text has
                            // only just been set and the scroll view has not yet laid it out.
                            scrollview.post(new Runnable()
                            {
                                public void run()
                                {
                                    scrollview.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        } else if (id == 3) {
            // The item is read once into a local, because the field may be cleared while tasks are
            // being set up.
            final AudioItem item = pendingItem;
            if (item != null) {
                // Live streams use remote metadata unless their uri matches lastBadHtml, in which
                // case the empty metadata is shown straight away.
                if (item.type.isLiveStream()) {
                    // Only process it if it's different from the last bad html
                    if (isDifferentFromLastBad(item.uri)) {
                        // Retrieve the stream metadata
                        pendingItem = item;
                        Audio95301MetadataListener listener = new Audio95301MetadataListener(this, item);
                        RemoteMetadataTask task = new RemoteMetadataTask(listener);
                        pendingTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    loadTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }

                // Retrieve Id3 info
                pendingItem = item;
                // Non-stream items use the loaded-callback listener, reading from an asset
                // descriptor for assets and from the uri otherwise.
                Audio95301TrackInfoLoadedCallback listener = new Audio95301TrackInfoLoadedCallback(this, item);
                if (item.isAsset()) {
                    AssetMetadataTask task = new AssetMetadataTask(listener);
                    pendingTask = task;
                    try {
                        // Supports one or no asset folder level
                        String fileName = item.uri;
                        String folder = playlist != null ? playlist.folder : "Audio95301/playlist_31";
                        // Example: folder "Audio95301/playlist_31" and uri "t.mp3" give
                        // "Audio95301/playlist_31/t.mp3"; a null or empty folder leaves just
                        // "t.mp3".
                        String filePath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(filePath)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        // If the asset cannot be opened, the pending state is cleared and a
                        // fallback runnable is posted to the main thread instead of a task.
                        pendingTask = null;
                        pendingItem = null;

                        if (handler != null) {
                            handler.post(new Audio95301TrackInfoFallback(this, item));
                        }
                        return;
                    }
                }
                FileInfoTask task = new FileInfoTask(listener);
                pendingTask = task;
                task.execute(new String[]{item.uri});
                return;
            }
            // With no pending item, an error runnable is posted so the progress dialog is not left
            // waiting.
            if (handler != null) {
                handler.post(new Audio95301TrackInfoErrorRunnable(this));
            }
        }
    }

    /**
     * Request code 50 returns from the write-settings screen; if access is now granted and an
     * action is still pending, it continues to the storage-permission step, otherwise the pending
     * action is dropped.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case 50:
                if( canWriteSettings() ) {
                    // Run the pending request if it is set
                    if( pendingType != -1 && pendingTrackIndex != -1 ) {
                        requestStoragePermission(pendingType, pendingTrackIndex);
                    }
                } else {
                    pendingType = -1;
                    pendingTrackIndex = -1;
                }
            break;
        }

        // The base class is always called, including for code 50.
        super.onActivityResult( requestCode, resultCode, data );
    }

    /**
     * Defaults to true when no TelephonyManager is available; only a reported PHONE_TYPE_NONE
     * makes it false.
     */
    private boolean hasTelephony() {
        boolean hasTelephone = true;
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if( telephonyManager != null ) {
            if( telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE ) {
                hasTelephone = false;
            }
        }
        return hasTelephone;
    }

    /**
     * Checks in order: external storage mounted, list present, valid index, item present, not a
     * live stream, and telephony for the ringtone type. Each failure shows its own toast, and
     * success sends the item, folder and type to SetRingtoneService.
     */
    private void setTrackAsRingtone( int position, int type ) {
        if( isExternalStorageMounted() ) {
            AudioItem track = null;

            if( playlist != null ) {
                if( playlist.isValidIndex( position ) ) {
                    track = (AudioItem)playlist.getItem( position );

                    if (track != null) {
                        if (!track.type.isLiveStream()) {
                            // Notification and alarm sounds are allowed without telephony; only
                            // the ringtone type requires it.
                            if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                                Intent intent = new Intent(this, SetRingtoneService.class);
                                intent.putExtra("com.mivorio.dev540689.app529331.SetRingtoneService.AUDIO_ITEM", track);
                                intent.putExtra("com.mivorio.dev540689.app529331.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                                intent.putExtra("com.mivorio.dev540689.app529331.SetRingtoneService.RINGTONE_TYPE", type);

                                startService(intent);
                            } else {
                                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
                }
            } else {
                Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to labels for the toasts; any other value throws
     * IllegalArgumentException, and setTrackAsRingtone passes only those three types.
     */
    private String ringtoneTypeName( int type ) {
        switch( type ) {
            case RingtoneManager.TYPE_RINGTONE: return getString( R.string.ringtone );
            case RingtoneManager.TYPE_NOTIFICATION: return getString( R.string.notification_sound );
            case RingtoneManager.TYPE_ALARM: return getString( R.string.alarm_sound );
        }

        throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
    }

    /**
     * True only when the external storage state is exactly MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() {
        return (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));
    }

    // Builds the "listening to" share text for an item, with any artist, album and year details
    private String describeItem( AudioItem item ) {
        // Example: title "T", artist "A", no album, year "Y" gives "T (A, Y)", and an item that
        // shows its uri "u" gives "T (A, Y) u". With no title, the uri alone is used. The result
        // is always wrapped in the listening-to sentence, even when empty.
        String text = "";
        if( item != null ) {
            String title = item.title;
            if( title != null && title.length() > 0 ) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if( hasArtist || hasAlbum || hasYear ) {
                    String details = title + " (";
                    if( hasArtist ) {
                        String withArtist = details + artist;
                        details = hasAlbum ? withArtist + ", " + album : withArtist;
                        if( hasYear ) {
                            details = details + ", " + year;
                        }
                    } else if( hasAlbum ) {
                        details = details + album;
                        if( hasYear ) {
                            details = details + ", " + year;
                        }
                    } else if( hasYear ) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                text = item.showsUrl() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String url = item.uri;
                if( url != null && url.length() > 0 ) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Play sends the current index, or 0 without a list; previous and next go through the service
     * when it plays this list, otherwise they move the local selection and redraw. Shuffle toggles
     * between its two modes, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, OFF, each with a toast.
     */
    @Override
    public void onClick(View view) {
        if( view == null ) {
            return;
        }
        int id = view.getId();
        if( id == R.id.play ) {
            if( audioService != null ) {
                audioService.setPlaylist( playlist );
                audioService.playerType = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Player type 0 is set both on the service object and in the intent extra.
                intent.putExtra("com.mivorio.dev540689.app529331.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev540689.app529331.extra.PLAYER_TYPE", 0);
                startService( intent );
                analyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Audio", "Play", "Audio95301");
            }
        } else if( id == R.id.pause ) {
            if( audioService != null ) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if( id == R.id.stop ) {
            if( audioService != null ) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if( id == R.id.prev ) {
            // When the service plays another list, or none, previous and next only move this
            // list's highlighted index.
            if( isPlayingCurrentPlaylist() ) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if( playlist != null ) {
                playlist.previous();
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if( adapter != null ) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if( id == R.id.next ) {
            if( isPlayingCurrentPlaylist() ) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if( playlist != null ) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if( adapter != null ) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if( id == R.id.indicator_shuffle ) {
            if( getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if( id == R.id.indicator_repeat ) {
            switch( getRepeatMode() ) {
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

    /**
     * Registered in onStart for the ringtone service's set and error actions; it compares the
     * incoming action against those two names.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.mivorio.dev540689.app529331.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev540689.app529331.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            isAutoStartEnabled();
        }
    }

    /**
     * Loaded and expanded lists are taken from the manager's static cache, given the stored modes,
     * synced into the service and shown. A missing saved list triggers expansion, and an expansion
     * error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev540689.app529331.Audio95301.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the local list is replaced: true when the service has no list or
                // its list counts as the same playlist as the one shown until now.
                boolean matches = true;
                if( audioService == null || ( audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist) ) ) {
                    matches = false;
                }

                // Modes are read before the swap, so the stored modes override whatever the loaded
                // file carried.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                final Playlist loadedPlaylist = Audio95301_PlaylistManager.getCachedPlaylist();
                if( loadedPlaylist != null ) {
                    // Update local playlist to match
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncServicePlaylist can move the current index onto the service's track
                    // before the adapter sees the list.
                    syncServicePlaylist( playlist );

                    refreshPlaylistView();
                    updateModeIcons();

                    // A freshly loaded list is written back through the manager.
                    savePlaylistToFile();

                    if( matches ) {
                        audioService.setPlaylist( playlist );
                        audioService.playerType = 0;
                    }

                    logPlaybackRefresh();
                    refreshPlaybackUi();
                    logSeekBarMissing();

                    // Re-start blinking if relevant
                    if( audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        // Restores the blinking time when the service is paused on this list,
                        // because the new list took over the display.
                        startBlinking();
                    }
                    isAutoStartEnabled();
                }
                return;
            }
            // No usable saved file: fall back to building the list through expansion.
            if ("com.mivorio.dev540689.app529331.Audio95301.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // If saved playlist couldn't be loaded, ask the manager to create the playlist
                expandPlaylist();
                return;
            }
            if ("com.mivorio.dev540689.app529331.Audio95301.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean matches = true;
                if( audioService == null || ( audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist) ) ) {
                    matches = false;
                }

                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                final Playlist loadedPlaylist = Audio95301_PlaylistManager.getCachedPlaylist();
                if( loadedPlaylist != null ) {
                    // Update local playlist to match
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist( playlist );

                    refreshPlaylistView();
                    updateModeIcons();

                    if( matches ) {
                        audioService.setPlaylist( playlist );
                        audioService.playerType = 0;
                    }
                    isAutoStartEnabled();
                }
                
                // The spinner is hidden whether or not the manager supplied a list.
                hideRefreshItem();
                return;
            }
            // Evaluates to true only for the ERROR action; SAVED broadcasts need no handling here.
            if (!"com.mivorio.dev540689.app529331.Audio95301.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev540689.app529331.Audio95301.PlaylistManager.broadcast.ERROR".equals(action)) {
                String v = intent.getStringExtra( "com.mivorio.dev540689.app529331.PlaylistManager.extra.STATUS" );
                if( v != null ) {
                    // valueOf throws if the status extra is not a PlaylistStatus name; only
                    // ERROR_EXPANDING changes the UI.
                    final PlaylistStatus status = PlaylistStatus.valueOf(v);

                    switch( status ) {
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Carries the service's current track and state over to a newly loaded playlist, then hands it to the service
    private void syncServicePlaylist( Playlist newPlaylist ) {
        // Carries the service's position and state over to a new list, then hands it to the
        // service. Callers assign playlist first, so playlist and newPlaylist refer to the same
        // list here.
        if( audioService != null && newPlaylist != null ) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if( servicePlaylist != null ) {
                // When the service list equals the activity list no index remapping is needed, and
                // only the playback state is copied.
                if( !servicePlaylist.isEqualTo( playlist ) ) {
                    // A service playing an unrelated list keeps its own list; the method returns
                    // without touching it.
                    if( !servicePlaylist.isSamePlaylist( newPlaylist ) ) {
                        return;
                    }
                    // Example: the service list's index 4 holding the service's current item keeps
                    // 4; with index -1, the current item is searched in the new list first as an
                    // item and then by uri.
                    int index = servicePlaylist.getCurrentIndex();
                    if( index == -1 || !AudioItem.areSame( servicePlaylist.getItem(index), audioService.getCurrentItem() ) ) {
                        // Try to find the current track in the new playlist, first by item and then by URL
                        AudioItem currentItem = audioService.getCurrentItem();
                        if( currentItem != null ) {
                            index = newPlaylist.indexOf( currentItem );
                            if( index == -1 ) {
                                index = newPlaylist.indexOfUri( currentItem.uri );
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // Only update the index if we got a valid one
                    if( newPlaylist.isValidIndex( index ) ) {
                        // An index that is -1 or out of range leaves the new list's own current
                        // index unchanged.
                        newPlaylist.setCurrentIndex( index );
                    }
                }
                // Mirror AudioService state
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Without a service list, the new list goes to the service as it is.
            audioService.setPlaylist( newPlaylist );
            audioService.playerType = 0;
        }
    }

    /**
     * Re-reads both modes through the preference-first getters and redraws the two icons.
     */
    private void updateModeIcons() {
        updateShuffleIcon( getShuffleMode() );
        updateRepeatIcon( getRepeatMode() );
    }

    /**
     * The three helpers below return fixed values: logPlaybackRefresh and logNowPlayingChanged
     * true, logSeekBarMissing false.
     */
    private static boolean logPlaybackRefresh() {
        return true;
    }

    private static boolean logSeekBarMissing() {
        return false;
    }

    private static boolean logNowPlayingChanged() {
        return true;
    }

    /**
     * Always false, so every setCachingEnabled call that uses it passes false.
     */
    private static boolean isAutoStartEnabled() {
        return false;
    }

    /**
     * Formats a millisecond position through TimeFormatter, as used for the seek bar labels.
     */
    private static String formatTime( int millis ) {
        return TimeFormatter.format( millis );
    }

    /**
     * Replaces the refresh item with a progress view when the menu exists; otherwise sets
     * progressPending so onCreateOptionsMenu shows the spinner later.
     */
    private void showRefreshItem() {
        if( refreshItem != null ) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress_action);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Removing the action view restores the plain refresh icon; progressPending is cleared either
     * way.
     */
    private void hideRefreshItem() {
        if( refreshItem != null ) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        progressPending = false;
    }

    /**
     * Re-finds the seek bar and, when the service plays this list, sets its maximum, position,
     * time labels and title and starts the one-second progress loop while playing. Otherwise it
     * disables the bar, zeroes the labels, shows the no-track title, stops blinking and redraws
     * the list.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        if ( audioService != null && isPlayingCurrentPlaylist() ) {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                // Start processing position and duration for the seek bar
                seekBar.setMax(audioService.getDuration());

                // The title is overwritten only when no view is cached, nothing was shown yet, or
                // the no-track text is showing, so text from a newer broadcast is kept.
                if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getCurrentPosition();

                // -1 from the service means no position yet; the labels then show "0:00".
                if (position != -1) {
                    seekBar.setProgress(position); // Update immediately
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(0); // Update immediately
                    setCurrentTimeText("0:00");
                }
                int playbackDuration = audioService.getDuration();

                if (playbackDuration != -1) {
                    setTotalTimeText(TimeFormatter.format(playbackDuration));
                } else {
                    setTotalTimeText("0:00");
                }

                // Starts the self-reposting progressUpdater, which continues only while the
                // service keeps playing.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000); // Update every second
                }
            } else {
                seekBar.setProgress(0); // Update immediately
            }

            // Only user drags seek, and only while the service plays this list; the label follows
            // the thumb either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) {
                        if (audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(formatTime(progress));
                        }
                    }
                }

                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // Make sure the play button is shown properly
            setPlayButtonVisible( audioService.isPlaying() );
        } else {
            // Zero out everything below
            seekBar.setEnabled(false);
            // Everything is reset to the not-playing look for a service that is missing or on
            // another list.
            seekBar.setProgress(0);
            setPlayButtonVisible(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();

            // Make sure the list is up to date with 'not playing' state
            RecyclerView.Adapter adapter = playlistView.getAdapter();
            if( adapter != null ) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The manager's reply arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist( long maxAgeMillis ) {
        // Start reading the playlist now
        final Intent intent = new Intent( "com.mivorio.dev540689.app529331.Audio95301.PlaylistManager.action.LOAD", null, this, Audio95301_PlaylistManager.class );
        // The same file name is used by save and expand, so all three operations work on one file.
        intent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.FILENAME", "Audio95301_playlist.json");
        intent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService( intent );
    }

    private void savePlaylistToFile() {
        Intent intent = new Intent( "com.mivorio.dev540689.app529331.Audio95301.PlaylistManager.action.SAVE", null, this, Audio95301_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.FILENAME", "Audio95301_playlist.json");

        // Hand the playlist to the manager through its cache
        Audio95301_PlaylistManager.setCachedPlaylist( playlist );

        // The list goes to the manager through its static cache, which is set just before the
        // service is started.
        startService(intent);
    }

    // Whether the cached copy of a file still exists
    private boolean isCachedFileAvailable( String fileName ) {
        // True only with a bound cache service and a non-empty name whose cache path exists on
        // disk.
        return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getItemPath(fileName)).exists();
    }

    /**
     * Background pass that reconciles the cache service's per-item states with what exists on disk
     * and with the service's current track, returning true if any state changed so onPostExecute
     * redraws the list. It reads the activity through its activity field.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio95301 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // Updates state of cache items to match items in the playlist
            boolean changed = false;

            // Without a list or a bound cache service nothing is checked and the result stays
            // false.
            if( activity.playlist != null && activity.cacheService != null ) {
                final boolean externalStorageFound = FileUtils.isExternalStorageAvailable();
                final boolean externalStorageExists = FileUtils.isExternalStorageMounted( );

                if( activity.audioService != null ) {
                    // When the service plays another list, the current item becomes the empty
                    // item, so no row counts as the current track.
                    final boolean active = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    // Get the current item to check that it matches the one being checked below
                    AudioItem currentItem = active ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    final int count = activity.playlist.size();
                    changed = false;

                    // Each iteration checks isCancelled, so cancelling in onStop stops the loop
                    // between items.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;

                            boolean sameTrack = item.isSameTrack( currentItem );

                            // Only items the cache service tracks are reconciled; untracked items
                            // can still be marked as the current track below.
                            if( activity.cacheService.isTracked( url ) ) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                if (cacheItem.downloaded) {
                                    // The downloaded flag is cleared when storage is missing or
                                    // the cached file is gone.
                                    if (!(externalStorageFound && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        // The local file no longer exists
                                        activity.cacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if( cacheItem.state == CacheItem.CacheState.DOWNLOADED ) {
                                    if( externalStorageFound && activity.isCachedFileAvailable(cacheItem.fileName) ) {
                                        // The downloaded file still exists
                                        activity.cacheService.setItemFlag(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    // An item in DOWNLOADED state either regains its flag when the
                                    // file exists or drops to NONE, and either way counts as a
                                    // change.
                                    changed = true;
                                }

                                // A queued item starts downloading only while external storage is
                                // mounted; a PLAYING or STREAMING item that is not the service's
                                // current track becomes STOPPED.
                                CacheItem.CacheState currentState = cacheItem.state;
                                if (externalStorageExists && currentState == CacheItem.CacheState.QUEUED) {
                                    if( item.isDownloadable() && !item.type.isLiveStream() ) {
                                        activity.cacheService.downloadFile( item.uri );
                                    }
                                } else if ((currentState == CacheItem.CacheState.PLAYING || currentState == CacheItem.CacheState.STREAMING)  && (!active || !sameTrack)) {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // Always process matches last, so if something else was also set as being active, it can be corrected
                            if (active && sameTrack) {
                                // The current track ends up STREAMING, PLAYING or PAUSED according
                                // to the service's state.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        // A current track that is neither playing nor paused is
                                        // left alone and does not count as a change.
                                        continue;
                                    }
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the playback service only file existence is checked; playing states
                    // are left as they are.
                    final int count = activity.playlist.size();
                    changed = false;

                    // Just clear any downloads / plays that no longer have local files
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;

                            if( activity.cacheService.isTracked( url ) ) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                if (cacheItem.downloaded) {
                                    if (externalStorageFound && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(url, false);
                                } else {
                                    if( cacheItem.state != CacheItem.CacheState.DOWNLOADED ) {
                                        continue;
                                    }
                                    if( externalStorageFound && activity.isCachedFileAvailable(cacheItem.fileName) ) {
                                        activity.cacheService.setItemFlag(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if( activity.playlist != null ) {
                AudioCacheService manager = activity.cacheService;
            }

            return changed;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The background result is a Boolean; a cancelled task or an unchanged result causes
            // no redraw.
            Boolean changed = (Boolean)result;
            if( !isCancelled() && changed && activity.playlistView != null ) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Updates the bar and time label, then reposts itself after 1000 ms while the service is
     * playing. It stops once playback stops or seekBar is null, which onStop ensures by clearing
     * seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {

                int position = audioService.getCurrentPosition();

                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(formatTime(position));
                } else {
                    seekBar.setProgress(position); // Will be -1 in this case
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000); // Update every second
                }
                return;
            }
            logSeekBarMissing();
        }
    };

    /**
     * Each tick flips the current-time label between visible and invisible; started when paused on
     * this list and stopped for the other states.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        public void run() {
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
     * Passing true shows pause and hides play, but only while the service plays this list;
     * otherwise play is shown. Example: true while the service plays another list still shows
     * play.
     */
    private void setPlayButtonVisible( boolean isPlaying ) {
        boolean paused = false;
        if( isPlaying && isPlayingCurrentPlaylist() ) {
            paused = true;
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if( paused ) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if(paused) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE only tints the existing drawable with activeColor; SEQUENTIAL also resets the
     * shuffle drawable and uses inactiveColor.
     */
    private void updateShuffleIcon( Playlist.ShuffleMode shuffleMode ) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if( imageButton != null ) {
            switch( shuffleMode ) {
                case SHUFFLE:
                    imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK shows the repeat-one drawable in activeColor, ALL_TRACKS the repeat drawable in
     * activeColor, and OFF the repeat drawable in inactiveColor; in the ALL_TRACKS case the later
     * setColorFilter call determines the final tint.
     */
    private void updateRepeatIcon( Playlist.RepeatMode repeatMode ) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if( imageView != null ) {
            switch( repeatMode ) {
                case ONE_TRACK:
                    imageView.setImageDrawable( getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp) );
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable( getResources().getDrawable(R.drawable.ic_repeat_black_24dp) );
                    int colorPrimary = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    imageView.setColorFilter(colorPrimary);
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    imageView.setImageDrawable( getResources().getDrawable(R.drawable.ic_repeat_black_24dp) );
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Empty or null messages are ignored.
     */
    private void showToast( String message ) {
        if( message != null && message.length() > 0 ) {
            // Reuse one toast so only one message shows at a time
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if( toast != null ) {
                toast.setText( message );
                toast.show();
            }
        }
    }

    /**
     * Both time setters look their view up lazily and keep it cached, silently skipping the update
     * when the view is absent.
     */
    private void setTotalTimeText( String text ) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText( String text ) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is updated even when no title view exists, so the value is still saved and
     * compared later.
     */
    private void setTrackTitle( String text ) {
        statusText = text;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Forces the label visible after stopping, so it cannot stay hidden on an off phase; does
     * nothing until the label has been looked up.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Starts the blink timer; each tick toggles the time label.
     */
    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Zeroes the bar and time label, looking the bar up first if onStop had cleared it.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * On connect it takes the service object from the binder, refreshes the UI, restores blinking
     * when paused, and reconciles lists. A non-empty service list for the same playlist replaces
     * the local one; an empty or missing one receives the local list. Finally it runs the same
     * auto-play decision as refreshPlaylistView.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Get reference to service
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();

            // Indicate that we're bound for later cleanup
            serviceBound = true;

            refreshPlaybackUi();
            logSeekBarMissing();

            // Start blinking the time if the current playlist is paused
            if ( audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused ) {
                startBlinking();
            }

            // Synchronize the activity's playlist with the one the service is handling
            if( playlist != null && audioService != null ) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                // A service holding a different, non-empty list keeps it; the activity then shows
                // its own list, unsynced.
                if ( servicePlaylist != null && servicePlaylist.size() != 0 ) {
                    if( playlist.isSamePlaylist( servicePlaylist ) ) {
                        playlist = servicePlaylist;

                        audioService.playerType = 0;
                        audioService.setCachingEnabled( isAutoStartEnabled() );
                        isAutoStartEnabled();

                        PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
                        if( adapter != null ) {
                            adapter.setPlaylist( servicePlaylist );
                        }
                    }
                } else {
                    // Service doesn't yet have a playlist, give it ours
                    audioService.setPlaylist( playlist );
                    audioService.playerType = 0;
                    audioService.setCachingEnabled( isAutoStartEnabled() );
                }
                isAutoStartEnabled();

                // An explicit auto-play index wins over the fresh-launch rule, and both are
                // consumed here so refreshPlaylistView cannot repeat them.
                if( autoPlayTrack >= 0 ) {
                    playTrack( autoPlayTrack );
                    autoPlayTrack = -1;
                    startPlayback = false;
                } else if( startPlayback ) {
                    boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());

                    if (audioService.isStopped() || (audioService.isPaused() && !sameList) ) {
                        playTrack( 0 );
                    }
                    startPlayback = false;
                }
            }

            // Mode icons are redrawn here because the service may now supply modes the activity
            // did not have before.
            updateModeIcons();
        }

        // Only the flag is cleared; audioService keeps its old reference until the next
        // connection.
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Selects the shared cache file, then merges this screen's own cache file into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            cacheService.selectCache("audio_cache.dat");

            cacheService.loadAndMerge( "Audio95301_cache.dat" );
            isAutoStartEnabled();
        }

        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            audioCallbacks = null;
            isAutoStartEnabled();
        }
    };

    /**
     * Handles playback broadcasts only while the service plays this list. State changes switch
     * buttons, blinking and progress; position, now-playing text and error broadcasts update the
     * bar or the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (!isPlayingCurrentPlaylist() ) {
                // Ignore the messages since they are not for the currently visible playlist
                return;
            }

            if ( "com.mivorio.dev540689.app529331.broadcast.STATE_CHANGED".equals(action)) {
                final String phase = intent.getStringExtra("com.mivorio.dev540689.app529331.extra.STATE");
                intent.getIntExtra("com.mivorio.dev540689.app529331.extra.PLAYER_TYPE", 0);
                // valueOf requires the state extra to name a PlaybackState constant.
                switch (AudioService.PlaybackState.valueOf(phase)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        // Preparing shows the pause button and a zeroed position even before audio
                        // starts.
                        setPlayButtonVisible(true);

                        // As well as turn off flashing time
                        stopBlinking();

                        if ( seekBar != null ) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");

                        break;
                    case Stopped:
                        resetProgress();

                        // Make sure the play button is visible
                        setPlayButtonVisible(false);

                        stopBlinking();
                        // A stopped service clears the title unless it already shows the no-track
                        // text.
                        if ( statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;
                    // Playing goes through refreshPlaybackUi, which also starts the progress loop.
                    case Playing:
                        logPlaybackRefresh();
                        refreshPlaybackUi();

                        setPlayButtonVisible(true);

                        // As well as turn off flashing time
                        stopBlinking();

                        break;
                    case Paused:
                        // Make sure the play button is visible
                        setPlayButtonVisible(false);

                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Update the playlist adapter view
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                // Every state change redraws the list so row indicators follow the service.
                if( adapter != null ) {
                    adapter.notifyDataSetChanged();
                }
            } else if ( "com.mivorio.dev540689.app529331.broadcast.POSITION_CHANGED".equals( action ) ) {
                if( seekBar != null ) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev540689.app529331.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(formatTime(seekPosition));
                    return;
                }
                logSeekBarMissing();
            } else if ( "com.mivorio.dev540689.app529331.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) ) {
                logNowPlayingChanged();
                // Clear the title when the service is stopped, unless it already shows no track
                String text = intent.getStringExtra("com.mivorio.dev540689.app529331.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no-track text; a stopped service with a real title
                // showing blanks the title.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                                statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            } else if ( !"com.mivorio.dev540689.app529331.broadcast.TRACK_CHANGED".equals( action )
                    && "com.mivorio.dev540689.app529331.broadcast.ERROR".equals( action ) ) {
                // Only the ERROR action reaches here, and its message replaces the title when
                // present.
                String errorMessage = intent.getStringExtra("com.mivorio.dev540689.app529331.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }
}
