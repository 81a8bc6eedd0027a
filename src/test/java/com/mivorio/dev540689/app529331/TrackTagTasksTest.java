/*
 * Robolectric tests for AssetMetadataTask and FileInfoTask, AsyncTasks that read a track's tags
 * with MediaMetadataRetriever and pass a TrackInfo to a TrackInfoCallback. Each test first
 * registers tags, or an exception, with Robolectric's retriever shadow for one data source and
 * then runs a task on it. finish waits for the background work, checks that nothing was delivered
 * yet, idles the main looper, and requires exactly one delivery, made on the main thread. Tags
 * that are not registered come back as "", and a failed read delivers null.
 */
package com.mivorio.dev540689.app529331;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TrackTagTasksTest {

    /** What the callback got, in order. */
    private final List<TrackInfo> results = new ArrayList<TrackInfo>();
    /**
     * Starts true and is ANDed on every callback, so a single delivery off the main looper leaves
     * it false.
     */
    private boolean allOnMainThread = true;

    private final TrackInfoCallback callback = new TrackInfoCallback() {
        @Override
        public void onTrackInfo(TrackInfo info) {
            allOnMainThread &= Looper.myLooper() == Looper.getMainLooper();
            results.add(info);
        }
    };

    /** A track file for the test; Robolectric's MediaMetadataRetriever gives the tags registered for its data source. */
    private static File trackFile() throws Exception {
        File file = File.createTempFile("track", ".mp3");
        file.deleteOnExit();
        FileOutputStream out = new FileOutputStream(file);
        // The bytes are never parsed here; the file's length sets the range the asset descriptor
        // and its data source cover.
        out.write(new byte[417]);
        out.close();
        return file;
    }

    /** The tags Robolectric's MediaMetadataRetriever gives for the data source. */
    private static void tag(DataSource source, String artist, String album, String year, String genre, String title) {
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_GENRE, genre);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, title);
    }

    /** Runs the started task to its end: the background part, then the UI-thread delivery. */
    private void finish(AsyncTask<?, ?, ?> task) throws Exception {
        // Blocks until the background work ends, throwing a TimeoutException after 30 seconds.
        task.get(30, TimeUnit.SECONDS);
        // Delivery is queued on the main looper, which has not run yet, so any result here came
        // from the background thread.
        assertTrue("nothing is delivered off the UI thread", results.isEmpty());
        // Running the queued main-looper work delivers the task's result to the callback.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(allOnMainThread);
        // Each task delivers exactly once.
        assertEquals(1, results.size());
    }

    private static void assertTags(TrackInfo info, String artist, String album, String year, String genre, String title) {
        assertEquals(artist, info.artist);
        assertEquals(album, info.album);
        assertEquals(year, info.year);
        assertEquals(genre, info.genre);
        assertEquals(title, info.title);
    }

    /** A track in the assets (as openFd gives it): its tags, and the descriptor is closed after. */
    @Test
    public void readsTheTagsOfAnAsset() throws Exception {
        File file = trackFile();
        ParcelFileDescriptor parcel = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        AssetFileDescriptor asset = new AssetFileDescriptor(parcel, 0, file.length());
        // The data source must use the same descriptor, offset 0 and length as the
        // AssetFileDescriptor, or the shadow's lookup would not match what the task reads.
        tag(DataSource.toDataSource(asset.getFileDescriptor(), 0, file.length()), "The Artist", "The Album", "1999", "Jazz", "The Song");

        finish(new AssetMetadataTask(callback).execute(asset));

        assertTags(results.get(0), "The Artist", "The Album", "1999", "Jazz", "The Song");
        // An invalid descriptor shows that the task closed it after reading.
        assertTrue(!asset.getFileDescriptor().valid());
    }

    /** A track file on the device: its tags, a missing tag as "". */
    @Test
    public void readsTheTagsOfAFile() throws Exception {
        File file = trackFile();
        // Only artist and title are registered, so album, year and genre are expected as "".
        DataSource source = DataSource.toDataSource(file.getPath());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Someone");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Something");

        finish(new FileInfoTask(callback).execute(file.getPath()));

        assertTags(results.get(0), "Someone", "", "", "", "Something");
    }

    /** A file or stream whose tags cannot be read: null is delivered. */
    @Test
    public void unreadableTrackDeliversNull() throws Exception {
        String url = "http://127.0.0.1:9/missing.mp3";
        // The shadow throws this exception for the URL's data source, so reading its tags fails.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(url), new IllegalArgumentException("no such track"));

        finish(new FileInfoTask(callback).execute(url));

        // A failed read delivers null, not a TrackInfo with empty fields.
        assertEquals(null, results.get(0));
    }
}
