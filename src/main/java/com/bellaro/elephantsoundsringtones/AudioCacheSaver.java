/*
 * Foreground IntentService that serializes the AudioCacheMap registered under the requested file
 * name and broadcasts SAVED, CANCELLED or ERROR. Its static write and send are also used by
 * AudioCacheLoader and AudioCacheUpdater. Because send uses the running class's name, each of
 * these services broadcasts its own actions.
 */
package com.bellaro.elephantsoundsringtones;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Writes the map registered under EXTRA_FILENAME (AudioCacheService.getCache) to that app file.
 * A save that ends after the service was stopped reports CANCELLED, so it is saved again later.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * Set in onDestroy and checked only after the write, to tell apart a save that outlived the
     * service.
     */
    volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started through startForegroundService, so it must enter the foreground.
        startForeground(1, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync).build());
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        final AudioCacheMap map = AudioCacheService.getCache(filename);
        try {
            // A missing map is turned into an exception so that it reports ERROR, the same as a
            // failed write.
            if (null == map) throw new IOException("No cache for " + filename);
            write(this, filename, map);
            send(this, intent, cancelled ? "CANCELLED" : "SAVED");
        } catch (Exception e) {
            send(this, intent, "ERROR");
        }
    }

    static void write(Context context, String filename, AudioCacheMap map) throws IOException {
        // MODE_PRIVATE replaces the file's contents, so each save holds the whole map and nothing
        // from earlier writes.
        ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(filename, MODE_PRIVATE));
        try {
            out.writeObject(map);
        } finally {
            out.close();
        }
    }

    /**
     * Broadcasts the service class's ".broadcast." outcome with the request's extras.
     */
    static void send(Context service, Intent request, String outcome) {
        // For example, AudioCacheSaver sends its full class name followed by ".broadcast.SAVED";
        // putExtras copies the request's extras so the receiver knows which file was meant.
        LocalBroadcastManager.getInstance(service).sendBroadcast(
                new Intent(service.getClass().getName() + ".broadcast." + outcome)
                        .addCategory(Intent.CATEGORY_DEFAULT).putExtras(request));
    }
}
