/*
 * Shows a playlist of audio tracks in a RecyclerView and drives playback through a bound
 * AudioService, mirroring the service's state in the play/pause buttons, seek bar, time labels and
 * title. The playlist is either built at once from resource arrays or requested from
 * Audio95253_PlaylistManager. The manager's load, expand and save results come back as local
 * broadcasts and are reconciled with what the service already plays. Binding and the three
 * receivers live from onStart to onStop. Row context menus offer track info, sharing, and setting
 * a track as a system sound after permission checks, while shuffle and repeat modes persist in
 * shared preferences.
 */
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
import android.media.AudioManager;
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
 * The activity is its own click listener for the transport buttons and its own row-click and
 * context-menu listener; refreshPlaylistView passes this to PlaylistAdapter in all three roles.
 */
public class Audio95253 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * One helper instance shared by every instance of this activity; isParentReachable delegates
     * to it with the key "material".
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();
    /**
     * Background colour applied to the music controls when a toolbar swatch arrives;
     * onToolbarSwatchReady leaves it unchanged when the swatch colour is -1.
     */
    private int swatchColor;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing so it survives in
     * the saved state; updateControls and the broadcast handlers compare it with the no_track
     * string to decide whether to replace the title.
     */
    private String statusText;
    /**
     * Filled in by playerConnection from the binder and cleared in onDestroy; nearly every
     * playback path checks it for null and does nothing while the service is not connected.
     * onServiceDisconnected leaves it set and clears only serviceBound.
     */
    private AudioService audioService;
    /**
     * The three receiver fields are non-null exactly while their receiver is registered: onStart
     * creates and registers each one only if its field is null, and onStop unregisters it and
     * nulls the field, so a second onStart never registers a duplicate.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private boolean audioCacheBound;
    /**
     * audioCacheBound and audioCacheService are written only by cacheConnection. While
     * audioCacheService is null, download, download-and-play and delete requests fall back to
     * starting AudioCacheService with an explicit intent instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and dropped in onStop; its loops check isCancelled on every track, so cancelling
     * ends a pass early.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Content view of track-info dialog 2, inflated in onCreateDialog; onPrepareDialog fills it
     * and onSaveInstanceState reads its ScrollView offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog's ScrollView, saved with the instance state and
     * reapplied by a posted scrollTo when the description section is shown; reset to 0 whenever
     * fresh track info arrives.
     */
    int trackInfoScrollY;
    /**
     * The six trackInfo strings are written by applyTrackInfo, saved and restored under their own
     * bundle keys, and rendered by onPrepareDialog; a null or empty value hides that section
     * together with its heading and divider line.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched while progress dialog 3 is up. A non-null value is
     * saved under GettingTrackInfo and, on restore, makes onCreate treat the info dialog as
     * showing. Cleared when results arrive, on cancel, on an asset open failure and in onDestroy.
     */
    AudioItem pendingTrackItem;
    /**
     * The metadata task currently running for pendingTrackItem, if any; cancelled by the progress
     * dialog's cancel listener and by onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL compared by isNewBadHtml: a live stream whose uri equals it skips the remote metadata
     * lookup and shows empty stream info instead. Saved and restored under the LastBad7Html key.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist comes from Audio95253_PlaylistManager rather than being built in
     * onCreate; it decides whether onRestart reloads or re-expands and whether onStop saves the
     * playlist file.
     */
    private boolean playlistExpandable;
    /**
     * Set only for a fresh launch that did not come from a notification, and cleared once
     * refreshPlaylistView or onServiceConnected has made the start-up play decision, so that
     * decision is taken once per launch.
     */
    private boolean autoPlayOnStart;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retaining;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item, held only while needRefreshAction kept it in the menu; null means the
     * spinner cannot be shown yet.
     */
    private MenuItem refreshItem;
    /**
     * Remembers that the refresh spinner was requested before the options menu existed;
     * onCreateOptionsMenu shows the spinner then, and showRefreshAction or stopProgressUpdates
     * clear the flag.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh item stays in the options menu; true for an expandable playlist, and
     * saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while track-info dialog 2 is meant to be visible; set just before showDialog(2) and
     * cleared by the dialog's OK button or by cancelling it. onPrepareDialog fills nothing while
     * it is false.
     */
    boolean showingTrackInfo;
    /**
     * The list shown by the adapter. onCreate may build it, a PLAYLIST_LOADED or PLAYLIST_EXPANDED
     * broadcast replaces it with the manager's, and onServiceConnected swaps in the service's own
     * object when both are the same playlist.
     */
    private Playlist playlist;
    private AudioCallbacks cacheClient;
    /**
     * Views cached on first lookup. onStop nulls seekBar and trackTitleView so they are looked up
     * again, and updateControls re-finds seekBar on every call.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * String resource id of the app name used in share text; -1 means not resolved yet, which
     * onCreate resolves.
     */
    int appNameRes = -1;
    /**
     * pendingRequest holds the sound request (1 ringtone, 2 notification, 3 alarm) and pendingArg
     * the track index while a permission dialog, the system permission prompt or the settings
     * screen is open; -1 in either means nothing is pending.
     */
    private int pendingRequest = -1;
    private int pendingArg = -1;
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, which sets new text on the same Toast before showing it
     * again.
     */
    private Toast toast = null;
    /**
     * Tints for the main controls (accent) and the shuffle/repeat indicators (secondary);
     * applyToolbarColors replaces the initial values with colours from the toolbar theme or the
     * swatch.
     */
    private int accentColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBound is true from onServiceConnected until onServiceDisconnected or onStop.
     * bindingStarted marks a bind in progress so onStart does not bind twice before the connection
     * callback arrives; onStop resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindingStarted = false;
    /**
     * Feature switches for the row context menu; each one both adds its entry in
     * onCreateContextMenu and gates the matching handler in onContextItemSelected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Whether the toolbar share action is kept, pinned as an always-visible action button.
     */
    private boolean shareMenuEnabled = true;
    /**
     * Phase of the paused-time blink: the next blinkTimer tick shows the time label when this is
     * true and hides it when false, then flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Handler bound to the thread that constructs the activity, the main thread; track-info
     * results and fallbacks are posted to it so dialog work runs there.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Track index from the AutoPlayTrack extra, read only on a fresh start; -1 means none.
     * Consumed by refreshPlaylistView or onServiceConnected and then reset to -1.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Static entry point for helpers that hold a reference to the activity; forwards loaded
     * metadata to onTrackInfoLoaded, which posts the dialog update to the handler.
     */
    static void showTrackInfo(final Audio95253 audio, final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
        audio.onTrackInfoLoaded(audioItem, shoutcastInfo);
    }

    /**
     * Static setters for the track-info state; each clears one field and returns the value just
     * stored (0 or null).
     */
    static int resetTrackInfoScroll(Audio95253 audio) {
        audio.trackInfoScrollY = 0;
        return 0;
    }

    static AudioItem clearPendingTrackItem(Audio95253 audio) {
        audio.pendingTrackItem = null;
        return null;
    }

    static TrackInfoTask clearTrackInfoTask(Audio95253 audio) {
        audio.trackInfoTask = null;
        return null;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates the parent-reachability check to the shared helper with the key "material".
        return activityHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio95253_activity_title);
    }

    /**
     * Empty and without a super call, so the base implementation of this callback is not run for
     * this activity.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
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
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Builds the screen: inflates the controls stub, wires the buttons and the list, restores
     * saved track-info and menu state, decides whether to auto-play, and then either builds the
     * playlist from resources or asks the playlist manager for it. The service is bound in
     * onStart, not here, so decisions that need the service wait for onServiceConnected.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio95253_activity_title);
        // The music_controls stub is replaced by the controls layout; setInflatedId(-1), which is
        // View.NO_ID, lets the inflated root keep the id from its own layout. If inflation yields
        // no view, the stub is hidden.
        final ViewStub controlsContainer = (ViewStub) this.findViewById(R.id.music_controls);
        if (controlsContainer != null) {
            controlsContainer.setLayoutResource(R.layout.music_controls);
            controlsContainer.setInflatedId(-1);
            final View view = controlsContainer.inflate();
            if (view == null) {
                controlsContainer.setVisibility(View.GONE);
            }
        }
        // Buttons are looked up once and cached; setPlayControls repeats the same lazy lookup, so
        // either may run first.
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // The layout must contain R.id.recycler, because later code reads recyclerView and its
        // adapter without a null check.
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appNameRes == -1) {
            this.appNameRes = AppInfo.getAppNameResId(this);
        }
        boolean isTrackInfoShowing = false;
        // Restores what onSaveInstanceState wrote. A restored pendingTrackItem means an info fetch
        // was under way, so isTrackInfoShowing is forced true even if the dialog flag was false;
        // that makes a playlist load below ask for fresh data with max age 0.
        if (savedInstanceState != null) {
            isTrackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = isTrackInfoShowing;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
                isTrackInfoShowing = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // Restoring the title through setTrackTitle also caches the title view.
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        boolean fromNotification = false;
        final Intent intent = this.getIntent();
        // AutoPlayTrack is read only when there is no saved state, so recreation after rotation
        // does not start the track again; fromNotification is read every time.
        if (intent != null) {
            if (savedInstanceState == null) {
                this.autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            }
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Example: a first launch from an intent without fromNotification gives true, while a
        // launch with fromNotification set, or any recreation, gives false and leaves the
        // service's current playback alone.
        this.autoPlayOnStart = false;
        if (savedInstanceState == null && !fromNotification) {
            this.autoPlayOnStart = true;
        }
        // When the manager is idle the choice is made here: an expandable playlist is requested
        // from the manager and the refresh item is kept; otherwise the playlist is built
        // synchronously from the four resource arrays and shown at once.
        if (!Audio95253_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio95253_track_types, R.array.Audio95253_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // Passed as MAX_AGE_MILLISECS: 86400000 ms is 24 hours. It drops to 0 when track
                // info was showing or being fetched.
                long maxAge = 86400000L;
                if (isTrackInfoShowing || this.showingTrackInfo) {
                    maxAge = 0L;
                }
                this.requestPlaylistLoad(maxAge);
            } else {
                // Folder, modes and id here match those set in startPlaylistExpand, so both paths
                // produce playlists with the same folder and the class name as id; modes come from
                // the stored preferences through currentShuffleMode and currentRepeatMode.
                final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Audio95253/playlist_1";
                final Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this, R.array.Audio95253_track_files, R.array.Audio95253_track_titles, R.array.Audio95253_track_descriptions, R.array.Audio95253_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = this.currentShuffleMode();
                trackBuilder.repeatMode = this.currentRepeatMode();
                trackBuilder.id = this.getClass().getName();
                this.playlist = trackBuilder.build();
                this.refreshPlaylistView();
            }
        } else {
            // Manager already busy, so its result will arrive as a broadcast. Only a fresh start
            // recomputes the expandable flag; after recreation the restored flags stand. An
            // expansion in progress shows the refresh spinner, deferred if the menu does not exist
            // yet.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio95253_track_types, R.array.Audio95253_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio95253_PlaylistManager.isExpanding(this)) {
                this.showRefreshAction();
            }
        }
        // Hardware volume keys then adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        // "window" is the WINDOW_SERVICE name.
        final Display display = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        // -1 asks applyToolbarColors to take its colours from the toolbar theme.
        this.applyToolbarColors(-1);
    }

    /**
     * Works out accentColor and secondaryColor and tints the controls. A background of -1 means
     * the primary colour of the toolbar theme; if the theme attribute is missing, accentColor
     * keeps its previous value. secondaryColor is derived from the accent through the same theme,
     * or equals the accent without one. Play, pause, previous, next, title and times get the
     * accent; shuffle and repeat get the secondary colour until updateShuffleIndicator and
     * updateRepeatIndicator recolour them by mode.
     */
    private void applyToolbarColors(final int background) {
        if (background == -1) {
            final int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            this.accentColor = background;
        }
        this.secondaryColor = this.accentColor;
        final int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.accentColor);
        }
        final ImageView playButton = (ImageView) this.findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseButton = (ImageView) this.findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView trackTitle = (TextView) this.findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.accentColor);
        }
        final TextView currentTime = (TextView) this.findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.accentColor);
        }
        final ImageView prevButton = (ImageView) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextButton = (ImageView) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleButton = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatButton = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTime = (TextView) this.findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(this.accentColor);
        }
    }

    /**
     * Receives the toolbar colours. A toolbarColor other than -1 becomes the controls' background;
     * actionBarColor is passed straight to applyToolbarColors, so -1 there falls back to the theme
     * colours.
     */
    @Override
    protected void onToolbarSwatchReady(final int toolbarColor, final int actionBarColor) {
        if (toolbarColor != -1) {
            this.swatchColor = toolbarColor;
            final LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.swatchColor);
            }
        }
        this.applyToolbarColors(actionBarColor);
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Binds to AudioService unless already bound or binding, registers the three local receivers,
     * then runs updateControls so the controls show the disconnected state until
     * onServiceConnected calls it again.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.bindingStarted) {
            this.bindingStarted = true;
            // The START intent with PLAYER_TYPE 0 is used here only for binding; BIND_AUTO_CREATE
            // creates the service if it is not running.
            final Intent intent = new Intent("com.mivorio.dev540689.app529331.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev540689.app529331.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            // Receivers go through LocalBroadcastManager, so only broadcasts sent inside this
            // process arrive. This filter covers the service's state, now-playing text, position,
            // track and error actions, with the DEFAULT category added.
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev540689.app529331.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev540689.app529331.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev540689.app529331.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev540689.app529331.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev540689.app529331.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev540689.app529331.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev540689.app529331.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter);
            }
        }
        // Playlist manager outcomes: loaded, not loaded, saved, expanded and error.
        if (this.playlistManagerReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev540689.app529331.Audio95253.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev540689.app529331.Audio95253.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev540689.app529331.Audio95253.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev540689.app529331.Audio95253.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev540689.app529331.Audio95253.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
            }
        }
        this.updateControls();
    }

    /**
     * Coming back from the stopped state with a manager-backed playlist: refreshes ads and
     * re-synchronises with the manager. If the manager reports EXPANDED the expansion is run
     * again; if SAVED the saved file is requested with a 24-hour max age. Any other status leaves
     * the current list in place.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus playlistStatus = Audio95253_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                this.startPlaylistExpand();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
                this.requestPlaylistLoad(86400000L);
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
     * Stores the list position and playback cursor in the activity's own preferences before the
     * screen can be stopped; restoreListIndex reads the position back.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.saveListState();
        this.retaining = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Undoes onStart. A manager-backed playlist is written out unless the manager is already
     * saving or expanding. The service is unbound and both binding flags reset so the next onStart
     * binds again; receivers are unregistered and nulled so they are re-created. seekBar and
     * trackTitleView are dropped so they are looked up afresh, and the refresh spinner is stopped.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio95253_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylistFile();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.serviceBound) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.bindingStarted = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopProgressUpdates();
    }

    /**
     * Cancels a running metadata task and drops the pending item and the service reference before
     * super.onDestroy runs.
     */
    @Override
    public void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Marks that the instance is being retained across a configuration change; onPause resets the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves everything onCreate reads back. The info dialog's scroll offset is taken from its live
     * ScrollView only while the dialog is showing; otherwise the TrackInfoScrollY key is not
     * written and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays. A playlist built without
     * tracks but carrying folder, modes and id goes into the manager's static slot first; the
     * EXPAND intent then names the four array ids and the file to save to afterwards. The answer
     * arrives as PLAYLIST_EXPANDED or ERROR, and the refresh spinner runs until then.
     */
    private void startPlaylistExpand() {
        final Intent intent = new Intent("com.mivorio.dev540689.app529331.Audio95253.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio95253_PlaylistManager.class);
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio95253/playlist_1";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = this.currentShuffleMode();
        builder.repeatMode = this.currentRepeatMode();
        builder.id = this.getClass().getName();
        Audio95253_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.FILES_RES_ID", R.array.Audio95253_track_files);
        intent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio95253_track_titles);
        intent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio95253_track_descriptions);
        intent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio95253_track_types);
        intent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.FILENAME", "Audio95253_playlist.json");
        intent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshAction();
    }

    /**
     * Attaches the current playlist to the list, creating the adapter on first use and reusing it
     * afterwards, then scrolls to the saved position. With both playlist and service present it
     * makes the start-up play decision; without the service it returns early and leaves that
     * decision to onServiceConnected.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio95253));
        } else {
            final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        this.restoreListIndex();
        if (this.playlist == null || this.audioService == null) {
            return;
        }
        // An explicit AutoPlayTrack index wins and is consumed either way. It plays only when the
        // service is stopped, or paused on a different playlist; paused on this same playlist,
        // nothing is started and the paused position is kept.
        if (this.autoPlayTrackIndex >= 0) {
            final boolean isSamePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
            if (this.audioService.isStopped() || (this.audioService.isPaused() && !isSamePlaylist)) {
                this.playTrack(this.autoPlayTrackIndex);
            }
            this.autoPlayTrackIndex = -1;
        } else {
            // Otherwise track 0 plays on a fresh launch under the same stopped-or-paused-elsewhere
            // rule.
            if (!this.autoPlayOnStart) {
                return;
            }
            final boolean isSamePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
            if (this.audioService.isStopped() || (this.audioService.isPaused() && !isSamePlaylist)) {
                this.playTrack(0);
            }
        }
        this.autoPlayOnStart = false;
    }

    /**
     * Row tap: negative positions are ignored; any other position plays that row and logs a Play
     * event.
     */
    @Override
    public final void onItemClick(final int position) {
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        getEventName();
        this.getActivityTitleForAnalytics();
        Analytics.trackEvent("Audio", "Play", "Audio95253");
    }

    /**
     * Moves the playlist cursor, then, if the adapter has an item there and the service is
     * connected, hands the playlist to the service and starts it with a play intent carrying
     * TRACK_INDEX. startService keeps the service running apart from the binding. trackTitleView
     * is nulled so updateControls rewrites the title. If the binding was lost, the same intent
     * binds again and updateControls waits for onServiceConnected.
     */
    private void playTrack(final int currentIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(currentIndex);
        }
        final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if ((playlistAdapter != null ? playlistAdapter.getItem(currentIndex) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 0;
            this.audioService.setCachingEnabled(false);
            final Intent service = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            service.putExtra("com.mivorio.dev540689.app529331.extra.TRACK_INDEX", currentIndex);
            this.startService(service);
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.bindingStarted = true;
                this.bindService(service, this.playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            this.updateControls();
        }
    }

    /**
     * Named preference file for the shuffle and repeat modes; the list position uses
     * getPreferences(0), which is private to this activity class.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.mivorio.dev540689.app529331.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode everywhere it lives: the service, the local playlist, the indicator
     * icon and the REPEAT_MODE preference, written with commit(), which writes synchronously. A
     * non-empty message is toasted; menu choices pass null and stay silent.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIndicator(repeatMode);
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Sets the shuffle mode on the local playlist, shuffling it for SHUFFLE, and then on the
     * service's playlist. The service copy is shuffled only when hasSameOrder says it differs from
     * the local list, or when there is no local list. SEQUENTIAL changes only the mode field on
     * both lists. The mode is stored under PLAYLIST_MODE.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist playlist = null;
        if (this.audioService != null) {
            playlist = this.audioService.getPlaylist();
        }
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean needsShuffle = true;
                if (this.playlist != null) {
                    needsShuffle = !playlist.hasSameOrder(this.playlist);
                }
                if (needsShuffle) {
                    playlist.shuffle();
                }
            }
        }
        this.updateShuffleIndicator(shuffleMode);
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * loadRepeatMode returns null only when getPrefs does, because a missing key defaults to OFF;
     * the fallback through the playlist, the service and finally OFF applies only in that case.
     */
    private Playlist.RepeatMode currentRepeatMode() {
        Playlist.RepeatMode repeatMode = this.loadRepeatMode();
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same order as currentRepeatMode: stored preference first, then playlist, service and
     * SEQUENTIAL only when no preferences are available.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode shuffleMode = this.loadShuffleMode();
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Enum.valueOf throws IllegalArgumentException if the stored string is not a RepeatMode name,
     * so only names as written by setRepeatMode belong under REPEAT_MODE.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    /**
     * Same rule for PLAYLIST_MODE: the stored string must be a ShuffleMode name, as setShuffleMode
     * writes it.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    /**
     * Scrolls to the first fully visible row stored by saveListState, or row 0 if nothing was
     * stored.
     */
    private void restoreListIndex() {
        final SharedPreferences preferences = this.getPreferences(0);
        if (preferences != null) {
            final int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, for example an
     * empty list or one row taller than the screen; 0 is stored instead. The playlist's playback
     * state name and current index are stored in the same edit.
     */
    private void saveListState() {
        if (this.layoutManager == null) {
            return;
        }
        int firstVisible;
        if ((firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition()) == -1) {
            firstVisible = 0;
        }
        final SharedPreferences sharedPreferences = this.getPreferences(0);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putInt("listIndex", firstVisible);
                if (this.playlist != null) {
                    edit.putString("playerState", this.playlist.playbackState.name());
                    edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                }
                edit.commit();
            }
        }
    }

    /**
     * Builds the options menu: share is pinned as an always-visible action or removed, and refresh
     * is kept only when needRefreshAction is set, in which case a spinner requested earlier is
     * shown now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareMenuEnabled) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.showRefreshAction();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    /**
     * Checks the submenu entries matching the current modes; any repeat mode other than ONE_TRACK
     * or ALL_TRACKS checks Off.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            final SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                final MenuItem shuffleModeItem = subMenu.findItem((this.currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null) {
                final Playlist.RepeatMode currentRepeatMode = this.currentRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (currentRepeatMode) {
                    case ONE_TRACK: {
                        id = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        id = R.id.repeat_mode_all;
                        break;
                    }
                    default:
                        break;
                }
                final MenuItem repeatModeItem = repeatSubMenu.findItem(id);
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Dispatches options menu items; anything not marked handled here also goes to super.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled = false;
        switch (menuItem.getItemId()) {
            // goto_current_track only shows a no-current-track message.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // Refresh stores the list position and starts a full expansion, which shows the
            // spinner until the manager answers.
            case R.id.refresh: {
                this.saveListState();
                this.startPlaylistExpand();
                getEventName();
                this.getActivityTitleForAnalytics();
                Analytics.trackEvent("Audio", "Refresh", "Audio95253");
                handled = true;
                break;
            }
            // Repeat choices need a playlist; without one they count as unhandled and reach super.
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                break;
            }
            // Share text: with a track loaded in the service, listening_to wraps the now-playing
            // text unless it is empty or equals no_track, followed by a space and the item's uri
            // when showsUrl is true. Without a service track the local current item is described
            // instead, and if all that yields nothing the app name fills the listening_to text.
            case R.id.share: {
                String shareString = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    final String title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                        shareString = this.getString(R.string.listening_to, new Object[]{title});
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.showsUrl()) {
                        if (shareString.length() > 0) {
                            shareString += " ";
                        }
                        shareString += currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareString = this.describeItem(this.playlist.getCurrentItem());
                }
                if (shareString.length() == 0) {
                    shareString = this.getString(R.string.listening_to, new Object[]{AppInfo.getAppName(this, this.appNameRes)});
                }
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareString);
                this.startActivity(intent);
                handled = true;
                break;
            }
            // The shuffle choices leave handled false, so super.onOptionsItemSelected also
            // receives them.
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            // Stop sends the service's stop action when connected.
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * True only when the service is connected, a local playlist exists and isSamePlaylist matches
     * it with the service's; controls and broadcasts use this to ignore playback of other
     * playlists.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Fills a row's context menu. The group id encodes the action (6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share) and the item id carries the row position, which
     * onContextItemSelected reads back. Invalid positions add nothing.
     */
    @Override
    public final void onCreateContextMenu(final ContextMenu contextMenu, final int position) {
        if (this.playlist == null || !this.playlist.isValidIndex(position)) {
            return;
        }
        final AudioItem item = this.playlist.getItem(position);
        if (item != null) {
            contextMenu.setHeaderTitle(item.title);
            contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry needs a phone radio as well as its feature switch.
        if (this.ringtoneEnabled && this.isPhoneAvailable()) {
            contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (this.notificationEnabled) {
            contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (this.alarmEnabled) {
            contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (this.shareEnabled) {
            contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Routes a context action by group id, using the item id as the track index. An item id of -1
     * goes straight to super. Groups 1 to 3 need WRITE_SETTINGS first; the other groups act on the
     * playlist, the service or the cache. Unknown groups fall through to super.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final boolean handled = true;
        final int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            // Ringtone, notification and alarm share one pattern: with WRITE_SETTINGS already
            // allowed the request goes on to the storage permission step, otherwise the settings
            // dialog is shown and the request is remembered in pendingRequest and pendingArg.
            case 1: {
                if (this.ringtoneEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestWriteAndSet(1, itemId);
                        return handled;
                    }
                    this.requestWriteSettings(1, itemId);
                }
                return handled;
            }
            case 2: {
                if (this.notificationEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestWriteAndSet(2, itemId);
                        return handled;
                    }
                    this.requestWriteSettings(2, itemId);
                }
                return handled;
            }
            case 3: {
                if (this.alarmEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestWriteAndSet(3, itemId);
                        return handled;
                    }
                    this.requestWriteSettings(3, itemId);
                }
                return handled;
            }
            // Shares a single row: describeItem builds the text and the app name stands in only if
            // that text is empty; a missing item or playlist shows an error toast instead of
            // sharing.
            case 4: {
                if (this.shareEnabled) {
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            String shareString = this.describeItem(item);
                            if (shareString.length() == 0) {
                                shareString = this.getString(R.string.listening_to, new Object[]{AppInfo.getAppName(this, this.appNameRes)});
                            }
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", shareString);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        this.startActivity(shareIntent);
                        return handled;
                    }
                }
                return handled;
            }
            // Track info: remembers the item and shows progress dialog 3; onPrepareDialog for that
            // dialog starts the actual fetch.
            case 6: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        this.pendingTrackItem = item;
                        this.showDialog(3);
                        return handled;
                    }
                    return handled;
                }
                return handled;
            }
            // Download then play, only for downloadable, non-live items. A PendingIntent for the
            // PLAY action (track index, player type 0, playlist id, manager prefix, title) goes to
            // the cache together with a second PendingIntent that reloads the saved playlist file.
            // Each PendingIntent gets its own request code from IdGenerator.next, so the system
            // keeps them apart.
            case 11: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        final int requestCode = IdGenerator.next();
                        final Playlist playlist = this.playlist;
                        final String title = item.title;
                        final Intent intent = new Intent("com.mivorio.dev540689.app529331.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.mivorio.dev540689.app529331.extra.TRACK_INDEX", itemId);
                        intent.putExtra("com.mivorio.dev540689.app529331.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            intent.putExtra("com.mivorio.dev540689.app529331.extra.PLAYLIST_ID", playlist.id);
                        }
                        intent.putExtra("com.mivorio.dev540689.app529331.extra.PLAYLIST_MANAGER_PREFIX", Audio95253_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.mivorio.dev540689.app529331.extra.TITLE", title);
                        }
                        final Intent load_PlaylistIntent = Audio95253_PlaylistManager.createLoadIntent(this, "Audio95253_playlist.json");
                        intent.putExtra("com.mivorio.dev540689.app529331.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), load_PlaylistIntent, 0));
                        final PendingIntent service = PendingIntent.getService(this, requestCode, intent, 0);
                        // With the cache service connected the download starts directly; otherwise
                        // a DOWNLOAD intent with AUTOPLAY true and the PendingIntent starts
                        // AudioCacheService. A null PendingIntent shows an error toast instead.
                        if (service != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.startDownload(item.uri, false, true, service);
                            } else {
                                final Intent downloadIntent = new Intent("com.mivorio.dev540689.app529331.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev540689.app529331.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.mivorio.dev540689.app529331.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev540689.app529331.extra.AUTOPLAY_INTENT", service);
                                this.startService(downloadIntent);
                            }
                            getEventName();
                            this.getActivityTitleForAnalytics();
                            Analytics.trackEvent("Audio", "Play", "Audio95253");
                            return handled;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return handled;
                    }
                }
                return handled;
            }
            // Download only; going through an intent, AUTOPLAY is false.
            case 12: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.downloadFile(item.uri);
                            return handled;
                        }
                        final Intent downloadIntent = new Intent("com.mivorio.dev540689.app529331.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev540689.app529331.extra.FROM_URI", item.uri);
                        downloadIntent.putExtra("com.mivorio.dev540689.app529331.extra.AUTOPLAY", false);
                        this.startService(downloadIntent);
                        return handled;
                    }
                }
                return handled;
            }
            // Cancelling a download needs a connected cache service; without one nothing happens.
            case 13: {
                if (this.playlist != null && this.audioCacheService != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        this.audioCacheService.cancelDownload(item.uri);
                        return handled;
                    }
                }
                return handled;
            }
            // Start over: for the row the service is on in this playlist, the player seeks to 0
            // and the cached progress is cleared; for any other row only the cached progress is
            // cleared, which needs the cache service. Rows are redrawn only if something changed.
            case 18: {
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.playerType = 0;
                        this.audioService.setCachingEnabled(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setItemProgress(this.playlist.getItemUri(itemId), 0);
                        }
                        changed = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setItemProgress(this.playlist.getItemUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return handled;
            }
            // Deletes the cached copy, directly through the cache service or through a DELETE
            // intent.
            case 19: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteCachedFile(item.uri);
                            return handled;
                        }
                        final Intent deleteIntent = new Intent("com.mivorio.dev540689.app529331.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.mivorio.dev540689.app529331.extra.FROM_URI", item.uri);
                        this.startService(deleteIntent);
                        return handled;
                    }
                }
                return handled;
            }
            // Groups 14 and 15 both play the row and log a Play event.
            case 14: {
                this.playTrack(itemId);
                getEventName();
                this.getActivityTitleForAnalytics();
                Analytics.trackEvent("Audio", "Play", "Audio95253");
                return handled;
            }
            case 15: {
                this.playTrack(itemId);
                getEventName();
                this.getActivityTitleForAnalytics();
                Analytics.trackEvent("Audio", "Play", "Audio95253");
                return handled;
            }
            // Pause and stop apply only when the row is the service's current item on this same
            // playlist.
            case 16: {
                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 0;
                    this.audioService.setCachingEnabled(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                return handled;
            }
            case 17: {
                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 0;
                    this.audioService.setCachingEnabled(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                return handled;
            }
        }
        return super.onContextItemSelected(menuItem);
    }

    /**
     * Storage stage of setting a sound. A check result other than 0 (PERMISSION_GRANTED) means not
     * granted; then an explanation dialog comes before the system prompt, or the prompt comes at
     * once, with the request number 1, 2 or 3 as request code. If already granted,
     * setAsRingtoneOrSound runs now and the pending request is cleared.
     */
    private void requestWriteAndSet(final int permissionCode, final int trackIndex) {
        this.pendingRequest = permissionCode;
        this.pendingArg = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        switch (which) {
                            default: {
                                Audio95253.this.pendingRequest = -1;
                                Audio95253.this.pendingArg = -1;
                                break;
                            }
                            case Dialog.BUTTON_POSITIVE: {
                                // pendingRequest serves as the request code, so
                                // onRequestPermissionsResult can tell which sound was asked for.
                                ActivityCompat.requestPermissions(Audio95253.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio95253.this.pendingRequest);
                                break;
                            }
                            case Dialog.BUTTON_NEGATIVE: {
                                Audio95253.this.pendingRequest = -1;
                                Audio95253.this.pendingArg = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio95253.this.pendingRequest = -1;
                        Audio95253.this.pendingArg = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionCode);
            return;
        }
        // Request numbers map to sound types 1, 2 and 4; for example the alarm request 3 passes
        // type 4, which getTypeName turns into alarm_sound.
        switch (permissionCode) {
            case 1: {
                this.setAsRingtoneOrSound(trackIndex, 1);
                break;
            }
            case 2: {
                this.setAsRingtoneOrSound(trackIndex, 2);
                break;
            }
            case 3: {
                this.setAsRingtoneOrSound(trackIndex, 4);
                break;
            }
        }
        this.pendingRequest = -1;
        this.pendingArg = -1;
    }

    /**
     * One listener serves both buttons; its which argument tells BUTTON_POSITIVE from
     * BUTTON_NEGATIVE, while dismissal by back or an outside touch goes to the cancel listener.
     */
    private void showPermissionDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Answers the storage prompt raised by requestWriteAndSet. Codes 1 to 3 belong to this
     * activity and, when the first result is granted, set the remembered track with the matching
     * type; other codes go to super. The pending request is cleared afterwards whatever the
     * outcome.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtoneOrSound(this.pendingArg, 1);
                    break;
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtoneOrSound(this.pendingArg, 2);
                    break;
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtoneOrSound(this.pendingArg, 4);
                    break;
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.pendingRequest = -1;
        this.pendingArg = -1;
    }

    /**
     * Explains the need for WRITE_SETTINGS; OK opens the system MANAGE_WRITE_SETTINGS screen for
     * this package with request code 50, and onActivityResult resumes from there. Cancel or
     * dismissal forgets the request.
     */
    private void requestWriteSettings(final int pendingRequest, final int pendingArg) {
        this.pendingRequest = pendingRequest;
        this.pendingArg = pendingArg;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    default: {
                        Audio95253.this.pendingRequest = -1;
                        Audio95253.this.pendingArg = -1;
                        break;
                    }
                    case Dialog.BUTTON_POSITIVE: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev540689.app529331"));
                        Audio95253.this.startActivityForResult(intent, 50);
                        break;
                    }
                    case Dialog.BUTTON_NEGATIVE: {
                        Audio95253.this.pendingRequest = -1;
                        Audio95253.this.pendingArg = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Audio95253.this.pendingRequest = -1;
                Audio95253.this.pendingArg = -1;
            }
        });
    }

    /**
     * Before API 23 the permission is granted at install time, so only newer systems need
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this);
    }

    /**
     * Receives fetched metadata. The task and item fields are cleared at once, but the dialog work
     * is posted to the handler. There the progress dialog is removed, the info fields filled and
     * the scroll reset, and showingTrackInfo is set before showDialog(2) because onPrepareDialog
     * fills nothing while it is false.
     */
    private void onTrackInfoLoaded(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio95253.this.removeDialog(3);
                    Audio95253.this.applyTrackInfo(audioItem, shoutcastInfo);
                    Audio95253.this.trackInfoScrollY = 0;
                    Audio95253.this.showingTrackInfo = true;
                    Audio95253.this.showDialog(2);
                    Audio95253.this.isNewBadHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * True for a non-null URL that differs from lastBadHtml; while lastBadHtml is null, every
     * non-null URL counts as new.
     */
    private boolean isNewBadHtml(final String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }

    /**
     * Creates the managed dialogs: 2 is the track-info dialog built around a freshly inflated
     * view, 3 the indeterminate progress dialog. Other ids go to super.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog = null;
        switch (id) {
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        Audio95253.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio95253.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the task and removes dialog 3 so the next
                // showDialog(3) builds a new one; with no task running, the cancel changes nothing
                // here.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        if (Audio95253.this.trackInfoTask != null) {
                            Audio95253.this.trackInfoTask.cancel(true);
                            Audio95253.this.trackInfoTask = null;
                            Audio95253.this.pendingTrackItem = null;
                            Audio95253.this.removeDialog(3);
                        }
                    }
                });
                break;
            }
        }
        return dialog;
    }

    /**
     * Runs before each showing of a managed dialog. For 2 it copies the stored info strings into
     * the view, hiding each empty section; for 3 it starts the fetch for pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (!this.showingTrackInfo || this.trackInfoView == null) {
                return;
            }
            // An empty title shows the track_has_no_title text instead of hiding the line.
            final TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                    titleText.setText(this.trackInfoTitle);
                } else {
                    titleText.setText(this.getString(R.string.track_has_no_title));
                }
            }
            // Artist, album, year, stream and description all follow one pattern: a non-empty
            // value shows heading, divider and text; otherwise all three become GONE.
            final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
            final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
            final TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
            if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistText != null) {
                    artistText.setText(this.trackInfoArtist);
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
            final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
            final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
            final TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumText != null) {
                    albumText.setText(this.trackInfoAlbum);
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
            final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
            final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
            final TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearText != null) {
                    yearText.setText(this.trackInfoYear);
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
            final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
            final TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText(this.trackInfoShoutcast);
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
            final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
            final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
            final TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(this.trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    // The saved offset is applied in a posted runnable so it runs after layout has
                    // measured the new description text.
                    final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, Audio95253.this.trackInfoScrollY);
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
        } else if (id == 3) {
            // Starts a fetch that matches the item type. Live streams query remote metadata unless
            // their uri equals lastBadHtml, in which case empty stream info is shown at once.
            // Other items read tags from a bundled asset or, through FileInfoTask, from the uri.
            // Without a pending item an error runnable is posted.
            final AudioItem item = this.pendingTrackItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (this.isNewBadHtml(item.uri)) {
                        this.pendingTrackItem = item;
                        final Audio95253MetadataListener shoutcastListener = new Audio95253MetadataListener(this, item);
                        final RemoteMetadataTask remoteMetadataTask = new RemoteMetadataTask(shoutcastListener);
                        this.trackInfoTask = remoteMetadataTask;
                        remoteMetadataTask.execute(new String[]{item.uri});
                        return;
                    }
                    this.onTrackInfoLoaded(item, ShoutcastInfo.empty());
                    return;
                }
                this.pendingTrackItem = item;
                final Audio95253TrackInfoLoadedCallback metadataListener = new Audio95253TrackInfoLoadedCallback(this, item);
                if (item.isAsset()) {
                    final AssetMetadataTask assetMetadataTask = new AssetMetadataTask(metadataListener);
                    this.trackInfoTask = assetMetadataTask;
                    try {
                        final String url = item.uri;
                        final String folder = this.playlist != null ? this.playlist.folder : null;
                        // Asset path is relative to the playlist folder when one is set.
                        final String assetName = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        // With folder Audio95253/playlist_1 and uri a.mp3 the asset opened is
                        // Audio95253/playlist_1/a.mp3. openFd throws IOException for a missing or
                        // compressed asset; then the task and item are dropped and a fallback
                        // runnable is posted for the item.
                        assetMetadataTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetName)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingTrackItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Audio95253TrackInfoFallback(this, item));
                        }
                        return;
                    }
                }
                final FileInfoTask fileInfoTask = new FileInfoTask(metadataListener);
                this.trackInfoTask = fileInfoTask;
                fileInfoTask.execute(new String[]{item.uri});
                return;
            }
            if (this.handler != null) {
                this.handler.post(new Audio95253TrackInfoErrorRunnable(this));
            }
        }
    }

    /**
     * Back from the write-settings screen (request 50): permission is checked again instead of
     * being read from resultCode. If allowed and a request is remembered, requestWriteAndSet goes
     * on to the storage step; if not allowed, the request is forgotten.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        if (requestCode == 50) {
            if (Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this)) {
                if (this.pendingRequest != -1 && this.pendingArg != -1) {
                    this.requestWriteAndSet(this.pendingRequest, this.pendingArg);
                }
            } else {
                this.pendingRequest = -1;
                this.pendingArg = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Phone type 0 is PHONE_TYPE_NONE, a device without a phone radio; a missing TelephonyManager
     * is treated as having one.
     */
    private boolean isPhoneAvailable() {
        final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * Final stage: needs mounted external storage, a playlist and a valid, non-live item, and a
     * ringtone also needs a phone radio. Failures show a toast, naming the sound type where it
     * matters. Success starts SetRingtoneService with the item, the playlist folder and the type
     * 1, 2 or 4.
     */
    private void setAsRingtoneOrSound(final int index, final int soundType) {
        if (isStorageMounted()) {
            if (this.playlist != null) {
                AudioItem item = null;
                if (this.playlist.isValidIndex(index)) {
                    item = this.playlist.getItem(index);
                }
                if (item == null) {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    return;
                }
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[]{getTypeName(soundType)}), Toast.LENGTH_LONG).show();
                    return;
                }
                if (!this.isPhoneAvailable() && soundType == 1) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                final Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev540689.app529331.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.mivorio.dev540689.app529331.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                intent.putExtra("com.mivorio.dev540689.app529331.SetRingtoneService.RINGTONE_TYPE", soundType);
                this.startService(intent);
                return;
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
        }
        Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[]{getTypeName(soundType)}), Toast.LENGTH_LONG).show();
    }

    /**
     * Maps a sound type to its display name; only 1, 2 and 4 are accepted, so passing a request
     * number such as 3 in place of its type throws.
     */
    private String getTypeName(final int soundType) {
        switch (soundType) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + soundType);
            }
            case 1: {
                return this.getString(R.string.ringtone);
            }
            case 2: {
                return this.getString(R.string.notification_sound);
            }
            case 4: {
                return this.getString(R.string.alarm_sound);
            }
        }
    }

    /**
     * "mounted" is the MEDIA_MOUNTED state.
     */
    private static boolean isStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Builds share text for one item. Non-empty artist, album and year go in parentheses after the
     * title, joined by commas; title Song, empty artist, album LP and year 1999 give "Song (LP,
     * 1999)". If showsUrl is true, the uri follows after a space. With no title the uri alone is
     * used, and with neither the inner text is empty. The result is wrapped in the listening_to
     * format.
     */
    private String describeItem(final AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                text = item.showsUrl() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                final String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return this.getString(R.string.listening_to, new Object[]{text});
    }

    /**
     * Handles the transport buttons. Play hands the playlist to the service and plays its current
     * index, or 0 without a playlist. Previous and next go through the service only when it plays
     * this playlist; otherwise they just move the local cursor and redraw the rows without
     * starting playback.
     */
    @Override
    public void onClick(final View view) {
        if (view == null) {
            return;
        }
        final int id = view.getId();
        if (id == R.id.play) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 0;
                final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                intent.putExtra("com.mivorio.dev540689.app529331.extra.TRACK_INDEX", (this.playlist != null) ? this.playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev540689.app529331.extra.PLAYER_TYPE", 0);
                this.startService(intent);
                getEventName();
                this.getActivityTitleForAnalytics();
                Analytics.trackEvent("Audio", "Play", "Audio95253");
            }
        } else if (id == R.id.pause) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            if (this.isPlayingCurrentPlaylist()) {
                this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
            } else if (this.playlist != null) {
                this.playlist.previous();
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (this.isPlayingCurrentPlaylist()) {
                this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
            } else if (this.playlist != null) {
                this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // The shuffle button toggles between SEQUENTIAL and SHUFFLE and toasts the new state.
            if (this.currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            } else {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting each step.
            final Playlist.RepeatMode currentRepeatMode = this.currentRepeatMode();
            switch (currentRepeatMode) {
                case OFF: {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Shows the progress action view in place of the refresh icon or, before the menu exists,
     * records the request for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (this.refreshItem != null) {
            MenuItemCompat.setActionView(this.refreshItem, R.layout.refresh_progress_action);
            this.startProgressWhenReady = false;
        } else {
            this.startProgressWhenReady = true;
        }
    }

    /**
     * Restores the plain refresh icon and forgets any deferred spinner request.
     */
    private void stopProgressUpdates() {
        if (this.refreshItem != null) {
            MenuItemCompat.setActionView(this.refreshItem, (View) null);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Brings the controls in line with the service. Not connected, or playing another playlist:
     * disable and zero the seek bar, show play, 0:00 times and the no_track title, and stop
     * blinking. Otherwise the bar's maximum is the track duration, the title is refreshed if unset
     * or showing no_track, times come from TimeFormatter with -1 shown as 0:00, and a progress
     * tick is scheduled 1000 ms ahead while playing.
     */
    private void updateControls() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar == null) {
            return;
        }
        if (this.audioService == null || !this.isPlayingCurrentPlaylist()) {
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            this.setPlayControls(false);
            this.setCurrentTime("0:00");
            this.setTotalTime("0:00");
            this.setTrackTitle(this.getString(R.string.no_track));
            this.stopTimeBlink();
            final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } else {
            this.seekBar.setEnabled(true);
            if (this.audioService.hasTrack()) {
                this.seekBar.setMax(this.audioService.getDuration());
                if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }
                final int position = this.audioService.getCurrentPosition();
                if (position != -1) {
                    this.seekBar.setProgress(position);
                    this.setCurrentTime(TimeFormatter.format(position));
                } else {
                    this.seekBar.setProgress(0);
                    this.setCurrentTime("0:00");
                }
                final int duration = this.audioService.getDuration();
                if (duration != -1) {
                    this.setTotalTime(TimeFormatter.format(duration));
                } else {
                    this.setTotalTime("0:00");
                }
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressRunnable, 1000L);
                }
            } else {
                this.seekBar.setProgress(0);
            }
            // The seek listener reacts only to user drags: it seeks the service when the service
            // plays this playlist and updates the time label either way.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                    if (fromUser && Audio95253.this.audioService != null) {
                        if (Audio95253.this.isPlayingCurrentPlaylist()) {
                            Audio95253.this.audioService.seekTo(progress);
                        }
                        Audio95253.this.setCurrentTime(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(final SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(final SeekBar seekBar) {
                }
            });
            this.setPlayControls(this.audioService.isPlaying());
        }
    }

    /**
     * Asks the manager to load the saved playlist file, passing maxAge as MAX_AGE_MILLISECS;
     * PlaylistManagerReceiver handles PLAYLIST_LOADED, and PLAYLIST_NOT_LOADED by starting an
     * expansion.
     */
    private void requestPlaylistLoad(final long maxAge) {
        final Intent intent = new Intent("com.mivorio.dev540689.app529331.Audio95253.PlaylistManager.action.LOAD", null, this, Audio95253_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.FILENAME", "Audio95253_playlist.json");
        intent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }

    /**
     * The playlist is placed in the manager's static slot before the SAVE intent is sent, since
     * the intent itself carries only the file name.
     */
    private void savePlaylistFile() {
        final Intent intent = new Intent("com.mivorio.dev540689.app529331.Audio95253.PlaylistManager.action.SAVE", null, this, Audio95253_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.FILENAME", "Audio95253_playlist.json");
        Audio95253_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Exactly one of play and pause is visible: pause only when playing is true and the service
     * plays this playlist.
     */
    private void setPlayControls(final boolean playing) {
        final boolean showPause = playing && this.isPlayingCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shuffle on is tinted with the accent colour and keeps whatever drawable is set; off, and any
     * other value, shows the shuffle icon in the secondary colour.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton imageButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    imageButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Repeat OFF uses the plain repeat icon in the secondary colour, ONE_TRACK the repeat-one icon
     * and ALL_TRACKS the plain icon, both of those in the accent colour.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        final ImageView imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Null or empty text is ignored.
     */
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    private void setTotalTime(final String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    private void setCurrentTime(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Records the text in statusText even when the title view cannot be found, so saved state and
     * the no_track comparisons still see it.
     */
    private void setTrackTitle(final String statusText) {
        this.statusText = statusText;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(statusText);
        }
    }

    /**
     * Stops the blink and leaves the time label visible; does nothing until the time label has
     * been looked up.
     */
    private void stopTimeBlink() {
        if (this.blinkTimer == null || this.currentTimeView == null) {
            return;
        }
        this.blinkTimer.stop();
        this.currentTimeView.setVisibility(View.VISIBLE);
    }

    /**
     * True only with a connected cache service, a non-empty file name and an existing file at the
     * path the service gives for it.
     */
    private boolean isCachedFilePresent(final String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * Fills the info fields. Without stream info the item title stands alone and the stream
     * section is empty. With it, a non-empty song title follows after a blank line, so Station and
     * Tune give Station, two line separators, then Tune; the stream section lists status (0 is
     * offline), listeners, peak, maximum and bitrate on separate lines. Artist, album and year are
     * set empty every time, so those sections stay hidden.
     */
    private void applyTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
        if (shoutcastInfo == null || shoutcastInfo == ShoutcastInfo.empty()) {
            this.trackInfoTitle = audioItem.title;
            this.trackInfoShoutcast = "";
        } else {
            final String lineSeparator = System.getProperty("line.separator");
            if (shoutcastInfo.getSongTitle().length() > 0) {
                this.trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + shoutcastInfo.getSongTitle();
            } else {
                this.trackInfoTitle = audioItem.title;
            }
            this.trackInfoShoutcast = this.getString(((shoutcastInfo.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline)) + lineSeparator + this.getString(R.string.metadata_current_listeners, new Object[]{shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners}) + lineSeparator + this.getString(R.string.metadata_peak_listeners, new Object[]{shoutcastInfo.peakListeners}) + lineSeparator + this.getString(R.string.metadata_max_listeners, new Object[]{shoutcastInfo.maxListeners}) + lineSeparator + this.getString(R.string.metadata_bitrate, new Object[]{shoutcastInfo.bitrate});
        }
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = audioItem.description;
    }

    /**
     * Zeroes the seek bar and time label after a stop, finding the seek bar again if onStop
     * dropped it.
     */
    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTime("0:00");
    }

    /**
     * Hands a freshly loaded playlist to the service while keeping its place. Callers set
     * this.playlist to the loaded list first, so isEqualTo compares the service's list with it. If
     * they differ and are not the same playlist, the service keeps its own and nothing changes. If
     * they differ but are the same playlist, the current index is carried over. The service's
     * playback state is then copied onto the loaded list, which the service receives.
     */
    private void applyLoadedPlaylist(final Playlist playlist) {
        if (this.audioService == null || playlist == null) {
            return;
        }
        final Playlist servicePlaylist = this.audioService.getPlaylist();
        if (servicePlaylist != null) {
            if (!servicePlaylist.isEqualTo(this.playlist)) {
                if (!servicePlaylist.isSamePlaylist(playlist)) {
                    return;
                }
                // Example: the service's list has index 4 but its item there is not the playing
                // one, and the playing track sits at 6 in the loaded list; indexOf, or indexOfUri
                // as a second try, finds 6, which becomes the loaded list's index. A result of -1
                // is not applied.
                int currentIndex = servicePlaylist.getCurrentIndex();
                if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), this.audioService.getCurrentItem())) {
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null) {
                        currentIndex = playlist.indexOf(currentItem);
                        if (currentIndex == -1) {
                            currentIndex = playlist.indexOfUri(currentItem.uri);
                        }
                    } else {
                        currentIndex = -1;
                    }
                }
                if (playlist.isValidIndex(currentIndex)) {
                    playlist.setCurrentIndex(currentIndex);
                }
            }
            playlist.playbackState = this.audioService.getPlaybackState();
        }
        this.audioService.setPlaylist(playlist);
        this.audioService.playerType = 0;
    }

    /**
     * Connection to AudioService; the binder is a ServiceBinder whose serviceReference yields the
     * service instance.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        // Once connected: refresh the controls and start the blink if paused on this playlist. An
        // empty or absent service playlist receives ours; if the service already holds the same
        // playlist, its object replaces ours in the activity and the adapter, keeping its index
        // and order. Then any pending auto-play is applied and the mode indicators are drawn.
        @Override
        public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
            Audio95253.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            Audio95253.this.serviceBound = true;
            Audio95253.this.updateControls();
            if (Audio95253.this.audioService != null && Audio95253.this.isPlayingCurrentPlaylist() && Audio95253.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused && Audio95253.this.blinkTimer != null) {
                Audio95253.this.blinkTimer.start();
            }
            if (Audio95253.this.playlist != null && Audio95253.this.audioService != null) {
                final Playlist servicePlaylist = Audio95253.this.audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    Audio95253.this.audioService.setPlaylist(Audio95253.this.playlist);
                    Audio95253.this.audioService.playerType = 0;
                    Audio95253.this.audioService.setCachingEnabled(false);
                } else if (Audio95253.this.playlist.isSamePlaylist(servicePlaylist)) {
                    Audio95253.this.playlist = servicePlaylist;
                    Audio95253.this.audioService.playerType = 0;
                    Audio95253.this.audioService.setCachingEnabled(false);
                    final PlaylistAdapter playlistAdapter = (PlaylistAdapter) Audio95253.this.recyclerView.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(servicePlaylist);
                    }
                }
                // Same choice as in refreshPlaylistView, except that an explicit index here plays
                // without checking the service's state.
                if (Audio95253.this.autoPlayTrackIndex >= 0) {
                    Audio95253.this.playTrack(Audio95253.this.autoPlayTrackIndex);
                    Audio95253.this.autoPlayTrackIndex = -1;
                    Audio95253.this.autoPlayOnStart = false;
                } else if (Audio95253.this.autoPlayOnStart) {
                    final boolean isSamePlaylist = Audio95253.this.playlist.isSamePlaylist(Audio95253.this.audioService.getPlaylist());
                    if (Audio95253.this.audioService.isStopped() || (Audio95253.this.audioService.isPaused() && !isSamePlaylist)) {
                        Audio95253.this.playTrack(0);
                    }
                    Audio95253.this.autoPlayOnStart = false;
                }
            }
            Audio95253.this.updateShuffleIndicator(Audio95253.this.currentShuffleMode());
            Audio95253.this.updateRepeatIndicator(Audio95253.this.currentRepeatMode());
        }

        // Only the bound flag is cleared; audioService keeps its reference, and playTrack uses the
        // flag to decide to bind again.
        @Override
        public final void onServiceDisconnected(final ComponentName componentName) {
            Audio95253.this.serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Selects the shared audio_cache.dat cache, then merges this activity's own cache file
        // into it.
        @Override
        public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
            Audio95253.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            Audio95253.this.audioCacheBound = true;
            Audio95253.this.audioCacheService.selectCache("audio_cache.dat");
            Audio95253.this.audioCacheService.loadAndMerge("Audio95253_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(final ComponentName componentName) {
            Audio95253.this.audioCacheBound = false;
            Audio95253.this.cacheClient = null;
        }
    };

    // Toggles the current-time label on and off while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick flips the time label between visible and invisible, starting with
            // invisible because blinkVisible begins false; ticks do nothing until the label has
            // been looked up.
            if (Audio95253.this.currentTimeView != null) {
                if (Audio95253.this.blinkVisible) {
                    Audio95253.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio95253.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio95253.this.blinkVisible = !Audio95253.this.blinkVisible;
            }
        }
    });

    /**
     * Progress tick: reads the position, updates bar and label, and re-posts itself 1000 ms later
     * while the service is playing, so the loop stops by itself on pause or stop, or when seekBar
     * is null. A position of -1 goes to setProgress, which ProgressBar clamps to its minimum, and
     * the label shows 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (Audio95253.this.audioService != null) {
                if (Audio95253.this.seekBar != null) {
                    final int position = Audio95253.this.audioService.getCurrentPosition();
                    if (position != -1) {
                        Audio95253.this.seekBar.setProgress(position);
                        Audio95253.this.setCurrentTime(TimeFormatter.format(position));
                    } else {
                        Audio95253.this.seekBar.setProgress(position);
                        Audio95253.this.setCurrentTime("0:00");
                    }
                    if (Audio95253.this.audioService.isPlaying()) {
                        Audio95253.this.seekBar.postDelayed(Audio95253.this.progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev540689.app529331.SetRingtoneService.RINGTONE_SET".equals(action)) {
                return;
            }
            "com.mivorio.dev540689.app529331.SetRingtoneService.ERROR".equals(action);
        }
    }

    /**
     * Background pass that reconciles cache records with the files on disk and with what the
     * service is playing. The audio field must be set before execute. It reads activity fields
     * from the worker thread and returns whether any record changed, which onPostExecute turns
     * into a list refresh.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio95253 audio;

        @Override
        protected final Object doInBackground(final Object[] params) {
            boolean cacheChanged = false;
            if (this.audio.playlist != null && this.audio.audioCacheService != null) {
                final boolean externalStorageAvailable = FileUtils.isExternalStorageAvailable();
                final boolean externalStorageMounted = FileUtils.isExternalStorageMounted();
                if (this.audio.audioService != null) {
                    final boolean samePlaylist = this.audio.playlist.isSamePlaylist(this.audio.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (samePlaylist) {
                        currentItem = this.audio.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    // Per tracked item: a downloaded flag without its file is cleared; a
                    // DOWNLOADED state without the flag gets the flag when the file exists,
                    // otherwise NONE. QUEUED items start downloading when storage is mounted, and
                    // PLAYING or STREAMING items that are not the service's current track become
                    // STOPPED.
                    for (int size = this.audio.playlist.size(), i = 0; i < size && !this.isCancelled(); ++i) {
                        final AudioItem item = this.audio.playlist.getItem(i);
                        if (item != null) {
                            final String url = item.uri;
                            final boolean matches = item.isSameTrack(currentItem);
                            if (this.audio.audioCacheService.isTracked(url)) {
                                final CacheItem cacheItem = this.audio.audioCacheService.getCacheItem(url);
                                if (cacheItem.downloaded) {
                                    if (!(externalStorageAvailable && this.audio.isCachedFilePresent(cacheItem.fileName))) {
                                        this.audio.audioCacheService.setItemFlag(url, false);
                                        cacheChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (externalStorageAvailable && this.audio.isCachedFilePresent(cacheItem.fileName)) {
                                        this.audio.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        this.audio.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    cacheChanged = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                if (externalStorageMounted && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.audio.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !matches)) {
                                    this.audio.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    cacheChanged = true;
                                }
                            }
                            // For this playlist, the service's current track gets STREAMING,
                            // PLAYING or PAUSED from the live player state; a stopped player
                            // leaves it as set above.
                            if (samePlaylist) {
                                if (!matches) {
                                    continue;
                                }
                                if (this.audio.audioService.isPlaying()) {
                                    if (this.audio.audioService.isStreaming()) {
                                        this.audio.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.audio.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    cacheChanged = true;
                                } else {
                                    if (!this.audio.audioService.isPaused()) {
                                        continue;
                                    }
                                    this.audio.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    cacheChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run; playback states are left
                    // untouched.
                    for (int size = this.audio.playlist.size(), j = 0; j < size && !this.isCancelled(); ++j) {
                        final AudioItem item = this.audio.playlist.getItem(j);
                        if (item != null) {
                            final String url = item.uri;
                            if (this.audio.audioCacheService.isTracked(url)) {
                                final CacheItem cacheItem = this.audio.audioCacheService.getCacheItem(url);
                                if (cacheItem.downloaded) {
                                    if (externalStorageAvailable && this.audio.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.audio.audioCacheService.setItemFlag(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (externalStorageAvailable && this.audio.isCachedFilePresent(cacheItem.fileName)) {
                                        this.audio.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        this.audio.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                cacheChanged = true;
                            }
                        }
                    }
                }
            } else if (this.audio.playlist != null) {
                final AudioCacheService audioCacheService = this.audio.audioCacheService;
            }
            return cacheChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object result) {
            // The result is a boxed Boolean; rows are redrawn only when something changed and the
            // task was not cancelled.
            if (!this.isCancelled() && (boolean) result && this.audio.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.audio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Mirrors service broadcasts in the controls, ignoring all of them unless the service plays
     * this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!Audio95253.this.isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.mivorio.dev540689.app529331.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.mivorio.dev540689.app529331.extra.STATE");
                intent.getIntExtra("com.mivorio.dev540689.app529331.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant, or valueOf throws. Preparing
                // shows pause and zeroes the time; Paused shows play and blinks the time; Playing
                // runs a full updateControls; Stopped resets the bar and blanks the title unless
                // it already reads no_track. Rows are redrawn after every state change so their
                // indicators follow.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing: {
                        if (Audio95253.this.audioService != null) {
                            Audio95253.this.setTrackTitle(Audio95253.this.audioService.getNowPlayingText());
                        }
                        Audio95253.this.setPlayControls(true);
                        Audio95253.this.stopTimeBlink();
                        if (Audio95253.this.seekBar != null) {
                            Audio95253.this.seekBar.setProgress(0);
                        }
                        Audio95253.this.setCurrentTime("0:00");
                        break;
                    }
                    case Paused: {
                        Audio95253.this.setPlayControls(false);
                        if (Audio95253.this.blinkTimer != null) {
                            Audio95253.this.blinkTimer.start();
                            break;
                        }
                        break;
                    }
                    case Playing: {
                        Audio95253.this.updateControls();
                        Audio95253.this.setPlayControls(true);
                        Audio95253.this.stopTimeBlink();
                        break;
                    }
                    case Stopped: {
                        Audio95253.this.resetSeekBar();
                        Audio95253.this.setPlayControls(false);
                        Audio95253.this.stopTimeBlink();
                        if (Audio95253.this.statusText != null && !Audio95253.this.statusText.equals(Audio95253.this.getString(R.string.no_track))) {
                            Audio95253.this.setTrackTitle("");
                            break;
                        }
                        break;
                    }
                    default:
                        break;
                }
                final RecyclerView.Adapter adapter = Audio95253.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev540689.app529331.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio95253.this.seekBar != null) {
                    final int position = intent.getIntExtra("com.mivorio.dev540689.app529331.extra.SEEK_POSITION", 0);
                    Audio95253.this.seekBar.setProgress(position);
                    Audio95253.this.setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev540689.app529331.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes no_track. Non-empty text arriving while the player is stopped
                // and the title is not no_track is replaced by an empty title, matching the
                // Stopped handling above.
                String text = intent.getStringExtra("com.mivorio.dev540689.app529331.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = Audio95253.this.getString(R.string.no_track);
                } else if (Audio95253.this.audioService != null && Audio95253.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Audio95253.this.statusText != null && !Audio95253.this.statusText.equals(Audio95253.this.getString(R.string.no_track))) {
                    text = "";
                }
                Audio95253.this.setTrackTitle(text);
            } else if ("com.mivorio.dev540689.app529331.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev540689.app529331.broadcast.ERROR".equals(action)) {
                // Error messages replace the title line.
                final String text = intent.getStringExtra("com.mivorio.dev540689.app529331.extra.ERROR_MESSAGE");
                if (text != null) {
                    Audio95253.this.setTrackTitle(text);
                }
            }
        }
    }

    /**
     * Reacts to the playlist manager's results.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // Loaded: shouldResyncService is worked out against the old playlist before it is
            // replaced. The manager's playlist is adopted with the stored shuffle and repeat
            // modes, reconciled with the service, shown and saved back, then pushed to the service
            // if the service had none or had this playlist. Controls and blinking follow.
            if ("com.mivorio.dev540689.app529331.Audio95253.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean shouldResyncService = false;
                if (Audio95253.this.audioService != null) {
                    shouldResyncService = (Audio95253.this.audioService.getPlaylist() == null || Audio95253.this.audioService.getPlaylist().isSamePlaylist(Audio95253.this.playlist));
                }
                final Playlist.RepeatMode currentRepeatMode = Audio95253.this.currentRepeatMode();
                final Playlist.ShuffleMode currentShuffleMode = Audio95253.this.currentShuffleMode();
                final Playlist currentPlaylist = Audio95253_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio95253.this.playlist = currentPlaylist;
                    Audio95253.this.playlist.repeatMode = currentRepeatMode;
                    Audio95253.this.playlist.shuffleMode = currentShuffleMode;
                    Audio95253.this.applyLoadedPlaylist(Audio95253.this.playlist);
                    Audio95253.this.refreshPlaylistView();
                    Audio95253.this.updateShuffleIndicator(Audio95253.this.currentShuffleMode());
                    Audio95253.this.updateRepeatIndicator(Audio95253.this.currentRepeatMode());
                    Audio95253.this.savePlaylistFile();
                    if (shouldResyncService) {
                        Audio95253.this.audioService.setPlaylist(Audio95253.this.playlist);
                        Audio95253.this.audioService.playerType = 0;
                    }
                    Audio95253.this.updateControls();
                    if (Audio95253.this.audioService != null && Audio95253.this.isPlayingCurrentPlaylist() && Audio95253.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused && Audio95253.this.blinkTimer != null) {
                        Audio95253.this.blinkTimer.start();
                    }
                }
            } else if ("com.mivorio.dev540689.app529331.Audio95253.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file: rebuilds by expanding instead.
                Audio95253.this.startPlaylistExpand();
            } else if ("com.mivorio.dev540689.app529331.Audio95253.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Expanded: the same adoption as a load, without saving or updating controls here;
                // the spinner stops even when the manager has no playlist to hand over.
                boolean shouldResyncService = false;
                if (Audio95253.this.audioService != null) {
                    shouldResyncService = (Audio95253.this.audioService.getPlaylist() == null || Audio95253.this.audioService.getPlaylist().isSamePlaylist(Audio95253.this.playlist));
                }
                final Playlist.RepeatMode currentRepeatMode = Audio95253.this.currentRepeatMode();
                final Playlist.ShuffleMode currentShuffleMode = Audio95253.this.currentShuffleMode();
                final Playlist currentPlaylist = Audio95253_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio95253.this.playlist = currentPlaylist;
                    Audio95253.this.playlist.repeatMode = currentRepeatMode;
                    Audio95253.this.playlist.shuffleMode = currentShuffleMode;
                    Audio95253.this.applyLoadedPlaylist(Audio95253.this.playlist);
                    Audio95253.this.refreshPlaylistView();
                    Audio95253.this.updateShuffleIndicator(Audio95253.this.currentShuffleMode());
                    Audio95253.this.updateRepeatIndicator(Audio95253.this.currentRepeatMode());
                    if (shouldResyncService) {
                        Audio95253.this.audioService.setPlaylist(Audio95253.this.playlist);
                        Audio95253.this.audioService.playerType = 0;
                    }
                }
                Audio95253.this.stopProgressUpdates();
            } else if ("com.mivorio.dev540689.app529331.Audio95253.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev540689.app529331.Audio95253.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an expansion error stops the spinner; the STATUS extra must name a
                // PlaylistStatus constant.
                final String statusString = intent.getStringExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);
                    switch (playlistStatus) {
                        case ERROR_SAVING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            Audio95253.this.stopProgressUpdates();
                            break;
                        }
                        case ERROR_LOADING: {
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }
}
