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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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

public class Audio95278 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static MivorioActivity.ActivityHelper activityHelper;
    private static boolean enabled = true;

    static {
        Audio95278.activityHelper = new MivorioActivity.ActivityHelper();
    }

    int appId;
    private int pendingPermissionType;
    private int pendingTrackIndex;
    private boolean startProgressWhenReady;
    boolean showingTrackInfo;
    private AudioCallbacks audioCallbacks;
    private AudioServiceReceiver audioServiceReceiver;
    private CacheSyncTask cacheSyncTask;
    private Playlist playlist;
    private boolean autoPlayFirst;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private LocalBroadcastManager localBroadcastManager;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private BlinkTimer blinkTimer;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private boolean blinkOn;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private PlayerType playerType;
    private Toast toast;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private int accentColor;
    private int inactiveColor;
    private View trackInfoView;
    AudioItem gettingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    volatile String lastBadHtml;
    private boolean playlistExpandable;
    private boolean serviceBinding;
    private boolean serviceBound;
    private MenuItem refreshItem;
    private AudioService audioService;
    private boolean showRingtoneItem;
    private boolean showNotificationItem;
    private boolean showAlarmItem;
    private boolean showShareItem;
    private int rotation;
    private boolean needRefreshAction;
    private boolean showShareAction;
    private final Handler handler;
    private int swatchColor;
    private String statusText;
    private int autoPlayTrack;
    private ServiceConnection serviceConnection;
    private ServiceConnection cacheServiceConnection;
    private boolean retaining;
    private Runnable progressUpdater;

    public Audio95278() {
        this.appId = -1;
        this.pendingPermissionType = -1;
        this.pendingTrackIndex = -1;
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        this.accentColor = -536870913;
        this.inactiveColor = -536870913;
        this.serviceBound = false;
        this.serviceBinding = false;
        this.showRingtoneItem = true;
        this.showNotificationItem = true;
        this.showAlarmItem = true;
        this.showShareItem = true;
        this.showShareAction = true;
        this.blinkOn = false;
        this.handler = new Handler();
        this.rotation = -1;
        this.autoPlayTrack = -1;
        this.serviceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                Audio95278.this.audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
                Audio95278.this.serviceBound = true;
                Audio95278.this.refreshPlayerUi();
                if (Audio95278.this.audioService != null && Audio95278.this.isPlayingCurrentPlaylist() && Audio95278.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (Audio95278.this.blinkTimer != null) {
                        Audio95278.this.blinkTimer.start();
                    }
                }
                if (Audio95278.this.playlist != null && Audio95278.this.audioService != null) {
                    final Playlist servicePlaylist = Audio95278.this.audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        Audio95278.this.audioService.setPlaylist(Audio95278.this.playlist);
                        Audio95278.this.audioService.playerType = 0;
                        Audio95278.this.audioService.setCachingEnabled(false);
                    }
                    else if (Audio95278.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Audio95278.this.playlist = servicePlaylist;
                        Audio95278.this.audioService.playerType = 0;
                        Audio95278.this.audioService.setCachingEnabled(false);
                        final PlaylistAdapter adapter = (PlaylistAdapter)Audio95278.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                    final boolean canAutoPlay = Audio95278.this.audioService.isStopped() || (Audio95278.this.audioService.isPaused() && !Audio95278.this.playlist.isSamePlaylist(servicePlaylist));
                    if (Audio95278.this.autoPlayTrack >= 0) {
                        if (canAutoPlay) {
                            Audio95278.this.playTrack(Audio95278.this.autoPlayTrack);
                        }
                        Audio95278.this.autoPlayTrack = -1;
                        Audio95278.this.autoPlayFirst = false;
                    }
                    else if (Audio95278.this.autoPlayFirst) {
                        if (canAutoPlay) {
                            Audio95278.this.playTrack(0);
                        }
                        Audio95278.this.autoPlayFirst = false;
                    }
                }
                Audio95278.this.updateShuffleIcon(Audio95278.this.getShuffleMode());
                Audio95278.this.updateRepeatIcon(Audio95278.this.getRepeatMode());
            }
            
            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                Audio95278.this.serviceBound = false;
            }
        };
        this.cacheServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                Audio95278.this.cacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
                Audio95278.this.cacheBound = true;
                Audio95278.this.cacheService.selectCache("audio_cache.dat");
                Audio95278.this.cacheService.loadAndMerge("Audio95278_cache.dat");
            }
            
            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                Audio95278.this.cacheBound = false;
                Audio95278.this.audioCallbacks = null;
            }
        };
        this.blinkTimer = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (Audio95278.this.currentTimeView != null) {
                    if (Audio95278.this.blinkOn) {
                        Audio95278.this.currentTimeView.setVisibility(0);
                    }
                    else {
                        Audio95278.this.currentTimeView.setVisibility(4);
                    }
                    Audio95278.this.blinkOn = !Audio95278.this.blinkOn;
                }
            }
        });
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (Audio95278.this.audioService == null || Audio95278.this.seekBar == null) {
                    return;
                }
                final int position = Audio95278.this.audioService.getCurrentPosition();
                if (position != -1) {
                    Audio95278.this.seekBar.setProgress(position);
                    Audio95278.this.setCurrentTime(TimeFormatter.format(position));
                }
                else {
                    Audio95278.this.seekBar.setProgress(position);
                    Audio95278.this.setCurrentTime("0:00");
                }
                if (Audio95278.this.audioService.isPlaying()) {
                    Audio95278.this.seekBar.postDelayed(Audio95278.this.progressUpdater, 1000L);
                }
            }
        };
    }

    static void showTrackInfo(final Audio95278 audio, final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        audio.onTrackInfoLoaded(item, shoutcastInfo);
    }

    static int resetTrackInfoScroll(final Audio95278 audio) {
        audio.trackInfoScrollY = 0;
        return 0;
    }

    static AudioItem clearPendingTrackItem(final Audio95278 audio) {
        audio.gettingTrackInfoItem = null;
        return null;
    }

    static TrackInfoTask clearTrackInfoTask(final Audio95278 audio) {
        audio.trackInfoTask = null;
        return null;
    }
    
    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }
    
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio95278_activity_title);
    }
    
    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }
    
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio95278_activity_title);
        final ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        final ImageButton imageButton = (ImageButton)this.findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        final ImageButton imageButton2 = (ImageButton)this.findViewById(R.id.next);
        if (imageButton2 != null) {
            imageButton2.setOnClickListener(this);
        }
        final ImageButton imageButton3 = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (imageButton3 != null) {
            imageButton3.setOnClickListener(this);
        }
        final ImageButton imageButton4 = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if (imageButton4 != null) {
            imageButton4.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appId == -1) {
            this.appId = AppInfo.getAppNameResId(this);
        }
        boolean showingTrackInfo = false;
        if (bundle != null) {
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = this.showingTrackInfo;
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.gettingTrackInfoItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            if (this.gettingTrackInfoItem != null) {
                showingTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        boolean booleanExtra = false;
        final Intent intent = this.getIntent();
        if (intent != null) {
            if (bundle == null) {
                this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            }
            booleanExtra = intent.getBooleanExtra("fromNotification", false);
        }
        boolean autoPlayFirst;
        if (bundle == null && !booleanExtra) {
            autoPlayFirst = true;
        }
        else {
            autoPlayFirst = false;
        }
        this.autoPlayFirst = autoPlayFirst;
        if (!Audio95278_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio95278_track_types, R.array.Audio95278_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                long n;
                if (this.showingTrackInfo || showingTrackInfo) {
                    n = 0L;
                }
                else {
                    n = 86400000L;
                }
                this.loadPlaylist(n);
            }
            else {
                final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Audio95278/playlist_10";
                final Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this, R.array.Audio95278_track_files, R.array.Audio95278_track_titles, R.array.Audio95278_track_descriptions, R.array.Audio95278_track_types);
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.shuffleMode = this.getShuffleMode();
                tracksBuilder.repeatMode = this.getRepeatMode();
                tracksBuilder.id = this.getClass().getName();
                this.playlist = tracksBuilder.build();
                this.updateList();
            }
        }
        else {
            if (bundle == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio95278_track_types, R.array.Audio95278_track_files);
            }
            if (Audio95278_PlaylistManager.isExpanding(this)) {
                this.startRefresh();
            }
        }
        this.setVolumeControlStream(3);
        AdManager.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        final Display defaultDisplay = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.rotation = defaultDisplay.getRotation();
        }
        this.applyColors(-1);
    }
    
    private void applyColors(final int color) {
        if (color == -1) {
            final int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                this.accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        }
        else {
            this.accentColor = color;
        }
        this.inactiveColor = this.accentColor;
        final int themeResId2 = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeResId2 != 0) {
            this.inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResId2), this.accentColor);
        }
        final ImageView imageView = (ImageView)this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView2 = (ImageView)this.findViewById(R.id.pause);
        if (imageView2 != null) {
            imageView2.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView textView = (TextView)this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }
        final TextView textView2 = (TextView)this.findViewById(R.id.time_current);
        if (textView2 != null) {
            textView2.setTextColor(this.accentColor);
        }
        final ImageView imageView3 = (ImageView)this.findViewById(R.id.prev);
        if (imageView3 != null) {
            imageView3.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView4 = (ImageView)this.findViewById(R.id.next);
        if (imageView4 != null) {
            imageView4.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView5 = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (imageView5 != null) {
            imageView5.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView6 = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (imageView6 != null) {
            imageView6.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView textView3 = (TextView)this.findViewById(R.id.time_total);
        if (textView3 != null) {
            textView3.setTextColor(this.accentColor);
        }
    }
    
    @Override
    protected void onToolbarSwatchReady(final int swatchColor, final int n) {
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            final LinearLayout linearLayout = (LinearLayout)this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.swatchColor);
            }
        }
        this.applyColors(n);
    }
    
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }
    
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            final Intent intent = new Intent("com.mivorio.dev540689.app529331.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev540689.app529331.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.serviceConnection, 1);
        }
        if (this.audioServiceReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev540689.app529331.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev540689.app529331.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev540689.app529331.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev540689.app529331.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev540689.app529331.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            final IntentFilter intentFilter2 = new IntentFilter("com.mivorio.dev540689.app529331.SetRingtoneService.RINGTONE_SET");
            intentFilter2.addAction("com.mivorio.dev540689.app529331.SetRingtoneService.ERROR");
            intentFilter2.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter2);
            }
        }
        if (this.playlistManagerReceiver == null) {
            final IntentFilter intentFilter3 = new IntentFilter("com.mivorio.dev540689.app529331.Audio95278.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter3.addAction("com.mivorio.dev540689.app529331.Audio95278.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter3.addAction("com.mivorio.dev540689.app529331.Audio95278.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter3.addAction("com.mivorio.dev540689.app529331.Audio95278.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter3.addAction("com.mivorio.dev540689.app529331.Audio95278.PlaylistManager.broadcast.ERROR");
            intentFilter3.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter3);
            }
        }
        this.refreshPlayerUi();
    }
    
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus read = Audio95278_PlaylistManager.readStatus(this);
            if (read == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            }
            else if (read == PlaylistStatus.SAVED) {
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
    
    @Override
    public void onPause() {
        super.onPause();
        this.saveListState();
        this.retaining = false;
    }
    
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }
    
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio95278_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylistState();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.serviceBound) {
            this.unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefresh();
    }
    
    @Override
    public void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.gettingTrackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }
    
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.gettingTrackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.gettingTrackInfoItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View viewById = this.trackInfoView.findViewById(R.id.scrollview);
            if (viewById != null) {
                this.trackInfoScrollY = viewById.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }
    
    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }
    
    private void expandPlaylist() {
        final Intent intent = new Intent("com.mivorio.dev540689.app529331.Audio95278.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio95278_PlaylistManager.class);
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio95278/playlist_10";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.id = this.getClass().getName();
        Audio95278_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.FILES_RES_ID", R.array.Audio95278_track_files);
        intent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio95278_track_titles);
        intent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio95278_track_descriptions);
        intent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio95278_track_types);
        intent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.FILENAME", "Audio95278_playlist.json");
        intent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefresh();
    }
    
    private void updateList() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio95278));
        }
        else {
            final PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        this.restoreListPosition();
        if (this.playlist == null || this.audioService == null) {
            return;
        }
        if (this.autoPlayTrack >= 0) {
            final boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
            if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                this.playTrack(this.autoPlayTrack);
            }
            this.autoPlayTrack = -1;
        }
        else {
            if (!this.autoPlayFirst) {
                return;
            }
            final boolean samePlaylist2 = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
            if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist2)) {
                this.playTrack(0);
            }
        }
        this.autoPlayFirst = false;
    }
    
    @Override
    public final void onItemClick(final int n) {
        if (n < 0) {
            return;
        }
        this.playTrack(n);
        getEventName();
        this.getActivityTitleForAnalytics();
        Analytics.trackEvent("Audio", "Play", "Audio95278");
    }
    
    private void playTrack(final int n) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(n);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        final AudioItem audioItem = adapter != null ? (AudioItem)adapter.getItem(n) : null;
        if (audioItem == null || this.audioService == null) {
            return;
        }
        this.audioService.setPlaylist(this.playlist);
        this.audioService.playerType = 0;
        this.audioService.setCachingEnabled(false);
        final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
        intent.putExtra("com.mivorio.dev540689.app529331.extra.TRACK_INDEX", n);
        this.startService(intent);
        this.trackTitleView = null;
        if (!this.serviceBound) {
            this.serviceBinding = true;
            this.bindService(intent, this.serviceConnection, 1);
            return;
        }
        this.refreshPlayerUi();
    }
    
    private SharedPreferences getAudioPrefs() {
        return this.getSharedPreferences("com.mivorio.dev540689.app529331.AudioActivity", 0);
    }
    
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String s) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIcon(repeatMode);
        final SharedPreferences audioPrefs = this.getAudioPrefs();
        if (audioPrefs != null) {
            final SharedPreferences.Editor edit = audioPrefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (s != null && s.length() > 0) {
            this.showToast(s);
        }
    }
    
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String s) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }
        this.updateShuffleIcon(shuffleMode);
        final SharedPreferences audioPrefs = this.getAudioPrefs();
        if (audioPrefs != null) {
            final SharedPreferences.Editor edit = audioPrefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (s != null && s.length() > 0) {
            this.showToast(s);
        }
    }
    
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = this.getSavedRepeatMode();
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            }
            else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }
    
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = this.getSavedShuffleMode();
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            }
            else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }
    
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode value = null;
        final SharedPreferences audioPrefs = this.getAudioPrefs();
        if (audioPrefs != null) {
            value = Playlist.RepeatMode.valueOf(audioPrefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return value;
    }
    
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode value = null;
        final SharedPreferences audioPrefs = this.getAudioPrefs();
        if (audioPrefs != null) {
            value = Playlist.ShuffleMode.valueOf(audioPrefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return value;
    }
    
    private void restoreListPosition() {
        final SharedPreferences preferences = this.getPreferences(0);
        if (preferences == null) {
            return;
        }
        final int listIndex = preferences.getInt("listIndex", 0);
        if (this.layoutManager != null) {
            this.layoutManager.scrollToPosition(listIndex);
        }
    }
    
    private void saveListState() {
        if (this.layoutManager == null) {
            return;
        }
        int n = this.layoutManager.findFirstCompletelyVisibleItemPosition();
        if (n == -1) {
            n = 0;
        }
        final SharedPreferences preferences = this.getPreferences(0);
        if (preferences != null) {
            final SharedPreferences.Editor edit = preferences.edit();
            if (edit != null) {
                edit.putInt("listIndex", n);
                if (this.playlist != null) {
                    edit.putString("playerState", this.playlist.playbackState.name());
                    edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                }
                edit.commit();
            }
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.showShareAction) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(2);
                if (item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.startRefresh();
            }
        }
        else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }
    
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            final SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                final MenuItem item2 = subMenu.findItem((this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item2 != null) {
                    item2.setChecked(true);
                }
            }
        }
        final MenuItem item3 = menu.findItem(R.id.repeat_mode);
        if (item3 != null) {
            final SubMenu subMenu2 = item3.getSubMenu();
            if (subMenu2 != null) {
                int n = R.id.repeat_mode_off;
                switch (this.getRepeatMode()) {
                    case ONE_TRACK: {
                        n = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        n = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                final MenuItem item4 = subMenu2.findItem(n);
                if (item4 != null) {
                    item4.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        int n;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                n = 1;
                break;
            case R.id.refresh: {
                this.saveListState();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                Analytics.trackEvent("Audio", "Refresh", "Audio95278");
                n = 1;
                break;
            }
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    n = 1;
                    break;
                }
                n = 0;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    n = 1;
                    break;
                }
                n = 0;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    n = 1;
                    break;
                }
                n = 0;
                break;
            case R.id.share: {
                String s = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    final String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        s = this.getString(R.string.listening_to, new Object[] { nowPlaying });
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.showsUrl()) {
                        if (s.length() > 0) {
                            s += " ";
                        }
                        s += currentItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    s = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }
                String s2;
                if (s.length() == 0) {
                    s2 = this.getString(R.string.listening_to, new Object[] { AppInfo.getAppName(this, this.appId) });
                }
                else {
                    s2 = s;
                }
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", s2);
                this.startActivity(intent);
                n = 1;
                break;
            }
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                n = 0;
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                n = 0;
                break;
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                n = 1;
                break;
            }
            default: {
                n = 0;
                break;
            }
        }
        if (n != 0) {
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }
    
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }
    
    @Override
    public final void onCreateContextMenu(final ContextMenu contextMenu, final int n) {
        if (this.playlist != null && this.playlist.isValidIndex(n)) {
            final AudioItem item = this.playlist.getItem(n);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, n, 0, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.showRingtoneItem && this.hasPhone()) {
                contextMenu.add(1, n, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.showNotificationItem) {
                contextMenu.add(2, n, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.showAlarmItem) {
                contextMenu.add(3, n, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.showShareItem) {
                contextMenu.add(4, n, 0, R.string.audio_context_menu_share);
            }
        }
    }
    
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        if (itemId != -1) {
            final int groupId = menuItem.getGroupId();
            if (groupId != 6) {
                Intent intent = null;
                boolean changed = false;
                switch (groupId) {
                    case 1: {
                        if (this.showRingtoneItem) {
                            if (this.canWriteSettings()) {
                                this.setSoundWithPermission(1, itemId);
                                break;
                            }
                            this.requestWriteSettingsPermission(1, itemId);
                        }
                        break;
                    }
                    case 2: {
                        if (this.showNotificationItem) {
                            if (this.canWriteSettings()) {
                                this.setSoundWithPermission(2, itemId);
                                break;
                            }
                            this.requestWriteSettingsPermission(2, itemId);
                        }
                        break;
                    }
                    case 3: {
                        if (this.showAlarmItem) {
                            if (this.canWriteSettings()) {
                                this.setSoundWithPermission(3, itemId);
                                break;
                            }
                            this.requestWriteSettingsPermission(3, itemId);
                        }
                        break;
                    }
                    case 4: {
                        if (!this.showShareItem) {
                            break;
                        }
                        if (this.playlist != null) {
                            final AudioItem item = this.playlist.getItem(itemId);
                            if (item != null) {
                                final String nowPlayingText = this.buildNowPlayingText(item);
                                String s;
                                if (nowPlayingText.length() == 0) {
                                    s = this.getString(R.string.listening_to, new Object[] { AppInfo.getAppName(this, this.appId) });
                                }
                                else {
                                    s = nowPlayingText;
                                }
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", s);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, 1).show();
                        }
                        if (intent != null) {
                            this.startActivity(intent);
                        }
                        break;
                    }
                    case 11: {
                        if (this.playlist != null) {
                            final AudioItem item = this.playlist.getItem(itemId);
                            if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                                final int requestCode = IdGenerator.next();
                                final Playlist playlist = this.playlist;
                                final String title = item.title;
                                final Intent playIntent = new Intent("com.mivorio.dev540689.app529331.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("com.mivorio.dev540689.app529331.extra.TRACK_INDEX", itemId);
                                playIntent.putExtra("com.mivorio.dev540689.app529331.extra.PLAYER_TYPE", 0);
                                if (playlist != null) {
                                    playIntent.putExtra("com.mivorio.dev540689.app529331.extra.PLAYLIST_ID", playlist.id);
                                }
                                playIntent.putExtra("com.mivorio.dev540689.app529331.extra.PLAYLIST_MANAGER_PREFIX", Audio95278_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.mivorio.dev540689.app529331.extra.TITLE", title);
                                }
                                final Intent loadIntent = Audio95278_PlaylistManager.createLoadIntent(this, "Audio95278_playlist.json");
                                playIntent.putExtra("com.mivorio.dev540689.app529331.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                final PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                                if (service != null) {
                                    if (this.cacheService != null) {
                                        this.cacheService.startDownload(item.uri, false, true, service);
                                    }
                                    else {
                                        final Intent downloadIntent = new Intent("com.mivorio.dev540689.app529331.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.mivorio.dev540689.app529331.extra.FROM_URI", item.uri);
                                        downloadIntent.putExtra("com.mivorio.dev540689.app529331.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.mivorio.dev540689.app529331.extra.AUTOPLAY_INTENT", service);
                                        this.startService(downloadIntent);
                                    }
                                    getEventName();
                                    this.getActivityTitleForAnalytics();
                                    Analytics.trackEvent("Audio", "Play", "Audio95278");
                                }
                                else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, 1).show();
                                }
                            }
                        }
                        break;
                    }
                    case 12: {
                        if (this.playlist != null) {
                            final AudioItem item = this.playlist.getItem(itemId);
                            if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                                if (this.cacheService != null) {
                                    this.cacheService.downloadFile(item.uri);
                                }
                                else {
                                    final Intent downloadIntent = new Intent("com.mivorio.dev540689.app529331.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev540689.app529331.extra.FROM_URI", item.uri);
                                    downloadIntent.putExtra("com.mivorio.dev540689.app529331.extra.AUTOPLAY", false);
                                    this.startService(downloadIntent);
                                }
                            }
                        }
                        break;
                    }
                    case 13: {
                        if (this.playlist != null && this.cacheService != null) {
                            final AudioItem item = this.playlist.getItem(itemId);
                            if (item != null) {
                                this.cacheService.cancelDownload(item.uri);
                            }
                        }
                        break;
                    }
                    case 14: {
                        this.playTrack(itemId);
                        getEventName();
                        this.getActivityTitleForAnalytics();
                        Analytics.trackEvent("Audio", "Play", "Audio95278");
                        break;
                    }
                    case 15: {
                        this.playTrack(itemId);
                        getEventName();
                        this.getActivityTitleForAnalytics();
                        Analytics.trackEvent("Audio", "Play", "Audio95278");
                        break;
                    }
                    case 16: {
                        if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.playerType = 0;
                            this.audioService.setCachingEnabled(false);
                            this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                        }
                        break;
                    }
                    case 17: {
                        if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.playerType = 0;
                            this.audioService.setCachingEnabled(false);
                            this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                        }
                        break;
                    }
                    case 18: {
                        if (this.audioService != null && this.playlist != null) {
                            if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                this.audioService.playerType = 0;
                                this.audioService.setCachingEnabled(false);
                                this.audioService.seekTo(0);
                                if (this.cacheService != null) {
                                    this.cacheService.setItemProgress(this.playlist.getItemUri(itemId), 0);
                                }
                                changed = true;
                            }
                            else if (this.cacheService != null) {
                                this.cacheService.setItemProgress(this.playlist.getItemUri(itemId), 0);
                                changed = true;
                            }
                            if (changed) {
                                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                    }
                    case 19: {
                        if (this.playlist != null) {
                            final AudioItem item = this.playlist.getItem(itemId);
                            if (item != null) {
                                if (this.cacheService != null) {
                                    this.cacheService.deleteCachedFile(item.uri);
                                }
                                else {
                                    final Intent deleteIntent = new Intent("com.mivorio.dev540689.app529331.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                    deleteIntent.putExtra("com.mivorio.dev540689.app529331.extra.FROM_URI", item.uri);
                                    this.startService(deleteIntent);
                                }
                            }
                        }
                        break;
                    }
                    default: {
                        return super.onContextItemSelected(menuItem);
                    }
                }
            }
            else if (this.playlist != null) {
                final AudioItem item = this.playlist.getItem(itemId);
                if (item != null) {
                    this.gettingTrackInfoItem = item;
                    this.showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }
    
    private void setSoundWithPermission(final int n, final int pendingTrackIndex) {
        this.pendingPermissionType = n;
        this.pendingTrackIndex = pendingTrackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        switch (which) {
                            case -2: {
                                Audio95278.this.pendingPermissionType = -1;
                                Audio95278.this.pendingTrackIndex = -1;
                                return;
                            }
                            case -1: {
                                ActivityCompat.requestPermissions(Audio95278.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio95278.this.pendingPermissionType);
                                return;
                            }
                            default: {
                                Audio95278.this.pendingPermissionType = -1;
                                Audio95278.this.pendingTrackIndex = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio95278.this.pendingPermissionType = -1;
                        Audio95278.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, n);
        }
        else {
            switch (n) {
                case 1: {
                    this.setSoundAs(pendingTrackIndex, 1);
                    break;
                }
                case 2: {
                    this.setSoundAs(pendingTrackIndex, 2);
                    break;
                }
                case 3: {
                    this.setSoundAs(pendingTrackIndex, 4);
                    break;
                }
                default: {
                    break;
                }
            }
            this.pendingPermissionType = -1;
            this.pendingTrackIndex = -1;
        }
    }
    
    private void showPermissionDialog(final String s, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(s).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }
    
    @Override
    public void onRequestPermissionsResult(final int n, final String[] array, final int[] array2) {
        switch (n) {
            case 1: {
                if (array2.length > 0 && array2[0] == 0) {
                    this.setSoundAs(this.pendingTrackIndex, 1);
                }
                break;
            }
            case 2: {
                if (array2.length > 0 && array2[0] == 0) {
                    this.setSoundAs(this.pendingTrackIndex, 2);
                }
                break;
            }
            case 3: {
                if (array2.length > 0 && array2[0] == 0) {
                    this.setSoundAs(this.pendingTrackIndex, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(n, array, array2);
                break;
            }
        }
        this.pendingPermissionType = -1;
        this.pendingTrackIndex = -1;
    }
    
    private void requestWriteSettingsPermission(final int n, final int pendingTrackIndex) {
        this.pendingPermissionType = n;
        this.pendingTrackIndex = pendingTrackIndex;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    case -2: {
                        Audio95278.this.pendingPermissionType = -1;
                        Audio95278.this.pendingTrackIndex = -1;
                        return;
                    }
                    case -1: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev540689.app529331"));
                        Audio95278.this.startActivityForResult(intent, 50);
                        return;
                    }
                    default: {
                        Audio95278.this.pendingPermissionType = -1;
                        Audio95278.this.pendingTrackIndex = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Audio95278.this.pendingPermissionType = -1;
                Audio95278.this.pendingTrackIndex = -1;
            }
        });
    }
    
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this);
    }
    
    private void onTrackInfoLoaded(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
        this.trackInfoTask = null;
        this.gettingTrackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio95278.this.removeDialog(3);
                    if (shoutcastInfo == null || shoutcastInfo == ShoutcastInfo.empty()) {
                        Audio95278.this.trackInfoTitle = audioItem.title;
                        Audio95278.this.trackInfoShoutcast = "";
                    }
                    else {
                        final String property = System.getProperty("line.separator");
                        if (shoutcastInfo.getSongTitle().length() > 0) {
                            Audio95278.this.trackInfoTitle = audioItem.title + property + property + shoutcastInfo.getSongTitle();
                        }
                        else {
                            Audio95278.this.trackInfoTitle = audioItem.title;
                        }
                        Audio95278.this.trackInfoShoutcast = Audio95278.this.getString((shoutcastInfo.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + property + Audio95278.this.getString(R.string.metadata_current_listeners, new Object[] { shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners }) + property + Audio95278.this.getString(R.string.metadata_peak_listeners, new Object[] { shoutcastInfo.peakListeners }) + property + Audio95278.this.getString(R.string.metadata_max_listeners, new Object[] { shoutcastInfo.maxListeners }) + property + Audio95278.this.getString(R.string.metadata_bitrate, new Object[] { shoutcastInfo.bitrate });
                    }
                    Audio95278.this.trackInfoArtist = "";
                    Audio95278.this.trackInfoAlbum = "";
                    Audio95278.this.trackInfoYear = "";
                    Audio95278.this.trackInfoDescription = audioItem.description;
                    Audio95278.this.trackInfoScrollY = 0;
                    Audio95278.this.showingTrackInfo = true;
                    Audio95278.this.showDialog(2);
                    Audio95278.this.isNotLastBadHtml(audioItem.uri);
                }
            });
        }
    }
    
    private boolean isNotLastBadHtml(final String s) {
        return s != null && !s.equals(this.lastBadHtml);
    }
    
    @Override
    protected Dialog onCreateDialog(final int n) {
        Dialog dialog;
        switch (n) {
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        Audio95278.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio95278.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        if (Audio95278.this.trackInfoTask != null) {
                            Audio95278.this.trackInfoTask.cancel(true);
                            Audio95278.this.trackInfoTask = null;
                            Audio95278.this.gettingTrackInfoItem = null;
                            Audio95278.this.removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(n);
                break;
            }
        }
        return dialog;
    }
    
    @Override
    protected void onPrepareDialog(final int n, final Dialog dialog) {
        super.onPrepareDialog(n, dialog);
        if (n == 2) {
            if (!this.showingTrackInfo || this.trackInfoView == null) {
                return;
            }
            final TextView textView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                    textView.setText(this.trackInfoTitle);
                }
                else {
                    textView.setText(this.getString(R.string.track_has_no_title));
                }
            }
            final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
            final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
            final TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
            if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(0);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(0);
                }
                if (artistText != null) {
                    artistText.setText(this.trackInfoArtist);
                    artistText.setVisibility(0);
                }
            }
            else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(8);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(8);
                }
                if (artistText != null) {
                    artistText.setVisibility(8);
                }
            }
            final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
            final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
            final TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(0);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(0);
                }
                if (albumText != null) {
                    albumText.setText(this.trackInfoAlbum);
                    albumText.setVisibility(0);
                }
            }
            else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(8);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(8);
                }
                if (albumText != null) {
                    albumText.setVisibility(8);
                }
            }
            final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
            final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
            final TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(0);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(0);
                }
                if (yearText != null) {
                    yearText.setText(this.trackInfoYear);
                    yearText.setVisibility(0);
                }
            }
            else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(8);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(8);
                }
                if (yearText != null) {
                    yearText.setVisibility(8);
                }
            }
            final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
            final TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(0);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(0);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText(this.trackInfoShoutcast);
                    shoutcastText.setVisibility(0);
                }
            }
            else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(8);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(8);
                }
                if (shoutcastText != null) {
                    shoutcastText.setVisibility(8);
                }
            }
            final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
            final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
            final TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(0);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(0);
                }
                if (descriptionText != null) {
                    descriptionText.setText(this.trackInfoDescription);
                    descriptionText.setVisibility(0);
                    final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, Audio95278.this.trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(8);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(8);
                }
                if (descriptionText != null) {
                    descriptionText.setVisibility(8);
                }
            }
        }
        else {
            if (n != 3) {
                return;
            }
            final AudioItem item = this.gettingTrackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (this.isNotLastBadHtml(item.uri)) {
                        this.gettingTrackInfoItem = item;
                        final Audio95278MetadataListener listener = new Audio95278MetadataListener(this, item);
                        final RemoteMetadataTask remoteTask = new RemoteMetadataTask(listener);
                        this.trackInfoTask = remoteTask;
                        remoteTask.execute(new String[] { item.uri });
                        return;
                    }
                    this.onTrackInfoLoaded(item, ShoutcastInfo.empty());
                    return;
                }
                this.gettingTrackInfoItem = item;
                final Audio95278TrackInfoLoadedCallback listener = new Audio95278TrackInfoLoadedCallback(this, item);
                if (item.isAsset()) {
                    final AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                    this.trackInfoTask = assetTask;
                    try {
                        final String uri = item.uri;
                        final String folder = this.playlist != null ? this.playlist.folder : null;
                        final String s = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(s) });
                        return;
                    }
                    catch (IOException ex) {
                        ex.printStackTrace();
                        this.trackInfoTask = null;
                        this.gettingTrackInfoItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Audio95278TrackInfoFallback(this, item));
                        }
                        return;
                    }
                }
                final FileInfoTask fileTask = new FileInfoTask(listener);
                this.trackInfoTask = fileTask;
                fileTask.execute(new String[] { item.uri });
                return;
            }
            if (this.handler != null) {
                this.handler.post(new Audio95278TrackInfoErrorRunnable(this));
            }
        }
    }
    
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingPermissionType != -1 && this.pendingTrackIndex != -1) {
                    this.setSoundWithPermission(this.pendingPermissionType, this.pendingTrackIndex);
                }
            }
            else {
                this.pendingPermissionType = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }
    
    private boolean hasPhone() {
        final TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }
    
    private void setSoundAs(final int n, final int n2) {
        if (isStorageMounted()) {
            if (this.playlist != null) {
                AudioItem item;
                if (this.playlist.isValidIndex(n)) {
                    item = this.playlist.getItem(n);
                }
                else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[] { this.getSoundName(n2) }), 1).show();
                    }
                    else if (this.hasPhone() || n2 != 1) {
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev540689.app529331.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev540689.app529331.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.mivorio.dev540689.app529331.SetRingtoneService.RINGTONE_TYPE", n2);
                        this.startService(intent);
                    }
                    else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, 1).show();
            }
        }
        else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[] { this.getSoundName(n2) }), 1).show();
        }
    }
    
    private String getSoundName(final int n) {
        switch (n) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + n);
            }
            case 1: {
                return this.getString(R.string.ringtone);
            }
            case 2: {
                return this.getString(R.string.notification_sound);
            }
            case 4: {
                return this.getString(R.string.alarm_sound);
            }
        }
    }
    
    private static boolean isStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }
    
    private String buildNowPlayingText(final AudioItem audioItem) {
        String s = "";
        if (audioItem != null) {
            final String title = audioItem.title;
            if (title != null && title.length() > 0) {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                String s2 = title;
                if (hasArtist || hasAlbum || hasYear) {
                    String s3 = title + " (";
                    if (hasArtist) {
                        String s4 = s3 + artist;
                        if (hasAlbum) {
                            s4 = s4 + ", " + album;
                        }
                        if (hasYear) {
                            s3 = s4 + ", " + year;
                        }
                        else {
                            s3 = s4;
                        }
                    }
                    else if (hasAlbum) {
                        String s5 = s3 + album;
                        if (hasYear) {
                            s5 = s5 + ", " + year;
                        }
                        s3 = s5;
                    }
                    else if (hasYear) {
                        s3 += year;
                    }
                    s2 = s3 + ")";
                }
                String text = s2;
                if (audioItem.showsUrl()) {
                    String s6 = s2;
                    if (s2.length() > 0) {
                        s6 = s2 + " ";
                    }
                    text = s6 + audioItem.uri;
                }
                s = text;
            }
            else {
                final String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    s = audioItem.uri;
                }
            }
        }
        return this.getString(R.string.listening_to, new Object[] { s });
    }
    
    @Override
    public void onClick(final View view) {
        if (view == null) {
            return;
        }
        final int id = view.getId();
        if (id == R.id.play) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 0;
                final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                int currentIndex;
                if (this.playlist != null) {
                    currentIndex = this.playlist.getCurrentIndex();
                }
                else {
                    currentIndex = 0;
                }
                intent.putExtra("com.mivorio.dev540689.app529331.extra.TRACK_INDEX", currentIndex);
                intent.putExtra("com.mivorio.dev540689.app529331.extra.PLAYER_TYPE", 0);
                this.startService(intent);
                getEventName();
                this.getActivityTitleForAnalytics();
                Analytics.trackEvent("Audio", "Play", "Audio95278");
                return;
            }
        }
        else if (id == R.id.pause) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                return;
            }
        }
        else if (id == R.id.stop) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                return;
            }
        }
        else if (id == R.id.prev) {
            if (this.isPlayingCurrentPlaylist()) {
                this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                return;
            }
            if (this.playlist != null) {
                this.playlist.previous();
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, 1).show();
        }
        else if (id == R.id.next) {
            if (this.isPlayingCurrentPlaylist()) {
                this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                return;
            }
            if (this.playlist != null) {
                this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                final RecyclerView.Adapter adapter2 = this.recyclerView.getAdapter();
                if (adapter2 != null) {
                    adapter2.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, 1).show();
        }
        else if (id == R.id.indicator_shuffle) {
            if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                return;
            }
            this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat) {
            switch (this.getRepeatMode()) {
                case OFF: {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    return;
                }
                case ONE_TRACK: {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    return;
                }
                case ALL_TRACKS: {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }
    
    private void startRefresh() {
        if (this.refreshItem != null) {
            MenuItemCompat.setActionView(this.refreshItem, R.layout.refresh_progress_action);
            this.startProgressWhenReady = false;
        }
        else {
            this.startProgressWhenReady = true;
        }
    }
    
    private void stopRefresh() {
        if (this.refreshItem != null) {
            MenuItemCompat.setActionView(this.refreshItem, (View) null);
        }
        this.startProgressWhenReady = false;
    }
    
    private void refreshPlayerUi() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (this.seekBar == null) {
            return;
        }
        if (this.audioService == null || !this.isPlayingCurrentPlaylist()) {
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            this.setPlayPauseVisible(false);
            this.setCurrentTime("0:00");
            this.setTotalTime("0:00");
            this.setTrackTitle(this.getString(R.string.no_track));
            this.stopBlink();
            final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }
        this.seekBar.setEnabled(true);
        if (this.audioService.hasTrack()) {
            this.seekBar.setMax(this.audioService.getDuration());
            if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                this.setTrackTitle(this.audioService.getNowPlayingText());
            }
            final int position = this.audioService.getCurrentPosition();
            if (position != -1) {
                this.seekBar.setProgress(position);
                this.setCurrentTime(TimeFormatter.format(position));
            }
            else {
                this.seekBar.setProgress(0);
                this.setCurrentTime("0:00");
            }
            final int duration = this.audioService.getDuration();
            if (duration != -1) {
                this.setTotalTime(TimeFormatter.format(duration));
            }
            else {
                this.setTotalTime("0:00");
            }
            if (this.audioService.isPlaying()) {
                this.seekBar.postDelayed(this.progressUpdater, 1000L);
            }
        }
        else {
            this.seekBar.setProgress(0);
        }
        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                if (fromUser && Audio95278.this.audioService != null) {
                    if (Audio95278.this.isPlayingCurrentPlaylist()) {
                        Audio95278.this.audioService.seekTo(progress);
                    }
                    Audio95278.this.setCurrentTime(TimeFormatter.format(progress));
                }
            }
            
            @Override
            public final void onStartTrackingTouch(final SeekBar seekBar) {
            }
            
            @Override
            public final void onStopTrackingTouch(final SeekBar seekBar) {
            }
        });
        this.setPlayPauseVisible(this.audioService.isPlaying());
    }
    
    private void loadPlaylist(final long n) {
        final Intent intent = new Intent("com.mivorio.dev540689.app529331.Audio95278.PlaylistManager.action.LOAD", null, this, Audio95278_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.FILENAME", "Audio95278_playlist.json");
        intent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.MAX_AGE_MILLISECS", n);
        this.startService(intent);
    }
    
    private void savePlaylistState() {
        final Intent intent = new Intent("com.mivorio.dev540689.app529331.Audio95278.PlaylistManager.action.SAVE", null, this, Audio95278_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.FILENAME", "Audio95278_playlist.json");
        Audio95278_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }
    
    private void setPlayPauseVisible(final boolean b) {
        final boolean playing = b && this.isPlayingCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (playing) {
                this.playButton.setVisibility(8);
            }
            else {
                this.playButton.setVisibility(0);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (playing) {
                this.pauseButton.setVisibility(0);
            }
            else {
                this.pauseButton.setVisibility(8);
            }
        }
    }
    
    private void updateShuffleIcon(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton imageButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (imageButton == null) {
            return;
        }
        switch (shuffleMode) {
            case SEQUENTIAL: {
                imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            case SHUFFLE: {
                imageButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            default: {
                imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }
    
    private void updateRepeatIcon(final Playlist.RepeatMode repeatMode) {
        final ImageView imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (imageView == null) {
            return;
        }
        switch (repeatMode) {
            case OFF: {
                imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            case ONE_TRACK: {
                imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            case ALL_TRACKS: {
                imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            default: {
                imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }
    
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", 0);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }
    
    private void setTotalTime(final String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }
    
    private void setCurrentTime(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }
    
    private void setTrackTitle(final String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }
    
    private void stopBlink() {
        if (this.blinkTimer != null && this.currentTimeView != null) {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(0);
        }
    }

    private boolean isCachedFilePresent(final String fileName) {
        return this.cacheService != null && fileName != null && fileName.length() > 0 && new File(this.cacheService.getItemPath(fileName)).exists();
    }

    // Hands the given playlist to the service, keeping the service's current track selected when it belongs to the same playlist.
    private void attachPlaylistToService(final Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.isEqualTo((Object)this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 0;
        }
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
    protected void onUserLeaveHint() {
    }
    
    final class CacheSyncTask extends AsyncTask
    {
        Audio95278 owner;
        
        @Override
        protected final Object doInBackground(final Object... array) {
            final Playlist ownerPlaylist = this.owner.playlist;
            boolean changed = false;
            if (ownerPlaylist != null && this.owner.cacheService != null) {
                final boolean externalStorageAvailable = FileUtils.isExternalStorageAvailable();
                final boolean externalStorageMounted = FileUtils.isExternalStorageMounted();
                if (this.owner.audioService != null) {
                    final boolean samePlaylist = this.owner.playlist.isSamePlaylist(this.owner.audioService.getPlaylist());
                    final AudioItem currentItem = samePlaylist ? this.owner.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = this.owner.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !this.isCancelled(); ++i) {
                        final AudioItem item = this.owner.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean isCurrent = item.isSameTrack(currentItem);
                            if (this.owner.cacheService.isTracked(uri)) {
                                final CacheItem cacheItem = this.owner.cacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    if (!(externalStorageAvailable && this.owner.isCachedFilePresent(cacheItem.fileName))) {
                                        this.owner.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (externalStorageAvailable && this.owner.isCachedFilePresent(cacheItem.fileName)) {
                                        this.owner.cacheService.setItemFlag(uri, true);
                                    }
                                    else {
                                        this.owner.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                if (externalStorageMounted && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.owner.cacheService.downloadFile(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                                    this.owner.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (samePlaylist && isCurrent) {
                                if (this.owner.audioService.isPlaying()) {
                                    if (this.owner.audioService.isStreaming()) {
                                        this.owner.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        this.owner.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                }
                                else {
                                    if (!this.owner.audioService.isPaused()) {
                                        continue;
                                    }
                                    this.owner.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    final int count = this.owner.playlist.size();
                    changed = false;
                    for (int j = 0; j < count && !this.isCancelled(); ++j) {
                        final AudioItem item = this.owner.playlist.getItem(j);
                        if (item != null) {
                            final String uri = item.uri;
                            if (this.owner.cacheService.isTracked(uri)) {
                                final CacheItem cacheItem = this.owner.cacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    if (externalStorageAvailable && this.owner.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.owner.cacheService.setItemFlag(uri, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (externalStorageAvailable && this.owner.isCachedFilePresent(cacheItem.fileName)) {
                                        this.owner.cacheService.setItemFlag(uri, true);
                                    }
                                    else {
                                        this.owner.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (this.owner.playlist != null) {
                final AudioCacheService service = this.owner.cacheService;
            }
            return changed;
        }
        
        @Override
        protected final void onCancelled() {
        }
        
        @Override
        protected final void onPostExecute(final Object o) {
            final Boolean result = (Boolean)o;
            if (!this.isCancelled() && result && this.owner.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }
    
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!Audio95278.this.isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.mivorio.dev540689.app529331.broadcast.STATE_CHANGED".equals(action)) {
                final String stringExtra = intent.getStringExtra("com.mivorio.dev540689.app529331.extra.STATE");
                intent.getIntExtra("com.mivorio.dev540689.app529331.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stringExtra)) {
                    case Preparing: {
                        if (Audio95278.this.audioService != null) {
                            Audio95278.this.setTrackTitle(Audio95278.this.audioService.getNowPlayingText());
                        }
                        Audio95278.this.setPlayPauseVisible(true);
                        Audio95278.this.stopBlink();
                        if (Audio95278.this.seekBar != null) {
                            Audio95278.this.seekBar.setProgress(0);
                        }
                        Audio95278.this.setCurrentTime("0:00");
                        break;
                    }
                    case Stopped: {
                        if (Audio95278.this.seekBar == null) {
                            Audio95278.this.seekBar = (SeekBar)Audio95278.this.findViewById(R.id.seekbar);
                        }
                        if (Audio95278.this.seekBar != null) {
                            Audio95278.this.seekBar.setProgress(0);
                        }
                        Audio95278.this.setCurrentTime("0:00");
                        Audio95278.this.setPlayPauseVisible(false);
                        Audio95278.this.stopBlink();
                        if (Audio95278.this.statusText != null && !Audio95278.this.statusText.equals(Audio95278.this.getString(R.string.no_track))) {
                            Audio95278.this.setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        Audio95278.this.refreshPlayerUi();
                        Audio95278.this.setPlayPauseVisible(true);
                        Audio95278.this.stopBlink();
                        break;
                    }
                    case Paused: {
                        Audio95278.this.setPlayPauseVisible(false);
                        if (Audio95278.this.blinkTimer != null) {
                            Audio95278.this.blinkTimer.start();
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                final RecyclerView.Adapter adapter = Audio95278.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev540689.app529331.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio95278.this.seekBar != null) {
                    final int intExtra = intent.getIntExtra("com.mivorio.dev540689.app529331.extra.SEEK_POSITION", 0);
                    Audio95278.this.seekBar.setProgress(intExtra);
                    Audio95278.this.setCurrentTime(TimeFormatter.format(intExtra));
                }
            }
            else if ("com.mivorio.dev540689.app529331.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String s = intent.getStringExtra("com.mivorio.dev540689.app529331.extra.NOW_PLAYING_TEXT");
                if (s == null || s.length() == 0) {
                    s = Audio95278.this.getString(R.string.no_track);
                }
                else if (Audio95278.this.audioService != null && Audio95278.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Audio95278.this.statusText != null && !Audio95278.this.statusText.equals(Audio95278.this.getString(R.string.no_track))) {
                    s = "";
                }
                Audio95278.this.setTrackTitle(s);
            }
            else if (!"com.mivorio.dev540689.app529331.broadcast.TRACK_CHANGED".equals(action) && "com.mivorio.dev540689.app529331.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("com.mivorio.dev540689.app529331.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio95278.this.setTrackTitle(errorMessage);
                }
            }
        }
    }
    
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev540689.app529331.Audio95278.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean reattach;
                if (Audio95278.this.audioService == null || (Audio95278.this.audioService.getPlaylist() != null && !Audio95278.this.audioService.getPlaylist().isSamePlaylist(Audio95278.this.playlist))) {
                    reattach = false;
                }
                else {
                    reattach = true;
                }
                final Playlist.RepeatMode repeatMode = Audio95278.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio95278.this.getShuffleMode();
                final Playlist loaded = Audio95278_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    Audio95278.this.playlist = loaded;
                    Audio95278.this.playlist.repeatMode = repeatMode;
                    Audio95278.this.playlist.shuffleMode = shuffleMode;
                    Audio95278.this.attachPlaylistToService(Audio95278.this.playlist);
                    Audio95278.this.updateList();
                    Audio95278.this.updateShuffleIcon(Audio95278.this.getShuffleMode());
                    Audio95278.this.updateRepeatIcon(Audio95278.this.getRepeatMode());
                    Audio95278.this.savePlaylistState();
                    if (reattach) {
                        Audio95278.this.audioService.setPlaylist(Audio95278.this.playlist);
                        Audio95278.this.audioService.playerType = 0;
                    }
                    Audio95278.this.refreshPlayerUi();
                    if (Audio95278.this.audioService != null && Audio95278.this.isPlayingCurrentPlaylist() && Audio95278.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (Audio95278.this.blinkTimer != null) {
                            Audio95278.this.blinkTimer.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev540689.app529331.Audio95278.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio95278.this.expandPlaylist();
            }
            else if ("com.mivorio.dev540689.app529331.Audio95278.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean reattach;
                if (Audio95278.this.audioService == null || (Audio95278.this.audioService.getPlaylist() != null && !Audio95278.this.audioService.getPlaylist().isSamePlaylist(Audio95278.this.playlist))) {
                    reattach = false;
                }
                else {
                    reattach = true;
                }
                final Playlist.RepeatMode repeatMode = Audio95278.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio95278.this.getShuffleMode();
                final Playlist expanded = Audio95278_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    Audio95278.this.playlist = expanded;
                    Audio95278.this.playlist.repeatMode = repeatMode;
                    Audio95278.this.playlist.shuffleMode = shuffleMode;
                    Audio95278.this.attachPlaylistToService(Audio95278.this.playlist);
                    Audio95278.this.updateList();
                    Audio95278.this.updateShuffleIcon(Audio95278.this.getShuffleMode());
                    Audio95278.this.updateRepeatIcon(Audio95278.this.getRepeatMode());
                    if (reattach) {
                        Audio95278.this.audioService.setPlaylist(Audio95278.this.playlist);
                        Audio95278.this.audioService.playerType = 0;
                    }
                }
                Audio95278.this.stopRefresh();
            }
            else if (!"com.mivorio.dev540689.app529331.Audio95278.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                if ("com.mivorio.dev540689.app529331.Audio95278.PlaylistManager.broadcast.ERROR".equals(action)) {
                    final String stringExtra = intent.getStringExtra("com.mivorio.dev540689.app529331.PlaylistManager.extra.STATUS");
                    if (stringExtra != null) {
                        switch (PlaylistStatus.valueOf(stringExtra)) {
                            case ERROR_SAVING: {
                                return;
                            }
                            case ERROR_LOADING: {
                                return;
                            }
                            case ERROR_EXPANDING: {
                                Audio95278.this.stopRefresh();
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                    }
                }
            }
        }
    }
    
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.mivorio.dev540689.app529331.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev540689.app529331.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
}
