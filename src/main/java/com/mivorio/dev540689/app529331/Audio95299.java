/*
 * Shows a built-in audio playlist in a list, binds to AudioService for playback, and keeps a seek
 * bar, time labels, a title line and the play, pause, shuffle and repeat buttons in step with the
 * service. The playlist comes straight from string-array resources, or, when Playlist.isExpandable
 * says so, from Audio95299_PlaylistManager. That manager is driven by LOAD, EXPAND and SAVE
 * intents and answers through local broadcasts that PlaylistManagerReceiver handles. onStart binds
 * the service and registers the receivers, and onStop undoes both, so service callbacks and
 * broadcasts arrive only between those two calls. Shuffle and repeat choices are stored in private
 * preferences and pushed to both the local playlist and the service's copy. Context-menu actions
 * go through permission steps to SetRingtoneService, to share intents, to the cache service, or to
 * an async metadata task whose result appears in a dialog.
 */
package com.mivorio.dev540689.app529331;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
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

import com.mivorio.dev540689.app529331.Playlist.AdvanceReason;
import com.mivorio.dev540689.app529331.Playlist.RepeatMode;
import com.mivorio.dev540689.app529331.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

//--------------------------------------------------------------------------------------------------

/**
 * Activity showing an audio playlist with playback controls.
 */
public class Audio95299 extends MivorioActivity
	implements
		View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener
{
	private static boolean enabledByDefault = true;
	/**
	 * One static helper is shared by every instance of this activity; isParentReachable asks it
	 * about this activity with the "material" key.
	 */
	private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

	/**
	 * -1 marks "not looked up yet"; onCreate fills it once from AppInfo, and the share handlers
	 * use it to build the fallback "listening to <app name>" text.
	 */
	int appNameRes = -1;

	@Override
	protected boolean isParentReachable()
	{
		// The answer comes from the shared static helper, given this activity and the "material"
		// key.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// Returns the parent class names from the activity_000_classes string array, so that list
		// can change without code changes.
		return getResources().getStringArray(R.array.activity_000_classes);
	}


	//----------------------------------------------------------------------------------------------

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio95299_activity_title);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	/**
	 * The body is empty and super is not called, so the base class's user-leave handling does not
	 * run for this activity.
	 */
	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		// audio_main is the layout that every later findViewById call in this class searches,
		// including the stub for the music controls.
		setContentView(R.layout.audio_main);
	}

	/**
	 * @param savedInstanceState - If the activity is being re-initialized after
	 *                           previously being shut down then this Bundle contains the data it most
	 *                           recently supplied in onSaveInstanceState(Bundle). Note: Otherwise it is
	 *                           null.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Set up broadcast receivers
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio95299_activity_title);

		// Inflate the music controls.
		ViewStub musicStub = (ViewStub) findViewById(R.id.music_controls);
		// A layout without the stub skips this block, and the controls are then simply missing;
		// every lookup below checks for null.
		if (musicStub != null)
		{
			musicStub.setLayoutResource(R.layout.music_controls);
			// NO_ID lets the inflated root keep the id set in music_controls.xml, which
			// onToolbarSwatchReady later finds as a LinearLayout under R.id.music_controls.
			musicStub.setInflatedId(View.NO_ID);
			View musicControls = musicStub.inflate();
			// If inflation gives no view, the stub is hidden so it takes up no space.
			if (musicControls == null)
				musicStub.setVisibility(View.GONE);
		}

		// Set up callbacks for track navigation buttons.
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		// Every transport and indicator button registers this activity as its listener, and
		// onClick tells them apart by view id.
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

		// Set up recycler view for track list
		recyclerView = (RecyclerView) findViewById(R.id.recycler);

		// use a linear layout manager
		recyclerView.setHasFixedSize(true);
		// The layout manager is kept in a field because saveListPosition and restoreListPosition
		// query it and scroll it directly.
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameRes == -1)
			appNameRes = AppInfo.getAppNameResId(this);

		// Becomes true when a track-info dialog was open or a metadata fetch was pending at save
		// time, so the playlist load below asks for a fresh copy instead of accepting an older
		// one.
		boolean onStartCalled = false;
		if (savedInstanceState != null)
		{
			// Each key read here must match a key written in onSaveInstanceState; renaming one
			// side without the other silently restores defaults.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			onStartCalled = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			// A non-null item means a metadata fetch was running when the activity was saved; the
			// GET_INFO dialog's onPrepareDialog starts a new task for it.
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null)
				onStartCalled = true;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// The restored title goes back on screen right away, before the service is bound and
			// can report the now-playing text.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);

			// These three flags decide whether the refresh menu item exists and whether its
			// spinner must start once the menu is created.
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Get auto-play track from Intent
		Intent intent = getIntent();
		boolean fromNotification = false;
		if (intent != null)
		{
			if (savedInstanceState == null)
			{
				// The auto-play track is taken only on a fresh create, so a rotation does not
				// restart the track; -1 means no track was requested.
				autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			}
			// Opening from the notification counts as a return to a running session, which turns
			// off the initial autoscroll and autoplay below.
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// If this instance is newly created, we want to trigger the autoscroll to
		// the current track and start it playing. On subsequent activations from
		// the backstack, we don't need to do that.
		initialLoad = ((savedInstanceState == null) && !fromNotification);

		// While the manager is loading or expanding, no second job is started here; the running
		// job's broadcast will deliver the playlist.
		if (!Audio95299_PlaylistManager.isLoadingOrExpanding(this))
		{
			// Check for Mivorio built-in play list
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio95299_track_types, R.array.Audio95299_track_files);

			if (playlistExpandable)
			{
				// Load immediately when restoring track info, otherwise accept a day-old playlist
				final long maxLoadedAge = (!showingTrackInfo && !onStartCalled) ? 86400000L : 0L;

				// needRefreshAction keeps the refresh item in the options menu; it is only needed
				// for playlists the manager can expand.
				needRefreshAction = true;

				// The call returns at once; the result comes back as a PLAYLIST_LOADED or
				// PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver, and the second one
				// triggers expandPlaylist.
				loadPlaylist(maxLoadedAge);
			}
			else
			{
				// Create a Playlist with the build-in titles, descriptions and urls.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// The same folder string is used in expandPlaylist and is joined to asset file
				// names in onPrepareDialog, so all three must agree.
				builder.folder = "Audio95299/playlist_29";
				// addTracks returns the builder that is used from here on, so its result is
				// assigned back.
				builder = builder.addTracks(this, R.array.Audio95299_track_files, R.array.Audio95299_track_titles, R.array.Audio95299_track_descriptions, R.array.Audio95299_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				// Using the class name as the id gives both the resource path here and the
				// expandPlaylist path the same id for this activity's playlist.
				builder.id = getClass().getName();
				playlist = builder.build();

				// refreshList attaches the adapter and, if the service is already bound, may start
				// the first track.
				refreshList();
			}
		}
		// A playlist manager job is already active
		else
		{
			// On a fresh create the expandability is computed again; after recreation the value
			// restored from the bundle is kept.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio95299_track_types, R.array.Audio95299_track_files);
				needRefreshAction = playlistExpandable;
			}

			// Show the refresh animation while the job is expanding.
			if (Audio95299_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}

		// Volume controls adjust the music stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Set up ads
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Remember display rotation
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		// Rotation is read only when the window manager returns a display; otherwise
		// displayRotation keeps -1.
		if (display != null)
			displayRotation = display.getRotation();

		// Passing Color.WHITE asks applyColors to take the colours from the toolbar theme instead
		// of using the argument.
		applyColors(Color.WHITE);
	}
	
	/**
	 * @param primaryColor - Color.WHITE to take the color from the toolbar theme
	 */
	private void applyColors(final int primaryColor)
	{
		// Store color for reuse
		if (primaryColor == Color.WHITE)
		{
			// Color.WHITE works as a "use the theme" sentinel, so a real white primary colour
			// can't be passed in directly.
			final int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			// With no toolbar_theme attribute (id 0), primaryColor keeps its earlier value, which
			// starts as the field's initial 0xDFFFFFFF.
			if (toolbarTheme != 0)
				this.primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
		}
		else
			this.primaryColor = primaryColor;

		// The secondary colour starts equal to the primary and is replaced only when a toolbar
		// theme exists to derive it from.
		this.secondaryColor = this.primaryColor;
		final int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
			this.secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.primaryColor);


		// Transport buttons and time labels get the primary colour, while shuffle and repeat get
		// the secondary, which matches the "off" look used by updateShuffleIndicator and
		// updateRepeatIndicator.
		ImageView iv = (ImageView) findViewById(R.id.play);
		if (iv != null)
			iv.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);

		iv = (ImageView) findViewById(R.id.pause);
		if (iv != null)
			iv.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);

		TextView tv = (TextView) findViewById(R.id.track_title);
		if (tv != null)
			tv.setTextColor(this.primaryColor);

		tv = (TextView) findViewById(R.id.time_current);
		if (tv != null)
			tv.setTextColor(this.primaryColor);

		iv = (ImageView) findViewById(R.id.prev);
		if (iv != null)
			iv.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);

		iv = (ImageView) findViewById(R.id.next);
		if (iv != null)
			iv.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);

		// The indicators start in the secondary colour; setShuffleMode and setRepeatMode switch
		// them to primary when a mode is on.
		iv = (ImageView) findViewById(R.id.indicator_shuffle);
		if (iv != null)
			iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

		iv = (ImageView) findViewById(R.id.indicator_repeat);
		if (iv != null)
			iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

		tv = (TextView) findViewById(R.id.time_total);
		if (tv != null)
			tv.setTextColor(this.primaryColor);
	}
	
	/**
	 * @param toolbarColor -
	 * @param primaryColor -
	 */
	@Override
	protected void onToolbarSwatchReady(final int toolbarColor, final int primaryColor)
	{
		// Set music control's background color
		if (toolbarColor != Color.WHITE)
		{
			// A white toolbar colour is treated as "no swatch", so the music-controls background
			// is changed only for other colours.
			swatchColor = toolbarColor;
			final LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null)
				musicControls.setBackgroundColor(swatchColor);
		}

		// primaryColor is passed through as given, so a white value here again means "take it from
		// the theme".
		applyColors(primaryColor);
	}

	// --- Event Tracking Information Section ---

	/**
	 * Get a prefix for the Tracker::sendEvent category to uniquely identify
	 * this Activity's relevant tracker methods.
	 *
	 * @return prefix
	 */
	private static String getEventPrefix()
	{
		// Lower-casing "Audio" and adding the suffix gives "audio_event".
		return "Audio".toLowerCase() + "_event";
	}
	
	// ------------------------------------------------------------------------------------------
	
	@Override
	public void onStart()
	{
		super.onStart();

		// The stored player type is read on each start; the bind intent below and the later
		// service calls still pass player type 0.
		playerType = PodcastPreferences.getPlayerType(this);

		// Start up audio service
		if (!serviceBound && !bindPending)
		{
			// We'll pass 0 for player type.
			bindPending = true;
			// bindPending is set before binding so a second onStart before onServiceConnected does
			// not bind twice; both flags are reset in onStop after unbinding.
			Intent intent = new Intent("com.mivorio.dev540689.app529331.audio.action.START", null, this, AudioService.class);
			// The extra is fixed at 0, as the comment above says, whatever playerType holds.
			intent.putExtra("com.mivorio.dev540689.app529331.extra.PLAYER_TYPE", 0);
			// BIND_AUTO_CREATE creates the service if it isn't running;
			// serviceConnection.onServiceConnected then fills audioService and syncs the UI.
			bindService(intent, serviceConnection, BIND_AUTO_CREATE);
		}

		// Create receiver for playback state changes, etc.
		if (audioServiceReceiver == null)
		{
			// Each receiver is created only when its field is null; onStop unregisters it and
			// nulls the field, so every start registers exactly one fresh instance.
			IntentFilter filter = new IntentFilter("com.mivorio.dev540689.app529331.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev540689.app529331.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev540689.app529331.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev540689.app529331.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev540689.app529331.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev540689.app529331.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev540689.app529331.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}

		// These actions are the manager's replies to the LOAD, EXPAND and SAVE intents this
		// activity sends; missing one here means that reply is never seen.
		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev540689.app529331.Audio95299.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev540689.app529331.Audio95299.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev540689.app529331.Audio95299.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev540689.app529331.Audio95299.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev540689.app529331.Audio95299.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, filter);
		}

		// Prime the seek bar/time display
		updateSeekBar();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only expandable playlists depend on the manager, so only they check its status after
		// returning from the background.
		if (playlistExpandable)
		{
			AdManager.refresh();

			// An EXPANDED status starts expandPlaylist again; a SAVED status reloads the saved
			// file, accepting an age up to 86400000 ms, which is 24 hours.
			PlaylistStatus pmStatus = Audio95299_PlaylistManager.loadStatus(this);

			// Could be that this has finished while we were away
			if (pmStatus == PlaylistStatus.EXPANDED)
				expandPlaylist();

			// Something may have been saved while we were away; reload it.
			else if (pmStatus == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// The first fully visible row is stored so restoreListPosition can scroll back to it on
		// the next refreshList.
		saveListPosition();

		// retainingInstance is true only from a configuration-change retain call until the next
		// pause.
		retainingInstance = false;
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onStop()
	{
		// Order: save the playlist, cancel background work, unbind, unregister receivers, then
		// drop cached views.
		super.onStop();

		// Save the current Playlist if no one else is using it.
		if (playlistExpandable && !Audio95299_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		// Stop cache sync task
		if (cacheSyncTask != null)
		{
			// Cancelling with interrupt stops the sync loop, whose for-condition checks
			// isCancelled, and keeps onPostExecute from touching the adapter.
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbind from service.
		if (serviceBound)
		{
			// Unbinding does not clear audioService, which stays set until onDestroy; the flags
			// are reset so the next onStart binds again.
			unbindService(serviceConnection);
			serviceBound = false;
			bindPending = false;
		}

		// Unhook receivers.
		if (audioServiceReceiver != null)
		{
			// Unregistering here stops AudioService broadcasts from updating the UI while the
			// activity is not visible.
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// These cached views are dropped so updateSeekBar and setTrackTitle look them up again
		// after the next start.
		titleView = null;
		seekBar = null;

		// Also clears startProgressWhenReady, so a returning activity does not restart the spinner
		// on its own.
		stopRefreshAnimation();
	}

	@Override
	public void onDestroy()
	{
		// A running metadata task is cancelled so its callback can't post into a destroyed
		// activity.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		// The pending item and the service reference are released together with the activity.
		trackInfoItem = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the activity is being kept across a configuration change; onPause resets it.
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * @param savedInstanceState -
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		// The item is written only while a fetch is pending, so on restore getParcelable returns
		// null when there was none.
		if (trackInfoItem != null)
			savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
		// lastBadHtml is kept so isNewHtml can still skip a URI recorded as bad after recreation.
		savedInstanceState.putString("LastBad7Html", lastBadHtml);

		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog view only while it is showing; otherwise
		// no offset is saved and restore falls back to 0.
		if (showingTrackInfo && (trackInfoView != null))
		{
			View v = trackInfoView.findViewById(R.id.scrollview);
			if (v != null)
			{
				trackInfoScrollY = v.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		// The text fields are saved even when no dialog is open, so a later onPrepareDialog after
		// recreation has the same content.
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		// Saving these flags lets onCreate and onCreateOptionsMenu rebuild the refresh item and
		// its spinner after rotation.
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * @param savedInstanceState -
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	// ----------------------------------------------------------------------------------------------

	/**
	 * Asks the playlist manager to expand the built-in playlist and starts the
	 * refresh animation.
	 */
	private void expandPlaylist()
	{
		// Fire off the Intent service
		Intent advanceIntent = new Intent("com.mivorio.dev540689.app529331.Audio95299.PlaylistManager.action.EXPAND",
										  null, getApplicationContext(), Audio95299_PlaylistManager.class);
		// No tracks are added to this builder; the manager gets the track resources through the
		// resource-id extras below, and this playlist supplies folder, source, modes and id.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.folder = "Audio95299/playlist_29";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();
		// The template is handed over through a static setter before startService, so the manager
		// can read it when it handles the intent.
		Audio95299_PlaylistManager.setCurrentPlaylist(builder.build());

		// The four resource ids must refer to arrays of equal order and length, as the resource
		// path in onCreate uses the same four arrays.
		advanceIntent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.FILES_RES_ID", R.array.Audio95299_track_files);
		advanceIntent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio95299_track_titles);
		advanceIntent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio95299_track_descriptions);
		advanceIntent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio95299_track_types);
		advanceIntent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.FILENAME", "Audio95299_playlist.json");
		// SAVE_AFTER_EXPANDING asks the manager to write Audio95299_playlist.json when done;
		// PLAYLIST_EXPANDED then reaches PlaylistManagerReceiver.
		advanceIntent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		
		// Started as a service rather than run here, so the expansion continues while the activity
		// is stopped; onRestart checks for an EXPANDED status it missed.
		startService(advanceIntent);
		
		// The spinner stops on PLAYLIST_EXPANDED or on an ERROR broadcast with ERROR_EXPANDING.
		startRefreshAnimation();
	}

	/**
	 * Called when activity creates the list or updates the list from a
	 * playlist manager import.
	 */
	private void refreshList()
	{
		// Called from onCreate before the view may be ready and from receivers after onStop, so a
		// missing list view simply skips the update.
		if (recyclerView == null)
			return;
		
		// The first call creates the adapter with this activity as click and context-menu
		// listener; later calls only swap in the new playlist.
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
														playlist,
														R.layout.audio_list_row_audio95299));
		}
		else
		{
			// The existing adapter is reused, so swapping the playlist does not recreate the list.
			final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		// The list scrolls to the row saved in onPause or before a refresh, with 0 if nothing was
		// saved.
		restoreListPosition();

		// If the track to be played is not originating in the same playlist, restart
		// playback.
		if ((playlist != null) && (audioService != null))
		{
			// An explicit auto-play track wins over initial playback; either way playback starts
			// only if the service is stopped, or is paused on a different playlist.
			if (autoPlayTrack >= 0)
			{
				// Example: the service is paused on this same playlist, so playingHere is true and
				// the paused track is left alone instead of being restarted.
				final boolean playingHere = playlist.isSamePlaylist(audioService.getPlaylist());
				// A stopped service plays the track; a service that is playing anything is not
				// interrupted.
				if (audioService.isStopped() || (audioService.isPaused() && !playingHere))
					playTrackAt(autoPlayTrack);
				autoPlayTrack = -1;
			}
			else if (initialLoad)
			{
				// Start playing the first track
				final boolean playingHere = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playingHere))
					playTrackAt(0);
			}
			else
				return;

			// Reached only after one of the two autoplay branches, so initial playback is
			// attempted at most once per fresh create; an unbound service leaves it for
			// onServiceConnected.
			initialLoad = false;
		}
	}

	// ----------------------------------------------------------------------------------------------

	@Override
	public final void onItemClick(final int position)
	{
		// Negative positions, such as RecyclerView.NO_POSITION from a row being removed, are
		// ignored.
		if (position < 0)
			return;
		
		// A tap always plays the tapped row, whatever the service is doing.
		playTrackAt(position);

		// Android Analytics - Note User Interaction
		getEventPrefix();
		getActivityTitleForAnalytics();
		// Play events from taps, context menu and play button are all recorded with the same
		// category, action and label.
		Analytics.trackEvent("Audio", "Play", "Audio95299");
	}

	/**
	 * @param index - array index of track on which to perform operation
	 */
	private void playTrackAt(int index)
	{
		// The current index is set even when the service isn't bound yet, so the play button and
		// onServiceConnected find the right track.
		if (playlist != null)
			playlist.setCurrentIndex(index);
		
		// The track is fetched through the adapter, so index must be an adapter position; with no
		// item or no bound service nothing is sent.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
		// Both the item and a bound service are needed; otherwise only the playlist's current
		// index has changed.
		if ((item != null) && (audioService != null))
		{
			// Copy the playlist to the service.
			audioService.setPlaylist(playlist);
			// The service gets player type 0 and caching disabled for every track played from this
			// activity.
			audioService.playerType = 0;
			// Caching is turned off before each play request coming from this screen.
			audioService.setCachingEnabled(false);

			// Start service and remember to bind
			Intent intent = new Intent(audioService.getPlayAction(),
									   null, this, audioService.getClass());
			// The service plays the index carried in TRACK_INDEX within the playlist just handed
			// to it.
			intent.putExtra("com.mivorio.dev540689.app529331.extra.TRACK_INDEX", index);
			// Starting the service, not only binding it, keeps playback running after onStop
			// unbinds.
			startService(intent);
			// Clearing titleView makes the next updateSeekBar refresh the title from the service's
			// now-playing text.
			titleView = null;
			// When not bound yet, onServiceConnected refreshes the UI; when bound, the seek bar is
			// updated now.
			if (!serviceBound)
			{
				bindPending = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			}
			else
				updateSeekBar();
		}
	}
	
	//----------------------------------------------------------------------------------------------

	private SharedPreferences getPrefs()
	{
		// This file holds the repeat and shuffle modes; the list position goes to the separate
		// per-activity file from getPreferences.
		return getSharedPreferences("com.mivorio.dev540689.app529331.AudioActivity", MODE_PRIVATE);
	}

	/**
	 *
	 * @param repeatMode -
	 * @param toastString - If non-null, This string is used for the Toast.
	 */
	private void setRepeatMode(final RepeatMode repeatMode, final String toastString)
	{
		// The field is copied into a local so a disconnect during this method can't change which
		// service object gets used.
		AudioService svc = audioService;
		if (svc != null)
			svc.setRepeatMode(repeatMode);
		
		Playlist localPlaylist = playlist;
		if (localPlaylist != null)
			localPlaylist.repeatMode = repeatMode;
		
		// The indicator is updated even without a playlist or service, so the button reflects the
		// choice right away.
		updateRepeatIndicator(repeatMode);

		// Save mode in Preferences. We don't necessarily have a playlist yet.
		SharedPreferences sp = getPrefs();
		if (sp != null)
		{
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null)
			{
				// Stored by enum name and read back with valueOf, so renaming a RepeatMode
				// constant makes old stored values unreadable.
				editor.putString("REPEAT_MODE", repeatMode.name());
				// commit writes synchronously, so the following getRepeatMode calls already see
				// the new value.
				editor.commit();
			}
		}
		
		// An empty or null toast string means "silent"; the menu paths pass null and the indicator
		// button passes a message.
		if ((toastString != null) && (toastString.length() > 0))
			showToast(toastString);
	}

	/**
	 *
	 * @param shuffleMode -
	 * @param toastString - If non-null, This string is used for the Toast.
	 */
	private void setShuffleMode(final ShuffleMode shuffleMode, final String toastString)
	{
		// Fix up list
		Playlist localPlaylist = playlist;
		// Choosing SHUFFLE reshuffles the local list each time; SEQUENTIAL only changes the mode
		// field here.
		if (localPlaylist != null)
		{
			localPlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE)
				localPlaylist.shuffle();
		}
		
		// Propagate to service
		AudioService svc = audioService;
		// Without a bound service or a playlist in it, only the local playlist and preferences
		// change.
		Playlist svcPlaylist = (svc != null) ? svc.getPlaylist() : null;
		if (svcPlaylist != null)
		{
			svcPlaylist.shuffleMode = shuffleMode;
			// The service's list is reshuffled only when its order differs from the local one;
			// when both fields point to one shared object, the shuffle above already applied and
			// it is not shuffled twice.
			if (shuffleMode == ShuffleMode.SHUFFLE && (localPlaylist != null ? !svcPlaylist.hasSameOrder(localPlaylist) : true))
				svcPlaylist.shuffle();
		}
		
		// The indicator changes before the preference is written, so the UI responds even if
		// storage is slow.
		updateShuffleIndicator(shuffleMode);

		// Save mode in Preferences. We don't necessarily have a playlist yet.
		SharedPreferences sp = getPrefs();
		if (sp != null)
		{
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		
		if ((toastString != null) && (toastString.length() > 0))
			showToast(toastString);
	}

	/**
	 * @return repeat mode
	 */
	private RepeatMode getRepeatMode()
	{
		// Playlist not guaranteed to be loaded yet
		RepeatMode savedMode = loadRepeatMode();
		// Precedence is the stored preference, then the playlist, then the service, then OFF;
		// loadRepeatMode itself returns OFF when nothing was stored.
		RepeatMode rm = (savedMode != null) ? savedMode : ((playlist != null) ? playlist.repeatMode : ((audioService != null) ? audioService.getRepeatMode() : RepeatMode.OFF));
		
		return rm;
	}
	
	/**
	 * @return shuffle mode
	 */
	private ShuffleMode getShuffleMode()
	{
		ShuffleMode savedMode = loadShuffleMode();
		// Same precedence as getRepeatMode, with SEQUENTIAL as the final default and as the
		// default of loadShuffleMode.
		ShuffleMode sm = (savedMode != null) ? savedMode : ((playlist != null) ? playlist.shuffleMode : ((audioService != null) ? audioService.getShuffleMode() : ShuffleMode.SEQUENTIAL));
		
		return sm;
	}

	/**
	 * @return - setting restored from preferences (or null)
	 */
	private RepeatMode loadRepeatMode()
	{
		RepeatMode rm = null;
		SharedPreferences sp = getPrefs();
		// The stored name is parsed with valueOf, and a missing key yields the default name, so
		// this returns null only when getPrefs does.
		if (sp != null)
			rm = RepeatMode.valueOf(sp.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		
		return rm;
	}
	
	/**
	 * @return setting restored from preferences (or null)
	 */
	private ShuffleMode loadShuffleMode()
	{
		ShuffleMode sm = null;
		SharedPreferences sp = getPrefs();
		if (sp != null)
			sm = ShuffleMode.valueOf(sp.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
		
		return sm;
	}


	//----------------------------------------------------------------------------------------------

	private void restoreListPosition()
	{
		// Restore list position from local preferences
		SharedPreferences pPrefs = getPreferences(MODE_PRIVATE);
		if (pPrefs != null)
		{
			// A missing key gives 0, which scrolls to the top of the list.
			int position = pPrefs.getInt("listIndex", 0);
			// scrollToPosition moves the given row into view without animation.
			if (layoutManager != null)
				layoutManager.scrollToPosition(position);
		}
	}

	private void saveListPosition()
	{
		// Save list position to local preferences
		if (layoutManager != null)
		{
			// Only a fully visible row counts; if none is, such as while mid-scroll over a tall
			// row, the position becomes 0.
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == RecyclerView.NO_POSITION)
				position = 0;
		
			SharedPreferences pPrefs = getPreferences(MODE_PRIVATE);
			if (pPrefs != null)
			{
				SharedPreferences.Editor editor = pPrefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", position);
					if (playlist != null)
					{
						// Playback state and current index are written to the same per-activity
						// preferences, only when a playlist exists.
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	//----------------------------------------------------------------------------------------------

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu items for use in the action bar
		MenuInflater inflater = getMenuInflater();
		// The share and refresh entries are then kept or removed according to the flags below.
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// When sharing is on, the share item is pinned to the action bar with its icon; otherwise
		// it is removed from the menu.
		if (shareMenuEnabled)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);
		
		// refreshItem is kept only when the refresh action is wanted, and startRefreshAnimation
		// and stopRefreshAnimation act through it.
		if (needRefreshAction)
		{
			refreshItem = menu.findItem(R.id.refresh);
			// A refresh started before the menu existed set startProgressWhenReady; the spinner
			// starts now that the item is available.
			if (startProgressWhenReady)
				startRefreshAnimation();
		}
		else
		{
			// Remove the refresh button
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu)
	{
		MenuItem menuItem;
		
		menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null)
		{
			SubMenu submenu = menuItem.getSubMenu();
			if (submenu != null)
			{
				ShuffleMode sm = getShuffleMode();
				// Every mode other than SEQUENTIAL checks the "on" item.
				int shuffleItemId = (sm == ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem shuffleItem = submenu.findItem(shuffleItemId);
				if (shuffleItem != null)
					shuffleItem.setChecked(true);
			}
		}
		
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null)
		{
			SubMenu submenu = menuItem.getSubMenu();
			if (submenu != null)
			{
				RepeatMode rm = getRepeatMode();
				int repeatItemId = R.id.repeat_mode_off;
				// OFF and any unknown mode leave the "off" item checked.
				switch (rm)
				{
				case ONE_TRACK:
					repeatItemId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					repeatItemId = R.id.repeat_mode_all;
					break;
				default:
					break;
				}

				MenuItem repeatItem = submenu.findItem(repeatItemId);
				if (repeatItem != null)
					repeatItem.setChecked(true);
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * @param item - The option menu item, typically, so we can dispatch to its handler.
	 * @return -
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		
		// handled decides whether the item also goes to the base class at the end.
		switch (item.getItemId())
		{
			case R.id.goto_current_track:
				// This item only shows the "no current track" message.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.refresh:
			{
				// The list position is saved first so the refreshList that follows the expansion
				// scrolls back to the same row.
				saveListPosition();
				
				// Expand
				expandPlaylist();

				// Android Analytics - Note User Interaction
				getEventPrefix();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Audio", "Refresh", "Audio95299");
				
				handled = true;
				break;
			}

			case R.id.share:
			{
				// The text comes from the service's now-playing title when it has a track, else
				// from the playlist's current item, else a fallback with the app name.
				String sharedText = "";

				// If a track is loaded in the service...
				AudioService svc = audioService;
				// A service holding a track from another playlist is still used as the source of
				// the shared title.
				if ((svc != null) && svc.hasTrack())
				{
					// Get the now playing title.
					String title = svc.getNowPlayingText();
					// The "no track" placeholder is not shared as a title. Example: now-playing
					// "Song" becomes listening_to("Song").
					if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track)))
						sharedText = getString(R.string.listening_to, title);

					// Add the URL of the current track if it should be shown.
					AudioItem ai = svc.getCurrentItem();
					if ((ai != null) && ai.showsUrl())
					{
						if (sharedText.length() > 0)
							sharedText += " ";
						sharedText += ai.uri;
					}
				}
				else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
					sharedText = buildNowPlayingText(playlist.getCurrentItem());

				// An empty result falls back to "listening to <app name>".
				if (sharedText.length() == 0)
					sharedText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, sharedText);
				startActivity(shareIntent);

				handled = true;
				break;
			}

			// The shuffle items don't set handled, so the base class also receives them.
			case R.id.shuffle_mode_off:
				setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				break;
			
			case R.id.shuffle_mode_on:
				setShuffleMode(ShuffleMode.SHUFFLE, null);
				break;

			case R.id.repeat_mode_all:
				// The repeat items act only while a playlist exists; otherwise the base class gets
				// the item.
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.stop:
				// Stop goes through startService with the service's stop action, so the service
				// handles it as a command.
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				handled = true;
				break;

			default:
				break;
		}
		
		// Unhandled items, and the shuffle items, fall through to the base class.
		return handled ? true : super.onOptionsItemSelected(item);
	}
	
	/**
	 * @return - true if the service is playing this activity's playlist
	 */
	private boolean isPlayingPlaylist()
	{
		// Gates the receivers, seek bar and transport buttons: they talk to the service only while
		// it plays this activity's playlist.
		return
			(audioService != null) &&
				(playlist != null) &&
				playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
	/**
	 * Each context action has its own group id, and the item id carries the list position; RT, NS
	 * and AS also serve as permission request codes and pendingPermissionType values.
	 */
	private static final int RT_GROUP_ID = 1;
	private static final int NS_GROUP_ID = 2;
	private static final int AS_GROUP_ID = 3;
	private static final int SH_GROUP_ID = 4;
	private static final int TI_GROUP_ID = 6;
	private static final int CA_GROUP_ID = 11;
	private static final int CD_GROUP_ID = 12;
	private static final int CN_GROUP_ID = 13;
	private static final int PU_GROUP_ID = 14;
	private static final int PS_GROUP_ID = 15;
	private static final int PP_GROUP_ID = 16;
	private static final int PLS_GROUP_ID = 17;
	private static final int PN_GROUP_ID = 18;
	private static final int PUL_GROUP_ID = 19;

	/**
	 * @param menu -
	 * @param position -
	 */
	@Override
	public final void onCreateContextMenu(final ContextMenu menu, final int position)
	{
		// A missing playlist or an out-of-range row gives an empty menu.
		if ((playlist == null) || !playlist.isValidIndex(position))
			return;

		AudioItem audioItem = playlist.getItem(position);
		if (audioItem != null)
		{
			menu.setHeaderTitle(audioItem.title);

			// The row position is the item id, so onContextItemSelected gets the track back from
			// getItemId.
			menu.add(TI_GROUP_ID, position, 0, R.string.audio_context_menu_track_info);
		}
		else
			menu.setHeaderTitle(R.string.audio_context_menu_title);

		// Does this device support phone calls?
		if (ringtoneEnabled && hasPhoneService())
			menu.add(RT_GROUP_ID, position, 0, R.string.audio_context_menu_ringtone);

		// Notification, alarm and share entries depend only on their flags; ringtone also needs a
		// phone radio.
		if (notificationEnabled)
			menu.add(NS_GROUP_ID, position, 0, R.string.audio_context_menu_notification_sound);

		if (alarmEnabled)
			menu.add(AS_GROUP_ID, position, 0, R.string.audio_context_menu_alarm_sound);

		if (shareEnabled)
			menu.add(SH_GROUP_ID, position, 0, R.string.audio_context_menu_share);
	}

	/**
	 * @param item -
	 * @return -
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The position is read from the item id set in onCreateContextMenu; -1 means the item did
		// not come from that menu.
		int position = item.getItemId();
		if (position == -1)
			return super.onContextItemSelected(item);

		boolean handled = false;
		// The group id chooses the action, and the position picks the track.
		switch (item.getGroupId())
		{
		case RT_GROUP_ID:
			if (ringtoneEnabled)
			{
				// Writing system settings is checked first; if it is missing, the settings screen
				// is shown and onActivityResult continues with the storage permission.
				if (canWriteSettings())
					ensureStoragePermission(RT_GROUP_ID, position);
				else
					ensureWriteSettingsPermission(RT_GROUP_ID, position);
				handled = true;
			}
			break;

		// Notification/alarm
		case NS_GROUP_ID:
			if (notificationEnabled)
			{
				if (canWriteSettings())
					ensureStoragePermission(NS_GROUP_ID, position);
				else
					ensureWriteSettingsPermission(NS_GROUP_ID, position);
				handled = true;
			}
			break;

		case AS_GROUP_ID:
			if (alarmEnabled)
			{
				if (canWriteSettings())
					ensureStoragePermission(AS_GROUP_ID, position);
				else
					ensureWriteSettingsPermission(AS_GROUP_ID, position);
				handled = true;
			}
			break;

		case SH_GROUP_ID:
			// Share
			if (shareEnabled)
			{
				// intent stays null on error, so after the toast no activity is started.
				Intent intent = null;
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null)
					{
						String shareString = buildNowPlayingText(audioItem);
						if (shareString.length() == 0)
							shareString = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));

						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, shareString);
					}
					else
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

				if (intent != null)
					startActivity(intent);
				handled = true;
			}
			break;

		case CA_GROUP_ID:
			// Downloads the track and then plays it: the cache service fires surrogatePI when
			// done, which starts AudioService with this track and playlist.
			if (playlist != null)
			{
				// Download the track through the cache service and play it when done.
				AudioItem audioItem = playlist.getItem(position);
				if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
				{
					// The request code comes from IdGenerator so each PendingIntent is distinct
					// and doesn't replace an earlier one with matching intent data.
					int moot = IdGenerator.next();
					Playlist localPlaylist = playlist;
					final String trackTitle = audioItem.title;
					// The play intent carries the track index, player type 0, the playlist id and
					// the manager prefix, so the service can find this playlist after the
					// download.
					Intent surrogateIntent = new Intent("com.mivorio.dev540689.app529331.audio.action.PLAY", null, this, AudioService.class);
					surrogateIntent.putExtra("com.mivorio.dev540689.app529331.extra.TRACK_INDEX", position);
					surrogateIntent.putExtra("com.mivorio.dev540689.app529331.extra.PLAYER_TYPE", 0);
					if (localPlaylist != null)
						surrogateIntent.putExtra("com.mivorio.dev540689.app529331.extra.PLAYLIST_ID", localPlaylist.id);
					// The prefix and the load PendingIntent below let the service reload
					// Audio95299_playlist.json if it has no matching playlist.
					surrogateIntent.putExtra("com.mivorio.dev540689.app529331.extra.PLAYLIST_MANAGER_PREFIX", Audio95299_PlaylistManager.getPrefix());
					if ((trackTitle != null) && !trackTitle.isEmpty())
						surrogateIntent.putExtra("com.mivorio.dev540689.app529331.extra.TITLE", trackTitle);

					// Add playlist load PendingIntent
					Intent plActionIntent = Audio95299_PlaylistManager.createLoadIntent(this, "Audio95299_playlist.json");
					// A second IdGenerator value keeps the load PendingIntent separate from the
					// play one.
					surrogateIntent.putExtra("com.mivorio.dev540689.app529331.extra.PLAYLIST_LOAD_INTENT",
											 PendingIntent.getService(this, IdGenerator.next(), plActionIntent, 0));

					// Flags 0 create or reuse the PendingIntent without cancel or update
					// semantics.
					final PendingIntent surrogatePI = PendingIntent.getService(this, moot, surrogateIntent, 0);
					if (surrogatePI != null)
					{
						// A bound cache service takes the request directly; otherwise
						// AudioCacheService is started with the same PendingIntent as its autoplay
						// intent.
						if (cacheService != null)
						{
							cacheService.startDownload(audioItem.uri, false, true, surrogatePI);
						}
						else
						{
							// Start the cache service with the download request
							Intent intent = new Intent("com.mivorio.dev540689.app529331.AudioCache.action.DOWNLOAD", null,
													   getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev540689.app529331.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.mivorio.dev540689.app529331.extra.AUTOPLAY", true);
							intent.putExtra("com.mivorio.dev540689.app529331.extra.AUTOPLAY_INTENT", surrogatePI);
							startService(intent);
						}

						// Android Analytics - Note User Interaction
						getEventPrefix();
						getActivityTitleForAnalytics();
						Analytics.trackEvent("Audio", "Play", "Audio95299");
					}
					else
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
				}
			}
			// The item counts as handled even when the track can't be downloaded, so no other
			// handler gets it.
			handled = true;
			break;

		case CD_GROUP_ID:
			// Same download path as above but without autoplay; live streams and non-downloadable
			// items are skipped.
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(position);

				if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
				{
					if (cacheService != null)
					{
						cacheService.downloadFile(audioItem.uri);
					}
					else
					{
						// Start the cache service with the download request
						Intent intent = new Intent("com.mivorio.dev540689.app529331.AudioCache.action.DOWNLOAD", null,
												   getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev540689.app529331.extra.FROM_URI", audioItem.uri);
						intent.putExtra("com.mivorio.dev540689.app529331.extra.AUTOPLAY", false);
						startService(intent);
					}
				}
			}
			handled = true;
			break;

		case CN_GROUP_ID:
			// Cancelling needs a bound cache service; with none bound nothing happens.
			if ((playlist != null) && (cacheService != null))
			{
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null)
					cacheService.cancelDownload(audioItem.uri);
			}
			handled = true;
			break;

		// Both PU and PS play the chosen track the same way as a row tap.
		case PU_GROUP_ID:
			playTrackAt(position);

			// Android Analytics - Note User Interaction
			getEventPrefix();
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Audio", "Play", "Audio95299");

			handled = true;
			break;

		case PS_GROUP_ID:
			playTrackAt(position);
			
			// Android Analytics - Note User Interaction
			getEventPrefix();
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Audio", "Play", "Audio95299");

			handled = true;
			break;

		case PP_GROUP_ID:
			// Pause
			if ((audioService != null) && (playlist != null))
			{
				// Pause is sent only if the row is the current track of the playlist the service
				// is playing.
				final boolean currentItem = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
				if (currentItem)
				{
					audioService.playerType = 0;
					audioService.setCachingEnabled(false);
					
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			}
			handled = true;
			break;

		case PLS_GROUP_ID:
			// Stop
			if ((audioService != null) && (playlist != null))
			{
				// Stop applies under the same rule as pause: the row must be the service's current
				// track in this playlist.
				final boolean currentItem = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
				if (currentItem)
				{
					audioService.playerType = 0;
					audioService.setCachingEnabled(false);

					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
			handled = true;
			break;

		case PN_GROUP_ID:
			// Rewind the track to its start
			if ((audioService != null) && (playlist != null))
			{
				// For the current track, playback jumps to 0 and the stored progress is reset; for
				// any other track only the stored progress is reset.
				final boolean currentItem = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);

				if (currentItem)
				{
					audioService.playerType = 0;
					audioService.setCachingEnabled(false);

					audioService.seekTo(0);

					if (cacheService != null)
						cacheService.setItemProgress(playlist.getItemUri(position), 0);

					handled = true;
				}
				else if (cacheService != null)
				{
					cacheService.setItemProgress(playlist.getItemUri(position), 0);

					handled = true;
				}

				// The rows are redrawn only if a seek or progress reset actually took place.
				if (handled)
				{
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
			break;

		case PUL_GROUP_ID:
			// Remove the track from the cache
			if (playlist != null)
			{
				// The cached file is deleted through the bound service, or by starting
				// AudioCacheService with a DELETE intent.
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null)
				{
					if (cacheService != null)
					{
						cacheService.deleteCachedFile(audioItem.uri);
					}
					else
					{
						Intent intent = new Intent("com.mivorio.dev540689.app529331.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev540689.app529331.extra.FROM_URI", audioItem.uri);
						startService(intent);
					}
				}
			}
			handled = true;
			break;

		// Track info support
		case TI_GROUP_ID:
			// Show the progress dialog, which starts the task getting the metadata
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null)
				{
					// The item is stored before showDialog because onPrepareDialog for GET_INFO
					// reads trackInfoItem to start the metadata task.
					trackInfoItem = audioItem;
					// The progress dialog's onPrepareDialog starts the task, so the fetch begins
					// when the dialog is shown.
					showDialog(ENTERTAINMENT_DIALOG_ID_GET_INFO);
				}
			}
			handled = true;
			break;

		default:
			return super.onContextItemSelected(item);
		}
		
		// Every group matched above returns true, even where handled stayed false.
		return true;
	}


	//----------------------------------------------------------------------------------------------

	/**
	 * Ensure that we have access to external storage before setting a track as a sound.
	 * @param action -
	 * @param position -
	 */
	private void ensureStoragePermission(final int action, final int position)
	{
		// The action and track are stored because the permission answer arrives later in
		// onRequestPermissionsResult or a dialog callback.
		pendingPermissionType = action;
		pendingTrackIndex = position;
		// WRITE_EXTERNAL_STORAGE is requested, using the action value as the request code so the
		// result maps back to the sound type.
		final String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;

		// If the permission is already granted, the sound is set at once in the else branch below.
		if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
		{
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
			{
				// When Android asks for an explanation, the request is made only after the user
				// confirms the dialog.
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_POSITIVE:
									// The stored pendingPermissionType is used as request code,
									// which equals the action passed to this method.
									ActivityCompat.requestPermissions(Audio95299.this,
																	  new String[]{permission},
																	  pendingPermissionType);
									break;

								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingPermissionType = -1;
									pendingTrackIndex = -1;
									break;
							}
						}
					}
					,
											  new DialogInterface.OnCancelListener()
											  {
												  @Override
												  public void onCancel(DialogInterface dialog)
												  {
													  // Cancelling the dialog drops the pending request,
													  // just as the negative button does.
													  pendingPermissionType = -1;
													  pendingTrackIndex = -1;
												  }
											  });
			}
			else
			{
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
												  new String[]{permission},
												  action);
			}
		}
		else
		{
			// We already have the permission
			switch (action)
			{
				// Each group maps to a RingtoneManager type; any other action value does nothing.
				case RT_GROUP_ID:
					setTrackAsSound(position, RingtoneManager.TYPE_RINGTONE);
					break;

				case NS_GROUP_ID:
					setTrackAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case AS_GROUP_ID:
					setTrackAsSound(position, RingtoneManager.TYPE_ALARM);
					break;
			}

			// The pending pair is reset after the direct path so a later settings result can't
			// repeat the action.
			pendingPermissionType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * @param message - What to display
	 * @param onClickListener - Determines user's choice
	 * @param onCancelListener - Work to do if dialog cancelled
	 */
	private void showPermissionDialog(final String message,
									  final DialogInterface.OnClickListener onClickListener,
									  final DialogInterface.OnCancelListener onCancelListener)
	{
		// One click listener serves both buttons, which it tells apart by the "which" argument.
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, onClickListener)
			.setNegativeButton(android.R.string.cancel, onClickListener)
			.setOnCancelListener(onCancelListener)
			.create()
			.show();
	}

	/**
	 * @param requestCode -
	 * @param permissions -
	 * @param grantResults -
	 */
	@Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // The request code is the group id passed to requestPermissions; an empty result array, as
        // on a cancelled request, sets nothing.
        switch (requestCode)
        {
            case RT_GROUP_ID:
            {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

			case NS_GROUP_ID:
			{
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}

			case AS_GROUP_ID:
			{
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

		// The pending pair is cleared after every result, whatever the request code.
		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Ask the user to grant the permission to modify system settings.
	 * @param action -
	 * @param position -
	 */
	private void ensureWriteSettingsPermission(final int action, final int position)
	{
		// Stored so onActivityResult can continue the request after the system settings screen
		// closes.
		pendingPermissionType = action;
		pendingTrackIndex = position;

		// Show a dialog briefly describing why we need this permission
		showPermissionDialog
			(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
						case DialogInterface.BUTTON_POSITIVE:
							{
								// Opens the system screen where the user allows this package to
								// modify system settings.
								Intent manageIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// The package URI makes the settings screen open on this app's own
								// entry.
								manageIntent.setData(Uri.parse("package:com.mivorio.dev540689.app529331"));
								// The result returns to onActivityResult under
								// ACTIVITY_REQUEST_CODE_OVERLAY_PERMISSION.
								startActivityForResult(manageIntent, ACTIVITY_REQUEST_CODE_OVERLAY_PERMISSION);
							}
							break;

						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingPermissionType = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
					}
				}
			);
	}

	/**
	 * @return - true if running on pre-Marshmallow, or Settings.System.canWrite() returns true
	 */
	private boolean canWriteSettings()
	{
		// Below Android M (API 23) there is no runtime check for this, so writing settings is
		// taken as allowed.
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
	}
	
	// ----------------------------------------------------------------------------------------------
	
	// Track info support methods

	private void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo)
	{
		// The task is done; forget it and its item
		trackInfoTask = null;
		// Task and item are cleared on the calling thread before posting, so a later GET_INFO does
		// not see a finished fetch.
		trackInfoItem = null;

		// UI work is posted to the handler created with the activity, which runs it on the main
		// thread.
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// Remove progress dialog
		            removeDialog(ENTERTAINMENT_DIALOG_ID_GET_INFO);

					// The test compares references, so only the shared empty instance counts as
					// "no Shoutcast info".
					if ((shoutcastInfo != null) && (shoutcastInfo != ShoutcastInfo.empty()))
					{
						// The line separator comes from the system property.
						String lineSep = System.getProperty("line.separator");

						// With a song title, the text is the item title, two line separators, then
						// the song; for example "Station\n\nSong".
						if (shoutcastInfo.getSongTitle().length() > 0)
							trackInfoTitle = audioItem.title + lineSep + lineSep + shoutcastInfo.getSongTitle();
						else
							trackInfoTitle = audioItem.title;

						// Status 0 shows the offline text and any other value the online text,
						// followed by listener counts, peak, maximum and bitrate on separate
						// lines.
						trackInfoShoutcast = getString((shoutcastInfo.status == 0) ?
														   R.string.metadata_status_offline :
														   R.string.metadata_status_online) +
							lineSep +
							getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) +
							lineSep +
							getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) +
							lineSep +
							getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) +
							lineSep +
							getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
					}
					else
					{
						trackInfoTitle = audioItem.title;
						trackInfoShoutcast = "";
					}

					// Artist, album and year are blanked, so onPrepareDialog hides those sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";

					// The description comes from the item itself, and the scroll is reset to the
					// top for the new content.
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;

					// Display results
					showingTrackInfo = true;
					// showingTrackInfo is set first because onPrepareDialog fills the views only
					// while it is true.
					showDialog(ENTERTAINMENT_DIALOG_ID_TRACK_INFO);

					isNewHtml(audioItem.uri);
				}
			});
		}
	}

	/**
	 * Static wrapper so code holding an activity reference can show the result without reaching
	 * private members.
	 */
	static void showTrackInfo(Audio95299 activity, AudioItem audioItem, ShoutcastInfo shoutcastInfo)
	{
		activity.showTrackInfo(audioItem, shoutcastInfo);
	}

	/**
	 * Resets the dialog's scroll offset and returns 0, the new value.
	 */
	static int resetTrackInfoScroll(Audio95299 activity)
	{
		activity.trackInfoScrollY = 0;
		return 0;
	}

	/**
	 * Drops the pending metadata item and returns null, the new value.
	 */
	static AudioItem clearPendingTrackItem(Audio95299 activity)
	{
		activity.trackInfoItem = null;
		return null;
	}

	/**
	 * Forgets the running metadata task and returns null, the new value.
	 */
	static TrackInfoTask clearTrackInfoTask(Audio95299 activity)
	{
		activity.trackInfoTask = null;
		return null;
	}
	
	/**
	 * @param html -
	 * @return -
	 */
	private boolean isNewHtml(final String html)
	{
		// A null URI is never new; a URI equal to lastBadHtml makes onPrepareDialog skip the
		// remote fetch and show what it has.
		return (html != null) && !html.equals(lastBadHtml);
	}

	@Override
	protected Dialog onCreateDialog(final int id)
	{
		Dialog dialog = null;

		switch (id)
		{
		case ENTERTAINMENT_DIALOG_ID_TRACK_INFO:
		{
				LayoutInflater trackInfoInflater = LayoutInflater.from(this);
				// The inflated view is kept in trackInfoView because onPrepareDialog fills it and
				// onSaveInstanceState reads its scroll position.
				trackInfoView =
					trackInfoInflater.inflate(R.layout.audio_track_info, null);
				
				// The dialog is created once and reused; onPrepareDialog refreshes its contents
				// each time it is shown.
				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton
						(android.R.string.ok,
						 new DialogInterface.OnClickListener()
						 {
							 @Override
							 public void onClick(DialogInterface dialog, int whichButton)
							 {
								 // OK and cancel both clear the flag, so a closed dialog is not
								 // reopened after a configuration change.
								 showingTrackInfo = false;
							 }
						 }
						)
					.setOnCancelListener
						(
						 new DialogInterface.OnCancelListener()
						 {
							 @Override
							 public void onCancel(DialogInterface dialog)
							 {
								 showingTrackInfo = false;
							 }
						 }
						)
					 .create();
			}
			break;

		case ENTERTAINMENT_DIALOG_ID_GET_INFO:
			{
				ProgressDialog progressDialog =
					new ProgressDialog(this);
				// An indeterminate spinner, since the tasks report no progress.
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);

				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancel stops the task, clears the item and removes the dialog, so the
						// next request builds a new progress dialog.
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;

							trackInfoItem = null;

							// removeDialog drops the cached instance rather than only dismissing
							// it.
							removeDialog(ENTERTAINMENT_DIALOG_ID_GET_INFO);
						}
					}
				});

				dialog = progressDialog;
			}
			break;


		default:
			// Other dialog ids are left to the base class.
			dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(final int dialogId, final Dialog dialog)
	{
		// The base class prepares first; the code below then fills in this activity's dialogs.
		super.onPrepareDialog(dialogId, dialog);

		// Each section's heading, rule and text are shown only when its field is non-empty, and
		// set to GONE otherwise.
		if (dialogId == ENTERTAINMENT_DIALOG_ID_TRACK_INFO)
		{
			// Without the flag or the inflated view there is nothing to fill.
			if (!showingTrackInfo || (trackInfoView == null))
				return;

			TextView tv;
			View heading;
			View rule;

			tv = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (tv != null)
			{
				// An empty or null title shows the "no title" text instead.
				if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
					tv.setText(trackInfoTitle);
				else
					tv.setText(getString(R.string.track_has_no_title));
			}

			heading = trackInfoView.findViewById(R.id.artist_heading);
			rule = trackInfoView.findViewById(R.id.artist_line);
			tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
			if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
			{
				if (heading != null)
					heading.setVisibility(View.VISIBLE);
				if (rule != null)
					rule.setVisibility(View.VISIBLE);
				if (tv != null)
				{
					tv.setText(trackInfoArtist);
					tv.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (heading != null)
					heading.setVisibility(View.GONE);
				if (rule != null)
					rule.setVisibility(View.GONE);
				if (tv != null)
					tv.setVisibility(View.GONE);
			}

			heading = trackInfoView.findViewById(R.id.album_heading);
			rule = trackInfoView.findViewById(R.id.album_line);
			tv = (TextView) trackInfoView.findViewById(R.id.album_text);
			if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
			{
				if (heading != null)
					heading.setVisibility(View.VISIBLE);
				if (rule != null)
					rule.setVisibility(View.VISIBLE);
				if (tv != null)
				{
					tv.setText(trackInfoAlbum);
					tv.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (heading != null)
					heading.setVisibility(View.GONE);
				if (rule != null)
					rule.setVisibility(View.GONE);
				if (tv != null)
					tv.setVisibility(View.GONE);
			}

			heading = trackInfoView.findViewById(R.id.year_heading);
			rule = trackInfoView.findViewById(R.id.year_line);
			tv = (TextView) trackInfoView.findViewById(R.id.year_text);
			if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
			{
				if (heading != null)
					heading.setVisibility(View.VISIBLE);
				if (rule != null)
					rule.setVisibility(View.VISIBLE);
				if (tv != null)
				{
					tv.setText(trackInfoYear);
					tv.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (heading != null)
					heading.setVisibility(View.GONE);
				if (rule != null)
					rule.setVisibility(View.GONE);
				if (tv != null)
					tv.setVisibility(View.GONE);
			}

			heading = trackInfoView.findViewById(R.id.shoutcast_heading);
			rule = trackInfoView.findViewById(R.id.shoutcast_line);
			tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
			{
				if (heading != null)
					heading.setVisibility(View.VISIBLE);
				if (rule != null)
					rule.setVisibility(View.VISIBLE);
				if (tv != null)
				{
					tv.setText(trackInfoShoutcast);
					tv.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (heading != null)
					heading.setVisibility(View.GONE);
				if (rule != null)
					rule.setVisibility(View.GONE);
				if (tv != null)
					tv.setVisibility(View.GONE);
			}

			heading = trackInfoView.findViewById(R.id.description_heading);
			rule = trackInfoView.findViewById(R.id.description_line);
			tv = (TextView) trackInfoView.findViewById(R.id.description_text);
			if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
			{
				if (heading != null)
					heading.setVisibility(View.VISIBLE);
				if (rule != null)
					rule.setVisibility(View.VISIBLE);
				if (tv != null)
				{
					tv.setText(trackInfoDescription);
					tv.setVisibility(View.VISIBLE);

					// The scroll offset saved across recreation is applied only when a description
					// exists, since that section holds the scrollable text.
					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null)
					{
						// Posted so the scroll runs after the dialog has laid out the new text;
						// scrolling earlier would have no content height to move through.
						scrollView.post(new Runnable()
						{
							@Override
							public void run()
							{
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			}
			else
			{
				if (heading != null)
					heading.setVisibility(View.GONE);
				if (rule != null)
					rule.setVisibility(View.GONE);
				if (tv != null)
					tv.setVisibility(View.GONE);
			}
		}
		else if (dialogId == ENTERTAINMENT_DIALOG_ID_GET_INFO)
		{
			// The field is copied so a cancel during this method can't change which item is
			// fetched.
			final AudioItem localItem = trackInfoItem;
			// A null item, such as after the task finished and cleared it, posts the error
			// runnable instead of starting a task.
			if (localItem == null)
			{
				if (handler != null)
					handler.post(new Audio95299TrackInfoErrorRunnable(this));
			}
			else
			{
				// Live streams get Shoutcast metadata; other tracks are read from the asset or file.
				if (localItem.type.isLiveStream())
				{
					// For live streams the URI is the address handed to RemoteMetadataTask.
					String html = localItem.uri;
					// A URI recorded as bad is not fetched again; the dialog shows the item's own
					// data with empty Shoutcast info.
					if (isNewHtml(html))
					{
						trackInfoItem = localItem;

						// The listener holds the activity and item so the task's result can reach
						// showTrackInfo.
						Audio95299MetadataListener listener = new Audio95299MetadataListener(this, localItem);
						RemoteMetadataTask asyncTask = new RemoteMetadataTask(listener);
						trackInfoTask = asyncTask;
						asyncTask.execute(html);
					}
					else
					{
						// Show what we've got
						showTrackInfo(localItem, ShoutcastInfo.empty());
					}
				}
				else
				{
					// Set again because the fetch is now pending; showTrackInfo or the cancel
					// listener clears it.
					trackInfoItem = localItem;
					final Audio95299TrackInfoLoadedCallback listener = new Audio95299TrackInfoLoadedCallback(this, localItem);

					// Assets are read through a file descriptor from the AssetManager; other items
					// go to FileInfoTask by URI.
					if (localItem.isAsset())
					{
						AssetMetadataTask asyncTask = new AssetMetadataTask(listener);
						trackInfoTask = asyncTask;
						try
						{
							String filename;

							// The URI of an asset item is a file name relative to the playlist
							// folder.
							String file = localItem.uri;
							String folder = (playlist != null) ? playlist.folder : null;
							// Example: folder "Audio95299/playlist_29" and file "a.mp3" give
							// "Audio95299/playlist_29/a.mp3"; an empty or missing folder uses the
							// file name as is.
							if ((folder == null) || "".equals(folder))
								filename = file;
							else
								filename = folder + "/" + file;

							// open the file and pass this to the task
							AssetFileDescriptor afd = getAssets().openFd(filename);

							// The task gets the open descriptor, so the asset must exist when the
							// dialog is prepared.
							asyncTask.execute(afd);
						}
						catch (IOException e)
						{
							e.printStackTrace();
							// On a missing asset the pending state is cleared and a fallback
							// runnable is posted, so the progress dialog does not stay up.
							trackInfoTask = null;
							trackInfoItem = null;

							if (handler != null)
								handler.post(new Audio95299TrackInfoFallback(this, localItem));
						}
					}
					else
					{
						// Non-asset tracks pass their URI to FileInfoTask, which reports through
						// the same callback.
						FileInfoTask asyncTask = new FileInfoTask(listener);
						trackInfoTask = asyncTask;
						asyncTask.execute(localItem.uri);
					}
				}
			}
		}
	}

	/**
	 * @param requestCode - The integer request code originally supplied to
	 *                    startActivityForResult(), allowing you to identify who this
	 *                    result came from.
	 * @param resultCode  - The integer result code returned by the child activity
	 *                    through its setResult().
	 * @param intent      - An Intent, which can return result data to the caller (various
	 *                    data can be attached to Intent "extras").
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
        // Only the settings-permission round trip is handled here; every result also goes to
        // super.
        if (requestCode == ACTIVITY_REQUEST_CODE_OVERLAY_PERMISSION)
        {
            // The write permission is checked again because the user may have left the screen
            // without granting it.
            if (canWriteSettings())
            {
				// A valid pending pair continues with the storage step; if both are -1 nothing
				// happens.
				if ((pendingPermissionType != -1) && (pendingTrackIndex != -1))
				{
					ensureStoragePermission(pendingPermissionType, pendingTrackIndex);
				}
            }
            else
            {
                // If writing settings is still denied, the pending request is dropped.
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }

		// super runs for every request code, including the one handled above.
		super.onActivityResult(requestCode, resultCode, intent);
	}

	// ----------------------------------------------------------------------------------------------

	/**
	 * @return - true if the device has a phone radio or no telephony manager
	 */
	private boolean hasPhoneService()
	{
		// Starts true, so a missing TelephonyManager counts as having phone service.
		boolean okGo = true;
		
		// PHONE_TYPE_NONE marks a device with no phone radio, such as a Wi-Fi-only tablet.
		TelephonyManager telMan = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (okGo && (telMan != null))
			okGo = (telMan.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		
		return okGo;
	}

	// ----------------------------------------------------------------------------------------------

	/**
	 * @param position -
	 * @param soundType - One of TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM
	 */
	private void setTrackAsSound(final int position, final int soundType)
	{
		// 1. Make sure we can get to the external storage
		if (isStorageMounted())
		{
			// Checks run in order: storage mounted, playlist present, valid index, not a live
			// stream, and for ringtones a phone radio; each failure shows its own toast.
			if (playlist != null)
			{
				// 2. Get the AudioItem contained in the Playlist
				AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
				// A null item means the index was out of range or the slot was empty.
				if (audioItem != null)
				{
					// 3. Live streams can't be set as a sound
					if (audioItem.type.isLiveStream())
					{
						// The message names the sound type through getSoundTypeName.
						Toast.makeText(this,
									   getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
									   Toast.LENGTH_LONG).show();
					}
					else
					{
						// Ringtones need a phone
						if (hasPhoneService() || (soundType != RingtoneManager.TYPE_RINGTONE))
						{
							// Call the service
							Intent intent = new Intent(this, SetRingtoneService.class);
							// The item, the playlist folder and the type go to SetRingtoneService;
							// the outcome comes back as a RINGTONE_SET or ERROR broadcast.
							intent.putExtra("com.mivorio.dev540689.app529331.SetRingtoneService.AUDIO_ITEM", audioItem);
							intent.putExtra("com.mivorio.dev540689.app529331.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.mivorio.dev540689.app529331.SetRingtoneService.RINGTONE_TYPE", soundType);
							startService(intent);
						}
						else
						{
							// Tell user why we are not doing this
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
				}
				else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else
		{
			// Tell user why we are not doing this
			Toast.makeText(this,
						   getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
						   Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * @param soundType - One of TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM
	 * @return - Common name for sound type
	 */
	private String getSoundTypeName(final int soundType)
	{
		// Only the three RingtoneManager types have names.
		switch (soundType)
		{
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
		}
		
		// Any other type throws, so callers must pass one of the three.
		throw new java.lang.IllegalArgumentException("Invalid type: " + soundType);
	}
	
	/**
	 * @return - true if media is present and mounted at its location
	 */
	private static boolean isStorageMounted()
	{
		// Only MEDIA_MOUNTED counts; read-only or missing storage returns false.
		String state = Environment.getExternalStorageState();
		return ((state != null) && Environment.MEDIA_MOUNTED.equals(state));
	}

	//----------------------------------------------------------------------------------------------

	/**
	 * @param item -
	 * @return - Now playing string
	 */
	private String buildNowPlayingText(final AudioItem item)
	{
		// Example: title "T", artist "A", year "Y" and no album give "T (A, Y)"; album and year
		// only give "T (L, Y)"; all three give "T (A, L, Y)".
		String title = "";
		
		if (item != null)
		{
			// An item with an empty title falls to the else branch, which uses its URI.
			title = item.title;
			if ((title != null) && (title.length() > 0))
			{
				String a = item.artist;
				String l = item.album;
				String y = item.year;

				// Each flag is true only for a non-null, non-empty value, so empty metadata adds
				// no parentheses.
				boolean ga = ((a != null) && (a.length() > 0));
				boolean gl = ((l != null) && (l.length() > 0));
				boolean gy = ((y != null) && (y.length() > 0));

				// Parentheses are added only when at least one of artist, album or year exists.
				if (ga || gl || gy)
				{
					title += " (";
					if (ga)
					{
						title += a;
						if (gl)
							title += ", " + l;
						if (gy)
							title += ", " + y;
					}
					else if (gl)
					{
						title += l;
						if (gy)
							title += ", " + y;
					}
					else if (gy)
						title += y;

					title += ")";
				}

				// Include both metadata and URL if the URL is shown.
				if (item.showsUrl())
				{
					if (title.length() > 0)
						title += " ";
					title += item.uri;
				}

			}
			else
			{
				// With no title, the URI is used if non-empty; otherwise the text wraps an empty
				// string.
				String str = item.uri;
				if ((str != null) && (str.length() > 0))
					title = item.uri;
			}
		}
		
		return getString(R.string.listening_to, title);
	}
	
	/**
	 * @param view - The view that was clicked.
	 */
	@Override
	public void onClick(View view)
	{
		// Views are told apart by id, since one listener serves every button.
		if (view == null)
			return;
		
		// The id is compared in an if-chain, as resource ids are not constant expressions in
		// library modules.
		int id = view.getId();
		if (id == R.id.play)
		{
			// Play hands this playlist to the service and plays its current index, or 0 without a
			// playlist, without checking what the service held before.
			if (audioService != null)
			{
				// This replaces any playlist the service was playing, so play always continues
				// this screen's list.
				audioService.setPlaylist(playlist);
				audioService.playerType = 0;

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// Play uses the current index, which playTrackAt and the prev and next buttons
				// keep up to date.
				intent.putExtra("com.mivorio.dev540689.app529331.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev540689.app529331.extra.PLAYER_TYPE", 0);
				startService(intent);

				// Android Analytics - Note User Interaction
				getEventPrefix();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Audio", "Play", "Audio95299");
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
		}
		else if (id == R.id.prev)
		{
			// If the service plays this list, it moves back itself; otherwise only the local
			// current index changes and the rows are redrawn.
			if (isPlayingPlaylist())
			{
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null)
			{
				// Moving the local index does not start playback.
				playlist.previous();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.next)
		{
			// Next follows the same rule as previous, using a MANUAL advance for the local list.
			if (isPlayingPlaylist())
			{
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null)
			{
				playlist.advance(AdvanceReason.MANUAL);

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.indicator_shuffle)
		{
			// The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast for the
			// new state.
			ShuffleMode shuffleMode = getShuffleMode();
			if (shuffleMode == ShuffleMode.SEQUENTIAL)
				setShuffleMode(ShuffleMode.SHUFFLE,
							   getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(ShuffleMode.SEQUENTIAL,
							   getString(R.string.audio_shuffle_is_off));
		}
		else if (id == R.id.indicator_repeat)
		{
			RepeatMode repeatMode = getRepeatMode();
			// The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a
			// toast each time.
			switch (repeatMode)
			{
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK,
								  getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS,
								  getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF,
								  getString(R.string.repeat_is_off));
					break;

				default:
					break;
			}
		}
	}

	//----------------------------------------------------------------------------------------------

	private void startRefreshAnimation()
	{
		// Before the menu exists, the request is remembered in startProgressWhenReady and carried
		// out by onCreateOptionsMenu.
		if (refreshItem != null)
		{
			MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress_action);
			startProgressWhenReady = false;
		}
		else
			startProgressWhenReady = true;
	}

	private void stopRefreshAnimation()
	{
		// Removing the action view brings back the normal refresh icon.
		if (refreshItem != null)
			MenuItemCompat.setActionView(refreshItem, (View) null);
		startProgressWhenReady = false;
	}

	//----------------------------------------------------------------------------------------------

	/**
	 * Syncs the seek bar, times, title and play/pause buttons with the service.
	 */
	private void updateSeekBar()
	{
		// The seek bar is looked up again on every call because onStop clears the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null)
			return;

		// Everything is enabled only while the service plays this playlist; otherwise the else
		// part below resets the controls.
		if ((audioService != null) && isPlayingPlaylist())
		{
			seekBar.setEnabled(true);
			if (audioService.hasTrack())
			{
				// The maximum is the track duration, and positions use the same units.
				seekBar.setMax(audioService.getDuration());
				// The title is refreshed from the service when the title view isn't cached, no
				// text exists, or the "no track" placeholder is showing.
				if ((titleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track)))
					setTrackTitle(audioService.getNowPlayingText());

				// A position of -1 means the service can't report one yet; the bar and label then
				// show zero.
				int trackPosition = audioService.getCurrentPosition();
				// The time label uses TimeFormatter with the same position value given to the bar.
				if (trackPosition != -1)
				{
					seekBar.setProgress(trackPosition);
					setCurrentTime(TimeFormatter.format(trackPosition));
				}
				else
				{
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}

				int duration = audioService.getDuration();
				if (duration != -1)
					setTotalTime(TimeFormatter.format(duration));
				else
					setTotalTime("0:00");

				// Progress polling starts only while playing; progressUpdater posts itself again
				// every second until playback stops.
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000L);
			}
			else
				seekBar.setProgress(0);

			// The listener is replaced on each call; only drags by the user seek, and only while
			// this playlist is the one playing.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
				{
					// Example: dragging to 30000 seeks to 30000 and formats that value into the
					// time label.
					if (fromUser && (audioService != null))
					{
						if (isPlayingPlaylist())
							audioService.seekTo(progress);
						setCurrentTime(TimeFormatter.format(progress));
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar bar)
				{
				}

				@Override
				public void onStopTrackingTouch(SeekBar bar)
				{
				}
			});

			// The play/pause pair follows the service's playing state.
			setPlayPauseVisible(audioService.isPlaying());
			return;
		}

		// With no service or another playlist playing, the controls reset to zero, show the "no
		// track" title and stop blinking.
		seekBar.setEnabled(false);
		seekBar.setProgress(0);
		setPlayPauseVisible(false);
		setCurrentTime("0:00");
		setTotalTime("0:00");
		setTrackTitle(getString(R.string.no_track));
		stopTimeBlink();

		// The rows are redrawn so no row still shows a playing state.
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter != null)
			adapter.notifyDataSetChanged();
	}

	/**
	 * @param maxAge - maximum age in milliseconds of a saved playlist to accept
	 */
	private void loadPlaylist(long maxAge)
	{
		// The manager looks for Audio95299_playlist.json, the same file that expandPlaylist and
		// savePlaylist write.
		Intent intent = new Intent("com.mivorio.dev540689.app529331.Audio95299.PlaylistManager.action.LOAD", null, this,
								   Audio95299_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.FILENAME", "Audio95299_playlist.json");
		// maxAge is passed through in milliseconds; onCreate gives 0 or 86400000 and onRestart
		// gives 86400000.
		intent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	private void savePlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev540689.app529331.Audio95299.PlaylistManager.action.SAVE", null, this,
								   Audio95299_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.FILENAME", "Audio95299_playlist.json");
		// The playlist is handed over through the static setter before the intent is sent, because
		// the intent carries only the file name.
		Audio95299_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Shows the pause button while this playlist is playing, the play button otherwise.
	 * @param playing -
	 */
	private void setPlayPauseVisible(boolean playing)
	{
		// The pause button shows only while playing this playlist; in every other case play is
		// shown, so one of the two is visible.
		boolean showPause = playing && isPlayingPlaylist();

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
		{
			if (showPause)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (showPause)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	private void updateShuffleIndicator(ShuffleMode shuffleMode)
	{
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button == null)
			return;

		// SEQUENTIAL and any unknown mode reset the icon and use the secondary colour.
		switch (shuffleMode)
		{
			case SEQUENTIAL:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;

			// SHUFFLE keeps the current icon and only changes its colour to primary.
			case SHUFFLE:
				button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;

			default:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
		}
	}

	private void updateRepeatIndicator(RepeatMode repeatMode)
	{
		ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view == null)
			return;

		// OFF and unknown modes use the plain repeat icon in secondary; ONE_TRACK and ALL_TRACKS
		// use primary.
		switch (repeatMode)
		{
			case OFF:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;

			// ONE_TRACK is the only mode with the repeat-one icon.
			case ONE_TRACK:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;

			case ALL_TRACKS:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;

			default:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
		}
	}

	private void showToast(String text)
	{
		if ((text != null) && (text.length() > 0))
		{
			// One Toast is created and reused, so a new message replaces the current text instead
			// of waiting behind it.
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	private void setTotalTime(String text)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(text);
	}

	private void setCurrentTime(String text)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	private void setTrackTitle(String text)
	{
		// statusText is set even without a title view, so onSaveInstanceState and updateSeekBar
		// still see the latest text.
		statusText = text;
		if (titleView == null)
			titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setText(text);
	}

	/**
	 * Stops blinking the current time and leaves it visible.
	 */
	private void stopTimeBlink()
	{
		// Both the blink timer and the time view must exist; the view is left visible so a stop in
		// the hidden phase doesn't leave it blank.
		if ((blinkHelper != null) && (currentTimeView != null))
		{
			blinkHelper.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * @param fileName - cached file name
	 * @return - true if the cache service has the file on storage
	 */
	private boolean isCacheFileAvailable(String fileName)
	{
		// The file counts as present only when a cache service is bound, the name is non-empty,
		// and a file exists at the path the service gives.
		return (cacheService != null) && (fileName != null) && (fileName.length() > 0)
			&& new File(cacheService.getItemPath(fileName)).exists();
	}

	// Hooks that return a fixed value.

	private static boolean onPlaybackStarting()
	{
		// Each hook returns a fixed value; at the call sites shown, only setCachingEnabled uses
		// one, and it receives false from onCacheStateChanged.
		return true;
	}

	private static boolean onProgressIdle()
	{
		return false;
	}

	private static boolean onNowPlayingChanged()
	{
		return true;
	}

	private static boolean onCacheStateChanged()
	{
		return false;
	}

	//----------------------------------------------------------------------------------------------

	/**
	 * AudioServiceReceiver
	 *
	 */
	public class AudioServiceReceiver extends android.content.BroadcastReceiver
	{
		/**
		 * @param context -
		 * @param intent - Carries the broadcasted message
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Get the action
			String action = intent.getAction();
			
			// Ignore broadcasts unless this playlist is playing
			if (!isPlayingPlaylist())
				return;

			// The state arrives as an enum name and is parsed with valueOf, so sender and receiver
			// must use the same PlaybackState names.
			if ("com.mivorio.dev540689.app529331.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.mivorio.dev540689.app529331.extra.STATE");
				intent.getIntExtra("com.mivorio.dev540689.app529331.extra.PLAYER_TYPE", 0);
				
				// Valid names are mapped onto the UI changes in the switch below.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state)
				{
					// While preparing, the pause button is shown and the time is reset, so the
					// user can stop a slow load.
					case Preparing:
						// Show pending media load
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						// Passing true shows pause only if this playlist is playing, which was
						// already checked at the top.
						setPlayPauseVisible(true);
						stopTimeBlink();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");

						break;
						
					// Stopped resets progress and time and clears the title unless it already
					// shows the "no track" placeholder.
					case Stopped:
						if (seekBar == null)
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						setPlayPauseVisible(false);
						stopTimeBlink();
						// A real title is cleared to an empty string rather than replaced with the
						// placeholder.
						if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;
						
					// Playing calls updateSeekBar, which sets duration and title and starts
					// progress polling.
					case Playing:
						onPlaybackStarting();
						updateSeekBar();
						setPlayPauseVisible(true);
						stopTimeBlink();
						break;

					// Paused shows the play button and starts blinking the time.
					case Paused:
						setPlayPauseVisible(false);
						if (blinkHelper != null)
							blinkHelper.start();
						break;

					default:
						break;
				}
				
				// Tell the adapter that something has changed
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				// Every state change redraws the rows so the playing row's indicator follows.
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.mivorio.dev540689.app529331.broadcast.POSITION_CHANGED".equals(action))
			{
				// Without a seek bar, as after onStop, position broadcasts change nothing.
				if (seekBar != null)
				{
					// A missing position extra counts as 0.
					int position = intent.getIntExtra("com.mivorio.dev540689.app529331.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
				else
					onProgressIdle();
			}
            else if ("com.mivorio.dev540689.app529331.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				onNowPlayingChanged();

				String nowPlaying = intent.getStringExtra("com.mivorio.dev540689.app529331.extra.NOW_PLAYING_TEXT");
				// An empty text becomes the "no track" placeholder; after a stop a real title is
				// blanked. Example: stopped with title "Song" showing, new text "Next" becomes "".
				if ((nowPlaying == null) || (nowPlaying.length() == 0))
					nowPlaying = getString(R.string.no_track);
				else if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped))
				{
					// The placeholder itself is kept, since only a non-placeholder status is
					// blanked.
					if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
						nowPlaying = "";
				}

				setTrackTitle(nowPlaying);
			}
            else if ("com.mivorio.dev540689.app529331.broadcast.TRACK_CHANGED".equals(action))
			{
				// Nothing to do
			}
			else if ("com.mivorio.dev540689.app529331.broadcast.ERROR".equals(action))
			{
				// Error messages take the title slot; a null message changes nothing.
				String errorString = intent.getStringExtra("com.mivorio.dev540689.app529331.extra.ERROR_MESSAGE");
				if (errorString != null)
					setTrackTitle(errorString);
			}
			
		}
	}


	//----------------------------------------------------------------------------------------------


	/**
	 * SetRingtoneReceiver
	 *
	 */
	public class SetRingtoneReceiver extends android.content.BroadcastReceiver
	{
		/**
		 * @param context -
		 * @param intent - Carries the broadcasted message
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Get the action
			String action = intent.getAction();
			
			if (!"com.mivorio.dev540689.app529331.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.mivorio.dev540689.app529331.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * AudioCacheServiceReceiver
	 *
	 */
	public class AudioCacheServiceReceiver extends android.content.BroadcastReceiver
	{
		/**
		 * @param context -
		 * @param intent - Carries the broadcasted message
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			onCacheStateChanged();
		}
	}

		
	//----------------------------------------------------------------------------------------------



	/**
	 * PlaylistManagerReceiver
	 *
	 */
	public class PlaylistManagerReceiver extends android.content.BroadcastReceiver
	{
		/**
		 * @param context -
		 * @param intent - Carries the broadcasted message
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Get the action
			final String action = intent.getAction();
			
			// Load playlist
			if ("com.mivorio.dev540689.app529331.Audio95299.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// The service's playlist is replaced only if it has none or matches ours.
				final AudioService svc = audioService;
				// Computed before the playlist field is replaced, so it compares the service's
				// list with the old local playlist.
				final boolean containsCurrentItem = (svc != null) &&
					((svc.getPlaylist() == null) || svc.getPlaylist().isSamePlaylist(playlist));
				
				// The modes are read before the swap so the loaded playlist takes the user's
				// current choices, not the ones in the saved file.
				final RepeatMode repeatMode = getRepeatMode();
				final ShuffleMode shuffleMode = getShuffleMode();

				// The manager passes its result through a static holder; a null result leaves the
				// screen unchanged.
				Playlist pl = Audio95299_PlaylistManager.getCurrentPlaylist();
				if (pl != null)
				{
					playlist = pl;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					// The service's current index is merged in before refreshList, so the autoplay
					// check there sees the track the service is on.
					mergePlaylistToService(playlist);
					
					// Redraws the list with the loaded playlist and may start the first track on
					// an initial load.
					refreshList();
					
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// The merged playlist is written back to the file, together with the modes and
					// index just applied.
					savePlaylist();

					// The service gets the new object only if it had no playlist or had this one,
					// so another screen's playback is not replaced.
					if (containsCurrentItem)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}

					onPlaybackStarting();
					updateSeekBar();
					onProgressIdle();

					// A paused service playing this list restarts the time blink lost with the old
					// views.
					if ((audioService != null) && isPlayingPlaylist() &&
						(audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
					{
						if (blinkHelper != null)
							blinkHelper.start();
					}

					onCacheStateChanged();
				}
			}
			// Not loaded - Expand Playlist
			else if ("com.mivorio.dev540689.app529331.Audio95299.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No usable saved file, so the playlist is rebuilt from resources through the
				// manager.
				expandPlaylist();
			} // Expand complete
			else if ("com.mivorio.dev540689.app529331.Audio95299.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// The service's playlist is replaced only if it has none or matches ours.
				final AudioService svc = audioService;
				// Same check as for LOADED: the service list is replaced only if it is missing or
				// the same playlist.
				final boolean containsCurrentItem = (svc != null) &&
					((svc.getPlaylist() == null) || svc.getPlaylist().isSamePlaylist(playlist));
				
				final RepeatMode repeatMode = getRepeatMode();
				final ShuffleMode shuffleMode = getShuffleMode();

				Playlist pl = Audio95299_PlaylistManager.getCurrentPlaylist();
				if (pl != null)
				{
					playlist = pl;
					
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					mergePlaylistToService(playlist);

					refreshList();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (containsCurrentItem)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}

					onCacheStateChanged();
				}
				
				// The spinner stops even when no playlist came back, so it can't keep spinning.
				stopRefreshAnimation();
				
			} // Save complete
			else if ("com.mivorio.dev540689.app529331.Audio95299.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				// Nothing to do
				
			} // Error reported
			else if ("com.mivorio.dev540689.app529331.Audio95299.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusString = intent.getStringExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					// The status name is parsed with valueOf; only ERROR_EXPANDING changes the UI,
					// by stopping the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status)
					{
						// Load and save errors leave the screen as it is.
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						
						case ERROR_LOADING:
							break;
						
						case ERROR_SAVING:
							break;

						default:
							break;
					}
				}
			}
		}
		
		/**
		 * Copies the service's position and playback state into pl, then gives pl to the service,
		 * unless the service plays a different playlist.
		 */
		private void mergePlaylistToService(final Playlist pl)
		{
			final AudioService svc = audioService;
			if ((svc != null) && (pl != null))
			{
				// With no playlist in the service, pl is handed over unchanged.
				Playlist svcPlaylist = svc.getPlaylist();
				if (svcPlaylist != null)
				{
					// Compares with the playlist field, which callers have already set to pl;
					// equal lists need no index transfer.
					if (!svcPlaylist.isEqualTo(playlist))
					{
						// A different playlist in the service is left in place and pl is not
						// handed over.
						if (!svcPlaylist.isSamePlaylist(pl))
							return;

						// Take the current index from the service's playlist.
						int index = svcPlaylist.getCurrentIndex();
						// The service's index is trusted only if its item matches what the service
						// reports as current; otherwise the item is searched in pl.
						if ((index == -1) || !AudioItem.areSame(svcPlaylist.getItem(index), svc.getCurrentItem()))
						{
							final AudioItem nowPlaying = svc.getCurrentItem();
							if (nowPlaying != null)
							{
								// Search by item first, then by URI. Example: the service's
								// current item is at row 5 in pl, so index becomes 5 even if the
								// service list said 3.
								index = pl.indexOf(nowPlaying);
								if (index == -1)
									index = pl.indexOfUri(nowPlaying.uri);
							}
							else
								index = -1;
						}

						// Now, if the playlist can even support an index...
						if (pl.isValidIndex(index))
							pl.setCurrentIndex(index);
					}
					
					// The playback state is copied so the rows show the service's real state.
					pl.playbackState = svc.getPlaybackState();
				}
				
				// The service gets the merged playlist and player type 0.
				svc.setPlaylist(pl);
				svc.playerType = 0;
			}
		}
	}


	//----------------------------------------------------------------------------------------------

	/**
	 * Brings the cache states of the playlist's items in line with the cache files
	 * and the playback state.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Must be assigned before execute, because doInBackground and onPostExecute read the
		 * activity's fields through it.
		 */
		Audio95299 activity;

		@Override
		protected final void onPostExecute(Object result)
		{
			// The rows are redrawn only for a completed run that changed something and while the
			// list view exists.
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && (activity.recyclerView != null))
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected final Object doInBackground(Object[] params)
		{
			// Runs on a worker thread and reads the activity's playlist and services, which the
			// main thread can replace meanwhile.
			Playlist localPlaylist = activity.playlist;
			boolean changed = false;
			if ((localPlaylist != null) && (activity.cacheService != null))
			{
				// storageReady decides whether a cached file can count as present; downloadAllowed
				// decides whether queued downloads restart.
				boolean storageReady = FileUtils.isExternalStorageAvailable();
				boolean downloadAllowed = FileUtils.isExternalStorageMounted();
				if (activity.audioService != null)
				{
					// Playback states are reconciled only when the service plays this list;
					// otherwise current is the empty item, which matches no row.
					boolean playingHere = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem current = playingHere ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; (i < count) && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item == null)
							continue;

						String uri = item.uri;
						// isCurrent marks the row the service is playing, used to keep or clear
						// its playing state.
						boolean isCurrent = item.isSameTrack(current);
						if (activity.cacheService.isTracked(uri))
						{
							CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
							// A downloaded flag with its file gone, or storage not ready, is
							// cleared.
							if (cacheItem.downloaded)
							{
								if (!(storageReady && activity.isCacheFileAvailable(cacheItem.fileName)))
								{
									activity.cacheService.setItemFlag(uri, false);
									changed = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								// A DOWNLOADED state without the flag becomes flagged if the file
								// exists, otherwise it is reset to NONE.
								if (storageReady && activity.isCacheFileAvailable(cacheItem.fileName))
									activity.cacheService.setItemFlag(uri, true);
								else
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
								changed = true;
							}

							CacheItem.CacheState state = cacheItem.state;
							// Queued items restart their download only when storage is mounted and
							// the item can be downloaded.
							if (downloadAllowed && (state == CacheItem.CacheState.QUEUED))
							{
								if (item.isDownloadable() && !item.type.isLiveStream())
									activity.cacheService.downloadFile(item.uri);
							}
							else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) && (!playingHere || !isCurrent))
							{
								// PLAYING or STREAMING on a row that is no longer current is set
								// to STOPPED.
								activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}

						// The current row's state follows the service: streaming, playing or
						// paused.
						if (playingHere && isCurrent)
						{
							// Playback shows as STREAMING or PLAYING depending on how the service
							// reads the track.
							if (activity.audioService.isPlaying())
							{
								if (activity.audioService.isStreaming())
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
								else
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
							}
							else
							{
								// A stopped service leaves the current row's state unchanged.
								if (!activity.audioService.isPaused())
									continue;
								activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
							}
							changed = true;
						}
					}
				}
				else
				{
					// Without a bound audio service only the downloaded flags are reconciled.
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; (i < count) && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item == null)
							continue;

						String uri = item.uri;
						if (activity.cacheService.isTracked(uri))
						{
							CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
							// A present file leaves the item unchanged; a missing one clears its
							// flag.
							if (cacheItem.downloaded)
							{
								if (storageReady && activity.isCacheFileAvailable(cacheItem.fileName))
									continue;
								activity.cacheService.setItemFlag(uri, false);
							}
							else
							{
								// Only items in the DOWNLOADED state without the flag need work
								// here.
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									continue;
								if (storageReady && activity.isCacheFileAvailable(cacheItem.fileName))
									activity.cacheService.setItemFlag(uri, true);
								else
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
							}
							changed = true;
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService service = activity.cacheService;
			}
			// Returned as a boxed Boolean, which onPostExecute casts back.
			return changed;
		}

		@Override
		protected final void onCancelled()
		{
		}
	}


	//----------------------------------------------------------------------------------------------
	
	private static final int ENTERTAINMENT_DIALOG_ID_TRACK_INFO = 2;
	/**
	 * Ids passed to showDialog and handled in onCreateDialog and onPrepareDialog.
	 */
	private static final int ENTERTAINMENT_DIALOG_ID_GET_INFO = 3;
	/**
	 * Request code for the system write-settings screen, checked in onActivityResult.
	 */
	private static final int ACTIVITY_REQUEST_CODE_OVERLAY_PERMISSION = 50;

	/**
	 * Text shown as the track title
	 */
	private String statusText;

	/**
	 * Replaced by the receivers and onServiceConnected, and possibly the very object the service
	 * holds, so changes to it can show up in the service.
	 */
	private Playlist playlist;

	/**
	 * Non-null only between onStart and onStop.
	 */
	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheSyncTask cacheSyncTask;


	// Track metadata support
	private View trackInfoView;

	/**
	 * Scroll offset of the track-info dialog, saved and restored with the instance state.
	 */
	int trackInfoScrollY;

	/**
	 * The track-info text fields are set by showTrackInfo, shown by onPrepareDialog and kept
	 * across recreation.
	 */
	String trackInfoTitle;

	String trackInfoAlbum;

	String trackInfoArtist;

	String trackInfoYear;

	String trackInfoShoutcast;

	String trackInfoDescription;

	/**
	 * Non-null while a metadata fetch is pending; showTrackInfo and the cancel listener clear it.
	 */
	AudioItem trackInfoItem;

	/**
	 * The running metadata task, cancelled by onDestroy or the progress dialog's cancel.
	 */
	TrackInfoTask trackInfoTask;

	/**
	 * The URI isNewHtml compares against; volatile so a write from another thread is seen here.
	 */
	volatile String lastBadHtml;


	// ----------------------------------------------------------------------------------------------
	
	/**
	 * True if the built-in playlist is expanded by the playlist manager.
	 */
	private boolean playlistExpandable;

	/**
	 * Are we loading the playlist for the first time? Set in onCreate() and
	 * cleared once a track has been started from the playlist.
	 */
	private boolean initialLoad;

	/**
	 * Set to false in onPause() and to true in onRetainCustomNonConfigurationInstance().
	 */
	private boolean retainingInstance;

	// Other activity fields
	protected RecyclerView recyclerView;

	/**
	 * Used by the list-position save and restore.
	 */
	protected LinearLayoutManager layoutManager;

	/**
	 * The refresh menu item, null before the menu exists or when no refresh action is wanted.
	 */
	private MenuItem refreshItem;
	/**
	 * Remembers a spinner request made before refreshItem existed.
	 */
	private boolean startProgressWhenReady;

	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item.
	 */
	private boolean needRefreshAction;

	/**
	 * True while the track-info dialog should be open; controls whether onPrepareDialog fills it.
	 */
	boolean showingTrackInfo;

	private AudioCallbacks pendingLoader;

	/**
	 * Cached views, looked up lazily; seekBar and titleView are reset in onStop.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;

	private ImageButton playButton;
	private ImageButton pauseButton;
	// Pending request for setting a track as a sound
	private int pendingPermissionType = -1;
	/**
	 * -1 in both fields means no sound-setting request is pending.
	 */
	private int pendingTrackIndex = -1;

	/**
	 * Read from preferences in onStart; the service calls in this class use player type 0.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Starting colours, used until applyColors gets a theme or swatch colour.
	 */
	private int primaryColor = 0xDFFFFFFF;
	private int secondaryColor = 0xDFFFFFFF;
	/**
	 * Last toolbar swatch colour applied to the music-controls background.
	 */
	private int swatchColor;

	/**
	 * All receivers here use the local broadcast manager, so only broadcasts from inside this app
	 * reach them.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Service connection status boolean
	 */
	private boolean serviceBound = false;
	/**
	 * Set to true just before binding the service; cleared in onStop() after unbinding.
	 */
	private boolean bindPending = false;
	/**
	 * Service connection reference
	 */
	private AudioService audioService;
	/**
	 * Service connection reference
	 */
	private AudioCacheService cacheService;
	/**
	 * Receiver. Non-null only while the Activity is started.
	 */
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * See: ringtoneReceiver
	 */
	private PlaylistManagerReceiver playlistReceiver;

	// Context menu options
	private boolean ringtoneEnabled = true;
	/**
	 * Flags that decide which context-menu entries exist and which actions run.
	 */
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	/**
	 * Service connection boolean
	 */
	private boolean cacheBound;

	/**
	 * -1 until onCreate reads the display rotation.
	 */
	private int displayRotation = -1;

	/**
	 * Track from the launch intent to play once; -1 after use or when none was given.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Audio service connection
	 */
	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		/**
		 * @param className -
		 * @param binder -
		 */
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			// Bind complete
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			// audioService may still be null if the binder's reference is empty, so the code below
			// checks it.
			serviceBound = true;
			
			// Syncs the seek bar and title with the now-reachable service.
			updateSeekBar();
			onProgressIdle();

			// A paused service on this playlist restarts the time blink.
			if ((audioService != null) && isPlayingPlaylist()
				&& (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
			{
				if (blinkHelper != null)
					blinkHelper.start();
			}

			// If the service holds this playlist, the activity adopts the service's object; if it
			// holds none or an empty one, it gets the activity's playlist.
			if ((playlist != null) && (audioService != null))
			{
				// A service holding a different non-empty playlist is left alone.
				Playlist svcPlaylist = audioService.getPlaylist();
				// An empty service playlist is replaced, the same as a missing one.
				if ((svcPlaylist != null) && (svcPlaylist.size() != 0))
				{
					// isSamePlaylist decides whether the two lists are the same playlist.
					if (playlist.isSamePlaylist(svcPlaylist))
					{
						// Sharing the service's object makes the list show the service's index and
						// state directly.
						playlist = svcPlaylist;

						audioService.playerType = 0;
						// Caching is disabled through the hook, which returns false.
						audioService.setCachingEnabled(onCacheStateChanged());
						onCacheStateChanged();

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(svcPlaylist);
					}
				}
				else
				{
					// The service starts with this activity's playlist.
					audioService.setPlaylist(playlist);
					audioService.playerType = 0;
					audioService.setCachingEnabled(onCacheStateChanged());
				}

				onCacheStateChanged();

				// Same autoplay rules as refreshList, but initialLoad is cleared here in both
				// branches, since the service is now bound.
				if (autoPlayTrack >= 0)
				{
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					initialLoad = false;
				}
				else if (initialLoad)
				{
					// Example: the service is paused on another screen's playlist, so playingHere
					// is false and track 0 of this list starts.
					final boolean playingHere = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !playingHere))
						playTrackAt(0);
					initialLoad = false;
				}
			}

			// The indicators are redrawn with modes that may now come from the service.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		/**
		 * @param className -
		 */
		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// Unbind complete
			serviceBound = false;
		}
	};
	/**
	 * Cache service connection
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		/**
		 * @param classname -
		 * @param binder -
		 */
		@Override
		public void onServiceConnected(ComponentName classname, IBinder binder)
		{
			// Bind complete
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			// The shared audio_cache.dat is selected first, so the activity's own file merges into
			// it.
			cacheBound = true;

			// Selects the cache file that the service then works on.
			cacheService.selectCache("audio_cache.dat");

			// Merges the entries in Audio95299_cache.dat into the selected cache.
			cacheService.loadAndMerge("Audio95299_cache.dat");

			onCacheStateChanged();
		}

		/**
		 * @param classname -
		 */
		@Override
		public void onServiceDisconnected(ComponentName classname)
		{
			// Unbind complete
			cacheBound = false;
			// Clears the pending loader together with the cache reference state.
			pendingLoader = null;
			onCacheStateChanged();
		}
	};

	/**
	 * Blinks the current time while playback is paused.
	 */
	private BlinkTimer blinkHelper = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			// Each tick flips the time label between visible and invisible; without the view
			// nothing changes.
			if (currentTimeView != null)
			{
				// blinkVisible gives the state for this tick and is then flipped for the next one.
				if (blinkVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				// Starting at false, the first tick hides the label.
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Visibility of the current time in the next blink step.
	 */
	private boolean blinkVisible = false;
	/**
	 * Handler for posting to the UI thread
	 */
	private final Handler handler = new Handler();
	/**
	 * Updates the seek bar and current time every second while playing
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			// Copied to a local so the service reference can't change during this run.
			AudioService svc = audioService;
			if (svc != null)
			{
				if (seekBar != null)
				{
					// A -1 position is passed to the bar and the label shows "0:00".
					int trackPosition = svc.getCurrentPosition();
					if (trackPosition != -1)
					{
						seekBar.setProgress(trackPosition);
						setCurrentTime(TimeFormatter.format(trackPosition));
					}
					else
					{
						seekBar.setProgress(trackPosition);
						setCurrentTime("0:00");
					}

					// The updater posts itself again only while the service plays; pause, stop or
					// a missing seek bar end the loop.
					if (svc.isPlaying())    // Keep trying
						seekBar.postDelayed(progressUpdater, 1000);
				}
				else
					onProgressIdle();
			}
		}
	};



}
