/*
 * Drives an audio playlist screen: it builds or loads a Playlist, shows it in a RecyclerView
 * through PlaylistAdapter, and sends play, pause, stop, next and previous requests to AudioService
 * as start intents, while also binding to that service to read position, duration and state
 * directly. onStart binds the service and registers three local broadcast receivers, and onStop
 * unbinds and unregisters them, so service-backed fields can be null outside that window. An
 * expandable playlist is loaded or expanded by Audio95297_PlaylistManager, whose broadcasts
 * replace the activity's playlist and pass it on to the service. Context-menu actions set system
 * sounds after a permission chain, show a track-info dialog filled by background tasks, share
 * text, or act on the download cache.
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
 * The activity listens for its own control buttons, for row taps and for row context menus;
 * refreshPlaylistView passes this instance to PlaylistAdapter in all three roles.
 */
public class Audio95297 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean ready = true;
    /**
     * Shared by every instance of this screen; isParentReachable asks it whether the parent screen
     * can be reached.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();
    /**
     * -1 means the app-name resource has not been looked up yet; onCreate resolves it once, and
     * the share actions use it for their fallback text.
     */
    int appNameResId = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    /**
     * Set only by cacheConnection; while it is null, the cache actions in onContextItemSelected
     * start AudioCacheService with an intent instead of calling it directly.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Any running cache-reconciliation task; onStop cancels it and clears the field so a finished
     * or cancelled task is never reused.
     */
    private PlaylistCacheTask cacheTask;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * True only on a fresh creation that did not come from the notification; the first path that
     * sees the playlist and a bound service consumes it and resets it to false.
     */
    private boolean autoPlayOnCreate;
    /**
     * Track index requested through the "AutoPlayTrack" extra, or -1 for none; it is read only
     * when there is no saved state, and it is reset to -1 once a track has been started.
     */
    private int autoPlayTrack = -1;
    /**
     * Request code (1 ringtone, 2 notification, 3 alarm) and track index carried across the
     * settings screen and the permission dialogs; every outcome puts both back to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Null until it is built from resources or delivered by the playlist manager; after binding it
     * may become the very instance the service holds, so changes to its index or state are shared.
     */
    private Playlist playlist;
    /**
     * Re-read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private AudioService audioService;
    /**
     * Set when the activity is retained for a configuration change and cleared again on the next
     * onPause.
     */
    private boolean configChanging;
    private Toast toast = null;
    private int primaryColor = -536870913;
    private int accentColor = -536870913;
    /**
     * Toolbar colour applied as the background of the music controls bar in onToolbarSwatchReady.
     */
    private int toolbarAccentColor;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView titleView;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    /**
     * serviceBound is true between onServiceConnected and an unbind or disconnect; serviceBinding
     * marks a bind request already sent, so onStart does not issue a second bindService before the
     * callback arrives.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Whether the track arrays hold entries that must be expanded by the playlist manager; it
     * decides between the load/expand path and building the list from resources, and it is saved
     * across recreation.
     */
    private boolean playlistExpandable;
    /**
     * The toolbar refresh item, captured when the options menu is created; it is null before that,
     * or when the refresh action is removed.
     */
    private MenuItem refreshItem;
    /**
     * Records that the refresh spinner was asked for before the menu existed, so
     * onCreateOptionsMenu can show it late.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    /**
     * Feature switches checked both when the context menu is built and when an item is handled;
     * all of them start enabled.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Next visibility for the current-time text on the blink timer's following tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed, so its posts run on the main thread; track-info
     * results are routed through it before any dialog work.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display as read in onCreate; it stays -1 if no display is returned.
     */
    private int displayRotation = -1;
    /**
     * Connection for AudioService; its connect callback reconciles the activity's playlist with
     * the service's and performs any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder hands over a reference through get(), which may yield null; that is why
            // every later step here tests audioService.
            Audio95297.this.audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            Audio95297.this.serviceBound = true;

            // Runs before the playlist reconciliation below, so the seek bar and title reflect the
            // service as it stood when the bind completed.
            Audio95297.this.refreshPlaybackUi();

            // A paused track on this same playlist resumes the blinking time display that onStop's
            // view reset would otherwise leave idle.
            if (Audio95297.this.audioService != null && Audio95297.this.isCurrentPlaylistPlaying()
                    && Audio95297.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (Audio95297.this.blinkHelper != null) {
                    Audio95297.this.blinkHelper.start();
                }
            }

            if ((Audio95297.this.playlist != null) && (Audio95297.this.audioService != null)) {
                // Get the playlist the audio service is using and see if it is the same as ours.
                Playlist audioServiceList = Audio95297.this.audioService.getPlaylist();

                // A service with no tracks receives this activity's list, so controls pressed
                // later act on the tracks shown on screen.
                if ((audioServiceList == null) || (audioServiceList.size() == 0)) {
                    // Pass the audio service our playlist.
                    Audio95297.this.audioService.setPlaylist(Audio95297.this.playlist);

                    Audio95297.this.audioService.playerType = 0;

                    Audio95297.this.audioService.setCachingEnabled(false);

                } else if (Audio95297.this.playlist.isSamePlaylist(audioServiceList)) {
                    // Update activity's playlist to new reference.
                    Audio95297.this.playlist = audioServiceList;

                    Audio95297.this.audioService.playerType = 0;

                    Audio95297.this.audioService.setCachingEnabled(false);

                    // Refresh the UI.
                    PlaylistAdapter adapter = (PlaylistAdapter) Audio95297.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(audioServiceList);
                    }
                }

                // Unlike refreshPlaylistView, a requested track index plays here whatever state
                // the service is in.
                if (Audio95297.this.autoPlayTrack >= 0) {
                    Audio95297.this.playTrackAt(Audio95297.this.autoPlayTrack);
                    Audio95297.this.autoPlayTrack = -1;
                    Audio95297.this.autoPlayOnCreate = false;
                } else if (Audio95297.this.autoPlayOnCreate) {
                    // The first track plays only if the service is stopped, or paused on a
                    // different playlist; a paused session of this same list is left alone.
                    boolean activityAndServiceLists = Audio95297.this.playlist.isSamePlaylist(Audio95297.this.audioService.getPlaylist());

                    if (Audio95297.this.audioService.isStopped() ||
                            (Audio95297.this.audioService.isPaused() && !activityAndServiceLists)) {
                        // Start playback on first track.
                        Audio95297.this.playTrackAt(0);
                    }
                    Audio95297.this.autoPlayOnCreate = false;
                }

            }

            // Indicators are refreshed after binding because getShuffleMode and getRepeatMode can
            // fall back to the service's modes when preferences are unavailable.
            Audio95297.this.updateShuffleIndicator(Audio95297.this.getShuffleMode());

            Audio95297.this.updateRepeatIndicator(Audio95297.this.getRepeatMode());

        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            Audio95297.this.serviceBound = false;
        }
    };
    /**
     * Connection for the cache service: on connect it selects the shared cache file, then merges
     * this screen's own cache file into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Audio95297.this.cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            Audio95297.this.cacheBound = true;

            Audio95297.this.cacheService.selectCache("audio_cache.dat");

            Audio95297.this.cacheService.loadAndMerge("Audio95297_cache.dat");

        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            Audio95297.this.cacheBound = false;
            // Drops the callbacks object together with the connection, so nothing keeps a
            // reference into a cache service that has gone away.
            Audio95297.this.pendingCallbacks = null;
        }
    };
    /**
     * Each tick flips the current-time text between visible and invisible, producing the blinking
     * shown while playback is paused; stopBlinking halts the timer and leaves the text visible.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public void run() {

            if (Audio95297.this.currentTimeView == null) {
                return;
            }

            // The text is shown when blinkVisible is true and then the flag flips, so successive
            // ticks alternate visible, invisible, visible.
            if (Audio95297.this.blinkVisible) {
                Audio95297.this.currentTimeView.setVisibility(View.VISIBLE);
            } else {
                Audio95297.this.currentTimeView.setVisibility(View.INVISIBLE);
            }

            // Toggle
            Audio95297.this.blinkVisible = !Audio95297.this.blinkVisible;
        }
    });
    /**
     * Polls the bound service once a second for the current position and mirrors it into the seek
     * bar and the elapsed-time text.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {

            if (Audio95297.this.audioService == null) {
                return;
            }

            if (Audio95297.this.seekBar == null) {
                return;
            }

            int currentPosition = Audio95297.this.audioService.getCurrentPosition();

            // -1 is the service's signal for an unknown position; the text then reads 0:00 rather
            // than formatting a negative time.
            if (currentPosition != -1) {
                Audio95297.this.seekBar.setProgress(currentPosition);
                Audio95297.this.setCurrentTimeText(TimeFormatter.format(currentPosition));
            } else {
                Audio95297.this.seekBar.setProgress(currentPosition);
                Audio95297.this.setCurrentTimeText("0:00");
            }

            // If the track is still playing, post the runnable to run again in 1 sec.
            if (Audio95297.this.audioService.isPlaying()) {
                Audio95297.this.seekBar.postDelayed(Audio95297.this.progressRunnable, 1000L);
            }
        }
    };

    /**
     * Last title text passed to setTitleText; it is saved in the bundle and restored in onCreate,
     * and it is compared against the no-track string to decide when to overwrite the title.
     */
    private String statusText;

    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCallbacks pendingCallbacks;

    /**
     * True while the track-info dialog is meant to be shown; the dialog's OK button and cancel
     * listener clear it, and onSaveInstanceState stores it.
     */
    boolean showingTrackInfo;
    /**
     * Inflated by onCreateDialog(2) and reused by onPrepareDialog and onSaveInstanceState to reach
     * the scroll view and text fields.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info text; it is restored by a post after the dialog is
     * laid out.
     */
    int trackInfoScrollY;


    /**
     * Fields shown by the track-info dialog; onTrackInfoReady fills them, onPrepareDialog(2) hides
     * each section whose value is null or empty, and the bundle carries them across recreation.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;

    /**
     * Item whose information is being fetched; while it is non-null, onCreate treats the
     * track-info flow as active and chooses a 0 load age instead of 24 hours.
     */
    AudioItem pendingItem;
    /**
     * Background task fetching track information; the progress dialog's cancel listener and
     * onDestroy cancel it.
     */
    TrackInfoTask infoTask;
    /**
     * URI compared in isMetadataChanged to decide whether remote stream metadata should be
     * fetched; volatile makes a write from one thread visible to reads on another.
     */
    volatile String lastBadHtml;

    /**
     * Static entry points that let other classes in the package act on a given activity instance;
     * this one forwards a finished lookup to onTrackInfoReady.
     */
    static void showTrackInfo(Audio95297 audio, AudioItem item, ShoutcastInfo info) {
        audio.onTrackInfoReady(item, info);
    }

    /**
     * Resets the saved scroll offset and returns the new value, 0, so a caller can use it inside
     * an expression.
     */
    static int resetTrackInfoScroll(Audio95297 audio) {
        audio.trackInfoScrollY = 0;
        return 0;
    }

    /**
     * Clears the pending item and returns the new value, null.
     */
    static AudioItem clearPendingTrackItem(Audio95297 audio) {
        audio.pendingItem = null;
        return null;
    }

    /**
     * Forgets the info task and returns the new value, null.
     */
    static TrackInfoTask clearTrackInfoTask(Audio95297 audio) {
        audio.infoTask = null;
        return null;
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
        return this.getString(R.string.Audio95297_activity_title);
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
        this.setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        this.setToolbarTitle(R.string.Audio95297_activity_title);

        // The stub is swapped for the music_controls layout; with View.NO_ID as inflated id, the
        // inflated root keeps the id from its own layout, which onToolbarSwatchReady later looks
        // up.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            View inflatedView = stub.inflate();
            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only when their field is still null; setPlayPauseVisible uses the
        // same lazy lookup, so either order of calls works.
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The RecyclerView is used here without a null check, so the audio_main layout must
        // contain R.id.recycler.
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        if (this.appNameResId == -1) {
            this.appNameResId = AppInfo.getAppNameResId(this);
        }

        // Local flag that also becomes true when a track-info lookup was in progress at save time,
        // even if the dialog itself was not yet showing.
        boolean showingTrackInfo = false;


        if (savedInstanceState != null) {

            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = this.showingTrackInfo;

            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            if (this.pendingItem != null) {
                showingTrackInfo = true;
            }

            this.trackTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackYear = savedInstanceState.getString("TrackInfoYear");
            this.trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The restored title is reapplied at once, so the header is not left blank until the
            // service binds.
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTitleText(this.statusText);
            }

            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;

        Intent intent = this.getIntent();

        if (intent != null) {
            // The auto-play extra is honoured only on a fresh creation; after recreation the
            // bundle path applies, and the same extra is not replayed.
            if (savedInstanceState == null) {
                this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            }

            fromNotification = intent.getBooleanExtra("fromNotification", false);

        }

        // Auto play first time we're created, unless user returning from notification
        this.autoPlayOnCreate = (savedInstanceState == null) && !fromNotification;

        // While the manager is already loading or expanding, no second request is sent; its
        // broadcast will deliver the playlist through PlaylistManagerReceiver.
        if (!Audio95297_PlaylistManager.isLoadingOrExpanding(this)) {

            // Create/Restore playlist
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio95297_track_types, R.array.Audio95297_track_files);

            if (this.playlistExpandable) {
                // Playlist is expandable so show refresh button
                this.needRefreshAction = true;
                // 1000 * 60 * 60 * 24 = 86,400,000 ms, so a saved file up to a day old is
                // accepted; when track info is showing or pending, 0 is passed instead.
                long maxSavedAge = 0;

                if (!this.showingTrackInfo && !showingTrackInfo) {
                    maxSavedAge = 1000 * 60 * 60 * 24;  // 24-hour
                }

                // refresh playlist via PlaylistManager
                this.loadPlaylist(maxSavedAge);
            } else {

                // Non-expandable lists are built synchronously from the four resource arrays; the
                // folder names the asset directory that track paths are resolved against.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Audio95297/playlist_27";

                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this, R.array.Audio95297_track_files,
                        R.array.Audio95297_track_titles, R.array.Audio95297_track_descriptions,
                        R.array.Audio95297_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = this.getShuffleMode();
                resourceBuilder.repeatMode = this.getRepeatMode();
                // The class name serves as the playlist id that isSamePlaylist and the manager use
                // to tell lists apart.
                resourceBuilder.id = this.getClass().getName();

                this.playlist = resourceBuilder.build();

                this.refreshPlaylistView();
            }
        } else {
            // On a fresh start during a manager operation only the expandable flag is derived;
            // after recreation it has already been restored from the bundle.
            if (savedInstanceState == null) {
                // Create/Restore playlist

                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio95297_track_types, R.array.Audio95297_track_files);

                this.needRefreshAction = this.playlistExpandable;
            }

            // An expansion in progress shows the spinner, or defers it until the menu exists.
            if (Audio95297_PlaylistManager.isExpanding(this)) {
                this.showRefreshButton();
            }
        }

        // Use media (music) stream for volume control.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load ads
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Set initial rotation
        WindowManager windowManager = (WindowManager) this.getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        // -1 asks applyColorTheme to take its primary colour from the toolbar theme.
        this.applyColorTheme(-1);

    }

    /**
     * Tints the control bar: play, pause, previous, next, the title and both time texts use
     * primaryColor; the shuffle and repeat indicators use accentColor. -1 selects the toolbar
     * theme's primary colour; any other value is used as the primary colour directly.
     */
    private void applyColorTheme(int androidColor) {

        if (androidColor == -1) {
            int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                this.primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        } else {
            this.primaryColor = androidColor;
        }

        // Accent starts equal to primary and is replaced only when a toolbar theme attribute
        // resolves to a non-zero resource.
        this.accentColor = this.primaryColor;

        int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            this.accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResId), this.primaryColor);
        }

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }

        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }


        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }

    }

    /**
     * Called with the toolbar palette; a primary colour other than -1 becomes the control bar's
     * background, and the accent colour is passed on to applyColorTheme, where it becomes
     * primaryColor.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int accentColor) {

        if (primaryColor != -1) {
            this.toolbarAccentColor = primaryColor;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarAccentColor);
            }
        }

        this.applyColorTheme(accentColor);

    }


    /**
     * "Audio" lowercased plus "_event" gives "audio_event".
     */
    private static String getAudioEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Binds the audio service and registers the three local receivers; each registration is
     * guarded by a null field, so repeated onStart calls without an onStop between them do not
     * register twice.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;

            // The start action and player-type extra travel with the bind intent; with
            // BIND_AUTO_CREATE the service is created if needed, but bindService alone does not
            // deliver the intent to onStartCommand.
            Intent startServiceIntent = new Intent("com.mivorio.dev540689.app529331.audio.action.START", null,
                    this, AudioService.class);

            startServiceIntent.putExtra("com.mivorio.dev540689.app529331.extra.PLAYER_TYPE", 0);

            this.bindService(startServiceIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (this.audioReceiver == null) {
            // Set up receiver for events from service
            IntentFilter filter = new IntentFilter("com.mivorio.dev540689.app529331.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev540689.app529331.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev540689.app529331.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev540689.app529331.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev540689.app529331.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.audioReceiver = new AudioServiceReceiver();

            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, filter);
            }
        }

        if (this.ringtoneReceiver == null) {
            // Set up receiver for events from SetRingtoneService.
            IntentFilter filter = new IntentFilter("com.mivorio.dev540689.app529331.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev540689.app529331.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.ringtoneReceiver = new SetRingtoneReceiver();

            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if (this.playlistReceiver == null) {
            // Set up receiver for events from PlaylistManager.
            IntentFilter filter = new IntentFilter("com.mivorio.dev540689.app529331.Audio95297.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev540689.app529331.Audio95297.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev540689.app529331.Audio95297.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev540689.app529331.Audio95297.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev540689.app529331.Audio95297.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.playlistReceiver = new PlaylistManagerReceiver();

            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }

        // The UI is refreshed here even before binding completes, so without a service it shows
        // the stopped state with a disabled seek bar.
        this.refreshPlaybackUi();

    }

    /**
     * On return from the background, an expandable playlist picks up work the manager finished
     * meanwhile: an expanded status re-runs expansion, and a saved status reloads the file with a
     * one-day limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (this.playlistExpandable) {
            AdManager.refresh();

            // See if the playlist has been expanded or rewritten.
            PlaylistStatus playlistStatus = Audio95297_PlaylistManager.readStatus(this);

            if (playlistStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                // Refresh playlist from saved file
                this.loadPlaylist(1000 * 60 * 60 * 24);      // 1-day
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
     * The list position is saved on every pause, so restoreListPosition after a reload or
     * recreation returns to the same row.
     */
    @Override
    public void onPause() {
        super.onPause();

        this.saveListPosition();

        this.configChanging = false;

    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    }

    /**
     * Order matters here: the playlist is handed to the manager for saving while it is still
     * current, then the service is unbound and the receivers are removed, so no broadcast reaches
     * an activity that has stopped.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Save playlist changes.
        if (this.playlistExpandable && !Audio95297_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }


        if (this.serviceBound) {
            // Detach from service.
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }

        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // Dropping the cached views forces fresh lookups later; a null titleView also makes
        // refreshPlaybackUi rewrite the title from the service.
        this.titleView = null;

        this.seekBar = null;

        // The spinner is cleared because its completion broadcast cannot arrive once the receivers
        // are gone; onRestart or onCreate show it again if expansion is still running.
        this.hideRefreshButton();

    }

    /**
     * Cancels any track-info lookup so its result is not delivered to a destroyed activity, then
     * drops the service reference.
     */
    @Override
    public void onDestroy() {
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }

        this.pendingItem = null;

        this.audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the activity as being retained for a configuration change.
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


    /**
     * Every key written here is read back in onCreate under the same name; a key renamed on only
     * one side would silently restore null or false.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (this.pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", this.pendingItem);
        }

        savedInstanceState.putString("LastBad7Html", this.lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

        // The scroll offset is taken from the live dialog view only while track info is showing;
        // otherwise the last stored trackInfoScrollY is not written.
        if ((this.showingTrackInfo) && (this.trackInfoView != null)) {
            // Save scroll pos.
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", this.trackTitle);
        savedInstanceState.putString("TrackInfoAlbum", this.trackAlbum);
        savedInstanceState.putString("TrackInfoArtist", this.trackArtist);
        savedInstanceState.putString("TrackInfoYear", this.trackYear);
        savedInstanceState.putString("TrackInfoShoutcast", this.trackShoutcast);
        savedInstanceState.putString("TrackInfoDescription", this.trackDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        savedInstanceState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }


    /**
     * Asks the playlist manager to expand the resource arrays into a full playlist and save it;
     * the result comes back as a PLAYLIST_EXPANDED broadcast.
     */
    private void expandPlaylist() {
        // Ask PlaylistManager to expand the list using embedded URLs
        Intent intent = new Intent("com.mivorio.dev540689.app529331.Audio95297.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Audio95297_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio95297/playlist_27";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.id = this.getClass().getName();

        // The manager receives a playlist holding folder, modes and id but no tracks; it fills
        // that playlist from the resource ids in the extras.
        Audio95297_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.FILES_RES_ID", R.array.Audio95297_track_files);
        intent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio95297_track_titles);
        intent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio95297_track_descriptions);
        intent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio95297_track_types);

        intent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.FILENAME", "Audio95297_playlist.json");
        // Saving after expansion means that a later load, for instance from onRestart, finds the
        // expanded list on disk.
        intent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);

        // Expansion can take a while, so the refresh action turns into a spinner until
        // PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
        this.showRefreshButton();
    }

    /**
     * Binds the current playlist to the list view and performs any pending auto-play once both
     * playlist and service are available.
     */
    private void refreshPlaylistView() {

        if (this.recyclerView == null) {
            return;
        }

        // The adapter is created once; later calls only swap its playlist reference, so listeners
        // and scroll state survive a reload.
        if (this.recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
                    this.playlist, R.layout.audio_list_row_audio95297);
            this.recyclerView.setAdapter(adapter);
        } else {
            // Just update adapter's playlist reference.
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        this.restoreListPosition();

        // Auto-play needs both a playlist and a bound service; when either is missing, the flags
        // stay set for onServiceConnected or a later refresh.
        if ((this.playlist != null) && (this.audioService != null)) {
            if (this.autoPlayTrack >= 0) {
                boolean activityAndServiceLists = this.playlist.isSamePlaylist(this.audioService.getPlaylist());

                // A request is honoured only when the service is stopped, or paused on a different
                // playlist, so reopening the screen does not restart a track that is paused here.
                if (this.audioService.isStopped() ||
                        (this.audioService.isPaused() && !activityAndServiceLists)) {
                    // Current track is stopped, or playlist differs. Start playing given track index.
                    this.playTrackAt(this.autoPlayTrack);
                }

                this.autoPlayTrack = -1;
            } else if (this.autoPlayOnCreate) {
                boolean activityAndServiceLists = this.playlist.isSamePlaylist(this.audioService.getPlaylist());

                if (this.audioService.isStopped() ||
                        (this.audioService.isPaused() && !activityAndServiceLists)) {
                    // Current track is stopped, or playlist differs. Start playing first track.
                    this.playTrackAt(0);
                }
            }
            else {
                // With nothing pending, the method returns here before the flag reset below.
                return;
            }

            this.autoPlayOnCreate = false;
        }
    }

    /**
     * Negative positions come from rows without a valid adapter position and are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        this.playTrackAt(position);

        Audio95297.getAudioEvent();
        this.getActivityTitleForAnalytics();
        Analytics.trackEvent("Audio", "Play", "Audio95297");

    }

    /**
     * Moves the playlist cursor to the index and asks the service to play it; the item is looked
     * up through the adapter, so nothing happens before the adapter exists or when the index has
     * no item.
     */
    private void playTrackAt(int playlistIndex) {

        if (this.playlist != null) {
            this.playlist.setCurrentIndex(playlistIndex);
        }


        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(playlistIndex) : null;


        if (item == null) {
            return;
        }

        if (this.audioService != null) {

            // The service always gets this activity's playlist before the play request, so the
            // index in the intent refers to the list on screen.
            this.audioService.setPlaylist(this.playlist);

            this.audioService.playerType = 0;

            this.audioService.setCachingEnabled(false);

            // The play action travels as a start intent carrying TRACK_INDEX; the service reads
            // the index from the intent and not from the playlist's cursor.
            Intent intent = new Intent(this.audioService.getPlayAction(), null,
                    this, this.audioService.getClass());
            // Track index.
            intent.putExtra("com.mivorio.dev540689.app529331.extra.TRACK_INDEX", playlistIndex);
            this.startService(intent);

            // Clearing the cached title view makes the next refreshPlaybackUi overwrite the title
            // with the new now-playing text.
            this.titleView = null;

            // If activity isn't attached to service...
            if (!this.serviceBound) {
                // ...bind to the service...
                this.serviceBinding = true;
                this.bindService(intent, this.audioConnection, BIND_AUTO_CREATE);
            } else {
                // ...otherwise just refresh our playback UI.
                this.refreshPlaybackUi();
            }
        }
    }

    /**
     * Gets the preferences for our player.
     */
    private SharedPreferences getPlayerPrefs() {
        // Repeat and shuffle modes live in one private preferences file shared by every screen
        // that opens this name.
        return this.getSharedPreferences("com.mivorio.dev540689.app529331.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode to the service, the activity's playlist, the indicator and the stored
     * preference; a non-empty message is shown as a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {

        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        this.updateRepeatIndicator(mode);

        SharedPreferences prefs = this.getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                // commit writes synchronously, so a getRepeatMode call right after this one reads
                // the new value.
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            this.showToast(message);
        }

    }

    /**
     * Sets the shuffle mode on both the activity's and the service's playlists; SHUFFLE reorders
     * the activity list first.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {

        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist servicePlaylist = (this.audioService != null) ? this.audioService.getPlaylist() : null;

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is reshuffled only when there is no activity playlist, or
                // when hasSameOrder reports an order different from the activity's freshly
                // shuffled one.
                if ((this.playlist == null) || (!servicePlaylist.hasSameOrder(this.playlist))) {
                    servicePlaylist.shuffle();
                }
            }
        }

        this.updateShuffleIndicator(mode);

        SharedPreferences prefs = this.getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            this.showToast(message);
        }
    }

    /**
     * The stored preference wins; the playlist, then the service, then OFF are consulted only when
     * loadRepeatMode returns null, which happens only when no preferences object is available.
     */
    private Playlist.RepeatMode getRepeatMode() {

        Playlist.RepeatMode mode = this.loadRepeatMode();

        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same precedence as getRepeatMode: preference, then playlist, then service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {

        Playlist.ShuffleMode mode = this.loadShuffleMode();

        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        // Load the repeat mode from preferences.
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = this.getPlayerPrefs();
        if (prefs != null) {
            // A missing key yields "OFF", so a present preferences file never gives null here;
            // valueOf throws IllegalArgumentException if the stored text is not a RepeatMode
            // constant name.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(
                    "REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        // Load the shuffle mode from preferences.
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = this.getPlayerPrefs();
        if (prefs != null) {
            // A missing key yields SEQUENTIAL; any stored text that is not a ShuffleMode constant
            // name makes valueOf throw.
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(
                    "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        return shuffleMode;
    }

    private void restoreListPosition() {
        // Uses the activity's own preferences file, separate from the player preferences that hold
        // the modes.
        SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            // Get scroll position.
            int listIndex = prefs.getInt("listIndex", 0);

            // Scroll to proper list position.
            if (this.layoutManager != null) {
                // The index is not checked against the list size; the layout manager receives
                // whatever was saved, 0 by default.
                this.layoutManager.scrollToPosition(listIndex);
            }

        }
    }

    private void saveListPosition() {
        if (this.layoutManager != null) {
            // The first fully visible row is saved; when none is fully visible the result is
            // NO_POSITION, which is stored as 0.
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        // Playback state and current track are saved alongside the scroll index
                        // whenever a playlist exists.
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Inflates the options menu; share is kept as an always-visible action when enabled, and the
     * refresh item is captured or removed depending on needRefreshAction.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (this.shareActionEnabled) {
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

        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);

            // A spinner requested before the menu existed is applied now that refreshItem is
            // known.
            if (this.startProgressWhenReady) {
                // Progress was requested before refresh item was created.
                this.showRefreshButton();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Checks the radio items that match the current shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleMenuItem != null) {
            SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
            if (shuffleSubMenu != null) {
                // Check the current shuffle mode.
                MenuItem modeItem = shuffleSubMenu.findItem(
                        (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
                                R.id.shuffle_mode_off :
                                R.id.shuffle_mode_on);

                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);

        if (repeatMenuItem != null) {

            SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();

                // OFF, and any mode not listed in the switch, checks the off item.
                int resId = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem modeItem = repeatSubMenu.findItem(resId);

                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        // Call base method to handle base items.
        return super.onPrepareOptionsMenu(menu);

    }

    /**
     * Repeat items act only when a playlist exists; shuffle items act without one but still leave
     * retVal false, so the base class also sees those ids.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean retVal = false;

        switch (item.getItemId()) {

            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    retVal = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    retVal = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    retVal = true;
                }
                break;

            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.stop:
                if (this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null,
                            this, this.audioService.getClass());
                    this.startService(stopIntent);
                }
                retVal = true;
                break;

            case R.id.share:

                // Share text is chosen in order: the service's now-playing text plus a URL when
                // the item shows one, then the current playlist item, then the app-name message.
                String shareText = "";

                if ((this.audioService != null) && this.audioService.hasTrack()) {
                    String title = this.audioService.getNowPlayingText();
                    // The no-track placeholder is not shared as a title; only a real now-playing
                    // text becomes "listening to" text.
                    if ((title != null) && (title.length() > 0) &&
                            (!title.equals(this.getString(R.string.no_track)))) {
                        shareText = this.getString(R.string.listening_to, title);
                    }

                    AudioItem item2 = this.audioService.getCurrentItem();
                    if ((item2 != null) && item2.showsUrl()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += item2.uri;
                    }
                } else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1)) {
                    AudioItem item2 = this.playlist.getCurrentItem();
                    shareText = this.buildListeningText(item2);
                }

                // For example, with no service track and no current playlist index, shareText
                // stays empty and becomes the listening-to message with the app name.
                if (shareText.length() == 0) {
                    shareText = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameResId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                this.startActivity(intent);

                retVal = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                retVal = true;
                break;

            case R.id.refresh:
                // The position is saved before expansion, so restoreListPosition returns to the
                // same row when the expanded list arrives.
                this.saveListPosition();

                this.expandPlaylist();

                Audio95297.getAudioEvent();
                this.getActivityTitleForAnalytics();
                Analytics.trackEvent("Audio", "Refresh", "Audio95297");
                retVal = true;
                break;

            default:
                break;
        }

        return retVal || super.onOptionsItemSelected(item);
    }

    /**
     * True only when the service is bound and playing a list with the same identity as this
     * activity's; most controls and broadcasts are gated on this test.
     */
    private boolean isCurrentPlaylistPlaying() {
        return (this.audioService != null) && (this.playlist != null) &&
                this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Builds the per-row menu; every item uses the track index as its item id, and the group id
     * picks the action: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int index) {

        // Create context menu for playlist items.
        if (this.playlist == null) {
            return;
        }

        if (!this.playlist.isValidIndex(index)) {
            return;
        }

        AudioItem item = this.playlist.getItem(index);

        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, index, Menu.NONE,
                    R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry appears only on devices that report a phone type; isPhoneCapable
        // treats a missing telephony service as capable.
        if (this.ringtoneMenuEnabled && this.isPhoneCapable()) {
            menu.add(1, index, Menu.NONE,
                    R.string.audio_context_menu_ringtone);
        }

        if (this.notificationMenuEnabled) {
            menu.add(2, index, Menu.NONE,
                    R.string.audio_context_menu_notification_sound);
        }

        if (this.alarmMenuEnabled) {
            menu.add(3, index, Menu.NONE,
                    R.string.audio_context_menu_alarm_sound);
        }

        if (this.shareMenuEnabled) {
            menu.add(4, index, Menu.NONE,
                    R.string.audio_context_menu_share);
        }
    }

    /**
     * Dispatches by group id, with the item id holding the playlist index; an id of -1 belongs to
     * other menus and goes to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        int index = item.getItemId();

        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        // Track info: the item is stored as pendingItem, and showDialog(3) opens the progress
        // dialog, whose onPrepareDialog starts the lookup.
        if (groupId == 6) {
            // Track info.
            if (this.playlist != null) {
                AudioItem audioItem = this.playlist.getItem(index);
                if (audioItem != null) {
                    this.pendingItem = audioItem;
                    this.showDialog(3);
                }
            }
            return true;
        }

        Intent navIntent = null;
        AudioItem selectedItem;

        switch (groupId) {

            // Sound actions first need write-settings access; without it the user is sent through
            // the settings screen, and onActivityResult continues with the storage check.
            case 1:
                if (this.ringtoneMenuEnabled) {
                    // Check Settings access
                    if (!this.canWriteSettings()) {
                        this.requestWriteSettingsPermission(1, index);
                    } else {
                        this.requestStoragePermission(1, index);
                    }
                }
                break;

            case 2:
                if (this.notificationMenuEnabled) {
                    // Check Settings access
                    if (!this.canWriteSettings()) {
                        this.requestWriteSettingsPermission(2, index);
                    } else {
                        this.requestStoragePermission(2, index);
                    }
                }
                break;

            case 3:
                if (this.alarmMenuEnabled) {
                    // Check Settings access
                    if (!this.canWriteSettings()) {
                        this.requestWriteSettingsPermission(3, index);
                    } else {
                        this.requestStoragePermission(3, index);
                    }
                }
                break;

            case 4:
                if (this.shareMenuEnabled) {
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(index);

                        if (audioItem != null) {
                            String shareText = this.buildListeningText(audioItem);

                            if (shareText.length() == 0) {
                                shareText = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameResId));
                            }

                            navIntent = new Intent(Intent.ACTION_SEND);
                            navIntent.setType("text/plain");
                            navIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (navIntent != null) {
                        this.startActivity(navIntent);
                    }
                }
                break;

            // Plays through the cache: the service downloads the item and then fires a pending
            // intent that starts AudioService with this track; live streams and items that are not
            // downloadable are skipped.
            case 11:
                // Play through the cache.
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(index);

                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code from IdGenerator, so a
                        // queued play intent is not merged with an earlier one for another track.
                        int requestId = IdGenerator.next();

                        Playlist currentPlaylist = this.playlist;
                        String title = audioItem.title;

                        // Create intent to play from cache, i.e. using AudioService.
                        Intent playIntent = new Intent("com.mivorio.dev540689.app529331.audio.action.PLAY",
                                null, this, AudioService.class);

                        // Track index.
                        playIntent.putExtra("com.mivorio.dev540689.app529331.extra.TRACK_INDEX", index);

                        playIntent.putExtra("com.mivorio.dev540689.app529331.extra.PLAYER_TYPE", 0);

                        // Add playlist ID so AudioService can get it from PlaylistManager.
                        if (currentPlaylist != null) {
                            // The play intent names the playlist and the manager prefix, so
                            // AudioService can fetch the list itself; the load intent lets it ask
                            // the manager to read the saved playlist file.
                            playIntent.putExtra("com.mivorio.dev540689.app529331.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }

                        playIntent.putExtra("com.mivorio.dev540689.app529331.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio95297_PlaylistManager.getActionPrefix());

                        if ((title != null) && (!title.isEmpty())) {
                            playIntent.putExtra("com.mivorio.dev540689.app529331.extra.TITLE", title);
                        }

                        Intent playlistLoadIntent = Audio95297_PlaylistManager.createLoadIntent(this,
                                "Audio95297_playlist.json");

                        playIntent.putExtra("com.mivorio.dev540689.app529331.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this, requestId,
                                playIntent, 0);

                        if (pendingIntent != null) {
                            // A bound cache service queues the download directly; otherwise a
                            // DOWNLOAD intent starts the service with the same auto-play pending
                            // intent.
                            if (this.cacheService != null) {
                                // Queue in existing service.
                                this.cacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                            } else {
                                // Launch cache service.
                                Intent intent = new Intent("com.mivorio.dev540689.app529331.AudioCache.action.DOWNLOAD",
                                        null, this.getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.mivorio.dev540689.app529331.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev540689.app529331.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev540689.app529331.extra.AUTOPLAY_INTENT", pendingIntent);
                                this.startService(intent);
                            }

                            Audio95297.getAudioEvent();
                            this.getActivityTitleForAnalytics();
                            Analytics.trackEvent("Audio", "Play", "Audio95297");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Downloads the item into the cache without playing it, under the same downloadable
            // and non-live rules as case 11.
            case 12:
                // Download to cache.
                if (this.playlist != null) {
                    selectedItem = this.playlist.getItem(index);

                    if ((selectedItem != null) && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        if (this.cacheService != null) {
                            this.cacheService.downloadFile(selectedItem.uri);
                        } else {
                            // Launch cache service to download selected item.
                            Intent intent = new Intent("com.mivorio.dev540689.app529331.AudioCache.action.DOWNLOAD",
                                    null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev540689.app529331.extra.FROM_URI", selectedItem.uri);
                            intent.putExtra("com.mivorio.dev540689.app529331.extra.AUTOPLAY", false);
                            this.startService(intent);
                        }
                    }
                }
                break;

            // Cancelling needs a bound cache service; without one this case does nothing.
            case 13:
                if ((this.playlist != null) && (this.cacheService != null)) {
                    selectedItem = this.playlist.getItem(index);

                    if (selectedItem != null) {
                        this.cacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;

            case 14:
            case 15:
                this.playTrackAt(index);

                Audio95297.getAudioEvent();
                this.getActivityTitleForAnalytics();
                Analytics.trackEvent("Audio", "Play", "Audio95297");
                break;

            // Pause and stop act only when the row is the current track of the list the service is
            // playing; for any other row they do nothing.
            case 16:
                if ((this.audioService != null) && (this.playlist != null)
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                    this.audioService.playerType = 0;

                    this.audioService.setCachingEnabled(false);

                    Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null,
                            this, this.audioService.getClass());
                    this.startService(pauseIntent);
                }
                break;

            case 17:
                if ((this.audioService != null) && (this.playlist != null)
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                    this.audioService.playerType = 0;

                    this.audioService.setCachingEnabled(false);

                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null,
                            this, this.audioService.getClass());
                    this.startService(stopIntent);
                }
                break;

            // Resets the saved position: the current track is also sought to 0 in the service, and
            // any other track only has its cached progress cleared; rows redraw only when a reset
            // happened.
            case 18:
                // Reset saved position.
                if ((this.audioService != null) && (this.playlist != null)) {
                    boolean positionReset = false;

                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                        this.audioService.playerType = 0;

                        this.audioService.setCachingEnabled(false);

                        this.audioService.seekTo(0);

                        if (this.cacheService != null) {
                            this.cacheService.setItemProgress(this.playlist.getItemUri(index), 0);
                        }
                        positionReset = true;
                    } else if (this.cacheService != null) {
                        this.cacheService.setItemProgress(this.playlist.getItemUri(index), 0);
                        positionReset = true;
                    }

                    if (positionReset) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes the cached file, directly when the cache service is bound, otherwise through
            // a DELETE intent.
            case 19:
                // Delete from cache.
                if (this.playlist != null) {

                    selectedItem = this.playlist.getItem(index);

                    if (selectedItem != null) {

                        if (this.cacheService != null) {
                            this.cacheService.deleteCachedFile(selectedItem.uri);
                        } else {
                            // Launch cache service to delete selected item.
                            Intent intent = new Intent("com.mivorio.dev540689.app529331.AudioCache.action.DELETE",
                                    null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev540689.app529331.extra.FROM_URI", selectedItem.uri);
                            this.startService(intent);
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
     * Remembers the pending action, then either runs it at once when storage permission is
     * granted, or asks for the permission with the request code equal to the action code.
     */
    private void requestStoragePermission(int requestCode, int trackIndex) {

        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;


        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Storage permission has not been granted.

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                this.showPermissionDialog(this.getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int choice) {
                                switch (choice) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Explicitly request permissions.
                                        ActivityCompat.requestPermissions(Audio95297.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                Audio95297.this.pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        Audio95297.this.pendingRequestCode = -1;
                                        Audio95297.this.pendingTrackIndex = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Audio95297.this.pendingRequestCode = -1;
                                Audio95297.this.pendingTrackIndex = -1;
                            }
                        });


            } else {

                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);

            }
        } else {
            // Permission has already been granted.
            switch (requestCode) {
                case 1:
                    this.setSystemSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    this.setSystemSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    this.setSystemSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        }

    }

    /**
     * The same listener serves both buttons and switches on the choice, so OK continues the flow
     * while Cancel or any other choice resets the pending action.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Request codes match the action codes from onContextItemSelected; an empty result array, as
     * delivered for a cancelled request, counts as a denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setSystemSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setSystemSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setSystemSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // Pending state is cleared after every result, granted or not, so a later grant cannot
        // replay a stale action.
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Explains why settings access is needed; OK opens the system screen for this package, and the
     * result returns to onActivityResult with request code 50.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {

        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;


        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int choice) {
                        switch (choice) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Let the user grant settings access.
                                Intent intent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev540689.app529331"));
                                Audio95297.this.startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Audio95297.this.pendingRequestCode = -1;
                                Audio95297.this.pendingTrackIndex = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio95297.this.pendingRequestCode = -1;
                        Audio95297.this.pendingTrackIndex = -1;
                    }
                });

    }

    /**
     * Before Android M no runtime check exists, so access counts as granted.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Receives a finished lookup; the field resets happen on the calling thread, while the dialog
     * work is posted to the main-thread handler.
     */
    private void onTrackInfoReady(final AudioItem item, final ShoutcastInfo info) {
        this.infoTask = null;

        this.pendingItem = null;

        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed, not just dismissed, so the next
                    // showDialog(3) builds it fresh.
                    Audio95297.this.removeDialog(3);

                    // With no stream metadata, only the item title is shown and the stream section
                    // stays empty, which hides it in onPrepareDialog.
                    if ((info == null) || (info == ShoutcastInfo.empty())) {
                        Audio95297.this.trackTitle = item.title;
                        Audio95297.this.trackShoutcast = "";
                    } else {
                        String newline = System.getProperty("line.separator");

                        // For example, an item titled "Radio" with song title "Tune" gives
                        // "Radio", two line breaks, then "Tune".
                        if (info.getSongTitle().length() > 0) {
                            Audio95297.this.trackTitle = item.title + newline + newline + info.getSongTitle();
                        } else {
                            Audio95297.this.trackTitle = item.title;
                        }

                        // Five lines: online or offline status, current and unique listeners,
                        // peak, maximum, and bitrate.
                        Audio95297.this.trackShoutcast =
                                Audio95297.this.getString((info.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
                                        Audio95297.this.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline +
                                        Audio95297.this.getString(R.string.metadata_peak_listeners, info.peakListeners) + newline +
                                        Audio95297.this.getString(R.string.metadata_max_listeners, info.maxListeners) + newline +
                                        Audio95297.this.getString(R.string.metadata_bitrate, info.bitrate);
                    }

                    // Artist, album and year are blanked here, so onPrepareDialog hides those
                    // sections for results delivered this way.
                    Audio95297.this.trackArtist = "";
                    Audio95297.this.trackAlbum = "";
                    Audio95297.this.trackYear = "";
                    Audio95297.this.trackDescription = item.description;

                    Audio95297.this.trackInfoScrollY = 0;

                    Audio95297.this.showingTrackInfo = true;

                    // Dialog 2 is the track-info dialog; onPrepareDialog fills it from the fields
                    // set above.
                    Audio95297.this.showDialog(2);

                }
            });

        }
    }

    /**
     * True when the URI is non-null and differs from lastBadHtml; a null URI never triggers a
     * remote fetch.
     */
    private boolean isMetadataChanged(String uri) {
        return (uri != null) && !uri.equals(this.lastBadHtml);
    }

    /**
     * Dialogs are created once per id and reused until removeDialog; dialog 2 keeps trackInfoView
     * for later preparation, and dialog 3 is an indeterminate progress dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2:
                this.trackInfoView =
                        LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Audio95297.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Audio95297.this.showingTrackInfo = false;
                            }
                        })
                        .create();

                break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the lookup and forgets the item, so
                        // a late result has no pending request to fill.
                        if (Audio95297.this.infoTask != null) {
                            Audio95297.this.infoTask.cancel(true);
                            Audio95297.this.infoTask = null;
                            Audio95297.this.pendingItem = null;
                            Audio95297.this.removeDialog(3);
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
     * Runs on every showDialog, so the text is refreshed even when a cached dialog instance is
     * reused.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // Each section below follows the same rule: a non-empty value shows its heading,
                // divider and text, and a null or empty value hides all three.
                if ((this.showingTrackInfo) && (this.trackInfoView != null)) {
                    TextView titleTextView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        if ((this.trackTitle != null) && (this.trackTitle.length() > 0)) {
                            titleTextView.setText(this.trackTitle);
                        } else {
                            titleTextView.setText(this.getString(R.string.track_has_no_title));
                        }
                    }

                    View artistHeadingView = this.trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView = this.trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);

                    if ((this.trackArtist != null) && (this.trackArtist.length() > 0)) {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(this.trackArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.GONE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeadingView = this.trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = this.trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) this.trackInfoView.findViewById(R.id.album_text);

                    if ((this.trackAlbum != null) && (this.trackAlbum.length() > 0)) {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(this.trackAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.GONE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeadingView = this.trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = this.trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) this.trackInfoView.findViewById(R.id.year_text);

                    if ((this.trackYear != null) && (this.trackYear.length() > 0)) {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(this.trackYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.GONE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeadingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);

                    if ((this.trackShoutcast != null) && (this.trackShoutcast.length() > 0)) {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(this.trackShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeadingView = this.trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView = this.trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) this.trackInfoView.findViewById(R.id.description_text);

                    if ((this.trackDescription != null) && (this.trackDescription.length() > 0)) {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(this.trackDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            // The scroll is posted so that it runs after the new text has been
                            // laid out; scrolling straight away would be limited by the old
                            // content height.
                            final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, Audio95297.this.trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.GONE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }

                }
                break;

            // Preparing the progress dialog is what starts the lookup, so showDialog(3) both shows
            // progress and launches the matching task.
            case 3:
                final AudioItem item = this.pendingItem;

                if (item != null) {

                    // Live streams fetch remote metadata only when the URI differs from
                    // lastBadHtml; otherwise the result is delivered at once with empty metadata.
                    if (item.type.isLiveStream()) {
                        if (this.isMetadataChanged(item.uri)) {
                            this.pendingItem = item;

                            Audio95297MetadataListener remoteCallbacks = new Audio95297MetadataListener(this, item);

                            RemoteMetadataTask remoteTask = new RemoteMetadataTask(remoteCallbacks);
                            this.infoTask = remoteTask;

                            remoteTask.execute(new String[]{item.uri});
                        } else {
                            this.onTrackInfoReady(item, ShoutcastInfo.empty());
                        }
                    } else {

                        this.pendingItem = item;

                        Audio95297TrackInfoLoadedCallback infoCallbacks = new Audio95297TrackInfoLoadedCallback(this, item);

                        // Bundled assets are read through a file descriptor, and other items are
                        // read by URI through FileInfoTask.
                        if (item.isAsset()) {
                            AssetMetadataTask assetTask = new AssetMetadataTask(infoCallbacks);
                            this.infoTask = assetTask;

                            try {
                                // Build path relative to assets.
                                String uri = item.uri;
                                String folder = this.playlist != null ? this.playlist.folder : null;
                                // For example, folder "Audio95297/playlist_27" and uri "a.mp3"
                                // give "Audio95297/playlist_27/a.mp3"; a null or empty folder
                                // leaves the uri unchanged.
                                String path = ((folder != null) && (!"".equals(folder))) ? folder + "/" + uri : uri;

                                assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                            } catch (IOException e) {
                                e.printStackTrace();

                                this.infoTask = null;

                                this.pendingItem = null;

                                if (this.handler != null) {
                                    this.handler.post(new Audio95297TrackInfoFallback(this, item));
                                }
                            }
                        } else {
                            FileInfoTask fileTask = new FileInfoTask(infoCallbacks);
                            this.infoTask = fileTask;

                            fileTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // No pending item means there is nothing to look up, so an error runnable is
                    // posted instead.
                    if (this.handler != null) {
                        this.handler.post(new Audio95297TrackInfoErrorRunnable(this));
                    }
                }

                break;

            default:
                break;
        }
    }

    /**
     * Request 50 returns from the write-settings screen: with access granted, the remembered
     * action moves on to the storage-permission step; without it, the pending action is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                // Request storage permission.
                if ((this.pendingRequestCode != -1) && (this.pendingTrackIndex != -1)) {
                    this.requestStoragePermission(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A missing TelephonyManager is treated as phone-capable; only an explicit PHONE_TYPE_NONE
     * returns false.
     */
    private boolean isPhoneCapable() {
        TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Hands the chosen track to SetRingtoneService after checking mounted storage, a playlist, a
     * valid index, that the item is not a live stream, and phone capability for ringtones; each
     * failed check shows its own toast.
     */
    private void setSystemSound(int itemIndex, int type) {
        if (isStorageMounted()) {
            if (this.playlist != null) {
                AudioItem item = null;

                if (this.playlist.isValidIndex(itemIndex)) {
                    item = this.playlist.getItem(itemIndex);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!isPhoneCapable() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);

                    intent.putExtra("com.mivorio.dev540689.app529331.SetRingtoneService.AUDIO_ITEM", item);
                    // The playlist folder goes with the item so the service can resolve the
                    // track's relative path.
                    intent.putExtra("com.mivorio.dev540689.app529331.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.mivorio.dev540689.app529331.SetRingtoneService.RINGTONE_TYPE", type);

                    this.startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to their display names; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return this.getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return this.getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return this.getString(R.string.alarm_sound);
        }

        throw new IllegalArgumentException("Invalid type: " + type);
    }

    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Builds "listening to" text from the item's title, album, artist and year, with empty parts
     * skipped and a URL appended when the item shows one; a title of "Song" with artist "Band" and
     * year "1999" but no album gives "Song (Band, 1999)".
     */
    private String buildListeningText(AudioItem audioItem) {

        String shareText = "";
        String title;
        String album;
        String artist;
        String year;
        boolean includeAlbum;
        boolean includeArtist;
        boolean includeYear;

        if (audioItem != null) {

            title = audioItem.title;
            album = audioItem.album;
            artist = audioItem.artist;
            year = audioItem.year;

            if ((title != null) && (title.length() > 0)) {
                includeAlbum = ((album != null) && (album.length() > 0));
                includeArtist = ((artist != null) && (artist.length() > 0));
                includeYear = ((year != null) && (year.length() > 0));

                if (includeAlbum || includeArtist || includeYear) {
                    shareText = title + " (";
                    if (includeAlbum) {
                        shareText += album;
                        if (includeArtist) {
                            shareText += ", " + artist;
                        }
                        if (includeYear) {
                            shareText += ", " + year;
                        }
                    } else if (includeArtist) {
                        shareText += artist;
                        if (includeYear) {
                            shareText += ", " + year;
                        }
                    } else if (includeYear) {
                        shareText += year;
                    }
                    shareText += ")";
                } else {
                    shareText = title;
                }

                if (audioItem.showsUrl()) {
                    if (shareText.length() > 0) {
                        shareText += " ";
                    }
                    shareText += audioItem.uri;
                }

            } else {
                // Without a title the URI alone is used, and an item with neither leaves the text
                // empty.
                String uri = audioItem.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    shareText = audioItem.uri;
                }
            }
        }

        // The text is wrapped in the listening-to string even when empty, so callers' zero-length
        // checks see the template's own text, not an empty string.
        return this.getString(R.string.listening_to, shareText);
    }

    /**
     * Handles the control bar; play, pause and stop need a bound service, while previous and next
     * fall back to moving the local cursor when the service is not on this playlist.
     */
    @Override
    public void onClick(View view) {

        if (view == null) {
            return;
        }

        int id = view.getId();

        if (id == R.id.play) {
            if (this.audioService != null) {

                // The service receives this activity's playlist before playing, so play always
                // starts from this screen's list at its current index.
                this.audioService.setPlaylist(this.playlist);

                this.audioService.playerType = 0;

                Intent playIntent = new Intent(this.audioService.getPlayAction(), null,
                        this, this.audioService.getClass());

                // Track index.
                int index = (this.playlist != null) ? this.playlist.getCurrentIndex() : 0;
                playIntent.putExtra("com.mivorio.dev540689.app529331.extra.TRACK_INDEX", index);

                // Player type.
                playIntent.putExtra("com.mivorio.dev540689.app529331.extra.PLAYER_TYPE", 0);

                this.startService(playIntent);
                Audio95297.getAudioEvent();
                this.getActivityTitleForAnalytics();
                Analytics.trackEvent("Audio", "Play", "Audio95297");
            }
        } else if (id == R.id.pause) {
            if (this.audioService != null) {
                // Pause the service.
                Intent intent = new Intent(this.audioService.getPauseAction(), null,
                        this, this.audioService.getClass());
                this.startService(intent);
            }
        } else if (id == R.id.stop) {
            if (this.audioService != null) {
                // Stop the service.
                Intent stopIntent = new Intent(this.audioService.getStopAction(), null,
                        this, this.audioService.getClass());
                this.startService(stopIntent);
            }
        } else
            if (id == R.id.prev) {
                if (this.isCurrentPlaylistPlaying()) {
                    // Tell the service to play the previous track.
                    Intent intent = new Intent(this.audioService.getPreviousAction(), null,
                            this, this.audioService.getClass());
                    this.startService(intent);
                } else if (this.playlist != null) {
                    // When the service is not playing this list, only the local cursor moves and
                    // the rows redraw to show the new current track.
                    this.playlist.previous();

                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else
                if (id == R.id.next) {
                    if (this.isCurrentPlaylistPlaying()) {
                        // Tell the service to play the next track.
                        Intent intent = new Intent(this.audioService.getNextAction(), null,
                                this, this.audioService.getClass());
                        this.startService(intent);
                    } else if (this.playlist != null) {
                        this.playlist.advance(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                } else
                    if (id == R.id.indicator_shuffle) {
                        Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
                        if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                            this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                        } else {
                            this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                        }
                    } else
                        if (id == R.id.indicator_repeat) {
                            // Each tap advances the repeat mode in a cycle: OFF to ONE_TRACK,
                            // ONE_TRACK to ALL_TRACKS, ALL_TRACKS back to OFF.
                            Playlist.RepeatMode mode = this.getRepeatMode();

                            switch (mode) {
                                case OFF:
                                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                                    break;

                                case ONE_TRACK:
                                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                                    break;

                                case ALL_TRACKS:
                                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                                    break;

                                default:
                                    break;
                            }
                        }
    }

    /**
     * Replaces the refresh item with a progress view; if the menu has not been created yet, the
     * request is remembered in startProgressWhenReady.
     */
    private void showRefreshButton() {
        if (this.refreshItem != null) {
            MenuItemCompat.setActionView(this.refreshItem, R.layout.refresh_progress_action);
            this.startProgressWhenReady = false;
        } else {
            // Need to start showing progress later, when options menu is created.
            this.startProgressWhenReady = true;
        }
    }

    /**
     * Restores the plain refresh item and clears any deferred spinner request.
     */
    private void hideRefreshButton() {
        if (this.refreshItem != null) {
            MenuItemCompat.setActionView(this.refreshItem, (View) null);
        }

        this.startProgressWhenReady = false;
    }

    /**
     * Re-reads the seek bar and syncs it, the time texts, the title and the play or pause button
     * with the service; without the seek bar nothing is updated.
     */
    private void refreshPlaybackUi() {

        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);

        if (this.seekBar == null) {
            // Nothing to do unless we have a progress bar.
            return;
        }


        // Set the progress bar, but only if audio is being serviced by us and corresponds to current playlist.
        if ((this.audioService != null) && this.isCurrentPlaylistPlaying()) {
            this.seekBar.setEnabled(true);

            if (this.audioService.hasTrack()) {

                this.seekBar.setMax(this.audioService.getDuration());

                // The title is overwritten only when the view was reset, no text was set yet, or
                // the no-track placeholder is showing, so an error message set by a broadcast
                // stays visible.
                if ((this.titleView == null) || (this.statusText == null) ||
                        this.statusText.equals(this.getString(R.string.no_track))) {
                    // Set the title.
                    this.setTitleText(this.audioService.getNowPlayingText());
                }


                int currentPosition = this.audioService.getCurrentPosition();

                if (currentPosition != -1) {
                    this.seekBar.setProgress(currentPosition);
                    this.setCurrentTimeText(TimeFormatter.format(currentPosition));
                } else {
                    this.seekBar.setProgress(0);
                    this.setCurrentTimeText("0:00");
                }

                int duration = this.audioService.getDuration();

                if (duration != -1) {
                    this.setTotalTimeText(TimeFormatter.format(duration));
                } else {
                    this.setTotalTimeText("0:00");
                }


                // If a track is playing, post the runnable to run in 1 sec.
                if (this.audioService.isPlaying()) {
                    // This starts the once-a-second progressRunnable chain while playing.
                    this.seekBar.postDelayed(this.progressRunnable, 1000L);
                }
            } else {
                this.seekBar.setProgress(0);
            }

            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags seek, and only on this activity's playlist; the elapsed-time
                    // text follows the thumb in either case.
                    if (fromUser && (Audio95297.this.audioService != null)) {
                        if (Audio95297.this.isCurrentPlaylistPlaying()) {
                            Audio95297.this.audioService.seekTo(progress);
                        }
                        Audio95297.this.setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });

            this.setPlayPauseVisible(this.audioService.isPlaying());

        } else {
            this.seekBar.setEnabled(false);

            this.seekBar.setProgress(0);

            this.setPlayPauseVisible(false);

            this.setCurrentTimeText("0:00");

            this.setTotalTimeText("0:00");

            this.setTitleText(this.getString(R.string.no_track));

            this.stopBlinking();

            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist file; maxSavedAge is passed as the
     * MAX_AGE_MILLISECS extra, and the outcome comes back as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxSavedAge) {
        // ask PlaylistManager to load saved file, if any.
        Intent intent = new Intent(
                "com.mivorio.dev540689.app529331.Audio95297.PlaylistManager.action.LOAD",
                null,
                this,
                Audio95297_PlaylistManager.class);

        // Add playlist filename to our intent.
        intent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.FILENAME",
                "Audio95297_playlist.json");

        intent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxSavedAge);

        this.startService(intent);
    }

    /**
     * Publishes the activity's playlist through the manager's static holder, then starts the SAVE
     * action that writes it to the same file loadPlaylist reads.
     */
    private void savePlaylist() {
        // ask PlaylistManager to save our playlist
        Intent intent = new Intent(
                "com.mivorio.dev540689.app529331.Audio95297.PlaylistManager.action.SAVE",
                null,
                this,
                Audio95297_PlaylistManager.class);

        // Add playlist filename to our intent.
        intent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.FILENAME",
                "Audio95297_playlist.json");

        Audio95297_PlaylistManager.setCurrentPlaylist(this.playlist);

        this.startService(intent);
    }

    /**
     * Shows the pause button only when playing and the service is on this activity's list; in
     * every other case the play button shows.
     */
    private void setPlayPauseVisible(boolean isPlaying) {

        int togglePlayButton = (isPlaying && this.isCurrentPlaylistPlaying()) ? R.id.pause : R.id.play;

        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (togglePlayButton == R.id.pause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }


        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (togglePlayButton == R.id.pause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * SEQUENTIAL and any other mode reset the shuffle icon and tint it with accentColor; SHUFFLE
     * keeps the current drawable and tints it with primaryColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {

        ImageButton imageButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    imageButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;

            }
        }

    }

    /**
     * OFF uses the repeat icon with accentColor; ONE_TRACK uses the repeat-one icon and ALL_TRACKS
     * the repeat icon, both ending up tinted with primaryColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {

        ImageView imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {

                case OFF:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;

            }
        }

    }

    /**
     * One Toast is reused, so rapid taps replace the message in place instead of queueing separate
     * toasts.
     */
    private void showToast(String message) {
        // Show message.
        if ((message != null) && (message.length() > 0)) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * The time and title views are looked up lazily and cached; a missing view is ignored.
     */
    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    private void setTitleText(String text) {
        // statusText is recorded even when the title view is missing, so the text still reaches
        // the saved state and the comparisons in refreshPlaybackUi.
        this.statusText = text;

        if (this.titleView == null) {
            this.titleView = (TextView) findViewById(R.id.track_title);
        }

        if (this.titleView != null) {
            this.titleView.setText(text);
        }
    }

    /**
     * Blinking stops only when the time view exists; the view is then made visible again, so it
     * never stays hidden after a blink.
     */
    private void stopBlinking() {
        if ((this.blinkHelper != null) && this.currentTimeView != null) {
            this.blinkHelper.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Checks whether a cached file exists on storage.
     */
    private boolean cachedFileExists(String fileName) {
        return (this.cacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(this.cacheService.getItemPath(fileName)).exists();
    }

    /**
     * Hands a newly loaded playlist to the audio service, keeping the current track selected.
     */
    private void loadedListChanged(Playlist newPlaylist) {
        if ((this.audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                    // Both receivers set this.playlist to the new list before calling here, so
                    // this test compares the service's list with the new one; a service list from
                    // a different playlist returns without any change.
                    if (!servicePlaylist.isEqualTo(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // A cursor of -1, or one that no longer points at the service's current item,
                    // triggers a search in the new list; with no current item the index becomes -1
                    // and the cursor is left unchanged.
                    if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 0;
        }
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
    protected void onUserLeaveHint() {
    }

    /**
     * Mirrors AudioService broadcasts into the controls, but only while the service plays this
     * activity's list, so another screen's playback leaves this one idle.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {

        }

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();


            if (Audio95297.this.isCurrentPlaylistPlaying()) {
                if ("com.mivorio.dev540689.app529331.broadcast.STATE_CHANGED".equals(action)) {

                    String stateString = intent.getStringExtra("com.mivorio.dev540689.app529331.extra.STATE");

                    // The STATE extra must hold a PlaybackState constant name; valueOf throws for
                    // any other text.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                    switch (state) {
                        // Preparing shows the new title and the pause button, stops blinking, and
                        // resets progress to zero before playback starts.
                        case Preparing:
                            if (Audio95297.this.audioService != null) {
                                // Set the currently playing title.
                                String text = Audio95297.this.audioService.getNowPlayingText();
                                Audio95297.this.setTitleText(text);

                            }

                            Audio95297.this.setPlayPauseVisible(true);

                            Audio95297.this.stopBlinking();

                            if (Audio95297.this.seekBar != null) {
                                Audio95297.this.seekBar.setProgress(0);
                            }

                            // Set current time to 0.
                            Audio95297.this.setCurrentTimeText("0:00");

                            break;

                        case Stopped:

                            // The seek bar is fetched again when onStop has cleared it.
                            if (Audio95297.this.seekBar == null) {
                                // Get it now.
                                Audio95297.this.seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }

                            if (Audio95297.this.seekBar != null) {
                                Audio95297.this.seekBar.setProgress(0);
                            }

                            // Set current time to 0.
                            Audio95297.this.setCurrentTimeText("0:00");

                            Audio95297.this.setPlayPauseVisible(false);

                            Audio95297.this.stopBlinking();

                            // On stop the title is blanked, unless it already shows the no-track
                            // placeholder.
                            if ((Audio95297.this.statusText != null) &&
                                    (!Audio95297.this.statusText.equals(Audio95297.this.getString(R.string.no_track)))) {
                                // Clear status text.
                                Audio95297.this.setTitleText("");
                            }
                            break;

                        case Playing:

                            // Playing goes through a full refreshPlaybackUi, which also sets the
                            // seek bar maximum and starts the progress runnable.
                            Audio95297.this.refreshPlaybackUi();

                            Audio95297.this.setPlayPauseVisible(true);

                            Audio95297.this.stopBlinking();

                            break;

                        case Paused:
                            // Paused shows the play button and starts the blinking time display.
                            Audio95297.this.setPlayPauseVisible(false);

                            if (Audio95297.this.blinkHelper != null) {
                                Audio95297.this.blinkHelper.start();
                            }

                            break;

                        default:
                            break;
                    }


                    // Every state change redraws the rows, so the adapter can mark the current
                    // track's new state.
                    RecyclerView.Adapter adapter = Audio95297.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else if ("com.mivorio.dev540689.app529331.broadcast.POSITION_CHANGED".equals(action)) {
                    // Update seek bar and position.
                    if (Audio95297.this.seekBar != null) {
                        // The seek bar moves to the position the service reports, and the time
                        // text follows; both are skipped while the seek bar is missing.
                        int seekPosition = intent.getIntExtra("com.mivorio.dev540689.app529331.extra.SEEK_POSITION", 0);

                        // Set seekbar progress position.
                        Audio95297.this.seekBar.setProgress(seekPosition);

                        // Update our current time text
                        Audio95297.this.setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.mivorio.dev540689.app529331.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Update title (ie, now-playing text).
                    String text = intent.getStringExtra("com.mivorio.dev540689.app529331.extra.NOW_PLAYING_TEXT");

                    // An empty now-playing text becomes the no-track placeholder; a non-empty text
                    // is blanked while the service is stopped and the title already shows real
                    // text.
                    if ((text == null) || (text.length() == 0)) {
                        text = Audio95297.this.getString(R.string.no_track);
                    } else {
                        if ((Audio95297.this.audioService != null) &&
                                (Audio95297.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) &&
                                (Audio95297.this.statusText != null) &&
                                (!Audio95297.this.statusText.equals(Audio95297.this.getString(R.string.no_track)))) {
                            text = "";
                        }
                    }


                    Audio95297.this.setTitleText(text);

                } else if ("com.mivorio.dev540689.app529331.broadcast.TRACK_CHANGED".equals(action)) {

                } else if ("com.mivorio.dev540689.app529331.broadcast.ERROR".equals(action)) {
                    // Update now-playing view to display error.
                    String message = intent.getStringExtra("com.mivorio.dev540689.app529331.extra.ERROR_MESSAGE");
                    // Errors replace the title with the service's message; a broadcast without a
                    // message changes nothing.
                    if (message != null) {
                        Audio95297.this.setTitleText(message);
                    }
                }
            }
        }
    }

    /**
     * Applies the playlist manager's results: a loaded or expanded list replaces the activity's
     * playlist, keeps the user's modes, and is shared with the service; a failed load starts an
     * expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {

        }

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            PlaylistStatus status;
            boolean isSame;

            if ("com.mivorio.dev540689.app529331.Audio95297.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Evaluated before the playlist field is replaced, so it records whether the
                // service had no list or was on the old activity list; a null service makes it
                // false.
                isSame = (Audio95297.this.audioService != null) &&
                        ((Audio95297.this.audioService.getPlaylist() == null) ||
                        Audio95297.this.audioService.getPlaylist().isSamePlaylist(Audio95297.this.playlist));

                Playlist.RepeatMode repeatMode = Audio95297.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio95297.this.getShuffleMode();

                Playlist newPlaylist = Audio95297_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Audio95297.this.playlist = newPlaylist;
                    // The user's stored modes are re-applied, because the loaded file may carry
                    // different ones.
                    Audio95297.this.playlist.repeatMode = repeatMode;
                    Audio95297.this.playlist.shuffleMode = shuffleMode;

                    Audio95297.this.loadedListChanged(Audio95297.this.playlist);

                    Audio95297.this.refreshPlaylistView();

                    Audio95297.this.updateShuffleIndicator(Audio95297.this.getShuffleMode());
                    Audio95297.this.updateRepeatIndicator(Audio95297.this.getRepeatMode());

                    // Update saved file, if any.
                    Audio95297.this.savePlaylist();

                    // A service that was on the old list, or had none, is switched to the new
                    // instance, replacing what loadedListChanged handed it.
                    if (isSame) {
                        Audio95297.this.audioService.setPlaylist(Audio95297.this.playlist);

                        Audio95297.this.audioService.playerType = 0;
                    }

                    Audio95297.this.refreshPlaybackUi();


                    if ((Audio95297.this.audioService != null) && Audio95297.this.isCurrentPlaylistPlaying()
                            && Audio95297.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (Audio95297.this.blinkHelper != null) {
                            Audio95297.this.blinkHelper.start();
                        }
                    }

                }

            } else if ("com.mivorio.dev540689.app529331.Audio95297.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand the playlist, which saves automatically.
                Audio95297.this.expandPlaylist();
            } else if ("com.mivorio.dev540689.app529331.Audio95297.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a load, without a save, since the expand request asked the
                // manager to save; the spinner is cleared even when no playlist came back.
                boolean isActivityAndServiceListIdentical = (Audio95297.this.audioService != null) &&
                        ((Audio95297.this.audioService.getPlaylist() == null) ||
                        Audio95297.this.audioService.getPlaylist().isSamePlaylist(Audio95297.this.playlist));

                Playlist.RepeatMode repeatMode = Audio95297.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio95297.this.getShuffleMode();

                Playlist newPlaylist = Audio95297_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    Audio95297.this.playlist = newPlaylist;
                    Audio95297.this.playlist.repeatMode = repeatMode;
                    Audio95297.this.playlist.shuffleMode = shuffleMode;

                    Audio95297.this.loadedListChanged(Audio95297.this.playlist);


                    Audio95297.this.refreshPlaylistView();

                    Audio95297.this.updateShuffleIndicator(Audio95297.this.getShuffleMode());
                    Audio95297.this.updateRepeatIndicator(Audio95297.this.getRepeatMode());


                    if (isActivityAndServiceListIdentical) {
                        Audio95297.this.audioService.setPlaylist(Audio95297.this.playlist);

                        Audio95297.this.audioService.playerType = 0;
                    }
                }

                Audio95297.this.hideRefreshButton();

            } else if ("com.mivorio.dev540689.app529331.Audio95297.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do.
            } else if ("com.mivorio.dev540689.app529331.Audio95297.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.STATUS");

                if (statusString != null) {

                    // The STATUS extra must be a PlaylistStatus constant name; only an expansion
                    // error changes the UI, by clearing the spinner.
                    status = PlaylistStatus.valueOf(statusString);

                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            Audio95297.this.hideRefreshButton();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {

        }

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (!"com.mivorio.dev540689.app529331.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev540689.app529331.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {

        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reconciles the cache service's records with the files on storage and with the service's
     * playback, off the main thread; the adapter redraws only if something changed.
     */
    final class PlaylistCacheTask extends AsyncTask {

        /**
         * Must be set before execute; doInBackground dereferences it without a null check.
         */
        Audio95297 owner;

        @Override
        protected Object doInBackground(Object[] params) {

            Playlist ownerPlaylist = this.owner.playlist;
            boolean changed = false;

            if ((ownerPlaylist != null) && (this.owner.cacheService != null)) {

                // Both storage checks are taken once, before the loop, so every item is judged
                // against the same storage state.
                boolean externalStorageAvailable = FileUtils.isExternalStorageAvailable();
                boolean externalStorageWriteable = FileUtils.isExternalStorageMounted();

                if (this.owner.audioService != null) {
                    boolean isPlaylistPlaying = this.owner.playlist.isSamePlaylist(this.owner.audioService.getPlaylist());
                    // When the service is on another playlist, AudioItem.empty() stands for the
                    // current track, so no row counts as now playing.
                    AudioItem nowPlaying = isPlaylistPlaying ? this.owner.audioService.getCurrentItem() : AudioItem.empty();

                    int size = this.owner.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = this.owner.playlist.getItem(i);

                        if (item == null) {
                            continue;
                        }

                        String relativePath = item.uri;
                        boolean isNowPlaying = item.isSameTrack(nowPlaying);

                        if (this.owner.cacheService.isTracked(relativePath)) {
                            CacheItem currentCacheItem = this.owner.cacheService.getCacheItem(relativePath);

                            // A downloaded flag without a file on available storage is cleared; a
                            // DOWNLOADED state is re-checked, and becomes either the flag or NONE.
                            if (currentCacheItem.downloaded) {
                                // Item is marked downloaded; check for its existence.
                                if (!(externalStorageAvailable && this.owner.cachedFileExists(currentCacheItem.fileName))) {
                                    this.owner.cacheService.setItemFlag(relativePath, false);
                                    changed = true;
                                }
                            } else if (currentCacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (externalStorageAvailable && this.owner.cachedFileExists(currentCacheItem.fileName)) {
                                    this.owner.cacheService.setItemFlag(relativePath, true);
                                } else {
                                    this.owner.cacheService.setItemStatus(relativePath, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            CacheItem.CacheState state = currentCacheItem.state;

                            // Queued items restart downloading only while storage is writeable,
                            // and only if they are downloadable and not live.
                            if (externalStorageWriteable && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    this.owner.cacheService.downloadFile(item.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!isPlaylistPlaying || !isNowPlaying)) {
                                this.owner.cacheService.setItemStatus(relativePath, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // The now-playing track's record follows the service: STREAMING or PLAYING
                        // while playing, PAUSED when paused; in any other state the loop moves on
                        // without marking a change.
                        if (isPlaylistPlaying && isNowPlaying) {
                            if (this.owner.audioService.isPlaying()) {
                                if (this.owner.audioService.isStreaming()) {
                                    this.owner.cacheService.setItemStatus(relativePath, CacheItem.CacheState.STREAMING);
                                } else {
                                    this.owner.cacheService.setItemStatus(relativePath, CacheItem.CacheState.PLAYING);
                                }
                            } else {
                                if (!this.owner.audioService.isPaused()) {
                                    continue;
                                }
                                this.owner.cacheService.setItemStatus(relativePath, CacheItem.CacheState.PAUSED);
                            }
                            changed = true;
                        }
                    }
                } else {
                    // Without a service, only the downloaded flags and DOWNLOADED states are
                    // checked against storage; playback states are left unchanged.
                    int size = this.owner.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = this.owner.playlist.getItem(i);

                        if (item == null) {
                            continue;
                        }

                        String relativePath = item.uri;

                        if (this.owner.cacheService.isTracked(relativePath)) {
                            CacheItem currentCacheItem = this.owner.cacheService.getCacheItem(relativePath);

                            if (currentCacheItem.downloaded) {
                                if (externalStorageAvailable && this.owner.cachedFileExists(currentCacheItem.fileName)) {
                                    continue;
                                }
                                this.owner.cacheService.setItemFlag(relativePath, false);
                            } else {
                                if (currentCacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (externalStorageAvailable && this.owner.cachedFileExists(currentCacheItem.fileName)) {
                                    this.owner.cacheService.setItemFlag(relativePath, true);
                                } else {
                                    this.owner.cacheService.setItemStatus(relativePath, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected void onPostExecute(Object o) {

            // The task returns a Boolean from doInBackground; the rows redraw only when it was
            // true and the task was not cancelled.
            Boolean isChanged = (Boolean) o;

            if (!isCancelled() && isChanged) {
                if (this.owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = this.owner.recyclerView.getAdapter();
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

}
