/*
 * Shows a list of audio tracks and drives a bound AudioService to play them, with play, pause,
 * previous, next, shuffle, repeat and seek controls. onCreate builds the playlist directly from
 * resource arrays, or, when those arrays mark it as expandable, asks Audio95277_PlaylistManager to
 * load or expand it; the results come back as local broadcasts to PlaylistManagerReceiver. onStart
 * binds the audio service and registers three receivers, and onStop saves the playlist, unbinds
 * and unregisters them. The service connection, refreshPlaylistAdapter and the receivers share
 * playlist, audioService, autoPlayTrack and autoStartPending, and whichever runs once both service
 * and playlist exist performs the one-time auto-play. Long-press menus set ringtones through
 * storage-permission and write-settings prompts, share tracks, manage cached downloads, and show
 * track info through progress dialog 3 followed by detail dialog 2.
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
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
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

import com.mivorio.dev540689.app529331.AudioService.PlaybackState;
import com.mivorio.dev540689.app529331.Playlist.AdvanceReason;
import com.mivorio.dev540689.app529331.Playlist.PlaylistSource;
import com.mivorio.dev540689.app529331.Playlist.RepeatMode;
import com.mivorio.dev540689.app529331.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio95277 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	private static boolean logEnabled = true;

	/**
	 * Shared by all instances; isParentReachable asks it whether the "material" parent can be
	 * reached.
	 */
	private static MivorioActivity.ActivityHelper helper = new MivorioActivity.ActivityHelper();

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Set in onCreate. All three receivers are registered on it in onStart and removed in onStop,
	 * so it must exist before the first onStart.
	 */
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Tracks the cache-service connection only; the audio-service connection uses
	 * audioServiceBoundFlag instead.
	 */
	private boolean audioServiceBound;
	/**
	 * On connect, takes the AudioCacheService from the binder's reference, selects the shared
	 * cache file and only then merges this activity's own cache file into it, so the merge runs
	 * against the selected cache.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceReference.get();
			audioServiceBound = true;
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.loadAndMerge("Audio95277_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			audioServiceBound = false;
			// Losing the cache service also drops trackInfoLoaderTask.
			trackInfoLoaderTask = null;
		}
	};
	/**
	 * Runs when the audio service becomes available and reconciles the activity's playlist with
	 * the one the service holds, then performs any pending auto-play.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceReference.get();
			audioServiceBoundFlag = true;

			// Refreshes the seek bar, time labels and play/pause buttons from the service before
			// any playlist changes are made.
			updateSeekBar();
			// If the service is paused on this activity's playlist, the current-time label starts
			// blinking, which matches what the Paused broadcast does.
			if ((audioService != null) && isPlayingCurrentPlaylist()) {

				PlaybackState state = audioService.getPlaybackState();
				if (state == PlaybackState.Paused) {
					if (timeBlinker != null) {
						timeBlinker.start();
					}
				}
			}

			// Three cases. If the service has no playlist or an empty one, it is given ours. If it
			// already holds the same playlist, the activity adopts the service's instance so both
			// share one object and the adapter shows the service's current index. If it holds an
			// unrelated playlist, the service is left alone.
			if ((playlist != null) && (audioService != null)) {
				Playlist l = audioService.getPlaylist();
				if ((l == null) || (l.size() == 0)) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 0;
					audioService.setCachingEnabled(false);
				} else if (playlist.isSamePlaylist(l)) {
					playlist = l;
					audioService.playerType = 0;
					audioService.setCachingEnabled(false);

					PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (playlistAdapter != null) {
						playlistAdapter.setPlaylist(playlist);
					}
				}

				// An explicit track from the launch intent wins and plays unconditionally. Both
				// auto flags are then cleared so refreshPlaylistAdapter does not start playback a
				// second time.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoStartPending = false;
				} else if (autoStartPending) {
					boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
						playTrackAt(0);
					}
					autoStartPending = false;
				}
			}
			// The icons are redrawn after the service exists because getShuffleMode and
			// getRepeatMode can fall back to the service's modes.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());

		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; the audioService reference stays until onDestroy.
			audioServiceBoundFlag = false;
		}
	};
	/**
	 * True when the track resource arrays mark the playlist as expandable, so it comes from the
	 * playlist manager rather than being built in onCreate. It is kept across recreation in the
	 * saved state.
	 */
	private boolean playlistExpandable;
	/**
	 * Set only on a fresh launch that did not come from the notification; consumed once by
	 * whichever of the connection callback or refreshPlaylistAdapter runs first with both service
	 * and playlist present.
	 */
	private boolean autoStartPending;
	/**
	 * Set when the instance is retained across a configuration change and cleared again in
	 * onPause.
	 */
	private boolean restoringInstance;
	/**
	 * Refresh menu item, kept so its action view can be swapped for a progress spinner; null until
	 * the menu is built or when refresh is removed.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a request to show the refresh spinner that arrived before the menu existed;
	 * onCreateOptionsMenu applies it once refreshMenuItem is found.
	 */
	private boolean progressActionPending;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; saved and restored with the
	 * instance state.
	 */
	private boolean refreshActionVisible;
	/**
	 * The activity's playlist. It can be replaced by the service's instance on connect or by the
	 * manager's loaded or expanded list.
	 */
	private Playlist playlist;

	private AudioService audioService;
	private AudioCacheService audioCacheService;

	/**
	 * True while the track-info dialog is meant to be visible; its OK button and cancel clear it,
	 * and onPrepareDialog refuses to fill the dialog while it is false.
	 */
	boolean showingTrackInfo;
	/**
	 * The trackInfo strings are filled by showTrackInfo or applyTrackInfo, read by onPrepareDialog
	 * for dialog 2 and saved in the instance state, so a recreated activity can redraw the same
	 * dialog.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private View trackInfoView;
	/**
	 * Scroll offset of the info dialog, captured in onSaveInstanceState and reapplied after the
	 * description text is set.
	 */
	int trackInfoScrollY;
	/**
	 * Metadata task started by dialog 3; cancelled when that dialog is cancelled or the activity
	 * is destroyed.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Item whose info is being fetched. It is set before showDialog(3) so onPrepareDialog knows
	 * what to load, and it is parcelled so a rotation can resume the load.
	 */
	AudioItem pendingTrackItem;
	private AudioCallbacks trackInfoLoaderTask;
	private PlaylistSyncTask playlistSyncTask;

	private TextView totalTimeView;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Last text passed to setTrackTitle. It is saved with the instance state and compared with the
	 * no_track string to decide when a title may be overwritten or blanked.
	 */
	private String statusText;

	/**
	 * Index passed to AppInfo.getAppName for the share fallback text; -1 until onCreate fills it
	 * from AppInfo.getAppNameResId.
	 */
	int lastShownIndex = -1;
	/**
	 * Compared with an item uri by hasNewStatus; saved and restored under its own bundle key.
	 */
	volatile String lastBadHtml;

	/**
	 * Sound type of a pending ringtone request: 1 ringtone, 2 notification, 3 alarm, -1 none. The
	 * same number is used as the permission request code, so onRequestPermissionsResult can map it
	 * back.
	 */
	private int permissionRequestType = -1;
	/**
	 * Playlist index of the pending ringtone request, -1 when none. It survives the permission or
	 * settings round trip so the right item is used afterwards.
	 */
	private int permissionRequestPosition = -1;

	/**
	 * Re-read from PodcastPreferences on each onStart.
	 */
	private PlayerType streamType = PlayerType.STREAM;

	/**
	 * One toast is reused, so repeated toggles replace its text instead of queuing a new toast
	 * each time.
	 */
	private Toast toast = null;

	/**
	 * Default tint until applyToolbarColors replaces it with a theme or app color; used for the
	 * transport buttons, the time labels and active mode icons.
	 */
	private int toolbarColor = 0xdfffffff;
	private int swatchColor;
	/**
	 * Tint for the shuffle and repeat icons while their mode is off.
	 */
	private int swatchAccentColor = 0xdfffffff;

	/**
	 * True between onServiceConnected and unbinding.
	 */
	private boolean audioServiceBoundFlag = false;
	/**
	 * Set as soon as bindService is called, so onStart does not bind twice before the connection
	 * callback arrives; both flags are reset in onStop.
	 */
	private boolean bindRequested = false;
	/**
	 * The allow flags all start true and gate both the context-menu entries and their handlers.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	private boolean shareMenuAllowed = true;

	/**
	 * Each BlinkTimer tick flips currentTimeView between visible and invisible; the first tick
	 * hides it because blinkVisible starts false. It runs while playback is paused.
	 */
	private boolean blinkVisible = false;
	private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Created with the activity, so posts run on the main thread even when they come from a
	 * background task callback.
	 */
	private final Handler handler = new Handler();
	/**
	 * Pushes the service position into the seek bar and label once a second. It reschedules itself
	 * only while the service reports playing, so pausing or stopping ends the loop. A position of
	 * -1 shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};
	/**
	 * Display rotation captured in onCreate; -1 until then.
	 */
	private int displayRotation = -1;

	/**
	 * Track index from the launch intent's AutoPlayTrack extra, -1 when none; it is cleared once
	 * it has been acted on.
	 */
	private int autoPlayTrack = -1;

	/**
	 * These static helpers reset one field on the given activity and return the value they stored,
	 * so code outside the instance can clear that state in a single expression.
	 */
	static int clearAutoPlayTrack(Audio95277 audio) {
		audio.autoPlayTrack = -1;
		return -1;
	}

	static boolean clearAutoStart(Audio95277 audio) {
		audio.autoStartPending = false;
		return false;
	}

	static AudioCallbacks clearAudioCallbacks(Audio95277 audio) {
		audio.trackInfoLoaderTask = null;
		return null;
	}

	/**
	 * Routes to the private showTrackInfo, which does its UI work through the main-thread handler.
	 */
	static void showTrackInfo(Audio95277 audio, AudioItem item, ShoutcastInfo info) {
		audio.showTrackInfo(item, info);
	}

	static int clearPendingRequestType(Audio95277 audio) {
		audio.permissionRequestType = -1;
		return -1;
	}

	static int clearPendingPosition(Audio95277 audio) {
		audio.permissionRequestPosition = -1;
		return -1;
	}

	static int resetTrackInfoScroll(Audio95277 audio) {
		audio.trackInfoScrollY = 0;
		return 0;
	}

	static AudioItem clearPendingTrackItem(Audio95277 audio) {
		audio.pendingTrackItem = null;
		return null;
	}

	static TrackInfoTask clearTrackInfoTask(Audio95277 audio) {
		audio.trackInfoTask = null;
		return null;
	}

	@Override
	protected boolean isParentReachable() {
		// Asks the shared helper whether the "material" parent is reachable from this activity.
		return helper.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Parent class names come from a string-array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio95277_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected void setContentView() {
		// Inflates audio_main, which must contain the recycler, the music-controls stub and the ad
		// container looked up in onCreate.
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Obtained before anything else, because onStart registers receivers on it.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio95277_activity_title);

		// Replaces the stub with the music_controls layout. An inflated id of -1 leaves the root
		// with the id from its own layout, which onToolbarSwatchReady later looks up.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(-1);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Play and pause are cached in fields because updatePlayPauseButtons toggles their
		// visibility; each lookup is skipped when the field is already set.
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

		// Previous, next, shuffle and repeat are only wired to onClick and are not kept in fields.
		ImageButton b = null;
		b = (ImageButton) findViewById(R.id.prev);
		if (b != null) {
			b.setOnClickListener(this);
		}
		b = (ImageButton) findViewById(R.id.next);
		if (b != null) {
			b.setOnClickListener(this);
		}
		b = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (b != null) {
			b.setOnClickListener(this);
		}
		b = (ImageButton) findViewById(R.id.indicator_repeat);
		if (b != null) {
			b.setOnClickListener(this);
		}

		// Not null-checked; the layout must provide R.id.recycler. The adapter is attached later
		// by refreshPlaylistAdapter.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (lastShownIndex == -1) {
			// Filled only once; later onCreate calls keep the stored index.
			lastShownIndex = AppInfo.getAppNameResId(this);
		}

		// Restores the fields written by onSaveInstanceState under the same keys; the title view
		// is refilled right away when a status text was saved.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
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
			progressActionPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshActionVisible = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		boolean autoPlay = false;
		Intent intent = getIntent();
		if (intent != null) {
			if (savedInstanceState == null) {
				// AutoPlayTrack is read only on a fresh create, so a rotation does not replay the
				// track.
				autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			}
			autoPlay = intent.getBooleanExtra("fromNotification", false);
		}
		// Auto-start applies only to a fresh launch not started from the notification. Example:
		// with fromNotification true, autoStartPending stays false and the current playback is not
		// disturbed.
		autoStartPending = (savedInstanceState == null) && !autoPlay;

        // While the manager is already loading or expanding, no new request is sent; its broadcast
        // will deliver the playlist. On a fresh create the expandable flag is computed so the
        // refresh item shows, and the spinner appears when expansion is underway.
        if (Audio95277_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio95277_track_types,
                        R.array.Audio95277_track_files
                );
                refreshActionVisible = playlistExpandable;
            }

            if (Audio95277_PlaylistManager.isExpanding(this)) {
                enableRefreshAction();
            }
        }
        else {
            // Otherwise the resource arrays decide whether the playlist can be built here or must
            // be loaded through the manager.
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio95277_track_types,
                    R.array.Audio95277_track_files
            );

            if (!playlistExpandable) {
                // A non-expandable list is built synchronously from the four resource arrays
                // inside the asset folder, with modes taken from preferences and the class name as
                // its id, and handed straight to the adapter.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Audio95277/playlist_9";
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this,
                        R.array.Audio95277_track_files,
                        R.array.Audio95277_track_titles,
                        R.array.Audio95277_track_descriptions,
                        R.array.Audio95277_track_types);
                resourceBuilder.source = PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.id = this.getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistAdapter();
            }
            else {
                // An expandable list is loaded from its saved JSON file. With no info dialog
                // showing and no pending item, a maximum age of 86,400,000 ms (24 hours) is
                // passed; otherwise 0 is passed.
                refreshActionVisible = true;
                boolean needToRefreshPlaylist = !showingTrackInfo && (pendingTrackItem == null);
                loadPlaylist(needToRefreshPlaylist ? 86400000L : 0);
            }
        }

        // Hardware volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, contentAdContainer);

		// Display rotation is read once at creation.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// Passing WHITE makes applyToolbarColors take its colors from the toolbar theme.
		applyToolbarColors(Color.WHITE);
	}

	/**
	 * WHITE is treated as "no app color": toolbarColor then comes from the primary color of the
	 * toolbar theme when that attribute resolves, otherwise appColor is used. The accent becomes
	 * the theme's secondary color, with toolbarColor as the fallback. textColor and playingColor
	 * hold resource ids, not colors. Transport buttons and labels get toolbarColor; shuffle and
	 * repeat get the accent until their mode icons recolor them.
	 */
	private void applyToolbarColors(int appColor) {
		int playingColor;
		int textColor;

		if (appColor == Color.WHITE) {
			textColor = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (textColor != 0) {
				toolbarColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, textColor));
			}
		}
		else {
			toolbarColor = appColor;
		}
		swatchAccentColor = toolbarColor;

		playingColor = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (playingColor != 0) {
			swatchAccentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, playingColor), toolbarColor);
		}

		ImageView playIcon = (ImageView) findViewById(R.id.play);
		if (playIcon != null) {
			playIcon.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
		if (pauseIcon != null) {
			pauseIcon.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(toolbarColor);
		}
		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(toolbarColor);
		}
		ImageView prevIcon = (ImageView) findViewById(R.id.prev);
		if (prevIcon != null) {
			prevIcon.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextIcon = (ImageView) findViewById(R.id.next);
		if (nextIcon != null) {
			nextIcon.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null) {
			shuffleIcon.setColorFilter(swatchAccentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			repeatIcon.setColorFilter(swatchAccentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(toolbarColor);
		}
	}

	/**
	 * A real swatch color paints the controls bar; the primary color is then passed to
	 * applyToolbarColors, so a WHITE primary still falls back to the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int appColor, int primaryColor) {
		if (appColor != Color.WHITE) {
			swatchColor = appColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(swatchColor);
			}
		}

		applyToolbarColors(primaryColor);
	}

	/**
	 * Lowercases "Audio" and appends "_event", giving "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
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

	/**
	 * Binding happens once per start. bindRequested blocks a second bindService before the
	 * connection arrives, and the START intent carries player type 0.
	 */
	@Override
	public void onStart() {
		super.onStart();

		streamType = PodcastPreferences.getPlayerType(this);

		if (!audioServiceBoundFlag && !bindRequested) {
			bindRequested = true;
			Intent audioService = new Intent("com.mivorio.dev540689.app529331.audio.action.START", null, this, AudioService.class);
			audioService.putExtra("com.mivorio.dev540689.app529331.extra.PLAYER_TYPE", 0);
			bindService(audioService, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only while its field is null; onStop unregisters
		// it and nulls the field, so every start registers exactly one of each.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev540689.app529331.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev540689.app529331.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev540689.app529331.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev540689.app529331.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev540689.app529331.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev540689.app529331.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev540689.app529331.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev540689.app529331.Audio95277.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev540689.app529331.Audio95277.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev540689.app529331.Audio95277.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev540689.app529331.Audio95277.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev540689.app529331.Audio95277.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Refreshes the controls from whatever the service state is when the screen returns.
		updateSeekBar();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists are re-synced after a restart. If the manager finished
		// expanding, the expansion is requested again; if it finished saving, the saved file is
		// reloaded with a 24-hour maximum age.
		if (playlistExpandable) {
			AdManager.refresh();

            PlaylistStatus status = Audio95277_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onPause() {
		super.onPause();

		// The list scroll position and the playlist's state and index are written on each pause so
		// restoreListPosition can return to them.
		saveListPosition();
		restoringInstance = false;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		LinearLayout contentAdContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, contentAdContainer);
	}

	@Override
	public void onStop() {
		super.onStop();

		// The playlist is saved back through the manager unless the manager is already saving or
		// expanding, which avoids starting a second save over a running one.
		if (playlistExpandable && !Audio95277_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (playlistSyncTask != null) {
			playlistSyncTask.cancel(true);
			playlistSyncTask = null;
		}
		// Unbinding resets both flags so the next onStart binds again.
		if (audioServiceBoundFlag) {
			unbindService(audioServiceConnection);
			audioServiceBoundFlag = false;
			bindRequested = false;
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

		// Dropping the cached views forces setTrackTitle and updateSeekBar to look them up again
		// after the restart.
		trackTitleView = null;
		seekBar = null;
		// Stops the refresh spinner and clears any deferred spinner request.
		disableRefreshAction();
	}

	@Override
	public void onDestroy() {
		// A running metadata task is cancelled before the activity goes away.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the instance is being retained across a configuration change; onPause clears
		// the mark.
		restoringInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Keys here must match those read in onCreate. The pending item is written only when
		// present, so a restore reads null for it otherwise.
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is captured only while the info dialog is showing and its view exists;
		// otherwise no offset is written and onCreate falls back to 0.
		if (showingTrackInfo && (trackInfoView != null)) {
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
		outState.putBoolean("StartProgressWhenActionReady", progressActionPending);
		outState.putBoolean("NeedRefreshAction", refreshActionVisible);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Seeds the manager with a playlist that has folder, modes and id but no tracks added, then
	 * passes the resource ids, the JSON file name and a request to save after expanding. The
	 * result arrives as a PLAYLIST_EXPANDED broadcast; the spinner is shown meanwhile.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev540689.app529331.Audio95277.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio95277_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio95277/playlist_9";
        builder.source = PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = this.getClass().getName();
        Audio95277_PlaylistManager.setPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.FILES_RES_ID", R.array.Audio95277_track_files);
		intent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio95277_track_titles);
		intent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio95277_track_descriptions);
		intent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio95277_track_types);
		intent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.FILENAME", "Audio95277_playlist.json");
        intent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		enableRefreshAction();
	}

	/**
	 * Creates the adapter on first use and later only swaps its playlist, then scrolls back to the
	 * saved position.
	 */
	private void refreshPlaylistAdapter() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio95277));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();

		// Auto-play here starts only when the service is stopped, or paused on a different
		// playlist. Example: if the service is playing another playlist, it is neither stopped nor
		// paused, so nothing starts, yet both flags are still cleared.
		if ((playlist != null) && (audioService != null)) {
			if (autoPlayTrack >= 0) {
				boolean startPlaying = audioService.isStopped();
				if (!startPlaying && audioService.isPaused()) {
					boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
					startPlaying = !isSame;
				}
				if (startPlaying) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoStartPending = false;
			} else if (autoStartPending) {
				boolean startPlaying = audioService.isStopped();
				if (!startPlaying && audioService.isPaused()) {
					boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
					startPlaying = !isSame;
				}
				if (startPlaying) {
					playTrackAt(0);
				}
				autoStartPending = false;
			}
		}
	}

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }

        playTrackAt(position);

		// The return values of these two calls are not used; the analytics event is sent with
		// fixed labels.
		getEventName();
		getActivityTitleForAnalytics();
		Analytics.trackEvent("Audio", "Play", "Audio95277");
    }

	/**
	 * Moves the playlist's current index first, so the playlist handed to the service already
	 * points at the chosen track. Nothing is sent when the adapter has no item at that index or
	 * the service is not yet bound.
	 */
	private void playTrackAt(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(index) : null;
		if ((item != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 0;
			audioService.setCachingEnabled(false);

			// The play intent uses the service's own play action and carries the track index.
			Intent audioService = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			audioService.putExtra("com.mivorio.dev540689.app529331.extra.TRACK_INDEX", index);

			startService(audioService);

			// Clearing the cached title view lets updateSeekBar replace the title with the new
			// track's text.
			trackTitleView = null;
			if (!audioServiceBoundFlag) {
				bindRequested = true;
				// When not yet bound, the same intent is used to bind, and the connection callback
				// refreshes the controls.
				bindService(audioService, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

    private SharedPreferences getPrefs() {
        // A private preferences file shared by the repeat and shuffle settings; list position uses
        // the activity's own preferences instead.
        return getSharedPreferences("com.mivorio.dev540689.app529331.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and to the local playlist, redraws the icon, persists the
     * mode name synchronously with commit, and shows a toast only for a non-empty message. Menu
     * callers pass null, so they get no toast.
     */
    private void setRepeatMode(RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences sp = getPrefs();
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * The local list reshuffles when shuffle is chosen. The service's list is reshuffled only when
     * its order differs from ours, or when there is no local playlist. Example: after the service
     * adopted our instance in onServiceConnected, the two share an order after our shuffle, so it
     * is not shuffled a second time.
     */
    private void setShuffleMode(ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                boolean serviceHasNewOrder = playlist != null ? !serviceList.hasSameOrder(playlist) : true;
                if (serviceHasNewOrder) {
                    serviceList.shuffle();
                }
            }
        }

        this.updateShuffleIcon(mode);

        SharedPreferences sp = getPrefs();
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Preferences win. getSavedRepeatMode returns null only when no preferences object is
     * available; then the playlist and, failing that, the service supply the mode, defaulting to
     * OFF.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			}
			else {
				repeatMode = (audioService != null) ? audioService.getRepeatMode() : RepeatMode.OFF;
			}
        }

        return repeatMode;
    }

    /**
     * Same precedence as getRepeatMode, defaulting to SEQUENTIAL when neither a playlist nor a
     * service exists.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = getSavedShuffleMode();
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			}
			else {
				shuffleMode = (audioService != null) ? audioService.getShuffleMode() : ShuffleMode.SEQUENTIAL;
			}
        }

        return shuffleMode;
    }

    private RepeatMode getSavedRepeatMode() {
        RepeatMode result = null;

        SharedPreferences sp = getPrefs();
        if (sp != null) {
            // The stored name must be a RepeatMode constant, since valueOf throws
            // IllegalArgumentException otherwise; setRepeatMode writes only constant names.
            String mode = sp.getString("REPEAT_MODE", RepeatMode.OFF.name());
            result = RepeatMode.valueOf(mode);
        }
        return result;
    }

    private ShuffleMode getSavedShuffleMode() {
        ShuffleMode result = null;

        SharedPreferences sp = getPrefs();
        if (sp != null) {
            // The stored name is parsed with valueOf, which throws for a string that is not a
            // ShuffleMode constant.
            String mode = sp.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
            result = ShuffleMode.valueOf(mode);
        }
        return result;
    }

	/**
	 * Scrolls to the index stored by saveListPosition, or to 0 when none was saved.
	 */
	private void restoreListPosition() {
		SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
		if (pref != null) {
			int listPos = pref.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listPos);
			}
		}
	}

	private void saveListPosition() {
		if (layoutManager != null) {
			// The first fully visible row is saved; when no row is fully visible, as with an empty
			// list, NO_POSITION is replaced by 0.
			int listPos = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listPos == RecyclerView.NO_POSITION) {
				listPos = 0;
			}
			SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
			if (pref != null) {
				SharedPreferences.Editor ed = pref.edit();
				if (ed != null) {
					ed.putInt("listIndex", listPos);
					// The playlist's state and current index are stored alongside the scroll
					// index.
					if (playlist != null) {
						ed.putString("playerState", playlist.playbackState.name());
						ed.putInt("currentTrack", playlist.getCurrentIndex());
					}
					ed.commit();
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share is pinned to the action bar with its icon when allowed, otherwise removed.
        if (shareMenuAllowed) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
		// The refresh item is kept only when refreshActionVisible; a spinner request made before
		// the menu existed is applied now.
		if (refreshActionVisible) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressActionPending) {
				enableRefreshAction();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

        // Delegates to the parent's three-argument variant, which receives the inflater as well.
        return super.onCreateOptionsMenu(inflater, menu, true);
	}

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                // Any mode other than SEQUENTIAL checks the "on" entry.
                int id = (getShuffleMode() == ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem child = submenu.findItem(id);
                if (child != null) {
                    child.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                // Defaults to the off entry; the switch picks the entry for the current mode.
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
                }
                MenuItem child = submenu.findItem(id);
                if (child != null) {
                    child.setChecked(true);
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
		// The message prefers the service's now-playing text when it has a track and the text is
		// not the no_track string, followed by the item's uri when the item shows its URL. Without
		// a service track it uses the local current item; an empty result falls back to the app
		// name.
		case R.id.share:
			{
				String message = "";
				boolean hasAudioService = (audioService != null) && audioService.hasTrack();
				if (hasAudioService) {
					String title = audioService.getNowPlayingText();
					if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
						message = getString(R.string.listening_to, title);
					}
					else {
						message = "";
					}
					AudioItem playingItem = audioService.getCurrentItem();
					if ((playingItem != null) && playingItem.showsUrl()) {
						if (message.length() > 0) {
							message += " ";
						}
						message += playingItem.uri;
					}
				}
				else if (playlist != null) {
				    if (playlist.getCurrentIndex() != -1) {
					    message = getNowPlayingText(playlist.getCurrentItem());
				    }
				}
				if (message.length() == 0) {
					message = getString(R.string.listening_to, AppInfo.getAppName(this, lastShownIndex));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(intent);
			}
			handled = true;
			break;
		case R.id.refresh:
			{
				// The scroll position is saved before the list is rebuilt by expansion.
				saveListPosition();
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Audio", "Refresh", "Audio95277");
			}
			handled = true;
			break;
		case R.id.stop:
			{
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			handled = true;
			break;
        // Shuffle items return false, so after the mode changes the item is also passed to the
        // parent handler.
        case R.id.shuffle_mode_off:
            setShuffleMode(ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(ShuffleMode.SHUFFLE, null);
            handled = false;
            break;
        // Repeat items count as handled only when a playlist exists; otherwise they go to the
        // parent handler.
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
		}

		if (handled) {
			return handled;
		}
		return super.onOptionsItemSelected(item);
	}

    private boolean isPlayingCurrentPlaylist() {
        // True only when both exist and the service holds the same playlist as this activity.
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Each entry's group id names the action and its item id carries the playlist index, which
     * onContextItemSelected reads back. Track info is offered only for a real item; the ringtone
     * entry also needs telephony.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu contextMenu, int index) {
        if ((playlist != null) && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
			}
			else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneAllowed && hasTelephony()) {
				contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
            if (shareAllowed) {
				contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
			}
        }
    }

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result = true;

		int index = item.getItemId();
		// An item id of -1 carries no playlist index and goes straight to the parent handler.
		if (index != -1) {
			Intent intent;

			switch (item.getGroupId()) {
                // Sound groups 1 to 3 go to the storage-permission step when settings are
                // writable; otherwise they first ask the user to grant write-settings access.
                case 1:
					if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(1, index);
                            break;
                        }
                        requestWriteSettingsForSound(1, index);
                    }
                    break;
                case 2:
					if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(2, index);
                            break;
                        }
                        requestWriteSettingsForSound(2, index);
                    }
                    break;
                case 3:
					if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(3, index);
                            break;
                        }
                        requestWriteSettingsForSound(3, index);
                    }
                    break;
                // Shares the selected item's text, falling back to the app name when it is empty;
                // a missing item or playlist shows an error toast instead.
                case 4:
					if (shareAllowed) {
                        intent = null;
                        if (playlist != null) {
                            AudioItem itemAt = playlist.getItem(index);
                            if (itemAt != null) {
								String message = this.getNowPlayingText(itemAt);
								if (message.length() == 0) {
									message = getString(R.string.listening_to, AppInfo.getAppName(this, lastShownIndex));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, message);
							} else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}

					break;
				// Stores the item and opens progress dialog 3; onPrepareDialog then starts the
				// metadata load for it.
				case 6:
					if (playlist != null) {
						AudioItem itemAt = playlist.getItem(index);
						if (itemAt != null) {
							pendingTrackItem = itemAt;
							showDialog(3);
						}
					}
					break;
				// Downloads a non-live, downloadable item and plays it afterwards. The play intent
				// names the track index, player type, playlist id, manager prefix and title, and
				// embeds a PendingIntent that reloads the saved playlist. Fresh IdGenerator
				// request codes keep each PendingIntent distinct.
				case 11:
					if (playlist != null) {
						AudioItem itemAt = playlist.getItem(index);
						if ((itemAt != null) && (itemAt.isDownloadable() && !itemAt.type.isLiveStream())) {
							int requestCode = IdGenerator.next();
							Intent playIntent;
							PendingIntent pendingIntent;

							Playlist list = playlist;

							String title = itemAt.title;
							playIntent = new Intent("com.mivorio.dev540689.app529331.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.mivorio.dev540689.app529331.extra.TRACK_INDEX", index);
							playIntent.putExtra("com.mivorio.dev540689.app529331.extra.PLAYER_TYPE", 0);
							if (list != null) {
								playIntent.putExtra("com.mivorio.dev540689.app529331.extra.PLAYLIST_ID", list.id);
							}
							playIntent.putExtra("com.mivorio.dev540689.app529331.extra.PLAYLIST_MANAGER_PREFIX", Audio95277_PlaylistManager.getActionPrefix());

							if ((title != null) && (!title.isEmpty())) {
								playIntent.putExtra("com.mivorio.dev540689.app529331.extra.TITLE", title);
							}
							Intent loadIntent = Audio95277_PlaylistManager.createLoadIntent(this, "Audio95277_playlist.json");
							playIntent.putExtra("com.mivorio.dev540689.app529331.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

							pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
							if (pendingIntent != null) {
								// With the cache service bound the download starts directly;
								// otherwise the cache service is started with a download intent
								// carrying the uri and the autoplay intent.
								if (audioCacheService != null) {
									audioCacheService.startDownload(itemAt.uri, false, true, pendingIntent);
								}
								else {
									intent = new Intent("com.mivorio.dev540689.app529331.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.mivorio.dev540689.app529331.extra.FROM_URI", itemAt.uri);
									intent.putExtra("com.mivorio.dev540689.app529331.extra.AUTOPLAY", true);
									intent.putExtra("com.mivorio.dev540689.app529331.extra.AUTOPLAY_INTENT", pendingIntent);
									startService(intent);
								}

								getEventName();
								getActivityTitleForAnalytics();
								Analytics.trackEvent("Audio", "Play", "Audio95277");
							}
							else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				// Same download path without autoplay.
				case 12:
					if (playlist != null) {
						AudioItem itemAt = playlist.getItem(index);
						if ((itemAt != null) && (itemAt.isDownloadable() && !itemAt.type.isLiveStream())) {
							if (audioCacheService != null) {
								audioCacheService.downloadFile(itemAt.uri);
							}
							else {
								intent = new Intent("com.mivorio.dev540689.app529331.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev540689.app529331.extra.FROM_URI", itemAt.uri);
								intent.putExtra("com.mivorio.dev540689.app529331.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				// Cancelling needs the bound cache service; without it nothing happens.
				case 13:
					if ((playlist != null) && (audioCacheService != null)) {
						AudioItem itemAt = playlist.getItem(index);
						if (itemAt != null) {
							audioCacheService.cancelDownload(itemAt.uri);
						}
					}
					break;
				case 14:
					playTrackAt(index);

					getEventName();
					getActivityTitleForAnalytics();
					Analytics.trackEvent("Audio", "Play", "Audio95277");
					break;
				case 15:
					playTrackAt(index);

					getEventName();
					getActivityTitleForAnalytics();
					Analytics.trackEvent("Audio", "Play", "Audio95277");
					break;
				// Pause and stop act only when the item is the current track of the playlist the
				// service is playing.
				case 16:
					if (audioService != null) {
						boolean canDoAction = false;
						if (playlist != null) {
							canDoAction = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
						}
						if (canDoAction) {
							audioService.playerType = 0;
							audioService.setCachingEnabled(false);
							intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				case 17:
					if (audioService != null) {
						boolean canDoAction = false;
						if (playlist != null) {
							canDoAction = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
						}
						if (canDoAction) {
							audioService.playerType = 0;
							audioService.setCachingEnabled(false);
							intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				// Restart seeks to 0 when the item is current and resets the stored progress when
				// the cache service is bound. For another item only the stored progress is reset.
				// Either change redraws the list.
				case 18:
					{
						boolean needsRefresh = false;
						if (audioService != null) {
							if (playlist != null) {
								boolean canDoAction = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
								if (canDoAction) {
									audioService.playerType = 0;
									audioService.setCachingEnabled(false);
									audioService.seekTo(0);
									if (audioCacheService != null) {
										audioCacheService.setItemProgress(playlist.getItemUri(index), 0);
									}
									needsRefresh = true;
								} else if (audioCacheService != null) {
									audioCacheService.setItemProgress(playlist.getItemUri(index), 0);
									needsRefresh = true;
								}
								if (needsRefresh) {
									RecyclerView.Adapter playlistAdapter = recyclerView.getAdapter();
									if (playlistAdapter != null) {
										playlistAdapter.notifyDataSetChanged();
									}
								}
							}
						}
					}
					break;
				// Deletes the cached file directly or through a DELETE intent to the cache
				// service.
				case 19:
					if (playlist != null) {
						AudioItem itemAt = playlist.getItem(index);
						if (itemAt != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCachedFile(itemAt.uri);
							}
							else {
								intent = new Intent("com.mivorio.dev540689.app529331.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev540689.app529331.extra.FROM_URI", itemAt.uri);
								startService(intent);
							}
						}
					}
					break;
				default:
					result = super.onContextItemSelected(item);
					break;
			}
		}
		else {
			result = super.onContextItemSelected(item);
		}
		return result;
	}

	/**
	 * The type and position are stored first, so the rationale dialog and
	 * onRequestPermissionsResult can finish the job. Without storage permission it either explains
	 * first or requests directly, using the type as request code, and returns. With permission it
	 * maps 1, 2 and 3 to ringtone, notification and alarm and clears the pending request.
	 */
	private void setSoundWithPermission(int type, int position) {
		permissionRequestType = type;
		permissionRequestPosition = position;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Requests with the stored type as request code; either dismissal
								// path clears the pending request.
								ActivityCompat.requestPermissions(Audio95277.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								permissionRequestType = -1;
								permissionRequestPosition = -1;
								break;
							default:
								permissionRequestType = -1;
								permissionRequestPosition = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						permissionRequestType = -1;
						permissionRequestPosition = -1;
					}
				});
			}
			else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
			return;
		}

		switch (type) {
			case 1:
				setRingtoneFromItem(position, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setRingtoneFromItem(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setRingtoneFromItem(position, RingtoneManager.TYPE_ALARM);
				break;
		}

		permissionRequestType = -1;
		permissionRequestPosition = -1;
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Request codes 1 to 3 match the sound types and use the stored position. A denial or an empty
	 * result array sets nothing. The pending request is cleared in every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		switch (requestCode) {
			case 1: {
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtoneFromItem(permissionRequestPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtoneFromItem(permissionRequestPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtoneFromItem(permissionRequestPosition, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}

		permissionRequestType = -1;
		permissionRequestPosition = -1;
	}

	/**
	 * The positive button opens the system write-settings screen for this package with request
	 * code 50; onActivityResult rechecks and resumes with the stored type and position.
	 */
	private void requestWriteSettingsForSound(int type, int position) {
		permissionRequestType = type;
		permissionRequestPosition = position;

		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent writeIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						writeIntent.setData(Uri.parse("package:com.mivorio.dev540689.app529331"));
						startActivityForResult(writeIntent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						permissionRequestType = -1;
						permissionRequestPosition = -1;
						break;
					default:
						permissionRequestType = -1;
						permissionRequestPosition = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				permissionRequestType = -1;
				permissionRequestPosition = -1;
			}
		});
	}

	private boolean canWriteSettings() {
		boolean result = true;
		// Before API 23 (M) writing system settings needs no runtime grant, so the result stays
		// true.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	/**
	 * The task and pending item are cleared at once. The dialog work is posted to the main-thread
	 * handler, because callers may be task callbacks. All fields are filled before showDialog(2),
	 * since onPrepareDialog reads them.
	 */
	private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {

		trackInfoTask = null;
		pendingTrackItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					// Only an info object other than the shared empty instance, compared by
					// reference, adds a stream section. Its song title goes after two line
					// separators under the item title.
					if ((info != null) && (info != ShoutcastInfo.empty())) {
						String lineFeed = System.getProperty("line.separator");

						if (info.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + lineFeed + lineFeed + info.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineFeed
								+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineFeed
								+ getString(R.string.metadata_peak_listeners, info.peakListeners) + lineFeed
								+ getString(R.string.metadata_max_listeners, info.maxListeners) + lineFeed + getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are blanked, so their sections are hidden, and the
					// scroll resets to the top.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2);

					hasNewStatus(item.uri);
				}
			});
		}
	}

	/**
	 * True when the status is non-null and differs from lastBadHtml. Example: with lastBadHtml
	 * null, any non-null uri gives true.
	 */
	private boolean hasNewStatus(String status) {

		boolean result = (status != null) && !status.equals(lastBadHtml);

		return result;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			// The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
			// onSaveInstanceState can read its scroll; OK and cancel both clear showingTrackInfo.
			case 2: {
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);

				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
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
			}
			break;
			// An indeterminate progress dialog. Cancelling it, while a task exists, cancels the
			// task and removes the dialog so the next showDialog(3) builds a fresh one.
			case 3: {
				ProgressDialog pd;
				dialog = pd = new ProgressDialog(this);
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {

						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(3);
						}
					}
				});
			}
			break;
			default: {
				dialog = super.onCreateDialog(id);
			}
			break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {

		super.onPrepareDialog(id, dialog);

		switch (id) {
			case 2: {
				// Nothing is filled unless the dialog should be showing and its view exists.
				if ((!showingTrackInfo) || (trackInfoView == null)) {
					break;
				}

				TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (title != null) {
					if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
						title.setText(trackInfoTitle);
					} else {
						title.setText(getString(R.string.track_has_no_title));
					}
				}
				// Each section, made of heading, divider and text, is shown with its text when the
				// value is non-empty and hidden entirely otherwise.
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				text = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				text = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoYear);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				text = (TextView) trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoDescription);
						text.setVisibility(View.VISIBLE);

						// The saved offset is applied in a post so it runs after the new text has
						// been laid out.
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
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
			}
			break;
			case 3: {
				// Starts the load for the pending item. For a live stream whose uri passes
				// hasNewStatus, a RemoteMetadataTask fetches it by uri; otherwise the dialog shows
				// at once with empty info.
				if (pendingTrackItem != null) {
					AudioItem item = pendingTrackItem;
					if (item.type.isLiveStream()) {
						boolean isNew = hasNewStatus(item.uri);
						if (isNew) {
							pendingTrackItem = item;
							Audio95277MetadataListener loadCallbacks = new Audio95277MetadataListener(this, item);
							RemoteMetadataTask task = new RemoteMetadataTask(loadCallbacks);
							trackInfoTask = task;
							task.execute(new String[]{item.uri});
						}
						else {
							showTrackInfo(item, ShoutcastInfo.empty());
						}
					} else {
						pendingTrackItem = item;
						Audio95277TrackInfoLoadedCallback loadCallbacks = new Audio95277TrackInfoLoadedCallback(this, item);
						// Assets are opened relative to the playlist folder, or the default folder
						// when there is no playlist. Example: folder "Audio95277/playlist_9" and
						// uri "a.mp3" give "Audio95277/playlist_9/a.mp3".
						if (item.isAsset()) {
							AssetMetadataTask task = new AssetMetadataTask(loadCallbacks);
							trackInfoTask = task;
							try {
								String path = item.uri;
								String folder = (playlist != null) ? playlist.folder : "Audio95277/playlist_9";
								if ((folder != null) && !"".equals(folder)) {
									path = folder + "/" + path;
								}
								AssetFileDescriptor afd = getAssets().openFd(path);
								task.execute(new AssetFileDescriptor[]{afd});
							}
							catch (IOException e) {
								e.printStackTrace();
								trackInfoTask = null;
								pendingTrackItem = null;
								if (handler != null) {
									handler.post(new Audio95277TrackInfoFallback(this, item));
								}
							}
						}
						else {
							// Other items are read through FileInfoTask by uri.
							FileInfoTask task = new FileInfoTask(loadCallbacks);
							trackInfoTask = task;
							task.execute(new String[]{item.uri});
						}
					}
				} else {
					// With no pending item, as after a restore without one, an error runnable is
					// posted.
					if (handler != null) {
						handler.post(new Audio95277TrackInfoErrorRunnable(this));
					}
				}
				break;
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch (requestCode) {
			// Return from the write-settings screen. If access is now granted and a request is
			// pending, the storage-permission step resumes; otherwise the request is dropped.
			case 50: {
				if (canWriteSettings()) {
					if ((permissionRequestType != -1) && (permissionRequestPosition != -1)) {
						setSoundWithPermission(permissionRequestType, permissionRequestPosition);
					}
				}
				else {
					permissionRequestType = -1;
					permissionRequestPosition = -1;
				}
				break;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	private boolean hasTelephony() {
		boolean result = false;

		// A missing TelephonyManager counts as telephony present; otherwise any phone type other
		// than NONE does.
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (tm == null) {
			result = true;
		}
		else {
			int phoneType = tm.getPhoneType();
			result = phoneType != TelephonyManager.PHONE_TYPE_NONE;
		}

		return result;
	}

	/**
	 * Checks run in order: storage mounted, playlist present, valid index, not a live stream, and
	 * telephony when a ringtone is requested. Only then is SetRingtoneService started with the
	 * item, folder and sound type.
	 */
	private void setRingtoneFromItem(int index, int type) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent setRintoneIntent = new Intent(this, SetRingtoneService.class);
					setRintoneIntent.putExtra("com.mivorio.dev540689.app529331.SetRingtoneService.AUDIO_ITEM", item);
					setRintoneIntent.putExtra("com.mivorio.dev540689.app529331.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					setRintoneIntent.putExtra("com.mivorio.dev540689.app529331.SetRingtoneService.RINGTONE_TYPE", type);
					startService(setRintoneIntent);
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
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	private String getSoundTypeName(int type) {
		String result;

		// Only the three RingtoneManager types used by this class are accepted; any other value
		// throws.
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
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return result;
	}

	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			return true;
		}
		return false;
	}

	/**
	 * Builds a "listening to" line. Example: title "Song", artist "A", no album, year "1999" gives
	 * "Song (A, 1999)", followed by the uri when the item shows its URL. An item without a title
	 * uses its uri, and a null item yields an empty source.
	 */
	private String getNowPlayingText(AudioItem item) {
		String sourceTitle = "";
		if (item != null) {
			String title = item.title;
			if ((title != null) && (title.length() > 0)) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);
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
				sourceTitle = title;
				if (item.showsUrl()) {
					if (sourceTitle.length() > 0) {
						sourceTitle += " ";
					}
					sourceTitle += item.uri;
				}
			} else {
				String name = item.uri;
				if ((name != null) && (name.length() > 0)) {
					sourceTitle = item.uri;
				}
			}
		}
		String message = this.getString(R.string.listening_to, sourceTitle);

		return message;
	}

	@Override
	public void onClick(View view) {

		if (view != null) {

			int id = view.getId();
			// Play hands the service this playlist and asks it to play the playlist's current
			// index, or 0 when there is no playlist.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 0;

					Intent audioService = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
					int storedIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					audioService.putExtra("com.mivorio.dev540689.app529331.extra.TRACK_INDEX", storedIndex);

					audioService.putExtra("com.mivorio.dev540689.app529331.extra.PLAYER_TYPE", 0);
					startService(audioService);

					getEventName();
					getActivityTitleForAnalytics();
					Analytics.trackEvent("Audio", "Play", "Audio95277");
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev) {
				// When the service plays this playlist, previous and next go to the service.
				// Otherwise only the local index moves and the list redraws, without starting
				// playback.
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter playlistAdapter = recyclerView.getAdapter();
						if (playlistAdapter != null) {
							playlistAdapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else {
					if (playlist != null) {
						playlist.advance(AdvanceReason.MANUAL);
						RecyclerView.Adapter playlistAdapter = recyclerView.getAdapter();
						if (playlistAdapter != null) {
							playlistAdapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
            else if (id == R.id.indicator_shuffle) {
                ShuffleMode mode = getShuffleMode();
                if (mode == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
                RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
		}
	}

	/**
	 * Swaps the refresh item for a progress view; before the menu exists it records the request in
	 * progressActionPending instead.
	 */
	private void enableRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress_action);
			progressActionPending = false;
		}
		else {
			progressActionPending = true;
		}
	}

	/**
	 * Restores the normal refresh icon and drops any deferred spinner request.
	 */
	private void disableRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		progressActionPending = false;
	}

	/**
	 * The seek bar is looked up on every call because onStop drops it. The controls are live only
	 * while the service plays this playlist; otherwise everything resets to "0:00" and no_track,
	 * and the list redraws.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if ((audioService != null) && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is replaced only when no title view is cached, no status exists,
					// or the status is still the no_track text, so newer broadcast text is kept.
					if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
						String title = audioService.getNowPlayingText();
						setTrackTitle(title);
					}
					// A position or duration of -1 is shown as "0:00"; the one-second updater is
					// scheduled only while playing.
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTime(TimeFormatter.format(duration));
					}
					else {
						setTotalTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

						// Only user drags seek, and only for this playlist; the label follows the
						// thumb either way.
						if (fromUser) {

							if (audioService != null) {
								if (isPlayingCurrentPlaylist()) {
									audioService.seekTo(progress);
								}
								setCurrentTime(TimeFormatter.format(progress));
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
			}
			else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTimeBlink();
				RecyclerView.Adapter playlistAdapter = recyclerView.getAdapter();
				if (playlistAdapter != null) {
					playlistAdapter.notifyDataSetChanged();
				}
			}
		}
	}

    /**
     * The manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMilliSecs) {
        Intent intent = new Intent("com.mivorio.dev540689.app529331.Audio95277.PlaylistManager.action.LOAD", null, this, Audio95277_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.FILENAME", "Audio95277_playlist.json");
        intent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(intent);
    }

	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev540689.app529331.Audio95277.PlaylistManager.action.SAVE", null, this, Audio95277_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.FILENAME", "Audio95277_playlist.json");
        // The playlist is placed in the manager's static slot before the SAVE intent starts, so
        // the service has the list to save.
        Audio95277_PlaylistManager.setPlaylist(playlist);
		startService(intent);
	}

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only when playing this playlist; exactly one of the two buttons
        // is visible whenever both exist.
        boolean isPlaying = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIcon(ShuffleMode mode) {
        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            // Shuffle on keeps the current drawable and tints it with toolbarColor; any other mode
            // resets the drawable and uses the accent tint.
            switch (mode) {
                case SHUFFLE:
                    shuffleIcon.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(swatchAccentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIcon(RepeatMode mode) {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            switch (mode) {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(swatchAccentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The later setColorFilter call replaces this one, so ALL_TRACKS ends up
                    // tinted with toolbarColor.
                    repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(swatchAccentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

	private void showToast(String message) {
		if ((message != null) && (message.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void setTotalTime(String message) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(message);
		}
	}

	private void setCurrentTime(String message) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(message);
		}
	}

	/**
	 * statusText is recorded even when the view is missing, so the text is still saved and
	 * restored.
	 */
	private void setTrackTitle(String  message) {
		statusText = message;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(message);
		}
	}

	private void stopTimeBlink() {
		// Blinking stops with the label visible so it never stays hidden; nothing happens before
		// the label has been looked up.
		if ((timeBlinker != null) && (currentTimeView != null)) {
			timeBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * True only with the cache service bound, a non-empty path and an existing file at the cache
	 * service's path for it.
	 */
	static boolean isCachedFilePresent(Audio95277 audio, String path) {
		return (audio.audioCacheService != null) && (path != null) && (path.length() > 0)
				&& new File(audio.audioCacheService.getItemPath(path)).exists();
	}

	/**
	 * Same field formatting as showTrackInfo, applied directly without the handler, the dialog or
	 * a scroll reset.
	 */
	static void applyTrackInfo(Audio95277 audio, AudioItem item, ShoutcastInfo info) {
		if ((info != null) && (info != ShoutcastInfo.empty())) {
			String lineFeed = System.getProperty("line.separator");
			if (info.getSongTitle().length() > 0) {
				audio.trackInfoTitle = item.title + lineFeed + lineFeed + info.getSongTitle();
			} else {
				audio.trackInfoTitle = item.title;
			}
			audio.trackInfoShoutcast = audio.getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineFeed
					+ audio.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineFeed
					+ audio.getString(R.string.metadata_peak_listeners, info.peakListeners) + lineFeed
					+ audio.getString(R.string.metadata_max_listeners, info.maxListeners) + lineFeed + audio.getString(R.string.metadata_bitrate, info.bitrate);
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
	 * Looks up the seek bar when it is not cached, then shows position 0.
	 */
	static void resetSeekBar(Audio95277 audio) {
		if (audio.seekBar == null) {
			audio.seekBar = (SeekBar) audio.findViewById(R.id.seekbar);
		}
		if (audio.seekBar != null) {
			audio.seekBar.setProgress(0);
		}
		audio.setCurrentTime("0:00");
	}

	static void startTimeBlink(Audio95277 audio) {
		if (audio.timeBlinker != null) {
			audio.timeBlinker.start();
		}
	}

	/**
	 * If the service holds an unrelated playlist, it returns without touching the service. For a
	 * related but unequal one, the loaded list takes the service's index when that index still
	 * holds the current item; otherwise it searches for the item, then its uri. Example: item
	 * found at 5 in the loaded list sets index 5. The service's state is copied and the list
	 * handed over.
	 */
	static void syncServicePlaylist(Audio95277 audio, Playlist loadedPlaylist) {
		if ((audio.audioService != null) && (loadedPlaylist != null)) {
			Playlist playingPlaylist = audio.audioService.getPlaylist();
			if (playingPlaylist != null) {
				if (!playingPlaylist.isEqualTo(audio.playlist)) {
					if (!playingPlaylist.isSamePlaylist(loadedPlaylist)) {
						return;
					}
					int trackIndex = playingPlaylist.getCurrentIndex();
					if ((trackIndex == -1) || !AudioItem.areSame(playingPlaylist.getItem(trackIndex), audio.audioService.getCurrentItem())) {
						AudioItem currentItem = audio.audioService.getCurrentItem();
						if (currentItem != null) {
							trackIndex = loadedPlaylist.indexOf(currentItem);
							if (trackIndex == -1) {
								trackIndex = loadedPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							trackIndex = -1;
						}
					}
					if (loadedPlaylist.isValidIndex(trackIndex)) {
						loadedPlaylist.setCurrentIndex(trackIndex);
					}
				}
				loadedPlaylist.playbackState = audio.audioService.getPlaybackState();
			}
			audio.audioService.setPlaylist(loadedPlaylist);
			audio.audioService.playerType = 0;
		}
	}

	/**
	 * Redraws both mode icons from the resolved modes.
	 */
	static void updateModeIndicators(Audio95277 audio) {
		audio.updateShuffleIcon(audio.getShuffleMode());
		audio.updateRepeatIcon(audio.getRepeatMode());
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

	/**
	 * Every broadcast is ignored unless the service is playing this activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			if ("com.mivorio.dev540689.app529331.broadcast.STATE_CHANGED".equals(action)) {
				String extra = intent.getStringExtra("com.mivorio.dev540689.app529331.extra.STATE");
				intent.getIntExtra("com.mivorio.dev540689.app529331.extra.PLAYER_TYPE", 0);

				// The state extra must name a PlaybackState constant; valueOf throws for a null or
				// unknown name.
				PlaybackState state = PlaybackState.valueOf(extra);
				switch (state) {
				// Preparing shows the new title and the pause button and resets the time to
				// "0:00".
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
					// Stopped resets the position and blanks the title unless it already reads
					// no_track.
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					updatePlayPauseButtons(false);
					stopTimeBlink();
					if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				case Playing:
					// Playing runs updateSeekBar, which also restarts the one-second position
					// updater.
					updateSeekBar();
					updatePlayPauseButtons(true);
					stopTimeBlink();
					break;
				case Paused:
					updatePlayPauseButtons(false);
					if (timeBlinker != null) {
						timeBlinker.start();
					}
					break;
				default:
					break;
				}

				// The list is redrawn after every state change so rows can reflect the new state.
				RecyclerView.Adapter playlistAdapter = recyclerView.getAdapter();
				if (playlistAdapter != null) {
					playlistAdapter.notifyDataSetChanged();
				}
				return;
			}
			if ("com.mivorio.dev540689.app529331.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position defaults to 0 when the extra is missing; nothing happens before
					// the seek bar is found.
					int position = intent.getIntExtra("com.mivorio.dev540689.app529331.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
				return;
			}
			if ("com.mivorio.dev540689.app529331.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev540689.app529331.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track. While the service is stopped and a real title is
				// shown, the title is blanked instead.
				if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
					nowPlayingText = getString(R.string.no_track);
				}
				else if ((audioService != null)
				        && (audioService.getPlaybackState() == PlaybackState.Stopped)
				        && (statusText != null)
				        && !statusText.equals(getString(R.string.no_track))) {
					nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);
				return;
			}
			if ("com.mivorio.dev540689.app529331.broadcast.TRACK_CHANGED".equals(action)) {
				return;
			}
			if ("com.mivorio.dev540689.app529331.broadcast.ERROR".equals(action)) {
				// An error message replaces the track title when present.
				String message = intent.getStringExtra("com.mivorio.dev540689.app529331.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
				return;
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Registered in onStart for the ringtone-set and error actions; neither branch changes any
	 * state.
	 */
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

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.mivorio.dev540689.app529331.Audio95277.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: true when the service has no playlist
                // or holds the one this activity had before.
                boolean needsServiceUpdate = (audioService != null)
                        && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                // The loaded list takes the modes resolved from preferences, so a reload does not
                // reset shuffle or repeat.
                Playlist loadedPlaylist = Audio95277_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    loadedPlaylist = playlist;

                    if ((audioService != null) && (loadedPlaylist != null)) {
                        // the service keeps its own playlist when it plays an unrelated one
                        boolean updateService = true;
                        Playlist playingPlaylist = audioService.getPlaylist();
                        if (playingPlaylist != null) {

                            // Equal lists skip index matching. A related list keeps the service's
                            // index when it still holds the current item; otherwise it searches
                            // the loaded list by item, then by uri. Example: index 3 no longer
                            // matches but the item sits at 5, so the loaded index becomes 5.
                            if (!playingPlaylist.isEqualTo(playlist)) {

                                boolean hasMatch = playingPlaylist.isSamePlaylist(loadedPlaylist);
                                if (hasMatch) {
                                    int trackIndex = playingPlaylist.getCurrentIndex();
                                    boolean currentItemFound = (trackIndex != -1) && AudioItem.areSame(playingPlaylist.getItem(trackIndex), audioService.getCurrentItem());
                                    if (!currentItemFound) {
                                        AudioItem currentItem = audioService.getCurrentItem();
                                        trackIndex = (currentItem != null) ? loadedPlaylist.indexOf(currentItem) : -1;
                                        if (trackIndex == -1) {
                                            trackIndex = (currentItem != null) ? loadedPlaylist.indexOfUri(currentItem.uri) : -1;
                                        }
                                    }

                                    if (loadedPlaylist.isValidIndex(trackIndex)) {
                                        loadedPlaylist.setCurrentIndex(trackIndex);
                                    }
                                }
                                else {
                                    updateService = false;
                                }
                            }
                            if (updateService) {
                                loadedPlaylist.playbackState = audioService.getPlaybackState();
                            }
                        }
                        if (updateService) {
                            audioService.setPlaylist(loadedPlaylist);
                            audioService.playerType = 0;
                        }
                    }
                    // The adapter refresh can also perform the pending auto-play now that a list
                    // exists.
                    refreshPlaylistAdapter();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Writes the merged list back through the manager.
                    savePlaylist();

                    if (needsServiceUpdate) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }

                    // Controls and blinking are refreshed after the service may have received the
                    // new list.
                    updateSeekBar();

                    if ((audioService != null) && isPlayingCurrentPlaylist()) {
                        PlaybackState state = audioService.getPlaybackState();
                        if (state == PlaybackState.Paused) {
                            if (timeBlinker != null) {
                                timeBlinker.start();
                            }
                        }
                    }

                }
            }
            else if ("com.mivorio.dev540689.app529331.Audio95277.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list was available, so the list is rebuilt from the resources.
                expandPlaylist();
            }
            else if ("com.mivorio.dev540689.app529331.Audio95277.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same merge as for a loaded list. No save is sent here because expandPlaylist
                // asked the manager to save after expanding.
                boolean needsServiceUpdate = (audioService != null)
                        && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)));

                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio95277_PlaylistManager.getPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    loadedPlaylist = playlist;

                    if ((audioService != null) && (loadedPlaylist != null)) {
                        // the service keeps its own playlist when it plays an unrelated one
                        boolean updateService = true;
                        Playlist playingPlaylist = audioService.getPlaylist();
                        if (playingPlaylist != null) {

                            if (!playingPlaylist.isEqualTo(playlist)) {

                                boolean hasMatch = playingPlaylist.isSamePlaylist(loadedPlaylist);
                                if (hasMatch) {
                                    int trackIndex = playingPlaylist.getCurrentIndex();
                                    boolean currentItemFound = (trackIndex != -1) && AudioItem.areSame(playingPlaylist.getItem(trackIndex), audioService.getCurrentItem());
                                    if (!currentItemFound) {
                                        AudioItem currentItem = audioService.getCurrentItem();
                                        trackIndex = (currentItem != null) ? loadedPlaylist.indexOf(currentItem) : -1;
                                        if (trackIndex == -1) {
                                            trackIndex = (currentItem != null) ? loadedPlaylist.indexOfUri(currentItem.uri) : -1;
                                        }
                                    }

                                    if (loadedPlaylist.isValidIndex(trackIndex)) {
                                        loadedPlaylist.setCurrentIndex(trackIndex);
                                    }
                                }
                                else {
                                    updateService = false;
                                }
                            }
                            if (updateService) {
                                loadedPlaylist.playbackState = audioService.getPlaybackState();
                            }
                        }
                        if (updateService) {
                            audioService.setPlaylist(loadedPlaylist);
                            audioService.playerType = 0;
                        }
                    }
                    refreshPlaylistAdapter();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (needsServiceUpdate) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }

                // The spinner stops even when no list came back.
                disableRefreshAction();
            }
            else if ("com.mivorio.dev540689.app529331.Audio95277.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev540689.app529331.Audio95277.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must name a PlaylistStatus constant. Only an expansion error
                // changes the UI, by stopping the spinner.
                String status = intent.getStringExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            disableRefreshAction();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reconciles cache records with the files on disk and with playback, in the background. The
     * activity field must be set before execute, since every step reads through it. onStop cancels
     * the task.
     */
    final class PlaylistSyncTask extends AsyncTask {

		Audio95277 activity;

		@Override
		protected Object doInBackground(Object[] arg0) {

			boolean listItemModified = false;

			// Work needs both a playlist and the cache service.
			if ((activity.playlist != null) && (activity.audioCacheService != null)) {
				// The first flag gates the file-existence checks, the second gates starting queued
				// downloads.
				boolean storage_mounted = FileUtils.isExternalStorageAvailable();
				boolean storage_can_write = FileUtils.isExternalStorageMounted();
				if (activity.audioService != null) {
					boolean currentListPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When another playlist plays, a placeholder empty item stands in for the
					// current item.
					AudioItem currentItem = currentListPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = activity.playlist.size();
					// The loop checks for cancellation before each item.
					for (int index = 0; (index < trackCount) && !isCancelled(); ++index) {
						AudioItem item = activity.playlist.getItem(index);
						if (item != null) {
							String url = item.uri;

							boolean currentItemFound = item.isSameTrack(currentItem);
							if (activity.audioCacheService.isTracked(url)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
								// A record marked DOWNLOADED without its flag gets the flag when
								// the file exists, and drops back to NONE when it does not.
								if (!cacheItem.downloaded && (cacheItem.state == CacheItem.CacheState.DOWNLOADED)) {
										boolean fileExists = storage_mounted
												? ((activity.audioCacheService != null)
												&& (cacheItem.fileName != null)
												&& (cacheItem.fileName.length() > 0)
												&& new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists()) : false;
										if (fileExists) {
											activity.audioCacheService.setItemFlag(url, true);
										}
										else {
											activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
										}
										listItemModified = true;
								}
								else if (cacheItem.downloaded) {
									boolean fileExists = (storage_mounted
											&& (activity.audioCacheService != null)
											&& (cacheItem.fileName != null)
											&& (cacheItem.fileName.length() > 0))
											? new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists()
											: false;
									if (!fileExists) {
										activity.audioCacheService.setItemFlag(url, false);
										listItemModified = true;
									}
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued items start downloading when storage is writable and the
								// item is downloadable and not live.
								if (storage_can_write && (cacheState == CacheItem.CacheState.QUEUED)) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.downloadFile(item.uri);
									}
								}
								else if ((cacheState == CacheItem.CacheState.PLAYING)
									|| (cacheState == CacheItem.CacheState.STREAMING)) {
									boolean itemIsPlaying = currentListPlaying && currentItemFound;
									if (!itemIsPlaying) {
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
										listItemModified = true;
									}
								}
							}
							// The current item is marked STREAMING or PLAYING while playing, and
							// PAUSED while paused.
							if (currentListPlaying && currentItemFound) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
									}
									else {
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
									}
									listItemModified = true;
								}
								else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
									listItemModified = true;
								}
							}
						}
					}
				}
				else {
					// Without the audio service only the file and flag checks run.
					int trackCount = activity.playlist.size();
					for (int index = 0; (index < trackCount) && !isCancelled(); ++index) {
						AudioItem item = activity.playlist.getItem(index);
						if (item != null) {
							String url = item.uri;
							if (activity.audioCacheService.isTracked(url)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
								if (!cacheItem.downloaded) {
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										boolean fileExists = storage_mounted
												? ((activity.audioCacheService != null)
												&& (cacheItem.fileName != null)
												&& (cacheItem.fileName.length() > 0)
												&& new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists()) : false;
										if (fileExists) {
											activity.audioCacheService.setItemFlag(url, true);
										}
										else {
											activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
										}
										listItemModified = true;
									}
								}
								else {
									boolean fileExists = (storage_mounted
											&& (activity.audioCacheService != null)
											&& (cacheItem.fileName != null)
											&& (cacheItem.fileName.length() > 0))
											? new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists()
											: false;
									if (!fileExists) {
										activity.audioCacheService.setItemFlag(url, false);
										listItemModified = true;
									}
								}
							}
						}
					}
				}
			}
			else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}

			// Reports whether any record changed, which onPostExecute uses to decide on a redraw.
			return Boolean.valueOf(listItemModified);
		}

		@Override
		protected void onPostExecute(Object result) {
			boolean listItemModified = ((Boolean)result).booleanValue();

			// The list is redrawn only when something changed and the task was not cancelled.
			if (!isCancelled()) {
				if (listItemModified && (activity.recyclerView != null)) {
					RecyclerView.Adapter playlistAdapter = activity.recyclerView.getAdapter();
					if (playlistAdapter != null) {
						playlistAdapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

}
