package com.ixlerel.dev552575.app750368;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map that AudioCacheService registered under FILENAME to that file in the app's files
 * folder and answers SAVED, or CANCELLED or ERROR, with the request's extras.
 */
public class AudioCacheSaver extends IntentService {
    /** Set when the service is stopped, so a save not yet written is answered with CANCELLED. */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        showNotification(this);
        String filename = intent.getStringExtra("com.ixlerel.dev552575.app750368.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        String answer = "ERROR";
        if (cancelled) {
            answer = "CANCELLED";
        } else if (null != cache) {
            try {
                write(this, filename, cache);
                answer = "SAVED";
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent("com.ixlerel.dev552575.app750368.AudioCacheSaver.broadcast." + answer);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * AudioCacheService starts the saver and the updater as foreground services, which must show a
     * notification at once. It goes to the channel AudioCacheService creates.
     */
    static void showNotification(Service service) {
        service.startForeground(1, new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.app_name))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build());
    }

    /** Writes the items, eldest first, as a JSON array to the file in the app's files folder. */
    static void write(Context context, String filename, AudioCacheMap cache) throws IOException, JSONException {
        JSONArray array = new JSONArray();
        for (CacheItem item : cache.getItems()) {
            JSONObject object = new JSONObject();
            object.put("fileName", item.fileName);
            object.put("path", item.path);
            object.put("state", item.state.name());
            object.put("cached", item.cached);
            object.put("progress", item.progress);
            array.put(object);
        }
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(array.toString().getBytes("UTF-8"));
        }
    }
}
