/*
 * Namespace for cache callbacks; StatusListener receives every status set through
 * AudioCacheMap.setStatus.
 */
package com.bellaro.elephantsoundsringtones;

public interface AudioCacheListener {
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheItemStatus status);
    }
}
