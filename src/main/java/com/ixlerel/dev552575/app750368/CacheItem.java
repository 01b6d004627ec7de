package com.ixlerel.dev552575.app750368;

/**
 * One track in the audio cache, kept under its source URI.
 */
public class CacheItem {
    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /** The source URI the item is kept under. */
    public String fileName;
    /** The local file the track is downloaded to, empty until a download is queued. */
    public String path = "";
    public CacheState state = CacheState.NONE;
    /** True while the local file holds the whole track. */
    public boolean cached;
    public int progress;

    CacheItem(String fileName) {
        this.fileName = fileName;
    }

    public static CacheItem empty() {
        return new CacheItem("");
    }
}
