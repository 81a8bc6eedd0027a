/*
 * Robolectric tests for SetRingtoneService, which copies a track from an asset folder and makes it
 * the default sound for a given RingtoneManager type. A local receiver records each result
 * broadcast, and setSound runs the service's work on the test thread before idling the main
 * looper. The tests then check the installed sound's length against the asset's, along with the
 * broadcasts and the latest toast.
 */
package com.mivorio.dev540689.app529331;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Asset folder sent as AUDIO_FOLDER; the first test expects the track to be read from FOLDER +
     * "/" + its file name.
     */
    private static final String FOLDER = "Audio95250/playlist_0";

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Actions of the local broadcasts received, in delivery order, filled by the receiver
     * registered in listen.
     */
    private final List<String> broadcasts = new ArrayList<String>();

    @Before
    public void listen() {
        // Only the two service actions match, so no other local broadcast can add to the list.
        IntentFilter filter = new IntentFilter(SetRingtoneService.ACTION_RINGTONE_SET);
        filter.addAction(SetRingtoneService.ACTION_ERROR);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    /** Starts the service as the screens do. */
    private void setSound(AudioItem item, int type) {
        Intent intent = new Intent(context, SetRingtoneService.class);
        intent.putExtra(SetRingtoneService.AUDIO_ITEM, item);
        intent.putExtra(SetRingtoneService.AUDIO_FOLDER, FOLDER);
        intent.putExtra(SetRingtoneService.RINGTONE_TYPE, type);
        // Calling onHandleIntent directly on the created service runs the work synchronously on
        // the test thread instead of on the service's worker thread.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        // Idling the main looper delivers the broadcasts and toasts the service posted, so the
        // caller's assertions see them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void anAssetTrackBecomesTheDefaultSoundOfEachType() throws Exception {
        AudioItem item = new AudioItem("track_1.ogg", AudioItem.TrackType.ASSET, "Tone A", "");
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        for (int i = 0; i < types.length; i++) {
            setSound(item, types[i]);
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(context, types[i]);
            // Only byte counts are compared, so this proves a copy of the same length, not
            // identical content.
            InputStream copy = context.getContentResolver().openInputStream(sound);
            assertEquals(context.getAssets().open(FOLDER + "/track_1.ogg").available(), copy.available());
            copy.close();
        }
        // Each of the 3 types gives one broadcast, so 3 are expected, all of them success.
        assertEquals(3, broadcasts.size());
        for (String action : broadcasts) {
            assertEquals(SetRingtoneService.ACTION_RINGTONE_SET, action);
        }
        // Only the latest toast is checked; alarm is the last type set, so its text is expected.
        assertEquals("Tone A is now the alarm sound", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aMissingTrackBroadcastsAnError() {
        setSound(new AudioItem("missing.ogg", AudioItem.TrackType.ASSET, "Gone", ""), RingtoneManager.TYPE_RINGTONE);
        assertEquals(SetRingtoneService.ACTION_ERROR, broadcasts.get(0));
        // A null default shows that the failed attempt set no ringtone.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
        assertEquals("Unable to set the ringtone", ShadowToast.getTextOfLatestToast());
    }
}
