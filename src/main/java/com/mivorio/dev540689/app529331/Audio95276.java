/*
 * Drives an audio playlist screen: it builds or loads a playlist, shows it in a RecyclerView and
 * controls playback by binding to AudioService and sending it action intents. In onCreate the
 * playlist comes either from resource arrays or, when expandable, from a JSON file handled by
 * Audio95276_PlaylistManager. That manager's broadcasts later replace currentPlaylist and push it
 * to the service. onStart binds the service and registers three local receivers, and onStop undoes
 * each of them, so service calls and broadcast updates happen only between those two calls.
 * Shuffle and repeat choices persist in private preferences and are mirrored on both the
 * activity's and the service's playlist.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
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

public class Audio95276 extends MivorioActivity implements
		View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener{

	private static boolean firstRun = true;
	/**
	 * Static, so every instance of this activity shares one helper; isParentReachable is its only
	 * caller here, passing the fixed key "material".
	 */
	private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

	@Override
	protected boolean isParentReachable() {
		return activityHelper.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio95276_activity_title);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	// Views and controls
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Set in onCreateOptionsMenu only when needRefreshAction is true, and null otherwise.
	 * startRefreshAnimation checks it to decide whether to put the progress view on the item now
	 * or to defer through startProgressWhenReady until the menu exists.
	 */
	private MenuItem refreshItem;

	// Player options
	boolean showingTrackInfo;
	/**
	 * -1 means the app name resource id is not resolved yet; onCreate fills it from AppInfo, and
	 * both share paths pass it to AppInfo.getAppName when they have no track text.
	 */
	int appId = -1;
	private int toolbarColor;
	/**
	 * Context-menu group of a pending set-as request (1 ringtone, 2 notification, 3 alarm), kept
	 * across the permission dialogs, the system settings screen and the permission callback; -1
	 * means nothing is pending.
	 */
	private int pendingType = -1;
	/**
	 * Playlist index for the pending set-as request; cleared to -1 together with pendingType
	 * whenever a request is finished, declined or cancelled.
	 */
	private int pendingPosition = -1;
	/**
	 * The track info fields hold the text of the info dialog. applyTrackInfo fills them,
	 * onSaveInstanceState stores them and onCreate reads them back, so dialog 2 can be refilled
	 * after the activity is recreated.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll of the info dialog's ScrollView; captured in onSaveInstanceState while the
	 * dialog shows, reset to 0 when new info arrives, and reapplied by a posted scrollTo in
	 * onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * Track whose info is being fetched. It is non-null from the context-menu choice until the
	 * task finishes or is cancelled, and its presence in saved state makes onCreate treat a fetch
	 * as in progress.
	 */
	AudioItem trackInfoItem;
	private View trackInfoView;

	// Local data storage
	private Playlist currentPlaylist;
	private boolean retainingInstance;
	/**
	 * Compared by isNewUrl against a live stream URI; when they match, onPrepareDialog skips the
	 * remote metadata task and shows empty Shoutcast info instead. Saved and restored through the
	 * instance Bundle.
	 */
	volatile String lastBadHtml;

	// Last player type
	private PlayerType playerType = PlayerType.STREAM;

	// Broadcast receiver to receive status updates from the audio service
	private AudioServiceReceiver audioServiceReceiver;
	// Used to send local (in-app) broadcasts using support lib
	private LocalBroadcastManager localBroadcastManager;

	// Ringtone receiver
	private SetRingtoneReceiver ringtoneReceiver;

	// Playlist manager receiver
	private PlaylistManagerReceiver playlistManagerReceiver;

	private AudioCallbacks audioCallbacks;

	/**
	 * Last text passed to setTrackTitle, kept even when no title view exists so it can be saved in
	 * onSaveInstanceState and compared against the no_track label by updatePlaybackUi and the
	 * audio receiver.
	 */
	String statusText;

	// Async task to sync cache items
	private CacheSyncTask cacheSyncTask;

	/**
	 * Created with the activity on the main thread, so runnables posted from metadata callbacks
	 * run where dialogs and views may be touched.
	 */
	private final Handler handler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Used to receive local (in-app) broadcasts
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio95276_activity_title);

		// Inflate the player controls
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		// setInflatedId(-1) leaves the inflated controls without an id; if inflation returns
		// nothing the stub is hidden so an empty placeholder takes no space.
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(-1);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Set up play button
		if (playButton == null) {
			// playButton and pauseButton are fields that updatePlayPauseButtons also looks up
			// lazily, so they are only searched for here when still null.
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		// Set up pause button
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);				
		}

		// Set up previous button
		ImageButton previousButton = (ImageButton) findViewById(R.id.prev);
		if (previousButton != null) {
			previousButton.setOnClickListener(this);
		}

		// Set up next button
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		// Set up shuffle indicator
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}

		// Set up repeat indicator
		ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}

		// setHasFixedSize tells RecyclerView that content changes do not alter its own size, so
		// adapter updates need not trigger a layout of the list itself.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Get the app id
		if (appId == -1) {
			appId = AppInfo.getAppNameResId(this);
		}

		// Saved state
		boolean gettingTrackInfo = false;
		// Restores what onSaveInstanceState wrote. gettingTrackInfo turns true if the info dialog
		// was showing or a fetch was pending, which below forces a playlist load with a maximum
		// age of 0.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			gettingTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				gettingTrackInfo = true;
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

		// Get incoming intent if present
		boolean fromNotification = false;
		// AutoPlayTrack is read only on a fresh start, so a recreated activity does not replay the
		// requested track; -1 means no request. fromNotification suppresses the first-run autoplay
		// below.
		Intent intent = getIntent();
		if (intent != null) {
			if (savedInstanceState == null) {
				autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			}
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// Auto-start if this is first run
		if (savedInstanceState != null || fromNotification) {
			// Autoplay of the first track is allowed only on a fresh launch that did not come from
			// the notification; refreshPlaylistAdapter and onServiceConnected consume the flag and
			// clear it after the first attempt.
			initialAutoPlay = false;
		} else {
			initialAutoPlay = true;
		}

		// Show playlist, e.g. from XML file, playlist manager file, etc
		boolean hasPlaylistManager = Audio95276_PlaylistManager.isLoadingOrExpanding(this);
		// When the playlist manager is already loading or expanding, its broadcast will deliver
		// the playlist, so nothing is loaded here. Otherwise an expandable playlist is requested
		// from the JSON file and a fixed one is built at once from the four resource arrays.
		if (!hasPlaylistManager) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio95276_track_types,
					R.array.Audio95276_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;
				// The maximum age passed to the manager is 86,400,000 ms (24 hours) on a normal
				// start and 0 when track info was showing or being fetched.
				loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
			} else {
				// Build a playlist from the arrays declared in the XML file
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// Asset folder prefix: onPrepareDialog joins it in front of an asset URI, and
				// setAs passes it to SetRingtoneService.
				builder.folder = "Audio95276/playlist_8";
				Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this,
						R.array.Audio95276_track_files,
						R.array.Audio95276_track_titles,
						R.array.Audio95276_track_descriptions,
						R.array.Audio95276_track_types);
				tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				tracksBuilder.shuffleMode = getShuffleMode();
				tracksBuilder.repeatMode = getRepeatMode();
				// The class name serves as the playlist id; expandPlaylist uses the same id, and
				// isSamePlaylist comparisons with the service's playlist depend on it staying
				// stable.
				tracksBuilder.id = getClass().getName();
				currentPlaylist = tracksBuilder.build();
				refreshPlaylistAdapter();
			}
		} else {
			// Playlist loading or refreshing is handled by the PlaylistManager.
			// If we don't have the playlist yet, the broadcast receiver will show it
			if (savedInstanceState == null) {
				// Only on a fresh start; after recreation playlistExpandable and needRefreshAction
				// were already restored from the Bundle.
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio95276_track_types,
						R.array.Audio95276_track_files);
				needRefreshAction = playlistExpandable;
			}

			// An expansion already running in the manager shows the refresh animation; if the menu
			// is not built yet the request is deferred.
			if (Audio95276_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Manage volume controls
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Load the app's ads
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Get rotation at startup
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 means no swatch color is preferred, so the primary color comes from the toolbar
		// theme.
		applyToolbarColors(-1);
	}

	/**
	 * primaryColor tints the play, pause, previous and next buttons and the time and title text;
	 * secondaryColor tints inactive shuffle and repeat indicators. updateShuffleIndicator and
	 * updateRepeatIndicator read both, so they match the theme only after applyToolbarColors has
	 * run.
	 */
	private int primaryColor = 0xdfffffff;
	private int secondaryColor = 0xdfffffff;

	/**
	 * Takes preferred as the primary color, or the toolbar theme's primary when preferred is -1;
	 * if the theme attribute resolves to 0 the previous primary is kept. The secondary color
	 * starts equal to the primary and is then derived from it through the theme. Every player
	 * control found in the layout is tinted, and missing views are skipped.
	 */
	private void applyToolbarColors (int preferred) {
		if (preferred == -1) {
			int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (theme != 0) {
				primaryColor = ThemeUtils.getPrimaryColor(
						ThemeUtils.getThemedContext(this, theme));			
			}
		} else {
			primaryColor = preferred;
		}
		// Without a toolbar theme the indicators get the same color as the buttons.
		secondaryColor = primaryColor;

		int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (theme != 0) {
			secondaryColor = ThemeUtils.getSecondaryColor(
					ThemeUtils.getThemedContext(this, theme), primaryColor);
		}

		ImageView playImage = (ImageView) findViewById(R.id.play);
		if (playImage != null) {
			playImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseImage = (ImageView) findViewById(R.id.pause);
		if (pauseImage != null) {
			pauseImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(primaryColor);
		}

		TextView currentView = (TextView) findViewById(R.id.time_current);
		if (currentView != null) {
			currentView.setTextColor(primaryColor);
		}

		ImageView prevImage = (ImageView) findViewById(R.id.prev);
		if (prevImage != null) {
			prevImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextImage = (ImageView) findViewById(R.id.next);
		if (nextImage != null) {
			nextImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalView = (TextView) findViewById(R.id.time_total);
		if (totalView != null) {
			totalView.setTextColor(primaryColor);
		}		
	}

	@Override	
	protected void onToolbarSwatchReady (int swatch, int preferred) {
		// A swatch of -1 means none was found, so only a real swatch recolors the controls
		// background; the tints are reapplied either way using preferred.
		if (swatch != -1) {
			toolbarColor = swatch;
			LinearLayout linearLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (linearLayout != null) {
				linearLayout.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColors(preferred);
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
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * Builds the name "audio_event" from the activity type string.
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	public void onStart() {
		super.onStart();

		// Get last player type
		playerType = PodcastPreferences.getPlayerType(this);

		// Start service and bind it to us
		if (!serviceBound && !bindingInProgress) {
			// bindingInProgress keeps a second bind from starting while the first is pending.
			// onServiceConnected sets serviceBound, and onStop clears both flags after unbinding,
			// so each start binds once.
			bindingInProgress = true;

			// The START action carries player type 0; BIND_AUTO_CREATE creates the service if
			// needed, and playerConnection receives the binder.
			Intent serviceIntent =  new Intent(
					"com.mivorio.dev540689.app529331.audio.action.START",
					null,
					this,
					AudioService.class);
			serviceIntent.putExtra("com.mivorio.dev540689.app529331.extra.PLAYER_TYPE", 0);

			bindService(	
					serviceIntent,
					playerConnection,
					Context.BIND_AUTO_CREATE);
		}

		// Get the audio service broadcasts
		if (audioServiceReceiver == null) {
			// Each receiver is created and registered only when null, and onStop unregisters and
			// nulls it, so one start and stop cycle leaves exactly one registration per receiver.
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev540689.app529331.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev540689.app529331.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev540689.app529331.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev540689.app529331.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev540689.app529331.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(
						audioServiceReceiver,
						intentFilter);
			}
		}

		// Ringtone receiver
		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev540689.app529331.SetRingtoneService.RINGTONE_SET");  
			ringtoneFilter.addAction("com.mivorio.dev540689.app529331.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(
						ringtoneReceiver,
						ringtoneFilter);
			}
		}

		// Manual playlist manager
		if (playlistManagerReceiver == null) {
			IntentFilter managerFilter = new IntentFilter("com.mivorio.dev540689.app529331.Audio95276.PlaylistManager.broadcast.PLAYLIST_LOADED");
			managerFilter.addAction("com.mivorio.dev540689.app529331.Audio95276.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			managerFilter.addAction("com.mivorio.dev540689.app529331.Audio95276.PlaylistManager.broadcast.PLAYLIST_SAVED");
			managerFilter.addAction("com.mivorio.dev540689.app529331.Audio95276.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			managerFilter.addAction("com.mivorio.dev540689.app529331.Audio95276.PlaylistManager.broadcast.ERROR");
			managerFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();

			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(
						playlistManagerReceiver,
						managerFilter);
			}
		}

		// Update basic UI elements
		updatePlaybackUi();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Restore playlist if it's expandable (e.g. from a JSON file)
		if (playlistExpandable) {
			// Runs only when returning from the stopped state. If the manager's saved status is
			// EXPANDED the expansion is requested again; if it is SAVED the JSON file is reloaded
			// with a 24-hour maximum age.
			AdManager.refresh();
			PlaylistStatus status = Audio95276_PlaylistManager.getSavedStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				// Load the playlist if we're coming back from somewhere else
				loadPlaylist(86400000L);
			}
		}		
	}

	@Override
	public void onResume() {
		super.onResume ();  // Always call the superclass method first
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onPause() {
		// The list scroll position and the playlist's playback state and current index are saved
		// to the activity preferences every time the screen leaves the foreground.
		super.onPause();

		// Save list position
		saveListPosition();

		retainingInstance = false;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		// Load the app's ads
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onStop() {
		super.onStop();

		// Save playlist
		if (playlistExpandable && !Audio95276_PlaylistManager.isSavingOrExpanding(this)) {
			// Skipped while the manager is saving or expanding, because savePlaylist replaces the
			// manager's current playlist with this activity's one before sending SAVE.
			savePlaylist();
		}

		// Cancel running tasks
		if (cacheSyncTask != null) {
			// cancel(true) interrupts the background pass; its loops also check isCancelled, and
			// onPostExecute skips the list refresh once cancelled.
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbind service
		if (serviceBound) {
			// Pairs the bind made in onStart; bindingInProgress is reset as well so the next
			// onStart binds again.
			unbindService(playerConnection);
			serviceBound = false;
			bindingInProgress = false;
		}

		// Unsubscribe from Audio Service broadcasts
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		// Unregister Ringtone Service Receiver
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		// Unregister PlaylistManager Receiver
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Cached views are dropped, so setTrackTitle and updatePlaybackUi look them up again after
		// a restart; a null seekBar also stops progressUpdater from posting itself again.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	public void onDestroy() {
		// Cancels a pending track info task so its result is not applied after the activity is
		// gone; audioService is dropped because the binding already ended in onStop.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;			
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Set during a configuration change; onPause sets it back to false.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// trackInfoItem is stored only while a fetch is pending, and its presence on restore is
		// what marks a fetch as in progress in onCreate.
		if (trackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read live from the dialog's ScrollView only while the dialog is
		// showing; otherwise the last stored trackInfoScrollY stays in the field, but is not
		// written to the Bundle.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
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
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * True only on a fresh launch that did not come from the notification, until the first
	 * autoplay attempt in refreshPlaylistAdapter or onServiceConnected clears it.
	 */
	private boolean initialAutoPlay;
	/**
	 * True when the playlist comes from the manager's JSON file rather than fixed arrays; onStop
	 * saves the playlist and onRestart reloads or expands it only in that case.
	 */
	private boolean playlistExpandable;

	// Expands a playlist, e.g. by loading a remote JSON file
	private void expandPlaylist() {
		// Sends EXPAND to the playlist manager with the four resource array ids and the JSON
		// filename, and asks it to save after expanding. The result comes back as a
		// PLAYLIST_EXPANDED or ERROR broadcast to PlaylistManagerReceiver.
		Intent serviceIntent= new Intent(
				"com.mivorio.dev540689.app529331.Audio95276.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Audio95276_PlaylistManager.class);

		// Build default playlist to send to the service
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.folder = "Audio95276/playlist_8";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();

		// The base playlist is handed over through a static setter, built without addTracks but
		// with the current modes, folder and id.
		Audio95276_PlaylistManager.setCurrentPlaylist(builder.build());
		serviceIntent.putExtra(
				"com.mivorio.dev540689.app529331.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio95276_track_files);
		serviceIntent.putExtra(
				"com.mivorio.dev540689.app529331.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio95276_track_titles);
		serviceIntent.putExtra(
				"com.mivorio.dev540689.app529331.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio95276_track_descriptions);
		serviceIntent.putExtra(
				"com.mivorio.dev540689.app529331.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio95276_track_types);
		serviceIntent.putExtra(
				"com.mivorio.dev540689.app529331.PlaylistManager.extra.FILENAME",
				"Audio95276_playlist.json");
		serviceIntent.putExtra(
				"com.mivorio.dev540689.app529331.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);

		startService(serviceIntent);		

		// Ended by PLAYLIST_EXPANDED, by an ERROR_EXPANDING status, or by onStop.
		startRefreshAnimation();
	}

	private void refreshPlaylistAdapter() {
		// Make sure we're ready
		if (recyclerView == null) {
			return;
		}

		// The adapter is created once, with this activity as both its click listener and its
		// context-menu listener; later calls only swap the playlist, keeping the adapter. The
		// saved list position is restored afterwards.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(
					this,
					this, // OnItemClickListener
					this, // OnContextMenuListener
					currentPlaylist,
					R.layout.audio_list_row_audio95276));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {  				
				adapter.setPlaylist(currentPlaylist);
			}
		}
		restoreListPosition();

		// Autoplay needs both a playlist and a bound service; if either is missing the flags stay
		// set, and onServiceConnected acts on them once the binder arrives.
		if (currentPlaylist == null) {
			return;
		}

		if (audioService == null) {
			return;
		}

		// Auto-start first track when no saved state
		if (autoPlayTrack >= 0) {
			// Play requested track
			boolean isSame = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
			// Playback starts only if the service is stopped, or paused on a different playlist,
			// so a paused track from this same playlist is not restarted. Example: autoPlayTrack 3
			// and a service paused on another playlist call playTrack(3), after which
			// autoPlayTrack becomes -1.
			if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
				playTrack(autoPlayTrack);
			}
			autoPlayTrack = -1; // Reset in case they press pause or something
		} else if (!initialAutoPlay) {
			return;
		} else {
			// Play first track
			boolean isSame = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
				playTrack(0);
			}
		}
		// Cleared after any autoplay attempt, even one skipped because the service was already
		// busy.
		initialAutoPlay = false; // Reset in case they press pause or something		
	}

	// Adapter item clicked
	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as RecyclerView's NO_POSITION (-1), are ignored.
		if (position < 0) {
			return;
		}

		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
		Analytics.trackEvent("Audio", "Play", "Audio95276");
	}

	// Play track at specified index
	private void playTrack(int position) {
		// The index is recorded on the activity's playlist first, so it is saved with the playlist
		// and restored when the screen is resumed.
		if (currentPlaylist != null) {
			// Save new playlist to restore when app is resumed
			currentPlaylist.setCurrentIndex(position);
		}

		// The item comes from the adapter, and nothing more happens if the adapter has no item at
		// that position or the service is not bound.
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = (adapter != null)
				? adapter.getItem(position)
				: null;

		// The service receives the whole playlist, player type 0 and caching turned off before the
		// PLAY intent, which carries only the track index.
		if (item != null && audioService != null) {
			// Save current track to restore everything when service is created again
			audioService.setPlaylist(currentPlaylist);
			audioService.playerType = 0;
			audioService.setCachingEnabled(false);

			// Launch the service to play the track - service will handle preparations, etc
			Intent serviceIntent = new Intent(
					audioService.getPlayAction(),
					null,
					this,
					audioService.getClass());
			serviceIntent.putExtra("com.mivorio.dev540689.app529331.extra.TRACK_INDEX", position);
			startService(serviceIntent);

			// Clearing trackTitleView makes the next updatePlaybackUi look it up again and,
			// because it is null, refresh the title from the service.
			trackTitleView = null;

			// If the binding was lost, the same PLAY intent is used to bind again; otherwise the
			// UI is refreshed at once.
			if (!serviceBound) {
				bindingInProgress = true;
				bindService(	
						serviceIntent,
						playerConnection,
						Context.BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

	/**
	 * Shuffle and repeat modes live in this named private file, separate from the per-activity
	 * preferences that hold the list position.
	 */
	private SharedPreferences getModePreferences() {
		return getSharedPreferences("com.mivorio.dev540689.app529331.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Applies the mode to the service and to the activity's playlist, updates the indicator,
	 * stores the enum name under REPEAT_MODE with a synchronous commit, and shows message only
	 * when it is non-empty.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (currentPlaylist != null) {
			currentPlaylist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);

		// Remember the repeat mode
		SharedPreferences preferences = getModePreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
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
	 * Sets the mode on the activity's playlist and reshuffles it when shuffle is turned on; the
	 * indicator, the PLAYLIST_MODE preference and the optional toast follow as in setRepeatMode.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (currentPlaylist != null) {
			currentPlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				currentPlaylist.shuffle();
			}
		}

		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			// When the service holds the same object as the activity, the shuffle above already
			// changed its order, hasSameOrder is true and a second shuffle is skipped. A separate
			// service playlist with a different order is shuffled on its own.
			servicePlaylist.shuffleMode = shuffleMode;
			// Don't shuffle the same playlist twice
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
					&& (currentPlaylist != null ? !servicePlaylist.hasSameOrder(currentPlaylist) : true)) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(shuffleMode);

		// Remember the shuffle mode
		SharedPreferences preferences = getModePreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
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
	 * The saved preference wins. getSavedRepeatMode returns null only when the preferences object
	 * is null; otherwise it gives the stored mode or OFF, so the playlist and service fallbacks
	 * apply only without preferences.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = getSavedRepeatMode();
		if (repeatMode == null) {
			if (currentPlaylist != null) {
				repeatMode = currentPlaylist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
		if (shuffleMode == null) {
			if (currentPlaylist != null) {
				shuffleMode = currentPlaylist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * valueOf throws IllegalArgumentException for a stored string that is not a RepeatMode
	 * constant; setRepeatMode writes the value with name(), which valueOf reads back.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		SharedPreferences preferences = getModePreferences();
		return preferences != null
				? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
				: null;
	}

	private Playlist.ShuffleMode getSavedShuffleMode() {
		SharedPreferences preferences = getModePreferences();
		return preferences != null
				? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
				: null;
	}

	/**
	 * getPreferences(0) opens the activity's private preference file, named after the activity
	 * class; listIndex is written by saveListPosition and defaults to 0.
	 */
	private void restoreListPosition() {
		SharedPreferences preferences = getPreferences(0);
		if (preferences != null) {
			int position = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(position);
			}
		}
	}

	/**
	 * Stores the first fully visible row, together with the playlist's playback state name and
	 * current index when a playlist exists.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is fully visible (for example an empty list), so 0 is stored
			// instead.
			if (position == -1) {
				position = 0;
			}
			SharedPreferences preferences = getPreferences(0);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);
					if (currentPlaylist != null) {
						editor.putString("playerState", currentPlaylist.playbackState.name());
						editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	// Service connection for the player
	private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {

			// The binder carries a reference to the service. Setting serviceBound lets playTrack
			// skip rebinding and lets onStop unbind.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			updatePlaybackUi();

			// Make sure blink timer is set up correctly
			if (audioService != null
					&& isCurrentPlaylistPlaying()
					&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				// A service paused on this playlist makes the current time blink, the same rule
				// the PLAYLIST_LOADED handler applies.
				startBlink();
			}

			// Get the current playlist
			if (currentPlaylist != null && audioService != null) {
				Playlist playlist = audioService.getPlaylist();
				// If the service already holds a non-empty playlist with the same identity, the
				// activity adopts the service's instance so both share one object with its current
				// index and state. A service playing a different playlist is left alone, and an
				// empty or missing service playlist is replaced by the activity's.
				if (playlist != null && playlist.size() != 0) {
					if (currentPlaylist.isSamePlaylist(playlist)) {
						currentPlaylist = playlist;
						audioService.playerType = 0;
						audioService.setCachingEnabled(false);

						// Show the service's playlist
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {  				
							adapter.setPlaylist(playlist);
						}
					}								
				} else {
					audioService.setPlaylist(currentPlaylist);
					audioService.playerType = 0;
					audioService.setCachingEnabled(false);
				}

				// Pending autoplay from onCreate runs here when refreshPlaylistAdapter ran before
				// the service was bound. An explicit track wins over the first-track start, and
				// both flags are cleared.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					initialAutoPlay = false;
				} else if (initialAutoPlay) {
					boolean isSame = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
						playTrack(0);
					}
					initialAutoPlay = false;
				}
			}

			updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			// Called when the connection to the service is lost rather than on unbind; only the
			// bound flag is cleared.
			serviceBound = false;
		}
	};

	/**
	 * Each cache action in the context menu checks this for null and, except cancel, falls back to
	 * sending an intent to AudioCacheService.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;

	// Cache service connection
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheServiceBound = true;

			// Passes the shared cache name to selectCache, then this screen's own cache file to
			// loadAndMerge.
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.loadAndMerge("Audio95276_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			cacheServiceBound = false;
			audioCallbacks = null;
		}
	};

	// The media controller
	private AudioService audioService;
	/**
	 * Both flags start false; onStart sets bindingInProgress, onServiceConnected sets
	 * serviceBound, and onStop clears both.
	 */
	private boolean serviceBound = false;
	private boolean bindingInProgress = false;

	// Item context menu options
	private boolean contextRingtoneEnabled = true;
	/**
	 * Switches for context-menu entries. They are checked when the menu is built and again when a
	 * selection is handled; optionsShareEnabled governs the toolbar share item.
	 */
	private boolean contextNotificationEnabled = true;
	private boolean contextAlarmEnabled = true;
	private boolean contextShareEnabled = true;
	private boolean optionsShareEnabled = true;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu and add it to action bar/overflow.
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);		

		// Remove/adjust share menu option
		if (optionsShareEnabled) {
			// A found share item is forced to show as an action with the share icon; without the
			// feature the item is removed from the menu.
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			// Remove empty items to free screen space
			menu.removeItem(R.id.share);
		}

		// Remove/adjust refresh menu option
		if (needRefreshAction) {
			// refreshItem is kept so startRefreshAnimation can put a progress view on it; if an
			// expansion started before the menu existed, startProgressWhenReady is set and the
			// animation starts now.
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			// Without a refresh action the item is removed and refreshItem is cleared, so
			// startRefreshAnimation only records the deferred flag.
			refreshItem = null;

			// Remove empty items to free screen space
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, true /* menuInflated */);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Check for shuffle mode
		MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
		if (shuffle != null) {
			SubMenu submenu = shuffle.getSubMenu();
			if (submenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// SEQUENTIAL checks the off item; any other shuffle mode checks the on item.
				int itemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
						? R.id.shuffle_mode_off
								: R.id.shuffle_mode_on;	        
						MenuItem item = submenu.findItem(itemId);
						if (item != null) {
							item.setChecked(true);
						}						
			}	                	
		}

		// Check for repeat mode
		MenuItem repeat = menu.findItem(R.id.repeat_mode);
		if (repeat != null) {
			SubMenu submenu = repeat.getSubMenu();				
			if (submenu != null) {                	
				// OFF, and any mode other than ONE_TRACK and ALL_TRACKS, checks the off item.
				int itemId = R.id.repeat_mode_off;
				Playlist.RepeatMode repeatMode = getRepeatMode();

				switch(repeatMode) {
				case ONE_TRACK:
					itemId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					itemId = R.id.repeat_mode_all;
					break;
				default:
					break;
				}

				MenuItem item = submenu.findItem(itemId);
				if (item != null) {
					item.setChecked(true);
				}
			}	                	
		}

		return super.onPrepareOptionsMenu(menu);
	}

	private boolean startProgressWhenReady;
	private boolean needRefreshAction;

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Repeat items count as handled only when a playlist exists, and the shuffle items never
		// set handled, so in those cases super.onOptionsItemSelected also runs.
		boolean handled = false;

		// Handle item selection
		switch (item.getItemId()) {
		case R.id.repeat_mode_off:
			if (currentPlaylist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (currentPlaylist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;      

		case R.id.repeat_mode_all:
			if (currentPlaylist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;       

		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;

		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;

		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;

		case R.id.refresh:
			// The position is saved first because the expanded playlist reaches
			// refreshPlaylistAdapter, which scrolls back to the saved position.
			saveListPosition();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Audio", "Refresh", "Audio95276");
			handled = true;
			break;

		case R.id.share:
			// Prefers what the service is playing: its now-playing text is used unless empty or
			// the no_track label, and the track URI is appended when the item shows its URL.
			// Otherwise the playlist's current track text is used, and an empty message falls back
			// to the app name.
			String message = "";
			// First see if something's playing, to share what's playing, instead of
			// some other track they may have selected
			if (audioService != null && audioService.hasTrack()) {
				String nowPlayingText = audioService.getNowPlayingText();
				if (nowPlayingText != null
						&& nowPlayingText.length() > 0
						&& !nowPlayingText.equals(getString(R.string.no_track))) {					
					message = getString(R.string.listening_to, nowPlayingText);
				}

				AudioItem track = audioService.getCurrentItem();
				if (track != null && track.showsUrl()) {
					if (message.length() > 0) {
						message += " ";
					}
					message += track.uri;
				}
			} else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
				// Otherwise share the current track of the playlist
				message = getNowPlayingText(currentPlaylist.getCurrentItem());
			}

			if (message.length() == 0) {
				message = getString(R.string.listening_to, AppInfo.getAppName(this, appId));
			}

			// A plain-text SEND intent with the message in EXTRA_TEXT.
			Intent shareIntent = new Intent("android.intent.action.SEND");
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, message);
			startActivity(shareIntent);			
			handled = true;
			break;

			// Player commands
		case R.id.stop:
			if (audioService != null) {
				startService( 
						new Intent(
								audioService.getStopAction(),
								null,
								this, 
								audioService.getClass()));
			}
			handled = true;
			break;                
		}

		// Call super method if we don't handle selection
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * True when the service's playlist has the same identity as the activity's; it does not look
	 * at the playback state. UI updates and audio broadcasts are gated on it.
	 */
	private boolean isCurrentPlaylistPlaying() {
		return ((audioService != null
				&& currentPlaylist != null
				&& currentPlaylist.isSamePlaylist(audioService.getPlaylist())));
	}

	// Build the context menu for a list item
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int index) {
		// Group ids encode the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and
		// item ids carry the playlist index, which onContextItemSelected decodes. The ringtone
		// entry appears only on devices with a phone radio.
		if (currentPlaylist != null && currentPlaylist.isValidIndex(index)) {
			AudioItem track = currentPlaylist.getItem(index);

			// No title when not currently available
			if (track != null) {
				menu.setHeaderTitle(track.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (contextRingtoneEnabled
					&& isCellularPhone()) {
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}            	

			if (contextNotificationEnabled) {
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}

			if (contextAlarmEnabled) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (contextShareEnabled) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The group id selects the action, and the item id is the playlist index set by
		// onCreateContextMenu.
		final int MENUITEM_STARTAS_RINGTONE         = 1;
		final int MENUITEM_STARTAS_NOTIFICATION     = 2;
		final int MENUITEM_STARTAS_ALARM            = 3;
		final int MENUITEM_SHARE                    = 4;

		final int MENUITEM_TRACK_INFO				= 6;

		final int MENUITEM_PLAY                     = 14;
		final int MENUITEM_PLAY_NEXT                = 15;
		final int MENUITEM_UNSCHEDULE               = 16;
		final int MENUITEM_CANCEL_DOWNLOAD          = 17;
		final int MENUITEM_RESET_AND_CANCEL         = 18;
		final int MENUITEM_DELETE_DOWNLOAD          = 19;

		final int MENUITEM_DOWNLOAD_AND_PLAY        = 11; 
		final int MENUITEM_DOWNLOAD_ONLY        	= 12;
		final int MENUITEM_CANCEL_AND_DELETE      	= 13;

		int index = item.getItemId();
		// An item id of -1 carries no index, so the superclass handles it.
		if (index == -1) {
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId()) {
		case MENUITEM_TRACK_INFO: {
			if (currentPlaylist != null) {
				AudioItem track = currentPlaylist.getItem(index);
				if (track != null) {
					// Stores the track and shows dialog 3, the progress dialog; its
					// onPrepareDialog starts the metadata task for trackInfoItem.
					trackInfoItem = track;
					showDialog(3);
				}
			}
			return true;
		}
		case MENUITEM_SHARE: {
			if (!contextShareEnabled) {
				break;
			}

			Intent share = null;

			// Without a playlist, or when the index has no item, only an error toast is shown and
			// no share intent is started.
			if (currentPlaylist != null) {
				AudioItem item2 = currentPlaylist.getItem(index);
				if (item2 == null) {
					Toast.makeText(
							this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG)
							.show();
				} else {
					String message = getNowPlayingText(item2);
					if (message.length() == 0) {
						message = getString(R.string.listening_to, AppInfo.getAppName(this, appId));
					}

					share = new Intent("android.intent.action.SEND");
					share.setType("text/plain");
					share.putExtra(Intent.EXTRA_TEXT, message);
				}
			} else {
				Toast.makeText(
						this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG)
						.show();
			}

			if (share != null) {
				startActivity( share);
			}

			return true;
		}
		case MENUITEM_STARTAS_RINGTONE: 
			if (!contextRingtoneEnabled) {
				break;
			}

			// On M+ the app must be allowed to write system settings first
			if (canWriteSettings()) {
				// With settings writable the storage permission is checked next; otherwise the
				// user is sent to the system write-settings screen, whose result (code 50) resumes
				// the same request through onActivityResult.
				requestSetAsPermission(MENUITEM_STARTAS_RINGTONE, index);
			} else {
				requestWriteSettingsPermission(MENUITEM_STARTAS_RINGTONE, index);
			}			
			return true;
		case MENUITEM_STARTAS_NOTIFICATION:
			if (!contextNotificationEnabled) {
				break;
			}

			if (canWriteSettings()) {
				requestSetAsPermission(MENUITEM_STARTAS_NOTIFICATION, index);	
			} else {
				requestWriteSettingsPermission(MENUITEM_STARTAS_NOTIFICATION, index);
			}
			return true;
		case MENUITEM_STARTAS_ALARM:
			if (!contextAlarmEnabled) {
				break;
			}

			if (canWriteSettings()) {
				requestSetAsPermission(MENUITEM_STARTAS_ALARM, index);
			} else {
				requestWriteSettingsPermission(MENUITEM_STARTAS_ALARM, index);
			}			
			return true;
		case MENUITEM_DOWNLOAD_AND_PLAY: {
			if (currentPlaylist != null) {
				AudioItem item3 = currentPlaylist.getItem(index);
				// Only downloadable items that are not live streams qualify. The PLAY intent
				// carries the track index, player type 0, the playlist id, the manager's action
				// prefix and the title when it is non-empty.
				if (item3 != null && item3.isDownloadable() && !item3.type.isLiveStream()) {
					// Create PendingIntent to notify service when done downloading file
					int requestCode = IdGenerator.next();
					Playlist playlist = currentPlaylist;
					String title = item3.title;

					Intent playIntent = new Intent(
							"com.mivorio.dev540689.app529331.audio.action.PLAY",
							null,
							this,
							AudioService.class);
					playIntent.putExtra("com.mivorio.dev540689.app529331.extra.TRACK_INDEX", index);
					playIntent.putExtra("com.mivorio.dev540689.app529331.extra.PLAYER_TYPE", 0);
					if (playlist != null) {
						playIntent.putExtra("com.mivorio.dev540689.app529331.extra.PLAYLIST_ID", playlist.id);
					}
					playIntent.putExtra(
							"com.mivorio.dev540689.app529331.extra.PLAYLIST_MANAGER_PREFIX",
							Audio95276_PlaylistManager.getActionPrefix());
					if (title != null && !title.isEmpty()) {
						playIntent.putExtra("com.mivorio.dev540689.app529331.extra.TITLE", title);
					}

					// Intent to load the cached playlist
					Intent loadIntent = Audio95276_PlaylistManager.createLoadIntent(this, "Audio95276_playlist.json");
					// A nested PendingIntent that loads the saved JSON playlist is attached so the
					// play request can rebuild the playlist.
					playIntent.putExtra(
							"com.mivorio.dev540689.app529331.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

					// Each PendingIntent gets its own request code from IdGenerator; PendingIntent
					// matching ignores extras, so equal codes would make separate downloads reuse
					// one another's intents.
					PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode,  playIntent, 0);

					if (playPendingIntent != null) {
						// Start download and pass the pending intent that starts playback

						if (audioCacheService != null) {
							// With the cache service bound the download starts directly; otherwise
							// a DOWNLOAD intent carrying the URI, the autoplay flag and the
							// PendingIntent starts the service.
							audioCacheService.startDownload(
									item3.uri,
									false,
									true,
									playPendingIntent);
						} else {
							Intent downloadIntent = new Intent(
									"com.mivorio.dev540689.app529331.AudioCache.action.DOWNLOAD", 
									null, 
									getApplicationContext(),
									AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev540689.app529331.extra.FROM_URI", item3.uri);
							downloadIntent.putExtra("com.mivorio.dev540689.app529331.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.mivorio.dev540689.app529331.extra.AUTOPLAY_INTENT", playPendingIntent);					
							startService(downloadIntent);
						}

						getEventName();
						getActivityTitleForAnalytics();
						Analytics.trackEvent("Audio", "Play", "Audio95276");
					} else {
						Toast.makeText(
								this,
								R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG)
								.show();
					}
				}
			}

			return true;
		}
		case MENUITEM_DOWNLOAD_ONLY: {
			if (currentPlaylist != null) {
				AudioItem item4 = currentPlaylist.getItem(index);
				if (item4 != null && item4.isDownloadable() && !item4.type.isLiveStream()) {

					// Download without playback: a bound service gets downloadFile, otherwise a
					// DOWNLOAD intent with AUTOPLAY false is sent.
					if (audioCacheService != null) {
						audioCacheService.downloadFile(item4.uri);							
					} else {
						Intent downloadIntent = new Intent(
								"com.mivorio.dev540689.app529331.AudioCache.action.DOWNLOAD", 
								null, 
								getApplicationContext(),
								AudioCacheService.class);
						downloadIntent.putExtra("com.mivorio.dev540689.app529331.extra.FROM_URI", item4.uri);
						downloadIntent.putExtra("com.mivorio.dev540689.app529331.extra.AUTOPLAY", false);		
						startService(downloadIntent);
					}
				}
			}
			return true;
		}
		case MENUITEM_CANCEL_AND_DELETE: {
			// Cancel download
			if (currentPlaylist != null && audioCacheService != null) {
				// Cancelling needs the cache service bound; there is no intent fallback here.
				AudioItem item5 = currentPlaylist.getItem(index);
				if (item5 != null) {
					audioCacheService.cancelDownload(item5.uri);
				}
			}
			return true;
		}       
		case MENUITEM_PLAY: {
			playTrack(index);
			getEventName();
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Audio", "Play", "Audio95276");
			return true;
		}
		case MENUITEM_PLAY_NEXT: {
			playTrack(index);
			getEventName();
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Audio", "Play", "Audio95276");
			return true;
		}
		case MENUITEM_UNSCHEDULE: {
			if (audioService != null) {
				// Acts only when the selected index is the service's current track on this same
				// playlist, which then receives a PAUSE action.
				boolean playing = 
						currentPlaylist != null
						&& (currentPlaylist.isSamePlaylist(audioService.getPlaylist()))
						&& currentPlaylist.isCurrentIndex(index);

				if (playing) {
					audioService.playerType = 0;
					audioService.setCachingEnabled(false);
					startService(	
							new Intent(
									audioService.getPauseAction(),
									null,
									this, 
									audioService.getClass()));
				}
			}
			return true;
		}
		case MENUITEM_CANCEL_DOWNLOAD: {
			if (audioService != null) {
				// Same check as the pause case, but sends the STOP action.
				boolean playing = 
						currentPlaylist != null
						&& (currentPlaylist.isSamePlaylist(audioService.getPlaylist()))
						&& currentPlaylist.isCurrentIndex(index);

				if (playing) {
					audioService.playerType = 0;
					audioService.setCachingEnabled(false);
					startService(	
							new Intent(
									audioService.getStopAction(),
									null,
									this, 
									audioService.getClass()));
				}
			}
			return true;
		}
		case MENUITEM_RESET_AND_CANCEL: {
			if (audioService != null && currentPlaylist != null) {
				// Resets the item's saved progress to 0: a playing item is also sought back to 0,
				// and the list is redrawn only if something changed.
				boolean playing = 
						currentPlaylist.isSamePlaylist(audioService.getPlaylist())
						&& currentPlaylist.isCurrentIndex(index);

				boolean updated = false;
				// Example: with the service playing index 2 of this playlist and index 2 selected,
				// playing is true, so the service seeks to 0 and updated is set even without the
				// cache service.
				if (playing) {
					audioService.playerType = 0;
					audioService.setCachingEnabled(false);					
					audioService.seekTo(0);
					if (audioCacheService != null) {
						audioCacheService.setItemProgress(
								currentPlaylist.getItemUri(index), 0);
					}
					updated = true;
				} else {
					if (audioCacheService != null) {
						audioCacheService.setItemProgress(
								currentPlaylist.getItemUri(index), 0);
						updated = true;
					}
				}				

				// Update the list
				if (updated) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			return true;
		}
		case MENUITEM_DELETE_DOWNLOAD: {
			// Delete the downloaded file
			if (currentPlaylist != null) {
				AudioItem item5 = currentPlaylist.getItem(index);
				if (item5 != null) {
					// Pass delete request to the AudioCacheService
					if (audioCacheService != null) {
						// A bound cache service deletes the file directly; otherwise a DELETE
						// intent with the URI is sent.
						audioCacheService.deleteCachedFile(item5.uri);
					} else {
						Intent deleteIntent = new Intent(
								"com.mivorio.dev540689.app529331.AudioCache.action.DELETE", 
								null, 
								getApplicationContext(),
								AudioCacheService.class);
						deleteIntent.putExtra("com.mivorio.dev540689.app529331.extra.FROM_URI", item5.uri);
						startService(deleteIntent);
					}
				}
			}
			return true;
		}            
		default:
			return super.onContextItemSelected(item);		
		}

		// Reached only when a disabled share, ringtone, notification or alarm entry breaks out of
		// the switch, which is still reported as handled.
		return true;
	}

	/** Ask for permission */    
	private void requestSetAsPermission(int type, int position) {
		// Stores the request so the permission callback knows what to set. The request code equals
		// type (1 to 3), which onRequestPermissionsResult maps back to a RingtoneManager type.
		pendingType = type;
		pendingPosition = position;

		int res = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (res != PackageManager.PERMISSION_GRANTED) {
			// The rationale dialog is shown only when the system says one is due; OK starts the
			// request, and Cancel or dismissing it drops the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show reason for permission request
				showPermissionDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int whichButton) {
						switch (whichButton) {
						case DialogInterface.BUTTON_NEGATIVE:
							pendingType = -1;
							pendingPosition = -1;
							break;
						case DialogInterface.BUTTON_POSITIVE:
							// The request code is pendingType, so the result handler can tell
							// which kind of sound to set.
							ActivityCompat.requestPermissions(
									Audio95276.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingType);
							break;
						default:
							pendingType = -1;
							pendingPosition = -1;
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingType = -1;
						pendingPosition = -1;
					}
				});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(
						this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
		} else {
			// Already got permission
			switch (type) {
			// Permission already granted: the sound is set at once and the pending request is
			// cleared.
			case 1:
				setAs(position, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAs(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAs(position, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}

			pendingType = -1;
			pendingPosition = -1;
		}
	}

	/**
	 * Positive and negative buttons share one listener, which tells them apart by whichButton;
	 * dismissing the dialog runs cancelListener.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
		.setMessage(message)
		.setPositiveButton(android.R.string.ok, listener)
		.setNegativeButton(android.R.string.cancel, listener)
		.setOnCancelListener(cancelListener)
		.create()
		.show();
	}

	@Override
	public void onRequestPermissionsResult(
			int requestCode, String permissions[], int[] grantResults) {
		// The request code is the set-as type; an empty grantResults, as for an interrupted
		// request, or a denial sets nothing.
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAs(pendingPosition, RingtoneManager.TYPE_RINGTONE);        		
			}
			break;
		case 2:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAs(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);        		            	
			}
			break;
		case 3:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAs(pendingPosition, RingtoneManager.TYPE_ALARM);        		                    	
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}			

		// Cleared for every request code, including ones passed to the superclass.
		pendingType = -1;
		pendingPosition = -1;
	}

	/** M+ only - ask the user to allow writing system settings */
	private void requestWriteSettingsPermission(int type, int position) {
		// The pending type and position survive until onActivityResult rechecks the grant after
		// the settings screen returns.
		pendingType = type;
		pendingPosition = position;

		// Show reason for permission request
		showPermissionDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int whichButton) {
				switch (whichButton) {
				case DialogInterface.BUTTON_NEGATIVE:
					pendingType = -1;
					pendingPosition = -1;
					break;
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.mivorio.dev540689.app529331"));
					// Opens this app's write-settings page; result code 50 is handled in
					// onActivityResult.
					startActivityForResult(intent, 50);
					break;
				default:
					pendingType = -1;
					pendingPosition = -1;
					break;
				}
			}
		},
		new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingType = -1;
				pendingPosition = -1;
			}
		});
	}

	private boolean canWriteSettings() {
		// Below Android M (API 23) writing system settings needs no user grant, so this is true
		// there.
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) 
				? Settings.System.canWrite(this)
						: true;
	}

	private void onTrackInfoLoaded(final AudioItem item, final ShoutcastInfo info) {
		// The task and item are cleared at once, while dialog work is posted to handler so it runs
		// on the main thread whichever thread calls this.
		trackInfoTask = null; trackInfoItem = null;
		if (handler != null) {
			// Closes the progress dialog, fills the fields, resets the scroll to the top, marks
			// the info as showing and opens dialog 2.
			handler.post(new Runnable () {
				@Override
				public final void run() {
					// Hide progress dialog
					removeDialog(3);
					applyTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// Show track info dialog
					showDialog(2);											
					isNewUrl(item.uri);
				}					
			});
		}
	}

	// Fill the track info fields from the item and its Shoutcast metadata
	private void applyTrackInfo(AudioItem item, ShoutcastInfo info) {
		// With Shoutcast info the title gets two line breaks and the song title when one exists,
		// and a block lists status, current and unique listeners, peak, maximum and bitrate; a
		// status of 0 shows offline. Without info only the item title is used.
		if (info != null && info != ShoutcastInfo.empty()) {
			String newline = System.getProperty("line.separator");
			if (info.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + newline + newline + info.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}
			trackInfoShoutcast = getString(info.status != 0
					? R.string.metadata_status_online
							: R.string.metadata_status_offline) + newline
							+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline
							+ getString(R.string.metadata_peak_listeners, info.peakListeners) + newline
							+ getString(R.string.metadata_max_listeners, info.maxListeners) + newline
							+ getString(R.string.metadata_bitrate, info.bitrate);
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	private boolean isNewUrl(String url) {
		// False for null, and for a URI equal to lastBadHtml.
		return url != null && !url.equals(lastBadHtml);
	}

	@Override
	protected Dialog onCreateDialog(int dialogId) {
		Dialog dialog;

		switch(dialogId) {
		case 2:
			// The view is kept in trackInfoView so onPrepareDialog can fill it and
			// onSaveInstanceState can read its scroll offset.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this) 
			.setTitle(R.string.track_info_dialog_title)
			.setView(trackInfoView)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface arg0, int which) {
					showingTrackInfo = false;
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;					
				}
			})
			.create();
			break;

			// Loading track info
		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					// Cancel task, clear AudioItem and close dialog window
					if (trackInfoTask != null) {
						// Cancelling stops the fetch and clears the item, so onSaveInstanceState
						// no longer records a pending fetch.
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						trackInfoItem = null;
						removeDialog(3);
					}					
				}
			});
			break;

		default:
			dialog = super.onCreateDialog(dialogId);
			break;
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Runs every time a managed dialog is shown, so both dialogs refresh from the current
		// fields instead of from what was there when they were created.
		super.onPrepareDialog(id, dialog);
		switch(id) {
		case 2:
			if (showingTrackInfo && trackInfoView != null) {
				// Title
				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleText.setText(trackInfoTitle);
					} else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}

				// Artist
				View artist_heading = trackInfoView.findViewById(R.id.artist_heading);
				View artist_line = trackInfoView.findViewById(R.id.artist_line);
				TextView artist_text = (TextView)trackInfoView.findViewById(R.id.artist_text);
				// Each section (artist, album, year, Shoutcast, description) shows its heading and
				// divider only when its text is non-empty; otherwise all three views are GONE.
				// applyTrackInfo always empties artist, album and year, so those sections stay
				// hidden.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artist_heading != null) {
						artist_heading.setVisibility(View.VISIBLE);
					}
					if (artist_line != null) {
						artist_line.setVisibility(View.VISIBLE);
					}
					if (artist_text != null) {
						artist_text.setText(trackInfoArtist);
						artist_text.setVisibility(View.VISIBLE);
					}
				} else {
					if (artist_heading != null) {
						artist_heading.setVisibility(View.GONE);
					}
					if (artist_line != null) {
						artist_line.setVisibility(View.GONE);
					}
					if (artist_text != null) {
						artist_text.setVisibility(View.GONE);
					}        			
				}

				// Album
				View album_heading = trackInfoView.findViewById(R.id.album_heading);
				View album_line = trackInfoView.findViewById(R.id.album_line);
				TextView album_text = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (album_heading != null) {
						album_heading.setVisibility(View.VISIBLE);
					}
					if (album_line != null) {
						album_line.setVisibility(View.VISIBLE);
					}
					if (album_text != null) {
						album_text.setText(trackInfoAlbum);
						album_text.setVisibility(View.VISIBLE);
					} 
				} else {
					if (album_heading != null) {
						album_heading.setVisibility(View.GONE);
					}
					if (album_line != null) {
						album_line.setVisibility(View.GONE);
					}
					if (album_text != null) {
						album_text.setVisibility(View.GONE);
					}        			
				}

				// Year
				View year_heading = trackInfoView.findViewById(R.id.year_heading);
				View year_line = trackInfoView.findViewById(R.id.year_line);
				TextView year_text = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (year_heading != null) {
						year_heading.setVisibility(View.VISIBLE);
					}
					if (year_line != null) {
						year_line.setVisibility(View.VISIBLE);
					}
					if (year_text != null) {
						year_text.setText(trackInfoYear);
						year_text.setVisibility(View.VISIBLE);
					} 
				} else {
					if (year_heading != null) {
						year_heading.setVisibility(View.GONE);
					}
					if (year_line != null) {
						year_line.setVisibility(View.GONE);
					}
					if (year_text != null) {
						year_text.setVisibility(View.GONE);
					}        			
				}

				// Shoutcast
				View shoutcast_heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcast_line = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcast_text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcast_heading != null) {
						shoutcast_heading.setVisibility(View.VISIBLE);
					}
					if (shoutcast_line != null) {
						shoutcast_line.setVisibility(View.VISIBLE);
					}
					if (shoutcast_text != null) {
						shoutcast_text.setText(trackInfoShoutcast);
						shoutcast_text.setVisibility(View.VISIBLE);
					}        						
				} else {				
					if (shoutcast_heading != null) {
						shoutcast_heading.setVisibility(View.GONE);
					}
					if (shoutcast_line != null) {
						shoutcast_line.setVisibility(View.GONE);
					}
					if (shoutcast_text != null) {
						shoutcast_text.setVisibility(View.GONE);
					}        			
				}

				// Description
				View description_heading = trackInfoView.findViewById(R.id.description_heading);
				View description_line = trackInfoView.findViewById(R.id.description_line);
				TextView description_text = (TextView)trackInfoView.findViewById(R.id.description_text);

				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (description_heading != null) {
						description_heading.setVisibility(View.VISIBLE);
					}
					if (description_line != null) {
						description_line.setVisibility(View.VISIBLE);
					}
					if (description_text != null) {
						description_text.setText(trackInfoDescription);
						description_text.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll runs after layout, when the restored offset
							// lies within the content height.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}        		
					}        						
				} else {				
					if (description_heading != null) {
						description_heading.setVisibility(View.GONE);
					}
					if (description_line != null) {
						description_line.setVisibility(View.GONE);
					}
					if (description_text != null) {
						description_text.setVisibility(View.GONE);
					}        			
				}
			}
			break;

		case 3:
			// Showing dialog 3 is what starts the fetch. Live streams go to RemoteMetadataTask
			// unless isNewUrl rejects the URI; assets are opened from the playlist folder, and
			// other items go to FileInfoTask. The running task is kept in trackInfoTask so cancel
			// and onDestroy can stop it.
			AudioItem item = trackInfoItem;
			if (item != null) {
				// Get track info
				if (item.type.isLiveStream()) {
					// A rejected URI skips the network request and shows the info at once with
					// empty Shoutcast data.
					if (isNewUrl(item.uri)) {
						// Get Shoutcast info
						trackInfoItem = item;
						Audio95276MetadataListener listener = new Audio95276MetadataListener(this, item);
						RemoteMetadataTask task = new RemoteMetadataTask(listener);
						trackInfoTask = task;
						task.execute(new String[]{item.uri});
					} else {
						onTrackInfoLoaded(item, ShoutcastInfo.empty());
					}
				} else {
					// Get track info via task
					trackInfoItem = item;
					// One callback object serves both the asset path and the file path below.
					Audio95276TrackInfoLoadedCallback listener = new Audio95276TrackInfoLoadedCallback(this, item);
					if (item.isAsset()) {
						// From assets
						AssetMetadataTask task = new AssetMetadataTask(listener);
						trackInfoTask = task;

						String assetPath = item.uri;
						String folder = currentPlaylist != null ? currentPlaylist.folder : null;
						// Example: folder "Audio95276/playlist_8" and URI "a.mp3" give
						// "Audio95276/playlist_8/a.mp3"; a null or empty folder leaves the URI as
						// it is.
						if (folder != null && !"".equals(folder)) {
							assetPath = folder + "/" + assetPath;
						}
						try {
							task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
						} catch (IOException e) {
							// If the asset cannot be opened, the fetch state is cleared and a
							// fallback runnable is posted for the item instead of starting a task.
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new Audio95276TrackInfoFallback(this, item));
							}
						}
					} else {
						// From a file
						FileInfoTask task = new FileInfoTask(listener);
						trackInfoTask = task;
						task.execute(new String[]{item.uri});
					}        			
				}
			} else{
				// No item means the progress dialog was shown without a track, so an error
				// runnable is posted instead.
				if (handler != null) {
					handler.post(new Audio95276TrackInfoErrorRunnable(this));
				}
			}
			break;
		}		
	}

	/**
	 * Non-null only while a metadata task runs; cleared by onTrackInfoLoaded, the progress
	 * dialog's cancel, a failed asset open and onDestroy.
	 */
	private TrackInfoTask trackInfoTask;

	@Override
	protected void onUserLeaveHint() {

	}

	// Handle pending permissions
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 50:
			// Code 50 returns from the write-settings screen; if the grant is now present the
			// stored request continues to the storage permission step, otherwise it is dropped.
			if (canWriteSettings()) {
				if (pendingType != -1 && pendingPosition != -1) {
					requestSetAsPermission(pendingType, pendingPosition);	      	
				}
			} else {
				pendingType = -1;
				pendingPosition = -1;				
			}
			break;
		default:
			break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	private boolean isCellularPhone() {
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as a phone; only devices reporting PHONE_TYPE_NONE are
		// excluded.
		return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);		 
	}

	// Set current file as Ringtone/Notification/Alarm
	private void setAs(int index, int ringtoneType) {
		// Checks run in order: external storage mounted, playlist present, valid index, not a live
		// stream, and a phone radio for ringtones; each failure shows a toast and stops. The item,
		// folder and type go to SetRingtoneService, whose RINGTONE_SET and ERROR actions are the
		// ones SetRingtoneReceiver listens for.
		if (isStorageMounted()) {

			if (currentPlaylist != null) {
				AudioItem item =(currentPlaylist.isValidIndex(index))
						? currentPlaylist.getItem(index)
								: null;

				if (item != null) {
					// Live streams have no file to set, and ringtones are refused on devices
					// without a phone radio.
					if (item.type.isLiveStream()) {
						Toast.makeText(
								this,
								getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)),
								Toast.LENGTH_LONG)
								.show();
						return;
					} else if (!isCellularPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(
								this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG)
								.show();
						return;
					}

					// Let a background service set the file as ringtone
					Intent ringtoneIntent =
							new Intent(
									this,
									SetRingtoneService.class);
					// The AudioItem is passed as an extra, so it must be parcelable, as its use
					// with putParcelable elsewhere shows.
					ringtoneIntent.putExtra("com.mivorio.dev540689.app529331.SetRingtoneService.AUDIO_ITEM", item);
					ringtoneIntent.putExtra("com.mivorio.dev540689.app529331.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
					ringtoneIntent.putExtra("com.mivorio.dev540689.app529331.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

					// Run the service, sending all relevant info as extras
					startService(ringtoneIntent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();			
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();		
			}
		} else {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)),
					Toast.LENGTH_LONG)
					.show();
		}
	}

	// Get label to display for the sound type (Ringtone/notification/alarm)
	private String getTypeLabel(int ringtoneType) {
		String type;
		// Only the three RingtoneManager types are accepted; any other value throws
		// IllegalArgumentException, and setAs receives only those three.
		switch(ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			type = getString(R.string.ringtone);
			break;          
		case RingtoneManager.TYPE_NOTIFICATION:
			type = getString(R.string.notification_sound);
			break;          
		case RingtoneManager.TYPE_ALARM:
			type = getString(R.string.alarm_sound);
			break;          
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return type;
	}

	private static boolean isStorageMounted() {
		// True only for MEDIA_MOUNTED, which excludes read-only and removed storage.
		String state = Environment.getExternalStorageState();
		return (Environment.MEDIA_MOUNTED.equals(state));
	}

	// Build text to use to show what's playing, using track title or path
	private String getNowPlayingText(AudioItem item) {
		// Example: title "Song", artist "A" and album "B" give "Song (A, B)"; with no title the
		// URI is used. The result is always wrapped in the listening_to string, even when the
		// title is empty.
		String title = "";

		if (item != null) {
			String nameText = item.title;
			if (nameText != null && nameText.length() > 0) {
				boolean artist = false, album = false, year = false;
				String artistText = item.artist,
						albumText = item.album,
						yearText = item.year;

				if (artistText != null && artistText.length() > 0) {
					artist = true;
				}
				if (albumText != null && albumText.length() > 0) {
					album = true;
				}
				if (yearText != null && yearText.length() > 0) {
					year = true;
				}

				String extraText = "";
				// Extras are joined with ", " in artist, album, year order, and parentheses are
				// added only when at least one exists.
				if (artist || album || year) {
					extraText += " (";
					if (artist) {
						extraText += artistText;
						if (album) {
							extraText += ", " + albumText;
						}
						if (year) {
							extraText+= ", " + yearText;
						}
					} else if (album) {
						extraText += albumText;
						if (year) {
							extraText+= ", " + yearText;
						}						
					} else if (year) {				
						extraText += yearText;
					}				
					extraText += ")";					
				}				

				String titleText = nameText + extraText;

				// Items that show their URL append it after a space.
				if (item.showsUrl()) {
					if (titleText.length() > 0) {
						titleText += " ";
					}
					titleText += item.uri;
				}

				title = titleText;
			} else {
				// A null or empty title falls back to the URI, or to an empty string when there is
				// no URI either.
				String pathText = item.uri;
				if (pathText != null && pathText.length() > 0) {
					// If only url or filename, show the path
					title = item.uri;
				} else {
					title = "";
				}                
			}
		}

		return getString(R.string.listening_to, title);
	}

	// -------------------------------------------------------------------------
	// UI Controls
	// -------------------------------------------------------------------------

	private Toast toast = null;

	// Player button controls
	private TextView totalTimeView, currentTimeView, trackTitleView;
	/**
	 * Looked up lazily and cached; onStop nulls trackTitleView and seekBar so they are found again
	 * after a restart.
	 */
	private ImageButton playButton, pauseButton;

	private SeekBar seekBar;

	private int lastRotation = -1;

	private void startRefreshAnimation() {
		// Only do this if the menu option is loaded already
		if (refreshItem != null) {
			// The action view replaces the refresh icon with a progress layout until
			// stopRefreshAnimation removes it.
			MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress_action);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshAnimation() {
		// Also clears the deferred flag, so a later onCreateOptionsMenu does not start the
		// animation again.
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, (View) null);
		}
		startProgressWhenReady = false;
	}

	@Override
	public void onClick(View v) {
		if (v != null) {			
			int id = v.getId();
			// gotTrack is true when the service is bound and holds this playlist; previous and
			// next then go to the service, otherwise they only move the activity playlist's index
			// and redraw the list.
			boolean gotTrack = (audioService != null) && isCurrentPlaylistPlaying();

			// Start playing the current track
			if (id == R.id.play) {
				if (audioService != null) {
					// Play hands the activity's playlist to the service and starts it at the
					// playlist's current index, or 0 with no playlist.
					audioService.setPlaylist(currentPlaylist);
					audioService.playerType = 0;
					Intent serviceIntent =  new Intent(
							audioService.getPlayAction(),
							null,
							this,
							audioService.getClass());
					serviceIntent.putExtra("com.mivorio.dev540689.app529331.extra.TRACK_INDEX", 
							currentPlaylist != null
							? currentPlaylist.getCurrentIndex()
									: 0);
					serviceIntent.putExtra("com.mivorio.dev540689.app529331.extra.PLAYER_TYPE", 0);
					startService(serviceIntent);

					getEventName();
					getActivityTitleForAnalytics();
					Analytics.trackEvent("Audio", "Play", "Audio95276");
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService( 
							new Intent(
									audioService.getPauseAction(),
									null,
									this, 
									audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService( 
							new Intent(
									audioService.getStopAction(),
									null,
									this, 
									audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// Without a track in the service the buttons just move the selection; a missing
				// playlist shows an error toast instead.
				if (!gotTrack) {
					if (currentPlaylist != null) {
						currentPlaylist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				} else {
					startService( 
							new Intent(
									audioService.getPreviousAction(),
									null,
									this, 
									audioService.getClass()));
				}
			} else if (id == R.id.next) {
				if (!gotTrack) {
					if (currentPlaylist != null) {
						currentPlaylist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();			
					}
				} else {
					startService( 
							new Intent(
									audioService.getNextAction(),
									null,
									this, 
									audioService.getClass()));
				}
			} else if (id == R.id.indicator_shuffle) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				String msg;
				// Toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					shuffleMode = Playlist.ShuffleMode.SHUFFLE;
					msg = getString(R.string.audio_shuffle_is_on);
				} else {
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
					msg = getString(R.string.audio_shuffle_is_off);
				}
				setShuffleMode(shuffleMode, msg);				
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode mode = getRepeatMode(),
						newMode = mode;
				String msg = null;

				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; any other mode returns
				// without changes.
				switch (mode) {
				case OFF:
					newMode = Playlist.RepeatMode.ONE_TRACK;
					msg = getString(R.string.repeating_current_song);
					break;
				case ONE_TRACK:
					newMode = Playlist.RepeatMode.ALL_TRACKS;
					msg = getString(R.string.repeating_all_songs);
					break;
				case ALL_TRACKS:
					newMode = Playlist.RepeatMode.OFF;
					msg = getString(R.string.repeat_is_off);
					break;
				default:
					return;
				}

				// Set new repeat mode
				setRepeatMode(newMode, msg);
			}
		}
	}

	private void updatePlaybackUi() {
		// Set up seekbar
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		// The seekbar is looked up on every call because onStop nulls it; without a seekbar in the
		// layout nothing else is updated.
		if (seekBar != null) {
			if (audioService != null && isCurrentPlaylistPlaying()) {
				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {
					// There's a valid track playing
					seekBar.setMax(audioService.getDuration());

					// Update status text
					if (trackTitleView == null
							|| statusText == null
							|| statusText.equals(getString(R.string.no_track))) {
						// The title is taken from the service only when the view was not cached,
						// no text was set, or the placeholder is showing, so error text set by a
						// receiver is not overwritten.
						setTrackTitle(audioService.getNowPlayingText());
					}

					// The seekbar maximum is the service duration and its progress the current
					// position; a position or duration of -1 shows 0:00.
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					int totalTime = audioService.getDuration();
					if (totalTime != -1) {
						setTotalTime(TimeFormatter.format(totalTime));
					} else {
						setTotalTime("0:00");
					}

					if (audioService.isPlaying()) {					
						// While playing, progressUpdater takes over the once-per-second refresh.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Show current time
						if (fromUser && audioService != null) {						
							// Only user drags seek, and only when the service holds this playlist;
							// the time label follows the drag either way.
							if (isCurrentPlaylistPlaying()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
						// Do nothing
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
						// Do nothing
					}        			
				});

				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				// Idle state: disabled bar, play button shown, zero times, the no_track title,
				// blink stopped and the list redrawn.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));		
				resetBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}				
			}
		}
	}

	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			// Reposts itself every second while the service is playing; it stops once playback
			// stops, the service reference is gone, or onStop nulls the seekbar.
			if (audioService != null) {
				if (seekBar != null) {					
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					// Checked after updating, so the final position is still shown when playback
					// has just stopped.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	// Receives results from the SetRingtoneService
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev540689.app529331.SetRingtoneService.RINGTONE_SET".equals(action)) {

			} else if ("com.mivorio.dev540689.app529331.SetRingtoneService.ERROR".equals(action)) {

			}
		}
	}

	// Receiver for playlist manager
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev540689.app529331.Audio95276.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Load playlist from service
				boolean isCurrent = (audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(currentPlaylist)));

				// The user's current modes are read before the playlist is replaced and applied to
				// the loaded one, so loading never changes shuffle or repeat.
				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.ShuffleMode shuffle = getShuffleMode();

				// isCurrent was computed before currentPlaylist changed: true when the service has
				// no playlist or one with the same identity as the old one. The loaded playlist is
				// synced to the service's current track, shown and saved back to JSON.
				Playlist newPlaylist = Audio95276_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					currentPlaylist = newPlaylist;
					// Apply the current shuffle/repeat modes to the loaded playlist
					currentPlaylist.repeatMode = repeat;
					currentPlaylist.shuffleMode = shuffle;

					// Sync with service, if we're currently playing
					syncServicePlaylist(currentPlaylist);

					// Update UI
					refreshPlaylistAdapter();

					// Update Shuffle and Repeat indicators
					updateModeIndicators();

					// Writes the playlist back through the manager, which also hands it to the
					// manager as its current playlist.
					savePlaylist();

					// Only a service that was idle or on this playlist is switched to the loaded
					// playlist.
					if (isCurrent) {
						// Update the service with the loaded playlist
						audioService.setPlaylist(currentPlaylist);
						audioService.playerType = 0;	
					}

					// Update player controls
					updatePlaybackUi();

					// Make sure blink timer is set up correctly
					if (audioService != null
							&& isCurrentPlaylistPlaying()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startBlink();
					}
				} 
			} else if ("com.mivorio.dev540689.app529331.Audio95276.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Expand the playlist, as we don't already have one
				expandPlaylist();
			} else if ("com.mivorio.dev540689.app529331.Audio95276.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Load playlist from service
				boolean hasPlaylist = (audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(currentPlaylist)));

				// Save current settings to apply to the new playlist
				Playlist.RepeatMode repeat = getRepeatMode();
				// Same steps as the loaded case, except that the playlist is not saved here and
				// the refresh animation ends afterwards.
				Playlist.ShuffleMode shuffle = getShuffleMode();

				// hasPlaylist plays the role of isCurrent above and was also computed before the
				// replacement.
				Playlist newPlaylist = Audio95276_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					currentPlaylist = newPlaylist;
					currentPlaylist.repeatMode = repeat;
					currentPlaylist.shuffleMode = shuffle;

					// Sync with service, if we're currently playing
					syncServicePlaylist(currentPlaylist);

					// Update UI
					refreshPlaylistAdapter();

					// Update Shuffle and Repeat indicators
					updateModeIndicators();

					if (hasPlaylist) {
						// Update the service
						audioService.setPlaylist(currentPlaylist);
						audioService.playerType = 0;	
					}
				} 
				// Ends the animation even when the manager returned no playlist.
				stopRefreshAnimation();
			} else if ("com.mivorio.dev540689.app529331.Audio95276.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do

			} else if ("com.mivorio.dev540689.app529331.Audio95276.PlaylistManager.broadcast.ERROR".equals(action)) {
				// ERROR carries a PlaylistStatus name in STATUS, and only ERROR_EXPANDING has an
				// effect, ending the refresh animation.
				String statusText = intent.getStringExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					// valueOf throws for a name that is not a PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					switch (status) {
					case ERROR_SAVING:

						break;
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
					case ERROR_LOADING:

						break;
					default:
						break;
					}
				}
			}
		}
	}

	// Broadcast Receiver for the AudioCacheService
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Nothing to do
		}
	}

	// Retrieves messages and results from the audio service
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Ignores broadcasts unless the service holds this activity's playlist; without a
			// bound service this is false, so nothing updates while unbound.
			boolean gotTrack = isCurrentPlaylistPlaying();
			if (!gotTrack) {
				// Notification for track we're not playing, so don't do anything
				return;
			}

			if ("com.mivorio.dev540689.app529331.broadcast.STATE_CHANGED".equals(action)) {
				// Playback states: stopped/preparing/playing/paused
				String state = intent.getStringExtra("com.mivorio.dev540689.app529331.extra.STATE");
				intent.getIntExtra("com.mivorio.dev540689.app529331.extra.PLAYER_TYPE", 0);

				// The STATE extra must be a PlaybackState constant name; valueOf throws
				// IllegalArgumentException otherwise and NullPointerException when the extra is
				// missing.
				AudioService.PlaybackState status = AudioService.PlaybackState.valueOf(state);
				switch(status) {
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					resetBlink();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					break;
				case Stopped:
					resetSeekBar();
					updatePlayPauseButtons(false);
					resetBlink();						
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				case Playing:
					updatePlaybackUi();
					updatePlayPauseButtons(true);
					resetBlink();
					break;
				// Paused starts the time blink, while Preparing, Stopped and Playing stop it and
				// leave the time visible.
				case Paused:
					updatePlayPauseButtons(false);
					startBlink();
					break;
				default:
					break;
				}

				// Update the adapter
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev540689.app529331.broadcast.POSITION_CHANGED".equals(action)) {
				// Update SeekBar	
				if (seekBar != null) {		
					// The seek position defaults to 0 when the extra is missing.
					int seekPosition = intent.getIntExtra("com.mivorio.dev540689.app529331.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}

			} else if ("com.mivorio.dev540689.app529331.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Update Now Playing text
				String text = intent.getStringExtra("com.mivorio.dev540689.app529331.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no_track label; while the service is stopped, new text is
				// blanked unless the title already shows the placeholder.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				}

				setTrackTitle(text);
			} else if ("com.mivorio.dev540689.app529331.broadcast.TRACK_CHANGED".equals(action)) {

				// About to start playing a track
			} else if ("com.mivorio.dev540689.app529331.broadcast.ERROR".equals(action)) {
				// Error
				String error = intent.getStringExtra("com.mivorio.dev540689.app529331.extra.ERROR_MESSAGE");
				if (error != null) {
					setTrackTitle(error);
				}
			}
		}
	}

	private void loadPlaylist(long maxAgeMilliseconds) {
		// Use the manual playlist (JSON)
		Intent serviceIntent= new Intent(
				"com.mivorio.dev540689.app529331.Audio95276.PlaylistManager.action.LOAD",
				null,
				this, 
				Audio95276_PlaylistManager.class);

		// Sends LOAD with the JSON filename and maximum age; the result arrives as
		// PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver call expandPlaylist.
		serviceIntent.putExtra(
				"com.mivorio.dev540689.app529331.PlaylistManager.extra.FILENAME",
				"Audio95276_playlist.json");
		serviceIntent.putExtra(
				"com.mivorio.dev540689.app529331.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(serviceIntent);
	}

	private void savePlaylist() {
		// Use the manual playlist (JSON)
		Intent serviceIntent= new Intent(
				"com.mivorio.dev540689.app529331.Audio95276.PlaylistManager.action.SAVE",
				null,
				this, 
				Audio95276_PlaylistManager.class);

		serviceIntent.putExtra(
				"com.mivorio.dev540689.app529331.PlaylistManager.extra.FILENAME",
				"Audio95276_playlist.json");
		// The intent carries only the filename; the playlist itself is passed through this static
		// setter before the service starts.
		Audio95276_PlaylistManager.setCurrentPlaylist(currentPlaylist);
		startService(serviceIntent);
	}

	private void updatePlayPauseButtons(boolean play) {
		// play is forced false unless the service holds this playlist, so the play button shows
		// for other playlists even while audio plays. When both buttons exist exactly one of them
		// is visible.
		play = (play && isCurrentPlaylistPlaying());

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);			
		}
		if (playButton != null) {
			if (play) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);			
		}
		if (pauseButton != null) {
			if (play) {
				pauseButton.setVisibility(View.VISIBLE);				
			} else {
				pauseButton.setVisibility(View.GONE);				
			}
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			// SHUFFLE only changes the tint to primary and keeps the current drawable; other modes
			// reset the drawable and tint it secondary.
			switch (shuffleMode) {
			case SEQUENTIAL:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			// ONE_TRACK uses the repeat-one drawable; ONE_TRACK and ALL_TRACKS are tinted primary,
			// and OFF or any other mode secondary.
			switch (repeatMode) {
			case OFF:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	private void showToast(String message) {
		if ((message != null && message.length() > 0))
		{
			// One Toast is reused, so quick mode changes replace its text instead of queueing
			// separate toasts.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();	
			}
		}		
	}

	private void setTotalTime(String time) {
		// The view is looked up once and cached; without it in the layout the text is dropped.
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);			
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);            
		}
	}

	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);			
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);            	
		}
	}

	private void setTrackTitle(String title) {
		// Stored before the view lookup, so the text survives in statusText even when no title
		// view exists.
		statusText = title;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);		
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}		
	}

	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// Each tick flips the current-time view between visible and invisible; resetBlink
			// stops the timer and leaves the view visible.
			if (currentTimeView != null){
				if (blinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}

	});

	private boolean blinkOn = false;

	private void resetBlink() {
		// Does nothing while the time view has not been looked up, so the timer keeps running in
		// that case.
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}		
	} 

	/**
	 * Index requested through the AutoPlayTrack extra; -1 means none, and it is cleared after the
	 * first attempt to play it.
	 */
	private int autoPlayTrack = -1;

	// Checks whether the cached file exists
	private boolean isCachedFilePresent(String fileName) {
		// False without a bound cache service or with an empty name; otherwise it checks whether
		// the path the cache service gives for the name exists.
		return audioCacheService != null
				&& fileName != null
				&& fileName.length() > 0
				&& new File(audioCacheService.getItemPath(fileName)).exists();
	}

	private void resetSeekBar() {
		// Looks the seekbar up again if onStop dropped it, then zeroes the bar and the time label.
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	private void startBlink() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	// Sync the current track of the given playlist with the service's playlist
	private void syncServicePlaylist(Playlist playlist) {
		// Gives the service the activity's playlist with the service's current track carried over.
		// A service playlist with a different identity stops the sync before the service is
		// changed; an equal one skips straight to copying the state.
		if (audioService != null && playlist != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				// Compares the service's list with currentPlaylist; callers pass currentPlaylist
				// itself, so both refer to the same list.
				if (!serviceList.isEqualTo(currentPlaylist)) {
					if (!serviceList.isSamePlaylist(playlist)) {
						return;
					}
					int index = serviceList.getCurrentIndex();
					// The service's index is trusted only if it still points at its current item;
					// otherwise the item is searched by object, then by URI. Example: service
					// index 4 no longer matches; the item found at index 2 makes 2 current; not
					// found gives -1, which leaves the index unchanged.
					if (index == -1
							|| !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = playlist.indexOf(item);
							if (index == -1) {
								index = playlist.indexOfUri(item.uri);
							}
						} else {
							index = -1;
						}
					}
					if (playlist.isValidIndex(index)) {
						playlist.setCurrentIndex(index);
					}
				}
				// The playback state is copied so the list shows the service's state.
				playlist.playbackState = audioService.getPlaybackState();
			}
			// Reached whenever the service is bound and the playlist non-null, even when the
			// service had no playlist.
			audioService.setPlaylist(playlist);
			audioService.playerType = 0;
		}
	}

	private void updateModeIndicators() {
		// Both indicators follow the resolved modes: the saved preference first, then the
		// playlists, then the defaults.
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * Static accessors that let code outside the activity instance reset fields or call private
	 * methods on a given activity; each clear method returns the value it stores.
	 */
	static int clearAutoPlayTrack(Audio95276 audio) {
		audio.autoPlayTrack = -1;
		return -1;
	}

	static boolean clearAutoStart(Audio95276 audio) {
		audio.initialAutoPlay = false;
		return false;
	}

	static AudioCallbacks clearAudioCallbacks(Audio95276 audio) {
		audio.audioCallbacks = null;
		return null;
	}

	static void showTrackInfo(Audio95276 audio, AudioItem item, ShoutcastInfo info) {
		audio.onTrackInfoLoaded(item, info);
	}

	static int clearPendingRequestType(Audio95276 audio) {
		audio.pendingType = -1;
		return -1;
	}

	static int clearPendingPosition(Audio95276 audio) {
		audio.pendingPosition = -1;
		return -1;
	}

	static int resetTrackInfoScroll(Audio95276 audio) {
		audio.trackInfoScrollY = 0;
		return 0;
	}

	static AudioItem clearPendingTrackItem(Audio95276 audio) {
		audio.trackInfoItem = null;
		return null;
	}

	static TrackInfoTask clearTrackInfoTask(Audio95276 audio) {
		audio.trackInfoTask = null;
		return null;
	}

	static boolean isCachedFilePresent(Audio95276 audio, String fileName) {
		return audio.isCachedFilePresent(fileName);
	}

	static void applyTrackInfo(Audio95276 audio, AudioItem item, ShoutcastInfo info) {
		audio.applyTrackInfo(item, info);
	}

	static String formatTime(int position) {
		return TimeFormatter.format(position);
	}

	static void resetSeekBar(Audio95276 audio) {
		audio.resetSeekBar();
	}

	static void startTimeBlink(Audio95276 audio) {
		audio.startBlink();
	}

	static void syncServicePlaylist(Audio95276 audio, Playlist playlist) {
		audio.syncServicePlaylist(playlist);
	}

	static void updateModeIndicators(Audio95276 audio) {
		audio.updateModeIndicators();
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
	 * Reconciles the cache service's records with the files on storage and the service's playback,
	 * off the main thread, and reports whether the list needs redrawing. activity must be set
	 * before execute, because doInBackground reads its fields directly.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Integer, Boolean>
	{
		/**
		 * The activity whose playlist, cache service and audio service are read; not set by the
		 * task itself.
		 */
		Audio95276 activity;

		@Override
		protected Boolean doInBackground(Object... params) {
			// Becomes true when any cache record changes, so onPostExecute redraws the list only
			// when needed.
			boolean updateAdapter = false;

			Playlist playlist = activity.currentPlaylist;
			if (playlist != null && activity.audioCacheService != null) {
				// Storage state is sampled once for the whole pass rather than per item.
				boolean isStorageMounted = FileUtils.isExternalStorageAvailable(),
						isStorageWritable = FileUtils.isExternalStorageMounted();

				if (activity.audioService != null) {
					boolean isCurrent = activity.currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another playlist an empty item stands in for the
					// now-playing track, and isCurrent keeps the status updates below from
					// running.
					AudioItem nowPlaying = isCurrent
							? activity.audioService.getCurrentItem()
									: AudioItem.empty();

					int size = activity.currentPlaylist.size();
					// Each iteration checks isCancelled, so onStop's cancel ends the pass early.
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = activity.currentPlaylist.getItem(i);
						if (item != null) {
							String url = item.uri;
							boolean isPlaying = item.isSameTrack(nowPlaying);

							// Check for file and update state based on the file's presence
							if (activity.audioCacheService.isTracked(url)) {
								// A record flagged downloaded whose file is gone is unflagged; a
								// DOWNLOADED state without the flag is flagged if the file exists,
								// or reset to NONE otherwise.
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
								// Check whether file's been removed
								if (cacheItem.downloaded) {
									// An unmounted storage counts as a missing file.
									boolean fileExists = isStorageMounted
											&& activity.isCachedFilePresent(cacheItem.fileName);

									if (!fileExists) {
										// File has been removed
										activity.audioCacheService.setItemFlag(url, false);							        	
										updateAdapter = true;
									}
								} else {	    					        						
									// Always marks a change here, because the record is either
									// flagged or reset.
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										boolean fileExists = isStorageMounted
												&& activity.isCachedFilePresent(cacheItem.fileName);

										if (fileExists) {
											activity.audioCacheService.setItemFlag(url, true);
										} else {						
											activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);						        			
										}
										updateAdapter = true;
									}
								}

								CacheItem.CacheState status = cacheItem.state;
								// Queued items start downloading when storage is available and the
								// item is a downloadable non-live track.
								if (isStorageWritable && status == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.downloadFile(item.uri);
									}
								} else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
									// PLAYING or STREAMING left on an item that the service is no
									// longer playing is changed to STOPPED.
									if (!isCurrent || !isPlaying) {
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
										updateAdapter = true;	
									}
								}					        			
							}						    						

							// The now-playing item gets STREAMING or PLAYING while playing, and
							// PAUSED while paused; other states leave it unchanged.
							if (isCurrent && isPlaying) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
									} else {						
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);                					
									}
									updateAdapter = true;	
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
									updateAdapter = true;	
								}                				   					                			
							}					        					        		
						}
					}					        				        		
				} else {
					// No service, so just update flags from files
					int size = activity.currentPlaylist.size();
					// Without a service only the file checks run; playback statuses are left as
					// they are.
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = activity.currentPlaylist.getItem(i);
						if (item != null) {
							// Check for file and update state based on the file's presence
							String url = item.uri;
							if (activity.audioCacheService.isTracked(url)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
								// Check whether file's been removed
								if (cacheItem.downloaded) {
									boolean fileExists = isStorageMounted
											&& activity.isCachedFilePresent(cacheItem.fileName);
									if (!fileExists) {
										// File has been removed
										activity.audioCacheService.setItemFlag(url, false);
										updateAdapter = true;
									}
								} else {	    					        						
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										boolean fileExists = isStorageMounted
												&& activity.isCachedFilePresent(cacheItem.fileName);

										if (fileExists) {
											activity.audioCacheService.setItemFlag(url, true);
										} else {						
											activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);						        			
										}
										updateAdapter = true;
									}
								}
							}
						}
					}
				}
			} else if (activity.currentPlaylist != null) {
				AudioCacheService service = activity.audioCacheService;
			}

			return updateAdapter;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Redraws only for a completed pass that changed something while the list still
			// exists.
			if (!isCancelled() && result && activity.recyclerView != null) {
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
