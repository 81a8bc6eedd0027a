/*
 * Shows a list of audio tracks and drives a bound AudioService to play them, keeping the transport
 * buttons, seek bar, time labels and title line in step with the service's local broadcasts.
 * onCreate either builds the playlist straight from resource arrays or asks
 * Audio95250_PlaylistManager to load or expand it, and that manager's broadcasts later replace the
 * playlist field and push it to the service. onStart binds the service and registers the
 * receivers; onStop saves, unbinds and unregisters them, so the service reference and receivers
 * are live only between those two calls. Long-pressing a track opens a context menu that leads to
 * track-info dialogs, sharing, cache actions, or setting the track as a device sound through a
 * chain of permission steps.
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
import android.graphics.Color;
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
import android.os.Parcelable;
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
 * Acts as the click listener for the control buttons and as both item-click and context-menu
 * listener for its PlaylistAdapter, which refreshPlaylistView constructs with this activity passed
 * in all three roles.
 */
public class Audio95250 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean initialState = true;
    /**
     * Static helper shared by every instance of this activity; isParentReachable asks it about
     * this activity with the fixed key shown there.
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }
    @Override
    public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }
    @Override
    protected boolean isToolbarEnabled() { return true; }
    @Override
    protected String getActivityTitleForAnalytics() { return getString(R.string.Audio95250_activity_title); }
    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }
    @Override
    protected boolean isDetailActivity() { return false; }
    @Override
    protected boolean getHandleCustomWindowColor() { return false; }


    /**
     * True between onServiceConnected and onStop or a disconnect; onStop only calls unbindService
     * while this is set.
     */
    private boolean serviceBound = false;
    /**
     * Set when bindService is called so that a second onStart before the connection arrives does
     * not bind again; onStop clears it together with serviceBound after unbinding.
     */
    private boolean bindPending = false;

    /**
     * Taken from the binder in onServiceConnected and nulled in onDestroy, so it is null before
     * the first connection and every use is guarded.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set and cleared by cacheConnection; cacheService is the reference the context-menu cache
     * actions and CacheSyncTask use, falling back to starting AudioCacheService by intent when it
     * is null.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /** A task that syncs the cache state of the playlist items with the playback state */
    private CacheSyncTask cacheSyncTask;
    private AudioCallbacks playlistTaskRunner;

    private View trackInfoView;
    /**
     * Track-info fields are filled by fetchTrackInfo or the TrackInfoCallback in onPrepareDialog,
     * read back when the info dialog is prepared, and written to the saved state so a recreated
     * activity can refill the dialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Track whose details are being fetched; non-null means a fetch is in progress, and onCreate
     * treats a restored value as a pending info request.
     */
    AudioItem pendingItem;
    TrackInfoTask metadataTask;
    /**
     * URL of the last live stream whose metadata request failed with code -3 or -1; asking again
     * for that URL skips the network and shows the title alone.
     */
    volatile String lastBadHtml;

    /**
     * True when the resource arrays describe a playlist that the manager service has to expand; it
     * chooses the load, save and expand paths in onCreate, onRestart and onStop.
     */
    private boolean playlistExpandable;
    /**
     * Only a fresh launch not opened from a notification sets this; it is consumed once the
     * service and playlist are both present, so track 0 starts at most once.
     */
    private boolean startPlayback;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu keeps the refresh item, and also null when needRefreshAction
     * removed it; the show and hide helpers check it before touching the action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers that a refresh spinner was requested before the menu existed, so
     * onCreateOptionsMenu can show it; it is also saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the options menu keeps its refresh item; it follows playlistExpandable on
     * fresh creation and is restored from the saved state otherwise.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    private Playlist playlist;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private String statusText;

    /**
     * Placeholder tints that applyToolbarColors overwrites in onCreate and again whenever a
     * toolbar swatch arrives.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * Flipped by each blinkTimer tick to alternate the current-time label between visible and
     * invisible.
     */
    private boolean titleBlinkVisible = false;
    /**
     * Created on the thread that builds the activity, so runnables posted from metadata callbacks
     * run on the UI thread where dialogs and views may be touched.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;


    /**
     * Keys in the SHARED_PREFS_ID preferences file; the list scroll position lives in a separate
     * store reached through getPreferences(0).
     */
    private static final String SHUFFLE_RELATED_SHARED_PREF = "PLAYLIST_MODE";
    private static final String REPEAT_RELATED_SHARED_PREF  = "REPEAT_MODE";
    private static final String SHARED_PREFS_ID             = "com.mivorio.dev540689.app529331.AudioActivity";
    /**
     * Action strings for Audio95250_PlaylistManager; completion is reported back through the
     * PlaylistManager broadcasts that PlaylistManagerReceiver handles.
     */
    private static final String LOAD_SERVICE = "com.mivorio.dev540689.app529331.Audio95250.PlaylistManager.action.LOAD";
    private static final String SAVE_SERVICE = "com.mivorio.dev540689.app529331.Audio95250.PlaylistManager.action.SAVE";
    private static final String EXPAND_SERVICE = "com.mivorio.dev540689.app529331.Audio95250.PlaylistManager.action.EXPAND";
    private static final String PLAYLIST_FILENAME = "Audio95250_playlist.json";

    /**
     * Codes 1 to 3 serve both as the parked pendingPermissionType and as the storage-permission
     * request code, so onRequestPermissionsResult can map a result back to a sound type.
     */
    private static final int SET_RINGTONE_PERMISSION_CODE = 1;
    private static final int SET_NOTIFICATION_PERMISSION_CODE = 2;
    private static final int SET_ALARM_PERMISSION_CODE = 3;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult.
     */
    private static final int WRITE_SETTINGS_PERMISSION_CALLBACK_CODE = 50;
    /**
     * Hold a sound request across the permission dialogs; -1 in either means nothing is pending,
     * and every exit path resets both.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Ids of the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    private int toolbarColor;

    /**
     * ID for the Intent extra containing an track index for playback by the main activity.
     */
    private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
    /**
     * Track index from the launch intent, read only on first creation so a rotation does not
     * replay it; -1 means none, and it resets to -1 once used.
     */
    private int autoPlayTrack = -1;
    /**
     * String resource of the app name, looked up once and used for fallback share text.
     */
    private int appTitleRes = -1;

    /** Group ids of the track context menu items */
    private static final class ContextMenuOrder {
        /**
         * A menu item's group id selects the action while its item id carries the playlist
         * position, which is how onContextItemSelected recovers the track.
         */
        static final int TONE_SET = 1;
        static final int NOTIFICATION_SOUND_SET = 2;
        static final int ALARM_SOUND_SET = 3;
        static final int SHARE = 4;
        static final int TRACK_INFO = 6;
        static final int CACHE_TRACK_ADD = 11;
        static final int DOWNLOAD_FILE = 12;
        static final int CANCEL_DOWNLOAD_FILE = 13;
        static final int CACHE_TRACK_PLAY = 14;
        static final int PLAYBACK_PLAY = 15;
        static final int PLAYBACK_PAUSE = 16;
        static final int PLAYBACK_STOP = 17;
        static final int MARK_AS_UNPLAYED = 18;
        static final int CACHE_TRACK_DELETE = 19;
    }


    @Override
    protected void setContentView() {
        // audio_main must contain the recycler view, because onCreate uses it without a null
        // check.
        setContentView(R.layout.audio_main);
    }

    private PlayerType playbackType = PlayerType.STREAM;


    /**
     * A single Toast is reused so that a new status message replaces the previous text instead of
     * queuing behind it.
     */
    private Toast toast = null;

    /**
     * Feature switches that gate the context-menu entries and the share option; each one is
     * checked both when the menu is built and when an item is chosen.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareContextEnabled = true;
    private boolean shareOptionEnabled = true;


    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Every receiver registered in onStart goes through this manager, so only broadcasts sent
        // inside this app reach them.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio95250_activity_title);

        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            // Specify the layout to inflate
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            // Inflate layout
            View inflated = musicControlsStub.inflate();
            if (inflated == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Cached so later calls skip the lookup; updatePlayPauseButtons fills them lazily if they
        // are still null.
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

        ImageButton imageButton;

        imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // No null check here: a layout without the recycler view fails at this point.
        recyclerView.setHasFixedSize(true);
        layoutManager =new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Becomes true when a track-info fetch was in progress at save time; together with
        // showingTrackInfo it selects a max age of 0 for the playlist reload below.
        boolean showTrackInfo = false;

        if (appTitleRes == -1) {
            appTitleRes = AppInfo.getAppNameResId(this);
        }

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key must match the one onSaveInstanceState writes, including its exact spelling.
            lastBadHtml =      savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                showTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // setTrackTitle writes statusText back as well as the view, so the restored title
            // survives the next save unchanged.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean startedFromNotification = false;
        Intent intent = this.getIntent();
        if (intent != null) {
            // Read only on first creation; after recreation the saved flow has already consumed or
            // dropped it.
            if (savedInstanceState == null) {
                autoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
            }
            startedFromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // A fresh launcher start gives true; a rotation (saved state present) or an opening from
        // the playback notification gives false, so playback is not restarted.
        startPlayback = (savedInstanceState == null) && !startedFromNotification;

        // A load or expansion already in flight will report by broadcast, so no second request is
        // sent; expandability is computed only on fresh creation and restored from the bundle
        // otherwise.
        if (Audio95250_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio95250_track_types,
                        R.array.Audio95250_track_files
                );
                needRefreshAction = playlistExpandable;
            }
            // While expanding, the refresh item shows a spinner, or it is flagged to show once the
            // menu is built.
            if (Audio95250_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        else {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio95250_track_types,
                R.array.Audio95250_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 hours; a track-info dialog that was showing or being fetched
                // selects 0 instead before the load request goes to the manager.
                long maxAge = (showingTrackInfo || showTrackInfo) ? 0L : 86400000L;
                loadPlaylistFromFile(maxAge);
            }
            else {
                // Non-expandable playlists are built directly from the four resource arrays; the
                // folder is later prefixed to asset paths when metadata is read and is sent along
                // when setting a device sound.
                String playlistPath = "Audio95250/playlist_0";
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = playlistPath;
                builder = builder.addTracks(this,
                        R.array.Audio95250_track_files,
                        R.array.Audio95250_track_titles,
                        R.array.Audio95250_track_descriptions,
                        R.array.Audio95250_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                // expandPlaylist builds its playlist shell with the same folder, id and mode
                // sources.
                builder.id = this.getClass().getName();
                playlist = builder.build();
                // Creates the adapter and may start playback, but usually the service is not bound
                // yet and auto-start waits for onServiceConnected.
                refreshPlaylistView();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout ll = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, ll);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Color.WHITE is the signal for applyToolbarColors to take its colors from the toolbar
        // theme.
        applyToolbarColors(Color.WHITE);
    }

    /**
     * Derives primary and secondary tints and applies them to the controls: primary to play,
     * pause, prev, next, title and both time labels, secondary to the shuffle and repeat
     * indicators, which the indicator updaters later retint by mode.
     */
    private void applyToolbarColors(int newPrimaryColor) {
        if (newPrimaryColor == Color.WHITE) {
            //use theme colors
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            // A themeId of 0 means the toolbar theme attribute did not resolve, so primaryColor
            // keeps its earlier value.
            if (themeId != 0) {
                Context themedContext = ThemeUtils.getThemedContext(this, themeId);
                primaryColor = ThemeUtils.getPrimaryColor(themedContext);
            }
        }
        else {
            primaryColor = newPrimaryColor;
        }
        // Without a resolvable theme the secondary tint simply equals the primary one.
        secondaryColor = primaryColor;
        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            Context themedContext = ThemeUtils.getThemedContext(this, themeId);
            secondaryColor = ThemeUtils.getSecondaryColor(themedContext, primaryColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) textView.setTextColor(primaryColor);
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) textView.setTextColor(primaryColor);

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) textView.setTextColor(primaryColor);
    }

    /**
     * A white background swatch leaves the controls' background as it is; the icon color is passed
     * on, where white again means theme colors.
     */
    @Override
    protected void onToolbarSwatchReady(int colorBg, int colorIcon) {
        if (colorBg != Color.WHITE) {
            toolbarColor = colorBg;
            LinearLayout llMusicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (llMusicControls != null) {
                llMusicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(colorIcon);
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }


    @Override
    public void onStart() {
        super.onStart();

        // Reads the player type preference each time the activity becomes visible.
        playbackType = PodcastPreferences.getPlayerType(this);

        // Binding creates the service if needed; the START intent doubles as the bind intent and
        // asks for player type 0.
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent startServiceIntent = new Intent("com.mivorio.dev540689.app529331.audio.action.START", null, this, AudioService.class);
            startServiceIntent.putExtra("com.mivorio.dev540689.app529331.extra.PLAYER_TYPE", 0);
            bindService(startServiceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

      // Each receiver is created and registered only when null; onStop unregisters and nulls it,
      // so every start and stop pair registers it exactly once.
      if (audioServiceReceiver == null) {
        IntentFilter mediaPlayerFilter = new IntentFilter("com.mivorio.dev540689.app529331.broadcast.STATE_CHANGED");
        mediaPlayerFilter.addAction("com.mivorio.dev540689.app529331.broadcast.NOW_PLAYING_TEXT_CHANGED");
        mediaPlayerFilter.addAction("com.mivorio.dev540689.app529331.broadcast.POSITION_CHANGED");
        mediaPlayerFilter.addAction("com.mivorio.dev540689.app529331.broadcast.TRACK_CHANGED");
        mediaPlayerFilter.addAction("com.mivorio.dev540689.app529331.broadcast.ERROR");
        mediaPlayerFilter.addCategory(Intent.CATEGORY_DEFAULT);

        audioServiceReceiver = new AudioServiceReceiver();
        if (audioServiceReceiver != null) {
            broadcastManager.registerReceiver(audioServiceReceiver, mediaPlayerFilter);
        }
      }
      if (ringtoneReceiver == null) {
        IntentFilter setRingtoneFilter = new IntentFilter("com.mivorio.dev540689.app529331.SetRingtoneService.RINGTONE_SET");
        setRingtoneFilter.addAction("com.mivorio.dev540689.app529331.SetRingtoneService.ERROR");
        setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

        ringtoneReceiver = new SetRingtoneReceiver();
        if (ringtoneReceiver != null) {
            broadcastManager.registerReceiver(ringtoneReceiver, setRingtoneFilter);
        }
      }

      if (playlistReceiver == null) {
        IntentFilter playlistManagerFilter = new IntentFilter("com.mivorio.dev540689.app529331.Audio95250.PlaylistManager.broadcast.PLAYLIST_LOADED");
        playlistManagerFilter.addAction("com.mivorio.dev540689.app529331.Audio95250.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        playlistManagerFilter.addAction("com.mivorio.dev540689.app529331.Audio95250.PlaylistManager.broadcast.PLAYLIST_SAVED");
        playlistManagerFilter.addAction("com.mivorio.dev540689.app529331.Audio95250.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        playlistManagerFilter.addAction("com.mivorio.dev540689.app529331.Audio95250.PlaylistManager.broadcast.ERROR");
        playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);

        playlistReceiver = new PlaylistManagerReceiver();
        if (playlistReceiver != null) {
            broadcastManager.registerReceiver(playlistReceiver, playlistManagerFilter);
        }
      }

      // Before the service connects this shows the idle state; onServiceConnected runs it again
      // with the real service.
      updatePlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists react to a restart: an EXPANDED status triggers a fresh
        // expansion, a SAVED status reloads the file with the 24-hour limit, and any other status
        // changes nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio95250_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFromFile(86400000L);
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
        // The first fully visible row is stored at every pause and restored by
        // refreshPlaylistView.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout ll = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, ll);
    }

    @Override
    public void onStop() {
        super.onStop();

        // The playlist is saved unless the manager is already saving or expanding.
        if (playlistExpandable) {
            if (!Audio95250_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // Cancelling with interruption stops the per-item loop at its next isCancelled check.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Both flags are cleared so the next onStart binds again.
        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindPending = false;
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

        // Nulled so setTrackTitle and updatePlaybackUi look the views up again after a restart.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    public void onDestroy() {
      // A running metadata task is cancelled so its callback does not reopen a dialog on a
      // destroyed activity.
      if (metadataTask != null) {
        metadataTask.cancel(true);
        metadataTask = null;
      }
      pendingItem = null;

      audioService = null;
      super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
      retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys written here are the ones onCreate reads back; pendingItem is stored only when a fetch
     * is running, because onCreate takes its presence as a signal to treat track info as pending.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);

      if (pendingItem != null) {
        outState.putParcelable("GettingTrackInfo", pendingItem);
      }
        outState.putString("LastBad7Html", lastBadHtml);

      outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
      // The scroll offset is captured only while the info dialog is up; onCreate restores it with
      // a default of 0 otherwise.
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
   }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Sends the manager an empty playlist shell carrying folder, id and modes, plus the four
     * resource array ids, and asks it to fill the tracks and then save them to the playlist file;
     * the result comes back as a PLAYLIST_EXPANDED broadcast.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent(EXPAND_SERVICE, null, getApplicationContext(), Audio95250_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio95250/playlist_0";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = this.getClass().getName();
        Playlist playlist = builder.build();
        // The shell is published as the manager's current playlist before the request is sent.
        Audio95250_PlaylistManager.setCurrentPlaylist(playlist);

        expandIntent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.FILES_RES_ID", R.array.Audio95250_track_files);
        expandIntent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio95250_track_titles);
        expandIntent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio95250_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio95250_track_types);


        expandIntent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        expandIntent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshAction();
    }

    /**
     * Creates the adapter the first time and afterwards only swaps its playlist, then restores the
     * scroll position and handles at most one auto-start.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) { return; }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio95250));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            // autoPlayTrack wins over startPlayback; playback only starts when the service is
            // stopped, or paused on a different playlist, so a service that is already playing is
            // left alone. Example: autoPlayTrack 3 with the service paused on this same playlist
            // plays nothing, yet still resets autoPlayTrack to -1.
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (startPlayback) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
            }
            else {
                return;
            }
            startPlayback = false;
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as the value -1 for a row that no longer has an adapter
        // position, are ignored.
        if (position < 0) return;
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Audio", "Play", "Audio95250");
    }

    /**
     * Moves the local current index, fetches the row's item from the adapter and returns early if
     * there is none; otherwise it hands the playlist to the service with caching off and sends a
     * play request carrying the index via startService. With no service yet, only the local index
     * changes.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem track = (adapter != null) ? adapter.getItem(index) : null;
        if (track == null) { return;  }

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setCachingEnabled(false);

            final Intent startPlaybackIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            startPlaybackIntent.putExtra("com.mivorio.dev540689.app529331.extra.TRACK_INDEX", index);
            startService(startPlaybackIntent);

            // Forces setTrackTitle to look the title view up again on its next call.
            trackTitleView = null;
            // When the service is not bound the play intent is also used to bind, and
            // onServiceConnected then refreshes the UI.
            if (!serviceBound) {
                bindPending = true;
                bindService(startPlaybackIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlaybackUi();
            }
        }
    }


    /* Saved preferences */
    /**
     * Provides access to the preferences used by this Activity.
     *
     * @return the preferences used by this Activity
     */
    private SharedPreferences getActivityPrefs() {
        // A private preferences file shared by every instance of this activity, holding the
        // shuffle and repeat modes.
        return getSharedPreferences(SHARED_PREFS_ID, Context.MODE_PRIVATE);
    }

    /**
     * Set repeat mode on the service and the playlist, display a message if provided,
     * and save the value in SharedPreferences.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The mode is applied to the service and the local playlist before it is persisted, and
        // getRepeatMode later reads the stored value first, which makes the preference the source
        // of truth.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        SharedPreferences settings = getActivityPrefs();
        if (settings != null) {
            SharedPreferences.Editor preferencesEditor = settings.edit();
            if (preferencesEditor != null) {
                preferencesEditor.putString(REPEAT_RELATED_SHARED_PREF, mode.name());
                // commit writes synchronously, so the next getRepeatMode call already sees the new
                // value.
                preferencesEditor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showStatusToast(message);
        }
    }

    /**
     * Set shuffle mode on the playlist and the service playlist, display a message if provided,
     * and save the value in SharedPreferences.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // Shuffling happens on the local playlist first; when the service holds the same object,
        // as it does after onServiceConnected adopts it, hasSameOrder is true and the list is not
        // shuffled a second time.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist serviceList = (audioService != null) ? audioService.getPlaylist() : null;
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // A service playlist with a different order, or no local playlist at all, is
                // shuffled on its own.
                if (playlist == null || !serviceList.hasSameOrder(playlist)) {
                    serviceList.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences settings = getActivityPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(SHUFFLE_RELATED_SHARED_PREF, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showStatusToast(message);
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        // loadRepeatModePref only returns null when the preferences object is null; otherwise it
        // gives the stored value or OFF, so the playlist and service fallbacks below apply only in
        // that case.
        Playlist.RepeatMode repeatMode = loadRepeatModePref();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Same order of sources as getRepeatMode: stored preference, then the local playlist, then
        // the service, then SEQUENTIAL.
        Playlist.ShuffleMode shuffleMode = loadShuffleModePref();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode loadRepeatModePref() {
        Playlist.RepeatMode mode = null;
        SharedPreferences settings = getActivityPrefs();
        if (settings != null) {
            // A stored name that is not a constant of the enum makes valueOf throw
            // IllegalArgumentException.
            mode = Playlist.RepeatMode.valueOf(settings.getString(REPEAT_RELATED_SHARED_PREF, Playlist.RepeatMode.OFF.name()));
        }
        return mode;
    }

    private Playlist.ShuffleMode loadShuffleModePref() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences settings = getActivityPrefs();
        if (settings != null) {
            mode = Playlist.ShuffleMode.valueOf(settings.getString(SHUFFLE_RELATED_SHARED_PREF, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return mode;
    }


    private void restoreListPosition() {
        // getPreferences(0) is the activity's own private preferences file, separate from the mode
        // preferences; a missing entry scrolls to row 0.
        SharedPreferences settings = getPreferences(0);
        if (settings != null) {
            int listIndex = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, for example while the list is empty, and is stored
            // as 0.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) firstVisible = 0;

            SharedPreferences settings = getPreferences(0);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        // Playback state and current index are written together with the scroll
                        // position in the same commit.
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

        // With sharing enabled the share item is forced into the toolbar with its icon; otherwise
        // it is removed from the menu.
        if (shareOptionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // A spinner requested before the menu existed is shown now that the refresh item can be
        // found.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;
        SubMenu subMenu;
        // Marks the submenu entry matching the stored modes every time the menu is shown; any
        // shuffle mode other than SEQUENTIAL checks the "on" entry.
        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                int id = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                MenuItem subItem = subMenu.findItem(id);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                int id = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem subItem = subMenu.findItem(id);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // The scroll position is saved first because expansion replaces the playlist and
            // refreshPlaylistView restores the position afterwards.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Audio", "Refresh", "Audio95250");
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(Audio95250.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.share:
                // Share text comes from the service's now-playing text (skipping the no-track
                // placeholder) with the item URI appended when the item shows its URL, otherwise
                // from the local current item, and finally falls back to the app name. Example:
                // title "Song" with a URL-showing item gives the listening_to text for "Song"
                // followed by a space and the URI.
                String shareString = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareString = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.showsUrl()) {
                        if (shareString.length() > 0) {
                            shareString = shareString + " ";
                        }
                        shareString = shareString + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareString = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (shareString.length() == 0) {
                    shareString = getString(R.string.listening_to, AppInfo.getAppName(this, appTitleRes));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareString);
                startActivity(shareIntent);

                handled = true;
                break;
            case R.id.repeat_mode_all:
                // Repeat entries only count as handled when a playlist exists; otherwise the item
                // goes on to the superclass.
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
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // The stop request goes through startService with the service's own stop action.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                break;
        }
        return handled ? true : super.onOptionsItemSelected(item);
    }


    /**
     * Checks if audioService is playing the current playlist
     * @return true if audioService is playing the current playlist
     */
    private boolean isPlaylistPlaying() {
        // True whenever the service holds this playlist, whatever its playback state; broadcasts
        // and controls use it to ignore a service that is busy with another playlist.
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /* Context menu */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        // An invalid position leaves the menu empty; every entry gets the position as its item id
        // so onContextItemSelected can find the track.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem track = playlist.getItem(position);
        if (track != null) {
            menu.setHeaderTitle(track.title);
            menu.add(ContextMenuOrder.TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry needs telephony; hasTelephony treats a missing TelephonyManager as
        // having it.
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(ContextMenuOrder.TONE_SET, position, Menu.NONE, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(ContextMenuOrder.NOTIFICATION_SOUND_SET, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(ContextMenuOrder.ALARM_SOUND_SET, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }
        if (shareContextEnabled) {
            menu.add(ContextMenuOrder.SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the playlist position set in onCreateContextMenu; -1 goes straight to the
        // superclass.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case ContextMenuOrder.TRACK_INFO:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        // Setting pendingItem before showDialog matters because onPrepareDialog
                        // reads it to choose and start the metadata fetch.
                        pendingItem = track;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case ContextMenuOrder.TONE_SET:
                if (ringtoneEnabled) {
                    // Sound entries first need the write-settings grant, which only API 23 and
                    // above enforce, and then go through the storage-permission step in
                    // setSoundWithPermission.
                    if (canWriteSettings()) {
                        setSoundWithPermission(SET_RINGTONE_PERMISSION_CODE, position);
                    } else {
                        requestWriteSettings(SET_RINGTONE_PERMISSION_CODE, position);
                    }
                }
                break;
            case ContextMenuOrder.NOTIFICATION_SOUND_SET:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(SET_NOTIFICATION_PERMISSION_CODE, position);
                    } else {
                        requestWriteSettings(SET_NOTIFICATION_PERMISSION_CODE, position);
                    }
                }
                break;
            case ContextMenuOrder.ALARM_SOUND_SET:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(SET_ALARM_PERMISSION_CODE, position);
                    } else {
                        requestWriteSettings(SET_ALARM_PERMISSION_CODE, position);
                    }
                }
                break;
            case ContextMenuOrder.SHARE:
                if (shareContextEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            String shareString = buildNowPlayingText(track);
                            if (shareString.length() == 0) {
                                shareString = getString(R.string.listening_to, AppInfo.getAppName(this, appTitleRes));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareString);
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
                break;
          case ContextMenuOrder.DOWNLOAD_FILE:
            if (playlist != null) {
              AudioItem track = playlist.getItem(position);
              // Only downloadable items that are not live streams are fetched; a bound cache
              // service downloads directly, otherwise AudioCacheService is started with the URI
              // and autoplay off.
              if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                String url = track.uri;
                if (cacheService != null) {
                  cacheService.downloadFile(url);
                }
                else {
                  Intent service = new Intent("com.mivorio.dev540689.app529331.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                  service.putExtra("com.mivorio.dev540689.app529331.extra.FROM_URI", url);
                  service.putExtra("com.mivorio.dev540689.app529331.extra.AUTOPLAY", false);
                  startService(service);
                }
              }
            }
            break;
          case ContextMenuOrder.CANCEL_DOWNLOAD_FILE:
            if (playlist != null && cacheService != null) {
              AudioItem track = playlist.getItem(position);
              if (track != null) {
                cacheService.cancelDownload(track.uri);
              }
            }
            break;
          case ContextMenuOrder.CACHE_TRACK_DELETE:
            if (playlist != null) {
              AudioItem track = playlist.getItem(position);
              if (track != null) {
                if (cacheService != null) {
                  cacheService.deleteCachedFile(track.uri);
                }
                else {
                  Intent service = new Intent("com.mivorio.dev540689.app529331.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                  service.putExtra("com.mivorio.dev540689.app529331.extra.FROM_URI", track.uri);
                  startService(service);
                }
              }
            }
            break;
          case ContextMenuOrder.CACHE_TRACK_ADD:
            if (playlist != null) {
              AudioItem track = playlist.getItem(position);
              if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                // Builds a PendingIntent that will play this position on AudioService once the
                // download finishes, carrying the playlist id, the manager prefix, the title and a
                // nested PendingIntent that reloads the saved playlist file.
                int id = IdGenerator.next();
                Playlist cachePlaylist = playlist;
                String title = track.title;

                Intent playIntent = new Intent("com.mivorio.dev540689.app529331.audio.action.PLAY", null, this, AudioService.class);
                playIntent.putExtra("com.mivorio.dev540689.app529331.extra.TRACK_INDEX", position);
                playIntent.putExtra("com.mivorio.dev540689.app529331.extra.PLAYER_TYPE", 0);
                if (cachePlaylist != null) {
                  playIntent.putExtra("com.mivorio.dev540689.app529331.extra.PLAYLIST_ID", cachePlaylist.id);
                }
                playIntent.putExtra("com.mivorio.dev540689.app529331.extra.PLAYLIST_MANAGER_PREFIX", Audio95250_PlaylistManager.getPrefix());
                if (title != null && !title.isEmpty()) {
                  playIntent.putExtra("com.mivorio.dev540689.app529331.extra.TITLE", title);
                }
                Intent loadIntent = Audio95250_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                playIntent.putExtra("com.mivorio.dev540689.app529331.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                PendingIntent resultIntent = PendingIntent.getService(this, id, playIntent, 0);
                // The download is started with autoplay on and the play PendingIntent attached,
                // either directly on the bound cache service or through a DOWNLOAD intent.
                if (resultIntent != null) {
                  if (cacheService != null) {
                    cacheService.startDownload(track.uri, false, true, resultIntent);
                  } else {
                    Intent service = new Intent("com.mivorio.dev540689.app529331.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    service.putExtra("com.mivorio.dev540689.app529331.extra.FROM_URI", track.uri);
                    service.putExtra("com.mivorio.dev540689.app529331.extra.AUTOPLAY", true);
                    service.putExtra("com.mivorio.dev540689.app529331.extra.AUTOPLAY_INTENT", resultIntent);
                    startService(service);
                  }
                  getEventName();
                  getActivityTitleForAnalytics();
                  Analytics.trackEvent("Audio", "Play", "Audio95250");
                } else {
                  Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                }
              }
            }
            break;
          case ContextMenuOrder.CACHE_TRACK_PLAY:
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Audio", "Play", "Audio95250");
            break;
          case ContextMenuOrder.PLAYBACK_PLAY:
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Audio", "Play", "Audio95250");
            break;
          case ContextMenuOrder.PLAYBACK_STOP:
            if (audioService != null && playlist != null) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Stop and pause only act when the chosen row is the current track of the playlist
                // the service is holding; any other row is ignored.
                boolean isCurrentTrack = isSamePlaylist && playlist.isCurrentIndex(position);

                if (isSamePlaylist && isCurrentTrack) {
                    audioService.playerType = 0;
                    audioService.setCachingEnabled(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            break;
          case ContextMenuOrder.PLAYBACK_PAUSE:
            if (audioService != null && playlist != null) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean isCurrentTrack = isSamePlaylist && playlist.isCurrentIndex(position);

                if (isSamePlaylist && isCurrentTrack) {
                    audioService.playerType = 0;
                    audioService.setCachingEnabled(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            break;
          case ContextMenuOrder.MARK_AS_UNPLAYED:
            if (audioService != null && playlist != null) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean isCurrentTrack = isSamePlaylist && playlist.isCurrentIndex(position);
                boolean moveToZeroPosition = false;

                // The current track is also rewound to 0 in the player; in both branches the saved
                // progress is reset through the cache service, and the list is redrawn when
                // something changed.
                if (isSamePlaylist && isCurrentTrack) {
                    audioService.playerType = 0;
                    audioService.setCachingEnabled(false);
                    audioService.seekTo(0);
                    if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getItemUri(position), 0);
                    }
                    moveToZeroPosition = true;
                }
                else {
                    if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getItemUri(position), 0);
                        moveToZeroPosition = true;
                    }
                }
                if (moveToZeroPosition) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;
          default:
            return super.onContextItemSelected(item);
        }

        // Any handled group returns true even when its guards skipped the action, so the
        // superclass never sees these items.
        return true;
    }

    /**
     * Parks the request, then either runs it at once when storage write permission is already
     * granted, or asks for it and waits for onRequestPermissionsResult, which reads the parked
     * track index.
     */
    private void setSoundWithPermission(int permissionCode, int trackIndex) {
        pendingPermissionType = permissionCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // When the system says a rationale is due, an explanation dialog comes first; only its
            // positive button issues the permission request, using the parked type as the request
            // code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case Dialog.BUTTON_NEGATIVE:
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    case Dialog.BUTTON_POSITIVE:
                                        //Prompt the user once explanation has been shown
                                        ActivityCompat.requestPermissions(Audio95250.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    default:
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
                // no return - wait for onRequestPermissionsResult
            } else {
                //No explanation needed, we can request the permission
                ActivityCompat.requestPermissions(Audio95250.this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionCode);
                // no return - wait for onRequestPermissionsResult
            }
        } else {
            //we've already got permission, set ringtone
            switch (permissionCode) {
                case SET_RINGTONE_PERMISSION_CODE:
                    setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case SET_NOTIFICATION_PERMISSION_CODE:
                    setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case SET_ALARM_PERMISSION_CODE:
                    setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener) {
        // The same click listener serves both buttons and tells them apart by the button id;
        // dismissing with back or outside the dialog goes to the cancel listener.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Request codes map straight to sound types; an empty grantResults array means the
            // request was cancelled, and nothing is set then.
            case SET_RINGTONE_PERMISSION_CODE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case SET_NOTIFICATION_PERMISSION_CODE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case SET_ALARM_PERMISSION_CODE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Parked values are cleared after every result, including codes passed to the superclass.
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Parks the request and explains why write-settings access is needed; only the positive button
     * opens the system screen, and onActivityResult continues from there.
     */
    private void requestWriteSettings(int permissionCode, int trackIndex) {
        pendingPermissionType = permissionCode;
        pendingTrackIndex = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                            case Dialog.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI is written out in full and must name this app's
                                // own package for the settings screen to open for it.
                                intent.setData(Uri.parse("package:com.mivorio.dev540689.app529331"));
                                startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_CALLBACK_CODE);
                                //no return - wait for onActivityResult
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    private boolean canWriteSettings() {
        // Before API 23 the write-settings permission is granted at install time, so the check
        // passes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Clears the fetch state and posts to the UI thread, where the progress dialog is removed and
     * the info dialog is filled from the item and the stream data.
     */
    private void fetchTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        metadataTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // A null result, or the very object ShoutcastInfo.empty returns (compared by
                    // reference), shows only the track title and no stream section.
                    if (info == null || info == ShoutcastInfo.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String linebreak = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            // Example: title "Radio" with song "Hit" gives "Radio", two line
                            // separators, then "Hit"; the stream section stacks status, listeners,
                            // peak, maximum and bitrate lines, with a non-zero status read as
                            // online.
                            trackInfoTitle = item.title + linebreak + linebreak + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + linebreak
                                + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + linebreak
                                + getString(R.string.metadata_peak_listeners, info.peakListeners) + linebreak
                                + getString(R.string.metadata_max_listeners, info.maxListeners) + linebreak
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    // Streams carry no tag data, so artist, album and year are blanked and
                    // onPrepareDialog hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isDifferentFromLastHtml(item.uri);
                }
            });
        }
    }

    private boolean isDifferentFromLastHtml(String url) {
        return (url != null) && !url.equals(lastBadHtml);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        LayoutInflater li;
        View layout;
        switch (id) {
            // Cancelling the progress dialog cancels a running fetch and removes the dialog, so
            // the next showDialog builds it anew.
            case DIALOG_GETTING_TRACK_INFO:
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return dialog;
            case DIALOG_TRACK_INFO:
                li = LayoutInflater.from(this);
                layout = li.inflate(R.layout.audio_track_info, null);
                // The inflated view is kept for onPrepareDialog and onSaveInstanceState, which
                // look up its child views.
                trackInfoView = layout;

                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                    .setView(layout)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Both OK and cancel clear the flag, which stops a later save or
                            // recreation from reopening the dialog.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    }).create();
                return dialog;
            default:
                break;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView titleText, artistText, albumText, shoutcastText, yearText, descriptionText;
        View heading, line;

        switch (id) {
            case DIALOG_GETTING_TRACK_INFO:
                // Chooses the metadata source: live streams use RemoteMetadataTask unless the URL
                // is the last failed one, asset tracks use AssetMetadataTask, and other items use
                // FileInfoTask on the URI.
                final AudioItem selectedItem = pendingItem;
                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        if (isDifferentFromLastHtml(selectedItem.uri)) {
                            pendingItem = selectedItem;
                            metadataTask = new RemoteMetadataTask(new RemoteMetadataTask.Listener() {
                                @Override
                                public void onShoutcastInfo(ShoutcastInfo info) {
                                    fetchTrackInfo(selectedItem, info);
                                }

                                @Override
                                public void onError(String url, int code) {
                                    // Only codes -3 and -1 mark the URL as failed; any other error
                                    // code leaves it free to be fetched again.
                                    if (code == -3 || code == -1) {
                                        lastBadHtml = url;
                                    }
                                }
                            });
                            ((RemoteMetadataTask) metadataTask).execute(selectedItem.uri);
                        }
                        else {
                            fetchTrackInfo(selectedItem, ShoutcastInfo.empty());
                        }
                    }
                    else {
                        pendingItem = selectedItem;
                        TrackInfoCallback callback = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                // A null result gives empty strings, which hide the artist, album
                                // and year sections.
                                final String artist = info != null ? info.artist : "";
                                final String album = info != null ? info.album : "";
                                final String year = info != null ? info.year : "";
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            metadataTask = null;
                                            pendingItem = null;
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            trackInfoTitle = selectedItem.title;
                                            trackInfoArtist = artist;
                                            trackInfoAlbum = album;
                                            trackInfoYear = year;
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = selectedItem.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        };
                        if (selectedItem.isAsset()) {
                            metadataTask = new AssetMetadataTask(callback);
                            try {
                                String filePath = selectedItem.uri;
                                // Example: folder "Audio95250/playlist_0" and URI "a.mp3" open
                                // "Audio95250/playlist_0/a.mp3" from the assets; with no folder
                                // the URI is used as it stands.
                                String folderName = playlist != null ? playlist.folder : null;
                                if (folderName != null && !"".equals(folderName)) {
                                    filePath = folderName + "/" + filePath;
                                }
                                ((AssetMetadataTask) metadataTask).execute(getAssets().openFd(filePath));
                            } catch (IOException ex) {
                                ex.printStackTrace();
                                metadataTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            fetchTrackInfo(selectedItem, ShoutcastInfo.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            metadataTask = new FileInfoTask(callback);
                            ((FileInfoTask) metadataTask).execute(selectedItem.uri);
                        }
                    }
                }
                else {
                    // Without a pending item there is nothing to fetch; removal is posted so it
                    // runs after the current showDialog call has returned.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
            case DIALOG_TRACK_INFO:
                // Each section appears with its heading and divider only when its text is
                // non-empty; an empty title falls back to the no-title string.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (titleText != null) {
                            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                                titleText.setText(trackInfoTitle);
                            } else {
                                titleText.setText(getString(R.string.track_has_no_title));
                            }
                        }
                        heading = trackInfoView.findViewById(R.id.artist_heading);
                        line = trackInfoView.findViewById(R.id.artist_line);
                        artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (heading != null) heading.setVisibility(View.VISIBLE);
                            if (line != null) line.setVisibility(View.VISIBLE);
                            if (artistText != null) {
                                artistText.setText(trackInfoArtist);
                                artistText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) heading.setVisibility(View.GONE);
                            if (line != null) line.setVisibility(View.GONE);
                            if (artistText != null) artistText.setVisibility(View.GONE);
                        }
                        heading = trackInfoView.findViewById(R.id.album_heading);
                        line = trackInfoView.findViewById(R.id.album_line);
                        albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (heading != null) heading.setVisibility(View.VISIBLE);
                            if (line != null) line.setVisibility(View.VISIBLE);
                            if (albumText != null) {
                                albumText.setText(trackInfoAlbum);
                                albumText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) heading.setVisibility(View.GONE);
                            if (line != null) line.setVisibility(View.GONE);
                            if (albumText != null) albumText.setVisibility(View.GONE);
                        }
                        heading = trackInfoView.findViewById(R.id.year_heading);
                        line = trackInfoView.findViewById(R.id.year_line);
                        yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (heading != null) heading.setVisibility(View.VISIBLE);
                            if (line != null) line.setVisibility(View.VISIBLE);
                            if (yearText != null) {
                                yearText.setText(trackInfoYear);
                                yearText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) heading.setVisibility(View.GONE);
                            if (line != null) line.setVisibility(View.GONE);
                            if (yearText != null) yearText.setVisibility(View.GONE);
                        }
                        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        line = trackInfoView.findViewById(R.id.shoutcast_line);
                        shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (heading != null) heading.setVisibility(View.VISIBLE);
                            if (line != null) line.setVisibility(View.VISIBLE);
                            if (shoutcastText != null) {
                                shoutcastText.setText(trackInfoShoutcast);
                                shoutcastText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) heading.setVisibility(View.GONE);
                            if (line != null) line.setVisibility(View.GONE);
                            if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                        }
                        heading = trackInfoView.findViewById(R.id.description_heading);
                        line = trackInfoView.findViewById(R.id.description_line);
                        descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (heading != null) heading.setVisibility(View.VISIBLE);
                            if (line != null) line.setVisibility(View.VISIBLE);
                            if (descriptionText != null) {
                                descriptionText.setText(trackInfoDescription);
                                descriptionText.setVisibility(View.VISIBLE);
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                   // The scroll is posted so it runs after layout, when the
                                   // restored offset can be reached.
                                   scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (heading != null) heading.setVisibility(View.GONE);
                            if (line != null) line.setVisibility(View.GONE);
                            if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            default:
                break;
        }
    }


    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // The result code is ignored; canWrite is checked directly, and a parked request goes on
        // to the storage-permission step.
        if (requestCode == WRITE_SETTINGS_PERMISSION_CALLBACK_CODE) {
            if (canWriteSettings()) {
                if ((pendingPermissionType != -1) && (pendingTrackIndex != -1)) {
                    setSoundWithPermission(pendingPermissionType, pendingTrackIndex);
                }
            }
            else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * checks if there is telephony support
     */
    private boolean hasTelephony() {
        TelephonyManager tm;
        tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // PHONE_TYPE_NONE means the device has no phone radio; a missing TelephonyManager counts
        // as having one.
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }


    /**
     * Sets a track of the playlist as a device sound of the specified type.
     * The valid types are TYPE_RINGTONE, TYPE_NOTIFICATION, or TYPE_ALARM
     *
     * @param index index of the item in the playlist
     * @param soundType TYPE_RINGTONE | TYPE_NOTIFICATION | TYPE_ALARM
     */
    private void setRingtoneOrSound(int index, int soundType) {
        // Checks run in order: external storage mounted, playlist present, index valid, not a live
        // stream, and telephony present for ringtones; the first failure shows a toast and stops.
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                            Toast.LENGTH_LONG).show();
                    return;
                }
                if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                // SetRingtoneService does the work from the item, the playlist folder and the
                // sound type; its outcome comes back as a local broadcast to SetRingtoneReceiver.
                Intent service = new Intent(this, SetRingtoneService.class);
                service.putExtra("com.mivorio.dev540689.app529331.SetRingtoneService.AUDIO_ITEM", (Parcelable) item);
                service.putExtra("com.mivorio.dev540689.app529331.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                service.putExtra("com.mivorio.dev540689.app529331.SetRingtoneService.RINGTONE_TYPE", soundType);
                startService(service);
            }
            else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private String getSoundTypeName(int soundType) {
        // Only the three RingtoneManager types are accepted; callers pass only those, and any
        // other value throws.
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
    }

    /**
     * Checks if external storage is available
     *
     * @return True if external storage is mounted read/write, false otherwise
     */
    private static boolean isExternalStorageMounted() {
        // Only MEDIA_MOUNTED counts; a read-only mount fails this check.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Adds a bracketed detail list to the title and appends the URI when the item shows its URL.
     * Example: title "Song", artist "Band", no album, year "1999" gives "Song (Band, 1999)"; with
     * no title the URI alone is used, and the result is always wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    title = title + " (";
                    if (hasArtist) {
                        title = title + (artist);
                        if (hasAlbum) {
                            title = title + ", " + (album);
                        }
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasAlbum) {
                        title = title + (album);
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasYear) {
                        title = title + (year);
                    }
                    title = title + ")";
                }
                if (item.showsUrl()) {
                    text = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    text = title;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    @Override
    public void onClick(View v) {
        if (v == null) return;

        int id = v.getId();
        // Play restarts the current index of this playlist (0 with no playlist) and hands the
        // playlist to the service first.
        if (id == R.id.play) {
            if (audioService != null) {

                audioService.setPlaylist(playlist);
                audioService.playerType = 0;

                final Intent startPlaybackIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                startPlaybackIntent.putExtra("com.mivorio.dev540689.app529331.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                startPlaybackIntent.putExtra("com.mivorio.dev540689.app529331.extra.PLAYER_TYPE", 0);
                startService(startPlaybackIntent);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Audio", "Play", "Audio95250");
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.prev) {
            // When the service holds this playlist, prev and next go to the service; otherwise
            // only the local index moves and the list redraws, with no playback started.
            if (isPlaylistPlaying()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(Audio95250.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            if (isPlaylistPlaying()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(Audio95250.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // The shuffle button toggles between the two modes and shows a status toast.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
            // toast for each step.
            switch (repeatMode) {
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
     * Defines callbacks for service binding, passed to bindService()
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {

        // Stores the service, refreshes the controls, blinks the time if this playlist is paused,
        // then reconciles playlists: an empty service gets ours, and a service holding the same
        // playlist has its instance adopted so both sides share one index and state.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            updatePlaybackUi();
            isSeekUpdateEnabled();

            if (audioService != null && isPlaylistPlaying()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    startTitleBlink();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setCachingEnabled(isCacheSyncEnabled());
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // From here on the field and the service refer to one Playlist object, so
                    // index changes on either side are seen by both.
                    playlist = servicePlaylist;
                    audioService.playerType = 0;
                    audioService.setCachingEnabled(isCacheSyncEnabled());
                    isCacheSyncEnabled();

                    PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (playlistAdapter != null) playlistAdapter.setPlaylist(servicePlaylist);
                }
                isCacheSyncEnabled();
                // Unlike refreshPlaylistView, a pending autoPlayTrack here plays whatever state
                // the service is in; startPlayback still needs the service stopped, or paused on
                // another playlist.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPlayback = false;
                }
                else if (startPlayback) {
                    boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                        playTrack(0);
                    }
                    startPlayback = false;
                }
            }
            // Indicators are refreshed from the stored modes even when no playlist is present.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Defines callbacks for binding to the audio cache service
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

      // Selects the shared cache file and merges in this activity's own cache file on connect.
      @Override
      public final void onServiceConnected(ComponentName className, IBinder service) {
        cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
        cacheBound = true;

        cacheService.selectCache("audio_cache.dat");
        cacheService.loadAndMerge("Audio95250_cache.dat");
        isCacheSyncEnabled();
      }

      @Override
      public void onServiceDisconnected(ComponentName arg0) {
        cacheBound = false;
        playlistTaskRunner = null;
        isCacheSyncEnabled();
      }
    };

    /** Blinks the current playback time while playback is paused */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Each tick applies the current flag and then flips it, so the label alternates between
        // shown and hidden; resetTitleBlink stops the timer and forces it visible.
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (titleBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /** Updates the seek bar and the current time once a second while playing */
    private Runnable seekUpdater = new Runnable() {
        @Override
        public void run() {
            // Reposts itself after 1000 ms only while the service is playing, so pausing or
            // stopping ends the chain; a position of -1 is shown as "0:00".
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
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekUpdater, 1000L);
                    }
                    return;
                }
                isSeekUpdateEnabled();
            }
        }
    };

    /**
     * Registered in onStart for the service's state, position, now-playing, track and error
     * broadcasts; every broadcast is dropped unless the service holds this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistPlaying()) { return; }
            AudioService.PlaybackState state;
            if ("com.mivorio.dev540689.app529331.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev540689.app529331.extra.STATE");
                intent.getIntExtra("com.mivorio.dev540689.app529331.extra.PLAYER_TYPE", 0);
                state = AudioService.PlaybackState.valueOf(stateName);
                // Playing shows pause and stops the blink, Paused shows play and starts the blink,
                // Stopped resets the seek bar and clears a real title, Preparing shows the
                // service's title; afterwards the list redraws so the rows follow the state.
                switch (state) {
                    case Playing:
                        isPlaybackUiEnabled();
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        resetTitleBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        resetTitleBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            else if ("com.mivorio.dev540689.app529331.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The seek bar moves only once updatePlaybackUi has found it.
                    int position = intent.getIntExtra("com.mivorio.dev540689.app529331.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                    return;
                }
                isSeekUpdateEnabled();
                return;
            }
            else if ("com.mivorio.dev540689.app529331.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingTextEnabled();
                String text = intent.getStringExtra("com.mivorio.dev540689.app529331.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track string; non-empty text that arrives while the
                // service is stopped and a real title is showing clears the title instead.
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
                return;
            }
            else if ("com.mivorio.dev540689.app529331.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev540689.app529331.broadcast.ERROR".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev540689.app529331.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheSyncEnabled();
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev540689.app529331.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev540689.app529331.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }



    /**
     * Applies the manager's playlist results: LOADED and EXPANDED install its current playlist,
     * NOT_LOADED falls back to an expansion, and an expansion error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev540689.app529331.Audio95250.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the field is replaced, because it compares the service's
                // playlist with the old one.
                boolean shouldResyncService = (
                        audioService != null
                                && (
                                (audioService.getPlaylist() == null)
                                        || audioService.getPlaylist().isSamePlaylist(playlist)
                        )
                );
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist newPlaylist = Audio95250_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // Modes from preferences override whatever the loaded file carried.
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // A loaded playlist is saved again right away; the expanded branch does not
                    // need this because the expansion request already asks for a save.
                    savePlaylist();
                    if (shouldResyncService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }

                    isPlaybackUiEnabled();
                    updatePlaybackUi();
                    isSeekUpdateEnabled();

                    if (audioService != null && isPlaylistPlaying()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            startTitleBlink();
                        }
                    }
                    isCacheSyncEnabled();
                }
            }
            else if ("com.mivorio.dev540689.app529331.Audio95250.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("com.mivorio.dev540689.app529331.Audio95250.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean shouldResyncService = (
                        audioService != null
                                && (
                                (audioService.getPlaylist() == null)
                                        || audioService.getPlaylist().isSamePlaylist(playlist)
                        )
                );
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist newPlaylist = Audio95250_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (shouldResyncService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    isCacheSyncEnabled();
                }

                // The spinner is hidden even when the manager has no playlist to hand over.
                hideRefreshAction();
            }
            else if ("com.mivorio.dev540689.app529331.Audio95250.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev540689.app529331.Audio95250.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        case ERROR_LOADING:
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
     * Hands a newly loaded playlist to the audio service, keeping the service's current track
     * when the service was playing a playlist with the same tracks.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // In both callers the playlist field already equals newPlaylist, so an equal service list
        // skips straight to copying the playback state; a service holding a different playlist
        // keeps it, and the method returns.
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                if (!serviceList.isEqualTo(playlist)) {
                    if (!serviceList.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when it still points at its current item;
                    // otherwise the item is looked up in the new list, first as an object and then
                    // by URI. Example: service index -1 with current item X at position 5 in the
                    // new list sets index 5.
                    int index = serviceList.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            index = newPlaylist.indexOf(serviceItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied so the rows show the real state before
                // the list is handed over.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            // Swaps the refresh icon for a progress view; without the menu yet, the request is
            // remembered for onCreateOptionsMenu.
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress_action);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            // A null action view restores the plain refresh icon.
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Looks the seek bar up again on each call; if the layout lacks one, nothing changes at all.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // When the service holds this playlist the bar is enabled, sized to the duration and
            // positioned, and the title is refreshed only when no title view is cached, no status
            // is set, or the no-track text is shown.
            if (audioService != null && isPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    // A duration of -1 is shown as "0:00".
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // User drags seek the service only while it still holds this playlist; the time
                // label follows the drag in either case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            // Idle state: disabled bar at 0, play button, zero times, the no-track title, no
            // blinking and a redrawn list.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            resetTitleBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void loadPlaylistFromFile(long maxAge) {
        // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; maxAge travels with the
        // request in milliseconds.
        Intent loadIntent = new Intent(LOAD_SERVICE, null, this, Audio95250_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        loadIntent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    private void savePlaylist() {
        Intent saveIntent = new Intent(SAVE_SERVICE, null, this, Audio95250_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The playlist is published to the manager before the save request is sent.
        Audio95250_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Exactly one of play and pause is visible; pause shows only when playing and the service
        // holds this playlist, so a service busy with another playlist leaves play showing.
        boolean showPause = playing && isPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            // SHUFFLE only changes the tint to primary; SEQUENTIAL and any other mode restore the
            // shuffle icon with the secondary tint.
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
                    break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            // OFF uses the plain icon with the secondary tint; ONE_TRACK switches to the
            // repeat-one icon and ALL_TRACKS to the plain icon, both tinted primary.
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showStatusToast(String message) {
        if (message != null && message.length() > 0) {
            // The toast is created once with empty text and later reused by changing its text.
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
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTrackTitle(String text) {
        // statusText is updated even when the view is missing; it is saved with the instance state
        // and compared against the no-track string elsewhere.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void resetTitleBlink() {
        // Acts only once the current-time view has been looked up, which setCurrentTimeText does
        // on first use.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startTitleBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private boolean cachedFileExists(String fileName) {
        // Null or empty names, or a missing cache service, count as not cached; otherwise the
        // service's path for the name is checked on disk.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getItemPath(fileName)).exists();
    }

    private static boolean isPlaybackUiEnabled() {
        return true;
    }

    private static boolean isSeekUpdateEnabled() {
        return false;
    }

    private static boolean isNowPlayingTextEnabled() {
        return true;
    }

    /**
     * Its result turns caching off where onServiceConnected passes it to setCachingEnabled.
     */
    private static boolean isCacheSyncEnabled() {
        return false;
    }

    /**
     * Empty override; the superclass version is not called.
     */
    @Override
    protected void onUserLeaveHint() {}


    /* Custom controllers */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Must be set before execute, since doInBackground dereferences it right away.
         */
        Audio95250 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            // Runs off the UI thread, matching each playlist item's cache record against the files
            // on disk and the service's playback state, and returns whether any record changed so
            // onPostExecute knows to redraw.
            boolean cacheChanged = false;

            Playlist myPlaylist = activity.playlist;
            // With no playlist or no cache service nothing is checked, and the result is false.
            if (myPlaylist == null || activity.cacheService == null) {
                if (activity.playlist != null) {
                    AudioCacheService myCacheService = activity.cacheService;
                }
                return new Boolean(cacheChanged);
            }
            // hasStorage gates the file-existence checks; hasReader gates restarting queued
            // downloads.
            boolean hasStorage = FileUtils.isExternalStorageAvailable();
            boolean hasReader = FileUtils.isExternalStorageMounted();
            if (activity.audioService != null) {
                boolean hasSource = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                // Without the service holding this playlist an empty item stands in, so no row
                // counts as current.
                AudioItem current = hasSource ? activity.audioService.getCurrentItem() : AudioItem.empty();
                String url;
                boolean isCurrent;
                CacheItem item;
                CacheItem.CacheState state;
                AudioItem item1;
                final int size = activity.playlist.size();
                for (int i = 0; i < size; i++) {
                    // Cancellation is checked before each item, so a cancel returns the changes
                    // made so far.
                    if (isCancelled()) return new Boolean(cacheChanged);
                    item1 = activity.playlist.getItem(i);
                    if (item1 != null) {
                        url = item1.uri;
                        isCurrent = item1.isSameTrack(current);
                        if (activity.cacheService.isTracked(url)) {
                            item = activity.cacheService.getCacheItem(url);
                            // A downloaded flag whose file is gone is cleared; a DOWNLOADED state
                            // without the flag sets it when the file exists and resets the state
                            // to NONE when it does not.
                            if (item.downloaded) {
                                if (!(hasStorage && activity.cachedFileExists(item.fileName))) {
                                    activity.cacheService.setItemFlag(url, false);
                                    cacheChanged = true;
                                }
                            } else {
                                if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (hasStorage && activity.cachedFileExists(item.fileName)) {
                                        activity.cacheService.setItemFlag(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    cacheChanged = true;
                                }
                            }
                            state = item.state;
                            // Queued items start downloading once storage is mounted, if they are
                            // downloadable and not live; a PLAYING or STREAMING record on a row
                            // that is not current becomes STOPPED.
                            if (hasReader && state == CacheItem.CacheState.QUEUED) {
                                if (item1.isDownloadable() && !item1.type.isLiveStream()) {
                                    activity.cacheService.downloadFile(item1.uri);
                                }
                            } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                if (!(hasSource && isCurrent)) {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    cacheChanged = true;
                                }
                            }
                        }
                        // The current row takes STREAMING or PLAYING from the service, or PAUSED;
                        // a stopped service leaves the record as it is.
                        if (hasSource && isCurrent) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                }
                                cacheChanged = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                cacheChanged = true;
                            }
                        }
                    }
                }
            }
            else {
                // Without a service only the downloaded-file checks run.
                String url;
                CacheItem item;
                AudioItem item1;
                final int size = activity.playlist.size();
                for (int i = 0; i < size; i++) {
                    if (isCancelled()) return new Boolean(cacheChanged);
                    item1 = activity.playlist.getItem(i);
                    if (item1 != null) {
                        url = item1.uri;
                        if (activity.cacheService.isTracked(url)) {
                            item = activity.cacheService.getCacheItem(url);
                            if (item.downloaded) {
                                if (!(hasStorage && activity.cachedFileExists(item.fileName))) {
                                    activity.cacheService.setItemFlag(url, false);
                                    cacheChanged = true;
                                }
                            } else {
                                if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (hasStorage && activity.cachedFileExists(item.fileName)) {
                                        activity.cacheService.setItemFlag(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    cacheChanged = true;
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(cacheChanged);
        }

        @Override
        protected void onPostExecute(Object result) {
            // Runs on the UI thread; a cancelled task or an unchanged cache leaves the list alone.
            Boolean cacheChanged = (Boolean) result;
            if (!isCancelled() && cacheChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

}
