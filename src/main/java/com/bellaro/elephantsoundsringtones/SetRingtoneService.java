/*
 * Runs on IntentService's worker thread, one intent at a time. Each intent names an AudioItem, its
 * asset folder and a RingtoneManager type. The sound is copied into a new MediaStore audio row
 * flagged for that type, and that row then becomes the system default. The result is a local
 * broadcast whose action becomes RINGTONE_SET only after every step succeeds.
 */
package com.bellaro.elephantsoundsringtones;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes a sound the default ringtone, notification or alarm sound: adds a copy of it (an asset
 * under the playlist's folder, or a file) to MediaStore in the shared folder of that type and sets
 * it as the default. Broadcasts RINGTONE_SET, or ERROR when it cannot.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.bellaro.elephantsoundsringtones.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // Without a type extra, the sound becomes the ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Starts as ERROR, so any exception thrown below leaves the failure action in place.
        String action = PREFIX + "ERROR";
        try {
            // Assets resolve under the folder when one is given, so folder "sounds" and uri
            // "a.mp3" open "sounds/a.mp3"; other items are read as file paths.
            InputStream in = item.isAsset() ? getAssets().open(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri)
                    : new FileInputStream(item.uri);
            // Any type other than ringtone or notification, alarm included, goes to the alarms
            // folder.
            String directory = type == RingtoneManager.TYPE_RINGTONE ? Environment.DIRECTORY_RINGTONES
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_ALARMS;
            ContentValues values = new ContentValues();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // MediaStore makes the file in the shared folder itself
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, item.fileName);
            } else {
                // Before Android 10 the row names an absolute path, so the public folder is
                // created first.
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                dir.mkdirs();
                values.put(MediaStore.MediaColumns.DATA, new File(dir, item.fileName).getAbsolutePath());
            }
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // The MIME type comes from the file name's extension, so "bell.mp3" gives
            // "audio/mpeg"; an unknown extension gives null.
            values.put(MediaStore.MediaColumns.MIME_TYPE,
                    MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(item.fileName)));
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            // The new row's uri is where the bytes are written and what becomes the default.
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            OutputStream out = getContentResolver().openOutputStream(uri);
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            in.close();
            out.close();
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            action = PREFIX + "RINGTONE_SET";
        } catch (Exception e) {
            e.printStackTrace();
        }
        // LocalBroadcastManager delivers only to receivers registered with it in this process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
    }
}
