/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Every step records a PlaylistStatus both in the
 * volatile status field and in private shared preferences under "STATUS", so other components can
 * poll progress through the static readStatus helpers. The most recently loaded or expanded
 * playlist is held in a static field, and expand and save requests work on that playlist, so one
 * must be loaded or set first. Cancel requests are handled in onStartCommand on the main thread,
 * which flags the instance and cancels the active loader or expander while a request is still
 * running.
 */
package com.ixlerel.dev552575.app750368;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1592269737_228ce01716_PlaylistManager extends IntentService {
    /**
     * Every ACTION_ and broadcast constant below begins with this prefix, while the EXTRA_ keys
     * use a shorter one and do not.
     */
    private static final String ACTION_PREFIX = "com.ixlerel.dev552575.app750368.Audioplayer_1592269737_228ce01716.PlaylistManager.";
    static final String ACTION_LOAD = "com.ixlerel.dev552575.app750368.Audioplayer_1592269737_228ce01716.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND = "com.ixlerel.dev552575.app750368.Audioplayer_1592269737_228ce01716.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE = "com.ixlerel.dev552575.app750368.Audioplayer_1592269737_228ce01716.PlaylistManager.action.SAVE";
    static final String ACTION_CANCEL = "com.ixlerel.dev552575.app750368.Audioplayer_1592269737_228ce01716.PlaylistManager.action.CANCEL";
    /**
     * The broadcast actions below go out through LocalBroadcastManager, so only receivers in this
     * process get them.
     */
    static final String ACTION_PLAYLIST_LOADED = "com.ixlerel.dev552575.app750368.Audioplayer_1592269737_228ce01716.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String ACTION_PLAYLIST_NOT_LOADED = "com.ixlerel.dev552575.app750368.Audioplayer_1592269737_228ce01716.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String ACTION_PLAYLIST_SAVED = "com.ixlerel.dev552575.app750368.Audioplayer_1592269737_228ce01716.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String ACTION_PLAYLIST_EXPANDED = "com.ixlerel.dev552575.app750368.Audioplayer_1592269737_228ce01716.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String ACTION_ERROR = "com.ixlerel.dev552575.app750368.Audioplayer_1592269737_228ce01716.PlaylistManager.broadcast.ERROR";
    static final String EXTRA_FILENAME = "com.ixlerel.dev552575.app750368.PlaylistManager.extra.FILENAME";
    static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev552575.app750368.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev552575.app750368.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev552575.app750368.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev552575.app750368.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev552575.app750368.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev552575.app750368.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev552575.app750368.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Carries status.name(), which a receiver can turn back into the enum with
     * PlaylistStatus.valueOf.
     */
    static final String EXTRA_STATUS = "com.ixlerel.dev552575.app750368.PlaylistManager.extra.STATUS";
    /**
     * Written on the worker thread and read in onDestroy on the main thread, hence volatile.
     */
    private volatile PlaylistStatus status;
    /**
     * Replaced on each load or save and each expand, and kept in fields so onStartCommand and
     * onDestroy can cancel whichever one is running.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only in onStartCommand and never reset, so once a cancel arrives every later load or
     * expand in this instance ends as cancelled; a new instance starts with false.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;
    /**
     * Static, so it outlives this service instance and is shared with callers of getLastPlaylist
     * and setLastPlaylist.
     */
    private static Playlist lastPlaylist;

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1592269737_228ce01716_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, which needs maxAgeMillis >
        // 0; a load intent without this extra gets one day instead.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null on cancel, store failure, stale file, missing file or I/O error. On cancel the
     * status is not changed here, so it stays LOADING; a store failure is ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if(loader == null) {
            return result;
        } else {
            try {
                // The clock is read before open, so the file's age is measured from the start of
                // the request.
                long startMillis = System.currentTimeMillis();
                loader.open(this, filename);
                if(loader.hasError()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
                if(loader.isCancelled() || loader.hasError()) {
                    return result;
                }

                // Example: with maxAgeMillis 86400000 and a file last modified 90000000 ms before
                // the start, the age exceeds the limit and the result is STALE; a negative age,
                // from a timestamp later than the start, is also STALE.
                long fileAgeMillis = startMillis - loader.lastModified;
                if(maxAgeMillis > 0L && (fileAgeMillis < 0L || fileAgeMillis > maxAgeMillis)) {
                    this.setStatus(PlaylistStatus.STALE);
                    return result;
                }

                result = loader.load(this);
                // FRESH is set only after load returns, and AudioService hears of the playlist
                // before onHandleIntent sends its broadcast.
                this.setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(result);
            } catch (FileNotFoundException e) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }

            return result;
        }
    }

    public Audioplayer_1592269737_228ce01716_PlaylistManager() {
        super("Audioplayer_1592269737_228ce01716_PlaylistManager");
        // Only the in-memory field is set here; preferences keep whatever an earlier instance
        // wrote until the first setStatus.
        this.status = PlaylistStatus.UNKNOWN;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent is handled, so broadcaster is set by the time
        // onHandleIntent uses it.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is not marked cancelled while the status is SAVING, so a save in progress is
        // left to finish.
        if(this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if(this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored, and nothing is broadcast for it.
        if(intent != null) {
            String action = intent.getAction();
            if(ACTION_LOAD.equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, a file older than one day (86400000 ms) is treated as stale.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if(filename != null && !"".equals(filename)) {
                    Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked before the result, so a cancelled load reports
                    // CANCELLED_LOADING even when a playlist came back.
                    if(this.cancelled || this.loader != null && this.loader.isCancelled() || this.expander != null && this.expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                    } else if(playlist != null) {
                        if(playlist != null) {
                            Intent result = new Intent();
                            result.setAction(ACTION_PLAYLIST_LOADED);
                            result.addCategory(Intent.CATEGORY_DEFAULT);
                            // lastPlaylist is updated before the broadcast, so a receiver calling
                            // getLastPlaylist sees the new playlist.
                            lastPlaylist = playlist;
                            result.putExtra(EXTRA_FILENAME, filename);
                            result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            this.broadcaster.sendBroadcast(result);
                        }
                    } else {

                        Intent result = new Intent();
                        result.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        result.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status name lets receivers tell a STALE file from NOT_FOUND or
                        // ERROR_LOADING.
                        result.putExtra(EXTRA_STATUS, this.status.name());
                        result.putExtra(EXTRA_FILENAME, filename);
                        this.broadcaster.sendBroadcast(result);
                    }
                } else {
                    // Reached for a null or empty filename; the error broadcast then carries
                    // ERROR_LOADING.
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                }
            } else if(ACTION_EXPAND.equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                // The static field is copied into a local, so later reads in this request use one
                // playlist even if setLastPlaylist runs meanwhile.
                Playlist list = lastPlaylist;
                if(list != null) {
                    String playlistId = list.id;
                    // An absent extra gives 0, which is not a valid resource id, so callers must
                    // supply all four array ids for getStringArray below.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off. A null filename passes this test, so the
                    // save is attempted and savePlaylist reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename)?intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false):false;
                    Playlist expandedList = null;
                    if(this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, list.id);
                        return;
                    } else if(list != null) {
                        Resources resources = this.getResources();
                        if(resources != null) {
                            // The expander is stored in the field before expand runs so that a
                            // cancel can reach it, and it takes the author, description, image and
                            // website from the source list.
                            this.expander = new Playlist.PlaylistExpander(list.id, list.folder);
                            if(this.expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                this.expander.author = list.author;
                                this.expander.description = list.description;
                                this.expander.imageUrl = list.imageUrl;
                                this.expander.website = list.website;
                                expandedList = this.expander.expand(files, titles, descriptions, trackTypes).toPlaylist();
                            }
                        }
                    }

                    // A cancelled expander wins over any result, so a partly built list is neither
                    // broadcast nor saved.
                    if(this.expander != null && this.expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                    } else if(expandedList != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedList);
                        if(expandedList != null) {
                            Intent result = new Intent();
                            result.setAction(ACTION_PLAYLIST_EXPANDED);
                            result.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded list replaces lastPlaylist, so a later SAVE request
                            // writes the expanded version.
                            lastPlaylist = expandedList;
                            result.putExtra(EXTRA_PLAYLIST_ID, expandedList.id);
                            this.broadcaster.sendBroadcast(result);
                        }

                        if(saveAfterExpanding) {
                            // The save runs on the same worker thread after the EXPANDED
                            // broadcast, so receivers get EXPANDED first and then SAVED or an
                            // error.
                            this.savePlaylist(expandedList, filename);
                        }
                    } else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            } else if(ACTION_SAVE.equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);
                // Saves whatever lastPlaylist holds; if nothing was loaded, savePlaylist reports
                // ERROR_SAVING.
                Playlist originalPlaylist = lastPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                this.savePlaylist(originalPlaylist, filename);
            } else if(ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread as soon as the intent arrives, so a cancel takes
        // effect during the running request instead of waiting in the queue behind it.
        if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if(this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if(this.expander != null) {
                this.expander.cancel();
            }

            this.stopSelf();
        }

        // The cancel intent is still queued by the superclass and reaches onHandleIntent, which
        // does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Validation comes before SAVING is set, so bad input moves the status straight to
        // ERROR_SAVING.
        if(playlist == null || filename == null || "".equals(filename)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
            return;
        }

        this.setStatus(PlaylistStatus.SAVING);
        // A new loader wrapping the playlist replaces the field, and because the status is SAVING,
        // onDestroy will not cancel it.
        this.loader = new Playlist.PlaylistLoader(playlist);
        if(this.loader == null) {
            return;
        }

        try {
            this.loader.save(this, filename);
            this.setStatus(PlaylistStatus.SAVED);
            this.broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        }

    }

    private void saveStatus(String key, PlaylistStatus status) {
        // commit() writes before it returns, so a readStatus that follows sees this value.
        SharedPreferences preferences = this.getSharedPreferences("com.ixlerel.dev552575.app750368.Audioplayer_1592269737_228ce01716.PlaylistManager", Context.MODE_PRIVATE);
        if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
                // The name is stored so that readStatus can map it back with valueOf.
                editor.putString(key, status.name());
                editor.commit();
            }
        }

    }

    /**
     * Returns UNKNOWN when no status has been stored. It takes a ContextWrapper so any activity or
     * service can read the shared status.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = ctx.getSharedPreferences("com.ixlerel.dev552575.app750368.Audioplayer_1592269737_228ce01716.PlaylistManager", Context.MODE_PRIVATE);
        if(preferences != null && preferences.contains("STATUS")) {
            result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    static void setLastPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }

    /**
     * The status lives in preferences, so a value such as EXPANDING can remain after the instance
     * that wrote it is gone.
     */
    static boolean isExpanding(ContextWrapper ctx) {
        return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * LOADING is not counted; only SAVING and EXPANDING are.
     */
    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * The field and the preference are set together, so the status in broadcasts matches what
     * readStatus returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        this.saveStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent result = new Intent();
        result.setAction(ACTION_PLAYLIST_SAVED);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FILENAME, filename);
        this.broadcaster.sendBroadcast(result);
    }

    /**
     * The broadcast carries the current status, so each caller calls setStatus before it.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent result = new Intent();
        result.setAction(ACTION_ERROR);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_STATUS, this.status.name());
        if(filename != null) {
            result.putExtra(EXTRA_FILENAME, filename);
        }

        if(playlistId != null) {
            result.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        this.broadcaster.sendBroadcast(result);
    }
}
