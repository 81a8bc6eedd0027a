/*
 * Shows a list of audio tracks with player controls and runs playback through a bound
 * AudioService, which it drives by sending intents and which reports back through local
 * broadcasts. The playlist is built directly from resource arrays, or, when it is expandable, it
 * is loaded, expanded and saved by Audio95300_PlaylistManager, whose results arrive in
 * PlaylistManagerReceiver and replace the field playlist. onStart binds the service and registers
 * three receivers, and onStop saves, unbinds and unregisters them, so every service field may be
 * null until onServiceConnected runs. The context menu sends ringtone, notification and alarm
 * requests through a write-settings check and then a storage-permission check before starting
 * SetRingtoneService. Track details are fetched by background metadata tasks whose listeners call
 * back into showTrackInfo, and CacheSyncTask reconciles cache records with files on disk.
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
import android.content.res.Resources;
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
import java.lang.ref.WeakReference;

public class Audio95300 extends MivorioActivity
		  implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Static, so its value is shared by every instance of this activity within the process.
	 */
	private static boolean isFirstRun = true;

	/**
	 * Shared by all instances; isParentReachable asks it whether the parent screen keyed
	 * "material" can be reached.
	 */
	private static MivorioActivity.ActivityHelper parentLookup = new MivorioActivity.ActivityHelper();

	/**
	 * Chooses between the two playlist paths: true routes the playlist through the manager service
	 * (load, expand, save) and makes onRestart and onStop act on it, false builds it in place from
	 * resources. Restored from saved state so a recreated activity keeps the same path.
	 */
	private boolean playlistExpandable;
	/**
	 * True only after a fresh launch that did not come from the notification.
	 * refreshPlaylistAdapter or onServiceConnected clears it after their first chance to start
	 * track 0, so automatic playback is tried at most once per launch.
	 */
	private boolean startPlaybackPending;

	/**
	 * Set in onRetainCustomNonConfigurationInstance and set back to false in onPause.
	 */
	private boolean retainingConfig;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private MenuItem refreshItem;

	/**
	 * Records a refresh-animation request made while refreshItem did not yet exist;
	 * onCreateOptionsMenu starts the animation once the item is inflated. Saved and restored with
	 * the instance state so the request survives recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether the refresh menu item is kept; it follows playlistExpandable because only an
	 * expandable playlist can be refreshed.
	 */
	private boolean needRefreshAction;

	private Playlist playlist;
	private TextView titleView;
	private int swatchColor;
	/**
	 * Cleared by clearAudioCallbacks and when the cache service disconnects.
	 */
	private AudioCallbacks pendingRequest;
	/**
	 * Request code of a ringtone, notification or alarm action waiting on a permission dialog or
	 * the system settings screen; -1 means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	/**
	 * Playlist position that goes with pendingRequestCode; -1 means nothing is pending, and both
	 * are reset together.
	 */
	private int pendingItemIndex = -1;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;

	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * -1 means not yet set; onCreate fills it from AppInfo.getAppNameResId, and the share actions
	 * pass it to AppInfo.getAppName for the fallback text.
	 */
	int themeColor = -1;

	private Toast toast = null;

	private String statusText;
	/**
	 * Tint for the play, pause, skip and time controls and for an enabled shuffle or repeat
	 * indicator; this default holds until applyToolbarColors runs.
	 */
	private int activeColor = 0xDFFFFFFF;
	/**
	 * Tint for a disabled shuffle or repeat indicator; applyToolbarColors derives it from
	 * activeColor and the toolbar theme.
	 */
	private int inactiveColor = 0xDFFFFFFF;

	/**
	 * True while the track-info dialog is meant to be visible; the dialog's OK button and cancel
	 * listener set it false, and onPrepareDialog fills the dialog only while it is true.
	 */
	boolean showingTrackInfo;

	/**
	 * Written and read across threads, hence volatile; saved with the instance state and compared
	 * by isUrlChanged to decide whether a live stream's metadata is fetched again.
	 */
	volatile String lastBadHtml;
	/**
	 * The trackInfo strings are written by showTrackInfo, shown by onPrepareDialog and kept in the
	 * saved state so an open dialog can be refilled after recreation.
	 */
	String trackInfoTitle;
	String trackInfoShoutcast;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoDescription;
	/**
	 * Vertical scroll offset of the dialog's scroll view, taken in onSaveInstanceState and
	 * reapplied in onPrepareDialog.
	 */
	int trackInfoScrollY;
	private View trackInfoView;
	/**
	 * The metadata task now running, kept so it can be cancelled from the progress dialog or
	 * onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * The item whose details are being fetched. When it survives in the saved state, onCreate
	 * forces the expandable playlist to reload immediately so the item can still be resolved.
	 */
	AudioItem gettingTrackItem;

	private boolean showNotificationOption = true;
	private boolean showAlarmOption = true;
	private boolean showRingtoneOption = true;
	private boolean showShareOption = true;
	private boolean showShareAction = true;

	/**
	 * Flipped by each blinker tick to alternate the current-time label between visible and
	 * invisible.
	 */
	private boolean blinkVisible = false;

	private final Handler handler = new Handler();

	/**
	 * Rotation of the default display, read once in onCreate; -1 means it could not be read.
	 */
	private int displayRotation = -1;

	/**
	 * Read from the intent only when there is no saved state; -1 means no track was requested, and
	 * it is set back to -1 once used.
	 */
	private int autoPlayIndex = -1; // Track index requested by the launching intent

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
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
	protected boolean isParentReachable() {
		// Delegates to the shared helper using the key "material".
		return parentLookup.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio95300_activity_title);
	}

	/**
	 * Has no body and does not call super, so any superclass handling of this callback is not run
	 * for this activity.
	 */
	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Builds the screen, restores saved state, then obtains the playlist in one of three ways:
	 * waits for a busy manager, asks the manager to load a saved expandable playlist, or builds a
	 * fixed playlist from resources. Binding to the service is left to onStart, so nothing can be
	 * played from here yet.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must be set before onStart, which registers every receiver through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		//----------------------------------------------------------------------------------------------

		setToolbarTitle(R.string.Audio95300_activity_title);

		// Inflate music_controls into the viewstub.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		// Passing NO_ID lets the inflated root keep the id of its own layout instead of taking one
		// from the stub.
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflatedView = stub.inflate();
			if (inflatedView == null) {
				stub.setVisibility(View.GONE);
			}
		}

		//----------------------------------------------------------------------------------------------

		if (playButton == null) {
			// Cached in fields so setPlayButtonsVisible can toggle them without looking them up
			// again.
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
		// These buttons only need the listener; onClick tells them apart by view id.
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

		//------------------------------------------------------------------------

		recyclerView = (RecyclerView) findViewById(R.id.recycler);

		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Only filled on the first call, when the field still holds its -1 default.
		if (themeColor == -1) {
			themeColor = AppInfo.getAppNameResId(this);
		}

		// Set when a track-info request was interrupted by recreation; it makes the expandable
		// playlist load with a max age of 0 so it is available at once.
		boolean readyToPlay = false;

		if (savedInstanceState != null) {
			// Every value here is the counterpart of a key written in onSaveInstanceState; a
			// change to one key must be made in both places.
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			gettingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (gettingTrackItem != null) {
				readyToPlay = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

			// Puts the last title back on screen right away instead of waiting for the service to
			// connect.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
		}

		//------------------------------------------------------------------------

		boolean autoplay = false;
		boolean fromNotification = false;

		Intent intent = getIntent();
		if (intent != null) {
			// A recreated activity ignores AutoPlayTrack, so rotating the screen does not restart
			// the requested track.
			if (savedInstanceState == null) {
				autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
			}

			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// Example: a launch from the launcher gives true, a launch from the notification or any
		// recreation gives false, so reopening from the notification never restarts playback.
		autoplay = (savedInstanceState == null && fromNotification == false);
		startPlaybackPending = autoplay;

		//------------------------------------------------------------------------
		// Check whether the PlaylistManager is loading or expanding the playlist.
		//
		if (Audio95300_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						  R.array.Audio95300_track_types, R.array.Audio95300_track_files);
				// Computed only on a fresh start; after recreation the restored value is kept.
				needRefreshAction = playlistExpandable;
			}
			// Show the refresh animation while the playlist is being expanded.
			if (Audio95300_PlaylistManager.isExpanding(this)) {
				// When expanding, the refresh item shows progress; if the menu is not inflated yet
				// the request is held in startProgressWhenReady.
				startRefreshAnimation();
			}

		} else {
			// An expandable playlist is loaded from its saved file, or expanded again.
			//
			playlistExpandable = Playlist.isExpandable(this,
					  R.array.Audio95300_track_types, R.array.Audio95300_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// 24 × 60 × 60 × 1000 = 86,400,000 ms, one day, sent to the manager as
				// MAX_AGE_MILLISECS. It is set to 0 when track info is on screen or pending.
				long maxage = 24 * 60 * 60 * 1000;
				if (showingTrackInfo || readyToPlay) {
					maxage = 0;
				}
				// The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the second leads
				// to expandPlaylist.
				loadPlaylist(maxage);

			} else {
				//------------------------------------------------------------------------
				// Build the playlist straight from the resources.
				//
				Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(this);
				// The asset folder is reused by onPrepareDialog to build asset paths and is sent
				// to SetRingtoneService with each request.
				pb.folder = "Audio95300/playlist_30";
				pb = pb.addTracks(this,
						  R.array.Audio95300_track_files,
						  R.array.Audio95300_track_titles,
						  R.array.Audio95300_track_descriptions,
						  R.array.Audio95300_track_types);
				pb.source = Playlist.PlaylistSource.AUTOMATIC;
				// Shuffle and repeat come from the saved preferences, so the playlist starts in
				// the modes the user last chose.
				pb.shuffleMode = getShuffleMode();
				pb.repeatMode = getRepeatMode();
				// expandPlaylist builds its shell with the same id, so both kinds of playlist
				// carry it.
				pb.id = getClass().getName();

				playlist = pb.build();

				// Creates the adapter; autoplay is also tried here, but in onCreate the service is
				// normally not bound yet, so onServiceConnected usually does it.
				refreshPlaylistAdapter();
			}
		}

		// Makes the hardware volume keys control the music stream while this screen is visible.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		//-------------------------------------------------------------------------------------------

		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 asks applyToolbarColors to take the colors from the toolbar theme.
		applyToolbarColors(-1);
	}

	/**
	 * swatch is -1 when there is no swatch color; the controls then keep their background and only
	 * the tints change.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatch, int primaryColor) {

		if (swatch != -1) {
			swatchColor = swatch;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(swatchColor);
			}
		}
		applyToolbarColors(primaryColor);
	}

	/**
	 * primaryColor -1 means take the primary color from the toolbar theme; if the theme attribute
	 * is missing, activeColor keeps its current value.
	 */
	private void applyToolbarColors(int primaryColor) {

		// Tint the player controls; -1 takes the colors from the toolbar theme.
		if (primaryColor == -1) {
			int defaultThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (defaultThemeId != 0) {
				activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, defaultThemeId));
			}
		} else {
			activeColor = primaryColor;
		}
		// inactiveColor falls back to activeColor and is replaced by the theme's secondary color
		// only when the toolbar theme resolves.
		inactiveColor = activeColor;
		int defaultThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (defaultThemeId != 0) {
			inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, defaultThemeId), activeColor);
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
	}

	//===============================================================================================
	//===============================================================================================

	private static String getEventName() {
		// Lower-cases the prefix, so the result is "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Binds the playback service and registers the service, ringtone and playlist receivers. Each
	 * step is guarded so several onStart calls between two onStop calls do not bind or register
	 * twice.
	 */
	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to the playback service
		//
		if (serviceBound == false && bindRequested == false) {
			bindRequested = true;

			Intent startIntent = new Intent("com.mivorio.dev540689.app529331.audio.action.START",
					  null, this, AudioService.class);
			startIntent.putExtra("com.mivorio.dev540689.app529331.extra.PLAYER_TYPE", 0);
			// BIND_AUTO_CREATE creates the service if needed; audioService stays null until
			// playerConnection.onServiceConnected runs on a later main-thread pass.
			bindService(startIntent, playerConnection, BIND_AUTO_CREATE);
		}

		// Start receiving messages from the service
		//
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

		// Start receiving messages from the SetRingtone service
		//
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev540689.app529331.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev540689.app529331.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		// Start receiving messages from the PlaylistManager service
		//
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev540689.app529331.Audio95300.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev540689.app529331.Audio95300.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev540689.app529331.Audio95300.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev540689.app529331.Audio95300.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev540689.app529331.Audio95300.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Set the text for the title bar and play/pause controls.
		refreshPlayerState();

	}

	/**
	 * Coming back from the background, the manager may have finished an expandable playlist that
	 * this activity never received, so its saved status is read and the matching request is sent
	 * again.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		// If playlist wasn't finished expanding last time, check again now.
		if (playlistExpandable == true) {
			AdManager.refresh();

			PlaylistStatus status = Audio95300_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				// One day in milliseconds, the same limit onCreate uses.
				long maxage = 24 * 60 * 60 * 1000;
				loadPlaylist(maxage);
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
	 * Saves the list scroll position and the playlist's state each time the screen loses focus, so
	 * restoreListPosition finds them later.
	 */
	@Override
	public void onPause() {
		super.onPause();

		savePlaybackState();

		retainingConfig = false;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onStop() {
		super.onStop();
		// Saves the expandable playlist only when the manager is not already saving or expanding,
		// so two writes do not overlap.
		if (playlistExpandable == true && Audio95300_PlaylistManager.isSavingOrExpanding(this) == false) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Stop receiving messages from the service
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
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
		// Clearing titleView makes refreshPlayerState show the now-playing text again and makes
		// setTrackTitle look the view up again; clearing seekBar stops progressUpdater at its next
		// tick.
		titleView = null;
		seekBar = null;

		// Also clears startProgressWhenReady, so a pending animation request is dropped.
		stopRefreshAnimation();
	}

	@Override
	public void onDestroy() {

		// Cancels a running metadata fetch so its listener does not call back after the activity
		// is gone.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackItem = null;

		audioService = null;
		super.onDestroy();

	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The dialog's scroll position is read only while it is showing; otherwise nothing is written
	 * for that key and onCreate restores 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (gettingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", gettingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View view = trackInfoView.findViewById(R.id.scrollview);
				if (view != null) {
					trackInfoScrollY = view.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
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

	//==============================================================================================
	//==============================================================================================

	private void expandPlaylist() {

		// Publishes an empty playlist shell through setCurrentPlaylist, then sends the resource
		// ids of the track arrays so the manager can fill it and save it to the JSON file. The
		// finished list comes back as PLAYLIST_EXPANDED, which installs it and stops the refresh
		// animation.
		Intent intent = new Intent("com.mivorio.dev540689.app529331.Audio95300.PlaylistManager.action.EXPAND",
				  null, getApplicationContext(), Audio95300_PlaylistManager.class);

		Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(this);
		pb.folder = "Audio95300/playlist_30";
		pb.source = Playlist.PlaylistSource.AUTOMATIC;
		pb.shuffleMode = getShuffleMode();
		pb.repeatMode = getRepeatMode();
		pb.id = getClass().getName();

		Audio95300_PlaylistManager.setCurrentPlaylist(pb.build());

		intent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.FILES_RES_ID", R.array.Audio95300_track_files);
		intent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio95300_track_titles);
		intent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio95300_track_descriptions);
		intent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio95300_track_types);
		intent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.FILENAME", "Audio95300_playlist.json");
		intent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on first use and afterwards just swaps in the current playlist, then
	 * scrolls to the saved position. With a bound service it then carries out a pending autoplay
	 * once.
	 */
	private void refreshPlaylistAdapter() {

		if (recyclerView == null) {
			return;
		}

		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter == null) {
			adapter = new PlaylistAdapter(this, this, this, playlist,
					  R.layout.audio_list_row_audio95300);
			recyclerView.setAdapter(adapter);

		} else {
			adapter = recyclerView.getAdapter();
			PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
			if (playlistAdapter != null) {
				playlistAdapter.setPlaylist(playlist);
			}
		}

		// Restore the position after (re)creating the adapter
		restoreListPosition();

		// Playback starts only when the service is stopped, or paused on another playlist.
		// Example: service paused on this same playlist, nothing happens; paused on a different
		// one, the requested track starts.
		if (playlist != null && audioService != null) {
			if (autoPlayIndex >= 0) {
				boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
					playTrack(autoPlayIndex);
				}
				// The request is used up whether or not it started playback, so a later refresh
				// cannot fire it again.
				autoPlayIndex = -1;
				startPlaybackPending = false;

			} else if (startPlaybackPending == true) {

				boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
					playTrack(0);
				}
				startPlaybackPending = false;
			}
		}
	}

	//===============================================================================================
	// ItemClickListener
	//===============================================================================================

	@Override
	public final void onItemClick(int position) {

		// Negative positions are ignored.
		if (position < 0) {
			return;
		}

		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
		Analytics.trackEvent("Audio", "Play", "Audio95300");
	}

	/**
	 * Makes position the playlist's current index, looks the item up through the adapter, hands
	 * the whole playlist to the service and starts the service with the play action and
	 * TRACK_INDEX. Nothing is sent when the item or the service is missing.
	 */
	private void playTrack(int position) {

		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
			item = (AudioItem) playlistAdapter.getItem(position);
		}
		if (item != null && audioService != null) {
			// Set the data source, then send the play intent even if we're already playing.
			//
			audioService.setPlaylist(playlist);
			audioService.playerType = 0;

			audioService.setCachingEnabled(false);

			// The play intent is sent even when the track is already playing, so picking a track
			// always restarts from the chosen index.
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev540689.app529331.extra.TRACK_INDEX", position);

			startService(intent);

			// Clearing titleView makes the next refreshPlayerState fetch the new now-playing text.
			titleView = null;

			if (serviceBound == false) {
				// The service isn't bound yet. Bind it now.
				bindRequested = true;
				// Binding with the same intent makes onServiceConnected sync the controls when the
				// service comes up.
				bindService(intent, playerConnection, BIND_AUTO_CREATE);

			} else {
				refreshPlayerState();
			}
		}
	}

	//==============================================================================================
	//==============================================================================================

	private SharedPreferences getPrefs() {

		// Holds REPEAT_MODE and PLAYLIST_MODE; it is a separate file from the getPreferences file
		// that stores the list position.
		return getSharedPreferences("com.mivorio.dev540689.app529331.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Applies the mode to the service and the local playlist, updates the indicator and saves the
	 * mode with commit, which writes synchronously. A null or empty message shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {

		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);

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

	/**
	 * Sets the mode on the local playlist and on the service's playlist, reshuffling each when
	 * SHUFFLE is chosen. The service list is reshuffled only when hasSameOrder says it differs
	 * from the local one, or when there is no local playlist.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {

		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {

				boolean isChanged = (playlist != null) ? !servicePlaylist.hasSameOrder(playlist) : true;
				if (isChanged) {
					servicePlaylist.shuffle();
				}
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

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * The saved preference comes first. Because getSavedRepeatMode returns OFF when nothing is
	 * stored, the playlist, service and OFF fallbacks apply only when getPrefs returns null.
	 */
	private Playlist.RepeatMode getRepeatMode() {

		Playlist.RepeatMode mode = getSavedRepeatMode();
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

	/**
	 * Same order as getRepeatMode: preference first, with SEQUENTIAL as the stored default.
	 */
	private Playlist.ShuffleMode getShuffleMode() {

		Playlist.ShuffleMode mode = getSavedShuffleMode();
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

	private Playlist.RepeatMode getSavedRepeatMode() {

		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// Enum.valueOf throws IllegalArgumentException if the stored text is not the name of a
			// RepeatMode constant.
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		return mode;
	}

	private Playlist.ShuffleMode getSavedShuffleMode() {

		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// Enum.valueOf throws IllegalArgumentException if the stored text is not the name of a
			// ShuffleMode constant.
			mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		return mode;
	}

	private void restoreListPosition() {

		// Uses this activity's own getPreferences file, where savePlaybackState writes listIndex;
		// the default 0 scrolls to the top.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	/**
	 * Stores the first fully visible row, plus the playlist's playback state and current index
	 * when a playlist exists.
	 */
	private void savePlaybackState() {

		if (layoutManager == null) {
			return;
		}

		int index = layoutManager.findFirstCompletelyVisibleItemPosition();
		// findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
		// example with an empty list, so 0 is saved.
		if (index == -1) {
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

	//===============================================================================================
	// Options Menu
	//===============================================================================================

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// With sharing enabled the share item is always shown in the toolbar with the share icon;
		// otherwise it is removed from the menu.
		if (showShareAction) {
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

		// The refresh item is kept only for expandable playlists, and a request held in
		// startProgressWhenReady is started now that the item exists.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Checks the submenu entries that match the current modes before the menu opens. Any shuffle
	 * mode other than SEQUENTIAL checks the "on" entry; repeat modes other than ONE_TRACK and
	 * ALL_TRACKS check "off".
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// Set the checked state for shuffle mode
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				Playlist.ShuffleMode mode = getShuffleMode();
				int menuId = R.id.shuffle_mode_off;
				if (mode != Playlist.ShuffleMode.SEQUENTIAL) {
					menuId = R.id.shuffle_mode_on;
				}
				item = submenu.findItem(menuId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		// Set the checked state for repeat mode
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				int menuId = R.id.repeat_mode_off;
				switch(mode) {
					case ONE_TRACK:
						menuId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						menuId = R.id.repeat_mode_all;
						break;

					default:
						break;
				}
				item = submenu.findItem(menuId);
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

			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}


			// Saves the list position before the request, then asks the manager to rebuild the
			// playlist.
			case R.id.refresh: {
				savePlaybackState();
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Audio", "Refresh", "Audio95300");
				handled = true;
				break;
			}

			// handled stays false for the shuffle entries, so the final line also passes them on
			// to super.onOptionsItemSelected.
			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			}
			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			}

			// Without a playlist the repeat entries are not handled here and fall through to the
			// superclass.
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}

			case R.id.stop: {
				// Stop requires the service to already be running
				if (audioService != null) {
					// The stop intent is addressed to the running service's own class and action;
					// with no service nothing is sent, but the item still counts as handled.
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			}
			case R.id.share: {
				String message = "";
				// A service with a track gives the listening_to text formatted with the
				// now-playing text, unless that text is the no_track string. The item URI is
				// appended, separated by a space, when the item allows it.
				if (audioService != null && audioService.hasTrack() == true) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0) {
						if (!title.equals(getString(R.string.no_track))) {

							message = getString(R.string.listening_to, title);
						}
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.showsUrl() == true) {
						if (message.length() > 0) {
							message += " ";
						}
						message += audioItem.uri;
					}

				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					// Without a service track, the locally selected item is described by
					// buildListeningText instead.
					message = buildListeningText(playlist.getCurrentItem());
				}

				// Any remaining empty message is replaced by a listening_to text built from the
				// app name.
				if (message.length() == 0) {
					message = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, message);

				startActivity(intent);

				handled = true;
				break;
			}
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * True when the service and the local playlist both exist and refer to the same playlist,
	 * whether or not anything is actually playing.
	 */
	private boolean isCurrentPlaylistPlaying() {

		return !(audioService == null || playlist == null || !playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	//===============================================================================================
	// Context Menu
	//===============================================================================================

	private static final int MENU_GROUP_RINGTONE = 1;
	/**
	 * Group ids say which action a context item stands for, while the item id carries the list
	 * position. onCreateContextMenu adds only the track info, ringtone, notification, alarm and
	 * share groups; onContextItemSelected also handles the other groups.
	 */
	private static final int MENU_GROUP_NOTIFICATION = 2;
	private static final int MENU_GROUP_ALARM = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_TRACK_INFO = 6;
	private static final int MENU_GROUP_CACHE_DOWN = 11;
	private static final int MENU_GROUP_CACHE_ENQUEUE = 12;
	private static final int MENU_GROUP_CACHE_DELETE = 13;
	private static final int MENU_GROUP_PLAY = 14;
	private static final int MENU_GROUP_PLAY_NOW = 15;
	private static final int MENU_GROUP_PAUSE = 16;
	private static final int MENU_GROUP_STOP = 17;
	private static final int MENU_GROUP_DELETE = 18;
	private static final int MENU_GROUP_CACHE_REMOVE = 19;

	/**
	 * Builds the long-press menu for one row. Invalid positions get no menu, and an item that
	 * cannot be read still gets a generic header but no track-info entry.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position) {

		if (playlist == null) {
			return;
		}
		if (!playlist.isValidIndex(position)) {
			return;
		}

		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(MENU_GROUP_TRACK_INFO, position, 0,
					  R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// The ringtone entry appears only on devices that report a phone type.
		if (showRingtoneOption && hasTelephony()) {
			menu.add(MENU_GROUP_RINGTONE, position, 0,
					  R.string.audio_context_menu_ringtone);
		}
		if (showNotificationOption) {
			menu.add(MENU_GROUP_NOTIFICATION, position, 0,
					  R.string.audio_context_menu_notification_sound);
		}
		if (showAlarmOption) {
			menu.add(MENU_GROUP_ALARM, position, 0,
					  R.string.audio_context_menu_alarm_sound);
		}
		if (showShareOption) {
			menu.add(MENU_GROUP_SHARE, position, 0,
					  R.string.audio_context_menu_share);
		}
	}

	/**
	 * Item id -1 goes straight to the superclass. Any other id is read as the list index and the
	 * group picks the action; handled groups return true and unknown groups go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {

		if (item.getItemId() == -1) {
			return super.onContextItemSelected(item);
		}

		int listIndex = item.getItemId();
		int menuGroup = item.getGroupId();

		switch (menuGroup) {
			// Downloads a non-live item and plays it when done. The play intent is wrapped in a
			// PendingIntent that also carries a pending playlist-load intent, so the stored action
			// can find the playlist again later.
			case MENU_GROUP_CACHE_DOWN: {
				if (playlist == null) {
					break;
				}

				AudioItem selectedItem = playlist.getItem(listIndex);
				if (selectedItem == null) {
					break;
				}
				if (selectedItem.isDownloadable() == true
						  && selectedItem.type.isLiveStream() == false) {
					// Each PendingIntent gets its own request code; with flags 0 Android would
					// otherwise hand back an existing PendingIntent for an equal intent, whose
					// extras may differ.
					int id = IdGenerator.next();
					Playlist currentPlaylist = playlist;
					String title = selectedItem.title;

					Intent playIntent = new Intent("com.mivorio.dev540689.app529331.audio.action.PLAY",
							  null, this, AudioService.class);
					playIntent.putExtra("com.mivorio.dev540689.app529331.extra.TRACK_INDEX", listIndex);
					playIntent.putExtra("com.mivorio.dev540689.app529331.extra.PLAYER_TYPE", 0);

					if (currentPlaylist != null) {
						playIntent.putExtra("com.mivorio.dev540689.app529331.extra.PLAYLIST_ID", currentPlaylist.id);
					}

					playIntent.putExtra("com.mivorio.dev540689.app529331.extra.PLAYLIST_MANAGER_PREFIX",
							  Audio95300_PlaylistManager.getActionPrefix());

					if (title != null && title.isEmpty() == false) {
						playIntent.putExtra("com.mivorio.dev540689.app529331.extra.TITLE", title);
					}

					Intent loadIntent = Audio95300_PlaylistManager.createLoadIntent(this, "Audio95300_playlist.json");
					int loadIntentId = IdGenerator.next();
					PendingIntent loadIntentPending = PendingIntent.getService(this, loadIntentId, loadIntent, 0);
					playIntent.putExtra("com.mivorio.dev540689.app529331.extra.PLAYLIST_LOAD_INTENT", loadIntentPending);

					PendingIntent pending = PendingIntent.getService(this, id, playIntent, 0);
					if (pending != null) {

						// A bound cache service is called directly; otherwise the download is sent
						// as an intent with the same URI and the autoplay PendingIntent.
						if (cacheService != null) {
							cacheService.startDownload(selectedItem.uri, false, true, pending);

						} else {
							Intent downloadIntent = new Intent("com.mivorio.dev540689.app529331.AudioCache.action.DOWNLOAD",
									  null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev540689.app529331.extra.FROM_URI", selectedItem.uri);
							downloadIntent.putExtra("com.mivorio.dev540689.app529331.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.mivorio.dev540689.app529331.extra.AUTOPLAY_INTENT", pending);

							startService(downloadIntent);
						}

						getEventName();
						getActivityTitleForAnalytics();
						Analytics.trackEvent("Audio", "Play", "Audio95300");

					} else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
				break;
			}

			// Queues the download without autoplay, through the bound service when there is one,
			// otherwise by intent.
			case MENU_GROUP_CACHE_ENQUEUE: {
				if (playlist == null) {
					break;
				}

				AudioItem selectedItem = playlist.getItem(listIndex);
				if (selectedItem == null) {
					break;
				}
				if (selectedItem.isDownloadable() == true
						  && selectedItem.type.isLiveStream() == false) {
					if (cacheService != null) {
						cacheService.downloadFile(selectedItem.uri);

					} else {
						Intent downloadIntent = new Intent("com.mivorio.dev540689.app529331.AudioCache.action.DOWNLOAD",
								  null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.mivorio.dev540689.app529331.extra.FROM_URI", selectedItem.uri);
						downloadIntent.putExtra("com.mivorio.dev540689.app529331.extra.AUTOPLAY", false);

						startService(downloadIntent);
					}
				}
				break;
			}

			// Cancelling a download needs the bound cache service; without it the selection does
			// nothing.
			case MENU_GROUP_CACHE_DELETE: {
				if (playlist == null) {
					break;
				}
				if (cacheService == null) {
					break;
				}
				AudioItem selectedItem = playlist.getItem(listIndex);
				if (selectedItem != null) {
					cacheService.cancelDownload(selectedItem.uri);
				}
				break;
			}

			// Removes the cached file, by direct call or by intent when the service is not bound.
			case MENU_GROUP_CACHE_REMOVE: {
				if (playlist == null) {
					break;
				}

				AudioItem selectedItem = playlist.getItem(listIndex);
				if (selectedItem == null) {
					break;
				}
				if (cacheService != null) {
					cacheService.deleteCachedFile(selectedItem.uri);

				} else {
					Intent downloadIntent = new Intent("com.mivorio.dev540689.app529331.AudioCache.action.DELETE",
							  null, getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.mivorio.dev540689.app529331.extra.FROM_URI", selectedItem.uri);

					startService(downloadIntent);
				}
				break;
			}

			// PLAY and PLAY_NOW take the same path through playTrack.
			case MENU_GROUP_PLAY: {
				playTrack(listIndex);

				getEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Audio", "Play", "Audio95300");
				break;
			}
			case MENU_GROUP_PLAY_NOW: {
				playTrack(listIndex);

				getEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Audio", "Play", "Audio95300");
				break;
			}

			// Pauses only when the selected row is the current track of the playlist the service
			// is playing; any other row is ignored.
			case MENU_GROUP_PAUSE: {
				if (audioService != null) {

					boolean isCurrent = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
					if (isCurrent && playlist.isCurrentIndex(listIndex)) {
						audioService.playerType = 0;
						audioService.setCachingEnabled(false);

						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			}

			// Stop follows the same rule as pause: only the current track of the playing playlist
			// can be stopped from here.
			case MENU_GROUP_STOP: {
				if (audioService != null) {

					boolean isCurrent = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
					if (isCurrent && playlist.isCurrentIndex(listIndex)) {
						audioService.playerType = 0;
						audioService.setCachingEnabled(false);

						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			}

			// Resets the item's saved progress to 0. For the current track the service also seeks
			// to the start and the list is redrawn; for other rows the reset and redraw happen
			// only with a bound cache service.
			case MENU_GROUP_DELETE: {
				if (audioService != null && playlist != null) {
					boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
					if (isCurrent && playlist.isCurrentIndex(listIndex)) {
						audioService.playerType = 0;
						audioService.setCachingEnabled(false);
						audioService.seekTo(0);

						boolean itemDeleted = false;
						if (cacheService != null) {
							cacheService.setItemProgress(playlist.getItemUri(listIndex), 0);
						}
						itemDeleted = true;

						if (itemDeleted) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}

					} else {
						if (cacheService != null) {
							cacheService.setItemProgress(playlist.getItemUri(listIndex), 0);

							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
				}
				break;
			}

			// Remembers the item and opens the progress dialog; onPrepareDialog then starts the
			// actual fetch for gettingTrackItem.
			case MENU_GROUP_TRACK_INFO: {
				if (playlist == null) {
					break;
				}

				AudioItem selectedItem = playlist.getItem(listIndex);
				if (selectedItem == null) {
					break;
				}

				gettingTrackItem = selectedItem;
				showDialog(DIALOG_GETTING_TRACK_INFO);

				break;
			}

			// The write-settings permission is checked first; once it is granted the storage
			// permission is requested and the sound is set.
			case MENU_GROUP_RINGTONE:
				if (showRingtoneOption) {
					if (canWriteSettings()) {
						ensureStoragePermission(REQUESTCODE_SET_RINGTONE, listIndex);

					} else {
						ensureWriteSettingsPermission(REQUESTCODE_SET_RINGTONE, listIndex);
					}
				}
				break;

			case MENU_GROUP_NOTIFICATION:
				if (showNotificationOption) {
					if (canWriteSettings()) {
						ensureStoragePermission(REQUESTCODE_SET_NOTIFICATION_SOUND, listIndex);

					} else {
						ensureWriteSettingsPermission(REQUESTCODE_SET_NOTIFICATION_SOUND, listIndex);
					}
				}
				break;

			case MENU_GROUP_ALARM:
				if (showAlarmOption) {
					if (canWriteSettings()) {
						ensureStoragePermission(REQUESTCODE_SET_ALARM_SOUND, listIndex);

					} else {
						ensureWriteSettingsPermission(REQUESTCODE_SET_ALARM_SOUND, listIndex);
					}
				}
				break;

			// Shares a text built from the selected row, or shows a toast when the playlist or the
			// item is missing.
			case MENU_GROUP_SHARE:
				if (showShareOption) {
					Intent intent = null;

					if (playlist != null) {
						AudioItem shareItem = playlist.getItem(listIndex);
						if (shareItem != null) {
							String message = buildListeningText(shareItem);

							if (message.length() == 0) {
								message = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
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

			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * These codes serve as permission request codes and as selectors of the RingtoneManager type;
	 * the settings screen uses 50 as its separate result code.
	 */
	private static final int REQUESTCODE_SET_RINGTONE = 1;
	private static final int REQUESTCODE_SET_NOTIFICATION_SOUND = 2;
	private static final int REQUESTCODE_SET_ALARM_SOUND = 3;

	/**
	 * Remembers the request, then either acts at once (permission held), shows a rationale dialog
	 * whose OK triggers the system request, or requests the permission directly.
	 * onRequestPermissionsResult finishes the two asynchronous paths using pendingItemIndex.
	 */
	private void ensureStoragePermission(int requestCode, int itemIndex) {
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;

		if (ContextCompat.checkSelfPermission(this,
				  Manifest.permission.WRITE_EXTERNAL_STORAGE)
				  != PackageManager.PERMISSION_GRANTED) {
			//------------------------------------------------------------------------------------------
			// Should we show an explanation?
			//
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					  Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				// Show an explanation; the permission is requested after the user accepts it.
				//
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int id) {
						switch (id) {
							case DialogInterface.BUTTON_POSITIVE: {
								// Reads pendingRequestCode because the dialog answers after this
								// method has returned; the field still holds the code stored
								// above.
								ActivityCompat.requestPermissions(Audio95300.this,
										  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
							default: {
								// Declining or dismissing the rationale clears the pending request
								// so a later result cannot act on it.
								pendingRequestCode = -1;
								pendingItemIndex = -1;
								break;
							}
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingItemIndex = -1;
					}
				};
				showPermissionRationale(message, listener, cancelListener);

			} else {
				// No explanation needed, we can request the permission.
				//
				ActivityCompat.requestPermissions(this,
						  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}

		} else {
			// With the permission already held the sound is set right away and the pending state
			// cleared, since no callback follows.
			switch (requestCode) {
				case REQUESTCODE_SET_RINGTONE:
					setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case REQUESTCODE_SET_NOTIFICATION_SOUND:
					setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case REQUESTCODE_SET_ALARM_SOUND:
					setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingItemIndex = -1;
		}
	}

	private void showPermissionRationale(String message,
										  DialogInterface.OnClickListener listener,
										  DialogInterface.OnCancelListener cancelListener) {

		new AlertDialog.Builder(this)
				  .setMessage(message)
				  .setPositiveButton(android.R.string.ok, listener)
				  .setNegativeButton(android.R.string.cancel, listener)
				  .setOnCancelListener(cancelListener)
				  .create().show();
	}

	/**
	 * An empty grantResults array, as when the request is interrupted, counts as a denial.
	 * setRingtone reads pendingItemIndex before the fields are reset at the end, so that order
	 * must stay.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case REQUESTCODE_SET_RINGTONE: {
				if (grantResults.length > 0
						  && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case REQUESTCODE_SET_NOTIFICATION_SOUND: {
				if (grantResults.length > 0
						  && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case REQUESTCODE_SET_ALARM_SOUND: {
				if (grantResults.length > 0
						  && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	/**
	 * Asks the user first; OK opens the system write-settings screen for this package and the flow
	 * continues in onActivityResult with result code 50.
	 */
	private void ensureWriteSettingsPermission(int requestCode, int itemIndex) {
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;

		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int id) {
				switch (id) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev540689.app529331"));
						startActivityForResult(intent, 50);

						// Now wait for onActivityResult
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE:
					default: {
						pendingRequestCode = -1;
						pendingItemIndex = -1;
						break;
					}
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		};
		showPermissionRationale(message, listener, cancelListener);
	}

	/**
	 * The result code is ignored; canWriteSettings is checked again because the settings screen
	 * may return without reporting the change. When it is allowed, the storage step runs for the
	 * remembered request.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingItemIndex != -1) {
					ensureStoragePermission(pendingRequestCode, pendingItemIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);

	}

	/**
	 * Before API 23 writing system settings needs no runtime grant, so the result is true.
	 */
	private boolean canWriteSettings() {
		boolean result = true;
		if (Build.VERSION.SDK_INT >= 23) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	/**
	 * A missing TelephonyManager counts as having telephony; otherwise any phone type except
	 * PHONE_TYPE_NONE does.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (tm == null) {
			return true;
		}
		return tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Checks in order: external storage mounted, playlist present, valid index, not a live stream,
	 * and telephony for the ringtone type. Each failure shows its own toast; only after all checks
	 * pass is SetRingtoneService started with the item, the folder and the type.
	 */
	private void setRingtone(int index, int type) {

		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
				if (item != null) {
					if (item.type.isLiveStream() == true) {
						Toast toast = Toast.makeText(this,
								  getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
								  Toast.LENGTH_LONG);
						toast.show();
						return;
					}

					// Notification and alarm sounds can be set without telephony; only the
					// ringtone type needs it.
					if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev540689.app529331.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev540689.app529331.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev540689.app529331.SetRingtoneService.RINGTONE_TYPE", type);

						startService(intent);
					} else {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast toast = Toast.makeText(this,
					  getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
					  Toast.LENGTH_LONG);
			toast.show();
		}
	}

	/**
	 * Any type other than the three RingtoneManager constants throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {

		switch (type) {
			case RingtoneManager.TYPE_RINGTONE: {
				return getString(R.string.ringtone);
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				return getString(R.string.notification_sound);
			}
			case RingtoneManager.TYPE_ALARM: {
				return getString(R.string.alarm_sound);
			}
			default: {
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Joins the title with whichever of artist, album and year are non-empty, then appends the URI
	 * when the item shows it. Example: title "Song", artist "A", no album, year "1999" gives "Song
	 * (A, 1999)". Without a title the URI is used alone, and the result is always formatted
	 * through listening_to.
	 */
	private String buildListeningText(AudioItem audioItem) {

		String listeningText = "";

		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;

				boolean hasArtist = false;
				if (artist != null && artist.length() > 0) {
					hasArtist = true;
				}
				boolean hasAlbum = false;
				if (album != null && album.length() > 0) {
					hasAlbum = true;
				}
				boolean hasYear = false;
				if (year != null && year.length() > 0) {
					hasYear = true;
				}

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
				listeningText = title;

				if (audioItem.showsUrl()) {
					if (listeningText.length() > 0) {
						listeningText += " ";
					}
					listeningText += audioItem.uri;
				}

			} else {
				// If there is no title, use the URL as a backup.
				//
				String url = audioItem.uri;
				if (url != null && url.length() > 0) {
					title = audioItem.uri;

					listeningText = title;
				}
			}
		}
		return getString(R.string.listening_to, listeningText);
	}

	//-----------------------------------------------------------------------------------------------

	private void startRefreshAnimation() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress_action);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, (View) null);
		}
		startProgressWhenReady = false;
	}

	//===============================================================================================
	// Player Controls
	//===============================================================================================

	@Override
	public void onClick(View view) {

		// Handles taps on the player buttons by view id; play, pause and stop need a bound
		// service, while previous and next fall back to moving the local selection.
		if (view == null) {
			return;
		}

		int clickedId = view.getId();

		if (clickedId == R.id.play) {

			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 0;

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// Play starts at the playlist's current index, or at 0 when there is no playlist.
				int position = (playlist != null) ? playlist.getCurrentIndex() : 0;
				intent.putExtra("com.mivorio.dev540689.app529331.extra.TRACK_INDEX", position);
				intent.putExtra("com.mivorio.dev540689.app529331.extra.PLAYER_TYPE", 0);

				startService(intent);

				// Track the play event
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Audio", "Play", "Audio95300");
			}

		} else if (clickedId == R.id.pause) {
			// Pause requires the service to already be running
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}

		} else if (clickedId == R.id.stop) {
			// Stop requires the service to already be running
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}

		} else if (clickedId == R.id.prev) {
			// When the service is on this playlist it steps backwards itself; otherwise only the
			// local current index moves and the list is redrawn to show it.
			if (isCurrentPlaylistPlaying()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.previous();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}

		} else if (clickedId == R.id.next) {
			if (isCurrentPlaylistPlaying()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}

		} else if (clickedId == R.id.indicator_shuffle) {
			// Shuffle toggles between SEQUENTIAL and SHUFFLE and announces the new state in a
			// toast.
			Playlist.ShuffleMode mode = getShuffleMode();
			if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}

		} else if (clickedId == R.id.indicator_repeat) {
			// Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, announcing each step.
			Playlist.RepeatMode mode = getRepeatMode();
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

				default:
					break;
			}
		}
	}

	//==============================================================================================
	//==============================================================================================

	private void refreshPlayerState() {

		// Looks the seek bar up again each time because onStop clears the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// Without a service playing this playlist the controls go idle: seek bar disabled at
			// 0, play shown, both times "0:00" and the no-track title.
			if (audioService == null || !isCurrentPlaylistPlaying()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				setPlayButtonsVisible(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlink();

				// Toggle the active item now that the caption has changed
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

				return;
			}

			seekBar.setEnabled(true);

			if (audioService.hasTrack() == true) {
				// The seek bar range is the track duration and its progress is the playback
				// position, in the same units that TimeFormatter formats.
				seekBar.setMax(audioService.getDuration());

				// Update the title if it isn't shown yet.
				if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				int position = audioService.getCurrentPosition();
				// A position of -1 from the service means none is known, so the controls show 0
				// instead.
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}

				int length = audioService.getDuration();
				if (length != -1) {
					setTotalTime(TimeFormatter.format(length));
				} else {
					setTotalTime("0:00");
				}

				// Update the progress every second while playing
				//
				if (audioService.isPlaying()) {
					// Starts the one-second update loop; progressUpdater keeps scheduling itself
					// while the service plays.
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				seekBar.setProgress(0);
			}
			// The listener is replaced on every refresh. Only user drags seek, and only when this
			// playlist is the one playing; the time label still follows the drag.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public final void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public final void onStopTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser == true) {
						if (audioService != null) {
							if (isCurrentPlaylistPlaying()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}
				}
			});

			// Shows pause while playing, play otherwise.
			setPlayButtonsVisible(audioService.isPlaying());
		}
	}

	/**
	 * Asks the manager to read the saved playlist file, accepting it only within maxAgeMillis; the
	 * result comes back as a broadcast.
	 */
	private void loadPlaylist(long maxAgeMillis) {

		Intent intent = new Intent("com.mivorio.dev540689.app529331.Audio95300.PlaylistManager.action.LOAD",
				  null, this, Audio95300_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.FILENAME", "Audio95300_playlist.json");
		intent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

		startService(intent);
	}

	private void savePlaylist() {

		Intent intent = new Intent("com.mivorio.dev540689.app529331.Audio95300.PlaylistManager.action.SAVE",
				  null, this, Audio95300_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.FILENAME", "Audio95300_playlist.json");

		// The playlist is handed over through the static setter before the intent starts, so the
		// manager finds it when it handles SAVE.
		Audio95300_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	private void setPlayButtonsVisible(boolean playing) {

		// Pause is shown only when playing and the service is on this playlist, and one of the two
		// buttons is visible at any time.
		playing = (playing && isCurrentPlaylistPlaying());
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
	 * SHUFFLE keeps the current icon and only tints it active; every other mode resets the icon
	 * and tints it inactive.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {

		ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			switch (mode) {
				case SEQUENTIAL:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;

				case SHUFFLE:
					imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * ONE_TRACK shows the repeat-one icon, and ONE_TRACK and ALL_TRACKS are tinted active while
	 * OFF and other modes use the inactive tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {

		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			Resources res = getResources();
			switch (mode) {
				case OFF:
					imageView.setImageDrawable(res.getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					imageView.setImageDrawable(res.getDrawable(R.drawable.ic_repeat_one_black_24dp));
					imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					imageView.setImageDrawable(res.getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					imageView.setImageDrawable(res.getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * A single Toast is reused, so quick taps replace the shown text instead of queuing messages
	 * one after another.
	 */
	private void showToast(String message) {

		if (message == null || message.length() <= 0) {
			return;
		}
		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if (toast != null) {
			toast.setText(message);
			toast.show();
		}
	}

	/**
	 * Looks the view up on first use, and skips it silently if the layout has no such view.
	 */
	private void setTotalTime(String timeString) {

		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeString);
		}
	}

	private void setCurrentTime(String timeString) {

		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeString);
		}
	}

	/**
	 * statusText is updated even when the view is missing, because refreshPlayerState and the
	 * receivers compare against it and it is saved with the instance state.
	 */
	private void setTrackTitle(String name) {

		statusText = name;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(name);
		}
	}

	/**
	 * Leaves the time label visible, since the blinker may have stopped it while hidden.
	 */
	private void stopBlink() {

		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	//==============================================================================================
	// Dialogs
	//==============================================================================================

	final static int DIALOG_TRACK_INFO = 2;
	/**
	 * Ids for the managed dialogs created in onCreateDialog and filled in onPrepareDialog.
	 */
	final static int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Fills the track-info fields and shows the dialog. The work is posted to handler, created
	 * with the activity on the main thread, so metadata callbacks from other threads reach the
	 * views on the main thread.
	 */
	private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {

		trackInfoTask = null;
		gettingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					// An empty or missing ShoutcastInfo gives just the item title and leaves the
					// stream section empty so onPrepareDialog hides it.
					if (info != null && info != ShoutcastInfo.empty()) {
						String line_separator = System.getProperty("line.separator");

						// Example: title "Radio" with song "Tune" gives "Radio", a blank line,
						// then "Tune".
						if (info.getSongTitle().length() > 0) {
							trackInfoTitle = item.title
							        + line_separator + line_separator
									  + info.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						String status = "";
						// A non-zero status means online, zero means offline.
						if (info.status != 0) {
							status = getString(R.string.metadata_status_online);
						} else {
							status = getString(R.string.metadata_status_offline);
						}

						trackInfoShoutcast = status
								  + line_separator
								  + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
								  + line_separator
								  + getString(R.string.metadata_peak_listeners, info.peakListeners)
								  + line_separator
								  + getString(R.string.metadata_max_listeners, info.maxListeners)
								  + line_separator
								  + getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are cleared, so onPrepareDialog hides those rows for
					// this dialog.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";

					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					isUrlChanged(item.uri);

				}
			});
		}
	}

	/**
	 * False for a null URL or one equal to lastBadHtml, true otherwise.
	 */
	private boolean isUrlChanged(String url) {

		return (url != null && !url.equals(lastBadHtml));
	}

	/**
	 * Creates each managed dialog once; onPrepareDialog fills it each time it is shown.
	 */
	@Override
	protected Dialog onCreateDialog(int keyId) {
		Dialog dialog;
		switch (keyId) {
			case DIALOG_GETTING_TRACK_INFO: {
				ProgressDialog gettingTrackInfo = new ProgressDialog(this);
				dialog = gettingTrackInfo;
				gettingTrackInfo.setMessage(getString(R.string.getting_track_info));
				gettingTrackInfo.setIndeterminate(true);
				// Cancelling the progress dialog stops the fetch and forgets the item; with no
				// task running, the dialog is left to close as cancelled.
				gettingTrackInfo.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackItem = null;

							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});

				break;
			}

			case DIALOG_TRACK_INFO: {
				AlertDialog.Builder dialogBuilder = null;
				LayoutInflater inflater = LayoutInflater.from(this);
				// trackInfoView is kept so onPrepareDialog can fill its rows and
				// onSaveInstanceState can read its scroll position.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				dialogBuilder = new AlertDialog.Builder(this)
						  .setTitle(R.string.track_info_dialog_title);
				dialog = dialogBuilder.setView(trackInfoView)
						  .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						      @Override
						      public final void onClick(DialogInterface dialog, int which) {
						          showingTrackInfo = false;
						        }
				          })
						  .setOnCancelListener(new DialogInterface.OnCancelListener() {
								@Override
								public final void onCancel(DialogInterface dialog) {
									showingTrackInfo = false;
								}
						  }).create();
				break;
			}

			default: {
				dialog = super.onCreateDialog(keyId);
				break;
			}
		}
		return dialog;
	}

	/**
	 * Fills the info dialog, or starts the fetch for the progress dialog. Managed dialogs are
	 * shown again after recreation, which passes through here, so a fetch restarts after rotation.
	 */
	@Override
	protected void onPrepareDialog(int keyId, Dialog dialog) {

		super.onPrepareDialog(keyId, dialog);
		switch (keyId) {
			case DIALOG_TRACK_INFO: {
				// Skipped when the dialog is not meant to be showing, leaving its views untouched.
				if (!showingTrackInfo) {
					break;
				}
				if (trackInfoView != null) {
					TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (text != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							text.setText(trackInfoTitle);
						} else {
							text.setText(getString(R.string.track_has_no_title));
						}
					}
					{
						// Each section shows its heading, divider and text only when its text is
						// non-empty. Example: trackInfoArtist "" hides all three artist views.
						View headingView = trackInfoView.findViewById(R.id.artist_heading);
						View lineView = trackInfoView.findViewById(R.id.artist_line);
						text = (TextView) trackInfoView.findViewById(R.id.artist_text);
						if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
							if (headingView != null) {
								headingView.setVisibility(View.VISIBLE);
							}
							if (lineView != null) {
								lineView.setVisibility(View.VISIBLE);
							}
							if (text != null) {
								text.setText(trackInfoArtist);
								text.setVisibility(View.VISIBLE);
							}
						} else {
							if (headingView != null) {
								headingView.setVisibility(View.GONE);
							}
							if (lineView != null) {
								lineView.setVisibility(View.GONE);
							}
							if (text != null) {
								text.setVisibility(View.GONE);
							}
						}
					}
					{
						View headingView = trackInfoView.findViewById(R.id.album_heading);
						View lineView = trackInfoView.findViewById(R.id.album_line);
						text = (TextView) trackInfoView.findViewById(R.id.album_text);
						if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
							if (headingView != null) {
								headingView.setVisibility(View.VISIBLE);
							}
							if (lineView != null) {
								lineView.setVisibility(View.VISIBLE);
							}
							if (text != null) {
								text.setText(trackInfoAlbum);
								text.setVisibility(View.VISIBLE);
							}
						} else {
							if (headingView != null) {
								headingView.setVisibility(View.GONE);
							}
							if (lineView != null) {
								lineView.setVisibility(View.GONE);
							}
							if (text != null) {
								text.setVisibility(View.GONE);
							}
						}
					}
					{
						View headingView = trackInfoView.findViewById(R.id.year_heading);
						View lineView = trackInfoView.findViewById(R.id.year_line);
						text = (TextView) trackInfoView.findViewById(R.id.year_text);
						if (trackInfoYear != null && trackInfoYear.length() > 0) {
							if (headingView != null) {
								headingView.setVisibility(View.VISIBLE);
							}
							if (lineView != null) {
								lineView.setVisibility(View.VISIBLE);
							}
							if (text != null) {
								text.setText(trackInfoYear);
								text.setVisibility(View.VISIBLE);
							}
						} else {
							if (headingView != null) {
								headingView.setVisibility(View.GONE);
							}
							if (lineView != null) {
								lineView.setVisibility(View.GONE);
							}
							if (text != null) {
								text.setVisibility(View.GONE);
							}
						}
					}
					{
						View headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
						View lineView = trackInfoView.findViewById(R.id.shoutcast_line);
						text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
						if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
							if (headingView != null) {
								headingView.setVisibility(View.VISIBLE);
							}
							if (lineView != null) {
								lineView.setVisibility(View.VISIBLE);
							}
							if (text != null) {
								text.setText(trackInfoShoutcast);
								text.setVisibility(View.VISIBLE);
							}
						} else {
							if (headingView != null) {
								headingView.setVisibility(View.GONE);
							}
							if (lineView != null) {
								lineView.setVisibility(View.GONE);
							}
							if (text != null) {
								text.setVisibility(View.GONE);
							}
						}
					}
					{
						View headingView = trackInfoView.findViewById(R.id.description_heading);
						View lineView = trackInfoView.findViewById(R.id.description_line);
						text = (TextView) trackInfoView.findViewById(R.id.description_text);
						if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
							if (headingView != null) {
								headingView.setVisibility(View.VISIBLE);
							}
							if (lineView != null) {
								lineView.setVisibility(View.VISIBLE);
							}
							if (text != null) {
								text.setText(trackInfoDescription);
								text.setVisibility(View.VISIBLE);

								final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
								if (scrollView != null) {
									// Posted so the scroll runs after layout, when the content
									// height is known and trackInfoScrollY can be reached.
									scrollView.post (
											new Runnable() {
												@Override
												public final void run() {
													scrollView.scrollTo(0, trackInfoScrollY);
												}
											}
									);
								}
							}
						} else {
							if (headingView != null) {
								headingView.setVisibility(View.GONE);
							}
							if (lineView != null) {
								lineView.setVisibility(View.GONE);
							}
							if (text != null) {
								text.setVisibility(View.GONE);
							}
						}
					}

				}
				break;
			}

			case DIALOG_GETTING_TRACK_INFO: {
				// Start retrieving the info of the selected track, also after a configuration change.
				//
				AudioItem item = gettingTrackItem;
				// Without an item there is nothing to fetch, so the error runnable is posted
				// instead.
				if (item == null) {
					if (handler != null) {
						handler.post(new Audio95300TrackInfoErrorRunnable(this));
					}
					break;
				}

				// For live streams, read the stream's metadata.
				//
				if (item.type.isLiveStream() == true) {
					// Live streams are queried only when their URL differs from lastBadHtml;
					// otherwise the dialog opens with empty stream data.
					if (isUrlChanged(item.uri) == true) {
						gettingTrackItem = item;
						Audio95300MetadataListener listener = new Audio95300MetadataListener(this, item);

						RemoteMetadataTask task = new RemoteMetadataTask(listener);
						trackInfoTask = task;
						task.execute(new String[] {item.uri});

					} else {
						showTrackInfo(item, ShoutcastInfo.empty());
					}

					// Otherwise read the metadata of the asset or the remote file.
					//
				} else {
					gettingTrackItem = item;
					Audio95300TrackInfoLoadedCallback listener = new Audio95300TrackInfoLoadedCallback(this, item);

					// Assets are opened through the playlist folder. Example: folder
					// "Audio95300/playlist_30" and uri "track.mp3" open
					// "Audio95300/playlist_30/track.mp3".
					if (item.isAsset()) {
						AssetMetadataTask task = new AssetMetadataTask(listener);
						trackInfoTask = task;

						try {
							String assetName = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder)) {
								assetName = folder + "/" + assetName;
							}
							AssetFileDescriptor afd = getAssets().openFd(assetName);
							task.execute(new AssetFileDescriptor[] {afd});

						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							gettingTrackItem = null;

							if (handler != null) {
								handler.post(new Audio95300TrackInfoFallback(this, item));
							}
						}
					} else {
						// Items that are not assets are read from their URI by FileInfoTask.
						FileInfoTask task = new FileInfoTask(listener);
						trackInfoTask = task;
						task.execute(new String[] {item.uri});
					}
				}
				break;
			}
		}
	}

	//==============================================================================================
	// Communication with the service - Receivers and Callbacks
	//==============================================================================================

	private boolean serviceBound = false;
	/**
	 * serviceBound is true between onServiceConnected and unbind or disconnect; bindRequested
	 * blocks a second bindService while a connection is pending.
	 */
	private boolean bindRequested = false;
	/**
	 * Refreshed from the podcast preferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private LocalBroadcastManager broadcastManager;

	private AudioService audioService;
	/**
	 * On connect, takes the service from the binder's weak reference, syncs the controls and blink
	 * state, reconciles the two playlists, carries out pending autoplay and refreshes the shuffle
	 * and repeat indicators.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			ServiceBinder binderWrapper = (ServiceBinder) binder;
			WeakReference r = binderWrapper.serviceReference;
			// The binder only holds a weak reference, so get() may return null; the code after
			// this checks audioService before using it.
			audioService = (AudioService) r.get();

			serviceBound = true;

			//
			// Sync up the player controls with the service
			//
			refreshPlayerState();

			//
			// Blink the time while this playlist is paused.
			//
			if (audioService != null && isCurrentPlaylistPlaying()) {
				if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
					if (blinker != null) {
						blinker.start();
					}
				}
			}

			if (playlist != null && audioService != null) {

				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with no playlist, or an empty one, receives this activity's list. When
				// both refer to the same playlist, the service's instance replaces the local one
				// so the current index and state match what is playing.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 0;
					audioService.setCachingEnabled(false);

				} else if (playlist.isSamePlaylist(servicePlaylist)) {
					playlist = servicePlaylist;

					audioService.playerType = 0;
					audioService.setCachingEnabled(false);

					// Show the service's playlist in the list.
					//
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
						if (playlistAdapter != null) {
							playlistAdapter.setPlaylist(servicePlaylist);
						}
					}
				}

				// Here a requested track plays whatever the service is doing, unlike the
				// stopped-or-paused check used for track 0 just below.
				if (autoPlayIndex >= 0) {
					playTrack(autoPlayIndex);
					autoPlayIndex = -1;
					startPlaybackPending = false;

				} else if (startPlaybackPending) {
					boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
						playTrack(0);
					}
					startPlaybackPending = false;
				}
			}

			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	private AudioServiceReceiver audioServiceReceiver;

	// This receiver receives messages about the current track, position, and state from the
	// AudioService as those values change, so we can update the UI.
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Updates the controls from service broadcasts, but only while this activity's playlist is
		 * the one the service holds.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			// Only react while this activity's playlist is the one being played.
			if (!isCurrentPlaylistPlaying()) {
				return;
			}

			if ("com.mivorio.dev540689.app529331.broadcast.STATE_CHANGED".equals(action)) {
				String name = intent.getStringExtra("com.mivorio.dev540689.app529331.extra.STATE");
				int player = intent.getIntExtra("com.mivorio.dev540689.app529331.extra.PLAYER_TYPE", 0);

				// Requires the STATE extra to name a PlaybackState constant; Enum.valueOf throws
				// for a null or unknown name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(name);
				switch (state) {
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						// While preparing, the pause button is shown and the position is reset to
						// 0.
						setPlayButtonsVisible(true);
						stopBlink();

						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					}

					case Stopped: {
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");

						setPlayButtonsVisible(false);
						stopBlink();

						// After a stop the title is cleared, unless the no-track text is already
						// showing.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					}

					case Playing: {
						// refreshPlayerState also starts the one-second progress updates.
						refreshPlayerState();
						setPlayButtonsVisible(true);
						stopBlink();
						break;
					}

					case Paused: {
						setPlayButtonsVisible(false);
						// While paused the current-time label blinks until a play, prepare or stop
						// state calls stopBlink.
						if (blinker != null) {
							blinker.start();
						}
						break;
					}

					default:
						break;
				}

				// Toggle the active item now that the caption has changed
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}

			else if ("com.mivorio.dev540689.app529331.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev540689.app529331.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			}

			else if ("com.mivorio.dev540689.app529331.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String title = intent.getStringExtra("com.mivorio.dev540689.app529331.extra.NOW_PLAYING_TEXT");
				// An empty title becomes the no-track text. While the service is stopped, a
				// non-empty title is replaced by "" unless the no-track text is showing.
				if (title == null || title.length() == 0) {
					title = getString(R.string.no_track);
				}
				else {
					if (audioService != null
							  && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							title = "";
						}
					}
				}
				setTrackTitle(title);
			}

			else if ("com.mivorio.dev540689.app529331.broadcast.TRACK_CHANGED".equals(action)) {
			}

			else if ("com.mivorio.dev540689.app529331.broadcast.ERROR".equals(action)) {
				String message = null;
				// Errors are shown in place of the track title; a broadcast without a message
				// changes nothing.
				message = intent.getStringExtra("com.mivorio.dev540689.app529331.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	private SetRingtoneReceiver ringtoneReceiver;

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

	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Handles the manager's answers: a loaded or expanded playlist replaces the local one and is
	 * handed to the service, a missing saved file leads to an expand, and an expand error stops
	 * the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if ("com.mivorio.dev540689.app529331.Audio95300.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before the playlist is replaced: true when the service has no
				// playlist or holds this same one, so it should receive the new list.
				boolean autoplay = false;
				if (audioService != null) {
					autoplay = (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				}

				// The modes are read before the swap so the user's choices carry over onto the
				// loaded list.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist refreshedPlaylist = Audio95300_PlaylistManager.getCurrentPlaylist();
				if (refreshedPlaylist != null) {
					playlist = refreshedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// A loaded list is saved again right away; the expand request already asked
					// the manager to save after expanding.
					savePlaylist();

					if (autoplay) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
					refreshPlayerState();

					//
					// Blink the time while this playlist is paused.
					//
					if (audioService != null && isCurrentPlaylistPlaying()) {
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
							if (blinker != null) {
								blinker.start();
							}
						}
					}
				}

			}
			else if ("com.mivorio.dev540689.app529331.Audio95300.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				//
				// No saved playlist, so expand it now.
				//
				expandPlaylist();
			}
			else if ("com.mivorio.dev540689.app529331.Audio95300.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

				boolean autoplay = false;
				if (audioService != null) {
					autoplay = (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist refreshedPlaylist = Audio95300_PlaylistManager.getCurrentPlaylist();
				if (refreshedPlaylist != null) {
					playlist = refreshedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (autoplay) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
				}

				// Runs even when no playlist came back, so the animation cannot keep spinning.
				stopRefreshAnimation();
			}
			else if ("com.mivorio.dev540689.app529331.Audio95300.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.mivorio.dev540689.app529331.Audio95300.PlaylistManager.broadcast.ERROR".equals(action)) {
				String name = intent.getStringExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.STATUS");
				if (name != null) {
					// PlaylistStatus.valueOf throws for a STATUS value that is not a constant
					// name; only ERROR_EXPANDING causes a visible change.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(name);
					switch (playlistStatus) {
						case ERROR_LOADING: {
							break;
						}
						case ERROR_SAVING: {
							break;
						}

						case ERROR_EXPANDING: {
							stopRefreshAnimation();
							break;
						}

						default:
							break;
					}
				}
			}
		}
	}

	// Hands a reloaded playlist to the service, keeping the service's current track.
	private void syncServicePlaylist(Playlist refreshedPlaylist) {

		// The callers have already made playlist the same object as refreshedPlaylist. If the
		// service holds a different playlist, nothing is handed over. Otherwise the service's
		// current track is found in the new list, first by the old index when it still points at
		// that track, then by item, then by URI, and the playback state is copied before the new
		// list is given to the service.
		if (audioService != null && refreshedPlaylist != null) {
			Playlist oldPlaylist = audioService.getPlaylist();
			if (oldPlaylist != null) {
				if (!oldPlaylist.isEqualTo(playlist)) {
					if (!oldPlaylist.isSamePlaylist(refreshedPlaylist)) {
						return;
					}
					int index = oldPlaylist.getCurrentIndex();
					if (index == -1
							  || !AudioItem.areSame(oldPlaylist.getItem(index), audioService.getCurrentItem())) {
						// Search the new list for the service's current track.
						//
						AudioItem newItem = audioService.getCurrentItem();
						if (newItem != null) {
							// A track not found by item is matched by URI; if neither matches, the
							// index stays -1 and the new list's own current index is kept.
							index = refreshedPlaylist.indexOf(newItem);
							if (index == -1) {
								index = refreshedPlaylist.indexOfUri(newItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (refreshedPlaylist.isValidIndex(index)) {
						refreshedPlaylist.setCurrentIndex(index);
					}
				}
				refreshedPlaylist.playbackState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(refreshedPlaylist);
			audioService.playerType = 0;
		}
	}

	//==============================================================================================

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	//==============================================================================================
	// Cache Service Connectivity
	//==============================================================================================

	private AudioCacheService cacheService;
	private boolean cacheServiceBound;
	private CacheSyncTask cacheSyncTask;

	/**
	 * On connect the shared cache file is selected and this activity's own cache file is merged
	 * into it.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			ServiceBinder binderWrapper = (ServiceBinder) binder;
			WeakReference r = binderWrapper.serviceReference;
			cacheService = (AudioCacheService) r.get();

			cacheServiceBound = true;

			cacheService.selectCache("audio_cache.dat");
			cacheService.loadAndMerge("Audio95300_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			// Any pending callback is dropped when the cache service goes away.
			pendingRequest = null;
		}
	};

	//==============================================================================================
	// Blinker
	//==============================================================================================

	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		// Each tick shows or hides the current-time label and flips blinkVisible, so two ticks
		// make one full blink.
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

	//----------------------------------------------------------------------------------------------
	// Update the progress bar every second while the service is playing

	private Runnable progressUpdater = new Runnable() {
		// Updates the seek bar and time once a second and schedules itself again only while the
		// service plays. The loop ends when the service is gone, playback stops, or onStop clears
		// seekBar.
		@Override
		public final void run() {

			if (audioService == null) {
				return;
			}

			if (seekBar != null) {
				int position = audioService.getCurrentPosition();
				if (position != -1) {

					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));

				} else {
					// A position of -1 goes to the seek bar as is; ProgressBar clamps it to its
					// minimum of 0.
					seekBar.setProgress(position);
					setCurrentTime("0:00");
				}

				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	//----------------------------------------------------------------------------------------------

	static int clearAutoPlayTrack(Audio95300 audio) {
		// These static helpers let other classes in the package reset one field of a given
		// activity; each returns the value it just stored.
		audio.autoPlayIndex = -1;
		return -1;
	}

	static boolean clearAutoStart(Audio95300 audio) {
		audio.startPlaybackPending = false;
		return false;
	}

	static AudioCallbacks clearAudioCallbacks(Audio95300 audio) {
		audio.pendingRequest = null;
		return null;
	}

	/**
	 * Gives outside callers access to the private showTrackInfo, which posts its work to the main
	 * thread.
	 */
	static void showTrackInfo(Audio95300 audio, AudioItem item, ShoutcastInfo info) {
		audio.showTrackInfo(item, info);
	}

	static int clearPendingRequestType(Audio95300 audio) {
		audio.pendingRequestCode = -1;
		return -1;
	}

	static int clearPendingPosition(Audio95300 audio) {
		audio.pendingItemIndex = -1;
		return -1;
	}

	static int resetTrackInfoScroll(Audio95300 audio) {
		audio.trackInfoScrollY = 0;
		return 0;
	}

	static AudioItem clearPendingTrackItem(Audio95300 audio) {
		audio.gettingTrackItem = null;
		return null;
	}

	static TrackInfoTask clearTrackInfoTask(Audio95300 audio) {
		audio.trackInfoTask = null;
		return null;
	}

	//----------------------------------------------------------------------------------------------
	final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {

		/**
		 * Must be set before execute; doInBackground and onPostExecute use it without a null
		 * check.
		 */
		Audio95300 activity;

		@Override
		protected final void onCancelled() { }

		@Override
		protected final void onPostExecute(Boolean result) {
			// Redraws the list only when the task finished without cancellation and changed a
			// record.
			if (isCancelled() == false && result == true) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		/**
		 * Walks the playlist and fixes cache records: downloads whose file is gone lose their
		 * flag, DOWNLOADED entries are checked on disk, queued items are started again, and
		 * playing states follow the service. It returns true when any record changed.
		 */
		@Override
		protected final Boolean doInBackground(Object... params) {

			boolean changed = false;

			Playlist playlist = activity.playlist;
			if (playlist != null && activity.cacheService != null) {

				boolean isExternalStorageAvailable = FileUtils.isExternalStorageAvailable();
				boolean isExternalStorageMounted = FileUtils.isExternalStorageMounted();

				if (activity.audioService != null) {
					boolean isCurrentPlaylistPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When another playlist is playing, an empty item is compared, so no row
					// counts as the active one.
					AudioItem audioItem = (isCurrentPlaylistPlaying) ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					for (int position = 0; position < count && isCancelled() == false; position++) {
						AudioItem item = activity.playlist.getItem(position);
						if (item == null) {
							continue;
						}
						String url = item.uri;
						boolean isActiveItem = item.isSameTrack(audioItem);

						if (activity.cacheService.isTracked(url)) {
							CacheItem info = activity.cacheService.getCacheItem(url);
							// A record marked downloaded whose file is missing, or when external
							// storage is unavailable, loses its downloaded flag.
							if (info.downloaded == true) {
								// Forget downloads whose file is gone.
								boolean result = false;
								if (isExternalStorageAvailable) {
									if (activity.cacheService != null) {
										if (info.fileName != null && info.fileName.length() > 0) {
											File file = new File(activity.cacheService.getItemPath(info.fileName));
											result = file.exists();
										}
									}
								}
								if (result == false) {
									activity.cacheService.setItemFlag(url, false);
									changed = true;
								}
							} else {
								// A DOWNLOADED state without the flag gets the flag if the file
								// exists, and is reset to NONE otherwise.
								if (info.state == CacheItem.CacheState.DOWNLOADED) {
									boolean result = false;
									if (isExternalStorageAvailable) {
										if (activity.cacheService != null) {
											if (info.fileName != null && info.fileName.length() > 0) {
												File file = new File(activity.cacheService.getItemPath(info.fileName));
												result = file.exists();
											}
										}
									}
									if (result == true) {
										activity.cacheService.setItemFlag(url, true);
									} else {
										activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}

							CacheItem.CacheState currentCacheState = info.state;
							if (isExternalStorageMounted == true
									  && currentCacheState == CacheItem.CacheState.QUEUED) {
								if (item.isDownloadable() && item.type.isLiveStream() == false) {
									activity.cacheService.downloadFile(item.uri);
								}

							} else if (currentCacheState == CacheItem.CacheState.PLAYING
									  || currentCacheState == CacheItem.CacheState.STREAMING) {
								// A row still marked as playing or streaming that is not the
								// service's active item is set to STOPPED.
								if (!isCurrentPlaylistPlaying || !isActiveItem) {
									activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
						}

						// The active item gets STREAMING or PLAYING while the service plays, or
						// PAUSED while it is paused.
						if (isCurrentPlaylistPlaying) {
							if (isActiveItem) {
								if (activity.audioService.isPlaying()) {
									CacheItem.CacheState newCacheState = CacheItem.CacheState.PLAYING;
									if (activity.audioService.isStreaming()) {
										newCacheState = CacheItem.CacheState.STREAMING;
									}
									activity.cacheService.setItemStatus(url, newCacheState);
									changed = true;

								} else {
									if (activity.audioService.isPaused()) {
										activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
										changed = true;
									}
								}
							}
						}
					}

				} else {
					// Without a service only the file checks run; rows whose files are fine, or
					// whose state is not DOWNLOADED, are skipped with continue so they do not set
					// changed.
					int count = activity.playlist.size();
					for (int position = 0; position < count && isCancelled() == false; position++) {
						AudioItem item = activity.playlist.getItem(position);
						if (item == null) {
							continue;
						}
						String url = item.uri;
						if (activity.cacheService.isTracked(url)) {
							CacheItem info = activity.cacheService.getCacheItem(url);
							if (info.downloaded == true) {
								// Forget downloads whose file is gone.
								boolean result = false;
								if (isExternalStorageAvailable) {
									if (activity.cacheService != null) {
										if (info.fileName != null && info.fileName.length() > 0) {
											File file = new File(activity.cacheService.getItemPath(info.fileName));
											result = file.exists();
										}
									}
								}
								if (result == true) {
									continue;
								}
								activity.cacheService.setItemFlag(url, false);
							} else {
								if (info.state == CacheItem.CacheState.DOWNLOADED) {
									boolean result = false;
									if (isExternalStorageAvailable) {
										if (activity.cacheService != null) {
											if (info.fileName != null && info.fileName.length() > 0) {
												File file = new File(activity.cacheService.getItemPath(info.fileName));
												result = file.exists();
											}
										}
									}
									if (result == true) {
										activity.cacheService.setItemFlag(url, true);
									} else {
										activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}
								} else {
									continue;
								}
							}
							changed = true;
						}
					}
				}
			}
			else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}

			return Boolean.valueOf(changed);
		}
	}

}
