/*
 * Extends AudioCacheSaver to mark one key as downloaded and then save the whole map, reusing its
 * foreground start, cancel flag, write and send.
 */
package com.bellaro.elephantsoundsringtones;

import android.content.Intent;

import java.io.File;

/**
 * SET_DOWNLOADED: records EXTRA_KEY as downloaded to EXTRA_PATH in the cache file
 * EXTRA_AUDIO_CACHE_FILENAME (its registered map, else the file, else a new map) and saves it.
 */
public class AudioCacheUpdater extends AudioCacheSaver {
    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
        final String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
        try {
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (null == map) {
                // The registered in-memory map comes first, so changes made there are kept;
                // otherwise the saved file is read, and when neither exists a new default-size map
                // is made, without listeners.
                map = getFileStreamPath(filename).exists() ? AudioCacheLoader.read(this, filename)
                        : new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            }
            // Only the file's name is stored; getPath later joins it to the cache directory.
            map.setFileName(key, new File(intent.getStringExtra(AudioCacheService.EXTRA_PATH)).getName());
            map.setCached(key, true);
            // On a registered map this also notifies its statusListener, if one is set.
            map.setStatus(key, CacheItem.CacheItemStatus.DOWNLOADED);
            write(this, filename, map);
            send(this, intent, cancelled ? "CANCELLED" : "SAVED");
        } catch (Exception e) {
            send(this, intent, "ERROR");
        }
    }
}
