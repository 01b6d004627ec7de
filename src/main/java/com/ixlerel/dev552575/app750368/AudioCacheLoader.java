package com.ixlerel.dev552575.app750368;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.ixlerel.dev552575.app750368.CacheItem.CacheState;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache file named by FILENAME from the app's files folder, registers the map under that
 * name with AudioCacheService.putCache and answers LOADED, or FILE_NOT_FOUND, CANCELLED or ERROR.
 * Each answer carries the request's extras, MERGE_AND_DELETE included.
 */
public class AudioCacheLoader extends IntentService {
    /** Set when the service is stopped, so a load still running is answered with CANCELLED. */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.ixlerel.dev552575.app750368.extra.FILENAME");
        File file = getFileStreamPath(filename);
        String answer = "ERROR";
        if (!file.exists()) {
            answer = "FILE_NOT_FOUND";
        } else {
            try {
                AudioCacheMap cache = read(file);
                if (cancelled) {
                    answer = "CANCELLED";
                } else {
                    AudioCacheService.putCache(filename, cache);
                    answer = "LOADED";
                }
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent("com.ixlerel.dev552575.app750368.AudioCacheLoader.broadcast." + answer);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /** A map of the items in a cache file written by AudioCacheSaver.write. */
    static AudioCacheMap read(File file) throws IOException, JSONException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int count; (count = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, count);
            }
        }
        JSONArray array = new JSONArray(bytes.toString("UTF-8"));
        AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            String fromUri = object.getString("fileName");
            cache.setPath(fromUri, object.getString("path"));
            cache.setDownloaded(fromUri, object.getBoolean("cached"));
            cache.setProgress(fromUri, object.getInt("progress"), CacheState.valueOf(object.getString("state")));
        }
        return cache;
    }
}
