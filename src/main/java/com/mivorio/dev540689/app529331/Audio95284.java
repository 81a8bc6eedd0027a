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
 * The activity is the click listener for the control-bar buttons and both the item-click and
 * context-menu listener for PlaylistAdapter, so taps on buttons and rows all come back to this one
 * instance and are told apart by view id or by menu group id.
 */
public class Audio95284 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean sEnabled = true;
    /**
     * Shared by every instance; isParentReachable asks it about the "material" key with this
     * activity as context.
     */
    private static MivorioActivity.ActivityHelper featureChecker = new MivorioActivity.ActivityHelper();

    @Override
    protected boolean isParentReachable() {
        return featureChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio95284_activity_title);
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * -1 means not resolved yet; onCreate fills it once from AppInfo.getAppNameResId, and the
     * share paths later pass it to AppInfo.getAppName to build the fallback share text.
     */
    int themeIndex = -1;

    // player

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // broadcast communications
    private LocalBroadcastManager localBroadcastManager;

    // media recycler view
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fetched here rather than in onStart so that registering in onStart and unregistering in
        // onStop always use the same manager instance.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        this.setToolbarTitle(R.string.Audio95284_activity_title);

        // The control bar sits in a ViewStub; an inflated id of -1 (View.NO_ID) keeps whatever id
        // the inflated layout's root already has, and if inflation yields nothing the stub is
        // hidden instead.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Play and pause are kept in fields because setPlayButtonsVisible toggles them on every
        // state change; the null checks let that method look them up lazily if they are still
        // missing here.
        if (playButton == null) {
            playButton = (ImageButton) Audio95284.this.findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) Audio95284.this.findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        // The other buttons are not cached; onClick tells them apart by view id, so each just
        // needs this activity as its listener.
        ImageButton button = (ImageButton) Audio95284.this.findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) Audio95284.this.findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) Audio95284.this.findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) Audio95284.this.findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // Set up the RecyclerView
        recyclerView = findViewById(R.id.recycler);
        // A fixed size lets RecyclerView skip re-measuring itself whenever the adapter contents
        // change, which matters because playback broadcasts call notifyDataSetChanged often.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only once, so a value already set on this instance is kept.
        if (Audio95284.this.themeIndex == -1) {
            Audio95284.this.themeIndex = AppInfo.getAppNameResId(Audio95284.this);
        }

        // Becomes true when a track-info request was in flight at save time; it makes the playlist
        // load below use an age of 0 instead of one day.
        boolean startDownload = false;
        // restore state
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                startDownload = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // autoplay
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // The AutoPlayTrack extra is read only on a fresh start, so rotating the screen does
            // not restart the requested track.
            if (savedInstanceState == null) {
                autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            }
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Autoplay of track 0 is armed only on a fresh launch that did not come from the
        // notification; for example, reopening from the notification leaves it false, so playback
        // already running is never replaced by track 0.
        autoPlayPending = (savedInstanceState == null) && !fromNotification;

        // When the manager is already loading or expanding, no new load is started; its broadcast
        // will deliver the playlist to PlaylistManagerReceiver.
        if (Audio95284_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                // If we are rebuilding the activity and there is a playlist expansion in progress queued up, this is a
                // playlist refresh, so show the refresh button.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio95284_track_types, R.array.Audio95284_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio95284_PlaylistManager.isExpanding(this)) {
                // If we were in the middle of expanding a playlist, show the progress indicator
                showRefreshMenuItem();
            }
        } else {
            // Expandable playlists are loaded asynchronously from the JSON file; otherwise the
            // playlist is built right here from the resource arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio95284_track_types, R.array.Audio95284_track_files);
            if (playlistExpandable) {
                // If no playlist loading is running, start one.
                needRefreshAction = true;
                if (!(showingTrackInfo || startDownload)) {
                    // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; 0 is passed instead while
                    // track info is showing or a request was in flight.
                    loadPlaylistFile(24 * 60 * 60 * 1000);
                } else {
                    loadPlaylistFile(0);
                }
            } else {
                // Set up the static playlist
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Audio95284/playlist_15";
                Playlist.PlaylistBuilder builder1 = builder.addTracks(this, R.array.Audio95284_track_files, R.array.Audio95284_track_titles, R.array.Audio95284_track_descriptions, R.array.Audio95284_track_types);
                builder1.source = Playlist.PlaylistSource.AUTOMATIC;
                builder1.shuffleMode = resolveShuffleMode();
                builder1.repeatMode = resolveRepeatMode();
                builder1.id = this.getClass().getName();
                playlist = builder1.build();
                // Called at once because no asynchronous load will follow; with no service bound
                // yet, the autoplay flags stay set for onServiceConnected.
                updateAdapter();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout bannerAdLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, bannerAdLayout);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // White is the signal to take colours from the toolbar theme rather than from a swatch.
        applyToolbarTint(Color.WHITE);
    }

    /**
     * Holds the last non-white swatch colour that was painted onto the control bar.
     */
    private int toolbarSwatchColor;

    /**
     * Computes primaryColor and secondaryColor and tints the controls with them. White means the
     * primary colour comes from the toolbar theme attribute, so if that attribute is missing
     * primaryColor keeps its previous value. The secondary colour starts equal to the primary and
     * is re-derived from it when a toolbar theme exists. Primary tints play, pause, previous,
     * next, the title and both time labels; secondary tints the shuffle and repeat icons, which
     * updateShuffleIndicator and updateRepeatIndicator later re-tint according to the current
     * mode.
     */
    private void applyToolbarTint(int color) {
        if (color == Color.WHITE) {
            int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
            }
        } else {
            primaryColor = color;
        }
        secondaryColor = primaryColor;

        int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId), primaryColor);
        }

        ImageView img = (ImageView) Audio95284.this.findViewById(R.id.play);
        if (img != null) {
            img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView) Audio95284.this.findViewById(R.id.pause);
        if (img != null) {
            img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView;
        textView = (TextView) Audio95284.this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView) Audio95284.this.findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        img = (ImageView) Audio95284.this.findViewById(R.id.prev);
        if (img != null) {
            img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView) Audio95284.this.findViewById(R.id.next);
        if (img != null) {
            img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView) Audio95284.this.findViewById(R.id.indicator_shuffle);
        if (img != null) {
            img.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView) Audio95284.this.findViewById(R.id.indicator_repeat);
        if (img != null) {
            img.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) Audio95284.this.findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * A non-white swatch colours the control bar background; the toolbar text colour is then
     * passed to applyToolbarTint, where white again means the theme colours are used.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int toolbarTextColor) {
        if (color != Color.WHITE) {
            toolbarSwatchColor = color;
            LinearLayout player = findViewById(R.id.music_controls);
            if (player != null) {
                player.setBackgroundColor(Audio95284.this.toolbarSwatchColor);
            }
        }
        applyToolbarTint(toolbarTextColor);
    }

    // Window manager
    private int displayRotation = -1;

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Binds the audio service and registers the receivers; onStop undoes each step, so every start
     * and stop pair registers exactly once.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Refreshed from preferences on every start, so a change made elsewhere is picked up when
        // the activity returns.
        streamMode = PodcastPreferences.getPlayerType(this);

        // bindingRequested stops a second bindService call during the gap between requesting the
        // bind and onServiceConnected setting serviceBound.
        if (!serviceBound && !bindingRequested) {
            bindingRequested = true;
            Intent bindIntent = new Intent(
                    "com.mivorio.dev540689.app529331.audio.action.START",
                    null, this, AudioService.class
            );
            bindIntent.putExtra("com.mivorio.dev540689.app529331.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, playerServiceConnection, AudioService.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null; onStop unregisters
        // and nulls them so the next onStart registers them fresh.
        if (audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev540689.app529331.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev540689.app529331.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev540689.app529331.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev540689.app529331.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev540689.app529331.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev540689.app529331.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev540689.app529331.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev540689.app529331.Audio95284.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev540689.app529331.Audio95284.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev540689.app529331.Audio95284.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev540689.app529331.Audio95284.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev540689.app529331.Audio95284.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // If the service is not connected yet this shows the idle state (disabled seek bar,
        // no-track title); onServiceConnected calls it again once the service is available.
        refreshPlaybackUi();
    }

    /**
     * Only expandable playlists check the manager's stored status: EXPANDED starts a new
     * expansion, SAVED reloads the file with a one-day age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            // Check to see if the play list manager is done loading, saving, or whatever it needs to do
            PlaylistStatus status = Audio95284_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(24 * 60 * 60 * 1000);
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

        // save the current list position
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout bannerAdLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, bannerAdLayout);
    }

    /**
     * Tears down what onStart set up and saves the playlist.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Skipped while the manager is saving or expanding, since expandPlaylist asks the manager
        // to save after expanding, and a second save started now would overlap it.
        if (playlistExpandable && !Audio95284_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }

        // Cancelled with interruption so the background reconciliation stops between items.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Both flags are reset so that the next onStart binds again.
        if (serviceBound) {
            unbindService(playerServiceConnection);
            serviceBound = false;
            bindingRequested = false;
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

        // Nulled so they are looked up again later; setTrackTitle finds the title view lazily and
        // refreshPlaybackUi finds the seek bar again, and progressUpdater stops rescheduling
        // itself while seekBar is null.
        trackTitleView = null;
        seekBar = null;

        // Also clears startProgressWhenReady, so a spinner is not restored when the menu is
        // rebuilt.
        hideRefreshMenuItem();
    }

    @Override
    public void onDestroy() {
        // Stops any track-info loader so that its callback cannot post dialog work after the
        // activity is gone.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    private boolean retainingInstance;

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause sets it
        // back to false.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves everything onCreate restores, under the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only written when set, so onCreate's null check on the restored value tells whether a
        // request was pending.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // key is left out and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View sView = trackInfoView.findViewById(R.id.scrollview);
            if (sView != null) {
                trackInfoScrollY = sView.getScrollY();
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
     * True when the resource arrays mark the playlist as one the manager loads and expands, rather
     * than one built directly.
     */
    private boolean playlistExpandable;
    /**
     * Pending autoplay of track 0; cleared once updateAdapter or onServiceConnected has decided
     * whether to play.
     */
    private boolean autoPlayPending;

    // player
    private Playlist playlist;
    private AudioCallbacks metadataTask;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Asks the manager service to rebuild the playlist from the resource arrays. An empty playlist
     * with the same folder, modes and id is published as the manager's current playlist before the
     * service starts, and PLAYLIST_EXPANDED later reads the result back with getCurrentPlaylist.
     * The four array resource ids travel as extras, and SAVE_AFTER_EXPANDING asks for the result
     * to be written to the same JSON file used by loadPlaylistFile and savePlaylistToFile. The
     * refresh spinner stays until PLAYLIST_EXPANDED or ERROR_EXPANDING hides it.
     */
    private void expandPlaylist() {
        Intent load = new Intent(
                "com.mivorio.dev540689.app529331.Audio95284.PlaylistManager.action.EXPAND",
                null, this.getApplicationContext(), Audio95284_PlaylistManager.class
        );

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio95284/playlist_15";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = resolveShuffleMode();
        builder.repeatMode = resolveRepeatMode();
        builder.id = this.getClass().getName();
        Playlist newList = builder.build();
        Audio95284_PlaylistManager.setCurrentPlaylist(newList);

        load.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.FILES_RES_ID", R.array.Audio95284_track_files);
        load.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio95284_track_titles);
        load.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio95284_track_descriptions);
        load.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio95284_track_types);
        load.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.FILENAME", "Audio95284_playlist.json");
        load.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(load);
        showRefreshMenuItem();
    }

    /**
     * Attaches the current playlist to the list, restores the scroll position, then decides
     * autoplay.
     */
    private void updateAdapter() {
        if (recyclerView == null) {
            return;
        }

        PlaylistAdapter adapter = null;
        // The first call creates the adapter with this activity as both listeners and the row
        // layout; later calls only swap in the new playlist so the existing adapter and its view
        // holders are kept.
        if (recyclerView.getAdapter() == null) {
            // Set up the recycler view
            adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio95284);
            recyclerView.setAdapter(adapter);
        } else {
            adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        // Autoplay needs both a playlist and a connected service; without them the flags stay set
        // and onServiceConnected makes the same decision later.
        if (playlist != null && audioService != null) {
            // An explicit track index wins over the pending autoplay of track 0. Playback starts
            // only if the service is stopped, or paused on a different playlist; for example, when
            // the service is paused on this same playlist, nothing plays but the index is still
            // cleared.
            if (autoPlayTrackIndex >= 0) {
                boolean haveCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !haveCurrentTrack)) {
                    playTrackAt(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            }
            else if (autoPlayPending) {
                boolean haveCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !haveCurrentTrack)) {
                    playTrackAt(0);
                }
            } else {
                // Nothing was pending, so there is no flag to clear.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Cancelled and cleared in onStop.
     */
    private PlaylistCacheTask cacheTask;

    /**
     * Reconciles the cache service's records for each playlist item with the files actually on
     * disk and with the audio service's current track, off the main thread. doInBackground reads
     * owner without a null check, so owner must be set before the task runs. The result is true
     * when any record changed, and onPostExecute then redraws the list.
     */
    final class PlaylistCacheTask extends AsyncTask<Void, Void, Boolean> {

        Audio95284 owner;

        @Override
        protected final Boolean doInBackground(Void... params) {
            Playlist list = owner.playlist;
            boolean listChanged = false;
            // Without both a playlist and a connected cache service nothing is checked and the
            // result is false.
            if (list != null && owner.audioCacheService != null) {
                // Files are checked for existence only when external storage is available, and
                // queued downloads are restarted only when it is mounted.
                boolean exists = FileUtils.isExternalStorageAvailable();
                boolean writable = FileUtils.isExternalStorageMounted();

                if (owner.audioService != null) {
                    boolean isThisPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    // When the service is playing a different playlist, the comparison target is
                    // AudioItem.empty() rather than the service's item.
                    AudioItem currentTrack = isThisPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();

                    int count = owner.playlist.size();
                    // Stops between items once the task is cancelled, so onStop's cancel ends the
                    // loop early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String path = item.uri;
                            boolean currentItem = item.isSameTrack(currentTrack);

                            if (owner.audioCacheService.isTracked(path)) {
                                CacheItem c = owner.audioCacheService.getCacheItem(path);
                                // The record says the file was downloaded; if the file cannot be
                                // found the downloaded flag is cleared.
                                if (c.downloaded) {
                                    boolean havePinnedFile = false;
                                    if (exists && owner.audioCacheService != null && c.fileName != null && c.fileName.length() > 0) {
                                        File cacheCheck = new File(owner.audioCacheService.getItemPath(c.fileName));
                                        havePinnedFile = cacheCheck.exists();
                                    }

                                    if (!havePinnedFile) {
                                        owner.audioCacheService.setItemFlag(path, false);
                                        listChanged = true;
                                    }
                                } else if (c.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean keepCachedItem = false;
                                    if (exists && owner.audioCacheService != null && c.fileName != null && c.fileName.length() > 0) {
                                        File cacheCheck = new File(owner.audioCacheService.getItemPath(c.fileName));
                                        keepCachedItem = cacheCheck.exists();
                                    }

                                    if (keepCachedItem) {
                                        owner.audioCacheService.setItemFlag(path, true);
                                    } else {
                                        owner.audioCacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                                    }
                                    listChanged = true;
                                }

                                CacheItem.CacheState status = c.state;
                                if (writable && status == CacheItem.CacheState.QUEUED) {
                                    // The item was queued as part of a cancelled startup, so re-queue it.
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        owner.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                                    // If it was set as playing or streaming but is not the current track, it's stopped
                                    if (!isThisPlaylist || !currentItem) {
                                        owner.audioCacheService.setItemStatus(path, CacheItem.CacheState.STOPPED);
                                        listChanged = true;
                                    }
                                }
                            }

                            // The current track's status is set from the live service state; when
                            // the service is stopped the record is left as it is.
                            if (isThisPlaylist && currentItem) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setItemStatus(path, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.audioCacheService.setItemStatus(path, CacheItem.CacheState.PLAYING);
                                    }
                                    listChanged = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setItemStatus(path, CacheItem.CacheState.PAUSED);
                                    listChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service only the file checks run; the continue statements
                    // skip the changed flag when the pinned file exists or the record is in any
                    // other state, and nothing is re-queued or stopped here.
                    int count = owner.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String path = item.uri;

                            if (owner.audioCacheService.isTracked(path)) {
                                CacheItem c = owner.audioCacheService.getCacheItem(path);
                                if (c.downloaded) {
                                    boolean pinnedFileExists = false;
                                    if (exists && owner.audioCacheService != null && c.fileName != null && c.fileName.length() > 0) {
                                        File cacheCheck = new File(owner.audioCacheService.getItemPath(c.fileName));
                                        pinnedFileExists = cacheCheck.exists();
                                    }

                                    if (pinnedFileExists) {
                                        continue;
                                    }

                                    owner.audioCacheService.setItemFlag(path, false);
                                } else if (c.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean writeBack = false;
                                    if (exists && owner.audioCacheService != null && c.fileName != null && c.fileName.length() > 0) {
                                        File cacheCheck = new File(owner.audioCacheService.getItemPath(c.fileName));
                                        writeBack = cacheCheck.exists();
                                    }

                                    if (writeBack) {
                                        owner.audioCacheService.setItemFlag(path, true);
                                    } else {
                                        owner.audioCacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    continue;
                                }

                                listChanged = true;
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService cacheService = owner.audioCacheService;
            }

            return listChanged;
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // Redraws only when the task was not cancelled and something changed.
            if (!isCancelled() && result) {
                if (owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Negative positions, such as RecyclerView's -1 NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Audio", "Play", "Audio95284");
    }

    // service binding

    private boolean serviceBound = false;
    /**
     * Set when bindService is called and reset in onStop; serviceBound alone is not enough because
     * it only becomes true inside onServiceConnected.
     */
    private boolean bindingRequested = false;

    /**
     * Overwritten from preferences on every onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;

    /**
     * Sets the playlist's current index first, so the playlist the service receives is already on
     * the chosen track, then checks through the adapter that an item exists at that position.
     * Nothing is sent when there is no item or no service, but the index change is kept. The
     * service gets the playlist with caching turned off and then a play action with TRACK_INDEX.
     * If not bound yet, the same play intent is used to bind; otherwise the UI is refreshed at
     * once.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(position);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setCachingEnabled(false);
            final Intent playIntent = new Intent(
                    audioService.getPlayAction(),
                    null, this, audioService.getClass()
            );
            playIntent.putExtra("com.mivorio.dev540689.app529331.extra.TRACK_INDEX", position);
            startService(playIntent);

            // Cleared so that the next setTrackTitle looks the view up again.
            trackTitleView = null;
            if (!serviceBound) {
                bindingRequested = true;
                bindService(playIntent, playerServiceConnection, AudioService.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    private ServiceConnection playerServiceConnection = new ServiceConnection() {

        // The binder is a ServiceBinder whose reference may be empty, which is why every later use
        // checks audioService for null.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder sb = (ServiceBinder) binder;
            audioService = (AudioService) sb.serviceReference.get();

            serviceBound = true;
            refreshPlaybackUi();
            // When the service is paused on this playlist the blinking time display is stopped, so
            // the paused position stays steady.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.stop();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlayList = audioService.getPlaylist();
                // An empty service gets this playlist. When the service holds the same playlist,
                // its instance is adopted so the activity and service share one object, and the
                // adapter is pointed at it. A different playlist is left playing untouched.
                if (servicePlayList == null || servicePlayList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setCachingEnabled(false);
                } else if (playlist.isSamePlaylist(servicePlayList)) {
                    playlist = servicePlayList;
                    audioService.playerType = 0;
                    audioService.setCachingEnabled(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlayList);
                    }
                }

                boolean haveCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist());
                // Uses the same rule as updateAdapter: play when the service is stopped, or paused
                // on another playlist. For example, if the service had no playlist and was just
                // given this one, haveCurrentTrack is true, so only a stopped service autoplays.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !haveCurrentTrack);
                if (autoPlayTrackIndex >= 0) {
                    if (canAutoPlay) {
                        playTrackAt(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (canAutoPlay) {
                        playTrackAt(0);
                    }
                    autoPlayPending = false;
                }
            }
            // Indicators are redrawn here because resolving the modes can fall back to the
            // service's own modes once it is connected.
            updateShuffleIndicator(resolveShuffleMode());
            updateRepeatIndicator(resolveRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only serviceBound is cleared; audioService keeps its reference.
            serviceBound = false;
        }
    };

    // service connection for the cache service
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * On connect the cache service selects "audio_cache.dat" before loadAndMerge is given
     * "Audio95284_cache.dat"; that order is kept.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder sb = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) sb.serviceReference.get();
            cacheBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio95284_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            metadataTask = null;
        }
    };

    /**
     * Hold the sound type (1 ringtone, 2 notification, 3 alarm, as the switches below map them)
     * and the playlist index across the permission dialogs and the system settings screen; -1
     * means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingExtra = -1;

    // broadcast receiver to handle service communications

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Reflects audio service broadcasts in the control bar, but only while the service is playing
     * this activity's playlist; every broadcast is ignored otherwise.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev540689.app529331.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.mivorio.dev540689.app529331.extra.STATE");
                intent.getIntExtra("com.mivorio.dev540689.app529331.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; Enum.valueOf throws for null
                // or for any other string.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                    // A new track is starting: the title comes from the service, the pause button
                    // shows, the time blinks and progress goes back to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayButtonsVisible(true);
                        startBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        // refreshPlaybackUi resets the seek bar maximum and the total time, and
                        // schedules progressUpdater.
                        refreshPlaybackUi();
                        setPlayButtonsVisible(true);
                        startBlink();
                        break;
                    case Paused:
                        setPlayButtonsVisible(false);
                        if (blinkTimer != null) {
                            blinkTimer.stop();
                        }
                        break;
                    // The seek bar is looked up again because onStop may have nulled it; the title
                    // is blanked unless it already shows the no-track text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        setPlayButtonsVisible(false);
                        startBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }
                // Every state change redraws the rows so each row's status matches the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev540689.app529331.broadcast.POSITION_CHANGED".equals(action)) {
                // Ignored while seekBar is null, for example before refreshPlaybackUi has found
                // it.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev540689.app529331.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev540689.app529331.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.mivorio.dev540689.app529331.extra.NOW_PLAYING_TEXT");
                // An empty title becomes the no-track text; while the service is stopped any other
                // title is blanked, matching the Stopped case above.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    title = "";
                }
                setTrackTitle(title);
            } else if ("com.mivorio.dev540689.app529331.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev540689.app529331.broadcast.ERROR".equals(action)) {
                // Error text takes the title slot; statusText keeps it, so refreshPlaybackUi does
                // not overwrite it later.
                String errorText = intent.getStringExtra("com.mivorio.dev540689.app529331.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev540689.app529331.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev540689.app529331.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies playlists that the manager service finished loading or expanding, and reacts to its
     * failures.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev540689.app529331.Audio95284.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out against the old playlist before it is replaced: true when the service
                // has no playlist or holds this same one.
                boolean syncWithService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // The loaded file may carry other modes, so the stored preference modes are
                // applied to the new list.
                Playlist.RepeatMode mode = resolveRepeatMode();
                Playlist.ShuffleMode shuffle = resolveShuffleMode();
                Playlist newList = Audio95284_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    updateShuffleIndicator(resolveShuffleMode());
                    updateRepeatIndicator(resolveRepeatMode());
                    // Writes the loaded list back to the file, now with the preference modes
                    // applied.
                    savePlaylistToFile();
                    if (syncWithService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.stop();
                        }
                    }
                }
            } else if ("com.mivorio.dev540689.app529331.Audio95284.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file exists, so the playlist is rebuilt from the resource
                // arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev540689.app529331.Audio95284.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as PLAYLIST_LOADED, but with no save (the manager saves after
                // expanding) and no UI refresh.
                boolean syncWithService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode mode = resolveRepeatMode();
                Playlist.ShuffleMode shuffle = resolveShuffleMode();
                Playlist newList = Audio95284_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    updateShuffleIndicator(resolveShuffleMode());
                    updateRepeatIndicator(resolveRepeatMode());
                    if (syncWithService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                // Hidden even when no playlist came back, so the spinner never stays up after an
                // expansion ends.
                hideRefreshMenuItem();
            } else if ("com.mivorio.dev540689.app529331.Audio95284.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev540689.app529331.Audio95284.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String status = intent.getStringExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The STATUS extra must name a PlaylistStatus constant; only an expansion
                    // error changes the UI, by removing the spinner.
                    PlaylistStatus errorCode = PlaylistStatus.valueOf(status);
                    switch (errorCode) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshMenuItem();
                            break;
                        case ERROR_SAVING:
                            break;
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

    // Hands a freshly loaded playlist to the service, carrying over the current track and playback state
    private void syncServicePlaylist(Playlist newList) {
        if (audioService != null && newList != null) {
            Playlist servicePlayList = audioService.getPlaylist();
            if (servicePlayList != null) {
                if (!servicePlayList.isEqualTo(playlist)) {
                    if (!servicePlayList.isSamePlaylist(newList)) {
                        return;
                    }
                    int index = servicePlayList.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlayList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newList.indexOf(current);
                            if (index == -1) {
                                index = newList.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newList.isValidIndex(index)) {
                        newList.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state so the rows show the same
                // play or pause status.
                newList.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newList);
            audioService.playerType = 0;
        }
    }

    private AudioService audioService;

    /**
     * True only when the service's playlist is the same as the activity's; this gates the
     * receiver, previous and next, and seeking.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    // context menu

    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * The group id carries the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and
     * the item id carries the row position, which onContextItemSelected reads back as the index.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem selected = playlist.getItem(position);
            if (selected != null) {
                menu.setHeaderTitle(selected.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry appears only on devices with telephony.
            if (this.ringtoneEnabled && hasTelephony()) {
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

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // An item id of -1 is no row position, so it goes to the superclass.
            case -1:
                return super.onContextItemSelected(item);
        }

        int index = item.getItemId();
        AudioItem file;
        switch (item.getGroupId()) {
            // Groups 1 to 3 first need write-settings access; with it the storage permission step
            // follows directly, and without it the system settings screen comes first, after which
            // onActivityResult continues the chain.
            case 1:
                if (this.ringtoneEnabled) {
                    if (canWriteSettings()) {
                        checkSoundPermission(1, index);
                    } else {
                        checkWriteSettingsPermission(1, index);
                    }
                }
                break;
            case 2:
                if (this.notificationEnabled) {
                    if (canWriteSettings()) {
                        checkSoundPermission(2, index);
                    } else {
                        checkWriteSettingsPermission(2, index);
                    }
                }
                break;
            case 3:
                if (this.alarmEnabled) {
                    if (canWriteSettings()) {
                        checkSoundPermission(3, index);
                    } else {
                        checkWriteSettingsPermission(3, index);
                    }
                }
                break;
            // Shares a text description of the row's track, or shows a toast when the item or
            // playlist is missing.
            case 4:
                if (this.shareEnabled) {
                    String text = null;
                    if (playlist != null) {
                        file = playlist.getItem(index);
                        if (file != null) {
                            text = describeTrack(file);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppInfo.getAppName(Audio95284.this, themeIndex));
                            }
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (text != null) {
                        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                        startActivity(shareIntent);
                    }
                }
                break;
            // Only records the item; showing the progress dialog triggers onPrepareDialog, which
            // starts the loader for pendingItem.
            case 6:
                if (playlist != null) {
                    file = playlist.getItem(index);
                    if (file != null) {
                        pendingItem = file;
                        showDialog(PROGRESS_DIALOG);
                    }
                }
                break;
            // Downloads the track and plays it when the download finishes. Each PendingIntent gets
            // a fresh request code from IdGenerator, because PendingIntents that differ only in
            // extras would otherwise be treated as the same one. The play intent carries the
            // playlist id, the manager's action prefix and a PendingIntent that reloads the
            // playlist JSON. It goes straight to the cache service when connected, or to a
            // DOWNLOAD intent with AUTOPLAY otherwise.
            case 11:
                if (playlist != null) {
                    file = playlist.getItem(index);
                    if (file != null && file.isDownloadable() && !file.type.isLiveStream()) {
                        int playId = IdGenerator.next();
                        Playlist p = playlist;
                        String title = file.title;
                        Intent play = new Intent("com.mivorio.dev540689.app529331.audio.action.PLAY", null, this, AudioService.class);
                        play.putExtra("com.mivorio.dev540689.app529331.extra.TRACK_INDEX", index);
                        play.putExtra("com.mivorio.dev540689.app529331.extra.PLAYER_TYPE", 0);
                        if (p != null) {
                            play.putExtra("com.mivorio.dev540689.app529331.extra.PLAYLIST_ID", p.id);
                        }
                        play.putExtra("com.mivorio.dev540689.app529331.extra.PLAYLIST_MANAGER_PREFIX", Audio95284_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            play.putExtra("com.mivorio.dev540689.app529331.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio95284_PlaylistManager.createLoadIntent(this, "Audio95284_playlist.json");
                        play.putExtra("com.mivorio.dev540689.app529331.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pendingPlay = PendingIntent.getService(this, playId, play, 0);
                        if (pendingPlay != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(file.uri, false, true, pendingPlay);
                            } else {
                                Intent load = new Intent("com.mivorio.dev540689.app529331.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                load.putExtra("com.mivorio.dev540689.app529331.extra.FROM_URI", file.uri);
                                load.putExtra("com.mivorio.dev540689.app529331.extra.AUTOPLAY", true);
                                load.putExtra("com.mivorio.dev540689.app529331.extra.AUTOPLAY_INTENT", pendingPlay);
                                startService(load);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent("Audio", "Play", "Audio95284");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Download only; AUTOPLAY false means no play intent is attached.
            case 12:
                if (playlist != null) {
                    file = playlist.getItem(index);
                    if (file != null && file.isDownloadable() && !file.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(file.uri);
                        } else {
                            Intent load = new Intent("com.mivorio.dev540689.app529331.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            load.putExtra("com.mivorio.dev540689.app529331.extra.FROM_URI", file.uri);
                            load.putExtra("com.mivorio.dev540689.app529331.extra.AUTOPLAY", false);
                            startService(load);
                        }
                    }
                }
                break;
            // Cancelling needs the connected cache service; there is no intent fallback here.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    file = playlist.getItem(index);
                    if (file != null) {
                        audioCacheService.cancelDownload(file.uri);
                    }
                }
                break;
            case 14:
                playTrackAt(index);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Audio", "Play", "Audio95284");
                break;
            case 15:
                playTrackAt(index);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Audio", "Play", "Audio95284");
                break;
            // Pause and stop apply only when the row is the current track of the playlist the
            // service is playing.
            case 16:
                {
                    if (audioService != null && playlist != null && (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))) {
                        audioService.playerType = 0;
                        audioService.setCachingEnabled(false);
                        Intent pause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pause);
                    }
                }
                break;
            case 17:
                {
                    if (audioService != null && playlist != null && (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))) {
                        audioService.playerType = 0;
                        audioService.setCachingEnabled(false);
                        Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stop);
                    }
                }
                break;
            // Restart: the current track seeks to 0 and its stored progress is zeroed; any other
            // row only has its stored progress zeroed, which needs the cache service. The rows are
            // redrawn when either happened.
            case 18:
                {
                    boolean playing = false;
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            playing = true;
                            audioService.playerType = 0;
                            audioService.setCachingEnabled(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                String location = playlist.getItemUri(index);
                                audioCacheService.setItemProgress(location, 0);
                            }
                        } else if (audioCacheService != null) {
                            String location = playlist.getItemUri(index);
                            audioCacheService.setItemProgress(location, 0);
                            playing = true;
                        }
                    }
                    if (playing) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached copy, directly through the connected cache service or through a
            // DELETE intent.
            case 19:
                if (playlist != null) {
                    file = playlist.getItem(index);
                    if (file != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(file.uri);
                        } else {
                            Intent delete = new Intent("com.mivorio.dev540689.app529331.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            delete.putExtra("com.mivorio.dev540689.app529331.extra.FROM_URI", file.uri);
                            startService(delete);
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
     * Stores the type and index, then asks for storage permission if it is missing. It either
     * shows a rationale first or requests directly, using the type as the request code so that
     * onRequestPermissionsResult can map 1, 2 and 3 to the sound types. When permission is already
     * granted the sound is set at once from the stored fields, which are then cleared.
     */
    private void checkSoundPermission(int type, int index) {
        this.pendingRequestCode = type;
        this.pendingExtra = index;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case Dialog.BUTTON_POSITIVE:
                                        // pendingRequestCode still equals the type here unless the
                                        // dialog was dismissed, which clears it.
                                        ActivityCompat.requestPermissions(Audio95284.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                        break;
                                    case Dialog.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingExtra = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingExtra = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            }
        } else {
            switch (pendingRequestCode) {
                case 1:
                    setAsSound(pendingExtra, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(pendingExtra, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(pendingExtra, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingExtra = -1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the button id it is given.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Only one permission is ever requested, so only the first result is checked; the pending
     * fields are cleared on every path, including results meant for the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingExtra, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingExtra, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingExtra, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingExtra = -1;
    }

    /**
     * Kept apart from the request codes 1 to 3, which onRequestPermissionsResult uses for the
     * sound types.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;
    /**
     * Records the pending request and, on confirmation, opens the system screen for this package's
     * write-settings access; the outcome arrives in onActivityResult.
     */
    private void checkWriteSettingsPermission(int requestCode, int index) {
        this.pendingRequestCode = requestCode;
        this.pendingExtra = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                Intent permissionIntent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                permissionIntent.setData(Uri.parse("package:com.mivorio.dev540689.app529331"));
                                startActivityForResult(permissionIntent, REQUEST_WRITE_SETTINGS_PERMISSION);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingExtra = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingExtra = -1;
                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Success is judged by canWriteSettings rather than by resultCode. For example, a
        // notification request on row 4 leaves pendingRequestCode 2 and pendingExtra 4, which
        // continue into checkSoundPermission(2, 4).
        if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingExtra != -1) {
                    checkSoundPermission(pendingRequestCode, pendingExtra);
                }
            } else {
                pendingRequestCode = -1;
                pendingExtra = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Below Android M (API 23) there is no runtime write-settings check, so access counts as
     * granted.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * The dialog ids passed to showDialog; TRACK_INFO_DIALOG is 2.
     */
    private static final int PROGRESS_DIALOG = 3;

    /**
     * Static entry points that take the activity explicitly; each clear helper returns the value
     * it has just stored.
     */
    static void showTrackInfo(Audio95284 activity, AudioItem item, ShoutcastInfo streamInfo) {
        activity.onTrackInfoLoaded(item, streamInfo);
    }

    static int resetTrackInfoScroll(Audio95284 activity) {
        activity.trackInfoScrollY = 0;
        return 0;
    }

    static AudioItem clearPendingTrackItem(Audio95284 activity) {
        activity.pendingItem = null;
        return null;
    }

    static TrackInfoTask clearTrackInfoTask(Audio95284 activity) {
        activity.pendingTask = null;
        return null;
    }

    /**
     * Clears the pending fields first so that a later cancel or onDestroy does not act on a
     * finished task, then posts the dialog work to handler, which was created on the main thread.
     * Without stream info the title is the item title and the stream section is blank. With it, a
     * non-empty song title is appended after two line separators, for example "Station" then a
     * blank line then "Song", and the section lists status, listeners, peaks, maximum and bitrate.
     * Artist, album and year are always blank here, so onPrepareDialog hides those sections.
     */
    private void onTrackInfoLoaded(final AudioItem item, final ShoutcastInfo streamInfo) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(PROGRESS_DIALOG);
                    if (streamInfo == null || streamInfo == ShoutcastInfo.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String saved_newLine = System.getProperty("line.separator");
                        if (streamInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + saved_newLine + saved_newLine + streamInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // A non-zero status shows the online text and zero shows offline.
                        trackInfoShoutcast = getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + saved_newLine
                                + getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + saved_newLine
                                + getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + saved_newLine
                                + getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + saved_newLine
                                + getString(R.string.metadata_bitrate, streamInfo.bitrate);
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * True when the uri is non-null and differs from lastBadHtml; for example, an equal uri
     * returns false, so onPrepareDialog skips the remote fetch and shows empty stream info.
     */
    private boolean isNewBadHtml(String html) {
        boolean newOne = (html != null) && !html.equals(lastBadHtml);
        return newOne;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case TRACK_INFO_DIALOG:
                // Kept in trackInfoView so that onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case PROGRESS_DIALOG:
                {
                    ProgressDialog progressDialog = new ProgressDialog(this);
                    dialog = progressDialog;
                    progressDialog.setMessage(getString(R.string.getting_track_info));
                    progressDialog.setIndeterminate(true);
                    // Cancelling the spinner also cancels the loader and removes the dialog, so a
                    // later showDialog creates it fresh.
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialogInterface) {
                            if (pendingTask != null) {
                                pendingTask.cancel(true);
                                pendingTask = null;
                                pendingItem = null;
                                removeDialog(PROGRESS_DIALOG);
                            }
                        }
                    });
                    break;
                }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Fills the track-info dialog, or starts the right loader when the progress dialog appears.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG) {
            // Each of the artist, album, year, stream and description sections shows its heading,
            // divider and text only when its text is non-empty, and hides all three otherwise.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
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
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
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
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // restore the saved scroll position once the layout is done
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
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
                return;
            }
        } else if (id == PROGRESS_DIALOG) {
            // Picks a loader for the pending item. A live stream with a new uri gets a remote
            // metadata fetch, and a repeated uri gets empty stream info at once. An asset gets
            // AssetMetadataTask on an opened descriptor, and anything else gets FileInfoTask.
            AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewBadHtml(item.uri)) {
                        pendingItem = item;
                        Audio95284MetadataListener callback = new Audio95284MetadataListener(this, item);
                        RemoteMetadataTask task = new RemoteMetadataTask(callback);
                        pendingTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    onTrackInfoLoaded(item, ShoutcastInfo.empty());
                    return;
                }
                pendingItem = item;
                Audio95284TrackInfoLoadedCallback callback = new Audio95284TrackInfoLoadedCallback(this, item);
                if (item.isAsset()) {
                    AssetMetadataTask task = new AssetMetadataTask(callback);
                    pendingTask = task;
                    try {
                        String location = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // The asset path is the playlist folder plus the uri; for example, folder
                        // "Audio95284/playlist_15" and uri "a.mp3" give
                        // "Audio95284/playlist_15/a.mp3", and a null or empty folder leaves
                        // "a.mp3".
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + location : location;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        pendingTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Audio95284TrackInfoFallback(this, item));
                        }
                        return;
                    }
                }
                FileInfoTask task = new FileInfoTask(callback);
                pendingTask = task;
                task.execute(new String[]{item.uri});
                return;
            }
            // Reached only when there is no pending item; an error runnable is posted instead.
            if (handler != null) {
                handler.post(new Audio95284TrackInfoErrorRunnable(this));
            }
        }
    }

    /**
     * Dialog contents, saved and restored through the instance bundle so the track-info dialog
     * survives recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // action items

    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When enabled, the share item is always shown as an action with its icon; otherwise it is
        // removed.
        if (shareMenuEnabled) {
            final MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    // Load the icon
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // A spinner requested before the menu existed is applied now that refreshMenuItem is
        // known.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshMenuItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Swaps the refresh action for the progress layout, or defers it until onCreateOptionsMenu
     * when the menu is not built yet.
     */
    private void showRefreshMenuItem() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress_action);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Restores the plain refresh icon and drops any deferred request.
     */
    private void hideRefreshMenuItem() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the resolved modes each time the menu opens, so
        // they follow changes made with the indicator buttons.
        MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
        if (shuffle != null) {
            SubMenu subMenu = shuffle.getSubMenu();
            if (subMenu != null) {
                MenuItem o = subMenu.findItem(resolveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (o != null) {
                    o.setChecked(true);
                }
            }
        }
        MenuItem repeat = menu.findItem(R.id.repeat_mode);
        if (repeat != null) {
            SubMenu subMenu = repeat.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = resolveRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    default:
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                MenuItem o = subMenu.findItem(id);
                if (o != null) {
                    o.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        // The shuffle items leave handled false, so the superclass also sees them; the repeat
        // items count as handled only when a playlist exists, and with no playlist nothing
        // changes.
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(Audio95284.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // The scroll position is saved before expansion replaces the list, so updateAdapter
            // can restore it.
            case R.id.refresh:
                {
                    saveListPosition();
                    expandPlaylist();
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Audio", "Refresh", "Audio95284");
                }
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stop;
                    stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stop);
                }
                handled = true;
                break;
            // Prefers the service's now-playing text plus the uri when the item shows urls, then
            // the playlist's current track, then a generic text with the app name.
            case R.id.share:
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.showsUrl()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (playlist != null) {
                    final int index = playlist.getCurrentIndex();
                    if (index != -1) {
                        text = describeTrack(playlist.getCurrentItem());
                    }
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfo.getAppName(Audio95284.this, themeIndex));
                }

                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * A named preferences file, so every activity that uses this name shares the same stored
     * modes.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev540689.app529331.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Falls back to OFF when nothing is stored; a stored string that names no RepeatMode makes
     * valueOf throw.
     */
    private Playlist.RepeatMode readStoredRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode = null;
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        return mode;
    }

    private Playlist.ShuffleMode readStoredShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode mode = null;
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        return mode;
    }

    /**
     * readStoredRepeatMode already returns OFF when nothing is stored, so the playlist and service
     * fallbacks are reached only when getPrefs returns null.
     */
    private Playlist.RepeatMode resolveRepeatMode() {
        Playlist.RepeatMode mode = readStoredRepeatMode();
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

    private Playlist.ShuffleMode resolveShuffleMode() {
        Playlist.ShuffleMode mode = readStoredShuffleMode();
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

    /**
     * -1 means no explicit track was requested at launch.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Turning shuffle on shuffles this playlist in place; turning it off only changes the mode and
     * keeps the current order. The service's playlist gets the same mode and is reshuffled only
     * when this playlist is null or hasSameOrder reports an order different from this one. The
     * mode is written with commit, which writes synchronously, before the optional toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // Also update the service's playlist
        Playlist servicePlayList = null;
        if (audioService != null) {
            servicePlayList = audioService.getPlaylist();
        }
        if (servicePlayList != null) {
            servicePlayList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !servicePlayList.hasSameOrder(playlist)) {
                    servicePlayList.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        // Save the shuffle setting to preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Applies the mode to the service and the playlist, persists it under REPEAT_MODE, then toasts
     * a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        // Save the repeat setting to preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    // lists
    private void restoreListPosition() {
        SharedPreferences saved = getPreferences(Context.MODE_PRIVATE);
        if (saved != null) {
            int listIndex = saved.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Records the first fully visible row, or 0 when none is fully visible, along with the
     * playlist's playback state and current index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences saved = getPreferences(Context.MODE_PRIVATE);
            if (saved != null) {
                SharedPreferences.Editor editor = saved.edit();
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
    }

    /**
     * Read by isNewBadHtml and kept in the instance bundle under "LastBad7Html".
     */
    volatile String lastBadHtml;
    boolean showingTrackInfo;
    private View trackInfoView;
    private static final int TRACK_INFO_DIALOG = 2;

    /**
     * The item whose info is loading and its task; a non-null pendingItem is saved in the bundle
     * and marks a request in flight when the activity is recreated.
     */
    AudioItem pendingItem;
    TrackInfoTask pendingTask;

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE reports none.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) Audio95284.this.getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks, in order, that storage is mounted, a playlist exists, the index is valid, the item
     * is not a live stream, and that telephony exists for ringtones; each failure shows its own
     * toast. On success SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void setAsSound(int index, int type) {
        if (isStorageMounted()) {
            if (this.playlist != null) {
                AudioItem file = null;
                if (this.playlist.isValidIndex(index)) {
                    file = this.playlist.getItem(index);
                }
                if (file != null) {
                    if (file.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent ringtoneService = new Intent(this, SetRingtoneService.class);
                            ringtoneService.putExtra("com.mivorio.dev540689.app529331.SetRingtoneService.AUDIO_ITEM", file);
                            ringtoneService.putExtra("com.mivorio.dev540689.app529331.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                            ringtoneService.putExtra("com.mivorio.dev540689.app529331.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(ringtoneService);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Callers pass only the three RingtoneManager types, so the throw marks any other value as a
     * programming error.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
    }

    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Builds the share text from the title, adding any non-empty artist, album and year in
     * parentheses; for example, title "Song", artist "Ann" and album "Live" give "Song (Ann,
     * Live)". When the item shows urls, the uri follows after a space. Without a title only the
     * uri is used. The result is always wrapped in the listening_to format, even when it is empty.
     */
    private String describeTrack(AudioItem item) {
        String trackInfo = "";
        if (item != null) {
            String title, artist, album, year;
            boolean addedArtist = false;
            boolean addedAlbum = false;
            boolean addedYear = false;

            title = item.title;
            if (title != null && title.length() > 0) {
                artist = item.artist;
                album = item.album;
                year = item.year;

                if (artist != null && artist.length() > 0) {
                    addedArtist = true;
                }
                if (album != null && album.length() > 0) {
                    addedAlbum = true;
                }
                if (year != null && year.length() > 0) {
                    addedYear = true;
                }

                if (!addedArtist && !addedAlbum && !addedYear) {
                    trackInfo = title;
                } else {
                    trackInfo = title + " (";
                    if (addedArtist) {
                        trackInfo += artist;
                        if (addedAlbum) {
                            trackInfo += ", " + album;
                        }
                        if (addedYear) {
                            trackInfo += ", " + year;
                        }
                    } else if (addedAlbum) {
                        trackInfo += album;
                        if (addedYear) {
                            trackInfo += ", " + year;
                        }
                    } else if (addedYear) {
                        trackInfo += year;
                    }
                    trackInfo += ")";
                }
                if (item.showsUrl()) {
                    if (trackInfo.length() > 0) {
                        trackInfo = trackInfo + " ";
                    }
                    trackInfo = trackInfo + item.uri + "";
                }
            } else {
                String location = item.uri;
                if (location != null && location.length() > 0) {
                    trackInfo = item.uri + "";
                }
            }
        }
        return getString(R.string.listening_to, trackInfo);
    }

    /**
     * Reused so that quick repeated toggles replace the visible message instead of queuing several
     * toasts.
     */
    private Toast toast = null;

    /**
     * Both start equal and keep these values until applyToolbarTint assigns theme or swatch
     * colours.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * Routes control-bar taps by view id.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            final int id = v.getId();
            if (id == R.id.play) {
                // The playlist is handed to the service on every play, and the track index comes
                // from the playlist's current index, or 0 when there is no playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    Intent play = new Intent(
                            audioService.getPlayAction(),
                            null, this, audioService.getClass()
                    );
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    play.putExtra("com.mivorio.dev540689.app529331.extra.TRACK_INDEX", trackIndex);
                    play.putExtra("com.mivorio.dev540689.app529331.extra.PLAYER_TYPE", 0);
                    startService(play);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Audio", "Play", "Audio95284");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pause);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stop);
                }
            } else if (id == R.id.prev) {
                // When the service plays this playlist the service moves tracks; otherwise only
                // the local current index moves and the rows are redrawn to show it.
                if (isPlayingThisPlaylist()) {
                    Intent prev = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prev);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio95284.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent next = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(next);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio95284.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between sequential and shuffle; repeat cycles OFF, ONE_TRACK,
                // ALL_TRACKS and back to OFF, each with a toast.
                if (resolveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = resolveRepeatMode();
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
        }
    }

    /**
     * Sequential sets the plain icon with the secondary tint; shuffle keeps the current image with
     * the primary tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton img = (ImageButton) Audio95284.this.findViewById(R.id.indicator_shuffle);
        if (img != null) {
            switch (mode) {
                default:
                case SEQUENTIAL:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    img.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK uses the repeat-one icon; ALL_TRACKS uses the same icon as OFF and differs only by
     * the primary tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView img = (ImageView) Audio95284.this.findViewById(R.id.indicator_repeat);
        if (img != null) {
            switch (mode) {
                case OFF:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    img.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    img.setColorFilter(ThemeUtils.resolveColor(Audio95284.this, R.attr.colorPrimary));
                    img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    img.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Empty text shows nothing; the single toast is created on first use.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Audio95284.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Both time setters look up their view lazily and do nothing while it cannot be found.
     */
    private void setTotalTimeText(final String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) Audio95284.this.findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(final String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) Audio95284.this.findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * The last title text; it is compared with the no-track string to decide whether incoming
     * titles may replace it, and it is saved in the bundle.
     */
    private String statusText;

    /**
     * statusText is stored even when the view is missing, so the text can still be restored and
     * compared later.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) Audio95284.this.findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    /**
     * Each run flips the current-time label between visible and invisible, and only while that
     * view has been found.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
                if (currentTimeView != null) {
                    if (blinkVisible) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    blinkVisible = !blinkVisible;
                }
        }
    });
    /**
     * Updates the seek bar and time from the service and, while playing, reposts itself 1000 ms
     * later on the seek bar; it stops when the service is gone, seekBar is null, or playback is
     * not playing. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getCurrentPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                    return;
                }
            }
        }
    };
    /**
     * Runs only once currentTimeView has been looked up, and starts with the label visible.
     */
    private void startBlink() {
        if (blinkTimer != null) {
            if (currentTimeView != null) {
                blinkTimer.start();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Re-finds the seek bar and syncs the whole control bar with the service. Controls are live
     * only when the service plays this playlist; otherwise everything resets to the idle no-track
     * state. The title is taken from the service only when the view is unknown or shows nothing or
     * the no-track text, so an error message stays in place.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int seekPosition = audioService.getCurrentPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only drags by the user seek, and only on this playlist; programmatic setProgress
                // calls pass fromUser false and are ignored.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                setPlayButtonsVisible(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayButtonsVisible(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                startBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter starts an
     * expansion; the age limit travels as an extra.
     */
    private void loadPlaylistFile(long maxAgeMillisecs) {
        Intent load = new Intent(
                "com.mivorio.dev540689.app529331.Audio95284.PlaylistManager.action.LOAD",
                null, this, Audio95284_PlaylistManager.class
        );
        load.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.FILENAME", "Audio95284_playlist.json");
        load.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(load);
    }

    /**
     * The playlist is published as the manager's current playlist before the service starts,
     * because the save intent carries only the file name.
     */
    private void savePlaylistToFile() {
        Intent save = new Intent(
                "com.mivorio.dev540689.app529331.Audio95284.PlaylistManager.action.SAVE",
                null, this, Audio95284_PlaylistManager.class
        );
        save.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.FILENAME", "Audio95284_playlist.json");
        Audio95284_PlaylistManager.setCurrentPlaylist(playlist);
        startService(save);
    }

    /**
     * visible means playing; the pause button shows only when playing this playlist, and exactly
     * one of play or pause is visible.
     */
    private void setPlayButtonsVisible(final boolean visible) {
        boolean isPlaying = visible && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) Audio95284.this.findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) Audio95284.this.findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

} // audio activity class
