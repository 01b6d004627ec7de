/*
 * Declares the cache calls a client makes, each keyed by a track's source URI (apart from the
 * directory and file-name calls): starting and cancelling downloads, looking up items and their
 * paths, switching or merging cache files, and setting an item's status and progress.
 */
package com.ixlerel.dev552575.app750368;

import android.app.PendingIntent;

import com.ixlerel.dev552575.app750368.CacheItem.CacheState;

/**
 * What a bound client can ask of the audio cache.
 */
public interface AudioCacheApi {
    void setItemPersistent(String fromUri, boolean persistent);

    String getCacheDirectory();

    boolean downloadFile(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean downloadFile(String fromUri);

    void cancelDownload(String fromUri);

    boolean hasItem(String fromUri);

    CacheItem getCacheItem(String fromUri);

    boolean isCached(String fromUri);

    String getCachedPath(String fromUri);

    String getItemPath(String fromUri);

    void setCurrentFile(String filename);

    void mergeAndDeleteCache(String filename);

    boolean deleteFile(String fromUri);

    void setItemStatus(String fromUri, CacheState status);

    void setItemProgress(String fromUri, int percentProgress);

    /**
     * Progress and status in one call; AudioCacheMap's matching method stores the percent and
     * tells its statusListener only when the status actually changes.
     */
    void setItemProgressStatus(String fromUri, int percentProgress, CacheState status);
}
