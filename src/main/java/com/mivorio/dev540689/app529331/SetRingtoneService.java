/*
 * Runs each request on the IntentService worker thread. onHandleIntent reads the track, folder and
 * sound type from the intent and passes them to setSound. setSound finds or creates the MediaStore
 * row for the copy, writes the track's bytes into it and sets it as the default. onHandleIntent
 * then sends a local broadcast and posts a toast to the main thread for the outcome, success or
 * failure.
 */
package com.mivorio.dev540689.app529331;

import android.app.IntentService;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track of a playlist the device's default ringtone, notification sound or alarm sound:
 * copies it to the public Ringtones/Notifications/Alarms folder, adds it to the MediaStore and
 * sets it with RingtoneManager. Broadcasts RINGTONE_SET or ERROR, and tells the user.
 */
public class SetRingtoneService extends IntentService {
    public static final String AUDIO_ITEM = "com.mivorio.dev540689.app529331.SetRingtoneService.AUDIO_ITEM";
    public static final String AUDIO_FOLDER = "com.mivorio.dev540689.app529331.SetRingtoneService.AUDIO_FOLDER";
    public static final String RINGTONE_TYPE = "com.mivorio.dev540689.app529331.SetRingtoneService.RINGTONE_TYPE";
    public static final String ACTION_RINGTONE_SET = "com.mivorio.dev540689.app529331.SetRingtoneService.RINGTONE_SET";
    public static final String ACTION_ERROR = "com.mivorio.dev540689.app529331.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super(SetRingtoneService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        // A missing type extra means ringtone, and any value other than alarm or notification is
        // also named "ringtone" in the messages.
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        String typeName = getString(type == RingtoneManager.TYPE_ALARM ? R.string.alarm_sound
                : type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound : R.string.ringtone);
        boolean set = false;
        try {
            // The null check short-circuits, so a missing item never reaches setSound. An
            // IOException leaves set false and is reported as a failure.
            set = item != null && setSound(item, intent.getStringExtra(AUDIO_FOLDER), type);
        } catch (IOException e) {
            // reported below
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(set ? ACTION_RINGTONE_SET : ACTION_ERROR));
        // item.title is read only when set is true, which implies item was non-null.
        final String message = set ? getString(R.string.sound_set, typeName, item.title) : getString(R.string.unable_to_set_sound, typeName);
        // onHandleIntent runs off the main thread, so the toast must be posted to the main looper.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
            }
        });
    }

    private boolean setSound(AudioItem item, String folder, int type) throws IOException {
        String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
        // The copy keeps the track's file name, e.g. a uri of "tones/bell.mp3" gives "bell.mp3".
        String name = Uri.parse(item.uri).getLastPathSegment();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        String selection;
        String[] args;
        // From API 29 a row is placed by display name and a relative path with a trailing slash.
        // Older releases use the absolute file path in DATA, so the public folder is created
        // first.
        if (Build.VERSION.SDK_INT >= 29) {
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
            selection = MediaStore.MediaColumns.DISPLAY_NAME + "=? AND " + MediaStore.MediaColumns.RELATIVE_PATH + "=?";
            args = new String[]{name, directory + "/"};
        } else {
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            dir.mkdirs();
            String path = new File(dir, name).getAbsolutePath();
            values.put(MediaStore.MediaColumns.DATA, path);
            selection = MediaStore.MediaColumns.DATA + "=?";
            args = new String[]{path};
        }

        // The same track set before is replaced
        Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        Uri uri = null;
        // The query matches by the same name and folder that the row is given. Reusing the first
        // match means setting the same track again updates its row instead of adding a duplicate.
        Cursor cursor = getContentResolver().query(table, new String[]{MediaStore.MediaColumns._ID}, selection, args, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                uri = ContentUris.withAppendedId(table, cursor.getLong(0));
            }
            cursor.close();
        }
        if (uri != null) {
            getContentResolver().update(uri, values, null, null);
        } else {
            uri = getContentResolver().insert(table, values);
        }
        // If the insert returns null, no file is written and the request fails.
        if (uri == null) {
            return false;
        }

        // Asset tracks are opened under the given assets folder. Any other uri is opened as a URL,
        // a network read on this worker thread.
        InputStream in = item.isAsset() ? getAssets().open(folder + "/" + item.uri) : new URL(item.uri).openStream();
        try {
            OutputStream out = getContentResolver().openOutputStream(uri, "w");
            try {
                byte[] buffer = new byte[8192];
                // Copying stops as soon as read returns zero or -1.
                for (int read; (read = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, read);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
        // The default is changed only after the whole file has been written, so the sound never
        // points at a partly written copy.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        return true;
    }
}
