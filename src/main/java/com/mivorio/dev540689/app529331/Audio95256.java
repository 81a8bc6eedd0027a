/*
 * Shows a fixed audio playlist in a RecyclerView with a control bar, and drives a bound
 * AudioService that does the actual playback. The playlist is either built at once from resource
 * arrays or, when Playlist.isExpandable says so, loaded, expanded and saved by the
 * Audio95256_PlaylistManager service; results come back as local broadcasts to
 * PlaylistManagerReceiver. The playlist, the service reference and the autoPlayTrack and
 * refreshPending flags are shared by onCreate, the service connection and the receivers, which can
 * each be the first to see a ready playlist. onStart binds the service and registers the
 * receivers, and onStop saves the playlist, unbinds and unregisters, so the two must stay paired.
 * Context-menu actions cover track-info dialogs, sharing, cache downloads and setting a ringtone
 * through a chain of permission steps.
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
 * Besides being the screen, the activity is the click listener for every control-bar button and
 * the item-click and context-menu listener that setupAdapter hands to PlaylistAdapter.
 */
public class Audio95256
		extends MivorioActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Receives the binding made in onStart or playTrackAt; it takes the service object from the
	 * binder's serviceReference and then brings the service and local playlists into step.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected( ComponentName name, IBinder service )
		{
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;
			// refreshPlayback runs before the playlists are reconciled, so the seek bar and title
			// first show the service's existing state, or "no track" when the service is busy with
			// another playlist.
			refreshPlayback();
			isProgressTraceEnabled();

			if ( audioService != null )
			{
				// A service already paused on this playlist restarts the blink timer so the
				// current-time label flashes again after the screen comes back.
				if ( isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused )
				{
					if ( blinkTask != null )
						blinkTask.start();
				}
			}

			if ( playlist != null && audioService != null )
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// Three outcomes: a service with no playlist, or an empty one, gets the local
				// playlist; a service holding the same playlist is adopted; a service playing a
				// different playlist is left alone.
				if ( servicePlaylist == null || servicePlaylist.size() == 0 )
				{
					audioService.setPlaylist( playlist );
					audioService.playerType = 0;
					audioService.setCachingEnabled( isCachingEnabled() );
				}
				else if ( playlist.isSamePlaylist( servicePlaylist ) )
				{
					// The local field is replaced by the service's own instance and the adapter is
					// pointed at it, so the list and the player share one current index and
					// playback state.
					playlist = servicePlaylist;
					audioService.playerType = 0;
					audioService.setCachingEnabled( isCachingEnabled() );
					isCachingEnabled();

					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if ( adapter != null )
						adapter.setPlaylist( servicePlaylist );
				}

				isCachingEnabled();

				// autoPlayTrack comes from the launch intent and is reset to -1 once used, so
				// rebinding after a rotation does not start the track again; refreshPending is
				// cleared as well because the start request has been served.
				if ( autoPlayTrack >= 0 )
				{
					playTrackAt( autoPlayTrack );
					autoPlayTrack = -1;

					refreshPending = false;
				}
				else if ( refreshPending )
				{
					// && binds tighter than ||, so track 0 starts when the service is stopped, or
					// when it is paused on some other playlist; paused on this same playlist,
					// nothing restarts.
					boolean samePlaylist = playlist.isSamePlaylist( audioService.getPlaylist() );
					if ( audioService.isStopped() || audioService.isPaused() && !samePlaylist )
						playTrackAt( 0 );
					refreshPending = false;
				}
			}

			// The indicators are drawn from getShuffleMode and getRepeatMode, which read the saved
			// preferences before looking at the playlist or service.
			updateShuffleIndicator( getShuffleMode() );
			updateRepeatIndicator( getRepeatMode() );
		}

		@Override
		public void onServiceDisconnected( ComponentName name )
		{
			// Only the flag is cleared; the audioService reference itself stays set until
			// onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Connection to the cache service; on connect it stores the service, marks it bound and calls
	 * selectCache and then loadAndMerge with two fixed file names, in that order.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected( ComponentName name, IBinder service )
		{
			ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.serviceReference.get();
			cacheBound = true;

			cacheService.selectCache( "audio_cache.dat" );
			cacheService.loadAndMerge( "Audio95256_cache.dat" );
			isCachingEnabled();
		}

		@Override
		public void onServiceDisconnected( ComponentName name )
		{
			cacheBound = false;
			// The listener is dropped with the binding so nothing keeps pointing at a service that
			// is gone.
			cacheStateListener = null;
			isCachingEnabled();
		}
	};

	/**
	 * Each run of the BlinkTimer flips the current-time label between visible and invisible;
	 * blinkVisible toggles after every run, so consecutive runs alternate.
	 */
	private BlinkTimer blinkTask = new BlinkTimer( new Runnable()
	{
		@Override
		public void run()
		{
			// currentTimeView is filled lazily by setCurrentTime, so until a time has been shown
			// the runnable does nothing.
			if ( currentTimeView != null )
			{
				if ( blinkVisible )
					currentTimeView.setVisibility( View.VISIBLE );
				else
					currentTimeView.setVisibility( View.INVISIBLE );

				blinkVisible = !blinkVisible;
			}
		}
	} );

	/**
	 * Background pass that checks each playlist item's cache record against the files on storage
	 * and against the player's state, returning true when it changed any record so onPostExecute
	 * redraws the list. owner is a field, not a constructor argument, and must be set before
	 * execute.
	 */
	final class CacheStateUpdateTask
			extends AsyncTask
	{
		Audio95256 owner;

		@Override
		protected Object doInBackground( Object... resultList )
		{
			boolean result = false;

			Playlist playlist = owner.playlist;
			if ( playlist != null && owner.cacheService != null )
			{
				boolean externalStorageAvailable = FileUtils.isExternalStorageAvailable();
				boolean externalStorageMounted = FileUtils.isExternalStorageMounted();

				int count;
				int i;
				// With a service attached, the loop also rewrites the playing status of the
				// current track; the else branch only checks files.
				if ( owner.audioService != null )
				{
					// When the service plays another playlist, currentItem is AudioItem.empty(),
					// so trackMatch is false for every item and no row is marked as playing.
					boolean playlistMatch = owner.playlist.isSamePlaylist( owner.audioService.getPlaylist() );
					AudioItem currentItem = playlistMatch ? owner.audioService.getCurrentItem() : AudioItem.empty();

					count = owner.playlist.size();
					for ( i = 0; i < count; i++ )
					{
						// Checked on every item so cancel from onStop stops the scan between
						// items.
						if ( isCancelled() )
							break;

						AudioItem item = owner.playlist.getItem( i );
						if ( item == null )
							continue;

						String url = item.uri;

						boolean trackMatch = item.isSameTrack( currentItem );

						if ( owner.cacheService.isTracked( url ) )
						{
							CacheItem cacheItem = owner.cacheService.getCacheItem( url );
							// A record flagged as downloaded whose file cannot be confirmed,
							// because storage is unavailable, the file name is null or empty, or
							// the file is missing, has its flag cleared.
							if ( cacheItem.downloaded )
							{
								boolean fileExists = externalStorageAvailable && owner.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File( owner.cacheService.getItemPath( cacheItem.fileName ) ).exists();
								if ( !fileExists )
								{
									owner.cacheService.setItemFlag( url, false );
									result = true;
								}
							}
							else if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED )
							{
								boolean fileExists = externalStorageAvailable && owner.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File( owner.cacheService.getItemPath( cacheItem.fileName ) ).exists();
								if ( fileExists )
									owner.cacheService.setItemFlag( url, true );
								else
									owner.cacheService.setItemStatus( url, CacheItem.CacheState.NONE );

								result = true;
							}

							CacheItem.CacheState cacheState = cacheItem.state;

							// A queued item begins downloading only when external storage is
							// mounted and the item is downloadable and not a live stream.
							if ( externalStorageMounted && cacheState == CacheItem.CacheState.QUEUED )
							{
								if ( item.isDownloadable() && !item.type.isLiveStream() )
									owner.cacheService.downloadFile( item.uri );
							}
							else if ( cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING )
							{
								// A PLAYING or STREAMING mark left on a row that is not the
								// service's current track of this playlist is turned into STOPPED.
								if ( !playlistMatch || !trackMatch )
								{
									owner.cacheService.setItemStatus( url, CacheItem.CacheState.STOPPED );
									result = true;
								}
							}
						}

						// The service's current track is marked STREAMING or PLAYING while
						// playing, PAUSED while paused; a stopped service leaves the record as it
						// was.
						if ( playlistMatch && trackMatch )
						{
							boolean playing = false;

							if ( owner.audioService.isPlaying() )
							{
								if ( owner.audioService.isStreaming() )
									owner.cacheService.setItemStatus( url, CacheItem.CacheState.STREAMING );
								else
									owner.cacheService.setItemStatus( url, CacheItem.CacheState.PLAYING );

								playing = true;
							}
							else if ( owner.audioService.isPaused() )
							{
								owner.cacheService.setItemStatus( url, CacheItem.CacheState.PAUSED );
								playing = true;
							}

							if ( playing )
								result = true;
						}
					}
				}
				else
				{
					// Without an audio service only the file checks run, and the continue
					// statements skip rows that needed no change so result stays false for them.
					count = owner.playlist.size();
					for ( i = 0; i < count; i++ )
					{
						if ( isCancelled() )
							break;

						AudioItem item = owner.playlist.getItem( i );
						if ( item == null )
							continue;

						String url = item.uri;
						if ( owner.cacheService.isTracked( url ) )
						{
							CacheItem cacheItem = owner.cacheService.getCacheItem( url );
							if ( cacheItem.downloaded )
							{
								boolean fileExists = externalStorageAvailable && owner.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File( owner.cacheService.getItemPath( cacheItem.fileName ) ).exists();
								if ( !fileExists )
								{
									// No longer locally cached
									owner.cacheService.setItemFlag( url, false );
								}
								else
								{
									// Nothing to do
									continue;
								}
							}
							else if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED )
							{
								boolean fileExists = externalStorageAvailable && owner.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File( owner.cacheService.getItemPath( cacheItem.fileName ) ).exists();
								if ( fileExists )
									owner.cacheService.setItemFlag( url, true );
								else
									owner.cacheService.setItemStatus( url, CacheItem.CacheState.NONE );
							}
							else
							{
								// Nothing to do
								continue;
							}

							// Reached only after a flag or status was rewritten for this item.
							result = true;
						}
					}
				}
			}
			else if ( owner.playlist != null )
			{
				AudioCacheService service = owner.cacheService;
			}

			return result;
		}

		/**
		 * Runs on the main thread; a cancelled task never redraws, and a true result refreshes the
		 * whole adapter rather than single rows.
		 */
		@Override
		protected void onPostExecute( Object oResult )
		{
			Boolean result = (Boolean) oResult;
			if ( !isCancelled() )
			{
				if ( result && owner.recyclerView != null )
				{
					RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
					if ( adapter != null )
						adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled()
		{
		}
	}

	private AudioCallbacks cacheStateListener;

	public class AudioCacheServiceReceiver
			extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			isCachingEnabled();
		}
	}

	/**
	 * Registered in onStart for the ringtone-set and ringtone-error broadcasts and unregistered in
	 * onStop.
	 */
	public class SetRingtoneReceiver
			extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction();
			if ( !"com.mivorio.dev540689.app529331.SetRingtoneService.RINGTONE_SET".equals( action ) )
				"com.mivorio.dev540689.app529331.SetRingtoneService.ERROR".equals( action );
		}
	}

	/**
	 * Root view of track-info dialog 2, kept so onPrepareDialog can fill its fields and
	 * onSaveInstanceState can read its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll of the dialog's scroll view, saved in the instance state and reapplied after
	 * the dialog is laid out.
	 */
	int trackInfoScrollY;

	/**
	 * Texts shown by dialog 2; showTrackInfo fills them and the instance state keeps them across
	 * recreation, so a reopened dialog shows the same content.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Track whose details are being fetched; a non-null value restored in onCreate means a fetch
	 * was under way, which makes onCreate load the playlist with max age 0.
	 */
	AudioItem pendingItem;
	/**
	 * Fetch task started from onPrepareDialog; cancelled by the progress dialog's cancel listener
	 * and in onDestroy.
	 */
	TrackInfoTask trackInfoTask;

	private static boolean firstLaunch = true;

	/**
	 * URL that isNewTrackUrl rejects; for it, dialog 3 shows empty stream info at once instead of
	 * starting a remote fetch. Kept across recreation in the instance state.
	 */
	volatile String lastBadUrl;

	/**
	 * -1 marks it unset; onCreate fills it from AppInfo.getAppNameResId and the share code passes
	 * it to AppInfo.getAppName.
	 */
	int defaultColor = -1;

	/**
	 * True when the track list comes through the playlist manager, which switches onRestart and
	 * onStop to loading and saving through that service.
	 */
	private boolean playlistExpandable;
	/**
	 * Asks the code that next sees both a playlist and a service to start track 0; both places
	 * clear it once acted on.
	 */
	private boolean refreshPending;
	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh menu item whose action view is swapped for a progress layout while expanding; null
	 * before the menu exists or when the refresh action is removed.
	 */
	private MenuItem refreshItem;
	/**
	 * Remembers a request to show progress made while refreshItem was still null;
	 * onCreateOptionsMenu applies it once the item exists.
	 */
	private boolean startProgressWhenReady;

	/**
	 * Whether the options menu keeps the refresh item; saved in the instance state and set only
	 * for expandable playlists.
	 */
	private boolean needRefreshAction;
	private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

	/**
	 * Playlist on screen; it can be replaced by the service's instance in onServiceConnected or by
	 * the manager's result in PlaylistManagerReceiver.
	 */
	private Playlist playlist;

	private AudioService audioService;
	private AudioCacheService cacheService;

	private LocalBroadcastManager localBroadcastManager;

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Reread from PodcastPreferences on every onStart.
	 */
	private PlayerType playbackMode = PlayerType.STREAM;
	/**
	 * One Toast reused by showToast, so quick repeated taps replace the text instead of queueing
	 * several toasts.
	 */
	private Toast toast = null;

	/**
	 * Tints for the controls; applyColors overwrites these defaults from the theme or the toolbar
	 * swatch.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;

	private boolean serviceBound = false;
	private boolean cacheBound = false;
	/**
	 * Set when bindService has been called but the connection has not arrived yet, so onStart does
	 * not bind twice; onStop clears it together with serviceBound.
	 */
	private boolean bindRequested = false;

	/**
	 * Switches for the context-menu entries; onContextItemSelected checks them again before
	 * acting.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheStateUpdateTask cacheTask;

	/**
	 * Copy of the text last put in the title view; several places compare it with the no_track
	 * string to decide whether the title may be overwritten.
	 */
	private String statusText;
	boolean showingTrackInfo;

	private SeekBar seekBar;
	private TextView titleView;
	private TextView totalTimeView;
	private TextView currentTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private boolean blinkVisible = false;

	/**
	 * Created on the main thread with the activity, so runnables posted to it run on the UI
	 * thread.
	 */
	private final Handler handler = new Handler();

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable( this, "material" );
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray( R.array.activity_000_classes );
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString( R.string.Audio95256_activity_title );
	}

	@Override
	protected void setContentView()
	{
		setContentView( R.layout.audio_main );
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		// Every view lookup below depends on the content view the superclass's onCreate sets
		// through setContentView().
		super.onCreate( savedInstanceState );

		localBroadcastManager = LocalBroadcastManager.getInstance( this );

		setToolbarTitle( R.string.Audio95256_activity_title );

		ViewStub controlsStub = (ViewStub) findViewById( R.id.music_controls );
		if ( controlsStub != null )
		{
			// setInflatedId(View.NO_ID) lets the inflated controls keep the id from their own
			// layout; if inflation yields nothing, the stub is hidden.
			controlsStub.setLayoutResource( R.layout.music_controls );
			controlsStub.setInflatedId( View.NO_ID );
			View controls = controlsStub.inflate();
			if ( controls == null )
				controlsStub.setVisibility( View.GONE );
		}

		// The button fields may already be set, and setPlayButtonsVisible fills them lazily too,
		// so each is looked up only while still null.
		if ( playButton == null )
			playButton = (ImageButton) findViewById( R.id.play );
		if ( playButton != null )
			playButton.setOnClickListener( this );
		if ( pauseButton == null )
			pauseButton = (ImageButton) findViewById( R.id.pause );
		if ( pauseButton != null )
			pauseButton.setOnClickListener( this );

		ImageButton prevButton = (ImageButton) findViewById( R.id.prev );
		if ( prevButton != null )
			prevButton.setOnClickListener( this );

		ImageButton nextButton = (ImageButton) findViewById( R.id.next );
		if ( nextButton != null )
			nextButton.setOnClickListener( this );

		ImageButton shuffleButton = (ImageButton) findViewById( R.id.indicator_shuffle );
		if ( shuffleButton != null )
			shuffleButton.setOnClickListener( this );

		ImageButton repeatButton = (ImageButton) findViewById( R.id.indicator_repeat );
		if ( repeatButton != null )
			repeatButton.setOnClickListener( this );

		boolean trackInfoShowing = false;

		// The recycler is used without a null check here and in later adapter calls, so the layout
		// must contain R.id.recycler.
		recyclerView = (RecyclerView) findViewById( R.id.recycler );
		recyclerView.setHasFixedSize( true );
		layoutManager = new LinearLayoutManager( this );
		recyclerView.setLayoutManager( layoutManager );

		// -1 is the unset marker, so this lookup happens only once per instance.
		if ( defaultColor == -1 )
			defaultColor = AppInfo.getAppNameResId( this );

		if ( savedInstanceState != null )
		{
			showingTrackInfo = savedInstanceState.getBoolean( "ShowingTrackInfo" );
			lastBadUrl = savedInstanceState.getString( "LastBad7Html" );
			// A pending track-info item survives recreation; its presence sets trackInfoShowing,
			// which makes the load below use a max age of 0.
			pendingItem = (AudioItem) savedInstanceState.getParcelable( "GettingTrackInfo" );
			if ( pendingItem != null )
				trackInfoShowing = true;

			trackInfoTitle = savedInstanceState.getString( "TrackInfoTitle" );
			trackInfoAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
			trackInfoArtist = savedInstanceState.getString( "TrackInfoArtist" );
			trackInfoYear = savedInstanceState.getString( "TrackInfoYear" );
			trackInfoShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
			trackInfoDescription = savedInstanceState.getString( "TrackInfoDescription" );
			trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );

			statusText = savedInstanceState.getString( "StatusText" );
			// Restoring the title text through setTrackTitle keeps statusText and the view in
			// step.
			if ( statusText != null )
				setTrackTitle( statusText );

			startProgressWhenReady = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );
			needRefreshAction = savedInstanceState.getBoolean( "NeedRefreshAction" );
			playlistExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" );
		}

		Intent startIntent = getIntent();
		if ( startIntent != null )
		{
			// The autoplay request is read only on a fresh start, so recreating the activity never
			// replays it.
			if ( savedInstanceState == null )
				autoPlayTrack = startIntent.getIntExtra( "AutoPlayTrack", -1 );

			startIntent.getBooleanExtra( "fromNotification", false );
		}

		refreshPending = false;

		// When the manager is idle, an expandable list is loaded from its JSON file, with max age
		// 86400000 ms, 24 x 60 x 60 x 1000, or 0 while track info is being shown; a non-expandable
		// list is built right here from four resource arrays and shown at once.
		if ( !Audio95256_PlaylistManager.isLoadingOrExpanding( this ) )
		{
			playlistExpandable = Playlist.isExpandable( this, R.array.Audio95256_track_types, R.array.Audio95256_track_files );
			if ( playlistExpandable )
			{
				needRefreshAction = true;
				if ( showingTrackInfo || trackInfoShowing )
					loadPlaylist( 0 );
				else
					loadPlaylist( 86400000L );
			}
			else
			{
				Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder( this );
				expander.folder = "Audio95256/playlist_2";
				Playlist.PlaylistBuilder tracksExpander = expander.addTracks( this, R.array.Audio95256_track_files, R.array.Audio95256_track_titles, R.array.Audio95256_track_descriptions, R.array.Audio95256_track_types );
				tracksExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				tracksExpander.shuffleMode = getShuffleMode();
				tracksExpander.repeatMode = getRepeatMode();
				// The class name serves as the playlist id, which is what isSamePlaylist checks
				// elsewhere compare against the service's playlist.
				tracksExpander.id = getClass().getName();
				playlist = tracksExpander.build();

				setupAdapter();
			}
		}
		else
		{
			// The manager is already busy, so the playlist will arrive by broadcast; on a fresh
			// start the expandable flags are recomputed, and a running expansion shows progress.
			if ( savedInstanceState == null )
			{
				playlistExpandable = Playlist.isExpandable( this, R.array.Audio95256_track_types, R.array.Audio95256_track_files );
				needRefreshAction = playlistExpandable;
			}

			if ( Audio95256_PlaylistManager.isExpanding( this ) )
				showRefreshItem();
		}

		// Hardware volume keys on this screen adjust the music stream.
		setVolumeControlStream( AudioManager.STREAM_MUSIC );

		LinearLayout adView = (LinearLayout) findViewById( R.id.contentAdLayout );
		AdManager.loadBanner( this, adView );

		WindowManager wm = (WindowManager) getSystemService( WINDOW_SERVICE );
		Display display = wm.getDefaultDisplay();
		if ( display != null )
			initialRotation = display.getRotation();

		// -1 asks applyColors to take its colour from the toolbar theme.
		applyColors( -1 );
	}

	/**
	 * color -1 means take the primary colour of the toolbar theme, when that attribute resolves;
	 * otherwise the given colour is used. Playback buttons, title and times get activeColor, while
	 * the shuffle and repeat indicators get inactiveColor, which updateShuffleIndicator and
	 * updateRepeatIndicator later change by mode.
	 */
	private void applyColors( int color )
	{
		if ( color == -1 )
		{
			int toolbarId = ThemeUtils.getAttrResourceId( this, R.attr.toolbar_theme );
			if ( toolbarId != 0 )
				activeColor = ThemeUtils.getPrimaryColor( ThemeUtils.getThemedContext( this, toolbarId ) );
		}
		else
			activeColor = color;

		// inactiveColor starts equal to activeColor so it still has a value when the theme
		// attribute is missing.
		inactiveColor = activeColor;

		int toolbarId = ThemeUtils.getAttrResourceId( this, R.attr.toolbar_theme );
		if ( toolbarId != 0 )
			inactiveColor = ThemeUtils.getSecondaryColor( ThemeUtils.getThemedContext( this, toolbarId ), activeColor );

		ImageView playButton = (ImageView) findViewById( R.id.play );
		if ( playButton != null )
			playButton.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );

		ImageView pauseButton = (ImageView) findViewById( R.id.pause );
		if ( pauseButton != null )
			pauseButton.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );

		TextView trackTitle = (TextView) findViewById( R.id.track_title );
		if ( trackTitle != null )
			trackTitle.setTextColor( activeColor );

		TextView timeCurrent = (TextView) findViewById( R.id.time_current );
		if ( timeCurrent != null )
			timeCurrent.setTextColor( activeColor );

		ImageView prevButton = (ImageView) findViewById( R.id.prev );
		if ( prevButton != null )
			prevButton.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );

		ImageView nextButton = (ImageView) findViewById( R.id.next );
		if ( nextButton != null )
			nextButton.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );

		ImageView shuffleIndicator = (ImageView) findViewById( R.id.indicator_shuffle );
		if ( shuffleIndicator != null )
			shuffleIndicator.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );

		ImageView repeatIndicator = (ImageView) findViewById( R.id.indicator_repeat );
		if ( repeatIndicator != null )
			repeatIndicator.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );

		TextView timeTotal = (TextView) findViewById( R.id.time_total );
		if ( timeTotal != null )
			timeTotal.setTextColor( activeColor );
	}

	private int swatchColor;

	@Override
	protected void onToolbarSwatchReady( int swatchColor, int listTextColor )
	{
		// -1 means no swatch; the control bar background then stays as it is, but the colours are
		// still reapplied from listTextColor.
		if ( swatchColor != -1 )
		{
			this.swatchColor = swatchColor;

			LinearLayout musicControls = (LinearLayout) findViewById( R.id.music_controls );
			if ( musicControls != null )
				musicControls.setBackgroundColor( this.swatchColor );
		}

		applyColors( listTextColor );
	}

	private static String getEventName()
	{
		// Builds "audio_event"; the callers in this file ignore the value.
		String eventName = "Audio".toLowerCase() + "_event";
		return eventName;
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// Runs on every start, so a changed player-type preference takes effect when the user
		// comes back.
		playbackMode = PodcastPreferences.getPlayerType( this );

		if ( !serviceBound && !bindRequested )
		{
			// BIND_AUTO_CREATE creates the service if it is not running; the action and
			// PLAYER_TYPE 0 go along with the binding intent.
			bindRequested = true;
			Intent intent = new Intent( "com.mivorio.dev540689.app529331.audio.action.START", null, this, AudioService.class );
			intent.putExtra( "com.mivorio.dev540689.app529331.extra.PLAYER_TYPE", 0 );
			bindService( intent, audioConnection, BIND_AUTO_CREATE );
		}

		if ( audioServiceReceiver == null )
		{
			// Receivers are registered with LocalBroadcastManager, so only broadcasts sent inside
			// this process reach them; the null checks keep a repeated onStart from registering
			// twice.
			IntentFilter filter = new IntentFilter( "com.mivorio.dev540689.app529331.broadcast.STATE_CHANGED" );
			filter.addAction( "com.mivorio.dev540689.app529331.broadcast.NOW_PLAYING_TEXT_CHANGED" );
			filter.addAction( "com.mivorio.dev540689.app529331.broadcast.POSITION_CHANGED" );
			filter.addAction( "com.mivorio.dev540689.app529331.broadcast.TRACK_CHANGED" );
			filter.addAction( "com.mivorio.dev540689.app529331.broadcast.ERROR" );
			filter.addCategory( android.content.Intent.CATEGORY_DEFAULT );

			audioServiceReceiver = new AudioServiceReceiver();
			if ( audioServiceReceiver != null )
				localBroadcastManager.registerReceiver( audioServiceReceiver, filter );
		}

		if ( setRingtoneReceiver == null )
		{
			IntentFilter filter = new IntentFilter( "com.mivorio.dev540689.app529331.SetRingtoneService.RINGTONE_SET" );
			filter.addAction( "com.mivorio.dev540689.app529331.SetRingtoneService.ERROR" );
			filter.addCategory( android.content.Intent.CATEGORY_DEFAULT );

			setRingtoneReceiver = new SetRingtoneReceiver();
			if ( setRingtoneReceiver != null )
				localBroadcastManager.registerReceiver( setRingtoneReceiver, filter );
		}

		if ( playlistManagerReceiver == null )
		{
			IntentFilter filter = new IntentFilter( "com.mivorio.dev540689.app529331.Audio95256.PlaylistManager.broadcast.PLAYLIST_LOADED" );
			filter.addAction( "com.mivorio.dev540689.app529331.Audio95256.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
			filter.addAction( "com.mivorio.dev540689.app529331.Audio95256.PlaylistManager.broadcast.PLAYLIST_SAVED" );
			filter.addAction( "com.mivorio.dev540689.app529331.Audio95256.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
			filter.addAction( "com.mivorio.dev540689.app529331.Audio95256.PlaylistManager.broadcast.ERROR" );
			filter.addCategory( android.content.Intent.CATEGORY_DEFAULT );

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if ( playlistManagerReceiver != null )
				localBroadcastManager.registerReceiver( playlistManagerReceiver, filter );
		}

		// With no service bound yet, this resets the controls to "no track"; onServiceConnected
		// runs it again once the service arrives.
		refreshPlayback();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only expandable playlists are refreshed on restart: an EXPANDED status triggers a new
		// expansion, a SAVED status reloads the file with the 24-hour max age.
		if ( playlistExpandable )
		{
			AdManager.refresh();
			PlaylistStatus status = Audio95256_PlaylistManager.readStatus( this );
			if ( status == PlaylistStatus.EXPANDED )
				expandPlaylist();
			else if ( status == PlaylistStatus.SAVED )
				loadPlaylist( 86400000L );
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

		// Scroll position and current track index are written on every pause, before the process
		// may be killed.
		saveListState();

		retainingInstance = false;
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		LinearLayout adView = (LinearLayout) findViewById( R.id.contentAdLayout );
		AdManager.loadBanner( this, adView );
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// Saving is skipped while the manager is already saving or expanding, so two writes to the
		// same playlist file are not started at once.
		if ( playlistExpandable && !Audio95256_PlaylistManager.isSavingOrExpanding( this ) )
			savePlaylist();

		if ( cacheTask != null )
		{
			// cancel(true) makes the background loop stop at its next isCancelled check and
			// suppresses the list refresh.
			cacheTask.cancel( true );
			cacheTask = null;
		}

		if ( serviceBound )
		{
			unbindService( audioConnection );
			serviceBound = false;
			// Clearing bindRequested together with serviceBound lets the next onStart bind again.
			bindRequested = false;
		}

		if ( audioServiceReceiver != null )
		{
			localBroadcastManager.unregisterReceiver( audioServiceReceiver );
			audioServiceReceiver = null;
		}

		if ( setRingtoneReceiver != null )
		{
			localBroadcastManager.unregisterReceiver( setRingtoneReceiver );
			setRingtoneReceiver = null;
		}

		if ( playlistManagerReceiver != null )
		{
			localBroadcastManager.unregisterReceiver( playlistManagerReceiver );
			playlistManagerReceiver = null;
		}

		// Nulling the cached views forces the next setTrackTitle or refreshPlayback to look them
		// up again, and makes the progress loop stop on its next tick.
		titleView = null;
		seekBar = null;

		hideRefreshItem();
	}

	@Override
	public void onDestroy()
	{
		if ( trackInfoTask != null )
		{
			// A running fetch is cancelled so its listener does not deliver into a destroyed
			// activity.
			trackInfoTask.cancel( true );
			trackInfoTask = null;
		}
		pendingItem = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Set when the framework keeps an instance across a configuration change; onPause clears
		// it.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState( Bundle savedInstanceState )
	{
		super.onSaveInstanceState( savedInstanceState );

		if ( pendingItem != null )
			savedInstanceState.putParcelable( "GettingTrackInfo", pendingItem );
		savedInstanceState.putString( "LastBad7Html", lastBadUrl );
		savedInstanceState.putBoolean( "ShowingTrackInfo", showingTrackInfo );

		// The scroll offset is read from the live view only while the info dialog is showing;
		// otherwise the stored value is saved unchanged.
		if ( showingTrackInfo && trackInfoView != null )
		{
			View scrollViewView = trackInfoView.findViewById( R.id.scrollview );
			if ( scrollViewView != null )
			{
				trackInfoScrollY = scrollViewView.getScrollY();
				savedInstanceState.putInt( "TrackInfoScrollY", trackInfoScrollY );
			}
		}

		savedInstanceState.putString( "TrackInfoTitle", trackInfoTitle );
		savedInstanceState.putString( "TrackInfoAlbum", trackInfoAlbum );
		savedInstanceState.putString( "TrackInfoArtist", trackInfoArtist );
		savedInstanceState.putString( "TrackInfoYear", trackInfoYear );
		savedInstanceState.putString( "TrackInfoShoutcast", trackInfoShoutcast );
		savedInstanceState.putString( "TrackInfoDescription", trackInfoDescription );
		savedInstanceState.putBoolean( "StartProgressWhenActionReady", startProgressWhenReady );
		savedInstanceState.putBoolean( "NeedRefreshAction", needRefreshAction );
		savedInstanceState.putBoolean( "PlaylistIsExpandable", playlistExpandable );
		savedInstanceState.putString( "StatusText", statusText );
	}

	@Override
	protected void onRestoreInstanceState( Bundle savedInstanceState )
	{
		super.onRestoreInstanceState( savedInstanceState );
	}

	/**
	 * Gives the manager an empty playlist carrying folder, modes and id but no tracks, then sends
	 * the resource array ids and file name in the EXPAND intent; the manager fills the list, saves
	 * it and answers with PLAYLIST_EXPANDED. setCurrentPlaylist must come before startService so
	 * the manager finds the template.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent( "com.mivorio.dev540689.app529331.Audio95256.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio95256_PlaylistManager.class );
		Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder( this );
		expander.folder = "Audio95256/playlist_2";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.id = getClass().getName();
		Audio95256_PlaylistManager.setCurrentPlaylist( expander.build() );
		intent.putExtra( "com.mivorio.dev540689.app529331.PlaylistManager.extra.FILES_RES_ID", R.array.Audio95256_track_files );
		intent.putExtra( "com.mivorio.dev540689.app529331.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio95256_track_titles );
		intent.putExtra( "com.mivorio.dev540689.app529331.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio95256_track_descriptions );
		intent.putExtra( "com.mivorio.dev540689.app529331.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio95256_track_types );
		intent.putExtra( "com.mivorio.dev540689.app529331.PlaylistManager.extra.FILENAME", "Audio95256_playlist.json" );
		intent.putExtra( "com.mivorio.dev540689.app529331.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );
		startService( intent );
		showRefreshItem();
	}

	/**
	 * Creates the adapter on first use, otherwise points the existing one at the current playlist,
	 * then restores the list scroll and acts on any pending start request.
	 */
	private void setupAdapter()
	{
		if ( recyclerView == null )
			return;

		if ( recyclerView.getAdapter() == null )
			recyclerView.setAdapter( new PlaylistAdapter( this, this, this, playlist, R.layout.audio_list_row_audio95256 ) );
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if ( adapter != null )
				adapter.setPlaylist( playlist );
		}

		restoreListScroll();

		if ( playlist != null && audioService != null )
		{
			// Unlike onServiceConnected, the autoplay track here starts only when the service is
			// stopped or paused on another playlist, and the request is dropped either way.
			if ( autoPlayTrack >= 0 )
			{
				boolean samePlaylist = playlist.isSamePlaylist( audioService.getPlaylist() );
				if ( audioService.isStopped() || audioService.isPaused() && !samePlaylist )
					playTrackAt( autoPlayTrack );

				autoPlayTrack = -1;
			}
			else
			{
				// Without a pending refresh nothing else runs, and refreshPending stays false.
				if ( !refreshPending )
					return;

				boolean samePlaylist = playlist.isSamePlaylist( audioService.getPlaylist() );
				if ( audioService.isStopped() || audioService.isPaused() && !samePlaylist )
					playTrackAt( 0 );
			}

			refreshPending = false;
		}
	}

	/**
	 * Asks the manager to read the playlist file; maxAge goes along in milliseconds, and the reply
	 * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist( long maxAge )
	{
		Intent intent = new Intent( "com.mivorio.dev540689.app529331.Audio95256.PlaylistManager.action.LOAD", null, this, Audio95256_PlaylistManager.class );
		intent.putExtra( "com.mivorio.dev540689.app529331.PlaylistManager.extra.FILENAME", "Audio95256_playlist.json" );
		intent.putExtra( "com.mivorio.dev540689.app529331.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge );
		startService( intent );
	}

	private void savePlaylist()
	{
		Intent intent = new Intent( "com.mivorio.dev540689.app529331.Audio95256.PlaylistManager.action.SAVE", null, this, Audio95256_PlaylistManager.class );
		intent.putExtra( "com.mivorio.dev540689.app529331.PlaylistManager.extra.FILENAME", "Audio95256_playlist.json" );
		// The manager reads the playlist from its static slot, so it is set before the SAVE intent
		// starts.
		Audio95256_PlaylistManager.setCurrentPlaylist( playlist );
		startService( intent );
	}

	/**
	 * Receives the manager's results; a loaded or expanded playlist replaces the local one, keeps
	 * the user's shuffle and repeat modes and is merged with the service's state.
	 */
	public class PlaylistManagerReceiver
			extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction();
			if ( "com.mivorio.dev540689.app529331.Audio95256.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) )
			{
				// Computed before the field is replaced, so it compares against the old playlist;
				// it is true when the service has no playlist or the same one, and then the new
				// list is given to the service.
				boolean playerPlaylistMatch = audioService != null && ( audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist( playlist ) );

				// The modes come from saved preferences first, so the user's last choice overrides
				// whatever the loaded file held.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode playlistMode = getShuffleMode();

				Playlist newPlaylist = Audio95256_PlaylistManager.getCurrentPlaylist();
				if ( newPlaylist != null )
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playlistMode;

					// mergeServicePlaylist copies the service's current index and state into the
					// new list before the adapter shows it.
					mergeServicePlaylist( playlist );

					setupAdapter();

					updateShuffleIndicator( getShuffleMode() );
					updateRepeatIndicator( getRepeatMode() );

					// Writes the playlist back through the manager once the modes have been
					// applied.
					savePlaylist();

					if ( playerPlaylistMatch )
					{
						audioService.setPlaylist( playlist );
						audioService.playerType = 0;
					}

					isPlaybackRefreshEnabled();
					refreshPlayback();
					isProgressTraceEnabled();

					if ( audioService != null )
					{
						if ( isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused )
						{
							if ( blinkTask != null )
								blinkTask.start();
						}
					}

					isCachingEnabled();
				}
			}
			else if ( "com.mivorio.dev540689.app529331.Audio95256.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) )
			{
				// When no usable saved file exists, the list is rebuilt from the resource arrays.
				expandPlaylist();
			}
			else if ( "com.mivorio.dev540689.app529331.Audio95256.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) )
			{
				boolean playerPlaylistMatch = audioService != null && ( audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist( playlist ) );

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode playlistMode = getShuffleMode();

				Playlist newPlaylist = Audio95256_PlaylistManager.getCurrentPlaylist();
				if ( newPlaylist != null )
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playlistMode;

					mergeServicePlaylist( playlist );

					setupAdapter();

					updateShuffleIndicator( getShuffleMode() );
					updateRepeatIndicator( getRepeatMode() );

					if ( playerPlaylistMatch )
					{
						audioService.setPlaylist( playlist );
						audioService.playerType = 0;
					}

					isCachingEnabled();
				}

				// Progress is hidden even when the manager returned no playlist.
				hideRefreshItem();
			}
			else if ( "com.mivorio.dev540689.app529331.Audio95256.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action ) )
			{
				// Nothing to do here
			}
			else if ( "com.mivorio.dev540689.app529331.Audio95256.PlaylistManager.broadcast.ERROR".equals( action ) )
			{
				String extraStatus = intent.getStringExtra( "com.mivorio.dev540689.app529331.PlaylistManager.extra.STATUS" );
				if ( extraStatus != null )
				{
					// valueOf throws IllegalArgumentException for a string that names no
					// PlaylistStatus constant; of the known errors only ERROR_EXPANDING changes
					// the screen.
					PlaylistStatus status = PlaylistStatus.valueOf( extraStatus );
					switch ( status )
					{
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

	public class AudioServiceReceiver
			extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction();
			// Broadcasts are ignored unless the service is playing this playlist, so another
			// screen's playback never moves these controls.
			if ( !isPlayingThisPlaylist() )
				return;

			if ( "com.mivorio.dev540689.app529331.broadcast.STATE_CHANGED".equals( action ) )
			{
				String stateString = intent.getStringExtra( "com.mivorio.dev540689.app529331.extra.STATE" );
				intent.getIntExtra( "com.mivorio.dev540689.app529331.extra.PLAYER_TYPE", 0 );
				// The STATE extra must name a PlaybackState constant; valueOf throws on a null or
				// unknown name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf( stateString );
				switch ( state )
				{
					// Stopped: seek bar and time go back to zero, the play button shows, the blink
					// timer stops, and the title is cleared unless it already reads "no track".
					case Stopped:
						if ( seekBar == null )
							seekBar = (SeekBar) findViewById( R.id.seekbar );
						if ( seekBar != null )
							seekBar.setProgress( 0 );
						setCurrentTime( "0:00" );
						setPlayButtonsVisible( false );
						startBlinking();

						if ( statusText != null && !( statusText.equals( getString( R.string.no_track ) ) ) )
							setTrackTitle( "" );
						break;

					// Preparing shows the now-playing text and the pause button before any
					// position arrives.
					case Preparing:
						if ( audioService != null )
							setTrackTitle( audioService.getNowPlayingText() );
						setPlayButtonsVisible( true );
						startBlinking();
						if ( seekBar != null )
							seekBar.setProgress( 0 );
						setCurrentTime( "0:00" );
						break;

					case Playing:
						// refreshPlayback resets the seek bar range and restarts the one-second
						// progress loop.
						isPlaybackRefreshEnabled();
						refreshPlayback();
						setPlayButtonsVisible( true );
						startBlinking();
						break;

					case Paused:
						// Paused shows the play button and starts the blinking time label.
						setPlayButtonsVisible( false );
						if ( blinkTask != null )
							blinkTask.start();
						break;

					default:
						break;
				}

				// After any state change every row is rebound so the list reflects the new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ( adapter != null )
					adapter.notifyDataSetChanged();
			}
			else if ( "com.mivorio.dev540689.app529331.broadcast.POSITION_CHANGED".equals( action ) )
			{
				// Position updates only move a seek bar that is already cached; refreshPlayback
				// caches it.
				if ( seekBar != null )
				{
					int progress = intent.getIntExtra( "com.mivorio.dev540689.app529331.extra.SEEK_POSITION", 0 );
					seekBar.setProgress( progress );
					setCurrentTime( TimeFormatter.format( progress ) );
				}
				else
					isProgressTraceEnabled();
			}
			else if ( "com.mivorio.dev540689.app529331.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) )
			{
				isNowPlayingTextEnabled();
				String nowPlayingText = intent.getStringExtra( "com.mivorio.dev540689.app529331.extra.NOW_PLAYING_TEXT" );
				// An empty text becomes "no track"; a stopped service with a real title on screen
				// gets a blank title instead.
				if ( nowPlayingText == null || nowPlayingText.length() == 0 )
					nowPlayingText = getString( R.string.no_track );
				else if ( audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !( statusText.equals( getString( R.string.no_track ) ) ) )
					nowPlayingText = "";
				setTrackTitle( nowPlayingText );

			}
			else if ( "com.mivorio.dev540689.app529331.broadcast.TRACK_CHANGED".equals( action ) )
			{
			}
			else if ( "com.mivorio.dev540689.app529331.broadcast.ERROR".equals( action ) )
			{
				String message = intent.getStringExtra( "com.mivorio.dev540689.app529331.extra.ERROR_MESSAGE" );
				if ( message != null )
					setTrackTitle( message );

			}
		}
	}

	@Override
	public final void onItemClick( int index )
	{
		// A negative index, such as a click with no valid position, is ignored.
		if ( index < 0 )
			return;

		playTrackAt( index );

		getEventName();
		getActivityTitleForAnalytics();
		Analytics.trackEvent( "Audio", "Play", "Audio95256" );
	}

	/**
	 * Moves the playlist's current index even without a service, but starts playback only when the
	 * adapter has an item at that index and a service object exists. The service gets the local
	 * playlist with caching off and a play intent carrying the index; if the binding has dropped,
	 * the same intent is used to bind again and the screen updates when onServiceConnected runs.
	 */
	private void playTrackAt( int index )
	{
		if ( playlist != null )
			playlist.setCurrentIndex( index );

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if ( ( adapter != null ? adapter.getItem( index ) : null ) != null && audioService != null )
		{
			audioService.setPlaylist( playlist );
			audioService.playerType = 0;
			audioService.setCachingEnabled( false );

			Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
			intent.putExtra( "com.mivorio.dev540689.app529331.extra.TRACK_INDEX", index );
			startService( intent );

			// Nulling titleView makes refreshPlayback take the new track's title.
			titleView = null;

			if ( !serviceBound )
			{
				bindRequested = true;
				bindService( intent, audioConnection, BIND_AUTO_CREATE );
				return;
			}

			refreshPlayback();
		}
	}

	/**
	 * -1 means no autoplay request.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Shuffle and repeat modes live in this named private preferences file, apart from the
	 * activity's own getPreferences file used for list scroll.
	 */
	private SharedPreferences getPlayerPreferences()
	{
		String prefName = "com.mivorio.dev540689.app529331.AudioActivity";
		int modePrivate = MODE_PRIVATE;
		return getSharedPreferences( prefName, modePrivate );
	}

	private Playlist.RepeatMode getSavedRepeatMode()
	{
		Playlist.RepeatMode result = null;

		SharedPreferences prefs = getPlayerPreferences();
		if ( prefs != null )
		{
			// With OFF as the default the result is non-null whenever preferences exist, so
			// getRepeatMode reaches its other fallbacks only when prefs is null; valueOf throws if
			// a stored name is not a constant.
			String modeName = prefs.getString( "REPEAT_MODE", Playlist.RepeatMode.OFF.name() );
			result = Playlist.RepeatMode.valueOf( modeName );
		}

		return result;
	}

	private Playlist.ShuffleMode getSavedShuffleMode()
	{
		Playlist.ShuffleMode result = null;

		SharedPreferences prefs = getPlayerPreferences();
		if ( prefs != null )
		{
			String modeName = prefs.getString( "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name() );
			result = Playlist.ShuffleMode.valueOf( modeName );
		}

		return result;
	}

	/**
	 * Applies the mode to the service and the local playlist, redraws the indicator, stores the
	 * name with a synchronous commit, and shows a toast only for a non-empty message.
	 */
	private void setRepeatMode( Playlist.RepeatMode mode, String message )
	{
		if ( audioService != null )
			audioService.setRepeatMode( mode );

		if ( playlist != null )
			playlist.repeatMode = mode;

		updateRepeatIndicator( mode );

		SharedPreferences prefs = getPlayerPreferences();
		if ( prefs != null )
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if ( prefsEditor != null )
			{
				prefsEditor.putString( "REPEAT_MODE", mode.name() );
				prefsEditor.commit();
			}
		}

		if ( message != null && message.length() > 0 )
			showToast( message );
	}

	/**
	 * The local playlist is reshuffled when SHUFFLE is chosen; the service's playlist is
	 * reshuffled too unless hasSameOrder reports it matches the local one, or whenever there is no
	 * local playlist.
	 */
	private void setShuffleMode( Playlist.ShuffleMode mode, String message )
	{
		if ( playlist != null )
		{
			playlist.shuffleMode = mode;

			if ( mode == Playlist.ShuffleMode.SHUFFLE )
				playlist.shuffle();
		}

		Playlist servicePlaylist = null;

		if ( audioService != null )
			servicePlaylist = audioService.getPlaylist();

		if ( servicePlaylist != null )
		{
			servicePlaylist.shuffleMode = mode;
			if ( mode == Playlist.ShuffleMode.SHUFFLE && ( playlist != null ? !servicePlaylist.hasSameOrder( playlist ) : true ) )
				servicePlaylist.shuffle();
		}

		updateShuffleIndicator( mode );

		SharedPreferences prefs = getPlayerPreferences();
		if ( prefs != null )
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if ( prefsEditor != null )
			{
				prefsEditor.putString( "PLAYLIST_MODE", mode.name() );
				prefsEditor.commit();
			}
		}

		if ( message != null && message.length() > 0 )
			showToast( message );
	}

	private Playlist.RepeatMode getRepeatMode()
	{
		// Saved preferences win; the playlist, then the service, then OFF are used only when no
		// saved value is available.
		Playlist.RepeatMode result = getSavedRepeatMode();

		if ( result == null )
		{
			if ( playlist != null )
				result = playlist.repeatMode;
			else if ( audioService != null )
				result = audioService.getRepeatMode();
			else
				result = Playlist.RepeatMode.OFF;
		}

		return result;
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode result = getSavedShuffleMode();

		if ( result == null )
		{
			if ( playlist != null )
				result = playlist.shuffleMode;
			else if ( audioService != null )
				result = audioService.getShuffleMode();
			else
				result = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return result;
	}

	private void restoreListScroll()
	{
		// Reads listIndex from the activity's own preferences, 0 when absent, so a first visit
		// starts at the top.
		SharedPreferences prefs = getPreferences( MODE_PRIVATE );
		if ( prefs != null )
		{
			int scrollIndex = prefs.getInt( "listIndex", 0 );

			if ( layoutManager != null )
				layoutManager.scrollToPosition( scrollIndex );
		}
	}

	private void saveListState()
	{
		if ( layoutManager != null )
		{
			// The first fully visible row is stored; NO_POSITION, as with an empty list, is stored
			// as 0.
			int scrollIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if ( scrollIndex == RecyclerView.NO_POSITION )
				scrollIndex = 0;

			SharedPreferences prefs = getPreferences( MODE_PRIVATE );
			if ( prefs != null )
			{
				SharedPreferences.Editor prefsEditor = prefs.edit();
				if ( prefsEditor != null )
				{
					prefsEditor.putInt( "listIndex", scrollIndex );

					if ( playlist != null )
					{
						AudioService.PlaybackState playerState = playlist.playbackState;
						int lastTrackIndex = playlist.getCurrentIndex();

						// playbackState.name() is written beside the current index; a playlist
						// without a playback state would throw here.
						prefsEditor.putString( "playerState", playerState.name() );
						prefsEditor.putInt( "currentTrack", lastTrackIndex );
					}

					prefsEditor.commit();
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu( Menu menu )
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate( R.menu.audio_list_options_menu, menu );

		// When sharing is enabled the share item is always on the action bar with its icon;
		// otherwise it is removed from the menu.
		if ( shareMenuEnabled )
		{
			MenuItem shareButtonItem = menu.findItem( R.id.share );
			if ( shareButtonItem != null )
			{
				shareButtonItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
				if ( shareButtonItem != null )
				{
					shareButtonItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
					shareButtonItem.setIcon( R.drawable.ic_share_black_24dp );
				}
			}
		}
		else
			menu.removeItem( R.id.share );

		// The refresh item is kept only for expandable playlists, and a progress request made
		// before the menu existed is applied now.
		if ( needRefreshAction )
		{
			refreshItem = menu.findItem( R.id.refresh );
			if ( startProgressWhenReady )
				showRefreshItem();
		}
		else
		{
			refreshItem = null;
			menu.removeItem( R.id.refresh );
		}

		return super.onCreateOptionsMenu( inflater, menu, true );
	}

	@Override
	public boolean onPrepareOptionsMenu( Menu menu )
	{
		MenuItem playlistModeItem = menu.findItem( R.id.shuffle_mode );
		if ( playlistModeItem != null )
		{
			SubMenu playlistModeMenu = playlistModeItem.getSubMenu();
			if ( playlistModeMenu != null )
			{
				Playlist.ShuffleMode mode = getShuffleMode();

				// Any mode other than SEQUENTIAL checks the "on" entry.
				int menuItemId = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem modeMenuItem = playlistModeMenu.findItem( menuItemId );
				if ( modeMenuItem != null )
					modeMenuItem.setChecked( true );
			}
		}

		MenuItem repeatModeItem = menu.findItem( R.id.repeat_mode );
		if ( repeatModeItem != null )
		{
			SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
			if ( repeatModeMenu != null )
			{
				Playlist.RepeatMode mode = getRepeatMode();

				int menuItemId;
				// OFF and any unknown mode share the default branch, so exactly one repeat entry
				// is checked.
				switch ( mode )
				{
					case OFF:
					default:
						menuItemId = R.id.repeat_mode_off;
						break;

					case ONE_TRACK:
						menuItemId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						menuItemId = R.id.repeat_mode_all;
						break;
				}

				MenuItem modeMenuItem = repeatModeMenu.findItem( menuItemId );
				if ( modeMenuItem != null )
					modeMenuItem.setChecked( true );
			}
		}

		return super.onPrepareOptionsMenu( menu );
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		boolean handled = false;

		int repeatModeMenuItemId = -1;
		Playlist.RepeatMode repeatModeNewValue = null;
		String repeatModeToast = null;

		switch ( item.getItemId() )
		{
			// Saves the scroll position before the playlist is rebuilt by a new expansion.
			case R.id.refresh:
			{
				saveListState();
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent( "Audio", "Refresh", "Audio95256" );

				handled = true;
			}

			break;

			case R.id.goto_current_track:
			{
				Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();

				handled = true;
			}

			break;

			// Share text: with a service track, "listening to" plus its title, then the URL when
			// showsUrl allows; otherwise the local current track through describeTrack.
			// describeTrack always returns the "listening to" text, so the app-name fallback is
			// reached when the service branch finds neither title nor URL, or when neither branch
			// runs.
			case R.id.share:
			{
				String playlistName = "";

				if ( audioService != null && audioService.hasTrack() )
				{
					String trackTitle = audioService.getNowPlayingText();
					if ( trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals( getString( R.string.no_track ) ) )
						playlistName = getString( R.string.listening_to, trackTitle );

					AudioItem currentItem = audioService.getCurrentItem();
					if ( currentItem != null && currentItem.showsUrl() )
					{
						if ( playlistName.length() > 0 )
							playlistName += " ";
						playlistName += currentItem.uri;
					}
				}
				else if ( playlist != null && playlist.getCurrentIndex() != -1 )
				{
					AudioItem currentItem = playlist.getCurrentItem();
					playlistName = describeTrack( currentItem );
				}

				if ( playlistName.length() == 0 )
					playlistName = getString( R.string.listening_to, AppInfo.getAppName( this, defaultColor ) );

				Intent sharingIntent = new Intent( android.content.Intent.ACTION_SEND );
				sharingIntent.setType( "text/plain" );
				sharingIntent.putExtra( android.content.Intent.EXTRA_TEXT, playlistName );
				startActivity( sharingIntent );

				handled = true;
			}

			break;

			case R.id.shuffle_mode_off:
			{
				setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, null );
			}

			break;

			case R.id.shuffle_mode_on:
			{
				setShuffleMode( Playlist.ShuffleMode.SHUFFLE, null );
			}

			break;

			case R.id.repeat_mode_off:
			{
				repeatModeMenuItemId = R.id.repeat_mode_off;
				repeatModeNewValue = Playlist.RepeatMode.OFF;
				repeatModeToast = null;
			}

			break;

			case R.id.repeat_mode_single:
			{
				repeatModeMenuItemId = R.id.repeat_mode_single;
				repeatModeNewValue = Playlist.RepeatMode.ONE_TRACK;
			}

			break;

			case R.id.repeat_mode_all:
			{
				repeatModeMenuItemId = R.id.repeat_mode_all;
				repeatModeNewValue = Playlist.RepeatMode.ALL_TRACKS;
			}

			break;

			case R.id.stop:
			{
				if ( audioService != null )
					startService( new Intent( audioService.getStopAction(), null, this, audioService.getClass() ) );

				handled = true;
			}

			break;
		}

		// Repeat choices are collected in the switch and applied here only when a playlist exists;
		// without one the event goes to the superclass.
		if ( repeatModeMenuItemId != -1 && repeatModeNewValue != null )
		{
			if ( playlist != null )
			{
				setRepeatMode( repeatModeNewValue, repeatModeToast );
				handled = true;
			}
		}

		return handled || super.onOptionsItemSelected( item );
	}

	private boolean isPlayingThisPlaylist()
	{
		// True only when both objects exist and the service's playlist is the same playlist as the
		// local one.
		return audioService != null && playlist != null && playlist.isSamePlaylist( audioService.getPlaylist() );
	}

	@Override
	public final void onCreateContextMenu( ContextMenu menu, int position )
	{
		// Positions outside the playlist get no menu entries.
		if ( playlist == null || !playlist.isValidIndex( position ) )
			return;

		AudioItem item = playlist.getItem( position );
		if ( item != null )
		{
			menu.setHeaderTitle( item.title );
			// Group ids pick the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and
			// the item id carries the row position, which onContextItemSelected reads back with
			// getItemId.
			menu.add( 6, position, 0, R.string.audio_context_menu_track_info );
		}
		else
			menu.setHeaderTitle( R.string.audio_context_menu_title );

		// The ringtone entry appears only on devices that report a phone type.
		if ( ringtoneEnabled && isPhoneCapable() )
			menu.add( 1, position, 0, R.string.audio_context_menu_ringtone );
		if ( notificationEnabled )
			menu.add( 2, position, 0, R.string.audio_context_menu_notification_sound );
		if ( alarmEnabled )
			menu.add( 3, position, 0, R.string.audio_context_menu_alarm_sound );
		if ( shareEnabled )
			menu.add( 4, position, 0, R.string.audio_context_menu_share );
	}

	@Override
	public boolean onContextItemSelected( MenuItem item )
	{
		boolean handled = false;

		// getItemId holds the row position set when the menu was built; -1 means no position, and
		// the event then goes to the superclass.
		int index = item.getItemId();
		if ( index != -1 )
		{
			Intent intent = null;

			int groupId = item.getGroupId();
			switch ( groupId )
			{
				case 6:
					if ( playlist != null )
					{
						AudioItem audioItem = playlist.getItem( index );
						if ( audioItem != null )
						{
							// pendingItem must be set before showDialog(3), because
							// onPrepareDialog for the progress dialog reads it to start the fetch.
							pendingItem = audioItem;
							showDialog( 3 );
						}
					}
					break;

				case 1:
					if ( ringtoneEnabled )
					{
						// Setting a sound takes up to three steps: write-settings permission on
						// API 23 and later, then storage permission, then startSetRingtone; the
						// group id doubles as the permission request code.
						if ( canWriteSettings() )
							ensureStoragePermission( groupId, index );
						else
							ensureWriteSettingsPermission( groupId, index );
					}
					break;

				case 2:
					if ( notificationEnabled )
					{
						if ( canWriteSettings() )
							ensureStoragePermission( groupId, index );
						else
							ensureWriteSettingsPermission( groupId, index );
					}
					break;

				case 3:
					if ( alarmEnabled )
					{
						if ( canWriteSettings() )
							ensureStoragePermission( groupId, index );
						else
							ensureWriteSettingsPermission( groupId, index );
					}
					break;

				case 4:
					if ( shareEnabled )
					{
						if ( playlist != null )
						{
							AudioItem audioItem = playlist.getItem( index );
							if ( audioItem != null )
							{
								// describeTrack returns the "listening to" text, so the app-name
								// fallback below is reached only if that text is empty.
								String message = describeTrack( audioItem );
								if ( message.length() == 0 )
									message = getString( R.string.listening_to, AppInfo.getAppName( this, defaultColor ) );

								intent = new Intent( android.content.Intent.ACTION_SEND );
								intent.setType( "text/plain" );
								intent.putExtra( android.content.Intent.EXTRA_TEXT, message );
							}
							else
								Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
						}
						else
							Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();

						if ( intent != null )
							startActivity( intent );
					}
					break;

				// Download-and-play: a PLAY intent for the audio service and a playlist-reload
				// intent are each wrapped in a PendingIntent and handed to the cache service,
				// directly when bound or through a DOWNLOAD intent, so playback can start once the
				// file is there.
				case 11:
				{
					AudioItem audioItem = null;

					if ( playlist != null )
					{
						audioItem = playlist.getItem( index );

						if ( audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream() )
						{
							// Each PendingIntent gets its own request code from IdGenerator, so a
							// new one does not match and replace an earlier pending intent.
							int requestCode = IdGenerator.next();
							Playlist currentPlaylist = playlist;
							String itemTitle = audioItem.title;

							Intent startIntent = new Intent( "com.mivorio.dev540689.app529331.audio.action.PLAY", null, this, AudioService.class );
							startIntent.putExtra( "com.mivorio.dev540689.app529331.extra.TRACK_INDEX", index );
							startIntent.putExtra( "com.mivorio.dev540689.app529331.extra.PLAYER_TYPE", 0 );
							if ( currentPlaylist != null )
								startIntent.putExtra( "com.mivorio.dev540689.app529331.extra.PLAYLIST_ID", currentPlaylist.id );
							startIntent.putExtra( "com.mivorio.dev540689.app529331.extra.PLAYLIST_MANAGER_PREFIX", Audio95256_PlaylistManager.getActionPrefix() );
							if ( itemTitle != null && !( itemTitle.isEmpty() ) )
								startIntent.putExtra( "com.mivorio.dev540689.app529331.extra.TITLE", itemTitle );

							Intent loadIntent = Audio95256_PlaylistManager.createLoadIntent( this, "Audio95256_playlist.json" );
							startIntent.putExtra( "com.mivorio.dev540689.app529331.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService( this, IdGenerator.next(), loadIntent, 0 ) );
							PendingIntent pendingIntent = PendingIntent.getService( this, requestCode, startIntent, 0 );
							if ( pendingIntent != null )
							{
								if ( cacheService != null )
									cacheService.startDownload( audioItem.uri, false, true, pendingIntent );
								else
								{
									Intent actionIntent = new Intent( "com.mivorio.dev540689.app529331.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
									actionIntent.putExtra( "com.mivorio.dev540689.app529331.extra.FROM_URI", audioItem.uri );
									actionIntent.putExtra( "com.mivorio.dev540689.app529331.extra.AUTOPLAY", true );
									actionIntent.putExtra( "com.mivorio.dev540689.app529331.extra.AUTOPLAY_INTENT", pendingIntent );
									startService( actionIntent );
								}

								getEventName();
								getActivityTitleForAnalytics();
								Analytics.trackEvent( "Audio", "Play", "Audio95256" );
							}
							else
								Toast.makeText( this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG ).show();
						}
					}
				}
				break;

				// Plain download with AUTOPLAY false, sent straight to the bound cache service or
				// through a DOWNLOAD intent.
				case 12:
					if ( playlist != null )
					{
						AudioItem audioItem = playlist.getItem( index );

						if ( audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream() )
						{
							if ( cacheService != null )
								cacheService.downloadFile( audioItem.uri );
							else
							{
								Intent actionIntent = new Intent( "com.mivorio.dev540689.app529331.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
								actionIntent.putExtra( "com.mivorio.dev540689.app529331.extra.FROM_URI", audioItem.uri );
								actionIntent.putExtra( "com.mivorio.dev540689.app529331.extra.AUTOPLAY", false );
								startService( actionIntent );
							}
						}
					}
					break;

				case 13:
					// Cancelling needs the bound cache service; without it nothing happens.
					if ( playlist != null && cacheService != null )
					{
						AudioItem audioItem = playlist.getItem( index );

						if ( audioItem != null )
							cacheService.cancelDownload( audioItem.uri );
					}
					break;

				case 14:
					playTrackAt( index );
					getEventName();
					getActivityTitleForAnalytics();
					Analytics.trackEvent( "Audio", "Play", "Audio95256" );
					break;

				case 15:
					playTrackAt( index );
					getEventName();
					getActivityTitleForAnalytics();
					Analytics.trackEvent( "Audio", "Play", "Audio95256" );
					break;

				case 16:
				{
					// Pause and stop act only when the row is the current track of the playlist
					// the service is playing.
					boolean isPlayingPlaylist = audioService != null && playlist != null ? ( playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex( index ) ) : false;
					if ( isPlayingPlaylist )
					{
						audioService.playerType = 0;
						audioService.setCachingEnabled( false );

						startService( new Intent( audioService.getPauseAction(), null, this, audioService.getClass() ) );
					}

					break;
				}

				case 17:
				{
					boolean isPlayingPlaylist = audioService != null && playlist != null ? ( playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex( index ) ) : false;
					if ( isPlayingPlaylist )
					{
						audioService.playerType = 0;
						audioService.setCachingEnabled( false );

						startService( new Intent( audioService.getStopAction(), null, this, audioService.getClass() ) );
					}

					break;
				}

				// Restart from the beginning: the current track is also sought to 0, while any
				// other row only has its saved cache progress reset, which needs the cache
				// service.
				case 18:
				{
					if ( audioService != null && playlist != null )
					{
						boolean listChanged = false;

						boolean isPlayingPlaylist = playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex( index );
						if ( isPlayingPlaylist )
						{
							audioService.playerType = 0;
							audioService.setCachingEnabled( false );

							audioService.seekTo( 0 );

							if ( cacheService != null )
								cacheService.setItemProgress( playlist.getItemUri( index ), 0 );

							listChanged = true;
						}
						else
						{
							if ( cacheService != null )
							{
								cacheService.setItemProgress( playlist.getItemUri( index ), 0 );

								listChanged = true;
							}
						}

						if ( listChanged )
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if ( adapter != null )
								adapter.notifyDataSetChanged();
						}
					}

					break;
				}

				// Deletes the cached file through the bound service or, when unbound, a DELETE
				// intent to AudioCacheService.
				case 19:
					if ( playlist != null )
					{
						AudioItem audioItem = playlist.getItem( index );

						if ( audioItem != null )
						{
							if ( cacheService != null )
								cacheService.deleteCachedFile( audioItem.uri );
							else
							{
								Intent actionIntent = new Intent( "com.mivorio.dev540689.app529331.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class );
								actionIntent.putExtra( "com.mivorio.dev540689.app529331.extra.FROM_URI", audioItem.uri );
								startService( actionIntent );
							}
						}
					}
					break;

				default:
					// Unknown groups return the superclass result directly and skip the handled
					// flag.
					return super.onContextItemSelected( item );
			}

			handled = true;
		}

		return handled || super.onContextItemSelected( item );
	}

	/**
	 * Remember which sound type and row a permission round trip belongs to, across dialogs, the
	 * settings screen and the permission result; -1 means none pending.
	 */
	private int pendingPermissionType = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Records the request, then asks for storage permission, showing a rationale dialog first when
	 * the system says one is due; with the permission already granted it calls startSetRingtone at
	 * once and clears the pending values. Type 1, 2 or 3 selects ringtone, notification or alarm,
	 * and is also the permission request code that onRequestPermissionsResult maps back.
	 */
	private void ensureStoragePermission( int type, final int index )
	{
		pendingPermissionType = type;
		pendingTrackIndex = index;

		if ( ContextCompat.checkSelfPermission( this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED )
		{
			if ( ActivityCompat.shouldShowRequestPermissionRationale( this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE ) )
			{
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick( DialogInterface dialog, int which )
					{
						switch ( which )
						{
							case DialogInterface.BUTTON_POSITIVE:
								// pendingPermissionType holds the same type set on entry, so the
								// request code again selects the sound type.
								ActivityCompat.requestPermissions( Audio95256.this,
										new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
										pendingPermissionType );
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel( DialogInterface dialog )
					{
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
					}
				};
				showPermissionDialog( getString( R.string.file_save_permission_request ), listener, cancelListener );
			}
			else
			{
				ActivityCompat.requestPermissions( this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						type );
			}
		}
		else
		{
			switch ( type )
			{
				case 1:
					startSetRingtone( index, RingtoneManager.TYPE_RINGTONE );
					break;

				case 2:
					startSetRingtone( index, RingtoneManager.TYPE_NOTIFICATION );
					break;

				case 3:
					startSetRingtone( index, RingtoneManager.TYPE_ALARM );
					break;
			}

			pendingPermissionType = -1;
			pendingTrackIndex = -1;
		}
	}

	private void showPermissionDialog( String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener onCancelListener )
	{
		AlertDialog.Builder builder = new AlertDialog.Builder( this );
		// Both buttons share one listener and are told apart by the which argument; a cancel goes
		// to onCancelListener.
		AlertDialog dialog = builder.setMessage( message ).setPositiveButton( android.R.string.ok, listener ).setNegativeButton( android.R.string.cancel, listener ).setOnCancelListener( onCancelListener ).create();
		dialog.show();
	}

	@Override
	public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults )
	{
		// Request codes 1 to 3 map to ringtone, notification and alarm; a denial or an empty
		// result array does nothing, and the pending values are cleared after every code.
		switch ( requestCode )
		{
			case 1:
				if ( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
					startSetRingtone( pendingTrackIndex, RingtoneManager.TYPE_RINGTONE );
				break;

			case 2:
				if ( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
					startSetRingtone( pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION );
				break;

			case 3:
				if ( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
					startSetRingtone( pendingTrackIndex, RingtoneManager.TYPE_ALARM );
				break;

			default:
				super.onRequestPermissionsResult( requestCode, permissions, grantResults );
				break;
		}

		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Records the request and asks the user to open the system write-settings screen for this
	 * package; onActivityResult picks up request code 50 and continues with the storage step.
	 */
	private void ensureWriteSettingsPermission( int type, final int index )
	{
		pendingPermissionType = type;
		pendingTrackIndex = index;

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick( DialogInterface dialog, int which )
			{
				switch ( which )
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						Intent intent = new Intent( android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS );
						intent.setData( Uri.parse( "package:com.mivorio.dev540689.app529331" ) );
						startActivityForResult( intent, 50 );
					}
					break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel( DialogInterface dialog )
			{
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		};
		showPermissionDialog( getString( R.string.write_settings_permission_request ), listener, cancelListener );
	}

	private boolean canWriteSettings()
	{
		boolean result = true;

		// Below API 23 the write-settings permission comes with installation, so true is returned.
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
			result = android.provider.Settings.System.canWrite( this );

		return result;
	}

	/**
	 * Called by the metadata listeners through the static helper; it clears the task and pending
	 * item at once, then on the main thread closes the progress dialog, fills the info texts and
	 * opens dialog 2.
	 */
	private void showTrackInfo( AudioItem item, ShoutcastInfo itemResult )
	{
		trackInfoTask = null;
		pendingItem = null;

		if ( handler != null )
		{
			handler.post( new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog( 3 );

					// The comparison with ShoutcastInfo.empty() is by reference, so only that
					// exact empty object selects the plain-title branch.
					if ( itemResult != null && itemResult != ShoutcastInfo.empty() )
					{
						String lineEnding = System.getProperty( "line.separator" );

						// A song title is appended after a blank line, e.g. item "Radio" and song
						// "Tune" give "Radio", two line endings, "Tune".
						if ( itemResult.getSongTitle().length() > 0 )
							trackInfoTitle = item.title + lineEnding + lineEnding + itemResult.getSongTitle();
						else
							trackInfoTitle = item.title;

						// Online or offline depends on whether status is non-zero; listener
						// counts, peak, maximum and bitrate follow, one per line.
						trackInfoShoutcast =
								getString( itemResult.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline )
										+ lineEnding
										+ getString( R.string.metadata_current_listeners, itemResult.currentListeners, itemResult.uniqueListeners )
										+ lineEnding
										+ getString( R.string.metadata_peak_listeners, itemResult.peakListeners )
										+ lineEnding
										+ getString( R.string.metadata_max_listeners, itemResult.maxListeners )
										+ lineEnding
										+ getString( R.string.metadata_bitrate, itemResult.bitrate );
					}
					else
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					// Artist, album and year are always blanked here, so onPrepareDialog hides
					// those sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";

					trackInfoDescription = item.description;

					// A new result starts at the top of the dialog.
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog( 2 );

					isNewTrackUrl( item.uri );
				}
			} );
		}
	}

	private boolean isNewTrackUrl( String urlToFind )
	{
		// Returns false for null or for the stored lastBadUrl; e.g. with lastBadUrl "u1", "u1"
		// gives false and "u2" gives true.
		if ( urlToFind == null || urlToFind.equals( lastBadUrl ) )
			return false;
		return true;
	}

	@Override
	protected Dialog onCreateDialog( int id )
	{
		Dialog dialog = null;

		// Dialog 2 shows track info and dialog 3 is the progress spinner; the framework keeps each
		// until removeDialog and calls onPrepareDialog before every show.
		switch ( id )
		{
			case 2:
				LayoutInflater inflater = LayoutInflater.from( this );
				// Kept in a field so onPrepareDialog and onSaveInstanceState reach the same
				// inflated view.
				trackInfoView = inflater.inflate( R.layout.audio_track_info, null );
				AlertDialog.Builder dialogBuilder = new AlertDialog.Builder( this );
				dialog = dialogBuilder
						.setTitle( R.string.track_info_dialog_title )
						.setView( trackInfoView )
						.setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick( DialogInterface dialog, int which )
							{
								// Both closing paths clear showingTrackInfo so a later recreation
								// does not reopen the dialog.
								showingTrackInfo = false;
							}
						} )
						.setOnCancelListener( new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel( DialogInterface dialog )
							{
								showingTrackInfo = false;
							}

						} )
						.create();

				break;

			case 3:
				ProgressDialog progressDialog = new ProgressDialog( this );
				progressDialog.setMessage( getString( R.string.getting_track_info ) );
				progressDialog.setIndeterminate( true );
				progressDialog.setOnCancelListener( new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel( DialogInterface dialog )
					{
						// Cancelling the spinner stops the fetch and removes the dialog, so the
						// next request builds a new one and starts a new fetch.
						if ( trackInfoTask != null )
						{
							trackInfoTask.cancel( true );
							trackInfoTask = null;
							pendingItem = null;

							removeDialog( 3 );
						}
					}
				} );

				dialog = progressDialog;
				break;

			default:
				dialog = super.onCreateDialog( id );
				break;
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog( int id, Dialog dialog )
	{
		super.onPrepareDialog( id, dialog );

		switch ( id )
		{
			case 2:
				// Each section, title aside, is shown only when its text is non-empty, and its
				// heading, divider line and text view are shown or hidden together.
				if ( showingTrackInfo && trackInfoView != null )
				{
					TextView textView;

					textView = (TextView) trackInfoView.findViewById( R.id.title_text );
					if ( textView != null )
					{
						// An empty title falls back to the track_has_no_title text.
						if ( trackInfoTitle != null && trackInfoTitle.length() > 0 )
							textView.setText( trackInfoTitle );
						else
							textView.setText( getString( R.string.track_has_no_title ) );
					}

					View artistHeading = trackInfoView.findViewById( R.id.artist_heading );
					View artistLine = trackInfoView.findViewById( R.id.artist_line );
					textView = (TextView) trackInfoView.findViewById( R.id.artist_text );
					if ( trackInfoArtist != null && trackInfoArtist.length() > 0 )
					{
						if ( artistHeading != null )
							artistHeading.setVisibility( View.VISIBLE );
						if ( artistLine != null )
							artistLine.setVisibility( View.VISIBLE );
						if ( textView != null )
						{
							textView.setText( trackInfoArtist );
							textView.setVisibility( View.VISIBLE );
						}
					}
					else
					{
						if ( artistHeading != null )
							artistHeading.setVisibility( View.GONE );
						if ( artistLine != null )
							artistLine.setVisibility( View.GONE );
						if ( textView != null )
							textView.setVisibility( View.GONE );
					}

					View albumHeading = trackInfoView.findViewById( R.id.album_heading );
					View albumLine = trackInfoView.findViewById( R.id.album_line );
					textView = (TextView) trackInfoView.findViewById( R.id.album_text );
					if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 )
					{
						if ( albumHeading != null )
							albumHeading.setVisibility( View.VISIBLE );
						if ( albumLine != null )
							albumLine.setVisibility( View.VISIBLE );
						if ( textView != null )
						{
							textView.setText( trackInfoAlbum );
							textView.setVisibility( View.VISIBLE );
						}
					}
					else
					{
						if ( albumHeading != null )
							albumHeading.setVisibility( View.GONE );
						if ( albumLine != null )
							albumLine.setVisibility( View.GONE );
						if ( textView != null )
							textView.setVisibility( View.GONE );
					}

					View yearHeading = trackInfoView.findViewById( R.id.year_heading );
					View yearLine = trackInfoView.findViewById( R.id.year_line );
					textView = (TextView) trackInfoView.findViewById( R.id.year_text );
					if ( trackInfoYear != null && trackInfoYear.length() > 0 )
					{
						if ( yearHeading != null )
							yearHeading.setVisibility( View.VISIBLE );
						if ( yearLine != null )
							yearLine.setVisibility( View.VISIBLE );
						if ( textView != null )
						{
							textView.setText( trackInfoYear );
							textView.setVisibility( View.VISIBLE );
						}
					}
					else
					{
						if ( yearHeading != null )
							yearHeading.setVisibility( View.GONE );
						if ( yearLine != null )
							yearLine.setVisibility( View.GONE );
						if ( textView != null )
							textView.setVisibility( View.GONE );
					}

					View shoutHeading = trackInfoView.findViewById( R.id.shoutcast_heading );
					View shoutLine = trackInfoView.findViewById( R.id.shoutcast_line );
					textView = (TextView) trackInfoView.findViewById( R.id.shoutcast_text );
					if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 )
					{
						if ( shoutHeading != null )
							shoutHeading.setVisibility( View.VISIBLE );
						if ( shoutLine != null )
							shoutLine.setVisibility( View.VISIBLE );
						if ( textView != null )
						{
							textView.setText( trackInfoShoutcast );
							textView.setVisibility( View.VISIBLE );
						}
					}
					else
					{
						if ( shoutHeading != null )
							shoutHeading.setVisibility( View.GONE );
						if ( shoutLine != null )
							shoutLine.setVisibility( View.GONE );
						if ( textView != null )
							textView.setVisibility( View.GONE );
					}

					View descHeading = trackInfoView.findViewById( R.id.description_heading );
					View descLine = trackInfoView.findViewById( R.id.description_line );
					textView = (TextView) trackInfoView.findViewById( R.id.description_text );
					if ( trackInfoDescription != null && trackInfoDescription.length() > 0 )
					{
						if ( descHeading != null )
							descHeading.setVisibility( View.VISIBLE );
						if ( descLine != null )
							descLine.setVisibility( View.VISIBLE );
						if ( textView != null )
						{
							textView.setText( trackInfoDescription );
							textView.setVisibility( View.VISIBLE );

							final ScrollView scrollViewView = (ScrollView) trackInfoView.findViewById( R.id.scrollview );
							if ( scrollViewView != null )
							{
								// The scroll is posted so it runs after the dialog's views are
								// laid out.
								scrollViewView.post( new Runnable()
								{
									@Override
									public void run()
									{
										scrollViewView.scrollTo( 0, trackInfoScrollY );
									}
								} );
							}
						}
					}
					else
					{
						if ( descHeading != null )
							descHeading.setVisibility( View.GONE );
						if ( descLine != null )
							descLine.setVisibility( View.GONE );
						if ( textView != null )
							textView.setVisibility( View.GONE );
					}
				}
				break;

			case 3:
			{
				// Every time the spinner is prepared a new fetch starts for pendingItem: live
				// streams fetch remote metadata unless the URL equals lastBadUrl, assets are read
				// through an asset file descriptor, other items by URI.
				final AudioItem item = pendingItem;
				if ( item != null )
				{
					if ( item.type.isLiveStream() )
					{
						if ( isNewTrackUrl( item.uri ) )
						{
							pendingItem = item;
							Audio95256MetadataListener listener = new Audio95256MetadataListener( this, item );
							RemoteMetadataTask downloader = new RemoteMetadataTask( listener );
							trackInfoTask = downloader;
							downloader.execute( new String[] { item.uri } );
						}
						else
							showTrackInfo( item, ShoutcastInfo.empty() );
					}
					else
					{
						pendingItem = item;
						Audio95256TrackInfoLoadedCallback listener = new Audio95256TrackInfoLoadedCallback( this, item );

						if ( item.isAsset() )
						{
							AssetMetadataTask assetTask = new AssetMetadataTask( listener );
							trackInfoTask = assetTask;
							try
							{
								String assetPath = item.uri;
								// Asset paths are relative to the playlist folder, e.g. folder
								// "Audio95256/playlist_2" and uri "a.mp3" give
								// "Audio95256/playlist_2/a.mp3".
								if ( playlist != null && playlist.folder != null && !( "".equals( playlist.folder ) ) )
									assetPath = playlist.folder + "/" + assetPath;
								assetTask.execute( new AssetFileDescriptor[] { getAssets().openFd( assetPath ) } );
							}
							catch ( IOException e )
							{
								e.printStackTrace();

								// If the asset cannot be opened, the task and pending item are
								// cleared and a fallback runnable is posted to the handler
								// instead.
								trackInfoTask = null;
								pendingItem = null;

								if ( handler != null )
									handler.post( new Audio95256TrackInfoFallback( this, item ) );
							}
						}
						else
						{
							FileInfoTask streamTask = new FileInfoTask( listener );
							trackInfoTask = streamTask;
							streamTask.execute( new String[] { item.uri } );
						}
					}
				}
				else
				{
					// With no pending item, an error runnable is posted instead of starting a
					// fetch.
					if ( handler != null )
						handler.post( new Audio95256TrackInfoErrorRunnable( this ) );
				}
			}
			break;
		}
	}

	@Override
	public void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		// Returning from the write-settings screen, a granted permission continues to the storage
		// step only when a request is still pending; a refusal drops it.
		if ( requestCode == 50 )
		{
			if ( canWriteSettings() )
			{
				if ( pendingPermissionType != -1 && pendingTrackIndex != -1 )
					ensureStoragePermission( pendingPermissionType, pendingTrackIndex );
			}
			else
			{
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult( requestCode, resultCode, data );
	}

	private boolean isPhoneCapable()
	{
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService( Context.TELEPHONY_SERVICE );
		// A missing TelephonyManager counts as phone-capable; only PHONE_TYPE_NONE rules the
		// device out.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Checks, in order, mounted storage, a playlist, a valid row, a non-live track, and phone
	 * capability for the ringtone type; the first failure shows its toast, otherwise
	 * SetRingtoneService gets the item, the playlist folder and the type.
	 */
	private void startSetRingtone( int index, int ringtoneType )
	{
		if ( isExternalStorageMounted() )
		{
			if ( playlist != null )
			{
				AudioItem audioItem = playlist.isValidIndex( index ) ? playlist.getItem( index ) : null;
				if ( audioItem != null )
				{
					if ( !audioItem.type.isLiveStream() )
					{
						if ( isPhoneCapable() || ringtoneType != RingtoneManager.TYPE_RINGTONE )
						{
							Intent intent = new Intent( this, SetRingtoneService.class );
							intent.putExtra( "com.mivorio.dev540689.app529331.SetRingtoneService.AUDIO_ITEM", audioItem );
							intent.putExtra( "com.mivorio.dev540689.app529331.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
							intent.putExtra( "com.mivorio.dev540689.app529331.SetRingtoneService.RINGTONE_TYPE", ringtoneType );
							startService( intent );
						}
						else
							Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG ).show();
					}
					else
						Toast.makeText( this, getString( R.string.unable_to_set_live_stream, getRingtoneTypeName( ringtoneType ) ), Toast.LENGTH_LONG ).show();
				}
				else
					Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
			}
			else
				Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
		}
		else
			Toast.makeText( this, getString( R.string.unable_to_set_no_external_storage, getRingtoneTypeName( ringtoneType ) ), Toast.LENGTH_LONG ).show();
	}

	private String getRingtoneTypeName( int type )
	{
		String result = null;

		switch ( type )
		{
			case RingtoneManager.TYPE_RINGTONE:
				result = getString( R.string.ringtone );
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				result = getString( R.string.notification_sound );
				break;

			case RingtoneManager.TYPE_ALARM:
				result = getString( R.string.alarm_sound );
				break;

			default:
				// Only the three RingtoneManager types are accepted; any other value throws, so
				// callers pass one of those.
				throw new IllegalArgumentException( "Invalid type: " + String.valueOf( type ) );
		}

		return result;
	}

	private static boolean isExternalStorageMounted()
	{
		boolean available = false;
		// "mounted" is the value of Environment.MEDIA_MOUNTED.
		if ( "mounted".equals( Environment.getExternalStorageState() ) )
			available = true;
		return available;
	}

	/**
	 * Builds share text: the title, with album, artist and year in brackets when present, e.g.
	 * title "Song", album "A", year "1999" and no artist give "Song (A, 1999)". The URL is added
	 * when showsUrl allows; without a title only the URI is used, and the result is always wrapped
	 * in the listening_to string.
	 */
	private String describeTrack( AudioItem item )
	{
		String result = "";

		if ( item != null )
		{
			String title = item.title;
			if ( title != null && title.length() > 0 )
			{
				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if ( hasAlbum || hasArtist || hasYear )
				{
					String titleNew = title + " (";
					if ( hasAlbum )
					{
						titleNew += album;
						if ( hasArtist )
						{
							titleNew += ", ";
							titleNew += artist;
						}
						if ( hasYear )
						{
							titleNew += ", ";
							titleNew += year;
						}
					}
					else if ( hasArtist )
					{
						titleNew += artist;
						if ( hasYear )
						{
							titleNew += ", ";
							titleNew += year;
						}
					}
					else if ( hasYear )
						titleNew += year;
					titleNew += ")";

					title = titleNew;
				}

				result = title;
				if ( item.showsUrl() )
				{
					if ( result.length() > 0 )
						result += " ";
					result += item.uri;
				}
			}
			else
			{
				String url = item.uri;
				if ( url != null && url.length() > 0 )
					result = item.uri;
			}
		}

		result = getString( R.string.listening_to, result );

		return result;
	}

	private int initialRotation = -1;

	@Override
	public void onClick( View v )
	{
		if ( v == null )
			return;

		int id = v.getId();

		// Play hands the local playlist to the service and starts the current index, or 0 when
		// there is no playlist.
		if ( id == R.id.play )
		{
			if ( audioService == null )
				return;

			audioService.setPlaylist( playlist );
			audioService.playerType = 0;

			Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
			intent.putExtra( "com.mivorio.dev540689.app529331.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0 );
			intent.putExtra( "com.mivorio.dev540689.app529331.extra.PLAYER_TYPE", 0 );
			startService( intent );

			getEventName();
			getActivityTitleForAnalytics();
			Analytics.trackEvent( "Audio", "Play", "Audio95256" );
		}
		else if ( id == R.id.pause )
		{
			if ( audioService == null )
				return;

			startService( new Intent( audioService.getPauseAction(), null, this, audioService.getClass() ) );
		}
		else if ( id == R.id.stop )
		{
			if ( audioService == null )
				return;

			startService( new Intent( audioService.getStopAction(), null, this, audioService.getClass() ) );
		}
		else if ( id == R.id.prev )
		{
			// When the service plays this playlist, previous and next go to the service; otherwise
			// only the local index moves and the list is redrawn, without starting playback.
			if ( isPlayingThisPlaylist() )
				startService( new Intent( audioService.getPreviousAction(), null, this, audioService.getClass() ) );
			else if ( playlist != null )
			{
				playlist.previous();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ( adapter != null )
					adapter.notifyDataSetChanged();
			}
			else
				Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
		}
		else if ( id == R.id.next )
		{
			if ( isPlayingThisPlaylist() )
				startService( new Intent( audioService.getNextAction(), null, this, audioService.getClass() ) );
			else if ( playlist != null )
			{
				playlist.advance( Playlist.AdvanceReason.MANUAL );

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ( adapter != null )
					adapter.notifyDataSetChanged();
			}
			else
				Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
		}
		else if ( id == R.id.indicator_shuffle )
		{
			// Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
			Playlist.ShuffleMode mode = getShuffleMode();
			if ( mode == Playlist.ShuffleMode.SEQUENTIAL )
				setShuffleMode( Playlist.ShuffleMode.SHUFFLE, getString( R.string.audio_shuffle_is_on ) );
			else
				setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, getString( R.string.audio_shuffle_is_off ) );
		}
		else if ( id == R.id.indicator_repeat )
		{
			Playlist.RepeatMode mode = getRepeatMode();
			// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
			switch ( mode )
			{
				case OFF:
					setRepeatMode( Playlist.RepeatMode.ONE_TRACK, getString( R.string.repeating_current_song ) );
					break;

				case ONE_TRACK:
					setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, getString( R.string.repeating_all_songs ) );
					break;

				case ALL_TRACKS:
					setRepeatMode( Playlist.RepeatMode.OFF, getString( R.string.repeat_is_off ) );
					break;

				default:
					break;
			}
		}
	}

	/**
	 * Swaps the refresh item for a progress action view; before the menu exists, the request is
	 * stored and onCreateOptionsMenu applies it.
	 */
	private void showRefreshItem()
	{
		if ( refreshItem != null )
		{
			MenuItemCompat.setActionView( refreshItem, R.layout.refresh_progress_action );
			startProgressWhenReady = false;
		}
		else
			startProgressWhenReady = true;
	}

	private void hideRefreshItem()
	{
		if ( refreshItem != null )
			MenuItemCompat.setActionView( refreshItem, (View) null );
		// Any deferred request is cancelled too, so a menu created later does not show progress.
		startProgressWhenReady = false;
	}

	/**
	 * The seek bar is looked up again on each call, so views nulled in onStop come back here.
	 */
	private void refreshPlayback()
	{
		seekBar = (SeekBar) findViewById( R.id.seekbar );
		if ( seekBar == null )
			return;

		// When the service is missing or playing another playlist, the controls reset to zero with
		// "no track" and the seek bar is disabled.
		if ( audioService == null || !isPlayingThisPlaylist() )
		{
			seekBar.setEnabled( false );
			seekBar.setProgress( 0 );
			setPlayButtonsVisible( false );
			setCurrentTime( "0:00" );
			setTotalTime( "0:00" );
			setTrackTitle( getString( R.string.no_track ) );
			startBlinking();

			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if ( adapter != null )
				adapter.notifyDataSetChanged();

			return;
		}

		seekBar.setEnabled( true );

		if ( audioService.hasTrack() )
		{
			// The seek bar's range is the track duration, so progress values are positions in the
			// same unit.
			seekBar.setMax( audioService.getDuration() );

			// The service's title is shown only when the title view is not cached yet or the
			// screen still reads "no track", so an error or status text stays in place.
			if ( titleView == null || statusText == null || statusText.equals( getString( R.string.no_track ) ) )
				setTrackTitle( audioService.getNowPlayingText() );

			int progress = audioService.getCurrentPosition();
			// -1 from the service means no position is known, shown as 0:00.
			if ( progress != -1 )
			{
				seekBar.setProgress( progress );
				setCurrentTime( TimeFormatter.format( progress ) );
			}
			else
			{
				seekBar.setProgress( 0 );
				setCurrentTime( "0:00" );
			}

			int duration = audioService.getDuration();
			if ( duration != -1 )
				setTotalTime( TimeFormatter.format( duration ) );
			else
				setTotalTime( "0:00" );

			// The one-second progress loop starts only while playing.
			if ( audioService.isPlaying() )
				seekBar.postDelayed( progressUpdater, 1000 );
		}
		else
			seekBar.setProgress( 0 );

		seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onStartTrackingTouch( SeekBar seekBar )
			{
			}

			@Override
			public void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser )
			{
				// Only user drags seek, and only within this playlist; updates made by code pass
				// fromUser false and are ignored.
				if ( fromUser && audioService != null )
				{
					if ( isPlayingThisPlaylist() )
						audioService.seekTo( progress );
					setCurrentTime( TimeFormatter.format( progress ) );
				}
			}

			@Override
			public void onStopTrackingTouch( SeekBar seekBar )
			{
			}
		} );

		setPlayButtonsVisible( audioService.isPlaying() );
	}

	/**
	 * Moves the seek bar and time label, then posts itself again after 1000 ms while the service
	 * keeps playing; it stops once playback stops, the service is gone or seekBar has been nulled.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if ( audioService == null )
				return;

			if ( seekBar == null )
			{
				isProgressTraceEnabled();
				return;
			}

			int position = audioService.getCurrentPosition();
			if ( position != -1 )
			{
				seekBar.setProgress( position );
				setCurrentTime( TimeFormatter.format( position ) );
			}
			else
			{
				seekBar.setProgress( position );
				setCurrentTime( "0:00" );
			}

			if ( audioService.isPlaying() )
				seekBar.postDelayed( progressUpdater, 1000 );
		}
	};

	private void setPlayButtonsVisible( boolean isPlaying )
	{
		// The pause button shows only when the argument is true and the service is on this
		// playlist; otherwise the play button shows.
		boolean visible = isPlaying && isPlayingThisPlaylist();

		if ( playButton == null )
			playButton = (ImageButton) findViewById( R.id.play );
		if ( playButton != null )
		{
			if ( visible )
				playButton.setVisibility( View.GONE );
			else
				playButton.setVisibility( View.VISIBLE );
		}

		if ( pauseButton == null )
			pauseButton = (ImageButton) findViewById( R.id.pause );
		if ( pauseButton != null )
		{
			if ( visible )
				pauseButton.setVisibility( View.VISIBLE );
			else
				pauseButton.setVisibility( View.GONE );
		}
	}

	private void updateShuffleIndicator( Playlist.ShuffleMode mode )
	{
		ImageButton shuffleIndicator = (ImageButton) findViewById( R.id.indicator_shuffle );
		if ( shuffleIndicator == null )
			return;

		// SHUFFLE keeps the current icon and only changes the tint to activeColor; SEQUENTIAL and
		// unknown modes get the plain icon in inactiveColor.
		switch ( mode )
		{
			case SEQUENTIAL:
			default:
				shuffleIndicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
				shuffleIndicator.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
				break;

			case SHUFFLE:
				shuffleIndicator.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
				break;
		}
	}

	private void updateRepeatIndicator( Playlist.RepeatMode mode )
	{
		ImageView repeatIndicator = (ImageView) findViewById( R.id.indicator_repeat );
		if ( repeatIndicator == null )
			return;

		// ALL_TRACKS uses the same icon as OFF and differs only by the active tint; ONE_TRACK has
		// its own icon.
		switch ( mode )
		{
			case OFF:
			default:
				repeatIndicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
				repeatIndicator.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
				break;

			case ONE_TRACK:
				repeatIndicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_one_black_24dp ) );
				repeatIndicator.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
				break;

			case ALL_TRACKS:
				repeatIndicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
				repeatIndicator.setColorFilter( ThemeUtils.resolveColor( this, R.attr.colorPrimary ) );
				repeatIndicator.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
				break;
		}
	}

	private void showToast( String message )
	{
		// Null or empty messages show nothing, and the single cached toast is reused.
		if ( message != null && message.length() > 0 )
		{
			if ( toast == null )
				toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );

			if ( toast != null )
			{
				toast.setText( message );
				toast.show();
			}
		}
	}

	private void setTotalTime( String totalTimeString )
	{
		if ( totalTimeView == null )
			totalTimeView = (TextView) findViewById( R.id.time_total );
		if ( totalTimeView != null )
			totalTimeView.setText( totalTimeString );
	}

	private void setCurrentTime( String currentTimeString )
	{
		if ( currentTimeView == null )
			currentTimeView = (TextView) findViewById( R.id.time_current );
		if ( currentTimeView != null )
			currentTimeView.setText( currentTimeString );
	}

	private void setTrackTitle( String title )
	{
		// statusText is updated even when the title view cannot be found, so later comparisons see
		// the intended text.
		statusText = title;

		if ( titleView == null )
			titleView = (TextView) findViewById( R.id.track_title );

		if ( titleView != null )
			titleView.setText( title );
	}

	private void startBlinking()
	{
		// Stops the blink timer and leaves the time label visible; it does nothing while
		// currentTimeView is not cached yet.
		if ( blinkTask != null )
		{
			if ( currentTimeView != null )
			{
				blinkTask.stop();
				currentTimeView.setVisibility( View.VISIBLE );
			}
		}
	}

	// Carries the service's current track and player state over to a newly loaded playlist
	private void mergeServicePlaylist( Playlist newPlaylist )
	{
		// When called from the receiver, the playlist field already holds newPlaylist. If the
		// service's list differs, it must at least be the same playlist, or the method returns and
		// the service keeps its own; the index is the service's index when its item matches the
		// current item, otherwise the new list is searched by item and then by URI. The playback
		// state is copied last, and the service then receives the new list.
		if ( audioService != null && newPlaylist != null )
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if ( servicePlaylist != null )
			{
				if ( !servicePlaylist.isEqualTo( playlist ) )
				{
					if ( !servicePlaylist.isSamePlaylist( newPlaylist ) )
						return;

					int index = servicePlaylist.getCurrentIndex();
					if ( index == -1 || !AudioItem.areSame( servicePlaylist.getItem( index ), audioService.getCurrentItem() ) )
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if ( currentItem != null )
						{
							index = newPlaylist.indexOf( currentItem );
							if ( index == -1 )
								index = newPlaylist.indexOfUri( currentItem.uri );
						}
						else
							index = -1;
					}

					if ( newPlaylist.isValidIndex( index ) )
						newPlaylist.setCurrentIndex( index );
				}

				newPlaylist.playbackState = audioService.getPlaybackState();
			}

			audioService.setPlaylist( newPlaylist );
			audioService.playerType = 0;
		}
	}

	/**
	 * Static hooks for the track-info listener classes, which call back into this activity's
	 * state.
	 */
	static void showTrackInfo( Audio95256 audio, AudioItem item, ShoutcastInfo result )
	{
		audio.showTrackInfo( item, result );
	}

	static int resetTrackInfoScroll( Audio95256 audio )
	{
		// Resets the dialog scroll and returns the new value, 0.
		audio.trackInfoScrollY = 0;
		return 0;
	}

	static AudioItem clearPendingTrackItem( Audio95256 audio )
	{
		audio.pendingItem = null;
		return null;
	}

	static TrackInfoTask clearTrackInfoTask( Audio95256 audio )
	{
		audio.trackInfoTask = null;
		return null;
	}

	// Fixed feature switches; most callers ignore the result
	private static boolean isPlaybackRefreshEnabled()
	{
		return true;
	}

	private static boolean isProgressTraceEnabled()
	{
		// Always false, so the calls to it change nothing.
		return false;
	}

	private static boolean isNowPlayingTextEnabled()
	{
		return true;
	}

	private static boolean isCachingEnabled()
	{
		// Always false, so every setCachingEnabled(isCachingEnabled()) call in this file passes
		// false.
		return false;
	}
}
