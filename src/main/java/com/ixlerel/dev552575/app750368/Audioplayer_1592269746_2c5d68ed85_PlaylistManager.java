/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each result as a local broadcast carrying the filename, playlist id or status name.
 * Every step goes through setStatus, which keeps the status in a volatile field and in private
 * shared preferences, so other components can poll it through readStatus and the static
 * is-helpers. A successful load or expand replaces the static current playlist, and expand and
 * save both work on that playlist, so an expand needs a current playlist set by an earlier load or
 * by setCurrentPlaylist. Cancel requests are caught in onStartCommand on the main thread, which
 * flags the running loader and expander while the worker is still busy.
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

public class Audioplayer_1592269746_2c5d68ed85_PlaylistManager extends IntentService {
    
    /**
     * Set in onCreate; every result and error goes out through it, so receivers must register with
     * the local broadcast manager rather than the system.
     */
    private LocalBroadcastManager broadcaster;
    
    /**
     * The volatile fields are written from onStartCommand and onDestroy on the main thread and
     * read on the worker thread. cancelled is only ever set to true in this class, so once a
     * cancel arrives, later load and expand requests handled by the same instance take the
     * cancelled path at their first check.
     */
    private volatile boolean cancelled;
    /**
     * Holds the loader of the latest load or save; savePlaylist replaces it, so a cancel during a
     * save targets the save's loader.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Starts as UNKNOWN; broadcastError and the not-loaded broadcast copy its name, so it must be
     * set before they run.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it is shared by every instance and kept after the service is destroyed, for as
     * long as the process lives; it is not volatile and its accessors are not synchronized.
     */
    private static Playlist currentPlaylist;
    
    // Playlist creation constants
    private static final boolean SAVE_AFTER_EXPANDING = false;
    public static final String ACTION_PREFIX = "com.ixlerel.dev552575.app750368.Audioplayer_1592269746_2c5d68ed85.PlaylistManager.";
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    
    private static final String EXTRA_PREFIX = "com.ixlerel.dev552575.app750368.PlaylistManager.extra.";
    /**
     * The four resource extras name string arrays read during expand; each defaults to 0 when
     * absent.
     */
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    /**
     * Read by load, which defaults it to one day; zero or a negative value accepts a file of any
     * age.
     */
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    
    /**
     * Carries status.name() on error and not-loaded broadcasts.
     */
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    
    // Result broadcasting constants
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    /**
     * Loaded, expanded and saved broadcasts each mean success; every failure of load, expand or
     * save is sent as BROADCAST_ERROR, except a load that ends stale, missing or unreadable, which
     * gets BROADCAST_PLAYLIST_NOT_LOADED.
     */
    static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    
    // Status preferences constants
    private static final String PREFS_PREFIX = "com.ixlerel.dev552575.app750368.Audioplayer_1592269746_2c5d68ed85.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";
    
    /**
     * The name passed to super labels the worker thread that runs onHandleIntent.
     */
    public Audioplayer_1592269746_2c5d68ed85_PlaylistManager() {
        super("Audioplayer_1592269746_2c5d68ed85_PlaylistManager");
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(
                this);
    }
    
    /**
     * A running save keeps its loader so the file write can finish; an expander is cancelled
     * whatever the status.
     */
    @Override
    public void onDestroy() {
        // Stop any loading operation, but let a running save finish
        if(status != PlaylistStatus.SAVING) {
            // Check if the loader is still running
            if(loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        
        // Check if the expander is still running
        if(expander != null && (expander.isRunning() || expander
                .isPending())) {
            expander.cancel();
        }
        
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is dropped without any status change or broadcast.
        if(intent == null) {
            return;
        }
        
        final String action = intent.getAction();
        Playlist list;
        
        // Load Playlist
        if(ACTION_LOAD.equals(action)) {
            Intent failIntent;
            // LOADING is stored before the filename is checked, so a missing filename still passes
            // through LOADING before ERROR_LOADING.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Defaults to one day
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            
            // Load the playlist
            if(filename != null && !"".equals(filename)) {
                // loadPlaylist sets FRESH, STALE, NOT_FOUND or ERROR_LOADING itself and returns
                // null on every path that does not reach FRESH.
                list = loadPlaylist(filename, maxAge);
            } else {
                // We need a filename to proceed!
                setStatus(PlaylistStatus.ERROR_LOADING);
                // When the filename is null no filename extra is added, so receivers see only the
                // ERROR_LOADING status.
                broadcastError(filename, null);
                return;
            }
            
            // Check if the loading was cancelled
            if(cancelled || (loader != null && loader.isCancelled())
                    || (
                    expander != null && expander.isCancelled())) {
                // This check runs after the load, so a load that finished while a cancel arrived
                // is still reported as CANCELLED_LOADING, even though loadPlaylist may already
                // have passed the list to AudioService.
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            
            // Broadcast the playlist loading status
            if(list != null) {
                // Broadcast that the playlist was loaded successfully
                Intent resultIntent = new Intent();
                resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Update the current playlist
                setCurrentPlaylist(list);
                // The current playlist is replaced just before this, so a receiver calling
                // getCurrentPlaylist sees the new list.
                resultIntent.putExtra(EXTRA_FILENAME, filename);
                resultIntent.putExtra(EXTRA_PLAYLIST_ID, list
                        .id);
                broadcaster.sendBroadcast(
                        resultIntent);
                
                return;
            } else {
                // Broadcast that the playlist couldn't be loaded
                failIntent = new Intent();
                failIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                failIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Status here is STALE, NOT_FOUND or ERROR_LOADING.
                failIntent.putExtra(EXTRA_STATUS, status.name());
                failIntent.putExtra(EXTRA_FILENAME, filename);
            }
            
            // Reached only from the not-loaded branch; the success branch has already returned.
            broadcaster.sendBroadcast(failIntent);
        } else
            
            // Expand new playlist
            if(ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expandedPlaylist = null;

                // Expand builds on the current playlist; without one it fails at once with
                // ERROR_EXPANDING and no id extra.
                final Playlist storedList = getCurrentPlaylist();
                if(storedList == null) {
                    // There is no playlist to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String id = storedList.id;
                
                // Get the extras from the intent
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                // Each id must name a string array resource; the arrays go to expand in the order
                // filenames, titles, descriptions, track types.
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int typesResId = intent
                        .getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent
                        .getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off, but a null one does not: with the extra true
                // and no filename, savePlaylist runs after a successful expand, rejects the null
                // and reports ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename) && intent
                        .getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, SAVE_AFTER_EXPANDING);
                
                // A cancel received before this point stops the expand before any resources are
                // read.
                if(cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, id);
                    return;
                } else
                    
                    // Create a new playlist
                    if(storedList != null) {
                        
                        // Check that we are obtaining the needed resources
                        Resources res = getResources();
                        if(res != null) {
                            // Create a playlist builder to expand the given playlist
                            // and keep its id and name
                            expander = new Playlist.PlaylistExpander(
                                    storedList.id,
                                    storedList.folder);
                            final String[] filenames;
                            final String[] titles;
                            final String[] descriptions;
                            final String[] trackTypes;
                            
                            // Set the internal variables
                            if(expander != null) {
                                filenames = res.getStringArray(filesResId);
                                titles = res.getStringArray(titlesResId);
                                descriptions = res.getStringArray(descResId);
                                trackTypes = res.getStringArray(typesResId);
                                expander.description = storedList.description;
                                expander.imageUrl = storedList.imageUrl;
                                expander.author = storedList.author;
                                expander.website = storedList.website;
                                

                                // A cancel arriving during this call is detected by the
                                // isCancelled check that follows.
                                expandedPlaylist = expander
                                        .expand(filenames, titles, descriptions, trackTypes).toPlaylist();
                            }
                        }
                    }
                
                // Check if the expanding was cancelled
                if(expander != null && expander.isCancelled()) {
                    // Reported with the stored playlist's id so receivers know which expand
                    // stopped.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, id);
                    return;
                }

                // Set the newly expanded playlist as the current playlist
                if(expandedPlaylist != null) {
                    // AudioService gets the new list before it becomes the current playlist and
                    // before the expanded broadcast goes out.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(
                    expandedPlaylist);
                } else {
                    // Broadcast that the playlist couldn't be expanded
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, id);
                    return;
                }
                
                if(expandedPlaylist != null) {
                    // Broadcast that the playlist was expanded
                    Intent resultIntent = new Intent();
                    resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Update the current playlist
                    setCurrentPlaylist(expandedPlaylist);
                    // The id sent is the expanded list's, which the expander took from the stored
                    // list.
                    resultIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist
                            .id);
                    
                    broadcaster.sendBroadcast(
                            resultIntent);
                }
                
                // Save the playlist
                if(saveAfterExpanding) {
                    // Saving moves the status on from EXPANDED to SAVING and then SAVED or
                    // ERROR_SAVING, with its own broadcast.
                    savePlaylist(expandedPlaylist, filename);
                }
            } else
                
                // Save an existing playlist
                if(ACTION_SAVE.equals(action)) {
                    // Saves whatever is current; with no current playlist, savePlaylist reports
                    // ERROR_SAVING.
                    setStatus(PlaylistStatus.SAVING);
                    list = getCurrentPlaylist();
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    savePlaylist(list, filename);
                } else
                    
                    // Cancel playlist loading / expanding or saving
                    if(ACTION_CANCEL.equals(action)) {
                        // Cancelling is handled in onStartCommand
                    }
    }
    
    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a cancel reaches a
     * loader or expander that onHandleIntent is still running. The cancel intent is then passed to
     * super like any other intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if(loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if(expander != null) {
                expander.cancel();
            }
            // Stopping the service leads to onDestroy, which cancels whatever is still running.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * commit writes synchronously, so a status read by another component right after setStatus
     * returns already sees the new value.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_PREFIX, MODE_PRIVATE);
        if(prefs != null) {
            // Get a prefs editor to store the playlist status, so the app knows
            // if it's expanding, saving or waiting for requested actions
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if(prefsEditor != null) {
                prefsEditor.putString(key, status.name());
                prefsEditor.commit();
            }
        }
    }
    
    /**
     * Every status change goes through here so the field used in broadcasts and the stored copy
     * read by readStatus stay equal.
     */
    private void setStatus(PlaylistStatus status) {
        // Store the status to check for expected states
        this.status = status;
        // Store the status in the preferences
        saveStatus(PREFS_STATUS, status);
    }
    
    /**
     * The status comes from the field, so callers set the failure status first; a null filename or
     * id leaves that extra out.
     */
    private void broadcastError(String filename, String playlistId) {
        // Broadcast that there was a problem
        Intent resultIntent = new Intent();
        resultIntent.setAction(BROADCAST_ERROR);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null) {
            resultIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null) {
            resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(resultIntent);
    }
    
    /**
     * Needs a non-null list and a non-empty filename; otherwise, or when save throws an
     * IOException, the status becomes ERROR_SAVING and the error broadcast carries the filename if
     * it is not null.
     */
    private void savePlaylist(Playlist list, String filename) {
        if(list != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Create a store to save the playlist
            loader = new Playlist.PlaylistLoader(list
            );
            
            if(loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                    return;
                } catch(IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    
    /**
     * Returns null when the file is stale, missing, unreadable, cancelled or aborted. For example,
     * with maxAge 86400000 and a file modified 90000000 ms ago, age is larger than maxAge, so the
     * result is STALE. A negative age (a timestamp in the future) is also STALE unless maxAge <=
     * 0.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        loader = new Playlist.PlaylistLoader();
        
        if(loader != null) {
            try {
                // The time is taken before open, so reading the file does not add to the measured
                // age.
                long currentTime = System.currentTimeMillis();
                loader.open(this, filename);
                // After an error the age check is skipped and null is returned with ERROR_LOADING.
                if(loader.hasError()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                // Skip the rest if the operation was cancelled
                if(!loader.isCancelled() && !loader.hasError()) {
                    // Check the last modified date against the given max age
                    final long age = currentTime - loader.lastModified;

                    // If the playlist is recent enough, return it
                    if(maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        Playlist list = loader.load(
                                this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the list here, before the caller checks for a cancel.
                        AudioService.onPlaylistLoaded(
                                list);
                        return list;
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch(FileNotFoundException e) {
                // Caught before IOException, its superclass, so a missing file is NOT_FOUND rather
                // than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch(IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }
    
    /**
     * Reads the stored copy, so it works from any Context in the process even while no instance
     * runs; with nothing stored it returns UNKNOWN. The stored string must be a PlaylistStatus
     * constant name, as setStatus writes.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        SharedPreferences prefs = context
                .getSharedPreferences(PREFS_PREFIX, MODE_PRIVATE);
        if(prefs != null && prefs.contains(PREFS_STATUS)) {
            return PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN
                    .name()));
        }
        
        return PlaylistStatus.UNKNOWN;
    }
    
    /**
     * Only the filename goes out; no status or id extra is added.
     */
    private void broadcastSaved(String filename) {
        Intent resultIntent = new Intent();
        resultIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(resultIntent);
    }
    
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
    
    /**
     * These helpers read the stored status rather than an instance's field, so they answer from
     * any Context.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * The worker thread writes this after each successful load and expand.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    /**
     * A max age of 0 makes loadPlaylist accept the file whatever its age, since maxAge <= 0 skips
     * the age test.
     */
    static Intent newLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1592269746_2c5d68ed85_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
}
