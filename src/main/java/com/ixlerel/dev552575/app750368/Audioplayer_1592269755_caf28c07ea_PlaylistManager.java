/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one queued intent at a
 * time, and keeps the result in a static current playlist that other code reads through
 * getCurrentPlaylist. Each step writes its status name to private shared preferences, so other
 * components can poll progress through readStatus and the is... helpers without holding the
 * service. Outcomes go out as local broadcasts. Cancel intents are acted on at once in
 * onStartCommand on the main thread, which marks the running loader or expander cancelled;
 * onHandleIntent checks those flags after each long step.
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

public class Audioplayer_1592269755_caf28c07ea_PlaylistManager extends
		IntentService {

	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, so it is
	 * volatile. It is never reset, so once set every later LOAD or EXPAND in this instance ends as
	 * cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrors the last value passed to setStatus. onDestroy and the broadcast helpers read it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Held in a field rather than a local so onStartCommand and onDestroy can cancel the work that
	 * is running.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	// Used to relay broadcast to UI
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Static, so every instance shares it and it stays set after the service stops for as long as
	 * the process lives. It is replaced only by a successful load or expand.
	 */
	private static Playlist currentPlaylist;

	// *** load action
	private static final String ACTION_LOAD = "com.ixlerel.dev552575.app750368.Audioplayer_1592269755_caf28c07ea.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.ixlerel.dev552575.app750368.Audioplayer_1592269755_caf28c07ea.PlaylistManager.action.SAVE";
	
	private static final String ACTION_EXPAND = "com.ixlerel.dev552575.app750368.Audioplayer_1592269755_caf28c07ea.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "com.ixlerel.dev552575.app750368.Audioplayer_1592269755_caf28c07ea.PlaylistManager.action.CANCEL";

	private static final String EXTRA_FILENAME = "com.ixlerel.dev552575.app750368.PlaylistManager.extra.FILENAME";

	private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev552575.app750368.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev552575.app750368.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, which fits in an int. It applies only when a
	 * LOAD intent carries no max-age extra.
	 */
	private static final long DEFAULT_PLAYLIST_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

	private static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev552575.app750368.PlaylistManager.extra.FILES_RES_ID";


	private static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev552575.app750368.PlaylistManager.extra.TITLES_RES_ID";

	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev552575.app750368.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev552575.app750368.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev552575.app750368.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	private static final String EXTRA_STATUS = "com.ixlerel.dev552575.app750368.PlaylistManager.extra.STATUS";
	

	private static final String PREFS_NAME = "com.ixlerel.dev552575.app750368.Audioplayer_1592269755_caf28c07ea.PlaylistManager";
	private static final String BROADCAST_PLAYLIST_LOADED
		= "com.ixlerel.dev552575.app750368.Audioplayer_1592269755_caf28c07ea.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = 
			"com.ixlerel.dev552575.app750368.Audioplayer_1592269755_caf28c07ea.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	
	private static final String BROADCAST_PLAYLIST_EXPANDED
		= "com.ixlerel.dev552575.app750368.Audioplayer_1592269755_caf28c07ea.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED =
			"com.ixlerel.dev552575.app750368.Audioplayer_1592269755_caf28c07ea.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR =
			"com.ixlerel.dev552575.app750368.Audioplayer_1592269755_caf28c07ea.PlaylistManager.broadcast.ERROR";

	/**
	 * Creates an intent that makes this service perform action LOAD for the
	 * given file, without a limit on the playlist's age.
	 * 
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audioplayer_1592269755_caf28c07ea_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		// A max age of 0 skips the age check in loadPlaylist, because only a positive limit is
		// tested.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	
	public Audioplayer_1592269755_caf28c07ea_PlaylistManager() {
		super("Audioplayer_1592269755_caf28c07ea_PlaylistManager");
	}
	
	
	// Load playlist from storage
	private Playlist loadPlaylist(String fileName, long maxPlaylistAge) {
		
		long currentTime;
		Playlist loadedPlaylist = null;

		// The new loader goes into the field before opening the file, so a cancel arriving
		// meanwhile can reach it.
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return loadedPlaylist; 
		}
		
		try {
			// The time is taken before the file is opened, so the age is measured from the start
			// of the load.
			currentTime = System.currentTimeMillis();
			loader.open(this, fileName);
			// A file that is not a saved playlist fails without throwing. A cancel returns null
			// here without setting a status; the caller sees it.
			if (loader.hasError()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
			if (loader.isCancelled() || loader.hasError()) {
				return loadedPlaylist;
			}
			// Example: now = 1,000,000 and lastModified = 400,000 give an age of 600,000. With a
			// limit of 500,000 this is STALE and null is returned. A negative age, meaning a file
			// time in the future, is also STALE.
			long playlistAge = currentTime - loader.lastModified;
			if (maxPlaylistAge > 0) {
				if (playlistAge < 0 || playlistAge > maxPlaylistAge) {
					// stale list
					setStatus(PlaylistStatus.STALE);
					return loadedPlaylist;
				} 
			}
			loadedPlaylist = loader.load(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService learns of the list here, but the static current playlist is set later
			// by onHandleIntent.
			AudioService.onPlaylistLoaded(loadedPlaylist);
		} catch (FileNotFoundException e) {
			// The FileNotFoundException catch must come before the IOException catch, because it
			// is a subclass and would otherwise be unreachable.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return loadedPlaylist;
	}


	/**
	 * Returns UNKNOWN when nothing has been stored yet. The "STATUS" key must match the one used
	 * by setStatus.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		String statusValue;
		PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (null != settings) {
			if (settings.contains("STATUS")) {
				statusValue = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				// storeStatus writes value.name(), so valueOf maps the stored string back to the
				// same constant.
				currentStatus = PlaylistStatus.valueOf(statusValue);
			}
		}
		return currentStatus;
	}

	/**
	 * Matches the start of the ACTION_ and BROADCAST_ names, but not the EXTRA_ names.
	 */
	public static String getActionPrefix() {
		return "com.ixlerel.dev552575.app750368.Audioplayer_1592269755_caf28c07ea.PlaylistManager.";
	}

	/**
	 * Reads the persisted status rather than the field, so a caller without a reference to the
	 * service gets the latest committed value.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus currentStatus = readStatus(context);
		return (currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING);
		
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus currentStatus = readStatus(context);
		return (currentStatus == PlaylistStatus.SAVING || 
				currentStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus currentStatus = readStatus(context);
		return (currentStatus == PlaylistStatus.EXPANDING);
		
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist loadedPlaylist) {
		currentPlaylist = loadedPlaylist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Set up local broadcast manager.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		
	}
	
	@Override
	public void onDestroy() {

		// A save that is in progress is left to finish. At that point the loader field holds the
		// save loader set up in savePlaylist.
		if (status != PlaylistStatus.SAVING
				&& null != loader && (loader.isPending() || loader.isRunning())) {
			// Cancelling is done by setting the state directly. The load path checks it through
			// isCancelled.
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (null != expander && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}


	private void storeStatus(String propertyName, PlaylistStatus value) {
		SharedPreferences settings;
		SharedPreferences.Editor editor;
	
		settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (null != settings) {
			editor = settings.edit();
			if (null != editor) {
				editor.putString(propertyName, value.name());
				// commit writes synchronously, so the status is on disk before the next step runs
				// and before any poller reads it.
				editor.commit();
			}
		}
	}

	/**
	 * Every status change goes through here so the field and the stored preference stay in step.
	 */
	private void setStatus(PlaylistStatus inStatus) {
		status = inStatus;
		storeStatus("STATUS", status);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // Receivers get the status current at send time, which tells them which failure or cancel
    // occurred.
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
    	intent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
    	intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    localBroadcastManager.sendBroadcast(intent);
	}

	
	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
    localBroadcastManager.sendBroadcast(intent);
	}


	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, for example a SAVE sent before any load, or a missing name, ends as
		// ERROR_SAVING. The broadcast then may carry no filename.
		if (playlist == null 
				|| filename == null 
				|| "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field with a save loader, which onDestroy does not cancel while
			// the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (null != loader) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// The intent can be null when the system restarts the service.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stops the service; onDestroy then also cancels any pending or running loader or
				// expander.
				this.stopSelf();
			}
		}
		// super still queues the cancel intent, which onHandleIntent ignores.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		Resources res = null;
		
		Playlist expandedList = null;
		Playlist loadedPlaylist = null;
		boolean saveAfterExpand;

		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is set before any check so that isLoadingOrExpanding reports it while
				// the work runs.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						DEFAULT_PLAYLIST_MAX_AGE_MILLISECS);
				
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
				
				// loadPlaylist returns null on a cancel without setting a status, so the cancel is
				// detected here and reported as CANCELLED_LOADING.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				// The status set inside loadPlaylist, such as STALE, NOT_FOUND or ERROR_LOADING,
				// tells receivers why the load failed.
				if (loadedPlaylist == null) {
					// send broadcast that the playlist load failed (error or stale)
	        Intent notifyIntent = new Intent();
	        notifyIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	        notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        notifyIntent.putExtra(EXTRA_STATUS, status.name());
	        notifyIntent.putExtra(EXTRA_FILENAME, filename);
	        localBroadcastManager.sendBroadcast(notifyIntent);
				} else {
					if (loadedPlaylist != null) {
						// send broadcast that the playlist load succeeded
		        Intent notifyIntent = new Intent();
		        notifyIntent.setAction(BROADCAST_PLAYLIST_LOADED);
		        notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
		        // The current playlist is replaced only when the load succeeds.
		        setCurrentPlaylist(loadedPlaylist);
		        notifyIntent.putExtra(EXTRA_FILENAME, filename);
		        notifyIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
		        localBroadcastManager.sendBroadcast(notifyIntent);
					}
				}

			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expanding works on the current playlist, so a LOAD must have succeeded earlier
				// in this process.
				Playlist playlist = currentPlaylist;
				if (null == playlist) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = playlist.id;
				// All four resource ids default to 0 when absent, so the caller must supply each
				// of them for the lookups below.
				int playlistFilesResId = 
					intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				
				int playlistTitlesResId = 
					intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				
				int playlistDescrArrayResId =
					intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);

				int trackTypesResId =
					intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns off saving after the expand.
				if ("".equals(filename)) {
					saveAfterExpand = false;
				} else {
					saveAfterExpand = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}
					
				if (cancelled) {
					expandedList = null;
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else {
					res = getResources();
					if (null != res) {
						// The expander is stored in the field before the long expand so a cancel
						// can reach it while it runs.
						expander = new Playlist.PlaylistExpander(playlist.id,
								playlist.folder);
						if (null != expander) {
							String[] filesArray = null;
							String[] titlesArray = null;
							String[] trackDescrArray = null;
							String[] trackTypesArray = null;
							
							filesArray = res.getStringArray(playlistFilesResId);
							titlesArray = res.getStringArray(playlistTitlesResId);
							trackDescrArray = res.getStringArray(playlistDescrArrayResId);
							trackTypesArray = res.getStringArray(trackTypesResId);
							
							// Copies the playlist's metadata so the expanded list keeps it.
							expander.imageUrl = playlist.imageUrl;
							expander.website = playlist.website;
							expander.author = playlist.author;
							expander.description = playlist.description;
							
							expandedList = expander.expand(filesArray, titlesArray, trackDescrArray,
									trackTypesArray).toPlaylist();
							
						}
					}
				}
				
				// A cancel during the expand wins over any result, so a list built just before the
				// cancel is dropped.
				if ((null != expander && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				
				if (expandedList != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expandedList);
					
					// send broadcast that the playlist expand succeeded
	        Intent notifyIntent = new Intent();
	        notifyIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
	        notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        // The expanded list replaces the current playlist before the broadcast, so receivers
	        // that call getCurrentPlaylist see it.
	        setCurrentPlaylist(expandedList);
	        notifyIntent.putExtra(EXTRA_PLAYLIST_ID, expandedList.id);
	        localBroadcastManager.sendBroadcast(notifyIntent);
					
					// The save runs after the EXPANDED broadcast, so the status then moves on to
					// SAVING and then SAVED or ERROR_SAVING.
					if (saveAfterExpand) {
						savePlaylist(expandedList, filename);
					}
				} else {
					// handle error
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again, or ERROR_SAVING when there is no current
				// playlist or no filename.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}
}
