/*
 * Runs an audio playlist screen that lists tracks in a RecyclerView, drives playback through a
 * bound AudioService, and reacts to local broadcasts from that service and from
 * Audio95296_PlaylistManager. The playlist is either built directly from resource arrays or, when
 * expandable, loaded or expanded by the playlist manager, which hands the result back through its
 * static last-playlist slot and a broadcast; the activity then syncs it into the service. Binding
 * and receiver registration happen in onStart and are undone in onStop, while playback state,
 * position and title updates flow back through AudioServiceReceiver. Context menu actions set
 * ringtone, notification or alarm sounds after a write-settings then storage-permission sequence,
 * or they share, download, or open a track-info dialog filled by background metadata tasks.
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
import android.text.format.DateUtils;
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

public class Audio95296
		extends MivorioActivity
		implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {
	/**
	 * Starts at -1 to mark that it has not been read yet; onCreate fills it once from
	 * AppInfo.getAppNameResId, and it is later passed to AppInfo.getAppName for fallback share
	 * text.
	 */
	int defaultColor = -1;
	private static boolean sFirstRun = true;
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	// Track whose info is being fetched, or null
	AudioItem pendingTrackItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Compared against track URIs in hasNewTrackInfo and kept across recreation under the
	 * LastBadHtml key.
	 */
	volatile String lastErrorHtml;
	// needRefreshAction is true if the playlist can be refreshed
	private boolean needRefreshAction, startProgressWhenReady;
	// showingTrackInfo is true if the track info dialog should be
	// visible. The dialog may not actually be visible yet, but it
	// should be when possible
	boolean showingTrackInfo;
	//-----------------------------------------------------------------------
	// REQUEST CODES
	//-----------------------------------------------------------------------
	private static final int REQUEST_SET_RINGTONE = 1;
	private static final int REQUEST_SET_NOTIFICATION = 2;
	private static final int REQUEST_SET_ALARM = 3;
	// REQUEST_CHECK_WRITE_SETTINGS uses the Settings.ACTION_MANAGE_WRITE_SETTINGS action
	private static final int REQUEST_CHECK_WRITE_SETTINGS = 50;
	// Context menu groups
	private static final int GROUP_ITEM_RINGTONE = 1;
	private static final int GROUP_ITEM_NOTIF = 2;
	private static final int GROUP_ITEM_ALARM = 3;
	private static final int GROUP_ITEM_SHARE = 4;
	private static final int GROUP_ITEM_TRACK_INFO = 6;
	private static final int GROUP_ITEM_DOWNLOAD_AND_PLAY = 11;
	private static final int GROUP_ITEM_DOWNLOAD = 12;
	private static final int GROUP_ITEM_CANCEL_DOWNLOAD = 13;
	private static final int GROUP_ITEM_PLAY_CACHED = 14;
	private static final int GROUP_ITEM_PLAY_DOWNLOAD = 15;
	private static final int GROUP_ITEM_PAUSE = 16;
	private static final int GROUP_ITEM_STOP = 17;
	private static final int GROUP_ITEM_CLEAR_TIME = 18;
	private static final int GROUP_ITEM_DELETE_FILE = 19;
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GET_TRACK_INFO = 3;
	//-----------------------------------------------------------------------
	// DATA
	//-----------------------------------------------------------------------
	// Pending activity request type, set in anticipation of dialog callback handler
	private int pendingRequestType = -1;
	/**
	 * -1 means no row is waiting for a permission or settings result; it is set and cleared
	 * together with pendingRequestType.
	 */
	private int pendingTrackIndex = -1;
	private Playlist playlist;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	// Icon tint colors, replaced by the toolbar theme colors when available
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;
	/**
	 * bindPending stops a second bindService call while a connection is still on its way;
	 * playlistExpandable marks a playlist that goes through the playlist manager rather than being
	 * built directly from resources, and is saved across recreation.
	 */
	private boolean serviceBound = false, bindPending = false, playlistExpandable;
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	private boolean shareMenuEnabled = true;
	private boolean timeBlinkVisible = false;
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted to it run
	 * on that thread.
	 */
	private final Handler handler = new Handler();
	private MenuItem refreshMenuItem;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton pauseButton;
	private ImageButton playButton;
	private SeekBar seekBar;
	protected RecyclerView playlistView;
	protected LinearLayoutManager playlistLayoutManager;
	private String statusText;
	private int toolbarColor;
	/**
	 * Set to true when there's a pending request to start player,
	 * regardless of whether we've loaded the playlist yet.
	 */
	private boolean autoPlayPending;
	/**
	 * Stays -1 until onCreate reads the default display's rotation.
	 */
	private int displayRotation = -1;
	private boolean retainingInstance;
	/**
	 * Track index set by Intent. Used when player
	 * is not yet bound so we don't yet know what track was playing.
	 */
	private int autoPlayTrackIndex = -1;
	/**
	 * Cancelled and dropped in onStop so no sync outlives the visible screen.
	 */
	private CacheSyncTask cacheSyncTask;
	//-----------------------------------------------------------------------
	// SERVICES
	//-----------------------------------------------------------------------
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private AudioCallbacks cacheServiceRef;
	//-----------------------------------------------------------------------
	// RECEIVERS
	//-----------------------------------------------------------------------
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	//-----------------------------------------------------------------------
	// SHARED VARIABLES
	//-----------------------------------------------------------------------
	private boolean cacheServiceBound;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so one helper is shared by every instance of this activity, including instances
	 * recreated after configuration changes.
	 */
	private static MivorioActivity.ActivityHelper sActivityHelper = new MivorioActivity.ActivityHelper();
	/**
	 * When bound, the service instance is taken from the binder's reference; the service and the
	 * activity then settle which playlist object both use, and any pending auto-play is started.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			updateSeekBar();
			isDebugLogging();

			// Starts the blinking time display when the service is already paused on this same
			// playlist, matching what the Paused broadcast does in AudioServiceReceiver.
			if ((audioService != null)
					&& isPlayingCurrentPlaylist()
					&& (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
				startTimeBlink();
			}

			if ((playlist != null) && (audioService != null)) {
				final Playlist playlistFromService = audioService.getPlaylist();
				// A service that already holds a non-empty playlist keeps it; this activity adopts
				// that object only when isSamePlaylist matches, so both then share one instance.
				// When the service's playlist is null or empty, ours is handed over instead. A
				// different non-empty playlist is left in the service untouched.
				if ((playlistFromService != null) && (playlistFromService.size() != 0)) {
					// Use the service's playlist if it is the same playlist
					// as ours, so the list shows the actual playback state
					if (playlist.isSamePlaylist(playlistFromService)) {
						playlist = playlistFromService;
						audioService.playerType = 0;
						audioService.setCachingEnabled(isCacheEnabled());
						isCacheEnabled();
						final PlaylistAdapter playlistAdapter = (PlaylistAdapter) playlistView.getAdapter();
						if (playlistAdapter != null) {
							playlistAdapter.setPlaylist(playlistFromService);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 0;
					audioService.setCachingEnabled(isCacheEnabled());
				}
				isCacheEnabled();
				// An explicit track index from the launching intent wins and is played
				// unconditionally. Otherwise a pending auto-play starts track 0 only when the
				// service is stopped, or paused on a different playlist. Example: service paused
				// on another list, so track 0 of ours plays; paused on ours, so nothing restarts.
				// Both flags are cleared so a later reconnect does not play again.
				if (autoPlayTrackIndex >= 0) {
					playTrack(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					final boolean isCurrentPlaylist
							= playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}

			// Icons are refreshed here because getShuffleMode and getRepeatMode can fall back to
			// the service's modes once it is known.
			updateModeIcons();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy, so
			// null checks on it still pass after a disconnect.
			serviceBound = false;
		}
	};
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// selectCache runs before loadAndMerge, so the merge of this screen's cache file
			// happens after the shared cache file has been chosen.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheServiceBound = true;
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.loadAndMerge("Audio95296_cache.dat");
			isCacheEnabled();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			cacheServiceRef = null;
			isCacheEnabled();
		}
	};
	// Blinks the current time while playback is paused
	private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
		// Each tick applies the current flag and then flips it, so the label alternates between
		// visible and invisible on successive ticks; the timing itself comes from BlinkTimer.
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (timeBlinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				timeBlinkVisible = !timeBlinkVisible;
			}
		}
	});
	/**
	 * Copies the service position into the seek bar and current-time label, then reposts itself on
	 * the seek bar one second later while the service reports playing, so the loop ends by itself
	 * once playback stops or pauses. A null seek bar, as left by onStop, also ends it. A position
	 * of -1 shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService == null) {
				return;
			}
			if (seekBar == null) {
				isDebugLogging();
				return;
			}
			final int position = audioService.getCurrentPosition();
			if (position != -1) {
				seekBar.setProgress(position);
				setCurrentTimeText(formatTime(position));
			} else {
				seekBar.setProgress(position);
				setCurrentTimeText("0:00");
			}
			if (audioService.isPlaying()) {
				// if playing, update 1x/sec
				seekBar.postDelayed(progressUpdater, 1000L);
			}
		}
	} ;

	/**
	 * Forwards to the private instance method so classes outside the activity can trigger the info
	 * dialog.
	 */
	static void showTrackInfo(Audio95296 activity, AudioItem trackItem, ShoutcastInfo shoutcastInfo) {
		activity.showTrackInfo(trackItem, shoutcastInfo);
	}

	/**
	 * These static helpers each reset one track-info field on the given activity and return the
	 * value they stored, 0 or null.
	 */
	static int resetTrackInfoScroll(Audio95296 activity) {
		activity.trackInfoScrollY = 0;
		return 0;
	}

	static AudioItem clearPendingTrackItem(Audio95296 activity) {
		activity.pendingTrackItem = null;
		return null;
	}

	static TrackInfoTask clearTrackInfoTask(Audio95296 activity) {
		activity.trackInfoTask = null;
		return null;
	}

	/**
	 * Delegates to the static helper shared by all instances, with the key material.
	 */
	@Override
	protected boolean isParentReachable() {
		return sActivityHelper.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio95296_activity_title);
	}

	@Override
	protected boolean isDetailActivity() {
		// This is NOT a detail activity
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Builds the screen in a fixed order: inflate the controls, wire listeners, set up the list,
	 * restore saved track-info and menu state, read intent extras, then obtain a playlist either
	 * directly or through the playlist manager. Binding to the service is left to onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio95296_activity_title);

		// Inflate the music controls; hide the stub if nothing was inflated
		final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID leaves the inflated root with the id it has in its own layout instead of
			// overriding it.
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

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
		final ImageButton prevBtn = (ImageButton) findViewById(R.id.prev);
		if (prevBtn != null) {
			prevBtn.setOnClickListener(this);
		}
		final ImageButton nextBtn = (ImageButton) findViewById(R.id.next);
		if (nextBtn != null) {
			nextBtn.setOnClickListener(this);
		}
		final ImageButton shuffleButton
				= (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		final ImageButton repeatButton
				= (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		playlistView = (RecyclerView) findViewById(R.id.recycler);
		playlistView.setHasFixedSize(true);
		playlistLayoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(playlistLayoutManager);

		// Filled only while still -1, so a value set earlier is kept.
		if (defaultColor == -1) {
			defaultColor = AppInfo.getAppNameResId(this);
		}

		// true if the track info dialog was shown or being fetched
		final boolean trackInfoRequested;
		// Restores what onSaveInstanceState wrote. A saved pending track item counts as a
		// track-info request even when the dialog flag was false, since the lookup for it had not
		// finished.
		if (savedInstanceState != null) {
			boolean requested = savedInstanceState.getBoolean(ShowingTrackInfo);
			showingTrackInfo = requested;
			lastErrorHtml = savedInstanceState.getString(LastBadHtml);
			pendingTrackItem = savedInstanceState.getParcelable
					(GettingTrackInfo);
			if (pendingTrackItem != null) {
				requested = true;
			}
			trackInfoRequested = requested;
			trackInfoTitle = savedInstanceState.getString(TrackInfoTitle);
			trackInfoAlbum = savedInstanceState.getString(TrackInfoAlbum);
			trackInfoArtist = savedInstanceState.getString(TrackInfoArtist);
			trackInfoYear = savedInstanceState.getString(TrackInfoYear);
			trackInfoShoutcast = savedInstanceState.getString(TrackInfoShoutcast);
			trackInfoDescription = savedInstanceState.getString(TrackInfoDescription);
			trackInfoScrollY = savedInstanceState.getInt(TrackInfoScrollY, 0);

			statusText = savedInstanceState.getString(StatusText);
			if (statusText != null) {
				setTitleText(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean(StartProgressWhenActionReady);
			needRefreshAction = savedInstanceState.getBoolean(NeedRefreshAction);
			playlistExpandable = savedInstanceState.getBoolean(PlaylistIsExpandable);
		} else {
			trackInfoRequested = false;
		}

		boolean fromNotification = false;

		final Intent intent = getIntent();
		if (intent != null) {
			// The AutoPlayTrack extra is read only on a fresh start, so recreation does not replay
			// the track chosen when the activity first launched.
			if (savedInstanceState == null) {
				autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			}
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// Start playing once the playlist is ready, unless restoring
		// or coming from the notification
		autoPlayPending = (savedInstanceState == null) && !fromNotification;

		// When the playlist manager is not already loading, this screen starts the work itself;
		// otherwise it only recomputes the expandable flags on a fresh start, shows the refresh
		// spinner if an expansion is running, and waits for the manager's broadcast.
		if (!Audio95296_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio95296_track_types,
					R.array.Audio95296_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;
				// The load accepts a saved playlist up to one day old; while a track-info request
				// is being restored the age limit passed is 0 instead.
				loadPlaylist(!showingTrackInfo && !trackInfoRequested
						? DateUtils.DAY_IN_MILLIS : 0L);
			} else {
				// A non-expandable playlist is built synchronously from the four parallel resource
				// arrays, with the saved shuffle and repeat modes and the class name as its id,
				// and shown at once.
				final Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder(this);
				b.folder = "Audio95296/playlist_26";
				final Playlist.PlaylistBuilder resourceBuilder = b.addTracks(this,
						R.array.Audio95296_track_files,
						R.array.Audio95296_track_titles,
						R.array.Audio95296_track_descriptions,
						R.array.Audio95296_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.id = getClass().getName();
				this.playlist = resourceBuilder.build();
				refreshPlaylistAdapter();
			}
		} else {
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable
						= Playlist.isExpandable(this, R.array.Audio95296_track_types,
						R.array.Audio95296_track_files);
			}
			if (Audio95296_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
		}

		// Allow volume keys to adjust player stream volume even when
		// no audio is playing
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		applyToolbarColors(-1);
	}

	/**
	 * An accent of -1 means take the primary color from the toolbar theme; any other value is used
	 * directly. The secondary color is derived from the primary through the toolbar theme when one
	 * exists and otherwise equals the primary. Transport buttons, title and time labels get the
	 * primary tint; shuffle and repeat get the secondary tint.
	 */
	private void applyToolbarColors(int accent) {
		if (accent == -1) {
			int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		} else {
			primaryColor = accent;
		}
		secondaryColor = primaryColor;

		int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
		}

		ImageView v = ((ImageView) findViewById(R.id.play));
		if (v != null) {
			v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		v = ((ImageView) findViewById(R.id.pause));
		if (v != null) {
			v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView t = (TextView) findViewById(R.id.track_title);
		if (t != null) {
			t.setTextColor(primaryColor);
		}
		t = (TextView) findViewById(R.id.time_current);
		if (t != null) {
			t.setTextColor(primaryColor);
		}

		v = (ImageView) findViewById(R.id.prev);
		if (v != null) {
			v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		v = (ImageView) findViewById(R.id.next);
		if (v != null) {
			v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		// shuffle and repeat start as off
		v = (ImageView) findViewById(R.id.indicator_shuffle);
		if (v != null) {
			v.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		v = (ImageView) findViewById(R.id.indicator_repeat);
		if (v != null) {
			v.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		t = (TextView) findViewById(R.id.time_total);
		if (t != null) {
			t.setTextColor(primaryColor);
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	// From custom color scheme listener
	@Override
	protected void onToolbarSwatchReady(int darkVibrantColor, int vibrantColor) {
		// -1 means the swatch had no dark vibrant color, so the controls keep their background.
		// The vibrant color is passed on even when it is -1, which makes applyToolbarColors fall
		// back to the theme color.
		if (darkVibrantColor != -1) {
			toolbarColor = darkVibrantColor;
			final LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColors(vibrantColor);
	}

	/**
	 * Bundle keys shared by onSaveInstanceState and onCreate; renaming one stops values saved
	 * under the old key from being restored.
	 */
	private static final String GettingTrackInfo = "GettingTrackInfo";
	private static final String TrackInfoTitle = "TrackInfoTitle";
	private static final String TrackInfoAlbum = "TrackInfoAlbum";
	private static final String TrackInfoArtist = "TrackInfoArtist";
	private static final String TrackInfoYear = "TrackInfoYear";
	private static final String TrackInfoDescription = "TrackInfoDescription";
	private static final String TrackInfoShoutcast = "TrackInfoShoutcast";
	private static final String ShowingTrackInfo = "ShowingTrackInfo";
	private static final String TrackInfoScrollY = "TrackInfoScrollY";
	private static final String StatusText = "StatusText";
	private static final String StartProgressWhenActionReady = "StartProgressWhenActionReady";
	private static final String NeedRefreshAction = "NeedRefreshAction";
	private static final String PlaylistIsExpandable = "PlaylistIsExpandable";
	private static final String LastBadHtml = "LastBad7Html";

	/**
	 * @return the analytics event name for this component
	 */
	private static String getEventName() {
		// Lower-cases the literal before appending, which yields audio_event.
		return ("Audio".toLowerCase() + "_event");
	}
	//
	// BEGIN LIFECYCLE METHODS
	// Don't forget to call super methods
	//

	@Override
	public void onStart() {
		// Binds to AudioService and registers the three local receivers. Each step is guarded, so
		// a repeated onStart without an intervening onStop does not bind or register twice;
		// bindPending is reset only in onStop, together with an active binding.
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound) {
			if (!bindPending) {
				bindPending = true;
				final Intent i = new Intent("com.mivorio.dev540689.app529331.audio.action.START",
						null, this, AudioService.class);
				i.putExtra("com.mivorio.dev540689.app529331.extra.PLAYER_TYPE", 0);
				bindService(i, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}

		// Receivers go through LocalBroadcastManager, so only broadcasts sent through the same
		// in-process manager reach them.
		if (audioServiceReceiver == null) {
			// Set up intent filter and receiver
			final IntentFilter iFilter = new IntentFilter("com.mivorio.dev540689.app529331.broadcast.STATE_CHANGED");
			iFilter.addAction("com.mivorio.dev540689.app529331.broadcast.NOW_PLAYING_TEXT_CHANGED");
			iFilter.addAction("com.mivorio.dev540689.app529331.broadcast.POSITION_CHANGED");
			iFilter.addAction("com.mivorio.dev540689.app529331.broadcast.TRACK_CHANGED");
			iFilter.addAction("com.mivorio.dev540689.app529331.broadcast.ERROR");
			iFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, iFilter);
			}
		}

		if (ringtoneReceiver == null) {
			// Set up intent filter and receiver
			final IntentFilter iFilter = new IntentFilter
					("com.mivorio.dev540689.app529331.SetRingtoneService.RINGTONE_SET");
			iFilter.addAction("com.mivorio.dev540689.app529331.SetRingtoneService.ERROR");
			iFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, iFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			// Set up intent filter and receiver
			final IntentFilter iFilter = new IntentFilter(
					"com.mivorio.dev540689.app529331.Audio95296.PlaylistManager.broadcast.PLAYLIST_LOADED");
			iFilter.addAction("com.mivorio.dev540689.app529331.Audio95296.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			iFilter.addAction("com.mivorio.dev540689.app529331.Audio95296.PlaylistManager.broadcast.PLAYLIST_SAVED");
			iFilter.addAction("com.mivorio.dev540689.app529331.Audio95296.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			iFilter.addAction("com.mivorio.dev540689.app529331.Audio95296.PlaylistManager.broadcast.ERROR");
			iFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, iFilter);
			}
		}

		// Refreshes the controls right away; with the service not yet bound this shows the
		// disabled no-track state until onServiceConnected calls it again.
		updateSeekBar();
	}

	/**
	 * Only expandable playlists are refreshed here. A manager status of EXPANDED starts a fresh
	 * expansion; SAVED reloads the saved file with a one-day age limit; any other status leaves
	 * the current playlist as it is.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();
			final PlaylistStatus status
					= Audio95296_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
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
	 * Stores the list scroll position and playback info so restoreListPosition can reuse it when
	 * the adapter is next filled.
	 */
	@Override
	public void onPause() {
		super.onPause();

		saveListPosition();
		retainingInstance = false;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Undoes onStart: saves the playlist, cancels the cache sync, unbinds, and unregisters
	 * receivers. titleView and seekBar are cleared so they are looked up again on the next start.
	 */
	@Override
	public void onStop() {
		super.onStop();
		// Don't save the playlist while the playlist manager is working on it
		if (playlistExpandable && !Audio95296_PlaylistManager.isBusy(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Resetting bindPending together with serviceBound lets the next onStart bind again.
		if (serviceBound) {
			unbindService(audioServiceConnection);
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

		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		titleView = null;
		seekBar = null;

		// Removes the refresh spinner and any deferred request to show it.
		stopRefreshProgress();
	}

	/**
	 * Cancels a running track-info task and drops the pending item and service reference before
	 * the parent's teardown.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			// Stop any pending track info lookup
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;

		super.onDestroy();
	}

	/**
	 * Marks that the instance is being kept across a configuration change; onPause resets the
	 * flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes the track-info dialog state, menu flags and status text under the keys read back in
	 * onCreate. The dialog's scroll position is read from its ScrollView only while the dialog is
	 * marked showing, so a hidden dialog keeps the last stored value.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingTrackItem != null) {
			outState.putParcelable(GettingTrackInfo, pendingTrackItem);
		}
		outState.putString(LastBadHtml, lastErrorHtml);
		outState.putBoolean(ShowingTrackInfo, showingTrackInfo);
		if (showingTrackInfo && (trackInfoView != null)) {
			// scroll Y position of ScrollView
			final View scrollView = trackInfoView.findViewById
					(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(TrackInfoScrollY, trackInfoScrollY);
			}
		}
		outState.putString(TrackInfoTitle, trackInfoTitle);
		outState.putString(TrackInfoAlbum, trackInfoAlbum);
		outState.putString(TrackInfoArtist, trackInfoArtist);
		outState.putString(TrackInfoYear, trackInfoYear);
		outState.putString(TrackInfoShoutcast, trackInfoShoutcast);
		outState.putString(TrackInfoDescription, trackInfoDescription);
		outState.putBoolean(StartProgressWhenActionReady, startProgressWhenReady);
		outState.putBoolean(NeedRefreshAction, needRefreshAction);
		outState.putBoolean(PlaylistIsExpandable, playlistExpandable);
		outState.putString(StatusText, statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	//
	// END LIFECYCLE METHODS
	//

	private void expandPlaylist() {
		// Asks Audio95296_PlaylistManager to expand the resource arrays and save the result to
		// Audio95296_playlist.json. An empty playlist carrying folder, source, modes and id is
		// stored through setLastPlaylist before the service starts. The spinner started here is
		// stopped by the PLAYLIST_EXPANDED or expansion-error broadcast.
		final Intent i = new Intent("com.mivorio.dev540689.app529331.Audio95296.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio95296_PlaylistManager.class);
		final Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder(this);
		b.folder = "Audio95296/playlist_26";
		b.source = Playlist.PlaylistSource.AUTOMATIC;
		b.shuffleMode = getShuffleMode();
		b.repeatMode = getRepeatMode();
		b.id = getClass().getName();
		Audio95296_PlaylistManager.setLastPlaylist(b.build());
		i.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio95296_track_files);
		i.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio95296_track_titles);
		i.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio95296_track_descriptions);
		i.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio95296_track_types);
		i.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.FILENAME",
				"Audio95296_playlist.json");
		i.putExtra
				("com.mivorio.dev540689.app529331.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(i);
		startRefreshProgress();
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
	 * saved scroll position. With a service present it also settles auto-play: an explicit index
	 * plays only when the service is stopped, or paused on a different playlist, and is consumed
	 * either way; without one, a pending auto-play starts track 0 under the same rule. Without a
	 * service the flags stay set for onServiceConnected.
	 */
	private void refreshPlaylistAdapter() {
		if (playlistView == null) {
			return;
		}

		if (playlistView.getAdapter() == null) {
			playlistView.setAdapter(new PlaylistAdapter(this,
					this, this, playlist,
					R.layout.audio_list_row_audio95296));
		} else {
			final PlaylistAdapter rcAdapter
					= (PlaylistAdapter) playlistView.getAdapter();
			if (rcAdapter != null) {
				rcAdapter.setPlaylist(playlist);
			}
		}

		restoreListPosition();

		if ((playlist != null) && (audioService != null)) {
			if (autoPlayTrackIndex >= 0) {
				final boolean isCurrentPlaylist
						= playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
					playTrack(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
			} else {
				if (!autoPlayPending) {
					return;
				}
				final boolean isCurrentPlaylist
						= playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Plays the tapped row and records a Play analytics event; negative indexes are ignored before
	 * anything plays.
	 */
	@Override
	public final void onItemClick(int trackIndex) {
		if (trackIndex < 0) {
			return;
		}
		playTrack(trackIndex);
		getEventName();
		getActivityTitleForAnalytics();
		Analytics.trackEvent("Audio", "Play", "Audio95296");
	}

	/**
	 * Selects the index in the local playlist, then plays only if the adapter returns an item
	 * there and a service reference exists. The service gets this playlist with caching off and a
	 * start intent carrying the index; if the connection is not bound, the same intent is also
	 * used to bind, and the seek bar update is left to onServiceConnected.
	 */
	private void playTrack(int trackIndex)
	{
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		final PlaylistAdapter playlistAdapter = (PlaylistAdapter) playlistView.getAdapter();
		final AudioItem item;
		if (playlistAdapter != null) {
			item = (AudioItem) playlistAdapter.getItem(trackIndex);
		} else {
			item = null;
		}
		if ((item != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 0;
			audioService.setCachingEnabled(false);
			final Intent intent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev540689.app529331.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			// Clearing titleView makes the next seek-bar update replace the title with the new
			// now-playing text.
			titleView = null;
			if (!serviceBound) {
				bindPending = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updateSeekBar();
		}
	}

	/**
	 * Holds the shuffle and repeat modes, separate from the activity-level preferences that hold
	 * the list position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev540689.app529331.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Applies the mode to the service, the local playlist and the icon, then persists its enum
	 * name under REPEAT_MODE, which getRepeatMode reads before any other source.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		// A null or empty message shows no toast; the options menu uses this to change the mode
		// silently.
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * Turning shuffle on reorders the local playlist at once; turning it off only changes the mode
	 * flag and does not restore a previous order. The mode name is saved under PLAYLIST_MODE.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		final Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		// When the local playlist is null, the service playlist is shuffled without the order
		// comparison.
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			// Don't shuffle the same order twice
			if ((mode == Playlist.ShuffleMode.SHUFFLE)
					&& ((playlist != null) ? !servicePlaylist.hasSameOrder(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIcon(mode);
		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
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
	 * Returns the saved preference first; the playlist, the service and finally OFF are consulted
	 * only when getPrefs yields null, because loadSavedRepeatMode otherwise always returns a
	 * value, OFF when nothing was saved.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		final Playlist.RepeatMode preference
				= loadSavedRepeatMode();
		if (preference != null) {
			return preference;
		}

		if (playlist != null) {
			return playlist.repeatMode;
		} else if (audioService != null) {
			return audioService.getRepeatMode();
		} else {
			return Playlist.RepeatMode.OFF;
		}
	}

	/**
	 * Same lookup order as getRepeatMode, with SEQUENTIAL as the last default.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		final Playlist.ShuffleMode preference
				= loadSavedShuffleMode();
		if (preference != null) {
			return preference;
		}

		if (playlist != null) {
			return playlist.shuffleMode;
		} else if (audioService != null) {
			return audioService.getShuffleMode();
		} else {
			return Playlist.ShuffleMode.SEQUENTIAL;
		}
	}

	private Playlist.RepeatMode loadSavedRepeatMode()
	{
		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			final String mode = prefs.getString
					("REPEAT_MODE",
							Playlist.RepeatMode.OFF.name());
			// valueOf throws IllegalArgumentException if the stored string is not a RepeatMode
			// name.
			return Playlist.RepeatMode.valueOf(mode);
		}
		return null;
	}

	private Playlist.ShuffleMode loadSavedShuffleMode()
	{
		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			final String mode = prefs.
					getString("PLAYLIST_MODE",
							Playlist.ShuffleMode.SEQUENTIAL.name());
			// valueOf throws IllegalArgumentException if the stored string is not a ShuffleMode
			// name.
			return Playlist.ShuffleMode.valueOf(mode);
		}
		return null;
	}

	/**
	 * Scrolls to the row saved by saveListPosition, or row 0 when nothing was saved.
	 */
	private void restoreListPosition() {
		final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			final int listIndex = prefs.getInt("listIndex", 0);
			if (playlistLayoutManager != null) {
				playlistLayoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Saves the first fully visible row, or 0 when no row is fully visible, plus the playlist's
	 * playback state name and current index. commit writes synchronously before returning.
	 */
	private void saveListPosition() {
		if (playlistLayoutManager != null) {
			// Get the position of the first visible item in the list
			int listIndex = playlistLayoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}

			final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				final SharedPreferences.Editor editor = prefs.edit();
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
	 * Share is pinned to the action bar when enabled and removed otherwise. The refresh item
	 * survives only when needRefreshAction is set; its reference is kept so startRefreshProgress
	 * can swap in the progress view, and a spinner requested before the menu existed is shown now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuEnabled) {
			final MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction
							(MenuItem.SHOW_AS_ACTION_ALWAYS);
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

	/**
	 * Checks the submenu entries matching the current modes each time the menu opens, so changes
	 * made with the control buttons show up. Any repeat mode other than ONE_TRACK or ALL_TRACKS
	 * maps to the off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			final SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
			if (shuffleSubMenu != null) {
				final MenuItem shuffleSubItem
						= shuffleSubMenu.findItem
						(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
								? R.id.shuffle_mode_off
								: R.id.shuffle_mode_on);
				if (shuffleSubItem != null) {
					shuffleSubItem.setChecked(true);
				}
			}
		}

		final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			final SubMenu repeatSubMenu = repeatItem.getSubMenu();
			if (repeatSubMenu != null) {
				int id = R.id.repeat_mode_off;
				switch (getRepeatMode()) {
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;

					default:
						break;
				}
				final MenuItem repeatSubItem = repeatSubMenu.findItem(id);
				if (repeatSubItem != null) {
					repeatSubItem.setChecked(true);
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

			// The scroll position is saved before expanding so the refreshed list can return to
			// it.
			case R.id.refresh:
				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Audio", "Refresh", "Audio95296");
				handled = true;
				break;

			// Repeat entries count as handled only when a playlist exists; otherwise the item also
			// goes to the parent.
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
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

			// Share text comes from the service's now-playing text, plus the track URI after a
			// space when the item shows URLs; text equal to no_track is skipped. Example: now
			// playing Song with showsUrl true gives listening_to(Song) followed by a space and the
			// URI. Without a service track, buildShareText formats the playlist's current item,
			// and an empty result falls back to the app name.
			case R.id.share: {
				String textToShare = "";
				if ((audioService != null) && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if ((title != null) && (title.length() > 0)
							&& !title.equals(getString(R.string.no_track))) {
						textToShare = getString(R.string.listening_to, title);
					}
					final AudioItem item2 = audioService.getCurrentItem();
					if ((item2 != null) && item2.showsUrl()) {
						// If there's a link, add a space and the link
						if (textToShare.length() > 0) {
							textToShare += " ";
						}
						textToShare += item2.uri;
					}
				} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					textToShare
							= buildShareText(playlist.getCurrentItem());
				}
				if (textToShare.length() == 0) {
					textToShare = getString(R.string.listening_to,
							AppInfo.getAppName(this, defaultColor));
				}
				final Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, textToShare);
				startActivity(sendIntent);
				handled = true;
				break;
			}

			// Shuffle entries leave handled false, so the parent's onOptionsItemSelected is also
			// called for them.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
						null);
				break;

			case R.id.stop:
				if (audioService != null) {
					final Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;

			default:
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * True only when a service reference exists and holds the same playlist as this screen;
	 * controls use it to choose between commanding the service and just moving the local
	 * selection.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return ((audioService != null)
				&& (playlist
				!= null)
				&& playlist.isSamePlaylist
				(audioService.getPlaylist()));
	}

	/**
	 * Each added item uses the row index as its item id and the action as its group, which
	 * onContextItemSelected decodes. A missing playlist or invalid index adds nothing; ringtone is
	 * offered only when the device has telephony.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu,
												 int listIndex) {
		if (playlist == null) {
			return;
		}

		if (!playlist.isValidIndex(listIndex)) {
			return;
		}

		final AudioItem item = playlist.getItem(listIndex);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(GROUP_ITEM_TRACK_INFO, listIndex,
					0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (ringtoneAllowed && hasTelephony()) {
			menu.add(GROUP_ITEM_RINGTONE, listIndex, 0,
					R.string.audio_context_menu_ringtone);
		}

		if (notificationAllowed) {
			menu.add(GROUP_ITEM_NOTIF, listIndex, 0,
					R.string.audio_context_menu_notification_sound);
		}

		if (alarmAllowed) {
			menu.add(GROUP_ITEM_ALARM, listIndex, 0,
					R.string.audio_context_menu_alarm_sound);
		}

		if (shareAllowed) {
			menu.add(GROUP_ITEM_SHARE, listIndex, 0,
					R.string.audio_context_menu_share);
		}

	}

	/**
	 * Decodes the menu item: the id is the list index and the group is the action. Id -1 and
	 * unknown groups go to the parent; every handled group returns true.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		final int listIndex = item.getItemId();
		if (listIndex == -1) {
			return super.onContextItemSelected(item);
		}

		final int groupId = item.getGroupId();
		// The item is stored before showDialog because onPrepareDialog reads pendingTrackItem to
		// start the lookup.
		if (groupId == GROUP_ITEM_TRACK_INFO) {
			if (playlist != null) {
				final AudioItem trackItem = playlist.getItem(listIndex);
				if (trackItem != null) {
					pendingTrackItem = trackItem;
					showDialog(DIALOG_GET_TRACK_INFO);
				}
			}
			return true;
		}

		Intent intent = null;
		switch (groupId) {
			// Setting a sound first needs write-settings access; when it is already granted the
			// storage-permission step follows, otherwise the settings dialog is shown and
			// onActivityResult continues the chain.
			case GROUP_ITEM_RINGTONE:
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						requestStorageAccess(REQUEST_SET_RINGTONE, listIndex);
					} else {
						requestSettingsAccess(REQUEST_SET_RINGTONE, listIndex);
					}
				}
				break;

			case GROUP_ITEM_NOTIF:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						requestStorageAccess(REQUEST_SET_NOTIFICATION, listIndex);
					} else {
						requestSettingsAccess(REQUEST_SET_NOTIFICATION, listIndex);
					}
				}
				break;

			case GROUP_ITEM_ALARM:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						requestStorageAccess(REQUEST_SET_ALARM, listIndex);
					} else {
						requestSettingsAccess(REQUEST_SET_ALARM, listIndex);
					}
				}
				break;

			// Shares the selected row's formatted text, or the app-name text if formatting
			// produced nothing; a missing playlist or item shows an error toast instead.
			case GROUP_ITEM_SHARE:
				if (shareAllowed) {
					if (playlist != null) {
						final AudioItem trackItem = playlist.getItem(listIndex);
						if (trackItem != null) {
							String textToShare = buildShareText(trackItem);
							if (textToShare.length() == 0) {
								textToShare = getString(R.string.listening_to,
										AppInfo.getAppName(this, defaultColor));
							}
							intent = new
									Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, textToShare);
						} else {
							Toast.makeText(this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;

			// Builds a PendingIntent for the PLAY action carrying index, player type, playlist id,
			// manager prefix, title, and a nested PendingIntent that loads the saved playlist.
			// Fresh request codes from IdGenerator keep each PendingIntent distinct from earlier
			// ones.
			case GROUP_ITEM_DOWNLOAD_AND_PLAY:
				if (playlist != null) {
					final AudioItem trackItem = playlist.getItem(listIndex);
					if ((trackItem != null) && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
						final int requestCode = IdGenerator.next();
						final Playlist currentPlaylist = this.playlist;
						final String title = trackItem.title;
						final Intent playIntent
								= new Intent("com.mivorio.dev540689.app529331.audio.action.PLAY",
								null, this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev540689.app529331.extra.TRACK_INDEX", listIndex);
						playIntent.putExtra("com.mivorio.dev540689.app529331.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.mivorio.dev540689.app529331.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.mivorio.dev540689.app529331.extra.PLAYLIST_MANAGER_PREFIX",
								Audio95296_PlaylistManager.getActionPrefix());
						if ((title != null) && !title.isEmpty()) {
							playIntent.putExtra("com.mivorio.dev540689.app529331.extra.TITLE", title);
						}
						final Intent loadIntent
								= Audio95296_PlaylistManager.createLoadIntent(this, "Audio95296_playlist.json");
						playIntent.putExtra("com.mivorio.dev540689.app529331.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						final PendingIntent playPendingIntent
								= PendingIntent.getService(this, requestCode, playIntent, 0);
						if (playPendingIntent != null) {
							// A bound cache service is called directly; otherwise the download is
							// started through an intent with AUTOPLAY true and the play
							// PendingIntent attached.
							if (audioCacheService != null) {
								audioCacheService.startDownload(trackItem.uri, false, true, playPendingIntent);
							} else {
								// download and play
								final Intent downloadIntent = new Intent(
										"com.mivorio.dev540689.app529331.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev540689.app529331.extra.FROM_URI",
										trackItem.uri);
								downloadIntent.putExtra("com.mivorio.dev540689.app529331.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.mivorio.dev540689.app529331.extra.AUTOPLAY_INTENT",
										playPendingIntent);
								startService(downloadIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
							Analytics.trackEvent("Audio", "Play", "Audio95296");
						} else {
							Toast.makeText(this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}
				break;

			// Plain download without autoplay, again through the bound cache service when there is
			// one or else through a DOWNLOAD intent.
			case GROUP_ITEM_DOWNLOAD:
				if (playlist != null) {
					final AudioItem trackItem = playlist.getItem(listIndex);
					// Live streams can't be downloaded
					if ((trackItem != null) && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.downloadFile(trackItem.uri);
						} else {
							intent = new Intent("com.mivorio.dev540689.app529331.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.mivorio.dev540689.app529331.extra.FROM_URI", trackItem.uri);
							intent.putExtra("com.mivorio.dev540689.app529331.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;

			// Cancelling needs the bound cache service; without it nothing happens.
			case GROUP_ITEM_CANCEL_DOWNLOAD:
				if ((playlist != null) && (audioCacheService != null)) {
					final AudioItem trackItem = playlist.getItem(listIndex);
					if (trackItem != null) {
						audioCacheService.cancelDownload(trackItem.uri);
					}
				}
				break;

			case GROUP_ITEM_PLAY_CACHED:
			case GROUP_ITEM_PLAY_DOWNLOAD:
				playTrack(listIndex);
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Audio", "Play", "Audio95296");
				break;

			// Pause and stop act only when the service plays this playlist and the row is its
			// current track; other rows are ignored.
			case GROUP_ITEM_PAUSE:
				if ((audioService != null) && (playlist != null)
						&& playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(listIndex)) {
					audioService.playerType = 0;
					audioService.setCachingEnabled(false);
					startService(new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass()));
				}
				break;

			case GROUP_ITEM_STOP:
				if ((audioService != null) && (playlist != null)
						&& playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(listIndex)) {
					audioService.playerType = 0;
					audioService.setCachingEnabled(false);
					startService(new Intent(audioService.getStopAction(),
							null, this, audioService.getClass()));
				}
				break;

			// Resets stored progress to 0. For the current track of the playing playlist the
			// service also seeks to 0; for other rows only the cache progress is reset, and only
			// with a bound cache service. The list is redrawn when either path changed something.
			case GROUP_ITEM_CLEAR_TIME:
				if ((audioService != null) && (playlist != null)) {
					boolean trackChanged = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(listIndex)) {
						audioService.playerType = 0;
						audioService.setCachingEnabled(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getItemUri(listIndex), 0);
						}
						trackChanged = true;
					} else if (audioCacheService != null) {
						audioCacheService.setItemProgress(playlist.getItemUri(listIndex), 0);
						trackChanged = true;
					}
					if (trackChanged) {
						final RecyclerView.Adapter rcAdapter = playlistView.getAdapter();
						if (rcAdapter != null) {
							rcAdapter.notifyDataSetChanged();
						}
					}
				}
				break;

			// Deletes the cached copy, directly through a bound cache service or else through a
			// DELETE intent.
			case GROUP_ITEM_DELETE_FILE:
				if (playlist != null) {
					final AudioItem trackItem = playlist.getItem(listIndex);
					if (trackItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(trackItem.uri);
						} else {
							intent = new Intent("com.mivorio.dev540689.app529331.AudioCache.action.DELETE",
									null, getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.mivorio.dev540689.app529331.extra.FROM_URI", trackItem.uri);
							startService(intent);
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
	 * Remembers the action and row because the permission result later arrives with only the
	 * request code; the request code is the action constant itself, 1, 2 or 3. With the storage
	 * permission already granted the sound is set at once and both pending values go back to -1.
	 */
	private void requestStorageAccess(int requestType, int listIndex) {
		pendingRequestType = requestType;
		pendingTrackIndex = listIndex;
		final String perm = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		if (ContextCompat.checkSelfPermission
				(this, perm) != PackageManager.PERMISSION_GRANTED) {
			// When a rationale is due, the dialog's positive button sends the request; the
			// negative button or cancelling resets the pending values.
			if (ActivityCompat.shouldShowRequestPermissionRationale
					(this, perm)) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface d, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio95296.this,
												new String[] {
														Manifest.permission.WRITE_EXTERNAL_STORAGE },
												pendingRequestType);
										break;

									default:
										pendingRequestType = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface d) {
								pendingRequestType = -1;
								pendingTrackIndex = -1;
							}
						});
				return;
			}
			ActivityCompat.requestPermissions(this, new String[] { perm }, requestType);
			return;
		}
		switch (requestType) {
			case REQUEST_SET_RINGTONE:
				setRingtoneOrSound(listIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_SET_NOTIFICATION:
				setRingtoneOrSound(listIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_SET_ALARM:
				setRingtoneOrSound(listIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		pendingRequestType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
											 DialogInterface.OnCancelListener cancelListener) {
		(new AlertDialog.Builder(this)).setMessage(message)
				.setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Maps request codes 1 to 3 back to ringtone, notification and alarm, and acts on
	 * pendingTrackIndex only when the first result is granted; an empty result array counts as
	 * denied. Both pending values are reset to -1 whichever branch ran.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
												  String[] permissions, int[] grantResults)
	{
		switch(requestCode)
		{
			case REQUEST_SET_RINGTONE:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case REQUEST_SET_NOTIFICATION:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case REQUEST_SET_ALARM:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Explains why write-settings access is needed and, on OK, opens the system screen for this
	 * package with request code 50; onActivityResult then checks the access itself rather than the
	 * result code.
	 */
	private void requestSettingsAccess(int requestType, int listIndex) {
		pendingRequestType = requestType;
		pendingTrackIndex = listIndex;
		final DialogInterface.OnClickListener listener
				= new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface d, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
							final Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							i.setData
									(Uri.parse("package:com.mivorio.dev540689.app529331"));
							startActivityForResult
									(i, REQUEST_CHECK_WRITE_SETTINGS);
					}
					break;

					default:
						pendingRequestType = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		} ;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				listener, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface d) {
						pendingRequestType = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * Before API 23 there is no separate write-settings grant, so true is returned.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Clears the task and pending item at once, then posts the dialog switch to the main-thread
	 * handler: the progress dialog is removed, the fields are filled, the scroll is reset to the
	 * top and the info dialog is shown.
	 */
	private void showTrackInfo(final AudioItem trackItem,
										final ShoutcastInfo shoutcastInfo) {
		trackInfoTask = null;
		pendingTrackItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GET_TRACK_INFO);
					fillTrackInfo(trackItem, shoutcastInfo);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					hasNewTrackInfo(trackItem.uri);
				}
			});
		}
	}

	/**
	 * Returns false for a null URI or one equal to lastErrorHtml; onPrepareDialog uses that to
	 * skip a remote lookup and show empty stream info.
	 */
	private boolean hasNewTrackInfo(String trackUri) {
		// Avoid reloading info for a track whose lookup already failed
		return ((trackUri != null) && !trackUri.equals(lastErrorHtml));
	}

	/**
	 * The info dialog keeps its inflated view in trackInfoView so onPrepareDialog and
	 * onSaveInstanceState can fill and read it; closing it by OK or cancel clears showingTrackInfo
	 * so it is not restored. Cancelling the progress dialog stops a running lookup.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case DIALOG_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this)
						.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface d, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface d) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;

			case DIALOG_GET_TRACK_INFO:
				final ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage
						(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface d) {
						// Nothing is cleared when no task is running, for example after opening an
						// asset failed.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(DIALOG_GET_TRACK_INFO);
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

	// This one is recommended for modifying the content of a
	// dialog before it is shown
	@Override
	protected void onPrepareDialog(int id,
										  Dialog dialog) {
		// Runs before every show of a managed dialog, so each showDialog(DIALOG_GET_TRACK_INFO)
		// starts a new lookup.
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case DIALOG_TRACK_INFO:
				// Each field's heading, divider and text are shown only when the text is
				// non-empty, so a missing artist, album, year, stream status or description leaves
				// no empty row. An empty title shows track_has_no_title.
				if (showingTrackInfo && (trackInfoView != null)) {
					TextView trackInfoTitleView = (TextView)
							trackInfoView.findViewById(R.id.title_text);
					if (trackInfoTitleView != null) {
						if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
							trackInfoTitleView.setText(trackInfoTitle);
						} else {
							trackInfoTitleView.setText
									(getString(R.string.track_has_no_title));
						}
					}
					{
						View artistHeading
								= trackInfoView.findViewById(R.id.artist_heading);
						View artistLine = trackInfoView.findViewById(R.id.artist_line);
						TextView artist
								= (TextView) trackInfoView.findViewById(R.id.artist_text);
						if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
							if (artistHeading != null) {
								artistHeading.setVisibility(View.VISIBLE);
							}
							if (artistLine != null) {
								artistLine.setVisibility(View.VISIBLE);
							}
							if (artist != null) {
								artist.setText(trackInfoArtist);
								artist.setVisibility(View.VISIBLE);
							}
						} else {
							if (artistHeading != null) {
								artistHeading.setVisibility(View.GONE);
							}
							if (artistLine != null) {
								artistLine.setVisibility(View.GONE);
							}
							if (artist != null) {
								artist.setVisibility(View.GONE);
							}
						}
					}
					{
						View albumHeading
								= trackInfoView.findViewById(R.id.album_heading);
						View albumLine = trackInfoView.findViewById(R.id.album_line);
						TextView album
								= (TextView) trackInfoView.findViewById(R.id.album_text);
						if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
							if (albumHeading != null) {
								albumHeading.setVisibility(View.VISIBLE);
							}
							if (albumLine != null) {
								albumLine.setVisibility(View.VISIBLE);
							}
							if (album != null) {
								album.setText(trackInfoAlbum);
								album.setVisibility(View.VISIBLE);
							}
						} else {
							if (albumHeading != null) {
								albumHeading.setVisibility(View.GONE);
							}
							if (albumLine != null) {
								albumLine.setVisibility(View.GONE);
							}
							if (album != null) {
								album.setVisibility(View.GONE);
							}
						}
					}
					{
						View yearHeading
								= trackInfoView.findViewById(R.id.year_heading);
						View yearLine = trackInfoView.findViewById(R.id.year_line);
						TextView year
								= (TextView) trackInfoView.findViewById(R.id.year_text);
						if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
							if (yearHeading != null) {
								yearHeading.setVisibility(View.VISIBLE);
							}
							if (yearLine != null) {
								yearLine.setVisibility(View.VISIBLE);
							}
							if (year != null) {
								year.setText(trackInfoYear);
								year.setVisibility(View.VISIBLE);
							}
						} else {
							if (yearHeading != null) {
								yearHeading.setVisibility(View.GONE);
							}
							if (yearLine != null) {
								yearLine.setVisibility(View.GONE);
							}
							if (year != null) {
								year.setVisibility(View.GONE);
							}
						}
					}
					{
						View shoutcastHeading
								= trackInfoView.findViewById(R.id.shoutcast_heading);
						View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
						TextView shoutcast
								= (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
						if ((trackInfoShoutcast != null)
								&& (trackInfoShoutcast.length() > 0)) {
							if (shoutcastHeading != null) {
								shoutcastHeading.setVisibility(View.VISIBLE);
							}
							if (shoutcastLine != null) {
								shoutcastLine.setVisibility(View.VISIBLE);
							}
							if (shoutcast != null) {
								shoutcast.setText(trackInfoShoutcast);
								shoutcast.setVisibility(View.VISIBLE);
							}
						} else {
							if (shoutcastHeading != null) {
								shoutcastHeading.setVisibility(View.GONE);
							}
							if (shoutcastLine != null) {
								shoutcastLine.setVisibility(View.GONE);
							}
							if (shoutcast != null) {
								shoutcast.setVisibility(View.GONE);
							}
						}
					}
					{
						final View descriptionHeading
								= trackInfoView.findViewById(R.id.description_heading);
						final View descriptionLine
								= trackInfoView.findViewById(R.id.description_line);
						final TextView description
								= (TextView) trackInfoView.findViewById(R.id.description_text);
						if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
							if (descriptionHeading != null) {
								descriptionHeading.setVisibility(View.VISIBLE);
							}
							if (descriptionLine != null) {
								descriptionLine.setVisibility(View.VISIBLE);
							}
							if (description != null) {
								description.setText(trackInfoDescription);
								description.setVisibility(View.VISIBLE);

								final ScrollView scrollView
										= (ScrollView) trackInfoView.findViewById(R.id.scrollview);
								if (scrollView != null) {
									// Posted so the scroll runs after the new text is laid out,
									// restoring trackInfoScrollY, which is 0 for a freshly opened
									// dialog.
									scrollView.post(new Runnable() {
										@Override
										public void run() {
											scrollView.scrollTo(0, trackInfoScrollY);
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
							if (description != null) {
								description.setVisibility(View.GONE);
							}
						}
					}
				}
				break;

			case DIALOG_GET_TRACK_INFO: {
				// Chooses the lookup by item type: live streams query remote metadata, assets are
				// opened through the AssetManager, anything else is read as a file. Each task
				// reports back through a callback object holding this activity and the item.
				final AudioItem trackItem = pendingTrackItem;
				if (trackItem != null) {
					if (trackItem.type.isLiveStream()) {
						// Online stream
						if (hasNewTrackInfo(trackItem.uri)) {
							pendingTrackItem = trackItem;
							final Audio95296MetadataListener callback = new Audio95296MetadataListener(this, trackItem);
							final RemoteMetadataTask task = new RemoteMetadataTask(callback);
							trackInfoTask = task;
							task.execute(new String[] { trackItem.uri });
						} else {
							// A stream whose URI matches lastErrorHtml is not queried again; the
							// dialog opens with empty stream info.
							showTrackInfo(trackItem, ShoutcastInfo.empty());
						}
					} else {
						pendingTrackItem = trackItem;
						final Audio95296TrackInfoLoadedCallback callback = new Audio95296TrackInfoLoadedCallback(this, trackItem);

						if (trackItem.isAsset()) {
							// Asset file
							final AssetMetadataTask t = new AssetMetadataTask(callback);
							trackInfoTask = t;
							try {
								// Prefix the asset path with the playlist folder
								String assetFile = trackItem.uri;
								if (playlist != null) {
									final String folderPath = playlist.folder;
									// Asset paths are taken relative to the playlist folder.
									// Example: folder Audio95296/playlist_26 and uri a.mp3 give
									// Audio95296/playlist_26/a.mp3; a null or empty folder leaves
									// the uri as it is.
									if ((folderPath != null) && !"".equals(folderPath)) {
										assetFile = folderPath + "/" + assetFile;
									}
								}
								t.execute(new AssetFileDescriptor[] { getAssets().openFd(assetFile) });
							} catch (IOException e) {
								e.printStackTrace();
								// A failed openFd leaves no task running, and a fallback runnable
								// is posted in place of the lookup result.
								trackInfoTask = null;
								pendingTrackItem = null;
								if (handler != null) {
									handler.post(new Audio95296TrackInfoFallback(this, trackItem));
								}
							}
						} else {
							// File
							final FileInfoTask task = new FileInfoTask(callback);
							trackInfoTask = task;
							task.execute(new String[] { trackItem.uri });
						}
					}
				} else {
					// With no pending item there is nothing to look up, so an error runnable is
					// posted.
					if (handler != null) {
						handler.post(new Audio95296TrackInfoErrorRunnable(this));
					}
				}
			}
			break;

			default:
				break;
		}
	}

	/**
	 * Continues the sound-setting chain after the write-settings screen returns: if access is now
	 * granted and a request is pending, the storage-permission step runs; otherwise the pending
	 * values are dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CHECK_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if ((pendingRequestType != -1) && (pendingTrackIndex != -1)) {
					requestStorageAccess(pendingRequestType, pendingTrackIndex);
				}
			} else {
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	private boolean hasTelephony()
	{
		final TelephonyManager tm = (TelephonyManager) getSystemService
				(Context.TELEPHONY_SERVICE);

		// A missing TelephonyManager counts as telephony being present; only PHONE_TYPE_NONE means
		// no phone.
		return (tm == null) || (tm.getPhoneType()
				!= TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index gives an
	 * item, the item is not a live stream, and, for ringtones, that the device has telephony; each
	 * failure shows its own toast. On success SetRingtoneService receives the item, the playlist
	 * folder and the RingtoneManager type.
	 */
	private void setRingtoneOrSound(int listIndex, int ringtoneType) {
		if (isExternalStorageMounted()) {
			AudioItem item = null;
			if (playlist != null) {
				if (playlist.isValidIndex(listIndex)) {
					item = playlist.getItem(listIndex);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string
												.unable_to_set_live_stream,
										getTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
					} else if (!hasTelephony()
							&& (ringtoneType
							== RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(this,
								R.string
										.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						final Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra
								("com.mivorio.dev540689.app529331.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra
								("com.mivorio.dev540689.app529331.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev540689.app529331.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
							getTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Names only the three RingtoneManager types used here; any other value throws
	 * IllegalArgumentException.
	 */
	private String getTypeName(int type) {
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);

			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);

			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);

			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	// Checks if external storage is available for read and write
	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * Formats a track as its title followed by the non-empty artist, album and year, in that
	 * order, inside parentheses and joined by comma and space. Example: title Song, artist Ann,
	 * album Live and no year give Song (Ann, Live); album alone gives Song (Live). The URI follows
	 * after a space when showsUrl is true; without a title the URI alone is used. The single
	 * return wraps the result in listening_to even when it is empty.
	 */
	private String buildShareText(AudioItem trackItem) {
		String textToShare = "";
		if (trackItem != null) {
			final String title = trackItem.title;
			if ((title != null) && (title.length() > 0)) {
				final String artist = trackItem.artist;
				final String album = trackItem.album;
				final String year = trackItem.year;

				final boolean hasArtist = (artist != null) && (artist.length() > 0);
				final boolean hasAlbum = (album != null) && (album.length() > 0);
				final boolean hasYear = (year != null) && (year.length() > 0);

				if (hasArtist || hasAlbum || hasYear) {
					// Add the extra track info between parentheses
					textToShare = title + " (";

					if (hasArtist) {
						textToShare += artist;
						if (hasAlbum) {
							textToShare
									+= ", " + album;
						}
						if (hasYear) {
							textToShare += ", " + year;
						}
					} else {
						if (hasAlbum) {
							textToShare += album;
							if (hasYear) {
								textToShare
										+= ", " + year;
							}
						} else {
							if (hasYear) {
								textToShare += year;
							}
						}
					}

					textToShare += ")";
				} else {
					textToShare = title;
				}

				if (trackItem.showsUrl()) {
					// If there's a link, add a space and the link
					if (textToShare.length() > 0) {
						textToShare += " ";
					}
					textToShare += trackItem.uri;
				}
			} else {
				final String path = trackItem.uri;
				if ((path != null) && (path.length() > 0)) {
					textToShare = trackItem.uri;
				}
				// If there's no title and there's no link, we'll
				// just let textToShare be empty
			}
		}
		return getString(R.string.listening_to, textToShare);
	}

	//
	//
	// METHOD OVERRIDES AND IMPLEMENTATIONS FOR INTERFACES
	// DOES NOT INCLUDE METHODS FOR THE BROADCAST RECEIVERS
	//

	@Override
	public void onClick(View v) {
		if (v != null) {
			final int id = v.getId();
			// Play hands the playlist to the service and starts at the playlist's current index,
			// or 0 without a playlist.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 0;
					final Intent playIntent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
					playIntent.putExtra("com.mivorio.dev540689.app529331.extra.TRACK_INDEX",
							(playlist != null) ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.mivorio.dev540689.app529331.extra.PLAYER_TYPE", 0);
					startService(playIntent) ;
					getEventName();
					getActivityTitleForAnalytics();
					Analytics.trackEvent("Audio", "Play", "Audio95296");
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					final Intent i = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(i);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					final Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// Prev and next command the service only while it plays this playlist; otherwise
				// they move the local selection and redraw the list, or report a missing playlist.
				if (isPlayingCurrentPlaylist()) {
					final Intent i = new Intent(audioService.getPreviousAction(),
							null, this, audioService.getClass());
					startService(i);
				} else if (playlist != null) {
					playlist.previous();
					final RecyclerView.Adapter playlistAdapter = playlistView.getAdapter();
					if (playlistAdapter != null) {
						playlistAdapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					final Intent i = new Intent(audioService.getNextAction(),
							null, this, audioService.getClass());
					startService(i);
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					final RecyclerView.Adapter playlistAdapter = playlistView.getAdapter();
					if (playlistAdapter != null) {
						playlistAdapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Shuffle toggles between the two modes with a toast naming the new state.
				if (getShuffleMode()
						== Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
				// step.
				final Playlist.RepeatMode currentMode = getRepeatMode();
				switch (currentMode) {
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
	 * Shows a spinner in the refresh item; before the menu exists the request is kept in
	 * startProgressWhenReady, saved across recreation, and carried out by onCreateOptionsMenu.
	 */
	private void startRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress_action);
			startProgressWhenReady = false;
		} else {
			// Delayed until the menu is created
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Looks up the seek bar afresh because onStop clears it. While the service plays this
	 * playlist, max is the duration, position and times come from the service, the title is
	 * replaced only when the label was cleared or the status text is null or no_track, and the
	 * one-second updater starts if playing. Otherwise the bar is disabled and reset to 0:00 with
	 * the no-track title.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if ((audioService != null) && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					if ((titleView == null) || (statusText == null)
							|| statusText.equals(getString(R.string.no_track))) {
						setTitleText(audioService.getNowPlayingText());
					}
					final int currentPosition = audioService.getCurrentPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					} else {
						// -1 means no position is available
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					final int duration = audioService.getDuration();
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

				// The listener is set on every call; user drags seek the service only for this
				// playlist, but the time label follows the drag either way.
				seekBar.setOnSeekBarChangeListener
						(new SeekBar.OnSeekBarChangeListener() {
							@Override
							public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
								if (fromUser && (audioService != null)) {
									if (isPlayingCurrentPlaylist()) {
										audioService.seekTo(progress);
									}
									setCurrentTimeText(formatTime(progress));
								}
							}

							@Override
							public void onStartTrackingTouch(SeekBar bar) {
								// No action required
							}

							@Override
							public void onStopTrackingTouch(SeekBar bar) {
								// No action required
							}
						});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTitleText(getString(R.string.no_track));

				stopTimeBlink();

				final RecyclerView.Adapter playlistAdapter = playlistView.getAdapter();
				if (playlistAdapter != null) {
					playlistAdapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Asks the manager to load Audio95296_playlist.json no older than expireTime milliseconds; the
	 * outcome arrives as PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or an error broadcast.
	 */
	private void loadPlaylist(long expireTime) {
		final Intent i = new Intent("com.mivorio.dev540689.app529331.Audio95296.PlaylistManager.action.LOAD",
				null, this, Audio95296_PlaylistManager.class);
		i.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.FILENAME",
				"Audio95296_playlist.json");
		i.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.MAX_AGE_MILLISECS",
				expireTime);
		startService(i);
	}

	private void savePlaylist() {
		final Intent i = new Intent("com.mivorio.dev540689.app529331.Audio95296.PlaylistManager.action.SAVE",
				null, this, Audio95296_PlaylistManager.class);
		i.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.FILENAME",
				"Audio95296_playlist.json");
		// The playlist is handed over through the manager's static slot before the SAVE intent
		// starts, because the intent carries only the file name.
		Audio95296_PlaylistManager.setLastPlaylist(playlist);
		startService(i);
	}

	/**
	 * Play and pause are shown as exclusive: pause only when isPlaying is true and the service
	 * holds this playlist, play otherwise.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		final boolean playing
				= isPlaying && isPlayingCurrentPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and tints it primary; every other mode resets the shuffle
	 * drawable with the secondary tint.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton shuffleView = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			switch (mode) {
				case SEQUENTIAL:
					shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;

				case SHUFFLE:
					shuffleView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * ONE_TRACK shows the repeat-one drawable and ALL_TRACKS the plain repeat drawable, both
	 * ending with the primary tint; OFF and any other mode use the plain drawable with the
	 * secondary tint.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (mode) {
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * One Toast is reused, so quick mode changes replace the shown text instead of queueing new
	 * toasts.
	 */
	private void showToast(String text)
	{
		if ((text != null) && (text.length() > 0)) {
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
	 * The label view is cached after the first successful lookup; while it is missing the text is
	 * dropped.
	 */
	private void setTotalTimeText(final String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private void setCurrentTimeText(final String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * statusText is stored even when the view is missing, because it is saved with the instance
	 * state and compared against no_track elsewhere.
	 */
	private void setTitleText(final String text) {
		statusText = text;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	/**
	 * Makes the time visible after stopping, so a blink stopped in its off phase does not leave
	 * the label hidden. Nothing happens before the time label has been looked up.
	 */
	private void stopTimeBlink() {
		if ((timeBlinker != null)
				&& (currentTimeView != null)) {
			timeBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * True only with a bound cache service, a non-empty name, and an existing file at the path the
	 * service gives for that name.
	 */
	private boolean cachedFileExists(String fileName) {
		return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
				&& new File(audioCacheService.getItemPath(fileName)).exists();
	}

	/**
	 * With stream info other than ShoutcastInfo.empty(), the title gets the current song after a
	 * blank line, so station Radio and song Tune give Radio, two line separators, then Tune. The
	 * status block lists online or offline (a nonzero status means online), current and unique
	 * listeners, peak, max and bitrate, one per line. Artist, album and year are cleared and the
	 * description comes from the item.
	 */
	private void fillTrackInfo(AudioItem trackItem, ShoutcastInfo shoutcastInfo) {
		if ((shoutcastInfo != null) && (shoutcastInfo != ShoutcastInfo.empty())) {
			final String lineSeparator
					= System.getProperty("line.separator");
			if (shoutcastInfo.getSongTitle().length() > 0) {
				trackInfoTitle
						= trackItem.title
						+ lineSeparator
						+ lineSeparator
						+ shoutcastInfo.getSongTitle();
			} else {
				trackInfoTitle = trackItem.title;
			}
			trackInfoShoutcast
					= getString(shoutcastInfo.status != 0
					? R.string.metadata_status_online
					: R.string.metadata_status_offline)
					+ lineSeparator
					+ getString(R.string.metadata_current_listeners,
							shoutcastInfo.currentListeners,
							shoutcastInfo.uniqueListeners)
					+ lineSeparator
					+ getString(R.string.metadata_peak_listeners,
							shoutcastInfo.peakListeners)
					+ lineSeparator
					+ getString(R.string.metadata_max_listeners,
							shoutcastInfo.maxListeners)
					+ lineSeparator
					+ getString(R.string.metadata_bitrate,
							shoutcastInfo.bitrate);
		} else {
			trackInfoTitle = trackItem.title;
			trackInfoShoutcast = "";
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = trackItem.description;
	}

	private static String formatTime(int millis) {
		return TimeFormatter.format(millis);
	}

	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	private void startTimeBlink() {
		if (timeBlinker != null) {
			timeBlinker.start();
		}
	}

	// Hands the new playlist to the service, keeping the service's
	// current track selected if it is the same playlist
	private void syncServicePlaylist(Playlist newPlaylist) {
		if ((audioService != null) && (newPlaylist != null)) {
			final Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				// When the service's list is not equal to the current one but is the same
				// playlist, the index is recovered: the service list's own index if its item
				// matches what the service is playing, otherwise the playing item found in the new
				// list by identity and then by URI. Example: playing item at index 3 in the old
				// list and 5 in the new one, so 5 becomes current. A different playlist in the
				// service aborts without handing anything over.
				if (!serviceList.isEqualTo(playlist)) {
					if (!serviceList.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = serviceList.getCurrentIndex();
					if ((index == -1)
							|| !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
						final AudioItem currentItem = audioService.getCurrentItem();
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
				// The service's playback state is copied whenever the service had a playlist.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			// Also reached when the service had no playlist; the new one is then handed over
			// without any index change.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 0;
		}
	}

	private void updateModeIcons() {
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	private static boolean isSeekEnabled() {
		return true;
	}

	private static boolean isDebugLogging() {
		return false;
	}

	private static boolean isNowPlayingTextEnabled() {
		return true;
	}

	/**
	 * Fixed to false; this is the value the service connection passes to setCachingEnabled.
	 */
	private static boolean isCacheEnabled() {
		return false;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	//
	//
	// BROADCAST RECEIVERS
	//
	//

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!"com.mivorio.dev540689.app529331.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev540689.app529331.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * LOADED and EXPANDED both replace the playlist with the manager's last playlist, reapply the
	 * saved modes, sync it to the service and redraw; LOADED also saves it and refreshes the seek
	 * bar. NOT_LOADED starts an expansion, and an expansion error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.mivorio.dev540689.app529331.Audio95296.PlaylistManager.broadcast.PLAYLIST_LOADED".equals
					(action)) {
				// Computed before the playlist field is replaced, so it compares the service
				// against the old playlist; a service without a playlist counts as current.
				final boolean isCurrentPlaylist
						= (audioService != null)
						&& ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// A null last playlist leaves the screen as it is.
				final Playlist tempPlaylist = Audio95296_PlaylistManager.getLastPlaylist();
				if (tempPlaylist != null) {
					playlist = tempPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateModeIcons();
					savePlaylist();
					if (isCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
					isSeekEnabled();
					updateSeekBar();
					isDebugLogging();
					if ((audioService != null)
							&& isPlayingCurrentPlaylist()
							&& (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
						startTimeBlink();
					}
					isCacheEnabled();
				}
			} else if ("com.mivorio.dev540689.app529331.Audio95296.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// A load that produced no playlist falls back to expanding the resource arrays.
				expandPlaylist();
			} else if ("com.mivorio.dev540689.app529331.Audio95296.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				final boolean isCurrentPlaylist
						= (audioService != null)
						&& ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				final Playlist tempPlaylist = Audio95296_PlaylistManager.getLastPlaylist();
				if (tempPlaylist != null) {
					playlist = tempPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateModeIcons();
					if (isCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
					isCacheEnabled();
				}

				// The spinner stops even when the manager had no playlist to hand over.
				stopRefreshProgress();
			} else if (!"com.mivorio.dev540689.app529331.Audio95296.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)
					&& "com.mivorio.dev540689.app529331.Audio95296.PlaylistManager.broadcast.ERROR".equals
					(action)) {
				// The STATUS extra names the failed step; only an expansion failure affects this
				// screen. valueOf throws if the string is not a PlaylistStatus name.
				final String status = intent.getStringExtra
						("com.mivorio.dev540689.app529331.PlaylistManager.extra.STATUS");
				if (status != null) {
					switch (PlaylistStatus.valueOf(status)) {
						case ERROR_SAVING:
							return;

						case ERROR_LOADING:
							return;

						case ERROR_EXPANDING:
							stopRefreshProgress();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			isCacheEnabled();
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();

			// Broadcasts about another playlist are ignored, including when no service reference
			// exists.
			if (!isPlayingCurrentPlaylist()) {
				// Only the controls of the playing playlist react
				return;
			}

			if ("com.mivorio.dev540689.app529331.broadcast.STATE_CHANGED".equals(action)) {
				final String stateString = intent.getStringExtra("com.mivorio.dev540689.app529331.extra.STATE");
				intent.getIntExtra("com.mivorio.dev540689.app529331.extra.PLAYER_TYPE", 0);
				// A missing or unknown STATE extra makes valueOf throw. Preparing shows the title
				// and pause button with time reset; Stopped resets progress and blanks a real
				// title; Playing refreshes the whole seek bar, which restarts the per-second
				// updater; Paused shows play and starts the blink. The list is redrawn after every
				// state change.
				switch (AudioService.PlaybackState.valueOf(stateString)) {
					case Preparing:
						if (audioService != null) {
							setTitleText(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopTimeBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;

					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopTimeBlink();
						if ((statusText != null)
								&& !statusText.equals(getString(R.string.no_track))) {
							setTitleText("");
						}
						break;

					case Playing:
						isSeekEnabled();
						updateSeekBar();
						updatePlayPauseButtons(true);
						stopTimeBlink();
						break;

					case Paused:
						updatePlayPauseButtons(false);
						startTimeBlink();
						break;

					default:
						break;
				}

				final RecyclerView.Adapter playlistAdapter = playlistView.getAdapter();
				if (playlistAdapter != null) {
					playlistAdapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev540689.app529331.broadcast.POSITION_CHANGED".equals(action)) {
				// The position defaults to 0 when the extra is absent; without a seek bar the
				// update is dropped.
				if (seekBar != null) {
					final int position = intent.getIntExtra
							("com.mivorio.dev540689.app529331.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(formatTime(position));
					return;
				}
				isDebugLogging();
			} else if ("com.mivorio.dev540689.app529331.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				isNowPlayingTextEnabled();
				String text = intent.getStringExtra
						("com.mivorio.dev540689.app529331.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track. Text arriving while the service is stopped and a
				// real title is shown blanks the title instead.
				if ((text == null) || (text.length() == 0)) {
					text = getString(R.string.no_track);
				} else if ((audioService != null)
						&& (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
						&& (statusText != null)
						&& !statusText.equals(getString(R.string.no_track))) {
					// Don't show stale text after playback has stopped
					text = "";
				}
				setTitleText(text);
			} else if (!"com.mivorio.dev540689.app529331.broadcast.TRACK_CHANGED".equals(action)
					&& "com.mivorio.dev540689.app529331.broadcast.ERROR".equals(action)) {
				// An error replaces the title with its message; without a message the title stays.
				String errorMessage = intent.getStringExtra
						("com.mivorio.dev540689.app529331.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTitleText(errorMessage);
				}
			}
		}
	}

	//
	//
	// CUSTOM INNER CLASSES
	//
	//

	/**
	 * Brings the cache state of the playlist items in line with the
	 * files on storage and the player state.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Activity whose playlist, audio service and cache service doInBackground reads.
		 */
		Audio95296 activity;

		/**
		 * Redraws the list only when doInBackground reported a change and the task was not
		 * cancelled.
		 */
		@Override
		protected void onPostExecute(final Object result) {
			final Boolean changed = (Boolean) result;

			if (!isCancelled() && changed && (activity.playlistView != null)) {
				final RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		/**
		 * Walks the playlist once, stopping early on cancellation, and reconciles the cache
		 * service's record for each tracked URI with storage and, when a service is bound, with
		 * the player. Returns whether any record changed.
		 */
		@Override
		protected Object doInBackground(Object[] nothing) {
			final Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			if ((currentPlaylist != null) && (activity.audioCacheService != null)) {
				final boolean extStorageAvailable
						= FileUtils.isExternalStorageAvailable();
				final boolean extStorageWriteable
						= FileUtils.isExternalStorageMounted();

				if (activity.audioService != null) {
					final boolean isNowPlaying
							= activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another playlist, items are compared against
					// AudioItem.empty(), so no row matches as playing.
					final AudioItem nowPlaying = isNowPlaying
							? activity.audioService.getCurrentItem()
							: AudioItem.empty();
					final int itemCount = activity.playlist.size();
					for (int i = 0; (i < itemCount) && !isCancelled(); i++) {
						final AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}

						final String itemUri = item.uri;
						final boolean isPlaying = item.isSameTrack(nowPlaying);

						if (activity.audioCacheService.isTracked(itemUri)) {
							final CacheItem cacheItem
									= activity.audioCacheService.getCacheItem(itemUri);
							// A downloaded flag without a readable file is cleared. A DOWNLOADED
							// state without the flag is settled by the file: present sets the
							// flag, missing resets the state to NONE.
							if (cacheItem.downloaded) {
								if (!(extStorageAvailable && activity.cachedFileExists(cacheItem.fileName))) {
									activity.audioCacheService.setItemFlag(itemUri, false);
									changed = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (extStorageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
									activity.audioCacheService.setItemFlag(itemUri, true);
								} else {
									activity.audioCacheService.setItemStatus
											(itemUri, CacheItem.CacheState.NONE);
								}
								changed = true;
							}

							final CacheItem.CacheState state = cacheItem.state;
							// Queued items start downloading when storage is writable and the item
							// is downloadable and not live; items marked playing or streaming that
							// are not the current track of the playing playlist become STOPPED.
							if (extStorageWriteable
									&& (state == CacheItem.CacheState.QUEUED)) {
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									activity.audioCacheService.downloadFile(item.uri);
								}
							} else if (((state == CacheItem.CacheState.PLAYING)
									|| (state == CacheItem.CacheState.STREAMING))
									&& (!isNowPlaying || !isPlaying)) {
								activity.audioCacheService.setItemStatus
										(itemUri, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}

						// The current track of the playing playlist becomes STREAMING or PLAYING
						// while playing and PAUSED while paused; a stopped player leaves its
						// record unchanged.
						if (isNowPlaying && isPlaying) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.STREAMING);
								} else {
									activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.PLAYING);
								}
							} else {
								if (!activity.audioService.isPaused()) {
									continue;
								}
								activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.PAUSED);
							}
							changed = true;
						}
					}
				} else {
					// Without an audio service only the file checks run; player states are left as
					// they are.
					final int itemCount = activity.playlist.size();
					for (int i = 0; (i < itemCount) && !isCancelled(); i++) {
						final AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}

						final String itemUri = item.uri;
						if (activity.audioCacheService.isTracked(itemUri)) {
							final CacheItem cacheItem
									= activity.audioCacheService.getCacheItem(itemUri);
							if (cacheItem.downloaded) {
								if (extStorageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
									continue;
								}
								activity.audioCacheService.setItemFlag(itemUri, false);
							} else {
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								if (extStorageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
									activity.audioCacheService.setItemFlag(itemUri, true);
								} else {
									activity.audioCacheService.setItemStatus
											(itemUri, CacheItem.CacheState.NONE);
								}
							}
							changed = true;
						}
					}
				}
			} else if (activity.playlist != null) {
				final AudioCacheService service = activity.audioCacheService;
			}

			// Autoboxed to Boolean for onPostExecute.
			return changed;
		}

		@Override
		protected void onCancelled() {
		}
	}

}
