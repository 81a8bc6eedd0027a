/*
 * Shows an audio playlist in a RecyclerView with a control bar for play, pause, previous, next,
 * shuffle and repeat, and drives playback by sending intents to a bound AudioService. The playlist
 * is built directly from resource arrays, or, when it is expandable, it is loaded or expanded by
 * Audio95294_PlaylistManager, which hands the result over through a static slot and a local
 * broadcast to PlaylistManagerReceiver. onStart binds the service and registers the receivers, and
 * onStop saves the playlist, unbinds and unregisters them, so live UI updates only arrive between
 * those two calls. Long-pressing a track offers track info, sharing, or setting it as ringtone,
 * notification or alarm sound after write-settings and storage permission checks. Shuffle and
 * repeat modes are stored in shared preferences and applied to both the local playlist and the
 * service's playlist.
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
 * Implements the click, item-click and context-menu callbacks itself, so every control button,
 * list row and long-press lands in methods of this activity.
 */
public class Audio95294 extends MivorioActivity
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	private static boolean initialized = true;
	
	/** Resource id of the application name */
	int appNameRes = -1;

	/** The kind of control request that is waiting for a permission check */
	private int pendingRequestType = -1;
	/** The index of the track for which we are checking permissions */
	private int pendingTrackIndex = -1;

	/**
	 * One shared helper for every instance; isParentReachable asks it whether the parent screen
	 * can be reached.
	 */
	private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

	/**
	 * Looked up in onCreate and used without a null check by refreshList, playTrackAt and several
	 * handlers, so the layout must contain R.id.recycler.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The refresh action from the options menu; it stays null until onCreateOptionsMenu runs and
	 * when that method removes the item.
	 */
	private MenuItem refreshItem;
	/**
	 * Set by showRefreshItem when the menu item does not exist yet, so onCreateOptionsMenu can
	 * start the spinner once the menu is built; saved and restored across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; true only for expandable
	 * playlists.
	 */
	private boolean needRefreshAction;
	
	/** The application's audio playlist */
	private Playlist playlist;
	/**
	 * Read from PodcastPreferences in every onStart.
	 */
	private PlayerType playbackType = PlayerType.STREAM;

	/**
	 * True while the track-info dialog is on screen; the OK button and cancel listener clear it,
	 * and it is saved so a rotation restores the dialog.
	 */
	boolean showingTrackInfo;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing so it can be
	 * saved and shown again after recreation.
	 */
	private String statusText;

	/**
	 * Created once by showToast and then reused, so a new message replaces the one on screen.
	 */
	private Toast toast = null;

	private int primaryColor;
	/**
	 * Tint for the play, pause, skip buttons and time and title texts; applyToolbarColors replaces
	 * it from the control color or the toolbar theme.
	 */
	private int primaryColorValue = -536870913;
	/**
	 * Tint for the shuffle and repeat buttons when their mode is off; applyToolbarColors sets it
	 * from the theme, or to the primary tint when the theme attribute is missing.
	 */
	private int secondaryColor = -536870913;
	/**
	 * Whether the track list must be expanded by the playlist manager instead of being built from
	 * the resource arrays; saved and restored across recreation.
	 */
	private boolean playlistExpandable;
	
	/**
	 * True only on a fresh launch that did not come from the notification; refreshList or
	 * onServiceConnected then starts track 0 once and clears it.
	 */
	private boolean pendingAutoStart;
	
	/**
	 * Flipped by every tick of blinkTimer to alternate the current-time text between visible and
	 * hidden.
	 */
	private boolean blinkVisible = false;
	
	/**
	 * Switches for the context-menu entries; each is checked again when its entry is chosen.
	 */
	private boolean ringtoneOptionEnabled = true;
	private boolean notificationOptionEnabled = true;
	private boolean alarmOptionEnabled = true;
	private boolean shareOptionEnabled = true;
	private boolean shareActionEnabled = true;

	/**
	 * Set and cleared by MyAudioCacheConnection as the cache service connects and disconnects.
	 */
	private boolean cacheServiceBound;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingInstance;

	/**
	 * Created on the thread that constructs the activity, so runnables posted by showTrackInfo and
	 * onPrepareDialog run on that thread.
	 */
	private final Handler uiHandler = new Handler();
	
	/**
	 * Display rotation seen in onCreate, or -1 when no display was returned.
	 */
	private int lastRotation = -1;

	/**
	 * Every receiver registered here is local to the app process; onStart registers and onStop
	 * unregisters through this instance.
	 */
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Track to start from the launching intent's "AutoPlayTrack" extra; read only on a fresh
	 * launch and reset to -1 once used, so recreation does not replay it.
	 */
	private int autoPlayIndex = -1;
	
	/**
	 * Set from the binder in onServiceConnected and cleared only in onDestroy; every use checks it
	 * for null first.
	 */
	private AudioService audioService;
	private AudioCacheService cacheService;
	
	/**
	 * Inflated content of the track-info dialog, kept so onPrepareDialog can fill it and
	 * onSaveInstanceState can read its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the track-info dialog, restored by a post after the description is set and
	 * reset to 0 when new info is shown.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Track whose info is being fetched for the progress dialog; saved as a parcelable so a
	 * recreated activity resumes the fetch.
	 */
	AudioItem pendingItem;
	/**
	 * Background metadata task for pendingItem, cancelled when the progress dialog is cancelled or
	 * the activity is destroyed.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Compared with a live stream's uri by isStatusChanged; when equal, the remote metadata fetch
	 * is skipped. Volatile because it may be read off the UI thread.
	 */
	volatile String lastBadHtml;
	
	private ServiceConnection audioServiceConnection = new MyAudioServiceConnection();
	/**
	 * serviceBound is true between onServiceConnected and onStop or disconnect; bindPending stops
	 * onStart from binding a second time while a bind is still waiting.
	 */
	private boolean serviceBound = false;
	private boolean bindPending = false;

	/**
	 * Receives the cache service; once connected, cache actions call it directly instead of
	 * starting it with intents.
	 */
	private ServiceConnection cacheServiceConnection = new MyAudioCacheConnection();
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private CacheSyncTask cacheSyncTask;
	private AudioCallbacks cacheCallback;

    /**
     * Views cached on first lookup; onStop clears seekBar and trackTitleView so they are looked up
     * again after the next start.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

	/**
	 * Static forward to the private instance method, which clears the pending fetch and posts the
	 * dialog to the UI thread.
	 */
	static void showTrackInfo(Audio95294 activity, AudioItem item, ShoutcastInfo info) {
		activity.showTrackInfo(item, info);
	}

	/**
	 * Static setters for package fields; each stores the reset value and returns it.
	 */
	static int resetTrackInfoScroll(Audio95294 activity) {
		activity.trackInfoScrollY = 0;
		return 0;
	}

	static AudioItem clearPendingTrackItem(Audio95294 activity) {
		activity.pendingItem = null;
		return null;
	}

	static TrackInfoTask clearTrackInfoTask(Audio95294 activity) {
		activity.trackInfoTask = null;
		return null;
	}

	/**
	 * Passes the tag "material" to the shared helper to decide whether the parent screen can be
	 * reached.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	/**
	 * Class names of parent activities come from a string-array resource.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void setContentView() {

		setContentView(R.layout.audio_main);
	}

	/**
	 * The title string and the fixed type "Audio" label this screen for analytics.
	 */
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio95294_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Builds the control bar and list, restores saved state, then chooses how to get the playlist:
	 * build it at once from resource arrays, ask the playlist manager to load a saved copy, or
	 * wait for a manager job already running. Playback starts later, once both the playlist and
	 * the service are present.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

    	super.onCreate(savedInstanceState);

    	 localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio95294_activity_title);

        // The control bar comes from a ViewStub; passing -1 (View.NO_ID) as the inflated id leaves
        // the inflated root with the id from its own layout instead of the stub's.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            View stubView = stub.inflate();
            if (stubView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are stored in fields because setPlayingState swaps their visibility
        // later; the other buttons are looked up only to attach this activity as click listener.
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

    	recyclerView = (RecyclerView) findViewById(R.id.recycler);
    	// Row size changes do not resize the RecyclerView, which lets it skip full layout passes
    	// when the adapter's data changes.
    	recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

    	if (appNameRes == -1) {
    		appNameRes = AppInfo.getAppNameResId(this);
    	}

    	// Becomes true when a track-info fetch was in progress at save time, so the playlist load
    	// below must not use the one-day age limit.
    	boolean gotIt = false;
    	if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				gotIt = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Shows the saved title at once, so the bar is not blank until the service connects.
			if (statusText != null) {
    			setTrackTitle(statusText);
			}
	    	startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
	    	needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
	    	playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    	}
    	
    	boolean autoStart = false;
    	
    	final Intent intent = getIntent();
		// The autoplay index is only read on a fresh launch; autoStart marks a launch from the
		// playback notification.
		if (intent != null) {
    		// See if we should start playback on this intent
    		if (savedInstanceState == null) {
    			autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
    		}
    		autoStart = intent.getBooleanExtra("fromNotification", false);
    	}
    	// Example: a first launch from the launcher gives true, so track 0 starts once the service
    	// is bound; a launch from the notification or any recreation gives false and leaves
    	// playback alone.
    	pendingAutoStart = (savedInstanceState == null && !autoStart);
    	
    	// The manager is idle, so this activity must start the playlist work itself.
    	if (!Audio95294_PlaylistManager.isLoadingOrExpanding(this)) {
        	// The playlist manager service is not currently loading or expanding our playlist

    		playlistExpandable = Playlist.isExpandable(this, R.array.Audio95294_track_types, R.array.Audio95294_track_files);
    		if (playlistExpandable) {
        		// Load the saved playlist; expanding starts once the playlist manager reports back
        		needRefreshAction = true;
        		// Passes 86400000 ms, that is 24 hours, as the maximum age of the saved copy; when
        		// a track-info dialog or fetch is being restored it passes 0 instead.
        		loadPlaylist(!showingTrackInfo && !gotIt ? 86400000L : 0L);
        	} else {
        		// Build the playlist from the track resource arrays
    	    	final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
    	    	playlistBuilder.folder = "Audio95294/playlist_24";

    	    	final Playlist.PlaylistBuilder trackBuilder = playlistBuilder
    	    	    .addTracks(this, R.array.Audio95294_track_files, R.array.Audio95294_track_titles,
    	    	    		R.array.Audio95294_track_descriptions, R.array.Audio95294_track_types);

    	    	trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
    	    	trackBuilder.shuffleMode = getShuffleMode();
    	    	trackBuilder.repeatMode = getRepeatMode();
        	    // The class name is the playlist id, the same one expandPlaylist uses, so lists
        	    // built either way carry one id.
        	    trackBuilder.id = this.getClass().getName();

        	    this.playlist = trackBuilder.build();

        	    // Nothing to wait for, so refresh immediately
                refreshList();

    		}
    	} else {
        	// Wait for results from the playlist manager
    		if (savedInstanceState == null) {
    			playlistExpandable = Playlist.isExpandable(this, R.array.Audio95294_track_types, R.array.Audio95294_track_files);
        		needRefreshAction = playlistExpandable;
    		}

			// Expansion already running: show the spinner, or defer it until the menu exists.
			if (Audio95294_PlaylistManager.isExpanding(this)) {
				showRefreshItem();
    		}
    	}

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        final WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        if (display != null) {
        	lastRotation = display.getRotation();
        }

        // -1 means no swatch color yet, so colors are taken from the toolbar theme.
        applyToolbarColors(-1);
    }

	/**
	 * Picks the primary tint (the given control color, or the theme's primary when -1 is passed),
	 * derives the secondary tint from it, then applies primary to play, pause, skip buttons and
	 * times and secondary to the shuffle and repeat buttons. Any view missing from the layout is
	 * skipped.
	 */
	private void applyToolbarColors(int controlColor) {
		if (controlColor != -1) {
			this.primaryColorValue = controlColor;
		} else {
			int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (theme != 0) {
				this.primaryColorValue = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, theme));
			}
		}
		// Secondary falls back to the primary tint when the toolbar theme attribute resolves to 0.
		this.secondaryColor = this.primaryColorValue;
		int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (theme != 0) {
			this.secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, theme), this.primaryColorValue);
		}
		
		ImageView iv = (ImageView) findViewById(R.id.play);
		if (iv != null) {
			iv.setColorFilter(this.primaryColorValue, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView) findViewById(R.id.pause);
		if (iv != null) {
			iv.setColorFilter(this.primaryColorValue, PorterDuff.Mode.SRC_IN);
		}
		TextView tv = (TextView) findViewById(R.id.track_title);
		if (tv != null) {
			tv.setTextColor(this.primaryColorValue);
		}
		tv = (TextView) findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(this.primaryColorValue);
		}
		iv = (ImageView) findViewById(R.id.prev);
		if (iv != null) {
			iv.setColorFilter(this.primaryColorValue, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView) findViewById(R.id.next);
		if (iv != null) {
			iv.setColorFilter(this.primaryColorValue, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView) findViewById(R.id.indicator_shuffle);
		if (iv != null) {
			iv.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView) findViewById(R.id.indicator_repeat);
		if (iv != null) {
			iv.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		tv = (TextView) findViewById(R.id.time_total);
		if (tv != null) {
			tv.setTextColor(this.primaryColorValue);
		}
	}

	/**
	 * A swatch of -1 leaves the control bar background as it is; the control color is passed on
	 * either way, where -1 again means theme colors.
	 */
	@Override
	protected void onToolbarSwatchReady(int newSwatchColor, int controlColor) {
		if (newSwatchColor != -1) {
			this.primaryColor = newSwatchColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(this.primaryColor);
			}
		}
		applyToolbarColors(controlColor);
	}

    /**
     * Produces "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

	/**
	 * Binds the audio service, registers the three local receivers and redraws the controls. Until
	 * the service connects, updatePlaybackUi shows the disabled state; onServiceConnected redraws
	 * once it arrives.
	 */
	@Override
	public void onStart() {
		super.onStart();

		this.playbackType = PodcastPreferences.getPlayerType(this);

		// bindPending prevents a second bind while an earlier one has not reached
		// onServiceConnected; onStop clears both flags after unbinding.
		if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent i = new Intent("com.mivorio.dev540689.app529331.audio.action.START", null, this, AudioService.class);
            // Player type 0 is the value this activity writes to audioService.playerType
            // everywhere else.
            i.putExtra("com.mivorio.dev540689.app529331.extra.PLAYER_TYPE", 0);
            bindService(i, audioServiceConnection, BIND_AUTO_CREATE);
        }

		// Each receiver is created and registered only when its field is null; onStop unregisters
		// it and nulls the field, so every start and stop pair registers it exactly once.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev540689.app529331.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev540689.app529331.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev540689.app529331.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev540689.app529331.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev540689.app529331.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		
		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev540689.app529331.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev540689.app529331.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}
		
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev540689.app529331.Audio95294.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev540689.app529331.Audio95294.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev540689.app529331.Audio95294.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev540689.app529331.Audio95294.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev540689.app529331.Audio95294.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}
		 
		updatePlaybackUi();

	}

	/**
	 * On return to the screen, an expandable playlist follows the manager's status: EXPANDED
	 * starts a new expansion and SAVED reloads the saved copy with the 24-hour age limit.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();
			final PlaylistStatus status = Audio95294_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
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

	/**
	 * Saves the top visible row and playback index each time the screen leaves the foreground.
	 */
	@Override
	public void onPause() {
		super.onPause();

    	saveListPosition();

		retainingInstance = false;
	}

	@Override
	protected void onUserLeaveHint() {  }

    /**
     * Reloads the banner when the ad load was deferred.
     */
    @Override
    public void onDelayedAdLoad() {
    	super.onDelayedAdLoad();
    	AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

	/**
	 * Saves the playlist, cancels cache sync, unbinds the service and unregisters the receivers.
	 * audioService is not cleared here, so handlers that run later still see the last instance.
	 */
	@Override
	public void onStop() {
		super.onStop();

		// The save is skipped while the manager is already saving or expanding this playlist.
		if (playlistExpandable && !Audio95294_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding clears both flags so the next onStart binds again.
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
		
		// Forces a fresh view lookup after the next start; this also stops the progress loop,
		// which needs seekBar.
		this.trackTitleView = null;
		this.seekBar = null;

		hideRefreshItem();
	}

	/**
	 * Cancels the metadata fetch before teardown so its callback does not reach a destroyed
	 * activity.
	 */
	@Override
	public void onDestroy() {
		if (this.trackInfoTask != null) {
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}
		this.pendingItem = null;
		this.audioService = null;

		super.onDestroy();
	}

	/**
	 * Marks that the activity is being kept across a configuration change; onPause sets the flag
	 * back to false.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes the same keys that onCreate reads, including "LastBad7Html" exactly as spelled there;
	 * a renamed key on either side silently drops that value.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
    	super.onSaveInstanceState(savedInstanceState);

		if (pendingItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}
		
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the dialog's scroll view only while the dialog shows;
		// otherwise the stored field value is not written.
		if (showingTrackInfo && trackInfoView != null) {
			final View v = trackInfoView.findViewById(R.id.scrollview);
			if (v != null) {
				trackInfoScrollY = v.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast",  trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
    	savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    	savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
    	savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    	savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
    	super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Start expanding playlist
	 */
	private void expandPlaylist() {
		final Intent expand = new Intent("com.mivorio.dev540689.app529331.Audio95294.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio95294_PlaylistManager.class);
    	// Initialize a Playlist object and pass it to the PlaylistManager
    	final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
    	playlistBuilder.folder = "Audio95294/playlist_24";
    	playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
    	playlistBuilder.shuffleMode = getShuffleMode();
    	playlistBuilder.repeatMode = getRepeatMode();
	    playlistBuilder.id = this.getClass().getName();

    	// Must happen before startService so the manager finds the template when it handles the
    	// intent.
    	Audio95294_PlaylistManager.setLastPlaylist(playlistBuilder.build());

		expand.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.FILES_RES_ID", R.array.Audio95294_track_files);
		expand.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio95294_track_titles);
		expand.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio95294_track_descriptions);
		expand.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio95294_track_types);

		expand.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.FILENAME", "Audio95294_playlist.json");
		expand.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(expand);

		showRefreshItem();
	}

    /**
     * Refreshes the list.
     */
    private void refreshList() {

    	// Don't go any further if we have no recycler view
    	final RecyclerView recyclerView = this.recyclerView;
    	if (recyclerView == null) {
    		return;
    	}

    	// Plug our adapter (data source) into the recycler view
		if (recyclerView.getAdapter() == null) {	    	
	    	final RecyclerView.Adapter mAdapter = new PlaylistAdapter(this, this, this, this.playlist,
	    			R.layout.audio_list_row_audio95294);
			recyclerView.setAdapter(mAdapter);
		} else {
			final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(this.playlist);
			}
		}

		restoreListPosition();

		// If there is a playlist and the service is active then we need to update page
		if (this.playlist != null && this.audioService != null) {
			if (autoPlayIndex >= 0) {
				final boolean isPlaylist = this.playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isPlaylist)) {
					playTrackAt(autoPlayIndex);
				}
				autoPlayIndex = -1;
				pendingAutoStart = false;
			} else if (pendingAutoStart) {
				// If service is stopped and pendingAutoStart is true then this is to start from position 0
				// If service is paused and there is a different playlist then reset
				final boolean isPlaylist = this.playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isPlaylist)) {
					playTrackAt(0);
				}
				pendingAutoStart = false;
			}
		}
    }

	/**
	 * Negative indexes from the adapter are ignored.
	 */
	@Override
	public final void onItemClick(int absoluteTrackIndex) {
		if (absoluteTrackIndex < 0) {
			return;
		}
		playTrackAt(absoluteTrackIndex);

		getEventName();
		getActivityTitleForAnalytics();
    	Analytics.trackEvent("Audio", "Play", "Audio95294");
	}

	/**
	 * Marks the track current, then plays it only when the adapter returns an item for the index
	 * and the service is connected. The service gets this playlist with caching off and a play
	 * intent with the index; if it is not bound, the same intent is used to bind.
	 */
	private void playTrackAt(int absoluteTrackIndex) {
		if (this.playlist != null) {
	    	this.playlist.setCurrentIndex(absoluteTrackIndex);
		}

    	AudioItem currentItem = null;
    	final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    	if (adapter != null) {
			currentItem = (AudioItem) adapter.getItem(absoluteTrackIndex);
    	}
    	if (currentItem != null) {
    		if (this.audioService != null) {
    	    	this.audioService.setPlaylist(this.playlist);
    	    	this.audioService.playerType = 0;
    	    	this.audioService.setCachingEnabled(false);
    	        Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
    	        intent.putExtra("com.mivorio.dev540689.app529331.extra.TRACK_INDEX", absoluteTrackIndex);
    	        startService(intent);
    	        // Forces setTrackTitle to look the title view up again.
    	        this.trackTitleView = null;
    	        if (!serviceBound) {
    	        	bindPending = true;
    	        	this.bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
    	        } else {
    	        	updatePlaybackUi();
    	        }
    		}
    	}
	}

	/**
	 * Shuffle and repeat modes live in their own private preferences file, separate from the list
	 * position saved by getPreferences.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev540689.app529331.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Applies the mode to the service and the local playlist, updates the indicator, stores the
	 * enum name under "REPEAT_MODE" and shows the toast only for non-empty text.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(mode);
		}
		if (this.playlist != null) {
			this.playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Sets the mode on the local playlist and on the service's playlist and stores it under
	 * "PLAYLIST_MODE". The service's list is shuffled only when its order differs from the local
	 * one, so when both fields hold the same instance it is not shuffled a second time.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		final Playlist serviceList = (this.audioService != null ? this.audioService.getPlaylist() : null);
		if (serviceList != null) {
			serviceList.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null
					? !serviceList.hasSameOrder(this.playlist) : true)) {
				serviceList.shuffle();
			}
		}
		updateShuffleIndicator(mode);
		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * loadSavedRepeatMode falls back to OFF when the key is missing, so the playlist and service
	 * fallbacks are reached only when getPrefs returns null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode result = loadSavedRepeatMode();
		if (result == null) {
			if (this.playlist != null) {
				result = this.playlist.repeatMode;
			} else if (this.audioService != null) {
				result = this.audioService.getRepeatMode();
			} else {
				result = Playlist.RepeatMode.OFF;
			}
		}
		return result;
	}

	/**
	 * As with repeat, the saved value wins; SEQUENTIAL is the default when nothing was stored.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode result = loadSavedShuffleMode();
		if (result == null) {
			if (this.playlist != null) {
				result = this.playlist.shuffleMode;
			} else if (this.audioService != null) {
				result = this.audioService.getShuffleMode();
			} else {
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return result;
	}

	/**
	 * Enum valueOf throws IllegalArgumentException when the stored name is not one of the enum's
	 * constants.
	 */
	private Playlist.RepeatMode loadSavedRepeatMode() {
		final SharedPreferences prefs = getPrefs();
		return prefs != null ? Playlist.RepeatMode.valueOf(
    		prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
	}

	private Playlist.ShuffleMode loadSavedShuffleMode() {
		final SharedPreferences prefs = getPrefs();
		return prefs != null ? Playlist.ShuffleMode.valueOf(
    		prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
	}

	/**
	 * Restore the list position
	 */
	private void restoreListPosition() {
		// Restore displayed index
		final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			final int listViewIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listViewIndex);
			}
		}
	}

	/**
	 * Saves index of top item and playlist state.
	 */
	private void saveListPosition() {
		if (layoutManager == null) {
			return;
		}
		int index = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (index == RecyclerView.NO_POSITION) {
			index = 0;
		}
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", index);
				if (playlist != null) {
					editor.putString("playerState", playlist.playbackState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * Shows share as an action when enabled, and keeps the refresh item only for expandable
	 * playlists; a spinner requested before the menu existed starts here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (this.shareActionEnabled) {
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (menuItem != null) {
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (this.needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (this.startProgressWhenReady) {
				showRefreshItem();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Checks the submenu entry matching the current modes; any shuffle mode other than SEQUENTIAL
	 * checks the "on" entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				Playlist.ShuffleMode mode = getShuffleMode();
				int id = mode == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem item2 = submenu.findItem(id);
				if (item2 != null) {
					item2.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			final SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				final Playlist.RepeatMode repeat = getRepeatMode();
				int id;
				switch (repeat) {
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
						id = R.id.repeat_mode_off;
						break;
				}
				final MenuItem item2 = submenu.findItem(id);
				if (item2 != null) {
					item2.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Refresh saves the list position before a new expansion. The shuffle entries leave handled
	 * false, so the item also reaches the superclass after the mode is set; the repeat entries do
	 * nothing without a playlist.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		String toastText = null;
		switch (item.getItemId()) {
			case R.id.refresh:
				// Save scroll position before expanding and reloading the playlist
		    	saveListPosition();
		    	expandPlaylist();
		    	getEventName();
		    	getActivityTitleForAnalytics();
		    	Analytics.trackEvent("Audio", "Refresh", "Audio95294");
		    	handled = true;
		    	break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track,
						Toast.LENGTH_LONG).show();
		    	handled = true;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, toastText);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, toastText);
				break;
			case R.id.repeat_mode_off:
				if (this.playlist != null) {
					toastText = null;
					setRepeatMode(Playlist.RepeatMode.OFF, toastText);
	        		handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (this.playlist != null) {
					toastText = null;
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, toastText);
	        		handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (this.playlist != null) {
					toastText = null;
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, toastText);
	        		handled = true;
				}
				break;
			case R.id.stop:
	        	if (this.audioService != null) {
	        		final Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
			        startService(intent);
	        	}
	        	handled = true;
				break;
			// The share text prefers the service's now-playing text, skipping the "no track"
			// string, followed by the track uri when the item shows it; without a loaded service
			// track it is built from the playlist's current item, and the app name is the last
			// fallback.
			case R.id.share: {
				String nowPlayingText = "";
				if (this.audioService != null && this.audioService.hasTrack()) {
					String title = this.audioService.getNowPlayingText();
					if (title != null && title.length() > 0
							&& !title.equals(getString(R.string.no_track))) {
						nowPlayingText = getString(R.string.listening_to, title);
					}
					final AudioItem item2 = this.audioService.getCurrentItem();
					if (item2 != null && item2.showsUrl()) {
						if (nowPlayingText.length() > 0) {
							nowPlayingText += " ";
						}
						nowPlayingText += item2.uri;
					}
				} else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
					nowPlayingText = buildNowPlayingText(this.playlist.getCurrentItem());
				}
				if (nowPlayingText.length() == 0) {
		    		nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
				}
	    		final Intent shareIntent = new Intent(Intent.ACTION_SEND);
	    		shareIntent.setType("text/plain");
	    		shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
	    		startActivity(shareIntent);
	    		handled = true;
	    		break;
			}
		}

	    return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * True only when the service is connected and holds this same playlist; prev, next, seeking
	 * and the receivers all depend on it.
	 */
	private boolean isCurrentServicePlaylist() {
		return this.audioService != null && this.playlist != null
    			&& this.playlist.isSamePlaylist(this.audioService.getPlaylist());
	}

	/**
	 * The menu group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share)
	 * and the item id carries the track index, which onContextItemSelected decodes. The ringtone
	 * entry needs a device with telephony.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int absoluteTrackIndex) {
		// Verify that the item is actually in our playlist
    	if (playlist == null || !playlist.isValidIndex(absoluteTrackIndex)) {
    		return;
    	}

    	final AudioItem item = playlist.getItem(absoluteTrackIndex);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, absoluteTrackIndex, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

    	if (ringtoneOptionEnabled && hasTelephony()) {
        	menu.add(1, absoluteTrackIndex, 0, R.string.audio_context_menu_ringtone);
    	}
    	if (notificationOptionEnabled) {
    		menu.add(2, absoluteTrackIndex, 0, R.string.audio_context_menu_notification_sound);
    	}
    	if (alarmOptionEnabled) {
    		menu.add(3, absoluteTrackIndex, 0, R.string.audio_context_menu_alarm_sound);
    	}
    	if (shareOptionEnabled) {
    		menu.add(4, absoluteTrackIndex, 0, R.string.audio_context_menu_share);
    	}
	}

	/**
	 * Decodes group and track index; returns true for each group handled here even when it ends up
	 * doing nothing, and passes -1 item ids and unknown groups to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		String error = null;

		final int absoluteTrackIndex = menuItem.getItemId();
		if (absoluteTrackIndex == -1) {
			return super.onContextItemSelected(menuItem);
		}

		final int category = menuItem.getGroupId();
		Intent servIntent = null;
		// Track info: remembering the item and showing dialog 3 makes onPrepareDialog start the
		// metadata fetch.
		if (category == 6) {
			if (this.playlist != null) {
				final AudioItem item = playlist.getItem(absoluteTrackIndex);
				if (item != null) {
					pendingItem = item;
					showDialog(3);
				}
			}
		} else {
	    	switch (category) {
			// Ringtone, notification and alarm share one flow: get write-settings permission
			// first, then storage permission, then set the sound.
			case 1:
	    		if (this.ringtoneOptionEnabled) {
		    		if (canWriteSettings()) {
		    			checkStoragePermissionAndSet(1, absoluteTrackIndex);
		    		} else {
		    			requestWriteSettingsThenSet(1, absoluteTrackIndex);
		    		}
	    		}
				break;
			case 2:
	    		if (notificationOptionEnabled) {
		    		if (canWriteSettings()) {
		    			checkStoragePermissionAndSet(2, absoluteTrackIndex);
		    		} else {
		    			requestWriteSettingsThenSet(2, absoluteTrackIndex);
		    		}
	    		}
				break;
			case 3:
	    		if (alarmOptionEnabled) {
		    		if (canWriteSettings()) {
		    			checkStoragePermissionAndSet(3, absoluteTrackIndex);
		    		} else {
		    			requestWriteSettingsThenSet(3, absoluteTrackIndex);
		    		}
	    		}
				break;
			case 4:
	    		if (shareOptionEnabled) {
		    		if (this.playlist != null) {
		    			AudioItem audioItem = this.playlist.getItem(absoluteTrackIndex);
		    			if (audioItem != null) {
		    				String nowPlayingText = buildNowPlayingText(audioItem);
		    				if (nowPlayingText.length() == 0) {
		    		    		nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameRes));
		    				}
				    		servIntent = new Intent(Intent.ACTION_SEND);
				    		servIntent.setType("text/plain");
				    		servIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
		    			} else {
		    				error = getString(R.string.error_could_not_get_selected_item);
		    			}
		    		} else {
		    			error = getString(R.string.error_no_playlist);
		    		}
		    		if (servIntent != null) {
		    			startActivity(servIntent);
		    		} else {
			    		Toast.makeText(this, error, Toast.LENGTH_LONG).show();
		    		}
	    		}
				break;
			// Download then play: a PendingIntent wraps the play intent with track index, playlist
			// id and a load intent for the saved playlist, and the cache service fires it after
			// the download. IdGenerator codes keep each PendingIntent distinct, since ones with
			// equal intents and equal request codes are shared.
			case 11: {
				// Download and play - refers to AudioCacheService
		    	if (playlist == null) {
		    		break;
		    	}
		    	AudioItem item = playlist.getItem(absoluteTrackIndex);
		    	if (item == null || !item.isDownloadable() || item.type.isLiveStream()) {
		    		break;
		    	}
		    	final int itemRequestCode = IdGenerator.next();
		    	final Playlist playlistCopy = this.playlist;
		    	final String title = item.title;

		        final Intent intent = new Intent("com.mivorio.dev540689.app529331.audio.action.PLAY", null, this, AudioService.class);
		        intent.putExtra("com.mivorio.dev540689.app529331.extra.TRACK_INDEX", absoluteTrackIndex);
		        intent.putExtra("com.mivorio.dev540689.app529331.extra.PLAYER_TYPE", 0);
		        if (playlistCopy != null) {
		        	intent.putExtra("com.mivorio.dev540689.app529331.extra.PLAYLIST_ID", playlistCopy.id);
		        }
		        intent.putExtra("com.mivorio.dev540689.app529331.extra.PLAYLIST_MANAGER_PREFIX", Audio95294_PlaylistManager.getActionPrefix());
		        
		        if (title != null && !title.isEmpty()) {
		        	intent.putExtra("com.mivorio.dev540689.app529331.extra.TITLE", title);
		        }
		        Intent loadIntent = Audio95294_PlaylistManager.createLoadIntent(this,
		        		"Audio95294_playlist.json");
		        intent.putExtra("com.mivorio.dev540689.app529331.extra.PLAYLIST_LOAD_INTENT",
		        		PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
		        
		        PendingIntent pendingIntent = PendingIntent.getService(this, itemRequestCode, intent, 0);
		        
		        if (pendingIntent != null)  {
		        	if (this.cacheService != null) {
			        	this.cacheService.startDownload(item.uri, false, true, pendingIntent);
		        	} else {
				        Intent serviceIntent = new Intent("com.mivorio.dev540689.app529331.AudioCache.action.DOWNLOAD", null,
				        		getApplicationContext(), AudioCacheService.class);
				        serviceIntent.putExtra("com.mivorio.dev540689.app529331.extra.FROM_URI", item.uri);
				        serviceIntent.putExtra("com.mivorio.dev540689.app529331.extra.AUTOPLAY", true);
				        serviceIntent.putExtra("com.mivorio.dev540689.app529331.extra.AUTOPLAY_INTENT", pendingIntent);
				        startService(serviceIntent);
		        	}
		        	getEventName();
		        	getActivityTitleForAnalytics();
			        Analytics.trackEvent("Audio", "Play", "Audio95294");
		        } else {
		        	Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
		        }
				break;
			}
			// Download only, with autoplay off; live streams and items that are not downloadable
			// are skipped.
			case 12: {
				// Download - refers to AudioCacheService
		    	if (playlist == null) {
		    		break;
		    	}
		    	AudioItem item = playlist.getItem(absoluteTrackIndex);
		    	if (item == null || !item.isDownloadable() || item.type.isLiveStream()) {
		    		break;
		    	}
		    	if (this.cacheService != null) {
		        	this.cacheService.downloadFile(item.uri);
	        	} else {
			        Intent serviceIntent = new Intent("com.mivorio.dev540689.app529331.AudioCache.action.DOWNLOAD", null,
			        		getApplicationContext(), AudioCacheService.class);
			        serviceIntent.putExtra("com.mivorio.dev540689.app529331.extra.FROM_URI", item.uri);
			        serviceIntent.putExtra("com.mivorio.dev540689.app529331.extra.AUTOPLAY", false);
			        startService(serviceIntent);
	        	}
				break;
			}
			// Cancelling needs the bound cache service; there is no intent fallback.
			case 13: {
				if (playlist == null || this.cacheService == null) {
					break;
				}
		    	AudioItem item = playlist.getItem(absoluteTrackIndex);
		    	if (item == null) {
		    		break;
		    	}
		    	this.cacheService.cancelDownload(item.uri);
				break;
			}
			case 14: {
				playTrackAt(absoluteTrackIndex);
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Audio", "Play", "Audio95294");
				break;
			}
			case 15: {
				playTrackAt(absoluteTrackIndex);
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Audio", "Play", "Audio95294");
				break;
			}
			// Pause and stop act only when the service holds this playlist and this track is its
			// current one.
			case 16: {
				if (this.audioService != null && playlist != null) {
					boolean isPlaylist = playlist.isSamePlaylist(this.audioService.getPlaylist());
					if (isPlaylist && playlist.isCurrentIndex(absoluteTrackIndex)) {
						audioService.playerType = 0;
						audioService.setCachingEnabled(false);
				        Intent serviceIntent = new Intent(audioService.getPauseAction(), null,
				        		this, audioService.getClass());
				        startService(serviceIntent);
					}
				}
				break;
			}
			case 17: {
				if (this.audioService != null && playlist != null) {
					boolean isPlaylist = playlist.isSamePlaylist(this.audioService.getPlaylist());
					if (isPlaylist && playlist.isCurrentIndex(absoluteTrackIndex)) {
						audioService.playerType = 0;
						audioService.setCachingEnabled(false);
				        Intent serviceIntent = new Intent(audioService.getStopAction(), null,
				        		this, audioService.getClass());
				        startService(serviceIntent);
					}
				}
				break;
			}
			// Rewind: the current track seeks to 0 and its stored progress is reset; any other
			// track only has its stored progress reset, which needs the cache service. The list is
			// redrawn only when something changed.
			case 18: {
				boolean success = false;
				if (this.audioService != null && playlist != null) {
					boolean isPlaylist = playlist.isSamePlaylist(this.audioService.getPlaylist());
					if (isPlaylist && playlist.isCurrentIndex(absoluteTrackIndex)) {
				    	final AudioCacheService cs = cacheService;
						audioService.playerType = 0;
						audioService.setCachingEnabled(false);
						audioService.seekTo(0);
						if (cs != null) {
							cs.setItemProgress(playlist.getItemUri(absoluteTrackIndex), 0);
						}
						success = true;
					} else {
				    	final AudioCacheService cs = cacheService;
						if (cs != null) {
							cs.setItemProgress(playlist.getItemUri(absoluteTrackIndex), 0);
							success = true;
						}
					}
					if (success) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			// Deletes the cached copy through the bound service, or through a DELETE intent when
			// it is not bound.
			case 19: {
				if (playlist == null) {
		    		break;
		    	}
		    	AudioItem item = playlist.getItem(absoluteTrackIndex);
		    	if (item == null) {
		    		break;
		    	}
		    	if (this.cacheService != null) {
		        	this.cacheService.deleteCachedFile(item.uri);
	        	} else {
			        Intent serviceIntent = new Intent("com.mivorio.dev540689.app529331.AudioCache.action.DELETE", null,
			        		getApplicationContext(), AudioCacheService.class);
			        serviceIntent.putExtra("com.mivorio.dev540689.app529331.extra.FROM_URI", item.uri);
			        startService(serviceIntent);
	        	}
				break;
			}
			default:
				return super.onContextItemSelected(menuItem);
	    	}
		}
		return true;
	}

	/**
	 * Remembers request and track, then sets the sound at once when storage permission is granted;
	 * otherwise it shows a rationale dialog or asks directly, using the request type as request
	 * code so onRequestPermissionsResult can map it back. Example: type 2 with permission granted
	 * calls setAsRingtone with TYPE_NOTIFICATION.
	 */
	private void checkStoragePermissionAndSet(int requestType, int trackIndex) {
		pendingRequestType = requestType;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				// Explain to the user, then request the permission again
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Reads pendingRequestType at click time, so the code matches what
								// was stored before the dialog opened.
								ActivityCompat.requestPermissions(Audio95294.this,
										new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestType = -1;
								pendingTrackIndex = -1;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestType = -1;
						pendingTrackIndex = -1;
					}
				});
			} else {

				// No explanation needed, we can request the permission.

				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestType);

				// pendingRequestType will be set to -1 when we handle the result of the request
			}
		} else {
			switch (requestType) {
				case 1:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * The same listener serves both buttons and tells them apart by the button constant it
	 * receives.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
								   DialogInterface.OnCancelListener cancelListener) {
		// create alert dialog with the message
		AlertDialog alertDialog = new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create();

		// show it
		alertDialog.show();
	}

	/**
	 * Request codes 1 to 3 map to ringtone, notification and alarm for pendingTrackIndex; an empty
	 * result array means the request was cancelled. The pending values are cleared after every
	 * result, including codes passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);

				}
				break;
			}
			case 2: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);

				}
				break;
			}
			case 3: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);

				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
		pendingRequestType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Opens the system write-settings screen for this package with request code 50;
	 * onActivityResult checks the permission again and continues with the storage check.
	 */
	private void requestWriteSettingsThenSet(int requestType, int trackIndex) {
		pendingRequestType = requestType;
		pendingTrackIndex = trackIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev540689.app529331"));
								startActivityForResult(intent, 50);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestType = -1;
								pendingTrackIndex = -1;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestType = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * Below API 23 writing system settings needs no runtime grant.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT < 23) {
			return true;
		}
		return Settings.System.canWrite(this);
	}
	
	/**
	 * Clears the pending fetch at once, then posts the UI work so it may be called from a
	 * background callback. The posted code closes the progress dialog, fills the fields, resets
	 * the scroll offset and opens the info dialog.
	 */
	private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		// Clear the pending request before showing the result
		trackInfoTask = null;
		pendingItem = null;
		if (uiHandler == null) {
			return;
		}
		uiHandler.post(new Runnable() {
			@Override
			public void run() {
				removeDialog(3);
				fillTrackInfo(item, info);
				trackInfoScrollY = 0;
				showingTrackInfo = true;
				showDialog(2);
				isStatusChanged(item.uri);
			}
		});
	}

	/**
	 * Info counts only when it is not the ShoutcastInfo.empty() instance, compared by identity.
	 * Example: item "Radio" with song title "Live" gives "Radio", two line separators, then
	 * "Live", plus a status block. Artist, album and year are always set empty here, so those
	 * sections are hidden.
	 */
	private void fillTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		if (info != null && info != ShoutcastInfo.empty()) {
			final String nl = System.getProperty("line.separator");
			if (info.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + nl + nl + info.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}
			final StringBuilder sb = new StringBuilder();
			sb
			    .append(getString(info.status != 0 ? R.string.metadata_status_online
			    		: R.string.metadata_status_offline))
				.append(nl)
			    .append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners))
			    .append(nl)
			    .append(getString(R.string.metadata_peak_listeners, info.peakListeners))
				.append(nl)
			    .append(getString(R.string.metadata_max_listeners, info.maxListeners))
				.append(nl)
			    .append(getString(R.string.metadata_bitrate, info.bitrate));
			trackInfoShoutcast = sb.toString();
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * True for a non-null value that differs from lastBadHtml; when lastBadHtml is null every
	 * non-null value counts as changed.
	 */
	private boolean isStatusChanged(final String title) {
		return title != null && !title.equals(lastBadHtml);
	}

	/**
	 * Dialog 2 shows track info and keeps its inflated view in trackInfoView; dialog 3 is the
	 * indeterminate progress shown while metadata loads. Both info buttons and cancel clear
	 * showingTrackInfo.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch(id) {
		case 2:
			final LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
    		AlertDialog.Builder ab = new AlertDialog.Builder(this);
    		ab = ab.setTitle(R.string.track_info_dialog_title);
    		ab = ab.setView(trackInfoView);
			ab = ab.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					showingTrackInfo = false;
				}
			});
			ab = ab.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}
			});
			dialog = ab.create();
			break;
		case 3:
			// Progress dialog shown while the track info is fetched
			ProgressDialog pd = new ProgressDialog(this);
			dialog = pd;
			pd.setMessage(getString(R.string.getting_track_info));
			pd.setIndeterminate(true);
			// Cancelling the progress dialog cancels the fetch and removes the dialog, so the next
			// showDialog(3) builds a new one; nothing happens when no task is set.
			pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingItem = null;
						Audio95294.this.removeDialog(3);
					}
				}
			});
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	/**
	 * For dialog 2 each section is shown only when its text is non-empty. For dialog 3, preparing
	 * the dialog is what starts the fetch: live streams query the server, assets are opened from
	 * the playlist folder, and other files go to FileInfoTask.
	 */
	@Override
	protected void onPrepareDialog(int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case 2:
			if (showingTrackInfo && trackInfoView != null) {
				TextView tv;
				tv = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (tv != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						tv.setText(trackInfoTitle);
					} else {
						tv.setText(getString(R.string.track_has_no_title));
					}
				}
				final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				final View artistLine = trackInfoView.findViewById(R.id.artist_line);
				tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				}
				final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				final View albumLine = trackInfoView.findViewById(R.id.album_line);
				tv = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				}
				final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				final View yearLine = trackInfoView.findViewById(R.id.year_line);
				tv = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear == null || trackInfoYear.length() <= 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				}
				final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				}
				final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				tv = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoDescription);
						tv.setVisibility(View.VISIBLE);
						// The saved scroll offset is applied in a post so it runs after the new
						// text has been laid out; it is only restored when a description is shown.
						final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scroll != null) {
							scroll.post(new Runnable() {
								@Override
								public void run() {
									scroll.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
			}
			break;
		case 3:
			final AudioItem item = pendingItem;
			// Without a pending item there is nothing to fetch, so the error runnable is posted
			// instead.
			if (item == null) {
				if (uiHandler != null) {
					uiHandler.post(new Audio95294TrackInfoErrorRunnable(this));
				}
				return;
			}
			// Live streams get their info from the server, other tracks from the file itself
			if (item.type.isLiveStream()) {
				// A stream whose uri equals lastBadHtml skips the server query and shows the
				// dialog with empty info.
				if (isStatusChanged(item.uri)) {
					pendingItem = item;
					final Audio95294MetadataListener callback = new Audio95294MetadataListener(this, item);
					final RemoteMetadataTask task = new RemoteMetadataTask(callback);
					this.trackInfoTask = task;
					task.execute(new String[] { item.uri });
				} else {
					showTrackInfo(item, ShoutcastInfo.empty());
				}
			} else {
				pendingItem = item;
				final Audio95294TrackInfoLoadedCallback callback = new Audio95294TrackInfoLoadedCallback(this, item);
				if (item.isAsset()) {
					final AssetMetadataTask task = new AssetMetadataTask(callback);
					this.trackInfoTask = task;
					try {
						// Asset paths are relative to the playlist folder. Example: folder
						// "Audio95294/playlist_24" and uri "a.mp3" open
						// "Audio95294/playlist_24/a.mp3"; an empty or null folder leaves the uri
						// as is.
						String filePath = item.uri;
						final String folder = this.playlist != null ? this.playlist.folder : null;
						if (folder != null && !"".equals(folder)) {
							filePath = folder + "/" + filePath;
						}
						AssetFileDescriptor afd = getAssets().openFd(filePath);
						task.execute(new AssetFileDescriptor[] { afd });
					} catch (IOException e) {
						e.printStackTrace();
						this.trackInfoTask = null;
						this.pendingItem = null;
						if (uiHandler == null) {
							return;
						}
						uiHandler.post(new Audio95294TrackInfoFallback(this, item));
					}
				} else {
					final FileInfoTask task = new FileInfoTask(callback);
					this.trackInfoTask = task;
					task.execute(new String[] { item.uri });
				}
			}
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 50 returns from the write-settings screen; with the grant the stored request
        // continues to the storage check, without it the pending request is dropped.
        if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestType != -1 && pendingTrackIndex != -1) {
					checkStoragePermissionAndSet(pendingRequestType, pendingTrackIndex);
				}
			} else {
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE returns false.
	 */
	private boolean hasTelephony() {
		boolean result;
		final TelephonyManager tmanager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (tmanager == null) {
			result = true;
		} else {
			final int phoneType = tmanager.getPhoneType();
			if (phoneType != TelephonyManager.PHONE_TYPE_NONE) {
				result = true;
			} else {
				result = false;
			}
		}
		return result;
	}

	/**
	 * Checks in order: external storage mounted, playlist present, a valid index, not a live
	 * stream, and telephony for the ringtone type. Each failure shows a toast; success starts
	 * SetRingtoneService with the item, folder and type.
	 */
	private void setAsRingtone(int absoluteTrackIndex, int type) {
    	final String error;
		if (isExternalStorageMounted()) {
	    	AudioItem item = null;
			if (this.playlist != null) {
    			if (this.playlist.isValidIndex(absoluteTrackIndex)) {
    				item = this.playlist.getItem(absoluteTrackIndex);
    			}
	    	} else {
    			error = getString(R.string.error_no_playlist);
        	    Toast.makeText(Audio95294.this, error, Toast.LENGTH_LONG).show();
    			return;
			}
	    	if (item != null) {
	    		if (item.type.isLiveStream()) {
		    		error = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
	        	    Toast.makeText(Audio95294.this, error, Toast.LENGTH_LONG).show();
	    			return;
	    		}

	    		if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
		    		error = getString(R.string.unable_to_set_ringtone_on_wifi);
	        	    Toast.makeText(Audio95294.this, error, Toast.LENGTH_LONG).show();
	        	    return;
	        	}

				final Intent servIntent = new Intent(this, SetRingtoneService.class);
				servIntent.putExtra("com.mivorio.dev540689.app529331.SetRingtoneService.AUDIO_ITEM", item);
				servIntent.putExtra("com.mivorio.dev540689.app529331.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
				servIntent.putExtra("com.mivorio.dev540689.app529331.SetRingtoneService.RINGTONE_TYPE", type);
				startService(servIntent);
	    	} else {
    			error = getString(R.string.error_could_not_get_selected_item);
        	    Toast.makeText(Audio95294.this, error, Toast.LENGTH_LONG).show();
	    	}
		} else {
    		error = getString(R.string.unable_to_set_no_external_storage,
    				getRingtoneTypeName(type));
    	    Toast.makeText(Audio95294.this, error, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the three RingtoneManager types used by setAsRingtone are accepted; any other value
	 * throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		final int id;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			id = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			id = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			id = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(id);
	}

	/**
     * Checks if the external storage is mounted.
     *
     * @return a {@code boolean} value. True - external storage is mounted, false otherwise.
     */
    private static boolean isExternalStorageMounted() {
    	return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }


	/**
	 * Builds "title (artist, album, year)" from the parts that are non-empty, then adds a space
	 * and the uri when the item shows it; without a title the uri is used. Example: title "Song",
	 * artist "A", no album, year "2001" gives "Song (A, 2001)". The result is always wrapped in
	 * the listening_to string.
	 */
	private String buildNowPlayingText(final AudioItem item) {
		String nowPlayingUrl = "";
		if (item == null) {
			return getString(R.string.listening_to, nowPlayingUrl);
		}
    	final String name = item.title;
    	if (name != null && name.length() > 0) {
    		String grouping = "";
        	final String artist = item.artist;
        	final String album = item.album;
        	final String year = item.year;
        	final boolean hasArtist = artist != null && artist.length() > 0;
        	final boolean hasAlbum = album != null && album.length() > 0;
        	final boolean hasYear = year != null && year.length() > 0;
        	if (hasArtist || hasAlbum || hasYear) {
        		grouping = grouping + " (";
            	if (hasArtist) {
            		grouping = grouping + artist;
                    if (hasAlbum) {
                		grouping = grouping + ", " + album;
                    	if (hasYear) {
                    		grouping = grouping + ", " + year;
                    	}
                    } else if (hasYear) {
                		grouping = grouping + ", "+ year;
                    }
                } else if (hasAlbum) {
            		grouping = grouping + album;
                	if (hasYear) {
                		grouping = grouping + ", "+ year;
                	}
                } else if (hasYear) {
            		grouping = grouping + year;
                }
            	grouping = grouping + ")";
            }
    		nowPlayingUrl = nowPlayingUrl + name + grouping;
            if (item.showsUrl()) {
            	if (nowPlayingUrl.length() > 0) {
            		nowPlayingUrl = nowPlayingUrl + " ";
            	}
                nowPlayingUrl = nowPlayingUrl + item.uri;
            }
    	} else {
        	final String url = item.uri;
        	if (url != null && url.length() > 0) {
            	nowPlayingUrl = nowPlayingUrl + item.uri;
        	}
        }

		return getString(R.string.listening_to, nowPlayingUrl);
	}

	/**
	 * Play sends the playlist's current index, or 0 without a playlist. Previous and next go
	 * through the service when it holds this playlist; otherwise they only move the local index
	 * and redraw the list. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back
	 * to OFF.
	 */
	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}
		final int id = v.getId();
		if (id == R.id.play) {
        	if (this.audioService != null) {
            	this.audioService.setPlaylist(this.playlist);
            	this.audioService.playerType = 0;
		        Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
		        intent.putExtra("com.mivorio.dev540689.app529331.extra.TRACK_INDEX",
		        		this.playlist != null ? this.playlist.getCurrentIndex() : 0);
		        intent.putExtra("com.mivorio.dev540689.app529331.extra.PLAYER_TYPE", 0);
		        startService(intent);
		        getEventName();
		        getActivityTitleForAnalytics();
		    	Analytics.trackEvent("Audio", "Play", "Audio95294");
        	}
		} else if (id == R.id.pause) {
        	if (this.audioService != null) {
		        Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
		        startService(intent);
        	}
		} else if (id == R.id.stop) {
        	if (this.audioService != null) {
		        Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
		        startService(intent);
        	}
		} else if (id == R.id.prev) {
			boolean isPlaylist = isCurrentServicePlaylist();
			if (isPlaylist) {
				Intent intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
				startService(intent);
			} else {
				if (this.playlist != null) {
					this.playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
			   	    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.next) {
			boolean isPlaylist = isCurrentServicePlaylist();
			if (isPlaylist) {
				Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
				startService(intent);
			} else {
				if (this.playlist != null) {
					this.playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
			   	    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.indicator_shuffle) {
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			String toastText = null;
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				toastText = getString(R.string.audio_shuffle_is_on);
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				toastText = getString(R.string.audio_shuffle_is_off);
			}
			setShuffleMode(shuffleMode, toastText);
		} else if (id == R.id.indicator_repeat) {
			String toastText = null;
			Playlist.RepeatMode repeat = getRepeatMode();
			switch (repeat) {
				case OFF:
					repeat = Playlist.RepeatMode.ONE_TRACK;
					toastText = getString(R.string.repeating_current_song);
					break;
				case ONE_TRACK:
					repeat = Playlist.RepeatMode.ALL_TRACKS;
					toastText = getString(R.string.repeating_all_songs);
					break;
				case ALL_TRACKS:
					repeat = Playlist.RepeatMode.OFF;
					toastText = getString(R.string.repeat_is_off);
					break;
				default:
					return;
			}
			setRepeatMode(repeat, toastText);
		}
	}

	/**
	 * Displays an animated indicator on the action bar to signify refresh in progress
	 */
	private void showRefreshItem() {
		if (refreshItem != null) {
	  	  	MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress_action);
	  	  	startProgressWhenReady = false;
	    } else {
	    	startProgressWhenReady = true;
	    }
	}

	/**
	 * Hide the animating refresh icon
	 */
	private void hideRefreshItem() {
		if (refreshItem != null) {
		  	MenuItemCompat.setActionView(refreshItem, (View) null);
	    }
		startProgressWhenReady = false;
	}
	
	/**
	 * Connection callbacks for AudioService; connecting is what finally lets a pending autostart
	 * run.
	 */
	private class MyAudioServiceConnection implements ServiceConnection {

		/**
		 * Takes the service from the binder, redraws, starts blinking when it is paused on this
		 * playlist, then reconciles playlists: a non-empty service list with the same id replaces
		 * the local instance so both share one object; an empty or missing one receives the local
		 * playlist. A non-empty different list is left alone and the autoplay rules decide whether
		 * to replace it.
		 */
		@Override
		public final void onServiceConnected(final ComponentName className, final IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			Audio95294.this.audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;

			Audio95294.this.updatePlaybackUi();
			isSeekBarPending();
			AudioService audioService = Audio95294.this.audioService;
			if (audioService != null && isCurrentServicePlaylist()
					&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (Audio95294.this.blinkTimer != null) {
					Audio95294.this.blinkTimer.start();
				}
			}
			
			if (Audio95294.this.playlist != null && audioService != null) {
				final Playlist audioServicePlaylist = audioService.getPlaylist();
				if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
					// The service already holds this playlist, so use its instance
					if (Audio95294.this.playlist.isSamePlaylist(audioServicePlaylist)) {
						Audio95294.this.playlist = audioServicePlaylist;
						audioService.playerType = 0;
						audioService.setCachingEnabled(isCacheSyncNeeded());
						isCacheSyncNeeded();
	                	// This highlights the current track with the new list
	    				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
	    				if (adapter != null) {
	    					adapter.setPlaylist(audioServicePlaylist);
	    				}
					}
				} else {
					// Set our playlist into the audio service
					audioService.setPlaylist(Audio95294.this.playlist);
					audioService.playerType = 0;
					audioService.setCachingEnabled(isCacheSyncNeeded());
				}
				isCacheSyncNeeded();
				final boolean isPlaylist = Audio95294.this.playlist.isSamePlaylist(audioService.getPlaylist());
				// Starting is allowed when the service is stopped, or paused on a different
				// playlist; a pause on this playlist is kept.
				final boolean canStart = audioService.isStopped() || (audioService.isPaused() && !isPlaylist);
				if (Audio95294.this.autoPlayIndex >= 0) {
					if (canStart) {
						playTrackAt(autoPlayIndex);
					}
					autoPlayIndex = -1;
					pendingAutoStart = false;
				} else if (pendingAutoStart) {
					// If service is stopped and pendingAutoStart is true then this is to start from position 0
					if (canStart) {
						playTrackAt(0);
					}
					pendingAutoStart = false;
				}
			}
        	updateModeIndicators();
		}

		/**
		 * Only the bound flag is cleared; audioService keeps the last instance.
		 */
		@Override
		public final void onServiceDisconnected(final ComponentName className) {
			Audio95294.this.serviceBound = false;
		}
	}

	/**
	 * Once connected, the cache service selects the shared cache file "audio_cache.dat" and merges
	 * this screen's "Audio95294_cache.dat" into it.
	 */
	private class MyAudioCacheConnection implements ServiceConnection {

		@Override
		public final void onServiceConnected(final ComponentName className, final IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			Audio95294.this.cacheService = (AudioCacheService) binder.serviceReference.get();
			Audio95294.this.cacheServiceBound = true;
			Audio95294.this.cacheService.selectCache("audio_cache.dat");
			Audio95294.this.cacheService.loadAndMerge("Audio95294_cache.dat");
			isCacheSyncNeeded();
		}

		@Override
		public final void onServiceDisconnected(final ComponentName className) {
			Audio95294.this.cacheServiceBound = false;
			Audio95294.this.cacheCallback = null;
			isCacheSyncNeeded();
		}
	}

	/**
	 * Each tick sets the current-time text by blinkVisible and then flips it, so with the flag
	 * false the first tick hides the text. It is started on pause and stopped by stopBlinking.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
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
	 * Task to update progress bar on a regular basis
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService == null) {
				return;
			}
			if (seekBar != null) {
				int currentPosition = audioService.getCurrentPosition();
				if (currentPosition != -1) {
					seekBar.setProgress(currentPosition);
					setCurrentTimeText(TimeFormatter.format(currentPosition));
				} else {
					seekBar.setProgress(currentPosition);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
				return;
			}
			isSeekBarPending();
		}
	};

	/**
	 * The time views are looked up lazily and cached; a missing view just skips the text.
	 */
	private void setTotalTimeText(final String timeString) {
		TextView totalTimeView = this.totalTimeView;
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
			this.totalTimeView = totalTimeView;
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeString);
		}
	}

	private void setCurrentTimeText(final String timeString) {
		TextView currentTimeView = this.currentTimeView;
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
			this.currentTimeView = currentTimeView;
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeString);
		}
	}

	/**
	 * statusText is updated even when no title view exists, so the value is still saved and
	 * restored.
	 */
	private void setTrackTitle(final String caption) {
		this.statusText = caption;
		TextView tv = this.trackTitleView;
		if (tv == null) {
			tv = (TextView) findViewById(R.id.track_title);
			this.trackTitleView = tv;
		}
		if (tv != null) {
			tv.setText(caption);
		}
	}

	/**
	 * Blinking is stopped only after the current-time view has been looked up, which leaves the
	 * text visible.
	 */
	private void stopBlinking() {
		if (this.blinkTimer != null) {
			if (this.currentTimeView != null) {
				this.blinkTimer.stop();
				this.currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Asks the playlist manager to load the saved JSON version of the playlist
	 * (Audio95294_playlist.json) if it is not older than the given age.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.mivorio.dev540689.app529331.Audio95294.PlaylistManager.action.LOAD", null, this,
				Audio95294_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.FILENAME", "Audio95294_playlist.json");
		intent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}
	
	/**
	 * Asks the playlist manager to save a JSON version of the playlist.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev540689.app529331.Audio95294.PlaylistManager.action.SAVE", null, this,
				Audio95294_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.FILENAME", "Audio95294_playlist.json");
		Audio95294_PlaylistManager.setLastPlaylist(this.playlist);
		startService(intent);
	}

	/**
	 * Pause shows only when playing and the service holds this playlist; otherwise play shows.
	 * Exactly one of the two is visible whenever both exist.
	 */
	private void setPlayingState(boolean isPlaying) {
		if (isPlaying && isCurrentServicePlaylist()) {
			isPlaying = true;
		} else {
			isPlaying = false;
		}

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

	/**
	 * Looks the seek bar up again on each call. With the service on this playlist it enables the
	 * bar, sets max to the duration, refreshes the title only when none or "no track" is shown,
	 * fills both times (-1 shows "0:00") and restarts the progress loop while playing. Otherwise
	 * everything is reset to the "no track" state and the list is redrawn.
	 */
	private void updatePlaybackUi() {
		this.seekBar = (SeekBar) findViewById(R.id.seekbar);
		final SeekBar seekBar = this.seekBar;
		if (seekBar == null) {
			return;
		}
		AudioService audioService = this.audioService;
		boolean isPlaylist = audioService != null && isCurrentServicePlaylist();
		if (audioService != null && isPlaylist) {
			seekBar.setEnabled(true);
			if (audioService.hasTrack()) {
				seekBar.setMax(audioService.getDuration());
			    if (trackTitleView == null || statusText == null
			    		|| statusText.equals(getString(R.string.no_track))) {
			    	setTrackTitle(audioService.getNowPlayingText());
			    }
			    int currentPosition = audioService.getCurrentPosition();
			    if (currentPosition != -1) {
					seekBar.setProgress(currentPosition);
					setCurrentTimeText(TimeFormatter.format(currentPosition));
			    } else {
					seekBar.setProgress(0);
			    	setCurrentTimeText("0:00");
			    }
			    int totalTime = audioService.getDuration();
			    if (totalTime != -1) {
					setTotalTimeText(TimeFormatter.format(totalTime));
			    } else {
			    	setTotalTimeText("0:00");
			    }
			    if (audioService.isPlaying()) {
			        seekBar.postDelayed(progressUpdater, 1000);
			    }
			} else {
				seekBar.setProgress(0);
			}
			// A user drag seeks only when the service still holds this playlist, though the time
			// text follows the thumb either way; each call replaces the listener.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(final SeekBar seekBar, final int progress,
						final boolean fromUser) {
					if (fromUser) {
						if (Audio95294.this.audioService != null) {
							if (isCurrentServicePlaylist()) {
								Audio95294.this.audioService.seekTo(progress);
							}
							Audio95294.this.setCurrentTimeText(TimeFormatter.format(progress));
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
			setPlayingState(audioService.isPlaying());
		} else {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			setPlayingState(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));
			this.stopBlinking();
	    	final RecyclerView.Adapter adapter = recyclerView.getAdapter();
	    	if (adapter != null) {
				adapter.notifyDataSetChanged();
	    	}
		}
	}
	
	private void showToast(String text) {
		if (text == null || text.length() <= 0) {
			return;
		}
		if (this.toast == null) {
			this.toast = Toast.makeText(Audio95294.this, "", Toast.LENGTH_SHORT);
		}
        if (this.toast != null) {
		    this.toast.setText(text);
    		this.toast.show();
        }
	}

	/**
	 * Update  appearance of shuffle button to indicate current mode
	 * @param mode
	 */
	private void updateShuffleIndicator(final Playlist.ShuffleMode mode) {
		final ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			switch(mode) {
				case SHUFFLE:
					button.setColorFilter(this.primaryColorValue, PorterDuff.Mode.SRC_IN);
					break;
				case SEQUENTIAL:
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
			}
		}
	}

	/**
	 * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the repeat icon, both with the primary
	 * tint; OFF shows the repeat icon with the secondary tint.
	 */
	private void updateRepeatIndicator(final Playlist.RepeatMode mode) {
		final ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
		if (button != null) {
			switch (mode) {
				case ONE_TRACK:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					button.setColorFilter(this.primaryColorValue, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					button.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					button.setColorFilter(this.primaryColorValue, PorterDuff.Mode.SRC_IN);
					break;
				case OFF:
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					button.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
			}
		}
	}

	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * Checks whether the cached file with the given name exists in the audio cache.
	 */
	private boolean cachedFileExists(final String fileName) {
		return this.cacheService != null && fileName != null && fileName.length() > 0
				&& new File(this.cacheService.getItemPath(fileName)).exists();
	}

	/**
	 * Hands the given playlist to the audio service. When the service's playlist holds the
	 * same tracks, its current track and playback state are carried over.
	 */
	private void syncServicePlaylist(final Playlist newPlaylist) {
		if (this.audioService == null || newPlaylist == null) {
			return;
		}
		final Playlist audioPlaylist = this.audioService.getPlaylist();
		if (audioPlaylist != null) {
			if (!audioPlaylist.isEqualTo(this.playlist)) {
				if (!audioPlaylist.isSamePlaylist(newPlaylist)) {
					return;
				}
				int currentTrack = audioPlaylist.getCurrentIndex();
				if (currentTrack == -1 || !AudioItem.areSame(audioPlaylist.getItem(currentTrack),
						this.audioService.getCurrentItem())) {
					AudioItem currentItem = this.audioService.getCurrentItem();
					if (currentItem != null) {
						currentTrack = newPlaylist.indexOf(currentItem);
						if (currentTrack == -1) {
							currentTrack = newPlaylist.indexOfUri(currentItem.uri);
						}
					} else {
						currentTrack = -1;
					}
				}
				if (newPlaylist.isValidIndex(currentTrack)) {
					newPlaylist.setCurrentIndex(currentTrack);
				}
			}
			newPlaylist.playbackState = this.audioService.getPlaybackState();
		}
		this.audioService.setPlaylist(newPlaylist);
		this.audioService.playerType = 0;
	}

	// Constant flags; the calls to them have no effect
	private static boolean shouldUpdateProgress() {
		return true;
	}

	private static boolean isSeekBarPending() {
		return false;
	}

	private static boolean shouldShowNowPlayingText() {
		return true;
	}

	private static boolean isCacheSyncNeeded() {
		return false;
	}

	/**
	 * Receives playback broadcasts and ignores all of them while the service holds another
	 * playlist. State changes update buttons, bar, title and blinking, then redraw the list so row
	 * highlights follow.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context arg0, Intent intent) {
	    	String action = intent.getAction();
	    	
	    	if (!isCurrentServicePlaylist()) {
	    		// Only broadcasts for our own playlist are of interest
	    		return;
	    	}

			if ("com.mivorio.dev540689.app529331.broadcast.STATE_CHANGED".equals(action)) {
		    	String stateString = intent.getStringExtra("com.mivorio.dev540689.app529331.extra.STATE");
		    	intent.getIntExtra("com.mivorio.dev540689.app529331.extra.PLAYER_TYPE", 0);
		    	AudioService.PlaybackState audioState = AudioService.PlaybackState.valueOf(stateString);
		    	switch (audioState) {
		    		// Preparing shows the new title and the pause button and resets the bar before
		    		// any position arrives.
		    		case Preparing:
		    	    	AudioService audioService = Audio95294.this.audioService;
		    	    	if (audioService != null) {
		    	    		setTrackTitle(audioService.getNowPlayingText());
		    	    	}
		    	    	setPlayingState(true);
	    	    		stopBlinking();
		    	    	if (seekBar != null) {
		    	    		seekBar.setProgress(0);
		    	    	}
		    	    	setCurrentTimeText("0:00");
		    			break;
		    		// Playing runs the full UI refresh, which also restarts the progress loop.
		    		case Playing:
		    			shouldUpdateProgress();
		    	    	updatePlaybackUi();
		    			setPlayingState(true);
		    			stopBlinking();
		    			break;
		    		case Paused:
		    			setPlayingState(false);
		    			if (blinkTimer != null) {
		    				blinkTimer.start();
		    			}
		    			break;
		    		// Stopped resets bar and time and blanks the title unless it already shows "no
		    		// track".
		    		case Stopped:
		    	    	if (seekBar == null) {
		    	    		seekBar = (SeekBar) findViewById(R.id.seekbar);
		    	    	}
		    	    	if (seekBar != null) {
		    	    		seekBar.setProgress(0);
		    	    	}
		    	    	setCurrentTimeText("0:00");
		    			setPlayingState(false);
		    			stopBlinking();
		    			if (statusText != null
		    					&& !statusText.equals(getString(R.string.no_track))) {
			    			setTrackTitle("");
		    			}
		    			break;
		    		default:
		    			break;
		    	}
		    	RecyclerView.Adapter adapter = recyclerView.getAdapter();
		    	if (adapter != null) {
					adapter.notifyDataSetChanged();
		    	}
			} else if ("com.mivorio.dev540689.app529331.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
			    	int position = intent.getIntExtra("com.mivorio.dev540689.app529331.extra.SEEK_POSITION", 0);
			    	seekBar.setProgress(position);
			    	setCurrentTimeText(TimeFormatter.format(position));
				} else {
					isSeekBarPending();
				}
			} else if ("com.mivorio.dev540689.app529331.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				shouldShowNowPlayingText();
				String text = intent.getStringExtra("com.mivorio.dev540689.app529331.extra.NOW_PLAYING_TEXT");
				// Empty text becomes "no track"; while the service is stopped and a title other
				// than "no track" shows, the new text is replaced with an empty string.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else {
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
							&& statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				}
				setTrackTitle(text);
			} else if ("com.mivorio.dev540689.app529331.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do
			} else if ("com.mivorio.dev540689.app529331.broadcast.ERROR".equals(action)) {
		    	// Error messages replace the title; a null message leaves it unchanged.
		    	final String errorMessage = intent
		    			.getStringExtra("com.mivorio.dev540689.app529331.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
		            setTrackTitle(errorMessage);
		    	}
			}
		}
	}
	
	/**
	 * Registered for the ringtone service's success and error broadcasts in onStart; onReceive
	 * only compares the action.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context arg0, Intent intent) {
	    	String action = intent.getAction();
	    	
			if (!"com.mivorio.dev540689.app529331.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev540689.app529331.SetRingtoneService.ERROR".equals(action);
			}
		}
	}
	
	/**
	 * Handles manager results. LOADED and EXPANDED adopt the manager's last playlist with the
	 * current modes, pass it to the service, rebuild the list and refresh the controls; NOT_LOADED
	 * starts an expansion; only an ERROR_EXPANDING status hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context arg0, Intent intent) {
	    	String action = intent.getAction();
	    	
			if ("com.mivorio.dev540689.app529331.Audio95294.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the local playlist is replaced: true when the service has no
				// playlist or holds the old local one, so it is given the new one below.
				boolean isService = (audioService != null
								&& (audioService.getPlaylist() == null
									|| audioService.getPlaylist().isSamePlaylist(playlist)));
		    	// Modes are read before the swap because their fallbacks read this.playlist.
		    	final Playlist.RepeatMode repeatMode = getRepeatMode();
		    	final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// Set the playlist as received from the playlist manager service
		    	final Playlist mPlaylist = Audio95294_PlaylistManager.getLastPlaylist();
		    	if (mPlaylist != null) {
		    		Audio95294.this.playlist = mPlaylist;
		    		Audio95294.this.playlist.repeatMode = repeatMode;
		    		Audio95294.this.playlist.shuffleMode = shuffleMode;
		    		syncServicePlaylist(Audio95294.this.playlist);
	            	// Sets up the RecyclerView adapter and scrolls to the right position in the list
	            	Audio95294.this.refreshList();
	            	updateModeIndicators();
	            	// The loaded copy is saved again; the expanded branch below does not save,
	            	// since expandPlaylist asked the manager to save after expanding.
	            	Audio95294.this.savePlaylist();
			    	if (isService) {
			    		Audio95294.this.audioService.setPlaylist(Audio95294.this.playlist);
			    		Audio95294.this.audioService.playerType = 0;
			    	}
			    	shouldUpdateProgress();
			    	Audio95294.this.updatePlaybackUi();
			    	isSeekBarPending();
			    	if (audioService != null && isCurrentServicePlaylist()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (Audio95294.this.blinkTimer != null) {
							Audio95294.this.blinkTimer.start();
						}
			    	}
			    	isCacheSyncNeeded();
		    	}
			} else if ("com.mivorio.dev540689.app529331.Audio95294.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.mivorio.dev540689.app529331.Audio95294.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isService = (audioService != null
								&& (audioService.getPlaylist() == null
									|| audioService.getPlaylist().isSamePlaylist(playlist)));
		    	final Playlist.RepeatMode repeatMode = getRepeatMode();
		    	final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// Set the playlist as received from the playlist manager service
		    	final Playlist mPlaylist = Audio95294_PlaylistManager.getLastPlaylist();
		    	if (mPlaylist != null) {
		    		Audio95294.this.playlist = mPlaylist;
		    		Audio95294.this.playlist.repeatMode = repeatMode;
		    		Audio95294.this.playlist.shuffleMode = shuffleMode;
		    		syncServicePlaylist(Audio95294.this.playlist);
	            	// Sets up the RecyclerView adapter and scrolls to the right position in the list
	            	Audio95294.this.refreshList();
	            	updateModeIndicators();
			    	if (isService) {
			    		Audio95294.this.audioService.setPlaylist(Audio95294.this.playlist);
			    		Audio95294.this.audioService.playerType = 0;
			    	}
			    	isCacheSyncNeeded();
		    	}
		    	// The spinner is hidden even when no playlist was delivered.
		    	Audio95294.this.hideRefreshItem();
			} else if ("com.mivorio.dev540689.app529331.Audio95294.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev540689.app529331.Audio95294.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String statusString = intent.getStringExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
					case ERROR_SAVING:
						break;
					case ERROR_LOADING:
						break;
					case ERROR_EXPANDING:
						hideRefreshItem();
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
		public void onReceive(Context context, Intent intent) {
			isCacheSyncNeeded();
		}
		
	}
	
	/**
	 * Reconciles the cache service's records with the playlist on a background thread. activity
	 * must be assigned before execute, since doInBackground reads it without a null check. The
	 * result is a Boolean telling onPostExecute whether the list needs a redraw.
	 */
	final class CacheSyncTask extends AsyncTask<Object, String, Object> {
        
        Audio95294 activity;

        @Override
        protected Object doInBackground(Object... params) {
        	final Playlist playlist = activity.playlist;
        	// Returns true if we need to refresh the UI
        	boolean updatedFlag = false;
        	if (playlist != null && activity.cacheService != null) {
        		final boolean isStorageAvailable = FileUtils.isExternalStorageAvailable();
        		final boolean isStorageMounted = FileUtils.isExternalStorageMounted();
	        	if (activity.audioService != null) {
		        	final boolean matchAudioService = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
			    	// When the service holds another playlist, the empty item is the comparison
			    	// target for isSameTrack.
			    	final AudioItem currentItem = matchAudioService
			    			? activity.audioService.getCurrentItem() : AudioItem.empty();
					
					int count = activity.playlist.size();
					// Per item: a downloaded flag whose file is gone is cleared; DOWNLOADED state
					// without the flag gets the flag when the file exists, else NONE; QUEUED items
					// start downloading when storage is mounted; PLAYING or STREAMING items that
					// are not current become STOPPED. The loop stops early once cancelled.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isSelected = item.isSameTrack(currentItem);
							if (activity.cacheService.isTracked(uri)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
								if (cacheItem.downloaded) {
									// When external storage is unavailable the file counts as
									// missing without a disk check.
									boolean fileExists = isStorageAvailable && activity.cachedFileExists(cacheItem.fileName);
			
									if (!fileExists) {
										activity.cacheService.setItemFlag(uri, false);
										updatedFlag = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean fileExists = isStorageAvailable && activity.cachedFileExists(cacheItem.fileName);
			
									if (fileExists) {
										activity.cacheService.setItemFlag(uri, true);
									} else {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									updatedFlag = true;
								}
								CacheItem.CacheState status = cacheItem.state;
								if (isStorageMounted && status == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.cacheService.downloadFile(item.uri);
									}
								} else if (status == CacheItem.CacheState.PLAYING
										|| status == CacheItem.CacheState.STREAMING) {
							    	if (!matchAudioService || !isSelected) {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
										updatedFlag = true;
							    	}
								}
							}
							// The current track of this playlist mirrors the service: STREAMING or
							// PLAYING while playing, PAUSED while paused.
							if (matchAudioService && isSelected) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
									} else {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
									}
									updatedFlag = true;
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
									updatedFlag = true;
								}
							}
						}
					}
	        	} else {
	
					// Without the audio service only the downloaded flags are reconciled; items
					// that need no change are skipped with continue, so updatedFlag is set only
					// when a record changed.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.cacheService.isTracked(uri)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
								if (cacheItem.downloaded) {
									boolean fileExists = isStorageAvailable && activity.cachedFileExists(cacheItem.fileName);
			
									if (!fileExists) {
										activity.cacheService.setItemFlag(uri, false);
									} else {
										continue;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean fileExists = isStorageAvailable && activity.cachedFileExists(cacheItem.fileName);
	
									if (fileExists) {
										activity.cacheService.setItemFlag(uri, true);
									} else {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
								} else {
									continue;
								}
								updatedFlag = true;
							}
						}
					}
		    	}
        	} else if (activity.playlist != null) {
        		final AudioCacheService thisService = activity.cacheService;
	    	}
        	return updatedFlag;
        }

        /**
         * Redraws the list only when the task was not cancelled and a record changed.
         */
        @Override
        protected void onPostExecute(Object result) {
        	boolean updatedFlag = (Boolean) result;
        	if (isCancelled() || !updatedFlag) {
        		return;
        	}
        	
        	if (activity.recyclerView != null) {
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
