/*
 * Plays one Playlist track at a time through a single MediaPlayer. It is driven by start intents
 * (PLAY, PAUSE, STOP, NEXT, PREVIOUS) and by bound clients calling setPlaylist, seekTo and
 * setRepeatMode. A track goes from Preparing to Playing once prepareAsync completes and can be
 * paused and resumed. On completion the playlist advances or playback stops, and a player error or
 * an unopenable source stops playback and broadcasts an error. Every state change goes through
 * setState, which mirrors the state into the playlist, sends local broadcasts, runs a one-second
 * position ticker while playing and keeps the service in the foreground unless stopped.
 */
package com.mivorio.dev540689.app529331;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Plays the Playlist of the screen that drives it: the screens bind it with START, start it
 * with PLAY (TRACK_INDEX) and the get...Action() intents, and follow it by its local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Mirrored into the current Playlist's playbackState by setState and setPlaylist.
     */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    static final String ACTION_PLAY = "com.mivorio.dev540689.app529331.audio.action.PLAY";
    static final String ACTION_PAUSE = "com.mivorio.dev540689.app529331.audio.action.PAUSE";
    static final String ACTION_STOP = "com.mivorio.dev540689.app529331.audio.action.STOP";
    static final String ACTION_NEXT = "com.mivorio.dev540689.app529331.audio.action.NEXT";
    static final String ACTION_PREVIOUS = "com.mivorio.dev540689.app529331.audio.action.PREVIOUS";

    static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev540689.app529331.extra.PLAYER_TYPE";
    static final String EXTRA_TRACK_INDEX = "com.mivorio.dev540689.app529331.extra.TRACK_INDEX";
    static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev540689.app529331.extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.mivorio.dev540689.app529331.extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_STATE = "com.mivorio.dev540689.app529331.extra.STATE";
    static final String EXTRA_SEEK_POSITION = "com.mivorio.dev540689.app529331.extra.SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = "com.mivorio.dev540689.app529331.extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev540689.app529331.extra.ERROR_MESSAGE";

    static final String BROADCAST_STATE_CHANGED = "com.mivorio.dev540689.app529331.broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = "com.mivorio.dev540689.app529331.broadcast.POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev540689.app529331.broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = "com.mivorio.dev540689.app529331.broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = "com.mivorio.dev540689.app529331.broadcast.ERROR";

    private static final String CHANNEL_ID = "audio_playback";
    private static final int NOTIFICATION_ID = 1;

    /** The running service, for the PlaylistManagers' hooks. */
    private static WeakReference<AudioService> runningService = new WeakReference<AudioService>(null);

    /** The PLAYER_TYPE of the last bind or PLAY (0: audio), sent back with each state change. */
    public int playerType;

    private LocalBroadcastManager broadcastManager;
    private Handler handler;
    /**
     * Created by startItem and released and nulled by releasePlayer. The getters touch it only
     * while hasTrack() is true, when a prepared player exists.
     */
    private MediaPlayer player;
    private Playlist playlist;
    private AudioItem currentItem = AudioItem.empty();
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * True for every non-asset type, so URL, LIVE and PLAYLIST tracks all count as streaming.
     */
    private boolean streaming;
    /** Whether to play downloaded copies (podcasts); no screen turns it on. */
    private boolean cachingEnabled;
    /**
     * -1 means no seek is waiting. onPrepared applies a stored position once and resets it.
     */
    private int pendingSeek = -1;
    /**
     * Starts null, so the first setState always broadcasts the text. After that, only a changed
     * text is sent.
     */
    private String lastNowPlayingText;
    /** A PLAY that waits for its playlist to be loaded by a PlaylistManager. */
    private String pendingPlaylistId;
    /**
     * May be -1, in which case play falls back to the playlist's current or first track.
     */
    private int pendingTrackIndex;

    /**
     * Only one tick is ever queued, because setState removes the callback before reposting it.
     * Once the state leaves Playing, the run stops reposting itself.
     */
    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (state == PlaybackState.Playing) {
                Intent intent = newBroadcast(BROADCAST_POSITION_CHANGED);
                intent.putExtra(EXTRA_SEEK_POSITION, player.getCurrentPosition());
                broadcastManager.sendBroadcast(intent);
                handler.postDelayed(this, 1000L);
            }
        }
    };

    /** A PlaylistManager loaded a playlist: plays it if a PLAY waits for it (PLAYLIST_ID). */
    public static void onPlaylistLoaded(Playlist playlist) {
        adoptPlaylist(playlist);
    }

    /** A PlaylistManager expanded a playlist: plays it if a PLAY waits for it. */
    public static void onPlaylistExpanded(Playlist playlist) {
        adoptPlaylist(playlist);
    }

    /**
     * Posts to the service's main-looper handler, so the pending fields are read and cleared on
     * the same thread that handles the start intents.
     */
    private static void adoptPlaylist(final Playlist playlist) {
        final AudioService service = runningService.get();
        if (service != null && playlist != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // An empty playlist (a template before expansion) cannot be played: wait on
                    if (playlist.id != null && playlist.id.equals(service.pendingPlaylistId) && playlist.size() > 0) {
                        service.pendingPlaylistId = null;
                        service.setPlaylist(playlist);
                        // Uses the index from the parked PLAY intent; -1 means the current or
                        // first track.
                        service.play(service.pendingTrackIndex);
                    }
                }
            });
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        handler = new Handler(Looper.getMainLooper());
        // Notification channels exist only from Android O on. Older versions post the notification
        // without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        // A weak reference, so the static hook does not keep a destroyed service in memory.
        runningService = new WeakReference<AudioService>(this);
    }

    @Override
    public void onDestroy() {
        // Drops the position ticker and any adoptPlaylist runnables not yet run.
        handler.removeCallbacksAndMessages(null);
        releasePlayer();
        // Cleared only if it still points here, so a newer instance registered in the meantime
        // stays reachable.
        if (runningService.get() == this) {
            runningService = new WeakReference<AudioService>(null);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Defaults to 0 (audio) when the bind intent has no PLAYER_TYPE.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = (intent != null) ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // A PLAY carrying playlist id B while the service holds A, or holds no playlist, is
            // parked instead of played. Without an id, or with the held playlist's id, the track
            // plays at once.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // Another screen's track (a download finished): have its playlist loaded first
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                // Without a load intent, the request still waits until some PlaylistManager
                // reports the matching playlist through the hooks.
                if (loadIntent != null) {
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        Log.w("AudioService", "Unable to load playlist " + playlistId, e);
                    }
                }
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            // A PAUSE while Preparing or Stopped is ignored.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stopPlayback();
        } else if (ACTION_NEXT.equals(action)) {
            // advance returns false when the playlist has no next track, and then the current
            // track keeps playing.
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                startItem(playlist.getCurrentItem());
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.size() > 0) {
                playlist.previous();
                startItem(playlist.getCurrentItem());
            }
        }
        // After the process is killed, the system does not recreate the service for these intents.
        return START_NOT_STICKY;
    }

    /** Plays an item of the playlist (the current or first one if index is not valid); resumes it if paused on it. */
    private void play(int index) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        // Resolves an out-of-range index, -1 included, to the playlist's current index. If that is
        // invalid too, advance(MANUAL) lets the playlist choose a track and its index is read
        // back.
        if (!playlist.isValidIndex(index)) {
            index = playlist.getCurrentIndex();
            if (!playlist.isValidIndex(index)) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                index = playlist.getCurrentIndex();
            }
        }
        AudioItem item = playlist.getItem(index);
        playlist.setCurrentIndex(index);
        // Resumes without re-preparing only when paused on the same track, judged by type, uri and
        // title.
        if (state == PlaybackState.Paused && AudioItem.areSame(item, currentItem)) {
            player.start();
            setState(PlaybackState.Playing);
        } else {
            startItem(item);
        }
    }

    /** Starts preparing an item: an asset under the playlist's folder, or a URL or stream. */
    private void startItem(AudioItem item) {
        // The old player is released first, so only one MediaPlayer exists at a time.
        releasePlayer();
        currentItem = item;
        streaming = !item.isAsset();
        player = new MediaPlayer();
        player.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build());
        // Keeps the CPU awake during playback with the screen off.
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // While looping, the player restarts the track itself and onCompletion is not called, so
        // the playlist does not advance.
        player.setLooping(getRepeatMode() == Playlist.RepeatMode.ONE_TRACK);
        // The track-changed broadcast goes out before the Preparing state, so screens can read
        // currentItem when the state arrives.
        broadcastManager.sendBroadcast(newBroadcast(BROADCAST_TRACK_CHANGED));
        setState(PlaybackState.Preparing);
        try {
            if (item.isAsset()) {
                // Asset paths are relative to the playlist's folder: folder music/p1 with uri
                // a.mp3 opens music/p1/a.mp3. An empty folder uses the uri alone.
                String path = TextUtils.isEmpty(playlist.folder) ? item.uri : playlist.folder + "/" + item.uri;
                AssetFileDescriptor fd = getAssets().openFd(path);
                try {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    // setDataSource has already taken the descriptor, so the asset handle is
                    // closed right away.
                    fd.close();
                }
            } else {
                player.setDataSource(item.uri);
            }
            // The result arrives later through onPrepared or onError on this listener.
            player.prepareAsync();
        } catch (IOException e) {
            Log.w("AudioService", "Unable to play " + item.uri, e);
            fail();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        // The seek comes after start, so a position requested before preparation takes effect as
        // playback begins.
        if (pendingSeek >= 0) {
            mp.seekTo(pendingSeek);
            pendingSeek = -1;
        }
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // COMPLETED lets the playlist apply its repeat and shuffle rules. When it reports no next
        // track, playback stops and the service stops itself.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
            startItem(playlist.getCurrentItem());
        } else {
            stopPlayback();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.w("AudioService", "Player error " + what + "/" + extra + " on " + currentItem.uri);
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    /** Stops on an error and tells the screens which track could not be played. */
    private void fail() {
        // The error text names the failing track by title or URL and description.
        String message = getString(R.string.audio_error_playing, trackText());
        stopPlayback();
        Intent intent = newBroadcast(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(intent);
    }

    private void stopPlayback() {
        releasePlayer();
        streaming = false;
        pendingSeek = -1;
        setState(PlaybackState.Stopped);
        // Stops the started service. It stays alive while clients are still bound.
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /** Sets the state and tells the screens and the notification. */
    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // Keeps the playlist's own copy of the state in step, so holders of the playlist see
            // it without asking the service.
            playlist.playbackState = newState;
        }
        Intent intent = newBroadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        // Each state broadcast carries the player type of the last bind or PLAY, so receivers can
        // tell which player it belongs to.
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcastManager.sendBroadcast(intent);

        String text = getNowPlayingText();
        if (!text.equals(lastNowPlayingText)) {
            lastNowPlayingText = text;
            Intent textIntent = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            textIntent.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
            broadcastManager.sendBroadcast(textIntent);
        }

        // Removing the callback first prevents two tickers from running after repeated Playing
        // states.
        handler.removeCallbacks(positionUpdater);
        if (newState == PlaybackState.Playing) {
            handler.postDelayed(positionUpdater, 1000L);
        }
        // stopForeground(true) also removes the notification. Every other state refreshes it, for
        // example to switch the pause and play icon.
        if (newState == PlaybackState.Stopped) {
            stopForeground(true);
        } else {
            startForeground(NOTIFICATION_ID, buildNotification());
        }
    }

    /** The now playing notification; a tap opens the playlist's screen. */
    private Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(state == PlaybackState.Paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getNowPlayingText())
                .setCategory(NotificationCompat.CATEGORY_TRANSPORT)
                .setOngoing(true);
        // playlist.id is taken as the class name of the screen to open. An unknown class leaves
        // the notification without a tap action.
        if (playlist != null && playlist.id != null) {
            try {
                Intent intent = new Intent(this, Class.forName(playlist.id));
                intent.putExtra("fromNotification", true);
                // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces
                // its extras each time.
                builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
            } catch (ClassNotFoundException e) {
                Log.w("AudioService", "No screen " + playlist.id, e);
            }
        }
        return builder.build();
    }

    private static Intent newBroadcast(String action) {
        Intent intent = new Intent(action);
        // Receivers' IntentFilters must list CATEGORY_DEFAULT to match these broadcasts.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /** The current track's title (or URL), with its description. */
    private String trackText() {
        // With an empty title, uri x.mp3 and description Live, this gives x.mp3 (Live).
        String text = !TextUtils.isEmpty(currentItem.title) ? currentItem.title : currentItem.uri;
        if (!TextUtils.isEmpty(currentItem.description)) {
            text = text + " (" + currentItem.description + ")";
        }
        return text;
    }

    /** Uses this playlist object; a playing track it does not hold is stopped. */
    public void setPlaylist(Playlist newPlaylist) {
        // Playback stops only when a track is loaded or preparing and the new object is null, a
        // different playlist, or lacks the current track. Passing the same object, or an equal
        // playlist that still holds the track, keeps it playing.
        if (newPlaylist != playlist && state != PlaybackState.Stopped
                && (newPlaylist == null || !newPlaylist.isSamePlaylist(playlist) || newPlaylist.indexOf(currentItem) == -1)) {
            stopPlayback();
        }
        playlist = newPlaylist;
        if (playlist != null) {
            playlist.playbackState = state;
            // The current index is moved to the playing track so NEXT and PREVIOUS continue from
            // it.
            if (state != PlaybackState.Stopped && !AudioItem.areSame(playlist.getCurrentItem(), currentItem)) {
                // kept playing: next and previous go on from the playing track
                playlist.setCurrentIndex(playlist.indexOf(currentItem));
            }
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** The track playing or last played; never null. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** A track is loaded: playing or paused. */
    public boolean hasTrack() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    /** Whether the current track comes from a URL. */
    public boolean isStreaming() {
        return streaming;
    }

    /** In ms; -1 unless playing or paused. */
    public int getDuration() {
        // Asking during Preparing would reach an unprepared player, so -1 is returned then.
        return hasTrack() ? player.getDuration() : -1;
    }

    /** In ms; -1 unless playing or paused. */
    public int getCurrentPosition() {
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    /** Seeks now, or once the track is prepared. */
    public void seekTo(int positionMillis) {
        if (hasTrack()) {
            // Otherwise the position is stored and applied on the next onPrepared, even after a
            // stop.
            player.seekTo(positionMillis);
        } else {
            pendingSeek = positionMillis;
        }
    }

    public String getNowPlayingText() {
        // Stopped shows the no-track text, Preparing wraps the track text in the preparing
        // message, and Playing and Paused show the track text alone.
        if (state == PlaybackState.Stopped) {
            return getString(R.string.no_track);
        }
        if (state == PlaybackState.Preparing) {
            return getString(R.string.audio_preparing, trackText());
        }
        return trackText();
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // Without a playlist, the modes read as SEQUENTIAL and OFF.
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    /** Sets the playlist's repeat mode; ONE_TRACK loops the current track. */
    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        // Applies to the current player at once. startItem reads the mode again for each new
        // player.
        if (player != null) {
            player.setLooping(mode == Playlist.RepeatMode.ONE_TRACK);
        }
    }

    public void setCachingEnabled(boolean enabled) {
        cachingEnabled = enabled;
    }

    /**
     * Clients build their start intents from these getters rather than from the constants.
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }
}
