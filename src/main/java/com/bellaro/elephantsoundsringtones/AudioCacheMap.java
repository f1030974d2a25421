/*
 * Insertion-ordered map from a track uri to its CacheItem. Setters go through item(), which
 * creates missing entries, while getters fall back to CacheItem.empty() and never add one. After
 * each insertion removeEldestEntry enforces the capacity, deletes an evicted downloaded item's
 * file through FileDeleter and reports the result to deleteListener. Paths are built from the
 * stored file name under one audio_cache directory.
 */
package com.bellaro.elephantsoundsringtones;

import android.app.ActivityThread;
import android.webkit.URLUtil;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Cache items keyed by their source uri, saved whole by AudioCacheSaver. Beyond capacity the
 * oldest entry is dropped and its downloaded file deleted. The listeners are not saved.
 */
public class AudioCacheMap extends LinkedHashMap<String, CacheItem> {
    interface ItemDeleteListener {
        void onItemDeleted(String key, String file, boolean deleted);
    }

    /**
     * With capacity 0 every put is followed by eviction, so EMPTY holds no entry once a put
     * returns.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * This field is serialized with the map, so a map read back keeps the capacity it was saved
     * with.
     */
    private final int capacity;
    /**
     * Null after deserialization until set again, which is why each use checks for null.
     */
    transient ItemDeleteListener deleteListener;
    transient AudioCacheListener.StatusListener statusListener;

    AudioCacheMap(int capacity, ItemDeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
        // Called by put after an insertion; with capacity 2 and a third key added, size 3 > 2 and
        // the first-inserted entry goes. Insertion order means reading or updating an item never
        // makes it newer.
        if (size() <= capacity) {
            return false;
        }
        if (eldest.getValue().downloaded) {
            // Key and path are captured now because once true is returned the entry is gone, and
            // getPath would then find no file name.
            final String key = eldest.getKey();
            final String path = getPath(key);
            new FileDeleter(new FileDeleter.DeleteCallback() {
                @Override
                public void onDeleted(boolean deleted) {
                    if (null != deleteListener) {
                        deleteListener.onItemDeleted(key, path, deleted);
                    }
                }
            }).execute(path);
        }
        return true;
    }

    /**
     * The item stored under key, added first when missing.
     */
    private CacheItem item(String key) {
        // A setter on an unknown key creates its entry here, and that put can evict the eldest
        // entry.
        CacheItem item = get(key);
        if (null == item) {
            item = new CacheItem();
            put(key, item);
        }
        return item;
    }

    final CacheItem getItem(String key) {
        CacheItem item = get(key);
        // Reads never add an entry: an unknown key yields CacheItem.empty().
        return null != item ? item : CacheItem.empty();
    }

    final boolean contains(String key) {
        return containsKey(key);
    }

    final boolean isCached(String key) {
        return getItem(key).downloaded;
    }

    final void setCached(String key, boolean cached) {
        item(key).downloaded = cached;
    }

    final CacheItem.CacheItemStatus getStatus(String key) {
        return getItem(key).status;
    }

    /**
     * Every call is passed to statusListener, even when the status stays the same.
     */
    final void setStatus(String key, CacheItem.CacheItemStatus status) {
        item(key).status = status;
        if (null != statusListener) {
            statusListener.onStatusChanged(key, status);
        }
    }

    final void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    final void setProgressAndStatus(String key, int progress, CacheItem.CacheItemStatus status) {
        setProgress(key, progress);
        setStatus(key, status);
    }

    final String getFileName(String key) {
        return getItem(key).localFileName;
    }

    final void setFileName(String key, String fileName) {
        item(key).localFileName = fileName;
    }

    /**
     * A name for a new download of key, unique by its time prefix, e.g. "1700000000000_a.ogg".
     */
    final String newFileName(String key) {
        return System.currentTimeMillis() + "_" + URLUtil.guessFileName(key, null, null);
    }

    /**
     * The item's file in the cache directory; empty when it has no file name.
     */
    final String getPath(String key) {
        final String name = getFileName(key);
        // Returns an empty path rather than the bare directory when the item has no file name.
        return name.length() > 0 ? new File(getDirectory(), name).getPath() : "";
    }

    /**
     * "audio_cache" in the app's files directory, shared by every map.
     */
    final String getDirectory() {
        // Takes the process's Application instead of a passed Context, so a map read back from a
        // file needs no context.
        return new File(ActivityThread.currentApplication().getFilesDir(), "audio_cache").getPath();
    }

    /**
     * Entries of other replace those held here.
     */
    final void merge(AudioCacheMap other) {
        // putAll goes through put, so merging can evict this map's eldest entries; a key already
        // present keeps its position but takes other's item.
        putAll(other);
    }
}
