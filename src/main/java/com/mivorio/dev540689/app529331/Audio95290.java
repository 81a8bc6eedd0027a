/*
 * Runs a music-player screen that lists a playlist, binds to AudioService and drives it by sending
 * it intents, and mirrors its state through local broadcasts received by AudioServiceReceiver. The
 * playlist is built at once from resource arrays, or, when it is expandable, loaded, expanded and
 * saved by the Audio95290_PlaylistManager service, whose results arrive at
 * PlaylistManagerReceiver. Context-menu actions set a track as ringtone, notification or alarm
 * sound through a write-settings then storage-permission chain, share it, or work with the cache
 * service. Track-info dialogs are filled by background metadata tasks. onStart binds and registers
 * receivers, onServiceConnected reconciles playlists and handles auto-play, and onStop saves,
 * unbinds and unregisters.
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
 * The activity is its own click listener for the control buttons, and its own item-click and
 * context-menu listener for the PlaylistAdapter rows, so every view callback lands in the methods
 * below.
 */
public class Audio95290 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Group ids for the per-track context menu; each entry's item id carries the playlist index.
     * The set-as group also uses 2 and 3 (CONTEXT_SET_AS_GROUP_ID + 1 and + 2) for notification
     * and alarm sounds, and these three values double as permission request codes, so a new group
     * id must not reuse 1 to 4 or 6.
     */
    private final static int CONTEXT_SET_AS_GROUP_ID = 1;
    private final static int CONTEXT_STOP_LISTENING_ID = 17;
    private final static int CONTEXT_RESET_QUEUE_ITEM = 18;
    private final static int CONTEXT_GET_TRACK_INFO_GROUP_ID = 6;
    private final static int CONTEXT_CACHE_AND_PLAY_ID = 11;
    private final static int CONTEXT_CACHE_NOW_ID = 12;
    private final static int CONTEXT_CANCEL_CACHE_ID = 13;
    private final static int CONTEXT_DELETE_ITEM_ID = 19;
    private final static int CONTEXT_SHARE_GROUP_ID = 4;
    private static boolean isFirstRun = true;
    /**
     * Static and shared by every instance of this activity; isParentReachable asks it about the
     * "material" parent.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();
    /**
     * The playlist shown in the list. It is replaced when the manager delivers a loaded or
     * expanded playlist, and onServiceConnected swaps in the service's own instance when both
     * describe the same playlist, so from then on changes to one are seen by the other.
     */
    private Playlist playlist;
    /**
     * Taken from the binder in onServiceConnected and cleared only in onDestroy, so it can outlive
     * an unbind in onStop; almost every use checks it for null first.
     */
    private AudioService audioService;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private int toolbarColor;
    private SeekBar seekBar;
    /**
     * Both receivers are created and registered in onStart and unregistered and nulled in onStop,
     * so a null value here means "not registered".
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateCacheStatus();
        }
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev540689.app529331.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev540689.app529331.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    // This is what the music player uses to receive messages from the
    // background streaming service.
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Dispatches on the broadcast action: state changes update the buttons, blink and title,
         * position changes move the seek bar, text changes set the title, and errors show their
         * message. Every broadcast is dropped first unless the service holds the same playlist as
         * this screen, so a different playlist playing elsewhere does not disturb these controls.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // isCurrentPlaylistPlaying compares playlists only, so paused and stopped states still
            // pass this gate as long as the service holds this playlist.
            if(!isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.mivorio.dev540689.app529331.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev540689.app529331.extra.STATE");
                intent.getIntExtra("com.mivorio.dev540689.app529331.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing or unknown state name, so the service must send one
                // of the PlaybackState constant names exactly.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateString);
                switch(playbackState) {
                    // A new track is starting: show its text, switch the controls to "playing" and
                    // reset the position display to zero before any POSITION_CHANGED broadcast
                    // arrives.
                    case Preparing:
                        if(audioService != null) {
                            Audio95290.this.setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        Audio95290.this.startTimeBlink();
                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        Audio95290.this.setCurrentTime("0:00");
                        break;
                    // On stop the title is blanked unless it already shows the no-track
                    // placeholder, so that placeholder survives a stop.
                    case Stopped:
                        Audio95290.this.resetSeekBar();
                        updatePlayPauseButtons(false);
                        Audio95290.this.startTimeBlink();
                        if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            Audio95290.this.setTrackTitle("");
                        }
                        break;
                    // refreshPlaybackState reloads duration and position from the service and
                    // schedules seekBarUpdater, which keeps the seek bar moving once playback
                    // runs.
                    case Playing:
                        shouldRefreshPlayback();
                        refreshPlaybackState();
                        updatePlayPauseButtons(true);
                        Audio95290.this.startTimeBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        Audio95290.this.stopTimeBlink();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so the adapter can mark the playing,
                // paused or stopped track.
                RecyclerView.Adapter adapter = Audio95290.this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // The same integer is the seek bar progress and the value given to TimeFormatter, so
            // it must be in the units that refreshPlaybackState passes to setMax from getDuration.
            if("com.mivorio.dev540689.app529331.broadcast.POSITION_CHANGED".equals(action)) {
                if(seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev540689.app529331.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    Audio95290.this.setCurrentTime(TimeFormatter.format(seekPosition));
                    return;
                }
                isSeekBarPending();
                return;
            }
            // An empty or missing text becomes the no-track string. While the service is stopped,
            // any other text is replaced with an empty title unless the title already shows the
            // no-track string.
            if("com.mivorio.dev540689.app529331.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingTextEnabled();
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev540689.app529331.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if(audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                Audio95290.this.setTrackTitle(nowPlayingText);
                return;
            }
            // Only ERROR broadcasts enter this block; TRACK_CHANGED matches none of the branches
            // above or here and has no effect.
            if(!"com.mivorio.dev540689.app529331.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev540689.app529331.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev540689.app529331.extra.ERROR_MESSAGE");
                // A missing message leaves the current title in place.
                if (errorMessage != null) {
                    Audio95290.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Delegates to the shared static helper with the "material" key; the result depends only on
     * that helper and this context.
     */
    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    /**
     * The parent class names come from the activity_000_classes string array resource, so changing
     * the parent list means editing that resource, not this method.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Overridden with an empty body and without a super call, so nothing runs here when the user
     * leaves the activity.
     */
    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio95290_activity_title);
    }

    /**
     * Layout hook for the base class. onCreate later reads R.id.recycler from this layout without
     * a null check, so audio_main must contain that view.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * A background of -1 means no swatch colour was found and the control bar keeps its colour;
     * the foreground is passed on, and applyThemeColors treats -1 as "read the colour from the
     * theme".
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout musicControlRoot = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlRoot != null) {
                musicControlRoot.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyThemeColors(foregroundColor);
    }

    /**
     * Yields "audio_event"; the callers below discard the result.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Sets up the controls, restores saved state, then picks how the playlist is obtained: built
     * at once from resources, requested from the playlist manager, or left to a manager operation
     * already running. Ads and theme colours are applied last, once the views exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio95290_activity_title);

        // The control bar is a ViewStub that is filled with the music_controls layout here; if
        // inflation gives nothing the stub is hidden.
        ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlStub != null) {
            controlStub.setLayoutResource(R.layout.music_controls);
            controlStub.setInflatedId(-1); // view has no id
            View controlView = controlStub.inflate();
            if (controlView == null) {
                controlStub.setVisibility(View.GONE);
            }
        }
        // Play and pause buttons are cached in fields because updatePlayPauseButtons toggles their
        // visibility; the other buttons only need a click listener. Any button missing from the
        // layout is skipped.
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
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // Looked up without a null check; the calls just below fail if the layout has no recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // this is a fixed size recycler view
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // -1 means not chosen yet; the value later names the app in share texts through
        // AppInfo.getAppName.
        if (this.accentTheme == -1) {
            this.accentTheme = AppInfo.getAppNameResId(this);
        }

        // Set when a track-info request was in flight before recreation; the playlist load below
        // then uses a maximum age of 0 instead of one day.
        boolean deferLoadPlaylist = false;

        // Every key read here must match the key written in onSaveInstanceState, including the
        // "LastBad7Html" name.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastStatusHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = savedInstanceState.<AudioItem>getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                deferLoadPlaylist = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");

            // Re-applies the saved title at once, so the title bar does not flash the placeholder
            // before the service reconnects.
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // The auto-play track index is honoured only on a fresh start; after recreation the saved
        // state wins and autoPlayTrack keeps its field default of -1.
        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            if (savedInstanceState == null) {
                this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            }
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Example: a fresh start from a notification sets autoPlayOnStart to false, so track 0 is
        // not started automatically; a plain fresh launch sets it to true.
        this.autoPlayOnStart = savedInstanceState == null && !fromNotification;

        // When no manager load or expansion is running, expandability is decided from the track
        // type and file arrays; expandable playlists are requested from the manager, and the rest
        // are built at once from resources.
        if (!Audio95290_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio95290_track_types,
                    R.array.Audio95290_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // 86400000 ms is 24 hours. The age passed is 0 whenever the track-info dialog is
                // showing or a track-info request was restored.
                this.loadPlaylist((!this.showingTrackInfo && !deferLoadPlaylist) ? 86400000L : 0L);
            } else {
                // The folder and the id (this class's full name) match those set in
                // expandPlaylist, so both paths produce playlists with the same folder and id.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Audio95290/playlist_21";
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(
                        this,
                        R.array.Audio95290_track_files,
                        R.array.Audio95290_track_titles,
                        R.array.Audio95290_track_descriptions,
                        R.array.Audio95290_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                // Modes come from saved preferences first, so the user's last shuffle and repeat
                // choice carries over to the rebuilt playlist.
                resourceBuilder.shuffleMode = this.getShuffleMode();
                resourceBuilder.repeatMode = this.getRepeatMode();
                resourceBuilder.id = this.getClass().getName();
                this.playlist = resourceBuilder.build();
                // Creates the adapter and may start auto-play; if the service is not bound yet,
                // onServiceConnected repeats the auto-play check.
                this.refreshPlaylistAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio95290_track_types,
                        R.array.Audio95290_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if(Audio95290_PlaylistManager.isExpanding(this)) {
                this.showRefreshIndicator();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);
        // Records the display rotation at creation time.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null) {
            this.displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take the primary colour from the toolbar theme attribute.
        this.applyThemeColors(-1);
    }

    /**
     * Resolves a primary colour from the argument or, for -1, from the toolbar theme, then a
     * secondary colour derived from the theme (or equal to the primary when the theme attribute is
     * missing). Play, pause, previous, next and the title and time texts get the primary colour;
     * the shuffle and repeat indicators get the secondary one.
     */
    private void applyThemeColors(int themeColor) {
        // only apply primary color to top text items, seek position and main controls
        // apply secondary color to all other controls
        if(themeColor == -1) {
            int themeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            // With no toolbar_theme attribute, primaryColor keeps its earlier value, which on the
            // first call is the field's initial value.
            if(themeRes != 0) {
                this.primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeRes));
            }
        } else {
            this.primaryColor = themeColor;
        }
        // Defaults the secondary colour to the primary one so it is defined even when no theme
        // resource is found.
        this.secondaryColor = this.primaryColor;
        int themeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if(themeRes != 0) {
            this.secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeRes), this.primaryColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if(imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if(imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }


        TextView textView = (TextView) findViewById(R.id.track_title);
        if(textView != null) {
            textView.setTextColor(this.primaryColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if(textView != null) {
            textView.setTextColor(this.primaryColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if(imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if(imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if(imageView != null) {
            imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if(imageView != null) {
            imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if(textView != null) {
            textView.setTextColor(this.primaryColor);
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Binding is guarded by both serviceBound and bindingPending so repeated starts do not issue a
     * second bind while one is outstanding. Receivers are registered only when their field is
     * null, which onStop restores.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if(!serviceBound && !bindingPending) {
            bindingPending = true;
            Intent intent = new Intent("com.mivorio.dev540689.app529331.audio.action.START", null, this, AudioService.class);
            // Player type 0 is the value this class uses for every request to AudioService.
            intent.putExtra("com.mivorio.dev540689.app529331.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev540689.app529331.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev540689.app529331.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev540689.app529331.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev540689.app529331.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev540689.app529331.broadcast.ERROR");
            // Local broadcasts still match categories, so the service's intents must carry the
            // default category or none.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                localBroadcastManager.registerReceiver(this.audioReceiver, filter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev540689.app529331.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev540689.app529331.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev540689.app529331.Audio95290.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev540689.app529331.Audio95290.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev540689.app529331.Audio95290.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev540689.app529331.Audio95290.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev540689.app529331.Audio95290.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                localBroadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }
        // audioService is not cleared in onStop, so after a restart this call uses the reference
        // from the previous binding until onServiceConnected supplies the new one; on a first
        // start it is null and the screen shows the no-track state.
        this.refreshPlaybackState();
    }

    /**
     * Only expandable playlists are refreshed here: if the manager reports EXPANDED the playlist
     * is expanded again, if SAVED it is reloaded with a one-day maximum age, and other statuses do
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if(this.playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus playlistStatus = Audio95290_PlaylistManager.getStatus(this);
            if(playlistStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if(playlistStatus == PlaylistStatus.SAVED) {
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
     * Saves the scroll position so restoreListPosition can return to it when the adapter is next
     * filled.
     */
    @Override
    public void onPause() {
        super.onPause();
        Audio95290.this.saveListPosition();
        this.retainingConfig = false;
    }

    /**
     * Loads the banner again once the base class signals that delayed ad loading may run.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, which would
     * overlap. Then it cancels the cache task, unbinds, unregisters all three receivers and drops
     * cached views so they are looked up again after restart.
     */
    @Override
    public void onStop() {
        super.onStop();
        if(this.playlistExpandable && !Audio95290_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if(this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if(this.serviceBound) {
            unbindService(audioServiceConnection);
            this.serviceBound = false;
            // Cleared only on this path, where the connection had completed.
            bindingPending = false;
        }
        if(this.audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if(this.ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // Nulling seekBar also stops seekBarUpdater at its next tick, since it only reposts itself
        // while seekBar is non-null.
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshIndicator();
    }

    /**
     * Cancels any metadata task before the activity goes away; pendingItem is cleared too, but a
     * recreation still gets the value already written by onSaveInstanceState.
     */
    @Override
    public void onDestroy() {
        if(this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Marks that the instance is being torn down for a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the state that onCreate reads back. The pending track-info item is stored only when
     * one exists, and the dialog's scroll position is taken from the live view only while that
     * dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        outState.putString("LastBad7Html", this.lastStatusHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // Reading getScrollY here captures scrolling done since the dialog opened; otherwise the
        // earlier trackInfoScrollY value is written below.
        if(this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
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

    /**
     * Hands the manager an intermediate playlist with no tracks but the same folder, modes and id,
     * then asks it to fill that playlist from the four resource arrays and save it to
     * Audio95290_playlist.json. The result comes back as PLAYLIST_EXPANDED, handled by
     * PlaylistManagerReceiver, and the refresh spinner stays up until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev540689.app529331.Audio95290.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio95290_PlaylistManager.class);
        // first build the playlist
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio95290/playlist_21";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.id = this.getClass().getName();
        Audio95290_PlaylistManager.setCurrentPlaylist(builder.build()); // pass the intermediate playlist to the manager
        intent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.FILES_RES_ID", R.array.Audio95290_track_files);
        intent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio95290_track_titles);
        intent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio95290_track_descriptions);
        intent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio95290_track_types);
        intent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.FILENAME", "Audio95290_playlist.json");
        intent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        this.showRefreshIndicator();
    }

    /**
     * Creates the adapter on the first call and only swaps the playlist afterwards, then restores
     * the scroll position. If both the playlist and the service are present it runs auto-play
     * once: an explicit autoPlayTrack wins, otherwise track 0 plays when autoPlayOnStart is set.
     * In both cases playback starts only when the service is stopped, or paused on another
     * playlist. Example: autoPlayTrack 3 with the service stopped plays track 3 and resets
     * autoPlayTrack to -1.
     */
    private void refreshPlaylistAdapter() {
        if(this.recyclerView == null) {
            return;
        }
        PlaylistAdapter adapter = null;
        if(this.recyclerView.getAdapter() == null) {
            adapter = new PlaylistAdapter(
                    this,
                    this,
                    this,
                    this.playlist,
                    R.layout.audio_list_row_audio95290);
            this.recyclerView.setAdapter(adapter);
        } else {
            adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        this.restoreListPosition();

        // Without a service the auto-play flags are left untouched, so onServiceConnected can run
        // the same check later.
        if (this.playlist != null && this.audioService != null) {
            Playlist currentPlaylist;
            if (this.autoPlayTrack < 0) {
                if (!this.autoPlayOnStart) {
                    return;
                }
                currentPlaylist = this.audioService.getPlaylist();
                boolean samePlaylist = this.playlist.isSamePlaylist(currentPlaylist);
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    this.playTrack(0);
                }
            } else {
                currentPlaylist = this.audioService.getPlaylist();
                boolean samePlaylist = this.playlist.isSamePlaylist(currentPlaylist);
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    this.playTrack(this.autoPlayTrack);
                }
                // Cleared even when nothing was played, so a later refresh cannot start the track
                // again.
                this.autoPlayTrack = -1;
            }
            this.autoPlayOnStart = false;
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if(position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Audio", "Play", "Audio95290");
    }

    /**
     * Sets the playlist's current index before anything else, so the index changes even when no
     * service is bound. It then looks up the item through the adapter, hands the playlist to the
     * service with caching off, and sends the play intent with the index. Without a bound
     * connection it binds, otherwise it refreshes the controls at once.
     */
    private void playTrack(final int position) {
        if(this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }
        AudioItem audioItem = null;
        // Uses recyclerView without a null check; onCreate guarantees it for the life of the
        // activity.
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if (adapter != null) {
            audioItem = adapter.getItem(position);
        }
        if(audioItem == null) {
            return;
        }
        if(this.audioService != null) {
            // ensure the playlist is set
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 0;
            this.audioService.setCachingEnabled(false);

            // now tell the service to start playing the selected index
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev540689.app529331.extra.TRACK_INDEX", position);
            startService(intent);

            // null the title view until new state is returned
            this.trackTitleView = null;

            if(!this.serviceBound) {
                this.bindingPending = true;
                // Binds with the play intent itself; onServiceConnected then completes the
                // refresh.
                bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                Audio95290.this.refreshPlaybackState();
            }
        }
    }

    /**
     * One private preferences file holds both REPEAT_MODE and PLAYLIST_MODE.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev540689.app529331.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and the local playlist, redraws the indicator, persists the
     * enum name synchronously with commit, and shows the message when it is non-empty. Menu
     * selections pass null and show no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, final String message) {
        if(this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if(this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIndicator(repeatMode);

        SharedPreferences settings = getAudioPreferences();
        if(settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Shuffles the local playlist when SHUFFLE is chosen. The service's playlist is shuffled only
     * when its order differs from the local one; after onServiceConnected both are the same
     * object, so hasSameOrder holds and the shared list is not shuffled a second time.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, final String message) {
        if(this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist cacheServicePlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
        if(cacheServicePlaylist != null) {
            cacheServicePlaylist.shuffleMode = shuffleMode;
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if(this.playlist == null || !cacheServicePlaylist.hasSameOrder(this.playlist)) {
                    cacheServicePlaylist.shuffle();
                }
            }
        }
        this.updateShuffleIndicator(shuffleMode);

        SharedPreferences settings = getAudioPreferences();
        if(settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Saved preferences take precedence. getSavedRepeatMode returns OFF whenever the preferences
     * object exists, so the playlist, service and default fallbacks only matter when
     * getAudioPreferences returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = this.getSavedRepeatMode();
        if(repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same precedence as getRepeatMode: saved preference, then the playlist, then the service,
     * then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = this.getSavedShuffleMode();
        if(shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * The stored string is parsed with valueOf, so a name that is not a RepeatMode constant throws
     * instead of falling back to OFF.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences settings = getAudioPreferences();
        if(settings != null) {
            repeatMode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences settings = getAudioPreferences();
        if(settings != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    /////// references to data state ///////////

    private boolean retainingConfig;
    /**
     * -1 is the "not chosen yet" marker replaced in onCreate.
     */
    int accentTheme = -1;
    /**
     * True only for a fresh launch not opened from a notification; cleared once an auto-play
     * decision has been made.
     */
    private boolean autoPlayOnStart;
    /**
     * Records that the refresh spinner was requested before the options menu existed;
     * onCreateOptionsMenu shows it and clears the flag.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the refresh item stays in the options menu; true for expandable playlists.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    /**
     * The item whose track information is being fetched; it survives recreation under
     * "GettingTrackInfo" and is consumed by onPrepareDialog.
     */
    AudioItem pendingItem;
    /**
     * Texts shown in the track-info dialog, filled by showTrackInfo and saved across recreation.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * -1 means no explicit track was requested for auto-play.
     */
    private int autoPlayTrack = -1;
    /**
     * The context-menu action and playlist index waiting on a permission result; both are -1 when
     * nothing is waiting, and the request code used equals the action value.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionValue = -1;

    /////// views and such /////////

    private MenuItem refreshMenuItem;

    /**
     * Vertical scroll of the track-info dialog, saved with the instance state and re-applied when
     * the description is shown.
     */
    int trackInfoScrollY;

    TrackInfoTask trackInfoTask;

    /**
     * Compared with an item's uri by hasNewStatus; volatile because it may be read on a different
     * thread from the one that writes it.
     */
    volatile String lastStatusHtml;

    /**
     * Ids for the managed dialogs used with showDialog; CAN_WRITE_SETTINGS is the request code for
     * the system write-settings screen.
     */
    private static final int DLG_ID_TRACK_INFO = 2;
    private static final int DLG_ID_GETTING_TRACK_INFO = 3;
    private static final int CAN_WRITE_SETTINGS = 50;

    private int displayRotation = -1;

    private LocalBroadcastManager localBroadcastManager;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Inflated in onCreateDialog, filled in onPrepareDialog and read by onSaveInstanceState for
     * the scroll position.
     */
    private View trackInfoView;
    boolean showingTrackInfo;
    /**
     * Initial colour kept until applyThemeColors resolves one from the theme or the toolbar
     * swatch.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * Receives the playlist manager's results. LOADED and EXPANDED both adopt the manager's
     * playlist with the user's modes, sync it into the service and refresh the list; only LOADED
     * saves again, and only EXPANDED hides the refresh spinner. NOT_LOADED falls back to
     * expanding, and an ERROR of kind ERROR_EXPANDING hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev540689.app529331.Audio95290.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                Playlist.RepeatMode repeatMode;
                Playlist.ShuffleMode shuffleMode;
                // Computed before playlist is replaced, so it compares the service with the
                // previous local playlist: true when the service has none or holds that same one.
                boolean highestPlaylistModeApplied = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                // The manager publishes its result through a static field; a null value leaves
                // everything unchanged.
                Playlist loadedPlaylist = Audio95290_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleAndRepeat();
                    // Sets the manager's current playlist to this one and asks it to write it to
                    // the JSON file.
                    savePlaylist();
                    if (highestPlaylistModeApplied) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    shouldRefreshPlayback();
                    refreshPlaybackState();
                    isSeekBarPending();
                    if(audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        stopTimeBlink();
                    }
                    updateCacheStatus();
                }
                return;
            }
            // No saved playlist could be used, so the tracks are expanded from the resource arrays
            // instead.
            if ("com.mivorio.dev540689.app529331.Audio95290.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            // No save follows here because expandPlaylist asked the manager to save after
            // expanding.
            if ("com.mivorio.dev540689.app529331.Audio95290.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                Playlist.RepeatMode repeatMode;
                Playlist.ShuffleMode shuffleMode;
                boolean highestPlaylistModeApplied = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio95290_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleAndRepeat();
                    if (highestPlaylistModeApplied) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    updateCacheStatus();
                }
                hideRefreshIndicator();
                return;
            }
            // Only ERROR reaches the block; PLAYLIST_SAVED needs no action. The status extra is
            // parsed with valueOf, so an unknown name throws.
            if (!"com.mivorio.dev540689.app529331.Audio95290.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev540689.app529331.Audio95290.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusExtra = intent.getStringExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.STATUS");
                if(statusExtra != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
                    switch(status) {
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            hideRefreshIndicator();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * On connect the service reference is taken from the binder, the controls are refreshed, and
     * the playlists are reconciled: an empty service playlist receives ours, and a matching one
     * replaces ours so both share one object. Then pending auto-play runs. Example: the service is
     * paused on another playlist and autoPlayOnStart is set, so serviceIdle is true and track 0
     * starts.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            refreshPlaybackState();
            isSeekBarPending();

            // A paused player keeps the current time steady instead of blinking.
            if(audioService != null && isCurrentPlaylistPlaying()) {
                AudioService.PlaybackState playbackState = audioService.getPlaybackState();
                if(playbackState == AudioService.PlaybackState.Paused) {
                    stopTimeBlink();
                }
            }

            Playlist cacheServicePlaylist = null;
            if(playlist != null && audioService != null) {
                cacheServicePlaylist = audioService.getPlaylist();
                if (cacheServicePlaylist == null || cacheServicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    // updateCacheStatus returns false, so caching is switched off for this
                    // playlist.
                    audioService.setCachingEnabled(updateCacheStatus());
                } else if (playlist.isSamePlaylist(cacheServicePlaylist)) {
                    playlist = cacheServicePlaylist;
                    audioService.playerType = 0;
                    audioService.setCachingEnabled(updateCacheStatus());
                    updateCacheStatus();
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(cacheServicePlaylist);
                    }
                }
                updateCacheStatus();
                // When the service held a different, non-empty playlist it is left in place, and
                // this value decides whether auto-play may replace it.
                boolean serviceIdle = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(cacheServicePlaylist));
                if (autoPlayTrack >= 0) {
                    if (serviceIdle) {
                        playTrack(autoPlayTrack);
                    }
                    // The auto-play request is consumed whether or not playback started, so
                    // reconnecting later does not trigger it again.
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    if (serviceIdle) {
                        Audio95290.this.playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
            updateShuffleAndRepeat();
        }

        // Only the flag is cleared; audioService keeps its old reference until the next connection
        // or onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Each flag gates a context-menu entry and its handler; none is reassigned in this class, so
     * all those entries are enabled.
     */
    private boolean showShareAction = true;
    private boolean canShare = true;
    private boolean canSetAlarmSound = true;
    private boolean canSetNotificationSound = true;
    private boolean canSetRingtone = true;
    /**
     * The visibility the next blink tick applies; it flips on every tick.
     */
    private boolean blinkVisible = false;
    // toggles the visibility of the current time on every tick
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Does nothing until setCurrentTime has looked up the time view.
            if (Audio95290.this.currentTimeView != null) {
                if (Audio95290.this.blinkVisible) {
                    Audio95290.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio95290.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio95290.this.blinkVisible = !Audio95290.this.blinkVisible;
            }
        }
    });
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * The last text given to setTrackTitle. It is saved across recreation and compared with the
     * no-track string to decide whether a new title may overwrite it.
     */
    private String statusText;
    /**
     * One Toast is reused so a new message replaces the one on screen instead of queueing behind
     * it.
     */
    private Toast toast = null;
    /**
     * Created on the activity's thread, so runnables posted here run on the UI thread, where the
     * dialogs are shown.
     */
    private final Handler handler = new Handler();
    private boolean serviceBound = false;
    /**
     * Set when a bind is issued and cleared in onStop after an unbind, so onStart does not bind
     * twice.
     */
    private boolean bindingPending = false;

    private PlayerType playerType = PlayerType.STREAM;

    private CacheSyncTask cacheSyncTask;


    /**
     * If the menu item does not exist yet, the request is remembered in startProgressWhenReady and
     * onCreateOptionsMenu calls this again once the item is found.
     */
    private void showRefreshIndicator() {
        if(this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress_action);
            this.startProgressWhenReady = false;
        } else {
            this.startProgressWhenReady = true;
        }
    }

    /**
     * Also clears the remembered request, so a menu created later does not show the spinner.
     */
    private void hideRefreshIndicator() {
        if(this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, (View) null);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Needs currentTimeView to be cached by an earlier setCurrentTime; without it nothing starts.
     * The view is made visible so blinking begins from a shown state.
     */
    private void startTimeBlink() {
        if (this.blinkTimer != null && this.currentTimeView != null) {
            this.blinkTimer.start();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void stopTimeBlink() {
        if (this.blinkTimer != null) {
            this.blinkTimer.stop();
        }
    }

    /**
     * Looks the seek bar up again if onStop cleared it, then zeroes both the bar and the time
     * text.
     */
    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTime("0:00");
    }

    /**
     * True whenever the service holds the same playlist as this screen, whether it is playing,
     * paused or stopped; it does not check the playback state.
     */
    private boolean isCurrentPlaylistPlaying() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Uses the activity's own preferences and defaults to index 0 when nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if(prefs != null) {
            int newIndex = prefs.getInt("listIndex", 0);
            if(this.layoutManager != null) {
                this.layoutManager.scrollToPosition(newIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible) plus the playlist's
     * playback state and current index; commit writes synchronously during onPause.
     */
    private void saveListPosition() {
        if(this.layoutManager != null) {
            int firstVisibleItemIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if(firstVisibleItemIndex == RecyclerView.NO_POSITION) {
                firstVisibleItemIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putInt("listIndex", firstVisibleItemIndex);
                    if(this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /////////////////// options menu ///////////////////

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share item is forced into the action bar when sharing is enabled, and removed
        // otherwise. The refresh item is kept only when needRefreshAction is set; its reference is
        // stored so the spinner can be attached, and a spinner requested earlier is shown now.
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if(this.showShareAction) {
            MenuItem action = menu.findItem(R.id.share);
            if (action != null) {
                action.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (action != null) {
                    action.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    action.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if(this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if(this.startProgressWhenReady) {
                this.showRefreshIndicator();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    /**
     * Checks the submenu entry that matches the current shuffle and repeat modes each time the
     * menu opens; an unexpected repeat mode checks the "off" entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if(shuffleMenu != null) {
            SubMenu subMenu = shuffleMenu.getSubMenu();
            if(subMenu != null) {
                int modeId;
                modeId = this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem modeMenu = subMenu.findItem(modeId);
                if(modeMenu != null) {
                    modeMenu.setChecked(true);
                }
            }
        }
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if(repeatMenu != null) {
            SubMenu subMenu = repeatMenu.getSubMenu();
            if(subMenu != null) {
                int modeId;
                switch(getRepeatMode()) {
                    case OFF:
                        modeId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        modeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        modeId = R.id.repeat_mode_all;
                        break;
                    default:
                        modeId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem modeMenu = subMenu.findItem(modeId);
                if(modeMenu != null) {
                    modeMenu.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Items that set handled return true here; the rest, including both shuffle entries and repeat
     * entries chosen while there is no playlist, are also passed to super.onOptionsItemSelected.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Only shows a message; it does not scroll to the playing track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first because the expanded playlist replaces the
                // adapter's data.
                this.saveListPosition();
                this.expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Audio", "Refresh", "Audio95290");
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.share: {
                // Built from the service when it has a track: "listening to" plus the now-playing
                // text, then the item's uri when the item shows URLs. Otherwise it is built from
                // the local playlist's current item. If both give nothing, the share text names
                // the app instead.
                String statusText = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String nowPlayingText = this.audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
                        statusText = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem audioItem = this.audioService.getCurrentItem();
                    if (audioItem != null && audioItem.showsUrl()) {
                        if (statusText.length() > 0) {
                            statusText += " ";
                        }
                        statusText += audioItem.uri;
                    }
                } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1){
                    // buildNowPlayingText wraps its result in the listening_to string, so this
                    // branch yields that wrapped form even for an item with no title or uri.
                    statusText = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }
                String shareText = statusText.length() == 0
                        ? getString(R.string.listening_to, AppInfo.getAppName(this, this.accentTheme))
                        : statusText;
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                // handled stays false for both shuffle entries, so the super call at the end also
                // runs for them.
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if(this.audioService != null) {
                    // Only asks the service to stop; the state change comes back as a
                    // STATE_CHANGED broadcast.
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                break;
        }
        return handled ? true : super.onOptionsItemSelected(item);
    }

    /**
     * The view is looked up once and cached; onStop does not clear this cache.
     */
    private void setCurrentTime(String seekString) {
        if(this.currentTimeView == null) {
            this.currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if(this.currentTimeView != null) {
            this.currentTimeView.setText(seekString);
        }
    }

    /**
     * Same lazy lookup as setCurrentTime, for the total-duration text.
     */
    private void setTotalTime(String seekString) {
        if(this.totalTimeView == null) {
            this.totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if(this.totalTimeView != null) {
            this.totalTimeView.setText(seekString);
        }
    }

    // a safe way to set the track title
    private void setTrackTitle(String title) {
        // statusText is updated even when the view cannot be found, so the text still reaches the
        // saved instance state.
        this.statusText = title;
        if(this.trackTitleView == null) {
            this.trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if(this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Empty or null messages are ignored.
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
     * Shows the pause button only when playing is requested and the service holds this playlist;
     * otherwise the play button is shown and pause is hidden.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean playingSelected = playing && isCurrentPlaylistPlaying();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (playingSelected) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (playingSelected) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE keeps the drawable already on the button and only recolours it with the primary
     * colour; SEQUENTIAL and any other mode reset the shuffle icon in the secondary colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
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

    /**
     * ONE_TRACK swaps in the repeat-one icon; ONE_TRACK and ALL_TRACKS use the primary colour, and
     * OFF or any other mode uses the secondary colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (mode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Redraws both indicators from the resolved modes, so preferences win over the playlist's own
     * values.
     */
    private void updateShuffleAndRepeat() {
        this.updateShuffleIndicator(this.getShuffleMode());
        this.updateRepeatIndicator(this.getRepeatMode());
    }

    // keeps the service's playlist position and state in line with a freshly loaded playlist
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // If the service's playlist is not equal to the current local one but is the same playlist
        // as the one just loaded, the service's current item is located in the loaded list, first
        // by item and then by uri, and that index is set. The service's playback state is copied
        // over and the service is given the loaded playlist. Example: the service is on "b.mp3",
        // now at index 4 of the loaded list, so index 4 becomes current.
        if (this.audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
                        // A different playlist is playing elsewhere, so the service keeps it
                        // untouched.
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only when it still points at the item the
                    // service reports as current.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = loadedPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = loadedPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one outside the loaded list leaves its current index
                    // unchanged.
                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }
                loadedPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            this.audioService.setPlaylist(loadedPlaylist);
            this.audioService.playerType = 0;
        }
    }

    /**
     * These helpers return constants: shouldRefreshPlayback and isNowPlayingTextEnabled give true,
     * isSeekBarPending and updateCacheStatus give false.
     */
    private static boolean shouldRefreshPlayback() {
        return true;
    }

    private static boolean isSeekBarPending() {
        return false;
    }

    private static boolean isNowPlayingTextEnabled() {
        return true;
    }

    private static boolean updateCacheStatus() {
        return false;
    }

    //////////////////////////////////////////////////

    @Override
    public final void onCreateContextMenu(ContextMenu dialog, final int index) {
        // An invalid index adds no entries. Each entry's item id is the playlist index, which
        // onContextItemSelected reads back with getItemId. The ringtone entry also requires
        // isPhone.
        if (this.playlist == null || !this.playlist.isValidIndex(index)) {
            return;
        }
        AudioItem item = this.playlist.getItem(index);
        if (item != null) {
            // A null item still gets the set-as and share entries, but no track-info entry.
            dialog.setHeaderTitle(item.title);
            dialog.add(CONTEXT_GET_TRACK_INFO_GROUP_ID, index, 0, R.string.audio_context_menu_track_info);
        } else {
            dialog.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (this.canSetRingtone && this.isPhone()) {
            dialog.add(CONTEXT_SET_AS_GROUP_ID, index, 0, R.string.audio_context_menu_ringtone);
        }
        if(canSetNotificationSound) {
            dialog.add(CONTEXT_SET_AS_GROUP_ID + 1, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if(canSetAlarmSound) {
            dialog.add(CONTEXT_SET_AS_GROUP_ID + 2, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        if(canShare) {
            dialog.add(CONTEXT_SHARE_GROUP_ID, index, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * The item id is the playlist index and the group id picks the action; -1 and unknown groups
     * go to super, and every other group returns true even if its guards stopped it.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AudioItem audioItem;
        Intent shareIntent;

        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // Stores the item and shows the progress dialog; onPrepareDialog then starts the
            // metadata task for pendingItem.
            case CONTEXT_GET_TRACK_INFO_GROUP_ID:
                if (this.playlist != null) {
                    audioItem = this.playlist.getItem(index);
                    if (audioItem != null) {
                        this.pendingItem = audioItem;
                        showDialog(DLG_ID_GETTING_TRACK_INFO);
                    }
                }
                break;
            // The set-as actions run a two-step chain. Without write-settings access the settings
            // screen is opened first; onActivityResult then continues to requestStoragePermission,
            // which ends in setAsSound. Example: on API 23 or later without access, ringtone goes
            // requestWriteSettings, the settings screen, onActivityResult,
            // requestStoragePermission, then setAsSound.
            case CONTEXT_SET_AS_GROUP_ID:
                if (this.canSetRingtone) {
                    if (canWriteSettings()) {
                        requestStoragePermission(CONTEXT_SET_AS_GROUP_ID, index);
                    } else {
                        requestWriteSettings(CONTEXT_SET_AS_GROUP_ID, index);
                    }
                }
                break;
            case CONTEXT_SET_AS_GROUP_ID + 1:
                if(this.canSetNotificationSound) {
                    if (canWriteSettings()) {
                        requestStoragePermission(CONTEXT_SET_AS_GROUP_ID + 1, index);
                    } else {
                        requestWriteSettings(CONTEXT_SET_AS_GROUP_ID + 1, index);
                    }
                }
                break;
            case CONTEXT_SET_AS_GROUP_ID + 2:
                if(this.canSetAlarmSound) {
                    if (canWriteSettings()) {
                        requestStoragePermission(CONTEXT_SET_AS_GROUP_ID + 2, index);
                    } else {
                        requestWriteSettings(CONTEXT_SET_AS_GROUP_ID + 2, index);
                    }
                }
                break;
            // Shares the chosen track's text rather than the playing one; a null playlist or item
            // shows an error toast and sends nothing.
            case CONTEXT_SHARE_GROUP_ID:
                if(this.canShare) {
                    shareIntent = null;
                    String statusText;
                    if (this.playlist != null) {
                        audioItem = this.playlist.getItem(index);
                        if (audioItem == null) {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        } else {
                            statusText = this.buildNowPlayingText(audioItem);
                            if (statusText.length() == 0) {
                                statusText = getString(R.string.listening_to, AppInfo.getAppName(this, this.accentTheme));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, statusText);
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Downloads a non-live, downloadable track and plays it afterwards. The play request
            // is wrapped in a PendingIntent that the cache service is given to fire when the
            // download is done. Each PendingIntent gets a fresh IdGenerator request code, because
            // Android treats PendingIntents that differ only in extras as one, and a shared code
            // would reuse the earlier one.
            case CONTEXT_CACHE_AND_PLAY_ID:
                if (this.playlist != null) {
                    audioItem = this.playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        final int requestId = IdGenerator.next();
                        final Playlist currentPlaylist = this.playlist;
                        final String name = audioItem.title;
                        final Intent playIntent = new Intent("com.mivorio.dev540689.app529331.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev540689.app529331.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.mivorio.dev540689.app529331.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev540689.app529331.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev540689.app529331.extra.PLAYLIST_MANAGER_PREFIX", Audio95290_PlaylistManager.getPrefix());
                        if (name != null && !name.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev540689.app529331.extra.TITLE", name);
                        }
                        // The play request also carries a PendingIntent that reloads the saved
                        // playlist file, for use by the receiving service.
                        Intent loadIntent = Audio95290_PlaylistManager.createLoadIntent(this, "Audio95290_playlist.json");
                        playIntent.putExtra("com.mivorio.dev540689.app529331.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        final PendingIntent servicePendingIntent = PendingIntent.getService(this, requestId, playIntent, 0);
                        if(servicePendingIntent != null) {
                            // With a bound cache service the download is started directly;
                            // otherwise the same request is sent as an intent to
                            // AudioCacheService.
                            if (this.cacheService != null) {
                                this.cacheService.startDownload(audioItem.uri, false, true, servicePendingIntent);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev540689.app529331.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev540689.app529331.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev540689.app529331.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev540689.app529331.extra.AUTOPLAY_INTENT", servicePendingIntent);
                                startService(cacheIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent("Audio", "Play", "Audio95290");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Queues a download without playing; live streams and non-downloadable items are
            // skipped.
            case CONTEXT_CACHE_NOW_ID:
                if (this.playlist != null) {
                    audioItem = this.playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (this.cacheService != null) {
                            this.cacheService.downloadFile(audioItem.uri);
                        } else {
                            final Intent intent = new Intent("com.mivorio.dev540689.app529331.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev540689.app529331.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev540689.app529331.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            // Needs a bound cache service; without one nothing happens.
            case CONTEXT_CANCEL_CACHE_ID:
                if (this.playlist != null && this.cacheService != null) {
                    audioItem = this.playlist.getItem(index);
                    if(audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
                this.playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Audio", "Play", "Audio95290");
                break;
            case 15:
                this.playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Audio", "Play", "Audio95290");
                break;
            // Pauses only when the chosen row is the current track of the playlist the service
            // holds.
            case 16:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                    this.audioService.playerType = 0;
                    this.audioService.setCachingEnabled(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            case CONTEXT_STOP_LISTENING_ID:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                    this.audioService.playerType = 0;
                    this.audioService.setCachingEnabled(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            // For the current track the player seeks to 0 and the stored progress is reset; for
            // other tracks only the stored progress is reset, which needs the cache service. Rows
            // are redrawn only if something was reset.
            case CONTEXT_RESET_QUEUE_ITEM:
                if (this.audioService != null && this.playlist != null) {
                    boolean positionReset = false;
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                        this.audioService.playerType = 0;
                        this.audioService.setCachingEnabled(false);
                        this.audioService.seekTo(0);
                        if(this.cacheService != null) {
                            this.cacheService.setItemProgress(this.playlist.getItemUri(index), 0);
                        }
                        positionReset = true;
                    } else if(this.cacheService != null) {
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
            // Deletes the cached copy directly when the cache service is bound, otherwise through
            // a DELETE intent to AudioCacheService.
            case CONTEXT_DELETE_ITEM_ID:
                if (this.playlist != null) {
                    audioItem = this.playlist.getItem(index);
                    if (audioItem != null) {
                        if (this.cacheService != null) {
                            this.cacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.mivorio.dev540689.app529331.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev540689.app529331.extra.FROM_URI", audioItem.uri);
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

    /**
     * Records the action and index first, since both paths that ask the user finish in
     * onRequestPermissionsResult. If a rationale is due, a confirm dialog asks before requesting.
     * If permission is already granted, the action runs at once and the pending values are
     * cleared.
     */
    private void requestStoragePermission(final int actionType, final int itemId) {
        this.pendingPermissionRequest = actionType;
        this.pendingPermissionValue = itemId;
        if(ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // OK requests the permission with the stored action as request code; Cancel or any
                // other button drops the pending action.
                DialogInterface.OnClickListener doNothingListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio95290.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionValue = -1;
                                break;
                        }
                    }
                };

                this.showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        doNothingListener,
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingPermissionValue = -1;
                            }
                        });

            } else {

                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        actionType);
            }
        } else {
            // Permission has already been granted
            switch(actionType) {
                case CONTEXT_SET_AS_GROUP_ID:
                    this.setAsSound(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case CONTEXT_SET_AS_GROUP_ID + 1:
                    this.setAsSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case CONTEXT_SET_AS_GROUP_ID + 2:
                    this.setAsSound(itemId, RingtoneManager.TYPE_ALARM);
                    break;
            }
            this.pendingPermissionRequest = -1;
            this.pendingPermissionValue = -1;
        }

    }

    /**
     * One click listener serves both buttons and tells them apart by the which argument;
     * dismissing the dialog goes to the cancel listener.
     */
    private void showConfirmDialog(String message, final DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create().show();
    }


    /**
     * The request code is the action type and pendingPermissionValue holds the playlist index
     * saved earlier. A cancelled request gives empty results, so nothing runs. The pending values
     * are cleared for every request code, including ones passed to super.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case CONTEXT_SET_AS_GROUP_ID: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingPermissionValue, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case CONTEXT_SET_AS_GROUP_ID + 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingPermissionValue, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case CONTEXT_SET_AS_GROUP_ID + 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingPermissionValue, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingPermissionRequest = -1;
        this.pendingPermissionValue = -1;
    }

    /**
     * Saves the pending action, then asks the user to open the system write-settings screen for
     * this package; the result returns to onActivityResult with CAN_WRITE_SETTINGS.
     */
    private void requestWriteSettings(final int actionType, final int itemId) {
        this.pendingPermissionRequest = actionType;
        this.pendingPermissionValue = itemId;

        final DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev540689.app529331"));
                        startActivityForResult(intent, CAN_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionValue = -1;
                        break;
                }
            }
        };

        this.showConfirmDialog(
                this.getString(R.string.write_settings_permission_request),
                onClickListener,
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionValue = -1;
                    }
                });
    }

    /**
     * Below API 23 write access needs no runtime grant, so this returns true there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * True for a non-null value that differs from lastStatusHtml; onPrepareDialog uses it to
     * decide whether a live stream's metadata must be fetched.
     */
    private boolean hasNewStatus(String statusHtml) {
        return statusHtml != null && !statusHtml.equals(this.lastStatusHtml);
    }

    ////////////////// DIALOG STUFF /////////////////

    @Override
    protected Dialog onCreateDialog(int id) {
        // Creates the legacy managed dialogs. The track-info dialog inflates its view and clears
        // showingTrackInfo on OK or cancel. The progress dialog's cancel stops the metadata task
        // and removes the dialog so the next showDialog builds a fresh one.
        Dialog dialog = null;
        switch (id) {
            case DLG_ID_TRACK_INFO:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Audio95290.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Audio95290.this.showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DLG_ID_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Only acts while a task exists; if the task has already finished,
                        // cancelling the dialog clears nothing.
                        if (Audio95290.this.trackInfoTask != null) {
                            Audio95290.this.trackInfoTask.cancel(true);
                            Audio95290.this.trackInfoTask = null;
                            Audio95290.this.pendingItem = null;
                            Audio95290.this.removeDialog(DLG_ID_GETTING_TRACK_INFO);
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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // For the track-info dialog, fills each section and hides the heading, line and text of
        // any section whose value is empty. For the progress dialog, starts the matching metadata
        // task for pendingItem.
        super.onPrepareDialog(id, dialog);
        if(id == DLG_ID_TRACK_INFO) {
            // Skipped when the dialog is not marked as showing, so a dialog restored by the system
            // after it was closed is not refilled.
            if(!this.showingTrackInfo || this.trackInfoView == null) {
                return;
            }
            TextView titleTextView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
            if(titleTextView != null) {
                // An empty title shows the track_has_no_title string instead of a blank line.
                if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                    titleTextView.setText(this.trackInfoTitle);
                } else {
                    titleTextView.setText(getString(R.string.track_has_no_title));
                }
            }
            View headingView = this.trackInfoView.findViewById(R.id.artist_heading);
            View lineView = this.trackInfoView.findViewById(R.id.artist_line);
            TextView infoTextView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
            if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (infoTextView != null) {
                    infoTextView.setText(this.trackInfoArtist);
                    infoTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (infoTextView != null) {
                    infoTextView.setVisibility(View.GONE);
                }
            }

            headingView = this.trackInfoView.findViewById(R.id.album_heading);
            lineView = this.trackInfoView.findViewById(R.id.album_line);
            infoTextView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (infoTextView != null) {
                    infoTextView.setText(this.trackInfoAlbum);
                    infoTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (infoTextView != null) {
                    infoTextView.setVisibility(View.GONE);
                }
            }

            headingView = this.trackInfoView.findViewById(R.id.year_heading);
            lineView = this.trackInfoView.findViewById(R.id.year_line);
            infoTextView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (infoTextView != null) {
                    infoTextView.setText(this.trackInfoYear);
                    infoTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (infoTextView != null) {
                    infoTextView.setVisibility(View.GONE);
                }
            }

            headingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            lineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
            infoTextView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (infoTextView != null) {
                    infoTextView.setText(this.trackInfoShoutcast);
                    infoTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (infoTextView != null) {
                    infoTextView.setVisibility(View.GONE);
                }
            }

            headingView = this.trackInfoView.findViewById(R.id.description_heading);
            lineView = this.trackInfoView.findViewById(R.id.description_line);
            infoTextView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if(infoTextView != null) {
                    infoTextView.setText(this.trackInfoDescription);
                    infoTextView.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                    if(scrollView != null) {
                        // The scroll is posted so it runs after layout, when the description text
                        // has its height; scrolling before that could not reach the saved offset.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, Audio95290.this.trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if(infoTextView != null) {
                    infoTextView.setVisibility(View.GONE);
                }
            }
        } else if(id == DLG_ID_GETTING_TRACK_INFO) {
            // Copied to a local so the callbacks keep this item even if the field is cleared
            // meanwhile.
            final AudioItem pendingItem = this.pendingItem;
            if(pendingItem != null) {
                // Live streams need remote metadata only when their uri differs from
                // lastStatusHtml; otherwise the dialog is shown at once with empty info.
                if(pendingItem.type.isLiveStream()) {
                    if(Audio95290.this.hasNewStatus(pendingItem.uri)) {
                        this.pendingItem = pendingItem;
                        Audio95290MetadataListener callback = new Audio95290MetadataListener(this, pendingItem);
                        RemoteMetadataTask remoteTask = new RemoteMetadataTask(callback);
                        this.trackInfoTask = remoteTask;
                        remoteTask.execute(new String[] { pendingItem.uri });
                    } else {
                        Audio95290.this.showTrackInfo(pendingItem, ShoutcastInfo.empty());
                    }
                } else {
                    this.pendingItem = pendingItem;
                    Audio95290TrackInfoLoadedCallback callback = new Audio95290TrackInfoLoadedCallback(this, pendingItem);
                    // Assets are opened from the playlist folder. Example: folder
                    // "Audio95290/playlist_21" and uri "a.mp3" give
                    // "Audio95290/playlist_21/a.mp3"; an empty or null folder uses the uri alone.
                    if (pendingItem.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                        this.trackInfoTask = assetTask;
                        try {
                            // load from the assets directory on a background thread
                            String audioFilename = pendingItem.uri;
                            String audioFolder = this.playlist != null ? this.playlist.folder : "Audio95290/playlist_21";
                            String assetPath = audioFolder != null && !"".equals(audioFolder) ? audioFolder + "/" + audioFilename : audioFilename;
                            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            Audio95290.this.pendingItem = null;
                            if (Audio95290.this.handler != null) {
                                Audio95290.this.handler.post(new Audio95290TrackInfoFallback(this, pendingItem));
                            }
                        }
                    } else {
                        FileInfoTask fileTask = new FileInfoTask(callback);
                        this.trackInfoTask = fileTask;
                        fileTask.execute(new String[] { pendingItem.uri });
                    }
                }
            } else {
                // No pending item, for example after the dialog was restored without one, so an
                // error runnable is posted instead.
                if (Audio95290.this.handler != null) {
                    Audio95290.this.handler.post(new Audio95290TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    /**
     * Static accessors that set or read an instance's private state; the clearing helpers each
     * return a constant null or 0.
     */
    static void showTrackInfo(Audio95290 activity, AudioItem audioItem, ShoutcastInfo downloadResult) {
        activity.showTrackInfo(audioItem, downloadResult);
    }

    static int resetTrackInfoScroll(Audio95290 activity) {
        activity.trackInfoScrollY = 0;
        return 0;
    }

    static AudioItem clearPendingTrackItem(Audio95290 activity) {
        activity.pendingItem = null;
        return null;
    }

    static TrackInfoTask clearTrackInfoTask(Audio95290 activity) {
        activity.trackInfoTask = null;
        return null;
    }

    /**
     * Clears the task and pending item at once, then on the UI thread removes the progress dialog
     * and builds the dialog texts. Shoutcast details are used only when the result is not the
     * shared empty instance. Example: title "Morning" with song "Song A" becomes "Morning", two
     * line separators, then "Song A". Artist, album and year are emptied, so only title, shoutcast
     * and description sections show.
     */
    private void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo downloadResult) {
        this.trackInfoTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                public void run() {
                    removeDialog(DLG_ID_GETTING_TRACK_INFO);
                    // The empty case is detected by identity with ShoutcastInfo.empty(), so only
                    // that exact instance counts as empty.
                    if(downloadResult != null && downloadResult != ShoutcastInfo.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        if (downloadResult.getSongTitle().length() > 0) {
                            Audio95290.this.trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + downloadResult.getSongTitle();
                        } else {
                            Audio95290.this.trackInfoTitle = audioItem.title;
                        }

                        // A non-zero status reads as online and zero as offline, followed by
                        // listener counts, peak, maximum and bitrate, one per line.
                        Audio95290.this.trackInfoShoutcast = getString(downloadResult.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
                                getString(R.string.metadata_current_listeners, downloadResult.currentListeners, downloadResult.uniqueListeners) + lineSeparator +
                                getString(R.string.metadata_peak_listeners, downloadResult.peakListeners) + lineSeparator +
                                getString(R.string.metadata_max_listeners, downloadResult.maxListeners) + lineSeparator +
                                getString(R.string.metadata_bitrate, downloadResult.bitrate);
                    } else {
                        Audio95290.this.trackInfoTitle = audioItem.title;
                        Audio95290.this.trackInfoShoutcast = "";
                    }
                    Audio95290.this.trackInfoArtist = "";
                    Audio95290.this.trackInfoAlbum = "";
                    Audio95290.this.trackInfoYear = "";
                    Audio95290.this.trackInfoDescription = audioItem.description;
                    Audio95290.this.trackInfoScrollY = 0;
                    Audio95290.this.showingTrackInfo = true;
                    showDialog(DLG_ID_TRACK_INFO);
                    hasNewStatus(audioItem.uri);
                }
            });
        }
    }

    /**
     * Returning from the write-settings screen: if access is still missing the pending action is
     * dropped, otherwise the chain continues to the storage permission with the saved action and
     * index.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case CAN_WRITE_SETTINGS:
                if(!canWriteSettings()) {
                    this.pendingPermissionRequest = -1;
                    this.pendingPermissionValue = -1;
                } else {
                    if(this.pendingPermissionRequest != -1 && this.pendingPermissionValue != -1) {
                        requestStoragePermission(this.pendingPermissionRequest, this.pendingPermissionValue);
                    }
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE returns false.
     */
    private boolean isPhone() {
        TelephonyManager manager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        if (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            return true;
        }
        return false;
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index with an item, not a
     * live stream, and a phone for ringtones. Each failure shows a toast. On success it asks
     * SetRingtoneService to apply the item with the playlist folder and sound type; the outcome is
     * broadcast back to SetRingtoneReceiver.
     */
    private void setAsSound(int index, int soundType) {
        if (isExternalStorageMounted()) {
            if (this.playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
            AudioItem audioItem = null;
            if (this.playlist.isValidIndex(index)) {
                audioItem = this.playlist.getItem(index);
            }
            if (audioItem == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else if (audioItem.type.isLiveStream()) {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            } else if (!this.isPhone() && soundType == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            } else {
                Intent setIntent = new Intent(this, SetRingtoneService.class);
                setIntent.putExtra("com.mivorio.dev540689.app529331.SetRingtoneService.AUDIO_ITEM", audioItem);
                setIntent.putExtra("com.mivorio.dev540689.app529331.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                setIntent.putExtra("com.mivorio.dev540689.app529331.SetRingtoneService.RINGTONE_TYPE", soundType);
                startService(setIntent);
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used by setAsSound are accepted; any other value
     * throws.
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

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Appends artist, album and year in brackets when present. Example: "Song" with artist "A" and
     * year "1999" becomes "Song (A, 1999)", and with only album "B" becomes "Song (B)". Items that
     * show URLs get the uri appended, and an item without a title falls back to its uri. The
     * result is wrapped in listening_to even when empty.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlayingText = "";
        if(audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                nowPlayingText = title;
                if (audioItem.showsUrl()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += audioItem.uri;
                }
            } else {
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    nowPlayingText = audioItem.uri;
                }
            }
        }
        nowPlayingText = getString(R.string.listening_to, nowPlayingText);
        return nowPlayingText;
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        // Play hands the service the local playlist and starts from its current index, or from 0
        // when there is no playlist.
        if (id == R.id.play) {
            if (this.audioService != null) {
                // ensure the playlist is set
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 0;
                Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                intent.putExtra("com.mivorio.dev540689.app529331.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev540689.app529331.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Audio", "Play", "Audio95290");
            }
        } else if (id == R.id.pause) {
            if (this.audioService != null) {
                startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (this.audioService != null) {
                startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // When the service holds this playlist, previous and next are sent to it; otherwise
            // only the local index moves and the rows are redrawn, without starting playback.
            if (this.isCurrentPlaylistPlaying()) {
                startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
            } else {
                if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (this.isCurrentPlaylistPlaying()) {
                startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
            } else {
                if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new
            // state.
            if(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
            Playlist.RepeatMode repeatMode = this.getRepeatMode();
            switch(repeatMode) {
                case OFF:
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    this.setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Updates the current playback state of the player.
     */
    private void refreshPlaybackState() {
        // Looks up the seek bar each time, since onStop clears the cached one. When the service
        // does not hold this playlist it resets everything to the no-track state. Otherwise it
        // loads duration, position and title from the service, starts the one-second updater while
        // playing, and installs a listener that seeks only for user drags.
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar == null) {
            return;
        }
        if (this.audioService == null || !isCurrentPlaylistPlaying()) {
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            this.updatePlayPauseButtons(false);
            this.setCurrentTime("0:00");
            this.setTotalTime("0:00");
            this.setTrackTitle(getString(R.string.no_track));
            this.startTimeBlink();
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if(adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } else {
            this.seekBar.setEnabled(true);
            if(this.audioService.hasTrack()) {
                this.seekBar.setMax(this.audioService.getDuration());
                // The service's text replaces the title only when none is cached or the
                // placeholder is showing, so a restored or error title is kept.
                if(this.trackTitleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
                    this.setTrackTitle(audioService.getNowPlayingText());
                }
                int currentPosition = this.audioService.getCurrentPosition();
                // -1 means the position is unknown and shows as 0:00.
                if (currentPosition != -1) {
                    this.seekBar.setProgress(currentPosition);
                    this.setCurrentTime(TimeFormatter.format(currentPosition));
                } else {
                    this.seekBar.setProgress(0);
                    this.setCurrentTime("0:00");
                }
                int totalDuration = this.audioService.getDuration();
                if (totalDuration != -1) {
                    this.setTotalTime(TimeFormatter.format(totalDuration));
                } else {
                    this.setTotalTime("0:00");
                }
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.seekBarUpdater, 1000L);
                }
            } else {
                this.seekBar.setProgress(0);
            }
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Progress set by code, such as the updater or broadcasts, is ignored; user
                    // drags seek only when the service holds this playlist, but the time text
                    // follows the drag either way.
                    if (fromUser && Audio95290.this.audioService != null) {
                        if (Audio95290.this.isCurrentPlaylistPlaying()) {
                            Audio95290.this.audioService.seekTo(progress);
                        }
                        Audio95290.this.setCurrentTime(TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {}

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {}
            });
            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * Polls the service's position once a second and reposts itself only while the service reports
     * playing; it stops when playback stops or onStop nulls seekBar.
     */
    private Runnable seekBarUpdater = new Runnable() {
        public void run() {
            if (Audio95290.this.audioService != null) {
                if (Audio95290.this.seekBar != null) {
                    int currentPosition = Audio95290.this.audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        Audio95290.this.seekBar.setProgress(currentPosition);
                        Audio95290.this.setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        Audio95290.this.seekBar.setProgress(currentPosition);
                        Audio95290.this.setCurrentTime("0:00");
                    }
                    if (Audio95290.this.audioService.isPlaying()) {
                        Audio95290.this.seekBar.postDelayed(Audio95290.this.seekBarUpdater, 1000L);
                    }
                    return;
                }
                isSeekBarPending();
            }
        }
    };

    /**
     * Load playlist.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        // Asks the manager to load Audio95290_playlist.json if it is no older than maxAgeMillis.
        // The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers
        // expandPlaylist.
        Intent intent = new Intent("com.mivorio.dev540689.app529331.Audio95290.PlaylistManager.action.LOAD", null, this, Audio95290_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.FILENAME", "Audio95290_playlist.json");
        intent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The manager reads the static current playlist, so it is set before the SAVE request is
     * started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev540689.app529331.Audio95290.PlaylistManager.action.SAVE", null, this, Audio95290_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.FILENAME", "Audio95290_playlist.json");
        Audio95290_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * On connect, keeps the cache service reference, selects "audio_cache.dat" and merges in
     * "Audio95290_cache.dat". On disconnect it clears cacheBound and audioCallbacks but keeps the
     * reference.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder) iBinder;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            cacheService.selectCache("audio_cache.dat");
            cacheService.loadAndMerge("Audio95290_cache.dat");
            updateCacheStatus();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            audioCallbacks = null;
            updateCacheStatus();
        }
    };

    private boolean cacheBound;
    private AudioCallbacks audioCallbacks;
    /**
     * Null while no cache service is connected; context actions then fall back to sending intents
     * to AudioCacheService.
     */
    private AudioCacheService cacheService;

    /**
     * True only with a connected cache service and a non-empty path whose resolved file exists on
     * disk.
     */
    private boolean cachedFileExists(String filePath) {
        return this.cacheService != null && filePath != null && filePath.length() > 0
                && new File(this.cacheService.getItemPath(filePath)).exists();
    }

    /**
     * Matches cache records against files and the player from a background thread, reading the
     * activity's fields directly, so the activity field must be set before execute. The result
     * tells onPostExecute whether rows changed.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio95290 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Read once for the null check; the loops below read this.activity.playlist again.
            Playlist playlist = this.activity.playlist;
            boolean updated = false;
            if(playlist != null && this.activity.cacheService != null) {
                // convert DOWNLOADED items whose files are gone back to NONE,
                // and keep the status of the current item in line with the player
                boolean hasExternalStorage = FileUtils.isExternalStorageAvailable();
                boolean hasNetworkConnection = FileUtils.isExternalStorageMounted();
                // With a service, items no longer playing are moved to STOPPED and the current
                // item's status follows the player; without one, only the downloaded flag is
                // checked against the files.
                if (this.activity.audioService != null) {
                    boolean samePlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    AudioItem currentAudioItem = samePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistSize = this.activity.playlist.size();
                    updated = false;
                    for (int index = 0; index < playlistSize && !isCancelled(); index++) {
                        AudioItem audioItem = this.activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String audioFileName = audioItem.uri;
                            boolean current = audioItem.isSameTrack(currentAudioItem);
                            if (this.activity.cacheService.isTracked(audioFileName)) {
                                CacheItem cacheItem = this.activity.cacheService.getCacheItem(audioFileName);
                                if (cacheItem.downloaded) {
                                    // Marked downloaded but the file is gone or storage is
                                    // unavailable, so the flag is cleared.
                                    if (!(hasExternalStorage && this.activity.cachedFileExists(cacheItem.fileName))) {
                                        this.activity.cacheService.setItemFlag(audioFileName, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (hasExternalStorage && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        this.activity.cacheService.setItemFlag(audioFileName, true);
                                    } else {
                                        this.activity.cacheService.setItemStatus(audioFileName, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // QUEUED entries are resumed while the condition holds, but only
                                // for downloadable, non-live items.
                                if (hasNetworkConnection && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        this.activity.cacheService.downloadFile(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !current)) {
                                    this.activity.cacheService.setItemStatus(audioFileName, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }

                            // The current item takes STREAMING or PLAYING from the player, or
                            // PAUSED; a stopped player leaves its record unchanged.
                            if(samePlaylist && current) {
                                // set the correct status of the current active item
                                if(this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.cacheService.setItemStatus(audioFileName, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.activity.cacheService.setItemStatus(audioFileName, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    this.activity.cacheService.setItemStatus(audioFileName, CacheItem.CacheState.PAUSED);
                                }
                                updated = true;
                            }
                        }
                    }
                } else {
                    int playlistSize = this.activity.playlist.size();
                    updated = false;
                    for (int playlistIndex = 0; playlistIndex < playlistSize && !isCancelled(); playlistIndex++) {
                        AudioItem audioItem = this.activity.playlist.getItem(playlistIndex);
                        if (audioItem != null) {
                            String audioFileName = audioItem.uri;
                            if (this.activity.cacheService.isTracked(audioFileName)) {
                                CacheItem cacheItem = this.activity.cacheService.getCacheItem(audioFileName);
                                if (cacheItem.downloaded) {
                                    if (hasExternalStorage && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.cacheService.setItemFlag(audioFileName, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (hasExternalStorage && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        this.activity.cacheService.setItemFlag(audioFileName, true);
                                    } else {
                                        this.activity.cacheService.setItemStatus(audioFileName, CacheItem.CacheState.NONE);
                                    }
                                }
                                updated = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService service = this.activity.cacheService;
            }
            return updated;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Rows are redrawn only when something changed and the task was not cancelled.
            Boolean updated = (Boolean) result;
            if(!this.isCancelled() && updated && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {}

    }
}
