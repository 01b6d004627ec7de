package com.ixlerel.dev552575.app750368;

import com.ixlerel.dev552575.app750368.CacheItem.CacheState;

/**
 * Told by an AudioCacheMap when the status of one of its items changes.
 */
public interface StatusListener {
    void onStatusChanged(String fromUri, CacheState status);
}
