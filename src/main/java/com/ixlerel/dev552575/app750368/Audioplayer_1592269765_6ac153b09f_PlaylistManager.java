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

/**
 * An {@link IntentService} subclass for handling playlist loading, expanding and saving in the background.
 * The following operations can be performed by this service:
 * <ul>
 * <li>{@link #ACTION_LOAD} - load the playlist from a local file.</li>
 * <li>{@link #ACTION_EXPAND} - expand the currently loaded playlist.</li>
 * <li>{@link #ACTION_SAVE} - save the currently loaded playlist to file.</li>
 * <li>{@link #ACTION_CANCEL} - cancel the current operation.</li>
 * </ul>
 * Operation progress and completion is notified using local broadcasts with custom intent actions
 * {@link #EVENT_PLAYLIST_LOADED}, etc.
 * <p/>
 * The service status is stored in the {@link android.content.SharedPreferences SharedPreferences}
 * file {@link #PREFS_NAME}.
 */
public class Audioplayer_1592269765_6ac153b09f_PlaylistManager extends IntentService {
    private static final String WORKER_THREAD_NAME = "Audioplayer_1592269765_6ac153b09f_PlaylistManager";
    private static final String PREFS_NAME =
            "com.ixlerel.dev552575.app750368.Audioplayer_1592269765_6ac153b09f.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";

    private static final String ACTION_LOAD =
            "com.ixlerel.dev552575.app750368.Audioplayer_1592269765_6ac153b09f.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "com.ixlerel.dev552575.app750368.Audioplayer_1592269765_6ac153b09f.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "com.ixlerel.dev552575.app750368.Audioplayer_1592269765_6ac153b09f.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "com.ixlerel.dev552575.app750368.Audioplayer_1592269765_6ac153b09f.PlaylistManager.action.CANCEL";

    private static final String EVENT_PLAYLIST_LOADED =
            "com.ixlerel.dev552575.app750368.Audioplayer_1592269765_6ac153b09f.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String EVENT_PLAYLIST_NOT_LOADED =
            "com.ixlerel.dev552575.app750368.Audioplayer_1592269765_6ac153b09f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String EVENT_PLAYLIST_EXPANDED =
            "com.ixlerel.dev552575.app750368.Audioplayer_1592269765_6ac153b09f.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String EVENT_PLAYLIST_SAVED =
            "com.ixlerel.dev552575.app750368.Audioplayer_1592269765_6ac153b09f.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String EVENT_ERROR =
            "com.ixlerel.dev552575.app750368.Audioplayer_1592269765_6ac153b09f.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME =
            "com.ixlerel.dev552575.app750368.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.ixlerel.dev552575.app750368.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS =
            "com.ixlerel.dev552575.app750368.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =
            "com.ixlerel.dev552575.app750368.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID =
            "com.ixlerel.dev552575.app750368.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.ixlerel.dev552575.app750368.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.ixlerel.dev552575.app750368.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.ixlerel.dev552575.app750368.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.ixlerel.dev552575.app750368.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * The currently loaded playlist, which is the only playlist
     * available for retrieving from outside the service.
     * Retrieve it by calling {@link #getSharedPlaylist()}
     */
    private static Playlist sharedPlaylist;
    /**
     * The current playlist loader, which can be used to cancel
     * the loading from within a different thread
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * The current playlist expander, which can be used to cancel
     * the expanding from within a different thread
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * The current {@code PlaylistManager} status.
     */
    private volatile PlaylistStatus status;
    /**
     * Whether the current operation is cancelled.
     */
    private volatile boolean cancelled;
    /**
     * The local broadcast manager used to fire intents triggered
     * by service operations
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Creates the intent that starts this service to perform action {@link #ACTION_LOAD}
     * using the specified {@code filename}. If the service is already performing
     * a task this action will be queued.
     *
     * @param context  the calling context
     * @param filename the filename of the playlist to load
     * @return the intent to start this service for {@link #ACTION_LOAD}
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1592269765_6ac153b09f_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Zero tells loadPlaylist to accept a file of any age. Without this extra, onHandleIntent
        // would fall back to a one-day limit.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads the playlist from the specified file.
     *
     * @param filename     the name of the file to load the playlist from
     * @param maxAgeMillis the maximum acceptable age, in milliseconds of the file to load,
     *                     or 0 or less to allow any age
     * @return the loaded playlist, or {@code null} if it was not loaded
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader == null) {
            return null;
        }
        Playlist playlist = null;
        try {
            // Check if the file is not too old
            long now = System.currentTimeMillis();
            playlistLoader.open(this, filename);
            // If the loader was cancelled or failed while opening, this returns null; a failure
            // is ERROR_LOADING. The caller then decides between a cancel error and a
            // not-loaded broadcast.
            if (playlistLoader.hasError()) {
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
            if (playlistLoader.isCancelled() || playlistLoader.hasError()) {
                return playlist;
            }
            long age = now - playlistLoader.lastModified;
            // The age check applies only when a positive limit is given. A timestamp in the future
            // (negative age) also counts as stale. Example: with a limit of 86400000 and a file
            // modified 25 hours ago, the age is 90000000, so the result is STALE.
            if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                updateStatus(PlaylistStatus.STALE);
                return playlist;
            }
            // At this point it's safe to load the playlist from file
            playlist = playlistLoader.load(this);
            // The status becomes FRESH before AudioService is told about the new playlist.
            updateStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException e) {
            updateStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            updateStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Returns the current {@code PlaylistManager} status.
     *
     * @param context the context to read from
     * @return the {@link PlaylistStatus} corresponding to the status
     * of {@code PlaylistManager}, or {@code PlaylistStatus#UNKNOWN} if
     * the status could not be read from the {@code SharedPreferences}.
     * @see #PREFS_NAME
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // If the key was never written, the result is UNKNOWN. A stored value must be a
        // PlaylistStatus constant name, because valueOf rejects any other string.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null && settings.contains(KEY_STATUS)) {
            status = PlaylistStatus.valueOf(settings.getString(KEY_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        // The prefs file name with a trailing dot is also the start of every action and broadcast
        // name of this manager.
        return PREFS_NAME + '.';
    }

    /**
     * These checks read the persisted status rather than the instance field. That lets other
     * components query it without a service instance, and they see the last committed state.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static void setSharedPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename fails straight away with ERROR_SAVING. The
        // error broadcast then carries no playlist id.
        if (playlist == null || filename == null || "".equals(filename)) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // SAVING is set before the loader is replaced, so a concurrent onDestroy sees SAVING and
        // does not cancel the write.
        updateStatus(PlaylistStatus.SAVING);
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader == null) {
            return;
        }
        try {
            playlistLoader.save(this, filename);
            updateStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field and the preference are kept in step. broadcastError reads the field for
     * EXTRA_STATUS, so callers set the status first and broadcast afterwards.
     */
    private void updateStatus(final PlaylistStatus status) {
        this.status = status;
        saveStatusPreference(KEY_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(EVENT_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatusPreference(String key, PlaylistStatus value) {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously on the worker thread, so readStatus callers see the
                // new value as soon as this returns.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(EVENT_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The error event always carries the status name, so receivers can tell which operation
        // failed and why.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    /**
     * Creates the service with its worker thread name.
     */
    public Audioplayer_1592269765_6ac153b09f_PlaylistManager() {
        // The name passed to super names the IntentService worker thread. The status stays UNKNOWN
        // until the first intent is handled.
        super(WORKER_THREAD_NAME);
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Creates an instance of the local broadcast manager using a
     * context from within this service. The {@code LocalBroadcastManager} will be
     * used for broadcasting operation completion events such as
     * {@link #EVENT_PLAYLIST_LOADED}.
     *
     * @see LocalBroadcastManager
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any onHandleIntent, so every broadcast below can rely on
        // broadcastManager being set.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * If there is an ongoing expand or load operation, cancels it.
     * Loading will not be cancelled during playlist saving in which
     * case we have to wait for the entire process to be completed.
     */
    @Override
    public void onDestroy() {
        // A load or expand still in progress is cancelled, but a save is left to finish.
        if (status != PlaylistStatus.SAVING && playlistLoader != null
                && (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Processes the intent sent from external components according to its action.
     * The following operations can be performed:
     * <ul>
     * <li>{@link #ACTION_LOAD} - load the playlist from a local file.</li>
     * <li>{@link #ACTION_EXPAND} - expand the currently loaded playlist.</li>
     * <li>{@link #ACTION_SAVE} - save the currently loaded playlist to file.</li>
     * <li>{@link #ACTION_CANCEL} - cancel the current operation.</li>
     * </ul>
     * Operation progress and completion is notified using local broadcasts with custom intent actions
     * {@link #EVENT_PLAYLIST_LOADED}, etc.
     *
     * @param intent the intent specifying the initial action
     * @see #onStartCommand(Intent, int, int)
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // The system can deliver a null intent, for example when the service is restarted. It is
        // ignored.
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is persisted before validation, so isLoadingOrExpanding already reports true
            // while the filename is being checked.
            updateStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // one day
            long defaultMaxAgeMillis = 86400000L;
            // The one-day default applies only when the extra is absent. createLoadIntent always
            // sets it to 0.
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, defaultMaxAgeMillis);
            if (filename == null || "".equals(filename)) {
                updateStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
            // Cancellation is checked after loading. A playlist loaded despite a cancel is thrown
            // away and never becomes the shared one.
            if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
                    || (playlistExpander != null && playlistExpander.isCancelled())) {
                updateStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (playlist != null) {
                if (playlist != null) {
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(EVENT_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The shared playlist is set before the broadcast, so receivers can call
                    // getSharedPlaylist immediately.
                    setSharedPlaylist(playlist);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else {
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(EVENT_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status set by loadPlaylist, such as STALE, NOT_FOUND or ERROR_LOADING, tells
                // receivers why nothing was loaded.
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            updateStatus(PlaylistStatus.EXPANDING);
            // The shared playlist is read once, so the rest of this branch works on a single
            // consistent object.
            final Playlist playlist = sharedPlaylist;
            if (playlist == null) {
                updateStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            final Resources resources;
            // The pre-expansion id is kept so that error broadcasts can name the playlist that was
            // requested.
            String originalPlaylistId = playlist.id;
            boolean saveAfterExpanding = false;
            // All four array resource ids must be supplied. getStringArray with the default 0
            // throws Resources.NotFoundException.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty filename disables saving. A null filename passes this test and later fails
            // in savePlaylist with ERROR_SAVING.
            if (!"".equals(filename)) {
                saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            }
            Playlist newPlaylist = null;
            // The cancel flag is only ever set to true, by onStartCommand, and is never cleared
            // within this instance.
            if (cancelled) {
                updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            } else if (playlist != null) {
                resources = getResources();
                if (resources != null) {
                    playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
                    if (playlistExpander != null) {
                        // The four arrays are passed to expand side by side, in the same order.
                        final String[] files = resources.getStringArray(filesResId);
                        final String[] titles = resources.getStringArray(titlesResId);
                        final String[] descriptions = resources.getStringArray(descriptionsResId);
                        final String[] trackTypes = resources.getStringArray(trackTypesResId);
                        // Copy details of the playlist to expand
                        playlistExpander.description = playlist.description;
                        playlistExpander.website = playlist.website;
                        playlistExpander.author = playlist.author;
                        playlistExpander.imageUrl = playlist.imageUrl;
                        newPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).toPlaylist();
                    }
                }
            }
            // This check runs after expand because the expander can be cancelled from the main
            // thread while expand runs.
            if (playlistExpander != null && playlistExpander.isCancelled()) {
                updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, originalPlaylistId);
                return;
            }
            if (newPlaylist != null) {
                updateStatus(PlaylistStatus.EXPANDED);
                // AudioService is notified before the shared playlist is replaced.
                AudioService.onPlaylistExpanded(newPlaylist);
                if (newPlaylist != null) {
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(EVENT_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    setSharedPlaylist(newPlaylist);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                // Saving comes after the expanded broadcast, so the status moves on from EXPANDED
                // to SAVING and then to SAVED or ERROR_SAVING.
                if (saveAfterExpanding) {
                    savePlaylist(newPlaylist, filename);
                }
            } else {
                updateStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, originalPlaylistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // SAVING is set before reading the playlist. savePlaylist either sets it again or
            // replaces it with ERROR_SAVING.
            updateStatus(PlaylistStatus.SAVING);
            final Playlist playlist = getSharedPlaylist();
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // handled in onStartCommand()
        }
    }

    /**
     * If the specified {@code intent} has the action {@link #ACTION_CANCEL}, marks the current
     * operation as cancelled, cancels the running loader and expander and calls {@link #stopSelf()},
     * which leads to a call to {@link #onDestroy()}.
     * The intent is always passed to the underlying onStartCommand().
     *
     * @param intent  the intent specifying the initial action
     * @param flags   additional data about this start request
     * @param startId unique integer representing this specific request
     *                to start
     * @return the value returned by the underlying onStartCommand()
     * @see #onHandleIntent(Intent)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread while onHandleIntent may still be busy on the worker. The
        // volatile fields let the worker see the cancel at once instead of after its queued work.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // stopSelf leads to onDestroy, which cancels any loader or expander that is still
                // active.
                stopSelf();
            }
        }
        // The cancel intent is still queued through super. onHandleIntent treats ACTION_CANCEL as
        // a no-op.
        return super.onStartCommand(intent, flags, startId);
    }
}
