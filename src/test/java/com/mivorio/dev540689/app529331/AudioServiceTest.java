/*
 * Drives AudioService under Robolectric the way the screens do. bind creates the service, calls
 * onBind with a START intent and PLAYER_TYPE 0, takes the instance back through the binder's
 * reference, and records the local broadcasts it sends. Playback runs on ShadowMediaPlayer, with
 * media info registered per URL. Tests pass action intents straight to onStartCommand and advance
 * the main looper clock with idle so preparation, position updates and track completion take
 * place. states() and last() read the recorded broadcasts to check the state sequence, the
 * now-playing text and errors.
 */
package com.mivorio.dev540689.app529331;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** AudioService as the screens drive it: bound with START, started with the action intents, followed by its broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Common prefix of the action, extra and broadcast names used here.
     */
    private static final String PKG = "com.mivorio.dev540689.app529331.";

    private Application app;
    private AudioService service;
    private final List<Intent> broadcasts = new ArrayList<Intent>();

    @Before
    public void bind() {
        app = RuntimeEnvironment.getApplication();
        // Created without a start command; the START intent goes to onBind instead.
        AudioService created = Robolectric.buildService(AudioService.class).create().get();
        Intent start = new Intent(PKG + "audio.action.START", null, app, AudioService.class);
        // states() checks that every STATE_CHANGED broadcast carries this player type back.
        start.putExtra(PKG + "extra.PLAYER_TYPE", 0);
        IBinder binder = created.onBind(start);
        // The binder exposes the service through serviceReference; the tests drive that instance
        // directly.
        service = (AudioService) ((ServiceBinder) binder).serviceReference.get();

        IntentFilter filter = new IntentFilter(PKG + "broadcast.STATE_CHANGED");
        filter.addAction(PKG + "broadcast.NOW_PLAYING_TEXT_CHANGED");
        filter.addAction(PKG + "broadcast.POSITION_CHANGED");
        filter.addAction(PKG + "broadcast.TRACK_CHANGED");
        filter.addAction(PKG + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /** Two url tracks of the given screen, built from the arrays; the player knows them. */
    private Playlist playlist(String id, int durationMillis) {
        String[] files = {"http://127.0.0.1/one.mp3", "http://127.0.0.1/two.mp3"};
        for (String file : files) {
            // MediaInfo takes the duration and a 100 ms preparation delay, so a track is prepared
            // only once the looper clock moves 100 ms, hence the idle(100) calls.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file), new ShadowMediaPlayer.MediaInfo(durationMillis, 100));
        }
        // Titles "One" and "Two", descriptions "First" and empty; the now-playing text shows a
        // description only when it is non-empty.
        return new Playlist.PlaylistBuilder(id, "Test").addTracks(files, new String[] {"One", "Two"},
                new String[] {"First", ""}, new String[] {"url", "url"}).build();
    }

    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        // A negative index leaves TRACK_INDEX out, as the pause, next, previous and stop intents
        // are sent.
        if (trackIndex >= 0) {
            intent.putExtra(PKG + "extra.TRACK_INDEX", trackIndex);
        }
        // Calls onStartCommand directly, then runs whatever it posted for the current time.
        service.onStartCommand(intent, 0, 1);
        idle(0);
    }

    private void idle(long millis) {
        // Advances the main looper clock by millis and runs every task that becomes due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The STATE extras of the broadcasts so far (each with PLAYER_TYPE), then forgets them. */
    private List<String> states() {
        List<String> states = new ArrayList<String>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(PKG + "broadcast.STATE_CHANGED")) {
                states.add(intent.getStringExtra(PKG + "extra.STATE"));
                assertEquals(0, intent.getIntExtra(PKG + "extra.PLAYER_TYPE", -1));
            }
        }
        return states;
    }

    private Intent last(String broadcast) {
        // Keeps overwriting found, so the newest matching broadcast wins; null if there is none.
        Intent found = null;
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(PKG + "broadcast." + broadcast)) {
                found = intent;
            }
        }
        return found;
    }

    @Test
    public void playsPausesSkipsAndStopsAPlaylist() {
        // The playlist id is HomeActivity's class name, which the notification check below expects
        // as its target.
        Playlist p = playlist(HomeActivity.class.getName(), 60000);
        service.setPlaylist(p);
        assertSame(p, service.getPlaylist());

        send(service.getPlayAction(), 0);
        // Before preparation finishes, the text is "Preparing " plus title and description.
        assertEquals("Preparing One (First)…", last("NOW_PLAYING_TEXT_CHANGED").getStringExtra(PKG + "extra.NOW_PLAYING_TEXT"));
        assertNotNull(last("TRACK_CHANGED"));
        // Covers the 100 ms preparation delay, after which the player is playing.
        idle(100);
        assertEquals(Arrays.asList("Preparing", "Playing"), states());
        assertEquals("One (First)", last("NOW_PLAYING_TEXT_CHANGED").getStringExtra(PKG + "extra.NOW_PLAYING_TEXT"));
        assertTrue(service.isPlaying() && service.hasTrack() && service.isStreaming());
        assertEquals(60000, service.getDuration());
        assertEquals(AudioService.PlaybackState.Playing, p.playbackState);

        // While playing, the position is sent each second
        idle(1000);
        // One second of playing must have produced a position update of at least 1000 ms.
        assertTrue(last("POSITION_CHANGED").getIntExtra(PKG + "extra.SEEK_POSITION", -1) >= 1000);

        // The notification opens the playlist's screen, telling it so
        Notification notification = shadowOf(service).getLastForegroundNotification();
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(HomeActivity.class.getName(), tap.getComponent().getClassName());
        assertTrue(tap.getBooleanExtra("fromNotification", false));

        // Cleared so states() reports only what follows the pause.
        broadcasts.clear();
        send(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        send(service.getPlayAction(), 0);
        // Play after pause resumes, so no Preparing appears between Paused and Playing.
        assertEquals("resumed, not prepared again", Arrays.asList("Paused", "Playing"), states());

        broadcasts.clear();
        send(service.getNextAction(), -1);
        // The next track is prepared anew and needs another 100 ms.
        idle(100);
        assertEquals(Arrays.asList("Preparing", "Playing"), states());
        assertEquals(1, p.getCurrentIndex());
        // "Two" has an empty description, so the text is the title alone.
        assertEquals("Two", service.getNowPlayingText());
        assertEquals("Two", service.getCurrentItem().title);

        send(service.getPreviousAction(), -1);
        idle(100);
        assertEquals(0, p.getCurrentIndex());
        assertEquals("One", service.getCurrentItem().title);

        broadcasts.clear();
        // Stop resets the text to R.string.no_track, reports -1 for duration and position, and
        // leaves the foreground.
        send(service.getStopAction(), -1);
        assertEquals(Arrays.asList("Stopped"), states());
        assertEquals(app.getString(R.string.no_track), last("NOW_PLAYING_TEXT_CHANGED").getStringExtra(PKG + "extra.NOW_PLAYING_TEXT"));
        assertTrue(service.isStopped() && !service.hasTrack());
        assertEquals(-1, service.getDuration());
        assertEquals(-1, service.getCurrentPosition());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void aFinishedTrackIsFollowedUnderTheRepeatModeAndABrokenOneStops() {
        // A 1000 ms duration lets a track end after one second of playing.
        Playlist p = playlist("Audio95250", 1000);
        service.setPlaylist(p);
        send(service.getPlayAction(), 0);
        idle(100);
        // 100 ms prepares track 0 and 1000 ms plays it out, so the player moves to index 1.
        idle(1000);
        // OFF: the second track follows the first, then playback ends
        assertEquals(1, p.getCurrentIndex());
        idle(100);
        assertTrue(service.isPlaying());
        // With repeat OFF the second track's end stops playback.
        idle(1000);
        assertTrue(service.isStopped());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // The repeat mode set on the service is written to the playlist.
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, p.repeatMode);
        send(service.getPlayAction(), 1);
        // 1100 ms is 100 of preparation plus 1000 of playing track 1 to its end; the next 100
        // prepares track 0.
        idle(1100);
        idle(100);
        assertEquals("the first after the last", 0, p.getCurrentIndex());
        assertTrue(service.isPlaying());

        // setDataSource throws this IOException for the bad URL.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://127.0.0.1/bad.mp3"), new IOException("unsupported"));
        service.setPlaylist(new Playlist.PlaylistBuilder("Audio95253", "Test").addTracks(new String[] {"http://127.0.0.1/bad.mp3"},
                new String[] {"Bad"}, new String[] {""}, new String[] {"url"}).build());
        broadcasts.clear();
        send(service.getPlayAction(), 0);
        // The play produces Stopped, then Preparing, then Stopped again once the data source
        // fails.
        assertEquals(Arrays.asList("Stopped", "Preparing", "Stopped"), states());
        // The error message names the track by its title.
        assertEquals("Unable to play Bad", last("ERROR").getStringExtra(PKG + "extra.ERROR_MESSAGE"));
    }

    @Test
    public void aPlayForAnotherPlaylistWaitsForItsManagerToLoadIt() {
        Intent load = new Intent(PKG + "Audio95250.PlaylistManager.action.LOAD");
        // The load intent targets the manager class by name.
        load.setClassName(app, PKG + "Audio95250_PlaylistManager");
        Intent play = new Intent(service.getPlayAction(), null, app, AudioService.class);
        play.putExtra(PKG + "extra.TRACK_INDEX", 1);
        play.putExtra(PKG + "extra.PLAYLIST_ID", PKG + "Audio95250");
        // The service is expected to fire this PendingIntent, which shows up as a started service.
        play.putExtra(PKG + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 0, load, 0));
        service.onStartCommand(play, 0, 1);
        idle(0);

        assertEquals(load.getAction(), shadowOf(app).getNextStartedService().getAction());
        // Nothing plays until the awaited playlist arrives.
        assertTrue(service.isStopped());

        // A loaded playlist with another id must be ignored.
        AudioService.onPlaylistLoaded(playlist(PKG + "Audio95253", 60000));
        idle(100);
        assertTrue("not the awaited playlist", service.isStopped());
        // The right id without tracks is only a template and must be ignored too.
        AudioService.onPlaylistExpanded(new Playlist.PlaylistBuilder(PKG + "Audio95250", "Test").build());
        idle(100);
        assertTrue("its template, still without tracks", service.isStopped());

        Playlist awaited = playlist(PKG + "Audio95250", 60000);
        // The expanded playlist with tracks is adopted, and the TRACK_INDEX 1 from the earlier
        // play intent is applied.
        AudioService.onPlaylistExpanded(awaited);
        idle(100);
        assertSame(awaited, service.getPlaylist());
        assertEquals(1, awaited.getCurrentIndex());
        assertTrue(service.isPlaying());
    }
}
