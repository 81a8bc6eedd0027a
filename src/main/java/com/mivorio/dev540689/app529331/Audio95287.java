/*
 * Drives an audio playlist screen: it builds or requests a playlist, shows it in a RecyclerView
 * through PlaylistAdapter, and controls playback by binding to AudioService and sending it intents
 * for play, pause, stop, previous and next. State comes back as local broadcasts, which three
 * inner receivers turn into seek bar, time, title and button updates, while a one-second
 * progressUpdater moves the seek bar during playback. Loading and expanding the playlist run in
 * Audio95287_PlaylistManager, which returns results through its static current playlist plus a
 * broadcast. Context menu actions set ringtones after a write-settings and then storage permission
 * chain, share a track, or open a track-info dialog filled by background metadata tasks.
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

import com.mivorio.dev540689.app529331.AudioService.PlaybackState;
import com.mivorio.dev540689.app529331.Playlist.AdvanceReason;
import com.mivorio.dev540689.app529331.Playlist.PlaylistSource;
import com.mivorio.dev540689.app529331.Playlist.RepeatMode;
import com.mivorio.dev540689.app529331.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as click listener for its own control buttons and as item-click and context-menu listener
 * for the adapter; receivers and the player service binding are set up in onStart and torn down in
 * onStop, so they exist only while the screen is visible.
 */
public class Audio95287 extends MivorioActivity 
        implements View.OnClickListener,  
                    PlaylistAdapter.ItemClickListener,
                    PlaylistAdapter.ContextMenuListener
{
    private static boolean initialized = true;
	private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();
	private int toolbarColor;
	/**
	 * Starts at -1 and is filled once in onCreate from AppInfo.getAppNameResId; the share actions
	 * use it to name the app when no track text is available.
	 */
	int themeId = -1;
	/**
	 * Ringtone request kind (1 ringtone, 2 notification, 3 alarm) and playlist row, kept across
	 * the permission dialog, the settings screen and the permission callback; -1 in both means no
	 * request is outstanding, and every end of that flow resets them to -1.
	 */
	private int pendingRingtoneType = -1;
	private int pendingTrackIndex = -1;
	private PlayerType streamType = PlayerType.STREAM;
	private LocalBroadcastManager broadcaster;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * serviceBound turns true in onServiceConnected; serviceBinding is true from the bind call
	 * until onStop unbinds, so onStart does not issue a second bind while one is already pending.
	 */
	private boolean serviceBound;
	private boolean serviceBinding;
	private AudioService audioService;
	private AudioCacheService cacheService;
	private boolean cacheBound;
	private Playlist playlist;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * True only for a fresh launch that did not come from a notification; it is consumed by
	 * whichever of onServiceConnected or setupAdapter first sees both the service and the
	 * playlist, so the automatic start happens at most once.
	 */
	private boolean startPlayback;
	private Toast toast = null;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean optionsShareEnabled = true;
	private AudioCallbacks infoLoader;
	/**
	 * Flipped on every blink tick; the value tells the next tick whether to show or hide the
	 * current time label.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity on the main thread, so runnables posted here by showTrackInfo and
	 * onPrepareDialog touch dialogs and fields on the UI thread.
	 */
	private final Handler handler = new Handler();
	private SyncPlaylistTask syncTask;
	/**
	 * Track whose info is being fetched and the task fetching it; both are cleared when results
	 * arrive, when the progress dialog is cancelled, when an asset cannot be opened and in
	 * onDestroy.
	 */
	AudioItem pendingTrack;
	TrackInfoTask metadataTask;
	private View trackInfoView;
	/**
	 * Vertical scroll of the track info text, saved while the info dialog is open and re-applied
	 * after layout in onPrepareDialog.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Compared with a stream uri in hasNewHtml; a live stream whose uri equals this value gets
	 * empty info at once instead of a network fetch. Saved and restored with the instance state.
	 */
	volatile String lastBadHtml;
	/**
	 * True while the track info dialog is meant to be visible; OK and cancel reset it, and
	 * onPrepareDialog refuses to fill the dialog when it is false.
	 */
	boolean showingTrackInfo;
	/**
	 * Last text given to setTitleText, saved with the instance state so the title survives
	 * recreation, and checked against the no-track text by the stop handlers and
	 * refreshPlaybackUi.
	 */
	private String statusText;
	/**
	 * Set when a refresh spinner is requested before the refresh menu item exists;
	 * onCreateOptionsMenu starts the spinner once the item is created.
	 */
	private boolean progressPending;
	/**
	 * Whether the refresh item stays in the options menu; onCreate sets it only for playlists that
	 * can be expanded.
	 */
	private boolean refreshPending;
	private boolean playlistExpandable;
	/**
	 * Tint colors that applyTheme overwrites from the toolbar theme or the toolbar swatch;
	 * accentColor marks active controls and dimColor inactive shuffle and repeat icons.
	 */
	private int accentColor = -536870913;
	private int dimColor = -536870913;
	/**
	 * Set true when the activity hands over a non-configuration instance and reset to false in
	 * every onPause.
	 */
	private boolean configChanging;
	/**
	 * Refresh item from the last options menu, or null when the menu has no refresh item; the
	 * refresh animation methods swap its action view.
	 */
	private MenuItem refreshItem;
	private int displayRotation = -1;
	/**
	 * Row index from the launching intent's AutoPlayTrack extra, read only on a fresh launch; -1
	 * means none, and it goes back to -1 as soon as the track is started.
	 */
	private int autoPlayIndex = -1;
	
	/**
	 * Each timer tick toggles the current time label between visible and invisible, giving the
	 * flashing time shown while paused; stopBlink halts the timer and forces the label visible so
	 * it is never left hidden.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
	    @Override
	    public void run()
	    {
	        // The label is found lazily by setCurrentTimeText, so ticks that come before the first
	        // time update change nothing.
	        if (currentTimeView != null)
	        {
	            if (blinkVisible)
	            {
	                currentTimeView.setVisibility(View.VISIBLE);
	            }
	            else
	            {
	                currentTimeView.setVisibility(View.INVISIBLE);
	            }
	            blinkVisible = !blinkVisible;
	        }
	    }
	});

	/**
	 * Polls the service for the position once a second and reschedules itself only while the
	 * service reports playing, so polling ends by itself on pause or stop; refreshPlaybackUi is
	 * what starts it again.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
	        	if (seekBar != null)
	        	{
    	        	int position = audioService.getCurrentPosition();
	        		// A position of -1 still goes to the seek bar, but the label shows 0:00
	        		// instead of a formatted -1.
	        		if (position != -1)
	        		{
	        			seekBar.setProgress(position);
	        			setCurrentTimeText(TimeFormatter.format(position));
	        		}
	        		else
	        		{
	        			seekBar.setProgress(position);
	        			setCurrentTimeText("0:00");
	        		}
        			if (audioService.isPlaying())
        			{
        	        	seekBar.postDelayed(progressUpdater, 1000);
        			}
	        	}
			}
		}
	};

	/**
	 * Connection to AudioService: stores the service, refreshes the controls, then reconciles
	 * which playlist instance both sides use and performs any pending automatic start.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder holds a reference to the service; get() can yield null, which is why each
            // later step checks audioService again.
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceReference.get();
            serviceBound = true;
    		// Runs before the playlist reconciliation so the seek bar, times and title show the
    		// service's state as soon as the connection exists.
    		refreshPlaybackUi();
            if (audioService != null)
            {
            	// Connecting while this playlist is paused restarts the flashing time that the
            	// Paused broadcast would have started if the screen had been listening.
            	if (isPlayingThisPlaylist())
            	{
            		if (audioService.getPlaybackState() == PlaybackState.Paused)
            		{
            			if (blinkTimer != null)
            			{
            				blinkTimer.start();
            			}
            		}
            	}
            }
            // If the service holds a non-empty playlist with the same identity, this screen adopts
            // the service's instance, with its live index and state, and gives it to the adapter;
            // if the service list is null or empty, ours is handed to the service. A non-empty
            // list of another identity is left alone.
            if (playlist != null && audioService != null)
            {
	        	Playlist svcPlaylist = audioService.getPlaylist();
	        	if (svcPlaylist != null && svcPlaylist.size() != 0)
	        	{
	        		if (playlist.isSamePlaylist(svcPlaylist))
	        		{
	        			playlist = svcPlaylist;
	        			// Every handoff in this class sets player type 0 and turns service caching
	        			// off together with the playlist.
	        			audioService.playerType = 0;
	        			audioService.setCachingEnabled(false);
	        		    RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
					    if (listAdapter != null)
					    {
					    	((PlaylistAdapter)listAdapter).setPlaylist(svcPlaylist);
					    }
	        		}
	        	}
	        	else
	        	{
	        		audioService.setPlaylist(playlist);
	        		audioService.playerType = 0;
	        		audioService.setCachingEnabled(false);
	        	}
				// A track from the launching intent plays unconditionally here and wins over the
				// generic first-track start; both flags are cleared so a later reconnect does not
				// start playback again.
				if (autoPlayIndex >= 0)
				{
					playTrack(autoPlayIndex);
					autoPlayIndex = -1;
					startPlayback = false;
				}
				else if (startPlayback)
	            {
					// Track 0 starts only if the service is stopped, or paused on another
					// playlist; a playing or paused session of this same playlist is left running.
					boolean bThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !bThisPlaylist))
					{
						playTrack(0);
					}
            		startPlayback = false;
	            }
            }
            // Icons are set after the service exists, because the mode getters fall back to the
            // service when no preferences are available.
            updateShuffleIcon(getPlaybackMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };
    
	/**
	 * Connection to AudioCacheService: once connected it selects the shared audio_cache.dat file
	 * and merges in this screen's own file, which the format call builds as Audio95287_cache.dat.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;
            cacheService = (AudioCacheService)binder.serviceReference.get();
            cacheBound = true;
            cacheService.selectCache("audio_cache.dat");
            cacheService.loadAndMerge(String.format("%s_cache.dat", "Audio95287"));
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
        	cacheBound = false;
        	// Losing the cache service also drops infoLoader.
        	infoLoader = null;
        }
    };

    /**
     * Static bridge for helper classes that hold the activity; it forwards to the private instance
     * method that posts the info dialog.
     */
    static void showTrackInfo(Audio95287 activity, AudioItem item, ShoutcastInfo info)
    {
    	activity.showTrackInfo(item, info);
    }

    /**
     * Resets the saved scroll of the info text and returns 0 so a caller can use the call as an
     * expression.
     */
    static int resetTrackInfoScroll(Audio95287 activity)
    {
    	activity.trackInfoScrollY = 0;
    	return 0;
    }

    /**
     * Clears the pending track and returns null, again for use as an expression.
     */
    static AudioItem clearPendingTrackItem(Audio95287 activity)
    {
    	activity.pendingTrack = null;
    	return null;
    }

    /**
     * Clears the running metadata task reference and returns null.
     */
    static TrackInfoTask clearTrackInfoTask(Audio95287 activity)
    {
    	activity.metadataTask = null;
    	return null;
    }

    /**
     * Handles service broadcasts but returns at once unless the service's playlist is this
     * screen's, so playback started from another screen never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) return;
			if ("com.mivorio.dev540689.app529331.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.mivorio.dev540689.app529331.extra.STATE");
				intent.getIntExtra("com.mivorio.dev540689.app529331.extra.PLAYER_TYPE", 0);
				// The state extra must be the name of a PlaybackState constant; valueOf throws for
				// a null or unknown string.
				switch (PlaybackState.valueOf(state))
				{
	    			// While a track is loading the pause button shows, blinking stops and the
	    			// position resets to 0:00.
	    			case Preparing :
		        		if (audioService != null)
		        		{
		        			setTitleText(audioService.getNowPlayingText());
		        		}
		        		updatePlayPauseButtons(true);
		        		stopBlink();
		            	if (seekBar != null)
		            	{
		            		seekBar.setProgress(0);
		            	}
		            	setCurrentTimeText("0:00");
		        		break;
	    			case Stopped :
	    				// onStop clears seekBar, so it is looked up again here before being reset.
	    				if (seekBar == null)
		            	{
		            		seekBar = (SeekBar)Audio95287.this.findViewById(R.id.seekbar);
		            	}
		            	if (seekBar != null)
		            	{
		            		seekBar.setProgress(0);
		            	}
		            	setCurrentTimeText("0:00");
		            	updatePlayPauseButtons(false);
		            	stopBlink();
		    			// After a stop the title is blanked unless it already reads the no-track
		    			// text; a null statusText leaves the title untouched.
		    			if (statusText != null)
		    			{
		    				if (!statusText.equals(getString(R.string.no_track)))
		    				{
		    					setTitleText("");
		    				}
		    			}
	    				break;
	    			case Playing :
		    			// refreshPlaybackUi re-reads duration and position from the service and
		    			// restarts the one-second progress polling.
		    			refreshPlaybackUi();
		        		updatePlayPauseButtons(true);
		        		stopBlink();
	    				break;
	    			case Paused : 
	    				updatePlayPauseButtons(false);
	    				// Pausing shows the play button and starts the flashing time display.
	    				if (blinkTimer != null)
	    				{
	    					blinkTimer.start();
	    				}
	    				break;
	    			default :
	    				break;
				}
				// The list redraws after every state change so the rows can reflect the current
				// track's new state.
				RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
			    if (listAdapter != null)
			    {
			    	listAdapter.notifyDataSetChanged();
			    }
			}
			else if ("com.mivorio.dev540689.app529331.broadcast.POSITION_CHANGED".equals(action))
            {
				if (seekBar != null)
            	{
					// The service's reported position moves the bar and the label directly, also
					// while the progress poller is not running.
					int seekPosition = intent.getIntExtra("com.mivorio.dev540689.app529331.extra.SEEK_POSITION", 0);
            		seekBar.setProgress(seekPosition);
	    			setCurrentTimeText(TimeFormatter.format(seekPosition));
            	}
            }
			else if ("com.mivorio.dev540689.app529331.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String title = intent.getStringExtra("com.mivorio.dev540689.app529331.extra.NOW_PLAYING_TEXT");
				// An empty or missing text becomes the no-track string; otherwise, while the
				// service is stopped, the title is blanked unless it already reads no-track,
				// matching the Stopped case above.
				if (title == null || title.length() == 0)
				{
					title = getString(R.string.no_track);
				}
				else if (audioService != null)
				{
					PlaybackState state = audioService.getPlaybackState();
					if (state == PlaybackState.Stopped)
					{
						if (statusText != null)
						{
							if (!statusText.equals(getString(R.string.no_track)))
							{
								title = "";
							}
						}
					}
				}
				setTitleText(title);
			}
			else if ("com.mivorio.dev540689.app529331.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.mivorio.dev540689.app529331.broadcast.ERROR".equals(action))
			{
				// An error message replaces the title, and through setTitleText it also becomes
				// statusText, so it survives recreation.
				String message = intent.getStringExtra("com.mivorio.dev540689.app529331.extra.ERROR_MESSAGE");
				if (message != null)
				{
					setTitleText(message);
				}
			}
		}
    }
    
    /**
     * Registered in onStart for the ringtone service's success and error actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
    		if ("com.mivorio.dev540689.app529331.SetRingtoneService.RINGTONE_SET".equals(action))
    		{
    		}
    		else if ("com.mivorio.dev540689.app529331.SetRingtoneService.ERROR".equals(action))
    		{
    		}
		}
    }

    /**
     * Receives results from Audio95287_PlaylistManager; the playlist itself is read from the
     * manager's static current playlist, not from the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
    		if ("com.mivorio.dev540689.app529331.Audio95287.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
    		{
    			// Computed before the playlist field changes: true when the service has no
    			// playlist or is on this one, so the new list can be given to it afterwards.
    			boolean pausing = audioService != null &&
								(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
        		// Modes are read before the swap and then forced onto the loaded list, overwriting
        		// whatever modes it carried.
        		RepeatMode loopMode = getRepeatMode();
        		ShuffleMode shuffleMode = getPlaybackMode();
	        	Playlist managerPlaylist = Audio95287_PlaylistManager.getCurrentPlaylist();
				if (managerPlaylist != null)
				{
					playlist = managerPlaylist;
					playlist.repeatMode = loopMode;
					playlist.shuffleMode = shuffleMode;
					// Moves the service onto the new list while keeping its current track, before
					// the adapter shows it.
					syncServicePlaylist(playlist);
					setupAdapter();
					updateShuffleIcon(getPlaybackMode());
					updateRepeatIcon(getRepeatMode());
					// The freshly loaded list is handed straight back to the manager to be saved
					// under the same file name.
					savePlaylist();
					if (pausing)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
					// Same paused-state blink restart as on service connection, since the new list
					// may now match the service's playlist.
					refreshPlaybackUi();
		            if (audioService != null)
		            {
		            	if (isPlayingThisPlaylist())
		            	{
		            		if (audioService.getPlaybackState() == PlaybackState.Paused)
		            		{
		            			if (blinkTimer != null)
		            			{
		            				blinkTimer.start();
		            			}
		            		}
		            	}
		            }
				}
    		}
    		else if ("com.mivorio.dev540689.app529331.Audio95287.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
    		{
    			// No stored playlist could be used, so the list is rebuilt by expansion, which
    			// also shows the refresh spinner.
    			expandPlaylist();
    		}
    		else if ("com.mivorio.dev540689.app529331.Audio95287.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
    		{
    			// Same handoff as PLAYLIST_LOADED, except that no save is sent here; the expand
    			// intent already asked the manager to save after expanding.
    			boolean pausing = audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
    			RepeatMode loopMode = getRepeatMode();
    			ShuffleMode shuffleMode = getPlaybackMode();
    			Playlist newPlaylist = Audio95287_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = loopMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					setupAdapter();
					updateShuffleIcon(getPlaybackMode());
					updateRepeatIcon(getRepeatMode());
					if (pausing)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
				}
				// The spinner stops even when the manager returned no playlist.
				stopRefreshAnimation();
			}
			else if ("com.mivorio.dev540689.app529331.Audio95287.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.mivorio.dev540689.app529331.Audio95287.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					// The status extra must name a PlaylistStatus constant; only an expansion
					// error acts, by stopping the refresh spinner.
					PlaylistStatus state = PlaylistStatus.valueOf(status);
					switch(state)
					{
						case ERROR_SAVING:
							break;
						case ERROR_LOADING:
							break;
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
    }

    /**
     * Walks the playlist off the UI thread and reconciles each tracked track's cache record with
     * the files on storage and with the service's current track, returning whether any record
     * changed. The activity field has to be set before execution, because doInBackground reads
     * everything through it.
     */
    final class SyncPlaylistTask extends AsyncTask
    {
        Audio95287 activity;

        @Override
        protected final Object doInBackground (Object[] params)
        {
        	// Any record change sets this, and onPostExecute redraws the list only when it is
        	// true.
        	boolean bChanged = false;
            if (activity.playlist != null && activity.cacheService != null)
            {
            	// Storage state is read once per run, not once per track.
            	boolean bExternalStorageAvailable = FileUtils.isExternalStorageAvailable();
            	boolean bExternalStorageWriteable = FileUtils.isExternalStorageMounted();
            	if (activity.audioService != null)
            	{
            		// When the service plays another playlist, svcAudioItem is AudioItem.empty();
            		// every later use of bSvcTrack is combined with bThisPlaylist, so its value
            		// never decides an outcome for a foreign playlist.
            		boolean bThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                	AudioItem svcAudioItem = bThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
    				int nTracks = activity.playlist.size();
    				for (int i = 0; i < nTracks; i++)
    				{
    					// Checked on each track so onStop's cancel(true) ends the walk early.
    					if (isCancelled()) break;
    					AudioItem track = activity.playlist.getItem(i);
    					if (track == null) continue;
    					String trackUri = track.uri;
    					boolean bSvcTrack = track.isSameTrack(svcAudioItem);
    					if (activity.cacheService.isTracked(trackUri))
    					{
	    					CacheItem cacheItem = activity.cacheService.getCacheItem(trackUri);
    						// A downloaded flag loses its mark when storage is unavailable or the
    						// cached file is gone.
    						if (cacheItem.downloaded)
    						{
    	            			boolean bFileAvailable = bExternalStorageAvailable && activity.isLocalFileAvailable(cacheItem.fileName);
    	            			if (!bFileAvailable)
    	            			{
    	            				activity.cacheService.setItemFlag(trackUri, false);
    	            				bChanged = true;
    	            			}
    						}
    						else
    						{
    							// A record in DOWNLOADED state without the flag gets the flag if
    							// its file exists, and is reset to NONE otherwise; both outcomes
    							// count as a change.
    							if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
    							{
	    	            			boolean bFileAvailable = bExternalStorageAvailable && activity.isLocalFileAvailable(cacheItem.fileName);
    								if (bFileAvailable)
	    	            			{
	    								activity.cacheService.setItemFlag(trackUri, true);
	    	            			}
	    	            			else
	    	            			{
	    	            				activity.cacheService.setItemStatus(trackUri, CacheItem.CacheState.NONE);
	    	            			}
    								bChanged = true;
    							}
    						}
                			CacheItem.CacheState cacheState = cacheItem.state;
    						// Queued tracks start downloading only with writable storage, and only
    						// when the item is downloadable and not a live stream.
    						if (bExternalStorageWriteable && cacheState == CacheItem.CacheState.QUEUED)
    						{
    							if (track.isDownloadable() && !track.type.isLiveStream())
    							{
    								activity.cacheService.downloadFile(track.uri);
    							}
    						}
    						else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
    						{
    		                    // A record still marked PLAYING or STREAMING that is not the
    		                    // service's current track of this playlist is set to STOPPED.
    		                    if (!bThisPlaylist || !bSvcTrack)
    		                    {
	    		                    activity.cacheService.setItemStatus(trackUri, CacheItem.CacheState.STOPPED);
	    		    				bChanged = true;
    		                    }
    						}
	    				}
    					// The service's current track gets STREAMING, PLAYING or PAUSED from live
    					// service state; a stopped service leaves its record as it is.
    					if (bThisPlaylist && bSvcTrack)
    					{
    		                if (activity.audioService.isPlaying())
    		                {
    		                    if (activity.audioService.isStreaming())
    		                    {
    		                    	activity.cacheService.setItemStatus(trackUri, CacheItem.CacheState.STREAMING);
    		    					bChanged = true;
    		                    }
    		                    else
    		                    {
    		                    	activity.cacheService.setItemStatus(trackUri, CacheItem.CacheState.PLAYING);
    		    					bChanged = true;
    		                    }
    		                }
    		                else if (activity.audioService.isPaused())
    		                {
    		                	activity.cacheService.setItemStatus(trackUri, CacheItem.CacheState.PAUSED);
    		    				bChanged = true;
    		                }
    					}
            		}
    			}
            	else
            	{
    				// Without a service only the file checks run; playing, streaming and queued
    				// states are not touched.
    				int nTracks = activity.playlist.size();
    				for (int i = 0; i < nTracks; i++)
    				{
    					if (isCancelled()) break;
    					AudioItem track = activity.playlist.getItem(i);
    					if (track == null) continue;
    					String trackUri = track.uri;
    					if (activity.cacheService.isTracked(trackUri))
    					{
	    					CacheItem cacheItem = activity.cacheService.getCacheItem(trackUri);
	    					if (cacheItem.downloaded)
	    					{
	        					boolean bFileAvailable = bExternalStorageAvailable && activity.isLocalFileAvailable(cacheItem.fileName);
	    	            		if (!bFileAvailable)
	    	            		{
	    	            			activity.cacheService.setItemFlag(trackUri, false);
	    	            			bChanged = true;
	    	            		}
	    					}
	    					else
	    					{
	        					if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
	        					{
	        						boolean bFileAvailable = bExternalStorageAvailable && activity.isLocalFileAvailable(cacheItem.fileName);
	        						if (bFileAvailable)
		    	            		{
		    							activity.cacheService.setItemFlag(trackUri, true);
		    	            		}
		    	            		else
		    	            		{
		    	            			activity.cacheService.setItemStatus(trackUri, CacheItem.CacheState.NONE);
		    	            		}
	        						bChanged = true;
	        					}
	    					}
    	            	}
                    }
	            }
            }
            else if (activity.playlist != null)
            {
            	AudioCacheService cacheService = activity.cacheService;
            }
            return bChanged;
        }

        @Override
        protected final void onCancelled ()
        {
        }

        @Override
        protected final void onPostExecute (Object result)
        {
        	// A cancelled run, or one that changed nothing, leaves the list as drawn.
        	Boolean bChanged = (Boolean)result;
        	if (!isCancelled() && bChanged)
        	{
            	if (activity.recyclerView != null)
            	{
				    RecyclerView.Adapter listAdapter = activity.recyclerView.getAdapter();
				    if (listAdapter != null)
				    {
				    	listAdapter.notifyDataSetChanged();
				    }
            	}
        	}
        }
    }

    @Override
    protected boolean isParentReachable() 
    {
        // Delegates to the shared static checker with the material key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Candidate parent classes come from a string-array resource.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio95287_activity_title);
	}

    @Override
    protected void setContentView() {
		setContentView(R.layout.audio_main);
    }

	/**
	 * Order: inflate the controls, wire the buttons and list, restore saved state, then request
	 * the playlist from the manager (expandable lists) or build it straight from resource arrays;
	 * theme colors are applied last so they reach the inflated controls.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);
    	broadcaster = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio95287_activity_title);
    	// The controls come from a ViewStub; NO_ID lets the inflated layout keep its own id, and
    	// the stub is hidden if inflation returns nothing.
    	ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
    		stub.setInflatedId(ViewStub.NO_ID);
    		View inflated = stub.inflate();
    		if (inflated == null)
            {
                stub.setVisibility(View.GONE);
            }
        }
    	if (playButton == null)
    	{
	       playButton = (ImageButton)findViewById(R.id.play);
    	}
    	if (playButton != null)
    	{
		    playButton.setOnClickListener(this);
    	}
    	if (pauseButton == null)
    	{
		    pauseButton = (ImageButton)findViewById(R.id.pause);
    	}
    	if (pauseButton != null)
    	{
		    pauseButton.setOnClickListener(this);
    	}
	    ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
	    if (prevButton != null)
	    {
	    	prevButton.setOnClickListener(this);
	    }
	    ImageButton nextButton = (ImageButton)findViewById(R.id.next);
	    if (nextButton != null)
	    {
	    	nextButton.setOnClickListener(this);
	    }
	    ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
	    if (shuffleButton != null)
	    {
	    	shuffleButton.setOnClickListener(this);
	    }
	    ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
	    if (repeatButton != null)
	    {
	    	repeatButton.setOnClickListener(this);
	    }
        recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        // Rows do not change the RecyclerView's size, so the list skips re-measuring itself on
        // adapter updates.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeId == -1) 
    	{
        	themeId = AppInfo.getAppNameResId(this);
    	}
    	// Becomes true when a track-info fetch was in progress at save time; it later shortens the
    	// playlist maxAge to 0.
    	boolean bRestoredTrackInfo = false;
    	if (savedInstanceState != null)
    	{
    		showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The bundle keys here must match onSaveInstanceState exactly, including the
            // LastBad7Html spelling, or the values come back as null, false or 0.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
    		pendingTrack = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null)
            {
            	bRestoredTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restores the last title text, such as an error message, before any service state
            // arrives.
            if (statusText != null)
            {
            	setTitleText(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    	}
    	boolean bStartedFromNotification = false;
    	Intent intent = getIntent();
    	if (intent != null)
    	{
	    	// The autoplay extra is read only on a fresh launch so a recreation does not start the
	    	// track again.
	    	if (savedInstanceState == null)
	    	{
	    		autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
	    	}
        	bStartedFromNotification = intent.getBooleanExtra("fromNotification", false);
    	}
        // Example: a launcher start gives true; a start from the notification, or any recreation
        // with a bundle, gives false.
        startPlayback = savedInstanceState == null && !bStartedFromNotification;
    	// When the manager is already loading, its broadcast will deliver the playlist, so only
    	// the expandable flag and the spinner are set up here.
    	if (!Audio95287_PlaylistManager.isLoading(this))
    	{
	    	playlistExpandable = Playlist.isExpandable(this, R.array.Audio95287_track_types, R.array.Audio95287_track_files);
	    	if (playlistExpandable)
	    	{
	    		refreshPending = true;
    			// 86400000 ms is 24 hours; the limit becomes 0 when the info dialog was showing or
    			// a track-info fetch was in progress.
    			long maxAge = showingTrackInfo || bRestoredTrackInfo ? 0 : 86400000L;
	    		loadPlaylist(maxAge);
	    	}
	    	else
	    	{
		    	// A non-expandable list is built synchronously from the four resource arrays and
		    	// shown right away.
		    	Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		    	builder.folder = "Audio95287/playlist_18";
		    	Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this, R.array.Audio95287_track_files,
									     R.array.Audio95287_track_titles,
									     R.array.Audio95287_track_descriptions,
									     R.array.Audio95287_track_types);
		    	tracksBuilder.source = PlaylistSource.AUTOMATIC;
		    	tracksBuilder.shuffleMode = getPlaybackMode();
		    	tracksBuilder.repeatMode = getRepeatMode();
		    	// The class name is the playlist id, the same id expandPlaylist gives its list, so
		    	// both paths yield playlists with one id.
		    	tracksBuilder.id = getClass().getName();
	        	playlist = tracksBuilder.build();
	        	setupAdapter();
	    	}
    	}
    	else
    	{
			// On a fresh start during a running load, the flags are recomputed because no bundle
			// restored them.
			if (savedInstanceState == null)
			{
				refreshPending = playlistExpandable = Playlist.isExpandable(this, R.array.Audio95287_track_types, R.array.Audio95287_track_files);
			}
			// An expansion already in progress shows the spinner again.
			if (Audio95287_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
    	}
		// Volume keys on this screen adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display display = 
        		((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
			displayRotation = display.getRotation();
        }
		// -1 asks applyTheme to take the accent from the toolbar theme.
		applyTheme(-1);
    }

    /**
     * A value of -1 means read the accent from the toolbar theme's primary color; if that theme
     * attribute is missing, the previous accent stays. dimColor starts equal to the accent and
     * becomes the theme's secondary color when the attribute resolves. Playback buttons and labels
     * get the accent, shuffle and repeat the dim color, which the icon updaters later replace for
     * active modes.
     */
    private void applyTheme(int accentColor)
	{
		if (accentColor == -1)
		{
			int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				this.accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		}
		else
		{
			this.accentColor = accentColor;
		}
		this.dimColor = this.accentColor;
		int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
		{
			this.dimColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.accentColor);
		}
		ImageView button = (ImageView)findViewById(R.id.play);
		if (button != null)
		{
			button.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		button = (ImageView)findViewById(R.id.pause);
		if (button != null)
		{
			button.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView label = (TextView)findViewById(R.id.track_title);
		if (label != null)
		{
			label.setTextColor(this.accentColor);
		}
		label = (TextView)findViewById(R.id.time_current);
		if (label != null)
		{
			label.setTextColor(this.accentColor);
		}
		button = (ImageView)findViewById(R.id.prev);
		if (button != null)
		{
			button.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		button = (ImageView)findViewById(R.id.next);
		if (button != null)
		{
			button.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		button = (ImageView)findViewById(R.id.indicator_shuffle);
		if (button != null)
		{
			button.setColorFilter(this.dimColor, PorterDuff.Mode.SRC_IN);
		}
		button = (ImageView)findViewById(R.id.indicator_repeat);
		if (button != null)
		{
			button.setColorFilter(this.dimColor, PorterDuff.Mode.SRC_IN);
		}
		label = (TextView)findViewById(R.id.time_total);
		if (label != null)
		{
			label.setTextColor(this.accentColor);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int bgColor, int accentColor)
	{
		// A background color of -1 leaves the controls' background alone; the accent goes to
		// applyTheme, where -1 again means the theme color.
		if (bgColor != -1)
		{
			this.toolbarColor = bgColor;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null)
			{
				controls.setBackgroundColor(this.toolbarColor);
			}
		}
		applyTheme(accentColor);
	}

	/**
	 * Lowercasing Audio gives audio, so the result is audio_event.
	 */
	private static String getEventName()
    {
    	return String.format("%s_event", "Audio".toLowerCase());
    }

	@Override
	public void onStart()
    {
    	super.onStart();
    	// The player type preference is re-read on every start.
    	streamType = PodcastPreferences.getPlayerType(this);
    	// Binds with the START action and player type 0; BIND_AUTO_CREATE creates the service if
    	// it is not already running.
    	if (!serviceBound && !serviceBinding)
    	{
    		serviceBinding = true;
    		Intent audioService = new Intent("com.mivorio.dev540689.app529331.audio.action.START", null, this, AudioService.class);
    		audioService.putExtra("com.mivorio.dev540689.app529331.extra.PLAYER_TYPE", 0);
    		bindService(audioService, playerConnection, Context.BIND_AUTO_CREATE);
    	}
        // Each receiver is created and registered only if onStop cleared it, so repeated starts
        // never register twice.
        if (audioReceiver == null)
        {
	        IntentFilter audioFilter = new IntentFilter("com.mivorio.dev540689.app529331.broadcast.STATE_CHANGED");
	        audioFilter.addAction("com.mivorio.dev540689.app529331.broadcast.NOW_PLAYING_TEXT_CHANGED");
	        audioFilter.addAction("com.mivorio.dev540689.app529331.broadcast.POSITION_CHANGED");
	        audioFilter.addAction("com.mivorio.dev540689.app529331.broadcast.TRACK_CHANGED");
	        audioFilter.addAction("com.mivorio.dev540689.app529331.broadcast.ERROR");
	        audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        audioReceiver = new AudioServiceReceiver();
	        if (audioReceiver != null)
	        {
	        	broadcaster.registerReceiver(audioReceiver, audioFilter);
	        }
        }
        if (ringtoneReceiver == null)
        {
	        IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev540689.app529331.SetRingtoneService.RINGTONE_SET");
	        ringtoneFilter.addAction("com.mivorio.dev540689.app529331.SetRingtoneService.ERROR");
	        ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        ringtoneReceiver = new SetRingtoneReceiver();
	        if (ringtoneReceiver != null)
	        {
	        	broadcaster.registerReceiver(ringtoneReceiver, ringtoneFilter);
	        }
        }
        if (playlistReceiver == null)
        {
	        IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev540689.app529331.Audio95287.PlaylistManager.broadcast.PLAYLIST_LOADED");
	        playlistFilter.addAction("com.mivorio.dev540689.app529331.Audio95287.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	        playlistFilter.addAction("com.mivorio.dev540689.app529331.Audio95287.PlaylistManager.broadcast.PLAYLIST_SAVED");
	        playlistFilter.addAction("com.mivorio.dev540689.app529331.Audio95287.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	        playlistFilter.addAction("com.mivorio.dev540689.app529331.Audio95287.PlaylistManager.broadcast.ERROR");
	        playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        playlistReceiver = new PlaylistManagerReceiver();
	        if (playlistReceiver != null)
	        {
	        	broadcaster.registerReceiver(playlistReceiver, playlistFilter);
	        }
        }
    	// Uses whatever service reference is held; before the first connection audioService is
    	// null and the controls show the no-track state until onServiceConnected refreshes them.
    	refreshPlaybackUi();
    }
    
    @Override
    protected void onRestart() 
    {
    	super.onRestart();
    	// Only expandable playlists check the manager's stored status on restart: EXPANDED
    	// triggers a new expansion, SAVED a load with the same 24-hour limit as onCreate, and any
    	// other status does nothing.
    	if (playlistExpandable)
    	{
			AdManager.refresh();
    		PlaylistStatus status = Audio95287_PlaylistManager.readStatus(this);
    		if (status == PlaylistStatus.EXPANDED)
    		{
    			expandPlaylist();
    		}
    		else if (status == PlaylistStatus.SAVED)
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
    	// The visible list position is written on every pause so restoreListPosition can return to
    	// it.
    	saveListState();
    	configChanging = false;
    }
    
    @Override
    public void onDelayedAdLoad()
    {
		super.onDelayedAdLoad();
		// Repeats the banner load that onCreate does, once the base class reports a delayed load.
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }
    
	@Override
    public void onStop()
    {
    	super.onStop();
    	// Skipped while the manager is already saving, so two saves of the same file are not
    	// queued.
    	if (playlistExpandable && !Audio95287_PlaylistManager.isSaving(this))
    	{
    		savePlaylist();
    	}
    	// Cancelling with interrupt stops the cache walk, which checks isCancelled on every track.
    	if (syncTask != null)
        {
            syncTask.cancel(true);
            syncTask = null;
        }
    	// Both flags are cleared so the next onStart binds again.
    	if (serviceBound)
    	{
    		unbindService(playerConnection);
    		serviceBound = false;
    		serviceBinding = false;
    	}
        if (audioReceiver != null)
        {
        	broadcaster.unregisterReceiver(audioReceiver);
        	audioReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
        	broadcaster.unregisterReceiver(ringtoneReceiver);
        	ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
        	broadcaster.unregisterReceiver(playlistReceiver);
        	playlistReceiver = null;
        }
        // Cached views are dropped and looked up again after a restart; refreshPlaybackUi re-finds
        // the seek bar on its own.
        titleView = null;
        seekBar = null;
    	stopRefreshAnimation();
    }
    
    @Override
    public void onDestroy()
    {
    	// A running metadata fetch is cancelled so its result does not arrive after the activity
    	// is gone.
    	if (metadataTask != null)
        {
        	metadataTask.cancel(true);
        	metadataTask = null;
        }
    	pendingTrack = null;
    	audioService = null;
    	super.onDestroy();
    }
    
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
    	// Marks that the activity is being recreated for a configuration change.
    	configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
    }
    
    @Override
    public void onSaveInstanceState(Bundle outBundle)
    {
    	// Keys written here must match the ones onCreate reads.
    	super.onSaveInstanceState(outBundle);
    	if (pendingTrack != null)
    	{
    		outBundle.putParcelable("GettingTrackInfo", pendingTrack);
    	}
		outBundle.putString("LastBad7Html", lastBadHtml);
    	outBundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
     	// Scroll is saved only while the info dialog is shown; otherwise the key is absent and
     	// onCreate falls back to 0.
     	if (showingTrackInfo && trackInfoView != null)
    	{
    		View scrollView = trackInfoView.findViewById(R.id.scrollview);
	    	if (scrollView != null)
	    	{
	    		trackInfoScrollY = scrollView.getScrollY();
	    		outBundle.putInt("TrackInfoScrollY", trackInfoScrollY);
	    	}
    	}
        outBundle.putString("TrackInfoTitle", trackInfoTitle);
        outBundle.putString("TrackInfoAlbum", trackInfoAlbum);
        outBundle.putString("TrackInfoArtist", trackInfoArtist);
        outBundle.putString("TrackInfoYear", trackInfoYear);
        outBundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outBundle.putString("TrackInfoDescription", trackInfoDescription);
        outBundle.putBoolean("StartProgressWhenActionReady", progressPending);
        outBundle.putBoolean("NeedRefreshAction", refreshPending);
        outBundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
    	outBundle.putString("StatusText", statusText);
    }

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
    	super.onRestoreInstanceState(savedInstanceState);
    }

	/**
	 * Gives the manager a playlist carrying this screen's folder, id and modes but no tracks added
	 * here, then asks it to expand from the four resource arrays and save to
	 * Audio95287_playlist.json; the result arrives as PLAYLIST_EXPANDED or ERROR.
	 */
	private void expandPlaylist() {
		Intent msgIntent = new Intent("com.mivorio.dev540689.app529331.Audio95287.PlaylistManager.action.EXPAND", null,
								  getApplicationContext(), Audio95287_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    	builder.folder = "Audio95287/playlist_18";
    	builder.source = PlaylistSource.AUTOMATIC;
    	builder.shuffleMode = getPlaybackMode();
    	builder.repeatMode = getRepeatMode();
    	builder.id = getClass().getName();
		// Stored before the intent is sent, so it is in place before the manager can handle the
		// request.
		Audio95287_PlaylistManager.setCurrentPlaylist(builder.build());
		msgIntent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.FILES_RES_ID", R.array.Audio95287_track_files);
		msgIntent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio95287_track_titles);
		msgIntent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio95287_track_descriptions);
		msgIntent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio95287_track_types);
		msgIntent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.FILENAME", "Audio95287_playlist.json");
		msgIntent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(msgIntent);
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter once and afterwards only swaps its playlist, then restores the scroll
	 * position. If the service is already bound it also performs the pending automatic start;
	 * unlike onServiceConnected, the launch-intent track here plays only when the service is
	 * stopped or paused on another playlist.
	 */
	private void setupAdapter() {
        if (recyclerView == null)
        {
            return;
        }
    	if (recyclerView.getAdapter() == null)
    	{
	        PlaylistAdapter listAdapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio95287);
		    recyclerView.setAdapter(listAdapter);
    	}
    	else
    	{
    		PlaylistAdapter listAdapter = (PlaylistAdapter)recyclerView.getAdapter();
		    if (listAdapter != null)
		    {
		    	listAdapter.setPlaylist(playlist);
		    }
    	}
        restoreListPosition();
        if (playlist != null && audioService != null)
        {
			if (autoPlayIndex >= 0) 
			{
				boolean bThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !bThisPlaylist))
				{
					playTrack(autoPlayIndex);
				}
				// Both start requests are cleared whether or not a track played, so they never
				// fire later.
				autoPlayIndex = -1;
		        startPlayback = false;
			}
			else if (startPlayback)
            {
				boolean bThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !bThisPlaylist))
            	{
            		playTrack(0);
            	}
		        startPlayback = false;
            }
        }
	}

    @Override
    public final void onItemClick(int position)
    {
    	// Negative positions, such as an unresolved adapter position, are ignored.
    	if (position < 0) return;
		playTrack(position);
	    Analytics.trackEvent("Audio", "Play", "Audio95287");
    }

    /**
     * Marks the row current, looks the item up through the adapter, and only when both the item
     * and the service exist hands the service this playlist and sends the play intent carrying the
     * row index.
     */
    private void playTrack(int position)
    {
    	if (playlist != null)
		{
    		playlist.setCurrentIndex(position);
		}
	    RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
	    AudioItem audioItem = null;
	    if (listAdapter != null)
	    {
	    	audioItem = ((PlaylistAdapter)listAdapter).getItem(position);
	    }
        if (audioItem != null)
        {
        	if (audioService != null)
        	{
	        	audioService.setPlaylist(playlist);
	        	audioService.playerType = 0;
	        	audioService.setCachingEnabled(false);
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		        playIntent.putExtra("com.mivorio.dev540689.app529331.extra.TRACK_INDEX", position);
				startService(playIntent);
		        // Dropping the cached title view makes the next setTitleText find it again.
		        titleView = null;
		    	// After a disconnect the service reference survives but serviceBound is false, so
		    	// binding again with the play intent lets onServiceConnected refresh; otherwise
		    	// the controls refresh now.
		    	if (!serviceBound)
		    	{
		    		serviceBinding = true;
		    		bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
		    	}
		    	else
		    	{
		    		refreshPlaybackUi();
		    	}
        	}
        }
    }
    
    private SharedPreferences getAudioPrefs()
    {
        // Holds the REPEAT_MODE and PLAYLIST_MODE strings under a fixed file name; the list
        // position uses the activity's own preferences instead.
        return getSharedPreferences("com.mivorio.dev540689.app529331.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service, the playlist, the icon and preferences in that order;
     * commit writes synchronously, so a read right after sees the new value. A null or empty
     * message shows no toast.
     */
    private void setRepeatMode(RepeatMode mode, String message)
    {
    	if (audioService != null)
        {
    		audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
        	playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences preferences = getAudioPrefs();
        if (preferences != null)
        {
	        SharedPreferences.Editor editor = preferences.edit();
	        if (editor != null)
	        {
	            editor.putString("REPEAT_MODE", mode.name());
	            editor.commit();
	        }
        }
        if (message != null && message.length() > 0)
        {
    		showToast(message);
        }
    }
    
    /**
     * Shuffle reshuffles this screen's playlist; the service's playlist gets the mode too and is
     * reshuffled only when hasSameOrder reports a different order from ours, or when this screen
     * has no playlist.
     */
    private void setPlaybackMode(ShuffleMode mode, String message)
	{
        if (playlist != null)
        {
        	playlist.shuffleMode = mode;
        	if (mode == ShuffleMode.SHUFFLE)
        	{
        		playlist.shuffle();
        	}
        }
        Playlist svcPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (svcPlaylist != null)
        {
        	svcPlaylist.shuffleMode = mode;
        	if (mode == ShuffleMode.SHUFFLE)
        	{
        		if (playlist != null ? !svcPlaylist.hasSameOrder(playlist) : true)
        		{
        			svcPlaylist.shuffle();
        	    }
        	}
        }
        updateShuffleIcon(mode);
        SharedPreferences preferences = getAudioPrefs();
        if (preferences != null)
        {
	        SharedPreferences.Editor editor = preferences.edit();
	        if (editor != null)
	        {
	            editor.putString("PLAYLIST_MODE", mode.name());
	            editor.commit();
	        }
        }
        if (message != null && message.length() > 0)
        {
    		showToast(message);
        }
	}

    /**
     * readSavedRepeatMode returns null only when no preferences object is available, since a
     * missing key yields OFF; only then do the playlist, service and OFF fallbacks apply, in that
     * order.
     */
    private RepeatMode getRepeatMode()
    {
        RepeatMode savedMode = readSavedRepeatMode();
        if (savedMode == null)
        {
        	if (playlist != null)
        	{
        		savedMode = playlist.repeatMode;
        	}
        	else if (audioService != null)
        	{
        		savedMode = audioService.getRepeatMode();
        	}
        	else
        	{
        		savedMode = RepeatMode.OFF;
        	}
        }
    	return savedMode;
    }
    
    /**
     * Same fallback chain as getRepeatMode, ending in SEQUENTIAL.
     */
    private ShuffleMode getPlaybackMode()
    {
        ShuffleMode savedMode = readSavedPlaybackMode();
        if (savedMode == null)
        {
        	if (playlist != null)
        	{
        		savedMode = playlist.shuffleMode;
        	}
        	else if (audioService != null)
        	{
        		savedMode = audioService.getShuffleMode();
        	}
        	else
        	{
        		savedMode = ShuffleMode.SEQUENTIAL;
        	}
        }
    	return savedMode;
    }
    
    private RepeatMode readSavedRepeatMode()
    {
    	RepeatMode mode = null;
        SharedPreferences preferences = getAudioPrefs();
        if (preferences != null)
        {
        	String strMode = preferences.getString("REPEAT_MODE", RepeatMode.OFF.name());
        	// valueOf throws if the stored string is not the name of a RepeatMode constant.
        	mode = RepeatMode.valueOf(strMode);
        }
        return mode;
    }
    
    private ShuffleMode readSavedPlaybackMode()
	{
    	ShuffleMode mode = null;
        SharedPreferences preferences = getAudioPrefs();
        if (preferences != null)
        {
        	String strMode = 
        			preferences.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
        	// valueOf throws if the stored string is not the name of a ShuffleMode constant.
        	mode = ShuffleMode.valueOf(strMode);
        }
        return mode;
	}
    
    /**
     * Reads listIndex from the activity's private preferences, 0 if never saved, and scrolls
     * there.
     */
    private void restoreListPosition() {
    	SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
    	int index = 0;
    	if (preferences != null)
    	{
    		index = preferences.getInt("listIndex", 0);
    	    if (layoutManager != null)
    	    {
    	        layoutManager.scrollToPosition(index);
    	    }
    	}
	}

	private void saveListState() {
        if(layoutManager != null) {
            // NO_POSITION, returned when no row is fully visible, is stored as 0, the top of the
            // list.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) index = 0;
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null)
            {
	            SharedPreferences.Editor editor = preferences.edit();
	            if (editor != null)
	            {
	            	editor.putInt("listIndex", index);
	            	if (playlist != null)
	            	{
	            		// Playback state name and current index are stored beside the list
	            		// position whenever a playlist exists.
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
    	// Share is kept and shown as an action only when optionsShareEnabled; otherwise it is
    	// removed from the menu.
    	if (optionsShareEnabled) 
    	{
    		MenuItem shareItem = menu.findItem(R.id.share);
    		if (shareItem != null)
    		{
        		shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        		if (shareItem != null)
        		{
        			shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        			shareItem.setIcon(R.drawable.ic_share_black_24dp);
        		}
    		}
    	}
    	else
    	{
    		menu.removeItem(R.id.share);
    	}
    	// The refresh item exists only when refreshPending; a spinner requested before the menu
    	// existed starts now.
    	if (refreshPending) 
    	{
    		refreshItem = menu.findItem(R.id.refresh);
    		if (progressPending)
    		{
    		    startRefreshAnimation();
    		}
    	}
    	else
    	{
    		refreshItem = null;
    		menu.removeItem(R.id.refresh);
    	}
    	return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
    	// Checks the radio item for the current mode each time the menu opens; SEQUENTIAL checks
    	// shuffle_mode_off and any other mode shuffle_mode_on.
    	MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    	if (shuffleItem != null)
    	{
    		SubMenu shuffleMenu = shuffleItem.getSubMenu();
			if (shuffleMenu != null)
			{
				int mode = getPlaybackMode() == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off :
																		 R.id.shuffle_mode_on;
				MenuItem modeItem = shuffleMenu.findItem(mode);
				if (modeItem != null)
				{
					modeItem.setChecked(true);
				}
			}
    	}
    	MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    	if (repeatItem != null)
    	{
	    	SubMenu repeatMenu = repeatItem.getSubMenu();
			if (repeatMenu != null)
			{
				// Starts at off, so a mode outside the three cases still checks the off item.
				int modeId = R.id.repeat_mode_off;
				RepeatMode mode = getRepeatMode();
				switch (mode)
				{
					case OFF:
						modeId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						modeId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						modeId = R.id.repeat_mode_all;
						break;
				}
				MenuItem modeItem = repeatMenu.findItem(modeId);
				if (modeItem != null)
				{
					modeItem.setChecked(true);
				}
			}
    	}
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        boolean bHandled = false;
        switch (item.getItemId()) 
        {
        	case R.id.goto_current_track :
            	// Always answers with the no-current-track toast.
            	Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            	bHandled = true;
        		break;
            case R.id.share:
            {
            	// Built from the service's current track when it has one: the listening-to text
            	// with the title unless it is empty or the no-track text, then a space and the uri
            	// if the item shows its URL. Example: title Song with a shown url gives the
            	// listening-to text for Song, a space, then the uri.
            	String shareText = "";
            	if (audioService != null && audioService.hasTrack())
            	{
	            	String title = audioService.getNowPlayingText();
	            	if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
	            	{
	            		shareText = getString(R.string.listening_to, title);
	            	}
	            	AudioItem audioItem = audioService.getCurrentItem();
	            	if (audioItem != null && audioItem.showsUrl())
	            	{
	            		if (shareText.length() > 0)
	            		{
	            			shareText = shareText + " ";
	            		}
	            		shareText = shareText + audioItem.uri;
	            	}
            	}
            	else if (playlist != null && playlist.getCurrentIndex() != -1)
            	{
        			// buildShareText already wraps its text in the listening-to string.
        			shareText = buildShareText(playlist.getCurrentItem());
            	}
            	// When neither source produced text, the share names the app instead.
            	if (shareText.length() == 0)
            	{
            		shareText = getString(R.string.listening_to, AppInfo.getAppName(this, themeId));
            	}
	            Intent sendIntent = new Intent(Intent.ACTION_SEND);
	            sendIntent.setType("text/plain");
	            sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
	            startActivity(sendIntent);
            	bHandled = true;
            }
            	break;
            case R.id.refresh:
            {
            	// The list position is saved first so the rebuilt list returns to it.
            	saveListState();
            	expandPlaylist();
        	    Analytics.trackEvent("Audio", "Refresh", "Audio95287");
            	bHandled = true;
        	}
        		break;
	    	case R.id.stop :
	    		if (audioService != null)
	    		{
	    			Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
    				startService(stopIntent);
	    		}
	        	bHandled = true;
	    		break;
	    	// The shuffle items leave bHandled false, so they also reach the base class after the
	    	// mode changes.
	    	case R.id.shuffle_mode_on:
	    	    setPlaybackMode(ShuffleMode.SHUFFLE, null);
	    	    break;
	    	case R.id.shuffle_mode_off:
	    		setPlaybackMode(ShuffleMode.SEQUENTIAL, null);
	    	    break;
	    	case R.id.repeat_mode_single:
		        // Repeat items change the mode only when a playlist exists; otherwise they fall
		        // through to the base class.
		        if (playlist != null)
		    	{
		        	setRepeatMode(RepeatMode.ONE_TRACK, null);
		        	bHandled = true;
		    	}
	    		break;
	    	case R.id.repeat_mode_all:
		        if (playlist != null)
		        {
		        	setRepeatMode(RepeatMode.ALL_TRACKS, null);
		        	bHandled = true;
	        	}
	    		break;
	    	case R.id.repeat_mode_off:
	    	    if (playlist != null)
	    	    {
	    	    	setRepeatMode(RepeatMode.OFF, null);
	    	    	bHandled = true;
	    	    }
    	    	break;
        }
        if (bHandled)
        {
        	return bHandled;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * False when either the service or the playlist is missing; otherwise whatever isSamePlaylist
     * reports for the service's playlist.
     */
    private boolean isPlayingThisPlaylist()
    {
    	boolean bThisPlaylist = false;
    	if (audioService != null && playlist != null)
    	{
    		bThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
    	}
    	return bThisPlaylist;
    }

    /**
     * Each added item uses the row position as its item id and the action as its group id, which
     * onContextItemSelected decodes: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share. Invalid
     * positions get no items.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position)
    {
		if (playlist != null)
		{
			if (playlist.isValidIndex(position))
			{
		        AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) 
				{
					menu.setHeaderTitle(audioItem.title);
        	        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
				}
				else
				{
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
       	        // The ringtone entry is offered only on devices that isPhone counts as phones.
       	        if (ringtoneEnabled && isPhone())
    	        {
        	        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        	    }
        	    if (notificationEnabled)
        	    {
        	        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        	    }
        	    if (alarmEnabled)
        	    {
        	        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        	    }
    	        if (shareEnabled)
    	        {
    	            menu.add(4, position, 0, R.string.audio_context_menu_share);
    	        }
			}
		}
    }

    /**
     * Decodes the row from the item id and the action from the group id; handled groups return
     * true, and unknown groups, or an item id of -1, go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
		int position = item.getItemId();
	    if (position != -1)
	    {
	    	int order = item.getGroupId();
        	switch (order)
        	{
	        	case 1 : // Ringtone
	        	    if (ringtoneEnabled)
	                {
	        	    	// The system write-settings permission is checked first; with it the
	        	    	// storage permission step follows directly, otherwise the user is sent to
	        	    	// the settings screen and onActivityResult resumes with the stored kind
	        	    	// and row.
	        	    	if (canWriteSettings())
	                    {
	        	    		requestStoragePermission(1, position);
	        	    	}
	        	    	else
	        	    	{
	        	    		requestSettingsPermission(1, position);
	        	    	}
	        	    }
	        	    break;
	        	case 2 : // Notification
	        	    if (notificationEnabled)
	                {
	        	    	if (canWriteSettings())
	                    {
	        	    		requestStoragePermission(2, position);
	        	    	}
	        	    	else
	        	    	{
	        	    		requestSettingsPermission(2, position);
	        	    	}
	        	    }
	        	    break;
	        	case 3 : // Alarm
	        	    if (alarmEnabled)
	                {
	        	    	if (canWriteSettings())
	                    {
	        	    		requestStoragePermission(3, position);
	        	    	}
	        	    	else
	        	    	{
	        	    		requestSettingsPermission(3, position);
	        	    	}
	        	    }
	        	    break;
	        	case 4 : // Share
        	    	if (shareEnabled)
        	    	{
			            Intent sendIntent = null;
			        	if (playlist != null)
			        	{
				        	AudioItem audioItem = playlist.getItem(position);
			            	if (audioItem != null)
			            	{
    	    	    			String shareText = buildShareText(audioItem);
    	    	    			// An empty share text falls back to naming the app.
    	    	    			if (shareText.length() == 0)
    	    	    			{
    	    	    				shareText = getString(R.string.listening_to, 
    	                        							AppInfo.getAppName(this, themeId));
    	    	    			}
				        	    sendIntent = new Intent(android.content.Intent.ACTION_SEND);
				        	    sendIntent.setType("text/plain");
				        	    sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            	            }
				        	else
				            {
				            	Toast.makeText(this, R.string.error_could_not_get_selected_item, 
				            			Toast.LENGTH_LONG).show();
				            }
			        	}
			        	else
			            {
			            	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			            }
			        	if (sendIntent != null)
			        	{
        	                startActivity(sendIntent);
			        	}
    	            }
        	    	break;
        	    case 6 : // Track info
        	        if (playlist != null)
        	        {
        	        	AudioItem audioItem = playlist.getItem(position);
        		        if (audioItem != null)
        		        {
        		        	// The item is stored before showDialog(3) because onPrepareDialog
        		        	// reads pendingTrack to start the metadata fetch.
        		        	pendingTrack = audioItem;
        		        	showDialog(3);
        		        }
        	        }
        	        break;
        	    case 11 : // Play
        	    {
        	        // Only downloadable, non-live items are handled: a play intent for
        	        // AudioService carrying row, playlist id, manager prefix and title is wrapped
        	        // in a PendingIntent and given to the cache service, directly or through a
        	        // DOWNLOAD intent, to fire once the file is ready.
        	        if (playlist != null)
        	        {
        		        AudioItem audioItem = playlist.getItem(position);
        		        if (audioItem != null && audioItem.isDownloadable())
        		        {
        		        	if (!audioItem.type.isLiveStream())
        		        	{
        		        		// Both PendingIntents take fresh request codes from IdGenerator,
        		        		// so they do not match and replace earlier ones with equal
        		        		// intents.
        		        		int notificationId = IdGenerator.next();
        		        		Playlist loadPlaylist = playlist;
        		        		String message = audioItem.title;
	    		        	Intent playIntent = new Intent("com.mivorio.dev540689.app529331.audio.action.PLAY", null,
	    		        								   this, AudioService.class);
	    		            playIntent.putExtra("com.mivorio.dev540689.app529331.extra.TRACK_INDEX", position);
	    		            playIntent.putExtra("com.mivorio.dev540689.app529331.extra.PLAYER_TYPE", 0);
	    		            if (loadPlaylist != null)
	    		            {
	    		            	playIntent.putExtra("com.mivorio.dev540689.app529331.extra.PLAYLIST_ID",
	    		            													loadPlaylist.id);
	    		            }
	    		            String prefix = Audio95287_PlaylistManager.getNamespace();
	    		            playIntent.putExtra("com.mivorio.dev540689.app529331.extra.PLAYLIST_MANAGER_PREFIX",
													prefix);
	    		            if (message != null && !message.isEmpty())
	    		            {
	    		            	playIntent.putExtra("com.mivorio.dev540689.app529331.extra.TITLE", message);
	    		            }
		        	        // A second PendingIntent that reloads the saved playlist file rides
		        	        // along inside the play intent.
		        	        Intent completeIntent = 
			        	    		Audio95287_PlaylistManager.createLoadIntent(this, "Audio95287_playlist.json");
	    	                playIntent.putExtra("com.mivorio.dev540689.app529331.extra.PLAYLIST_LOAD_INTENT",
                                                    PendingIntent.getService(this,
                                                    							IdGenerator.next(),
                                                    							completeIntent, 0));
					        PendingIntent completeReceiver = PendingIntent.getService(this, notificationId,
	    		            													playIntent, 0);
								if (completeReceiver != null)
		        				{
					        		if (cacheService != null)
					        		{
			        					cacheService.startDownload(audioItem.uri, false, true, completeReceiver);
					        		}
					        		else
					        		{
									    Intent streamIntent = new Intent("com.mivorio.dev540689.app529331.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									    streamIntent.putExtra("com.mivorio.dev540689.app529331.extra.FROM_URI", audioItem.uri);
									    streamIntent.putExtra("com.mivorio.dev540689.app529331.extra.AUTOPLAY", true);
			        					streamIntent.putExtra("com.mivorio.dev540689.app529331.extra.AUTOPLAY_INTENT", completeReceiver);
						        		startService(streamIntent);
					        		}
		    						Analytics.trackEvent("Audio", "Play", "Audio95287");
		        				}
		        				else
		        				{
						        	Toast.makeText(this, R.string.error_unable_to_start_audio_service, 
		        							Toast.LENGTH_LONG).show();
		        				}
        		        	}
	                	}
	           		}
	           	}
	               	break;
           	    case 12 : // Download
           	    {
        		    if (playlist != null)
        		    {
		                AudioItem audioItem = playlist.getItem(position);
		        	    if (audioItem != null && audioItem.isDownloadable())
		        	    {
		        		    if (!audioItem.type.isLiveStream())
		        		    {
		        		    	// Uses the bound cache service when present; otherwise the same
		        		    	// request goes as a DOWNLOAD intent with autoplay off.
		        		    	if (cacheService != null)
		        		    	{
                    				cacheService.downloadFile(audioItem.uri);
		        		    	}
		        		    	else
		        		    	{
    	        		       		Intent streamIntent = new Intent("com.mivorio.dev540689.app529331.AudioCache.action.DOWNLOAD", null,
	        		        						getApplicationContext(), AudioCacheService.class);
        		                	streamIntent.putExtra("com.mivorio.dev540689.app529331.extra.FROM_URI", audioItem.uri);
        		                	streamIntent.putExtra("com.mivorio.dev540689.app529331.extra.AUTOPLAY", false);
                            		startService(streamIntent);
		        		    	}
		        		    }
        		        }
		    		}
		    	}
           	        break;
           	    case 13 : // Remove download
           	    { 
        		    // Removing a download needs the bound cache service; without it nothing
        		    // happens.
        		    if (playlist != null && cacheService != null)
        		    {
			            AudioItem audioItem = playlist.getItem(position);
			        	if (audioItem != null)
			        	{
                        	cacheService.cancelDownload(audioItem.uri);
			        	}
		            }
               	}
                	break;
           	    case 16 : // Pause
           	    {
           	    	// Pause and stop act only when the row is the current track of the service's
           	    	// playlist.
           	    	if (audioService != null && playlist != null)
        		    {
           				boolean bThisTrack = playlist.isSamePlaylist(audioService.getPlaylist()) &&
           									playlist.isCurrentIndex(position);
        		    	if (bThisTrack)
        		    	{
				            audioService.playerType = 0;
				            audioService.setCachingEnabled(false);
            				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                            								audioService.getClass());
    	            	    startService(pauseIntent);
        		    	}
        		    }
                	break;
           	    }
           	    case 17 : // Stop
           	    {
           	    	if (audioService != null && playlist != null)
        		    {
           				boolean bThisTrack = playlist.isSamePlaylist(audioService.getPlaylist()) &&
													playlist.isCurrentIndex(position);
        		    	if (bThisTrack)
        		    	{
        		    		audioService.playerType = 0;
	                		audioService.setCachingEnabled(false);
        		    		Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                            								audioService.getClass());
	        				startService(stopIntent);
        		    	}
        		    }
                	break;
           	    }
           	    case 18 : // Cancel Download
           	    {
        		    // For the row now playing, playback seeks to 0 and its cache progress resets;
        		    // for any other row only the progress resets, and only with a cache service.
        		    // The list redraws when anything was reset.
        		    if (audioService != null && playlist != null)
        		    {
        		    	boolean bStoppedAudio = false;
	        		    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
	        		    {
	        		    	audioService.playerType = 0;
		                	audioService.setCachingEnabled(false);
    						audioService.seekTo(0);
    		    		    if (cacheService != null)
    		    		    {
    		    		    	String trackUri = playlist.getItemUri(position);
    		    		    	cacheService.setItemProgress(trackUri, 0);
    		    		    }
    		    		    bStoppedAudio = true;
	        		    }
	        		    else if (cacheService != null)
	        		    {
    		    		    String trackUri = playlist.getItemUri(position);
	        		    	cacheService.setItemProgress(trackUri, 0);
	        		    	bStoppedAudio = true;
	        		    }
        		    	if (bStoppedAudio)
        		    	{
        		        	RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
        				    if (listAdapter != null)
        				    {
        				    	listAdapter.notifyDataSetChanged();
        				    }
        		    	}
                	}
            		break;
           	    }
           	    case 19 : // Delete
           	    {
        		    if (playlist != null)
        		    {
			            AudioItem audioItem = playlist.getItem(position);
			            if (audioItem != null)
			            {
                            // Deletes through the bound cache service, or through a DELETE intent
                            // when none is bound.
                            if (cacheService != null)
                            {
                                cacheService.deleteCachedFile(audioItem.uri);
                            }
				    	    else
				    	    {
            					Intent streamIntent = new Intent("com.mivorio.dev540689.app529331.AudioCache.action.DELETE", null,
	        		        							 		getApplicationContext(), AudioCacheService.class);
                        	    streamIntent.putExtra("com.mivorio.dev540689.app529331.extra.FROM_URI", audioItem.uri);
                        		startService(streamIntent);
				    	    }
        		    	}
        		    }
                	break;
           	    }
        	    case 14 : // Play
        	    {
        	    	playTrack(position);
	    		    Analytics.trackEvent("Audio", "Play", "Audio95287");
                	break;
        	    }
        	    case 15 : // Play
        	    {
        	    	playTrack(position);
	    		    Analytics.trackEvent("Audio", "Play", "Audio95287");
                	break;
        	    }
        	    default: 
                    return super.onContextItemSelected(item);
        	}
        	return true;
	    }
	    return super.onContextItemSelected(item);
    }
    
	/**
	 * Records kind and row, then: permission already granted sets the sound at once; a needed
	 * rationale shows a dialog whose OK sends the request; otherwise the request goes straight
	 * out. The request code is the kind, 1 to 3, so onRequestPermissionsResult knows which sound
	 * to set.
	 */
	private void requestStoragePermission(int ringtoneType, int position)
	{
		pendingRingtoneType = ringtoneType;
		pendingTrackIndex = position;
		final String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		int hasPermission = ContextCompat.checkSelfPermission(this, permission);
		if (hasPermission != PackageManager.PERMISSION_GRANTED)
		{
	        if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
	        {
	        	showPermissionDialog(getString(R.string.file_save_permission_request),
	        						 new DialogInterface.OnClickListener()
		                             {
		        							@Override
		        							public void onClick(DialogInterface dialog, int which)
		        							{
		        								switch (which)
		        								{
		                							case DialogInterface.BUTTON_POSITIVE :
		                								ActivityCompat.requestPermissions(Audio95287.this, 
		                	                                    new String[]{permission}, 
		                	                                    pendingRingtoneType);            
		                 								break;
		        		        					case DialogInterface.BUTTON_NEGATIVE :
		        		        					default :
		        		        						pendingRingtoneType = -1;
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
												pendingRingtoneType = -1;
												pendingTrackIndex = -1;
											}
	        			});
	        }
	        else
	        {
	        	ActivityCompat.requestPermissions(this, 
	        										new String[]{permission}, 
	        										ringtoneType);            
	        }
		}
		else
		{
			// Maps kind 1, 2 and 3 to the RingtoneManager ringtone, notification and alarm types;
			// any other value sets nothing.
			switch (ringtoneType)
			{
				case 1 :
					setSound(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2 :
					setSound(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3 :
					setSound(position, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRingtoneType = -1;
			pendingTrackIndex = -1;
		}
	}

	private void showPermissionDialog(String message, 
									  DialogInterface.OnClickListener listener,
									  DialogInterface.OnCancelListener cancelListener)
	{
    	// The same listener serves both buttons and tells them apart by the which argument.
    	new AlertDialog.Builder(this).setMessage(message)
    				 .setPositiveButton(android.R.string.ok, listener)
    				 .setNegativeButton(android.R.string.cancel, listener)
    				 .setOnCancelListener(cancelListener)
    				 .create()
    				 .show();
	}
	
	/**
	 * Empty grant results, as from an interrupted request, count as denial; the pending kind and
	 * row are cleared in every case, also for codes passed to the base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, 
											String permissions[], 
											int[] grantResults)
	{
		switch (requestCode)
		{
			case 1 :
		    	if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
		    	{
		        	setSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
		        }
    			break;
			case 2 :
		    	if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
		    	{
		        	setSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
		        }
    			break;
			case 3 :
		    	if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
		    	{
		        	setSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
		        }
    			break;
    		default:
    			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    			break;
		}
    	pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}
	
	/**
	 * Sends the user to this package's write-settings screen with request code 50; declining or
	 * cancelling the dialog clears the pending request.
	 */
	private void requestSettingsPermission(int ringtoneType, int position)
	{
	    pendingRingtoneType = ringtoneType;
		pendingTrackIndex = position;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				 			 new DialogInterface.OnClickListener()
                    				 {
										@Override
										public void onClick(DialogInterface dialog, int which) 
										{
											switch (which)
											{
												case DialogInterface.BUTTON_POSITIVE :
													Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
													intent.setData(Uri.parse("package:com.mivorio.dev540689.app529331"));
													startActivityForResult(intent, 50);
													break;
												case DialogInterface.BUTTON_NEGATIVE :
												default :
													pendingRingtoneType = -1;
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
    										pendingRingtoneType = -1;
    										pendingTrackIndex = -1;
										}
									 });
	}
	
	/**
	 * Before Android M (API 23) there is no runtime check, so writing settings counts as allowed.
	 */
	private boolean canWriteSettings()
	{
		boolean bCanWrite = true;
	   	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) 
	   	{
			bCanWrite = Settings.System.canWrite(this);
	   	}
	   	return bCanWrite;
	}
	
	/**
	 * May be called from a background callback, so the dialog work is posted to the UI handler.
	 * The task and pending track are cleared first so a later state save does not keep a finished
	 * fetch.
	 */
	private void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
	{
		metadataTask = null;
		pendingTrack = null;
		if (handler != null)
		{
			handler.post(new Runnable()
                    	 {
							@Override
							public void run()
							{
			        	    	Audio95287.this.removeDialog(3);
			        			// Shoutcast details appear only for a non-null info that is not
			        			// the ShoutcastInfo.empty() instance, compared by reference.
			        			// Example: item title Station and song Tune give Station, two line
			        			// breaks, then Tune.
			        			if (info != null && info != ShoutcastInfo.empty())
			        			{
					                String newline = System.getProperty("line.separator");
			        	        	if (info.getSongTitle().length() > 0)
			        	        	{
			        	        		trackInfoTitle = item.title + newline + newline + info.getSongTitle();
			        	        	}
			        	        	else
			        	        	{
			        	        		trackInfoTitle = item.title;
			        	        	}
					                // Online or offline by a non-zero status, then current and
					                // unique listeners, peak, maximum and bitrate, each on its own
					                // line.
					                trackInfoShoutcast = 
					                		Audio95287.this.getString(info.status != 0 ? 
					                				R.string.metadata_status_online :
					                				R.string.metadata_status_offline) +
		                									 newline +
		                	               Audio95287.this.getString(R.string.metadata_current_listeners, 
		                	            		   						  info.currentListeners, 
		                	            		   						  info.uniqueListeners) + newline +
					                	   Audio95287.this.getString(R.string.metadata_peak_listeners, 
					                			   				  		 info.peakListeners) + newline +
		                	               Audio95287.this.getString(R.string.metadata_max_listeners, 
		                	            		   						  info.maxListeners) + newline +
		                	               Audio95287.this.getString(R.string.metadata_bitrate, 
		                	            		   						 info.bitrate);
			        			}
			        			else
			    				{
    			        	    	trackInfoTitle = item.title;
			    					trackInfoShoutcast = "";
			    				}
						        // Artist, album and year are always empty here, so those sections
						        // of the dialog stay hidden.
						        trackInfoArtist = "";
						        trackInfoAlbum = "";
				        	    trackInfoYear = "";
				        	    trackInfoDescription = item.description;
				        	    // The info dialog opens at the top and is flagged as showing, so a
				        	    // recreation brings it back.
				        	    trackInfoScrollY = 0;
				        	    showingTrackInfo = true;
								Audio95287.this.showDialog(2);
				        	    Audio95287.this.hasNewHtml(item.uri);
							}
						});
		}
	}
	
	/**
	 * True for a non-null value that differs from lastBadHtml; with lastBadHtml null, any non-null
	 * uri gives true.
	 */
	private boolean hasNewHtml(final String html)
   	{
   		if (html != null && !html.equals(lastBadHtml))
   		{
   			return true;
   		}
   		return false;
   	}

	/**
	 * Managed dialogs: 2 is the track info view and 3 an indeterminate progress dialog; each is
	 * created once and then prepared on every show.
	 */
	@Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id)
        {
	        case 2 :
	        {
	        	// Kept in a field so onPrepareDialog and onSaveInstanceState can reach its text
	        	// and scroll views.
	        	trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
	    		dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
	    							.setView(trackInfoView)
	    							.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
	                             	{
	                        			@Override
	                        			public void onClick(DialogInterface dialog, int which)
	                        			{
			                				// Closing by OK or cancel clears the flag so the
			                				// dialog is not restored after recreation.
			                				showingTrackInfo = false;
	                        			}
	                             	})
		                            .setOnCancelListener(new DialogInterface.OnCancelListener() 
		                            {
		        						@Override
		        						public void onCancel(DialogInterface dialog)
		        						{
		            						showingTrackInfo = false;
		        						}
		                            })
	                             	.create();
	        	}
	        	break;
	        case 3 :
	        {
				ProgressDialog progressDialog = new ProgressDialog(this);
	        	dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
        			@Override
        			public void onCancel(DialogInterface dialog) 
            		{
            			// Cancelling stops the fetch and drops the dialog only if a task is
            			// running.
            			if (metadataTask != null)
            			{
            	        	metadataTask.cancel(true);
            	        	metadataTask = null;
            	        	pendingTrack = null;
    	        	    	Audio95287.this.removeDialog(3);
            			}
            		}
                });
	        }
	    	break;
        	default :
        		dialog = super.onCreateDialog(id); 
        }
        return dialog;
    }
    
    /**
     * Runs on every show of a managed dialog, so case 2 refreshes the text each time and case 3
     * starts a new fetch each time.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
    	super.onPrepareDialog(id, dialog);
    	switch (id)
    	{
    		case 2 :
    			// Does nothing when the dialog is shown without the flag set or before its view
    			// exists.
    			if (!showingTrackInfo || trackInfoView == null)
    			{
    				return;
    			}
    	        TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
    	        if (title != null)
    	        {
	    	        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
	    	        {
	    	        	title.setText(trackInfoTitle);
	    	        }
	    	        else
	    	        {
	    	        	title.setText(getString(R.string.track_has_no_title));
	    	        }
    	        }
	            // Each of artist, album, year, shoutcast and description has a heading, a line and
	            // a text that are shown together when the value is non-empty and all set to GONE
	            // otherwise.
	            View heading = trackInfoView.findViewById(R.id.artist_heading);
	            View line = trackInfoView.findViewById(R.id.artist_line);
	            TextView text = (TextView)trackInfoView.findViewById(R.id.artist_text);
	            if (trackInfoArtist != null && trackInfoArtist.length() > 0)
		        {
	        		if (heading != null)
	        		{
		            	heading.setVisibility(View.VISIBLE);
	        		}
	        		if (line != null)
	        		{
	        			line.setVisibility(View.VISIBLE);
	        		}
	            	if (text != null)
	            	{
			        	text.setText(trackInfoArtist);
			        	text.setVisibility(View.VISIBLE);
	            	}
	            }
	            else
	            {
	        		if (heading != null)
	        		{
		            	heading.setVisibility(View.GONE);
	        		}
	        		if (line != null)
	        		{
	        			line.setVisibility(View.GONE);
	        		}
	            	if (text != null)
	            	{
			        	text.setVisibility(View.GONE);
	            	}
	            }
	            heading = trackInfoView.findViewById(R.id.album_heading);
	            line = trackInfoView.findViewById(R.id.album_line);
	            text = (TextView)trackInfoView.findViewById(R.id.album_text);
	            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
		        {
	        		if (heading != null)
	        		{
		            	heading.setVisibility(View.VISIBLE);
	        		}
	        		if (line != null)
	        		{
	        			line.setVisibility(View.VISIBLE);
	        		}
	        		if (text != null)
	        		{
			        	text.setText(trackInfoAlbum);
			        	text.setVisibility(View.VISIBLE);
	        		}
	            }
	            else
	            {
	        		if (heading != null)
	        		{
		            	heading.setVisibility(View.GONE);
	        		}
	        		if (line != null)
	        		{
	        			line.setVisibility(View.GONE);
	        		}
	        		if (text != null)
	        		{
			        	text.setVisibility(View.GONE);
	        		}
	            }
	            heading = trackInfoView.findViewById(R.id.year_heading);
	            line = trackInfoView.findViewById(R.id.year_line);
	            text = (TextView)trackInfoView.findViewById(R.id.year_text);
	            if (this.trackInfoYear != null && this.trackInfoYear.length() > 0)
	            {
	        		if (heading != null)
	        		{
		            	heading.setVisibility(View.VISIBLE);
	        		}
	        		if (line != null)
	        		{
	        			line.setVisibility(View.VISIBLE);
	        		}
	        		if (text != null)
	        		{
			        	text.setText(trackInfoYear);
			        	text.setVisibility(View.VISIBLE);
	        		}
	            }
	            else
	            {
	        		if (heading != null)
	        		{
		            	heading.setVisibility(View.GONE);
	        		}
	        		if (line != null)
	        		{
	        			line.setVisibility(View.GONE);
	        		}
	        		if (text != null)
	        		{
			        	text.setVisibility(View.GONE);
	        		}
	            }
	            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
	            line = trackInfoView.findViewById(R.id.shoutcast_line);
	            text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
	            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
	            {
	        		if (heading != null)
	        		{
		            	heading.setVisibility(View.VISIBLE);
	        		}
	        		if (line != null)
	        		{
	        			line.setVisibility(View.VISIBLE);
	        		}
	        		if (text != null)
	        		{
			        	text.setText(trackInfoShoutcast);
			        	text.setVisibility(View.VISIBLE);
	        		}
	            }
	            else
	            {
	        		if (heading != null)
	        		{
		            	heading.setVisibility(View.GONE);
	        		}
	        		if (line != null)
	        		{
	        			line.setVisibility(View.GONE);
	        		}
	        		if (text != null)
	        		{
			        	text.setVisibility(View.GONE);
	        		}
	            }
	            heading = trackInfoView.findViewById(R.id.description_heading);
	            line = trackInfoView.findViewById(R.id.description_line);
	            text = (TextView)trackInfoView.findViewById(R.id.description_text);
	            if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0)
	            {
	        		if (heading != null)
	        		{
		            	heading.setVisibility(View.VISIBLE);
	        		}
	        		if (line != null)
	        		{
	        			line.setVisibility(View.VISIBLE);
	        		}
	        		if (text != null)
	        		{
	            		text.setText(this.trackInfoDescription);
			        	text.setVisibility(View.VISIBLE);
		           		// The scroll is posted so it runs after layout, once the text height and
		           		// the scroll range are known.
		           		final ScrollView scrollView = 
		           				(ScrollView)trackInfoView.findViewById(R.id.scrollview);
	           			if (scrollView != null)
	           			{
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
	        		{
		            	heading.setVisibility(View.GONE);
	        		}
	        		if (line != null)
	        		{
	        			line.setVisibility(View.GONE);
	        		}
	        		if (text != null)
	        		{
			        	text.setVisibility(View.GONE);
	        		}
	            }
    	        break;
    		case 3 :
    			{
    				// Live streams fetch remote metadata only when hasNewHtml allows it, else they
    				// get empty info at once; other items run an asset or file metadata task; no
    				// pending track posts an error runnable.
    				AudioItem item = pendingTrack;
		    		if (item != null)
		    		{
		    			if (item.type.isLiveStream())
		    			{
		    				if (hasNewHtml(item.uri))
		    				{
							    pendingTrack = item;
				    			Audio95287MetadataListener infoListener = 
				    									new Audio95287MetadataListener(this, item);
				    			RemoteMetadataTask remoteTask = new RemoteMetadataTask(infoListener);
				    			metadataTask = remoteTask;
				    			remoteTask.execute(new String[]{item.uri});
		    				}
		    				else
		    				{
		    					showTrackInfo(item, ShoutcastInfo.empty());
		    				}
		    			}
		    			else
			    		{
		    				pendingTrack = item;
			    			Audio95287TrackInfoLoadedCallback infoListener = new Audio95287TrackInfoLoadedCallback(this, item);
			    			if (item.isAsset())
			    			{
			    				AssetMetadataTask assetTask = new AssetMetadataTask(infoListener);
			    				metadataTask = assetTask;
			    				try
			    				{
			    					AssetFileDescriptor descriptor;
			    					{
			    						// Asset paths take the playlist folder as prefix; for
			    						// example folder Audio95287/playlist_18 and uri a.mp3 open
			    						// Audio95287/playlist_18/a.mp3.
			    						String fileName = item.uri;
				    					String fileFolder = playlist != null ? playlist.folder : null;
			    						if (fileFolder != null && !"".equals(fileFolder))
				    					{
			    							fileName = fileFolder + "/" + fileName;
				    					}
			    						// openFd throws an IOException for a missing asset or one
			    						// stored compressed.
			    						descriptor = getAssets().openFd(fileName);
			    					}
			    					assetTask.execute(new AssetFileDescriptor[]{descriptor});
			    				}
			    				catch (IOException e)
			    				{
			    					// On failure the fetch state is cleared and a fallback
			    					// runnable is posted so the user still gets an answer.
			    					e.printStackTrace();
			    					metadataTask = null;
		    						pendingTrack = null;
	    							if (handler != null)
	    							{
							        	handler.post(new Audio95287TrackInfoFallback(this, item));
	    							}
			    				}
			    			}
			    			else
			    			{
			    			    FileInfoTask fileTask = new FileInfoTask(infoListener);
			    			    metadataTask = fileTask;
			    			    fileTask.execute(new String[]{item.uri});
			    			}
			    		}
		    		}
	    			else
	    			{
	    				if (handler != null)
	    				{
				        	handler.post(new Audio95287TrackInfoErrorRunnable(this));
	    				}
	    			}
		    	}
	    	    break;
    	}
    }

    @Override	
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Request 50 returns from the write-settings screen; the result code is not consulted,
        // canWriteSettings decides, and the storage step resumes only when both pending values are
        // set.
        if (requestCode == 50)
    	{
			if (canWriteSettings())
			{
				if (pendingRingtoneType != -1 && pendingTrackIndex != -1)
				{
					requestStoragePermission(pendingRingtoneType, pendingTrackIndex);
				}
			}
			else
			{
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
    	}
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE gives false.
     */
    private boolean isPhone()
    {
	    TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
	    if (telephonyManager == null || 
	        telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) 
	    {
	    	return true;
	    }
	    else
	    {
	    	return false;
	    }
    }

    /**
     * Needs mounted storage, a playlist and a valid row; live streams are refused, and ringtones
     * are refused on devices that are not phones. Otherwise SetRingtoneService gets the item, the
     * playlist folder and the RingtoneManager type.
     */
    private void setSound(final int nTrack, final int nRingtoneType)
    {
		if (isStorageMounted())
		{
			if (playlist != null)
			{
				AudioItem audioItem = playlist.isValidIndex(nTrack) ? playlist.getItem(nTrack) : null;
				if (audioItem != null)
				{
		        	if (audioItem.type.isLiveStream())
		        	{
		        		Toast.makeText(this, 
		        					   getString(R.string.unable_to_set_live_stream, getSoundTypeName(nRingtoneType)), 
		    				   	   Toast.LENGTH_LONG).show();
		        	}
		        	else if (!isPhone() && nRingtoneType == RingtoneManager.TYPE_RINGTONE)
		        	{
		        		Toast.makeText(this, 
		        						R.string.unable_to_set_ringtone_on_wifi, 
		        							Toast.LENGTH_LONG).show();
		        	}
		        	else
		        	{
						Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
						ringtoneIntent.putExtra("com.mivorio.dev540689.app529331.SetRingtoneService.AUDIO_ITEM", audioItem);
						ringtoneIntent.putExtra("com.mivorio.dev540689.app529331.SetRingtoneService.AUDIO_FOLDER", 
															playlist.folder);
						ringtoneIntent.putExtra("com.mivorio.dev540689.app529331.SetRingtoneService.RINGTONE_TYPE", nRingtoneType);
	        			startService(ringtoneIntent);
		        	}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, 
							Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, 
							getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(nRingtoneType)), 
							Toast.LENGTH_LONG).show();
		}
    }
    
    /**
     * Throws for any type other than the three RingtoneManager constants, which are the only
     * values setSound receives.
     */
    private String getSoundTypeName(int nRingtoneType)
    {
    	switch (nRingtoneType)
    	{
    	case RingtoneManager.TYPE_RINGTONE:
    		return getString(R.string.ringtone);
    	case RingtoneManager.TYPE_NOTIFICATION:
    		return getString(R.string.notification_sound);
    	case RingtoneManager.TYPE_ALARM:
    		return getString(R.string.alarm_sound);
    	default:
    		throw new IllegalArgumentException("Invalid type: " + nRingtoneType);
    	}
    }

    private static boolean isStorageMounted()
    {
    	// Only MEDIA_MOUNTED counts; read-only and other states give false.
    	String extStorageState = Environment.getExternalStorageState();
    	return Environment.MEDIA_MOUNTED.equals(extStorageState);
    }

    /**
     * With a title, artist, album and year are joined inside parentheses: artist A with year Y
     * gives Song (A, Y), album B alone gives Song (B); a shown URL is appended after a space.
     * Without a title the uri alone is used. The result is always wrapped in the listening-to
     * string.
     */
    private String buildShareText(AudioItem item)
    {
        String title = "";
        if (item != null)
        {
        	title = item.title;
        	if (title != null && title.length() > 0)
        	{
	        	String artist = item.artist;
	        	String album = item.album;
	        	String year = item.year;
	    		boolean bArtist = artist != null && artist.length() > 0 ? true : false;
	    		boolean bAlbum = album != null && album.length() > 0 ? true : false;
	    		boolean bYear = year != null && year.length() > 0 ? true : false;
	    		if (bArtist || bAlbum || bYear)
	        	{
        			title += " (";
	        		if (bArtist)
	        		{
	        			title += artist;
	        			if (bAlbum) title += ", " + album;
	        			if (bYear) title += ", " + year;
	        		}
	        		else if (bAlbum)
	        		{
	        			title += album;
		        		if (bYear) title += ", " + year;
	        		}
	        		else if (bYear)
	        		{
	        			title += year;
	        		}
        			title += ")";
	        	}
	        	if (item.showsUrl())
	        	{
	        		if (title.length() > 0)
	        		{
	        			title += " ";
	        		}
	        		title += item.uri;
	        	}
        	}
        	else
        	{
        		title = "";
        		String url = item.uri;
	        	if (url != null && url.length() > 0)
	        	{
	        		title = item.uri;
	        	}
        	}
        }
        return getString(R.string.listening_to, title);
    }

	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
		    int id = view.getId();
		    if (id == R.id.play) 
		    {
		        /**
		         * Play song
		         */
		        if (audioService != null)
		        {
		        	audioService.setPlaylist(playlist);
		        	audioService.playerType = 0;
	                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		            playIntent.putExtra("com.mivorio.dev540689.app529331.extra.TRACK_INDEX", 
		            									 playlist != null ? playlist.getCurrentIndex() : 0);
		            playIntent.putExtra("com.mivorio.dev540689.app529331.extra.PLAYER_TYPE", 0);
		            startService(playIntent);
				    Analytics.trackEvent("Audio", "Play", "Audio95287");
		        }
		    } 
		    else if (id == R.id.pause) 
		    {
		        /**
		         * Pause song
		         */
		        if (audioService != null)
		        {
		            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
		            startService(pauseIntent);
		        }
		    } 
		    else if (id == R.id.stop)
		    {
		        /**
		         * Stop song
		         */
	    		if (audioService != null)
	    		{
	    			Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
    				startService(stopIntent);
	    		}
		    } 
		    else if (id == R.id.prev) 
		    {
		        /**
		         * Get previous song in playlist
		         */
		        if (isPlayingThisPlaylist())
		        {
		            Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
		            startService(prevIntent);
		        }
		        else if (playlist != null)
		        {
			    	playlist.previous();
		            RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
				    if (listAdapter != null)
				    {
				    	listAdapter.notifyDataSetChanged();
				    }
		        }
		        else
		        {
		        	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		        }
		    } 
		    else if (id == R.id.next)
		    {
		        /**
		         * Get next song in playlist
		         */
		        if (isPlayingThisPlaylist())
		        {
		            Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
		            startService(nextIntent);
		        }
		        else if (playlist != null)
		        {
			    	playlist.advance(AdvanceReason.MANUAL);
		            RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
				    if (listAdapter != null)
				    {
				    	listAdapter.notifyDataSetChanged();
				    }
		        }
		        else
		        {
		        	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		        }
		    } 
		    else if (id == R.id.indicator_shuffle)
	    	{
	    		// The button toggles between SEQUENTIAL and SHUFFLE and announces the new state in
	    		// a toast.
	    		if (getPlaybackMode() == ShuffleMode.SEQUENTIAL)
	    		{
	    			setPlaybackMode(ShuffleMode.SHUFFLE,
	    							getString(R.string.audio_shuffle_is_on));
	    		}
	    		else
	    		{
	    			setPlaybackMode(ShuffleMode.SEQUENTIAL,
	    							getString(R.string.audio_shuffle_is_off));
	    		}
	    	}
		    else if (id == R.id.indicator_repeat)
		    {
		    	// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
		    	RepeatMode mode = getRepeatMode();
		    	switch (mode)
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
		    	}
		    }
		}
	}
	
	/**
	 * With a refresh item the spinner is shown at once; without one the request is stored in
	 * progressPending for onCreateOptionsMenu.
	 */
	private void startRefreshAnimation()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress_action);
			progressPending = false;
		}
		else
		{
			progressPending = true;
		}
	}

	/**
	 * The pending request is cleared even when no refresh item exists.
	 */
	private void stopRefreshAnimation()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.setActionView(refreshItem, (View) null);
		}
		progressPending = false;
	}

	/**
	 * Always re-finds the seek bar. With the service on this playlist it enables the bar, sets max
	 * to the duration, shows position and times, restarts polling while playing and attaches a
	 * listener; otherwise it resets to a disabled, zeroed, no-track state and stops the blink.
	 */
	private void refreshPlaybackUi()
    {
    	seekBar = (SeekBar)findViewById(R.id.seekbar);
    	if (seekBar != null)
    	{
	        if (audioService != null && isPlayingThisPlaylist())
	        {
	        	seekBar.setEnabled(true);
	            if (audioService.hasTrack())
	            {
		        	seekBar.setMax(audioService.getDuration());
		        	// The service's text replaces the title only when no title view is cached, no
		        	// status exists, or the status is the no-track text, so a message set by a
		        	// broadcast, such as an error, stays.
		        	if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
		        	{
		        		setTitleText(audioService.getNowPlayingText());
		        	}
		        	int duration = -1;
		        	int position = audioService.getCurrentPosition();
	        		if (position != -1)
	        		{
	        			seekBar.setProgress(position);
	        			setCurrentTimeText(TimeFormatter.format(position));
	        		}
	        		else
	        		{
	        			seekBar.setProgress(0);
	        			setCurrentTimeText("0:00");
	        		}
		        	duration = audioService.getDuration();
		        	if (duration != -1)
		        	{
		        		setTotalTimeText(TimeFormatter.format(duration));
		        	}
		        	else
		        	{
		        		setTotalTimeText("0:00");
		        	}
        			if (audioService.isPlaying())
        			{
        	        	seekBar.postDelayed(progressUpdater, 1000);
        			}
	            }
	            else
	            {
	            	seekBar.setProgress(0);
	            }
				seekBar.setOnSeekBarChangeListener(
						 new SeekBar.OnSeekBarChangeListener() 
						 {
							@Override
							public void onStartTrackingTouch(SeekBar seekBar) 
							{
							}
					
							@Override
							public void onStopTrackingTouch(SeekBar seekBar) 
							{
							}
				
							@Override
							public void onProgressChanged(SeekBar seekBar, 
														  int progress, 
														  boolean fromUser) 
							{
								// fromUser filters out the bar's own programmatic updates; the
								// service seeks only for this playlist, but the label follows the
								// drag either way.
								if (fromUser && audioService != null)
								{
									if (isPlayingThisPlaylist())
									{
										audioService.seekTo(progress);      
									}
									setCurrentTimeText(TimeFormatter.format(progress));    
								}
							}
						});
	        	updatePlayPauseButtons(audioService.isPlaying());
	        }
			else
			{
	        	seekBar.setEnabled(false);
	        	seekBar.setProgress(0);
	        	updatePlayPauseButtons(false);
	            setCurrentTimeText("0:00");
	            setTotalTimeText("0:00");
        		setTitleText(getString(R.string.no_track));
	        	stopBlink();
	            RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
			    if (listAdapter != null)
			    {
			    	listAdapter.notifyDataSetChanged();
			    }
			}
    	}
    }
    
	private void loadPlaylist(long maxAge) {
		// The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and maxAge travels as
		// the MAX_AGE_MILLISECS extra.
		Intent msgIntent = new Intent("com.mivorio.dev540689.app529331.Audio95287.PlaylistManager.action.LOAD", null, this,
								Audio95287_PlaylistManager.class);
        msgIntent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.FILENAME", "Audio95287_playlist.json");
        msgIntent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(msgIntent);
	}
    
	private void savePlaylist()
	{
		Intent msgIntent = new Intent("com.mivorio.dev540689.app529331.Audio95287.PlaylistManager.action.SAVE", null, this,
									  				Audio95287_PlaylistManager.class);
        msgIntent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.FILENAME", "Audio95287_playlist.json");
        // The playlist goes to the manager's static slot before the save intent is sent.
        Audio95287_PlaylistManager.setCurrentPlaylist(playlist);
        startService(msgIntent);
	}

	private void updatePlayPauseButtons(boolean bPlaying)
    {
		// Playing counts only for this screen's playlist; exactly one of the play and pause
		// buttons is visible.
		bPlaying = bPlaying && isPlayingThisPlaylist();
    	if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
    	if (playButton != null) playButton.setVisibility(bPlaying ? View.GONE : View.VISIBLE);
    	if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
    	if (pauseButton != null) pauseButton.setVisibility(bPlaying ? View.VISIBLE : View.GONE);
    }
    
    private void updateShuffleIcon(ShuffleMode mode)
    {
    	ImageButton view = (ImageButton)findViewById(R.id.indicator_shuffle);
    	if (view != null)
    	{
    		// SHUFFLE only retints the current drawable with the accent; SEQUENTIAL and any other
    		// value reset the shuffle drawable with the dim tint.
    		switch (mode)
    		{
	    		default :
	    		case SEQUENTIAL :
	    			view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
	    	        view.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
	    			break;
	    		case SHUFFLE :
	    			view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
	    			break;
	        	}
        }
    }
    
    private void updateRepeatIcon(RepeatMode mode)
    {
    	ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
    	if (view != null)
    	{
        	// ONE_TRACK uses the repeat-one drawable; OFF and ALL_TRACKS share the plain repeat
        	// drawable and differ only in tint, dim or accent.
        	switch (mode)
	        {
	    		default :
	    		case OFF :
	    			view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			        view.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
	    			break;
	    		case ONE_TRACK :
	    			view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
			        view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
	    			break;
	    		case ALL_TRACKS :
	    			view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
	    			view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
			        view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
	    			break;
	        }
        }
    }
    
    /**
     * One Toast is reused so rapid toggles replace its text instead of queueing new toasts; null
     * or empty messages are ignored.
     */
    private void showToast (String message)
    {
    	if (message != null && message.length() > 0)
    	{
    		if (toast == null) 
    		{
					toast = Toast.makeText(Audio95287.this, "", Toast.LENGTH_SHORT);
    		}
			if (toast != null)
			{
	     		toast.setText(message);
				toast.show();
			}
		}
	}
	
    private void setTotalTimeText (String message)
    {
		// Views are looked up lazily and cached; a missing view drops the text without error.
		if (totalTimeView == null) totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null) totalTimeView.setText(message);
    }

    private void setCurrentTimeText (String message)
    {
		if (currentTimeView == null) currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null) currentTimeView.setText(message);
    }
    
    private void setTitleText (String message)
    {
    	// statusText is recorded even when the title view cannot be found.
    	statusText = message;
		if (titleView == null) titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null) titleView.setText(message);
    }
    
    private void stopBlink()
    {
    	// Nothing happens before the time label has been found.
    	if (blinkTimer != null && currentTimeView != null)
    	{
    		blinkTimer.stop();
           	currentTimeView.setVisibility(View.VISIBLE);
    	}
    }

    private boolean isLocalFileAvailable(String fileName)
    {
    	// Requires the bound cache service to resolve the path; null or empty names count as
    	// unavailable.
    	return cacheService != null && fileName != null && fileName.length() > 0
    			&& new File(cacheService.getItemPath(fileName)).exists();
    }

    // Hands the freshly loaded playlist to the service, keeping the service's current track.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
    	// At both call sites the playlist field already refers to newPlaylist, so the isEqualTo
    	// check compares the service's list with the new one; when they differ, a list of another
    	// identity is not handed over.
    	if (audioService != null && newPlaylist != null)
    	{
    		Playlist svcPlaylist = audioService.getPlaylist();
    		if (svcPlaylist != null)
    		{
    			if (!svcPlaylist.isEqualTo(playlist))
    			{
    				if (!svcPlaylist.isSamePlaylist(newPlaylist))
    				{
    					return;
    				}
    				// Example: the service list is at row 4 but the item there differs from the
    				// service's current item; that item is searched in the new list, first as an
    				// item and then by uri, and a result of -1 leaves the new list's index
    				// unchanged.
    				int nIndex = svcPlaylist.getCurrentIndex();
    				if (nIndex == -1 ||
    					!AudioItem.areSame(svcPlaylist.getItem(nIndex), audioService.getCurrentItem()))
    				{
    					AudioItem trackFromService = audioService.getCurrentItem();
    					if (trackFromService != null)
    					{
    						nIndex = newPlaylist.indexOf(trackFromService);
    						if (nIndex == -1)
    						{
    							nIndex = newPlaylist.indexOfUri(trackFromService.uri);
    						}
    					}
    					else
    					{
    						nIndex = -1;
    					}
    				}
    				if (newPlaylist.isValidIndex(nIndex))
    				{
    					newPlaylist.setCurrentIndex(nIndex);
    				}
    			}
    			// Playback state is copied even when the lists are equal, so the new instance
    			// reports the service's real state.
    			newPlaylist.playbackState = audioService.getPlaybackState();
    		}
    		// Reached also when the service had no playlist, which then receives the new one.
    		audioService.setPlaylist(newPlaylist);
    		audioService.playerType = 0;
    	}
    }
	
	@Override
	protected String getActivityTypeForAnalytics() 
    {
        return "Audio";
    }

    @Override
	protected boolean isDetailActivity() 
    {
        return false;
    }
    
    @Override
	protected boolean getHandleCustomWindowColor() 
    {
        return false;
    }
    
    @Override
	protected boolean isToolbarEnabled() 
    {
        return true;
    }

}
