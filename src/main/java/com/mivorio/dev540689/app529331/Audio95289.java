/*
 * Runs a music-player screen. It shows a playlist in a RecyclerView, binds to AudioService for
 * playback, and listens on LocalBroadcastManager for the service's state, position, title and
 * error broadcasts. The playlist is either built at once from string-array resources or, when
 * Playlist.isExpandable says so, requested from Audio95289_PlaylistManager, which loads, expands
 * and saves it as a JSON file and answers with broadcasts that PlaylistManagerReceiver applies.
 * Shuffle and repeat modes are persisted in a private SharedPreferences file and pushed to both
 * the local playlist and the service's copy. Context menus drive sound assignment through
 * write-settings and storage permission steps, sharing, a track-info dialog fed by background
 * metadata tasks, and cached downloads; audioService stays null until onServiceConnected, so its
 * uses are null-checked.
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
import android.graphics.drawable.Drawable;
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
 * An activity that is also the click listener for the transport buttons and the item-click and
 * context-menu listener for PlaylistAdapter; updatePlaylistView passes this instance three times
 * to the adapter constructor.
 */
public class Audio95289
    extends MivorioActivity
    implements View.OnClickListener,
            PlaylistAdapter.ItemClickListener,
            PlaylistAdapter.ContextMenuListener
{

    //=========================================================================
    private static MivorioActivity.ActivityHelper sharedHelper = new MivorioActivity.ActivityHelper();
    /**
     * A single Toast created lazily by showToast and reused for every later shuffle or repeat
     * message.
     */
    private Toast toast = null;
    /**
     * Request code of a sound assignment that is waiting on a permission dialog or the system
     * write-settings screen: 1 ringtone, 2 notification, 3 alarm. The value -1 means nothing is
     * pending.
     */
    private int pendingStorageRequest = -1;
    /**
     * Holds the playlist index of the row chosen from the context menu, later passed to
     * setRingtone as trackPos; -1 means nothing is pending. It is always set and cleared together
     * with pendingStorageRequest.
     */
    private int pendingRingtoneType = -1;
    /**
     * Set to true in onRetainCustomNonConfigurationInstance and set back to false in each onPause.
     */
    private boolean retainingInstance;
    /**
     * Overwritten from PodcastPreferences in every onStart, so STREAM is only the value before the
     * first start.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Resource id passed to AppInfo.getAppName when share text falls back to naming the app; -1
     * until onCreate fills it from AppInfo.getAppNameResId.
     */
    int appIconRes = -1;
    /**
     * Tint for play, pause, previous, next, the title and both time labels, and for the shuffle
     * and repeat indicators when their mode is on; applyControlColors replaces it.
     */
    private int accentColor = -0x20000001;
    private LocalBroadcastManager broadcastManager;
    /**
     * Tint for the shuffle and repeat indicators when their mode is off. applyControlColors first
     * sets it equal to accentColor, then replaces it with the toolbar theme's secondary color when
     * such a theme exists.
     */
    private int secondaryColor = -0x20000001;
    /**
     * The three receivers are created and registered in onStart only when null, and unregistered
     * and set to null in onStop, so each one is registered at most once between those calls.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * serviceBound is set by onServiceConnected and cleared by onServiceDisconnected or onStop.
     * bindingInProgress keeps onStart from calling bindService again while an earlier bind has not
     * connected yet.
     */
    private boolean serviceBound = false;
    private boolean cacheServiceBound;
    private boolean bindingInProgress = false;
    /**
     * Decides whether the options menu keeps its refresh item. It is true for expandable playlists
     * and is carried across recreation in the saved state.
     */
    private boolean needRefreshAction;
    /**
     * Feature switches for the context menu. Each one hides its entry in onCreateContextMenu and
     * also guards the matching action in onContextItemSelected; the ringtone entry additionally
     * needs telephony.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Controls the share item of the options menu: when true the item is shown as an
     * always-visible action, when false it is removed.
     */
    private boolean shareMenuEnabled = true;
    /**
     * Set when startRefreshProgress runs before the refresh menu item exists, so
     * onCreateOptionsMenu can start the spinner later. It is saved in instance state, so a
     * rotation during an expansion keeps the spinner.
     */
    private boolean startProgressWhenReady;
    /**
     * The refresh item kept from onCreateOptionsMenu, so the spinner action view can be swapped in
     * and out. It is null when the menu has no refresh item or has not been built yet.
     */
    private MenuItem refreshMenuItem;

    /**
     * The overrides down to getActivityTypeForAnalytics configure the base activity: no custom
     * window color, a toolbar, not a detail screen, and the title and type strings reported to
     * analytics.
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return sharedHelper.isReachable(this, "material");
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
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio95289_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void onUserLeaveHint() {
        // Don't pause the music if the user hits the [home] button
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private static boolean firstRun = true;

    /**
     * Background task that reconciles cache records with files and the player; onStop cancels it
     * and clears this field.
     */
    private CacheStateUpdater cacheUpdateTask;

    /**
     * Tints the inflated player controls. With -1, the accent comes from the primary color of the
     * theme named by R.attr.toolbar_theme, if the current theme sets that attribute; otherwise the
     * accent keeps its earlier value. Any other argument becomes the accent directly. Each view is
     * looked up and skipped when absent, so calling this before the controls stub is inflated does
     * no harm.
     */
    private void applyControlColors(int toolbarColor) {

        if (toolbarColor == -1) {
            // See if the theme has a custom toolbar theme
            int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
            }
        } else {
            accentColor = toolbarColor;
        }
        // Reset before the theme lookup, so the indicators fall back to the accent when no toolbar
        // theme is defined.
        secondaryColor = accentColor;

        int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId), accentColor);
        }

        ImageView iv;

        iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(accentColor);
        }

        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(accentColor);
        }

        iv = (ImageView) findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        // The indicators get the secondary color here; updateShuffleIcon and updateRepeatIcon
        // later switch them to the accent when their mode is on.
        iv = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(accentColor);
        }
    }

    /**
     * Background of the music_controls bar, taken from the toolbar swatch when one is known.
     */
    private int controlsBackgroundColor;

    /**
     * A swatch of -1 leaves the controls background unchanged. The toolbar color always goes to
     * applyControlColors, where -1 again means "use the toolbar theme's colors".
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int toolbarColor)
    {
        if (swatchColor != -1) {
            controlsBackgroundColor = swatchColor;
            LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
            if (ll != null) {
                ll.setBackgroundColor(controlsBackgroundColor);
            }
        }

        applyControlColors(toolbarColor);
    }

    /**
     * Returns "audio_event", built by lowercasing "Audio" and appending "_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    //=========================================================================

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Builds the screen in this order: controls stub, click listeners, track list, restored
        // state, autoplay extras, playlist source, volume stream, banner, display rotation and
        // first tint. The list and its layout manager must exist before updatePlaylistView can run
        // for a fixed playlist further down.
        super.onCreate(savedInstanceState);

        //grab the broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio95289_activity_title);

        // The controls live in a ViewStub. Inflating it with the music_controls layout and an
        // inflated id of -1 (View.NO_ID) keeps the layout root's own id. If inflation yields no
        // view, the stub is hidden.
        ViewStub vs = (ViewStub) findViewById(R.id.music_controls);
        if (vs != null) {
            vs.setLayoutResource(R.layout.music_controls);
            vs.setInflatedId(-1);
            View v = vs.inflate();
            if (v == null) {
                vs.setVisibility(View.GONE);
            }
        }

        // Play and pause are cached in fields because updatePlayPauseButtons swaps their
        // visibility; the other buttons only need the click listener, so they are looked up once
        // here.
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


        ImageButton button;
        button = (ImageButton) findViewById(R.id.prev);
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

        // The audio_main layout must contain the recycler: it is used here without a null check,
        // and playTrack and the receivers later read its adapter.
        trackList = (RecyclerView) findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);

        // use a linear layout manager
        listLayoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(listLayoutManager);

        if (appIconRes == -1) {
            appIconRes = AppInfo.getAppNameResId(this);
        }
        
        // Becomes true when a track-info request was in flight at recreation. Together with
        // showingTrackInfo, it selects a zero maximum age for the saved playlist below.
        boolean needsReload = false;
        
        // Reads back what onSaveInstanceState wrote. The key strings, including "LastBad7Html",
        // must stay identical in both methods, or the values come back as null, false or 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                needsReload = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the saved status text back into the title at once; updatePlayerControls may
            // replace it once the service connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // autoPlayIndex is read from the "AutoPlayTrack" extra only on a fresh start, and
        // autoPlayOnStart is true only on a fresh start not launched from the notification.
        // Example: after a rotation, autoPlayIndex stays -1 and autoPlayOnStart is false, so
        // nothing restarts. A fresh launch with AutoPlayTrack=3 plays index 3 once both the
        // playlist and the service are ready.
        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            if (savedInstanceState == null) {
                autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            }
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayOnStart = (savedInstanceState == null && !fromNotification);

        // When the playlist manager is idle, an expandable playlist is requested and arrives later
        // through PlaylistManagerReceiver, while a fixed playlist is built from the track arrays
        // and shown at once. When the manager is still busy, as after a rotation mid-request, no
        // new request is sent and the outstanding broadcast delivers the result.
        if (!Audio95289_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio95289_track_types, R.array.Audio95289_track_files);
            if (playlistExpandable) {
                // Load a saved playlist, if available
                needRefreshAction = true;
                // Maximum age in milliseconds. Normally it is 24 * 60 * 60 * 1000 = 86,400,000
                // (one day); it is 0 when the track-info dialog was showing or a track-info
                // request was pending.
                long maxAge = (showingTrackInfo || needsReload) ? 0 : 24 * 60 * 60 * 1000;
                loadPlaylist(maxAge);
            } else {
                // Use the basic playlist
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Audio95289/playlist_20";
                builder = builder.addTracks(this, R.array.Audio95289_track_files, R.array.Audio95289_track_titles, R.array.Audio95289_track_descriptions,R.array.Audio95289_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.id = getClass().getName();
                playlist = builder.build();

                updatePlaylistView();
            }
        } else {
            // needRefreshAction is recomputed only on a fresh start; after recreation the restored
            // value is kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio95289_track_types, R.array.Audio95289_track_files);

                needRefreshAction = playlistExpandable;
            }

            // Restarts the refresh spinner for an expansion that is still running, for example one
            // started before a rotation.
            if (Audio95289_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Routes the hardware volume keys to the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout bannerAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, bannerAdLayout);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if ( display != null ) {
            displayRotation = display.getRotation();
        }

        // First tint pass using the toolbar theme's colors; onToolbarSwatchReady may tint again
        // once a swatch is known.
        applyControlColors(-1);
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Try to bind to the media service
        if (!serviceBound && !bindingInProgress) {

            bindingInProgress = true;

            Intent audioServiceIntent = new Intent("com.mivorio.dev540689.app529331.audio.action.START", null, this, AudioService.class);
            audioServiceIntent.putExtra("com.mivorio.dev540689.app529331.extra.PLAYER_TYPE", 0);

            bindService(audioServiceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The receivers listen only on the in-process LocalBroadcastManager, so a broadcast
        // reaches them only if it is sent through that same manager.
        if (audioServiceReceiver == null) {
            IntentFilter i = new IntentFilter("com.mivorio.dev540689.app529331.broadcast.STATE_CHANGED");
            i.addAction("com.mivorio.dev540689.app529331.broadcast.NOW_PLAYING_TEXT_CHANGED");
            i.addAction("com.mivorio.dev540689.app529331.broadcast.POSITION_CHANGED");
            i.addAction("com.mivorio.dev540689.app529331.broadcast.TRACK_CHANGED");
            i.addAction("com.mivorio.dev540689.app529331.broadcast.ERROR");
            i.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, i);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter i = new IntentFilter("com.mivorio.dev540689.app529331.SetRingtoneService.RINGTONE_SET");
            i.addAction("com.mivorio.dev540689.app529331.SetRingtoneService.ERROR");
            i.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, i);
            }
        }

        // Results from the playlist manager: LOADED, NOT_LOADED, SAVED, EXPANDED and ERROR, all
        // handled by PlaylistManagerReceiver.
        if (playlistReceiver == null) {
            IntentFilter i = new IntentFilter("com.mivorio.dev540689.app529331.Audio95289.PlaylistManager.broadcast.PLAYLIST_LOADED");
            i.addAction("com.mivorio.dev540689.app529331.Audio95289.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            i.addAction("com.mivorio.dev540689.app529331.Audio95289.PlaylistManager.broadcast.PLAYLIST_SAVED");
            i.addAction("com.mivorio.dev540689.app529331.Audio95289.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            i.addAction("com.mivorio.dev540689.app529331.Audio95289.PlaylistManager.broadcast.ERROR");
            i.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, i);
            }
        }

        // Refreshes the controls now. While the service is not yet bound, this resets them to the
        // no-track state; onServiceConnected runs it again once bound.
        updatePlayerControls();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // On return from the background, an expandable playlist is re-synced from the manager's
        // last status. EXPANDED sends a fresh expand request; SAVED reloads the saved file with a
        // one-day limit (86,400,000 ms); any other status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus playlistStatus = Audio95289_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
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

        // Stores the first fully visible row, so restoreListPosition can scroll back to it when
        // the list is rebuilt.
        saveListPosition();

        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout bannerAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, bannerAdLayout);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Saves an expandable playlist on each stop, except when the manager is already saving or
        // expanding; a stop during such a request sends no further save.
        if (playlistExpandable) {
            if (!Audio95289_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // Cancels the cache-state task with interruption. doInBackground checks isCancelled
        // between items, and onPostExecute then skips the list refresh.
        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }

        // Pairs with the bind in onStart. audioService itself keeps its reference until onDestroy,
        // so code after a stop can still reach the service object.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindingInProgress = false;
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

        // Dropping these cached views makes setTrackTitle and updatePlayerControls look them up
        // again after the next start.
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    @Override
    public void onDestroy() {

        // Cancels a track-info task still running at destruction, then drops the pending track and
        // the service reference.
        if (pendingInfoTask != null) {
            pendingInfoTask.cancel(true);
            pendingInfoTask = null;
        }

        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained across a configuration change; onPause clears
        // the flag again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The pending track is saved only while a track-info request is running, and onCreate
        // treats its presence as needsReload.
        if (pendingTrack != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is read only while the dialog is showing. Otherwise no offset
        // is written, and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View svw = trackInfoView.findViewById(R.id.scrollview);
            if (svw != null) {
                trackInfoScrollY = svw.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Decides whether the playlist comes from the playlist manager, and thus whether refresh, save
     * and reload requests are made.
     */
    private boolean playlistExpandable;

    /**
     * Asks the playlist manager to rebuild the playlist from the track resource arrays. An empty
     * playlist with the current folder, id and modes is published through setCurrentPlaylist
     * before the service starts. The intent carries the array resource ids, the JSON filename and
     * a flag to save after expanding. The answer comes as PLAYLIST_EXPANDED or ERROR, and the
     * refresh spinner runs until then.
     */
    private void expandPlaylist() {

        Intent intent = new Intent("com.mivorio.dev540689.app529331.Audio95289.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio95289_PlaylistManager.class);

        // Build an empty playlist
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio95289/playlist_20";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();

        Audio95289_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.FILES_RES_ID", R.array.Audio95289_track_files);
        intent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio95289_track_titles);
        intent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio95289_track_descriptions);
        intent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio95289_track_types);
        intent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.FILENAME", "Audio95289_playlist.json");
        intent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshProgress();
    }

    /**
     * Asks for index 0 to be played once both the playlist and the service are available; it is
     * cleared after the first attempt.
     */
    private boolean autoPlayOnStart;

    /**
     * Attaches or updates the list adapter, restores the scroll position, then runs any pending
     * autoplay. An explicit autoPlayIndex wins over autoPlayOnStart. Playback starts only when the
     * service is stopped, or paused on a different playlist, so a service paused on this same
     * playlist stays paused. Example: autoPlayIndex 2 with a stopped service plays index 2, then
     * both autoplay fields are cleared. Without a service nothing is cleared, so
     * onServiceConnected retries.
     */
    private void updatePlaylistView() {

        if (trackList == null) {
            return;
        }

        if (trackList.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio95289);
            trackList.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayIndex >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
            } else if (autoPlayOnStart) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            } else {
                return;
            }

            autoPlayOnStart = false;
        }
    }

    // This gets called when one of the tracks in the list is clicked.
    @Override
    public final void onItemClick(int position) {

        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Audio", "Play", "Audio95289");
    }

    /**
     * Moves the local playlist's current index first. It plays only when the adapter has an item
     * at that index and the service reference is set. The service gets this playlist, player type
     * 0 and caching off before the play intent with the index is sent. trackTitleView is cleared
     * so the next title update looks the view up again. If the binding was lost, rebinding lets
     * onServiceConnected refresh the controls; otherwise they are refreshed now.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setCachingEnabled(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev540689.app529331.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);

            trackTitleView = null;

            if (!serviceBound) {
                bindingInProgress = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerControls();
            }
        }
    }

    protected RecyclerView trackList;
    protected LinearLayoutManager listLayoutManager;
    /**
     * Index taken from the "AutoPlayTrack" extra, or -1 for none; it is reset to -1 after use.
     */
    private int autoPlayIndex = -1;

    /**
     * Applies a repeat mode to the service, the local playlist and the indicator, then persists it
     * under REPEAT_MODE in the getPrefs file, which getRepeatMode reads first. commit writes
     * synchronously. A null or empty message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {

        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences p = getPrefs();
        if (p != null) {
            SharedPreferences.Editor e = p.edit();
            if (e != null) {
                e.putString("REPEAT_MODE", repeatMode.name());
                e.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Applies a shuffle mode to both playlists and persists it under PLAYLIST_MODE. SHUFFLE
     * reshuffles the local playlist; the service's playlist is shuffled too unless its order
     * already matches. When both references are the same object, as after onServiceConnected
     * adopts the service's playlist, the orders match and it is not shuffled a second time.
     * SEQUENTIAL only sets the mode here and reorders nothing.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean needShuffle = (playlist != null) ? !servicePlaylist.hasSameOrder(playlist) : true;
                if (needShuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences p = getPrefs();
        if (p != null) {
            SharedPreferences.Editor e = p.edit();
            if (e != null) {
                e.putString("PLAYLIST_MODE", shuffleMode.name());
                e.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Returns the persisted mode first. getSavedRepeatMode falls back to OFF when the key is
     * absent, so it returns non-null whenever getPrefs returns preferences. The playlist and
     * service fallbacks are therefore reached only if getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {

        // Saved state overrides all others
        Playlist.RepeatMode restored = getSavedRepeatMode();
        if (restored != null) {
            return restored;
        }

        // Use playlist if available
        if (playlist != null) {
            return playlist.repeatMode;
        }

        // Use current audio service if available
        if (audioService != null) {
            return audioService.getRepeatMode();
        }

        return Playlist.RepeatMode.OFF;
    }

    /**
     * Same lookup order as getRepeatMode. The saved value, which defaults to SEQUENTIAL when
     * absent, decides whenever preferences are available.
     */
    private Playlist.ShuffleMode getShuffleMode() {

        // Saved state overrides all others
        Playlist.ShuffleMode restored = getSavedShuffleMode();
        if (restored != null) {
            return restored;
        }

        // Use playlist if available
        if (playlist != null) {
            return playlist.shuffleMode;
        }

        // Use current audio service if available
        if (audioService != null) {
            return audioService.getShuffleMode();
        }

        // All else fails, we default to the natural ordering
        return Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * One named, private preferences file holds the repeat and shuffle modes. It is separate from
     * the activity's own getPreferences file, which stores the list position.
     */
    private SharedPreferences getPrefs() {
        Context context = this;
        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev540689.app529331.AudioActivity", Context.MODE_PRIVATE);
        return prefs;
    }

    /**
     * Enum valueOf throws IllegalArgumentException if the stored name no longer matches a
     * RepeatMode constant, for example after a constant is renamed.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {

        SharedPreferences p = getPrefs();
        if (p != null) {
            String name = p.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            Playlist.RepeatMode restored = Playlist.RepeatMode.valueOf(name);
            return restored;
        }

        return null;
    }

    /**
     * Reads PLAYLIST_MODE with the same valueOf rule: a stored name that is not a ShuffleMode
     * constant throws IllegalArgumentException.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {

        SharedPreferences p = getPrefs();
        if (p != null) {
            String name = p.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            Playlist.ShuffleMode restored = Playlist.ShuffleMode.valueOf(name);
            return restored;
        }

        return null;
    }

    /**
     * Scrolls to the stored row, or row 0 when none was stored; it runs on every
     * updatePlaylistView.
     */
    private void restoreListPosition() {
        SharedPreferences p = getPreferences(Context.MODE_PRIVATE);
        if (p != null) {
            int listIndex = p.getInt("listIndex", 0);

            if (listLayoutManager != null) {
                listLayoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * findFirstCompletelyVisibleItemPosition returns -1 (RecyclerView.NO_POSITION) when no row is
     * fully visible, and that is stored as 0. Example: a list scrolled so that row 7 is the first
     * whole row stores listIndex 7. When a playlist exists, the playback state name and current
     * track are written alongside.
     */
    private void saveListPosition() {

        if (listLayoutManager != null) {
            int listIndex = listLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences p = getPreferences(Context.MODE_PRIVATE);
            if (p != null) {
                SharedPreferences.Editor e = p.edit();
                if (e != null) {
                    e.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        e.putString("playerState", playlist.playbackState.name());
                        e.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    e.commit();
                }
            }
        }
    }

    /**
     * Shows share as an always-visible action with its icon, or removes it. The refresh item is
     * kept only for expandable playlists; its reference is saved so the spinner can attach to it,
     * and a spinner requested before the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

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

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Ticks the submenu entries matching the current modes. Any shuffle mode other than
        // SEQUENTIAL selects the "on" entry, and any repeat mode other than ONE_TRACK or
        // ALL_TRACKS selects "off".
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int itemIdToSelect = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = submenu.findItem(itemIdToSelect);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemIdToSelect;
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemIdToSelect = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemIdToSelect = R.id.repeat_mode_all;
                        break;
                    default:
                        itemIdToSelect = R.id.repeat_mode_off;
                        break;
                }
                item = submenu.findItem(itemIdToSelect);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean itemProcessed = false;

        switch (item.getItemId())
        {
            // Saves the scroll position before expansion replaces the list, so the
            // restoreListPosition call in updatePlaylistView returns to it.
            case R.id.refresh:
                saveListPosition();

                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Audio", "Refresh", "Audio95289");

                itemProcessed = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                itemProcessed = true;
                break;

            // The shuffle cases leave itemProcessed false, so the selection also reaches
            // super.onOptionsItemSelected.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // Repeat choices are applied only when a playlist exists; without one, the item goes
            // to the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    itemProcessed = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    itemProcessed = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    itemProcessed = true;
                }
                break;

            // When the service has a track, the share text is the listening_to string around the
            // now-playing text (unless that text equals no_track), plus the track URI for items
            // that show URLs. Otherwise the local playlist's current item is described; if the
            // text is still empty, the app name is used. Example: now-playing "Song" on a
            // URL-showing item gives listening_to for "Song", a space, then the URI.
            case R.id.share:
                String contentToShare = "";
                if (audioService != null && audioService.hasTrack()) {
                    String info = audioService.getNowPlayingText();
                    if ((info != null) &&
                            (info.length() > 0) &&
                            !info.equals(getString(R.string.no_track))) {
                        contentToShare = getString(R.string.listening_to, info);
                    }

                    AudioItem currentTrack = audioService.getCurrentItem();
                    if (currentTrack != null) {
                        if (currentTrack.showsUrl()) {
                            if (contentToShare.length() > 0) {
                                contentToShare += " ";
                            }
                            contentToShare += currentTrack.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem theTrack = playlist.getCurrentItem();
                    contentToShare = describeTrack(theTrack);
                }

                if (contentToShare.length() == 0) {
                    String app = AppInfo.getAppName(this, appIconRes);
                    contentToShare = getString(R.string.listening_to, app);
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, contentToShare);
                startActivity(shareIntent);

                itemProcessed = true;
                break;

            // Stop is sent only when the service reference is set, but the item counts as handled
            // either way.
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                itemProcessed = true;
                break;
        }

        if (itemProcessed) {
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    // This gets called for each item in the list.
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int trackIndex) {

        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, trackIndex, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Menu item visibility
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, trackIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, trackIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, trackIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, trackIndex, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    // This gets called when a context menu item is selected.
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index set in onCreateContextMenu, and the group id selects the
        // action. An id of -1, or an unknown group, goes to the superclass; every handled group
        // returns true.
        int extra = item.getItemId();
        if (extra != -1) {
            switch (item.getGroupId()) {
                // Sound assignments need write-settings access first. When it is already granted,
                // the flow goes straight to the storage permission step; otherwise the
                // write-settings rationale and system screen come first, and onActivityResult
                // resumes the chain.
                case (1):
                    // Set as ringtone
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(1, extra);
                        } else {
                            requestWriteSettingsPermission(1, extra);
                        }
                    }
                    break;

                case (2):
                    // Set as Notification sound
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, extra);
                        } else {
                            requestWriteSettingsPermission(2, extra);
                        }
                    }
                    break;

                case (3):
                    // Set as Alarm sound
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, extra);
                        } else {
                            requestWriteSettingsPermission(3, extra);
                        }
                    }
                    break;

                // Shares the describeTrack text for the chosen row. A missing item or playlist
                // shows an error toast and sends nothing.
                case (4):
                    // Share via other app
                    if (shareEnabled) {
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(extra);
                            if (audioItem != null) {
                                String contentToShare = describeTrack(audioItem);

                                if (contentToShare.length() == 0) {
                                    String app = AppInfo.getAppName(this, appIconRes);
                                    contentToShare = getString(R.string.listening_to, app);
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, contentToShare);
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

                // Stores the track and opens dialog 3, the progress dialog; onPrepareDialog for
                // that id starts the metadata lookup.
                case (6):
                    // Get track info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(extra);
                        if (audioItem != null) {
                            pendingTrack = audioItem;
                            showDialog(3);
                        }
                    }
                    break;

                // For a downloadable, non-live track, builds a PendingIntent for the audio
                // service's PLAY action. It carries the index, player type 0, the playlist id, the
                // manager's action prefix, the title, and a nested PendingIntent that reloads the
                // saved playlist JSON. The cache service gets it as the autoplay callback,
                // directly when bound or through a DOWNLOAD intent otherwise.
                case (11):
                    // Download and play
                    if (playlist != null) {
                        AudioItem downloadItem = playlist.getItem(extra);
                        if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
                            // Fresh request codes from IdGenerator keep each PendingIntent
                            // distinct. PendingIntent.getService with an equal intent and the same
                            // request code would return the existing PendingIntent instead of a
                            // new one.
                            int requestCode = IdGenerator.next();

                            Playlist currentPlaylist = playlist;
                            String downloadTitle = downloadItem.title;

                            // Playlist auto-play
                            Intent playIntent = new Intent("com.mivorio.dev540689.app529331.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev540689.app529331.extra.TRACK_INDEX", extra);
                            playIntent.putExtra("com.mivorio.dev540689.app529331.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev540689.app529331.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev540689.app529331.extra.PLAYLIST_MANAGER_PREFIX", Audio95289_PlaylistManager.getActionPrefix());

                            if (downloadTitle != null && !downloadTitle.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev540689.app529331.extra.TITLE", downloadTitle);
                            }

                            // Playlist load
                            Intent loadIntent = Audio95289_PlaylistManager.createLoadIntent(this, "Audio95289_playlist.json");
                            PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                            playIntent.putExtra("com.mivorio.dev540689.app529331.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (playPendingIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(downloadItem.uri, false, true, playPendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.mivorio.dev540689.app529331.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev540689.app529331.extra.FROM_URI", downloadItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev540689.app529331.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev540689.app529331.extra.AUTOPLAY_INTENT", playPendingIntent);

                                    startService(downloadIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                                Analytics.trackEvent("Audio", "Play", "Audio95289");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                // Download only: same eligibility as group 11, but without autoplay.
                case (12):
                    // Download
                    if (playlist != null) {
                        AudioItem downloadItem = playlist.getItem(extra);
                        if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(downloadItem.uri);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev540689.app529331.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev540689.app529331.extra.FROM_URI", downloadItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev540689.app529331.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;

                // Cancels the row's download only while the cache service is bound; there is no
                // intent path for this action.
                case (13):
                    // Delete downloaded item
                    if (playlist != null && audioCacheService != null) {
                        AudioItem cachedItem = playlist.getItem(extra);
                        if (cachedItem != null) {
                            audioCacheService.cancelDownload(cachedItem.uri);
                        }
                    }
                    break;

                // Groups 14 and 15 both play the chosen row, like a tap in the list.
                case (14):
                    // Select - Start playing the selected track
                    playTrack(extra);

                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Audio", "Play", "Audio95289");
                    break;

                case (15):
                    // Play - Start playing the selected track
                    playTrack(extra);

                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Audio", "Play", "Audio95289");
                    break;

                // Pause and stop act only when the service plays this playlist and the chosen row
                // is its current index; otherwise the selection is consumed with no effect.
                case (16):
                    // Pause
                    if (audioService != null && playlist != null) {
                        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean sameTrack = samePlaylist ? playlist.isCurrentIndex(extra) : false;
                        if (sameTrack) {
                            audioService.playerType = 0;
                            audioService.setCachingEnabled(false);

                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;

                case (17):
                    // Stop
                    if (audioService != null && playlist != null) {
                        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean sameTrack = samePlaylist ? playlist.isCurrentIndex(extra) : false;
                        if (sameTrack) {
                            audioService.playerType = 0;
                            audioService.setCachingEnabled(false);

                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;

                // Rewind resets the row's stored progress to 0 through the cache service. For the
                // current track of the same playlist the service also seeks to 0. The list is
                // redrawn whenever something was reset.
                case (18):
                    // Rewind to the start
                    if (audioService != null && playlist != null) {
                        boolean needsRefresh = false;
                        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean sameTrack = samePlaylist ? playlist.isCurrentIndex(extra) : false;
                        if (sameTrack) {
                            audioService.playerType = 0;
                            audioService.setCachingEnabled(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getItemUri(extra), 0);
                            }
                            needsRefresh = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getItemUri(extra), 0);
                                needsRefresh = true;
                            }
                        }

                        if (needsRefresh) {
                            RecyclerView.Adapter adapter = trackList.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Deletes the row's cached file through the bound cache service, or through a
                // DELETE intent when it is not bound.
                case (19):
                    // Delete
                    if (playlist != null) {
                        AudioItem downloaded = playlist.getItem(extra);
                        if (downloaded != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(downloaded.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.mivorio.dev540689.app529331.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev540689.app529331.extra.FROM_URI", downloaded.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * -----------------------------------------------
     * RUNTIME PERMISSION MANAGEMENT (API LEVEL 23+)
     * -----------------------------------------------
     */
    private void requestStoragePermission(int requestCode, int contextItem) {

        // Records the pending request before any dialog, so the later asynchronous callbacks can
        // finish it. Without WRITE_EXTERNAL_STORAGE, a rationale dialog comes first when the
        // platform asks for one, and its OK button requests the permission; otherwise the request
        // goes out at once, and results return in onRequestPermissionsResult. With the permission
        // held, codes 1, 2 and 3 map to setRingtone types 1, 2 and 4.
        pendingStorageRequest = requestCode;
        pendingRingtoneType = contextItem;

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user; the permission is requested from the dialog.

                String message = getString(R.string.file_save_permission_request);

                showPermissionRationale(message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                switch (which) {

                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored request code because this listener runs
                                        // later. Declining, or any other button, clears both
                                        // pending fields.
                                        ActivityCompat.requestPermissions(Audio95289.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingStorageRequest);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // The user declined
                                        pendingStorageRequest = -1;
                                        pendingRingtoneType = -1;
                                        break;

                                    default:
                                        pendingStorageRequest = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {

                                pendingStorageRequest = -1;
                                pendingRingtoneType = -1;
                            }
                        });

            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // We have permission...make the call
            switch (requestCode) {
                case 1: // Ringtone
                    setRingtone(contextItem, 1);
                    break;

                case 2: // Notification
                    setRingtone(contextItem, 2);
                    break;

                case 3: // Alarm
                    setRingtone(contextItem, 4);
                    break;
            }

            pendingStorageRequest = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument;
     * dismissing without a button goes to the cancel listener.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();

    }

    /**
     * Finishes a sound assignment after the permission prompt. An empty grantResults array, which
     * the platform delivers when the request is interrupted, counts as denied. pendingRingtoneType
     * here holds the track index stored by requestStoragePermission. The pending fields are
     * cleared for every request code, including those handed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: // Ringtone
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, 1);
                }
                break;
            }

            case 2: // Notification
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, 2);
                }
                break;
            }

            case 3: // Alarm
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, 4);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingStorageRequest = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Explains why changing system settings is needed. On OK it opens the
     * ACTION_MANAGE_WRITE_SETTINGS screen for this package with request code 50, which
     * onActivityResult checks. The pending fields survive the trip to that screen and are cleared
     * on decline or cancel.
     */
    private void requestWriteSettingsPermission(int requestCode, int contextItem) {

        pendingStorageRequest = requestCode;
        pendingRingtoneType = contextItem;

        String message = getString(R.string.write_settings_permission_request);

        showPermissionRationale(message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        switch (which) {

                            case DialogInterface.BUTTON_POSITIVE:
                                // Send the user to the system settings screen
                                Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                i.setData(Uri.parse("package:com.mivorio.dev540689.app529331"));
                                startActivityForResult(i, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                // The user declined
                                pendingStorageRequest = -1;
                                pendingRingtoneType = -1;
                                break;

                            default:
                                pendingStorageRequest = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {

                        pendingStorageRequest = -1;
                        pendingRingtoneType = -1;
                    }
                });
    }

    /**
     * From API 23 the user grants write-settings access per app, and Settings.System.canWrite
     * reports it.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            // Granted at install time before API level 23
            return true;
        }
    }

    /**
     * URI compared by isDifferentHtml. A live stream with this URI skips the remote lookup and
     * shows its info without listener data. It is saved under the key "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * Finishes a track-info request. It clears the task and track at once, then on the handler's
     * thread removes progress dialog 3, fills the trackInfo fields and opens dialog 2. Listener
     * details are added only for an info object other than ShoutcastInfo.empty() (compared by
     * reference), and a non-empty song title follows two line separators. Example: title "Radio"
     * and song "Tune" give "Radio", two separators, "Tune". Artist, album and year are blanked
     * here, so their sections hide.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {

        pendingInfoTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {

                    removeDialog(3);    // Get rid of the progress

                    if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
                        String rl = System.getProperty("line.separator");

                        if (shoutcastInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + rl + rl + shoutcastInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        trackInfoShoutcast = getString(shoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + rl +
                                getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + rl +
                                getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + rl +
                                getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + rl +
                                getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    isDifferentHtml(item.uri);
                }
            });
        }
    }

    /**
     * True when the URI is non-null and differs from lastBadHtml; a null URI counts as not
     * different.
     */
    private boolean isDifferentHtml(String embeddedHtml) {

        if (embeddedHtml != null && !embeddedHtml.equals(lastBadHtml)) {

            return true;
        }

        return false;
    }

    /**
     * Creates the dialogs opened through showDialog. Id 2 is the track-info AlertDialog, whose
     * inflated view is kept in trackInfoView for onPrepareDialog; id 3 is an indeterminate
     * progress dialog. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch(id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag on OK or cancel stops onPrepareDialog and
                                // onSaveInstanceState from treating the dialog as open.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case 3:
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running task and removes the dialog,
                // so the next showDialog(3) builds it anew. With no task running, nothing is
                // reset.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingInfoTask != null) {
                            pendingInfoTask.cancel(true);
                            pendingInfoTask = null;
                            pendingTrack = null;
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
     * State of the track-info dialog, filled by showTrackInfo and saved and restored across
     * recreation. pendingTrack is the track whose info is being fetched.
     */
    AudioItem pendingTrack;
    private View trackInfoView;
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    /**
     * Runs before each display of a dialog opened with showDialog. For id 2 it fills the title,
     * using track_has_no_title when the title is empty. Each optional section (artist, album,
     * year, listener details, description) is shown with its heading and divider only when its
     * text is non-empty. For id 3 it starts the lookup that ends in showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleTextView.setText(trackInfoTitle);
                        } else {
                            titleTextView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                        if (artistLine != null) artistLine.setVisibility(View.GONE);
                        if (artistTextView != null) artistTextView.setVisibility(View.GONE);
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                        if (albumLine != null) albumLine.setVisibility(View.GONE);
                        if (albumTextView != null) albumTextView.setVisibility(View.GONE);
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                        if (yearLine != null) yearLine.setVisibility(View.GONE);
                        if (yearTextView != null) yearTextView.setVisibility(View.GONE);
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastTextView != null) shoutcastTextView.setVisibility(View.GONE);
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the dialog has laid out the
                            // description, which restores the offset saved in onSaveInstanceState.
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
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                        if (descriptionTextView != null) descriptionTextView.setVisibility(View.GONE);
                    }
                }
                break;

            // Chooses the lookup by track type. Live streams query the remote stream unless their
            // URI equals lastBadHtml, in which case the dialog opens with empty listener data.
            // Assets are opened from the app's assets, and anything else goes to FileInfoTask with
            // its URI. The task is kept in pendingInfoTask so the dialog's cancel, or onDestroy,
            // can stop it. Without a pending track, an error runnable is posted.
            case 3:
                if (pendingTrack != null) {
                    if (pendingTrack.type.isLiveStream()) {
                        if (isDifferentHtml(pendingTrack.uri)) {
                            final AudioItem item = pendingTrack;
                            pendingTrack = item;
                            Audio95289MetadataListener callback = new Audio95289MetadataListener(this, item);
                            RemoteMetadataTask task = new RemoteMetadataTask(callback);
                            pendingInfoTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(pendingTrack, ShoutcastInfo.empty());
                        }
                    } else {
                        final AudioItem item = pendingTrack;
                        pendingTrack = item;
                        Audio95289TrackInfoLoadedCallback callback = new Audio95289TrackInfoLoadedCallback(this, item);

                        if (item.isAsset()) {
                            AssetMetadataTask task = new AssetMetadataTask(callback);

                            pendingInfoTask = task;

                            // Asset folder
                            try {
                                // Asset paths are prefixed with the playlist folder when one is
                                // set. Example: folder "Audio95289/playlist_20" and URI
                                // "track1.mp3" open "Audio95289/playlist_20/track1.mp3". openFd
                                // throws IOException for a missing asset or a compressed one, and
                                // a fallback runnable is then posted instead.
                                String fileName = item.uri;
                                String audioFolder = playlist != null ? playlist.folder : null;
                                if (audioFolder != null && !"".equals(audioFolder)) {
                                    fileName = audioFolder + "/" + fileName;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(fileName);
                                task.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                pendingInfoTask = null;
                                pendingTrack = null;
                                if (handler != null) {
                                    handler.post(new Audio95289TrackInfoFallback(this, item));
                                }
                            }
                        } else {
                            FileInfoTask task = new FileInfoTask(callback);
                            pendingInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new Audio95289TrackInfoErrorRunnable(this));
                    }
                }
                break;
        }
    }

    /**
     * The metadata task in flight, or null; cleared by showTrackInfo, the progress dialog's cancel
     * and onDestroy.
     */
    TrackInfoTask pendingInfoTask;

    /**
     * Code 50 is the write-settings screen opened by requestWriteSettingsPermission. The decision
     * uses canWriteSettings rather than resultCode. If access is granted and both pending fields
     * are set, the storage permission step follows; otherwise the pending assignment is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingStorageRequest != -1 && pendingRingtoneType != -1) {
                    requestStoragePermission(pendingStorageRequest, pendingRingtoneType);
                }
            } else {
                pendingStorageRequest = -1;
                pendingRingtoneType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A missing TelephonyManager counts as telephony present; only a device reporting
     * PHONE_TYPE_NONE counts as lacking it.
     */
    private boolean hasTelephony() {

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Validates the assignment and hands it to SetRingtoneService. External storage must be
     * mounted, a playlist must exist and the index must be valid. Live streams are refused for
     * every type, and type 1 (ringtone) is refused without telephony, each with a toast. The
     * service gets the item, the playlist folder and the type, and reports back with a
     * RINGTONE_SET or ERROR broadcast.
     */
    private void setRingtone(int trackPos, int ringtoneType) {

        if (isExternalStorageWritable()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackPos) ? playlist.getItem(trackPos) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String ringtoneTypeName = getRingtoneTypeName(ringtoneType);
                        String message = getString(R.string.unable_to_set_live_stream, ringtoneTypeName);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        return;
                    } else if (!hasTelephony() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    } else {

                        Intent setRingtone = new Intent(this, SetRingtoneService.class);
                        setRingtone.putExtra("com.mivorio.dev540689.app529331.SetRingtoneService.AUDIO_ITEM", item);
                        setRingtone.putExtra("com.mivorio.dev540689.app529331.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtone.putExtra("com.mivorio.dev540689.app529331.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(setRingtone);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {

            // Tell the user we can't write to external storage
            String ringtoneTypeName = getRingtoneTypeName(ringtoneType);
            String message = getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the setRingtone types 1, 2 and 4 to display names. Any other value throws
     * IllegalArgumentException, so callers must pass one of those three.
     */
    private String getRingtoneTypeName(int ringtoneType) {

        switch (ringtoneType) {

            case 1:
                return getString(R.string.ringtone);

            case 2:
                return getString(R.string.notification_sound);

            case 4:
                return getString(R.string.alarm_sound);

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
    }

    /**
     * Counts as writable only in the MEDIA_MOUNTED state; a read-only mount
     * (MEDIA_MOUNTED_READ_ONLY) returns false.
     */
    private static boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    //-------------------------------------------------------------------------
    private ImageButton playButton;

    /**
     * Dispatches the transport controls by view id. Play hands this playlist to the service and
     * starts its current index, or index 0 without a playlist. Previous and next go through the
     * service only while it plays this playlist; otherwise they move the local playlist's cursor
     * and redraw the list without playing. Shuffle toggles SEQUENTIAL and SHUFFLE, and repeat
     * cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, each with a toast.
     */
    @Override
    public void onClick(View view) {

        if (view != null) {
            int viewId = view.getId();

            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // The current index is sent as it is, including -1 when the local playlist has
                    // nothing selected.
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.mivorio.dev540689.app529331.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.mivorio.dev540689.app529331.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Audio", "Play", "Audio95289");
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (viewId == R.id.prev) {
                if (isServicePlaylistCurrent()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isServicePlaylistCurrent()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    Playlist.AdvanceReason advanceReason = Playlist.AdvanceReason.MANUAL;
                    playlist.advance(advanceReason);

                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                Playlist.ShuffleMode currentMode = getShuffleMode();
                if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                switch (currentRepeatMode) {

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
        }
    }

    /**
     * True only when the service reference is set and its playlist is the same as the one shown
     * here; most controls and all service broadcasts are gated on it.
     */
    private boolean isServicePlaylistCurrent() {
        return audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * A cache entry counts only if a file exists at the cache service's path for it; a null or
     * empty name is rejected before the file check.
     */
    private boolean isCachedFileAvailable(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getItemPath(path)).exists();
    }

    // Hands the loaded playlist to the audio service, keeping the track it is currently on.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // The service's playlist is compared with the playlist field, which both callers have
        // already set to newPlaylist. If they are equal, newPlaylist is handed over with its index
        // untouched. A different playlist entirely makes the method return, and the service keeps
        // its own. Otherwise the index comes from the service's playlist unless it is -1 or no
        // longer holds the service's current item; then that item is searched in newPlaylist by
        // identity, then by URI. Example: a current item moved from index 4 to 6 gives index 6.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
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
                // Copied whenever the service has a playlist, so newPlaylist carries the service's
                // actual playback state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    //=========================================================================
    //=========================================================================
    final class CacheStateUpdater extends AsyncTask<Object, Integer, Boolean> {

        /**
         * Activity whose playlist and services the task reads. It must be assigned before execute,
         * because doInBackground dereferences it immediately.
         */
        Audio95289 activity;

        /**
         * Runs on a worker thread and reconciles the cache service's records with the files and
         * the player for each playlist item. It returns true when a record changed, so
         * onPostExecute redraws the list. A downloaded item whose file is gone loses its flag; a
         * DOWNLOADED state gains the flag if the file exists, or drops to NONE. With the service
         * bound, QUEUED items restart downloading on mounted storage, PLAYING or STREAMING marks
         * on non-current tracks become STOPPED, and the current track is marked from the player.
         */
        @Override
        protected Boolean doInBackground(Object[] objects) {

            Playlist currentPlaylist = activity.playlist;
            boolean result = false;

            if (currentPlaylist != null && activity.audioCacheService != null) {

                boolean externalStorageAvailable = FileUtils.isExternalStorageAvailable();
                boolean externalStorageMounted = FileUtils.isExternalStorageMounted();

                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    AudioItem currentTrack = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int size = activity.playlist.size();

                    for (int ix = 0; ix < size && !isCancelled(); ++ix) {
                        AudioItem item = activity.playlist.getItem(ix);
                        if (item != null) {

                            // Check if it needs to be updated
                            String originalUrl = item.uri;
                            boolean current = item.isSameTrack(currentTrack);

                            if (activity.audioCacheService.isTracked(originalUrl)) {

                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(originalUrl);
                                if (cacheItem.downloaded) {
                                    boolean pathExists = externalStorageAvailable && activity.isCachedFileAvailable(cacheItem.fileName);

                                    if (!pathExists) {
                                        // No longer in the cache directory
                                        activity.audioCacheService.setItemFlag(originalUrl, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean pathExists = externalStorageAvailable && activity.isCachedFileAvailable(cacheItem.fileName);

                                    if (pathExists) {
                                        activity.audioCacheService.setItemFlag(originalUrl, true);
                                    } else {
                                        // No longer in the cache directory
                                        activity.audioCacheService.setItemStatus(originalUrl, CacheItem.CacheState.NONE);
                                    }

                                    // Set for both outcomes, because either the flag or the state
                                    // changes.
                                    result = true;
                                }

                                // Fix 'current' status if needed
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Re-queues a download only for downloadable, non-live items, and
                                // only while external storage is mounted.
                                if (externalStorageMounted && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !(item.type.isLiveStream())) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!samePlaylist || !current) {
                                        activity.audioCacheService.setItemStatus(originalUrl, CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }

                            // Current-track marks are written whether or not the item was tracked
                            // before; a stopped player leaves the mark unchanged.
                            if (samePlaylist && current) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(originalUrl, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(originalUrl, CacheItem.CacheState.PLAYING);
                                    }
                                    result = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(originalUrl, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound service only the file checks run, and no PLAYING, STREAMING,
                    // PAUSED or QUEUED handling takes place.
                    int size = activity.playlist.size();

                    for (int ix = 0; ix < size && !isCancelled(); ++ix) {
                        AudioItem item = activity.playlist.getItem(ix);
                        if (item != null) {

                            // Check if it needs to be updated
                            String originalUrl = item.uri;

                            if (activity.audioCacheService.isTracked(originalUrl)) {

                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(originalUrl);
                                if (cacheItem.downloaded) {
                                    boolean pathExists = externalStorageAvailable && activity.isCachedFileAvailable(cacheItem.fileName);

                                    if (!pathExists) {
                                        // No longer in the cache directory
                                        activity.audioCacheService.setItemFlag(originalUrl, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean pathExists = externalStorageAvailable && activity.isCachedFileAvailable(cacheItem.fileName);

                                    if (pathExists) {
                                        activity.audioCacheService.setItemFlag(originalUrl, true);
                                    } else {
                                        // No longer in the cache directory
                                        activity.audioCacheService.setItemStatus(originalUrl, CacheItem.CacheState.NONE);
                                    }

                                    result = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }

            return result;
        }

        /**
         * Redraws the list only for a run that was not cancelled and changed something.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            if (!isCancelled()) {
                if (result) {
                    if (activity.trackList != null) {
                        RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    // Broadcast receivers
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.mivorio.dev540689.app529331.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev540689.app529331.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors the audio service's broadcasts in the controls. STATE_CHANGED updates the title, the
     * play/pause buttons, the seek bar and the paused-time blinking, then redraws the list.
     * POSITION_CHANGED moves the seek bar, NOW_PLAYING_TEXT_CHANGED sets the title, and ERROR
     * shows its message in the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Every action, ERROR included, is dropped while the service is not bound or plays
            // another playlist.
            boolean samePlaylist = isServicePlaylistCurrent();
            if (!samePlaylist) {
                return;
            }

            if ("com.mivorio.dev540689.app529331.broadcast.STATE_CHANGED".equals(action)) {

                String stateName = intent.getStringExtra("com.mivorio.dev540689.app529331.extra.STATE");

                intent.getIntExtra("com.mivorio.dev540689.app529331.extra.PLAYER_TYPE", 0);

                // valueOf throws NullPointerException for a missing state name and
                // IllegalArgumentException for an unknown one.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);
                switch (playbackState) {

                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        // Make sure the seek bar is hooked up correctly
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeBlink();

                        // On stop a real track title is blanked, while the no_track text is left
                        // in place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        updatePlayerControls();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;

                    // A paused player makes the current time blink through timeBlinker; the other
                    // states call stopTimeBlink, which leaves the time visible.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                        break;
                }

                // The list is redrawn after every state change, so the adapter reflects the new
                // state.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev540689.app529331.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev540689.app529331.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev540689.app529331.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String nowPlaying = intent.getStringExtra("com.mivorio.dev540689.app529331.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. Non-empty text becomes an empty string when the
                // service is stopped and the title already shows something other than no_track.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    }
                }

                setTrackTitle(nowPlaying);
            } else if ("com.mivorio.dev540689.app529331.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev540689.app529331.broadcast.ERROR".equals(action)) {

                String error = intent.getStringExtra("com.mivorio.dev540689.app529331.extra.ERROR_MESSAGE");
                if (error != null) {

                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Applies the playlist manager's results. LOADED and EXPANDED replace the playlist with the
     * manager's current one, keep the repeat and shuffle modes, sync it into the service, and
     * redraw the list and icons; LOADED also saves it and refreshes the controls. NOT_LOADED falls
     * back to expanding from resources. EXPANDED and an ERROR_EXPANDING status stop the spinner,
     * and SAVED changes nothing.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev540689.app529331.Audio95289.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, so it compares the service's playlist
                // with the old one; a bound service without a playlist counts as the same.
                boolean samePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));

                // Preserve our repeat and shuffle mode
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio95289_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    updatePlaylistView();

                    updateShuffleIcon(Audio95289.this.getShuffleMode());
                    updateRepeatIcon(Audio95289.this.getRepeatMode());

                    // Saves the loaded playlist, which now carries the preserved modes.
                    savePlaylist();

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }

                    updatePlayerControls();

                    // Resumes blinking the time when the service is paused on the newly loaded
                    // playlist.
                    if (audioService != null && isServicePlaylistCurrent() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev540689.app529331.Audio95289.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // A saved playlist that could not be loaded, for example one over the age limit,
                // is rebuilt from the resources instead.
                expandPlaylist();
            } else if ("com.mivorio.dev540689.app529331.Audio95289.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean samePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));

                // Preserve our repeat and shuffle mode
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio95289_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    updatePlaylistView();

                    updateShuffleIcon(Audio95289.this.getShuffleMode());
                    updateRepeatIcon(Audio95289.this.getRepeatMode());

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }

                stopRefreshProgress();
            } else if ("com.mivorio.dev540689.app529331.Audio95289.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev540689.app529331.Audio95289.PlaylistManager.broadcast.ERROR".equals(action)) {

                String status = intent.getStringExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant; ERROR_LOADING and ERROR_SAVING leave the screen
                    // unchanged.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_LOADING:
                            return;

                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;

                        case ERROR_SAVING:
                            return;
                    }
                }
            }
        }
    }

    //=========================================================================
    // This uniquely identifies our connection.
    private AudioService audioService;
    /**
     * Connection used by onStart and playTrack. The binder must be a ServiceBinder whose
     * serviceReference holds the AudioService.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {

        // Takes the service from the binder, refreshes the controls, and starts the time blink if
        // the service is paused on this playlist. A service with no playlist, or an empty one,
        // receives ours. A service already on the same playlist keeps its object, which then
        // replaces ours in the field and the adapter. An explicit autoPlayIndex plays at once;
        // autoPlayOnStart plays index 0 only if the service is stopped or paused on another
        // playlist. The icons are refreshed last.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Bound to local service, cast the IBinder and get local service instance.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            updatePlayerControls();

            if (audioService != null && isServicePlaylistCurrent()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (timeBlinker != null) {
                        timeBlinker.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setCachingEnabled(false);
                } else {
                    boolean playlistMatched = playlist.isSamePlaylist(servicePlaylist);
                    if (playlistMatched) {
                        playlist = servicePlaylist;

                        audioService.playerType = 0;
                        audioService.setCachingEnabled(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                if (autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }

            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        // Called when the connection to the service is lost. Only the bound flag is cleared;
        // audioService keeps its old reference.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Cache service reference, null until cacheServiceConnection connects; each use here checks it
     * for null first.
     */
    private AudioCacheService audioCacheService;
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Bound to local service, cast the IBinder and get local service instance.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;

            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio95289_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {

            cacheServiceBound = false;

            infoRequest = null;
        }
    };

    private AudioCallbacks infoRequest;

    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    /**
     * Each tick toggles the visibility of the current-time label. The first tick after creation
     * hides it, because timeVisible starts false. stopTimeBlink stops the timer and forces the
     * label visible.
     */
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            if (currentTimeView != null) {
                if (timeVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeVisible = !timeVisible;
            }
        }
    });

    //=========================================================================
    private final Handler handler = new Handler();

    /**
     * Copies the service position into the seek bar and time label. It reschedules itself on the
     * seek bar every 1000 ms while the service is playing, so the chain ends once playback stops
     * or the seek bar is cleared in onStop. A position of -1 goes to the seek bar as it is and
     * shows as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {

            if (audioService != null) {

                if (seekBar != null) {
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    //-------------------------------------------------------------------------
    private String statusText;
    /**
     * Visibility the blinker applies on its next tick: true makes the label visible, false hides
     * it.
     */
    private boolean timeVisible = false;

    /**
     * Looks up the seek bar again and sets up the controls. While the service plays this playlist,
     * the bar is enabled with the track's duration as its maximum, positions show 0:00 for -1,
     * polling starts if playing, and a listener seeks only on user drags. Otherwise everything
     * resets to the no-track state and the list is redrawn. Nothing happens when the layout has no
     * seek bar.
     */
    private void updatePlayerControls()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isServicePlaylistCurrent()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The service's text is used only when no title view is cached yet, no status
                    // text exists, or the title still shows no_track; a title set by broadcasts is
                    // kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        String info = audioService.getNowPlayingText();
                        setTrackTitle(info);
                    }

                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int dur = audioService.getDuration();
                    if (dur != -1) {
                        setTotalTime(TimeFormatter.format(dur));
                    } else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }



                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while the service plays this playlist;
                        // the time label follows the drag in either case.
                        if (fromUser && audioService != null) {
                            if (isServicePlaylistCurrent()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopTimeBlink();

                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Sends a LOAD request for the saved JSON with the given age limit. The manager answers
     * through PlaylistManagerReceiver, where NOT_LOADED triggers an expansion.
     */
    private void loadPlaylist(long maxAgeMillis) {

        Intent intent = new Intent("com.mivorio.dev540689.app529331.Audio95289.PlaylistManager.action.LOAD", null, this, Audio95289_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.FILENAME", "Audio95289_playlist.json");
        intent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The playlist is published through setCurrentPlaylist before the SAVE intent is sent, so it
     * is in place when the manager handles the request.
     */
    private void savePlaylist() {

        Intent intent = new Intent("com.mivorio.dev540689.app529331.Audio95289.PlaylistManager.action.SAVE", null, this, Audio95289_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.FILENAME", "Audio95289_playlist.json");

        // Put the playlist where the playlist manager can find it.
        Audio95289_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Does nothing until the time label has been looked up, since until then there is no view to
     * make visible.
     */
    private void stopTimeBlink() {

        if (null != timeBlinker && null != currentTimeView) {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows exactly one of play and pause. Pause is shown only when playing is true and the
     * service plays this playlist, so passing true while the service is on another playlist still
     * shows play.
     */
    private void updatePlayPauseButtons(boolean playing) {

        boolean enable = playing && isServicePlaylistCurrent();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (enable) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (enable) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    //-------------------------------------------------------------------------
    private int displayRotation = -1;
    /**
     * Playlist shown in the list. It is replaced by the manager's results and, in
     * onServiceConnected, by the service's own object when both are the same playlist.
     */
    private Playlist playlist;

    /**
     * SEQUENTIAL, and any mode not listed, shows the shuffle icon in the secondary color; SHUFFLE
     * only retints the current image with the accent.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (shuffleMode) {

                case SEQUENTIAL:
                    Drawable iconShuffle = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    button.setImageDrawable(iconShuffle);
                    button.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    button.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    iconShuffle = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    button.setImageDrawable(iconShuffle);
                    button.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF, and any mode not listed, uses the plain repeat icon in the secondary color. ONE_TRACK
     * switches to the repeat-one icon and ALL_TRACKS to the plain icon, both tinted with the
     * accent.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {

                case OFF:
                    Drawable repeatIcon = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    imageView.setImageDrawable(repeatIcon);
                    imageView.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIcon = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    imageView.setImageDrawable(repeatIcon);
                    imageView.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIcon = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    imageView.setImageDrawable(repeatIcon);
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIcon = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    imageView.setImageDrawable(repeatIcon);
                    imageView.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Creates the Toast once with empty text, then only changes its text and shows it again; null
     * or empty text is ignored.
     */
    private void showToast(String text) {

        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Builds share text: the title, then any of album, artist and year in parentheses,
     * comma-separated in that order, then the URI for items that show URLs. With no title, the URI
     * alone is used. The result is always formatted into listening_to, even when empty. Example:
     * title "Song", artist "Band", year "1999" and no album give "Song (Band, 1999)" inside the
     * listening_to text.
     */
    private String describeTrack(AudioItem item) {

        String contentToShare = "";

        if (item != null) {
            String itemTitle = item.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {
                    itemTitle += " (";

                    if (hasAlbum) {
                        itemTitle += album;
                        if (hasArtist) {
                            itemTitle += ", " + artist;
                        }
                        if (hasYear) {
                            itemTitle += ", " + year;
                        }
                    } else if (hasArtist) {
                        itemTitle += artist;
                        if (hasYear) {
                            itemTitle += ", " + year;
                        }
                    } else if (hasYear) {
                        itemTitle += year;
                    }

                    itemTitle += ")";
                }

                contentToShare = itemTitle;

                if (item.showsUrl()) {
                    if (contentToShare.length() > 0) {
                        contentToShare += " ";
                    }
                    contentToShare += item.uri;
                }
            } else {
                if (item.uri != null && item.uri.length() > 0) {
                    contentToShare = item.uri;
                }
            }
        }

        contentToShare = getString(R.string.listening_to, contentToShare);

        return contentToShare;
    }

    /**
     * Looks the label up on first use and caches it; does nothing when the layout lacks it.
     */
    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Same lazy lookup for the current-time label. The cached view is also what the blinker and
     * stopTimeBlink act on.
     */
    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Stores the text in statusText even when no title view exists, because onSaveInstanceState
     * and the state handlers read statusText rather than the view.
     */
    private void setTrackTitle(String text) {

        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void startRefreshProgress() {
        // Start the refresh spinner, or remember to start it once the menu item exists

        if (refreshMenuItem != null) {
            // Replacing the action view with refresh_progress_action shows the spinner in the
            // toolbar; stopRefreshProgress sets the action view back to null.
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress_action);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears the spinner and the deferred flag, so a later onCreateOptionsMenu does not start the
     * spinner again.
     */
    private void stopRefreshProgress() {

        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }

        startProgressWhenReady = false;
    }

    /**
     * Static entry points that reach showTrackInfo and the track-info fields of a given instance.
     * The clearing helpers below return the value they store, 0 or null.
     */
    static void showTrackInfo(Audio95289 audio, AudioItem item, ShoutcastInfo info) {
        audio.showTrackInfo(item, info);
    }

    static int resetTrackInfoScroll(Audio95289 audio) {
        audio.trackInfoScrollY = 0;
        return 0;
    }

    static AudioItem clearPendingTrackItem(Audio95289 audio) {
        audio.pendingTrack = null;
        return null;
    }

    static TrackInfoTask clearTrackInfoTask(Audio95289 audio) {
        audio.pendingInfoTask = null;
        return null;
    }

}
