/*
 * Audio playlist screen that lists tracks in a RecyclerView and drives a bound AudioService by
 * sending it play, pause, stop, next and previous intents. The playlist is either built directly
 * from string-array resources or, when those need expansion, loaded, expanded and saved by
 * Audio95279_PlaylistManager, which reports back through local broadcasts that
 * PlaylistManagerReceiver turns into a new list. Playback changes come back through
 * AudioServiceReceiver and a one-second position poller, which keep the seek bar, times, title and
 * play/pause buttons in step, but only while the service holds this screen's playlist.
 * Context-menu handlers set a track as ringtone, notification or alarm sound after a
 * write-settings and a storage permission step, share it, open a track-info dialog filled by a
 * background lookup, or act on AudioCacheService downloads. The service link and receivers are set
 * up in onStart and released in onStop, so code touching audioService must allow for null.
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
 * Serves as the click listener for every transport and mode button and as PlaylistAdapter's
 * item-click and context-menu listener, so row taps arrive in onItemClick and long-presses in
 * onCreateContextMenu with the row position already resolved.
 */
public class Audio95279 extends MivorioActivity
implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * Static, so it is shared by every instance of this screen; its only use here is the
     * reachability check in isParentReachable.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();
    private int swatchColor;
    private String statusText;
    /**
     * Taken from the binder in onServiceConnected and cleared only in onDestroy, so it stays set
     * after onStop unbinds. serviceBound, not this field, tells whether the connection is live,
     * and callers still check this field for null before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    /**
     * Filled only by cacheConnection. While it is null, the cancel path skips its work and the
     * download and delete paths fall back to starting AudioCacheService with an explicit intent.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Background pass that reconciles cache flags with files and playback state; onStop cancels it
     * and drops the reference so a pass cannot keep touching the list after the screen stops.
     */
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Scroll offset of the track-info dialog's scroll view; captured in onSaveInstanceState and
     * reapplied by a posted scrollTo in onPrepareDialog, so a recreated dialog reopens at the same
     * place.
     */
    int trackInfoScrollY;
    /**
     * These six strings are the formatted contents of track-info dialog 2. showTrackInfo fills
     * them, onSaveInstanceState stores them and onPrepareDialog only reads them, so the dialog can
     * be rebuilt after recreation without repeating the metadata lookup.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose metadata is being fetched. Non-null means progress dialog 3 is, or should be, on
     * screen; it is saved as GettingTrackInfo so onCreate can tell a lookup was interrupted.
     */
    AudioItem pendingItem;
    /**
     * The running metadata lookup. Cancelling progress dialog 3 or destroying the activity cancels
     * it; showTrackInfo and the static clearTrackInfoTask clear it once a result arrives.
     */
    TrackInfoTask metadataTask;
    /**
     * Compared against a live stream's URI by isNewHtml; when they match, onPrepareDialog skips
     * the remote lookup and shows the dialog with empty stream info. It is volatile and is carried
     * across recreation through the saved state.
     */
    volatile String lastBad7Html;
    /**
     * True when Playlist.isExpandable reports that the resource arrays need expansion by
     * Audio95279_PlaylistManager; it then routes loading, saving and the refresh action through
     * that service instead of building the list in place.
     */
    private boolean playlistExpandable;
    /**
     * One-shot request to start playback at the first track. It is set only on a fresh launch that
     * did not come from the notification and is cleared by whichever of onServiceConnected or
     * refreshPlaylistView runs once both the playlist and the service are available.
     */
    private boolean autoPlayPending;
    private boolean retaining;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * Remembers that the refresh spinner was asked for before refreshItem existed, since
     * startRefresh can run in onCreate before the options menu is built; onCreateOptionsMenu
     * replays the request.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh entry; it follows playlistExpandable and is saved
     * across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while track-info dialog 2 is shown; the dialog's OK and cancel handlers clear it, and
     * onPrepareDialog fills the view only when it is set.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private AudioCallbacks callbacks;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Resolved once in onCreate while still -1, and used only to name the app in the fallback
     * share text.
     */
    int appKey = -1;
    /**
     * Together with pendingIndex, records which menu type (1 ringtone, 2 notification, 3 alarm)
     * and which row wait on a permission. Both are -1 when nothing is pending; onActivityResult
     * resumes only when both are set, and the dismiss, cancel and permission-result paths reset
     * both.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Reused Toast, so quick repeated taps on shuffle or repeat replace the visible message
     * instead of queuing one toast per tap.
     */
    private Toast toast = null;
    /**
     * Starting tint for the controls; applyThemeColors overwrites both colors from the toolbar
     * theme or from the header color the toolbar supplies.
     */
    private int accentColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBound marks a live connection; bindPending marks a bindService call in flight so
     * onStart does not issue a second one. onStop unbinds and resets both.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    /**
     * These flags gate the context-menu entries and the matching handlers in
     * onContextItemSelected, and shareActionEnabled gates the share action in the options menu;
     * all start true.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    private boolean blinkOn = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted here, such
     * as the track-info result and its fallbacks, run on the UI thread even when posted from
     * another thread.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * Track index from the AutoPlayTrack extra, -1 for none. It takes priority over
     * autoPlayPending and is reset to -1 once used, so a later rebind does not replay it.
     */
    private int autoPlayTrack = -1;
    /**
     * Connection to AudioService, bound in onStart and playTrack. On connect it repaints the
     * controls, syncs the service's playlist with this screen's, performs any pending auto-play,
     * and then repaints the shuffle and repeat indicators.
     */
    private ServiceConnection audioConnection = new ServiceConnection(){

        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder carries a reference to the service whose get() can yield null, which is
            // why the rest of this callback checks audioService before use.
            ServiceBinder serviceBinder = (ServiceBinder)binder;
            Audio95279.this.audioService = (AudioService)serviceBinder.serviceReference.get();
            Audio95279.this.serviceBound = true;
            // Repaints first, so the seek bar, times and play/pause state match the service as
            // soon as it connects, before the playlist handover below.
            Audio95279.this.updatePlayerUi();
            // A pause that happened while unbound produced no broadcast this screen heard, so the
            // flashing elapsed time is restarted here when the service is paused on this screen's
            // playlist.
            if (Audio95279.this.audioService != null && Audio95279.this.isServicePlaylistCurrent() && Audio95279.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused && Audio95279.this.blinkTimer != null) {
                Audio95279.this.blinkTimer.start();
            }
            if (Audio95279.this.playlist != null && Audio95279.this.audioService != null) {
                Playlist loadedPlaylist = Audio95279.this.audioService.getPlaylist();
                // An empty service adopts this screen's list, with player type 0 and caching
                // turned off.
                if (loadedPlaylist == null || loadedPlaylist.size() == 0) {
                    Audio95279.this.audioService.setPlaylist(Audio95279.this.playlist);
                    Audio95279.this.audioService.playerType = 0;
                    Audio95279.this.audioService.setCachingEnabled(false);
                } else {
                    // When the service already holds the same playlist, this screen adopts the
                    // service's instance instead of replacing it, so both share one current index
                    // and playback state, and the adapter is pointed at that instance.
                    boolean sameList = Audio95279.this.playlist.isSamePlaylist(loadedPlaylist);
                    if (sameList) {
                        Audio95279.this.playlist = loadedPlaylist;
                        Audio95279.this.audioService.playerType = 0;
                        Audio95279.this.audioService.setCachingEnabled(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)Audio95279.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(loadedPlaylist);
                        }
                    }
                }
                // An explicit AutoPlayTrack index takes priority over the generic auto-play; both
                // flags are cleared afterwards, so the request runs at most once.
                if (Audio95279.this.autoPlayTrack >= 0) {
                    Audio95279.this.playTrack(Audio95279.this.autoPlayTrack);
                    Audio95279.this.autoPlayTrack = -1;
                    Audio95279.this.autoPlayPending = false;
                } else if (Audio95279.this.autoPlayPending) {
                    boolean samePlaylist = Audio95279.this.playlist.isSamePlaylist(Audio95279.this.audioService.getPlaylist());
                    // && binds tighter than ||, so playback starts when the service is stopped, or
                    // when it is paused on some other playlist. A service paused on this same
                    // playlist, or one that is playing, is left alone.
                    if (Audio95279.this.audioService.isStopped() || Audio95279.this.audioService.isPaused() && !samePlaylist) {
                        Audio95279.this.playTrack(0);
                    }
                    Audio95279.this.autoPlayPending = false;
                }
            }
            // The indicators are repainted after every connect; getShuffleMode and getRepeatMode
            // read the stored modes first and fall back to the playlist or service values.
            Audio95279.this.updateShuffleIndicator(Audio95279.this.getShuffleMode());
            Audio95279.this.updateRepeatIndicator(Audio95279.this.getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            Audio95279.this.serviceBound = false;
        }
    };
    /**
     * Connection to AudioCacheService. On connect it calls selectCache with the shared cache file
     * name and then loadAndMerge with this screen's own cache file, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection(){

        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder)binder;
            Audio95279.this.audioCacheService = (AudioCacheService)serviceBinder.serviceReference.get();
            Audio95279.this.cacheBound = true;
            Audio95279.this.audioCacheService.selectCache("audio_cache.dat");
            Audio95279.this.audioCacheService.loadAndMerge("Audio95279_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            Audio95279.this.cacheBound = false;
            // Dropping callbacks on disconnect leaves no callback object tied to a service
            // connection that has gone.
            Audio95279.this.callbacks = null;
        }
    };
    /**
     * Each tick flips the elapsed-time label: with blinkOn false the first tick hides it and sets
     * blinkOn true, the next tick shows it again. stopBlink stops the timer and forces the label
     * visible, so it is not left hidden.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable(){
        @Override
        public final void run() {
            if (Audio95279.this.currentTimeView != null) {
                if (Audio95279.this.blinkOn) {
                    Audio95279.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio95279.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio95279.this.blinkOn = !Audio95279.this.blinkOn;
            }
        }
    });
    /**
     * Polls the service for the playback position. It posts itself again after 1000 ms only while
     * the service reports playing, so the loop ends by itself on pause or stop; a position of -1
     * shows 0:00.
     */
    private Runnable progressUpdater = new Runnable(){
        @Override
        public final void run() {
            if (Audio95279.this.audioService != null) {
                int pos;
                // seekBar is cleared in onStop, so a tick that fires after the screen stops
                // returns here without rescheduling.
                if (Audio95279.this.seekBar == null) {
                    return;
                }
                if ((pos = Audio95279.this.audioService.getCurrentPosition()) != -1) {
                    Audio95279.this.seekBar.setProgress(pos);
                    Audio95279.this.setCurrentTime(TimeFormatter.format(pos));
                } else {
                    Audio95279.this.seekBar.setProgress(pos);
                    Audio95279.this.setCurrentTime("0:00");
                }
                if (Audio95279.this.audioService.isPlaying()) {
                    Audio95279.this.seekBar.postDelayed(Audio95279.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Static entry point that forwards a metadata result to the private showTrackInfo, which moves
     * the formatting onto the UI thread through handler.
     */
    static void showTrackInfo(Audio95279 audio, AudioItem item, ShoutcastInfo info) {
        audio.showTrackInfo(item, info);
    }

    /**
     * Resets the saved dialog scroll offset and returns the new value 0.
     */
    static int resetTrackInfoScroll(Audio95279 audio) {
        audio.trackInfoScrollY = 0;
        return 0;
    }

    /**
     * This helper and clearTrackInfoTask clear lookup state and return null, so a caller can clear
     * and assign in one expression.
     */
    static AudioItem clearPendingTrackItem(Audio95279 audio) {
        audio.pendingItem = null;
        return null;
    }

    static TrackInfoTask clearTrackInfoTask(Audio95279 audio) {
        audio.metadataTask = null;
        return null;
    }

    /**
     * Asks the shared ActivityHelper whether the parent screen can be reached, passing the key
     * material.
     */
    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    /**
     * Names of the parent activity classes, read from a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio95279_activity_title);
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Builds the screen in a fixed order: views, restored state, intent extras, the playlist, then
     * ads, volume stream and theme colors. The playlist step needs the restored flags and
     * autoPlayPending already set, because refreshPlaylistView reads them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio95279_activity_title);
        // The music controls are inflated from a ViewStub; if inflation returns null the stub is
        // hidden, and every control lookup below tolerates a missing view.
        ViewStub stub = (ViewStub)this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated view keeps the id it has in the music_controls
            // layout instead of being given a new one.
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // The play and pause buttons are cached in fields and looked up only if still null;
        // updatePlayButtons does the same lazy lookup.
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // Unlike the controls, the list view is not null-checked here, and later code such as
        // playTrack calls getAdapter on it directly.
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // -1 marks the app-name key as not yet resolved.
        if (this.appKey == -1) {
            this.appKey = AppInfo.getAppNameResId(this);
        }
        boolean showDetailDialog = false;
        // Restores dialog text, dialog flags and refresh state. A restored status text is shown at
        // once, so the title keeps its last message while the service reconnects.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBad7Html = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pendingItem means a metadata lookup was cut off by recreation;
            // showDetailDialog then makes the playlist load below pass a max age of 0 instead of
            // one day.
            if (this.pendingItem != null) {
                showDetailDialog = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // AutoPlayTrack is read only on a fresh start, so a rotation does not replay it;
        // fromNotification blocks the generic auto-play.
        Intent intent = this.getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            if (savedInstanceState == null) {
                this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            }
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Example: a first launch from the launcher gives true; a launch from the notification, or
        // any recreation, gives false.
        this.autoPlayPending = savedInstanceState == null && !fromNotification;
        // When the manager is not already loading, this screen chooses how to get its playlist:
        // ask the manager to load the saved file, or build the list at once from the resource
        // arrays.
        if (!Audio95279_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio95279_track_types, R.array.Audio95279_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // 86400000 ms is one day (24 × 60 × 60 × 1000). The max age drops to 0 when a
                // track-info dialog was showing or a lookup was pending before recreation.
                this.loadPlaylist(!(this.showingTrackInfo || showDetailDialog) ? 86400000L : 0L);
            } else {
                // Non-expandable lists are built in place from four parallel resource arrays, with
                // the same folder, modes and id that expandPlaylist sets, so both routes produce
                // playlists carrying one id.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Audio95279/playlist_11";
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this, R.array.Audio95279_track_files, R.array.Audio95279_track_titles, R.array.Audio95279_track_descriptions, R.array.Audio95279_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = this.getShuffleMode();
                resourceBuilder.repeatMode = this.getRepeatMode();
                resourceBuilder.id = this.getClass().getName();
                this.playlist = resourceBuilder.build();
                this.refreshPlaylistView();
            }
        } else {
            // A load is already running and its result will arrive as a broadcast. The flags are
            // recomputed only on a fresh start, since recreation restored them above.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio95279_track_types, R.array.Audio95279_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            // Shows the refresh spinner if the running job is an expansion; startRefresh defers it
            // until the menu exists.
            if (Audio95279_PlaylistManager.isExpanding(this)) {
                this.startRefresh();
            }
        }
        // Volume keys on this screen adjust the music stream.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        // Records the display rotation at creation time.
        WindowManager wm = (WindowManager)this.getSystemService("window");
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            this.rotation = display.getRotation();
        }
        // -1 makes applyThemeColors read the accent from the toolbar theme rather than use a
        // supplied color.
        this.applyThemeColors(-1);
    }

    /**
     * Computes accentColor and inactiveColor, then tints the player controls: play, pause, prev,
     * next and the time and title texts get the accent, the shuffle and repeat indicators the
     * inactive color. It runs on create with -1 and again whenever the toolbar swatch arrives.
     */
    private void applyThemeColors(int headerColorWithAlpha) {
        int themeId;
        // -1 means no header color was supplied, so the accent comes from the primary color of the
        // toolbar theme; if that theme attribute is missing the accent keeps its previous value.
        if (headerColorWithAlpha == -1) {
            themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                this.accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            this.accentColor = headerColorWithAlpha;
        }
        // The inactive color starts equal to the accent and is replaced by the theme's secondary
        // color only when the toolbar theme exists; getSecondaryColor also receives the accent.
        this.inactiveColor = this.accentColor;
        themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), this.accentColor);
        }
        ImageView playImageButton = (ImageView)this.findViewById(R.id.play);
        if (playImageButton != null) {
            playImageButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        if ((playImageButton = (ImageView)this.findViewById(R.id.pause)) != null) {
            playImageButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleTextView = (TextView)this.findViewById(R.id.track_title);
        if (titleTextView != null) {
            titleTextView.setTextColor(this.accentColor);
        }
        TextView currentTimeView = (TextView)this.findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(this.accentColor);
        }
        if ((playImageButton = (ImageView)this.findViewById(R.id.prev)) != null) {
            playImageButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        if ((playImageButton = (ImageView)this.findViewById(R.id.next)) != null) {
            playImageButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start in the inactive tint; updateShuffleIndicator and
        // updateRepeatIndicator switch them to the accent when a mode is on.
        if ((playImageButton = (ImageView)this.findViewById(R.id.indicator_shuffle)) != null) {
            playImageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        if ((playImageButton = (ImageView)this.findViewById(R.id.indicator_repeat)) != null) {
            playImageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = (TextView)this.findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(this.accentColor);
        }
    }

    /**
     * Called with the toolbar's colors. A swatch of -1 means none, so the control strip keeps its
     * background and only the tints are reapplied.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int headerColorWithAlpha) {
        if (swatch != -1) {
            this.swatchColor = swatch;
            LinearLayout chrome = (LinearLayout)this.findViewById(R.id.music_controls);
            if (chrome != null) {
                chrome.setBackgroundColor(this.swatchColor);
            }
        }
        this.applyThemeColors(headerColorWithAlpha);
    }

    /**
     * Builds the event name audio_event from the lowercased type name.
     */
    private static String eventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Binds to AudioService and registers the three local receivers. Each step runs only when not
     * already done, so repeated onStart calls do not create duplicate bindings or registrations;
     * onStop undoes them.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // The START action with player type 0 is the binding intent; BIND_AUTO_CREATE creates the
        // service if it is not running, and the result arrives later in audioConnection.
        if (!this.serviceBound && !this.bindPending) {
            this.bindPending = true;
            Intent intent = new Intent("com.mivorio.dev540689.app529331.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev540689.app529331.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }
        // Playback broadcasts: state, now-playing text, position, track change and error. All
        // three receivers go through LocalBroadcastManager, so they only hear broadcasts sent
        // inside this app's process.
        if (this.audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev540689.app529331.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev540689.app529331.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev540689.app529331.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev540689.app529331.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev540689.app529331.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioReceiver, filter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev540689.app529331.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev540689.app529331.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev540689.app529331.Audio95279.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev540689.app529331.Audio95279.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev540689.app529331.Audio95279.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev540689.app529331.Audio95279.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev540689.app529331.Audio95279.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }
        // Repaints at once; without a service on this playlist the controls show the disabled
        // no-track state until the connection arrives.
        this.updatePlayerUi();
    }

    /**
     * Only expandable playlists are refreshed on return from a stopped state: an EXPANDED status
     * from the manager triggers a new expansion, and a SAVED status reloads the saved file with a
     * one-day max age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio95279_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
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
        // Stores the first fully visible row so restoreListIndex can scroll back to it.
        this.saveListIndex();
        this.retaining = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Undoes onStart and more: saves the expandable playlist, cancels the cache pass, unbinds,
     * unregisters the receivers, drops cached views and hides the spinner.
     */
    @Override
    public void onStop() {
        super.onStop();
        // The playlist is saved only if the manager is not already saving, which avoids queuing
        // two saves of the same file.
        if (this.playlistExpandable && !Audio95279_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // Unbinding resets bindPending too, so the next onStart binds again.
        if (this.serviceBound) {
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.bindPending = false;
        }
        if (this.audioReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // Dropping these cached views makes the next setTrackTitle and updatePlayerUi look them up
        // afresh; a null trackTitleView also makes updatePlayerUi rewrite the title from the
        // service, and a null seekBar ends progressUpdater.
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefresh();
    }

    @Override
    public void onDestroy() {
        // Cancels any running lookup so its result cannot reach a destroyed activity; audioService
        // is cleared before super runs.
        if (this.metadataTask != null) {
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves dialog, title and refresh state for onCreate. The scroll offset is read live from the
     * dialog's scroll view only while the dialog is showing; otherwise the key is not written and
     * onCreate's default of 0 applies.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // pendingItem is written only while a lookup is running; its presence is what onCreate
        // checks to know a lookup was interrupted.
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        outState.putString("LastBad7Html", this.lastBad7Html);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Asks Audio95279_PlaylistManager to expand the resource arrays into a full playlist. An empty
     * shell carrying the folder, modes and id is placed in the manager's static slot first; the
     * intent names the four arrays and the save file, and SAVE_AFTER_EXPANDING asks the manager to
     * save the result. The expanded list comes back as PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev540689.app529331.Audio95279.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio95279_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio95279/playlist_11";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.id = this.getClass().getName();
        Audio95279_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.FILES_RES_ID", R.array.Audio95279_track_files);
        intent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio95279_track_titles);
        intent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio95279_track_descriptions);
        intent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio95279_track_types);
        intent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.FILENAME", "Audio95279_playlist.json");
        intent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        // Shows the spinner; PlaylistManagerReceiver hides it on PLAYLIST_EXPANDED or on an
        // ERROR_EXPANDING status.
        this.startRefresh();
    }

    /**
     * Points the list at the current playlist and then runs any pending auto-play. Auto-play needs
     * both playlist and service, which can arrive in either order; onServiceConnected holds the
     * same logic, so whichever event comes second starts playback, and the cleared flags stop it
     * from running twice.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView == null) {
            return;
        }
        // The adapter is created once, with this activity as all three listeners; later calls only
        // swap its playlist.
        if (this.recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio95279);
            this.recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        // Scroll restoration runs even when the playlist or the service is still missing.
        this.restoreListIndex();
        if (this.playlist == null || this.audioService == null) return;
        // Same rule as in onServiceConnected. Example: service paused on this list, nothing
        // starts; service paused on another list, track 0 (or the requested track) starts.
        if (this.autoPlayTrack < 0) {
            if (!this.autoPlayPending) return;
            boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
            if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                this.playTrack(0);
            }
        } else {
            boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
            if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                this.playTrack(this.autoPlayTrack);
            }
            // The explicit index is cleared even when playback was not started, so it is tried at
            // most once.
            this.autoPlayTrack = -1;
        }
        this.autoPlayPending = false;
    }

    /**
     * Row taps: negative positions, such as RecyclerView.NO_POSITION (-1), are ignored; a valid
     * tap plays the row and logs a Play event.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        Audio95279.eventName();
        this.getActivityTitleForAnalytics();
        Analytics.trackEvent("Audio", "Play", "Audio95279");
    }

    /**
     * Plays the row at position: marks it current in the local playlist, hands that playlist to
     * the service and sends the service a play intent with the index. The item is looked up
     * through the adapter, so nothing is sent when the adapter or item is missing or the service
     * is not yet known.
     */
    private void playTrack(int position) {
        if (this.playlist != null) {
            // The current index is updated even if the play request below is not sent.
            this.playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item == null || this.audioService == null) return;
        // The whole playlist, not just the item, is handed over so the service's next and previous
        // walk this list.
        this.audioService.setPlaylist(this.playlist);
        this.audioService.playerType = 0;
        this.audioService.setCachingEnabled(false);
        Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
        intent.putExtra("com.mivorio.dev540689.app529331.extra.TRACK_INDEX", position);
        this.startService(intent);
        // Clearing the cached title view makes updatePlayerUi take the title from the service
        // again.
        this.trackTitleView = null;
        // If the connection is down, the same play intent is used to bind again and
        // onServiceConnected repaints; otherwise the UI is repainted here.
        if (!this.serviceBound) {
            this.bindPending = true;
            this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            this.updatePlayerUi();
        }
    }

    /**
     * Mode preferences under a fixed file name; the list position uses getPreferences instead,
     * which is private to this activity.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.mivorio.dev540689.app529331.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode to the service, the local playlist and the indicator, then persists
     * its name under REPEAT_MODE. commit() writes synchronously, so getRepeatMode reads the new
     * value straight away. The toast shows only for non-empty text; menu choices pass null.
     */
    private void setRepeatMode(Playlist.RepeatMode repeat, String toast) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeat);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeat;
        }
        this.updateRepeatIndicator(repeat);
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeat.name());
                editor.commit();
            }
        }
        if (toast == null || toast.length() <= 0) return;
        this.showToast(toast);
    }

    /**
     * Applies a shuffle mode to the local playlist and to the service's playlist, repaints the
     * indicator and persists the name under PLAYLIST_MODE. Turning shuffle on reorders the local
     * list at once; turning it off only changes the mode field here.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffle, String toast) {
        Playlist playlist = null;
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffle;
            if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        // The service's playlist is shuffled only when its order differs from the local one, so a
        // list already in the same order as the local one is not shuffled a second time.
        if (this.audioService != null) {
            playlist = this.audioService.getPlaylist();
        }
        if (playlist != null) {
            playlist.shuffleMode = shuffle;
            if (shuffle == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !playlist.hasSameOrder(this.playlist))) {
                playlist.shuffle();
            }
        }
        this.updateShuffleIndicator(shuffle);
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffle.name());
                editor.commit();
            }
        }
        if (toast == null || toast.length() <= 0) return;
        this.showToast(toast);
    }

    /**
     * Stored preference first, then the playlist, then the service, then OFF. Because
     * getStoredRepeatMode supplies OFF as its default whenever preferences exist, the later
     * fallbacks are reached only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = this.getStoredRepeatMode();
        if (repeatMode == null) {
            repeatMode = this.playlist != null ? this.playlist.repeatMode : (this.audioService != null ? this.audioService.getRepeatMode() : Playlist.RepeatMode.OFF);
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = this.getStoredShuffleMode();
        if (shuffleMode == null) {
            shuffleMode = this.playlist != null ? this.playlist.shuffleMode : (this.audioService != null ? this.audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL);
        }
        return shuffleMode;
    }

    /**
     * Reads REPEAT_MODE, defaulting to the name of OFF. valueOf throws IllegalArgumentException if
     * the stored text is not a constant name, for example after a constant is renamed;
     * getStoredShuffleMode follows the same pattern for PLAYLIST_MODE with SEQUENTIAL.
     */
    private Playlist.RepeatMode getStoredRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeName);
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getStoredShuffleMode() {
        Playlist.ShuffleMode shuffle = null;
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffle = Playlist.ShuffleMode.valueOf(modeName);
        }
        return shuffle;
    }

    /**
     * Scrolls to the row saved by saveListIndex, default 0; it runs from refreshPlaylistView, so
     * each playlist refresh returns to that row.
     */
    private void restoreListIndex() {
        SharedPreferences prefs = this.getPreferences(0);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager == null) return;
            this.layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * Saves the first fully visible row; findFirstCompletelyVisibleItemPosition returns -1 when no
     * row is fully visible, which is stored as 0. Example: rows 4 to 9 fully on screen store 4.
     */
    private void saveListIndex() {
        if (this.layoutManager == null) return;
        int listPos = this.layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listPos == -1) {
            listPos = 0;
        }
        SharedPreferences prefs = this.getPreferences(0);
        if (prefs == null) return;
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) return;
        editor.putInt("listIndex", listPos);
        // The playback state name and current track index are saved next to the position when a
        // playlist exists.
        if (this.playlist != null) {
            editor.putString("playerState", this.playlist.playbackState.name());
            editor.putInt("currentTrack", this.playlist.getCurrentIndex());
        }
        editor.commit();
    }

    /**
     * Inflates the list menu. The share item is forced into the action bar with a share icon when
     * shareActionEnabled, otherwise removed; the refresh item is kept and remembered only when
     * needRefreshAction.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem item;
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareActionEnabled) {
            item = menu.findItem(R.id.share);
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
        // Holding refreshItem is what lets startRefresh attach the spinner; a spinner requested
        // earlier is attached now.
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.startRefresh();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Checks the radio items of the shuffle and repeat submenus to match the current modes each
     * time the menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;
        SubMenu modeMenu;
        MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
        if (modeItem != null && (modeMenu = modeItem.getSubMenu()) != null) {
            Playlist.ShuffleMode mode = this.getShuffleMode();
            // Example: SEQUENTIAL checks shuffle_mode_off; any other mode checks shuffle_mode_on.
            int shuffleItemId = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
            if ((item = modeMenu.findItem(shuffleItemId)) != null) {
                item.setChecked(true);
            }
        }
        if ((modeItem = menu.findItem(R.id.repeat_mode)) != null && (modeMenu = modeItem.getSubMenu()) != null) {
            Playlist.RepeatMode mode = this.getRepeatMode();
            // ONE_TRACK checks repeat_mode_single, ALL_TRACKS repeat_mode_all, anything else
            // repeat_mode_off.
            int itemId = mode == Playlist.RepeatMode.ONE_TRACK ? R.id.repeat_mode_single : (mode == Playlist.RepeatMode.ALL_TRACKS ? R.id.repeat_mode_all : R.id.repeat_mode_off);
            if ((item = modeMenu.findItem(itemId)) != null) {
                item.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles menu choices; canceled true means handled here, so super is skipped. The shuffle
     * cases leave it false, so those items also reach super, and the repeat cases count as handled
     * only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean canceled = false;
        switch (item.getItemId()) {
            case R.id.stop: {
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
                canceled = true;
                break;
            }
            case R.id.refresh: {
                this.saveListIndex();
                this.expandPlaylist();
                Audio95279.eventName();
                this.getActivityTitleForAnalytics();
                Analytics.trackEvent("Audio", "Refresh", "Audio95279");
                canceled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    canceled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    canceled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    canceled = true;
                }
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                canceled = true;
                break;
            }
            // Builds share text from the service when it has a track, else from the local current
            // item, else a line naming the app.
            case R.id.share: {
                String text = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String temp = this.audioService.getNowPlayingText();
                    // The now-playing text is used unless it is empty or the no-track placeholder;
                    // the item's URI is appended after a space when the item shows its URL.
                    // Example: now-playing Song with a shown URL gives listening_to(Song), a
                    // space, then the URI.
                    if (temp != null && temp.length() > 0 && !temp.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, temp);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.showsUrl()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    // Without a service track, the local playlist's current item is described
                    // through buildListeningText.
                    AudioItem currentItem = this.playlist.getCurrentItem();
                    text = this.buildListeningText(currentItem);
                }
                if (text.length() == 0) {
                    String appName = AppInfo.getAppName(this, this.appKey);
                    text = this.getString(R.string.listening_to, appName);
                }
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", text);
                this.startActivity(shareIntent);
                canceled = true;
            }
        }
        if (canceled) return true;
        return super.onOptionsItemSelected(item);
    }

    /**
     * True only when the service exists, a local playlist exists and the service holds the same
     * playlist. Most UI updates and every AudioServiceReceiver reaction are gated on this, so the
     * screen does not reflect playback of other playlists.
     */
    private boolean isServicePlaylistCurrent() {
        if (this.audioService == null || this.playlist == null || !this.playlist.isSamePlaylist(this.audioService.getPlaylist())) return false;
        return true;
    }

    /**
     * Builds a row's long-press menu. The group id encodes the action and the item id carries the
     * row position, so onContextItemSelected reads both back without extra state.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Group 6 (track info) is added only when the row has an item; groups 1 to 4 are
                // ringtone, notification sound, alarm sound and share.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs both its flag and a phone radio.
            if (this.ringtoneEnabled && this.hasCellular()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on the group id with the item id as the row index. Groups 1 to 4 and 6 come from
     * onCreateContextMenu; groups 11 to 19 cover download, playback and cache actions. Item id -1
     * and unknown groups go to super, and every handled group returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemIndex = item.getItemId();
        if (itemIndex == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        switch (groupId) {
            // Storing the item and showing dialog 3 starts the lookup, because onPrepareDialog for
            // dialog 3 launches it.
            case 6: {
                if (this.playlist == null) break;
                AudioItem audioItem = this.playlist.getItem(itemIndex);
                if (audioItem == null) break;
                this.pendingItem = audioItem;
                this.showDialog(3);
                break;
            }
            // Sound groups 1 to 3 need write-settings access first, and only then does
            // requestStoragePermission check storage access. Without write-settings, a rationale
            // dialog leads to the system settings page and onActivityResult resumes the chain.
            case 1: {
                if (!this.ringtoneEnabled) break;
                if (this.canWriteSettings()) {
                    this.requestStoragePermission(1, itemIndex);
                    break;
                }
                this.showWriteSettingsPermission(1, itemIndex);
                break;
            }
            case 2: {
                if (!this.notificationEnabled) break;
                if (this.canWriteSettings()) {
                    this.requestStoragePermission(2, itemIndex);
                    break;
                }
                this.showWriteSettingsPermission(2, itemIndex);
                break;
            }
            case 3: {
                if (!this.alarmEnabled) break;
                if (this.canWriteSettings()) {
                    this.requestStoragePermission(3, itemIndex);
                    break;
                }
                this.showWriteSettingsPermission(3, itemIndex);
                break;
            }
            // Shares one row with the same text rules as the options-menu share, showing an error
            // toast when the item or the playlist is missing.
            case 4: {
                if (!this.shareEnabled) break;
                Intent intent = null;
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        String text = this.buildListeningText(audioItem);
                        if (text.length() == 0) {
                            String appName = AppInfo.getAppName(this, this.appKey);
                            text = this.getString(R.string.listening_to, appName);
                        }
                        intent = new Intent("android.intent.action.SEND");
                        intent.setType("text/plain");
                        intent.putExtra("android.intent.extra.TEXT", text);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent == null) break;
                this.startActivity(intent);
                break;
            }
            // Download and then play; live streams and items that are not downloadable are
            // skipped.
            case 11: {
                if (this.playlist == null) break;
                AudioItem audioItem = this.playlist.getItem(itemIndex);
                if (audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLiveStream()) break;
                // With flags 0, asking for a PendingIntent that matches an earlier one returns the
                // earlier one with its old extras; a fresh request code from IdGenerator for each
                // PendingIntent keeps, say, two downloads started for different rows from sharing
                // one.
                int requestCode = IdGenerator.next();
                Playlist playlist = this.playlist;
                String title = audioItem.title;
                Intent playIntent = new Intent("com.mivorio.dev540689.app529331.audio.action.PLAY", null, this, AudioService.class);
                playIntent.putExtra("com.mivorio.dev540689.app529331.extra.TRACK_INDEX", itemIndex);
                playIntent.putExtra("com.mivorio.dev540689.app529331.extra.PLAYER_TYPE", 0);
                if (playlist != null) {
                    playIntent.putExtra("com.mivorio.dev540689.app529331.extra.PLAYLIST_ID", playlist.id);
                }
                playIntent.putExtra("com.mivorio.dev540689.app529331.extra.PLAYLIST_MANAGER_PREFIX", Audio95279_PlaylistManager.getActionPrefix());
                if (title != null && !title.isEmpty()) {
                    playIntent.putExtra("com.mivorio.dev540689.app529331.extra.TITLE", title);
                }
                // The play intent carries the playlist id, the manager's action prefix, the title
                // when non-empty, and a PendingIntent for a LOAD of the saved playlist file.
                Intent loadIntent = Audio95279_PlaylistManager.createLoadIntent(this, "Audio95279_playlist.json");
                playIntent.putExtra("com.mivorio.dev540689.app529331.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                // The wrapped play intent goes to the cache service with the download request:
                // directly when bound, otherwise as AUTOPLAY_INTENT in a DOWNLOAD intent with
                // AUTOPLAY true. A null PendingIntent ends in an error toast.
                PendingIntent resultIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                if (resultIntent != null) {
                    if (this.audioCacheService != null) {
                        this.audioCacheService.startDownload(audioItem.uri, false, true, resultIntent);
                    } else {
                        Intent downloadIntent = new Intent("com.mivorio.dev540689.app529331.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev540689.app529331.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.mivorio.dev540689.app529331.extra.AUTOPLAY", true);
                        downloadIntent.putExtra("com.mivorio.dev540689.app529331.extra.AUTOPLAY_INTENT", resultIntent);
                        this.startService(downloadIntent);
                    }
                    Audio95279.eventName();
                    this.getActivityTitleForAnalytics();
                    Analytics.trackEvent("Audio", "Play", "Audio95279");
                    break;
                }
                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                break;
            }
            // Download only: same skip rules as group 11, with AUTOPLAY false in the fallback
            // intent.
            case 12: {
                if (this.playlist == null) break;
                AudioItem audioItem = this.playlist.getItem(itemIndex);
                if (audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLiveStream()) break;
                if (this.audioCacheService != null) {
                    this.audioCacheService.downloadFile(audioItem.uri);
                    break;
                }
                Intent downloadIntent = new Intent("com.mivorio.dev540689.app529331.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.mivorio.dev540689.app529331.extra.FROM_URI", audioItem.uri);
                downloadIntent.putExtra("com.mivorio.dev540689.app529331.extra.AUTOPLAY", false);
                this.startService(downloadIntent);
                break;
            }
            // Cancels a download; this needs the bound cache service, as there is no intent
            // fallback.
            case 13: {
                AudioItem audioItem;
                if (this.playlist == null || this.audioCacheService == null || (audioItem = this.playlist.getItem(itemIndex)) == null) break;
                this.audioCacheService.cancelDownload(audioItem.uri);
                break;
            }
            // Groups 14 and 15 both play the row and log a Play event, like a tap.
            case 14: {
                this.playTrack(itemIndex);
                Audio95279.eventName();
                this.getActivityTitleForAnalytics();
                Analytics.trackEvent("Audio", "Play", "Audio95279");
                break;
            }
            case 15: {
                this.playTrack(itemIndex);
                Audio95279.eventName();
                this.getActivityTitleForAnalytics();
                Analytics.trackEvent("Audio", "Play", "Audio95279");
                break;
            }
            // Pause and stop (groups 16 and 17) act only when the row is the current track of the
            // playlist the service holds; otherwise nothing happens.
            case 16: {
                if (this.audioService == null || this.playlist == null) break;
                boolean isPlaying = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (isPlaying && this.playlist.isCurrentIndex(itemIndex)) {
                    this.audioService.playerType = 0;
                    this.audioService.setCachingEnabled(false);
                    Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
                break;
            }
            case 17: {
                if (this.audioService == null || this.playlist == null) break;
                boolean isPlaying = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (isPlaying && this.playlist.isCurrentIndex(itemIndex)) {
                    this.audioService.playerType = 0;
                    this.audioService.setCachingEnabled(false);
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
                break;
            }
            // Restart: on the current track the service seeks to 0 and the cached progress is
            // reset; on any other row only the cached progress is reset, which needs the cache
            // service. Rows are redrawn only when something changed.
            case 18: {
                if (this.audioService == null || this.playlist == null) break;
                boolean invalidate = false;
                boolean isCurrent = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (isCurrent && this.playlist.isCurrentIndex(itemIndex)) {
                    this.audioService.playerType = 0;
                    this.audioService.setCachingEnabled(false);
                    this.audioService.seekTo(0);
                    if (this.audioCacheService != null) {
                        this.audioCacheService.setItemProgress(this.playlist.getItemUri(itemIndex), 0);
                    }
                    invalidate = true;
                } else if (this.audioCacheService != null) {
                    this.audioCacheService.setItemProgress(this.playlist.getItemUri(itemIndex), 0);
                    invalidate = true;
                }
                if (invalidate) {
                    RecyclerView.Adapter tempAdapter = this.recyclerView.getAdapter();
                    if (tempAdapter != null) {
                        tempAdapter.notifyDataSetChanged();
                    }
                }
                break;
            }
            // Deletes the cached file, directly through the bound cache service or otherwise
            // through a DELETE intent.
            case 19: {
                if (this.playlist == null) break;
                AudioItem audioItem = this.playlist.getItem(itemIndex);
                if (audioItem == null) break;
                if (this.audioCacheService != null) {
                    this.audioCacheService.deleteCachedFile(audioItem.uri);
                    break;
                }
                Intent intent = new Intent("com.mivorio.dev540689.app529331.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev540689.app529331.extra.FROM_URI", audioItem.uri);
                this.startService(intent);
                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }
        return true;
    }

    /**
     * Second permission step for setting a sound: records the request, then runs it at once if
     * storage access is granted, shows a rationale first if the system advises one, or requests
     * directly. The menu type doubles as the permission request code, which
     * onRequestPermissionsResult maps back.
     */
    private void requestStoragePermission(int type, int index) {
        this.pendingType = type;
        this.pendingIndex = index;
        int granted = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
        // 0 is PERMISSION_GRANTED. Menu types map to sound types here: 1 to 1 (ringtone), 2 to 2
        // (notification), 3 to 4 (alarm), the values soundTypeName accepts.
        if (granted == 0) {
            switch (type) {
                case 1: {
                    this.setSoundFromItem(index, 1);
                    break;
                }
                case 2: {
                    this.setSoundFromItem(index, 2);
                    break;
                }
                case 3: {
                    this.setSoundFromItem(index, 4);
                    break;
                }
            }
            this.pendingType = -1;
            this.pendingIndex = -1;
            return;
        }
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            String message = this.getString(R.string.file_save_permission_request);
            DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener(){

                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case Dialog.BUTTON_POSITIVE: {
                            // pendingType is used as the request code, the same value the direct
                            // request below passes as type.
                            ActivityCompat.requestPermissions(Audio95279.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio95279.this.pendingType);
                            break;
                        }
                        default: {
                            Audio95279.this.pendingType = -1;
                            Audio95279.this.pendingIndex = -1;
                        }
                    }
                }
            };
            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener(){

                @Override
                public final void onCancel(DialogInterface dialog) {
                    Audio95279.this.pendingType = -1;
                    Audio95279.this.pendingIndex = -1;
                }
            };
            this.showRationaleDialog(message, positiveListener, cancelListener);
            return;
        }
        ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
    }

    /**
     * Both buttons share okCallback: only BUTTON_POSITIVE proceeds, while the negative button
     * falls to its default branch and clears the pending request, as a back-press does through
     * cancelCallback.
     */
    private void showRationaleDialog(String rationale, DialogInterface.OnClickListener okCallback, DialogInterface.OnCancelListener cancelCallback) {
        new AlertDialog.Builder(this).setMessage(rationale).setPositiveButton(android.R.string.ok, okCallback).setNegativeButton(android.R.string.cancel, okCallback).setOnCancelListener(cancelCallback).create().show();
    }

    /**
     * Maps request codes 1, 2 and 3 to sound types 1, 2 and 4 and takes the row from pendingIndex.
     * Pending state is cleared after every result, granted or not, so a denial leaves nothing
     * queued.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setSoundFromItem(this.pendingIndex, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setSoundFromItem(this.pendingIndex, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setSoundFromItem(this.pendingIndex, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        this.pendingType = -1;
        this.pendingIndex = -1;
    }

    /**
     * First permission step: explains the need, then opens the system page where the user lets
     * this package modify system settings, with request code 50. onActivityResult continues with
     * the storage step if access was granted.
     */
    private void showWriteSettingsPermission(int type, int index) {
        this.pendingType = type;
        this.pendingIndex = index;
        String message = this.getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener(){

            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case Dialog.BUTTON_POSITIVE: {
                        Intent permissionIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package: URI targets this app's own entry on that settings page.
                        permissionIntent.setData(Uri.parse("package:com.mivorio.dev540689.app529331"));
                        Audio95279.this.startActivityForResult(permissionIntent, 50);
                        break;
                    }
                    default: {
                        Audio95279.this.pendingType = -1;
                        Audio95279.this.pendingIndex = -1;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener(){

            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio95279.this.pendingType = -1;
                Audio95279.this.pendingIndex = -1;
            }
        };
        this.showRationaleDialog(message, positiveListener, cancelListener);
    }

    /**
     * Write-settings is a runtime grant only from API 23 on; earlier versions always report true
     * here.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Formats a lookup result into the dialog fields and shows dialog 2. Lookup state is cleared
     * at once; the formatting runs as a posted runnable, so it happens on the UI thread after the
     * caller returns.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        this.metadataTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable(){

                @Override
                public final void run() {
                    // removeDialog dismisses and discards progress dialog 3 before the info dialog
                    // appears.
                    Audio95279.this.removeDialog(3);
                    // With no stream info, or the shared empty instance, only the item title is
                    // shown and the stream text is blank, which hides that section.
                    if (info == null || info == ShoutcastInfo.empty()) {
                        Audio95279.this.trackInfoTitle = item.title;
                        Audio95279.this.trackInfoShoutcast = "";
                    } else {
                        // Example: item Radio with song Tune gives Radio, an empty line, then
                        // Tune; an empty song title leaves only Radio.
                        String line = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            Audio95279.this.trackInfoTitle = item.title + line + line + info.getSongTitle();
                        } else {
                            Audio95279.this.trackInfoTitle = item.title;
                        }
                        // Stream block: status, current and unique listeners, peak, maximum and
                        // bitrate, one per line; status 0 reads as offline, any other value as
                        // online.
                        Audio95279.this.trackInfoShoutcast = Audio95279.this.getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + line + Audio95279.this.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + line + Audio95279.this.getString(R.string.metadata_peak_listeners, info.peakListeners) + line + Audio95279.this.getString(R.string.metadata_max_listeners, info.maxListeners) + line + Audio95279.this.getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    // Artist, album and year are blanked so onPrepareDialog hides those sections.
                    Audio95279.this.trackInfoArtist = "";
                    Audio95279.this.trackInfoAlbum = "";
                    Audio95279.this.trackInfoYear = "";
                    Audio95279.this.trackInfoDescription = item.description;
                    Audio95279.this.trackInfoScrollY = 0;
                    Audio95279.this.showingTrackInfo = true;
                    // showingTrackInfo is set before showDialog because onPrepareDialog fills the
                    // view only when it is true.
                    Audio95279.this.showDialog(2);
                    Audio95279.this.isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * True only for a non-null value that differs from lastBad7Html.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(this.lastBad7Html);
    }

    /**
     * Managed dialogs: 2 is track info, 3 is the lookup progress. Creation only builds them; their
     * content is set in onPrepareDialog on each show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result;
        switch (id) {
            case 2: {
                // The inflated view is kept in trackInfoView, which onPrepareDialog and
                // onSaveInstanceState read; each creation replaces it.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                result = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){

                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Audio95279.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener(){

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio95279.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            case 3: {
                ProgressDialog dialog = new ProgressDialog(this);
                result = dialog;
                dialog.setMessage(this.getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the lookup, clears its state and discards
                // the dialog, but only when a task is running.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener(){

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (Audio95279.this.metadataTask != null) {
                            Audio95279.this.metadataTask.cancel(true);
                            Audio95279.this.metadataTask = null;
                            Audio95279.this.pendingItem = null;
                            Audio95279.this.removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: {
                result = super.onCreateDialog(id);
                break;
            }
        }
        return result;
    }

    /**
     * Fills dialog 2 from the stored strings, or starts the lookup for dialog 3. Each optional
     * section has a heading, divider and text, all shown for non-empty text and set GONE
     * otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // If the view is missing or the flag is off, the dialog is left as it was.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // A null or empty title falls back to the track_has_no_title string.
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleText.setText(this.trackInfoTitle);
                    } else {
                        titleText.setText(this.getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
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
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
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
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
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
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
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
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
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
                        // The saved offset is applied in a posted runnable so it runs after the
                        // view has been laid out with the new text; the method returns right after
                        // posting it.
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable(){

                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio95279.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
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
            return;
        }
        // Dialog 3 starts the matching lookup for pendingItem and stores it in metadataTask, so
        // cancelling the dialog or onDestroy can stop it.
        if (id == 3) {
            AudioItem item = this.pendingItem;
            if (item != null) {
                // Live streams: a URI that passes isNewHtml gets a remote lookup; otherwise the
                // dialog goes straight to empty stream info.
                if (item.type.isLiveStream()) {
                    if (this.isNewHtml(item.uri)) {
                        this.pendingItem = item;
                        Audio95279MetadataListener streamCallback = new Audio95279MetadataListener(this, item);
                        RemoteMetadataTask remoteTask = new RemoteMetadataTask(streamCallback);
                        this.metadataTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                        return;
                    }
                    this.showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }
                this.pendingItem = item;
                Audio95279TrackInfoLoadedCallback metadataCallback = new Audio95279TrackInfoLoadedCallback(this, item);
                // Bundled assets are opened by path; other items go to a file lookup by URI.
                if (item.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(metadataCallback);
                    this.metadataTask = assetTask;
                    try {
                        String fileName = item.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        // Example: folder Audio95279/playlist_11 and file a.mp3 give
                        // Audio95279/playlist_11/a.mp3; a null or empty folder leaves just a.mp3.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.metadataTask = null;
                        this.pendingItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Audio95279TrackInfoFallback(this, item));
                        }
                        return;
                    }
                }
                FileInfoTask fileTask = new FileInfoTask(metadataCallback);
                this.metadataTask = fileTask;
                fileTask.execute(new String[]{item.uri});
                return;
            }
            // With no pending item, an error runnable is posted instead.
            if (this.handler != null) {
                this.handler.post(new Audio95279TrackInfoErrorRunnable(this));
            }
        }
    }

    /**
     * Request 50 is the write-settings page. If the grant now holds and a request is pending, the
     * storage step continues; if not, the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingType != -1 && this.pendingIndex != -1) {
                    this.requestStoragePermission(this.pendingType, this.pendingIndex);
                }
            } else {
                this.pendingType = -1;
                this.pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Phone type 0 is TelephonyManager.PHONE_TYPE_NONE, a device without a phone radio; a missing
     * TelephonyManager counts as having one.
     */
    private boolean hasCellular() {
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
        if (telephonyManager == null || telephonyManager.getPhoneType() != 0) return true;
        return false;
    }

    /**
     * Validates, then hands the item, the playlist folder and the sound type to
     * SetRingtoneService. Checks run in order: external storage mounted, playlist present, valid
     * index with an item, not a live stream, and for type 1 a phone radio; each failure shows a
     * toast.
     */
    private void setSoundFromItem(int index, int type) {
        if (!Audio95279.isStorageMounted()) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.soundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (this.playlist != null) {
            AudioItem item;
            if (this.playlist.isValidIndex(index)) {
                item = this.playlist.getItem(index);
            } else {
                item = null;
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.soundTypeName(type)), Toast.LENGTH_LONG).show();
                    return;
                } else if (!this.hasCellular() && type == 1) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                } else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev540689.app529331.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev540689.app529331.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.mivorio.dev540689.app529331.SetRingtoneService.RINGTONE_TYPE", type);
                    this.startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            return;
        }
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }

    /**
     * Names sound types 1, 2 and 4 for toasts; any other value throws, and the callers in this
     * class pass only those three.
     */
    private String soundTypeName(int type) {
        switch (type) {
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
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    /**
     * mounted is the value of Environment.MEDIA_MOUNTED.
     */
    private static boolean isStorageMounted() {
        String state = Environment.getExternalStorageState();
        return "mounted".equals(state);
    }

    /**
     * Describes an item as its title, then a parenthesised list of whichever of artist, album and
     * year are present, then the URI when the item shows it; an item with no title falls back to
     * its URI. The result is formatted through listening_to in every case.
     */
    private String buildListeningText(AudioItem item) {
        String listening = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Example: title Song, artist A, no album, year Y gives Song (A, Y); album B alone
                // gives Song (B).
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
                    title = title + ")";
                }
                if (item.showsUrl()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + item.uri;
                }
                listening = title;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    listening = item.uri;
                }
            }
        }
        return this.getString(R.string.listening_to, listening);
    }

    /**
     * Routes button clicks by view id. Play, pause and stop go to the service; prev and next move
     * either the service or, when the service holds another playlist, only the local selection;
     * shuffle toggles and repeat cycles.
     */
    @Override
    public void onClick(View view) {
        if (view == null) return;
        int id = view.getId();
        if (id == R.id.play) {
            if (this.audioService == null) return;
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 0;
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            // Plays the local current index, or 0 when there is no playlist; the playlist is
            // handed over first so the index refers to it.
            int trackIndex = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
            intent.putExtra("com.mivorio.dev540689.app529331.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.mivorio.dev540689.app529331.extra.PLAYER_TYPE", 0);
            this.startService(intent);
            Audio95279.eventName();
            this.getActivityTitleForAnalytics();
            Analytics.trackEvent("Audio", "Play", "Audio95279");
            return;
        }
        if (id == R.id.pause) {
            if (this.audioService == null) return;
            Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
            this.startService(pauseIntent);
            return;
        }
        if (id == R.id.stop) {
            if (this.audioService == null) return;
            Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
            this.startService(stopIntent);
            return;
        }
        if (id == R.id.prev) {
            // When the service is on another playlist, prev and next only move the local current
            // index and redraw rows, without starting playback.
            if (!this.isServicePlaylistCurrent()) {
                if (this.playlist == null) {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                this.playlist.previous();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter == null) return;
                adapter.notifyDataSetChanged();
                return;
            }
            Intent prevIntent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
            this.startService(prevIntent);
            return;
        }
        if (id == R.id.next) {
            if (!this.isServicePlaylistCurrent()) {
                if (this.playlist == null) {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter == null) return;
                adapter.notifyDataSetChanged();
                return;
            }
            Intent nextIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
            this.startService(nextIntent);
            return;
        }
        // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
        if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffle = this.getShuffleMode();
            if (shuffle == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                return;
            } else {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                return;
            }
        }
        // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, back to OFF, each with its own toast.
        if (id != R.id.indicator_repeat) return;
        Playlist.RepeatMode repeat = this.getRepeatMode();
        switch (repeat) {
            case OFF: {
                this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                return;
            }
            case ONE_TRACK: {
                this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                return;
            }
            case ALL_TRACKS: {
                this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                return;
            }
            default:
                break;
        }
    }

    /**
     * Shows the spinner in the refresh item when it exists; otherwise records the request for
     * onCreateOptionsMenu.
     */
    private void startRefresh() {
        if (this.refreshItem != null) {
            MenuItemCompat.setActionView(this.refreshItem, R.layout.refresh_progress_action);
            this.startProgressWhenReady = false;
        } else {
            this.startProgressWhenReady = true;
        }
    }

    /**
     * Removes the spinner and drops any deferred request.
     */
    private void stopRefresh() {
        if (this.refreshItem != null) {
            MenuItemCompat.setActionView(this.refreshItem, (View) null);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Brings the controls into line with the service. With no service, or the service on another
     * playlist, everything resets to a disabled no-track state; otherwise the bar range, position,
     * times, title and buttons come from the service, and the progress poller starts while
     * playing.
     */
    private void updatePlayerUi() {
        boolean playing;
        // The seek bar is looked up on every call because onStop clears it; with no seek bar
        // nothing else is updated.
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (this.seekBar == null) return;
        if (this.audioService == null || !this.isServicePlaylistCurrent()) {
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            this.updatePlayButtons(false);
            this.setCurrentTime("0:00");
            this.setTotalTime("0:00");
            this.setTrackTitle(this.getString(R.string.no_track));
            this.stopBlink();
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter == null) return;
            adapter.notifyDataSetChanged();
            return;
        }
        this.seekBar.setEnabled(true);
        if (this.audioService.hasTrack()) {
            int totalSecs;
            this.seekBar.setMax(this.audioService.getDuration());
            // The title is taken from the service only if the title view was dropped, no status is
            // recorded, or the status is still the no-track placeholder; otherwise a message
            // already shown stays.
            if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                this.setTrackTitle(this.audioService.getNowPlayingText());
            }
            // Position and duration come straight from the service and feed both the seek bar and
            // TimeFormatter; -1 shows 0:00.
            totalSecs = this.audioService.getCurrentPosition();
            if (totalSecs != -1) {
                this.seekBar.setProgress(totalSecs);
                this.setCurrentTime(TimeFormatter.format(totalSecs));
            } else {
                this.seekBar.setProgress(0);
                this.setCurrentTime("0:00");
            }
            if ((totalSecs = this.audioService.getDuration()) != -1) {
                this.setTotalTime(TimeFormatter.format(totalSecs));
            } else {
                this.setTotalTime("0:00");
            }
            if (this.audioService.isPlaying()) {
                this.seekBar.postDelayed(this.progressUpdater, 1000L);
            }
        } else {
            this.seekBar.setProgress(0);
        }
        // The listener is attached on each call. Only user drags act: they seek the service when
        // it holds this playlist and always update the elapsed label.
        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

            @Override
            public final void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public final void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && Audio95279.this.audioService != null) {
                    if (Audio95279.this.isServicePlaylistCurrent()) {
                        Audio95279.this.audioService.seekTo(progress);
                    }
                    Audio95279.this.setCurrentTime(TimeFormatter.format(progress));
                }
            }
        });
        playing = this.audioService.isPlaying();
        this.updatePlayButtons(playing);
    }

    /**
     * Requests a load of the saved playlist file, passing maxAgeMillis as the allowed age; the
     * outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev540689.app529331.Audio95279.PlaylistManager.action.LOAD", null, this, Audio95279_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.FILENAME", "Audio95279_playlist.json");
        intent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * The playlist to save is handed over through the manager's static slot, so the slot is set
     * before the SAVE intent is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev540689.app529331.Audio95279.PlaylistManager.action.SAVE", null, this, Audio95279_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.FILENAME", "Audio95279_playlist.json");
        Audio95279_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    private void updatePlayButtons(boolean playing) {
        // The pause button only shows while this activity's playlist is the one playing.
        playing = playing && this.isServicePlaylistCurrent();
        // Exactly one of play and pause ends up visible when both exist: pause while playing this
        // playlist, play otherwise.
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (playing) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (playing) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE only retints in the accent and keeps the current drawable; SEQUENTIAL and any other
     * value reset the shuffle icon in the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                case SEQUENTIAL: {
                    shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
                case SHUFFLE: {
                    shuffleButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
                default: {
                    shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * OFF uses the plain repeat icon in the inactive tint, ONE_TRACK the repeat-one icon in the
     * accent, ALL_TRACKS the plain icon in the accent.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeatIndicator == null) return;
        switch (mode) {
            case OFF: {
                repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            case ONE_TRACK: {
                repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatIndicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            case ALL_TRACKS: {
                repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                repeatIndicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            default: {
                repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Ignores null or empty text; the single Toast is created on first use and only its text is
     * replaced afterwards.
     */
    private void showToast(String message) {
        if (message == null) return;
        if (message.length() <= 0) return;
        if (this.toast == null) {
            this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (this.toast == null) return;
        this.toast.setText(message);
        this.toast.show();
    }

    /**
     * These time setters find their view on first use and keep it; nothing is written while the
     * view is absent.
     */
    private void setTotalTime(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Records the text in statusText even when no view exists; that value is saved across
     * recreation and compared against the no-track placeholder in updatePlayerUi and
     * AudioServiceReceiver.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * Stops the paused flashing and leaves the elapsed label visible; it does nothing until the
     * label has been looked up.
     */
    private void stopBlink() {
        if (this.blinkTimer != null && this.currentTimeView != null) {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty and a file exists at the
     * service's path for that name.
     */
    private boolean isCachedFilePresent(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getItemPath(fileName)).exists();
    }

    // Hands the newly loaded playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // With no service playlist the new list is handed over directly. If the service playlist
        // isEqualTo the old local one, no index work is needed; if it belongs to a different
        // playlist altogether, the method returns without touching the service.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Keeps the service's index when the item there is the one the service is
                    // playing; otherwise searches the new list for that item, first by item and
                    // then by URI. Example: a service index of -1 with the current item found at 5
                    // in the new list gives 5.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new list takes over the service's current playback state before it is handed
                // over.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 0;
        }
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reacts to playback broadcasts only while the service holds this screen's playlist; playback
     * of other playlists leaves the screen untouched.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            int position;
            String action = intent.getAction();
            if (!Audio95279.this.isServicePlaylistCurrent()) {
                return;
            }
            if ("com.mivorio.dev540689.app529331.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev540689.app529331.extra.STATE");
                intent.getIntExtra("com.mivorio.dev540689.app529331.extra.PLAYER_TYPE", 0);
                // valueOf throws if the state extra is missing or not a constant name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Playing: {
                        Audio95279.this.updatePlayerUi();
                        Audio95279.this.updatePlayButtons(true);
                        Audio95279.this.stopBlink();
                        break;
                    }
                    case Preparing: {
                        if (Audio95279.this.audioService != null) {
                            Audio95279.this.setTrackTitle(Audio95279.this.audioService.getNowPlayingText());
                        }
                        Audio95279.this.updatePlayButtons(true);
                        Audio95279.this.stopBlink();
                        if (Audio95279.this.seekBar != null) {
                            Audio95279.this.seekBar.setProgress(0);
                        }
                        Audio95279.this.setCurrentTime("0:00");
                        break;
                    }
                    // Paused shows the play button and starts the flashing elapsed time.
                    case Paused: {
                        Audio95279.this.updatePlayButtons(false);
                        if (Audio95279.this.blinkTimer == null) break;
                        Audio95279.this.blinkTimer.start();
                        break;
                    }
                    // Stopped resets the bar and time, shows play, stops flashing and blanks the
                    // title unless it is already the no-track placeholder; the seek bar is looked
                    // up again if onStop had cleared it.
                    case Stopped: {
                        if (Audio95279.this.seekBar == null) {
                            Audio95279.this.seekBar = (SeekBar)Audio95279.this.findViewById(R.id.seekbar);
                        }
                        if (Audio95279.this.seekBar != null) {
                            Audio95279.this.seekBar.setProgress(0);
                        }
                        Audio95279.this.setCurrentTime("0:00");
                        Audio95279.this.updatePlayButtons(false);
                        Audio95279.this.stopBlink();
                        if (Audio95279.this.statusText != null && !Audio95279.this.statusText.equals(Audio95279.this.getString(R.string.no_track))) {
                            Audio95279.this.setTrackTitle("");
                        }
                        break;
                    }
                    default:
                        break;
                }
                // After any state change all rows are redrawn.
                RecyclerView.Adapter adapter = Audio95279.this.recyclerView.getAdapter();
                if (adapter == null) return;
                adapter.notifyDataSetChanged();
                return;
            }
            // Position updates move the bar and label directly; nothing happens when the seek bar
            // is gone.
            if ("com.mivorio.dev540689.app529331.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio95279.this.seekBar == null) return;
                position = intent.getIntExtra("com.mivorio.dev540689.app529331.extra.SEEK_POSITION", 0);
                Audio95279.this.seekBar.setProgress(position);
                Audio95279.this.setCurrentTime(TimeFormatter.format(position));
                return;
            }
            // Empty text becomes the no-track placeholder. Text arriving while the service is
            // stopped is blanked instead, unless the title is already that placeholder.
            if ("com.mivorio.dev540689.app529331.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev540689.app529331.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = Audio95279.this.getString(R.string.no_track);
                } else {
                    AudioService.PlaybackState state = Audio95279.this.audioService != null ? Audio95279.this.audioService.getPlaybackState() : null;
                    if (state == AudioService.PlaybackState.Stopped && Audio95279.this.statusText != null && !Audio95279.this.statusText.equals(Audio95279.this.getString(R.string.no_track))) {
                        text = "";
                    }
                }
                Audio95279.this.setTrackTitle(text);
                return;
            }
            // Track-change broadcasts are received but cause no change here.
            if ("com.mivorio.dev540689.app529331.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            }
            // Errors replace the title with the message; a missing message is ignored.
            if (!"com.mivorio.dev540689.app529331.broadcast.ERROR".equals(action)) return;
            String error = intent.getStringExtra("com.mivorio.dev540689.app529331.extra.ERROR_MESSAGE");
            if (error == null) return;
            Audio95279.this.setTrackTitle(error);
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
     * Background pass that brings cache records in line with files on disk and, with a service,
     * with what the service is playing. doInBackground returns whether anything changed, and
     * onPostExecute then redraws the list on the UI thread.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio95279 activity;

        CacheSyncTask() {
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The result is a Boolean; the list is redrawn only if the pass changed something and
            // was not cancelled.
            Boolean changed = (Boolean)result;
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = this.activity.playlist;
            boolean changed = false;
            if (playlist != null && this.activity.audioCacheService != null) {
                // Storage state is read once per pass, not per item.
                boolean extStorageAvailable = FileUtils.isExternalStorageAvailable();
                boolean extStorageMounted = FileUtils.isExternalStorageMounted();
                // With a service, playback states are reconciled as well; without one, only the
                // downloaded flags.
                if (this.activity.audioService != null) {
                    boolean isCurrentPlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    AudioItem currentItem = isCurrentPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();
                    changed = false;
                    // isCancelled is checked before each item, so onStop's cancel ends the loop
                    // between items.
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean currentTrack = item.isSameTrack(currentItem);
                            if (this.activity.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(url);
                                // Flag set but file missing or storage unavailable: the flag is
                                // cleared. State DOWNLOADED without the flag: the flag is set if
                                // the file is present, else the state is reset to NONE. Both count
                                // as a change.
                                if (cacheItem.downloaded) {
                                    if (!(extStorageAvailable && this.activity.isCachedFilePresent(cacheItem.fileName))) {
                                        this.activity.audioCacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (extStorageAvailable && this.activity.isCachedFilePresent(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // QUEUED items are downloaded again on mounted storage when
                                // downloadable and not live; an item left in PLAYING or STREAMING
                                // that is not the current track of the service's list is set to
                                // STOPPED.
                                if (extStorageMounted && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !currentTrack)) {
                                    this.activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track gets STREAMING or PLAYING while playing and PAUSED
                            // while paused; a service in any other state changes nothing for it.
                            if (isCurrentPlaylist && currentTrack) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the downloaded flags are reconciled, by the same
                    // rules as above.
                    int count = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (this.activity.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(url);
                                // Consistent items skip ahead with continue, so changed is set
                                // only when a flag or state was rewritten.
                                if (cacheItem.downloaded) {
                                    if (extStorageAvailable && this.activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setItemFlag(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (extStorageAvailable && this.activity.isCachedFilePresent(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // Autoboxed to Boolean for onPostExecute.
            return changed;
        }
    }

    /**
     * Receives Audio95279_PlaylistManager results: a loaded or expanded playlist replaces the
     * local one, a missing saved file triggers an expansion, and an expansion error hides the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean samePlaylist = "com.mivorio.dev540689.app529331.Audio95279.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
            if (samePlaylist) {
                // Decided before the local playlist is replaced: true when the service has no
                // playlist or holds the old local one; false without a service, which also keeps
                // the later service call from running.
                samePlaylist = Audio95279.this.audioService != null ? (Audio95279.this.audioService.getPlaylist() == null || Audio95279.this.audioService.getPlaylist().isSamePlaylist(Audio95279.this.playlist)) : false;
                // Modes are read from preferences first and written onto the loaded list, so the
                // modes stored in the file do not override the user's current choice.
                Playlist.RepeatMode repeatMode = Audio95279.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio95279.this.getShuffleMode();
                Playlist newPlaylist = Audio95279_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Audio95279.this.playlist = newPlaylist;
                    Audio95279.this.playlist.repeatMode = repeatMode;
                    Audio95279.this.playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist hands the list over unless the service is on another
                    // playlist; the samePlaylist block below repeats the handover for the
                    // empty-or-same case.
                    Audio95279.this.syncServicePlaylist(Audio95279.this.playlist);
                    Audio95279.this.refreshPlaylistView();
                    Audio95279.this.updateShuffleIndicator(Audio95279.this.getShuffleMode());
                    Audio95279.this.updateRepeatIndicator(Audio95279.this.getRepeatMode());
                    // The loaded list is saved back, now carrying the current modes.
                    Audio95279.this.savePlaylist();
                    if (samePlaylist) {
                        Audio95279.this.audioService.setPlaylist(Audio95279.this.playlist);
                        Audio95279.this.audioService.playerType = 0;
                    }
                    Audio95279.this.updatePlayerUi();
                    if (Audio95279.this.audioService != null && Audio95279.this.isServicePlaylistCurrent() && Audio95279.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused && Audio95279.this.blinkTimer != null) {
                        Audio95279.this.blinkTimer.start();
                    }
                }
            } else if ("com.mivorio.dev540689.app529331.Audio95279.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the playlist is rebuilt by expansion, which ends in
                // PLAYLIST_EXPANDED.
                Audio95279.this.expandPlaylist();
            } else if ("com.mivorio.dev540689.app529331.Audio95279.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as PLAYLIST_LOADED, without the save, since expandPlaylist already
                // asked the manager to save after expanding; the spinner is hidden even when no
                // playlist came back.
                boolean shouldResyncService = Audio95279.this.audioService != null ? (Audio95279.this.audioService.getPlaylist() == null || Audio95279.this.audioService.getPlaylist().isSamePlaylist(Audio95279.this.playlist)) : false;
                Playlist.RepeatMode repeatMode = Audio95279.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio95279.this.getShuffleMode();
                Playlist newPlaylist = Audio95279_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Audio95279.this.playlist = newPlaylist;
                    Audio95279.this.playlist.repeatMode = repeatMode;
                    Audio95279.this.playlist.shuffleMode = shuffleMode;
                    Audio95279.this.syncServicePlaylist(Audio95279.this.playlist);
                    Audio95279.this.refreshPlaylistView();
                    Audio95279.this.updateShuffleIndicator(Audio95279.this.getShuffleMode());
                    Audio95279.this.updateRepeatIndicator(Audio95279.this.getRepeatMode());
                    if (shouldResyncService) {
                        Audio95279.this.audioService.setPlaylist(Audio95279.this.playlist);
                        Audio95279.this.audioService.playerType = 0;
                    }
                }
                Audio95279.this.stopRefresh();
            } else if (!"com.mivorio.dev540689.app529331.Audio95279.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.mivorio.dev540689.app529331.Audio95279.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Errors carry a PlaylistStatus name and only ERROR_EXPANDING gets a reaction,
                // hiding the spinner; PLAYLIST_SAVED is not acted on. valueOf throws on an unknown
                // name.
                String statusName = intent.getStringExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Audio95279.this.stopRefresh();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

}
