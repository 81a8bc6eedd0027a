/*
 * Runs one parameterized set of job tests per audio screen, reading the screen names from the
 * string-array activity_000_classes in every XML file under res/values and skipping names with no
 * compiled class. Expected titles, files and types come from the screen's own resource arrays;
 * titles() replaces each "playlist" entry with the two songs of the served .m3u. pump() delivers
 * started service intents by hand, and await() repeats pump while advancing looper time until a
 * condition holds, reporting the service state, last toast and last dialog on timeout. Every
 * shadowed media source reports 60 s, so track times are predictable.
 */
package com.mivorio.dev540689.app529331;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.graphics.ColorUtils;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * The jobs of every audio screen in the build (the entries of R.array.activity_000_classes
 * whose class loads), each screen opened from the home screen and driving the real AudioService
 * (bound through Robolectric; the intents the screen starts are handed to it) and its own
 * PlaylistManager. The http://localhost:8000 entries of the playlists are served on 127.0.0.1:8000.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreensTest {
    private static final String PKG = "com.mivorio.dev540689.app529331";
    /**
     * SetRingtoneService extra keys are this prefix plus a name.
     */
    private static final String RINGTONE = PKG + ".SetRingtoneService.";
    /**
     * PlaylistManager extra keys share this prefix across all screens.
     */
    private static final String PM_EXTRA = PKG + ".PlaylistManager.extra.";
    /**
     * The length, in ms, that every shadowed source reports, shown by the screen as "1:00".
     */
    private static final int DURATION = 60000;

    /**
     * The "{0}" pattern puts the screen's name into each test's name.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() throws Exception {
        List<Object[]> screens = new ArrayList<Object[]>();
        // The path is relative to the working directory, so the tests read the module's own
        // res/values files.
        for (File file : new File("src/main/res/values").listFiles()) {
            NodeList arrays = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getElementsByTagName("string-array");
            for (int i = 0; i < arrays.getLength(); i++) {
                Element array = (Element) arrays.item(i);
                if (!array.getAttribute("name").equals("activity_000_classes")) {
                    continue;
                }
                NodeList items = array.getElementsByTagName("item");
                for (int j = 0; j < items.getLength(); j++) {
                    String name = items.item(j).getTextContent().trim();
                    try {
                        // false means the class is only located, not initialized; a
                        // ClassNotFoundException drops the name from the parameters.
                        Class.forName(PKG + "." + name, false, ScreensTest.class.getClassLoader());
                        screens.add(new Object[] {name});
                    } catch (ClassNotFoundException e) {
                        // not in the build yet
                    }
                }
            }
        }
        return screens;
    }

    /**
     * The screen's class name within PKG, which is also the prefix of its resource names and its
     * asset folder.
     */
    private final String screen;
    private Application app;
    private AudioService service;
    private HttpServer server;
    private ActivityController<Activity> controller;
    /** Every service intent the screen started, in order. */
    private final List<Intent> started = new ArrayList<Intent>();
    /**
     * Incremented before each AudioService command, so the start ids run 1, 2, 3 and so on.
     */
    private int startId;

    public ScreensTest(String screen) {
        this.screen = screen;
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                // Every source reports a 60000 ms duration with a preparation delay of 0.
                return new ShadowMediaPlayer.MediaInfo(DURATION, 0);
            }
        });
        // an asset is known by its offset in the apk, whichever descriptor opened it
        DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
            @Override
            public String toString(java.io.FileDescriptor fd, long offset) {
                return "asset@" + offset;
            }
        });
        // The storage permission, mounted storage and a GSM phone type together meet the
        // conditions the ringtone entries check; the ringtone test later takes each one away.
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        // The service must exist before the screen binds to it.
        startAudioService();
        // The server is only needed when a playlist entry or a live stream leads a request to port
        // 8000.
        if (expandable() || liveIndex() != -1) {
            serve();
        }
    }

    @After
    public void tearDown() {
        if (controller != null) {
            // Finishing the lifecycle unbinds the screen from the service before the next test
            // runs.
            controller.pause().stop().destroy();
        }
        if (server != null) {
            server.stop(0);
        }
        // Clears the descriptor transform set in setUp.
        DataSource.reset();
    }

    // ---- the screen's playlist arrays ----

    private int res(String name, String type) {
        // Returns 0 when no resource of that name and type exists.
        return app.getResources().getIdentifier(name, type, PKG);
    }

    private String[] array(String part) {
        // For a screen X and the part "titles", this reads the array X_track_titles.
        return app.getResources().getStringArray(res(screen + "_track_" + part, "array"));
    }

    private boolean expandable() {
        return Arrays.asList(array("types")).contains("playlist");
    }

    /** The titles the list shows: a remote playlist gives way to the entries of the served .m3u. */
    private List<String> titles() {
        // For example, types {asset, playlist, live} with titles {A, P, L} give [A, Song One, Song
        // Two, L].
        List<String> titles = new ArrayList<String>();
        String[] types = array("types");
        for (int i = 0; i < types.length; i++) {
            if (types[i].equals("playlist")) {
                titles.add("Song One");
                titles.add("Song Two");
            } else {
                titles.add(array("titles")[i]);
            }
        }
        return titles;
    }

    /** The row of the live stream, -1 if the screen has none. */
    private int liveIndex() {
        String[] types = array("types");
        for (int i = 0; i < types.length; i++) {
            if (types[i].equals("live")) {
                // The result is the row in the expanded list, so the example above gives 3 for L,
                // not 2.
                return titles().indexOf(array("titles")[i]);
            }
        }
        return -1;
    }

    private String folder() throws IOException {
        // Keeps only the first path segment of the first entry under assets/<screen>, which gives
        // something like "<screen>/playlist_0".
        return screen + "/" + app.getAssets().list(screen)[0].split("/")[0];
    }

    // ---- the services ----

    /** A fresh AudioService (as in a new process), which bindService hands to the screen. */
    private void startAudioService() {
        // create() runs onCreate only; the screen reaches this instance through binding, not
        // through a start.
        service = Robolectric.buildService(AudioService.class).create().get();
        Intent bind = new Intent(PKG + ".audio.action.START", null, app, AudioService.class);
        // After this, bindService from the screen connects to this instance's binder instead of
        // building a new service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(bind));
    }

    /** Serves the .m3u and the Shoutcast status page of the playlists on 127.0.0.1:8000 (waits while another test holds the port). */
    private void serve() throws Exception {
        // Retries every 200 ms for up to 120 s while a BindException shows the port is still held.
        long end = System.currentTimeMillis() + 120000L;
        while (true) {
            try {
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8000), 0);
                break;
            } catch (BindException e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
                Thread.sleep(200);
            }
        }
        page("/playlist.m3u", "#EXTM3U\n#EXTINF:2,Song One\nsong1.ogg\n#EXTINF:2,Song Two\nsong2.ogg\n");
        // The metadata task asks for this page; showsTrackInfo checks the peak of 10, the bitrate
        // of 128 and "Server Song" from it.
        page("/7.html", "<html><body>5,1,10,100,7,128,Server Song</body></html>");
        server.start();
    }

    private void page(String path, final String text) {
        server.createContext(path, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] body = text.getBytes("UTF-8");
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
    }

    /** Runs the main looper and hands each started service intent to its service: the AudioService, or a new PlaylistManager. */
    private void pump() throws Exception {
        // Idling first lets the screen's posted work start its services.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        // getNextStartedService removes each intent it returns, so each one is delivered once;
        // delivering an intent may start further services, which the loop then picks up.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            started.add(intent);
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                // The command goes to the same instance the screen is bound to, so the screen sees
                // its effects.
                service.onStartCommand(intent, 0, ++startId);
            } else if (name.endsWith("_PlaylistManager")) {
                // Each manager intent gets a new instance of the class named in the intent, as a
                // freshly started service would.
                Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create().startCommand(0, 1);
            }
            // What the service posted runs before the next intent is taken.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Pumps (10 ms of looper time a step) until the condition holds, for at most 20 s. */
    private void await(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000L;
        while (true) {
            pump();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + "; the service is " + service.getPlaybackState()
                        + ", the last toast: " + ShadowToast.getTextOfLatestToast() + ", the last dialog: " + describe(ShadowDialog.getLatestDialog()));
            }
            // Advancing the looper clock by 10 ms runs delayed posts such as progress updates, and
            // the sleep gives background threads time to work.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(5);
        }
    }

    private static String describe(Dialog dialog) {
        View title = dialog != null ? dialog.findViewById(R.id.title_text) : null;
        // Gives "none" when there is no dialog, and the quoted title text when the dialog has a
        // title_text view.
        return dialog == null ? "none" : title == null ? dialog.toString() : "'" + ((TextView) title).getText() + "'";
    }

    private Intent lastStarted(String className) {
        // The last matching intent wins, so a test can clear started and read what one action
        // started.
        Intent found = null;
        for (Intent intent : started) {
            if (intent.getComponent().getClassName().equals(className)) {
                found = intent;
            }
        }
        return found;
    }

    // ---- the screen ----

    /** The screen's intent as the home screen starts it on a click of its title. */
    private Intent fromHome() {
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        String title = app.getString(res(screen + "_activity_title", "string"));
        ListAdapter list = home.getListAdapter();
        for (int i = 0; i < list.getCount(); i++) {
            // Clicks the row whose item equals the screen's title.
            if (title.equals(list.getItem(i))) {
                home.getListView().performItemClick(null, i, i);
            }
        }
        Intent intent = shadowOf(home).getNextStartedActivity();
        // HomeActivity must have started exactly this screen's class.
        assertEquals(PKG + "." + screen, intent.getComponent().getClassName());
        return intent;
    }

    @SuppressWarnings("unchecked")
    private ActivityController<Activity> build(Intent intent) throws Exception {
        controller = Robolectric.buildActivity((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent);
        return controller;
    }

    /** Opens the screen from the home screen and waits for its list and the bound service. */
    private Activity open() throws Exception {
        // setup() takes the screen through create, start, resume and visible.
        final Activity activity = build(fromHome()).setup().get();
        await("the playlist", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                RecyclerView.Adapter<?> adapter = list(activity).getAdapter();
                // Waiting for the full count means expansion of any remote playlist has finished,
                // and the second check makes sure the service holds a playlist.
                return adapter != null && adapter.getItemCount() == titles().size() && service.getPlaylist() != null;
            }
        });
        return activity;
    }

    private static RecyclerView list(Activity activity) {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    /** The laid out row of the list at the position. */
    private static View row(Activity activity, int position) {
        RecyclerView list = list(activity);
        // The layout manager only creates rows inside the laid-out area, so a 480 by 4000 size
        // lays out the rows the tests look up; a row outside it would come back null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list.getLayoutManager().findViewByPosition(position);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private void click(Activity activity, int id) throws Exception {
        assertTrue(activity.findViewById(id).performClick());
        pump();
    }

    /** The toolbar's options menu, as the screen made and prepared it. */
    private static Menu options(Activity activity) {
        // Invalidating and then idling makes the menu show the current checked states.
        activity.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    private void option(Activity activity, int id) throws Exception {
        // The screen's handler is called directly with the toolbar's own item.
        activity.onOptionsItemSelected(options(activity).findItem(id));
        pump();
    }

    /** The entry of the row's context menu with the given title, or null. */
    private MenuItem contextEntry(Activity activity, int position, int titleRes) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // createContextMenu fills this menu in the same way a long press on the row would.
        row(activity, position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            // Entries are matched by their title string, since that is what each test names.
            if (menu.getItem(i).getTitle().toString().equals(app.getString(titleRes))) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    private void contextItem(Activity activity, int position, int titleRes) throws Exception {
        activity.onContextItemSelected(contextEntry(activity, position, titleRes));
        pump();
    }

    /** The text of a view of the track info dialog once it shows the text expected in it. */
    private String dialogText(final int id, final String expected) throws Exception {
        await("the track info dialog showing '" + expected + "'", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Dialog dialog = ShadowDialog.getLatestDialog();
                // The dialog can show before its data arrives, so this waits until the view
                // contains the expected text; an empty expected string only waits for the dialog.
                return dialog != null && dialog.isShowing() && dialog.findViewById(id) != null
                        && text(dialog.findViewById(android.R.id.content), id).contains(expected);
            }
        });
        return text(ShadowDialog.getLatestDialog().findViewById(android.R.id.content), id);
    }

    private static Intent unwrap(Intent intent) {
        // A share wrapped in a chooser is unwrapped to the intent inside it.
        return Intent.ACTION_CHOOSER.equals(intent.getAction()) ? (Intent) intent.getParcelableExtra(Intent.EXTRA_INTENT) : intent;
    }

    // ---- the jobs ----

    /** Opened from the home screen, the screen lists its playlist: one row per track, with its title. */
    @Test
    public void opensFromTheHomeScreenAndListsItsPlaylist() throws Exception {
        Activity activity = open();
        assertEquals(titles().size(), list(activity).getAdapter().getItemCount());
        for (int i = 0; i < titles().size(); i++) {
            assertEquals(titles().get(i), text(row(activity, i), R.id.row_title));
        }
        assertEquals(titles().size(), service.getPlaylist().size());
    }

    /** The toolbar's title and the player controls stand out from the bars behind them. */
    @Test
    public void titleAndControlsStandOutFromTheirBars() throws Exception {
        Activity activity = open();
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        TextView title = null;
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof TextView) {
                title = (TextView) toolbar.getChildAt(i);
            }
        }
        // 3 is the minimum contrast ratio accepted, on ColorUtils' scale of 1 to 21; the toolbar's
        // last TextView child is taken as its title.
        assertTrue(ColorUtils.calculateContrast(title.getCurrentTextColor(), ((ColorDrawable) toolbar.getBackground()).getColor()) >= 3);
        View controls = activity.findViewById(R.id.music_controls);
        int controlColor = ((TextView) controls.findViewById(R.id.track_title)).getCurrentTextColor();
        assertTrue(ColorUtils.calculateContrast(controlColor, ((ColorDrawable) controls.getBackground()).getColor()) >= 3);
    }

    /** Stop, play, seek, pause, next and previous drive the service; the title and times follow. */
    @Test
    public void playsPausesSeeksSkipsAndStops() throws Exception {
        final Activity activity = open();
        // Stopping first gives a known state, whatever the screen did on opening.
        option(activity, R.id.stop);
        awaitStopped(activity);
        click(activity, R.id.play);
        awaitPlaying(activity, 0);
        // The shadowed 60000 ms duration is shown as "1:00".
        assertEquals("1:00", text(activity, R.id.time_total));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());

        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // fromUser is true, as a drag would report; 30000 ms is shown as "0:30".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        pump();
        assertEquals(30000, service.getCurrentPosition());
        assertEquals("0:30", text(activity, R.id.time_current));

        click(activity, R.id.pause);
        await("paused", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return service.isPaused() && activity.findViewById(R.id.play).getVisibility() == View.VISIBLE;
            }
        });

        // Next from track 0 moves to track 1.
        click(activity, R.id.next);
        awaitPlaying(activity, 1);

        // opened again from the home screen, the screen leaves the service playing on
        controller.pause().stop().destroy();
        // The same service instance is bound again and still plays track 1.
        final Activity reopened = open();
        awaitPlaying(reopened, 1);
        click(reopened, R.id.prev);
        awaitPlaying(reopened, 0);

        option(reopened, R.id.stop);
        awaitStopped(reopened);
    }

    private void awaitStopped(final Activity activity) throws Exception {
        await("stopped", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return service.isStopped() && !text(activity, R.id.track_title).contains(titles().get(0))
                        && text(activity, R.id.time_current).equals("0:00");
            }
        });
    }

    private void awaitPlaying(final Activity activity, final int index) throws Exception {
        await("track " + index + " playing", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return service.isPlaying() && service.getCurrentItem().title.equals(titles().get(index))
                        && text(activity, R.id.track_title).contains(titles().get(index));
            }
        });
    }

    private static String text(Activity activity, int id) {
        return text(activity.findViewById(android.R.id.content), id);
    }

    /** Shuffle and repeat chosen in the menu reach the service and are kept for the next start of the app. */
    @Test
    public void shuffleAndRepeatFromTheMenuAreKeptAcrossARestart() throws Exception {
        Activity activity = open();
        assertTrue(options(activity).findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(options(activity).findItem(R.id.repeat_mode_off).isChecked());
        option(activity, R.id.shuffle_mode_on);
        option(activity, R.id.repeat_mode_all);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertTrue(options(activity).findItem(R.id.shuffle_mode_on).isChecked());

        controller.pause().stop().destroy();
        // A new AudioService instance stands for a new process, so the modes that come back must
        // have been stored outside the old service.
        controller = null;
        startAudioService();
        activity = open();
        assertTrue(options(activity).findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(options(activity).findItem(R.id.repeat_mode_all).isChecked());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());

        option(activity, R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
    }

    /** Track info: the tags of an asset track; the Shoutcast status of the live stream, where the screen has one. */
    @Test
    public void showsTrackInfo() throws Exception {
        AssetFileDescriptor asset = app.getAssets().openFd(folder() + "/" + array("files")[0]);
        // With the transform from setUp the key is "asset@" plus the offset, so the screen's own
        // descriptor for the same asset matches these tags.
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "The Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        asset.close();
        Activity activity = open();

        contextItem(activity, 0, R.string.audio_context_menu_track_info);
        assertEquals("The Artist", dialogText(R.id.artist_text, "The Artist"));
        assertEquals(titles().get(0), dialogText(R.id.title_text, titles().get(0)));
        // An empty expected string only waits for the dialog; the value is compared afterwards.
        assertEquals("The Album", dialogText(R.id.album_text, ""));
        assertEquals("1999", dialogText(R.id.year_text, ""));
        assertEquals(array("descriptions")[0], dialogText(R.id.description_text, ""));

        int live = liveIndex();
        if (live != -1) {
            // Robolectric's showDialog prepares a dialog only when it creates it: the next one is shown by a new screen
            controller.pause().stop().destroy();
            activity = open();
            contextItem(activity, live, R.string.audio_context_menu_track_info);
            // The title shown starts with the track's title and includes the song from the status
            // page.
            assertTrue(dialogText(R.id.title_text, "Server Song").startsWith(titles().get(live)));
            String status = dialogText(R.id.shoutcast_text, app.getString(R.string.metadata_status_online));
            assertTrue(status, status.contains(app.getString(R.string.metadata_bitrate, 128)));
            assertTrue(status, status.contains(app.getString(R.string.metadata_peak_listeners, 10)));
        }
    }

    /** The context menu sets a track as ringtone, notification or alarm sound through SetRingtoneService. */
    @Test
    public void setsATrackAsRingtoneNotificationOrAlarm() throws Exception {
        Activity activity = open();
        // The expected type codes 1, 2 and 4 are RingtoneManager's ringtone, notification and
        // alarm types.
        int[][] entries = {{R.string.audio_context_menu_ringtone, 1},
                {R.string.audio_context_menu_notification_sound, 2}, {R.string.audio_context_menu_alarm_sound, 4}};
        for (int[] entry : entries) {
            started.clear();
            // Row 1 is used for every entry, and its title and file are compared below.
            contextItem(activity, 1, entry[0]);
            Intent intent = lastStarted(PKG + ".SetRingtoneService");
            assertNotNull(app.getString(entry[0]), intent);
            assertEquals(entry[1], intent.getIntExtra(RINGTONE + "RINGTONE_TYPE", 0));
            assertEquals(folder(), intent.getStringExtra(RINGTONE + "AUDIO_FOLDER"));
            AudioItem item = intent.getParcelableExtra(RINGTONE + "AUDIO_ITEM");
            assertEquals(titles().get(1), item.title);
            assertEquals(array("files")[1], item.uri);
        }
    }

    /**
     * The rules before SetRingtoneService: no ringtone entry without telephony; without the right to
     * write the settings the screen asks for it first; without external storage, or for a live
     * stream, it says why instead.
     */
    @Test
    public void ringtoneNeedsTelephonyAndWriteSettingsAndRefusesLiveStreams() throws Exception {
        // Without telephony only the ringtone entry goes; notification and alarm stay in the menu.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // MODE_ERRORED for WRITE_SETTINGS makes canWrite report false.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), PKG, AppOpsManager.MODE_ERRORED);
        assertFalse(Settings.System.canWrite(app));
        Activity activity = open();
        assertNull(contextEntry(activity, 0, R.string.audio_context_menu_ringtone));

        started.clear();
        contextItem(activity, 0, R.string.audio_context_menu_alarm_sound);
        assertNull(lastStarted(PKG + ".SetRingtoneService"));
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        ((android.support.v7.app.AlertDialog) ask).getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:" + PKG, settings.getDataString());

        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), PKG, AppOpsManager.MODE_ALLOWED);
        // The permission is granted before the result comes back, so the screen's re-check passes
        // and the alarm request goes on to SetRingtoneService with type 4.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        pump();
        assertEquals(4, lastStarted(PKG + ".SetRingtoneService").getIntExtra(RINGTONE + "RINGTONE_TYPE", 0));

        // With storage removed the screen shows a toast instead of starting the service.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        started.clear();
        contextItem(activity, 0, R.string.audio_context_menu_notification_sound);
        assertNull(lastStarted(PKG + ".SetRingtoneService"));
        assertEquals(app.getString(R.string.unable_to_set_no_external_storage, app.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        int live = liveIndex();
        if (live != -1) {
            started.clear();
            contextItem(activity, live, R.string.audio_context_menu_notification_sound);
            assertNull(lastStarted(PKG + ".SetRingtoneService"));
            assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());
        }
    }

    /** Share: a track of the list, and from the menu the track now playing. */
    @Test
    public void sharesATrack() throws Exception {
        Activity activity = open();
        contextItem(activity, 1, R.string.audio_context_menu_share);
        Intent share = unwrap(shadowOf(activity).getNextStartedActivity());
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals(app.getString(R.string.listening_to, titles().get(1)), share.getStringExtra(Intent.EXTRA_TEXT));

        click(activity, R.id.play);
        awaitPlaying(activity, 0);
        option(activity, R.id.share);
        share = unwrap(shadowOf(activity).getNextStartedActivity());
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // From the menu, the share text is the service's now-playing text rather than a row's
        // title.
        assertEquals(app.getString(R.string.listening_to, service.getNowPlayingText()), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** An expandable playlist has a refresh item, which has the screen's PlaylistManager expand its arrays again; others have none. */
    @Test
    public void refreshesAnExpandablePlaylist() throws Exception {
        Activity activity = open();
        MenuItem refresh = options(activity).findItem(R.id.refresh);
        if (!expandable()) {
            // A non-expandable screen may have no refresh item at all, or only a hidden one.
            assertTrue(refresh == null || !refresh.isVisible());
            return;
        }
        started.clear();
        option(activity, R.id.refresh);
        Intent expand = lastStarted(PKG + "." + screen + "_PlaylistManager");
        // The action carries the screen's name, unlike the shared extra keys.
        assertEquals(PKG + "." + screen + ".PlaylistManager.action.EXPAND", expand.getAction());
        assertEquals(res(screen + "_track_files", "array"), expand.getIntExtra(PM_EXTRA + "FILES_RES_ID", 0));
        assertEquals(res(screen + "_track_titles", "array"), expand.getIntExtra(PM_EXTRA + "TITLES_RES_ID", 0));
        assertEquals(res(screen + "_track_descriptions", "array"), expand.getIntExtra(PM_EXTRA + "DESCRIPTIONS_RES_ID", 0));
        assertEquals(res(screen + "_track_types", "array"), expand.getIntExtra(PM_EXTRA + "TRACK_TYPES_RES_ID", 0));
        final RecyclerView list = list(activity);
        // The list comes back to the full expanded count once the new expansion has finished.
        await("the expanded list", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getItemCount() == titles().size();
            }
        });
    }

    /** The banner: AdManager puts it into the ad container for an install from Google Play, and nothing otherwise. */
    @Test
    public void showsTheBannerThroughAdManager() throws Exception {
        Intent intent = fromHome();
        // Only create() runs, and with no installer set the container stays empty.
        LinearLayout container = (LinearLayout) build(intent).create().get().findViewById(R.id.contentAdLayout);
        assertEquals(0, container.getChildCount());
        // The remaining lifecycle steps run before destroy so that a new screen can be built.
        controller.start().resume().visible().pause().stop().destroy();

        // Once the installer is set to the app store's package, the same intent yields one child:
        // the ad header, with the ad view inside it.
        app.getPackageManager().setInstallerPackageName(PKG, "com.android.vending");
        container = (LinearLayout) build(intent).create().get().findViewById(R.id.contentAdLayout);
        assertEquals(1, container.getChildCount());
        assertEquals(R.id.adHeader, container.getChildAt(0).getId());
        assertNotNull(container.findViewById(R.id.adView));
        // The screen is left resumed, and tearDown then pauses and destroys it through the
        // controller.
        controller.start().resume().visible();
    }
}
