/*
 * Shows a list of audio tracks, drives a bound playback service and mirrors its state in a control
 * bar with play/pause, previous/next, a seek bar, times, a title and shuffle/repeat indicators.
 * onCreate builds the playlist straight from resource arrays, or asks a playlist manager service
 * to load or expand it, and the answer comes back as a local broadcast to PlaylistManagerReceiver,
 * which installs the list and syncs it into the playback service. onStart binds the playback
 * service and registers the receivers, and onStop unbinds and unregisters them, so service
 * broadcasts reach the UI only between those two calls. Context menu entries lead to setting a
 * track as a ringtone, notification or alarm sound through a chain of two permissions, to sharing,
 * to track info dialogs filled by background metadata tasks, and to cache downloads. Shuffle and
 * repeat choices are stored in shared preferences and override the values the playlist carries.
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
 * Registers itself as the click listener for the control buttons, as the row click listener and as
 * the context menu listener of the playlist adapter, so onClick, onItemClick and
 * onCreateContextMenu are the entry points for user input.
 */
public class Audio95257 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean firstLaunch = true;
    /**
     * Shared by all instances; isParentReachable asks it whether a parent activity can be reached,
     * passing this activity and "material".
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();
    /**
     * -1 means not yet resolved; onCreate fills it from AppInfo.getAppNameResId, and the share
     * code passes it to AppInfo.getAppName when it needs the app name as fallback text.
     */
    int themeIndex;
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing so it can be
     * saved and re-applied after recreation; other methods compare it with the no_track string to
     * decide whether to overwrite it.
     */
    private String statusText;
    /**
     * Sound type waiting on a permission answer: 1 ringtone, 2 notification, 3 alarm, or -1 when
     * nothing is pending. It also serves as the permission request code, and every outcome resets
     * it to -1.
     */
    private int pendingPermissionType;
    /**
     * Playlist position paired with pendingPermissionType, kept so the track can be set once
     * permission arrives; -1 when nothing is pending.
     */
    private int pendingTrackIndex;
    /**
     * The list on screen; when the service already holds a list that isSamePlaylist reports as
     * this one, the connection callback swaps this field for the service's object so both share
     * index and state.
     */
    private Playlist playlist;
    /**
     * Set true when the system asks for a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingConfig;
    private AudioCallbacks trackInfoLoader;
    /**
     * Records a request for the refresh spinner made before the refresh menu item existed;
     * onCreateOptionsMenu starts the spinner and startRefreshAnimation clears the flag. Saved
     * across recreation.
     */
    private boolean startProgressPending;
    /**
     * Whether the refresh menu entry is kept; it is only set true when the playlist is expandable,
     * and onCreateOptionsMenu removes the entry otherwise.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    boolean showingTrackInfo;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private LocalBroadcastManager broadcastManager;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * True only on a fresh launch that did not come from a notification; consumed once, by the
     * connection callback or refreshPlaylistView, to start track 0 when nothing else is playing.
     */
    private boolean autoPlayOnStart;
    /**
     * Whether the track list must be built by the playlist manager service instead of directly
     * from resources; decides whether the playlist is loaded, saved and refreshed through that
     * service.
     */
    private boolean playlistExpandable;
    private CacheSyncTask cacheSyncTask;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType streamMode;
    private Toast toast;
    /**
     * accentColor and controlsTint start from the same fixed value and are replaced by
     * applyToolbarColors, which onCreate calls before any control is tinted.
     */
    private int accentColor;
    private int controlsTint;
    /**
     * serviceBound is true between onServiceConnected and unbinding; bindingPending stops onStart
     * from issuing a second bindService while a bind is already in flight. onStop clears both
     * after unbinding.
     */
    private boolean serviceBound;
    private boolean bindingPending;
    private boolean cacheBound;
    /**
     * These four flags gate the ringtone, notification, alarm and share entries both when the
     * context menu is built and when an entry is chosen; the constructor sets all of them true.
     */
    private boolean ringtoneAllowed;
    private boolean notificationAllowed;
    private boolean alarmAllowed;
    private boolean shareAllowed;
    private boolean showShareAction;
    /**
     * Flipped on each tick of the blink timer; decides whether the next tick shows or hides the
     * current time.
     */
    private boolean blinkVisible;
    private final Handler handler;
    private int displayRotation;
    /**
     * Text shown by the track info dialog (id 2); it survives recreation through
     * onSaveInstanceState and onCreate, and trackInfoScrollY restores the dialog's scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched while the progress dialog (id 3) is shown; non-null at
     * save time means the fetch was still running, and onCreate treats that as the info dialog
     * being open.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask metadataTask;
    /**
     * A URI compared with the track's URI in isNewHtml; a live stream whose URI equals it skips
     * the remote metadata fetch. Declared volatile, so a write from another thread is seen here.
     */
    volatile String lastBadHtml;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none; read only on
     * fresh creation and reset to -1 once used.
     */
    private int autoPlayTrack;

    /**
     * Drives the blinking of the current time while this playlist is paused; started on pause and
     * stopped by stopBlinking.
     */
    private BlinkTimer blinkHelper;

    public Audio95257() {
        this.themeIndex = -1;
        this.streamMode = PlayerType.STREAM;
        this.toast = null;
        this.accentColor = -536870913;
        this.controlsTint = -536870913;
        this.serviceBound = false;
        this.bindingPending = false;
        this.ringtoneAllowed = true;
        this.notificationAllowed = true;
        this.alarmAllowed = true;
        this.shareAllowed = true;
        this.showShareAction = true;
        this.blinkVisible = false;
        this.handler = new Handler();
        // Each tick applies the current blinkVisible value and then flips it. Since blinkVisible
        // starts false, the first tick hides the time and the second shows it again. Nothing
        // happens until currentTimeView has been looked up by setCurrentTimeText.
        this.blinkHelper=new BlinkTimer(new Runnable() {
            public final void run() {
                if (Audio95257.this.currentTimeView != null) {
                    if (Audio95257.this.blinkVisible) {
                        Audio95257.this.currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        Audio95257.this.currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    Audio95257.this.blinkVisible = !Audio95257.this.blinkVisible;
                }
            }
        });
        this.displayRotation = -1;
        this.autoPlayTrack = -1;
        // Runs when bindService completes. It takes the service from the binder, refreshes the
        // controls, reconciles the two playlists, performs any pending autoplay and redraws the
        // mode indicators.
        this.serviceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(android.content.ComponentName componentName, android.os.IBinder binder) {
                // The binder exposes the service through serviceReference; its get() may return
                // null, and every later step checks audioService for null.
                Audio95257.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
                Audio95257.this.serviceBound = true;
                Audio95257.this.updateServiceState();
                // A track of this playlist that was paused while the activity was away resumes
                // blinking at once, matching what the Paused broadcast would have done.
                if (Audio95257.this.audioService != null && Audio95257.this.isPlayingThisPlaylist() && Audio95257.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (Audio95257.this.blinkHelper != null) {
                        Audio95257.this.blinkHelper.start();
                    }
                }
                // Reconciles the playlists. If the service holds a non-empty list that is the same
                // playlist, this activity adopts the service's object; if the service holds
                // nothing, it gets this one. A different non-empty service list is left alone so
                // foreign playback is not replaced.
                if (Audio95257.this.playlist != null && Audio95257.this.audioService != null) {
                    Playlist serviceList = Audio95257.this.audioService.getPlaylist();
                    if (serviceList != null && serviceList.size() != 0) {
                        if (Audio95257.this.playlist.isSamePlaylist(serviceList)) {
                            Audio95257.this.playlist = serviceList;
                            Audio95257.this.audioService.playerType = 0;
                            Audio95257.this.audioService.setCachingEnabled(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) Audio95257.this.playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(serviceList);
                            }
                        }
                    } else {
                        Audio95257.this.audioService.setPlaylist(Audio95257.this.playlist);
                        Audio95257.this.audioService.playerType = 0;
                        Audio95257.this.audioService.setCachingEnabled(false);
                    }
                    // An explicit track from the launching intent plays unconditionally and also
                    // cancels the generic autoplay. Without it, autoPlayOnStart starts track 0
                    // only when the service is stopped, or paused on a different playlist, so
                    // music that is already playing is never interrupted.
                    if (Audio95257.this.autoPlayTrack >= 0) {
                        Audio95257.this.playTrack(Audio95257.this.autoPlayTrack);
                        Audio95257.this.autoPlayTrack = -1;
                        Audio95257.this.autoPlayOnStart = false;
                    } else if (Audio95257.this.autoPlayOnStart) {
                        boolean samePlaylist = Audio95257.this.playlist.isSamePlaylist(Audio95257.this.audioService.getPlaylist());
                        if (Audio95257.this.audioService.isStopped() || (Audio95257.this.audioService.isPaused() && !samePlaylist)) {
                            Audio95257.this.playTrack(0);
                        }
                        Audio95257.this.autoPlayOnStart = false;
                    }
                }
                // Indicators are redrawn here because getEffective* modes can fall back to the
                // service's values, which are only available once it is bound.
                Audio95257.this.updateShuffleIndicator(Audio95257.this.getEffectiveShuffleMode());
                Audio95257.this.updateRepeatIndicator(Audio95257.this.getEffectiveRepeatMode());
            }

            @Override
            public final void onServiceDisconnected(android.content.ComponentName componentName) {
                // Only the flag is cleared; audioService keeps its reference, so other methods can
                // still call it after a disconnect.
                Audio95257.this.serviceBound = false;
            }
        };
        // Cache service connection: on connect it selects the cache file "audio_cache.dat" and
        // merges this activity's own cache file into it.
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(android.content.ComponentName componentName, android.os.IBinder binder) {
                Audio95257.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
                Audio95257.this.cacheBound = true;
                Audio95257.this.audioCacheService.selectCache("audio_cache.dat");
                Audio95257.this.audioCacheService.loadAndMerge("Audio95257_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(android.content.ComponentName componentName) {
                Audio95257.this.cacheBound = false;
                // Losing the cache service also drops the track info loader.
                Audio95257.this.trackInfoLoader = null;
            }
        };
        // Polls the playback position once a second. It reschedules itself through the seek bar
        // only while the service reports playing, so the loop ends by itself on pause or stop; it
        // also ends when seekBar is null, which onStop arranges.
        this.progressUpdater = new Runnable() {
            public final void run() {
                if (Audio95257.this.audioService == null) {
                    return;
                }
                if (Audio95257.this.seekBar != null) {
                    int position = Audio95257.this.audioService.getCurrentPosition();
                    // -1 means the service has no position yet; the time then reads "0:00".
                    if (position != -1) {
                        Audio95257.this.seekBar.setProgress(position);
                        Audio95257.this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        Audio95257.this.seekBar.setProgress(position);
                        Audio95257.this.setCurrentTimeText("0:00");
                    }
                    if (Audio95257.this.audioService.isPlaying()) {
                        Audio95257.this.seekBar.postDelayed(Audio95257.this.progressUpdater, 1000L);
                        return;
                    }
                    return;
                }
            }
        };

        this.pendingPermissionType = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected boolean isParentReachable() {
        // Parent reachability is decided by the shared helper for this activity with the
        // "material" tag.
        return Audio95257.parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of the possible parent activities, taken from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio95257_activity_title);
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
        // audio_main holds the ViewStub that onCreate inflates into the control bar.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed before onStart, which registers every receiver through this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio95257_activity_title);
        // The control bar is a ViewStub inflated here. Passing -1 (View.NO_ID) to setInflatedId
        // lets the inflated view keep the id from its own layout. If inflation yields nothing, the
        // stub is hidden.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(-1);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
        // The play and pause buttons are looked up once and cached in fields;
        // updatePlayPauseButtons uses the same lazy lookup.
        if(playButton==null){
        	playButton=(ImageButton)findViewById(R.id.play);
        }
        
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
        	pauseButton=(ImageButton)findViewById(R.id.pause);
        }
        
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        
        this.playlistView = (RecyclerView)findViewById(R.id.recycler);

        // The list's size does not depend on its content, so RecyclerView can skip relayout of the
        // list itself when items change.
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);
        // Resolved only once, because the field starts at -1.
        if (Audio95257.this.themeIndex == -1) {
        	Audio95257.this.themeIndex = AppInfo.getAppNameResId(this);
        }
        // This local is true when the info dialog was open or a fetch was still running at save
        // time; together with the field it selects the max age passed to loadPlaylist below.
        boolean showingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            Audio95257.this.showingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                showingTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The last title is put back on screen before the service is bound, so the control bar
            // does not flash the placeholder.
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = this.getIntent();
        if (intent != null) {
            // Read only on fresh creation, so rotating the screen does not start the track again.
            if (savedInstanceState == null) {
                this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            }
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Example: an activity opened from a playback notification gets false here, so whatever is
        // playing is left alone; a launch from the app list gets true.
        this.autoPlayOnStart = savedInstanceState == null && !fromNotification ? true : false;
        // If the manager service is not already loading or expanding, the list is prepared here:
        // expandable lists go through the manager, and others are built at once from the four
        // resource arrays. If the manager is busy, its broadcast will deliver the list, so only
        // the flags are set.
        if (!Audio95257_PlaylistManager.isLoadingOrExpanding(this)) {
        	this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio95257_track_types, R.array.Audio95257_track_files);
        	if (this.playlistExpandable) {
            	this.needRefreshAction = true;
                long maxAge;
                if (!this.showingTrackInfo && !showingTrackInfo) {
                    // one day
                    maxAge=24 * 60 * 60 * 1000;
                } else {
                    // A max age of 0 is passed instead of one day when the track info dialog was
                    // showing or a fetch was running.
                    maxAge = 0;
                }
                this.loadPlaylist(maxAge);
            } else {
                // Static list: tracks come from the file, title, description and type arrays under
                // a fixed asset folder, the modes come from the saved preferences, and the id is
                // this class's name, the same id expandPlaylist uses.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Audio95257/playlist_3";
                builder = builder.addTracks(this, R.array.Audio95257_track_files, R.array.Audio95257_track_titles, R.array.Audio95257_track_descriptions, R.array.Audio95257_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = this.getEffectiveShuffleMode();
                builder.repeatMode = this.getEffectiveRepeatMode();
                builder.id = this.getClass().getName();
                this.playlist = builder.build();
                this.refreshPlaylistView();
            }
        } else {
            // On recreation the saved flags already hold these values, so they are only computed
            // again on a fresh start.
            if (savedInstanceState == null) {
            	this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio95257_track_types, R.array.Audio95257_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            // If an expansion is running, the spinner is requested; with no menu yet it is
            // deferred through startProgressPending.
            if (Audio95257_PlaylistManager.isExpanding(this)) {
            	this.startRefreshAnimation();
            }
        }

        // The hardware volume keys then adjust the music stream while this activity is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
        	this.displayRotation = display.getRotation();
        }
        // -1 tells applyToolbarColors to derive the accent from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * The argument -1 means "use the toolbar theme's primary colour"; any other value is taken as
     * the accent. A real colour of -1 (opaque white) can therefore not be passed through.
     * controlsTint is derived from the accent for the shuffle and repeat indicators and falls back
     * to the accent itself when there is no toolbar theme.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                this.accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, theme));
            }
        } else {
            this.accentColor = color;
        }
        // controlsTint starts equal to the accent so it stays defined when no toolbar theme is
        // found.
        this.controlsTint = accentColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.controlsTint = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.accentColor);
		}
		// Play, pause, previous, next, title and both times take the accent colour; only the two
		// mode indicators take controlsTint.
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView title = (TextView) findViewById(R.id.track_title);
		if (title != null) {
			title.setTextColor(this.accentColor);
		}
		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(this.accentColor);
		}
		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(this.controlsTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(this.controlsTint, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(this.accentColor);
		}
		
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColors(textColor);
    }

    /**
     * Lowercases "Audio" and appends the suffix, giving "audio_event".
     */
    private static String getAnalyticsEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onStart() {
        super.onStart();
        // The player type preference is re-read on every start so changes made elsewhere take
        // effect.
        streamMode = PodcastPreferences.getPlayerType(this);
        // Binds only when neither bound nor already binding. The intent carries the START action
        // and player type 0, and BIND_AUTO_CREATE creates the service if it is not running.
        if (!serviceBound && !bindingPending) {
            bindingPending = true;
            Intent audioServiceIntent = new Intent("com.mivorio.dev540689.app529331.audio.action.START", null, this, AudioService.class);
            audioServiceIntent.putExtra("com.mivorio.dev540689.app529331.extra.PLAYER_TYPE", 0);
            bindService(audioServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are registered only when their field is null; onStop unregisters them and sets
        // the fields back to null, so each start/stop pair registers each receiver exactly once.
        if (audioServiceReceiver == null) {
            // Playback broadcasts: state, now-playing text, position, track change and error, all
            // handled by AudioServiceReceiver.
            IntentFilter filter = new IntentFilter("com.mivorio.dev540689.app529331.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev540689.app529331.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev540689.app529331.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev540689.app529331.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev540689.app529331.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev540689.app529331.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev540689.app529331.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            // Playlist manager results for load, failed load, save, expand and error, handled by
            // PlaylistManagerReceiver.
            IntentFilter filter = new IntentFilter("com.mivorio.dev540689.app529331.Audio95257.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev540689.app529331.Audio95257.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev540689.app529331.Audio95257.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev540689.app529331.Audio95257.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev540689.app529331.Audio95257.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Refreshes the controls with whatever service reference is held now; onServiceConnected
        // refreshes them again once the bind completes.
        updateServiceState();
    }

    @Override
    protected void onRestart() {
    	super.onRestart();
    	if (playlistExpandable) {
        	AdManager.refresh();
    		
        	PlaylistStatus status = Audio95257_PlaylistManager.getStatus(this);
        	if (status == PlaylistStatus.EXPANDED) {
        		this.expandPlaylist();
        	} else if (status == PlaylistStatus.SAVED) {
        		this.loadPlaylist(24 * 60 * 60 * 1000);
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
        // List scroll position and the current track are stored each time the activity leaves the
        // foreground.
        super.onPause();
        saveListState();
        retainingConfig = false;
    }
    
    @Override
    public void onDelayedAdLoad() {
    	super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
        	if (!Audio95257_PlaylistManager.isSavingOrExpanding(this)) {
        		this.savePlaylistState();
        	}
        }

        // A running cache sync is cancelled so it does not touch the list after the activity has
        // stopped.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindingPending = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Nulling these forces fresh lookups on the next start; updateServiceState also treats a
        // missing titleView as a reason to refresh the title.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is read from its view only while the dialog is showing;
        // otherwise the last stored offset is saved.
        if (this.showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressPending);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
	    // All restoring is done in onCreate, so only the superclass runs here.
	    super.onRestoreInstanceState(savedInstanceState);
	}

    /**
     * Asks the manager service to rebuild the playlist from the resource arrays. An empty builder
     * playlist carrying folder, source, modes and id is handed over through the manager's static
     * slot before the service is started, so the service can find it. The result arrives as a
     * PLAYLIST_EXPANDED or ERROR broadcast, and the manager is asked to save afterwards.
     */
    private void expandPlaylist() {
    	Intent intent = new Intent("com.mivorio.dev540689.app529331.Audio95257.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio95257_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio95257/playlist_3";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = this.getEffectiveShuffleMode();
        builder.repeatMode = this.getEffectiveRepeatMode();
        builder.id = this.getClass().getName();
        Audio95257_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.FILES_RES_ID", R.array.Audio95257_track_files);
        intent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio95257_track_titles);
        intent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio95257_track_descriptions);
        intent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio95257_track_types);
        intent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.FILENAME", "Audio95257_playlist.json");
        intent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use, otherwise gives it the current playlist, then restores the
     * scroll position. Autoplay follows only when both the playlist and the service exist;
     * otherwise the flags stay set for onServiceConnected. Unlike the connection callback, an
     * explicit track here also plays only when the service is stopped, or paused on another
     * playlist.
     */
    private void refreshPlaylistView() {
        if (playlistView == null) {
            return;
        }

        if (playlistView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio95257);
            playlistView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListScroll();
        if (playlist == null || audioService == null) {
            return;
        }

        if (autoPlayTrack >= 0) {
            boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                this.playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else {
            if (!autoPlayOnStart) {
                return;
            }
            boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                this.playTrack(0);
            }
        }

        autoPlayOnStart = false;
    }

    @Override
    public final void onItemClick(int position) {
        if (position < 0) return;
        this.playTrack(position);
        getAnalyticsEvent();
        this.getActivityTitleForAnalytics();
        Analytics.trackEvent("Audio", "Play", "Audio95257");
    }

    /**
     * Moves the playlist cursor first, then, when the adapter has an item there and a service
     * reference exists, hands the list to the service and starts the play action with that index.
     * Without a service reference nothing plays. Nulling titleView makes updateServiceState
     * replace the title with the new now-playing text.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setCachingEnabled(false);
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.mivorio.dev540689.app529331.extra.TRACK_INDEX", position);
            startService(serviceIntent);
            titleView = null;
            // When the service is not bound, the same intent is used to bind it, and the
            // connection callback then refreshes the controls.
            if (!serviceBound) {
                bindingPending = true;
                bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateServiceState();
            }
        }
    }

    /**
     * A named preferences file for the shuffle and repeat modes, separate from the
     * activity-private preferences that hold the list scroll position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev540689.app529331.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and the playlist, redraws the indicator and stores the enum
     * name under "REPEAT_MODE" with a synchronous commit. A toast appears only for a non-empty
     * label, so the menu path (null label) stays silent.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String label) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (label != null && label.length() > 0) {
            this.showToast(label);
        }
    }

    /**
     * Shuffles this playlist, then the service's list as well unless hasSameOrder reports that it
     * already matches ours, which avoids scrambling the service's list a second time. The mode is
     * stored under "PLAYLIST_MODE".
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String label) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist audioListModel = (audioService != null ? audioService.getPlaylist() : null);
        if (audioListModel != null) {
            audioListModel.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean differentOrder = (playlist != null ? !audioListModel.hasSameOrder(playlist) : true);
                if (differentOrder) {
                    audioListModel.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (label != null && label.length() > 0) {
            this.showToast(label);
        }
    }

    /**
     * The saved preference wins. Because the lookup supplies OFF as its default, the fallbacks to
     * the playlist, the service and finally OFF only run when no preferences object is returned.
     */
    private Playlist.RepeatMode getEffectiveRepeatMode() {
        Playlist.RepeatMode mode = this.getSavedRepeatMode();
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
     * Same order as for repeat: preference (default SEQUENTIAL), then playlist, then service, then
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getEffectiveShuffleMode() {
        Playlist.ShuffleMode mode = this.getSavedShuffleMode();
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

    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = this.getPrefs();
        // Enum valueOf throws IllegalArgumentException if the stored string is not the name of a
        // constant.
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = this.getPrefs();
        return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Reads "listIndex" (default 0) from the activity-private preferences and scrolls the list
     * there.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int pos = prefs.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(pos);
        }
    }

    private void saveListState() {
        if (layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition returns -1 (NO_POSITION) when no row is fully
            // visible, and that is stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                android.content.SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        // The playback state name and the current index are stored with the scroll
                        // position when a playlist exists.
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
        if (this.showShareAction) {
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
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressPending) {
                this.startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        SubMenu subMenu;
        MenuItem shuffleMode;
        if (item != null) {
        	subMenu = item.getSubMenu();
            if (subMenu != null) {
				shuffleMode = subMenu.findItem(getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on);
				if (shuffleMode != null) {
					shuffleMode.setChecked(true);
				}
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
        	subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getEffectiveRepeatMode();
                int menuItemId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                shuffleMode = subMenu.findItem(menuItemId);
                if (shuffleMode != null) {
                    shuffleMode.setChecked(true);
                }
            }

        }
        
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean actionComplete = false;
        switch (menuItem.getItemId()) {
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    actionComplete = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    actionComplete = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    actionComplete = true;
                }
                break;
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.refresh:
                // The scroll position is stored before the rebuild so the list can return to it
                // afterwards.
                this.saveListState();
                this.expandPlaylist();
                getAnalyticsEvent();
                this.getActivityTitleForAnalytics();
                Analytics.trackEvent("Audio", "Refresh", "Audio95257");
                actionComplete = true;
                break;
            case R.id.share:
                // Share text priority: the service's now-playing text (unless it is the no_track
                // placeholder) plus the track URI when the item shows its URL; otherwise the text
                // built from this playlist's current item; if still empty, "listening to" with the
                // app name.
                String shareText = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem nowPlayingItem = this.audioService.getCurrentItem();
                    if (nowPlayingItem != null && nowPlayingItem.showsUrl()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }

                        shareText += nowPlayingItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = this.buildShareText(this.playlist.getCurrentItem());
                }

                if (shareText.length() == 0) {
                    shareText = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.themeIndex));
                }

                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(shareIntent);
                actionComplete = true;
                break;
            case R.id.goto_current_track:
                // This entry only shows a toast saying there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                actionComplete = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                	this.startService(new Intent(audioService.getStopAction(), null,
        					this, audioService.getClass()));
                }
                actionComplete = true;
                break;
        }

        return actionComplete ?true : super.onOptionsItemSelected(menuItem);
    }

    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && isPhoneCapable()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        } else {
            Intent ringtoneIntent;
            AudioItem audioItem;
            int type = item.getGroupId();
            int count;
            switch (type) {
                // For the three sound types, a device that allows writing system settings goes
                // straight to the storage permission step; otherwise the user is first sent to the
                // write-settings screen and onActivityResult resumes the chain.
                case 1:
                    if (this.ringtoneAllowed) {
                        if (this.canWriteSettings()) {
                            this.requestStoragePermission(1, index);
                        } else {
                            this.requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;
                case 2:
                    if (this.notificationAllowed) {
                        if (this.canWriteSettings()) {
                            this.requestStoragePermission(2, index);
                        } else {
                            this.requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;
                case 3:
                    if (this.alarmAllowed) {
                        if (this.canWriteSettings()) {
                            this.requestStoragePermission(3, index);
                        } else {
                            this.requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;
                case 4:
                    // Shares one chosen row; the variable named ringtoneIntent is reused here for
                    // the share intent.
                    if (this.shareAllowed) {
                        ringtoneIntent = null;
                        audioItem = null;
                        if (this.playlist != null) {
                            audioItem = this.playlist.getItem(index);
                            if (audioItem != null) {
                                String selectedText = this.buildShareText(audioItem);
                                if (selectedText.length() == 0) {
                                    selectedText = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.themeIndex));
                                }

                                ringtoneIntent = new Intent("android.intent.action.SEND");
                                ringtoneIntent.setType("text/plain");
                                ringtoneIntent.putExtra("android.intent.extra.TEXT", selectedText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (ringtoneIntent != null) {
                            this.startActivity(ringtoneIntent);
                        }
                    }
                    break;
                case 6:
                    // Remembers the item and shows the progress dialog; onPrepareDialog(3) then
                    // starts the metadata fetch for it.
                    if (this.playlist != null) {
                        audioItem = this.playlist.getItem(index);
                        if (audioItem != null) {
                            pendingTrackItem = audioItem;
                            this.showDialog(3);
                        }
                    }
                    break;
                // Download, then play: for a downloadable item that is not a live stream, a PLAY
                // intent is built with index, player type, playlist id, manager prefix, title and
                // a pending intent that reloads the playlist file. Each PendingIntent gets a fresh
                // request code from IdGenerator, because pending intents with equal intents and
                // the same code are merged and extras do not count.
                case 11:
                    if (this.playlist != null) {
                        audioItem = this.playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable()) {
                            boolean streamOnly = audioItem.type.isLiveStream();
                            if (!streamOnly) {
                                count = IdGenerator.next();
                                Playlist currentPlaylist = this.playlist;
                                String trackTitle = audioItem.title;
                                Intent autoPlayIntent = new Intent("com.mivorio.dev540689.app529331.audio.action.PLAY", null, this, AudioService.class);
                                autoPlayIntent.putExtra("com.mivorio.dev540689.app529331.extra.TRACK_INDEX", index);
                                autoPlayIntent.putExtra("com.mivorio.dev540689.app529331.extra.PLAYER_TYPE", 0);
                                if (currentPlaylist != null) {
                                    autoPlayIntent.putExtra("com.mivorio.dev540689.app529331.extra.PLAYLIST_ID", currentPlaylist.id);
                                }

                                autoPlayIntent.putExtra("com.mivorio.dev540689.app529331.extra.PLAYLIST_MANAGER_PREFIX", Audio95257_PlaylistManager.getActionPrefix());
                                if (trackTitle != null && !trackTitle.isEmpty()) {
                                    autoPlayIntent.putExtra("com.mivorio.dev540689.app529331.extra.TITLE", trackTitle);
                                }

                                Intent refreshIntent = Audio95257_PlaylistManager.createLoadIntent(this, "Audio95257_playlist.json");
                                autoPlayIntent.putExtra("com.mivorio.dev540689.app529331.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), refreshIntent, 0));
                                PendingIntent autoPlayPendingIntent = PendingIntent.getService(this, count, autoPlayIntent, 0);
                                if (autoPlayPendingIntent != null) {
                                    // With the cache service bound the download starts directly;
                                    // otherwise a DOWNLOAD intent carrying the same autoplay
                                    // pending intent goes to the cache service.
                                    if (audioCacheService != null) {
                                        audioCacheService.startDownload(audioItem.uri, false, true, autoPlayPendingIntent);
                                    } else {
                                        Intent queueIntent = new Intent("com.mivorio.dev540689.app529331.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                        queueIntent.putExtra("com.mivorio.dev540689.app529331.extra.FROM_URI", audioItem.uri);
                                        queueIntent.putExtra("com.mivorio.dev540689.app529331.extra.AUTOPLAY", true);
                                        queueIntent.putExtra("com.mivorio.dev540689.app529331.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);
                                        this.startService(queueIntent);
                                    }

                                    getAnalyticsEvent();
                                    this.getActivityTitleForAnalytics();
                                    Analytics.trackEvent("Audio", "Play", "Audio95257");
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;
                // Download only: same checks as above, with autoplay false and no pending intent.
                case 12:
                    if (this.playlist != null) {
                        audioItem = this.playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable()) {
                            boolean streamOnly = audioItem.type.isLiveStream();
                            if (!streamOnly) {
                                if (audioCacheService != null) {
                                    audioCacheService.downloadFile(audioItem.uri);
                                } else {
                                    ringtoneIntent = new Intent("com.mivorio.dev540689.app529331.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    ringtoneIntent.putExtra("com.mivorio.dev540689.app529331.extra.FROM_URI", audioItem.uri);
                                    ringtoneIntent.putExtra("com.mivorio.dev540689.app529331.extra.AUTOPLAY", false);
                                    this.startService(ringtoneIntent);
                                }
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; there is no intent fallback.
                case 13:
                    if (this.playlist != null && audioCacheService != null) {
                        audioItem = this.playlist.getItem(index);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14:
                    playTrack(index);
                    getAnalyticsEvent();
                    this.getActivityTitleForAnalytics();
                    Analytics.trackEvent("Audio", "Play", "Audio95257");
                    break;
                case 15:
                    playTrack(index);
                    getAnalyticsEvent();
                    this.getActivityTitleForAnalytics();
                    Analytics.trackEvent("Audio", "Play", "Audio95257");
                    break;
                // Pause acts only when the row is the current track of this playlist inside the
                // service; otherwise nothing happens.
                case 16:
                    if (audioService != null && this.playlist != null) {
                        boolean thisPlaylist = this.playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean isCurrent = false;
                        if (thisPlaylist) {
                            isCurrent = this.playlist.isCurrentIndex(index);
                        }

                        if (isCurrent) {
                            audioService.playerType = 0;
                            audioService.setCachingEnabled(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && this.playlist != null) {
                        boolean thisPlaylist = this.playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean isCurrent = false;
                        if (thisPlaylist) {
                            isCurrent = this.playlist.isCurrentIndex(index);
                        }

                        if (isCurrent) {
                            audioService.playerType = 0;
                            audioService.setCachingEnabled(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                // Resets playback progress. For the current track of this playlist it seeks to 0
                // and zeroes the stored progress; for any other row it zeroes only the stored
                // progress, and only when the cache service is bound. count is reused as a
                // "something changed" flag that decides whether the list is redrawn.
                case 18:
                    if (audioService != null && this.playlist != null) {
                        boolean thisPlaylist = this.playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean isCurrent = false;
                        if (thisPlaylist) {
                            isCurrent = this.playlist.isCurrentIndex(index);
                        }

                        if (isCurrent) {
                            audioService.playerType = 0;
                            audioService.setCachingEnabled(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(this.playlist.getItemUri(index), 0);
                            }

                            count = 1;
                        } else {
                            count = 0;
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(this.playlist.getItemUri(index), 0);
                                count = 1;
                            }
                        }

                        if (count != 0) {
                            RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached copy, directly or through a DELETE intent when the cache
                // service is not bound.
                case 19:
                    if (this.playlist != null) {
                        audioItem = this.playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                ringtoneIntent = new Intent("com.mivorio.dev540689.app529331.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                ringtoneIntent.putExtra("com.mivorio.dev540689.app529331.extra.FROM_URI", audioItem.uri);
                                this.startService(ringtoneIntent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }
    }

    /**
     * Second step of setting a sound. The type doubles as the permission request code so
     * onRequestPermissionsResult can map the answer back. When permission is already granted the
     * action runs at once; type 3 (alarm) is passed to setAsSound as 4, the code getTypeLabel and
     * the service use for alarms.
     */
    private void requestStoragePermission(int type, int index) {
        this.pendingPermissionType = type;
        this.pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When Android says a rationale should be shown, a dialog explains the request first;
            // OK requests the permission and cancel or dismiss clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                this.showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            // The negative button continues into default, so both it and any other
                            // button clear the pending request.
                            case Dialog.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
								break;
                            case Dialog.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio95257.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
								break;
						}
                    }
    			}, new DialogInterface.OnCancelListener() {
    					@Override
    					public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            switch (type) {
                case 1:
                    this.setAsSound(index, 1);
                    break;
                case 2:
                    this.setAsSound(index, 2);
                    break;
                case 3:
                    this.setAsSound(index, 4);
                    break;
				default:
					break;
            }

            this.pendingPermissionType = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * The same listener handles both buttons and tells them apart by the button id.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0) {
                    boolean granted;
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        granted = true;
                    } else {
                        granted = false;
                    }

                    if (granted) {
                        this.setAsSound(pendingTrackIndex, 4);
                    }
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * First step when system settings are not writable: after OK, the system's write-settings
     * screen is opened for this package with request code 50, which onActivityResult handles.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        this.pendingPermissionType = type;
        this.pendingTrackIndex = index;
        this.showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int button) {
                switch (button) {
                    case Dialog.BUTTON_NEGATIVE:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                    case Dialog.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev540689.app529331"));
                        Audio95257.this.startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Settings.System.canWrite exists from API 23 (M); on earlier versions the permission is
     * granted at install, so true is returned.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Called when a metadata fetch finishes. It clears the task and pending item at once and moves
     * the dialog work to the main thread via the handler. The stream info counts as empty only
     * when it is exactly the shared ShoutcastInfo.empty() object, since != compares references.
     */
    private void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo info) {
        metadataTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
			    @Override
			    public final void run() {
                    Audio95257.this.removeDialog(3);

                    // With stream info, the title gets the current song after a blank line: item
                    // "Radio" and song "Tune" give "Radio", an empty line, then "Tune". The stream
                    // text lists online/offline state, current and unique listeners, peak, maximum
                    // and bitrate on separate lines.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String newline = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            Audio95257.this.trackInfoTitle = audioItem.title + newline + newline + info.getSongTitle();
                        } else {
                            Audio95257.this.trackInfoTitle = audioItem.title;
                        }

                        Audio95257.this.trackInfoShoutcast = Audio95257.this.getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline + Audio95257.this.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline + Audio95257.this.getString(R.string.metadata_peak_listeners, info.peakListeners) + newline + Audio95257.this.getString(R.string.metadata_max_listeners, info.maxListeners) + newline + Audio95257.this.getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        Audio95257.this.trackInfoTitle = audioItem.title;
                        Audio95257.this.trackInfoShoutcast = "";
                    }

                    // Artist, album and year are cleared so onPrepareDialog hides those sections;
                    // the scroll offset is reset to the top.
                    Audio95257.this.trackInfoArtist = "";
                    Audio95257.this.trackInfoAlbum = "";
                    Audio95257.this.trackInfoYear = "";
                    Audio95257.this.trackInfoDescription = audioItem.description;
                    Audio95257.this.trackInfoScrollY = 0;
                    Audio95257.this.showingTrackInfo = true;
                    Audio95257.this.showDialog(2);
                    Audio95257.this.isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * True only for a non-null URI that differs from lastBadHtml; a null URI gives false.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(this.lastBadHtml);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int button) {
                        Audio95257.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
                        Audio95257.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the running fetch and removes the dialog,
                // so the next showDialog(3) builds a new one and runs onPrepareDialog again; with
                // no task running, cancelling does nothing else.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (Audio95257.this.metadataTask != null) {
                            Audio95257.this.metadataTask.cancel(true);
                            Audio95257.this.metadataTask = null;
                            Audio95257.this.pendingTrackItem = null;
                            Audio95257.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    private View trackInfoView;

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                if (this.showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                            textView.setText(this.trackInfoTitle);
                        } else {
                            textView.setText(this.getString(R.string.track_has_no_title));
                        }
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }

                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(this.trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }

                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }

                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(this.trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }

                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }

                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(this.trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }

                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(this.trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }

                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }

                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(this.trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after layout; before layout the
                            // content has no height and the scroll would be lost.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    public final void run() {
                                        scrollView.scrollTo(0, Audio95257.this.trackInfoScrollY);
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

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                // Live streams with a new URI fetch remote metadata; a stream whose URI equals
                // lastBadHtml shows the dialog at once with empty stream info. Bundled assets read
                // a file descriptor and other files are read by path. With no pending item an
                // error runnable is posted.
                AudioItem trackItem = this.pendingTrackItem;
                if (trackItem != null) {
                    if (trackItem.type.isLiveStream()) {
                        if (isNewHtml(trackItem.uri)) {
                            this.pendingTrackItem = trackItem;
                            Audio95257MetadataListener remoteListener = new Audio95257MetadataListener(this, trackItem);
                            RemoteMetadataTask metadata = new RemoteMetadataTask(remoteListener);
                            metadataTask = metadata;
                            metadata.execute(new String[]{trackItem.uri});
                        } else {
                            showTrackInfo(trackItem, ShoutcastInfo.empty());
                        }
                    } else {
                        pendingTrackItem = trackItem;
                        Audio95257TrackInfoLoadedCallback localFileListener = new Audio95257TrackInfoLoadedCallback(this, trackItem);

                        if (trackItem.isAsset()) {
                            AssetMetadataTask assetTask = new AssetMetadataTask(localFileListener);
                            this.metadataTask = assetTask;
                            try {
                                String uri = trackItem.uri;
                                String folder = this.playlist != null ? this.playlist.folder : null;
                                // asset files live under the playlist folder when one is set
                                String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                                // Example: folder "Audio95257/playlist_3" and URI "a.mp3" open the
                                // asset "Audio95257/playlist_3/a.mp3"; an empty or null folder
                                // opens the URI as is.
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
							} catch (IOException e) {
								e.printStackTrace();
                                metadataTask = null;
                                Audio95257.this.pendingTrackItem = null;
                                if (Audio95257.this.handler != null) {
                                    Audio95257.this.handler.post(new Audio95257TrackInfoFallback(this, trackItem));
                                }
							}
                        } else {
                            FileInfoTask fileTask = new FileInfoTask(localFileListener);
                            this.metadataTask = fileTask;
                            fileTask.execute(new String[]{trackItem.uri});
                        }
                    }
                } else if (handler != null) {
                    handler.post(new Audio95257TrackInfoErrorRunnable(this));
                }
                break;
			default:
				break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (Audio95257.this.pendingPermissionType != -1 && Audio95257.this.pendingTrackIndex != -1) {
                    Audio95257.this.requestStoragePermission(Audio95257.this.pendingPermissionType, Audio95257.this.pendingTrackIndex);
                }
            } else {
                Audio95257.this.pendingPermissionType = -1;
                Audio95257.this.pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    private boolean isPhoneCapable() {
        // Phone type 0 is TelephonyManager.PHONE_TYPE_NONE; a missing telephony service is treated
        // as capable.
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != 0;
    }

    /**
     * Checks in order: external storage mounted, playlist present, valid row, not a live stream,
     * and a phone-capable device when type is 1 (ringtone). It then hands item, folder and type to
     * SetRingtoneService. Every caller in this class passes 1, 2 or 4.
     */
    private void setAsSound(int index, int type) {
        if (isExternalStorageMounted()) {
            AudioItem pl_item;
            if (this.playlist != null) {
                if (this.playlist.isValidIndex(index)) {
                    pl_item = this.playlist.getItem(index);
                } else {
                    pl_item = null;
                }

                if (pl_item != null) {
                    boolean streamingMode = pl_item.type.isLiveStream();
                    if (!streamingMode) {
                        boolean phoneCapable = this.isPhoneCapable();
                        if (phoneCapable || type != 1) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev540689.app529331.SetRingtoneService.AUDIO_ITEM", pl_item);
                            intent.putExtra("com.mivorio.dev540689.app529331.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                            intent.putExtra("com.mivorio.dev540689.app529331.SetRingtoneService.RINGTONE_TYPE", type);
                            this.startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Codes: 1 ringtone, 2 notification, 4 alarm; 3 and any other value throw
     * IllegalArgumentException.
     */
    private String getTypeLabel(int type) {
        switch (type) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 3:
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
            case 4:
                return getString(R.string.alarm_sound);
        }
    }

    private static boolean isExternalStorageMounted() {
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Builds "title (artist, album, year)", leaving out empty parts, and appends the URI when the
     * item shows its URL. Example: title "Song", artist "Band", no album, year "1999" gives "Song
     * (Band, 1999)". With no title only the URI is used. The result is always wrapped in the
     * listening_to string, even when empty.
     */
    private String buildShareText(AudioItem audioItem) {
        String shareText = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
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

                if (audioItem.showsUrl()) {
                    if (title != null && title.length() > 0) {
                        title = title + " ";
                    }

                    title = title + audioItem.uri;
                }

                shareText = title;
            } else {
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    shareText = audioItem.uri;
                }
            }
        }

        shareText = getString(R.string.listening_to, shareText);
        return shareText;
    }

    @Override
    public final void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 0;
                    Intent serviceIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
					serviceIntent.putExtra("com.mivorio.dev540689.app529331.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("com.mivorio.dev540689.app529331.extra.PLAYER_TYPE", 0);
					this.startService(serviceIntent);
                    getAnalyticsEvent();
                    this.getActivityTitleForAnalytics();
                    Analytics.trackEvent("Audio", "Play", "Audio95257");
                }
            } else {
				if (id == R.id.pause) {
                    if (this.audioService != null) {
                    	this.startService(new Intent(this.audioService.getPauseAction(), null,
        						this, this.audioService.getClass()));
                    }
                } else if (id == R.id.stop) {
                    if (this.audioService != null) {
                    	this.startService(new Intent(this.audioService.getStopAction(), null,
        						this, this.audioService.getClass()));
                    }
                } else if (id == R.id.prev) {
                    if (this.isPlayingThisPlaylist()) {
                    	this.startService(new Intent(this.audioService.getPreviousAction(), null,
        						this, this.audioService.getClass()));
                    } else if (this.playlist != null) {
                        this.playlist.previous();
                        RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                } else if (id == R.id.next) {
                    if (this.isPlayingThisPlaylist()) {
                    	this.startService(new Intent(this.audioService.getNextAction(), null,
        						this, this.audioService.getClass()));
                        
                    } else if (this.playlist != null) {
                        this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                } else if (id == R.id.indicator_shuffle) {
                    // Shuffle toggles between its two modes, and repeat cycles OFF, ONE_TRACK,
                    // ALL_TRACKS and back to OFF, each step with a toast.
                    Playlist.ShuffleMode mode = this.getEffectiveShuffleMode();
                    if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                        this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                    } else {
                        this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                    }
                } else if (id == R.id.indicator_repeat) {
                    Playlist.RepeatMode mode = this.getEffectiveRepeatMode();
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
        }
    }

    /**
     * With the refresh menu item present its action view becomes a progress layout; without it the
     * request is kept in startProgressPending for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress_action);
            this.startProgressPending = false;
        } else {
            this.startProgressPending = true;
        }
    }

    /**
     * Also clears any deferred request, so a stop that arrives before the menu exists cancels the
     * pending start.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }

        startProgressPending = false;
    }

    private ServiceConnection serviceConnection;
    private ServiceConnection cacheConnection;
    private Runnable progressUpdater;

    /**
     * Synchronises the control bar with the service. The seek bar is looked up again each time
     * because onStop nulls it. When the service plays this playlist the bar is enabled and filled
     * from it; otherwise everything is reset to "0:00", the placeholder title and the play button,
     * blinking stops and the rows are redrawn.
     */
    private void updateServiceState() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is replaced only when no title view is cached, no status is known
                    // or it shows the placeholder, so a title or error already on screen is kept.
                    if (this.titleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    int position = this.audioService.getCurrentPosition();
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        this.setCurrentTimeText(TimeFormatter.format(position));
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

                    // Starts the one-second progress loop only while playing; the loop stops
                    // itself when playback stops.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                // Seeks only if the service still plays this playlist at drag time; the time label
                // follows the thumb either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (Audio95257.this.isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            Audio95257.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTimeText("0:00");
                this.setTotalTimeText("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.stopBlinking();
                RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the manager service to load the saved playlist file if it is not older than the given
     * age; the reply is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which leads to an expansion.
     */
    private void loadPlaylist(long maxAgeMillis) {
    	Intent intent = new Intent("com.mivorio.dev540689.app529331.Audio95257.PlaylistManager.action.LOAD", null, this, Audio95257_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.FILENAME", "Audio95257_playlist.json");
        intent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * The list is handed over through the manager's static slot before the SAVE request starts, so
     * the service saves this activity's current list.
     */
    private void savePlaylistState() {
    	Intent intent = new Intent("com.mivorio.dev540689.app529331.Audio95257.PlaylistManager.action.SAVE", null, this, Audio95257_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.FILENAME", "Audio95257_playlist.json");
        Audio95257_PlaylistManager.setCurrentPlaylist(playlist);
        this.startService(intent);
    }

    /**
     * The pause button shows only when the caller says playing and the service is playing this
     * playlist; exactly one of the two buttons is visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
    	boolean isPlaying = false;
        if (playing) {
            isPlaying = this.isPlayingThisPlaylist();
        }

        if(playButton==null){
        	playButton=(ImageButton)findViewById(R.id.play);
        }
        
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
        	pauseButton=(ImageButton)findViewById(R.id.pause);
        }
        
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SEQUENTIAL and unknown modes reset the icon and use controlsTint; SHUFFLE only recolours the
     * current icon with the accent.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode state) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (state) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(this.controlsTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(this.controlsTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }

    }

    /**
     * OFF uses the plain icon with controlsTint; ONE_TRACK uses the repeat-one icon with the
     * accent; ALL_TRACKS uses the plain icon, and of its two colour filters the second, the
     * accent, is the one in effect.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(this.controlsTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(this.controlsTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }

    }

    /**
     * One Toast object is reused, so quick repeated toggles replace the text instead of queueing
     * several toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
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
     * The total time view is looked up once and cached, like the current time view below.
     */
    private void setTotalTimeText(String timeString) {
        if (totalTimeView == null) {
            totalTimeView=(TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    private void setCurrentTimeText(String timeString) {
        if (currentTimeView == null) {
            currentTimeView=(TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    /**
     * statusText is set even when the view cannot be found, so the text is still saved and
     * restored.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.titleView == null) {
            this.titleView = (TextView) findViewById(R.id.track_title);
        }

        if (this.titleView != null) {
            this.titleView.setText(title);
        }

    }

    /**
     * Forces the time visible after stopping, so it does not stay hidden if the timer stopped
     * mid-blink.
     */
    private void stopBlinking() {
        if (this.blinkHelper != null && this.currentTimeView != null) {
            this.blinkHelper.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * These static helpers each reset one field of the given activity and return the value they
     * set, so code outside the instance can reset state within an expression.
     */
    static int clearAutoPlayTrack(Audio95257 audio) {
        audio.autoPlayTrack = -1;
        return -1;
    }

    static boolean clearAutoStart(Audio95257 audio) {
        audio.autoPlayOnStart = false;
        return false;
    }

    static AudioCallbacks clearAudioCallbacks(Audio95257 audio) {
        audio.trackInfoLoader = null;
        return null;
    }

    static void showTrackInfo(Audio95257 audio, AudioItem item, ShoutcastInfo info) {
        audio.showTrackInfo(item, info);
    }

    static int clearPendingRequestType(Audio95257 audio) {
        audio.pendingPermissionType = -1;
        return -1;
    }

    static int clearPendingPosition(Audio95257 audio) {
        audio.pendingTrackIndex = -1;
        return -1;
    }

    static int resetTrackInfoScroll(Audio95257 audio) {
        audio.trackInfoScrollY = 0;
        return 0;
    }

    static AudioItem clearPendingTrackItem(Audio95257 audio) {
        audio.pendingTrackItem = null;
        return null;
    }

    static TrackInfoTask clearTrackInfoTask(Audio95257 audio) {
        audio.metadataTask = null;
        return null;
    }

    /**
     * True only with a bound cache service, a non-empty file name and an existing file at the
     * cache service's path for it.
     */
    static boolean isCachedFilePresent(Audio95257 audio, String fileName) {
        return audio.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audio.audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * Builds the same dialog text as showTrackInfo, but on the calling thread and without
     * resetting the scroll or showing the dialog.
     */
    static void applyTrackInfo(Audio95257 audio, AudioItem item, ShoutcastInfo info) {
        if (info != null && info != ShoutcastInfo.empty()) {
            String newline = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                audio.trackInfoTitle = item.title + newline + newline + info.getSongTitle();
            } else {
                audio.trackInfoTitle = item.title;
            }

            audio.trackInfoShoutcast = audio.getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline + audio.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline + audio.getString(R.string.metadata_peak_listeners, info.peakListeners) + newline + audio.getString(R.string.metadata_max_listeners, info.maxListeners) + newline + audio.getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            audio.trackInfoTitle = item.title;
            audio.trackInfoShoutcast = "";
        }

        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoDescription = item.description;
    }

    static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    /**
     * Looks up the seek bar when it was cleared, then resets it and the time label.
     */
    static void resetSeekBar(Audio95257 audio) {
        if (audio.seekBar == null) {
            audio.seekBar = (SeekBar) audio.findViewById(R.id.seekbar);
        }

        if (audio.seekBar != null) {
            audio.seekBar.setProgress(0);
        }

        audio.setCurrentTimeText("0:00");
    }

    static void startTimeBlink(Audio95257 audio) {
        if (audio.blinkHelper != null) {
            audio.blinkHelper.start();
        }
    }

    /**
     * Installs a new playlist in the service while keeping the current track. If the service's
     * list differs from ours but is the same playlist, the index comes from the service's list
     * when its item there is the service's current item; otherwise the current item is searched in
     * the new list, first as an item and then by URI. Example: a track at index 3 that moved to 5
     * after a reload gets index 5.
     */
    static void syncServicePlaylist(Audio95257 audio, Playlist newPlaylist) {
        if (audio.audioService != null && newPlaylist != null) {
            Playlist listModel = audio.audioService.getPlaylist();
            if (listModel != null) {
                if (!listModel.isEqualTo(audio.playlist)) {
                    // A service list belonging to a different playlist is left untouched and the
                    // new list is not installed.
                    if (!listModel.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    int currentIndex = listModel.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(listModel.getItem(currentIndex), audio.audioService.getCurrentItem())) {
                        AudioItem currentTrackItem = audio.audioService.getCurrentItem();
                        if (currentTrackItem != null) {
                            currentIndex = newPlaylist.indexOf(currentTrackItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentTrackItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // The playback state is copied so the new list reports the same state as the
                // service.
                newPlaylist.playbackState = audio.audioService.getPlaybackState();
            }

            audio.audioService.setPlaylist(newPlaylist);
            audio.audioService.playerType = 0;
        }
    }

    /**
     * Redraws both indicators from the effective modes.
     */
    static void updateModeIndicators(Audio95257 audio) {
        audio.updateShuffleIndicator(audio.getEffectiveShuffleMode());
        audio.updateRepeatIndicator(audio.getEffectiveRepeatMode());
    }

    static boolean access$7200() {
        return true;
    }

    static boolean access$7300() {
        return false;
    }

    static boolean access$7400() {
        return true;
    }

    static boolean access$7500() {
        return false;
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * All playback broadcasts are ignored unless the service plays this playlist. State changes
     * update buttons, blinking and the seek bar and then redraw the rows; position, text and error
     * broadcasts update single controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio95257.this.isPlayingThisPlaylist()) {
                return;
            } else if ("com.mivorio.dev540689.app529331.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev540689.app529331.extra.STATE");
                intent.getIntExtra("com.mivorio.dev540689.app529331.extra.PLAYER_TYPE", 0);
                // valueOf throws when the state extra is missing or is not a constant name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Stopped:
                        if (Audio95257.this.seekBar == null) {
                            Audio95257.this.seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (Audio95257.this.seekBar != null) {
                            Audio95257.this.seekBar.setProgress(0);
                        }

                        Audio95257.this.setCurrentTimeText("0:00");
                        Audio95257.this.updatePlayPauseButtons(false);
                        Audio95257.this.stopBlinking();
                        // After a stop the title is blanked, unless it already shows the
                        // placeholder.
                        if (Audio95257.this.statusText != null && !Audio95257.this.statusText.equals(Audio95257.this.getString(R.string.no_track))) {
                            Audio95257.this.setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        if (Audio95257.this.audioService != null) {
                            Audio95257.this.setTrackTitle(Audio95257.this.audioService.getNowPlayingText());
                        }

                        Audio95257.this.updatePlayPauseButtons(true);
                        Audio95257.this.stopBlinking();
                        if (Audio95257.this.seekBar != null) {
                            Audio95257.this.seekBar.setProgress(0);
                        }
                        Audio95257.this.setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        // A full refresh restarts the progress loop for the newly playing track.
                        Audio95257.this.updateServiceState();
                        Audio95257.this.updatePlayPauseButtons(true);
                        Audio95257.this.stopBlinking();
                        break;
                    case Paused:
                        Audio95257.this.updatePlayPauseButtons(false);
                        if (Audio95257.this.blinkHelper != null) {
                            Audio95257.this.blinkHelper.start();
                        }
                        break;
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = Audio95257.this.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev540689.app529331.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio95257.this.seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev540689.app529331.extra.SEEK_POSITION", 0);
                    Audio95257.this.seekBar.setProgress(position);
                    Audio95257.this.setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev540689.app529331.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev540689.app529331.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    // A non-empty text that arrives while the service is stopped blanks the title
                    // unless it shows the placeholder; an empty text becomes the placeholder.
                    if (Audio95257.this.audioService != null && Audio95257.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Audio95257.this.statusText != null && !statusText.equals(Audio95257.this.getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = Audio95257.this.getString(R.string.no_track);
                }

                Audio95257.this.setTrackTitle(nowPlayingText);
            } else if (!"com.mivorio.dev540689.app529331.broadcast.TRACK_CHANGED".equals(action)) {
                if ("com.mivorio.dev540689.app529331.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev540689.app529331.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        Audio95257.this.setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Results from the playlist manager service. Loaded and expanded lists replace the current
     * one, keep the effective modes, are synced into the service and redraw list and indicators; a
     * failed load falls back to an expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean samePlaylist;
            if ("com.mivorio.dev540689.app529331.Audio95257.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                samePlaylist = true;
                // && binds tighter than ||: samePlaylist becomes false when there is no service,
                // or when the service has a list for another playlist. Example: a bound service
                // without a list keeps it true, so it receives the new list.
                if (Audio95257.this.audioService == null || Audio95257.this.audioService.getPlaylist() != null && !Audio95257.this.audioService.getPlaylist().isSamePlaylist(Audio95257.this.playlist)) {
                    samePlaylist = false;
                }

                Playlist.RepeatMode repeatMode = Audio95257.this.getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio95257.this.getEffectiveShuffleMode();
                Playlist newPlaylist = Audio95257_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Audio95257.this.playlist = newPlaylist;
                    Audio95257.this.playlist.repeatMode = repeatMode;
                    Audio95257.this.playlist.shuffleMode = shuffleMode;
                    Audio95257.syncServicePlaylist(Audio95257.this, Audio95257.this.playlist);
                    Audio95257.this.refreshPlaylistView();
                    Audio95257.this.updateShuffleIndicator(Audio95257.this.getEffectiveShuffleMode());
                    Audio95257.this.updateRepeatIndicator(Audio95257.this.getEffectiveRepeatMode());
                    // A freshly loaded list is saved back, and the controls are refreshed,
                    // blinking resumed if paused.
                    Audio95257.this.savePlaylistState();
                    if (samePlaylist) {
                        Audio95257.this.audioService.setPlaylist(Audio95257.this.playlist);
                        Audio95257.this.audioService.playerType = 0;
                    }

                    Audio95257.this.updateServiceState();
                    if (Audio95257.this.audioService != null && Audio95257.this.isPlayingThisPlaylist() && Audio95257.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (Audio95257.this.blinkHelper != null) {
                            Audio95257.this.blinkHelper.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev540689.app529331.Audio95257.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio95257.this.expandPlaylist();
            } else if ("com.mivorio.dev540689.app529331.Audio95257.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                samePlaylist = true;
                if (Audio95257.this.audioService == null || Audio95257.this.audioService.getPlaylist() != null && !Audio95257.this.audioService.getPlaylist().isSamePlaylist(Audio95257.this.playlist)) {
                    samePlaylist = false;
                }

                Playlist.RepeatMode repeatMode = Audio95257.this.getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio95257.this.getEffectiveShuffleMode();
                Playlist newPlaylist = Audio95257_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Audio95257.this.playlist = newPlaylist;
                    Audio95257.this.playlist.repeatMode = repeatMode;
                    Audio95257.this.playlist.shuffleMode = shuffleMode;
                    Audio95257.syncServicePlaylist(Audio95257.this, Audio95257.this.playlist);
                    Audio95257.this.refreshPlaylistView();
                    Audio95257.this.updateShuffleIndicator(Audio95257.this.getEffectiveShuffleMode());
                    Audio95257.this.updateRepeatIndicator(Audio95257.this.getEffectiveRepeatMode());
                    if (samePlaylist) {
                        Audio95257.this.audioService.setPlaylist(Audio95257.this.playlist);
                        Audio95257.this.audioService.playerType = 0;
                    }
                }

                // The spinner stops even when no playlist was delivered. Unlike the load path,
                // nothing is saved here, since the expansion request already asks the manager to
                // save.
                Audio95257.this.stopRefreshAnimation();
            } else if ("com.mivorio.dev540689.app529331.Audio95257.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                ;
            } else if ("com.mivorio.dev540689.app529331.Audio95257.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStringValue = intent.getStringExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.STATUS");
                if (statusStringValue != null) {
                    // valueOf throws if the status extra is not a constant name; only a failed
                    // expansion needs handling, to stop the spinner.
                    PlaylistStatus statusValue = PlaylistStatus.valueOf(statusStringValue);
                    switch (statusValue) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Audio95257.this.stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev540689.app529331.SetRingtoneService.RINGTONE_SET".equals(action)) {
                if ("com.mivorio.dev540689.app529331.SetRingtoneService.ERROR".equals(action)) {
                    ;
                }
            }
        }
    }

    /**
     * Reconciles cache records with the files on disk and with playback. activity must be assigned
     * before execute, since doInBackground dereferences it without a check. The result says
     * whether anything changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio95257 activity;
        @Override
        protected final void onPostExecute(Object result) {
            boolean changed = ((Boolean) result).booleanValue();
            // Rows are redrawn only when the task was not cancelled and a change was made.
            if (!this.isCancelled() && changed && this.activity.playlistView != null) {
                RecyclerView.Adapter adapter = this.activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;

            // Needs a playlist and a bound cache service. The loops stop early once the task is
            // cancelled.
            if (this.activity.playlist != null && this.activity.audioCacheService != null) {
                boolean storageAvailable = FileUtils.isExternalStorageAvailable();
                boolean storageMounted = FileUtils.isExternalStorageMounted();
                AudioItem nowPlayingItem;
                if (this.activity.audioService != null) {
                    boolean playlistPlaying = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    if (playlistPlaying) {
                        nowPlayingItem = this.activity.audioService.getCurrentItem();
                    } else {
                        // When another playlist is playing, AudioItem.empty() is used for the
                        // comparison instead of the service's current item.
                        nowPlayingItem = AudioItem.empty();
                    }

                    int playlistCount = this.activity.playlist.size();
                    for (int index = 0; index < playlistCount && !this.isCancelled(); ++index) {
                        AudioItem item = this.activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentPlaying = item.isSameTrack(nowPlayingItem);
                            if (this.activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                                // A downloaded flag whose file is gone is cleared. A DOWNLOADED
                                // state without the flag gets the flag back if the file exists, or
                                // is reset to NONE if it does not.
                                if (cacheItem.downloaded) {
                                    boolean fileExists = storageAvailable && Audio95257.isCachedFilePresent(this.activity, cacheItem.fileName);

                                    if (!fileExists) {
                                        this.activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = storageAvailable && Audio95257.isCachedFilePresent(this.activity, cacheItem.fileName);

                                    if (fileExists) {
                                        this.activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState status = cacheItem.state;
                                // Queued items start downloading when storage is mounted and the
                                // item is downloadable and not live.
                                if (storageMounted && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable()) {
                                        boolean liveStream = item.type.isLiveStream();
                                        if (!liveStream) {
                                            this.activity.audioCacheService.downloadFile(item.uri);
                                        }
                                    }
                                } else {
                                    // Parsed as (not PLAYING and not STREAMING) or (current track
                                    // of the playing playlist): those are left alone, and any
                                    // other PLAYING or STREAMING row is marked STOPPED.
                                    if (status != CacheItem.CacheState.PLAYING && status != CacheItem.CacheState.STREAMING || playlistPlaying && isCurrentPlaying) {
                                        // do nothing
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current track gets STREAMING or PLAYING while playing and PAUSED
                            // when paused; other states write nothing.
                            if (playlistPlaying && isCurrentPlaying) {
                                CacheItem.CacheState newState = null;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (this.activity.audioService.isPaused()) {
                                    newState = CacheItem.CacheState.PAUSED;
                                }

                                if (newState != null) {
                                    this.activity.audioCacheService.setItemStatus(uri, newState);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a playback service only the file reconciliation runs; tracked rows
                    // skipped by continue do not count as changes.
                    int playlistCount = this.activity.playlist.size();
                    for (int index = 0; index < playlistCount && !this.isCancelled(); ++index) {
                        AudioItem item = this.activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            if (this.activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean fileExists = storageAvailable && Audio95257.isCachedFilePresent(this.activity, cacheItem.fileName);

                                    if (fileExists) {
                                        continue;
                                    }

                                    this.activity.audioCacheService.setItemFlag(uri, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    boolean fileExists = storageAvailable && Audio95257.isCachedFilePresent(this.activity, cacheItem.fileName);

                                    if (fileExists) {
                                        this.activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }

                                changed = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService service = this.activity.audioCacheService;
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
