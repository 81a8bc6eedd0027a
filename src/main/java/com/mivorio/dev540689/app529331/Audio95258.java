/*
 * Shows a list of audio tracks in a RecyclerView and drives a bound AudioService by sending it
 * start-service intents for play, pause, stop, next and previous. On creation the playlist is
 * either built at once from four parallel resource arrays or requested from the
 * Audio95258_PlaylistManager service, whose local broadcast hands the result to
 * PlaylistManagerReceiver; that receiver swaps it in, lines up the service's track position and
 * rebinds the adapter. onStart binds the service and registers three local receivers, and onStop
 * undoes both, so the controls follow playback only while the screen is visible. Long-pressing a
 * row leads either through write-settings and storage permission prompts to SetRingtoneService, or
 * to a track-info dialog filled by background metadata tasks. Shuffle and repeat modes are stored
 * in shared preferences and copied onto both the local playlist and the service's playlist.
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
 * PlaylistAdapter gets this activity as its row-click and context-menu listener, and each control
 * button gets it as its click listener, so every user action arrives in onItemClick,
 * onCreateContextMenu/onContextItemSelected or onClick.
 */
public class Audio95258 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean trackingEnabled = true;
    /**
     * Shared across instances; isParentReachable asks it whether the "material" feature is
     * reachable from this activity.
     */
    private static MivorioActivity.ActivityHelper featureChecker = new MivorioActivity.ActivityHelper();

    /**
     * -1 means not set yet; onCreate replaces it with the app name resource, which later becomes
     * the fallback share text when no track can be described.
     */
    int stationTitleRes = -1;
    /**
     * Panel colour from onToolbarSwatchReady, painted behind the music controls.
     */
    private int swatchColor;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Works with serviceBindRequested so that bindService is called at most once per start: the
     * requested flag is set before binding, this flag when onServiceConnected runs, and onStop
     * clears both so the next onStart binds again.
     */
    private boolean serviceBound = false;
    /**
     * Taken from the binder in audioServiceConnection; null until the first connection and again
     * after onDestroy, so every control path checks it before sending an intent.
     */
    private AudioService audioService;
    private boolean cacheServiceBound;
    /**
     * Set only by cacheServiceConnection; each cache action checks it and, while it is null, sends
     * an equivalent intent to AudioCacheService instead.
     */
    private AudioCacheService audioCacheService;
    private AudioCallbacks dialogHandle;
    private CacheSyncTask cacheSyncTask;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Playlist shown in the list; replaced when the playlist manager reports a load or expand, or
     * by the service's own instance when onServiceConnected finds they are the same playlist.
     */
    private Playlist playlist;
    private boolean serviceBindRequested = false;
    private SeekBar seekBar;
    private ImageButton playButton, pauseButton;
    private TextView currentTimeView, totalTimeView, trackTitleView;
    /**
     * One Toast kept and reused by showToast, so quick presses on shuffle or repeat replace the
     * message instead of queueing several toasts.
     */
    private Toast toast = null;
    // Toggles the current time view while playback is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // currentTimeView stays null until setCurrentTimeText first looks it up, so a blink
            // tick before then does nothing; each tick flips blinkVisible so the view alternates
            // between visible and invisible.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = ! blinkVisible;
            }
        }
    });
    /**
     * Translucent white until applyColors replaces them with theme colours; primary tints the
     * transport buttons and text, secondary tints the shuffle and repeat indicators when those
     * modes are off.
     */
    private int primaryColor = 0xDFFFFFFF, secondaryColor = 0xDFFFFFFF;
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so runnables posted to it from metadata callbacks run on the UI
     * thread where the dialogs can be changed.
     */
    private final Handler handler = new Handler();
    /**
     * These four flags decide which context-menu entries are offered and are re-checked when an
     * entry is chosen; the ringtone entry also needs telephony.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * True only for a fresh launch that did not come from the notification; it tells
     * bindPlaylistAdapter or the service connection to start track 0 when the service is idle, and
     * whichever handles it first clears it.
     */
    private boolean initialSelectionPending;
    /**
     * Holds the requested sound type (1 ringtone, 2 notification, 3 alarm) across permission
     * dialogs and the system settings screen; -1 means no request is pending.
     */
    private int pendingPermissionTrack = -1;
    /**
     * Playlist index of the track waiting for a ringtone, notification or alarm assignment;
     * cleared to -1 together with pendingPermissionTrack.
     */
    private int pendingItemId = -1;
    /**
     * When true the playlist comes from the manager service and is saved back in onStop; kept
     * across recreation through the saved state.
     */
    private boolean playlistExpandable;
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, read only on first creation
     * so a rotation does not replay it; -1 means none, and it is consumed once by the first code
     * path that has both service and playlist.
     */
    private int autoPlayIndex = -1;
    /**
     * Null until onCreateOptionsMenu runs, and null for good when the refresh item was removed;
     * startRefreshing then only records startProgressPending.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh starts before the menu exists, so onCreateOptionsMenu can start the
     * spinner later; saved with the instance state so a rotation during expansion keeps showing
     * progress.
     */
    private boolean startProgressPending;
    /**
     * Whether the refresh action stays in the options menu; set when the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * Set when the system keeps a non-configuration instance for recreation and cleared again on
     * every onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Last text passed to setTrackTitle; saved and restored across recreation and compared with
     * the no_track string to decide whether the title may be overwritten.
     */
    private String statusText;

    // Called by the track info callbacks once the metadata is available.
    static void showTrackInfo(Audio95258 audio, AudioItem item, ShoutcastInfo info) {
        audio.showTrackInfo(item, info);
    }

    /**
     * Lets the metadata callbacks reset the dialog scroll; returns 0 so the call can be used as an
     * expression.
     */
    static int resetTrackInfoScroll(Audio95258 audio) {
        audio.trackInfoScrollY = 0;
        return 0;
    }

    /**
     * Drops the item whose metadata was being fetched; returns null so the caller can assign the
     * result.
     */
    static AudioItem clearPendingTrackItem(Audio95258 audio) {
        audio.gettingTrackItem = null;
        return null;
    }

    /**
     * Forgets the running metadata task once it has finished or failed; returns null for use in an
     * assignment.
     */
    static TrackInfoTask clearTrackInfoTask(Audio95258 audio) {
        audio.trackInfoTask = null;
        return null;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared helper whether the "material" feature is reachable from this activity.
        return featureChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Left empty, so nothing runs here when the user leaves via Home or a similar action.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio95258_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed before onStart, which registers all three receivers on this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio95258_activity_title);

        // The music controls live in a ViewStub; setInflatedId(-1), which is View.NO_ID, leaves
        // the inflated root with the id from its own layout, and the stub is hidden if inflation
        // yields nothing.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            //noinspection ResourceType
            stub.setLayoutResource(R.layout.music_controls);
            //noinspection ResourceType
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Play and pause are kept in fields so updatePlayPauseButtons can swap their visibility
        // without looking them up again; prev, next, shuffle and repeat are only wired to onClick.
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

        // Used without a null check here and in several later methods, so the layout is expected
        // to contain R.id.recycler.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean startedFromNotification = false;
        // Defaults to the application name, used in share text when no track details are
        // available.
        if (stationTitleRes == -1) {
            stationTitleRes = AppInfo.getAppNameResId(this);
        }
        boolean haveTracks = false;
        // Restores the track-info dialog fields and the item whose metadata was being fetched;
        // haveTracks becomes true in that case so the playlist load below ignores any cached copy.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackItem != null) {
                haveTracks = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored status line is shown at once so the title does not blink to empty
            // before the service reports.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Read only on first creation, so a configuration change does not start the same track
            // again.
            if (savedInstanceState == null) {
                autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            }
            startedFromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Launches from the notification or from saved state must not change what is already
        // playing, so only a fresh normal launch asks for an initial track.
        initialSelectionPending = savedInstanceState == null && ! startedFromNotification;
        // When the manager is not already busy, this screen chooses between asking it for the
        // playlist and building it locally; when it is busy, its coming broadcast will deliver the
        // playlist and only the refresh flags and spinner are set up here.
        if (! Audio95258_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio95258_track_types, R.array.Audio95258_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // One day in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000; it drops to 0 when a
                // track-info dialog is open or was being fetched.
                long maxAgeMillis = 24 * 60 * 60 * 1000;
                if (showingTrackInfo || haveTracks) {
                    maxAgeMillis = 0;
                }
                loadPlaylist(maxAgeMillis);
            } else {
                // Non-expandable path: the list is built synchronously from the file, title,
                // description and type arrays under the folder "Audio95258/playlist_4", with saved
                // shuffle and repeat modes and the class name as the playlist id.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Audio95258/playlist_4";
                builder = builder.addTracks(this, R.array.Audio95258_track_files, R.array.Audio95258_track_titles, R.array.Audio95258_track_descriptions, R.array.Audio95258_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = getRepeatMode();
                builder.id = getClass().getName();
                playlist = builder.build();
                bindPlaylistAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                // Chained assignment: the refresh action is offered exactly when the playlist is
                // expandable, and only on first creation because saved state already restored
                // both.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio95258_track_types, R.array.Audio95258_track_files);
            }
            // A rotation during expansion needs the spinner again; startRefreshing defers it until
            // the menu exists.
            if (Audio95258_PlaylistManager.isExpanding(this)) {
                startRefreshing();
            }
        }
        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Records the current screen rotation.
        Display defaultDisplay = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }

        // -1 asks applyColors to take the primary colour from the toolbar theme.
        applyColors(-1);
    }

    /**
     * -1 means read the primary colour from the toolbar_theme attribute; any other value is used
     * as given. The secondary colour starts equal to the primary and is replaced by the theme's
     * derived colour when the attribute exists. Example: with toolbarColor -1 and no
     * toolbar_theme, primary keeps its current value, for example 0xDFFFFFFF, and secondary
     * becomes the same value.
     */
    private void applyColors(int toolbarColor) {
        if (toolbarColor == -1) {
            int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                Context primaryColorRef = ThemeUtils.getThemedContext(this, themeResId);
                primaryColor = ThemeUtils.getPrimaryColor(primaryColorRef);
            }
        } else {
            primaryColor = toolbarColor;
        }
        secondaryColor = primaryColor;

        // Resolved again because the first lookup only runs when no toolbar colour was passed in.
        int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            Context themeColorRef = ThemeUtils.getThemedContext(this, themeResId);
            secondaryColor = ThemeUtils.getSecondaryColor(themeColorRef, primaryColor);
        }
        // Play, pause, title, current time, previous, next and total time use the primary colour;
        // the shuffle and repeat indicators use the secondary one, which updateShuffleIcon and
        // updateRepeatIcon later change per mode.
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        TextView timeView = (TextView)findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(primaryColor);
        }
        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        timeView = (TextView)findViewById(R.id.time_total);
        if (timeView != null) {
            timeView.setTextColor(primaryColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int panelColor, int toolbarColor) {
        if (panelColor != -1) {
            swatchColor = panelColor;
            LinearLayout ml = (LinearLayout) findViewById(R.id.music_controls);
            if (ml != null) {
                ml.setBackgroundColor(swatchColor);
            }
        }
        applyColors(toolbarColor);
    }

    /**
     * Builds the key "audio_event" by lowercasing the prefix.
     */
    private static String getEventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Both flags are checked so a second onStart before the connection callback does not issue
        // another bindService.
        if ((! serviceBound) && (! serviceBindRequested)) {
            serviceBindRequested = true;
            // BIND_AUTO_CREATE creates the service if it is not running; PLAYER_TYPE 0 matches the
            // value this screen writes to the service elsewhere.
            Intent intent = new Intent("com.mivorio.dev540689.app529331.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev540689.app529331.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            // Playback broadcasts from the service: state, now-playing text, position, track
            // change and errors.
            IntentFilter rf = new IntentFilter("com.mivorio.dev540689.app529331.broadcast.STATE_CHANGED");
            rf.addAction("com.mivorio.dev540689.app529331.broadcast.NOW_PLAYING_TEXT_CHANGED");
            rf.addAction("com.mivorio.dev540689.app529331.broadcast.POSITION_CHANGED");
            rf.addAction("com.mivorio.dev540689.app529331.broadcast.TRACK_CHANGED");
            rf.addAction("com.mivorio.dev540689.app529331.broadcast.ERROR");
            rf.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, rf);
            }
        }
        if (setRingtoneReceiver == null) {
            // Results from SetRingtoneService after a ringtone, notification or alarm sound was
            // requested.
            IntentFilter rf = new IntentFilter("com.mivorio.dev540689.app529331.SetRingtoneService.RINGTONE_SET");
            rf.addAction("com.mivorio.dev540689.app529331.SetRingtoneService.ERROR");
            rf.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, rf);
            }
        }
        if (playlistManagerReceiver == null) {
            // Replies from the playlist manager to the load, save and expand requests sent by this
            // screen.
            IntentFilter rf = new IntentFilter("com.mivorio.dev540689.app529331.Audio95258.PlaylistManager.broadcast.PLAYLIST_LOADED");
            rf.addAction("com.mivorio.dev540689.app529331.Audio95258.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            rf.addAction("com.mivorio.dev540689.app529331.Audio95258.PlaylistManager.broadcast.PLAYLIST_SAVED");
            rf.addAction("com.mivorio.dev540689.app529331.Audio95258.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            rf.addAction("com.mivorio.dev540689.app529331.Audio95258.PlaylistManager.broadcast.ERROR");
            rf.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, rf);
            }
        }

        // Runs before the service connects, so it usually shows the idle state until
        // onServiceConnected calls it again.
        updatePlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio95258_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAgeMillis = 24 * 60 * 60 * 1000;
                loadPlaylist(maxAgeMillis);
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
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (! Audio95258_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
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
        // Cached views are dropped so the next lookups find the views again; progressUpdater also
        // stops rescheduling once seekBar is null.
        trackTitleView = null;
        seekBar = null;
        stopRefreshing();
    }

    @Override
    public void onDestroy() {
        // A cancelled metadata task keeps this activity from receiving results after it is gone.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being kept for recreation before the base class builds the
        // retained object.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (gettingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View sv = trackInfoView.findViewById(R.id.scrollview);
                if (sv != null) {
                    trackInfoScrollY = sv.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Puts a playlist holding only folder, source, modes and id into the manager's static slot,
     * then asks the manager to fill it from the four resource arrays and save it under
     * "Audio95258_playlist.json"; the result comes back as PLAYLIST_EXPANDED, and the spinner runs
     * until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev540689.app529331.Audio95258.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio95258_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio95258/playlist_4";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Playlist playlist = builder.build();
        Audio95258_PlaylistManager.setCurrentPlaylist(playlist);
        intent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.FILES_RES_ID", R.array.Audio95258_track_files);
        intent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio95258_track_titles);
        intent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio95258_track_descriptions);
        intent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio95258_track_types);
        intent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.FILENAME", "Audio95258_playlist.json");
        intent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshing();
    }

    /**
     * Creates the adapter once, with this activity as item and menu listener, and later only swaps
     * its playlist; then restores the scroll position and, once both playlist and service exist,
     * decides whether to start playback.
     */
    private void bindPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter == null) {
            adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio95258);
            recyclerView.setAdapter(adapter);
        } else {
            adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null) {
            if (audioService != null) {
                boolean needRestart = false;
                // An auto-play request wins over the initial selection. Example: autoPlayIndex 3
                // with the service paused on this same playlist leaves it paused; with the service
                // stopped, track 3 starts. The index is cleared either way.
                if (autoPlayIndex >= 0) {
                    boolean ownPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped()) {
                        needRestart = true;
                    } else if (audioService.isPaused()) {
                        if (! ownPlaylist) {
                            needRestart = true;
                        }
                    }
                    if (needRestart) {
                        playTrack(autoPlayIndex);
                    }
                    autoPlayIndex = -1;
                } else if (initialSelectionPending) {
                    boolean ownPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped()) {
                        needRestart = true;
                    } else if (audioService.isPaused()) {
                        if (! ownPlaylist) {
                            needRestart = true;
                        }
                    }
                    if (needRestart) {
                        playTrack(0);
                    }
                } else {
                    // Returns early so initialSelectionPending is left alone when there was
                    // nothing to decide.
                    return;
                }
                initialSelectionPending = false;
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventKey();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Audio", "Play", "Audio95258");
    }

    /**
     * Marks the track current in the local playlist, then needs both an adapter item and a
     * service: the local playlist replaces the service's, caching is switched off and a play
     * intent carries the index. Without a bound service the same intent is used to bind, and the
     * UI syncs on connection.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        // Reads the row from the adapter, so the index must be valid for the adapter's playlist,
        // not only for the local one.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;
                audioService.setCachingEnabled(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev540689.app529331.extra.TRACK_INDEX", position);
                startService(intent);
                // If we just set the track and started the service, we need to forget the cached
                // title reference. updatePlaybackUi will restore it to the proper place.
                trackTitleView = null;
                if (! serviceBound) {
                    serviceBindRequested = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Separate named preference file holding the shuffle and repeat modes, apart from the
     * activity-private preferences that hold the list position.
     */
    private SharedPreferences getPreferences2() {
        return getSharedPreferences("com.mivorio.dev540689.app529331.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and the local playlist, updates the indicator and stores the
     * enum name with commit, which writes synchronously; the toast appears only for non-empty
     * text, so menu selections, which pass null, stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPreferences2();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * The local playlist is shuffled when shuffle is chosen; the service's playlist gets the same
     * mode but is reshuffled only when hasSameOrder reports an order different from the local one,
     * and always when there is no local playlist. The chosen mode is then shown on the icon and
     * stored.
     */
    private void setPlaylistMode(Playlist.ShuffleMode playlistMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = playlistMode;
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist ct = null;
        if (audioService != null) {
            ct = audioService.getPlaylist();
        }
        if (ct != null) {
            ct.shuffleMode = playlistMode;
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean mustShuffle;
                if (playlist != null) {
                    mustShuffle = ! ct.hasSameOrder(playlist);
                } else {
                    mustShuffle = true;
                }
                if (mustShuffle) {
                    ct.shuffle();
                }
            }
        }
        updateShuffleIcon(playlistMode);
        SharedPreferences prefs = getPreferences2();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * The stored value comes first; because getSavedRepeatMode supplies OFF as its default, the
     * playlist and service fallbacks are reached only when getPreferences2 returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same order as getRepeatMode: stored value first, with SEQUENTIAL as the stored default, so
     * the fallbacks apply only without preferences.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode playlistMode = getSavedPlaylistMode();
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;
            } else if (audioService != null) {
                playlistMode = audioService.getShuffleMode();
            } else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getPreferences2();
        if (prefs != null) {
            // Enum.valueOf throws IllegalArgumentException when the stored text is not a constant
            // name.
            result = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return result;
    }

    private Playlist.ShuffleMode getSavedPlaylistMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getPreferences2();
        if (prefs != null) {
            // Enum.valueOf throws IllegalArgumentException when the stored text is not a
            // ShuffleMode name.
            result = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return result;
    }

    private void restoreListPosition() {
        // Uses the activity-private preferences, not getPreferences2; a missing value scrolls to
        // the top row.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, with 0 when no row is fully visible, plus the playlist's
     * playback state name and current index in one commit.
     */
    private void saveListPosition() {
        if (layoutManager == null) {
            return;
        }
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == RecyclerView.NO_POSITION) {
            listIndex = 0;
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", listIndex);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    //noinspection deprecation
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
                startRefreshing();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Calls the base class's three-argument overload after this screen has adjusted the
        // inflated items.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu submenu = shuffleMenu.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode playlistMode = getPlaylistMode();
                int idToCheck = playlistMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleOptionItem = submenu.findItem(idToCheck);
                if (shuffleOptionItem != null) {
                    shuffleOptionItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu submenu = repeatMenu.getSubMenu();
            if (submenu != null) {
                int idToCheck = R.id.repeat_mode_off;
                Playlist.RepeatMode currentMode = getRepeatMode();
                switch (currentMode) {
                    default:
                        break;
                    case ONE_TRACK:
                        idToCheck = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        idToCheck = R.id.repeat_mode_all;
                        break;
                }
                MenuItem repeatItem = submenu.findItem(idToCheck);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // Stores the scroll position first, because the expanded playlist will be bound
                // again and restoreListPosition reads it.
                saveListPosition();
                expandPlaylist();
                getEventKey();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Audio", "Refresh", "Audio95258");
                handled = true;
                break;
            case R.id.share:
                // Share text comes from the service's now-playing text plus the track URI when the
                // item shows its URL; without a service track it describes the local current item,
                // and if still empty it falls back to the app name.
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    // The "no track" placeholder is left out so the share text does not say the
                    // user is listening to it.
                    if (nowPlaying != null && nowPlaying.length() > 0 && ! nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.showsUrl()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += item2.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = describeTrack(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, stationTitleRes));
                }
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
        }
        if (! handled) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Reports only whether the service currently holds this screen's playlist, not whether audio
     * is running; a true result also means audioService is non-null.
     */
    private boolean isCurrentPlaylistPlaying() {
        boolean samePlaylist = false;
        if (audioService != null) {
            if (playlist != null) {
                Playlist ct = audioService.getPlaylist();
                if (playlist.isSamePlaylist(ct)) {
                    samePlaylist = true;
                }
            }
        }
        return samePlaylist;
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int itemIndex) {
        if (playlist != null) {
            if (playlist.isValidIndex(itemIndex)) {
                AudioItem item = playlist.getItem(itemIndex);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // Ringtone assignment is offered only on devices with telephony, matching the
                // check repeated in setRingtone.
                if (ringtoneEnabled && hasTelephony()) {
                    menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean setRingtone = true;
        int itemId = item.getItemId();
        if (itemId != -1) {
            int groupId = item.getGroupId();
            if (groupId != 6) {
                switch (groupId) {
                    case 1:
                        if (ringtoneEnabled) {
                            // When system settings can already be written, only the storage
                            // permission is requested; otherwise the write-settings screen comes
                            // first and onActivityResult resumes the chain.
                            if (canWriteSettings()) {
                                requestStoragePermission(1, itemId);
                            } else {
                                requestSettingsPermission(1, itemId);
                            }
                        }
                        break;
                    case 2:
                        if (notificationEnabled) {
                            if (canWriteSettings()) {
                                requestStoragePermission(2, itemId);
                            } else {
                                requestSettingsPermission(2, itemId);
                            }
                        }
                        break;
                    case 3:
                        if (alarmEnabled) {
                            if (canWriteSettings()) {
                                requestStoragePermission(3, itemId);
                            } else {
                                requestSettingsPermission(3, itemId);
                            }
                        }
                        break;
                    // Shares one row chosen from the context menu; a missing item or playlist
                    // shows an error toast instead.
                    case 4:
                        {
                            Intent shareIntent = null;
                            if (shareEnabled) {
                                if (playlist != null) {
                                    AudioItem item2 = playlist.getItem(itemId);
                                    if (item2 != null) {
                                        String shareText = describeTrack(item2);
                                        if (shareText.length() == 0) {
                                            shareText = getString(R.string.listening_to, AppInfo.getAppName(this, stationTitleRes));
                                        }
                                        shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                        shareIntent.setType("text/plain");
                                        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                                    } else {
                                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                                }
                                if (shareIntent != null) {
                                    startActivity(shareIntent);
                                }
                            }
                        }
                        break;
                    default:
                        switch (groupId) {
                            // Downloads a non-live downloadable track and plays it when the
                            // download finishes, using a PendingIntent to the audio service that
                            // carries the index, playlist id, manager prefix, title and a nested
                            // load intent for the saved playlist.
                            case 11:
                                {
                                    if (playlist != null) {
                                        AudioItem track = playlist.getItem(itemId);
                                        if (track != null && track.isDownloadable()) {
                                            if (! track.type.isLiveStream()) {
                                                // Each PendingIntent gets a fresh request code from
                                                // IdGenerator; equal intents with the same request
                                                // code would otherwise share one PendingIntent.
                                                int newRequestCode = IdGenerator.next();
                                                String title = track.title;
                                                Intent intent = new Intent("com.mivorio.dev540689.app529331.audio.action.PLAY", null, this, AudioService.class);
                                                intent.putExtra("com.mivorio.dev540689.app529331.extra.TRACK_INDEX", itemId);
                                                intent.putExtra("com.mivorio.dev540689.app529331.extra.PLAYER_TYPE", 0);
                                                if (playlist != null) {
                                                    intent.putExtra("com.mivorio.dev540689.app529331.extra.PLAYLIST_ID", playlist.id);
                                                }
                                                intent.putExtra("com.mivorio.dev540689.app529331.extra.PLAYLIST_MANAGER_PREFIX", Audio95258_PlaylistManager.getActionPrefix());
                                                if (title != null && ! title.isEmpty()) {
                                                    intent.putExtra("com.mivorio.dev540689.app529331.extra.TITLE", title);
                                                }
                                                Intent loadIntent = Audio95258_PlaylistManager.createLoadIntent(this, "Audio95258_playlist.json");
                                                intent.putExtra("com.mivorio.dev540689.app529331.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                                PendingIntent pendingIntent = PendingIntent.getService(this, newRequestCode, intent, 0);
                                                if (pendingIntent != null) {
                                                    // A bound cache service is called directly; without
                                                    // it the same request is sent as a DOWNLOAD intent
                                                    // with autoplay extras.
                                                    if (audioCacheService != null) {
                                                        audioCacheService.startDownload(track.uri, false, true, pendingIntent);
                                                    } else {
                                                        intent = new Intent("com.mivorio.dev540689.app529331.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                                        intent.putExtra("com.mivorio.dev540689.app529331.extra.FROM_URI", track.uri);
                                                        intent.putExtra("com.mivorio.dev540689.app529331.extra.AUTOPLAY", true);
                                                        intent.putExtra("com.mivorio.dev540689.app529331.extra.AUTOPLAY_INTENT", pendingIntent);
                                                        startService(intent);
                                                    }
                                                    getEventKey();
                                                    getActivityTitleForAnalytics();
                                                    Analytics.trackEvent("Audio", "Play", "Audio95258");
                                                } else {
                                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                                }
                                            }
                                        }
                                        break;
                                    }
                                    break;
                                }
                            // Downloads a non-live downloadable track without playing it, directly
                            // or through a DOWNLOAD intent with AUTOPLAY false.
                            case 12:
                                {
                                    if (playlist != null) {
                                        AudioItem track = playlist.getItem(itemId);
                                        if (track != null && track.isDownloadable()) {
                                            if (! track.type.isLiveStream()) {
                                                if (audioCacheService != null) {
                                                    audioCacheService.downloadFile(track.uri);
                                                } else {
                                                    Intent intent = new Intent("com.mivorio.dev540689.app529331.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                                    intent.putExtra("com.mivorio.dev540689.app529331.extra.FROM_URI", track.uri);
                                                    intent.putExtra("com.mivorio.dev540689.app529331.extra.AUTOPLAY", false);
                                                    startService(intent);
                                                }
                                            }
                                        }
                                        break;
                                    }
                                    break;
                                }
                            // Cancelling needs the bound cache service; without it the entry does
                            // nothing.
                            case 13:
                                {
                                    if (playlist != null) {
                                        if (audioCacheService != null) {
                                            AudioItem track = playlist.getItem(itemId);
                                            if (track != null) {
                                                audioCacheService.cancelDownload(track.uri);
                                            }
                                        }
                                        break;
                                    }
                                    break;
                                }
                            case 14:
                                playTrack(itemId);
                                getEventKey();
                                getActivityTitleForAnalytics();
                                Analytics.trackEvent("Audio", "Play", "Audio95258");
                                break;
                            case 15:
                                playTrack(itemId);
                                getEventKey();
                                getActivityTitleForAnalytics();
                                Analytics.trackEvent("Audio", "Play", "Audio95258");
                                break;
                            // Pause and stop only act when this index is the current track of the
                            // playlist the service is playing.
                            case 16:
                                if (audioService != null) {
                                    if (playlist != null) {
                                        boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                                        if (isCurrentTrack) {
                                            audioService.playerType = 0;
                                            audioService.setCachingEnabled(false);
                                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                            startService(intent);
                                        }
                                    }
                                }
                                break;
                            case 17:
                                if (audioService != null) {
                                    if (playlist != null) {
                                        boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                                        if (isCurrentTrack) {
                                            audioService.playerType = 0;
                                            audioService.setCachingEnabled(false);
                                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                            startService(intent);
                                        }
                                    }
                                }
                                break;
                            // For the current track the service seeks to 0 and the cache progress
                            // is zeroed; for any other track only the cache progress is zeroed,
                            // and only when the cache service is bound. The list is refreshed when
                            // either happened.
                            case 18:
                                if (audioService != null) {
                                    if (playlist != null) {
                                        boolean resetSeekPosition = false;
                                        boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                                        if (isCurrentTrack) {
                                            audioService.playerType = 0;
                                            audioService.setCachingEnabled(false);
                                            audioService.seekTo(0);
                                            if (audioCacheService != null) {
                                                audioCacheService.setItemProgress(playlist.getItemUri(itemId), 0);
                                            }
                                            resetSeekPosition = true;
                                        } else if (audioCacheService != null) {
                                            audioCacheService.setItemProgress(playlist.getItemUri(itemId), 0);
                                            resetSeekPosition = true;
                                        }
                                        if (resetSeekPosition) {
                                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                            if (adapter != null) {
                                                adapter.notifyDataSetChanged();
                                            }
                                        }
                                    }
                                }
                                break;
                            // Deletes the cached copy directly or through a DELETE intent when the
                            // cache service is not bound.
                            case 19:
                                if (playlist != null) {
                                    AudioItem track = playlist.getItem(itemId);
                                    if (track != null) {
                                        if (audioCacheService != null) {
                                            audioCacheService.deleteCachedFile(track.uri);
                                        } else {
                                            Intent intent = new Intent("com.mivorio.dev540689.app529331.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                            intent.putExtra("com.mivorio.dev540689.app529331.extra.FROM_URI", track.uri);
                                            startService(intent);
                                        }
                                    }
                                }
                                break;
                            default:
                                setRingtone = false;
                                break;
                        }
                        break;
                }
            } else {
                // Group 6: remembers the track and opens progress dialog 3; onPrepareDialog for id
                // 3 then starts the matching metadata task.
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null) {
                        gettingTrackItem = track;
                        //noinspection deprecation
                        showDialog(3);
                    }
                }
            }
        } else {
            setRingtone = false;
        }
        return setRingtone || super.onContextItemSelected(item);
    }

    /**
     * Stores the request first so dialog callbacks and the permission result can find it. The
     * request code passed to requestPermissions is the sound type (1 to 3), which
     * onRequestPermissionsResult maps back to a RingtoneManager type; a declined rationale clears
     * the pending values.
     */
    private void requestStoragePermission(final int type, final int itemId) {
        pendingPermissionTrack = type;
        pendingItemId = itemId;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener clickHandler = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio95258.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionTrack);
                                break;
                            default:
                                pendingPermissionTrack = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                };
                String explanation = getString(R.string.file_save_permission_request);
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionTrack = -1;
                        pendingItemId = -1;
                    }
                };
                showPermissionRationale(explanation, clickHandler, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Permission already held: assigns the sound at once. pendingItemId was just set from
            // itemId, so it names the same track.
            switch (type) {
                case 1:
                    setRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionTrack = -1;
            pendingItemId = -1;
        }
    }

    private void showPermissionRationale(String explanation, DialogInterface.OnClickListener clickHandler, DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one handler, which tells them apart by the which argument; cancelling
        // the dialog goes to the separate cancel listener.
        new AlertDialog.Builder(this).setMessage(explanation).setPositiveButton(android.R.string.ok, clickHandler).setNegativeButton(android.R.string.cancel, clickHandler).setOnCancelListener(cancelListener).create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                    }
                }
                break;
            case 2:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                    }
                }
                break;
            case 3:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
                    }
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionTrack = -1;
        pendingItemId = -1;
    }

    /**
     * Explains the need, and on OK opens the system screen that lets this package modify system
     * settings, with request code 50; onActivityResult continues the chain from there.
     */
    private void requestSettingsPermission(final int type, final int itemId) {
        pendingPermissionTrack = type;
        pendingItemId = itemId;
        DialogInterface.OnClickListener clickHandler = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev540689.app529331"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingPermissionTrack = -1;
                        pendingItemId = -1;
                        break;
                }
            }
        };
        String explanation = getString(R.string.write_settings_permission_request);
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionTrack = -1;
                pendingItemId = -1;
            }
        };
        showPermissionRationale(explanation, clickHandler, cancelListener);
    }

    @SuppressWarnings("ConstantConditions")
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (! Settings.System.canWrite(this)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The fields below hold the track-info dialog's text; each section shows only when its text is
     * non-empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    /**
     * True while dialog 2 is meant to be visible; cleared by its OK button or cancel, and saved so
     * the scroll offset is kept only when it matters.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    /**
     * Track whose metadata is being fetched; set before showDialog(3) and cleared when the result
     * or an error arrives.
     */
    AudioItem gettingTrackItem;
    /**
     * The running metadata task, kept so cancelling the progress dialog or onDestroy can stop it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * volatile, so a write from another thread is seen by the UI-thread comparison in
     * isNewStatusHtml.
     */
    volatile String lastBadHtml;

    /**
     * Clears the task references at once, then builds the dialog text on the UI thread. Example:
     * item title "A" and song title "B" give "A", two line separators, then "B"; the stream block
     * lists online or offline status, listeners, peak, maximum and bitrate.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        gettingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @SuppressWarnings("ConstantConditions")
                @Override
                public void run() {
                    //noinspection deprecation
                    Audio95258.this.removeDialog(3);
                    // Compared by reference with the shared empty instance, so only a real
                    // metadata result fills the stream section.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String newLine = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newLine + newLine + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        String status;
                        // Any non-zero status counts as online.
                        if (info.status != 0) {
                            status = getString(R.string.metadata_status_online);
                        } else {
                            status = getString(R.string.metadata_status_offline);
                        }
                        trackInfoShoutcast =
                                status + newLine +
                                        getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine +
                                        getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine +
                                        getString(R.string.metadata_max_listeners, info.maxListeners) + newLine +
                                        getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Stream and placeholder metadata carry no artist, album or year, so those
                    // sections are hidden; the scroll resets for the new content.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    //noinspection deprecation
                    showDialog(2);
                    isNewStatusHtml(item.uri);
                }
            });
        }
    }

    /**
     * True only for a non-null string that differs from lastBadHtml; null input gives false.
     */
    private boolean isNewStatusHtml(String html) {
        boolean result = false;
        if (html != null) {
            result = ! html.equals(lastBadHtml);
        }
        return result;
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface arg0) {
                        // Only a running task is cancelled; removeDialog also discards the cached
                        // instance so the next showDialog(3) builds a fresh one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            //noinspection deprecation
                            removeDialog(3);
                        }
                    }
                });
                dialog = progress;
                break;
            case 2:
                // Kept in a field so onPrepareDialog and onSaveInstanceState can reach its text
                // views and scroll view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder altDialogBuilder = new AlertDialog.Builder(this);
                altDialogBuilder = altDialogBuilder.setTitle(R.string.track_info_dialog_title);
                altDialogBuilder = altDialogBuilder.setView(trackInfoView);
                altDialogBuilder = altDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                });
                altDialogBuilder = altDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                });
                dialog = altDialogBuilder.create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            tv.setText(trackInfoTitle);
                        } else {
                            tv.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View groupView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (groupView != null) {
                            groupView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (groupView != null) {
                            groupView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    groupView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (groupView != null) {
                            groupView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (groupView != null) {
                            groupView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    groupView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (groupView != null) {
                            groupView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (groupView != null) {
                            groupView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    groupView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (groupView != null) {
                            groupView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (groupView != null) {
                            groupView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    groupView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (groupView != null) {
                            groupView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after layout; scrolling before the
                            // text is measured would be clamped to zero.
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
                        if (groupView != null) {
                            groupView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == 3) {
            // For id 3 chooses how to fetch metadata: a live stream uses the remote task unless
            // its URI equals lastBadHtml, in which case empty info is shown at once; an asset is
            // read from the APK; anything else is read as a file.
            final AudioItem item = gettingTrackItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewStatusHtml(item.uri)) {
                        gettingTrackItem = item;
                        Audio95258MetadataListener listener = new Audio95258MetadataListener(this, item);
                        RemoteMetadataTask remoteTask = new RemoteMetadataTask(listener);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    gettingTrackItem = item;
                    Audio95258TrackInfoLoadedCallback listener = new Audio95258TrackInfoLoadedCallback(this, item);
                    if (item.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            // Assets sit under the playlist folder. Example: folder
                            // "Audio95258/playlist_4" and uri "x.mp3" open
                            // "Audio95258/playlist_4/x.mp3"; a null or empty folder opens the URI
                            // as given.
                            String name = item.uri;
                            String dir = playlist != null ? playlist.folder : null;
                            if (dir != null && ! "".equals(dir)) {
                                name = dir + "/" + name;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(name);
                            assetTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Audio95258TrackInfoFallback(this, item));
                            }
                        }
                    } else {
                        FileInfoTask fileTask = new FileInfoTask(listener);
                        trackInfoTask = fileTask;
                        fileTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // No remembered item, for example after the process was recreated without one, so
                // an error callback is posted.
                if (handler != null) {
                    handler.post(new Audio95258TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionTrack != -1 && pendingItemId != -1) {
                    requestStoragePermission(pendingPermissionTrack, pendingItemId);
                }
            } else {
                pendingPermissionTrack = -1;
                pendingItemId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @SuppressWarnings("ConstantConditions")
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Guards run in order: mounted storage, a playlist, a valid index, not a live stream, and
     * telephony for ringtones. The item, the playlist folder and the type go to
     * SetRingtoneService, whose result arrives as a local broadcast.
     */
    private void setRingtone(int itemId, int ringtoneType) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(itemId)) {
                    item = playlist.getItem(itemId);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(Audio95258.this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        if (! hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev540689.app529331.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev540689.app529331.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev540689.app529331.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    @SuppressWarnings("ConstantConditions")
    private String getRingtoneTypeName(int ringtoneType) {
        int typeNameResId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeNameResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeNameResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeNameResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return getString(typeNameResId);
    }

    /**
     * Only MEDIA_MOUNTED counts; read-only or missing storage returns false.
     */
    private static boolean isStorageMounted() {
        boolean mounted = false;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            mounted = true;
        }
        return mounted;
    }

    /**
     * Adds artist, album and year in brackets when present. Example: title "S", artist "A", album
     * "B" and year "C" give "S (A, B, C)"; only album "B" gives "S (B)". The URI follows when the
     * item shows its URL; without a title only the URI is used, and the result is wrapped in the
     * listening_to string.
     */
    private String describeTrack(AudioItem track) {
        String shareText = "";
        if (track != null) {
            String title = track.title;
            if (title != null && title.length() > 0) {
                boolean artistPresent = false;
                boolean albumPresent = false;
                boolean yearPresent = false;
                String artist = track.artist;
                String album = track.album;
                String year = track.year;
                if (artist != null && artist.length() > 0) {
                    artistPresent = true;
                }
                if (album != null && album.length() > 0) {
                    albumPresent = true;
                }
                if (year != null && year.length() > 0) {
                    yearPresent = true;
                }
                if (artistPresent || albumPresent || yearPresent) {
                    title += " (";
                    if (artistPresent) {
                        title += artist;
                        if (albumPresent) {
                            title += ", " + album;
                        }
                        if (yearPresent) {
                            title += ", " + year;
                        }
                    } else if (albumPresent) {
                        title += album;
                        if (yearPresent) {
                            title += ", " + year;
                        }
                    } else if (yearPresent) {
                        title += year;
                    }
                    title += ")";
                }
                shareText = title;
                if (track.showsUrl()) {
                    if (shareText.length() > 0) {
                        shareText += " ";
                    }
                    shareText += track.uri;
                }
            } else {
                String url = track.uri;
                if (url != null && url.length() > 0) {
                    shareText = track.uri;
                }
            }
        }
        return getString(R.string.listening_to, shareText);
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // The local playlist replaces the service's before playing, so the index refers to
                // this list.
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = 0;
                if (playlist != null) {
                    trackIndex = playlist.getCurrentIndex();
                }
                intent.putExtra("com.mivorio.dev540689.app529331.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev540689.app529331.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventKey();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Audio", "Play", "Audio95258");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            if (isCurrentPlaylistPlaying()) {
                // isCurrentPlaylistPlaying being true guarantees audioService is non-null here.
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                // Nothing is playing from this list, so only the highlighted selection changes;
                // notifyDataSetChanged redraws every row to show it.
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
        } else if (id == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode playlistMode = getPlaylistMode();
            if (playlistMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode currentMode = getRepeatMode();
            switch (currentMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
            }
        }
    }

    /**
     * Shows the progress action view on the refresh item when it exists; otherwise remembers to
     * start it once onCreateOptionsMenu runs.
     */
    private void startRefreshing() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress_action);
            startProgressPending = false;
        } else {
            startProgressPending = true;
        }
    }

    /**
     * Restores the normal refresh icon and cancels any deferred spinner start.
     */
    private void stopRefreshing() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressPending = false;
    }

    /**
     * Looks the seek bar up again each time because onStop drops it. Controls are enabled only
     * while the service holds this playlist; otherwise everything resets to 0:00 with the "no
     * track" title, the blink stops and the list redraws.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when no title view is cached yet or the status is
                    // empty or "no track", so an error or status message already shown is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentTime = audioService.getCurrentPosition();
                    // -1 from the service means no position is known yet, shown as 0:00.
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        setCurrentTimeText(TimeFormatter.format(currentTime));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int trackLength = audioService.getDuration();
                    if (trackLength != -1) {
                        setTotalTimeText(TimeFormatter.format(trackLength));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Starts the once-per-second loop; progressUpdater keeps posting itself
                        // while the service reports playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek; progress set by code also calls this
                        // listener and must not seek the player.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isCurrentPlaylistPlaying()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the manager to load the saved playlist file if it is younger than maxAge milliseconds;
     * the reply is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev540689.app529331.Audio95258.PlaylistManager.action.LOAD", null,this, Audio95258_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.FILENAME", "Audio95258_playlist.json");
        intent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The intent carries only the file name, so the playlist to save is handed over through the
     * manager's static slot before the service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev540689.app529331.Audio95258.PlaylistManager.action.SAVE", null,this, Audio95258_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.FILENAME", "Audio95258_playlist.json");
        Audio95258_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Exactly one of play and pause is visible: pause only when audio is playing and the service
     * holds this playlist, play otherwise.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean currentServicePlaying = isPlaying && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (currentServicePlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (currentServicePlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shuffle on keeps the current drawable and uses the primary tint; any other mode resets the
     * drawable and uses the secondary tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    //noinspection deprecation
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ALL_TRACKS and OFF share the plain repeat icon and differ only in tint (primary against
     * secondary); ONE_TRACK switches to the repeat-one icon with the primary tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case ALL_TRACKS:
                {
                    //noinspection deprecation
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK:
                    //noinspection deprecation
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    //noinspection deprecation
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Empty or null messages are skipped; an existing toast gets new text and is shown again.
     */
    private void showToast(String message) {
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
     * Looked up lazily and cached; does nothing when the layout has no total time view.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * The first call caches the view, which the blinker and resetBlink then use.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is stored even when the view is missing, so later checks and the saved state
     * still see the latest text.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Stops the blinker and forces the time view visible so it is not left hidden mid-blink;
     * skipped while the time view has not been looked up.
     */
    private void resetBlink() {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * True only with a bound cache service, a non-empty file name, and a file that exists at the
     * path the cache service gives for that name.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * When the service's playlist is not equal to the field playlist but holds the same playlist,
     * the current track is carried over: the service's index is kept if it still points at the
     * item being played, otherwise the item is searched by identity and then by URI. Example:
     * service at index 2 playing item X, X now at index 5 in the argument, so index 5 becomes
     * current.
     */
    private void migratePlaylist(Playlist argument) {
        if (audioService != null && argument != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                boolean sameByConfig = current.isEqualTo(playlist);
                if (! sameByConfig) {
                    boolean sameByContent = current.isSamePlaylist(argument);
                    // A different playlist is left untouched; the service keeps what it plays.
                    if (! sameByContent) {
                        return;
                    }
                    int track = current.getCurrentIndex();
                    if (track == -1 || ! AudioItem.areSame(current.getItem(track), audioService.getCurrentItem())) {
                        AudioItem ci = audioService.getCurrentItem();
                        if (ci != null) {
                            track = argument.indexOf(ci);
                            if (track == -1) {
                                track = argument.indexOfUri(ci.uri);
                            }
                        } else {
                            track = -1;
                        }
                    }
                    if (argument.isValidIndex(track)) {
                        argument.setCurrentIndex(track);
                    }
                }
                // Runs for equal or matching playlists so the new list reports the service's real
                // playback state; the list then replaces the service's one.
                argument.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(argument);
            audioService.playerType = 0;
        }
    }

    /**
     * Ignores every broadcast while the service is playing another playlist, so this screen's
     * controls never show foreign playback.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (! isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.mivorio.dev540689.app529331.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev540689.app529331.extra.STATE");
                intent.getIntExtra("com.mivorio.dev540689.app529331.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws for a missing or unknown state name, so the service must
                // always send a valid PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // Preparing shows the new title and the pause button early and resets the
                    // position to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;
                    // Paused starts the blinking time display; Playing and Stopped call resetBlink
                    // to end it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        resetBlink();
                        // Clear the title unless it already shows "no track".
                        if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }
                // Every state change redraws all rows so the playing indicator follows the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev540689.app529331.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev540689.app529331.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev540689.app529331.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev540689.app529331.extra.NOW_PLAYING_TEXT");
                // Empty text shows "no track"; while stopped, new text is blanked unless the title
                // already reads "no track", so a stopped player does not show a stale track name.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
            } else if (! "com.mivorio.dev540689.app529331.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev540689.app529331.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev540689.app529331.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (! "com.mivorio.dev540689.app529331.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev540689.app529331.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the manager's replies: a loaded or expanded playlist becomes the local one,
     * NOT_LOADED starts an expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev540689.app529331.Audio95258.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist field is replaced, comparing the service's list with
                // the old local one; a service with no playlist also receives the new one.
                boolean migratePlaylistPosition = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null) {
                        migratePlaylistPosition = true;
                    } else {
                        if (audioService.getPlaylist().isSamePlaylist(playlist)) {
                            migratePlaylistPosition = true;
                        }
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // The manager passes the result through its static slot, not in the intent; the
                // stored shuffle and repeat modes override those in the file.
                Playlist temp = Audio95258_PlaylistManager.getCurrentPlaylist();
                if (temp != null) {
                    Playlist newPlaylist = temp;
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    migratePlaylist(playlist);
                    bindPlaylistAdapter();
                    updateShuffleIcon(getPlaylistMode());
                    updateRepeatIcon(getRepeatMode());
                    // Saves the loaded playlist back so the stored copy carries the current modes.
                    savePlaylist();
                    if (migratePlaylistPosition) {
                        // audioService is non-null here because migratePlaylistPosition is only
                        // set when it exists.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    updatePlaybackUi();
                    if (audioService != null) {
                        if (isCurrentPlaylistPlaying()) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev540689.app529331.Audio95258.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved copy, so the playlist is built by expanding the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev540689.app529331.Audio95258.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as the loaded case, but without an explicit save, since
                // expandPlaylist already asked the manager to save after expanding, and without a
                // full UI sync; the spinner stops even when no playlist arrived.
                boolean migratePlaylistPosition = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null) {
                        migratePlaylistPosition = true;
                    } else {
                        if (audioService.getPlaylist().isSamePlaylist(playlist)) {
                            migratePlaylistPosition = true;
                        }
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist temp = Audio95258_PlaylistManager.getCurrentPlaylist();
                if (temp != null) {
                    Playlist newPlaylist = temp;
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    migratePlaylist(playlist);
                    bindPlaylistAdapter();
                    updateShuffleIcon(getPlaylistMode());
                    updateRepeatIcon(getRepeatMode());
                    if (migratePlaylistPosition) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                stopRefreshing();
            } else if (! "com.mivorio.dev540689.app529331.Audio95258.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev540689.app529331.Audio95258.PlaylistManager.broadcast.ERROR".equals(action)) {
                // PlaylistStatus.valueOf throws for unknown names; only ERROR_EXPANDING has an
                // effect, stopping the spinner.
                String statusString = intent.getStringExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshing();
                            break;
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Re-posts itself every 1000 ms while the service reports playing; it stops once playback
     * pauses or stops, the service is gone, or onStop has cleared seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentTime = audioService.getCurrentPosition();
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        setCurrentTimeText(TimeFormatter.format(currentTime));
                    } else {
                        seekBar.setProgress(currentTime);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * On connection it takes the service from the binder, syncs the controls, restarts blinking if
     * paused, then reconciles playlists: an empty service gets the local one, a matching one is
     * adopted so both share index and state, and a different one is left alone.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder)binder;
            audioService = (AudioService)serviceBinder.serviceReference.get();
            serviceBound = true;
            updatePlaybackUi();
            if (audioService != null) {
                if (isCurrentPlaylistPlaying()) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            if (playlist != null) {
                if (audioService != null) {
                    Playlist newPlaylist = audioService.getPlaylist();
                    // A service with no or an empty playlist takes this screen's playlist with
                    // caching off.
                    if (newPlaylist == null || newPlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                        audioService.setCachingEnabled(false);
                    } else {
                        boolean match = playlist.isSamePlaylist(newPlaylist);
                        if (match) {
                            // Sharing the service's instance keeps the list's current index and
                            // state in step with playback without copying.
                            playlist = newPlaylist;
                            audioService.playerType = 0;
                            audioService.setCachingEnabled(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(newPlaylist);
                            }
                        }
                    }
                    // The same start rule as bindPlaylistAdapter; whichever runs first with both
                    // playlist and service consumes autoPlayIndex or initialSelectionPending.
                    if (autoPlayIndex >= 0) {
                        playTrack(autoPlayIndex);
                        autoPlayIndex = -1;
                        initialSelectionPending = false;
                    } else if (initialSelectionPending) {
                        boolean ownPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        // Starts track 0 only when the service is stopped or paused on another
                        // playlist, so a running or paused own playlist is never interrupted.
                        if (audioService.isStopped() || (audioService.isPaused() && ! ownPlaylist)) {
                            playTrack(0);
                        }
                        initialSelectionPending = false;
                    }
                }
            }
            updateShuffleIcon(getPlaylistMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; serviceBindRequested stays true, so onStart will not
            // bind again until onStop resets both flags.
            serviceBound = false;
        }
    };

    /**
     * After connecting, the shared "audio_cache.dat" is selected before this screen's
     * "Audio95258_cache.dat" is merged into it; disconnecting clears the bound flag and
     * dialogHandle.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder serviceBinder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)serviceBinder.serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio95258_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            dialogHandle = null;
        }
    };

    /**
     * Background pass that reconciles cache records with files on storage and with playback; it
     * returns TRUE when any record changed, so onPostExecute redraws the list only then.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be assigned before execute; doInBackground dereferences it without a null check.
         */
        Audio95258 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            Boolean found = Boolean.FALSE;
            Playlist playlist = activity.playlist;
            if (playlist != null && activity.audioCacheService != null) {
                boolean externalStorageAvailable = FileUtils.isExternalStorageAvailable();
                boolean externalStorageMounted = FileUtils.isExternalStorageMounted();
                if (activity.audioService != null) {
                    boolean playlistPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, an empty placeholder item stands in
                    // as the current track.
                    AudioItem currentTrack = playlistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int i = 0; i < size; i ++) {
                        // Cancellation is checked once per track, so cancel(true) from onStop ends
                        // the pass at the next item.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean currentItem = item.isSameTrack(currentTrack);
                            if (activity.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                // A downloaded flag whose file is gone, or whose storage is
                                // unavailable, is cleared; an unflagged record in DOWNLOADED state
                                // is flagged if its file exists and reset to NONE otherwise.
                                if (cacheItem.downloaded) {
                                    if (! (externalStorageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        found = Boolean.TRUE;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (externalStorageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                            activity.audioCacheService.setItemFlag(url, true);
                                        } else {
                                            activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                        }
                                        found = Boolean.TRUE;
                                    }
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // Queued downloads resume only with mounted storage and only for
                                // downloadable, non-live tracks; PLAYING or STREAMING records that
                                // are not the current track are set to STOPPED.
                                if (externalStorageMounted && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && ! item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                                    if (! (playlistPlaying && currentItem)) {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                        found = Boolean.TRUE;
                                    }
                                }
                            }
                            // The current track of this playlist is marked STREAMING or PLAYING
                            // while playing and PAUSED while paused.
                            if (playlistPlaying && currentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    found = Boolean.TRUE;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    found = Boolean.TRUE;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service only the file checks run, since there is no current
                    // track to mark.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size; i ++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.downloaded) {
                                    if (! (externalStorageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        found = Boolean.TRUE;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (externalStorageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                            activity.audioCacheService.setItemFlag(url, true);
                                        } else {
                                            activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                        }
                                        found = Boolean.TRUE;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return found;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground always returns a Boolean, so the unboxing cast holds; a cancelled
            // task skips the redraw.
            boolean found = (Boolean)result;
            if (! isCancelled()) {
                if (found) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
}
