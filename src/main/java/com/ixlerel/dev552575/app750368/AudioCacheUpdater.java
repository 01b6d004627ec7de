package com.ixlerel.dev552575.app750368;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.ixlerel.dev552575.app750368.CacheItem.CacheState;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED records a finished download, KEY fetched to PATH, in the cache file
 * AUDIO_CACHE_FILENAME that is not the current one: in its registered map when AudioCacheService
 * still holds one, else in the items read from the file. The file is written again and the
 * answer is SAVED, or CANCELLED or ERROR, with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {
    /** Set when the service is stopped, so an update not yet written is answered with CANCELLED. */
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioCacheSaver.showNotification(this);
        String filename = intent.getStringExtra("com.ixlerel.dev552575.app750368.extra.AUDIO_CACHE_FILENAME");
        String fromUri = intent.getStringExtra("com.ixlerel.dev552575.app750368.extra.KEY");
        String toPath = intent.getStringExtra("com.ixlerel.dev552575.app750368.extra.PATH");
        String answer = "ERROR";
        try {
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (null == cache) {
                File file = getFileStreamPath(filename);
                cache = file.exists() ? AudioCacheLoader.read(file)
                        : new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            }
            cache.setPath(fromUri, toPath);
            cache.setDownloaded(fromUri, true);
            cache.setStatus(fromUri, CacheState.DOWNLOADED);
            if (cancelled) {
                answer = "CANCELLED";
            } else {
                AudioCacheSaver.write(this, filename, cache);
                answer = "SAVED";
            }
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
        Intent broadcast = new Intent("com.ixlerel.dev552575.app750368.AudioCacheUpdater.broadcast." + answer);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
