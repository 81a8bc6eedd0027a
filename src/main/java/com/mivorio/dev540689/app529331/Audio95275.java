package com.mivorio.dev540689.app529331;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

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
 * Implements the click listener for the control bar buttons and the adapter's item-click and
 * context-menu callbacks, so the adapter is created with this activity as both listeners.
 */
public class Audio95275 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Static, so every instance of this screen shares one helper; isParentReachable below asks it
     * about this activity with the fixed key "material".
     */
    private static MivorioActivity.ActivityHelper parentReachability = new MivorioActivity.ActivityHelper();
    @Override
    protected boolean isParentReachable() {
        return parentReachability.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from a string-array resource rather than from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * -1 means not yet resolved; onCreate fills it once from AppInfo.getAppNameResId, and the
     * share paths later pass it to AppInfo.getAppName for the fallback text.
     */
    int themeId = -1;


    private static boolean sFirstLaunch = true;
    /**
     * Permission chain state: the request code (the RINGTONE, NOTIFICATION or ALARM constant) and,
     * in the next field, the playlist row index taken from the context menu. Both must survive the
     * rationale dialog, the system permission prompt and the system write-settings screen; the
     * exits of that chain reset both to -1.
     */
    private int pendingRequestType = -1;
    private int pendingRingtoneType = -1;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved in
     * instance state and compared with the no_track string to decide whether a stop or a new
     * now-playing text may overwrite the title.
     */
    private String statusText;
    /**
     * Refreshed from PodcastPreferences at each onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;

    private Toast toast = null;

    /**
     * Tints for the control icons and texts; applyToolbarColors replaces both. The shuffle and
     * repeat indicators use inactiveColor while their mode is off and activeColor while it is on.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    private int swatchColor;
    /**
     * True from onServiceConnected until onStop unbinds or the connection reports a disconnect;
     * onStop calls unbindService only when it is set, since unbinding a connection that is not
     * bound throws IllegalArgumentException.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called so onStart does not issue a second bind while the first
     * is still pending; onStop clears it after unbinding.
     */
    private boolean bindRequested = false;

    /**
     * Feature switches checked when the context menu is built and again when its items are chosen;
     * shareMenuEnabled decides whether the toolbar share action is kept.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView trackTitleView;
    /**
     * Phase of the paused-time blink; flipped by the blinkTimer runnable on each tick.
     */
    private boolean blinkState = false;
    /**
     * Created while the activity is constructed on the main thread, so it is bound to the main
     * looper; track-info results are posted through it so dialogs and fields are touched on the UI
     * thread.
     */
    private final Handler handler = new Handler();
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private AudioCallbacks metadataLoader;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Remembers that the refresh spinner was requested before the options menu existed;
     * onCreateOptionsMenu applies it once refreshMenuItem is available.
     */
    private boolean startProgressPending;
    /**
     * Whether the refresh menu item is kept at all; it follows playlistExpandable when the
     * playlist comes from the manager service.
     */
    private boolean needRefreshAction;
    /**
     * True when the track resources describe a playlist that must be loaded or expanded through
     * Audio95275_PlaylistManager instead of being built inline; it also gates the save in onStop
     * and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from the notification; whichever of
     * onServiceConnected or refreshPlaylistAdapter can act on it first clears it, so auto-play is
     * tried at most once per launch.
     */
    private boolean startupAutoPlay;
    private int lastRotation = -1;
    /**
     * Track index from the "AutoPlayTrack" launch extra, read only when there is no saved state;
     * -1 means none, and it returns to -1 once a play attempt has used it.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * The list this screen shows. It may be swapped for the service's own instance on connect or
     * for the manager's shared instance after a load, so other code must not keep an older
     * reference.
     */
    private Playlist playlist;
    private SeekBar seekBar;

    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;

    private LocalBroadcastManager broadcastManager;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio95275_activity_title);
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

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Local broadcasts from the service and the playlist manager arrive through this manager;
        // onStart registers and onStop unregisters the receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio95275_activity_title);

        // The control bar comes from a ViewStub; NO_ID as the inflated id lets the inflated layout
        // keep its own root id, and the stub is hidden if inflation yields nothing.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Play and pause are cached in fields because setPlayPauseVisibility toggles them often;
        // the other buttons are looked up once only to attach this activity as click listener.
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

        ImageButton v = (ImageButton) findViewById(R.id.prev);
        if (v != null) {
            v.setOnClickListener(this);
        }
        v = (ImageButton) findViewById(R.id.next);
        if (v != null) {
            v.setOnClickListener(this);
        }
        v = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (v != null) {
            v.setOnClickListener(this);
        }
        v = (ImageButton) findViewById(R.id.indicator_repeat);
        if (v != null) {
            v.setOnClickListener(this);
        }

        // The recycler and its layout manager must exist before any playlist is shown, since
        // refreshPlaylistAdapter and the list-position helpers use them.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeId == -1) {
            themeId = AppInfo.getAppNameResId(this);
        }

        // A saved track-info item means the previous instance was fetching track info; together
        // with showingTrackInfo it forces a zero max age in the load request further down.
        boolean playlistAlreadyLoaded = false;
        if (savedInstanceState != null) {
            // Restores the track-info dialog state written by onSaveInstanceState under the same
            // keys, so the dialog code finds it after recreation.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                playlistAlreadyLoaded = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);


            // A restored status text is pushed straight into the title view so the bar shows it
            // before the service reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // The auto-play index is read only on a fresh start, so a rotation does not restart a
            // track.
            if (savedInstanceState == null) {
                autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            }
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Examples: opened from the launcher with no saved state gives true; recreated after a
        // rotation, or opened with fromNotification set, gives false.
        startupAutoPlay = (savedInstanceState == null) && !fromNotification;

        // While the manager is still loading or expanding, no new request is sent; the expandable
        // flags are recomputed only on a fresh start, because restored state already carries them.
        if (Audio95275_PlaylistManager.isLoadingOrExpanding(this)) {
            // the new playlist arrives in a broadcast
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio95275_track_types, R.array.Audio95275_track_files);
                needRefreshAction = playlistExpandable;
            }
            // The refresh spinner is shown only for an expansion in progress, not for a plain
            // load.
            if (Audio95275_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio95275_track_types, R.array.Audio95275_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // Max age is 0 when track info was on screen or being fetched; otherwise 86400 *
                // 1000 = 86,400,000 ms, i.e. 24 hours, sent as the MAX_AGE_MILLISECS extra.
                long maxAgeMillis = showingTrackInfo || playlistAlreadyLoaded ? 0 : 86400 * 1000;
                loadPlaylist(maxAgeMillis);
            } else {
                // Non-expandable playlists are built synchronously from the track string arrays
                // under folder "Audio95275/playlist_7", with shuffle and repeat from preferences
                // and the class name as id, the same folder and id that expandPlaylist uses.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Audio95275/playlist_7";
                Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this, R.array.Audio95275_track_files,
                        R.array.Audio95275_track_titles, R.array.Audio95275_track_descriptions,
                        R.array.Audio95275_track_types);
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.id = getClass().getName();
                playlist = tracksBuilder.build();
                refreshPlaylistAdapter();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The banner goes into the content ad layout; onDelayedAdLoad repeats this load later.
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);

        // The current display rotation is recorded in lastRotation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 asks applyToolbarColors to take the primary color from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * Picks activeColor from the argument or, for -1, from the toolbar theme's primary color; if
     * the theme attribute does not resolve, activeColor keeps its previous value. inactiveColor
     * starts equal to activeColor and becomes the theme's secondary color derived from it when the
     * attribute resolves. Transport icons, title and time texts get activeColor, while the shuffle
     * and repeat indicators start with inactiveColor until updateShuffleIcon and updateRepeatIcon
     * re-tint them for their mode.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (resId != 0)
            {
                activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, resId));
            }
        } else {
            activeColor = color;
        }
        inactiveColor = activeColor;
        int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (resId != 0)
        {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, resId), activeColor);
        }
        ImageView playImg = (ImageView) findViewById(R.id.play);
        if (playImg != null) {
            playImg.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImg = (ImageView) findViewById(R.id.pause);
        if (pauseImg != null) {
            pauseImg.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView v = (TextView) findViewById(R.id.track_title);
        if (v != null) {
            v.setTextColor(activeColor);
        }
        v = (TextView) findViewById(R.id.time_current);
        if (v != null) {
            v.setTextColor(activeColor);
        }
        ImageView v2 = (ImageView) findViewById(R.id.prev);
        if (v2 != null) {
            v2.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        v2 = (ImageView) findViewById(R.id.next);
        if (v2 != null) {
            v2.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        v2 = (ImageView) findViewById(R.id.indicator_shuffle);
        if (v2 != null) {
            v2.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        v2 = (ImageView) findViewById(R.id.indicator_repeat);
        if (v2 != null) {
            v2.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        v = (TextView) findViewById(R.id.time_total);
        if (v != null) {
            v.setTextColor(activeColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout v = (LinearLayout) findViewById(R.id.music_controls);
            if (v != null) {
                v.setBackgroundColor(this.swatchColor);
            }
        }
        applyToolbarColors(titleColor);
    }

    /**
     * Mirrors playback broadcasts from AudioService into the control bar and the list rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Events are ignored unless the service is playing this screen's playlist, so another
            // playlist's playback never changes this bar.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev540689.app529331.broadcast.STATE_CHANGED".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev540689.app529331.extra.STATE");
                intent.getIntExtra("com.mivorio.dev540689.app529331.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws NullPointerException for a missing state extra and
                // IllegalArgumentException for a name that is not a PlaybackState constant.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(status);

                switch (state) {
                    case Stopped:
                        // seekBar is nulled in onStop, so it is looked up again here before being
                        // reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        setPlayPauseVisibility(false);
                        stopBlinking();
                        // The title is cleared on stop unless it already shows the no_track text,
                        // which stays.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing shows the pause button, because the this-playlist check inside
                    // setPlayPauseVisibility already passed above, and resets the position to the
                    // start.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayPauseVisibility(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // updatePlayerUi reloads duration and position and starts the one-second
                    // progress updater.
                    case Playing:
                        updatePlayerUi();
                        setPlayPauseVisibility(true);
                        stopBlinking();

                        break;
                    // Paused shows the play button and makes the current time blink.
                    case Paused:
                        setPlayPauseVisibility(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }

                // Rows are redrawn so their play-state markers follow the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev540689.app529331.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev540689.app529331.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev540689.app529331.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.mivorio.dev540689.app529331.extra.NOW_PLAYING_TEXT");
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    title = "";
                }
                setTrackTitle(title);
            } else if ("com.mivorio.dev540689.app529331.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev540689.app529331.broadcast.ERROR".equals(action)) {
                // Service errors are shown in the title slot; a missing message leaves the title
                // unchanged.
                String errorMessage = intent.getStringExtra("com.mivorio.dev540689.app529331.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.mivorio.dev540689.app529331.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev540689.app529331.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies playlist-manager results. For LOADED and EXPANDED the new playlist is taken from the
     * manager's static shared slot rather than from the intent, and the current shuffle and repeat
     * modes are read before the field is replaced so they carry over to the new instance.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean needToAddLoadedTracks;
            Playlist.RepeatMode previousRepeatMode;
            Playlist.ShuffleMode previousShuffleMode;
            Playlist sharedPlaylist;
            String action = intent.getAction();

            if ("com.mivorio.dev540689.app529331.Audio95275.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before syncServicePlaylist runs: the service gets the new list here only
                // if it had no playlist or was holding this same playlist.
                needToAddLoadedTracks = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                previousRepeatMode = getRepeatMode();
                previousShuffleMode = getShuffleMode();
                sharedPlaylist = Audio95275_PlaylistManager.getSharedPlaylist();
                if (sharedPlaylist != null) {
                    playlist = sharedPlaylist;
                    playlist.repeatMode = previousRepeatMode;
                    playlist.shuffleMode = previousShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Only the LOADED path calls savePlaylist; expandPlaylist already asks the
                    // manager for a save through its SAVE_AFTER_EXPANDING extra.
                    savePlaylist();
                    if (needToAddLoadedTracks) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    updatePlayerUi();
                    // If the service is paused on this playlist, blinking resumes for the reloaded
                    // screen.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        AudioService.PlaybackState state = audioService.getPlaybackState();
                        if (state == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev540689.app529331.Audio95275.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to rebuilding the playlist from resources through
                // expansion.
                expandPlaylist();
            } else if ("com.mivorio.dev540689.app529331.Audio95275.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                needToAddLoadedTracks = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                previousRepeatMode = getRepeatMode();
                previousShuffleMode = getShuffleMode();
                sharedPlaylist = Audio95275_PlaylistManager.getSharedPlaylist();
                if (sharedPlaylist != null) {
                    playlist = sharedPlaylist;
                    playlist.repeatMode = previousRepeatMode;
                    playlist.shuffleMode = previousShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (needToAddLoadedTracks) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                // The refresh spinner is removed even when no shared playlist was available.
                hideRefreshItem();
            } else if ("com.mivorio.dev540689.app529331.Audio95275.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev540689.app529331.Audio95275.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant; a missing status extra skips the switch entirely.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    // ensure that the UI is updated if expanding failed
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                    }
                }
            }
        }
    }

    // Hands a newly loaded playlist to the service, keeping the service's current track where possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Returns without touching the service when the service's list is neither equal to this
        // screen's playlist nor the same playlist as the new one. With no service playlist the new
        // one is simply handed over; otherwise its playback state is first copied so the new
        // instance reflects what the service is doing.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when it still points at the service's current
                    // item; otherwise the current item is searched in the new list by item and
                    // then by uri. Example: index -1 with the current item found at 5 in the new
                    // list gives setCurrentIndex(5); an index neither search finds is applied only
                    // if isValidIndex accepts it.
                    int oldTrackIndex = servicePlaylist.getCurrentIndex();
                    if (oldTrackIndex == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(oldTrackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            oldTrackIndex = newPlaylist.indexOf(currentItem);
                            if (oldTrackIndex == -1) {
                                oldTrackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            oldTrackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(oldTrackIndex)) {
                        newPlaylist.setCurrentIndex(oldTrackIndex);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    private static String buildEventName() {
        // Yields "audio_event": "Audio" lowered to "audio" followed by the suffix.
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        // Binding happens once per start: bindRequested blocks repeats until onStop clears it.
        // BIND_AUTO_CREATE creates the service when needed, and the intent carries the START
        // action with player type 0.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev540689.app529331.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev540689.app529331.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null, and onStop unregisters and
        // nulls it, so a start without a matching stop cannot register it twice.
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev540689.app529331.Audio95275.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev540689.app529331.Audio95275.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev540689.app529331.Audio95275.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev540689.app529331.Audio95275.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev540689.app529331.Audio95275.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Refreshes the bar from whatever service reference is held; onServiceConnected refreshes
        // it again once binding completes.
        updatePlayerUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only manager-backed playlists are refreshed on restart: an EXPANDED status reruns the
        // expansion, a SAVED status reloads the file with a 24-hour (86,400,000 ms) max age, and
        // other statuses change nothing here.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio95275_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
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
        // Scroll position and playlist state are written on each pause so restoreListPosition
        // finds them later.
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Saves the playlist unless the manager already reports saving or expanding.
        if (playlistExpandable) {
            if (!Audio95275_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        // A running cache sync is cancelled; its loop stops at the next isCancelled check.
        if (playlistSyncTask != null) {
            playlistSyncTask.cancel(true);
            playlistSyncTask = null;
        }
        // Unbinding resets both binding flags, so the next onStart binds again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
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

        // Cached views are dropped and looked up again on their next use.
        trackTitleView = null;
        seekBar = null;

        hideRefreshItem();
    }

    @Override
    public void onDestroy() {
        // The pending track-info fetch is cancelled and its item dropped before teardown.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;

        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Keys mirror those read in onCreate. The track-info scroll offset is read from the live
        // dialog view only while the dialog is showing; otherwise that key is not written and
        // onCreate falls back to 0.
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The service instance comes from the binder's serviceReference and can be null, which
            // the checks below allow for.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            updatePlayerUi();
            if (audioService != null && isPlayingThisPlaylist()) {
                AudioService.PlaybackState state = audioService.getPlaybackState();
                if (state == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }
            // Reconciles playlists: an empty or missing service playlist receives this one; an
            // instance of the same playlist replaces this screen's copy so screen and service
            // share one object and the adapter shows it; a different playlist is left playing
            // untouched.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setCachingEnabled(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 0;
                    audioService.setCachingEnabled(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // An explicit auto-play index plays unconditionally. Otherwise fresh-launch
                // auto-play starts track 0 only if the service is stopped, or paused on another
                // playlist. Example: a service paused on this same playlist keeps its paused
                // track, while a stopped service starts track 0.
                if (autoPlayTrackIndex >= 0) {
                    playTrackAt(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    startupAutoPlay = false;
                } else if (startupAutoPlay) {
                    boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                        playTrackAt(0);
                    }
                    startupAutoPlay = false;
                }
            }
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its reference, so later calls still go
            // to that object.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // On connection the cache service first selects "audio_cache.dat" and then receives
            // loadAndMerge with this screen's cache file, in that order.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;

            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio95275_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            metadataLoader = null;
        }
    };

    private void expandPlaylist() {
        // Sends an EXPAND request to Audio95275_PlaylistManager and shows the refresh spinner; the
        // result comes back as a PLAYLIST_EXPANDED or ERROR broadcast.
        Intent intent = new Intent("com.mivorio.dev540689.app529331.Audio95275.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio95275_PlaylistManager.class);
        // The shared slot is seeded with a playlist built without adding tracks, carrying folder,
        // source, current modes and the class-name id; it is set before startService so it is in
        // place when the request is handled.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio95275/playlist_7";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio95275_PlaylistManager.setSharedPlaylist(builder.build());

        // The manager receives resource ids rather than the arrays themselves, plus the JSON file
        // name and a flag asking for a save after expanding.
        intent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.FILES_RES_ID", R.array.Audio95275_track_files);
        intent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio95275_track_titles);
        intent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio95275_track_descriptions);
        intent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio95275_track_types);
        intent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.FILENAME", "Audio95275_playlist.json");
        intent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshItem();
    }

    private void showRefreshItem() {
        // With the menu item available, the spinner layout replaces its icon now; otherwise the
        // request is remembered until onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress_action);
            startProgressPending = false;
        } else {
            startProgressPending = true;
        }
    }

    private void hideRefreshItem() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        // The pending flag is cleared even when there is no menu item, so a later menu creation
        // does not show a stale spinner.
        startProgressPending = false;
    }

    private void refreshPlaylistAdapter() {
        // Nothing to do before onCreate has set up the recycler.
        if (recyclerView == null) {
            return;
        }

        // The first call creates the adapter with this activity as item-click and context-menu
        // listener; later calls only swap its playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio95275));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // The saved scroll position is applied after every adapter update.
        restoreListPosition();
        // Auto-play runs here only when the service is already bound; before that,
        // onServiceConnected handles it. Unlike the connection path, an explicit index here plays
        // only when the service is stopped or paused on another playlist.
        if (playlist != null && audioService != null) {
            boolean autoPlay = false;
            if (autoPlayTrackIndex >= 0) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                autoPlay = audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist);
                if (autoPlay) {
                    playTrackAt(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else if (startupAutoPlay) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                autoPlay = audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist);
                if (autoPlay) {
                    playTrackAt(0);
                }
            } else {
                return;
            }
            // Clearing it after either branch keeps auto-play to one attempt.
            startupAutoPlay = false;
        }
    }

    @Override
    public final void onItemClick(int index) {
        // Negative indices are ignored.
        if (index < 0) {
            return;
        }
        playTrackAt(index);
        buildEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Audio", "Play", "Audio95275");
    }

    private void playTrackAt(int index) {
        // The playlist cursor moves even when no adapter or service is available to start
        // playback.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // The item is fetched through the adapter, so nothing is sent while no adapter is
        // attached.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem i = adapter != null ? adapter.getItem(index) : null;
        if (i != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;
                audioService.setCachingEnabled(false);
                // Play goes through startService with the track index, so the service is started
                // as well as bound and can keep running after this screen unbinds.
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev540689.app529331.extra.TRACK_INDEX", index);
                startService(intent);

                // Dropping the cached title view forces setTrackTitle to look it up again.
                trackTitleView = null;

                // If not yet bound, the same play intent is used to bind; otherwise the bar is
                // refreshed right away.
                if (serviceBound == false) {
                    bindRequested = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlayerUi();
                }
            }
        }
    }

    private SharedPreferences getPreferences3() {
        // Shuffle and repeat modes live in this named private file, separate from getPreferences,
        // which holds the list position and playback state for this activity.
        return this.getSharedPreferences("com.mivorio.dev540689.app529331.AudioActivity",
                Context.MODE_PRIVATE);
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        // Order: service, local playlist, icon, stored preference, then toast. commit updates the
        // stored value before returning, so the next getRepeatMode reads the new mode.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences settings = getPreferences3();
        if (null != settings) {
            SharedPreferences.Editor editor = settings.edit();
            if (null != editor) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (null != toastMessage && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        // Turning shuffle on reshuffles this screen's playlist; turning it off only changes the
        // mode and does not reorder anything here.
        Playlist servicePlaylist = null;
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        // The service's list is reshuffled only when there is no local playlist or hasSameOrder
        // reports an order different from it.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences settings = getPreferences3();
        if (null != settings) {
            SharedPreferences.Editor editor = settings.edit();
            if (null != editor) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (null != toastMessage && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        // The stored preference wins. loadRepeatMode returns OFF's name as default for a missing
        // key, so the playlist and service fallbacks are reached only if getSharedPreferences
        // returns null, with OFF as the last resort.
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

    private Playlist.ShuffleMode getShuffleMode() {
        // Same precedence as getRepeatMode, with SEQUENTIAL as the stored default and last resort.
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
        SharedPreferences settings = getPreferences3();
        // Enum.valueOf throws IllegalArgumentException if the stored string is not a RepeatMode
        // name.
        return null != settings ? Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences settings = getPreferences3();
        return null != settings ? Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    private void restoreListPosition() {
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (null != settings) {
            // Defaults to the top row when no position was saved.
            int listIndex = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // Worked case: if no row is completely visible, NO_POSITION becomes 0, so the list
            // later reopens at its top.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (null != settings) {
                SharedPreferences.Editor editor = settings.edit();
                if (null != editor) {
                    editor.putInt("listIndex", listIndex);
                    // Playback state and current index are stored next to the scroll position only
                    // when a playlist exists.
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

        // When sharing is enabled the share item is forced into the toolbar with its icon;
        // otherwise it is removed from the menu.
        if (shareMenuEnabled) {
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

        // Keeping the refresh item stores it in refreshMenuItem so the spinner helpers can reach
        // it, and a spinner requested earlier is applied now; otherwise the field is cleared so
        // those helpers only touch the pending flag.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
                showRefreshItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Delegates to the base class's three-argument overload with the same inflater and menu.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu subMenu = shuffleMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode previousShuffleMode = getShuffleMode();
                MenuItem shuffleSubMenuItem;
                // Any shuffle mode other than SEQUENTIAL checks the "on" entry.
                switch (previousShuffleMode) {
                    case SEQUENTIAL:
                        shuffleSubMenuItem = subMenu.findItem(R.id.shuffle_mode_off);
                        break;
                    default:
                        shuffleSubMenuItem = subMenu.findItem(R.id.shuffle_mode_on);
                        break;
                }
                if (shuffleSubMenuItem != null) {
                    shuffleSubMenuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu subMenu = repeatMenuItem.getSubMenu();
            if (subMenu != null) {
                // Repeat modes map to their entries, and anything unexpected checks "off".
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatSubMenuItemId;
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatSubMenuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatSubMenuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        repeatSubMenuItemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem repeatSubMenuItem = subMenu.findItem(repeatSubMenuItemId);
                if (repeatSubMenuItem != null) {
                    repeatSubMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.refresh:
                // save listIndex because playlist will be reloaded
                saveListPosition();
                // The refresh action reruns the full expansion, which also shows the spinner until
                // the result arrives.
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Audio", "Refresh", "Audio95275");
                handled = true;
                break;
            case R.id.share: {
                // Share text prefers the service's now-playing text and, when the item allows it,
                // the item's uri; without a service track it formats the playlist's current item;
                // when both give nothing it names the app.
                String listeningTo = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        listeningTo = getString(R.string.listening_to, title);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.showsUrl()) {
                        if (listeningTo.length() > 0) {
                            listeningTo += " ";
                        }
                        listeningTo += item1.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    listeningTo = formatNowPlaying(currentItem);
                }
                if (listeningTo.length() == 0) {
                    listeningTo = getString(R.string.listening_to, AppInfo.getAppName(this, themeId));
                }

                // Sends the text through a plain-text ACTION_SEND intent.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listeningTo);

                startActivity(intent);

                handled = true;
            }
            break;
            case R.id.goto_current_track: {
                // This action only reports that there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
            }
            break;
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                handled = true;
            }
            break;
            // Shuffle choices leave handled false, so after setting the mode the item also reaches
            // super.onOptionsItemSelected.
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            }
            break;
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            }
            break;
            case R.id.repeat_mode_off: {
                // Repeat choices take effect and count as handled only when a playlist exists.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
            }
            break;
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
            }
            break;
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
            }
            break;
        }

        // Items not handled above go to the base class, whose result is returned.
        if (!handled) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    private boolean isPlayingThisPlaylist() {
        // The gate used throughout: the service must be known and hold the same playlist as this
        // screen, as judged by isSamePlaylist.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int index) {
        // Builds the per-row menu: each entry's item id carries the row index and its group id the
        // action, which onContextItemSelected decodes (6 track info, 1 ringtone, 2 notification, 3
        // alarm, 4 share).
        if (playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            return;
        }

        // A row whose item is null gets a generic header and no track-info entry, but still the
        // sound and share entries.
        AudioItem i = playlist.getItem(index);
        if (i != null) {
            menu.setHeaderTitle(i.title);
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry appears only on devices that report telephony.
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int menuIndex = item.getItemId();
        // Items whose id is -1 carry no row index and go straight to the base class.
        if (menuIndex == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 6: {
                if (playlist != null) {
                    AudioItem i = playlist.getItem(menuIndex);
                    if (i != null) {
                        // The chosen item is stored for onPrepareDialog, which starts the metadata
                        // fetch when the progress dialog is prepared.
                        trackInfoItem = i;
                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
            }
            break;
            case 1:
                // Sound entries first need the system write-settings permission; once that is
                // held, the storage permission is requested, and the sound is set when both are
                // granted.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(RINGTONE_PERMISSION_REQUEST, menuIndex);
                    } else {
                        requestWriteSettingsPermission(RINGTONE_PERMISSION_REQUEST, menuIndex);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(NOTIFICATION_PERMISSION_REQUEST, menuIndex);
                    } else {
                        requestWriteSettingsPermission(NOTIFICATION_PERMISSION_REQUEST, menuIndex);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(ALARM_PERMISSION_REQUEST, menuIndex);
                    } else {
                        requestWriteSettingsPermission(ALARM_PERMISSION_REQUEST, menuIndex);
                    }
                }
                break;
            case 4:
                if (shareEnabled) {
                    Intent intent = null;
                    String listeningTo;

                    // Shares a formatted description of the chosen row rather than of the playing
                    // track; a missing playlist or item shows an error toast and nothing is sent.
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(menuIndex);
                        if (currentItem != null) {
                            listeningTo = formatNowPlaying(currentItem);
                            if (listeningTo.length() == 0) {
                                listeningTo = getString(R.string.listening_to, AppInfo.getAppName(this, themeId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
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
                break;
            case 11: /* download, then play */
                // Download-then-play for a downloadable, non-live item: a PendingIntent that plays
                // this index on AudioService, with playlist id, manager prefix and title, is
                // attached to the download request.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(menuIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code from IdGenerator, because
                        // PendingIntents whose intents match and share a request code are the same
                        // token, and extras are not part of that match.
                        int playTrackRequestId = IdGenerator.next();
                        Playlist pl = playlist;
                        String title = audioItem.title;

                        Intent playTrackIntent = new Intent("com.mivorio.dev540689.app529331.audio.action.PLAY", null, this, AudioService.class);
                        playTrackIntent.putExtra("com.mivorio.dev540689.app529331.extra.TRACK_INDEX", menuIndex);
                        playTrackIntent.putExtra("com.mivorio.dev540689.app529331.extra.PLAYER_TYPE", 0);
                        if (pl != null) {
                            playTrackIntent.putExtra("com.mivorio.dev540689.app529331.extra.PLAYLIST_ID", pl.id);
                        }
                        playTrackIntent.putExtra("com.mivorio.dev540689.app529331.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio95275_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playTrackIntent.putExtra("com.mivorio.dev540689.app529331.extra.TITLE", title);
                        }
                        // A nested PendingIntent carries the manager's load intent for the
                        // playlist JSON file alongside the play request.
                        Intent playlistIntent = Audio95275_PlaylistManager.createLoadIntent(this, "Audio95275_playlist.json");
                        playTrackIntent.putExtra("com.mivorio.dev540689.app529331.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), playlistIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this, playTrackRequestId,
                                playTrackIntent, 0);
                        if (pendingIntent != null) {
                            // Uses the bound cache service when available; otherwise the same
                            // request is sent as a DOWNLOAD intent with AUTOPLAY true.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev540689.app529331.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev540689.app529331.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev540689.app529331.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev540689.app529331.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                            buildEventName();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent("Audio", "Play", "Audio95275");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Plain download, with AUTOPLAY false when sent as an intent.
            case 12: /* download */
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(menuIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev540689.app529331.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev540689.app529331.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev540689.app529331.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case 13: /* cancel download */
                // Cancelling needs the bound cache service; without it nothing happens.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(menuIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Groups 14 and 15 both play the row through playTrackAt.
            case 14: /* play */
                playTrackAt(menuIndex);
                buildEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Audio", "Play", "Audio95275");
                break;
            case 15: /* play */
                playTrackAt(menuIndex);
                buildEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Audio", "Play", "Audio95275");
                break;
            case 16: /* pause */
                // Pause and stop act only when the row is the current track of the playlist the
                // service is playing.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuIndex)) {
                    audioService.playerType = 0;
                    audioService.setCachingEnabled(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17: /* stop */
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuIndex)) {
                    audioService.playerType = 0;
                    audioService.setCachingEnabled(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case 18: /* rewind */
                // Rewind seeks the service to 0 for the current row of the playing playlist and
                // resets the row's saved progress when the cache service is bound; rows are
                // redrawn only when something changed.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuIndex)) {
                        audioService.playerType = 0;
                        audioService.setCachingEnabled(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemUri(menuIndex), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getItemUri(menuIndex), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19: /* delete download */
                // Deleting uses the bound cache service or, without it, a DELETE intent for the
                // same uri.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(menuIndex);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev540689.app529331.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev540689.app529331.extra.FROM_URI", audioItem.uri);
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

    /**
     * Request codes 1 to 3 double as pendingRequestType values and select the sound type in
     * onRequestPermissionsResult; 50 identifies the return from the write-settings screen in
     * onActivityResult.
     */
    private static final int RINGTONE_PERMISSION_REQUEST = 1;
    private static final int NOTIFICATION_PERMISSION_REQUEST = 2;
    private static final int ALARM_PERMISSION_REQUEST = 3;
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST = 50;

    private void requestStoragePermission(int requestCode, int menuIndex) {
        // The request is recorded first so the rationale dialog and the asynchronous result
        // callbacks know what to set.
        pendingRequestType = requestCode;
        pendingRingtoneType = menuIndex;

        if (ContextCompat.checkSelfPermission(this, WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system suggests a rationale, the dialog explains first and its OK button
            // issues the request with the recorded code; Cancel, other buttons or dismissing
            // clears the pending state.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, WRITE_EXTERNAL_STORAGE)) {
                showPermissionRationale(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio95275.this,
                                                new String[]{WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestType = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingRingtoneType = -1;
                            }
                        });
            } else {
                // Without a rationale the permission is requested straight away and the outcome
                // arrives in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[]{WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Already granted: the sound is set immediately and the pending state cleared.
            switch (requestCode) {
                case RINGTONE_PERMISSION_REQUEST:
                    playSystemSound(menuIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_PERMISSION_REQUEST:
                    playSystemSound(menuIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_PERMISSION_REQUEST:
                    playSystemSound(menuIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestType = -1;
            pendingRingtoneType = -1;
        }
    }

    private void showPermissionRationale(String msg, DialogInterface.OnClickListener dialogClickListener, DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by its which argument.
        new AlertDialog.Builder(this).setMessage(msg).
                setPositiveButton(android.R.string.ok, dialogClickListener).
                setNegativeButton(android.R.string.cancel, dialogClickListener).
                setOnCancelListener(cancelListener).
                create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // An empty or denied result sets nothing; a grant uses the row index remembered in
        // pendingRingtoneType.
        switch (requestCode) {
            case RINGTONE_PERMISSION_REQUEST: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    playSystemSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case NOTIFICATION_PERMISSION_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    playSystemSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_PERMISSION_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    playSystemSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Pending state is cleared for every request code, including ones handed to the base
        // class.
        pendingRequestType = -1;
        pendingRingtoneType = -1;
    }

    private void requestWriteSettingsPermission(int requestCode, int menuIndex) {
        // Opens the system screen that grants write-settings access for this package, after a
        // rationale; the screen's result code is not used, since onActivityResult re-checks
        // canWriteSettings instead.
        pendingRequestType = requestCode;
        pendingRingtoneType = menuIndex;
        showPermissionRationale(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev540689.app529331"));
                                startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingRingtoneType = -1;
                    }
                });
    }

    private boolean canWriteSettings() {
        // Below API level M no runtime check applies and the method returns true; from M on it
        // depends on Settings.System.canWrite.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.System.canWrite(this)) {
                return true;
            }
        } else {
            return true;
        }
        return false;
    }

    private boolean isNewHtml(String html) {
        // True for a non-null string that differs from lastBadHtml; a null uri counts as not new.
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Text parts of the track-info dialog, saved across recreation; onPrepareDialog hides any part
     * that is null or empty.
     */
    int trackInfoScrollY;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Item whose info is being fetched; set between a request and its result, cancel or failure.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    volatile String lastBadHtml;
    /**
     * Managed dialog ids for showDialog and removeDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;
    private View trackInfoView;
    /**
     * True while the track-info dialog is on screen; its OK and cancel handlers reset it.
     */
    boolean showingTrackInfo;

    /**
     * Static entry points that take the activity explicitly; the clear helpers below each reset
     * one field and return the cleared value, 0 or null.
     */
    static void showTrackInfo(Audio95275 audio, AudioItem item, ShoutcastInfo info) {
        audio.showTrackInfo(item, info);
    }

    static int resetTrackInfoScroll(Audio95275 audio) {
        audio.trackInfoScrollY = 0;
        return 0;
    }

    static AudioItem clearPendingTrackItem(Audio95275 audio) {
        audio.trackInfoItem = null;
        return null;
    }

    static TrackInfoTask clearTrackInfoTask(Audio95275 audio) {
        audio.trackInfoTask = null;
        return null;
    }

    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        // The running task and pending item are released before the UI work is queued.
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            // Dialog and field updates are posted to the main-thread handler.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    // Stream details are used only when info is not the ShoutcastInfo.empty()
                    // instance, compared by reference. Example: item title "Radio" and song "Tune"
                    // give "Radio", two line separators, then "Tune"; an empty song title leaves
                    // just "Radio".
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String line_separator = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + line_separator + line_separator + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // The stream block stacks online status, current and unique listeners,
                        // peak listeners, maximum listeners and bitrate on separate lines.
                        trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                                line_separator +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                                line_separator +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) +
                                line_separator +
                                getString(R.string.metadata_max_listeners, info.maxListeners) +
                                line_separator +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are cleared, so those sections stay hidden; the
                    // description comes from the item and the scroll starts at the top.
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

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // Creates the two managed dialogs; the framework keeps each one until removeDialog.
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater layoutInflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case DIALOG_GET_TRACK_INFO:
                // Indeterminate progress; cancelling it aborts the fetch only when a task is
                // running, and then removes the dialog so it is created anew next time.
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    trackInfoItem = null;
                                    removeDialog(DIALOG_GET_TRACK_INFO);
                                }
                            }
                        }
                );
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // Each section's heading, divider line and text are shown together when its field
                // has text and hidden together otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // An empty title falls back to the track_has_no_title text.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleText.setText(trackInfoTitle);
                        } else {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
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
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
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
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The saved scroll offset is applied in a posted runnable, after the
                            // new text has been laid out; scrolling earlier would be limited by
                            // the old content height.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(
                                        new Runnable() {
                                            public void run() {
                                                scrollView.scrollTo(0, trackInfoScrollY);
                                            }
                                        }
                                );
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
                break;
            case DIALOG_GET_TRACK_INFO:
                // Preparing the progress dialog is what starts the fetch, so the item must be
                // stored before showDialog is called.
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    // Live streams fetch remote metadata unless their uri equals lastBadHtml, in
                    // which case the dialog is shown at once with empty stream info.
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            trackInfoItem = item;
                            Audio95275MetadataListener metadataCallback = new Audio95275MetadataListener(this, item);
                            RemoteMetadataTask task = new RemoteMetadataTask(metadataCallback);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        trackInfoItem = item;
                        Audio95275TrackInfoLoadedCallback metadataCallback = new Audio95275TrackInfoLoadedCallback(this, item);
                        // Non-live items: assets are opened from the assets folder, other items
                        // are read by FileInfoTask from their uri.
                        if (item.isAsset()) {
                            AssetMetadataTask task = new AssetMetadataTask(metadataCallback);
                            trackInfoTask = task;
                            try {
                                String trackFilename = item.uri;
                                String trackFolder = playlist != null ? playlist.folder : null;
                                String fullFilename;
                                // Example: folder "Audio95275/playlist_7" and uri "track.mp3" give
                                // "Audio95275/playlist_7/track.mp3"; a null or empty folder uses
                                // the uri alone.
                                if (trackFolder == null || "".equals(trackFolder)) {
                                    fullFilename = trackFilename;
                                } else {
                                    fullFilename = trackFolder + "/" + trackFilename;
                                }
                                // openFd throws FileNotFoundException, an IOException, for missing
                                // assets and also for compressed ones, which lands in the fallback
                                // below.
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(fullFilename)});
                            } catch (IOException e) {
                                // On failure the task and item are dropped and a fallback runnable
                                // is posted to the handler.
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Audio95275TrackInfoFallback(this, item));
                                }
                            }
                        } else {
                            FileInfoTask task = new FileInfoTask(metadataCallback);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no item to look up, an error runnable is posted instead.
                    if (handler != null) {
                        handler.post(new Audio95275TrackInfoErrorRunnable(this));
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the write-settings return is handled: if access is now granted and a request is
        // pending, the chain continues with the storage permission; otherwise the pending state is
        // cleared. The base class sees every result.
        switch (requestCode) {
            case WRITE_SETTINGS_PERMISSION_REQUEST:
                if (canWriteSettings()) {
                    if (pendingRequestType != -1 && pendingRingtoneType != -1) {
                        requestStoragePermission(pendingRequestType, pendingRingtoneType);
                    }
                } else {
                    pendingRequestType = -1;
                    pendingRingtoneType = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Counts as telephony when the manager is missing or reports any phone type other than
        // NONE.
        boolean hasTelephony = (manager == null
                || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        return hasTelephony;
    }

    private void playSystemSound(int menuIndex, int ringtoneType) {
        // Checks in order: external storage mounted, a playlist, a valid row, not a live stream,
        // and telephony for ringtones only; each failure shows a toast naming the problem.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem currentItem = playlist.isValidIndex(menuIndex) ? playlist.getItem(menuIndex) : null;
                if (currentItem != null) {

                    if (currentItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!hasTelephony()) {
                        if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                            return;
                        }
                    }
                    // The item, its playlist folder and the RingtoneManager type go to
                    // SetRingtoneService, whose result comes back as RINGTONE_SET or ERROR
                    // broadcasts.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev540689.app529331.SetRingtoneService.AUDIO_ITEM", currentItem);
                    intent.putExtra("com.mivorio.dev540689.app529331.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev540689.app529331.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private String getSoundTypeName(int ringtoneType) {
        // Maps the three RingtoneManager types to display names; any other value throws
        // IllegalArgumentException.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    private static boolean isExternalStorageMounted() {
        // Only MEDIA_MOUNTED counts; read-only mounted storage is rejected.
        String extStorageState = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(extStorageState);
    }

    private String formatNowPlaying(AudioItem currentItem) {
        // Builds the text inside the listening_to format. Example: title "Song", album "A", no
        // artist, year "1999" gives "Song (A, 1999)"; an artist "B" alone gives "Song (B)"; a uri
        // is appended after a space when showsUrl is true. With no title the uri is used; with
        // neither, the format receives an empty string.
        String listeningTo = "";
        if (currentItem != null) {
            String title = currentItem.title;
            if (title != null && title.length() > 0) {
                String album = currentItem.album;
                String artist = currentItem.artist;
                String year = currentItem.year;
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
                if (currentItem.showsUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += currentItem.uri;
                }
                listeningTo = title;
            } else {
                String url = currentItem.uri;
                if (url != null && url.length() > 0) {
                    listeningTo = currentItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, listeningTo);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            boolean isPlayingThisPlaylist;
            switch (v.getId()) {
                case R.id.play:
                    // Play first hands this screen's playlist to the service, then asks it to play
                    // the playlist's current index, or 0 without a playlist.
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        intent.putExtra("com.mivorio.dev540689.app529331.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.mivorio.dev540689.app529331.extra.PLAYER_TYPE", 0);
                        startService(intent);

                        buildEventName();
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Audio", "Play", "Audio95275");
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.prev:
                    // Previous and next go through the service when it plays this playlist;
                    // otherwise only the local cursor moves and the rows are redrawn.
                    isPlayingThisPlaylist = isPlayingThisPlaylist();
                    if (isPlayingThisPlaylist) {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else {
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.next:
                    isPlayingThisPlaylist = isPlayingThisPlaylist();
                    if (isPlayingThisPlaylist) {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else {
                        if (playlist != null) {
                            // advance is told the step is manual.
                            playlist.advance(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case R.id.indicator_shuffle: {
                    // Shuffle toggles between the two modes, with a toast for the new state.
                    Playlist.ShuffleMode mode = getShuffleMode();
                    if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                }
                break;
                case R.id.indicator_repeat: {
                    Playlist.RepeatMode mode = getRepeatMode();
                    // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, toasting each new
                    // mode.
                    switch (mode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                    }
                }
                break;
            }
        }
    }

    private PlaylistSyncTask playlistSyncTask;

    private boolean cachedFileExists(String fileName) {
        // True only with a bound cache service, a non-empty name, and a file at the path the
        // service gives for it.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    // Brings the cache states of the playlist's tracks in line with the files on storage and the player state.
    final class PlaylistSyncTask extends AsyncTask {
        Audio95275 owner;

        @Override
        protected final void onPostExecute(Object result) {
            // Redraws the rows only when the background pass changed something and the task was
            // not cancelled.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] arg0) {
            // Runs on a background thread against the owner's playlist and services, which the
            // main thread may change meanwhile; the loop checks isCancelled before each track.
            Playlist currentPlaylist = owner.playlist;
            boolean changed = false;
            // Nothing is reconciled without a playlist and a bound cache service, and the result
            // is then false.
            if (currentPlaylist != null && owner.audioCacheService != null) {
                boolean externalStorageAvailable = FileUtils.isExternalStorageAvailable();
                boolean externalStorageMounted = FileUtils.isExternalStorageMounted();
                if (owner.audioService != null) {
                    // With the service known, the current item is the service's only when it plays
                    // this playlist; otherwise AudioItem.empty() is compared instead.
                    boolean isPlayingThisPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    AudioItem currentItem = isPlayingThisPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = owner.playlist.size();
                    changed = false;
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String fileUri = item.uri;
                            boolean trackIsCurrentTrack = item.isSameTrack(currentItem);
                            // For tracked items the downloaded flag is squared with storage: a
                            // flagged item whose file is missing or whose storage is unavailable
                            // loses the flag; an unflagged item in DOWNLOADED state gets the flag
                            // if the file exists, else drops to NONE. Example: a track flagged
                            // downloaded whose file was deleted gets setItemFlag(false) and
                            // changed becomes true.
                            if (owner.audioCacheService.isTracked(fileUri)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(fileUri);
                                if (cacheItem.downloaded) {
                                    if (!(externalStorageAvailable && owner.cachedFileExists(cacheItem.fileName))) {
                                        owner.audioCacheService.setItemFlag(fileUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (externalStorageAvailable && owner.cachedFileExists(cacheItem.fileName)) {
                                        owner.audioCacheService.setItemFlag(fileUri, true);
                                    } else {
                                        owner.audioCacheService.setItemStatus(fileUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items resume downloading when storage is mounted; rows
                                // marked PLAYING or STREAMING that are not the service's current
                                // track of this playlist become STOPPED.
                                if (externalStorageMounted && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        owner.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isPlayingThisPlaylist || !trackIsCurrentTrack)) {
                                    owner.audioCacheService.setItemStatus(fileUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track of this playlist is marked STREAMING or PLAYING
                            // while playing, PAUSED while paused, and skipped in any other state.
                            if (isPlayingThisPlaylist && trackIsCurrentTrack) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setItemStatus(fileUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.audioCacheService.setItemStatus(fileUri, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!owner.audioService.isPaused()) {
                                        continue;
                                    }
                                    owner.audioCacheService.setItemStatus(fileUri, CacheItem.CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the downloaded flag and DOWNLOADED state are
                    // reconciled; changed becomes true for each tracked item that reaches an
                    // update.
                    int trackCount = owner.playlist.size();
                    changed = false;
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String fileUri = item.uri;
                            if (owner.audioCacheService.isTracked(fileUri)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(fileUri);
                                if (cacheItem.downloaded) {
                                    if (externalStorageAvailable && owner.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    owner.audioCacheService.setItemFlag(fileUri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (externalStorageAvailable && owner.cachedFileExists(cacheItem.fileName)) {
                                        owner.audioCacheService.setItemFlag(fileUri, true);
                                    } else {
                                        owner.audioCacheService.setItemStatus(fileUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService tempService = owner.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }
    }

    private void loadPlaylist(long maxAge) {
        // Asks the manager to load the JSON playlist with the given max age; the answer comes back
        // as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent intent = new Intent("com.mivorio.dev540689.app529331.Audio95275.PlaylistManager.action.LOAD", null, this,
                Audio95275_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.FILENAME", "Audio95275_playlist.json");
        intent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev540689.app529331.Audio95275.PlaylistManager.action.SAVE", null, this,
                Audio95275_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.FILENAME", "Audio95275_playlist.json");
        // The current playlist is placed in the manager's shared slot before the SAVE request is
        // sent.
        Audio95275_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    private void setPlayPauseVisibility(boolean visible) {
        // visible means playing; the pause button shows only when that holds and the service plays
        // this playlist, otherwise play shows. Example: a service playing another playlist with
        // visible true still shows play.
        boolean isPlay = visible && isPlayingThisPlaylist();
        ImageButton ib = playButton;
        if (ib == null) {
            ib = (ImageButton) findViewById(R.id.play);
            playButton = ib;
        }
        if (ib != null) {
            if (isPlay) {
                ib.setVisibility(View.GONE);
            } else {
                ib.setVisibility(View.VISIBLE);
            }
        }
        ib = pauseButton;
        if (ib == null) {
            ib = (ImageButton) findViewById(R.id.pause);
            pauseButton = ib;
        }
        if (ib != null) {
            if (isPlay) {
                ib.setVisibility(View.VISIBLE);
            } else {
                ib.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton iv = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            switch (shuffleMode) {
                // default sits before SEQUENTIAL so unknown modes fall into the off look; SHUFFLE
                // keeps the current drawable and only switches to activeColor.
                default:
                case SEQUENTIAL: {
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                }
                break;
                case SHUFFLE: {
                    iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                }
                break;
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView v = (ImageView) findViewById(R.id.indicator_repeat);
        if (v != null) {
            switch (repeatMode) {
                default:
                case OFF: {
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    v.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                }
                break;
                case ONE_TRACK: {
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                }
                break;
                case ALL_TRACKS: {
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The second setColorFilter replaces the first, so ALL_TRACKS ends with the
                    // activeColor tint like ONE_TRACK but with the plain repeat drawable.
                    v.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                }
                break;
            }
        }
    }

    private void showToast(String message) {
        if (null != message && message.length() > 0) {
            // One Toast is created lazily and reused, so each message replaces the text of that
            // same toast.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setTotalTimeText(String text) {
        // Text setters cache their view on the first successful lookup; onStop clears only the
        // title and seek bar references.
        TextView v = totalTimeView;
        if (v == null) {
            v = (TextView) findViewById(R.id.time_total);
            totalTimeView = v;
        }
        if (v != null) {
            v.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        TextView v = currentTimeView;
        if (v == null) {
            v = (TextView) findViewById(R.id.time_current);
            currentTimeView = v;
        }
        if (v != null) {
            v.setText(text);
        }
    }

    private void setTrackTitle(String text) {
        // statusText is updated even when the title view cannot be found.
        this.statusText = text;
        TextView titleView = trackTitleView;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
            trackTitleView = titleView;
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    // toggles the current time display on and off while paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        public void run() {
            // Reads the cached current-time view, so nothing blinks until setCurrentTimeText has
            // cached it; blinkState flips only when the view exists.
            TextView currentTimeView = Audio95275.this.currentTimeView;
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

    private void stopBlinking() {
        // Forces the time visible after stopping, so a stop during the hidden phase does not leave
        // it hidden; skipped while the time view is not cached.
        if (null != blinkTimer && null != currentTimeView) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Stops when the service is unknown or the seek bar reference was cleared in onStop.
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }
            int currentPosition = audioService.getCurrentPosition();
            if (currentPosition != -1) {
                seekBar.setProgress(currentPosition);
                setCurrentTimeText(TimeFormatter.format(currentPosition));
            } else {
                // A position of -1 shows 0:00; the seek bar itself clamps the -1 progress to its
                // minimum.
                seekBar.setProgress(currentPosition);
                setCurrentTimeText("0:00");
            }
            // Reposts itself every 1000 ms only while the service reports playing, so pausing or
            // stopping ends the loop at its next run.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    private void updatePlayerUi() {
        // Re-finds the seek bar on each call and stores it back into seekBar.
        SeekBar sb = (SeekBar) findViewById(R.id.seekbar);
        seekBar = sb;
        if (sb != null) {
            // For this playlist on the service: enable seeking, set the maximum to the track
            // duration, refresh the title when it is missing or shows no_track, then show position
            // and total length.
            if (audioService != null && isPlayingThisPlaylist()) {
                sb.setEnabled(true);
                if (audioService.hasTrack()) {
                    int duration = audioService.getDuration();
                    sb.setMax(duration);
                    TextView titleView = trackTitleView;
                    if (titleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        sb.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        sb.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // Starts the progress loop while playing.
                    if (audioService.isPlaying()) {
                        sb.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    sb.setProgress(0);
                }
                // A fresh listener is set on each call; only user drags seek, and only while this
                // playlist is playing, though the time text follows the drag in either case.
                sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar arg0, int progress,
                                                  boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar arg0) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar arg0) {
                    }

                });
                // Play or pause follows the service's playing flag.
                setPlayPauseVisibility(audioService.isPlaying());

            } else {
                // Otherwise the bar resets to the no-track state and the rows are redrawn.
                sb.setEnabled(false);
                sb.setProgress(0);
                setPlayPauseVisibility(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
