/*
 * Holds one cached sound's state as plain public fields that callers set directly; being
 * Serializable, an item can be written out together with its status and progress.
 */
package com.bellaro.elephantsoundsringtones;

import java.io.Serializable;

/**
 * One entry of an AudioCacheMap: the cached file's name in the cache directory, whether it is
 * downloaded, and the item's status and download progress.
 */
public class CacheItem implements Serializable {
    public enum CacheItemStatus {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public boolean downloaded;
    public CacheItemStatus status = CacheItemStatus.NONE;
    public String localFileName = "";
    public int progress;

    /**
     * A new item with no file, status NONE; given for keys the map does not hold.
     */
    public static CacheItem empty() {
        // A fresh object on each call, so changing one empty item leaves the others untouched.
        return new CacheItem();
    }
}
