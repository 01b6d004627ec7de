/*
 * Keeps one in-memory audio cache map for the currently selected cache file. It drives separate
 * download, save, load and update services through intents, and reacts to their local broadcasts
 * by updating item states, the download notification and its own AudioCache broadcasts. The
 * current map, currentFilename and the static cacheMaps registry are shared by all of these paths;
 * startSaving registers a map in cacheMaps before passing only its filename to the saver.
 * savingFilename and loaderFilename hold the save and load in flight, so repeated requests for the
 * same file are ignored until a result arrives. activeDownloads and pendingDownloads track running
 * downloads; when the count drops to zero, the service saves if lastChangeTime is newer than
 * lastSaveTime and leaves the foreground.
 */
package com.ixlerel.dev552575.app750368;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.ixlerel.dev552575.app750368.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The AudioCacheApi query and setter methods delegate to audioCache and fall back to an empty
 * default when it is null, which is its value after onDestroy.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Raised once for each foreground notification posted by downloadFile and lowered when a
     * tracked download ends through a downloaded, cancelled or error broadcast. It is clamped at
     * zero, and reaching zero triggers saveIfChanged and stopForeground.
     */
    private int activeDownloads;
    /**
     * URIs of downloads that downloadFile started or that FileDownloader reported as downloading.
     * Created lazily and set back to null once emptied, so null and empty both mean none;
     * downloadFile returns true early for a URI found here, so no second request starts.
     */
    private Set<String> pendingDownloads;
    /**
     * Cache file that audioCache belongs to; empty means none selected yet. It is sent as
     * AUDIO_CACHE_FILENAME with each download and cancel, so replies can be matched back to the
     * map that asked.
     */
    private String currentFilename = "";
    /**
     * The statusListener and the loader handlers set lastChangeTime; lastSaveTime takes
     * saveStartTime when the saver confirms. Example: a change at 1000, a save started at 2000, a
     * change at 2500 and confirmation at 3000 leave lastSaveTime at 2000, which is below 2500, so
     * the cache still counts as changed.
     */
    private long lastSaveTime, lastChangeTime, saveStartTime;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * savingFilename and loaderFilename name the save and the load in flight and go back to "" on
     * any result; pendingFilename names a file to load once the running save reports any outcome,
     * and is cleared when that load starts.
     */
    private String savingFilename, loaderFilename, pendingFilename = "";
    /**
     * Optional second receiver of each status change, called after the STATUS_CHANGE broadcast;
     * while null, only the broadcast is sent.
     */
    private StatusListener externalListener;
    /**
     * Assigned in onCreate; the receiver registrations and every broadcast helper in this class go
     * through it.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Static, so maps stay reachable by filename across service instances and by the services that
     * are handed only a filename. Created on first putCache as a ConcurrentHashMap.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Attached to each map this service creates or adopts; turns a delete outcome reported by the
     * map into a DELETED broadcast, or an ERROR broadcast with a formatted unable-to-delete
     * message.
     */
    private AudioCacheMap.OnDeleteListener deleteListener = (fromUri, toPath, deleted) -> {
        if (deleted) {
            broadcastDeleted(fromUri, toPath);
        } else {
            broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
        }
    };
    /**
     * Created at field initialisation with the static default size; onCreate replaces it when it
     * is null or the EMPTY sentinel.
     */
    private AudioCacheMap audioCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
    /**
     * Stamping lastChangeTime first marks the cache as changed for saveIfChanged; the
     * STATUS_CHANGE broadcast carries the enum name of the status and the filename reported by the
     * map.
     */
    private StatusListener statusListener = (filename, status) -> {
        lastChangeTime = System.currentTimeMillis();

        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev552575.app750368.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev552575.app750368.extra.STATUS", status.name());
        intent.putExtra("com.ixlerel.dev552575.app750368.extra.FILE", filename);
        broadcastManager.sendBroadcast(intent);

        if (null != externalListener) {
            externalListener.onStatusChanged(filename, status);
        }
    };

    /**
     * Size passed to each AudioCacheMap constructed in this class; static so the field initialiser
     * above can call it.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    public AudioCacheService() {
    }

    /**
     * Each call increments activeDownloads, and every call uses the same notification id, so later
     * downloads replace the one notification instead of adding more; PROGRESS updates reuse that
     * id too.
     */
    private void showForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Null or empty filenames are ignored, a null cache removes the entry, and the registry is
     * created on first use.
     */
    public static void putCache(String filename, AudioCacheMap cache) {
        if (null != filename && filename.length() > 0) {
            if (null == cacheMaps) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (null != cacheMaps) {
                if (null != cache) {
                    cacheMaps.put(filename, cache);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty filename, an unknown filename, or when nothing has been
     * registered yet.
     */
    public static AudioCacheMap getCache(String filename) {
        AudioCacheMap cache = null;
        if (null != filename && filename.length() > 0) {
            if (null != cacheMaps) {
                cache = cacheMaps.get(filename);
            }
        }
        return cache;
    }

    /**
     * Writes a notfound_ flag for the file into private preferences; mergeAndDeleteCache reads it
     * and skips flagged files, so a merged or missing file is not requested again. apply() writes
     * in the background.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (null != sharedPreferences) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (null != editor) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Ignored while a save of the same filename is in flight; a save of another name overwrites
     * savingFilename, so only the latest save's result is matched by AudioCacheSaverReceiver. The
     * map is registered and saveStartTime taken before the saver is started.
     */
    private void startSaving(String filename, AudioCacheMap cache) {
        if (null != filename && filename.length() > 0 && null != cache && !filename.equals(savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            putCache(filename, cache);
            intent.putExtra("com.ixlerel.dev552575.app750368.extra.FILENAME", filename);
            savingFilename = filename;
            saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * When no map is registered for filename, the current map (merge set) or a new one is
     * registered under it and the file is loaded asynchronously; the LOADED broadcast then calls
     * back here with merge set. When a map is registered, it gets this service's listeners,
     * absorbs the current map if merge is set, and becomes current.
     */
    private void switchCache(String filename, boolean merge) {
        AudioCacheMap cache = getCache(filename);
        if (null == cache) {
            // With merge set, the outgoing map itself becomes the new file's map, so its items stay.
            audioCache = merge && null != audioCache ? audioCache : new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            // Gives the map this service's status handling, so its changes mark the cache as
            // changed and are broadcast.
            audioCache.statusListener = statusListener;

            putCache(filename, audioCache);
            // The load finishes later; AudioCacheLoaderReceiver handles the result and only acts
            // on it while filename is still current.
            loadCacheFile(filename);
        } else {
            cache.deleteListener = deleteListener;
            cache.statusListener = statusListener;

            // The identity check keeps a map from being merged into itself, which is the case when
            // LOADED comes back for the map registered here before the load.
            if (merge && null != audioCache && cache != audioCache) {
                cache.merge(audioCache);
            }

            audioCache = cache;
        }

        // Updated in both branches, so a LOADED reply for this filename is then accepted by the
        // loader receiver.
        currentFilename = filename;
    }

    /**
     * Saves the current map under currentFilename only when something changed after the last
     * confirmed save start; called when tracked downloads reach zero and from onDestroy.
     */
    private void saveIfChanged() {
        if (hasChangedSinceSave()) {
            startSaving(currentFilename, audioCache);
        }
    }

    /**
     * Saves the current map under the given name regardless of change times, subject only to the
     * checks in startSaving.
     */
    private void saveCache(String filename) {
        startSaving(filename, audioCache);
    }

    /**
     * Refuses a null or empty name or a second load of the name already loading; loaderFilename is
     * cleared by the loader receiver on LOADED for the current file, CANCELLED, FILE_NOT_FOUND and
     * ERROR.
     */
    final void loadCacheFile(String filename) {
        if (null != filename && filename.length() > 0 && !filename.equals(loaderFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.ixlerel.dev552575.app750368.extra.FILENAME", filename);
            loaderFilename = filename;
            // Started with startService, whereas the saver and the updater are started with
            // startForegroundService.
            startService(intent);

            if (filename.equals(pendingFilename)) {
                pendingFilename = "";
            }
        }
    }

    /**
     * Sent by downloadFile instead of starting a download when the item is cached and its file
     * exists.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev552575.app750368.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev552575.app750368.extra.FROM_URI", fromUri);
        intent.putExtra("com.ixlerel.dev552575.app750368.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Uses the same downloaded flag that the DOWNLOADED handler sets to true and deleteFile
     * clears.
     */
    @Override
    public void setItemPersistent(String fromUri, boolean persistent) {
        if (null != audioCache) {
            audioCache.setDownloaded(fromUri, persistent);
        }
    }

    /**
     * The broadcast helpers below share one pattern: an AudioCache action, the default category
     * and the URI, path or filename extras, sent only inside the process through broadcastManager.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev552575.app750368.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev552575.app750368.extra.FROM_URI", fromUri);
        intent.putExtra("com.ixlerel.dev552575.app750368.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev552575.app750368.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev552575.app750368.extra.FROM_URI", fromUri);
        intent.putExtra("com.ixlerel.dev552575.app750368.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev552575.app750368.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev552575.app750368.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev552575.app750368.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev552575.app750368.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries an empty FILE extra and no ERROR_MESSAGE, so receivers of the ERROR action must
     * accept both this form and the one sent by broadcastErrorMessage.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev552575.app750368.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev552575.app750368.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String file, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev552575.app750368.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev552575.app750368.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.ixlerel.dev552575.app750368.extra.FILE", file);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Strict comparison, and both times start at 0, so a new service counts as unchanged until a
     * status change or a load sets lastChangeTime.
     */
    private boolean hasChangedSinceSave() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built once and reused by the foreground notification and every PROGRESS update, so content
     * text and progress set on it persist until overwritten. The channel id matches the channel
     * created in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (null == notificationBuilder) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder built around this service, through which clients call
        // the AudioCacheApi methods.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must come first, because the receiver registrations below and every broadcast sent by
        // this service use it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Android O and later require the channel before a notification is posted on it; low
        // importance, no badge, lights or vibration, and hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String title = getString(R.string.audio_manager_notification_channel);
            NotificationChannel channel = new NotificationChannel("audio_cache", title,
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a null map or the EMPTY sentinel with a real one, so API calls made after
        // creation have a map to write to.
        if (null == audioCache || audioCache == AudioCacheMap.EMPTY) {
            audioCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
        }
        audioCache.statusListener = statusListener;

        // Each receiver is registered only when its field is null; onDestroy unregisters and
        // clears it again, so a later onCreate registers it afresh.
        if (null == downloaderReceiver) {
            IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev552575.app750368.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.ixlerel.dev552575.app750368.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.ixlerel.dev552575.app750368.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.ixlerel.dev552575.app750368.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.ixlerel.dev552575.app750368.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        if (null == saverReceiver) {
            IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev552575.app750368.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.ixlerel.dev552575.app750368.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.ixlerel.dev552575.app750368.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                // Resetting the in-flight name on registration keeps a name left from an earlier
                // instance from blocking new saves.
                savingFilename = "";
            }
        }

        if (null == loaderReceiver) {
            IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev552575.app750368.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.ixlerel.dev552575.app750368.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.ixlerel.dev552575.app750368.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.ixlerel.dev552575.app750368.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                // Same reset for loads, so loadCacheFile is not refused for a stale name.
                loaderFilename = "";
            }
        }

        // Receives the results of the AudioCacheUpdater runs that record downloads for cache files
        // other than the current one.
        if (null == updaterReceiver) {
            IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev552575.app750368.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.ixlerel.dev552575.app750368.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.ixlerel.dev552575.app750368.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first so no replies reach a dying service, then the cache is
        // saved, then the map is detached; saveIfChanged must run before audioCache becomes null
        // because startSaving reads it.
        if (null != downloaderReceiver) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (null != saverReceiver) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (null != loaderReceiver) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loaderFilename = "";
        }

        if (null != updaterReceiver) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        if (null != audioCache) {
            // The map may stay in the static cacheMaps after this service ends, so its listeners
            // are cleared to stop it calling into this instance.
            audioCache.statusListener = null;
            audioCache.deleteListener = null;
        }
        // After this, the API methods return their empty defaults and the setters do nothing.
        audioCache = null;

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START and SET_ITEM are accepted but do nothing here; START still creates the service and
        // runs onCreate if it is not running.
        final String action = intent.getAction();
        if (action.equals("com.ixlerel.dev552575.app750368.AudioCache.action.START")) {
        } else if (action.equals("com.ixlerel.dev552575.app750368.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.ixlerel.dev552575.app750368.extra.FILENAME");
            // A missing or empty FILENAME falls back to currentFilename; if both are empty,
            // startSaving ignores the request.
            if ((null == filename || filename.length() == 0)
                    && null != currentFilename && currentFilename.length() > 0) {
                filename = currentFilename;
            }

            boolean onlyIfChanged = intent.getBooleanExtra("com.ixlerel.dev552575.app750368.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED false the save is unconditional; with true it runs only when
            // hasChangedSinceSave holds.
            if (!onlyIfChanged || hasChangedSinceSave()) {
                saveCache(filename);
            }
        } else if (action.equals("com.ixlerel.dev552575.app750368.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.ixlerel.dev552575.app750368.extra.FILENAME");
            if ((null == filename || filename.length() == 0)
                    && null != currentFilename && currentFilename.length() > 0) {
                // Same fallback as SAVE_CACHE; loadCacheFile ignores an empty name.
                filename = currentFilename;
            }

            loadCacheFile(filename);
        } else if (action.equals("com.ixlerel.dev552575.app750368.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.ixlerel.dev552575.app750368.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.ixlerel.dev552575.app750368.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.ixlerel.dev552575.app750368.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.ixlerel.dev552575.app750368.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.ixlerel.dev552575.app750368.extra.AUTOPLAY_INTENT");

            // Missing boolean extras default to false; a null autoplay intent is simply not
            // forwarded to the downloader.
            downloadFile(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.ixlerel.dev552575.app750368.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.ixlerel.dev552575.app750368.extra.FROM_URI");

            // The boolean result is dropped here; callers learn the outcome from the DELETED or
            // ERROR broadcasts.
            deleteFile(fromUri);
        }

        // Not restarted after the system kills the process, unless intents are still waiting for
        // delivery.
        return START_NOT_STICKY;
    }

    final boolean isPendingDownload(String fromUri) {
        // Tolerates a null set and a null URI, returning false for either.
        return null != pendingDownloads && fromUri != null && pendingDownloads.contains(fromUri);
    }

    private void markPending(String fromUri) {
        if (null == pendingDownloads) {
            // Created lazily; adding a URI that is already present leaves the set unchanged.
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * Translates FileDownloader broadcasts into state changes on the current map and AudioCache
     * broadcasts. DOWNLOADING is tested by a separate if before the chain that handles the other
     * four actions.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.ixlerel.dev552575.app750368.extra.AUDIO_CACHE_FILENAME");
            // True when the reply names the current cache file. Example: a download started while
            // file a was current and the user then switched to file b; the reply names a, so the
            // in-memory map is updated only if b also holds the URI.
            boolean matchedCache = null != filename
                    && filename.equals(currentFilename);
            if ("com.ixlerel.dev552575.app750368.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlerel.dev552575.app750368.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                        && (matchedCache || audioCache.hasItem(fromUri))) {
                    String toPath = intent.getStringExtra("com.ixlerel.dev552575.app750368.extra.TO_PATH");
                    // Marks the item and records the URI as pending, which also covers a download
                    // that the downloader started and that this service did not mark itself.
                    audioCache.setStatus(fromUri, CacheState.DOWNLOADING);
                    markPending(fromUri);

                    Intent broadcast = new Intent();
                    broadcast.setAction("com.ixlerel.dev552575.app750368.AudioCache.broadcast.DOWNLOADING");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.ixlerel.dev552575.app750368.extra.FROM_URI", fromUri);
                    broadcast.putExtra("com.ixlerel.dev552575.app750368.extra.TO_PATH", toPath);
                    broadcastManager.sendBroadcast(broadcast);
                }
            }
            if ("com.ixlerel.dev552575.app750368.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlerel.dev552575.app750368.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (matchedCache || audioCache.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.ixlerel.dev552575.app750368.extra.TO_PATH");
                        // The downloaded flag is set before the status, so listeners told about
                        // DOWNLOADED already see the item as downloaded.
                        audioCache.setDownloaded(fromUri, true);
                        audioCache.setStatus(fromUri, CacheState.DOWNLOADED);

                        // With AUTOPLAY set, the attached PendingIntent is sent; a cancelled one
                        // is skipped without further action.
                        if (intent.getBooleanExtra("com.ixlerel.dev552575.app750368.extra.AUTOPLAY", false)) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.ixlerel.dev552575.app750368.extra.AUTOPLAY_INTENT");
                            if (null != pendingIntent) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // Computed before the URI is removed from pendingDownloads, because
                        // afterwards isPendingDownload would return false.
                        boolean hadActiveDownload = matchedCache || isPendingDownload(fromUri);
                        if (null != pendingDownloads) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);

                        // Only a download that this service counted lowers the counter; at zero
                        // the counter is clamped, changes are saved and the notification is
                        // removed.
                        if (hadActiveDownload) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    if (!matchedCache) {
                        // Update file in another cache that is not loaded into memory
                        String toPath = intent.getStringExtra("com.ixlerel.dev552575.app750368.extra.TO_PATH");
                        if (null != filename && !filename.isEmpty()
                                && null != fromUri && !fromUri.isEmpty()
                                && null != toPath && !toPath.isEmpty()) {
                            // The downloader's extras are copied over and then key, path and cache
                            // filename are set explicitly. This runs even when the current map
                            // also held the item, and the result comes back through
                            // AudioCacheUpdaterReceiver.
                            Intent updateIntent =  new Intent("com.ixlerel.dev552575.app750368.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            if (null != intent) {
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra("com.ixlerel.dev552575.app750368.extra.AUDIO_CACHE_FILENAME", filename);
                            updateIntent.putExtra("com.ixlerel.dev552575.app750368.extra.KEY", fromUri);
                            updateIntent.putExtra("com.ixlerel.dev552575.app750368.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            } else if ("com.ixlerel.dev552575.app750368.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlerel.dev552575.app750368.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                        && (matchedCache || audioCache.hasItem(fromUri))) {
                    long progressBytes = intent.getLongExtra("com.ixlerel.dev552575.app750368.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.ixlerel.dev552575.app750368.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("com.ixlerel.dev552575.app750368.extra.TO_PATH");

                    // Shows only the last path segment. Example: "/data/cache/abc.mp3" gives
                    // "abc.mp3", "x\\y.mp3" gives "y.mp3", and "song" stays "song".
                    String shortPath = "";
                    if (null != toPath) {
                        shortPath = toPath;
                        int index = toPath.lastIndexOf('/');
                        if (index < 0) {
                            index = toPath.lastIndexOf('\\');
                        }
                        if (index >= 0) {
                            shortPath = toPath.substring(index + 1);
                        }
                    }

                    // Raw byte counts serve as the progress maximum and value, posted under the
                    // same id as the foreground notification so it updates in place.
                    Notification notification = getNotificationBuilder()
                            .setContentText(shortPath)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.ixlerel.dev552575.app750368.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlerel.dev552575.app750368.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                        && (matchedCache || audioCache.hasItem(fromUri))) {
                    // Same bookkeeping as DOWNLOADED: only a download that matched the cache or
                    // was still pending lowers the counter.
                    audioCache.setStatus(fromUri, CacheState.CANCELLED);

                    if (matchedCache || isPendingDownload(fromUri)) {
                        if (null != pendingDownloads) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.ixlerel.dev552575.app750368.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlerel.dev552575.app750368.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                        && (matchedCache || audioCache.hasItem(fromUri))) {
                    // A non-empty ERROR_MESSAGE is passed on with the URI; without one, the
                    // generic error broadcast with an empty FILE is sent.
                    audioCache.setStatus(fromUri, CacheState.ERROR);

                    String errorMessage = intent.getStringExtra("com.ixlerel.dev552575.app750368.extra.ERROR_MESSAGE");
                    if (null != errorMessage && errorMessage.length() > 0) {
                        broadcastErrorMessage(fromUri, errorMessage);
                    } else {
                        broadcastError();
                    }

                    if (matchedCache || isPendingDownload(fromUri)) {
                        if (null != pendingDownloads) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Acts only on replies for savingFilename, so results of a save that was superseded are
     * dropped. After any outcome the name is cleared and a deferred load in pendingFilename is
     * started.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev552575.app750368.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.ixlerel.dev552575.app750368.extra.FILENAME");
                if (null != filename && filename.equals(savingFilename)) {
                    // Marks the time the save started. Status changes after that point make
                    // hasChangedSinceSave true again.
                    lastSaveTime = saveStartTime;

                    Intent broadcast = new Intent();
                    broadcast.setAction("com.ixlerel.dev552575.app750368.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.ixlerel.dev552575.app750368.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcast);

                    // Clearing the name lets the next save of the same file pass the check in
                    // startSaving.
                    savingFilename = "";

                    if (null != pendingFilename && pendingFilename.length() > 0) {
                        loadCacheFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.ixlerel.dev552575.app750368.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.ixlerel.dev552575.app750368.extra.FILENAME");
                if (null != filename && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";

                    if (null != pendingFilename && pendingFilename.length() > 0) {
                        loadCacheFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.ixlerel.dev552575.app750368.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.ixlerel.dev552575.app750368.extra.FILENAME");
                if (null != filename && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";

                    if (null != pendingFilename && pendingFilename.length() > 0) {
                        loadCacheFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles two kinds of load: a merge-and-delete started by mergeAndDeleteCache, marked by
     * MERGE_AND_DELETE, and a normal load started by loadCacheFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev552575.app750368.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.ixlerel.dev552575.app750368.extra.FILENAME");
                if (null != filename && filename.length() > 0) {
                    // Merge mode works only when cacheMaps holds a map for a file other than the
                    // current one; if none is found, nothing changes and no LOADED broadcast is
                    // sent.
                    if (intent.getBooleanExtra("com.ixlerel.dev552575.app750368.extra.MERGE_AND_DELETE", false)) {
                        boolean mergeSuccess = false;
                        if (null != filename && filename.length() > 0
                                && !filename.equals(currentFilename)) {
                            AudioCacheMap cache = getCache(filename);
                            if (null != cache) {
                                if (null != cache) {
                                    cache.deleteListener = deleteListener;
                                    cache.statusListener = statusListener;

                                    if (cache != audioCache && null != audioCache) {
                                        cache.merge(audioCache);
                                    }

                                    audioCache = cache;
                                    // Re-registered under currentFilename so the registry returns
                                    // the map that is now current.
                                    putCache(currentFilename, audioCache);
                                }
                                // The file is looked up in the app's private files directory and
                                // deleted in the background; the task's result is not used.
                                File file = getFileStreamPath(filename);
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    new FileDeleteTask(success -> {
                                    }).execute(path);
                                }
                                // Flagged and removed from the registry so the merged file is
                                // neither requested again by mergeAndDeleteCache nor returned by
                                // getCache.
                                markNotFound(AudioCacheService.this, filename);
                                if (null != filename && filename.length() > 0) {
                                    if (null != cacheMaps) {
                                        cacheMaps.remove(filename);
                                    }
                                }
                                mergeSuccess = true;
                            }
                        }

                        if (mergeSuccess) {
                            // Marks the merged content as changed so the next saveIfChanged writes
                            // it to the current file.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // A normal load is applied only while its file is still current; a load
                        // for a file the user has switched away from is dropped.
                        if (filename.equals(currentFilename)) {
                            // Whatever map cacheMaps now holds for filename becomes current, and
                            // the in-memory map is merged into it when they differ.
                            switchCache(filename, true);
                            if (filename.equals(pendingFilename)) {
                                pendingFilename = "";
                            }
                            // Marks the loaded and merged map as changed so it is written out on
                            // the next saveIfChanged.
                            lastChangeTime = System.currentTimeMillis();

                            broadcastLoaded(filename);
                            loaderFilename = "";
                        }
                    }
                }
            } else if ("com.ixlerel.dev552575.app750368.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.ixlerel.dev552575.app750368.extra.FILENAME");
                if (null != filename && filename.equals(loaderFilename)) {
                    broadcastCancelled(filename);
                    loaderFilename = "";
                }
            } else if ("com.ixlerel.dev552575.app750368.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.ixlerel.dev552575.app750368.extra.FILENAME");
                // In merge mode a missing file is flagged so mergeAndDeleteCache stops asking for
                // it, and no error is broadcast; a normal load reports an error only for the name
                // it is waiting on.
                if (intent.getBooleanExtra("com.ixlerel.dev552575.app750368.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (null != filename && filename.equals(loaderFilename)) {
                        broadcastError();
                        loaderFilename = "";
                    }
                }
            } else if ("com.ixlerel.dev552575.app750368.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.ixlerel.dev552575.app750368.extra.FILENAME");
                // Errors in merge mode are dropped without a broadcast; for a normal load they are
                // reported only when they match loaderFilename.
                if (!intent.getBooleanExtra("com.ixlerel.dev552575.app750368.extra.MERGE_AND_DELETE", false)) {
                    if (null != filename && filename.equals(loaderFilename)) {
                        broadcastError();
                        loaderFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the results of the updater runs started for cache files that were not current. When
     * the current map also held the item, the DOWNLOADED handler has already removed it from
     * pendingDownloads, so SAVED only rebroadcasts it without touching the counter.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev552575.app750368.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlerel.dev552575.app750368.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("com.ixlerel.dev552575.app750368.extra.PATH");

                    if (intent.getBooleanExtra("com.ixlerel.dev552575.app750368.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.ixlerel.dev552575.app750368.extra.AUTOPLAY_INTENT");
                        if (null != pendingIntent) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // A URI still pending means the in-memory map did not handle the download, so
                    // the counter is lowered here instead.
                    if (isPendingDownload(fromUri)) {
                        if (null != pendingDownloads) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            } else if ("com.ixlerel.dev552575.app750368.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlerel.dev552575.app750368.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    // Cancelled and failed updates only release the pending entry and the counter;
                    // no AudioCache broadcast is sent for them.
                    if (isPendingDownload(fromUri)) {
                        if (null != pendingDownloads) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.ixlerel.dev552575.app750368.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlerel.dev552575.app750368.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPendingDownload(fromUri)) {
                        if (null != pendingDownloads) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, rather than onBind, when clients bind
        // again after all have unbound.
        return true;
    }

    @Override
    public String getCacheDirectory() {
        // Delegates to the current map; empty after onDestroy.
        if (null != audioCache) {
            return audioCache.getDirectory();
        }
        return "";
    }

    @Override
    public boolean downloadFile(String fromUri, boolean overwrite, boolean autoplay,
                                PendingIntent autoplayIntent) {
        // A URI already pending returns true before any other check, so repeated requests do not
        // start a second download or raise the counter again.
        if (isPendingDownload(fromUri)) {
            return true;
        }

        if (null == audioCache || null == fromUri || 0 == fromUri.length()) {
            return false;
        }

        // A cached item whose file is gone falls through and is downloaded again; overwrite skips
        // this check entirely.
        if (!overwrite && audioCache.isCached(fromUri)) {
            String toPath = audioCache.getCachedPath(fromUri);
            File file = new File(toPath);
            if (file.exists()) {
                audioCache.setStatus(fromUri, CacheState.READY);
                broadcastAlreadyInCache(fromUri, toPath);
                return true;
            }
        }

        // When downloads are not allowed, false is returned before any notification or state
        // change.
        if (!CachePreferences.isDownloadAllowed()) {
            return false;
        }

        // Posted only for a download that starts, since only its end lowers the counter. The text is
        // reset, but progress left on the shared builder from a previous download stays until
        // the next PROGRESS event.
        Notification notification = getNotificationBuilder().setContentText("").build();
        showForegroundNotification(notification);

        // The order matters: the item is marked QUEUED, the directory created, and the path stored
        // in the map before the downloader receives it.
        audioCache.setStatus(fromUri, CacheState.QUEUED);
        new File(audioCache.getDirectory()).mkdirs();
        String toPath = audioCache.createPath(fromUri);
        audioCache.setPath(fromUri, toPath);

        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.ixlerel.dev552575.app750368.extra.FROM_URI", fromUri);
        // TO_PATH is read back from the map after setPath, so the downloader writes where the map
        // reports the item to be.
        intent.putExtra("com.ixlerel.dev552575.app750368.extra.TO_PATH", audioCache.getCachedPath(fromUri));
        intent.putExtra("com.ixlerel.dev552575.app750368.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.ixlerel.dev552575.app750368.extra.AUTOPLAY", autoplay);
        // Lets the receiver tell whether a reply belongs to the current map or must be routed to
        // the updater for another cache file.
        intent.putExtra("com.ixlerel.dev552575.app750368.extra.AUDIO_CACHE_FILENAME", currentFilename);
        intent.putExtra("com.ixlerel.dev552575.app750368.extra.TIMESTAMP", System.currentTimeMillis());

        if (null != autoplayIntent) {
            intent.putExtra("com.ixlerel.dev552575.app750368.extra.AUTOPLAY_INTENT", autoplayIntent);
        }

        // The overwrite argument only bypasses the cache check above; the downloader always
        // receives false here.
        intent.putExtra("com.ixlerel.dev552575.app750368.extra.OVERWRITE", false);

        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
        unacceptableMimeTypes.add("text/html");
        intent.putStringArrayListExtra("com.ixlerel.dev552575.app750368.extra.UNACCEPTABLE_MIME_TYPES",
                unacceptableMimeTypes);

        startService(intent);

        // Marked after the service is started; the DOWNLOADING broadcast adds the same URI again,
        // which the set ignores.
        markPending(fromUri);

        return true;
    }

    @Override
    public boolean downloadFile(String fromUri) {
        // Same as the full form with no overwrite, no autoplay and no autoplay intent.
        return downloadFile(fromUri, false, false, null);
    }

    /**
     * Attempts to cancel pending or active download.
     * Actual status change will be broadcasted in the future.
     * @param fromUri the file to cancel download for
     */
    @Override
    public void cancelDownload(String fromUri) {
        if (null == audioCache || null == fromUri || 0 == fromUri.length()) {
            return;
        }

        CacheState state = audioCache.getStatus(fromUri);
        // Only queued or downloading items get a cancel request; for any other status nothing is
        // sent. The outcome comes back as a CANCELLED broadcast to FileDownloaderReceiver.
        if (state == CacheState.QUEUED || state == CacheState.DOWNLOADING) {
            Intent service = new Intent("com.ixlerel.dev552575.app750368.FileDownloader.action.CANCEL", null, getApplicationContext(),
                    FileDownloader.class);
            service.putExtra("com.ixlerel.dev552575.app750368.extra.FROM_URI", fromUri);
            service.putExtra("com.ixlerel.dev552575.app750368.extra.TIMESTAMP", System.currentTimeMillis());
            // Carries the current file like the download request, so the CANCELLED reply can be
            // matched to this map.
            service.putExtra("com.ixlerel.dev552575.app750368.extra.AUDIO_CACHE_FILENAME", currentFilename);
            startService(service);
        }
    }

    @Override
    public boolean hasItem(String fromUri) {
        // The lookup methods below delegate to the current map and return false, an empty item or
        // "" after onDestroy.
        if (null != audioCache) {
            return audioCache.hasItem(fromUri);
        }
        return false;
    }

    @Override
    public CacheItem getCacheItem(String fromUri) {
        if (null != audioCache) {
            return audioCache.getItem(fromUri);
        }
        return CacheItem.empty();
    }

    @Override
    public boolean isCached(String fromUri) {
        if (null != audioCache) {
            return audioCache.isCached(fromUri);
        }
        return false;
    }

    @Override
    public String getCachedPath(String fromUri) {
        if (null != audioCache) {
            return audioCache.getCachedPath(fromUri);
        }
        return "";
    }

    @Override
    public String getItemPath(String fromUri) {
        if (null != audioCache) {
            return audioCache.getItemPath(fromUri);
        }
        return "";
    }

    /**
     * Sets this file as the current cache file. If another file was current,
     * its cache is saved first.
     */
    @Override
    public void setCurrentFile(String filename) {
        // An empty name does nothing, and the current name is a no-op. With no previous file, the
        // current map becomes the new file's map with merge set, keeping items added before any
        // file was chosen. Otherwise the old map is registered and saved first, then the new file
        // is switched to without merging.
        if (filename.length() > 0) {
            if (null != audioCache) {
                if (filename.equals(currentFilename)) {
                    return;
                }

                boolean hadPreviousFile = null != currentFilename && currentFilename.length() > 0;
                if (!hadPreviousFile) {
                    switchCache(filename, true);
                    return;
                }
                // Registered under the old name before the save, so the old file's map stays
                // reachable by getCache after the switch.
                putCache(currentFilename, audioCache);
                saveCache(currentFilename);
            }

            // Also reached when audioCache is null, which skips the save and switches without a
            // merge.
            switchCache(filename, false);
        }
    }

    /**
     * Merges a specific cache file into the current cache and deletes it.
     */
    @Override
    public void mergeAndDeleteCache(String filename) {
        if (filename.length() > 0) {
            boolean isNotFound = false;
            if (filename.length() > 0) {
                SharedPreferences sharedPreferences = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (null != sharedPreferences) {
                    // A file flagged by markNotFound is skipped, which stops repeated load
                    // attempts for a file already merged or missing.
                    isNotFound = sharedPreferences.getBoolean("notfound_" + filename, false);
                }
            }
            // The current file is never merged into itself; the loader runs in merge mode and
            // AudioCacheLoaderReceiver does the merge and deletion.
            if (!isNotFound && !filename.equals(currentFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.ixlerel.dev552575.app750368.extra.FILENAME", filename);
                intent.putExtra("com.ixlerel.dev552575.app750368.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Delete the file from storage and remove the item from memory, if currently cached.
     *
     * @return true if the item is cached and its file is being removed, false otherwise
     */
    @Override
    public boolean deleteFile(String fromUri) {
        // Returns false when the map is gone, the URI is empty, downloads are disallowed or the
        // item is not cached, without changing any state.
        if (null == audioCache || null == fromUri
                || 0 == fromUri.length() || !CachePreferences.isDownloadAllowed()) {
            return false;
        }

        if (!audioCache.isCached(fromUri)) {
            return false;
        }

        String path = audioCache.getCachedPath(fromUri);
        // An empty path counts as success with nothing to delete, and the item's state is left
        // unchanged.
        if (null == path || 0 == path.length()) {
            return true;
        }

        File file = new File(path);
        if (file.exists()) {
            // The callback runs after the deletion ends, maybe after onDestroy, and updates the map
            // that held the item when the deletion was requested.
            final AudioCacheMap cache = audioCache;
            new FileDeleteTask(success -> {
                if (success) {
                    // Clearing the downloaded flag before setting READY lets listeners of the
                    // status change see the item as not downloaded.
                    cache.setDownloaded(fromUri, false);
                    cache.setStatus(fromUri, CacheState.READY);
                    broadcastDeleted(fromUri, path);
                } else {
                    broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                }
            }).execute(path);
        } else {
            // A file that is already gone updates the state at once, and no DELETED broadcast is
            // sent for it.
            audioCache.setDownloaded(fromUri, false);
            audioCache.setStatus(fromUri, CacheState.READY);
        }

        return true;
    }

    /**
     * Sets the status of an item.
     */
    @Override
    public void setItemStatus(String fromUri, CacheState status) {
        // The three setters delegate to the current map and do nothing once onDestroy has cleared
        // it.
        if (null != audioCache) {
            audioCache.setStatus(fromUri, status);
        }
    }

    /**
     * Sets the progress of an item.
     */
    @Override
    public void setItemProgress(String fromUri, int percentProgress) {
        if (null != audioCache) {
            // The progress value goes to the map unchanged; no range check is made here.
            audioCache.setProgress(fromUri, percentProgress);
        }
    }

    /**
     * Sets the progress and status of an item.
     */
    @Override
    public void setItemProgressStatus(String fromUri, int percentProgress, CacheState status) {
        if (null != audioCache) {
            // Progress and status are passed to the map in a single call.
            audioCache.setProgress(fromUri, percentProgress, status);
        }
    }
}
