package com.ixlerel.dev552575.app750368;

import android.os.Environment;
import android.webkit.URLUtil;

import com.ixlerel.dev552575.app750368.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache items of one cache file, keyed by source URI and held in least recently used order.
 * When more than maxSize items are held, the eldest is dropped and its downloaded file deleted;
 * deleteListener hears how that went. statusListener hears every status change. The methods are
 * synchronized, because the cache services read and write a map on their worker threads.
 */
public class AudioCacheMap {
    public interface OnDeleteListener {
        void onDelete(String fromUri, String toPath, boolean deleted);
    }

    /** Holds nothing: with a size of 0 every item put in is dropped at once. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public volatile OnDeleteListener deleteListener;
    public volatile StatusListener statusListener;
    private final Map<String, CacheItem> items;

    public AudioCacheMap(final int maxSize, OnDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= maxSize) {
                    return false;
                }
                final CacheItem item = eldest.getValue();
                if (item.cached && item.path.length() > 0) {
                    new FileDeleteTask(success -> {
                        OnDeleteListener listener = AudioCacheMap.this.deleteListener;
                        if (null != listener) {
                            listener.onDelete(item.fileName, item.path, success);
                        }
                    }).execute(item.path);
                }
                return true;
            }
        };
    }

    /** The cache folder, in the app's folder on external storage. */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.ixlerel.dev552575.app750368/files/audio").getAbsolutePath();
    }

    /** A file in the cache folder for the URI, named by the URI's hash and its last path segment. */
    public String createPath(String fromUri) {
        String name = Integer.toHexString(fromUri.hashCode()) + "_" + URLUtil.guessFileName(fromUri, null, null);
        return new File(getDirectory(), name).getAbsolutePath();
    }

    private CacheItem obtain(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (null == item) {
            item = new CacheItem(fromUri);
            items.put(fromUri, item);
        }
        return item;
    }

    public synchronized boolean hasItem(String fromUri) {
        return items.containsKey(fromUri);
    }

    /** The item, or an empty one when the URI has none. */
    public synchronized CacheItem getItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        return null != item ? item : CacheItem.empty();
    }

    public synchronized boolean isCached(String fromUri) {
        CacheItem item = items.get(fromUri);
        return null != item && item.cached;
    }

    /** The path recorded for the item, whether or not its file is complete; empty when none. */
    public synchronized String getItemPath(String fromUri) {
        CacheItem item = items.get(fromUri);
        return null != item ? item.path : "";
    }

    /** Where the item's file is kept in the cache folder. */
    public String getCachedPath(String fromUri) {
        return getItemPath(fromUri);
    }

    public synchronized CacheState getStatus(String fromUri) {
        CacheItem item = items.get(fromUri);
        return null != item ? item.state : CacheState.NONE;
    }

    public synchronized void setPath(String fromUri, String toPath) {
        obtain(fromUri).path = toPath;
    }

    /** Sets whether the item's file is complete. */
    public synchronized void setDownloaded(String fromUri, boolean downloaded) {
        obtain(fromUri).cached = downloaded;
    }

    public synchronized void setProgress(String fromUri, int percentProgress) {
        obtain(fromUri).progress = percentProgress;
    }

    public void setProgress(String fromUri, int percentProgress, CacheState status) {
        setProgress(fromUri, percentProgress);
        setStatus(fromUri, status);
    }

    /** Tells statusListener when the status really changes, outside the lock. */
    public void setStatus(String fromUri, CacheState status) {
        synchronized (this) {
            CacheItem item = obtain(fromUri);
            if (item.state == status) {
                return;
            }
            item.state = status;
        }
        StatusListener listener = statusListener;
        if (null != listener) {
            listener.onStatusChanged(fromUri, status);
        }
    }

    /** Takes in every item of the other map; an item of the other map wins over one held here. */
    public void merge(AudioCacheMap other) {
        List<CacheItem> others = other.getItems();
        synchronized (this) {
            for (CacheItem item : others) {
                items.put(item.fileName, item);
            }
        }
    }

    /** A copy of the items, eldest first, for writing the map to its cache file. */
    synchronized List<CacheItem> getItems() {
        return new ArrayList<>(items.values());
    }
}
