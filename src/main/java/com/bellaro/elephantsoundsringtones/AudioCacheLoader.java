/*
 * IntentService that deserializes a saved AudioCacheMap on its worker thread, registers it with
 * AudioCacheService, and reports the outcome through AudioCacheSaver.send. A read that finishes
 * after onDestroy is not registered.
 */
package com.bellaro.elephantsoundsringtones;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.ObjectInputStream;

/**
 * Reads the app file EXTRA_FILENAME and registers its map under that name. The answer echoes the
 * request's extras, EXTRA_MERGE_AND_DELETE included.
 */
public class AudioCacheLoader extends IntentService {
    /**
     * Set in onDestroy on the main thread and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        // Stays CANCELLED only when the read succeeded but the service was destroyed meanwhile.
        String outcome = "CANCELLED";
        try {
            AudioCacheMap map = read(this, filename);
            if (!cancelled) {
                AudioCacheService.registerCache(filename, map);
                outcome = "LOADED";
            }
        } catch (FileNotFoundException e) {
            // A missing file gets its own outcome; any other failure, such as the read object not
            // being an AudioCacheMap, becomes ERROR.
            outcome = "FILE_NOT_FOUND";
        } catch (Exception e) {
            outcome = "ERROR";
        }
        // send builds the action from this class's name, so loader outcomes never look like saver
        // outcomes.
        AudioCacheSaver.send(this, intent, outcome);
    }

    static AudioCacheMap read(Context context, String filename) throws Exception {
        ObjectInputStream in = new ObjectInputStream(context.openFileInput(filename));
        try {
            // The cast fails with ClassCastException when the file holds another type, and that
            // reaches the ERROR branch of the caller.
            return (AudioCacheMap) in.readObject();
        } finally {
            in.close();
        }
    }
}
