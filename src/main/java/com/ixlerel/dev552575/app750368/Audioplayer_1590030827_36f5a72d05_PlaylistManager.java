/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. Each step's status is kept in a volatile field
 * and also written to private SharedPreferences, so the static readStatus and isXxx helpers can
 * query progress from any context. The static currentPlaylist is set by a successful load or
 * expand, or by setCurrentPlaylist, and is read by expand and save, so one of those must run
 * before an expand or save can succeed. Cancel requests are handled in onStartCommand, which sets
 * flags that the worker checks after loading or expanding.
 */
package com.ixlerel.dev552575.app750368;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1590030827_36f5a72d05_PlaylistManager extends IntentService {
	/**
	 * Request actions handled in onHandleIntent; ACTION_CANCEL is acted on in onStartCommand
	 * instead.
	 */
	public static final String ACTION_LOAD =
		"com.ixlerel.dev552575.app750368.Audioplayer_1590030827_36f5a72d05.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE =
		"com.ixlerel.dev552575.app750368.Audioplayer_1590030827_36f5a72d05.PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND =
		"com.ixlerel.dev552575.app750368.Audioplayer_1590030827_36f5a72d05.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL =
		"com.ixlerel.dev552575.app750368.Audioplayer_1590030827_36f5a72d05.PlaylistManager.action.CANCEL";

	/**
	 * Result broadcasts all carry Intent.CATEGORY_DEFAULT; PLAYLIST_NOT_LOADED and ERROR also
	 * carry EXTRA_STATUS, taken from the status field.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED =
		"com.ixlerel.dev552575.app750368.Audioplayer_1590030827_36f5a72d05.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
		"com.ixlerel.dev552575.app750368.Audioplayer_1590030827_36f5a72d05.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED =
		"com.ixlerel.dev552575.app750368.Audioplayer_1590030827_36f5a72d05.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED =
		"com.ixlerel.dev552575.app750368.Audioplayer_1590030827_36f5a72d05.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR =
		"com.ixlerel.dev552575.app750368.Audioplayer_1590030827_36f5a72d05.PlaylistManager.broadcast.ERROR";

	/**
	 * Extras use a shorter prefix than the actions, so getActionPrefix matches actions and
	 * broadcasts but not these keys.
	 */
	public static final String EXTRA_FILENAME =
		"com.ixlerel.dev552575.app750368.PlaylistManager.extra.FILENAME";
	/**
	 * Private, so outside code can set it only through createLoadIntent, which passes 0 and turns
	 * the staleness check off; a load intent without it falls back to DEFAULT_MAX_AGE_MILLISECS.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS =
		"com.ixlerel.dev552575.app750368.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID =
		"com.ixlerel.dev552575.app750368.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.ixlerel.dev552575.app750368.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS =
		"com.ixlerel.dev552575.app750368.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILES_RES_ID =
		"com.ixlerel.dev552575.app750368.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID =
		"com.ixlerel.dev552575.app750368.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
		"com.ixlerel.dev552575.app750368.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
		"com.ixlerel.dev552575.app750368.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Preference file that holds the last status under the STATUS key, shared by storeStatus and
	 * readStatus.
	 */
	private static final String PREFERENCES_NAME =
		"com.ixlerel.dev552575.app750368.Audioplayer_1590030827_36f5a72d05.PlaylistManager";
	private static final String STATUS = "STATUS";
	/** Default max age before a playlist is considered stale: 24 * 60 * 60 * 1000 = 86.400.000. */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	/**
	 * Static, so a playlist set by one service instance or by setCurrentPlaylist is still there
	 * for later requests while the process lives.
	 */
	private static Playlist currentPlaylist;

	private android.support.v4.content.LocalBroadcastManager broadcaster;

	/**
	 * Volatile because onStartCommand and onDestroy write these on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * In-memory copy of the last status set through setStatus; broadcastError reads it to fill
	 * EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audioplayer_1590030827_36f5a72d05_PlaylistManager() {
		// The simple class name becomes the worker thread's name.
		super(Audioplayer_1590030827_36f5a72d05_PlaylistManager.class.getSimpleName());
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1590030827_36f5a72d05_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Tries to load a given playlist.
	 *
	 * @param filename The filename from where to load the playlist.
	 * @param maxAgeMillisecs If the last modified time of the given filename is described in milliseconds
	 * is older than this value (and greater then 0), the loaded playlist is not returned. Status is set to
	 * STALE in this case and the return value is null.
	 * @return The loaded playlist or null.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		// Load playlist from external file.
		Playlist playlist = null;
		// Kept in the field so a cancel from onStartCommand or onDestroy can mark this loader as
		// CANCELLED while it runs.
		loader = new Playlist.PlaylistLoader();
		if (null != loader) {
			try {
				// The time is taken before open, so the file's age is measured from the start of
				// the request.
				long curTime = System.currentTimeMillis();
				loader.open(this, filename);

				// A file that is not a saved playlist fails without throwing. A cancel returns
				// without touching status, so onHandleIntent then sees it.
				if (loader.hasError()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				if (loader.isCancelled() || loader.hasError()) {
					return null;
				}

				// Consider the last modified time of the file.
				long age = curTime - loader.lastModified;

				// For example, with maxAge 86,400,000 and a file changed 90,000,000 ms ago, age
				// exceeds the limit, the status becomes STALE and null is returned. A negative age
				// (a modification time in the future) also counts as stale, and a maxAge of 0
				// skips the check.
				if ((maxAgeMillisecs > 0) && ((age < 0) || (age > maxAgeMillisecs))) {
					setStatus(PlaylistStatus.STALE);
				} else {
					playlist = loader.load(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told about the new playlist before onHandleIntent broadcasts
					// PLAYLIST_LOADED.
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException extends IOException, so it must be caught first to report
				// NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet; otherwise returns the enum named by the
	 * stored string.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (null != sharedPreferences) {
			if (sharedPreferences.contains(STATUS)) {
				String statusName = sharedPreferences.getString(STATUS, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusName);
			}
		}
		return status;
	}

	/**
	 * Shared prefix of every ACTION_ and BROADCAST_ string.
	 */
	static public String getActionPrefix() {
		return "com.ixlerel.dev552575.app750368.Audioplayer_1590030827_36f5a72d05.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, or a null or empty filename, goes straight to ERROR_SAVING and an error
	 * broadcast. A save that succeeds returns early, so it never reaches the error path.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (null != playlist && null != filename && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (null != loader) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The field and the stored preference are updated together, so in-process readers and
	 * readStatus agree.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		storeStatus(STATUS, status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(broadcastIntent);
	}

	private void storeStatus(String key, PlaylistStatus value) {
		SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (null != sharedPreferences) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (null != editor) {
				editor.putString(key, value.name());
				// commit writes synchronously, so a readStatus call right after setStatus sees the
				// new value.
				editor.commit();
			}
		}
	}

	/**
	 * The caller must set status first, because EXTRA_STATUS copies the current field; null
	 * filename or id extras are left out.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (null != filename) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (null != playlistId) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Reads the stored status, not the field, so it works from any ContextWrapper without a
	 * service instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader is left running, so a stop or cancel during SAVING does not
		// mark the save as cancelled; an expander is cancelled in every state.
		if (this.status != PlaylistStatus.SAVING) {
			// Cancel the loader in all states except for saving.
			if (null != loader && (loader.isPending() || loader.isRunning())) {
				// Cancel running tasks.
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (null != expander && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (null != intent) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Stored before any work, so isLoadingOrExpanding reports true while the load
				// runs.
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra means the 24-hour default applies; createLoadIntent's 0 disables
				// the age check.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (null != filename && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);

					String playlistId = null;
					// A cancel flag, a cancelled loader or a cancelled expander all override
					// whatever loadPlaylist stored, even if a playlist was returned.
					if (cancelled || (null != loader && loader.isCancelled()) || (null != expander && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, playlistId);
					} else {
						if (null != playlist) {
							handleLoadedPlaylist(filename, playlist);
						} else {
							// A null playlist without a cancel means NOT_FOUND, STALE or
							// ERROR_LOADING; EXTRA_STATUS tells receivers which.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);

							broadcaster.sendBroadcast(broadcastIntent);
						}
					}
				} else {
					// Couldn't load playlist from given filename.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Read once into a local, so later changes to the static field do not affect this
				// expand.
				Playlist playlist = currentPlaylist;
				if (null != playlist) {
					String playlistId = playlist.id;
					// The four array resource ids default to 0 when absent.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					// Saving is requested only when the flag is set and the filename is not the
					// empty string.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}

					Playlist expandedPlaylist = null;
					// A cancel that arrived before this point stops the expand before any
					// resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (null != playlist) {
						Resources resources = getResources();
						if (null != resources) {
							// Stored in the field so onStartCommand or onDestroy can cancel it
							// while expand runs.
							this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
							if (null != this.expander) {
								// The four arrays are passed together to expand as files, titles,
								// descriptions and track types.
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// Description, image URL, author and website are copied from the
								// source playlist.
								this.expander.description = playlist.description;
								this.expander.imageUrl = playlist.imageUrl;
								this.expander.author = playlist.author;
								this.expander.website = playlist.website;
								expandedPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).toPlaylist();
							}
						}
					}

					// Cancellation is checked before the result, so a cancelled expand reports
					// CANCELLED_EXPANDING even if it produced a playlist.
					if (null != expander && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (null != expandedPlaylist) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);

						if (null != expandedPlaylist) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaces currentPlaylist with the expanded one and adds its id
							// before the broadcast is sent.
							handleExpandedPlaylist(expandedPlaylist, broadcastIntent);
							broadcaster.sendBroadcast(broadcastIntent);
						}
						if (saveAfterExpanding) {
							// Runs after the EXPANDED broadcast, so the status then moves on to
							// SAVING and then to SAVED or ERROR_SAVING.
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						// Couldn't expand playlist!
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// No playlist to expand.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever currentPlaylist holds at this moment; savePlaylist handles a null
				// playlist or filename.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	/**
	 * Makes the loaded playlist current, so later EXPAND and SAVE requests act on it.
	 */
	private void handleLoadedPlaylist(String filename, final Playlist playlist) {
		if (null != playlist) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

			currentPlaylist = playlist;
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

			broadcaster.sendBroadcast(broadcastIntent);
		}
	}

	private void handleExpandedPlaylist(final Playlist playlist, Intent broadcastIntent) {
		if (null != playlist) {
			currentPlaylist = playlist;
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (null != intent) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (null != loader) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (null != expander) {
					expander.cancel();
				}
				// Stopping the service also leads to onDestroy, which cancels any pending or
				// running expander.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
