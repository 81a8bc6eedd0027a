/*
 * Drives a music-player screen that shows a track list in a RecyclerView and controls playback
 * through a bound AudioService. onStart binds the service and registers three local broadcast
 * receivers, and onStop undoes all of them. When the service connection arrives, the activity's
 * Playlist is reconciled with the service's, so both share one object when they describe the same
 * list. Expandable lists are loaded, expanded and saved by Audio95298_PlaylistManager through
 * intents, and the results come back as broadcasts that replace the list and rebuild the adapter.
 * Context-menu actions set ringtone, notification or alarm sounds after permission checks, share
 * text, show track info in managed dialogs, or manage cached downloads, while shuffle and repeat
 * modes persist in SharedPreferences.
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

import com.mivorio.dev540689.app529331.Playlist.RepeatMode;
import com.mivorio.dev540689.app529331.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the transport and mode buttons, and its own
 * item-click and context-menu listener for the playlist rows; setupPlaylistAdapter passes it to
 * PlaylistAdapter in all three roles.
 */
public class Audio95298 extends MivorioActivity implements android.view.View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean sFirstLoad = true;

	/**
	 * Static, so every instance shares it; isParentReachable only forwards to it.
	 */
	private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

	/**
	 * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
	 * REQUEST_WRITE_SETTINGS is the request code for the system write-settings screen and is
	 * matched in onActivityResult; it stays apart from the permission request codes 1, 2 and 3
	 * used by setSoundWithPermission.
	 */
	private static final int DIALOG_SHOW_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	private static final int REQUEST_WRITE_SETTINGS = 50;

    private int swatchColor;
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
    private CacheSyncTask cacheTask;
	private View trackInfoView;
	/**
	 * Scroll offset of the track-info dialog. onSaveInstanceState reads it from the dialog's
	 * ScrollView, onPrepareDialog reapplies it, and showTrackInfoResult and resetTrackInfoScroll
	 * set it back to 0 for a new result.
	 */
	int trackInfoScrollY;
	/**
	 * Text for the track-info dialog sections: setTrackInfo fills these fields,
	 * onSaveInstanceState keeps them, and onPrepareDialog hides any section whose text is null or
	 * empty.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched; non-null means the progress dialog is in use. It is saved
	 * as a parcelable so a recreated activity can start the fetch again, and each finish or cancel
	 * path sets it back to null.
	 */
	AudioItem pendingItem;
	/**
	 * Running metadata task, kept so the progress dialog's cancel listener and onDestroy can
	 * cancel it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * isNewHtml compares a stream URL with this value and fetches remote metadata only for a
	 * different URL. The field is volatile, so a write from a worker thread is seen by the UI
	 * thread.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the track list comes from Audio95298_PlaylistManager rather than straight from the
	 * resource arrays; it enables the refresh menu item, the reload in onRestart and the save in
	 * onStop.
	 */
	private boolean playlistExpandable;
    /**
     * Set only on a fresh launch that did not come from the notification. Whichever of
     * onServiceConnected and setupPlaylistAdapter first has both a playlist and a service consumes
     * it.
     */
    private boolean autoPlayOnStart;
    private boolean configRetained;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Records a showProgress call made before the options menu existed, so onCreateOptionsMenu can
	 * start the spinner once the refresh item is available; it is saved across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Keeps the refresh item in the options menu. It is set for expandable playlists and saved
	 * across recreation.
	 */
	private boolean refreshActionNeeded;
	/**
	 * True while the track-info dialog is open. Both of the dialog's close paths clear it, and
	 * onSaveInstanceState uses it to decide whether to save the scroll offset.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private AudioCallbacks helper;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 means not yet resolved; onCreate fills it from AppInfo, and the share fallbacks pass it
	 * to AppInfo.getAppName.
	 */
	int themeId = -1;
    /**
     * Sound request waiting on a permission (1 ringtone, 2 notification, 3 alarm) and the track it
     * is for; -1 in both means nothing is waiting. They survive the asynchronous permission and
     * settings screens and are cleared when the request finishes or is refused.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
    /**
     * Initial tint, used until applyThemeColors reads the toolbar theme.
     */
    private int accentColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;
	/**
	 * serviceBound is set when the connection arrives. bindPending is set as soon as bindService
	 * is called, so onStart does not bind a second time while the first connection is still on its
	 * way. onStop resets both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean bindPending = false;
    /**
     * Switches for the context-menu entries and the share action; each is read both when the menu
     * is built and when a selection is handled.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean contextShareEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean titleBlinkOn = false;
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track to start playing, read from the launching intent's "AutoPlayTrack" extra on fresh
     * creation only. -1 means none, and the field is reset to -1 once used.
     */
    private int autoPlayTrackIndex = -1;

	/**
	 * Connection to AudioService. On each connection it reconciles the activity's playlist with
	 * the service's and then carries out any pending autoplay.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			ServiceBinder boundService = (ServiceBinder) service;
			// The binder only carries a reference to the service, so audioService can still be
			// null here; the checks below allow for that.
			audioService = (AudioService) boundService.serviceReference.get();
			serviceBound = true;

			// Redraws the controls from the service's real state now that it can be queried.
			updatePlaybackUi();
			onProgressUnavailable();
            // Resumes the blinking time display if the service is paused on this list.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startTitleBlink();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A non-empty service list for the same playlist replaces the local one, so both
                // share one object with one current index and playback state. A non-empty list of
                // another playlist keeps playing untouched. A null or empty service list is given
                // the local list.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 0;
                        audioService.setCachingEnabled(refreshCacheState());
                        refreshCacheState();

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
					audioService.playerType = 0;
					audioService.setCachingEnabled(refreshCacheState());
				}
                refreshCacheState();

                // An explicit autoplay index plays at once, whatever the service's state. Plain
                // autoPlayOnStart starts track 0 only when the service is stopped, or paused on
                // another list, so reopening the screen does not restart music already playing or
                // paused on this list.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;

                    // Clearing both requests keeps setupPlaylistAdapter from starting playback a
                    // second time.
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped()
                            || (audioService.isPaused() && !playingThisPlaylist)) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
			}

			// Tints the shuffle and repeat buttons for the modes now in effect.
			updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0)
		{
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

    /**
     * Connection to AudioCacheService. While it is connected, the download and cache actions call
     * the service directly instead of sending it intents.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder boundService = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) boundService.serviceReference.get();
            cacheServiceBound = true;

            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio95298_cache.dat");
            refreshCacheState();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0)
        {
            cacheServiceBound = false;
            helper = null;
            refreshCacheState();
        }
    };

	// toggles the current time text on and off while playback is paused
	private BlinkTimer titleBlinker = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run() {
			if (currentTimeView != null) {
				// Sets visibility from the flag first and then flips the flag, so successive ticks
				// alternate between shown and hidden; stopTitleBlink ends the cycle with the text
				// visible.
				if (titleBlinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				titleBlinkOn = !titleBlinkOn;
			}
		}
	});

	/**
	 * Progress ticker: each run copies the service position into the seek bar and time text. It
	 * reschedules itself one second later only while the service reports playing, so it stops by
	 * itself after a pause or stop.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getCurrentPosition();
					// The service reports an unknown position as -1, and the time text then shows
					// 0:00.
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTimeText(formatTime(pos));
					} else {
						seekBar.setProgress(pos);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
					return;
				}
				onProgressUnavailable();
			}
		}
	};

	/**
	 * Static helpers that take the activity as an argument. showTrackInfo forwards to
	 * showTrackInfoResult; the others reset one field and return the value they stored (0 or
	 * null), so a caller can use the call as an expression.
	 */
	static void showTrackInfo(Audio95298 audio, AudioItem item, ShoutcastInfo info) {
		audio.showTrackInfoResult(item, info);
	}

	static int resetTrackInfoScroll(Audio95298 audio) {
		audio.trackInfoScrollY = 0;
		return 0;
	}

	static AudioItem clearPendingTrackItem(Audio95298 audio) {
		audio.pendingItem = null;
		return null;
	}

	static TrackInfoTask clearTrackInfoTask(Audio95298 audio) {
		audio.trackInfoTask = null;
		return null;
	}

	/**
	 * Delegates to the shared static helper.
	 */
	@Override
    protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio95298_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio95298_activity_title);

		// The stub is replaced by the music_controls layout. setInflatedId(-1), which is
		// View.NO_ID, leaves the inflated root with the id from its own layout instead of giving
		// it a new one.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(-1);

			// A null inflate result hides the stub, so the space stays empty.
			if (stub.inflate() == null) {
				// error - hide view
				stub.setVisibility(View.GONE);
			}
		}

		// The play and pause fields are looked up lazily and reused; updatePlayPauseButtons uses
		// the same pattern, so a view found once is not searched for again.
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

		// All control buttons share the activity as listener, and onClick tells them apart by view
		// id.
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// The rows are not expected to change the RecyclerView's own size, which lets it skip
		// resizing itself when the adapter changes.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeId == -1) {
			themeId = AppInfo.getAppNameResId(this);
		}

        // These record whether a track-info dialog was open or being filled; either one forces a
        // maximum age of 0 for the playlist load below.
        boolean tmpShowingTrackInfo = false;
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            tmpShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = tmpShowingTrackInfo;
            // Keys here must match those written in onSaveInstanceState, including "LastBad7Html".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A saved item means a fetch was running when the state was saved. When the platform
            // restores the managed progress dialog, onPrepareDialog starts the fetch again from
            // this field.
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = pendingItem != null;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restores the last title text without waiting for the service.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            if (savedInstanceState == null) {
                // Read only on fresh creation, so a rotation does not replay the autoplay request.
                autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            }
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Example: a rotation supplies saved state, so this is false; a tap on the notification
        // sets fromNotification, so it is also false.
        autoPlayOnStart = savedInstanceState == null && !fromNotification;

        // When the manager is not already loading or expanding, the playlist is produced here.
        // Otherwise the running job delivers it by broadcast to PlaylistManagerReceiver.
        if (!Audio95298_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio95298_track_types, R.array.Audio95298_track_files);
            if (playlistExpandable) {
                refreshActionNeeded = true;

                // A maximum age of 0 is passed when a track-info dialog was open or being filled;
                // otherwise it is one day: 24 × 60 × 60 × 1000 = 86,400,000 ms.
                long maxAgeMillis;
                if (tmpShowingTrackInfo || gettingTrackInfo) {
                    maxAgeMillis = 0L;
                } else {
                    maxAgeMillis = 24L * 60L * 60L * 1000L;
                }

                loadPlaylist(maxAgeMillis);
            } else {
                // A non-expandable list is built synchronously from the four resource arrays with
                // the saved shuffle and repeat modes, and the adapter is set up at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Audio95298/playlist_28";
                Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this, R.array.Audio95298_track_files, R.array.Audio95298_track_titles, R.array.Audio95298_track_descriptions,
                        R.array.Audio95298_track_types);
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                // The id is this class's fully qualified name, the same id that expandPlaylist
                // gives its list.
                tracksBuilder.id = getClass().getName();
                playlist = tracksBuilder.build();

                setupPlaylistAdapter();
            }
        } else {
            // With a job already running, expandability is recomputed only on a fresh start; after
            // recreation the saved value stands. The spinner is shown only for an expand, not for
            // a load.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio95298_track_types, R.array.Audio95298_track_files);
                refreshActionNeeded = playlistExpandable;
            }

            if (Audio95298_PlaylistManager.isExpanding(this)) {
                showProgress();
            }
        }

        // The hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 tells applyThemeColors to take the accent from the toolbar theme.
		applyThemeColors(-1);
    }

    /**
     * accentColor comes from the argument, or from the toolbar theme's primary colour when the
     * argument is -1. secondaryColor is the theme's secondary colour relative to the accent, or
     * the accent itself when there is no toolbar theme. Transport buttons and time texts get the
     * accent, and the shuffle and repeat indicators get the secondary colour; the indicator
     * updaters later switch an indicator to the accent to show an active mode.
     */
    private void applyThemeColors(int headerTextColor) {
		if (headerTextColor == -1) {
			int theToolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (theToolbarTheme != 0) {
				Context theThemeColor = ThemeUtils.getThemedContext(this, theToolbarTheme);
				accentColor = ThemeUtils.getPrimaryColor(theThemeColor);
			}
		} else {
			accentColor = headerTextColor;
		}
		secondaryColor = accentColor;
		int theToolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (theToolbarTheme != 0) {
			Context theThemeColor = ThemeUtils.getThemedContext(this, theToolbarTheme);
			secondaryColor = ThemeUtils.getSecondaryColor(theThemeColor, accentColor);
		}
		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		TextView tv = (TextView) findViewById(R.id.track_title);
		if (tv != null) {
			tv.setTextColor(accentColor);
		}
		tv = (TextView) findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(accentColor);
		}
		ImageView prevView = (ImageView) findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		ImageView nextView = (ImageView) findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		ImageView shIndView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shIndView != null) {
			shIndView.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		ImageView rpIndView = (ImageView) findViewById(R.id.indicator_repeat);
		if (rpIndView != null) {
			rpIndView.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		tv = (TextView) findViewById(R.id.time_total);
		if (tv != null) {
			tv.setTextColor(accentColor);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int swatch, int headerTextColor) {
		// -1 means no swatch: the controls keep their background and only the tints are reapplied.
		if (swatch != -1) {
			swatchColor = swatch;
			LinearLayout v = (LinearLayout) findViewById(R.id.music_controls);
			if (v != null) {
				v.setBackgroundColor(swatchColor);
			}
		}
		applyThemeColors(headerTextColor);
	}

    /**
     * Yields "audio_event" by lower-casing the prefix.
     */
    private static String getAudioEventName()
	{
		return ("Audio").toLowerCase() + "_event";
	}

	@Override
	public void onStart()
	{
        super.onStart();

		// The player type is reread from preferences on every start.
		playerType = PodcastPreferences.getPlayerType(this);
		// bindPending stops a second bind while a connection is still pending. BIND_AUTO_CREATE
		// creates the service if it is not running.
		if (!serviceBound && !bindPending) {
			bindPending = true;
            Intent serviceIntent = new Intent("com.mivorio.dev540689.app529331.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev540689.app529331.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, audioServiceConnection, BIND_AUTO_CREATE);
		}

        // A receiver is created and registered only when its field is null. onStop unregisters
        // each one and sets the field back to null, so each start registers it once.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev540689.app529331.broadcast.STATE_CHANGED");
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev540689.app529331.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev540689.app529331.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
        }

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev540689.app529331.Audio95298.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev540689.app529331.Audio95298.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev540689.app529331.Audio95298.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev540689.app529331.Audio95298.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev540689.app529331.Audio95298.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Before the connection arrives, audioService is null or left from an earlier binding, so
		// this may draw the idle state first; onServiceConnected redraws.
		updatePlaybackUi();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

        // Only expandable lists are refreshed on return. An EXPANDED status runs a new expand, a
        // SAVED status reloads the saved file with a one-day maximum age, and any other status
        // does nothing here.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio95298_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAgeMillis = 24L * 60L * 60L * 1000L;

                loadPlaylist(maxAgeMillis);
            }
        }
	}

	@Override
	public void onResume()
	{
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
        // Stores the scroll position and current track each time the screen leaves the foreground.
        saveListPosition();
        configRetained = false;
	}

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

	@Override
	public void onStop() {
		super.onStop();

        // Saves the playlist unless the manager is already saving or expanding.
        if (playlistExpandable && !Audio95298_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancels any cache sync so it cannot touch the list after the screen stops; cancel(true)
        // also interrupts the worker thread.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding here and binding in onStart tie the connection to the screen being started.
        // bindPending is cleared so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindPending = false;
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

        // These views are looked up again when needed. A null trackTitleView also makes the next
        // updatePlaybackUi take the title from the service.
        trackTitleView = null;
        seekBar = null;

        hideProgress();
	}

	@Override
	public void onDestroy() {
		// Cancels a metadata task that is still running, so it does not report to a destroyed
		// activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Written only while a fetch is running, so on restore its presence means the fetch must
		// start again.
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset can be read only while the dialog view exists; otherwise nothing is
		// stored and onCreate falls back to 0.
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
        outState.putBoolean("NeedRefreshAction", refreshActionNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks Audio95298_PlaylistManager to rebuild the list. A playlist built without tracks,
     * carrying folder, modes and id, goes into the manager's static slot. The intent passes the
     * resource ids of the four track arrays, the file name and a request to save after expanding.
     * The result comes back as a PLAYLIST_EXPANDED broadcast, whose handler hides the spinner.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev540689.app529331.Audio95298.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio95298_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio95298/playlist_28";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();

        Audio95298_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.FILES_RES_ID", R.array.Audio95298_track_files);
        intent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio95298_track_titles);
        intent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio95298_track_descriptions);
        intent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio95298_track_types);
        intent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.FILENAME", "Audio95298_playlist.json");
		intent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showProgress();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps in the current playlist, so the
     * RecyclerView keeps one adapter; then restores the saved scroll position.
     */
    private void setupPlaylistAdapter() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(Audio95298.this, Audio95298.this, Audio95298.this,
				playlist, R.layout.audio_list_row_audio95298);

			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();

        // Autoplay can happen here or in onServiceConnected, whichever first has both a playlist
        // and a service. Here even an explicit index plays only when the service is stopped, or
        // paused on another list.
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
				boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !playingThisPlaylist)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else if (autoPlayOnStart) {
				boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !playingThisPlaylist)) {
                    playTrack(0);
                }
            }

            // Both autoplay requests are used up here even when nothing was started, so each fires
            // at most once.
            autoPlayOnStart = false;
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getAudioEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Audio", "Play", "Audio95298");
    }

	/**
	 * Moves the playlist cursor first so the service's copy points at the chosen track, and checks
	 * through the adapter that the row exists. It then hands the same Playlist object to the
	 * service with caching off and starts the service with the play action and TRACK_INDEX.
	 * Because the service is started and not only bound, it keeps running after this screen
	 * unbinds.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(position);
		}
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 0;
			audioService.setCachingEnabled(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev540689.app529331.extra.TRACK_INDEX", position);
			startService(intent);

			// Dropping the title view makes the next UI refresh take the title from the service.
			trackTitleView = null;
			// Binding with the same play intent covers the case where no connection exists yet;
			// when already bound, the UI is refreshed at once.
			if (!serviceBound) {
				bindPending = true;
				bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

	/**
	 * Holds the shuffle and repeat modes. The list position and current track go to
	 * getPreferences, the activity's own private file.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev540689.app529331.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Applies the mode to the service and the local playlist, retints the indicator and stores the
	 * enum name under REPEAT_MODE with a synchronous commit. The message is shown only when it is
	 * non-empty.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Shuffles the local list when turning shuffle on, then gives the service's list the same
	 * mode. The service list is shuffled only when hasSameOrder reports an order different from
	 * the local list, or when there is no local list, so a list shared with the service is not
	 * shuffled twice.
	 */
	private void setShuffleMode(ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				if (playlist != null) {
					if (servicePlaylist.hasSameOrder(playlist) == false) {
						servicePlaylist.shuffle();
					}
				} else {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(shuffleMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * loadSavedRepeatMode returns a mode whenever preferences exist, because OFF is its default.
	 * The playlist, service and OFF fallbacks therefore apply only when getPrefs returns null.
	 */
	private RepeatMode getRepeatMode() {
		RepeatMode repeatMode = loadSavedRepeatMode();
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Same order as getRepeatMode: the saved value, which defaults to SEQUENTIAL when nothing is
	 * stored.
	 */
	private ShuffleMode getShuffleMode() {
		ShuffleMode playlistMode = loadSavedShuffleMode();
		if (playlistMode == null) {
			if (playlist != null) {
				playlistMode = playlist.shuffleMode;
			} else if (audioService != null) {
				playlistMode = audioService.getShuffleMode();
			} else {
				playlistMode = ShuffleMode.SEQUENTIAL;
			}
		}
		return playlistMode;
	}

	private RepeatMode loadSavedRepeatMode() {
		RepeatMode repeatMode = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// A stored text that is not a RepeatMode constant name makes valueOf throw
			// IllegalArgumentException.
			repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}

		return repeatMode;
	}

	private ShuffleMode loadSavedShuffleMode() {
		ShuffleMode shuffleMode = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// As for repeat: a stored name that is not a ShuffleMode constant makes valueOf throw
			// IllegalArgumentException.
			shuffleMode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
		}

		return shuffleMode;
	}

	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			// With nothing saved, the list scrolls to position 0.
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void saveListPosition() {
		if (layoutManager != null) {
			// No row is completely visible, for example in an empty list, so the position is
			// stored as 0.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						// The playback state is stored by enum name, and the current index as a
						// number, next to the scroll position.
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When enabled, share is pinned as an always-visible action with its own icon; otherwise
        // it is removed.
        if (shareMenuEnabled) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

		// The refresh item is kept only when refreshActionNeeded is set, and it is remembered for
		// showProgress. A spinner request that arrived before the menu existed is replayed now.
		if (refreshActionNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showProgress();
            }
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Runs each time the menu opens and checks the radio items for the current saved modes; a
		// repeat mode outside the three cases leaves "off" checked.
		MenuItem subItem = menu.findItem(R.id.shuffle_mode);
		if (subItem != null) {
			Menu submenu = subItem.getSubMenu();
			if (submenu != null) {
				int id = getShuffleMode() == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem item = submenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		subItem = menu.findItem(R.id.repeat_mode);
		if (subItem != null) {
			Menu submenu = subItem.getSubMenu();
			if (submenu != null) {
				int id = R.id.repeat_mode_off;
				RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case OFF:
						break;
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
				}
				MenuItem item = submenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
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
			// Saves the scroll position before the expand replaces the list, so
			// setupPlaylistAdapter can restore it.
			case R.id.refresh:
				saveListPosition();

                expandPlaylist();

                getAudioEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Audio", "Refresh", "Audio95298");

                handled = true;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(ShuffleMode.SHUFFLE, null);
				break;
			// Repeat choices apply only when a playlist exists; without one, handled stays false
			// and super gets the item.
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
                handled = true;
				break;
			// Prefers the service's now-playing text, unless it equals the no_track string, plus
			// the current item's uri when that item shows URLs. Without a loaded service track it
			// uses the local current item through buildShareText. Empty text falls back to the app
			// name.
			case R.id.share:
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String playerTitle = audioService.getNowPlayingText();
                    if (playerTitle != null && playerTitle.length() > 0 && !playerTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, playerTitle);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.showsUrl()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += item2.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildShareText(playlist.getCurrentItem());
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, themeId));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);

                handled = true;
				break;
		}
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True only when the service and the playlist both exist and the service holds the same
     * playlist by isSamePlaylist.
     */
    private boolean isPlayingThisPlaylist()
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * The group id encodes the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info)
	 * and the item id encodes the row position; onContextItemSelected reads both back. Nothing is
	 * added for an invalid position, and the ringtone entry also needs a phone radio.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position) {
        boolean addItems = false;
        if (playlist != null) {
            addItems = playlist.isValidIndex(position);
        }
		if (addItems) {
            AudioItem selectedItem = playlist.getItem(position);
			if (selectedItem != null) {
                menu.setHeaderTitle(selectedItem.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
            if (ringtoneMenuEnabled && canHasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
			if (notificationMenuEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
			if (alarmMenuEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (contextShareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
	}

	@Override
	public boolean onContextItemSelected(MenuItem sourceItem)
	{
		boolean result;
		// The item id is the track position set when the menu was built; NO_POSITION (-1) goes
		// straight to super.
		int trackIndex = sourceItem.getItemId();
		if (trackIndex != RecyclerView.NO_POSITION) {
			int menuId = sourceItem.getGroupId();
			switch (menuId) {
				case 1:
					if (ringtoneMenuEnabled) {
						// A sound change needs the system write-settings grant first. Without it
						// the user is sent to grant it, and onActivityResult resumes the request.
						if (canWriteSettings()) {
                            setSoundWithPermission(1, trackIndex);
                        } else {
                            promptWriteSettings(1, trackIndex);
                        }
					}
					break;
				case 2:
					if (notificationMenuEnabled) {
						if (canWriteSettings()) {
                            setSoundWithPermission(2, trackIndex);
                        } else {
                            promptWriteSettings(2, trackIndex);
                        }
					}
					break;
				case 3:
					if (alarmMenuEnabled) {
						if (canWriteSettings()) {
                            setSoundWithPermission(3, trackIndex);
                        } else {
                            promptWriteSettings(3, trackIndex);
                        }
					}
					break;
				case 4:
					if (contextShareEnabled) {
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);
                            if (item != null) {
                                String text = buildShareText(item);

                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppInfo.getAppName(this, themeId));
                                }

                                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, text);

                                startActivity(sendIntent);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
				case 6:
					if (playlist != null) {
						AudioItem item = playlist.getItem(trackIndex);
						if (item != null) {
							pendingItem = item;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;
                // Applies only to downloadable, non-live items. The play request is wrapped in a
                // PendingIntent so the cache service can start playback when the download
                // finishes. Fresh IdGenerator request codes keep each PendingIntent distinct, and
                // a second PendingIntent is built from the manager's load intent for the saved
                // playlist file.
                case 11: // download and play
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            int id = IdGenerator.next();
                            Playlist localPlaylist = playlist;
                            String title = item.title;
                            Intent i = new Intent("com.mivorio.dev540689.app529331.audio.action.PLAY", null, this, AudioService.class);
                            i.putExtra("com.mivorio.dev540689.app529331.extra.TRACK_INDEX", trackIndex);
                            i.putExtra("com.mivorio.dev540689.app529331.extra.PLAYER_TYPE", 0);
                            if (localPlaylist != null) {
                                i.putExtra("com.mivorio.dev540689.app529331.extra.PLAYLIST_ID", localPlaylist.id);
                            }
                            i.putExtra("com.mivorio.dev540689.app529331.extra.PLAYLIST_MANAGER_PREFIX", Audio95298_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                i.putExtra("com.mivorio.dev540689.app529331.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio95298_PlaylistManager.createLoadIntent(this, "Audio95298_playlist.json");
                            int loadRequestCode = IdGenerator.next();
                            PendingIntent piPlaylist = PendingIntent.getService(Audio95298.this, loadRequestCode, loadIntent, 0);
                            i.putExtra("com.mivorio.dev540689.app529331.extra.PLAYLIST_LOAD_INTENT", piPlaylist);
                            PendingIntent pending = PendingIntent.getService(this, id, i, 0);
                            if (pending != null) {
                                // With the cache service bound, the download starts directly.
                                // Otherwise a DOWNLOAD intent carries the uri, the autoplay flag
                                // and the PendingIntent to it.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(item.uri, false, true, pending);
                                } else {
                                    Intent serviceIntent = new Intent("com.mivorio.dev540689.app529331.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.mivorio.dev540689.app529331.extra.FROM_URI", item.uri);
                                    serviceIntent.putExtra("com.mivorio.dev540689.app529331.extra.AUTOPLAY", true);
                                    serviceIntent.putExtra("com.mivorio.dev540689.app529331.extra.AUTOPLAY_INTENT", pending);
                                    startService(serviceIntent);
                                }
                                getAudioEventName();
                                getActivityTitleForAnalytics();
                                Analytics.trackEvent("Audio", "Play", "Audio95298");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // The same download without autoplay; live streams and non-downloadable items are
                // skipped.
                case 12: // start download
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(item.uri);
                            } else {
                                Intent serviceIntent = new Intent("com.mivorio.dev540689.app529331.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev540689.app529331.extra.FROM_URI", item.uri);
                                serviceIntent.putExtra("com.mivorio.dev540689.app529331.extra.AUTOPLAY", false);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; without it nothing happens.
                case 13: // cancel download
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null) {
                            audioCacheService.cancelDownload(item.uri);
                        }
                    }
                    break;
                case 14:
                    playTrack(trackIndex);

                    getAudioEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Audio", "Play", "Audio95298");

                    break;
                case 15:
                    playTrack(trackIndex);

                    getAudioEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Audio", "Play", "Audio95298");

                    break;
                // Pause and stop act only when the service is on this list and the chosen row is
                // its current track.
                case 16: // pause
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(trackIndex)) {
                            audioService.playerType = 0;
							audioService.setCachingEnabled(false);
							startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                case 17: // stop
                    if (audioService != null && playlist != null) {
						if (playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(trackIndex)) {
							audioService.playerType = 0;
							audioService.setCachingEnabled(false);
							startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                // Resets the track's stored playback progress to 0. When it is the current track
                // of the list the service is playing, the player also seeks to 0. The rows are
                // redrawn only when something changed.
                case 18: // uncache
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
						if (playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(trackIndex)) {
							audioService.playerType = 0;
							audioService.setCachingEnabled(false);
							audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getItemUri(trackIndex), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemUri(trackIndex), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter pa = recyclerView.getAdapter();
                            if (pa != null) {
                                pa.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached file through the bound service, or through a DELETE intent
                // when the service is not bound.
                case 19: // delete cached file
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(item.uri);
                            } else {
                                Intent serviceIntent = new Intent("com.mivorio.dev540689.app529331.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev540689.app529331.extra.FROM_URI", item.uri);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;
				// Unknown groups return super's result at once, without setting result to true.
				default:
					return super.onContextItemSelected(sourceItem);
            }
			result = true;
        } else {
			result = super.onContextItemSelected(sourceItem);
        }
        return result;
    }

	// requestType 1 = ringtone, 2 = notification, 3 = alarm; also used as the permission request code
	private void setSoundWithPermission(int requestType, int trackIndex) {
		// Remembers the request so the asynchronous permission result can finish it.
		pendingPermissionType = requestType;
		pendingTrackIndex = trackIndex;
		// checkSelfPermission returns 0 (PERMISSION_GRANTED) when the storage permission is held;
		// any other value means it must be requested first.
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
			// When the system asks for an explanation, a confirm dialog comes first. OK requests
			// the permission with the sound type as request code, while Cancel, any other button
			// and backing out clear the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
								return;
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio95298.this,
										new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionType);
								return;
							default:
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
								return;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
					}
				});
				return;
			}
			// With no explanation needed, the permission is requested at once; the request code
			// carries the sound type to onRequestPermissionsResult.
			ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestType);
			return;
		}
		// The permission is already held, so the sound is applied now and the pending request
		// cleared.
		switch (requestType) {
			case 1:
				setSystemSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setSystemSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setSystemSound(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Both buttons share the listener, which tells them apart by its which argument; backing out
	 * calls the cancel listener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The request code is the sound type, and the track comes from pendingTrackIndex. An empty
		// grantResults array, as after an interrupted request, sets nothing.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// Cleared whatever the outcome, including for request codes passed on to super.
		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Asks the user to allow writing system settings. OK opens the system screen for this package
	 * through startActivityForResult, and onActivityResult picks up the saved request on return.
	 */
	private void promptWriteSettings(int requestType, int trackIndex) {
		pendingPermissionType = requestType;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_NEGATIVE:
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
						return;
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.mivorio.dev540689.app529331"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						return;
					default:
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
						return;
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

	private boolean canWriteSettings() {
		// Settings.System.canWrite exists from API 23; earlier versions grant the right at install
		// time, so the method returns true there.
		return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
	}

	/**
	 * Clears the task and pending item, then posts the UI work to the handler. The handler was
	 * created with the activity on the UI thread, so a result from another thread is applied
	 * there: drop the progress dialog, fill the fields, reset the scroll and show the info dialog.
	 */
	private void showTrackInfoResult(final AudioItem item, final ShoutcastInfo result) {
		trackInfoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					setTrackInfo(item, result);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_SHOW_TRACK_INFO);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * True for any non-null url unless it equals lastBadHtml. Example: with lastBadHtml null every
	 * non-null url is new, and a null url is never new.
	 */
	private boolean isNewHtml(String url) {
		boolean result = false;
		if (url != null) {
			if (lastBadHtml == null || url.equals(lastBadHtml) == false) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * Managed dialogs are created once per id and reused, and onPrepareDialog fills them each time
	 * they are shown. trackInfoView is kept so onPrepareDialog and onSaveInstanceState can reach
	 * its views.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case DIALOG_SHOW_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				// Both OK and cancel clear showingTrackInfo, so a closed dialog is not marked as
				// open in saved state.
				dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface d, int which) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface d) {
						showingTrackInfo = false;
					}
				}).create();
				break;
			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling stops the task and removes the dialog, so a later showDialog builds a
				// new one; with no task running, the cancel changes nothing here.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface d) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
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
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_SHOW_TRACK_INFO) {
			// Each section (artist, album, year, stream status, description) shows its heading,
			// divider and text only when its text is non-empty, and hides all three otherwise.
			// setTrackInfo always sets artist, album and year to empty, so those sections appear
			// only for values restored from saved state.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					// An empty or null title falls back to the "no title" string.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleView.setText(trackInfoTitle);
					} else {
						titleView.setText(getString(R.string.track_has_no_title));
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
							// restore the saved scroll position once laid out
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
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			// Chooses the fetch by item kind. A live stream gets remote metadata only when
			// isNewHtml accepts its URL, and otherwise shows an empty result at once. An asset is
			// read through the asset manager, and anything else goes to FileInfoTask with its uri.
			AudioItem item = pendingItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					if (isNewHtml(item.uri)) {
						pendingItem = item;
						Audio95298MetadataListener callback = new Audio95298MetadataListener(this, item);
						RemoteMetadataTask task = new RemoteMetadataTask(callback);
						trackInfoTask = task;
						task.execute(new String[]{item.uri});
						return;
					}
					showTrackInfoResult(item, ShoutcastInfo.empty());
					return;
				}
				pendingItem = item;
				Audio95298TrackInfoLoadedCallback callback = new Audio95298TrackInfoLoadedCallback(this, item);
				if (item.isAsset()) {
					AssetMetadataTask task = new AssetMetadataTask(callback);
					trackInfoTask = task;
					try {
						String fileName = item.uri;
						String folder = playlist != null ? playlist.folder : null;
						// Example: folder "f" and uri "a.mp3" open "f/a.mp3"; a null or empty
						// folder opens the uri as given.
						String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
						task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						pendingItem = null;
						if (handler != null) {
							handler.post(new Audio95298TrackInfoFallback(this, item));
						}
						return;
					}
				}
				FileInfoTask task = new FileInfoTask(callback);
				trackInfoTask = task;
				task.execute(new String[]{item.uri});
				return;
			}
			// Reached when the dialog is prepared with no pending item; an error runnable is
			// posted.
			if (handler != null) {
				handler.post(new Audio95298TrackInfoErrorRunnable(this));
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// On return from the settings screen the right is checked again. If it is granted, the
		// saved request goes on to the storage permission step; otherwise it is dropped.
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
					setSoundWithPermission(pendingPermissionType, pendingTrackIndex);
				}
			} else {
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * True unless the TelephonyManager reports PHONE_TYPE_NONE; a missing manager also counts as
	 * true.
	 */
	private boolean canHasTelephony() {
		boolean result = true;

		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (tm != null) {
			if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
				result = false;
			}
		}

		return result;
	}

    /**
     * Checks in order: storage mounted, valid index, not a live stream, and a phone radio for
     * ringtones. Only then does SetRingtoneService get the item, the playlist folder and the type.
     * Example: a pendingTrackIndex of -1 fails isValidIndex and shows the "could not get item"
     * toast.
     */
    private void setSystemSound(int trackIndex, int ringtoneType) {
		if (isExternalStorageMounted() == false) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem item = null;
		if (playlist != null) {
			if (playlist.isValidIndex(trackIndex)) {
				item = playlist.getItem(trackIndex);
			}
			if (item != null) {
				if (item.type.isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
				} else if (!canHasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				} else {
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev540689.app529331.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev540689.app529331.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev540689.app529331.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				}
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
    }

	/**
	 * Maps the three RingtoneManager types to labels; any other type throws
	 * IllegalArgumentException, so callers must pass only those three.
	 */
	private String getSoundTypeLabel(int ringtoneType) {
		String label = null;

		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				label = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				label = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				label = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return label;
	}

	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

    /**
     * Builds "title (artist, album, year)" from the parts that are present, adds a space and the
     * uri when the item shows URLs, and formats the result into listening_to. Example: title "T",
     * artist "A", no album and year "1999" give "T (A, 1999)". Without a title the uri is used
     * alone; with neither, an empty string is formatted.
     */
    private String buildShareText(AudioItem item) {
        String text = "";
        if (item != null) {
            String t = item.title;
            if (t != null && t.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                if (haveArtist || haveAlbum || haveYear) {
                    t += " (";
                    if (haveArtist) {
                        t += artist;
                        if (haveAlbum) {
                            t += ", " + album;
                        }
                        if (haveYear) {
                            t += ", " + year;
                        }
                    } else if (haveAlbum) {
                        t += album;
                        if (haveYear) {
                            t += ", " + year;
                        }
                    } else if (haveYear) {
                        t += year;
                    }
                    t += ")";
                }
                if (item.showsUrl()) {
                    if (t.length() > 0) {
                        t += " ";
                    }
                    t += item.uri;
                }
                text = t;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			// Play hands the local list to the service and plays its current index, or 0 when
			// there is no playlist.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev540689.app529331.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev540689.app529331.extra.PLAYER_TYPE", 0);
					startService(intent);
					getAudioEventName();
					getActivityTitleForAnalytics();
					Analytics.trackEvent("Audio", "Play", "Audio95298");
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// Previous and next go through the service only when it plays this list. Otherwise
				// they just move the local cursor and redraw the rows, without starting playback.
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter pa = recyclerView.getAdapter();
					if (pa != null) {
						pa.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter pa = recyclerView.getAdapter();
					if (pa != null) {
						pa.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Shuffle toggles between its two modes and shows a toast for the new one.
				if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
					setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast at each step.
				switch (getRepeatMode()) {
					case OFF:
						setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Without the refresh item, the request is remembered and replayed by onCreateOptionsMenu.
	 */
	private void showProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress_action);
			startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

	/**
	 * Clears the action view and any remembered request.
	 */
	private void hideProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
        startProgressWhenReady = false;
	}

	/**
	 * Looks up the seek bar on every call, since onStop drops it. If no service is playing this
	 * list, every control is reset to idle and the rows are redrawn. Otherwise the bar gets the
	 * track's duration and position, and the title is refreshed when the view was dropped or shows
	 * the no_track string; the ticker starts while the track plays.
	 */
	private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null || !isPlayingThisPlaylist()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTitleBlink();

                RecyclerView.Adapter pa = recyclerView.getAdapter();
                if (pa != null) {
                    pa.notifyDataSetChanged();
                }
            } else {
				seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int pos = audioService.getCurrentPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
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
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				// The listener is replaced on every call. A user drag seeks only while the service
				// plays this list, but the time text follows the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(formatTime(progress));
						}
					}

					@Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
        }
	}

	/**
	 * Asks the manager to load the saved file if it is not older than maxAgeMillis. The answer
	 * comes as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter leads to an expand.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.mivorio.dev540689.app529331.Audio95298.PlaylistManager.action.LOAD", null, this, Audio95298_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.FILENAME", "Audio95298_playlist.json");
		intent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

		startService(intent);
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev540689.app529331.Audio95298.PlaylistManager.action.SAVE", null, this, Audio95298_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.FILENAME", "Audio95298_playlist.json");
		// The manager takes the playlist from its static slot, so the slot is set before the
		// service starts.
		Audio95298_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// Pause shows only while this playlist is playing; otherwise play shows, so when both
		// buttons exist exactly one is visible.
		boolean show = isPlaying && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (show) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (show) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Active shuffle is tinted with the accent colour. Sequential and any other mode get the
	 * shuffle icon in the secondary colour.
	 */
	private void updateShuffleIndicator(ShuffleMode playlistMode) {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null) {
			switch (playlistMode) {
				case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

	/**
	 * ONE_TRACK switches to the repeat-one icon. ONE_TRACK and ALL_TRACKS are tinted with the
	 * accent colour, and OFF with the secondary colour.
	 */
	private void updateRepeatIndicator(RepeatMode localRepeatMode) {
        ImageView rpeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (rpeatView != null) {
			switch (localRepeatMode) {
				case OFF:
                    rpeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    rpeatView.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    rpeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    rpeatView.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    rpeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    rpeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    rpeatView.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    rpeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    rpeatView.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

	/**
	 * One Toast is kept and its text replaced, so quick taps update the message instead of
	 * creating new toasts; empty text shows nothing.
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

	/**
	 * statusText records the last title even before the view exists; it is saved across recreation
	 * and compared elsewhere with the no_track string.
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

	private void stopTitleBlink() {
		// Leaves the time visible after the blinker stops, whichever phase it was in.
		if (titleBlinker != null && currentTimeView != null) {
			titleBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private boolean isCachedFileAvailable(String fileName) {
		// Requires a bound cache service and a non-empty name, then checks whether a file exists
		// at the service's path for that name.
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getItemPath(fileName)).exists();
	}

	private void setTrackInfo(AudioItem item, ShoutcastInfo result) {
		// The shared ShoutcastInfo.empty() instance, compared by reference, counts as no metadata.
		// With metadata, the title becomes the item title, a blank line and the song title. The
		// stream field lists on separate lines the status (online when status is non-zero),
		// current and unique listeners, peak, maximum and bitrate.
		if (result != null && result != ShoutcastInfo.empty()) {
			String newLine = System.getProperty("line.separator");
			if (result.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + newLine + newLine + result.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}
			trackInfoShoutcast = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
				+ newLine
				+ getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newLine
				+ getString(R.string.metadata_peak_listeners, result.peakListeners) + newLine
				+ getString(R.string.metadata_max_listeners, result.maxListeners) + newLine
				+ getString(R.string.metadata_bitrate, result.bitrate);
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	private static String formatTime(int millis) {
		return TimeFormatter.format(millis);
	}

	/**
	 * Zeroes the bar and the time text, finding the bar again if onStop dropped it.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	private void startTitleBlink() {
		if (titleBlinker != null) {
			titleBlinker.start();
		}
	}

	// keeps the track that the service is playing selected in the newly loaded playlist
	private void syncServicePlaylist(Playlist newPlaylist) {
		// If the service's list is not equal to the current one and is not the same playlist as
		// the new one, the method returns and the service keeps its own list. If the service's
		// list equals the current one, the new list is handed over with the service's playback
		// state but no index change. Otherwise the service's index is kept when it still points at
		// the service's current item; if not, that item is searched in the new list, first by
		// indexOf and then by uri. Example: the current uri at index 3 in the old list and at 5 in
		// the new one gives index 5.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = newPlaylist.indexOf(item);
							if (index == -1) {
								index = newPlaylist.indexOfUri(item.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 0;
		}
	}

	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	private static boolean onPlaybackStarting() {
		return true;
	}

	private static boolean onProgressUnavailable() {
		return false;
	}

	private static boolean onNowPlayingTextChanged() {
		return true;
	}

	private static boolean refreshCacheState() {
		return false;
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
	protected void onUserLeaveHint() {}

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev540689.app529331.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev540689.app529331.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Handles the manager's results. For a loaded or expanded list, replaced is decided before the
	 * swap: it is true when the service has no list or holds the current one. The new list takes
	 * the saved modes rather than those read with it, is synced with the service and shown, and is
	 * handed to the service when replaced is true.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
    {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev540689.app529331.Audio95298.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean replaced = false;
				if (audioService != null) {
					if (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)) {
						replaced = true;
					}
				}

				RepeatMode localRepeatMode = getRepeatMode();
				ShuffleMode localShuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio95298_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = localRepeatMode;
					playlist.shuffleMode = localShuffleMode;
					syncServicePlaylist(playlist);

					setupPlaylistAdapter();
					updateModeIndicators();

					// A loaded list is saved back at once; an expanded one is not, since
					// expandPlaylist asked the manager to save after expanding.
					savePlaylist();

					if (replaced) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}

					onPlaybackStarting();
                    updatePlaybackUi();
                    onProgressUnavailable();
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startTitleBlink();
                    }
                    refreshCacheState();
                }
			} else if ("com.mivorio.dev540689.app529331.Audio95298.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved list was loaded, so the list is built by expanding.
				expandPlaylist();
			} else if ("com.mivorio.dev540689.app529331.Audio95298.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean replaced = false;
				if (audioService != null) {
					if (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)) {
						replaced = true;
					}
				}

				RepeatMode localRepeatMode = getRepeatMode();
				ShuffleMode localShuffleMode = getShuffleMode();

				Playlist expandedPlaylist = Audio95298_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = localRepeatMode;
					playlist.shuffleMode = localShuffleMode;
					syncServicePlaylist(playlist);

					setupPlaylistAdapter();
					updateModeIndicators();

					if (replaced) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
					refreshCacheState();
				}
				// The spinner is hidden even when no expanded playlist came back.
				hideProgress();
			} else if ("com.mivorio.dev540689.app529331.Audio95298.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev540689.app529331.Audio95298.PlaylistManager.broadcast.ERROR".equals(action)) {
				// This local variable shadows the field, so the displayed title is unchanged.
				// valueOf throws if the text is not a PlaylistStatus name, and only
				// ERROR_EXPANDING needs handling here.
				String statusText = intent.getStringExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					switch (status) {
						case ERROR_LOADING:
							break;
						case ERROR_SAVING:
							break;
						case ERROR_EXPANDING:
							hideProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            refreshCacheState();
        }
    }

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
            // Broadcasts are ignored while the service plays another list, so that list's state
            // never reaches these controls.
            if (!isPlayingThisPlaylist()) {
                return;
            }

			if ("com.mivorio.dev540689.app529331.broadcast.STATE_CHANGED".equals(action)) {
				String iPlaybackState = intent.getStringExtra("com.mivorio.dev540689.app529331.extra.STATE");
				intent.getIntExtra("com.mivorio.dev540689.app529331.extra.PLAYER_TYPE", 0);
				// valueOf throws for a null or unknown state name.
				AudioService.PlaybackState iState = AudioService.PlaybackState.valueOf(iPlaybackState);
				switch (iState) {
					// Paused shows play and blinks the time. Playing does a full refresh, which
					// also starts the ticker. Preparing shows pause early and zeroes progress.
					// Stopped resets progress and blanks the title unless it already shows the
					// no_track string.
					case Paused:
						updatePlayPauseButtons(false);
                        startTitleBlink();
						break;
					case Playing:
						onPlaybackStarting();
						updatePlaybackUi();
						updatePlayPauseButtons(true);
                        stopTitleBlink();
						break;
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
                        stopTitleBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopTitleBlink();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					default:
						break;
				}

                // The rows are redrawn after any state change so they reflect the new state.
                RecyclerView.Adapter pa = recyclerView.getAdapter();
                if (pa != null) {
                    pa.notifyDataSetChanged();
                }
			} else if ("com.mivorio.dev540689.app529331.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position extra defaults to 0.
					int iProgress = intent.getIntExtra("com.mivorio.dev540689.app529331.extra.SEEK_POSITION", 0);
					seekBar.setProgress(iProgress);
					setCurrentTimeText(formatTime(iProgress));
				} else {
					onProgressUnavailable();
				}
			} else if ("com.mivorio.dev540689.app529331.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				onNowPlayingTextChanged();
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev540689.app529331.extra.NOW_PLAYING_TEXT");
				// Empty text shows the no_track string. Text that arrives while the service is
				// stopped blanks the title unless it already shows the no_track string.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.mivorio.dev540689.app529331.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev540689.app529331.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev540689.app529331.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

    /**
     * Reconciles the cache service's records with the files on storage and with what the player is
     * doing. doInBackground walks the playlist on a worker thread and returns whether any record
     * changed; onPostExecute then redraws the rows on the UI thread unless the task was cancelled.
     * The loop checks isCancelled on each step, so the cancel in onStop ends it early.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean>
    {
        Audio95298 activity;

        @Override
        protected final void onPostExecute(Boolean haveUpdates) {
            if (!isCancelled() && haveUpdates && activity.recyclerView != null) {
                RecyclerView.Adapter pa = activity.recyclerView.getAdapter();
                if (pa != null) {
                    pa.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Boolean doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean haveUpdates = false;

            if (playlist != null && activity.audioCacheService != null) {
                boolean externalStorageAvailable = FileUtils.isExternalStorageAvailable();
                boolean externalStorageWritable = FileUtils.isExternalStorageMounted();

                if (activity.audioService != null) {
                    boolean playingThis = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem playerItem;
                    if (playingThis) {
                        playerItem = activity.audioService.getCurrentItem();
                    } else {
                        // When the service plays another list, AudioItem.empty() is compared with
                        // each track instead of the service's current item.
                        playerItem = AudioItem.empty();
                    }
                    int size = activity.playlist.size();
                    // Request status for each track in this list
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean wasPlaying = track.isSameTrack(playerItem);
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A record flagged as downloaded whose file is gone loses the
                                // flag. A record in DOWNLOADED state without the flag gets the
                                // flag when the file exists, or is reset to NONE otherwise.
                                if (cacheItem.downloaded) {
                                    boolean isDownloaded = externalStorageAvailable && activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (!isDownloaded) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        haveUpdates = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean isDownloaded = externalStorageAvailable && activity.isCachedFileAvailable(cacheItem.fileName);
                                        if (isDownloaded) {
                                            activity.audioCacheService.setItemFlag(uri, true);
                                        } else {
                                            activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        haveUpdates = true;
                                    }
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                // Queued tracks start downloading only when
                                // isExternalStorageMounted reported storage as writable. PLAYING
                                // or STREAMING records for any track other than the one now
                                // playing from this list become STOPPED.
                                if (externalStorageWritable && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(track.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!playingThis || !wasPlaying) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        haveUpdates = true;
                                    }
                                }
                            }
                            // The track the service is playing from this list gets STREAMING,
                            // PLAYING or PAUSED to match the player.
                            if (playingThis && wasPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    haveUpdates = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    haveUpdates = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the download flags are reconciled, and playing states
                    // are left as they are.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean isDownloaded = externalStorageAvailable && activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (!isDownloaded) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        haveUpdates = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean isDownloaded = externalStorageAvailable && activity.isCachedFileAvailable(cacheItem.fileName);
                                        if (isDownloaded) {
                                            activity.audioCacheService.setItemFlag(uri, true);
                                        } else {
                                            activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        haveUpdates = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return haveUpdates;
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
