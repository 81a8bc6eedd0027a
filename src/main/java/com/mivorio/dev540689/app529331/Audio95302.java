/*
 * Shows a list of audio tracks, drives an AudioService that plays them, and mirrors the service's
 * state in play/pause buttons, a seek bar, time labels and a title line. The playlist is either
 * built at once from array resources or requested from Audio95302_PlaylistManager, which answers
 * with local broadcasts that replace the activity's playlist and pass it to the service. onStart
 * registers three broadcast receivers and binds to the service; the connection callback adopts or
 * hands over the playlist and runs a one-shot auto-play, and onStop saves, unbinds and
 * unregisters. Menus set shuffle and repeat, share text, and start ringtone, download and
 * track-info flows.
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
 * The activity is its own click listener for the header controls and its own item-click and
 * context-menu listener for PlaylistAdapter, so row taps and long presses come back here as plain
 * row indexes.
 */
public class Audio95302 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Stays -1 until onCreate resolves it through AppInfo; the share paths use it to build the
     * fallback "listening to" text when no track text is available.
     */
    int appId = -1;
    /**
     * A single helper shared by every instance, created once in the static initializer below;
     * isParentReachable asks it with the key "material".
     */
    private static MivorioActivity.ActivityHelper activityHelper;
    static {
        activityHelper = new MivorioActivity.ActivityHelper();
    }

    private static boolean enabled = true;

    /**
     * "Audio".toLowerCase() yields "audio", so this always returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material"); }
    /**
     * The parent class names come from the activity_000_classes string array resource rather than
     * from code, so changing that resource changes what the base class sees.
     */
    @Override public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes); }
    @Override protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio95302_activity_title);
    }
    @Override protected String getActivityTypeForAnalytics() { return "Audio"; }

    /**
     * Empty body with no super call, so nothing happens here when the user leaves the activity
     * through a hint such as Home.
     */
    @Override protected void onUserLeaveHint() { }

    /**
     * Fixed answers to base-class questions: no custom window color, not a detail screen, and a
     * toolbar is shown.
     */
    @Override protected boolean getHandleCustomWindowColor() { return false; }
    @Override protected boolean isDetailActivity() { return false; }
    @Override protected boolean isToolbarEnabled() { return true; }

    /**
     * Inflates audio_main; onCreate looks up the controls stub, buttons and recycler right after
     * super.onCreate, so those ids are expected in the views this layout provides.
     */
    @Override
    protected void setContentView() { setContentView(R.layout.audio_main); }

    /**
     * Each receiver field is non-null exactly while that receiver is registered: onStart creates
     * and registers it only when the field is null, and onStop unregisters it and sets the field
     * back to null.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * onStop cancels this task with interruption and clears the field, so a later start has to
     * create a new task.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Cleared to null when the cache service connection drops.
     */
    private AudioCallbacks cacheHelper;
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    /**
     * The activity's own playlist; it may be replaced by the service's instance when both are the
     * same playlist, or by the instance the playlist manager broadcasts after loading or
     * expanding.
     */
    private Playlist playlist;
    /**
     * The row whose track info is being fetched: set by the track-info context item before
     * showDialog(3), read by onPrepareDialog, cleared when the result is shown, and saved in the
     * bundle under "GettingTrackInfo".
     */
    AudioItem pendingItem;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView totalText;
    private TextView elapsedText;
    private TextView titleText;
    private SeekBar seekBar;
    /**
     * pendingType holds 1, 2 or 3 (ringtone, notification, alarm) and pendingIndex the row, kept
     * across permission dialogs and the write-settings screen; -1 in both means nothing is
     * pending.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;
    /**
     * Filled from the default display's rotation at the end of onCreate; stays -1 if no display is
     * returned.
     */
    private int displayRotation = -1;
    /**
     * Overwritten from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Row to play once the service connects, read from the "AutoPlayTrack" extra only on a fresh
     * launch; -1 means none, and it is reset to -1 after the first attempt whether or not playback
     * started.
     */
    private int autoPlayTrack = -1;

    /**
     * Both colors are recomputed by applyToolbarColors; the shuffle and repeat indicators switch
     * between them to show whether a mode is on.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * Set only when a toolbar swatch other than 0xffffffff arrives; also used as the background of
     * the inflated player controls.
     */
    private int toolbarColor;

    /**
     * A primary value of 0xffffffff is treated as "no usable color", leaving the controls
     * background unchanged, while the text color is passed on in every case so the control tints
     * still update.
     */
    @Override protected void onToolbarSwatchReady(int primary, int text) {
        if (primary != 0xffffffff) {
            toolbarColor = primary;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) controls.setBackgroundColor(toolbarColor);
        }
        applyToolbarColors(text);
    }
    /**
     * 0xffffffff is a marker meaning "take the color from the theme": with it, activeColor becomes
     * the toolbar theme's primary color when R.attr.toolbar_theme resolves, and otherwise keeps
     * its previous value; any other value is used directly, for example 0xff202020 becomes
     * activeColor unchanged.
     */
    private void applyToolbarColors(int color) {
        if (color == 0xffffffff) {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            activeColor = color;
        }
        // inactiveColor starts equal to activeColor, so when the theme attribute cannot be
        // resolved both indicator states are tinted the same.
        inactiveColor = activeColor;
        {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), activeColor);
            }
        }
        // Apply colors to header controls and track info text
        ImageView playBtn = (ImageView) findViewById(R.id.play);
        if (playBtn != null) playBtn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseBtn = (ImageView) findViewById(R.id.pause);
        if (pauseBtn != null) pauseBtn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) title.setTextColor(activeColor);
        TextView time = (TextView) findViewById(R.id.time_current);
        if (time != null) time.setTextColor(activeColor);
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        // Shuffle and repeat indicators use inactive color
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        final TextView total = (TextView) findViewById(R.id.time_total);
        if (total != null) total.setTextColor(activeColor);
    }

    /**
     * Order matters: super.onCreate supplies the layout, the controls stub is inflated before any
     * control lookup, saved state is restored before the playlist decision uses showingTrackInfo,
     * and colors are applied last once all controls exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio95302_activity_title);

        // The controls bar is a ViewStub replaced by music_controls on inflate; NO_ID keeps
        // whatever id the inflated root declares instead of assigning a new one.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            View controlsView = stub.inflate();
            if (controlsView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Set up click handlers for player controls
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        // Play and pause are cached in fields because setPlayPauseVisible toggles them later; the
        // other buttons only need a listener, so they are looked up locally.
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) prev.setOnClickListener(this);

        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) next.setOnClickListener(this);

        ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) indicatorShuffle.setOnClickListener(this);

        ImageButton indicatorRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) indicatorRepeat.setOnClickListener(this);

        // Set up the RecyclerView
        this.recycler = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size tells the RecyclerView that adapter changes never alter its own dimensions,
        // which lets notifyDataSetChanged skip a relayout of the parent.
        this.recycler.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recycler.setLayoutManager(layoutManager);

        // Resolved once; a value already set is kept.
        if (appId == -1) appId = AppInfo.getAppNameResId(this);

        // Restore playback state
        boolean restoringTrackInfo = false;
        // restoringTrackInfo becomes true when the track-info dialog was open or a fetch was in
        // flight; the playlist load below then asks for a maximum age of 0 instead of one day.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            // Every key read here must match the key written in onSaveInstanceState, or the value
            // silently comes back as null, false or 0.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) restoringTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the saved status line back into the title view at once, before the service
            // reconnects.
            if (statusText != null) setTrackTitle(statusText);
            startProgressWhenReady =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction =
                    savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable =
                    savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Check activity parameters
        Intent intent = getIntent();
        // A launch from the notification never triggers auto-play, since the user is returning to
        // playback that is already running.
        boolean fromNotification = false;
        if (intent != null) {
            // Read only on a fresh start, so a rotation or other recreation does not restart the
            // chosen track.
            if (savedInstanceState == null) {
                autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            }
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Example: a fresh launch not from a notification gives true, so the first row plays once
        // the service connects; a recreation or a notification launch gives false.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // Create/load playlist
        if (!Audio95302_PlaylistManager.isLoadingOrExpanding(this)) {
            // When the manager service is already loading or expanding, no second request is sent;
            // its later broadcast delivers the playlist to the receiver.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio95302_track_types, R.array.Audio95302_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 24*60*60*1000 is 86,400,000 ms; when the track-info dialog is showing or being
                // restored, 0 is passed instead.
                long maxAge = !showingTrackInfo && !restoringTrackInfo ? 24*60*60*1000 : 0; // One day
                loadPlaylist(maxAge);
            } else {
                // Non-expandable lists are built synchronously from four parallel array resources,
                // so the adapter can show them at once without waiting for a broadcast.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The folder is prefixed to asset paths when track info is read from assets and is
                // passed to SetRingtoneService, so it must match where the track files live.
                builder.folder = "Audio95302/" + "playlist_32";
                Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this, R.array.Audio95302_track_files,
                        R.array.Audio95302_track_titles,
                        R.array.Audio95302_track_descriptions,
                        R.array.Audio95302_track_types);
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                // The class name serves as the playlist id; the download-and-play intent also
                // carries it as the playlist id extra.
                tracksBuilder.id = getClass().getName();
                playlist = tracksBuilder.build();
                updateList();
            }
        } else {
            // After a recreation the restored expandable and refresh flags are kept; only a fresh
            // start recomputes them from the resources.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio95302_track_types, R.array.Audio95302_track_files);
                needRefreshAction = playlistExpandable;
            }
            // A refresh already under way shows the spinner again; if the menu is not built yet,
            // the request is deferred through startProgressWhenReady.
            if (Audio95302_PlaylistManager.isExpanding(this)) {
                showRefreshButton();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front, even when
        // nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set up ads
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);
        // The rotation is read from the window manager's default display and stored only when a
        // display is returned.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Apply toolbar colors
        applyToolbarColors(0xffffffff);
    }

    /**
     * Reloads the banner into the same container used in onCreate after the base class signals a
     * delayed ad load.
     */
    @Override public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);
    }

    /**
     * True when the track resources need expansion by the playlist manager; it decides whether
     * onRestart reloads, onStop saves and the refresh menu item is kept.
     */
    private boolean playlistExpandable;

    /**
     * Set when the framework asks for a non-configuration instance during recreation and cleared
     * again in every onPause.
     */
    private boolean retainingInstance;

    /**
     * Runs on every start; the null checks stop receivers from being registered twice, and
     * serviceBound together with bindingStarted stops a second bind while one is already pending
     * or active.
     */
    @Override public void onStart() {
        super.onStart();

        // Subscribe to events broadcast by the service
        if (audioServiceReceiver == null) {
            // All five service broadcasts go to one receiver, which ignores them unless the
            // service is playing this activity's playlist.
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev540689.app529331.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev540689.app529331.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev540689.app529331.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev540689.app529331.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev540689.app529331.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev540689.app529331.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev540689.app529331.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev540689.app529331.Audio95302.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev540689.app529331.Audio95302.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev540689.app529331.Audio95302.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev540689.app529331.Audio95302.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev540689.app529331.Audio95302.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
        }

        playerType = PodcastPreferences.getPlayerType(this);
        // Start the service and bind to it
        if (!serviceBound && !bindingStarted) {
            // Marked before bindService returns so an onStart arriving before onServiceConnected
            // does not bind again.
            bindingStarted = true;
            Intent intent = new Intent("com.mivorio.dev540689.app529331.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.mivorio.dev540689.app529331.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Before the connection completes this draws from whatever audioService holds: null on a
        // first start gives the idle "no track" state, while after a stop the last service
        // reference is still used.
        refreshPlaybackUi();
    }

    @Override protected void onRestart() {
        super.onRestart();

        // Load an expandable playlist
        if (playlistExpandable) {
            // Runs only after the activity was stopped; the status decides the action: EXPANDED
            // re-expands, SAVED reloads with a one-day age, and any other status leaves the
            // playlist untouched.
            AdManager.refresh();

            PlaylistStatus status = Audio95302_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = 24*60*60*1000; // One day
                loadPlaylist(maxAge);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override public void onBackPressed() {
        super.onBackPressed();

    }

    /**
     * Stores the list scroll position on every pause so restoreListScroll can return to it after
     * updateList.
     */
    @Override public void onPause() {
        super.onPause();

        saveListState();
        retainingInstance = false;
    }

    @Override public void onStop() {
        super.onStop();

        // Save the playlist
        if (playlistExpandable && !Audio95302_PlaylistManager.isSavingOrExpanding(this)) {
            // Skipped while the manager is already saving or expanding, since it will write the
            // playlist itself.
            savePlaylist();
        }

        // Stop the cache sync task
        if (cacheSyncTask != null) { cacheSyncTask.cancel(true); cacheSyncTask = null; }

        // Unsubscribe from events broadcast by the service
        if (serviceBound) {
            // Both flags are reset so the next onStart binds again; audioService itself is kept
            // and cleared only in onDestroy.
            unbindService(serviceConnection);
            serviceBound = false;
            bindingStarted = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The cached views are dropped so setTrackTitle and refreshPlaybackUi look them up again;
        // a null titleText also forces the next refresh to take the title from the service.
        titleText = null;
        seekBar = null;

        // Removes the spinner and any deferred spinner request so a later menu rebuild does not
        // show a stale refresh animation.
        hideRefreshButton();
    }

    @Override public void onDestroy() {
        // Cancel background tasks before destroying
        if (trackInfoTask != null) {
            // The track-info task is cancelled before super.onDestroy, so its callbacks no longer
            // reach a destroyed activity through the cleared fields.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The framework calls this only while recreating for a configuration change; the flag is
        // cleared again in onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Counterpart of the restore block in onCreate; every key here must match the one read
        // there.
        super.onSaveInstanceState(outState);
        if (pendingItem != null) outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is written only while the track-info dialog is showing; otherwise the
        // key is absent and onCreate reads the default 0.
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
        // Nothing beyond the default; all activity-specific state is restored in onCreate.
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Starts the manager's EXPAND action: the built playlist has no tracks, only the folder,
     * source, modes and id, and the intent carries the resource ids from which the manager builds
     * the tracks; because SAVE_AFTER_EXPANDING is true, the PLAYLIST_EXPANDED handler does not
     * save again.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev540689.app529331.Audio95302.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio95302_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio95302/" + "playlist_32";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        // The manager reads this playlist through its static current-playlist slot, so it must be
        // set before startService.
        Audio95302_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio95302_track_files);
        intent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio95302_track_titles);
        intent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio95302_track_descriptions);
        intent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio95302_track_types);
        intent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.FILENAME",
                "Audio95302_playlist.json");
        intent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        // Shows the spinner until PLAYLIST_EXPANDED or an expanding error arrives.
        showRefreshButton();
    }

    private void updateList() {
        // Creates the adapter only once and afterwards just swaps its playlist, so the view keeps
        // its adapter across reloads.
        if (recycler == null) return;
        if (recycler.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio95302);
            recycler.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }
        // Scrolls to the index saved by saveListState, so reloading the list does not jump back to
        // the top.
        restoreListScroll();

        // First select the startup track from the playlist
        if (playlist == null || audioService == null) return;
        // The one-shot auto-play runs only with both a playlist and a service; otherwise it waits
        // for onServiceConnected, which applies the same rule.
        if (autoPlayTrack >= 0) {
            boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            // Auto-play is allowed only when the service is stopped, or paused on a different
            // playlist; anything already playing, or paused on this same playlist, is left alone.
            // Example: autoPlayTrack 3 with the service stopped plays row 3, then autoPlayTrack
            // becomes -1.
            if (audioService.isStopped() ||
                    (audioService.isPaused() && !samePlaylist)) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else if (autoPlayPending) {
            boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() ||
                    (audioService.isPaused() && !samePlaylist)) {
                playTrack(0);
            }
        } else {
            // With nothing pending there is nothing to clear.
            return;
        }
        // Reached after either branch, so the pending flag is dropped even when the service was
        // busy and nothing started.
        autoPlayPending = false;
    }

    @Override
    public final void onItemClick(int index) {
        // A negative index such as -1 is ignored, so the tap changes nothing.
        if (index < 0) return;

        // First select the specified track from the playlist
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Audio", "Play", "Audio95302");
    }

    /**
     * The current index is set on the local playlist first, then the row is read through the
     * adapter, so the index must be an adapter position; the service gets the playlist and a play
     * intent only when both the row and the service exist.
     */
    private void playTrack(int index) {
        // Change the current track
        if (playlist != null) playlist.setCurrentIndex(index);
        PlaylistAdapter adapter = (PlaylistAdapter) this.recycler.getAdapter();
        AudioItem track = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            // Every path that hands this playlist to the service also sets playerType to 0 and
            // turns caching off before starting playback.
            audioService.playerType = 0;
            audioService.setCachingEnabled(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev540689.app529331.extra.TRACK_INDEX", index);
            startService(intent);

            // Get actual values from service immediately
            titleText = null;
            // serviceBound is false while audioService is still set only after
            // onServiceDisconnected; the play intent is then used to bind again, and the refresh
            // follows from onServiceConnected.
            if (!serviceBound) {
                bindingStarted = true;
                bindService(intent, serviceConnection, BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    // Repeat/shuffle mode management
    private SharedPreferences getPrefs() {
        // A named file separate from the activity's own getPreferences file; it holds the
        // REPEAT_MODE and PLAYLIST_MODE keys.
        return getSharedPreferences("com.mivorio.dev540689.app529331.AudioActivity",
                Context.MODE_PRIVATE);
    }
    /**
     * Updates the service, the local playlist, the indicator and the saved preference in that
     * order; commit writes synchronously, so getRepeatMode sees the new value at once.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String feedbackText) {
        if (audioService != null) audioService.setRepeatMode(mode);
        if (playlist != null) playlist.repeatMode = mode;
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (feedbackText != null && feedbackText.length() > 0) showToast(feedbackText);
    }
    /**
     * The local playlist is reshuffled whenever SHUFFLE is chosen; the service's playlist is
     * shuffled only when hasSameOrder says its order differs, so a list whose order already
     * matches is not shuffled a second time.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String feedbackText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
        }
        Playlist activePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (activePlaylist != null) {
            activePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean samePlaylist = playlist != null ? activePlaylist.hasSameOrder(playlist) : false;
                if (!samePlaylist) activePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (feedbackText != null && feedbackText.length() > 0) showToast(feedbackText);
    }
    /**
     * The saved preference always wins when the preferences file is available, because
     * getSavedRepeatMode falls back to OFF rather than null; the playlist and service fallbacks
     * apply only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = getSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) mode = playlist.repeatMode;
            else if (audioService != null) mode = audioService.getRepeatMode();
            else mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = getSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) mode = playlist.shuffleMode;
            else if (audioService != null) mode = audioService.getShuffleMode();
            else mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }
    /**
     * A stored name that is not a RepeatMode constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString(
                    "REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return mode;
    }
    /**
     * Same lookup as the repeat mode under the PLAYLIST_MODE key, defaulting to SEQUENTIAL; an
     * unknown stored name makes valueOf throw.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString(
                    "PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return mode;
    }
    /**
     * Redraws both indicators from the effective modes; called after the service connects and
     * after a playlist arrives.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }
    // Playlist scroll position management
    private void restoreListScroll() {
        // Uses the activity's own preferences file, not the mode file; with no saved value the
        // list scrolls to row 0.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }
    private void saveListState() {
        if (layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, for
            // example on an empty list, and that is stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) index = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        // Alongside the scroll index, the playlist's playback state name and
                        // current index are written when a playlist exists.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }
    // Options menu
    private MenuItem refreshMenuItem;
    /**
     * Decides whether the refresh item stays in the options menu; it is true for expandable
     * playlists.
     */
    private boolean needRefreshAction;

    /**
     * The share item is forced into the action bar when showShareAction is set and removed
     * otherwise; the refresh item is removed unless needRefreshAction, and a spinner requested
     * before the menu existed is applied now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            final MenuItem shareItem = menu.findItem(R.id.share);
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
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshButton();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Calls a three-argument overload on the base class instead of the framework's
        // single-argument version.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry matching the current shuffle mode: SEQUENTIAL checks "off", and
        // any other mode checks "on".
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode currentMode = getShuffleMode();
                int currentShuffleModeId = currentMode == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                MenuItem modeItem = submenu.findItem(currentShuffleModeId);
                if (modeItem != null) modeItem.setChecked(true);
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                // ONE_TRACK and ALL_TRACKS have their own items; OFF and any other value fall back
                // to the "off" item.
                Playlist.RepeatMode currentMode = getRepeatMode();
                int currentRepeatModeId = R.id.repeat_mode_off;
                switch (currentMode) {
                    case ONE_TRACK: currentRepeatModeId = R.id.repeat_mode_single; break;
                    case ALL_TRACKS: currentRepeatModeId = R.id.repeat_mode_all; break;
                    default: break;
                }
                MenuItem modeItem = submenu.findItem(currentRepeatModeId);
                if (modeItem != null) modeItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // A case that sets handled to false still runs its own work and then also lets the base
        // class see the item.
        boolean handled = true;

        switch (item.getItemId()) {
            // The shuffle cases change the mode and then pass the item on to the base class as
            // well.
            case R.id.shuffle_mode_off: setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null); handled = false; break;
            case R.id.shuffle_mode_on: setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null); handled = false; break;
            case R.id.repeat_mode_off:
                // Repeat changes apply only while a playlist exists; without one the item goes to
                // the base class unchanged.
                if (playlist != null) setRepeatMode(Playlist.RepeatMode.OFF, null);
                else handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else handled = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else handled = false;
                break;
            case R.id.share:
                // Prefers the service's now-playing text, skipping it when it equals the no-track
                // string, and appends the item URI when showsUrl allows; without a service track
                // it uses the local current item; an empty result falls back to the app name.
                String shareString = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        shareString = getString(R.string.listening_to, title);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.showsUrl()) {
                        if (shareString.length() > 0) shareString += " ";
                        shareString += item1.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareString = getListeningToText(playlist.getCurrentItem());
                }
                if (shareString.length() == 0) shareString = getString(R.string.listening_to,
                        AppInfo.getAppName(this, appId));
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareString);
                startActivity(intent);
                break;
            case R.id.stop:
                // Stop playback
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
                break;
            case R.id.goto_current_track:
                // Always answers with the "no current track" toast, whatever is playing.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                // The scroll position is saved first so the list can return to the same row after
                // the expanded playlist replaces it.
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Audio", "Refresh", "Audio95302");
                break;
            default:
                handled = false;
                break;
        }

        // If our custom handling didn't handle this item, call the base class
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True only when the service exists and isSamePlaylist matches the service's playlist to the
     * local one; most UI updates and the prev/next routing depend on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }
    // Context menu
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int index) {
        // The group id of each item encodes the action and the item id carries the row index,
        // which onContextItemSelected reads back; invalid rows get no menu at all.
        if (playlist == null || !playlist.isValidIndex(index))
            return;

        AudioItem item = playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Track info is offered only when the row resolves to an item.
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry appears only on devices that report telephony, matching the check in
        // setRingtone.
        if (ringtoneEnabled && hasTelephony()) menu.add(1, index, 0,
                R.string.audio_context_menu_ringtone);
        if (notificationEnabled) menu.add(2, index, 0,
                R.string.audio_context_menu_notification_sound);
        if (alarmEnabled) menu.add(3, index, 0,
                R.string.audio_context_menu_alarm_sound);
        if (shareEnabled) menu.add(4, index, 0,
                R.string.audio_context_menu_share);
    }
    /**
     * item.getItemId() holds the row index, and -1 goes straight to the base class; the group id
     * selects the action, and groups 11 to 19 cover download, cache and playback actions for the
     * row.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        int position = item.getItemId();
        if (position == -1) return super.onContextItemSelected(item);
        switch (item.getGroupId()) {
            case 1: // Use for ringtone
                if (ringtoneEnabled) {
                    // Write-settings access is checked before storage: without it the settings
                    // screen is opened first, and onActivityResult continues to the storage
                    // request afterwards.
                    if (canWriteSettings()) requestStoragePermission(1, position);
                    else requestWriteSettingsPermission(1, position);
                }
                break;
            case 2: // Use for notification sound
                if (notificationEnabled) {
                    if (canWriteSettings()) requestStoragePermission(2, position);
                    else requestWriteSettingsPermission(2, position);
                }
                break;
            case 3: // Use for alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings()) requestStoragePermission(3, position);
                    else requestWriteSettingsPermission(3, position);
                }
                break;
            case 6: // Show track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // The item is stored before showDialog(3), because onPrepareDialog for
                        // that dialog reads pendingItem to start the fetch.
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            case 4: // Share title and URL for this track
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String shareString = getListeningToText(audioItem);
                            if (shareString.length() == 0) {
                                shareString = getString(R.string.listening_to, AppInfo.getAppName(this, appId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareString);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) startActivity(intent);
                }
                break;
            // Builds a PendingIntent that plays this row through AudioService when the download
            // finishes, carrying the row index, player type, playlist id, manager action prefix,
            // optional title and a PendingIntent that reloads the saved playlist file.
            case 11: // Download track and play it when cached
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null && trackItem.isDownloadable()
                            && !trackItem.type.isLiveStream()) {
                        // Distinct request codes from IdGenerator keep PendingIntents for
                        // different tracks apart, since intent extras do not count toward
                        // PendingIntent identity.
                        int requestCode = IdGenerator.next();
                        // A local snapshot of the playlist field, used for the id extra below.
                        Playlist playlist = this.playlist;
                        String message = trackItem.title;
                        Intent playIntent = new Intent(
                                "com.mivorio.dev540689.app529331.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev540689.app529331.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev540689.app529331.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.mivorio.dev540689.app529331.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev540689.app529331.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio95302_PlaylistManager.getActionPrefix());
                        if (message != null && !message.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev540689.app529331.extra.TITLE", message);
                        }
                        Intent listIntent = Audio95302_PlaylistManager.createLoadIntent(
                                this, "Audio95302_playlist.json");
                        playIntent.putExtra("com.mivorio.dev540689.app529331.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), listIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(
                                this, requestCode, playIntent, 0);
                        if (pendingIntent != null) {
                            // A bound cache service takes the request directly; otherwise
                            // AudioCacheService is started with the DOWNLOAD action and the same
                            // PendingIntent as the autoplay target.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(trackItem.uri, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "com.mivorio.dev540689.app529331.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra(
                                        "com.mivorio.dev540689.app529331.extra.FROM_URI",
                                        trackItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev540689.app529331.extra.AUTOPLAY",
                                        true);
                                downloadIntent.putExtra(
                                        "com.mivorio.dev540689.app529331.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent("Audio", "Play", "Audio95302");
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Same download path as above but with AUTOPLAY false and no play intent, so the file
            // is only stored.
            case 12: // Download track file to device
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null && trackItem.isDownloadable()
                            && !trackItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(trackItem.uri);
                        } else {
                            Intent downloadIntent = new Intent(
                                    "com.mivorio.dev540689.app529331.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            downloadIntent.putExtra(
                                    "com.mivorio.dev540689.app529331.extra.FROM_URI",
                                    trackItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev540689.app529331.extra.AUTOPLAY",
                                    false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            case 13: // Cancel track file download
                // Cancelling needs the bound cache service; without it this does nothing.
                if (playlist != null && audioCacheService != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null) {
                        audioCacheService.cancelDownload(trackItem.uri);
                    }
                }
                break;
            case 14: // Play track file
                // Plays the row like a normal tap, whether or not a cached file exists.
                playTrack(position);

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Audio", "Play", "Audio95302");
                break;
            case 15: // Play track
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Audio", "Play", "Audio95302");
                break;
            case 16: // Pause playback
                // Pause is sent only when the row is the current track of the playlist the service
                // is playing; other rows are ignored.
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 0;
                    audioService.setCachingEnabled(false);
                    startService(new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass()));
                }
                break;
            case 17: // Stop playback
                // Same guard as pause: only the service's current row of this playlist can be
                // stopped here.
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 0;
                    audioService.setCachingEnabled(false);
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
                break;
            case 18: // Restart track
                // For the service's current row both playback and the stored progress go back to
                // 0; for other rows only the stored progress is reset, and only when the cache
                // service is bound.
                if (audioService != null && playlist != null) {
                    boolean changedTrack = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 0;
                        audioService.setCachingEnabled(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(
                                    playlist.getItemUri(position), 0);
                        }
                        changedTrack = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(
                                playlist.getItemUri(position), 0);
                        changedTrack = true;
                    }
                    // The adapter is refreshed only when something changed, so rows redraw their
                    // progress.
                    if (changedTrack) {
                        RecyclerView.Adapter adapter = this.recycler.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
                break;
            case 19: // Delete track file from device
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null) {
                        if (audioCacheService != null) {
                            // Deletes through the bound cache service when available; otherwise
                            // starts it with the DELETE action and the item URI.
                            audioCacheService.deleteCachedFile(trackItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.mivorio.dev540689.app529331.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev540689.app529331.extra.FROM_URI", trackItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            default:
                handled = false;
                break;
        }

        // If our custom handling didn't handle this item, call the base class
        return handled || super.onContextItemSelected(item);
    }

    /**
     * The pending fields are set first because both the rationale dialog and
     * onRequestPermissionsResult read them; the type doubles as the permission request code.
     * Example: type 2 with permission already granted calls setRingtone with TYPE_NOTIFICATION and
     * then clears both fields.
     */
    private void requestStoragePermission(final int type, int index) {
        pendingType = type;
        pendingIndex = index;
        // WRITE_EXTERNAL_STORAGE is needed before SetRingtoneService is started.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation first, then request the permission if the user agrees
                showPermissionRationale(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingType is used as the request code, so the result handler
                                // maps it back to ringtone, notification or alarm.
                                ActivityCompat.requestPermissions(Audio95302.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Cancel and any other button drop the pending request, so a later
                                // grant does not act on it.
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Types other than 1, 2 or 3 do nothing here, but the pending fields are still
            // cleared.
            switch (type) {
                case 1: setRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE); break;
                case 2: setRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION); break;
                case 3: setRingtone(pendingIndex, RingtoneManager.TYPE_ALARM); break;
            }
            pendingType = -1;
            pendingIndex = -1;
        }
    }
    /**
     * The same click listener serves both buttons and tells them apart by the which argument; a
     * back-press cancel goes to onCancel.
     */
    private void showPermissionRationale(String message,
            DialogInterface.OnClickListener onClick,
            DialogInterface.OnCancelListener onCancel) {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, onClick)
            .setNegativeButton(android.R.string.cancel, onClick)
            .setOnCancelListener(onCancel)
            .create()
            .show();
    }
    /**
     * The pending fields are cleared after every result, including request codes handled by the
     * base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: { // Use for ringtone
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The stored pendingIndex is used, not data from the result, so the fields
                    // must still hold the request when this runs.
                    setRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: { // Use for notification sound
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: { // Use for alarm sound
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingType = -1;
        pendingIndex = -1;
    }
    /**
     * Opens the system screen for changing system settings for this package with request code 50;
     * onActivityResult picks up the answer.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        pendingType = type;
        pendingIndex = index;
        showPermissionRationale(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI tells the settings screen which app's permission to
                        // show.
                        intent.setData(Uri.parse("package:com.mivorio.dev540689.app529331"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingIndex = -1;
            }
        });
    }
    /**
     * Before API 23 (M) no runtime write-settings permission exists, so this returns true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? Settings.System.canWrite(this)
                : true;
    }
    /**
     * The fetch callbacks may run off the main thread, so the dialog work is posted to the
     * handler; the task and pending item are cleared at once so later calls see no fetch in
     * flight.
     */
    private void showTrackInfo(AudioItem item, ShoutcastInfo info) {
        // Update view
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            final AudioItem fItem = item;
            final ShoutcastInfo fInfo = info;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Show track info as a dialog
                    removeDialog(3);
                    // The fields are filled before showDialog(2) because onPrepareDialog copies
                    // them into the view.
                    Audio95302.applyTrackInfo(Audio95302.this, fItem, fInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewSource(fItem.uri);
                }
            });
        }
    }
    /**
     * Static accessors let the separate listener and runnable classes reach this activity's
     * private state.
     */
    static void showTrackInfo(Audio95302 activity, AudioItem item, ShoutcastInfo info) {
        activity.showTrackInfo(item, info);
    }
    /**
     * Clears the dialog scroll offset and always returns 0.
     */
    static int resetTrackInfoScroll(Audio95302 activity) {
        activity.trackInfoScrollY = 0;
        return 0;
    }
    static AudioItem clearPendingTrackItem(Audio95302 activity) {
        activity.pendingItem = null;
        return null;
    }
    static TrackInfoTask clearTrackInfoTask(Audio95302 activity) {
        activity.trackInfoTask = null;
        return null;
    }
    /**
     * True for a non-null URL that differs from lastBadHtml; onPrepareDialog uses it to skip the
     * network fetch, showing empty info instead when a live stream's URL equals that value.
     */
    private boolean hasNewSource(String url) {
        return url != null && !url.equals(lastBadHtml);
    }
    /**
     * Dialog 2 shows track info and keeps its inflated view in trackInfoView for onPrepareDialog
     * to fill; dialog 3 is an indeterminate progress dialog whose cancel also cancels the fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: // Track info
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Clearing the flag stops onSaveInstanceState from storing the dialog as open.
                    showingTrackInfo = false;
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    showingTrackInfo = false;
                }
            }).create();
                break;
            case 3: // The track info is being retrieved
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                ((ProgressDialog) dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling only cleans up while a fetch exists; after completion
                        // showTrackInfo has already cleared the task.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }
    /**
     * Runs on every showDialog, not only on creation, so dialog 2 is refilled each time and dialog
     * 3 starts a new fetch each time it appears.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: // Track info
                // Fills nothing unless the dialog is meant to be showing and its view has been
                // inflated.
                if (!showingTrackInfo || trackInfoView == null) break;
                TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    // An empty or missing title is replaced by the "no title" string; the other
                    // sections are hidden entirely when their value is empty.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        tv.setText(trackInfoTitle);
                    } else {
                        tv.setText(getString(R.string.track_has_no_title));
                    }
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);

                        // Restore track info scroll position
                        final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // Posting the scroll waits until the text has been laid out, so the saved
                        // offset is not clamped to an empty view.
                        if (scroll != null) {
                            scroll.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }
                break;
            case 3: // The track info is being retrieved
                final AudioItem pending = pendingItem;
                // With no item to look up, for example when the dialog is shown again without a
                // pending request, an error runnable is posted instead.
                if (pending == null) {
                    if (handler != null) {
                        handler.post(new Audio95302TrackInfoErrorRunnable(this));
                    }
                    break;
                }
                if (pending.type.isLiveStream()) {
                    // Internet radio stations support shoutcast metadata
                    if (hasNewSource(pending.uri)) {
                        // Live streams are asked for their metadata over the network unless
                        // hasNewSource rejects the URL, in which case empty info is shown right
                        // away.
                        pendingItem = pending;
                        Audio95302MetadataListener listener = new Audio95302MetadataListener(this, pending);
                        RemoteMetadataTask streamTask = new RemoteMetadataTask(listener);
                        trackInfoTask = streamTask;
                        streamTask.execute(pending.uri);
                    } else {
                        ShoutcastInfo info = ShoutcastInfo.empty();
                        showTrackInfo(pending, info);
                    }
                } else {
                    pendingItem = pending;
                    Audio95302TrackInfoLoadedCallback listener = new Audio95302TrackInfoLoadedCallback(this, pending);
                    // Assets are opened by file descriptor with the playlist folder as prefix;
                    // example: folder "Audio95302/playlist_32" and uri "a.mp3" open
                    // "Audio95302/playlist_32/a.mp3".
                    if (pending.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String url = pending.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                url = folder + "/" + url;
                            }
                            assetTask.execute(getAssets().openFd(url));
                        } catch (IOException e) {
                            // When the asset cannot be opened the fetch state is cleared and a
                            // fallback runnable is posted with the item.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Audio95302TrackInfoFallback(this, pending));
                            }
                        }
                    } else {
                        // Any other item is read as a file or URI by FileInfoTask using the raw
                        // uri.
                        FileInfoTask fileTask = new FileInfoTask(listener);
                        trackInfoTask = fileTask;
                        fileTask.execute(pending.uri);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Created by onCreateDialog for dialog 2 and read by onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    int trackInfoScrollY;
    String trackInfoDescription;
    /**
     * volatile, so a value stored on one thread is visible to hasNewSource reading it on the UI
     * thread.
     */
    volatile String lastBadHtml;
    TrackInfoTask trackInfoTask;
    boolean showingTrackInfo;
    /**
     * Set when the spinner is requested before the refresh menu item exists; onCreateOptionsMenu
     * applies it, and it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Request code 50 comes from the write-settings screen; the storage step runs only if writing
     * is now allowed and both pending fields are still set, otherwise the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingIndex != -1) {
                    requestStoragePermission(pendingType, pendingIndex);
                }
            } else {
                pendingType = -1;
                pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean autoPlayPending;

    // Set ringtone/notification sounds
    private boolean hasTelephony() {
        // A missing TelephonyManager counts as having telephony; only a phone type of NONE reports
        // false.
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * The checks run in this order: mounted storage, a playlist, a valid row, not a live stream,
     * then telephony for ringtones only; passing them all starts SetRingtoneService with the item,
     * folder and type.
     */
    private void setRingtone(int index, int type) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // Unable to set live stream as ringtone, notification, or alarm sound
                        String message = getString(R.string.unable_to_set_live_stream,
                                getTypeName(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else {
                        // Notification and alarm sounds are allowed without telephony; only
                        // TYPE_RINGTONE needs it.
                        if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev540689.app529331.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev540689.app529331.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev540689.app529331.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            // Unable to set ringtone on WiFi only devices
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // Unable to set ringtone, notification, or alarm sound no storage
            String message = getString(R.string.unable_to_set_no_external_storage,
                    getTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Types other than ringtone, notification and alarm throw IllegalArgumentException.
     */
    private String getTypeName(int type) {
        String name = "";
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: name = getString(R.string.ringtone); break;
            case RingtoneManager.TYPE_NOTIFICATION: name = getString(R.string.notification_sound); break;
            case RingtoneManager.TYPE_ALARM: name = getString(R.string.alarm_sound); break;
            default: throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }
    /**
     * Feature switches for the context menu and its handlers; all start enabled and nothing in the
     * shown code changes them.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
    /**
     * Joins whichever of artist, album and year are present with ", " inside parentheses after the
     * title; example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)", and
     * showsUrl then appends a space and the URI.
     */
    private String getListeningToText(AudioItem item) {
        String body = "";
        String title = item != null ? item.title : null;
        if (title != null && title.length() > 0) {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            if (hasArtist || hasAlbum || hasYear) {
                StringBuilder builder = new StringBuilder();
                builder.append(title).append(" (");
                if (hasArtist) {
                    builder.append(artist);
                    if (hasAlbum) {
                        builder.append(", ").append(album);
                        if (hasYear) builder.append(", ").append(year);
                    } else if (hasYear) {
                        builder.append(", ").append(year);
                    }
                } else if (hasAlbum) {
                    builder.append(album);
                    if (hasYear) builder.append(", ").append(year);
                } else if (hasYear) {
                    builder.append(year);
                }
                builder.append(")");
                title = builder.toString();
            }
            body = title;
            if (item.showsUrl()) {
                if (body.length() > 0) body += " ";
                body += item.uri;
            }
        } else if (item != null && item.uri != null && item.uri.length() > 0) {
            body = item.uri;
        }
        String shareString = getString(R.string.listening_to, body);
        return shareString;
    }

    @Override
    public void onClick(View v) {
        // Buttons absent from the switch, for example ids that are not controls, fall through
        // without effect.
        if (v == null) return;
        switch (v.getId()) {
            case R.id.play:
                // Start playback
                if (audioService != null) {
                    // Play hands the playlist to the service first and plays its current index, or
                    // row 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev540689.app529331.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev540689.app529331.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Audio", "Play", "Audio95302");
                }
                break;
            case R.id.pause:
                // Pause playback
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass()));
                }
                break;
            case R.id.stop:
                // Stop playback
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
                break;
            case R.id.prev:
                // Skip to previous track
                if (isPlayingCurrentPlaylist()) {
                    // When the service plays this playlist it performs the skip; otherwise only
                    // the local current index moves and the list redraws, with no playback
                    // started.
                    startService(new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next:
                // Skip to next track
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.indicator_shuffle:
                // Toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
                // step.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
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
                }
                break;
        }
    }

    /**
     * With a menu item present the spinner layout replaces its action view; otherwise the request
     * is stored so onCreateOptionsMenu can apply it.
     */
    private void showRefreshButton() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress_action);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }
    /**
     * Also clears the deferred flag, so a later menu rebuild shows no spinner.
     */
    private void hideRefreshButton() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    // Player controls
    private final Handler handler = new Handler();
    /**
     * Reschedules itself on the seek bar every 1000 ms while the service is playing and stops once
     * playback stops or the seek bar is gone; a position of -1 is passed to the bar and shows
     * "0:00".
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) return;
            if (seekBar != null) {
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setElapsedTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setElapsedTime("0:00");
                }

                // Update the progress once a second while playing
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };
    /**
     * SHUFFLE keeps the current icon and only tints it active; SEQUENTIAL and any other value
     * restore the shuffle icon with the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            switch (mode) {
                case SEQUENTIAL:
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicatorShuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }
    /**
     * ONE_TRACK swaps in the repeat-one icon; ALL_TRACKS keeps the plain repeat icon and differs
     * from OFF only by its active tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        // Set image resource to match current mode
        if (indicatorRepeat != null) {
            switch (mode) {
                case OFF:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicatorRepeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int backgroundColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    indicatorRepeat.setColorFilter(backgroundColor);
                    indicatorRepeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }
    /**
     * One Toast is reused, so quick taps replace the text in the toast already showing instead of
     * queuing new ones.
     */
    private Toast toast = null;
    private void showToast(String text) {
        // Empty or null text shows nothing.
        if (text == null || text.length() <= 0) return;
        if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        if (toast != null) {
            toast.setText(text);
            toast.show();
        }
    }

    // Blinks the elapsed time while paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Each tick flips the elapsed-time label between visible and invisible while the timer
        // runs; resetBlink stops it and forces the label visible.
        @Override
        public void run() {
            if (elapsedText != null) {
                if (blinkVisible) {
                    elapsedText.setVisibility(View.VISIBLE);
                } else {
                    elapsedText.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * The label is looked up on first use and cached; nothing happens if the layout lacks it.
     */
    private void setTotalTime(String time) {
        if (totalText == null) totalText = (TextView) findViewById(R.id.time_total);
        if (totalText != null) {
            totalText.setText(time);
        }
    }
    private void setElapsedTime(String time) {
        if (elapsedText == null) elapsedText = (TextView) findViewById(R.id.time_current);
        if (elapsedText != null) {
            elapsedText.setText(time);
        }
    }
    private String statusText;
    /**
     * statusText is stored even when the view is missing, so it is saved in the bundle and
     * restored in onCreate.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleText == null) titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setText(text);
        }
    }
    /**
     * Forces the elapsed label visible after stopping the timer, so it never stays hidden
     * mid-blink; nothing happens before the label has been looked up.
     */
    private void resetBlink() {
        if (blinkTimer != null && elapsedText != null) {
            blinkTimer.stop();
            elapsedText.setVisibility(View.VISIBLE);
        }
    }
    /**
     * True only with a bound cache service, a non-empty path, and an existing file at the path the
     * service resolves for it.
     */
    private static boolean isCacheFileReady(Audio95302 activity, String path) {
        return activity.audioCacheService != null && path != null && path.length() > 0
                && new File(activity.audioCacheService.getItemPath(path)).exists();
    }
    /**
     * Static so the broadcast receiver can reset the bar, which is looked up again if onStop
     * cleared it.
     */
    private static void resetProgress(Audio95302 activity) {
        if (activity.seekBar == null) activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        if (activity.seekBar != null) activity.seekBar.setProgress(0);
        activity.setElapsedTime("0:00");
    }
    // Player service connection
    private AudioService audioService;
    /**
     * serviceBound is true from onServiceConnected until onStop or a disconnect; bindingStarted is
     * true from the bind call until onStop.
     */
    private boolean serviceBound = false;
    private boolean bindingStarted = false;

    /**
     * The adopted or handed-over playlist decides what isPlayingCurrentPlaylist reports, so the UI
     * refresh and auto-play rules below depend on this step.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {

            // Get the service object after successfully binding to the audio player service
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            // audioService comes from the binder's serviceReference and may be null if that
            // reference returns nothing, which the checks below allow for.
            serviceBound = true;

            refreshPlaybackUi();
            if (audioService != null && isPlayingCurrentPlaylist() &&
                    audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                // A service paused on this playlist makes the elapsed time blink right away, as
                // the Paused broadcast would.
                if (blinkTimer != null) blinkTimer.start();
            }

            // First select the current track from the playlist
            if (playlist != null && audioService != null) {
                // A service with a non-empty playlist keeps it; an empty or missing one gets this
                // activity's playlist unchanged.
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist != null && currentPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(currentPlaylist)) {
                        // Same playlist, so use the one held by the service
                        playlist = currentPlaylist;
                        // Adopting the service's instance means later index or shuffle changes on
                        // playlist act on the same object the service plays.
                        audioService.playerType = 0;
                        audioService.setCachingEnabled(false);
                        // Update recycler view to match playlist
                        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                        if (adapter != null) adapter.setPlaylist(currentPlaylist);
                    }
                } else {
                    // No current playlist, so just set it without modifying it
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setCachingEnabled(false);
                }
                // Same rule as in updateList: only a stopped service, or one paused on another
                // playlist, may be started; the pending request is dropped either way.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused()
                        && !playlist.isSamePlaylist(audioService.getPlaylist()));
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (canAutoPlay) playTrack(0);
                    autoPlayPending = false;
                }
            }
            updateModeIndicators();
        }

        // audioService is kept; playTrack rebinds when it finds serviceBound false.
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected - if it crashed.
            serviceBound = false;
        }
    };
    /**
     * Looks up the seek bar again each time; when the service is missing or playing another
     * playlist, every control resets to the idle "no track" state and the list redraws.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) return;
        if (audioService == null || !isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            setPlayPauseVisible(false);
            setElapsedTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            resetBlink();
            final RecyclerView.Adapter adapter = recycler.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
            return;
        }

        // Update UI from service state
        seekBar.setEnabled(true);
        // Without a loaded track only the progress is zeroed; the title and time labels keep their
        // previous text.
        if (audioService.hasTrack()) {
            seekBar.setMax(audioService.getDuration());
            // The title is replaced only when no view is cached, nothing is stored, or the stored
            // text is the no-track string, so text set by a broadcast is kept.
            if (titleText == null || statusText == null ||
                    statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(audioService.getNowPlayingText());
            }
            int position = audioService.getCurrentPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                setElapsedTime(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(0);
                setElapsedTime("0:00");
            }
            int duration = audioService.getDuration();
            if (duration != -1) {
                setTotalTime(TimeFormatter.format(duration));
            } else {
                setTotalTime("0:00");
            }
            // Starts the once-a-second progress loop only while playing.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressRunnable, 1000);
            }
        } else {
            seekBar.setProgress(0);
        }

        // Update the progress bar
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // A new listener replaces the previous one on every refresh.
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { }
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek the service, and only when it plays this playlist; the
                // elapsed label follows the drag in either case.
                if (fromUser && audioService != null) {
                    if (isPlayingCurrentPlaylist()) {
                        audioService.seekTo(progress);
                    }
                    setElapsedTime(TimeFormatter.format(progress));
                }
            }
        });

        setPlayPauseVisible(audioService.isPlaying());
    }
    /**
     * The answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which starts an expansion
     * instead.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev540689.app529331.Audio95302.PlaylistManager.action.LOAD",
                null, this, Audio95302_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.FILENAME",
                "Audio95302_playlist.json");
        intent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        startService(intent);
    }
    /**
     * The intent carries only the file name; the playlist itself goes through the manager's static
     * slot, so it is set before startService.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev540689.app529331.Audio95302.PlaylistManager.action.SAVE",
                null, this, Audio95302_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.FILENAME",
                "Audio95302_playlist.json");
        Audio95302_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    /**
     * The pause button shows only when playing this playlist; exactly one of play and pause is
     * visible afterwards.
     */
    private void setPlayPauseVisible(boolean visible) {
        visible = visible && isPlayingCurrentPlaylist();
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (visible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (visible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    /**
     * Starts false, so the first blink tick hides the label.
     */
    private boolean blinkVisible = false;

    /**
     * Reconciles the cache service's records with the playlist and playback state and returns
     * whether anything changed; activity must be set before execute, since doInBackground reads it
     * without a null check.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio95302 activity;
        @Override protected Object doInBackground(Object[] p1) {
            boolean changed = false;
            if (activity.playlist == null || activity.audioCacheService == null) {
                return changed;
            }
            // Storage availability and mount state are read once per run and used for every row.
            boolean validPath = FileUtils.isExternalStorageAvailable();
            boolean diskReady = FileUtils.isExternalStorageMounted();
            if (activity.audioService != null) {
                boolean samePlaylist = activity.playlist.isSamePlaylist(
                        activity.audioService.getPlaylist());
                // When the service plays another playlist, AudioItem.empty() is compared instead
                // of its current item.
                AudioItem currentPlayingItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                int count = activity.playlist.size();
                for (int i = 0; i < count && !isCancelled(); i++) {
                    AudioItem audioItem = activity.playlist.getItem(i);
                    if (audioItem != null) {
                        String url = audioItem.uri;
                        boolean currentPlayingTrack = audioItem.isSameTrack(currentPlayingItem);
                        if (activity.audioCacheService.isTracked(url)) {
                            CacheItem info = activity.audioCacheService.getCacheItem(url);
                            // A pinned record whose file is missing, or whose storage is
                            // unavailable, loses its flag; a DOWNLOADED record without the flag
                            // becomes NONE when the file is missing and is pinned when the file is
                            // present.
                            if (info.downloaded) {
                                // Ensure pinned items have file
                                if (!validPath || !Audio95302.isCacheFileReady(
                                        activity, info.fileName)) {
                                    activity.audioCacheService.setItemFlag(url, false);
                                    changed = true;
                                }
                            } else {
                                // Ensure downloaded items have file
                                if (info.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (!validPath || !Audio95302.isCacheFileReady(
                                            activity, info.fileName)) {
                                        activity.audioCacheService.setItemStatus(
                                                url, CacheItem.CacheState.NONE);
                                    } else {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    }
                                    changed = true;
                                }
                            }

                            CacheItem.CacheState status = info.state;
                            // QUEUED rows start downloading only when the disk is ready and the
                            // item is a downloadable non-live track; PLAYING or STREAMING on any
                            // row other than the current one becomes STOPPED.
                            if (!diskReady || status != CacheItem.CacheState.QUEUED) {
                                if ((status == CacheItem.CacheState.PLAYING
                                        || status == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !currentPlayingTrack)) {
                                    activity.audioCacheService.setItemStatus(
                                            url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            } else {
                                // Download a queued item
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    activity.audioCacheService.downloadFile(audioItem.uri);
                                }
                            }
                        }

                        // The service's current row of this playlist gets STREAMING or PLAYING
                        // while playing, or PAUSED while paused.
                        if (samePlaylist && currentPlayingTrack) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemStatus(
                                            url, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setItemStatus(
                                            url, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemStatus(
                                        url, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                // Without a service only the file checks run; playback states are left as they
                // are.
                int count = activity.playlist.size();
                for (int i = 0; i < count && !isCancelled(); i++) {
                    AudioItem audioItem = activity.playlist.getItem(i);
                    if (audioItem != null) {
                        String url = audioItem.uri;
                        if (activity.audioCacheService.isTracked(url)) {
                            CacheItem info = activity.audioCacheService.getCacheItem(url);
                            if (info.downloaded) {
                                // Ensure pinned items have file
                                if (!validPath || !Audio95302.isCacheFileReady(
                                        activity, info.fileName)) {
                                    activity.audioCacheService.setItemFlag(url, false);
                                    changed = true;
                                }
                            } else {
                                // Ensure downloaded items have file
                                if (info.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (!validPath || !Audio95302.isCacheFileReady(
                                            activity, info.fileName)) {
                                        activity.audioCacheService.setItemStatus(
                                                url, CacheItem.CacheState.NONE);
                                    } else {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            return changed;
        }
        @Override protected void onCancelled() { }
        /**
         * The result unboxes to a Boolean; the adapter redraws only if the task was not cancelled,
         * something changed and the list view exists.
         */
        @Override protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recycler != null) {
                RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // Selects the shared cache file first, then calls loadAndMerge with this activity's
            // own file.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio95302_cache.dat");
        }
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // Clearing cacheHelper leaves audioCacheService itself set.
            cacheHelper = null;
        }
    };

    private boolean cacheBound;
    private AudioCacheService audioCacheService;

    // Playlist management
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Every broadcast is ignored unless the service plays this playlist; the state name is
         * parsed with valueOf, which throws for a null or unknown name.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) return;
            if ("com.mivorio.dev540689.app529331.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev540689.app529331.extra.STATE");
                intent.getIntExtra("com.mivorio.dev540689.app529331.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Playing refreshes all controls and stops blinking; Paused shows play and
                    // starts blinking; Stopped zeroes progress and clears the title unless it
                    // already reads "no track"; Preparing shows the new title with zero progress.
                    case Playing:
                        refreshPlaybackUi();
                        setPlayPauseVisible(true);
                        resetBlink();
                        break;
                    case Paused:
                        setPlayPauseVisible(false);
                        if (blinkTimer != null) blinkTimer.start();
                        break;
                    case Stopped:
                        resetProgress(Audio95302.this);
                        setPlayPauseVisible(false);
                        resetBlink();
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayPauseVisible(true);
                        resetBlink();
                        if (seekBar != null) seekBar.setProgress(0);
                        setElapsedTime("0:00");
                        break;
                    default:
                        break;
                }
                // The list redraws after every state change so rows can show the new playback
                // state.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev540689.app529331.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra reads as 0.
                    int time = intent.getIntExtra("com.mivorio.dev540689.app529331.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(time);
                    setElapsedTime(TimeFormatter.format(time));
                }
            } else if ("com.mivorio.dev540689.app529331.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev540689.app529331.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no-track string; when the service is stopped and some other
                // status is already shown, the title is blanked instead.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev540689.app529331.broadcast.TRACK_CHANGED".equals(action)) {
                // The audio service has changed the current track
            } else if ("com.mivorio.dev540689.app529331.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev540689.app529331.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Neither branch acts yet; the receiver still needs to be registered for these actions
            // to be consumed here.
            if ("com.mivorio.dev540689.app529331.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // The ringtone service has finished setting the ringtone
            } else if ("com.mivorio.dev540689.app529331.SetRingtoneService.ERROR".equals(action)) {
                // The ringtone service encountered an error setting the ringtone
            }
        }
    }
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    /**
     * Runs on the main thread through LocalBroadcastManager; loading and expanding both install
     * the manager's current playlist, but only a load saves it again and only an expansion hides
     * the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev540689.app529331.Audio95302.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service's list with the
                // old local one; a service without a playlist counts as the same.
                boolean samePlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist list = Audio95302_PlaylistManager.getCurrentPlaylist();
                if (list != null) {
                    playlist = list;
                    // Saved modes override whatever the loaded file contained.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyLoadedPlaylist(Audio95302.this, playlist);
                    updateList();
                    updateModeIndicators();
                    savePlaylist();
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }

                    // Update UI from service state
                    refreshPlaybackUi();
                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist() &&
                                audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) blinkTimer.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev540689.app529331.Audio95302.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or too old file falls back to a full expansion.
                expandPlaylist();
            } else if ("com.mivorio.dev540689.app529331.Audio95302.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean samePlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist list = Audio95302_PlaylistManager.getCurrentPlaylist();
                if (list != null) {
                    playlist = list;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyLoadedPlaylist(Audio95302.this, playlist);
                    updateList();
                    updateModeIndicators();
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                // The spinner is hidden even when the manager returned no playlist.
                hideRefreshButton();
            } else if ("com.mivorio.dev540689.app529331.Audio95302.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev540689.app529331.Audio95302.PlaylistManager.broadcast.ERROR".equals(action)) {
                String errorString = intent.getStringExtra(
                        "com.mivorio.dev540689.app529331.PlaylistManager.extra.STATUS");
                if (errorString != null) {
                    // valueOf throws for a status name that is not a PlaylistStatus constant.
                    PlaylistStatus error = PlaylistStatus.valueOf(errorString);
                    switch (error) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            // Only an expansion error needs the spinner removed; load and save
                            // errors change nothing on screen.
                            hideRefreshButton();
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
    // Copy saved playlist to main activity
    private static void applyLoadedPlaylist(Audio95302 activity, Playlist playlist) {
        // Called after activity.playlist is already the new list, so isEqualTo compares the
        // service's old list with the loaded one; a different, unrelated playlist in the service
        // is left in place.
        if (activity.audioService == null || playlist == null) return;

        Playlist oldPlaylist = activity.audioService.getPlaylist();
        if (oldPlaylist != null) {
            // Record the old playlist current index and state
            boolean samePlaylist = oldPlaylist.isEqualTo(activity.playlist);
            // For a replacement of the same playlist the current index is carried over: the old
            // index is kept when it still points at the service's current item, otherwise the item
            // is searched by value and then by URI. Example: old index 4 while the current item
            // sits at index 2 of the new list gives setCurrentIndex(2).
            if (!samePlaylist) {
                boolean replacingPlaylist = oldPlaylist.isSamePlaylist(playlist);
                if (!replacingPlaylist) return;

                int oldIndex = oldPlaylist.getCurrentIndex();
                if (oldIndex == -1 || !AudioItem.areSame(oldPlaylist.getItem(oldIndex),
                        activity.audioService.getCurrentItem())) {
                    // Find currently playing track in service
                    oldIndex = -1;
                    AudioItem oldItem = activity.audioService.getCurrentItem();
                    if (oldItem != null) {
                        oldIndex = playlist.indexOf(oldItem);
                        if (oldIndex == -1) oldIndex = playlist.indexOfUri(oldItem.uri);
                    }
                }
                // An index that is not found (-1) or invalid leaves the new list's current index
                // unchanged.
                if (playlist.isValidIndex(oldIndex)) {
                    playlist.setCurrentIndex(oldIndex);
                }
            }
            // The playback state is copied whenever the service had a playlist, whether or not the
            // index was carried over.
            playlist.playbackState = activity.audioService.getPlaybackState();
        }

        // Replace old playlist with new one in service
        activity.audioService.setPlaylist(playlist);
        // The new list reaches the service even when it had no playlist before.
        activity.audioService.playerType = 0;
    }
    /**
     * When false, onCreateOptionsMenu removes the share item from the menu.
     */
    private boolean showShareAction = true;
    /**
     * Empty info is detected by identity with ShoutcastInfo.empty(); real info appends the song
     * title after two line separators and builds five lines: online or offline status, current and
     * unique listeners, peak, maximum and bitrate. Artist, album and year are always blanked, so
     * onPrepareDialog hides those sections.
     */
    private static void applyTrackInfo(Audio95302 activity, AudioItem item,
            ShoutcastInfo info) {
        if (info == null || info == ShoutcastInfo.empty()) {
            activity.trackInfoTitle = item.title;
            activity.trackInfoShoutcast = "";
        } else {
            String newline = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                activity.trackInfoTitle = item.title + newline + newline
                        + info.getSongTitle();
            } else {
                activity.trackInfoTitle = item.title;
            }

            // Any non-zero status counts as online; 0 is offline.
            String statusText2 = activity.getString(info.status != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline);
            String currentListenersText = activity.getString(
                    R.string.metadata_current_listeners,
                    info.currentListeners,
                    info.uniqueListeners);
            String peakListenersText = activity.getString(
                    R.string.metadata_peak_listeners,
                    info.peakListeners);
            String maxListenersText = activity.getString(
                    R.string.metadata_max_listeners,
                    info.maxListeners);
            String bitrateText = activity.getString(R.string.metadata_bitrate,
                    info.bitrate);
            activity.trackInfoShoutcast = statusText2 + newline +
                    currentListenersText + newline +
                    peakListenersText + newline +
                    maxListenersText + newline +
                    bitrateText;
        }
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoDescription = item.description;
    }
}
