/*
 * Shows one audio playlist in a list with transport controls and drives playback through a bound
 * AudioService, using both direct calls on the service and action intents sent with startService.
 * The playlist is built straight from resource arrays, or, when those arrays mark it expandable,
 * it comes from Audio95278_PlaylistManager. That manager loads, expands and saves the playlist in
 * the background and reports back through local broadcasts handled by PlaylistManagerReceiver.
 * onStart binds the service and registers the receivers; onStop saves, unbinds and unregisters
 * them and drops cached views, so the callbacks check the service, the playlist and the views for
 * null. Track info dialogs, ringtone setting with its two permission steps, sharing, persisted
 * shuffle and repeat modes, and cache bookkeeping through AudioCacheService all work on the same
 * shared fields.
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
 * Acts as click listener for the control buttons and as the adapter's item and context-menu
 * listener, so list rows report their positions straight back to onItemClick and
 * onCreateContextMenu.
 */
public class Audio95278 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Shared by every instance of the screen; created once in the static block and queried by
     * isParentReachable.
     */
    private static MivorioActivity.ActivityHelper activityHelper;
    private static boolean enabled = true;

    static {
        Audio95278.activityHelper = new MivorioActivity.ActivityHelper();
    }

    /**
     * Stays -1 until onCreate resolves it through AppInfo; the share actions use it to put the app
     * name into the fallback text.
     */
    int appId;
    /**
     * Sound slot waiting on a permission (1 ringtone, 2 notification, 3 alarm), or -1 for none. It
     * is kept together with pendingTrackIndex across the permission dialogs, the system settings
     * screen and onRequestPermissionsResult, and both are reset to -1 whenever that chain ends or
     * is refused.
     */
    private int pendingPermissionType;
    private int pendingTrackIndex;
    /**
     * Set when startRefresh runs before the options menu has created refreshItem, so that
     * onCreateOptionsMenu can show the spinner later; it is saved in the instance bundle.
     */
    private boolean startProgressWhenReady;
    /**
     * True while the track info dialog should be showing; onPrepareDialog fills dialog 2 only when
     * it is set, and the OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    private AudioCallbacks audioCallbacks;
    private AudioServiceReceiver audioServiceReceiver;
    private CacheSyncTask cacheSyncTask;
    /**
     * The playlist shown in the list. It is null until built or loaded, and it may be replaced by
     * the service's own instance when both describe the same playlist.
     */
    private Playlist playlist;
    /**
     * Set on a fresh launch that did not come from the notification; asks for track 0 to be played
     * once the service and the playlist are both ready, then cleared.
     */
    private boolean autoPlayFirst;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private LocalBroadcastManager localBroadcastManager;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private BlinkTimer blinkTimer;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private boolean blinkOn;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private PlayerType playerType;
    private Toast toast;
    /**
     * Scroll offset of the track info dialog, saved so that the description keeps its place across
     * recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private int accentColor;
    private int inactiveColor;
    private View trackInfoView;
    /**
     * Item whose info is being fetched. It is set before showDialog(3), cleared when loading ends
     * or is cancelled, and saved as a parcelable.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * The running metadata task; the progress dialog's cancel handler and onDestroy cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri for which no remote metadata fetch is started; onPrepareDialog compares against it
     * before creating a RemoteMetadataTask.
     */
    volatile String lastBadHtml;
    /**
     * Whether the playlist comes from Audio95278_PlaylistManager rather than from the fixed
     * resource arrays; it gates the refresh action, onRestart's resync and saving in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Marks a bindService call in flight, so onStart does not bind a second time before
     * onServiceConnected sets serviceBound.
     */
    private boolean serviceBinding;
    private boolean serviceBound;
    private MenuItem refreshItem;
    private AudioService audioService;
    private boolean showRingtoneItem;
    private boolean showNotificationItem;
    private boolean showAlarmItem;
    private boolean showShareItem;
    private int rotation;
    /**
     * Keeps the refresh item in the options menu; set for expandable playlists and saved in the
     * bundle.
     */
    private boolean needRefreshAction;
    private boolean showShareAction;
    /**
     * A Handler built with no arguments uses the constructing thread's Looper, which for an
     * activity is the main thread, so runnables posted from track info callbacks run where views
     * may be touched.
     */
    private final Handler handler;
    private int swatchColor;
    /**
     * Last text put in the title line. refreshPlayerUi and the broadcast handlers compare it with
     * the no_track string to decide whether to overwrite it, and it is saved in the bundle.
     */
    private String statusText;
    /**
     * Track index from the AutoPlayTrack extra, or -1 for none; it takes priority over
     * autoPlayFirst and is acted on at most once.
     */
    private int autoPlayTrack;
    private ServiceConnection serviceConnection;
    private ServiceConnection cacheServiceConnection;
    private boolean retaining;
    private Runnable progressUpdater;

    /**
     * Sets the -1 sentinels and builds the two service connections, the blink callback and the
     * progress poller. All of them read the activity's fields only when they fire, not when they
     * are created.
     */
    public Audio95278() {
        this.appId = -1;
        this.pendingPermissionType = -1;
        this.pendingTrackIndex = -1;
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        this.accentColor = -536870913;
        this.inactiveColor = -536870913;
        this.serviceBound = false;
        this.serviceBinding = false;
        this.showRingtoneItem = true;
        this.showNotificationItem = true;
        this.showAlarmItem = true;
        this.showShareItem = true;
        this.showShareAction = true;
        this.blinkOn = false;
        this.handler = new Handler();
        this.rotation = -1;
        this.autoPlayTrack = -1;
        this.serviceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                // The binder carries a reference to the service, which is read through
                // serviceReference and cast, so this callback depends on the service returning a
                // ServiceBinder.
                Audio95278.this.audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
                Audio95278.this.serviceBound = true;
                // The UI is refreshed first, so the seek bar and buttons show whatever the service
                // was already doing before any autoplay below changes it.
                Audio95278.this.refreshPlayerUi();
                // When the service is paused on this playlist, the current time starts blinking,
                // the same as the Paused broadcast does.
                if (Audio95278.this.audioService != null && Audio95278.this.isPlayingCurrentPlaylist() && Audio95278.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (Audio95278.this.blinkTimer != null) {
                        Audio95278.this.blinkTimer.start();
                    }
                }
                if (Audio95278.this.playlist != null && Audio95278.this.audioService != null) {
                    final Playlist servicePlaylist = Audio95278.this.audioService.getPlaylist();
                    // An empty service is handed this playlist with player type 0 and caching off,
                    // so that later play commands refer to it.
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        Audio95278.this.audioService.setPlaylist(Audio95278.this.playlist);
                        Audio95278.this.audioService.playerType = 0;
                        Audio95278.this.audioService.setCachingEnabled(false);
                    }
                    else if (Audio95278.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Audio95278.this.playlist = servicePlaylist;
                        Audio95278.this.audioService.playerType = 0;
                        Audio95278.this.audioService.setCachingEnabled(false);
                        final PlaylistAdapter adapter = (PlaylistAdapter)Audio95278.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                    // Autoplay may take over only a stopped service, or a paused one that holds a
                    // different playlist; a service playing, or paused on this playlist, is left
                    // alone. Example: service paused on this playlist and autoPlayTrack 2 gives no
                    // playback, but the request is still cleared.
                    final boolean canAutoPlay = Audio95278.this.audioService.isStopped() || (Audio95278.this.audioService.isPaused() && !Audio95278.this.playlist.isSamePlaylist(servicePlaylist));
                    // An explicit track request wins over autoPlayFirst. Either one is consumed
                    // here even when canAutoPlay is false, so it does not fire again later from
                    // updateList.
                    if (Audio95278.this.autoPlayTrack >= 0) {
                        if (canAutoPlay) {
                            Audio95278.this.playTrack(Audio95278.this.autoPlayTrack);
                        }
                        Audio95278.this.autoPlayTrack = -1;
                        Audio95278.this.autoPlayFirst = false;
                    }
                    else if (Audio95278.this.autoPlayFirst) {
                        if (canAutoPlay) {
                            Audio95278.this.playTrack(0);
                        }
                        Audio95278.this.autoPlayFirst = false;
                    }
                }
                // The indicator icons are synced after binding because getShuffleMode and
                // getRepeatMode can fall back to the service's modes.
                Audio95278.this.updateShuffleIcon(Audio95278.this.getShuffleMode());
                Audio95278.this.updateRepeatIcon(Audio95278.this.getRepeatMode());
            }
            
            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                // Only serviceBound changes here; onStart checks it together with serviceBinding
                // before binding again.
                Audio95278.this.serviceBound = false;
            }
        };
        this.cacheServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                Audio95278.this.cacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
                Audio95278.this.cacheBound = true;
                // Selects the shared cache file first and then merges this screen's cache file
                // into it, in that order.
                Audio95278.this.cacheService.selectCache("audio_cache.dat");
                Audio95278.this.cacheService.loadAndMerge("Audio95278_cache.dat");
            }
            
            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                Audio95278.this.cacheBound = false;
                Audio95278.this.audioCallbacks = null;
            }
        };
        // Each tick flips currentTimeView between visible and invisible, so the elapsed time
        // blinks while playback is paused; stopBlink sets it back to visible.
        this.blinkTimer = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (Audio95278.this.currentTimeView != null) {
                    if (Audio95278.this.blinkOn) {
                        Audio95278.this.currentTimeView.setVisibility(View.VISIBLE);
                    }
                    else {
                        Audio95278.this.currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    Audio95278.this.blinkOn = !Audio95278.this.blinkOn;
                }
            }
        });
        // Polls the service once a second while it is playing and reschedules itself through the
        // seek bar. Once isPlaying turns false the chain ends until refreshPlayerUi posts it
        // again.
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                // onStop nulls seekBar, so a tick that is still pending after stop returns without
                // touching any view.
                if (Audio95278.this.audioService == null || Audio95278.this.seekBar == null) {
                    return;
                }
                final int position = Audio95278.this.audioService.getCurrentPosition();
                // A position of -1 means the service has none yet, and it is shown as 0:00.
                if (position != -1) {
                    Audio95278.this.seekBar.setProgress(position);
                    Audio95278.this.setCurrentTime(TimeFormatter.format(position));
                }
                else {
                    Audio95278.this.seekBar.setProgress(position);
                    Audio95278.this.setCurrentTime("0:00");
                }
                if (Audio95278.this.audioService.isPlaying()) {
                    Audio95278.this.seekBar.postDelayed(Audio95278.this.progressUpdater, 1000L);
                }
            }
        };
    }

    /**
     * Static bridges that let other classes in the package call the private onTrackInfoLoaded and
     * reset the track info fields.
     */
    static void showTrackInfo(final Audio95278 audio, final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        audio.onTrackInfoLoaded(item, shoutcastInfo);
    }

    /**
     * Returns the 0 it stored, so a caller can use the assignment as an expression; the two
     * helpers below likewise return the null they store.
     */
    static int resetTrackInfoScroll(final Audio95278 audio) {
        audio.trackInfoScrollY = 0;
        return 0;
    }

    static AudioItem clearPendingTrackItem(final Audio95278 audio) {
        audio.gettingTrackInfoItem = null;
        return null;
    }

    static TrackInfoTask clearTrackInfoTask(final Audio95278 audio) {
        audio.trackInfoTask = null;
        return null;
    }
    
    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared ActivityHelper with the key material.
        return activityHelper.isReachable(this, "material");
    }
    
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio95278_activity_title);
    }
    
    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }
    
    /**
     * Wires the controls and the list, restores saved state and decides on autoplay. It then
     * obtains the playlist in one of three ways: a background load, a direct build from resources,
     * or waiting on a load that is already running.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio95278_activity_title);
        // The controls live in a ViewStub that is inflated here. setInflatedId(-1), View.NO_ID,
        // leaves the inflated root with its own layout id, and a failed inflate hides the stub.
        final ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // Buttons are looked up only if they are not already cached; setPlayPauseVisible uses the
        // same lazy lookup.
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
        final ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // The list has to exist before updateList or the service connection touch recyclerView;
        // this code expects the layout to contain R.id.recycler.
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appId == -1) {
            this.appId = AppInfo.getAppNameResId(this);
        }
        // This local flag widens the saved one: a track info fetch that was still in progress also
        // counts as showing, and that forces a max age of 0 for the playlist load below.
        boolean showingTrackInfo = false;
        if (bundle != null) {
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = this.showingTrackInfo;
            // These keys must match the ones written in onSaveInstanceState, including the
            // spelling LastBad7Html.
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.gettingTrackInfoItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            if (this.gettingTrackInfoItem != null) {
                showingTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            // Restoring the title through setTrackTitle also records it in statusText again.
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        boolean startedFromNotification = false;
        final Intent intent = this.getIntent();
        if (intent != null) {
            // The AutoPlayTrack extra is read only on a fresh start; after recreation the bundle
            // is present, so the request is not repeated.
            if (bundle == null) {
                this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            }
            startedFromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        boolean autoPlayFirst;
        // Example: a first launch from the launcher sets autoPlayFirst, while recreation after
        // rotation or a start from the notification leaves it false.
        if (bundle == null && !startedFromNotification) {
            autoPlayFirst = true;
        }
        else {
            autoPlayFirst = false;
        }
        this.autoPlayFirst = autoPlayFirst;
        // When no load is running, the playlist is obtained here; otherwise the running load
        // broadcasts its result to PlaylistManagerReceiver.
        if (!Audio95278_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio95278_track_types, R.array.Audio95278_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                long maxAge;
                // A max age of 0 is passed when track info was showing or loading, and 86400000 ms
                // (24 hours) otherwise; the manager receives it as MAX_AGE_MILLISECS.
                if (this.showingTrackInfo || showingTrackInfo) {
                    maxAge = 0L;
                }
                else {
                    maxAge = 86400000L;
                }
                this.loadPlaylist(maxAge);
            }
            else {
                // A non-expandable playlist is built synchronously from the four resource arrays
                // under folder Audio95278/playlist_10, with the current shuffle and repeat modes
                // and the class name as its id.
                final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Audio95278/playlist_10";
                final Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this, R.array.Audio95278_track_files, R.array.Audio95278_track_titles, R.array.Audio95278_track_descriptions, R.array.Audio95278_track_types);
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.shuffleMode = this.getShuffleMode();
                tracksBuilder.repeatMode = this.getRepeatMode();
                tracksBuilder.id = this.getClass().getName();
                this.playlist = tracksBuilder.build();
                this.updateList();
            }
        }
        else {
            // A load is already running. On a fresh start only the expandable and refresh flags
            // are recomputed, and if the load is an expansion the refresh spinner is requested.
            if (bundle == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio95278_track_types, R.array.Audio95278_track_files);
            }
            if (Audio95278_PlaylistManager.isExpanding(this)) {
                this.startRefresh();
            }
        }
        // The hardware volume keys then adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        final Display defaultDisplay = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.rotation = defaultDisplay.getRotation();
        }
        // Passing -1 tells applyColors to take the accent from the toolbar theme.
        this.applyColors(-1);
    }
    
    /**
     * Sets accentColor from the given color, or from the toolbar theme's primary color when the
     * color is -1, and then sets inactiveColor to the theme's secondary color for that accent. The
     * accent tints the transport buttons, title and times; the inactive color tints the shuffle
     * and repeat indicators. If the theme attribute is missing, accentColor keeps its previous
     * value and inactiveColor equals it.
     */
    private void applyColors(final int color) {
        if (color == -1) {
            final int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                this.accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        }
        else {
            this.accentColor = color;
        }
        this.inactiveColor = this.accentColor;
        final int inactiveThemeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (inactiveThemeResId != 0) {
            this.inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, inactiveThemeResId), this.accentColor);
        }
        final ImageView playIcon = (ImageView)this.findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseIcon = (ImageView)this.findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView titleText = (TextView)this.findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(this.accentColor);
        }
        final TextView currentTimeText = (TextView)this.findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(this.accentColor);
        }
        final ImageView prevIcon = (ImageView)this.findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextIcon = (ImageView)this.findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleIcon = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatIcon = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTimeText = (TextView)this.findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(this.accentColor);
        }
    }
    
    @Override
    protected void onToolbarSwatchReady(final int swatchColor, final int colorIcon) {
        // A swatch of -1 means none, and then only the icon colors are applied.
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            final LinearLayout musicControls = (LinearLayout)this.findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.swatchColor);
            }
        }
        // colorIcon may itself be -1, which falls back to the theme colors.
        this.applyColors(colorIcon);
    }
    
    /**
     * Returns audio_event: Audio lowercased followed by the _event suffix.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }
    
    /**
     * Reads the player type preference, binds the service once, registers the three local
     * receivers if onStop removed them, and refreshes the controls. onStop undoes each of these
     * steps, so the two methods must handle the same set.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // serviceBinding blocks a second bind while the first is still pending; onServiceConnected
        // then sets serviceBound.
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            // The START action and player type 0 ride on the bind intent, and BIND_AUTO_CREATE
            // creates the service if it is not running.
            final Intent intent = new Intent("com.mivorio.dev540689.app529331.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev540689.app529331.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // Receivers are null after onStop, so each is created and registered again on the next
        // start; each filter lists the actions its receiver's onReceive tests.
        if (this.audioServiceReceiver == null) {
            final IntentFilter mediaPlayerFilter = new IntentFilter("com.mivorio.dev540689.app529331.broadcast.STATE_CHANGED");
            mediaPlayerFilter.addAction("com.mivorio.dev540689.app529331.broadcast.NOW_PLAYING_TEXT_CHANGED");
            mediaPlayerFilter.addAction("com.mivorio.dev540689.app529331.broadcast.POSITION_CHANGED");
            mediaPlayerFilter.addAction("com.mivorio.dev540689.app529331.broadcast.TRACK_CHANGED");
            mediaPlayerFilter.addAction("com.mivorio.dev540689.app529331.broadcast.ERROR");
            mediaPlayerFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, mediaPlayerFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            final IntentFilter setRingtoneFilter = new IntentFilter("com.mivorio.dev540689.app529331.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.mivorio.dev540689.app529331.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, setRingtoneFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            final IntentFilter playlistManagerFilter = new IntentFilter("com.mivorio.dev540689.app529331.Audio95278.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.mivorio.dev540689.app529331.Audio95278.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.mivorio.dev540689.app529331.Audio95278.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.mivorio.dev540689.app529331.Audio95278.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.mivorio.dev540689.app529331.Audio95278.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, playlistManagerFilter);
            }
        }
        // Runs before the connection callback arrives, so the controls show what audioService
        // holds at this moment, or the empty state if it is null.
        this.refreshPlayerUi();
    }
    
    /**
     * Only an expandable playlist is resynchronised here. The manager's saved status chooses
     * between starting a fresh expansion and reloading the saved file with a 24 hour max age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus status = Audio95278_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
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
    
    /**
     * Stores the list's scroll position every time the screen loses focus, so restoreListPosition
     * can find it after any return.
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
        AdManager.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }
    
    /**
     * Saves the playlist unless the manager is already saving or expanding, then cancels the cache
     * sync, unbinds, unregisters every receiver and drops cached views. Nulling trackTitleView and
     * seekBar makes the next refresh look them up again, and it lets pending progress ticks exit
     * early.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio95278_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylistState();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // serviceBinding is reset as well, so that onStart binds afresh.
        if (this.serviceBound) {
            this.unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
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
        // Clears the refresh spinner and the pending-spinner flag.
        this.stopRefresh();
    }
    
    /**
     * Cancels any running track info task and drops the pending item and the service reference
     * before the base class tears down.
     */
    @Override
    public void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.gettingTrackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }
    
    /**
     * Marks that the instance is being kept across a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    /**
     * Saves the track info, refresh and title state that onCreate reads back. The scroll offset is
     * read from the live dialog only while it is showing; otherwise no offset is written.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // A fetch still in progress stores its item, which onCreate restores and counts as showing
        // track info.
        if (this.gettingTrackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.gettingTrackInfoItem);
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
     * Asks the manager service to rebuild the playlist from the four resource arrays and to save
     * it to Audio95278_playlist.json afterwards; the result arrives as PLAYLIST_EXPANDED or ERROR.
     * A playlist shell with the same folder, source, modes and id is published to the manager
     * first, and the spinner starts at once.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.mivorio.dev540689.app529331.Audio95278.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio95278_PlaylistManager.class);
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio95278/playlist_10";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.id = this.getClass().getName();
        // The shell is published before the EXPAND intent is sent.
        Audio95278_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.FILES_RES_ID", R.array.Audio95278_track_files);
        intent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio95278_track_titles);
        intent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio95278_track_descriptions);
        intent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio95278_track_types);
        intent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.FILENAME", "Audio95278_playlist.json");
        intent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefresh();
    }
    
    /**
     * Shows this.playlist in the list, creating the adapter the first time and swapping its
     * playlist afterwards, and restores the saved scroll position. It then performs any pending
     * autoplay once the service is available.
     */
    private void updateList() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio95278));
        }
        else {
            final PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        this.restoreListPosition();
        // Without a playlist or a bound service, autoplay stays pending for onServiceConnected or
        // a later updateList call.
        if (this.playlist == null || this.audioService == null) {
            return;
        }
        if (this.autoPlayTrack >= 0) {
            final boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
            // Same rule as in onServiceConnected: only a stopped service, or one paused on another
            // playlist, is taken over.
            if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                this.playTrack(this.autoPlayTrack);
            }
            this.autoPlayTrack = -1;
        }
        else {
            if (!this.autoPlayFirst) {
                return;
            }
            final boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
            if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                this.playTrack(0);
            }
        }
        // Reached after either branch runs, so an autoPlayTrack request also clears autoPlayFirst.
        this.autoPlayFirst = false;
    }
    
    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored; otherwise the row
     * position is played directly as the playlist index and a play event is logged.
     */
    @Override
    public final void onItemClick(final int position) {
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        getEventName();
        this.getActivityTitleForAnalytics();
        Analytics.trackEvent("Audio", "Play", "Audio95278");
    }
    
    /**
     * Moves the local playlist to index, then hands it to the service and sends the play action
     * with that index. The item is looked up through the adapter, so an index outside its rows
     * returns early. After a start the title view is dropped so the refresh fetches the new title;
     * if the service is not bound, the same intent binds it and the refresh waits for
     * onServiceConnected.
     */
    private void playTrack(final int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        final AudioItem audioItem = adapter != null ? (AudioItem)adapter.getItem(index) : null;
        if (audioItem == null || this.audioService == null) {
            return;
        }
        this.audioService.setPlaylist(this.playlist);
        this.audioService.playerType = 0;
        this.audioService.setCachingEnabled(false);
        final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
        intent.putExtra("com.mivorio.dev540689.app529331.extra.TRACK_INDEX", index);
        this.startService(intent);
        this.trackTitleView = null;
        if (!this.serviceBound) {
            this.serviceBinding = true;
            this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
            return;
        }
        this.refreshPlayerUi();
    }
    
    /**
     * Repeat and shuffle choices persist in this private preferences file.
     */
    private SharedPreferences getAudioPrefs() {
        return this.getSharedPreferences("com.mivorio.dev540689.app529331.AudioActivity", MODE_PRIVATE);
    }
    
    /**
     * Applies the mode to the service and to the local playlist, updates the icon, and stores the
     * enum name under REPEAT_MODE with a synchronous commit. It shows message as a toast only when
     * it is non-empty.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIcon(repeatMode);
        final SharedPreferences audioPrefs = this.getAudioPrefs();
        if (audioPrefs != null) {
            final SharedPreferences.Editor editor = audioPrefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }
    
    /**
     * Shuffles the local playlist when shuffle is turned on, then mirrors the mode onto the
     * service's playlist, updates the icon and stores the choice.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's playlist is shuffled only when there is no local playlist or
            // hasSameOrder reports a different order, so a playlist already in the local order is
            // not reshuffled.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }
        this.updateShuffleIcon(shuffleMode);
        final SharedPreferences audioPrefs = this.getAudioPrefs();
        if (audioPrefs != null) {
            final SharedPreferences.Editor editor = audioPrefs.edit();
            if (editor != null) {
                // Stored under PLAYLIST_MODE, the key that getSavedShuffleMode reads.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }
    
    /**
     * Checks the preference first, then the local playlist, then the service, and finally uses
     * OFF. Because getSavedRepeatMode passes OFF as its own default, the later fallbacks are
     * reached only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = this.getSavedRepeatMode();
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            }
            else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }
    
    /**
     * Same order as getRepeatMode, with SEQUENTIAL as the last default; here too the saved value
     * wins whenever preferences exist.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = this.getSavedShuffleMode();
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            }
            else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }
    
    /**
     * valueOf requires the stored text to be an exact RepeatMode constant name, as setRepeatMode
     * writes it; any other text throws IllegalArgumentException.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode value = null;
        final SharedPreferences audioPrefs = this.getAudioPrefs();
        if (audioPrefs != null) {
            value = Playlist.RepeatMode.valueOf(audioPrefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return value;
    }
    
    /**
     * Same rule as for repeat: the PLAYLIST_MODE text must be a ShuffleMode constant name, and it
     * defaults to SEQUENTIAL when absent.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode value = null;
        final SharedPreferences audioPrefs = this.getAudioPrefs();
        if (audioPrefs != null) {
            value = Playlist.ShuffleMode.valueOf(audioPrefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return value;
    }
    
    /**
     * Scrolls to the first fully visible row saved by saveListState, or to row 0 when nothing was
     * saved.
     */
    private void restoreListPosition() {
        final SharedPreferences preferences = this.getPreferences(0);
        if (preferences == null) {
            return;
        }
        final int listIndex = preferences.getInt("listIndex", 0);
        if (this.layoutManager != null) {
            this.layoutManager.scrollToPosition(listIndex);
        }
    }
    
    /**
     * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully on screen, for
     * example in an empty list, and that is stored as 0. The playback state name and the current
     * track index go into the same activity preferences.
     */
    private void saveListState() {
        if (this.layoutManager == null) {
            return;
        }
        int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstVisible == -1) {
            firstVisible = 0;
        }
        final SharedPreferences preferences = this.getPreferences(0);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt("listIndex", firstVisible);
                if (this.playlist != null) {
                    editor.putString("playerState", this.playlist.playbackState.name());
                    editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }
    
    /**
     * Inflates the menu, pins share as an always-shown action with its icon, and keeps the refresh
     * item only for expandable playlists.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.showShareAction) {
            final MenuItem item = menu.findItem(R.id.share);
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
        // refreshItem is captured here; if startRefresh ran before the menu existed,
        // startProgressWhenReady makes the spinner appear now.
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.startRefresh();
            }
        }
        else {
            // Without a refresh action refreshItem stays null, so startRefresh only records the
            // flag.
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }
    
    /**
     * Checks the submenu entries that match the current modes. The check marks are recomputed each
     * time the menu opens, so they follow changes made with the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            final SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
            if (shuffleSubMenu != null) {
                final MenuItem shuffleSubItem = shuffleSubMenu.findItem((this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleSubItem != null) {
                    shuffleSubItem.setChecked(true);
                }
            }
        }
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null) {
                int repeatItemId = R.id.repeat_mode_off;
                // OFF, and any other mode, keeps repeat_mode_off as the checked entry.
                switch (this.getRepeatMode()) {
                    case ONE_TRACK: {
                        repeatItemId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        repeatItemId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                final MenuItem repeatSubItem = repeatSubMenu.findItem(repeatItemId);
                if (repeatSubItem != null) {
                    repeatSubItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    
    /**
     * handled is 1 when the item was consumed here and 0 when the base class should see it; repeat
     * entries count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        int handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = 1;
                break;
            // Saves the scroll position before the expansion replaces the list, and logs a refresh
            // event.
            case R.id.refresh: {
                this.saveListState();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                Analytics.trackEvent("Audio", "Refresh", "Audio95278");
                handled = 1;
                break;
            }
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = 1;
                    break;
                }
                handled = 0;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = 1;
                    break;
                }
                handled = 0;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = 1;
                    break;
                }
                handled = 0;
                break;
            case R.id.share: {
                // Share text is the service's now-playing text, skipped when empty or equal to the
                // no_track string, plus the item uri if the item shows it; otherwise the local
                // playlist's current track; otherwise a listening_to line with the app name.
                // Example: now playing Song with a uri-showing item gives listening_to(Song), a
                // space, then the uri.
                String shareString = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    final String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        shareString = this.getString(R.string.listening_to, new Object[] { nowPlaying });
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.showsUrl()) {
                        if (shareString.length() > 0) {
                            shareString += " ";
                        }
                        shareString += currentItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareString = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }
                String shareText;
                if (shareString.length() == 0) {
                    shareText = this.getString(R.string.listening_to, new Object[] { AppInfo.getAppName(this, this.appId) });
                }
                else {
                    shareText = shareString;
                }
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                handled = 1;
                break;
            }
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = 0;
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = 0;
                break;
            // Stop goes to the service as an intent; without a bound service the item still counts
            // as handled.
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = 1;
                break;
            }
            default: {
                handled = 0;
                break;
            }
        }
        if (handled != 0) {
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }
    
    /**
     * True only when the service and the local playlist both exist and isSamePlaylist matches
     * them; most UI updates and broadcast handling depend on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }
    
    /**
     * Each entry's group id names its action (6 track info, 1 ringtone, 2 notification, 3 alarm, 4
     * share), and its item id carries the row position, which onContextItemSelected reads back
     * with getItemId. An invalid position produces an empty menu, and the ringtone entry also
     * needs telephony.
     */
    @Override
    public final void onCreateContextMenu(final ContextMenu contextMenu, final int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            final AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.showRingtoneItem && this.hasPhone()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.showNotificationItem) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.showAlarmItem) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.showShareItem) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }
    
    /**
     * Dispatches on the group id, with the item id used as the playlist index. An item id of -1
     * goes to the base class, and so do unknown groups through the default case; every other
     * selection returns true.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        if (itemId != -1) {
            final int groupId = menuItem.getGroupId();
            // Group 6 is handled in the final else branch: it records the item and shows dialog 3,
            // whose onPrepareDialog starts the fetch.
            if (groupId != 6) {
                Intent intent = null;
                boolean changed = false;
                switch (groupId) {
                    // Sound slots first need the write-settings permission. If it is held, the
                    // storage permission step follows in setSoundWithPermission; otherwise the
                    // user is sent to the settings screen with the slot and index remembered.
                    case 1: {
                        if (this.showRingtoneItem) {
                            if (this.canWriteSettings()) {
                                this.setSoundWithPermission(1, itemId);
                                break;
                            }
                            this.requestWriteSettingsPermission(1, itemId);
                        }
                        break;
                    }
                    case 2: {
                        if (this.showNotificationItem) {
                            if (this.canWriteSettings()) {
                                this.setSoundWithPermission(2, itemId);
                                break;
                            }
                            this.requestWriteSettingsPermission(2, itemId);
                        }
                        break;
                    }
                    case 3: {
                        if (this.showAlarmItem) {
                            if (this.canWriteSettings()) {
                                this.setSoundWithPermission(3, itemId);
                                break;
                            }
                            this.requestWriteSettingsPermission(3, itemId);
                        }
                        break;
                    }
                    // Shares the row's built text, or a listening_to line with the app name when
                    // that text is empty; the intent is started only if one was built.
                    case 4: {
                        if (!this.showShareItem) {
                            break;
                        }
                        if (this.playlist != null) {
                            final AudioItem item = this.playlist.getItem(itemId);
                            if (item != null) {
                                final String nowPlayingText = this.buildNowPlayingText(item);
                                String shareString;
                                if (nowPlayingText.length() == 0) {
                                    shareString = this.getString(R.string.listening_to, new Object[] { AppInfo.getAppName(this, this.appId) });
                                }
                                else {
                                    shareString = nowPlayingText;
                                }
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", shareString);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            this.startActivity(intent);
                        }
                        break;
                    }
                    // Download then play: builds a PLAY intent for AudioService with the index,
                    // player type 0, playlist id, manager prefix, title and a PendingIntent that
                    // reloads Audio95278_playlist.json, then wraps it and hands it to the cache
                    // service. Each PendingIntent gets a new IdGenerator request code; the system
                    // treats PendingIntents with equal intents and request codes as one. Null
                    // items, live streams and items that cannot be downloaded are skipped.
                    case 11: {
                        if (this.playlist != null) {
                            final AudioItem item = this.playlist.getItem(itemId);
                            if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                                final int requestCode = IdGenerator.next();
                                final Playlist playlist = this.playlist;
                                final String title = item.title;
                                final Intent playIntent = new Intent("com.mivorio.dev540689.app529331.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("com.mivorio.dev540689.app529331.extra.TRACK_INDEX", itemId);
                                playIntent.putExtra("com.mivorio.dev540689.app529331.extra.PLAYER_TYPE", 0);
                                if (playlist != null) {
                                    playIntent.putExtra("com.mivorio.dev540689.app529331.extra.PLAYLIST_ID", playlist.id);
                                }
                                playIntent.putExtra("com.mivorio.dev540689.app529331.extra.PLAYLIST_MANAGER_PREFIX", Audio95278_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.mivorio.dev540689.app529331.extra.TITLE", title);
                                }
                                final Intent loadIntent = Audio95278_PlaylistManager.createLoadIntent(this, "Audio95278_playlist.json");
                                playIntent.putExtra("com.mivorio.dev540689.app529331.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                final PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                if (autoplayIntent != null) {
                                    // The bound cache service is called directly; otherwise the
                                    // download is requested by intent carrying the same autoplay
                                    // data.
                                    if (this.cacheService != null) {
                                        this.cacheService.startDownload(item.uri, false, true, autoplayIntent);
                                    }
                                    else {
                                        final Intent downloadIntent = new Intent("com.mivorio.dev540689.app529331.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.mivorio.dev540689.app529331.extra.FROM_URI", item.uri);
                                        downloadIntent.putExtra("com.mivorio.dev540689.app529331.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.mivorio.dev540689.app529331.extra.AUTOPLAY_INTENT", autoplayIntent);
                                        this.startService(downloadIntent);
                                    }
                                    getEventName();
                                    this.getActivityTitleForAnalytics();
                                    Analytics.trackEvent("Audio", "Play", "Audio95278");
                                }
                                else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;
                    }
                    // Download only, by direct call or, without a bound cache service, by intent
                    // with AUTOPLAY set to false.
                    case 12: {
                        if (this.playlist != null) {
                            final AudioItem item = this.playlist.getItem(itemId);
                            if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                                if (this.cacheService != null) {
                                    this.cacheService.downloadFile(item.uri);
                                }
                                else {
                                    final Intent downloadIntent = new Intent("com.mivorio.dev540689.app529331.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev540689.app529331.extra.FROM_URI", item.uri);
                                    downloadIntent.putExtra("com.mivorio.dev540689.app529331.extra.AUTOPLAY", false);
                                    this.startService(downloadIntent);
                                }
                            }
                        }
                        break;
                    }
                    // Cancelling needs the bound cache service; there is no intent path for it.
                    case 13: {
                        if (this.playlist != null && this.cacheService != null) {
                            final AudioItem item = this.playlist.getItem(itemId);
                            if (item != null) {
                                this.cacheService.cancelDownload(item.uri);
                            }
                        }
                        break;
                    }
                    case 14: {
                        this.playTrack(itemId);
                        getEventName();
                        this.getActivityTitleForAnalytics();
                        Analytics.trackEvent("Audio", "Play", "Audio95278");
                        break;
                    }
                    case 15: {
                        this.playTrack(itemId);
                        getEventName();
                        this.getActivityTitleForAnalytics();
                        Analytics.trackEvent("Audio", "Play", "Audio95278");
                        break;
                    }
                    case 16: {
                        // Pause and stop apply only when the row is the service's current track
                        // within this same playlist; other rows are ignored.
                        if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.playerType = 0;
                            this.audioService.setCachingEnabled(false);
                            this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                        }
                        break;
                    }
                    case 17: {
                        if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.playerType = 0;
                            this.audioService.setCachingEnabled(false);
                            this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                        }
                        break;
                    }
                    // Restart from the beginning: the current track is sought to 0 and its saved
                    // progress zeroed. For any other row only the stored progress is reset, which
                    // needs the cache service. The list is redrawn only if something changed.
                    case 18: {
                        if (this.audioService != null && this.playlist != null) {
                            if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                this.audioService.playerType = 0;
                                this.audioService.setCachingEnabled(false);
                                this.audioService.seekTo(0);
                                if (this.cacheService != null) {
                                    this.cacheService.setItemProgress(this.playlist.getItemUri(itemId), 0);
                                }
                                changed = true;
                            }
                            else if (this.cacheService != null) {
                                this.cacheService.setItemProgress(this.playlist.getItemUri(itemId), 0);
                                changed = true;
                            }
                            if (changed) {
                                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                    }
                    // Deletes the cached copy through the bound service or, when unbound, with a
                    // DELETE intent.
                    case 19: {
                        if (this.playlist != null) {
                            final AudioItem item = this.playlist.getItem(itemId);
                            if (item != null) {
                                if (this.cacheService != null) {
                                    this.cacheService.deleteCachedFile(item.uri);
                                }
                                else {
                                    final Intent deleteIntent = new Intent("com.mivorio.dev540689.app529331.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                    deleteIntent.putExtra("com.mivorio.dev540689.app529331.extra.FROM_URI", item.uri);
                                    this.startService(deleteIntent);
                                }
                            }
                        }
                        break;
                    }
                    default: {
                        return super.onContextItemSelected(menuItem);
                    }
                }
            }
            else if (this.playlist != null) {
                final AudioItem item = this.playlist.getItem(itemId);
                if (item != null) {
                    this.gettingTrackInfoItem = item;
                    this.showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }
    
    /**
     * Second permission step: remembers the slot and index, then needs WRITE_EXTERNAL_STORAGE. If
     * it is held (checkSelfPermission returns 0, PERMISSION_GRANTED) the sound is set at once.
     * Otherwise a rationale dialog or a direct request follows, with the slot number as request
     * code so onRequestPermissionsResult knows which sound to set.
     */
    private void setSoundWithPermission(final int permissionCode, final int pendingTrackIndex) {
        this.pendingPermissionType = permissionCode;
        this.pendingTrackIndex = pendingTrackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case Dialog.BUTTON_NEGATIVE: {
                                Audio95278.this.pendingPermissionType = -1;
                                Audio95278.this.pendingTrackIndex = -1;
                                return;
                            }
                            case Dialog.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio95278.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio95278.this.pendingPermissionType);
                                return;
                            }
                            default: {
                                Audio95278.this.pendingPermissionType = -1;
                                Audio95278.this.pendingTrackIndex = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        Audio95278.this.pendingPermissionType = -1;
                        Audio95278.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, permissionCode);
        }
        else {
            // Slot 3 (alarm) maps to sound type 4, while slots 1 and 2 keep their numbers.
            // Example: alarm on row 5 calls setSoundAs(5, 4).
            switch (permissionCode) {
                case 1: {
                    this.setSoundAs(pendingTrackIndex, 1);
                    break;
                }
                case 2: {
                    this.setSoundAs(pendingTrackIndex, 2);
                    break;
                }
                case 3: {
                    this.setSoundAs(pendingTrackIndex, 4);
                    break;
                }
                default: {
                    break;
                }
            }
            // The pending pair is cleared here only on the immediate path; the request paths clear
            // it when their result arrives or the dialog is dismissed.
            this.pendingPermissionType = -1;
            this.pendingTrackIndex = -1;
        }
    }
    
    /**
     * Both buttons share one click listener, which tells them apart by its which argument;
     * dismissing with back or an outside touch goes to onCancelListener instead.
     */
    private void showPermissionDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }
    
    /**
     * requestCode is the slot passed to requestPermissions. The sound is set only when the first
     * result is granted, and an empty grantResults array, as for an interrupted request, sets
     * nothing. The pending pair is cleared for every request code, including those passed to the
     * base class.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setSoundAs(this.pendingTrackIndex, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setSoundAs(this.pendingTrackIndex, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setSoundAs(this.pendingTrackIndex, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.pendingPermissionType = -1;
        this.pendingTrackIndex = -1;
    }
    
    /**
     * First permission step, reached only on API 23 and later. After the user agrees, the system
     * write-settings screen for this package opens with request code 50, and onActivityResult
     * resumes the chain from the remembered slot and index.
     */
    private void requestWriteSettingsPermission(final int permissionCode, final int pendingTrackIndex) {
        this.pendingPermissionType = permissionCode;
        this.pendingTrackIndex = pendingTrackIndex;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialog, final int which) {
                switch (which) {
                    case Dialog.BUTTON_NEGATIVE: {
                        Audio95278.this.pendingPermissionType = -1;
                        Audio95278.this.pendingTrackIndex = -1;
                        return;
                    }
                    case Dialog.BUTTON_POSITIVE: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev540689.app529331"));
                        Audio95278.this.startActivityForResult(intent, 50);
                        return;
                    }
                    default: {
                        Audio95278.this.pendingPermissionType = -1;
                        Audio95278.this.pendingTrackIndex = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialog) {
                Audio95278.this.pendingPermissionType = -1;
                Audio95278.this.pendingTrackIndex = -1;
            }
        });
    }
    
    /**
     * Below API 23 this permission is granted at install time, so only newer devices ask
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this);
    }
    
    /**
     * Clears the task and pending item at once, then on the handler's thread replaces the progress
     * dialog with the info dialog. Example: item title Radio X and stream song Track A give Radio
     * X, two line separators, then Track A; a null or empty ShoutcastInfo shows the item title
     * alone with no stream section.
     */
    private void onTrackInfoLoaded(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
        this.trackInfoTask = null;
        this.gettingTrackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio95278.this.removeDialog(3);
                    if (shoutcastInfo == null || shoutcastInfo == ShoutcastInfo.empty()) {
                        Audio95278.this.trackInfoTitle = audioItem.title;
                        Audio95278.this.trackInfoShoutcast = "";
                    }
                    else {
                        final String lineSeparator = System.getProperty("line.separator");
                        if (shoutcastInfo.getSongTitle().length() > 0) {
                            Audio95278.this.trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + shoutcastInfo.getSongTitle();
                        }
                        else {
                            Audio95278.this.trackInfoTitle = audioItem.title;
                        }
                        // The stream section has five lines: online or offline from status,
                        // current and unique listeners, peak, maximum, and bitrate, each joined by
                        // the platform line separator.
                        Audio95278.this.trackInfoShoutcast = Audio95278.this.getString((shoutcastInfo.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator + Audio95278.this.getString(R.string.metadata_current_listeners, new Object[] { shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners }) + lineSeparator + Audio95278.this.getString(R.string.metadata_peak_listeners, new Object[] { shoutcastInfo.peakListeners }) + lineSeparator + Audio95278.this.getString(R.string.metadata_max_listeners, new Object[] { shoutcastInfo.maxListeners }) + lineSeparator + Audio95278.this.getString(R.string.metadata_bitrate, new Object[] { shoutcastInfo.bitrate });
                    }
                    // Artist, album and year are blanked so onPrepareDialog hides those sections,
                    // and the scroll returns to the top for the new content.
                    Audio95278.this.trackInfoArtist = "";
                    Audio95278.this.trackInfoAlbum = "";
                    Audio95278.this.trackInfoYear = "";
                    Audio95278.this.trackInfoDescription = audioItem.description;
                    Audio95278.this.trackInfoScrollY = 0;
                    Audio95278.this.showingTrackInfo = true;
                    Audio95278.this.showDialog(2);
                    Audio95278.this.isNotLastBadHtml(audioItem.uri);
                }
            });
        }
    }
    
    /**
     * True when url is non-null and differs from the uri recorded in lastBadHtml.
     */
    private boolean isNotLastBadHtml(final String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }
    
    /**
     * Dialog 2 holds the track info layout, kept in trackInfoView for onPrepareDialog; dialog 3 is
     * the indeterminate progress dialog shown while info loads. Other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        // Both OK and cancel clear showingTrackInfo, so the saved state and
                        // onPrepareDialog treat the dialog as closed.
                        Audio95278.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio95278.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        // Cancelling stops the task and removes the dialog, so the next
                        // showDialog(3) builds a new one and its preparation starts a new fetch.
                        if (Audio95278.this.trackInfoTask != null) {
                            Audio95278.this.trackInfoTask.cancel(true);
                            Audio95278.this.trackInfoTask = null;
                            Audio95278.this.gettingTrackInfoItem = null;
                            Audio95278.this.removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }
    
    /**
     * Runs each time a managed dialog is shown. For dialog 2 it fills each section (title, artist,
     * album, year, stream, description) and hides a section's heading, divider and text when its
     * value is empty. For dialog 3 it starts the metadata fetch that matches the item type.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (!this.showingTrackInfo || this.trackInfoView == null) {
                return;
            }
            final TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                // An empty title shows the track_has_no_title string instead of a blank line.
                if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                    titleText.setText(this.trackInfoTitle);
                }
                else {
                    titleText.setText(this.getString(R.string.track_has_no_title));
                }
            }
            final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
            final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
            final TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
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
            }
            else {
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
            final TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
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
            }
            else {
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
            final TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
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
            }
            else {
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
            final TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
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
            }
            else {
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
            final TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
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
                    // The saved offset is applied after layout by posting to the scroll view; it
                    // is restored only when a description is present.
                    final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, Audio95278.this.trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else {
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
        else {
            if (id != 3) {
                return;
            }
            // Live streams use a remote metadata task unless the uri equals lastBadHtml, in which
            // case an empty result is delivered at once. Other items use an asset task for files
            // inside the APK assets and a file task otherwise.
            final AudioItem item = this.gettingTrackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (this.isNotLastBadHtml(item.uri)) {
                        this.gettingTrackInfoItem = item;
                        final Audio95278MetadataListener listener = new Audio95278MetadataListener(this, item);
                        final RemoteMetadataTask remoteTask = new RemoteMetadataTask(listener);
                        this.trackInfoTask = remoteTask;
                        remoteTask.execute(new String[] { item.uri });
                        return;
                    }
                    this.onTrackInfoLoaded(item, ShoutcastInfo.empty());
                    return;
                }
                this.gettingTrackInfoItem = item;
                final Audio95278TrackInfoLoadedCallback listener = new Audio95278TrackInfoLoadedCallback(this, item);
                if (item.isAsset()) {
                    final AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                    this.trackInfoTask = assetTask;
                    try {
                        final String uri = item.uri;
                        final String folder = this.playlist != null ? this.playlist.folder : null;
                        // Assets are opened relative to the playlist folder when one is set.
                        // Example: folder Audio95278/playlist_10 and uri a.mp3 open
                        // Audio95278/playlist_10/a.mp3.
                        final String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(assetPath) });
                        return;
                    }
                    catch (IOException ex) {
                        // When openFd fails, the pending state is cleared and the fallback
                        // runnable is posted for the item.
                        ex.printStackTrace();
                        this.trackInfoTask = null;
                        this.gettingTrackInfoItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Audio95278TrackInfoFallback(this, item));
                        }
                        return;
                    }
                }
                final FileInfoTask fileTask = new FileInfoTask(listener);
                this.trackInfoTask = fileTask;
                fileTask.execute(new String[] { item.uri });
                return;
            }
            // With no pending item, for example after the fetch was cancelled, the error runnable
            // is posted instead.
            if (this.handler != null) {
                this.handler.post(new Audio95278TrackInfoErrorRunnable(this));
            }
        }
    }
    
    /**
     * Request 50 returns from the write-settings screen. If the permission is now held and a
     * request is pending, the chain continues into the storage step; otherwise the pending pair is
     * dropped. Every code also reaches the base class.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingPermissionType != -1 && this.pendingTrackIndex != -1) {
                    this.setSoundWithPermission(this.pendingPermissionType, this.pendingTrackIndex);
                }
            }
            else {
                this.pendingPermissionType = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }
    
    /**
     * getPhoneType returns 0, PHONE_TYPE_NONE, on devices without telephony; a missing
     * TelephonyManager counts as having a phone.
     */
    private boolean hasPhone() {
        final TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }
    
    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the index
     * is valid, that the item is not a live stream, and for ringtones that a phone exists; each
     * failure shows its own toast. On success SetRingtoneService receives the item, the playlist
     * folder and the sound type.
     */
    private void setSoundAs(final int index, final int soundType) {
        if (isStorageMounted()) {
            if (this.playlist != null) {
                AudioItem item;
                if (this.playlist.isValidIndex(index)) {
                    item = this.playlist.getItem(index);
                }
                else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[] { this.getSoundName(soundType) }), Toast.LENGTH_LONG).show();
                    }
                    else if (this.hasPhone() || soundType != 1) {
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev540689.app529331.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev540689.app529331.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.mivorio.dev540689.app529331.SetRingtoneService.RINGTONE_TYPE", soundType);
                        this.startService(intent);
                    }
                    else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[] { this.getSoundName(soundType) }), Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Maps sound types 1, 2 and 4 to their display names; any other value throws, so callers must
     * pass one of these three.
     */
    private String getSoundName(final int soundType) {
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
     * mounted is the value of Environment.MEDIA_MOUNTED.
     */
    private static boolean isStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }
    
    /**
     * Formats the title with any artist, album and year in parentheses, separated by commas,
     * appends the uri when the item shows it, and wraps the result in listening_to. Example: title
     * Song, artist Ann, no album and year 1999 give Song (Ann, 1999). Without a title the uri
     * alone is used; a null item yields listening_to with an empty string.
     */
    private String buildNowPlayingText(final AudioItem audioItem) {
        String itemText = "";
        if (audioItem != null) {
            final String title = audioItem.title;
            if (title != null && title.length() > 0) {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                String fullTitle = title;
                if (hasArtist || hasAlbum || hasYear) {
                    String detailedTitle = title + " (";
                    if (hasArtist) {
                        String withArtist = detailedTitle + artist;
                        if (hasAlbum) {
                            withArtist = withArtist + ", " + album;
                        }
                        if (hasYear) {
                            detailedTitle = withArtist + ", " + year;
                        }
                        else {
                            detailedTitle = withArtist;
                        }
                    }
                    else if (hasAlbum) {
                        String withAlbum = detailedTitle + album;
                        if (hasYear) {
                            withAlbum = withAlbum + ", " + year;
                        }
                        detailedTitle = withAlbum;
                    }
                    else if (hasYear) {
                        detailedTitle += year;
                    }
                    fullTitle = detailedTitle + ")";
                }
                String text = fullTitle;
                if (audioItem.showsUrl()) {
                    String titlePrefix = fullTitle;
                    // The title is non-empty on this path, so a space always separates it from the
                    // uri.
                    if (fullTitle.length() > 0) {
                        titlePrefix = fullTitle + " ";
                    }
                    text = titlePrefix + audioItem.uri;
                }
                itemText = text;
            }
            else {
                final String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    itemText = audioItem.uri;
                }
            }
        }
        return this.getString(R.string.listening_to, new Object[] { itemText });
    }
    
    /**
     * Ignores null views and dispatches on the view id; the play, pause and stop branches do
     * nothing while no service is bound.
     */
    @Override
    public void onClick(final View view) {
        if (view == null) {
            return;
        }
        final int id = view.getId();
        // Play hands the local playlist to the service and asks it to play the playlist's current
        // index, or 0 when there is no playlist.
        if (id == R.id.play) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 0;
                final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                int currentIndex;
                if (this.playlist != null) {
                    currentIndex = this.playlist.getCurrentIndex();
                }
                else {
                    currentIndex = 0;
                }
                intent.putExtra("com.mivorio.dev540689.app529331.extra.TRACK_INDEX", currentIndex);
                intent.putExtra("com.mivorio.dev540689.app529331.extra.PLAYER_TYPE", 0);
                this.startService(intent);
                getEventName();
                this.getActivityTitleForAnalytics();
                Analytics.trackEvent("Audio", "Play", "Audio95278");
                return;
            }
        }
        else if (id == R.id.pause) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                return;
            }
        }
        else if (id == R.id.stop) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                return;
            }
        }
        else if (id == R.id.prev) {
            // Prev and next go to the service when it is playing this playlist; otherwise they
            // only move the local pointer and redraw the list, without starting playback.
            if (this.isPlayingCurrentPlaylist()) {
                this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                return;
            }
            if (this.playlist != null) {
                this.playlist.previous();
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.next) {
            if (this.isPlayingCurrentPlaylist()) {
                this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                return;
            }
            if (this.playlist != null) {
                this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE and announces the new state in a
            // toast.
            if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                return;
            }
            this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
            // step.
            switch (this.getRepeatMode()) {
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
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }
    
    /**
     * Replaces the refresh item with a progress view; before the menu exists it only sets
     * startProgressWhenReady, so that onCreateOptionsMenu can start the spinner later.
     */
    private void startRefresh() {
        if (this.refreshItem != null) {
            MenuItemCompat.setActionView(this.refreshItem, R.layout.refresh_progress_action);
            this.startProgressWhenReady = false;
        }
        else {
            this.startProgressWhenReady = true;
        }
    }
    
    /**
     * Restores the plain refresh item and clears the pending flag.
     */
    private void stopRefresh() {
        if (this.refreshItem != null) {
            MenuItemCompat.setActionView(this.refreshItem, (View) null);
        }
        this.startProgressWhenReady = false;
    }
    
    /**
     * Re-reads the service and redraws the seek bar, the times, the title and the play or pause
     * button. When the service is absent or holds another playlist, the controls are reset to the
     * no-track state. It also installs the seek listener and starts the one-second progress poll
     * while playing.
     */
    private void refreshPlayerUi() {
        // The seek bar is looked up fresh because onStop nulls it; if the layout has none, nothing
        // is updated.
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (this.seekBar == null) {
            return;
        }
        if (this.audioService == null || !this.isPlayingCurrentPlaylist()) {
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            this.setPlayPauseVisible(false);
            this.setCurrentTime("0:00");
            this.setTotalTime("0:00");
            this.setTrackTitle(this.getString(R.string.no_track));
            this.stopBlink();
            final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }
        this.seekBar.setEnabled(true);
        if (this.audioService.hasTrack()) {
            this.seekBar.setMax(this.audioService.getDuration());
            // The title is taken from the service only when no title view is cached, no text was
            // set, or the text is the no_track placeholder, so text set by a broadcast survives a
            // refresh.
            if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                this.setTrackTitle(this.audioService.getNowPlayingText());
            }
            final int position = this.audioService.getCurrentPosition();
            if (position != -1) {
                this.seekBar.setProgress(position);
                this.setCurrentTime(TimeFormatter.format(position));
            }
            else {
                this.seekBar.setProgress(0);
                this.setCurrentTime("0:00");
            }
            final int duration = this.audioService.getDuration();
            if (duration != -1) {
                this.setTotalTime(TimeFormatter.format(duration));
            }
            else {
                this.setTotalTime("0:00");
            }
            if (this.audioService.isPlaying()) {
                this.seekBar.postDelayed(this.progressUpdater, 1000L);
            }
        }
        else {
            this.seekBar.setProgress(0);
        }
        // A user drag seeks the service only when it is playing this playlist; the time label
        // follows the thumb either way.
        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                if (fromUser && Audio95278.this.audioService != null) {
                    if (Audio95278.this.isPlayingCurrentPlaylist()) {
                        Audio95278.this.audioService.seekTo(progress);
                    }
                    Audio95278.this.setCurrentTime(TimeFormatter.format(progress));
                }
            }
            
            @Override
            public final void onStartTrackingTouch(final SeekBar seekBar) {
            }
            
            @Override
            public final void onStopTrackingTouch(final SeekBar seekBar) {
            }
        });
        this.setPlayPauseVisible(this.audioService.isPlaying());
    }
    
    /**
     * Requests a background load of Audio95278_playlist.json with the given maximum age in
     * milliseconds; the result arrives as PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR.
     */
    private void loadPlaylist(final long maxAge) {
        final Intent intent = new Intent("com.mivorio.dev540689.app529331.Audio95278.PlaylistManager.action.LOAD", null, this, Audio95278_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.FILENAME", "Audio95278_playlist.json");
        intent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }
    
    /**
     * The current playlist is published to the manager before the SAVE intent is sent; the
     * receiver ignores PLAYLIST_SAVED.
     */
    private void savePlaylistState() {
        final Intent intent = new Intent("com.mivorio.dev540689.app529331.Audio95278.PlaylistManager.action.SAVE", null, this, Audio95278_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.FILENAME", "Audio95278_playlist.json");
        Audio95278_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }
    
    /**
     * Exactly one of play and pause is visible: pause only when the service reports playing and
     * holds this playlist.
     */
    private void setPlayPauseVisible(final boolean servicePlaying) {
        final boolean playing = servicePlaying && this.isPlayingCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (playing) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (playing) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * Shuffle on keeps the current drawable and uses the accent tint; off, or any other value,
     * resets the drawable and uses the inactive tint.
     */
    private void updateShuffleIcon(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton shuffleIndicator = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator == null) {
            return;
        }
        switch (shuffleMode) {
            case SEQUENTIAL: {
                shuffleIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            case SHUFFLE: {
                shuffleIndicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            default: {
                shuffleIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }
    
    /**
     * ONE_TRACK switches to the repeat-one drawable, ALL_TRACKS keeps the plain drawable with the
     * accent tint, and OFF uses the plain drawable with the inactive tint.
     */
    private void updateRepeatIcon(final Playlist.RepeatMode repeatMode) {
        final ImageView repeatIndicator = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeatIndicator == null) {
            return;
        }
        switch (repeatMode) {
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
     * One Toast is reused, so quick repeated taps replace its text instead of queueing several
     * toasts; empty text shows nothing.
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
    
    /**
     * Views are looked up lazily and cached, and a layout without them turns these setters into
     * no-ops.
     */
    private void setTotalTime(final String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }
    
    private void setCurrentTime(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }
    
    /**
     * statusText is updated even when no title view exists, because refreshPlayerUi and the
     * broadcast handlers compare it with the no_track string.
     */
    private void setTrackTitle(final String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }
    
    /**
     * Stops the blinking and forces the time back to visible, since a tick may have left it
     * hidden; nothing happens before the time view has been looked up.
     */
    private void stopBlink() {
        if (this.blinkTimer != null && this.currentTimeView != null) {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Needs the bound cache service to resolve the file name to a path, then checks that the file
     * exists; a null or empty name counts as not present.
     */
    private boolean isCachedFilePresent(final String fileName) {
        return this.cacheService != null && fileName != null && fileName.length() > 0 && new File(this.cacheService.getItemPath(fileName)).exists();
    }

    // Hands the given playlist to the service, keeping the service's current track selected when it belongs to the same playlist.
    private void attachPlaylistToService(final Playlist newPlaylist) {
        // Without a service or a new playlist nothing is attached; a service with no playlist
        // receives the new one directly.
        if (this.audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                // When the service holds a playlist other than this.playlist, it is left alone
                // unless isSamePlaylist says the new one describes it.
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own index is reused if it still points at the service's
                    // current item. Otherwise that item is located in the new playlist, first by
                    // item and then by uri. Example: service index -1 while playing a track at
                    // position 5 of newPlaylist gives 5 from indexOf.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index that is not valid in newPlaylist leaves its current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied whenever it had a playlist, so the new
                // instance reports the same state.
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
    
    @Override
    protected void onUserLeaveHint() {
    }
    
    /**
     * Background pass that reconciles the cache service's records for every item in owner's
     * playlist with files on storage and, when the audio service is bound, with what it plays. It
     * returns true if any record changed. owner must be set before execute, and the loop stops
     * early once the task is cancelled.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio95278 owner;
        
        @Override
        protected final Object doInBackground(final Object... params) {
            final Playlist ownerPlaylist = this.owner.playlist;
            boolean changed = false;
            if (ownerPlaylist != null && this.owner.cacheService != null) {
                // Storage availability and mount state are read once per pass, not once per item.
                final boolean externalStorageAvailable = FileUtils.isExternalStorageAvailable();
                final boolean externalStorageMounted = FileUtils.isExternalStorageMounted();
                if (this.owner.audioService != null) {
                    final boolean samePlaylist = this.owner.playlist.isSamePlaylist(this.owner.audioService.getPlaylist());
                    // When the service plays another playlist, the current item becomes
                    // AudioItem.empty() for the comparisons below.
                    final AudioItem currentItem = samePlaylist ? this.owner.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = this.owner.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !this.isCancelled(); ++i) {
                        final AudioItem item = this.owner.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean isCurrent = item.isSameTrack(currentItem);
                            if (this.owner.cacheService.isTracked(uri)) {
                                final CacheItem cacheItem = this.owner.cacheService.getCacheItem(uri);
                                // A record flagged downloaded whose file is missing, or whose
                                // storage is unavailable, loses the flag. A record in state
                                // DOWNLOADED without the flag gains it if the file is present, and
                                // otherwise drops back to NONE.
                                if (cacheItem.downloaded) {
                                    if (!(externalStorageAvailable && this.owner.isCachedFilePresent(cacheItem.fileName))) {
                                        this.owner.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (externalStorageAvailable && this.owner.isCachedFilePresent(cacheItem.fileName)) {
                                        this.owner.cacheService.setItemFlag(uri, true);
                                    }
                                    else {
                                        this.owner.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading once storage is mounted; a
                                // PLAYING or STREAMING mark on anything other than the current
                                // track of this playlist becomes STOPPED.
                                if (externalStorageMounted && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.owner.cacheService.downloadFile(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                                    this.owner.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and left as it is in any other
                            // state.
                            if (samePlaylist && isCurrent) {
                                if (this.owner.audioService.isPlaying()) {
                                    if (this.owner.audioService.isStreaming()) {
                                        this.owner.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        this.owner.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                }
                                else {
                                    if (!this.owner.audioService.isPaused()) {
                                        continue;
                                    }
                                    this.owner.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without a bound audio service only the file checks run.
                    final int count = this.owner.playlist.size();
                    changed = false;
                    for (int j = 0; j < count && !this.isCancelled(); ++j) {
                        final AudioItem item = this.owner.playlist.getItem(j);
                        if (item != null) {
                            final String uri = item.uri;
                            if (this.owner.cacheService.isTracked(uri)) {
                                final CacheItem cacheItem = this.owner.cacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    if (externalStorageAvailable && this.owner.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.owner.cacheService.setItemFlag(uri, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (externalStorageAvailable && this.owner.isCachedFilePresent(cacheItem.fileName)) {
                                        this.owner.cacheService.setItemFlag(uri, true);
                                    }
                                    else {
                                        this.owner.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (this.owner.playlist != null) {
                final AudioCacheService service = this.owner.cacheService;
            }
            return changed;
        }
        
        @Override
        protected final void onCancelled() {
        }
        
        /**
         * Redraws the list only when the pass changed something and was not cancelled; as with any
         * AsyncTask, onPostExecute runs on the main thread.
         */
        @Override
        protected final void onPostExecute(final Object taskResult) {
            final Boolean result = (Boolean)taskResult;
            if (!this.isCancelled() && result && this.owner.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }
    
    /**
     * Applies service broadcasts to the controls and ignores all of them unless the service is
     * playing this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!Audio95278.this.isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.mivorio.dev540689.app529331.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.mivorio.dev540689.app529331.extra.STATE");
                intent.getIntExtra("com.mivorio.dev540689.app529331.extra.PLAYER_TYPE", 0);
                // valueOf needs STATE to be an exact PlaybackState name; a null extra makes it
                // throw.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing shows the pause button early, stops the blinking and resets the
                    // position display.
                    case Preparing: {
                        if (Audio95278.this.audioService != null) {
                            Audio95278.this.setTrackTitle(Audio95278.this.audioService.getNowPlayingText());
                        }
                        Audio95278.this.setPlayPauseVisible(true);
                        Audio95278.this.stopBlink();
                        if (Audio95278.this.seekBar != null) {
                            Audio95278.this.seekBar.setProgress(0);
                        }
                        Audio95278.this.setCurrentTime("0:00");
                        break;
                    }
                    // seekBar may be null after onStop, so it is looked up again; the title is
                    // blanked unless it already shows no_track.
                    case Stopped: {
                        if (Audio95278.this.seekBar == null) {
                            Audio95278.this.seekBar = (SeekBar)Audio95278.this.findViewById(R.id.seekbar);
                        }
                        if (Audio95278.this.seekBar != null) {
                            Audio95278.this.seekBar.setProgress(0);
                        }
                        Audio95278.this.setCurrentTime("0:00");
                        Audio95278.this.setPlayPauseVisible(false);
                        Audio95278.this.stopBlink();
                        if (Audio95278.this.statusText != null && !Audio95278.this.statusText.equals(Audio95278.this.getString(R.string.no_track))) {
                            Audio95278.this.setTrackTitle("");
                        }
                        break;
                    }
                    // Playing triggers a full refresh, which also restarts the progress poll.
                    case Playing: {
                        Audio95278.this.refreshPlayerUi();
                        Audio95278.this.setPlayPauseVisible(true);
                        Audio95278.this.stopBlink();
                        break;
                    }
                    // Paused shows the play button and starts the time blinking.
                    case Paused: {
                        Audio95278.this.setPlayPauseVisible(false);
                        if (Audio95278.this.blinkTimer != null) {
                            Audio95278.this.blinkTimer.start();
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Rows are redrawn after every state change, so the list reflects the new state.
                final RecyclerView.Adapter adapter = Audio95278.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev540689.app529331.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio95278.this.seekBar != null) {
                    final int position = intent.getIntExtra("com.mivorio.dev540689.app529331.extra.SEEK_POSITION", 0);
                    Audio95278.this.seekBar.setProgress(position);
                    Audio95278.this.setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev540689.app529331.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes the no_track string; while the service is stopped, any other
                // text is blanked unless the title already shows no_track.
                String text = intent.getStringExtra("com.mivorio.dev540689.app529331.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = Audio95278.this.getString(R.string.no_track);
                }
                else if (Audio95278.this.audioService != null && Audio95278.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Audio95278.this.statusText != null && !Audio95278.this.statusText.equals(Audio95278.this.getString(R.string.no_track))) {
                    text = "";
                }
                Audio95278.this.setTrackTitle(text);
            }
            else if (!"com.mivorio.dev540689.app529331.broadcast.TRACK_CHANGED".equals(action) && "com.mivorio.dev540689.app529331.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("com.mivorio.dev540689.app529331.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio95278.this.setTrackTitle(errorMessage);
                }
            }
        }
    }
    
    /**
     * Receives the manager's results and installs the new playlist in the list and the service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev540689.app529331.Audio95278.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // reattach is decided before the playlist is replaced: it is true when a service
                // exists and its playlist is null or the same as the old local one.
                boolean reattach;
                if (Audio95278.this.audioService == null || (Audio95278.this.audioService.getPlaylist() != null && !Audio95278.this.audioService.getPlaylist().isSamePlaylist(Audio95278.this.playlist))) {
                    reattach = false;
                }
                else {
                    reattach = true;
                }
                // The current modes are read before the swap and applied to the loaded playlist,
                // so the user's choices override what the file stored.
                final Playlist.RepeatMode repeatMode = Audio95278.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio95278.this.getShuffleMode();
                final Playlist loaded = Audio95278_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    Audio95278.this.playlist = loaded;
                    Audio95278.this.playlist.repeatMode = repeatMode;
                    Audio95278.this.playlist.shuffleMode = shuffleMode;
                    Audio95278.this.attachPlaylistToService(Audio95278.this.playlist);
                    Audio95278.this.updateList();
                    Audio95278.this.updateShuffleIcon(Audio95278.this.getShuffleMode());
                    Audio95278.this.updateRepeatIcon(Audio95278.this.getRepeatMode());
                    // The loaded playlist is saved back at once, and it is given to the service
                    // again when reattach is set.
                    Audio95278.this.savePlaylistState();
                    if (reattach) {
                        Audio95278.this.audioService.setPlaylist(Audio95278.this.playlist);
                        Audio95278.this.audioService.playerType = 0;
                    }
                    Audio95278.this.refreshPlayerUi();
                    if (Audio95278.this.audioService != null && Audio95278.this.isPlayingCurrentPlaylist() && Audio95278.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (Audio95278.this.blinkTimer != null) {
                            Audio95278.this.blinkTimer.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev540689.app529331.Audio95278.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When nothing could be loaded, the playlist is rebuilt by expansion.
                Audio95278.this.expandPlaylist();
            }
            else if ("com.mivorio.dev540689.app529331.Audio95278.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean reattach;
                if (Audio95278.this.audioService == null || (Audio95278.this.audioService.getPlaylist() != null && !Audio95278.this.audioService.getPlaylist().isSamePlaylist(Audio95278.this.playlist))) {
                    reattach = false;
                }
                else {
                    reattach = true;
                }
                final Playlist.RepeatMode repeatMode = Audio95278.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio95278.this.getShuffleMode();
                final Playlist expanded = Audio95278_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    Audio95278.this.playlist = expanded;
                    Audio95278.this.playlist.repeatMode = repeatMode;
                    Audio95278.this.playlist.shuffleMode = shuffleMode;
                    Audio95278.this.attachPlaylistToService(Audio95278.this.playlist);
                    Audio95278.this.updateList();
                    Audio95278.this.updateShuffleIcon(Audio95278.this.getShuffleMode());
                    Audio95278.this.updateRepeatIcon(Audio95278.this.getRepeatMode());
                    if (reattach) {
                        Audio95278.this.audioService.setPlaylist(Audio95278.this.playlist);
                        Audio95278.this.audioService.playerType = 0;
                    }
                }
                // The spinner stops whether or not an expanded playlist was available.
                Audio95278.this.stopRefresh();
            }
            else if (!"com.mivorio.dev540689.app529331.Audio95278.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                if ("com.mivorio.dev540689.app529331.Audio95278.PlaylistManager.broadcast.ERROR".equals(action)) {
                    // Only ERROR_EXPANDING changes the screen, by stopping the spinner; load and
                    // save errors return without a visible change.
                    final String statusName = intent.getStringExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.STATUS");
                    if (statusName != null) {
                        switch (PlaylistStatus.valueOf(statusName)) {
                            case ERROR_SAVING: {
                                return;
                            }
                            case ERROR_LOADING: {
                                return;
                            }
                            case ERROR_EXPANDING: {
                                Audio95278.this.stopRefresh();
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                    }
                }
            }
        }
    }
    
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.mivorio.dev540689.app529331.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev540689.app529331.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
}
