/*
 * Shows one playlist of audio tracks in a list with play, pause, previous, next, shuffle and
 * repeat controls, and drives playback through a bound AudioService. The playlist is built
 * straight from resource arrays, or, when those arrays mark it expandable, it is loaded or
 * expanded by the Audio95295_PlaylistManager service, whose results come back as local broadcasts.
 * onStart binds the playback service and registers three local broadcast receivers; onStop saves,
 * unbinds and unregisters them, so every handler that touches audioService must allow it to be
 * null. The context menu sets a track as ringtone, notification or alarm sound after a
 * storage-permission and write-settings handshake, shares a text description, and opens a
 * track-info dialog that async metadata tasks fill in. Repeat and shuffle choices are kept in
 * SharedPreferences and pushed to both the local playlist and the service's playlist.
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
 * Acts as click listener for the transport buttons and as item-click and context-menu listener for
 * the PlaylistAdapter rows, so the adapter is built with this activity passed in three times.
 */
public class Audio95295 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Holds the swatch color last reported by onToolbarSwatchReady, which also paints it onto the
     * music controls background.
     */
    private int toolbarColor;

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    private static boolean firstRun = true;
    /**
     * -1 means the app-name resource has not been looked up yet; onCreate fills it once, and the
     * share paths use it to name the app when no track text is available.
     */
    int appIndex = -1;

    // Permission request that is waiting for the user's answer
    private int pendingRequestCode = -1;
    /**
     * Both pending fields go back to -1 after every outcome (denied, cancelled, granted or
     * handled), and onActivityResult only resumes the request when neither is -1.
     */
    private int pendingRequestArg = -1;

    // Request code used when opening the system "modify settings" screen
    private static final int WRITE_SETTINGS_REQUEST = 50;

    /**
     * Static, so every instance of this activity shares one helper for the parent-reachability
     * check.
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

    @Override
    protected boolean isParentReachable()
    {
        // Asks the shared helper whether a parent activity can be reached, passing the fixed key
        // "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string-array resource rather than from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Replaced in onStart with the value read from PodcastPreferences; the field default only
     * applies before the first onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused by showToast, so quick repeated taps on shuffle or repeat replace the
     * visible text instead of queuing several toasts.
     */
    private Toast toast = null;

    /**
     * Created with the activity, so runnables posted from task callbacks run on the thread that
     * built the activity, where dialogs may be shown.
     */
    private final Handler handler = new Handler();

    /**
     * These switches decide which context-menu entries and which share action are offered;
     * onContextItemSelected checks them again before acting.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Mirrors the text last passed to setTitleText, even when no title view was found; it is saved
     * in the instance state and compared with the no_track string to decide whether to overwrite
     * the title.
     */
    private String statusText;
    private AudioService audioService;
    /**
     * On connect it takes the service, reconciles the playlist with whatever the service already
     * holds, and then may start auto-play, because only now can play requests be sent.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // Unwraps the service from the binder's reference; the checks below treat a null
            // result as "not connected" rather than failing.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // Done first so the seek bar, times and play/pause buttons show the service's real
            // state before the playlist is reconciled.
            updateSeekBar();

            // A service that is paused on this same playlist makes the elapsed time blink,
            // matching what the Paused broadcast does.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                startBlinking();
            }

            if (playlist != null && audioService != null)
            {
                Playlist currentPlaylist = audioService.getPlaylist();

                if (currentPlaylist != null && currentPlaylist.size() != 0)
                {
                    // When the service already holds the same logical playlist, this activity
                    // adopts the service's instance so both share one current index and playback
                    // state.
                    if (playlist.isSamePlaylist(currentPlaylist))
                    {
                        playlist = currentPlaylist;
                        audioService.playerType = 0;
                        audioService.setCachingEnabled(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(currentPlaylist);
                    }
                }
                else
                {
                    // The service has no playlist yet, give it ours
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setCachingEnabled(false);
                }

                // A track index from the launch intent wins over the first-launch default; unlike
                // refreshAdapter, this path plays it without checking the service state first.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    firstLaunch = false;
                }
                else
                if (firstLaunch)
                {
                    // Example: service paused on another playlist gives isPaused true and
                    // wasPlayingThisPlaylist false, so track 0 starts; service playing another
                    // playlist is neither stopped nor paused, so nothing is started.
                    boolean wasPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                    if (audioService.isStopped() || (audioService.isPaused() && !wasPlayingThisPlaylist))
                    {
                        playTrack(0);
                    }
                    firstLaunch = false;
                }
            }

            // Shuffle and repeat icons are refreshed last so they reflect saved preferences or the
            // service's modes.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * On connect it selects the cache file and then merges a second file into it; the order
     * matters because the merge targets the cache just selected.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio95295_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            // The info loader is dropped along with the cache connection.
            infoLoader = null;
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Handles playback broadcasts from the service; every action is ignored unless the service is
     * playing this activity's playlist, so a different playlist never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // isPlayingThisPlaylist also returns false when the service is not bound, so
            // broadcasts arriving before connection are dropped.
            if (!isPlayingThisPlaylist())
                return;

            if ("com.mivorio.dev540689.app529331.broadcast.STATE_CHANGED".equals(action))
            {
                String stateText = intent.getStringExtra("com.mivorio.dev540689.app529331.extra.STATE");
                intent.getIntExtra("com.mivorio.dev540689.app529331.extra.PLAYER_TYPE", 0);

                // Enum.valueOf throws IllegalArgumentException for a state name that is not a
                // PlaybackState constant and NullPointerException when the extra is missing.
                switch (AudioService.PlaybackState.valueOf(stateText))
                {
                    // Preparing shows the now-playing text, the pause button and a zeroed position
                    // before any position broadcast arrives.
                    case Preparing:
                        if (audioService != null)
                            setTitleText(audioService.getNowPlayingText());
                        fixPlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    // Stopped zeroes the position and clears the title unless it already reads
                    // no_track, which keeps that placeholder visible.
                    case Stopped:
                        resetSeekBar();
                        fixPlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTitleText("");
                        break;

                    case Playing:
                        updateSeekBar();
                        fixPlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        fixPlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }

                // Every state change rebinds all rows so they show the service's new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
            if ("com.mivorio.dev540689.app529331.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The position extra defaults to 0 when missing, which resets the bar and
                    // shows the formatted zero time.
                    int seekPosition = intent.getIntExtra("com.mivorio.dev540689.app529331.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else
            if ("com.mivorio.dev540689.app529331.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev540689.app529331.extra.NOW_PLAYING_TEXT");
                // Null or empty text is replaced by the no_track string so the title is never
                // blank from this branch.
                if (nowPlaying == null || nowPlaying.length() == 0)
                {
                    nowPlaying = getString(R.string.no_track);
                }
                else
                if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                {
                    // Don't show stale text while stopped
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        nowPlaying = "";
                    }
                }
                setTitleText(nowPlaying);
            }
            else
            if (!"com.mivorio.dev540689.app529331.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev540689.app529331.broadcast.ERROR".equals(action))
            {
                // Only the ERROR action reaches this branch; TRACK_CHANGED matches none of the
                // branches and has no effect. A missing message leaves the title unchanged.
                String error = intent.getStringExtra("com.mivorio.dev540689.app529331.extra.ERROR_MESSAGE");
                if (error != null)
                    setTitleText(error);
            }
        }
    }

    private SetRingtoneReceiver ringtoneReceiver;

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev540689.app529331.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else
            if ("com.mivorio.dev540689.app529331.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev540689.app529331.Audio95295.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist is replaced: true when the service holds no
                // playlist or the same logical one, and false when the service is unbound.
                boolean wasPlayingThisPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // The modes are read before the swap; the getters prefer saved preferences, so the
                // user's last choice is carried onto the loaded playlist.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist currentPlaylist = Audio95295_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null)
                {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The loaded playlist is pushed to the service, the list is rebound, and then
                    // it is saved back through the manager.
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIcons();
                    savePlaylist();
                    if (wasPlayingThisPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    updateSeekBar();
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        startBlinking();
                    }
                }
            }
            else
            if ("com.mivorio.dev540689.app529331.Audio95295.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Nothing usable was loaded, so the playlist is rebuilt from the resource arrays
                // instead, which shows the refresh animation.
                expandPlaylist();
            }
            else
            if ("com.mivorio.dev540689.app529331.Audio95295.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean wasPlayingThisPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist currentPlaylist = Audio95295_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null)
                {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIcons();
                    if (wasPlayingThisPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }

                // The refresh animation stops even when the manager has no current playlist, so it
                // cannot spin forever after an expand.
                stopRefreshAnimation();
            }
            else
            if (!"com.mivorio.dev540689.app529331.Audio95295.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev540689.app529331.Audio95295.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // Only the ERROR action reaches this block, because the PLAYLIST_SAVED test can
                // never be the cause of a match here.
                String statusString = intent.getStringExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
                        // Save and load failures return with no visible change; only an expand
                        // failure stops the refresh animation that expandPlaylist started.
                        case ERROR_SAVING:
                            return;

                        case ERROR_LOADING:
                            return;

                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Decided by Playlist.isExpandable over the track type and file arrays, and saved across
     * recreation so onRestart and onStop know whether the manager owns the playlist.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch not started from the notification; cleared once a first
     * auto-play decision has been made.
     */
    private boolean firstLaunch;
    private boolean retainingConfig;
    /**
     * Cancelled and dropped in onStop so it cannot touch the list after the activity stops.
     */
    private CacheSyncTask syncTask;
    private AudioServiceReceiver audioReceiver;
    private LocalBroadcastManager broadcastManager;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Set when the refresh animation was requested before the menu existed; onCreateOptionsMenu
     * starts the animation when it sees this flag.
     */
    private boolean startProgressWhenReady;
    /**
     * Controls whether the refresh menu item is kept; it is set only for expandable playlists and
     * saved across recreation.
     */
    private boolean needRefreshAction;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCallbacks infoLoader;

    // Cached track info so the dialog can be recreated without fetching it again
    boolean showingTrackInfo;
    private Playlist playlist;
    /**
     * The track whose info is being fetched; it is saved as a Parcelable so a recreated activity
     * can show the progress dialog for it again.
     */
    AudioItem pendingItem;
    /**
     * The running metadata task, cancelled when the progress dialog is cancelled or the activity
     * is destroyed.
     */
    TrackInfoTask pendingTask;

    /**
     * The inflated body of the track-info dialog; onPrepareDialog fills it and onSaveInstanceState
     * reads its scroll offset.
     */
    View trackInfoView;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the description, restored by a posted scrollTo after the dialog is laid
     * out and reset to 0 for newly fetched info.
     */
    int trackInfoScrollY;

    /**
     * Volatile, so a value written on one thread is seen by others; isNewMetadata treats a URI
     * equal to it as not new.
     */
    volatile String lastBadHtml;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Initial colors used only until applyToolbarColors runs at the end of onCreate and again from
     * onToolbarSwatchReady.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    @Override
    public void onCreate(Bundle state)
    {
        // The findViewById calls below rely on the layout being in place once super.onCreate
        // returns.
        super.onCreate(state);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio95295_activity_title);

        // The stub is missing once it has been inflated, so the null check keeps a second
        // inflation from being attempted.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id from its own layout instead of replacing
            // it.
            stub.setInflatedId(ViewStub.NO_ID);
            View controls = stub.inflate();
            if (controls == null)
                stub.setVisibility(View.GONE);
        }

        // The play and pause buttons are cached in fields so fixPlayPauseButtons can toggle them
        // without searching again.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row content changes never resize the RecyclerView, which lets it skip layout passes on
        // data changes.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Looked up once per instance; the field starts at -1.
        if (appIndex == -1)
            appIndex = AppInfo.getAppNameResId(this);

        boolean refreshingPlaylist;

        if (state != null)
        {
            showingTrackInfo = state.getBoolean("ShowingTrackInfo");
            lastBadHtml = state.getString("LastBad7Html");
            pendingItem = state.getParcelable("GettingTrackInfo");
            // A track-info dialog that was open or a pending fetch counts as refreshing, which
            // later forces a zero max age when loading the playlist.
            refreshingPlaylist = showingTrackInfo || pendingItem != null;
            trackInfoTitle = state.getString("TrackInfoTitle");
            trackInfoAlbum = state.getString("TrackInfoAlbum");
            trackInfoArtist = state.getString("TrackInfoArtist");
            trackInfoYear = state.getString("TrackInfoYear");
            trackInfoShoutcast = state.getString("TrackInfoShoutcast");
            trackInfoDescription = state.getString("TrackInfoDescription");
            trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);
            statusText = state.getString("StatusText");
            // Puts the saved title text back on screen before any service connection exists.
            if (statusText != null)
                setTitleText(statusText);

            startProgressWhenReady = state.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = state.getBoolean("NeedRefreshAction");
            playlistExpandable = state.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            refreshingPlaylist = false;
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null)
        {
            if (state == null)
            {
                // Read only on a fresh start, so recreation after rotation does not replay the
                // requested track.
                autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            }
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play only on a fresh launch that didn't come from the notification
        firstLaunch = state == null && !fromNotification;

        // When the manager is already loading or expanding, no new request is sent; the activity
        // only mirrors that work and waits for its broadcast.
        if (Audio95295_PlaylistManager.isLoadingOrExpanding(this))
        {
            if (state == null)
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio95295_track_types, R.array.Audio95295_track_files);

            if (Audio95295_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }
        else
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio95295_track_types, R.array.Audio95295_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                long maxAge;

                // A normal start accepts a saved playlist up to 86,400,000 ms (24 hours) old; a
                // start restoring track info or a pending fetch passes 0 instead.
                if (!showingTrackInfo && !refreshingPlaylist)
                    maxAge = 86400000L;
                else
                    maxAge = 0L;

                loadPlaylist(maxAge);
            }
            else
            {
                // A non-expandable playlist is built at once from the four resource arrays, so no
                // manager broadcast is needed before the list appears.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Audio95295/playlist_25";
                Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this, R.array.Audio95295_track_files,
                        R.array.Audio95295_track_titles,
                        R.array.Audio95295_track_descriptions,
                        R.array.Audio95295_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                // The class name is used as the playlist id here and in expandPlaylist, so both
                // paths give the same id.
                trackBuilder.id = getClass().getName();
                this.playlist = trackBuilder.build();

                refreshAdapter();
            }
        }

        // Hardware volume keys then adjust the music stream while this activity is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // The display rotation at creation is recorded in the rotation field.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 selects the toolbar theme's own colors until a swatch arrives.
        applyToolbarColors(-1);
    }

    // -1 means use the toolbar theme's own text color
    private void applyToolbarColors(int swatchTextColor) {
        // With -1, primary comes from the toolbar theme when that attribute resolves, otherwise
        // the previous primaryColor is kept; any other value is used directly.
        if (swatchTextColor == -1)
        {
            int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (resId != 0)
            {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, resId));
            }
        }
        else
        {
            primaryColor = swatchTextColor;
        }
        // Secondary starts equal to primary and is then derived from the toolbar theme with
        // primary as input, so without a theme both are the same color.
        secondaryColor = primaryColor;

        int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (resId != 0)
        {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, resId), primaryColor);
        }

        // Play, pause, previous, next and the two time labels use the primary color.
        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView)findViewById(R.id.track_title);
        if (titleText != null){
            titleText.setTextColor(primaryColor);
        }
        TextView currentText = (TextView)findViewById(R.id.time_current);
        if (currentText != null){
            currentText.setTextColor(primaryColor);
        }

        ImageView prevView = (ImageView)findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView)findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat start in the secondary color; updateShuffleIcon and updateRepeatIcon
        // switch an active mode to primary.
        ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalText = (TextView)findViewById(R.id.time_total);
        if (totalText != null){
            totalText.setTextColor(primaryColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchRgbColor, int swatchTextColor) {
        // A -1 swatch leaves the controls background unchanged but still reapplies the text
        // colors.
        if (swatchRgbColor != -1) {
            toolbarColor = swatchRgbColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null)
            {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(swatchTextColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the key "audio_event" by lower-casing "Audio".
     */
    private static String getEventKey()
    {
        return ("Audio").toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Re-read on every start so a preference change made elsewhere applies next time the
        // activity is shown.
        playerType = PodcastPreferences.getPlayerType(this);

        // bindingInProgress stops a second bind while the first connection is still pending; both
        // flags are cleared in onStop after unbinding.
        if (!serviceBound && !bindingInProgress)
        {
            bindingInProgress = true;

            // Binds with the START action and player type 0; BIND_AUTO_CREATE creates the service
            // when it is not running.
            Intent startIntent = new Intent("com.mivorio.dev540689.app529331.audio.action.START", null, this,
                    AudioService.class);
            startIntent.putExtra("com.mivorio.dev540689.app529331.extra.PLAYER_TYPE", 0);
            bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null, and onStop nulls it after
        // unregistering, so each start registers each receiver once.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev540689.app529331.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev540689.app529331.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev540689.app529331.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev540689.app529331.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev540689.app529331.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev540689.app529331.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev540689.app529331.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev540689.app529331.Audio95295.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev540689.app529331.Audio95295.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev540689.app529331.Audio95295.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev540689.app529331.Audio95295.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev540689.app529331.Audio95295.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // Runs before the service connects as well, which disables the bar and shows no_track
        // until onServiceConnected calls it again.
        updateSeekBar();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists check the manager again on return: EXPANDED triggers a new
        // expand, SAVED reloads with the 24-hour limit, and other states do nothing.
        if (playlistExpandable)
        {
            AdManager.refresh();

            // The status is read from the manager through this context.
            PlaylistStatus status = Audio95295_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
            {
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
    public void onPause()
    {
        super.onPause();

        // List scroll and playback fields are written in onPause so they survive the activity
        // being killed.
        saveListState();
        retainingConfig = false;
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // Skipped while the manager is saving or expanding; an expand started here already asks
        // the manager to save afterwards.
        if (playlistExpandable && !Audio95295_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (syncTask != null)
        {
            syncTask.cancel(true);
            syncTask = null;
        }

        // Allow the service to keep running after our activity has been destroyed
        if (serviceBound)
        {
            unbindService(serviceConnection);
            // bindingInProgress is reset too, so the next onStart binds again.
            serviceBound = false;
            bindingInProgress = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping these views makes the next setTitleText and updateSeekBar look them up again; a
        // null titleView also makes updateSeekBar rewrite the title.
        titleView = null;
        seekBar = null;

        // Stopping here clears startProgressWhenReady, so a later menu creation does not restart a
        // finished animation.
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy()
    {
        // A fetch still running when the activity is destroyed is cancelled, and the pending item
        // is cleared.
        if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the instance is being kept for a configuration change; onPause sets it back
        // to false.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * A track index requested by the launch intent; -1 means none, and it is reset to -1 once
     * used.
     */
    private int autoPlayTrack = -1;
    private int rotation = -1;

    private boolean isPlayingThisPlaylist()
    {
        // False when the service is not bound or no playlist exists; otherwise the two playlists
        // are compared with isSamePlaylist.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    protected void onRestoreInstanceState(Bundle state)
    {
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onSaveInstanceState(Bundle state)
    {
        super.onSaveInstanceState(state);

        // The pending item is written only when present, so restoring gives null when no fetch was
        // running.
        if (pendingItem != null)
            state.putParcelable("GettingTrackInfo", pendingItem);

        state.putString("LastBad7Html", lastBadHtml);

        state.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog view, because trackInfoScrollY is not
        // updated while the user scrolls.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null)
            {
                trackInfoScrollY = scroller.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);

        state.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);

        state.putString("StatusText", statusText);
    }

    /**
     * Seeds the manager with an empty playlist carrying the folder, modes and id, then asks it to
     * expand that playlist from the resource arrays; the result arrives as PLAYLIST_EXPANDED or
     * ERROR.
     */
    private void expandPlaylist()
    {
        Intent refreshIntent = new Intent("com.mivorio.dev540689.app529331.Audio95295.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio95295_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio95295/playlist_25";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        // Set before startService so the manager finds the seed playlist when it handles the
        // EXPAND intent.
        Audio95295_PlaylistManager.setCurrentPlaylist(builder.build());
        refreshIntent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.FILES_RES_ID", R.array.Audio95295_track_files);
        refreshIntent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio95295_track_titles);
        refreshIntent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio95295_track_descriptions);
        refreshIntent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio95295_track_types);
        refreshIntent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.FILENAME", "Audio95295_playlist.json");
        // Asks the manager to save the expanded playlist itself, which is why onStop skips its own
        // save while expanding.
        refreshIntent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(refreshIntent);

        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first call and later only swaps the playlist into it, then decides
     * whether a first track should auto-play.
     */
    private void refreshAdapter()
    {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
        {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio95295);
            recyclerView.setAdapter(adapter);
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // The saved list scroll is applied after the data is set so the target row exists.
        restoreListScroll();

        if (playlist != null && audioService != null)
        {
            // A requested track plays only when the service is stopped, or paused on a different
            // playlist; either way the request is consumed.
            if (autoPlayTrack >= 0)
            {
                boolean wasPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !wasPlayingThisPlaylist))
                {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else
            {
                // Without a pending request, auto-play is tried only on a first launch; the return
                // also leaves firstLaunch untouched.
                if (!firstLaunch)
                    return;

                boolean wasPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !wasPlayingThisPlaylist))
                {
                    playTrack(0);
                }
            }
            firstLaunch = false;
        }
    }

    private boolean serviceBound = false;
    private boolean bindingInProgress = false;

    @Override
    public final void onItemClick(int index) {
        if (index < 0)
            return;

        playTrack(index);
        getEventKey();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Audio", "Play", "Audio95295");
    }

    /**
     * The index is stored on the local playlist even when the service is unbound; a play request
     * is sent only when the adapter has an item at that index and the service is bound.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
            playlist.setCurrentIndex(index);
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // Checks the adapter for an item at the index, so an out-of-range index sends nothing.
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setCachingEnabled(false);

            // The play action comes from the service itself, and the index travels as an extra so
            // the service starts that track.
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            playIntent.putExtra("com.mivorio.dev540689.app529331.extra.TRACK_INDEX", index);
            startService(playIntent);

            // Clearing the cached title view makes updateSeekBar rewrite the title with the new
            // now-playing text.
            titleView = null;
            // When not yet bound, it binds with the same intent and returns; onServiceConnected
            // then refreshes the seek bar.
            if (!serviceBound) {
                bindingInProgress = true;
                bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateSeekBar();
        }
    }

    private static final String AUDIO_PREFS = "com.mivorio.dev540689.app529331.AudioActivity";
    private static final String REPEAT_MODE_PREF = "REPEAT_MODE";
    private static final String PLAYLIST_MODE_PREF = "PLAYLIST_MODE";

    /**
     * Repeat and shuffle are stored in a named preferences file shared by all instances, separate
     * from the per-activity file used for scroll.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(AUDIO_PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service, the local playlist, the icon and the stored preference,
     * then shows a toast only when a non-empty message is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if  (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(REPEAT_MODE_PREF, repeatMode.name());
                // commit writes synchronously, so the next getSavedRepeatMode already sees the new
                // value.
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * Sets the mode on the local playlist and the service's playlist; shuffling reorders the local
     * one and, only when its order no longer matches, the service's one.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if  (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if  (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // When the service holds the same instance, the local shuffle has already
                // reordered it and hasSameOrder is true, so it is not shuffled a second time.
                boolean wasThisPlaylist = playlist != null ? servicePlaylist.hasSameOrder(playlist) : false;
                if (!wasThisPlaylist)
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PLAYLIST_MODE_PREF, shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * The stored preference wins; the playlist, then the service, then OFF are used only when no
     * preference value is returned.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();

        // getSavedRepeatMode returns null only when no preferences object is available, because a
        // missing key already defaults to OFF.
        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else
            if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else
            if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Reads the stored name with OFF as the default when nothing has been saved yet.
     */
    private Playlist.RepeatMode getSavedRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String repeatString = prefs.getString(REPEAT_MODE_PREF, Playlist.RepeatMode.OFF.name());
            // valueOf throws IllegalArgumentException if the stored string does not name a
            // RepeatMode constant.
            repeatMode = Playlist.RepeatMode.valueOf(repeatString);
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getSavedShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String shuffleString = prefs.getString(PLAYLIST_MODE_PREF,
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleString);
        }
        return shuffleMode;
    }

    private void restoreListScroll()
    {
        // Restore saved scroll position, if any.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            // Defaults to row 0 when no position was saved.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }
    }

    /**
     * Records the first fully visible row, plus the playlist's playback state and current index,
     * in this activity's private preferences.
     */
    private void saveListState()
    {
        if (layoutManager != null)
        {
            // NO_POSITION, as with an empty list or no fully visible row, is stored as 0.
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == RecyclerView.NO_POSITION)
                pos = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", pos);

                    if (playlist != null)
                    {
                        // Playback state is stored by enum name and the index as an int.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Inflates the options menu, then keeps or removes the share and refresh items according to
     * the flags.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is enabled the share item is shown in the toolbar if there is room and gets
        // the share icon.
        if (shareActionEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // Keeping the refresh item also starts an animation that was requested before the menu
        // existed.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                startRefreshAnimation();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Hands the inflater and menu to the base class overload with true as the third argument.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries matching the current shuffle and repeat modes each time the
        // menu opens.
        MenuItem shuffleRootItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleRootItem != null)
        {
            SubMenu shuffleMenu = shuffleRootItem.getSubMenu();
            if (shuffleMenu != null)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Any mode other than SEQUENTIAL checks the "on" entry.
                int menuId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on;
                MenuItem item = shuffleMenu.findItem(menuId);
                if (item != null)
                    item.setChecked(true);
            }
        }
        MenuItem repeatRootItem = menu.findItem(R.id.repeat_mode);
        if (repeatRootItem != null)
        {
            SubMenu repeatMenu = repeatRootItem.getSubMenu();
            if (repeatMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                int menuId = R.id.repeat_mode_off;
                // Modes other than ONE_TRACK and ALL_TRACKS check the "off" entry.
                switch (repeatMode) {
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                MenuItem item = repeatMenu.findItem(menuId);
                if (item != null)
                    item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean eventHandled = false;

        // Cases that leave eventHandled false fall through to the base class afterwards.
        switch (item.getItemId())
        {
            // This entry only shows the no_current_track message.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                eventHandled = true;
                break;

            // Share text comes from the service's now-playing text plus the item URI when it may
            // be shown; without a service track it describes the local current item; when still
            // empty it names the app.
            case R.id.share:
            {
                String subjectText = "";
                // hasTrack gates the service path, so a bound but idle service falls back to the
                // local playlist.
                if (audioService != null && audioService.hasTrack())
                {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
                        subjectText = getString(R.string.listening_to, nowPlaying);
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.showsUrl())
                    {
                        String separator = "";
                        if (subjectText.length() > 0)
                            separator = " ";
                        subjectText += separator + currentItem.uri;
                    }
                }
                else
                if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    // describeItem wraps the text in the listening_to format.
                    subjectText = describeItem(playlist.getCurrentItem());
                }

                // Example: an idle service and no current index leave the text empty, so the share
                // reads listening_to with the app name.
                if (subjectText.length() == 0)
                    subjectText = getString(R.string.listening_to,  AppInfo.getAppName(this, appIndex));

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, subjectText);

                startActivity(intent);
                eventHandled = true;
                break;
            }

            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getEventKey();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Audio", "Refresh", "Audio95295");
                eventHandled = true;
                break;

            // The shuffle entries do not set eventHandled, so the base class also receives them
            // after the mode change.
            case R.id.shuffle_mode_off:
            case R.id.shuffle_mode_on:
                setShuffleMode((item.getItemId() == R.id.shuffle_mode_off) ?
                        Playlist.ShuffleMode.SEQUENTIAL
                        :
                        Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // Repeat entries act only when a playlist exists; otherwise they are passed to the
            // base class.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    eventHandled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    eventHandled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    eventHandled = true;
                }
                break;

            // The stop request goes through the service's own stop action; the event counts as
            // handled even when the service is unbound.
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio95295.this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                eventHandled = true;
                break;

            default:
                break;
        }

        if (!eventHandled)
        {
            eventHandled = super.onOptionsItemSelected(item);
        }

        return eventHandled;
    }

    /**
     * Dialog ids used with showDialog, onCreateDialog and onPrepareDialog.
     */
    interface DialogConstants
    {
        static final int NEW_ITEM_OPTIONS = 2;
        static final int TRACK_INFO_PROGRESS = 3;
    }

    // Context menu groups: 1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        // Invalid positions produce an empty menu; every entry carries the row position as its
        // item id so onContextItemSelected can find the track.
        if (playlist == null || !playlist.isValidIndex(position))
            return;

        AudioItem item = playlist.getItem(position);
        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            // Track info is offered only when the row has an item.
            menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also needs a device with a phone radio.
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled)
            menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
        if (alarmEnabled)
            menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        if (shareEnabled)
            menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id is the row position; -1 goes to the base class.
        int position = menuItem.getItemId();
        if (position == -1)
            return super.onContextItemSelected(menuItem);

        switch(menuItem.getGroupId())
        {
            // Where write-settings access already exists the storage permission is checked next;
            // otherwise the user is first sent to the system settings page.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestWritePermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;

            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestWritePermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;

            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestWritePermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;

            // Share builds its text with describeItem and shows an error toast when there is no
            // playlist or no item at the position.
            case 4:
                if (shareEnabled)
                {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null)
                        {
                            String subjectText = describeItem(item);
                            if (subjectText.length() == 0)
                                subjectText = getString(R.string.listening_to,  AppInfo.getAppName(this, appIndex));

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, subjectText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }
                break;

            // Opening the progress dialog starts the fetch, because onPrepareDialog reads
            // pendingItem.
            case 6:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null)
                    {
                        pendingItem = item;
                        showDialog(DialogConstants.TRACK_INFO_PROGRESS);
                    }
                }
                break;

            default:
                // Groups 11 to 19 are handled in this nested switch; onContextItemSelected returns
                // the base class result for any other unknown group.
                switch(menuItem.getGroupId())
                {
                    case 11:
                    {
                        // Download this track and play it when it's done
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                            {
                                // A fresh request code keeps this PendingIntent from matching, and
                                // replacing, an earlier one built from a similar intent.
                                int autoPlayCode = IdGenerator.next();

                                Playlist playlist = this.playlist;
                                String title = audioItem.title;
                                Intent playIntent = new Intent("com.mivorio.dev540689.app529331.audio.action.PLAY", null,
                                        this, AudioService.class);
                                playIntent.putExtra("com.mivorio.dev540689.app529331.extra.TRACK_INDEX", position);
                                playIntent.putExtra("com.mivorio.dev540689.app529331.extra.PLAYER_TYPE", 0);
                                if (playlist != null)
                                    playIntent.putExtra("com.mivorio.dev540689.app529331.extra.PLAYLIST_ID", playlist.id);
                                // The play intent carries the playlist id, the manager's action
                                // prefix and a pending load intent so the service can reload the
                                // saved playlist file.
                                playIntent.putExtra("com.mivorio.dev540689.app529331.extra.PLAYLIST_MANAGER_PREFIX", Audio95295_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty())
                                    playIntent.putExtra("com.mivorio.dev540689.app529331.extra.TITLE", title);
                                // The reload PendingIntent gets its own fresh request code for the
                                // same reason as the launch intent.
                                Intent reloadListIntent = Audio95295_PlaylistManager.createLoadIntent(this, "Audio95295_playlist.json");
                                playIntent.putExtra("com.mivorio.dev540689.app529331.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, IdGenerator.next(), reloadListIntent, 0));
                                // The cache service fires this PendingIntent to start playback
                                // once the download finishes.
                                PendingIntent launchIntent = PendingIntent.getService(this, autoPlayCode,
                                        playIntent, 0);
                                if (launchIntent != null) {
                                    // A bound cache service is called directly; otherwise a
                                    // DOWNLOAD intent with the same URI and autoplay data is sent
                                    // to start it.
                                    if (audioCacheService != null)
                                    {
                                        audioCacheService.startDownload(audioItem.uri, false, true, launchIntent);
                                    }
                                    else
                                    {
                                        Intent service = new Intent("com.mivorio.dev540689.app529331.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                        service.putExtra("com.mivorio.dev540689.app529331.extra.FROM_URI", audioItem.uri);
                                        service.putExtra("com.mivorio.dev540689.app529331.extra.AUTOPLAY", true);
                                        service.putExtra("com.mivorio.dev540689.app529331.extra.AUTOPLAY_INTENT", launchIntent);
                                        startService(service);
                                    }

                                    getEventKey();
                                    getActivityTitleForAnalytics();
                                    Analytics.trackEvent("Audio", "Play", "Audio95295");
                                }
                                else
                                {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;
                    }

                    // Background download with autoplay false; live streams and non-downloadable
                    // items are skipped.
                    case 12:
                    {
                        // Download this track in the background
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                            {
                                if (audioCacheService != null)
                                {
                                    audioCacheService.downloadFile(audioItem.uri);
                                }
                                else
                                {
                                    Intent service = new Intent("com.mivorio.dev540689.app529331.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    service.putExtra("com.mivorio.dev540689.app529331.extra.FROM_URI", audioItem.uri);
                                    service.putExtra("com.mivorio.dev540689.app529331.extra.AUTOPLAY", false);
                                    startService(service);
                                }
                            }
                        }
                        break;
                    }

                    // Cancelling needs a bound cache service; without one the request is dropped.
                    case 13:
                        if (playlist != null && audioCacheService != null)
                        {
                            AudioItem item = playlist.getItem(position);
                            if (item != null)
                                audioCacheService.cancelDownload(item.uri);
                        }
                        break;

                    // Groups 14 and 15 both play the chosen track and log the same analytics
                    // event.
                    case 14:
                        playTrack(position);
                        getEventKey();
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Audio", "Play", "Audio95295");
                        break;

                    case 15:
                        playTrack(position);
                        getEventKey();
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Audio", "Play", "Audio95295");
                        break;

                    // Pause is sent only when the service is on this playlist and the row is the
                    // current track.
                    case 16:
                        if (audioService != null && playlist != null)
                        {
                            boolean wasRequestedTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                            if (wasRequestedTrack)
                            {
                                audioService.playerType = 0;
                                audioService.setCachingEnabled(false);

                                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                                        audioService.getClass());
                                startService(pauseIntent);
                            }
                        }
                        break;

                    case 17:
                        if (audioService != null && playlist != null)
                        {
                            boolean wasRequestedTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                            if (wasRequestedTrack)
                            {
                                audioService.playerType = 0;
                                audioService.setCachingEnabled(false);

                                Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                                        audioService.getClass());
                                startService(stopIntent);
                            }
                        }
                        break;

                    // Rewinds the current track to 0 and clears its stored progress; for any other
                    // row only the stored progress is cleared, and rows are rebound only when
                    // something changed.
                    case 18:
                    {
                        boolean refreshAdapter = false;

                        if (audioService != null && playlist != null)
                        {
                            boolean wasRequestedTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                            if (wasRequestedTrack)
                            {
                                audioService.playerType = 0;
                                audioService.setCachingEnabled(false);
                                audioService.seekTo(0);
                                if (audioCacheService != null)
                                    audioCacheService.setItemProgress(playlist.getItemUri(position), 0);
                                refreshAdapter = true;
                            }
                            else
                            if (audioCacheService != null)
                            {
                                audioCacheService.setItemProgress(playlist.getItemUri(position), 0);
                                refreshAdapter = true;
                            }

                            if (refreshAdapter)
                            {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null)
                                    adapter.notifyDataSetChanged();
                            }
                        }
                        break;
                    }

                    // Deletes the cached file directly through a bound cache service, or by a
                    // DELETE intent otherwise.
                    case 19:
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(position);
                            if (item != null)
                            {
                                if (audioCacheService != null)
                                {
                                    audioCacheService.deleteCachedFile(item.uri);
                                }
                                else
                                {
                                    Intent service = new Intent("com.mivorio.dev540689.app529331.AudioCache.action.DELETE", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    service.putExtra("com.mivorio.dev540689.app529331.extra.FROM_URI", item.uri);
                                    startService(service);
                                }
                            }
                        }
                        break;

                    default:
                        return super.onContextItemSelected(menuItem);
                }
                break;
        }

        // Every handled group reports true.
        return true;
    }

    /**
     * Stores the request, then either performs it at once when storage permission is held,
     * explains and asks, or asks directly; requestType doubles as the permission request code so
     * onRequestPermissionsResult can map 1, 2 and 3 back to sound types.
     */
    private void requestWritePermission(int requestType, int position)
    {
        // Stored before any dialog is shown, because the answer arrives in separate callbacks.
        pendingRequestCode = requestType;
        pendingRequestArg = position;
        // With permission already granted the sound is set immediately and the pending fields are
        // cleared.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // The rationale dialog appears only when the platform reports it should; cancelling or
            // declining clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio95295.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                    }
                });
            } else {
                // Uses requestType directly as the request code.
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
        }
        else
        {
            // 1 maps to ringtone, 2 to notification and 3 to alarm; other values do nothing.
            switch (requestType)
            {
                case 1: setAsSound(position, RingtoneManager.TYPE_RINGTONE); break;
                case 2: setAsSound(position, RingtoneManager.TYPE_NOTIFICATION); break;
                case 3: setAsSound(position, RingtoneManager.TYPE_ALARM); break;
                default: break;
            }
            pendingRequestCode = -1;
            pendingRequestArg = -1;
        }
    }

    /**
     * One listener serves both buttons, so it must tell them apart by the which value it receives.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Each code needs a non-empty result whose first entry is granted; the stored position chooses
     * the track, and the pending fields are cleared afterwards in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode) {
            case 1:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingRequestArg, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared even for codes passed to the base class.
        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    /**
     * Shows an explanation, and on OK opens the system screen for granting write-settings access;
     * onActivityResult resumes the request with the stored type and position.
     */
    private void requestWriteSettingsPermission(final int requestType, final int position)
    {
        pendingRequestCode = requestType;
        pendingRequestArg = position;

        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                        break;

                    case DialogInterface.BUTTON_POSITIVE:
                        Intent writeSettings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI makes the settings screen open directly on this app's
                        // entry.
                        writeSettings.setData(Uri.parse("package:com.mivorio.dev540689.app529331"));
                        // The result comes back to onActivityResult under WRITE_SETTINGS_REQUEST.
                        startActivityForResult(writeSettings, WRITE_SETTINGS_REQUEST);
                        break;

                    default:
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        };
        showPermissionDialog(getString(R.string.write_settings_permission_request), okListener, cancelListener);
    }

    /**
     * Before Android M there is no runtime write-settings check, so it returns true.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Static helpers give other classes in the package access to this activity's private
     * track-info state; the reset helpers return the value they assigned.
     */
    static void showTrackInfo(Audio95295 audio, AudioItem item, ShoutcastInfo shoutcastInfo) {
        audio.showTrackInfo(item, shoutcastInfo);
    }

    /**
     * Sets the scroll offset to 0 and returns 0.
     */
    static int resetTrackInfoScroll(Audio95295 audio) {
        audio.trackInfoScrollY = 0;
        return 0;
    }

    static AudioItem clearPendingTrackItem(Audio95295 audio) {
        audio.pendingItem = null;
        return null;
    }

    static TrackInfoTask clearTrackInfoTask(Audio95295 audio) {
        audio.pendingTask = null;
        return null;
    }

    /**
     * Clears the pending fetch at once, then posts the dialog work to the handler so it runs on
     * the activity's thread regardless of which thread delivered the result.
     */
    private void showTrackInfo(final AudioItem currentItem, final ShoutcastInfo shoutcastInfo)
    {
        pendingTask = null;
        pendingItem = null;
        if (handler != null)
        {
            // When the handler is null nothing is shown.
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // The progress dialog is removed, not only dismissed, so its next use is
                    // created fresh.
                    removeDialog(DialogConstants.TRACK_INFO_PROGRESS);
                    applyTrackInfo(currentItem, shoutcastInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DialogConstants.NEW_ITEM_OPTIONS);
                    isNewMetadata(currentItem.uri);
                }
            });
        }
    }

    /**
     * Fills the cached text fields read by onPrepareDialog; Shoutcast info adds a status block and
     * may extend the title.
     */
    private void applyTrackInfo(AudioItem currentItem, ShoutcastInfo shoutcastInfo)
    {
        // Compared by identity with ShoutcastInfo.empty(), so only that exact instance counts as
        // no info.
        if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
            String newLine = System.getProperty("line.separator");

            // Example: item title "Radio" and song title "Live Set" give "Radio", two line
            // separators, then "Live Set".
            if (shoutcastInfo.getSongTitle().length() > 0)
                trackInfoTitle = currentItem.title + newLine + newLine +
                        shoutcastInfo.getSongTitle();
            else
                trackInfoTitle = currentItem.title;

            // A status of 0 shows offline, any other value online, followed by listener counts,
            // peak, maximum and bitrate, each on its own line.
            trackInfoShoutcast = getString(shoutcastInfo.status != 0 ?
                    R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
                    getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + newLine +
                    getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + newLine +
                    getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + newLine +
                    getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
        }
        else
        {
            trackInfoTitle = currentItem.title;
            trackInfoShoutcast = "";
        }

        // Artist, album and year are set to empty here, so onPrepareDialog hides those sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = currentItem.description;
    }

    /**
     * True for any non-null URI that differs from lastBadHtml, so a null URI is never treated as
     * new.
     */
    private boolean isNewMetadata(String html)
    {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Builds the info dialog with a freshly inflated view, or an indeterminate progress dialog
     * whose cancel stops the fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch(id)
        {
            case DialogConstants.NEW_ITEM_OPTIONS:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                // OK and cancel both clear showingTrackInfo, so a closed dialog is not restored
                // after recreation.
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                }).create();
                break;

            case DialogConstants.TRACK_INFO_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and removes the dialog only when
                // a task is pending.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        if (pendingTask != null)
                        {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DialogConstants.TRACK_INFO_PROGRESS);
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
     * For the info dialog each section is hidden when its text is null or empty and filled
     * otherwise; for the progress dialog it starts the fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == DialogConstants.NEW_ITEM_OPTIONS)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null)
                {
                    // An empty title shows track_has_no_title instead.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        titleTextView.setText(trackInfoTitle);
                    else
                        titleTextView.setText(getString(R.string.track_has_no_title));
                }

                View artistLabel = trackInfoView.findViewById(R.id.artist_heading);
                View artistSeparator = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // A label, separator line and text view are shown or hidden together for each
                // field.
                if (trackInfoArtist == null || trackInfoArtist.length() <= 0)
                {
                    if (artistLabel != null)
                        artistLabel.setVisibility(View.GONE);
                    if (artistSeparator != null)
                        artistSeparator.setVisibility(View.GONE);
                    if (artistTextView != null)
                        artistTextView.setVisibility(View.GONE);
                }
                else
                {
                    if (artistLabel != null)
                        artistLabel.setVisibility(View.VISIBLE);
                    if (artistSeparator != null)
                        artistSeparator.setVisibility(View.VISIBLE);
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }

                View albumLabel = trackInfoView.findViewById(R.id.album_heading);
                View albumSeparator = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0)
                {
                    if (albumLabel != null)
                        albumLabel.setVisibility(View.GONE);
                    if (albumSeparator != null)
                        albumSeparator.setVisibility(View.GONE);
                    if (albumTextView != null)
                        albumTextView.setVisibility(View.GONE);
                }
                else
                {
                    if (albumLabel != null)
                        albumLabel.setVisibility(View.VISIBLE);
                    if (albumSeparator != null)
                        albumSeparator.setVisibility(View.VISIBLE);
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }

                View yearLabel = trackInfoView.findViewById(R.id.year_heading);
                View yearSeparator = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() <= 0)
                {
                    if (yearLabel != null)
                        yearLabel.setVisibility(View.GONE);
                    if (yearSeparator != null)
                        yearSeparator.setVisibility(View.GONE);
                    if (yearTextView != null)
                        yearTextView.setVisibility(View.GONE);
                }
                else
                {
                    if (yearLabel != null)
                        yearLabel.setVisibility(View.VISIBLE);
                    if (yearSeparator != null)
                        yearSeparator.setVisibility(View.VISIBLE);
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }

                View shoutcastLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastSeparator = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0)
                {
                    if (shoutcastLabel != null)
                        shoutcastLabel.setVisibility(View.GONE);
                    if (shoutcastSeparator != null)
                        shoutcastSeparator.setVisibility(View.GONE);
                    if (shoutcastTextView != null)
                        shoutcastTextView.setVisibility(View.GONE);
                }
                else
                {
                    if (shoutcastLabel != null)
                        shoutcastLabel.setVisibility(View.VISIBLE);
                    if (shoutcastSeparator != null)
                        shoutcastSeparator.setVisibility(View.VISIBLE);
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }

                View descriptionLabel = trackInfoView.findViewById(R.id.description_heading);
                View descriptionSeparator = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() <= 0)
                {
                    if (descriptionLabel != null)
                        descriptionLabel.setVisibility(View.GONE);
                    if (descriptionSeparator != null)
                        descriptionSeparator.setVisibility(View.GONE);
                    if (descriptionTextView != null)
                        descriptionTextView.setVisibility(View.GONE);
                }
                else
                {
                    if (descriptionLabel != null)
                        descriptionLabel.setVisibility(View.VISIBLE);
                    if (descriptionSeparator != null)
                        descriptionSeparator.setVisibility(View.VISIBLE);
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Posting waits until the dialog has been laid out, since scrolling
                            // earlier would have no content to move.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        }
        else
        if (id == DialogConstants.TRACK_INFO_PROGRESS)
        {
            // Local copy, because the branches below reassign pendingItem.
            final AudioItem audioItem = pendingItem;
            if (audioItem != null)
            {
                // Live streams are queried for remote metadata when the URI is new, otherwise the
                // dialog opens with empty Shoutcast info.
                if (audioItem.type.isLiveStream())
                {
                    // Query the stream for its metadata
                    if (isNewMetadata(audioItem.uri))
                    {
                        pendingItem = audioItem;
                        Audio95295MetadataListener listener = new Audio95295MetadataListener(this, audioItem);
                        RemoteMetadataTask task = new RemoteMetadataTask(listener);
                        pendingTask = task;
                        task.execute(new String[]{audioItem.uri});
                        return;
                    }
                    // An empty info object leads applyTrackInfo to use only the item title.
                    showTrackInfo(audioItem, ShoutcastInfo.empty());
                    return;
                }

                pendingItem = audioItem;
                Audio95295TrackInfoLoadedCallback metadataListener = new Audio95295TrackInfoLoadedCallback(this, audioItem);

                // Assets are opened through the AssetManager under the playlist folder when one is
                // set.
                if (audioItem.isAsset())
                {
                    AssetMetadataTask task = new AssetMetadataTask(metadataListener);
                    pendingTask = task;
                    try
                    {
                        String uri = audioItem.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Example: folder "Audio95295/playlist_25" and uri "track.mp3" give
                        // "Audio95295/playlist_25/track.mp3"; a null or empty folder uses the uri
                        // alone.
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    }
                    catch (IOException e)
                    {
                        // On an unreadable asset the pending state is cleared and a fallback
                        // runnable is posted for the item.
                        e.printStackTrace();
                        pendingTask = null;
                        pendingItem = null;
                        if (handler != null)
                            handler.post(new Audio95295TrackInfoFallback(this, audioItem));
                        return;
                    }
                }

                // Non-asset items are read by FileInfoTask using their URI.
                FileInfoTask task = new FileInfoTask(metadataListener);
                pendingTask = task;
                task.execute(new String[]{audioItem.uri});
                return;
            }

            // Preparing the progress dialog with no pending item posts the error runnable.
            if (handler != null)
                handler.post(new Audio95295TrackInfoErrorRunnable(this));
        }
    }

    /**
     * On return from the settings screen a granted write access resumes the stored request; a
     * refusal clears it.
     */
    @Override
    public void onActivityResult(int requestCode,
                                    int resultCode,
                                    Intent data)
    {
        if (requestCode == WRITE_SETTINGS_REQUEST) {
            if (canWriteSettings()) {
                // Both fields must still be set, so a request cleared in the meantime is not
                // resumed.
                if (pendingRequestCode != -1 && pendingRequestArg != -1)
                    requestWritePermission(pendingRequestCode, pendingRequestArg);
            } else {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A missing TelephonyManager counts as telephony present; otherwise any phone type other than
     * NONE does.
     */
    private boolean hasTelephony()
    {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null)
        {
            return tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return true;
    }

    /**
     * Checks external storage, playlist and item in that order and shows a toast for the first
     * that fails; then hands the item, folder and type to SetRingtoneService.
     */
    private void setAsSound(int index, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (audioItem != null) {
                    // Live streams cannot become a sound; the toast names the requested sound
                    // type.
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent setRingtoneService = new Intent(this, SetRingtoneService.class);
                        setRingtoneService.putExtra("com.mivorio.dev540689.app529331.SetRingtoneService.AUDIO_ITEM", audioItem);
                        setRingtoneService.putExtra("com.mivorio.dev540689.app529331.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtoneService.putExtra("com.mivorio.dev540689.app529331.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(setRingtoneService);
                    }
                } else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
    }

    /**
     * Maps the three RingtoneManager types to display names.
     */
    private String getSoundTypeName(int type) {
        String result;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;

            default:
                // Any other type throws, which only the error toasts in setAsSound could trigger
                // with their fixed types.
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return result;
    }

    /**
     * True only when the external storage state is MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Builds share text from the title and whichever of artist, album and year are non-empty, then
     * appends the URI if the item shows it.
     */
    private String describeItem(AudioItem audioItem) {
        String subjectText = "";
        if (audioItem != null)
        {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Example: title "Song", artist "A", album "B" and no year give "Song (A, B)".
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum)
                            title += ", " + album;
                        if (hasYear)
                            title += ", " + year;
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear)
                            title += ", " + year;
                    } else if (hasYear) {
                        title += year;
                    }

                    title += ")";
                }

                subjectText = title;

                // Append the link if it's an external link
                if (audioItem.showsUrl())
                {
                    // A space separates the URI from the title text.
                    if (subjectText.length() > 0)
                        subjectText += " ";
                    subjectText += audioItem.uri;
                }
            }
            else {
                // Without a title the URI alone is used, when it is non-empty.
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    subjectText = audioItem.uri;
                }
            }
        }

        // The result is always wrapped in the listening_to format, even when the subject is empty.
        return getString(R.string.listening_to, subjectText);
    }

    /**
     * Dispatches the control buttons by view id; play, pause and stop require a bound service,
     * while previous and next fall back to moving the local index.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();

            if (id == R.id.play)
            {
                // The current local playlist is handed to the service before playing, so play
                // always targets this list.
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio95295.this,
                            audioService.getClass());
                    // Index 0 is used when no playlist exists.
                    int currentIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.mivorio.dev540689.app529331.extra.TRACK_INDEX", currentIndex);

                    playIntent.putExtra("com.mivorio.dev540689.app529331.extra.PLAYER_TYPE", 0);

                    startService(playIntent);

                    getEventKey();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Audio", "Play", "Audio95295");
                }
            }
            else
            if (id == R.id.pause)
            {
                // Pause and stop use the service's own action strings.
                if (audioService != null)
                {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Audio95295.this,
                            audioService.getClass());
                    startService(pauseIntent);
                }
            }
            else
            if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio95295.this,
                            audioService.getClass());
                    startService(stopIntent);
                }
            }
            else
            if (id == R.id.prev)
            {
                // When the service plays this playlist the request goes to the service; otherwise
                // only the local current index moves and rows are rebound.
                if (isPlayingThisPlaylist())
                {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, Audio95295.this,
                            audioService.getClass());
                    startService(prevIntent);
                }
                else
                {
                    // No playlist shows an error toast instead of moving.
                    if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else
            if (id == R.id.next)
            {
                // Next mirrors previous, advancing the local playlist with a MANUAL reason when
                // the service is on another playlist.
                if (isPlayingThisPlaylist())
                {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, Audio95295.this,
                            audioService.getClass());
                    startService(nextIntent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else
            if (id == R.id.indicator_shuffle)
            {
                // Toggles between SEQUENTIAL and SHUFFLE with a toast naming the new state.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else
            if (id == R.id.indicator_repeat)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each.
                switch (repeatMode)
                {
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
    }

    /**
     * Toggled on every tick, so the elapsed-time label alternates between visible and invisible
     * while paused.
     */
    private boolean blinkVisible;
    /**
     * BlinkTimer runs this toggle while started; stopBlinking forces the label visible afterwards.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * With the menu item present the progress view replaces its icon now; otherwise the flag
     * defers the start to onCreateOptionsMenu.
     */
    private void startRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress_action);
            startProgressWhenReady = false;
        }
        else
        {
            // Start it once the menu has been created
            startProgressWhenReady = true;
        }
    }

    /**
     * Restores the normal menu icon by clearing the action view.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        // Cleared in every case, so a deferred start is also cancelled.
        startProgressWhenReady = false;
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Looks up the seek bar each time because onStop drops the reference; when the service plays
     * this playlist it fills range, position, times and title, otherwise it resets everything to
     * the no_track state.
     */
    private void updateSeekBar()
    {
        // A missing seek bar skips the whole update, including the title and buttons.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlayingThisPlaylist())
            {
                seekBar.setEnabled(true);

                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());

                    // The title is rewritten when no title view is cached, no status text exists,
                    // or the status still reads no_track.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        setTitleText(audioService.getNowPlayingText());
                    }

                    // -1 from the service means no position yet and shows 0:00.
                    int seekPosition = audioService.getCurrentPosition();
                    if (seekPosition != -1)
                    {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1)
                        setTotalTimeText(TimeFormatter.format(duration));
                    else
                        setTotalTimeText("0:00");

                    // Polling starts only while playing; progressUpdater then reposts itself every
                    // 1000 ms.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // The listener is replaced on each call; only user drags seek, and only when the
                // service is still on this playlist.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Changes made by code, such as position broadcasts, have fromUser false
                        // and are ignored.
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingThisPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {}
                });

                fixPlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                // The bar is disabled so it cannot be dragged while another playlist or no service
                // owns playback.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                fixPlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTitleText(getString(R.string.no_track));
                stopBlinking();

                // Rows are rebound so none shows a playing state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Polls the service position and reposts itself one second later while playing; a pause or
     * stop ends the loop until updateSeekBar starts it again.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null && seekBar != null)
            {
                // It stops when the service or seek bar reference is gone, as after onStop.
                int currentPosition = audioService.getCurrentPosition();

                if (currentPosition != -1)
                {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                }
                else
                {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText("0:00");
                }

                // Keep polling while playing
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
         }
    };

    /**
     * Asks the manager to load the saved playlist file no older than maxAge milliseconds; the
     * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent loadIntent = new Intent("com.mivorio.dev540689.app529331.Audio95295.PlaylistManager.action.LOAD",
                null, this, Audio95295_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.FILENAME", "Audio95295_playlist.json");
        // Example: 86,400,000 here accepts a file saved within the last 24 hours.
        loadIntent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Publishes the current playlist to the manager, then asks it to write the playlist to the
     * fixed file name.
     */
    private void savePlaylist()
    {
        Intent saveIntent = new Intent("com.mivorio.dev540689.app529331.Audio95295.PlaylistManager.action.SAVE",
                null, this, Audio95295_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.FILENAME", "Audio95295_playlist.json");
        // Must run before startService so the manager saves this playlist and not an older one.
        Audio95295_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Shows the pause button only when playing is true and the service is on this playlist; in all
     * other cases the play button is shown.
     */
    private void fixPlayPauseButtons(boolean playing)
    {
        // A playing service on another playlist still shows the play button here.
        if (playing && isPlayingThisPlaylist())
            playing = true;
        else
            playing = false;

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    // Hands the new playlist to the service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Does nothing until both the service and the new playlist exist.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                // When the service's playlist differs from the current one but is the same logical
                // playlist, the service's current item is located in the new playlist; a different
                // logical playlist returns without handing it over.
                if (!servicePlaylist.isEqualTo(playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;

                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only when its item matches the service's
                    // current item; otherwise the item is searched for.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            // The item is looked up by identity first and by URI second; -1 from
                            // both leaves the new playlist's index unchanged.
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(currentItem.uri);
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The new playlist takes the service's playback state, so rows show playing or
                // paused correctly.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // The new playlist reaches the service whenever the earlier return was not taken.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    /**
     * Reads both modes through the getters, so saved preferences decide the icons.
     */
    private void updateModeIcons()
    {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * SHUFFLE recolors the shuffle icon in the primary color; SEQUENTIAL and anything else restore
     * the default drawable in the secondary color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleView = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleView != null)
        {
            switch(shuffleMode)
            {
                case SHUFFLE:
                    shuffleView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                default:
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK uses the repeat-one drawable and ALL_TRACKS the plain repeat drawable, both in the
     * primary color; OFF uses the plain drawable in the secondary color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatView != null)
        {
            switch (repeatMode)
            {
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Empty or null messages show nothing; otherwise the shared toast gets the new text and is
     * shown again.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            // Created with empty text once and reused afterwards.
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The time labels are looked up once and cached, and a missing view skips the update.
     */
    private void setTotalTimeText(String formattedTime)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
        {
            totalTimeView.setText(formattedTime);
        }
    }

    private void setCurrentTimeText(String formattedTime)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
        {
            currentTimeView.setText(formattedTime);
        }
    }

    /**
     * statusText is updated even when no title view exists, so saved instance state still has the
     * latest text.
     */
    private void setTitleText(String title)
    {
        statusText = title;
        if (titleView == null)
            titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null)
        {
            titleView.setText(title);
        }
    }

    /**
     * Stops only when the time view exists, and forces it visible so blinking never leaves it
     * hidden.
     */
    private void stopBlinking()
    {
        if (blinker != null && currentTimeView != null)
        {
            blinker.stop();
            // Set after stop so a tick that hid the label is undone.
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Restarting while already blinking is left to BlinkTimer.
     */
    private void startBlinking()
    {
        if (blinker != null)
            blinker.start();
    }

    /**
     * Zeroes the bar and shows 0:00 without touching the total time.
     */
    private void resetSeekBar()
    {
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    /**
     * True only with a bound cache service, a non-empty file name and an existing file at the path
     * the service returns.
     */
    private boolean isCachedFileAvailable(String fileName)
    {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * Background pass that reconciles the cache service's per-track records with the files on disk
     * and with the service's playback state; it returns whether anything changed so onPostExecute
     * can rebind the list.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * The activity whose playlist and services the pass reads.
         */
        Audio95295 playlistActivity;

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Walks every track until cancelled; with a bound playback service it also sets playing,
         * streaming, paused and stopped states, otherwise it only checks files.
         */
        @Override
        protected final Object doInBackground(Object[] objects)
        {
            Playlist currentPlaylist = playlistActivity.playlist;
            boolean updated = false;
            if (currentPlaylist != null && playlistActivity.audioCacheService != null)
            {
                AudioCacheService cacheService = playlistActivity.audioCacheService;
                boolean externalStorageAvailable = FileUtils.isExternalStorageAvailable();
                boolean isExternalStorageMounted = FileUtils.isExternalStorageMounted();

                if (playlistActivity.audioService != null) {
                    AudioService service = playlistActivity.audioService;
                    boolean playlistIsNowPlaying = playlistActivity.playlist.isSamePlaylist(service.getPlaylist());
                    // An empty item for a different playlist makes isSameTrack false for every
                    // row.
                    AudioItem nowPlayingTrack = playlistIsNowPlaying ? service.getCurrentItem() : AudioItem.empty();

                    int ntracks = playlistActivity.playlist.size();
                    for (int i = 0; i < ntracks && !isCancelled(); i++) {
                        AudioItem item = playlistActivity.playlist.getItem(i);
                        if (item == null)
                            continue;

                        String url = item.uri;
                        boolean isCurrentTrack = item.isSameTrack(nowPlayingTrack);

                        // Only URLs the cache service already tracks are checked.
                        if (cacheService.isTracked(url)) {
                            CacheItem cacheItem = cacheService.getCacheItem(url);
                            // A record flagged as downloaded whose file is missing, or whose
                            // storage is unavailable, loses the flag.
                            if (cacheItem.downloaded) {
                                boolean itemIsAvailable = externalStorageAvailable &&
                                        playlistActivity.isCachedFileAvailable(cacheItem.fileName);
                                if (!itemIsAvailable) {
                                    cacheService.setItemFlag(url, false);
                                    updated = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // Downgrade it if the file is gone so it gets downloaded again
                                boolean itemIsAvailable = externalStorageAvailable &&
                                        playlistActivity.isCachedFileAvailable(cacheItem.fileName);
                                if (itemIsAvailable)
                                    cacheService.setItemFlag(url, true);
                                else
                                    cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                updated = true;
                            }

                            CacheItem.CacheState cacheState = cacheItem.state;
                            if (isExternalStorageMounted && cacheState == CacheItem.CacheState.QUEUED) {
                                // Requeue in case the download was interrupted
                                if (item.isDownloadable() && !item.type.isLiveStream())
                                    cacheService.downloadFile(item.uri);
                            } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                    && (!playlistIsNowPlaying || !isCurrentTrack)) {
                                // A track still marked playing or streaming that is no longer the
                                // service's current track is set to STOPPED.
                                cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                updated = true;
                            }
                        }

                        // The service's current track on this playlist is marked STREAMING or
                        // PLAYING while playing and PAUSED while paused.
                        if (playlistIsNowPlaying && isCurrentTrack) {
                            if (service.isPlaying()) {
                                if (service.isStreaming())
                                    cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                else
                                    cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                updated = true;
                            } else if (service.isPaused()) {
                                cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                updated = true;
                            }
                        }
                    }
                } else {
                    // Without a playback service only the downloaded flags and DOWNLOADED states
                    // are reconciled.
                    int ntracks = playlistActivity.playlist.size();
                    for (int i = 0; i < ntracks && !isCancelled(); i++) {
                        AudioItem item = playlistActivity.playlist.getItem(i);
                        if (item == null)
                            continue;

                        String url = item.uri;

                        if (cacheService.isTracked(url)) {
                            CacheItem cacheItem = cacheService.getCacheItem(url);
                            if (cacheItem.downloaded) {
                                boolean itemIsAvailable = externalStorageAvailable &&
                                        playlistActivity.isCachedFileAvailable(cacheItem.fileName);
                                if (!itemIsAvailable) {
                                    cacheService.setItemFlag(url, false);
                                    updated = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean itemIsAvailable = externalStorageAvailable &&
                                        playlistActivity.isCachedFileAvailable(cacheItem.fileName);
                                if (itemIsAvailable)
                                    cacheService.setItemFlag(url, true);
                                else
                                    cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                updated = true;
                            }
                        }
                    }
                }
            }

            return updated;
        }

        /**
         * Rebinds the list only when the pass was not cancelled, something changed and the list
         * still exists.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The Boolean result from doInBackground is unboxed in the condition below.
            if (!isCancelled() && changed && playlistActivity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = playlistActivity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Analytics uses the activity title string resource.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio95295_activity_title);
    }
}
