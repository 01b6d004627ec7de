package com.ixlerel.dev552575.app750368;

import android.os.Environment;

/**
 * The cache settings. The app has no settings screen, so caching and the automatic download of
 * queued tracks are always on. Downloads also need the external storage that holds the cache
 * folder to be mounted.
 */
public class CachePreferences {
    public static boolean isCacheEnabled() {
        return true;
    }

    public static boolean isAutoCacheEnabled() {
        return true;
    }

    public static boolean isDownloadAllowed() {
        return isCacheEnabled() && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
