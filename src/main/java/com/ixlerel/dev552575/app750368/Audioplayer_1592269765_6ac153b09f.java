package com.ixlerel.dev552575.app750368;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Registers itself as the click listener for the player buttons and as the adapter's row-click and
 * context-menu listener, so every user action on the list or controls enters through onClick,
 * onTrackClicked or onCreateTrackContextMenu.
 */
public class Audioplayer_1592269765_6ac153b09f extends AndromoActivity
		implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

	/**
	 * Keys in the activity's own getPreferences file, which is separate from the file returned by
	 * getPrefs. saveListPosition writes all three, and restoreListPosition reads the list index
	 * back.
	 */
	private static final String PREF_LIST_INDEX = "listIndex";
	private static final String PREF_CURRENT_TRACK = "currentTrack";
	private static final String PREF_PLAYER_STATE = "playerState";

	/**
	 * Sent with the value 0 on the start, play and play-from-cache intents to AudioService.
	 */
	private static final String EXTRA_PLAYER_TYPE = "com.ixlerel.dev552575.app750368.extra.PLAYER_TYPE";
	/**
	 * Read from the launching intent in onCreate. A value of 0 or more becomes autoPlayTrackIndex,
	 * and that track plays once both the playlist and the service are available.
	 */
	private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";

	/**
	 * When the cache service connects, CACHE_FILE becomes its current file, and SCREEN_CACHE_FILE
	 * is merged into it and deleted.
	 */
	private static final String CACHE_FILE = "audio_cache.dat";
	private static final String SCREEN_CACHE_FILE = "Audioplayer_1592269765_6ac153b09f_cache.dat";

	/**
	 * Ids for the managed dialogs. showDialog with DOWNLOADING_DIALOG starts the info fetch in
	 * onPrepareDialog, and showTrackInfo replaces it with SHOW_TRACK_INFO_DIALOG.
	 */
	static final int SHOW_TRACK_INFO_DIALOG = 2;
	static final int DOWNLOADING_DIALOG = 3;

	/**
	 * Bit values passed to SetRingtoneService and getRingtoneTypeName. They differ from the
	 * context-menu groups 1, 2 and 3 that select them: group 3 maps to TYPE_ALARM, which is 4.
	 */
	private static final int TYPE_RINGTONE = 0x00000001;
	private static final int TYPE_NOTIFICATION = 0x00000002;
	private static final int TYPE_ALARM = 0x00000004;

	private static boolean ready = true;

	/**
	 * Used only by isParentReachable to decide whether up-navigation to a parent screen is
	 * possible.
	 */
	private static AndromoActivity.ThemeHelper navigationChecker = new AndromoActivity.ThemeHelper();

	private int controlsBackgroundColor;
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	/**
	 * Track-info dialog contents. setTrackInfo fills them, onSaveInstanceState and onCreate carry
	 * them across recreation, and onPrepareDialog hides any section whose text is null or empty.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched. It is set by the Track info menu item before
	 * DOWNLOADING_DIALOG is shown, and cleared when the fetch ends or is cancelled. If it is
	 * non-null in saved state, onCreate reloads the playlist with a zero age limit.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * The running fetch. It is cancelled when the progress dialog is cancelled and in onDestroy.
	 */
	InfoTask trackInfoTask;
	/**
	 * Stream URL checked by isDifferentFromLastBad. When a live stream's uri equals it,
	 * onPrepareDialog shows empty metadata instead of fetching. Because the field is volatile, a
	 * write from another thread is seen here.
	 */
	volatile String lastBadUrl;
	/**
	 * True when the resource track types and files call for expansion. It switches on the
	 * asynchronous load path, the refresh action, the reload in onRestart and the save in onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, track 0 plays once the playlist and the service are both ready.
	 * onServiceConnected and refreshPlaylistAdapter clear it after use.
	 */
	private boolean autoPlayFirstTrack;
	/**
	 * Set when the activity hands over a non-configuration instance and cleared in onPause.
	 */
	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private MenuItem refreshMenuItem;
	/**
	 * Records that the refresh spinner was requested before the menu item existed.
	 * onCreateOptionsMenu starts the spinner when it sees the flag.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is saved across recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * True from the moment the info dialog is shown until it is confirmed or cancelled. It is
	 * saved across recreation, and it makes onCreate load the playlist with a zero age limit.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private AudioCacheApi pendingCacheItem;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * A value of -1 means the app-name resource has not been resolved yet. onCreate resolves it,
	 * and the share fallbacks use it.
	 */
	int appNameRes = -1;
	/**
	 * Carry the chosen menu group (1 to 3) and track position across the permission dialogs and
	 * the system settings screen. A value of -1 means nothing is pending, and every outcome of the
	 * chain resets both to -1.
	 */
	private int pendingRingtoneType = -1;
	private int pendingTrackIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Defaults used until applyThemeColors replaces them from the toolbar theme or the toolbar
	 * swatch.
	 */
	private int activeIndicatorColor = -536870913;
	private int inactiveIndicatorColor = -536870913;
	/**
	 * serviceBinding is set when bindService is called and is cleared only in onStop. onStart
	 * binds only when neither flag is set, so each start binds at most once.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
	/**
	 * Blink phase. The titleBlinker runnable shows the current-time label according to this value
	 * and then flips it.
	 */
	private boolean timeVisible = false;
	/**
	 * Created together with the activity, so posted Runnables run on that thread. showTrackInfo
	 * and onPrepareDialog post dialog changes through it instead of making them inline.
	 */
	private final Handler handler = new Handler();
	private int lastDisplayRotation = -1;
	/**
	 * A value of -1 means no explicit auto-play request. Whichever of onServiceConnected or
	 * refreshPlaylistAdapter first finds both the playlist and the service present uses the index
	 * and resets it.
	 */
	private int autoPlayTrackIndex = -1;

	private ServiceConnection playerConnection = new ServiceConnection() {
		// Reconciles the playlists once the service is reachable. If the service already holds a
		// matching playlist, the activity adopts the service's instance so that its current index
		// and state survive. If the service holds none, it receives the local one. After that, any
		// pending auto-play runs.
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The reference taken from the binder may yield null. The steps below check
			// audioService before each use.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			// Runs before reconciliation, so the controls reflect whatever the service was doing
			// when the activity attached.
			updateSeekBar();
			if (audioService != null && isCurrentPlaylistPlaying()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				startTitleBlink();
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// When the playlists match, the local field is switched to the service's
					// object, so both sides share one index and one shuffle order. When they do
					// not match, nothing is pushed, and the service keeps its other playlist.
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						// Clears the error count and turns off auto-start, the same pair of steps
						// used wherever this activity hands the service a playlist.
						audioService.errorCount = 0;
						audioService.setAutoStart(false);
						AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// The service has no playlist or an empty one, so it receives the local
					// playlist.
					audioService.setPlaylist(playlist);
					audioService.errorCount = 0;
					audioService.setAutoStart(false);
				}
				// An explicit track index takes priority over auto-playing the first track, and
				// both requests are consumed here.
				if (autoPlayTrackIndex >= 0) {
					playTrackAt(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					autoPlayFirstTrack = false;
				} else if (autoPlayFirstTrack) {
					playTrackAt(0);
					autoPlayFirstTrack = false;
				}
			}
			updateModeIndicators();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the bound flag drops here. audioService and serviceBinding keep their values
			// until onStop resets the binding state.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The cache file is made current before the screen-specific cache is merged into it
			// and deleted.
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.setCurrentFile(CACHE_FILE);
			audioCacheService.mergeAndDeleteCache(SCREEN_CACHE_FILE);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			// A cache item recorded for the lost service is dropped together with the connection.
			pendingCacheItem = null;
		}
	};

	// Toggles the visibility of the current time label while playback is paused
	private TitleBlinker titleBlinker = new TitleBlinker(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				// The label takes the visibility of the old phase, and then the phase flips, so
				// successive ticks alternate between visible and invisible.
				currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
				timeVisible = !timeVisible;
			}
		}
	});

	/**
	 * Polls the service once a second. It re-posts itself only while the service reports
	 * isPlaying, so it stops by itself after a pause or stop, and updateSeekBar starts it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getCurrentPosition();
					// A position of -1 means the service has none. The label then shows 0:00.
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(pos);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Builds share text in the form "title (album, artist, year)", listing only the parts that are
	 * present and appending the uri for URL items. For example, title "Song", artist "Band", year
	 * "1999" and no album give "Song (Band, 1999)". An item without a title falls back to its uri.
	 * The result is always wrapped in the listening_to string, so a null item still yields that
	 * string around an empty title.
	 */
	private String describeTrack(AudioItem item) {
		String title = "";
		if (item != null) {
			String itemTitle = item.title;
			if (itemTitle != null && itemTitle.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					String details = itemTitle + " (";
					if (hasAlbum) {
						details += album;
						if (hasArtist) {
							details += ", " + artist;
						}
						if (hasYear) {
							details += ", " + year;
						}
					} else if (hasArtist) {
						details += artist;
						if (hasYear) {
							details += ", " + year;
						}
					} else if (hasYear) {
						details += year;
					}
					itemTitle = details + ")";
				}
				if (item.isUrl()) {
					title = (itemTitle.length() > 0 ? itemTitle + " " : itemTitle) + item.uri;
				} else {
					title = itemTitle;
				}
			} else {
				String itemUri = item.uri;
				if (itemUri != null && itemUri.length() > 0) {
					title = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, title);
	}

	/**
	 * Second step of the system-sound chain, entered once write-settings access is available.
	 * Without storage permission, it shows a rationale dialog or requests the permission directly,
	 * and onRequestPermissionsResult finishes the work. With the permission, it applies the sound
	 * at once and clears the pending pair.
	 */
	private void requestSystemSoundPermission(int ringtoneType, int trackIndex) {
		pendingRingtoneType = ringtoneType;
		pendingTrackIndex = trackIndex;
		String writeExternalStorage = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
		if (ContextCompat.checkSelfPermission(this, writeExternalStorage) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, writeExternalStorage)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// The request code is the pending menu group (1 to 3),
										// which onRequestPermissionsResult switches on to choose
										// the sound type.
										ActivityCompat.requestPermissions(Audioplayer_1592269765_6ac153b09f.this,
												new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRingtoneType);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										// The negative button, and any other button, abandon the
										// request by clearing the pending pair.
										pendingRingtoneType = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
							}
						});
				return;
			}
			// No rationale is needed, so the permission is requested directly. The group number
			// again serves as the request code.
			ActivityCompat.requestPermissions(this,
					new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
			return;
		}
		// Maps the menu group to a type bit: 1 to TYPE_RINGTONE (1), 2 to TYPE_NOTIFICATION (2),
		// and 3 to TYPE_ALARM (4).
		switch (ringtoneType) {
			case 1:
				setAsRingtone(trackIndex, TYPE_RINGTONE);
				break;
			case 2:
				setAsRingtone(trackIndex, TYPE_NOTIFICATION);
				break;
			case 3:
				setAsRingtone(trackIndex, TYPE_ALARM);
				break;
			default:
				break;
		}
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Asks the playlist manager to load the saved playlist JSON, passing the age limit through.
	 * Callers pass 0 when track info is shown or pending, and one day (86400000 ms) otherwise. The
	 * outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent playlistLoad = new Intent("com.ixlerel.dev552575.app750368.Audioplayer_1592269765_6ac153b09f.PlaylistManager.action.LOAD",
				null, this, Audioplayer_1592269765_6ac153b09f_PlaylistManager.class);
		playlistLoad.putExtra("com.ixlerel.dev552575.app750368.PlaylistManager.extra.FILENAME",
				"Audioplayer_1592269765_6ac153b09f_playlist.json");
		playlistLoad.putExtra("com.ixlerel.dev552575.app750368.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(playlistLoad);
	}

	/**
	 * Receives fetched metadata. It clears the pending fetch at once, then on the handler replaces
	 * the progress dialog with the info dialog scrolled to the top.
	 */
	void showTrackInfo(final AudioItem audioItem, final StreamMetadata metadata) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// removeDialog discards the managed dialog instead of only hiding it, so the
					// next showDialog with DOWNLOADING_DIALOG builds a new one and runs
					// onPrepareDialog again.
					removeDialog(DOWNLOADING_DIALOG);
					setTrackInfo(audioItem, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(SHOW_TRACK_INFO_DIALOG);
					isDifferentFromLastBad(audioItem.uri);
				}
			});
		}
	}

	/**
	 * The track-info fetch is over: nothing is pending any more.
	 */
	void resetTrackInfo() {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
	}

	/**
	 * New track info shows from its top.
	 */
	void updateTrackInfoViews() {
		trackInfoScrollY = 0;
	}

	/**
	 * Lets code outside this activity refresh the seek bar, time labels and buttons.
	 */
	void refreshPlayerControls() {
		updateSeekBar();
	}

	/**
	 * Fills the dialog fields. When the metadata is present and is not the StreamMetadata.empty()
	 * object (compared by reference), the stream's song title goes two line breaks below the item
	 * title, so "Radio" and "Tune" become "Radio", a blank line, then "Tune". In that case the
	 * status block is also built. Artist, album and year are always set empty, so those sections
	 * stay hidden.
	 */
	private void setTrackInfo(AudioItem audioItem, StreamMetadata metadata) {
		String shoutcastText;
		if (metadata != null && metadata != StreamMetadata.empty()) {
			String eol = System.getProperty("line.separator");
			trackInfoTitle = metadata.getSongTitle().length() > 0
					? audioItem.title + eol + eol + metadata.getSongTitle()
					: audioItem.title;
			// A nonzero status reads as online. The block then lists current and unique listeners,
			// peak listeners, maximum listeners and bitrate, one per line.
			shoutcastText = getString(metadata.status != 0
					? R.string.metadata_status_online
					: R.string.metadata_status_offline) + eol
					+ getString(R.string.metadata_current_listeners,
					Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)) + eol
					+ getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)) + eol
					+ getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)) + eol
					+ getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
		} else {
			trackInfoTitle = audioItem.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.description;
	}

	/**
	 * SEQUENTIAL resets the icon and uses the inactive color. SHUFFLE keeps the icon and uses the
	 * active color. Any other value is drawn as inactive and returns early.
	 */
	private void updateShuffleIndicator(Playlist.PlaylistShuffleMode shuffleMode) {
		ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			int color;
			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveIndicatorColor;
					break;
				case SHUFFLE:
					color = activeIndicatorColor;
					break;
				default:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(inactiveIndicatorColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Sets the mode on the local playlist, shuffling it when the mode is SHUFFLE, and then on the
	 * service's playlist. The service's playlist is shuffled only when hasSameOrder reports a
	 * different order, or when there is no local playlist. After that, the indicator is updated,
	 * the mode is stored under PLAYLIST_MODE, and the optional toast is shown.
	 */
	private void setShuffleMode(Playlist.PlaylistShuffleMode shuffleMode, String message) {
		Playlist currentPlaylist = null;
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.PlaylistShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
			currentPlaylist = playlist;
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			// When onServiceConnected has made both fields refer to one object, the shuffle above
			// has already reordered the service's list, and this check keeps it from being
			// shuffled a second time if hasSameOrder reports a match.
			if (shuffleMode == Playlist.PlaylistShuffleMode.SHUFFLE
					&& (currentPlaylist != null ? !servicePlaylist.hasSameOrder(currentPlaylist) : true)) {
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// getSavedShuffleMode reads this key back, so the stored name decides the mode on
				// every later call.
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * OFF shows the plain repeat icon in the inactive color. ONE_TRACK shows the repeat-one icon,
	 * and ALL_TRACKS shows the plain icon; both end with the active color, which the final
	 * setColorFilter applies.
	 */
	private void updateRepeatIndicator(Playlist.PlaylistRepeatMode repeatMode) {
		ImageView auxImg = findViewById(R.id.indicator_repeat);
		if (auxImg != null) {
			int color;
			switch (repeatMode) {
				case OFF:
					auxImg.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveIndicatorColor;
					break;
				case ONE_TRACK:
					auxImg.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = activeIndicatorColor;
					break;
				case ALL_TRACKS:
					auxImg.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					auxImg.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = activeIndicatorColor;
					break;
				default:
					auxImg.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					auxImg.setColorFilter(inactiveIndicatorColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			auxImg.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to the service and to the local playlist, then updates the indicator,
	 * stores the mode under REPEAT_MODE for getSavedRepeatMode, and shows the optional toast.
	 */
	private void setRepeatMode(Playlist.PlaylistRepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * One listener serves both buttons, which is why the callers switch on the which argument.
	 * Back or an outside tap goes to the cancel listener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * The playing state counts only when the service holds this playlist, so another screen's
	 * playback shows the play button here. Exactly one of the two buttons is visible.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		playing = playing && isCurrentPlaylistPlaying();
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * False while the cache service is not bound or the name is empty. Otherwise it checks the
	 * file at the path the service reports.
	 */
	private boolean hasCachedFile(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& (new File(audioCacheService.getCachedPath(fileName))).exists();
	}

	/**
	 * A null uri counts as not different, so it never starts a fetch.
	 */
	private boolean isDifferentFromLastBad(String uri) {
		return uri != null && !uri.equals(lastBadUrl);
	}

	/**
	 * First step when the app may not write system settings. OK opens the system write-settings
	 * screen for this package with request code 50, and onActivityResult resumes the chain with
	 * the pending pair.
	 */
	private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
		pendingRingtoneType = ringtoneType;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.ixlerel.dev552575.app750368"));
								startActivityForResult(intent, 50);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * Hands the given playlist to the AudioService, keeping the current track position if the
	 * service is already playing the same playlist.
	 */
	private void attachPlaylist(Playlist newPlaylist) {
		// Does nothing until both the service and the new playlist exist.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// If the service's playlist equals the current local one, only the player state is
				// copied below. If it differs from both the current and the new playlist, the
				// method returns without handing over the new one, so another playlist in the
				// service is left alone.
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// The current index is kept when it points at the item the service is playing.
					// Otherwise the new playlist is searched, first for the item and then for its
					// uri. For example, with a service index of -1 and a current item whose uri
					// sits at row 4 of the new list, the index becomes 4.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOf(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index that was not found (-1) leaves the new playlist's own current index
					// unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Copies the service's playback state so that the new playlist, and
				// saveListPosition, report what the service is doing.
				newPlaylist.playerState = audioService.getState();
			}
			// Also reached when the service has no playlist, in which case the new one is handed
			// over directly.
			audioService.setPlaylist(newPlaylist);
			audioService.errorCount = 0;
		}
	}

	/**
	 * Reuses a single Toast, so quick successive messages replace each other instead of queuing.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * -1 means the active color is derived from the foreground of the toolbar theme. If no toolbar
	 * theme resolves, the previous active color stays. Any other value is used directly. The
	 * inactive color is the theme's accent, or the active color when no theme exists. Play, pause,
	 * prev, next and the time and title labels get the active color, and the two mode indicators
	 * get the inactive one.
	 */
	private void applyThemeColors(int indicatorColor) {
		if (indicatorColor == -1) {
			int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				indicatorColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemeAttributes(this, themeId));
				activeIndicatorColor = indicatorColor;
			}
		} else {
			activeIndicatorColor = indicatorColor;
		}

		// Starting point for the inactive color when no toolbar theme resolves.
		inactiveIndicatorColor = activeIndicatorColor;

		int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			inactiveIndicatorColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeAttributes(this, themeId), activeIndicatorColor);
		}

		ImageView auxImg;
		TextView auxText;
		auxImg = findViewById(R.id.play);
		if (auxImg != null) {
			auxImg.setColorFilter(activeIndicatorColor, PorterDuff.Mode.SRC_IN);
		}
		auxImg = findViewById(R.id.pause);
		if (auxImg != null) {
			auxImg.setColorFilter(activeIndicatorColor, PorterDuff.Mode.SRC_IN);
		}
		auxText = findViewById(R.id.track_title);
		if (auxText != null) {
			auxText.setTextColor(activeIndicatorColor);
		}
		auxText = findViewById(R.id.time_current);
		if (auxText != null) {
			auxText.setTextColor(activeIndicatorColor);
		}
		auxImg = findViewById(R.id.prev);
		if (auxImg != null) {
			auxImg.setColorFilter(activeIndicatorColor, PorterDuff.Mode.SRC_IN);
		}
		auxImg = findViewById(R.id.next);
		if (auxImg != null) {
			auxImg.setColorFilter(activeIndicatorColor, PorterDuff.Mode.SRC_IN);
		}
		auxImg = findViewById(R.id.indicator_shuffle);
		if (auxImg != null) {
			auxImg.setColorFilter(inactiveIndicatorColor, PorterDuff.Mode.SRC_IN);
		}
		auxImg = findViewById(R.id.indicator_repeat);
		if (auxImg != null) {
			auxImg.setColorFilter(inactiveIndicatorColor, PorterDuff.Mode.SRC_IN);
		}
		auxText = findViewById(R.id.time_total);
		if (auxText != null) {
			auxText.setTextColor(activeIndicatorColor);
		}
	}

	/**
	 * Checks, in order, that external storage is mounted, that a playlist exists, that the
	 * position is valid, that the track is not a live stream, and that telephony is present when a
	 * ringtone is requested. Each failure shows its own toast. Only then is SetRingtoneService
	 * given the item, the folder and the type bit. The type must be one of the three bits, because
	 * getRingtoneTypeName throws for anything else.
	 */
	private void setAsRingtone(int position, int type) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
								Toast.LENGTH_LONG).show();
					} else {
						// Only the ringtone needs telephony. Notification and alarm sounds are
						// still allowed on devices without a phone.
						if (!isTelephonyAvailable() && type == TYPE_RINGTONE) {
							Toast.makeText(this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.ixlerel.dev552575.app750368.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.ixlerel.dev552575.app750368.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.ixlerel.dev552575.app750368.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Plays the track at the given list position
	 *
	 * @param position The list position of the track
	 */
	private void playTrackAt(int position) {
		// The index is set on the local playlist first, so the service receives a playlist already
		// pointing at the chosen track.
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		AudioListAdapter listAdapter = (AudioListAdapter) recyclerView.getAdapter();
		// The item comes from the adapter. Without an adapter or an item, nothing is sent.
		AudioItem audioItem = listAdapter != null ? listAdapter.getItem(position) : null;
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.errorCount = 0;
			audioService.setAutoStart(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.ixlerel.dev552575.app750368.extra.TRACK_INDEX", position);
			// The play request goes through startService, so the service keeps running on its own
			// after this activity unbinds.
			startService(intent);
			// Dropping the cached title view makes updateSeekBar rewrite the title from the
			// service's now-playing text.
			titleView = null;
			// When the activity is not bound yet, it binds with the same intent, and
			// onServiceConnected updates the seek bar.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playerConnection, BIND_AUTO_CREATE);
				return;
			}
			updateSeekBar();
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Yields "audio_event".
	 */
	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Accepts only the three type bits and throws IllegalArgumentException for anything else,
	 * including the menu group 3.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		switch (ringtoneType) {
			case TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
		}
	}

	/**
	 * Sets the current track label text
	 */
	private void setTrackTitle(final String text) {
		// Kept even when no view is found. It is saved across recreation and compared with
		// no_track to decide whether a title may be overwritten.
		statusText = text;
		if (titleView == null) {
			titleView = this.findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	/**
	 * Publishes an empty playlist template (folder, automatic expand mode, current modes, and the
	 * class name as its id) through the manager's shared slot. It then passes the resource array
	 * ids of the track lists and asks the manager to save the result to the same JSON file. The
	 * result arrives as PLAYLIST_EXPANDED, and the spinner starts at once or as soon as the menu
	 * exists.
	 */
	private void expandPlaylist() {
		Intent playlistExpand = new Intent("com.ixlerel.dev552575.app750368.Audioplayer_1592269765_6ac153b09f.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audioplayer_1592269765_6ac153b09f_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.folder = "Audioplayer_1592269765_6ac153b09f/playlist_4";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		// The same id as the resource-built playlist in onCreate.
		builder.id = getClass().getName();
		Audioplayer_1592269765_6ac153b09f_PlaylistManager.setSharedPlaylist(builder.build());
		playlistExpand.putExtra("com.ixlerel.dev552575.app750368.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audioplayer_1592269765_6ac153b09f_track_files);
		playlistExpand.putExtra("com.ixlerel.dev552575.app750368.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audioplayer_1592269765_6ac153b09f_track_titles);
		playlistExpand.putExtra("com.ixlerel.dev552575.app750368.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audioplayer_1592269765_6ac153b09f_track_descriptions);
		playlistExpand.putExtra("com.ixlerel.dev552575.app750368.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audioplayer_1592269765_6ac153b09f_track_types);
		playlistExpand.putExtra("com.ixlerel.dev552575.app750368.PlaylistManager.extra.FILENAME",
				"Audioplayer_1592269765_6ac153b09f_playlist.json");
		playlistExpand.putExtra("com.ixlerel.dev552575.app750368.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(playlistExpand);
		startRefreshProgress();
	}

	/**
	 * Creates the adapter the first time, passing this activity as context and as both listeners,
	 * or otherwise swaps the playlist. It then restores the saved scroll row and runs any pending
	 * auto-play.
	 */
	private void refreshPlaylistAdapter() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audioplayer_1592269765_6ac153b09f));
		} else {
			AudioListAdapter listAdapter = (AudioListAdapter) recyclerView.getAdapter();
			if (listAdapter != null) {
				listAdapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();

		if (playlist != null && audioService != null) {
			if (autoPlayTrackIndex >= 0) {
				boolean playlistsEqual = playlist.isSameAs(audioService.getPlaylist());
				// Auto-play starts only when the service is stopped, or paused on a different
				// playlist. A paused track of this same playlist is therefore not restarted. The
				// requested index is consumed either way.
				if (audioService.isStopped() || audioService.isPaused() && !playlistsEqual) {
					playTrackAt(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
			} else {
				if (!autoPlayFirstTrack) {
					// Without any auto-play request, this returns before touching the flags.
					return;
				}
				boolean playlistsEqual = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !playlistsEqual) {
					playTrackAt(0);
				}
			}
			autoPlayFirstTrack = false;
		}
	}

	/**
	 * A named preferences file for the modes, separate from the activity-private file used for
	 * list position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences(
				"com.ixlerel.dev552575.app750368" + "." + "AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The stored mode takes priority. getSavedRepeatMode falls back to OFF when nothing is stored
	 * and returns null only when there are no preferences, so only then are the playlist and the
	 * service consulted.
	 */
	private Playlist.PlaylistRepeatMode getRepeatMode() {
		Playlist.PlaylistRepeatMode result = getSavedRepeatMode();
		if (result == null) {
			if (playlist != null) {
				result = playlist.repeatMode;
			} else if (audioService != null) {
				result = audioService.getRepeatMode();
			} else {
				result = Playlist.PlaylistRepeatMode.OFF;
			}
		}
		return result;
	}

	/**
	 * Works like getRepeatMode: the stored mode, or SEQUENTIAL when none is stored. The playlist
	 * and the service are consulted only when there are no preferences.
	 */
	private Playlist.PlaylistShuffleMode getShuffleMode() {
		Playlist.PlaylistShuffleMode result = getSavedShuffleMode();
		if (result == null) {
			if (playlist != null) {
				result = playlist.shuffleMode;
			} else if (audioService != null) {
				result = audioService.getShuffleMode();
			} else {
				result = Playlist.PlaylistShuffleMode.SEQUENTIAL;
			}
		}
		return result;
	}

	/**
	 * The stored name goes through valueOf, so a name that is not in the enum makes it throw
	 * IllegalArgumentException.
	 */
	private Playlist.PlaylistRepeatMode getSavedRepeatMode() {
		SharedPreferences prefs = getPrefs();
		return prefs != null
				? Playlist.PlaylistRepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.PlaylistRepeatMode.OFF.name()))
				: null;
	}

	private Playlist.PlaylistShuffleMode getSavedShuffleMode() {
		SharedPreferences prefs = getPrefs();
		return prefs != null
				? Playlist.PlaylistShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaylistShuffleMode.SEQUENTIAL.name()))
				: null;
	}

	/**
	 * Scrolls to the stored row, which is 0 when none has been stored.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt(PREF_LIST_INDEX, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Stores the first fully visible row. That row is -1 when none is fully visible, for example
	 * with an empty list, and is stored as 0. The playlist's state and current index are stored
	 * with it.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(PREF_LIST_INDEX, listIndex);
					if (playlist != null) {
						editor.putString(PREF_PLAYER_STATE, playlist.playerState.name());
						editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Resets the SeekBar to 0 (it does not update the total time) and sets the current time text to 0:00
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = this.findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * True whenever the service holds a playlist that isSameAs this one, whatever its playback
	 * state, including paused or stopped.
	 */
	private boolean isCurrentPlaylistPlaying() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Settings.System.canWrite exists only from API 23 (M). Earlier versions are treated as
	 * allowed, which skips the settings screen.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	/**
	 * A missing TelephonyManager counts as available. Only PHONE_TYPE_NONE reports no telephony.
	 */
	private boolean isTelephonyAvailable() {
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void startTitleBlink() {
		if (titleBlinker != null) {
			titleBlinker.start();
		}
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * If the refresh item does not exist yet, the request is recorded, and onCreateOptionsMenu
	 * starts the spinner later. Otherwise a ProgressBar replaces the item's icon.
	 */
	private void startRefreshProgress() {
		boolean pending;
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, new android.widget.ProgressBar(this));
			pending = false;
		} else {
			pending = true;
		}
		startProgressWhenReady = pending;
	}

	/**
	 * Restores the refresh icon and drops any deferred request.
	 */
	private void stopRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Updates the SeekBar, the time labels and the track title from the AudioService if it is playing
	 * this activity's playlist; otherwise the bar is disabled and the labels are reset.
	 */
	private void updateSeekBar() {
		// Looked up again on every call, because onStop drops the cached reference.
		seekBar = this.findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isCurrentPlaylistPlaying()) {
				seekBar.setEnabled(true);
				if (audioService.isTrackLoaded()) {
					seekBar.setMax(audioService.getDuration());
					// The title is replaced only when it is missing or shows no_track, so an error
					// message set by AudioServiceReceiver stays visible.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					String currTime;
					int pos = audioService.getCurrentPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						currTime = TimeFormatter.format(pos);
					} else {
						seekBar.setProgress(0);
						currTime = "0:00";
					}
					setCurrentTimeText(currTime);
					int duration = audioService.getDuration();
					// A duration of -1 means the service has none, and the label shows 0:00.
					setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
					if (audioService.isPlaying()) {
						// Starts the one-second poller, which keeps going only while playback
						// continues.
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				// Installed on every call. Only drags by the user seek, and only while the service
				// holds this playlist. The time label follows the thumb either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isCurrentPlaylistPlaying()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar bar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar bar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
				return;
			}
			// The service is missing or holds another playlist. The bar is disabled and reset, the
			// title shows no_track, blinking stops, and the list redraws its rows.
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopTitleBlink();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Puts the current playlist in the manager's shared slot, then sends the SAVE request with the
	 * same JSON file name used for load and expand.
	 */
	private void savePlaylist() {
		Intent playlistSave = new Intent("com.ixlerel.dev552575.app750368.Audioplayer_1592269765_6ac153b09f.PlaylistManager.action.SAVE",
				null, this, Audioplayer_1592269765_6ac153b09f_PlaylistManager.class);
		playlistSave.putExtra("com.ixlerel.dev552575.app750368.PlaylistManager.extra.FILENAME",
				"Audioplayer_1592269765_6ac153b09f_playlist.json");
		Audioplayer_1592269765_6ac153b09f_PlaylistManager.setSharedPlaylist(playlist);
		startService(playlistSave);
	}

	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * Does nothing until the time label has been found. Otherwise the label is forced visible, so
	 * it never stays hidden mid-blink.
	 */
	private void stopTitleBlink() {
		if (titleBlinker != null && currentTimeView != null) {
			titleBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Negative positions are ignored.
	 */
	@Override
	public final void onTrackClicked(int trackIndex) {
		if (trackIndex < 0) {
			return;
		}
		playTrackAt(trackIndex);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each item's group id names the action, and its item id carries the track position, which
	 * onContextItemSelected decodes. An invalid position produces an empty menu. Track info
	 * appears only for a non-null item, and the ringtone entry only on devices with telephony.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneMenuEnabled && isTelephonyAvailable()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audioplayer_1592269765_6ac153b09f_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Delegates the decision to the shared ThemeHelper, with the style name passed as it stands.
	 */
	@Override
	protected boolean isParentReachable() {
		return navigationChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the request code used by requestWriteSettingsPermission. The pending type and index
		// survived the trip to the system settings screen.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
					requestSystemSoundPermission(pendingRingtoneType, pendingTrackIndex);
				}
			} else {
				// The user returned without granting write-settings access, so the chain ends
				// here.
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play gives the service the local playlist and sends its current index, or 0 without a
	 * playlist. Pause and stop go straight to the service. Prev and next go through the service
	 * only when it holds this playlist; otherwise they move the local index and redraw the list,
	 * so the next play starts from there.
	 */
	@Override
	public void onClick(final View v) {
		if (v == null) {
			return;
		}
		int id = v.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.errorCount = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.ixlerel.dev552575.app750368.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra(EXTRA_PLAYER_TYPE, 0);
				startService(intent);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.prev) {
			if (isCurrentPlaylistPlaying()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.moveToPrevious();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isCurrentPlaylistPlaying()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.moveToNext(Playlist.ChangeReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// The shuffle button toggles between the two modes. The repeat button cycles OFF,
			// ONE_TRACK, ALL_TRACKS, and back to OFF.
			if (getShuffleMode() == Playlist.PlaylistShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.PlaylistShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.PlaylistShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			Playlist.PlaylistRepeatMode mode = getRepeatMode();
			switch (mode) {
				case OFF:
					setRepeatMode(Playlist.PlaylistRepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.PlaylistRepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.PlaylistRepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the track position set in onCreateTrackContextMenu. -1 marks items that
		// do not belong to the track menu and leaves them to the superclass.
		int trackIndex = item.getItemId();
		if (trackIndex == -1) {
			return super.onContextItemSelected(item);
		}
		// Groups: 6 is track info, 1 to 3 are system sounds, 4 is share, and 11 to 19 are cache
		// and playback actions. Unknown groups go to the superclass.
		switch (item.getGroupId()) {
			case 6: // Track info
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						// Only the item is stored here. Showing DOWNLOADING_DIALOG runs
						// onPrepareDialog, which starts the fetch.
						pendingTrackInfoItem = audioItem;
						showDialog(DOWNLOADING_DIALOG);
					}
				}
				return true;
			case 1: // Ringtone
				if (ringtoneMenuEnabled) {
					// Write-settings access is handled first, then storage permission. Both paths
					// carry the menu group and the position.
					if (canWriteSettings()) {
						requestSystemSoundPermission(1, trackIndex);
					} else {
						requestWriteSettingsPermission(1, trackIndex);
					}
				}
				return true;
			case 2: // Notification Sound
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						requestSystemSoundPermission(2, trackIndex);
					} else {
						requestWriteSettingsPermission(2, trackIndex);
					}
				}
				return true;
			case 3: // Alarm Sound
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						requestSystemSoundPermission(3, trackIndex);
					} else {
						requestWriteSettingsPermission(3, trackIndex);
					}
				}
				return true;
			case 4: // Share
				if (shareMenuEnabled) {
					Intent sharingIntent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							String trackDescription = describeTrack(audioItem);
							// When the description is empty, the share text names the app instead.
							String sharedText = trackDescription.length() == 0
									? getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes))
									: trackDescription;
							sharingIntent = new Intent(Intent.ACTION_SEND);
							sharingIntent.setType("text/plain");
							sharingIntent.putExtra(Intent.EXTRA_TEXT, sharedText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (sharingIntent != null) {
						startActivity(sharingIntent);
					}
				}
				return true;
			// Builds a PendingIntent for AudioService's PLAY action carrying the track index,
			// playlist id, manager prefix, optional title, and a nested PendingIntent that reloads
			// the playlist file. The cache service downloads the file with auto-play and fires
			// that intent afterwards. Each PendingIntent gets its own request code from
			// RequestCodes.
			case 11: // Play from Cache
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					// Only downloadable tracks that are not live streams can be cached. Other
					// tracks are ignored silently.
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						int requestCode = RequestCodes.next();
						Playlist currentPlaylist = playlist;
						String title = audioItem.title;
						Intent playCached = new Intent("com.ixlerel.dev552575.app750368.audio.action.PLAY", null, this, AudioService.class);
						playCached.putExtra("com.ixlerel.dev552575.app750368.extra.TRACK_INDEX", trackIndex);
						playCached.putExtra(EXTRA_PLAYER_TYPE, 0);
						if (currentPlaylist != null) {
							playCached.putExtra("com.ixlerel.dev552575.app750368.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playCached.putExtra("com.ixlerel.dev552575.app750368.extra.PLAYLIST_MANAGER_PREFIX",
								Audioplayer_1592269765_6ac153b09f_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playCached.putExtra("com.ixlerel.dev552575.app750368.extra.TITLE", title);
						}
						Intent playlistLoad = Audioplayer_1592269765_6ac153b09f_PlaylistManager.createLoadIntent(this,
								"Audioplayer_1592269765_6ac153b09f_playlist.json");
						playCached.putExtra("com.ixlerel.dev552575.app750368.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), playlistLoad, 0));
						PendingIntent playCachedIntent = PendingIntent.getService(this, requestCode, playCached, 0);
						if (playCachedIntent != null) {
							// When bound, the cache service is called directly. Otherwise a
							// DOWNLOAD intent starts it with the same uri and auto-play intent.
							if (audioCacheService != null) {
								audioCacheService.downloadFile(audioItem.uri, false, true, playCachedIntent);
							} else {
								Intent downloadCache = new Intent("com.ixlerel.dev552575.app750368.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								downloadCache.putExtra("com.ixlerel.dev552575.app750368.extra.FROM_URI", audioItem.uri);
								downloadCache.putExtra("com.ixlerel.dev552575.app750368.extra.AUTOPLAY", true);
								downloadCache.putExtra("com.ixlerel.dev552575.app750368.extra.AUTOPLAY_INTENT", playCachedIntent);
								startService(downloadCache);
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				return true;
			// Same download path as play-from-cache, but without auto-play.
			case 12: // Save to Cache
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if (audioCacheService == null) {
							Intent intent = new Intent("com.ixlerel.dev552575.app750368.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.ixlerel.dev552575.app750368.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.ixlerel.dev552575.app750368.extra.AUTOPLAY", false);
							startService(intent);
						} else {
							audioCacheService.downloadFile(audioItem.uri);
						}
					}
				}
				return true;
			// Needs a bound cache service. Otherwise the request is dropped.
			case 13: // Cancel Download
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				return true;
			case 14:
			case 15: // Play
				playTrackAt(trackIndex);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				return true;
			case 16: // Pause
				// Pause and stop act only when the track is the service's current track of this
				// same playlist. Other rows are ignored.
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
					audioService.errorCount = 0;
					audioService.setAutoStart(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				return true;
			case 17: // Stop
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
					audioService.errorCount = 0;
					audioService.setAutoStart(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				return true;
			// For the service's current track, playback returns to 0 and the stored progress is
			// cleared. For any other track, only the stored progress in the cache service is
			// cleared. The list redraws only if something changed.
			case 18: // Reset progress
				if (audioService != null && playlist != null) {
					boolean needRefresh = false;
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
						audioService.errorCount = 0;
						audioService.setAutoStart(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getItemUri(trackIndex), 0);
						}
						needRefresh = true;
					} else if (audioCacheService != null) {
						audioCacheService.setItemProgress(playlist.getItemUri(trackIndex), 0);
						needRefresh = true;
					}
					if (needRefresh) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				return true;
			// Deletes through the bound cache service when one is bound, or otherwise through a
			// DELETE intent to it.
			case 19: // Delete from Cache
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						if (audioCacheService == null) {
							Intent intent = new Intent("com.ixlerel.dev552575.app750368.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.ixlerel.dev552575.app750368.extra.FROM_URI", audioItem.uri);
							startService(intent);
						} else {
							audioCacheService.deleteFile(audioItem.uri);
						}
					}
				}
				return true;
			default:
				return super.onContextItemSelected(item);
		}
	}

	/**
	 * Inflates the controls and wires their buttons, sets up the list, restores saved state, and
	 * reads the auto-play request. It then either builds the playlist at once or starts or awaits
	 * an asynchronous load. Volume keys, the ad, the display rotation and the theme colors follow.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audioplayer_1592269765_6ac153b09f_activity_title);
		ViewStub optionalStub = findViewById(R.id.music_controls);
		if (optionalStub != null) {
			optionalStub.setLayoutResource(R.layout.music_controls);
			// With View.NO_ID the inflated view keeps the id from the music_controls layout.
			// onToolbarSwatchReady later finds it by R.id.music_controls.
			optionalStub.setInflatedId(View.NO_ID);
			View inflated = optionalStub.inflate();
			// If inflation yields no view, the stub is hidden.
			if (inflated == null) {
				optionalStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}

		ImageButton repeatIndicator = findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}

		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameRes == -1) {
			appNameRes = AppInfo.getAppNameResId(this);
		}

		boolean needRestoreTrackInfo = false;
		// The keys mirror those written in onSaveInstanceState, and a missing key yields null,
		// false or 0.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) {
				needRestoreTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent activityIntent = getIntent();
		if (activityIntent != null) {
			// Defaults to -1, meaning no auto-play.
			autoPlayTrackIndex = activityIntent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
			activityIntent.getBooleanExtra("fromNotification", false);
		}

		// Only an explicit track index from the intent triggers auto-play.
		autoPlayFirstTrack = false;
		// While the manager is not expanding: an expandable playlist is loaded asynchronously
		// and shows the refresh action, and a fixed one is built from resources right away.
		if (!Audioplayer_1592269765_6ac153b09f_PlaylistManager.isExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1592269765_6ac153b09f_track_types,
					R.array.Audioplayer_1592269765_6ac153b09f_track_files);
			if (playlistExpandable) {
				// Expandable playlist --> load the saved one (expanding it if needed)
				needRefreshAction = true;
				// One day is 86400000 ms (24 × 60 × 60 × 1000). A zero age limit is used when
				// track info was showing or being fetched.
				loadPlaylist(showingTrackInfo || needRestoreTrackInfo ? 0L : 86400000L);
			} else {
				// Not expandable --> use the built-in playlist
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.folder = "Audioplayer_1592269765_6ac153b09f/playlist_4";
				// loadFromResources returns the builder that the remaining fields are set on.
				builder = builder.loadFromResources(this, R.array.Audioplayer_1592269765_6ac153b09f_track_files,
						R.array.Audioplayer_1592269765_6ac153b09f_track_titles,
						R.array.Audioplayer_1592269765_6ac153b09f_track_descriptions,
						R.array.Audioplayer_1592269765_6ac153b09f_track_types);
				builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.id = getClass().getName();
				playlist = builder.build();
				// The adapter is filled now. Auto-play waits for onServiceConnected if the service
				// is not bound yet.
				refreshPlaylistAdapter();
			}
		} else {
			// An expansion is already running, so the playlist arrives by the PLAYLIST_EXPANDED
			// broadcast. Expandability is recomputed only on a fresh start; otherwise the saved
			// value stands.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1592269765_6ac153b09f_track_types,
						R.array.Audioplayer_1592269765_6ac153b09f_track_files);
				needRefreshAction = playlistExpandable;
			}
			// The spinner starts only while the manager still reports expanding.
			if (Audioplayer_1592269765_6ac153b09f_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
		}

		// Makes the volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.showContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastDisplayRotation = display.getRotation();
		}

		// -1 makes applyThemeColors derive the indicator colors from the toolbar theme until
		// onToolbarSwatchReady supplies a color.
		applyThemeColors(-1);
	}

	/**
	 * Builds each dialog once per removeDialog. Both OK and cancel on the info dialog clear
	 * showingTrackInfo. Cancelling the progress dialog cancels the running fetch and discards the
	 * dialog, but only while a task is recorded.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case SHOW_TRACK_INFO_DIALOG:
				// Kept in a field so that onPrepareDialog can fill it and onSaveInstanceState can
				// read its scroll position.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int which) {
								showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								showingTrackInfo = false;
							}
						}).create();
				break;
			case DOWNLOADING_DIALOG:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(DOWNLOADING_DIALOG);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * Shows share as an action button when enabled, and removes it otherwise. Refresh is kept only
	 * when needRefreshAction is set, and a spinner requested earlier is started now that the item
	 * exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareActionEnabled) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// The overload that takes the inflater is where the superclass adds its own items.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.showContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels any running fetch so it cannot post into a destroyed activity. The service reference
	 * is dropped too.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Refresh saves the scroll row and then expands the playlist again. The repeat items need a
	 * playlist. The shuffle items leave handled false, so super.onOptionsItemSelected also runs
	 * for them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				saveListPosition();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.PlaylistRepeatMode.ALL_TRACKS, null);
					handled = true;
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.PlaylistRepeatMode.OFF, null);
					handled = true;
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.PlaylistRepeatMode.ONE_TRACK, null);
					handled = true;
				} else {
					handled = false;
				}
				break;
			case R.id.share: {
				String sharedText = "";
				// A loaded service track takes priority, even from another playlist. Its
				// now-playing text is wrapped in listening_to unless it shows no_track, and a URL
				// item's uri follows after a space. Without a loaded track, the local current item
				// is described instead.
				if (audioService != null && audioService.isTrackLoaded()) {
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0
							&& !trackTitle.equals(getString(R.string.no_track))) {
						sharedText = getString(R.string.listening_to, trackTitle);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isUrl()) {
						if (sharedText.length() > 0) {
							sharedText += " ";
						}
						sharedText += audioItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					sharedText = describeTrack(playlist.getCurrentItem());
				}
				sharedText = sharedText.length() == 0
						? getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes))
						: sharedText;
				Intent sharingIntent = new Intent(Intent.ACTION_SEND);
				sharingIntent.setType("text/plain");
				sharingIntent.putExtra(Intent.EXTRA_TEXT, sharedText);
				startActivity(sharingIntent);
				handled = true;
				break;
			}
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.PlaylistShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.PlaylistShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			default:
				handled = false;
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Stores the list position every time the screen leaves the foreground.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveListPosition();
		retainingInstance = false;
	}

	/**
	 * For the info dialog, each section is shown only when its text is present. For the progress
	 * dialog, the fetch is chosen by item kind: an HTML fetch for live streams (skipped when the
	 * uri equals lastBadUrl), a descriptor fetch for assets, and a remote fetch otherwise. Each
	 * callback object receives this activity and the item.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == SHOW_TRACK_INFO_DIALOG) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					// Falls back to track_has_no_title when the title is null or empty.
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
							? trackInfoTitle
							: getString(R.string.track_has_no_title));
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll happens after the new text has been laid out.
							// It restores the saved offset, which is 0 for freshly fetched info.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DOWNLOADING_DIALOG) {
			final AudioItem audioItem = pendingTrackInfoItem;
			if (audioItem != null) {
				if (audioItem.type.isLiveStream()) {
					if (isDifferentFromLastBad(audioItem.uri)) {
						pendingTrackInfoItem = audioItem;
						HtmlInfoTask htmlInfoTask = new HtmlInfoTask(new Audioplayer_1592269765_6ac153b09f_StreamMetadataCallback(this, audioItem));
						trackInfoTask = htmlInfoTask;
						htmlInfoTask.execute(new String[]{audioItem.uri});
						return;
					}
					// The uri equals lastBadUrl, so no fetch starts and the dialog opens at once
					// with empty metadata, which setTrackInfo shows with no status block.
					showTrackInfo(audioItem, StreamMetadata.empty());
					return;
				}
				pendingTrackInfoItem = audioItem;
				InfoTask.Listener callback = new Audioplayer_1592269765_6ac153b09f_AudioItemInfoCallback(this, audioItem);
				if (audioItem.isAsset()) {
					AssetTask assetInfoTask = new AssetTask(callback);
					trackInfoTask = assetInfoTask;
					try {
						String fromUri = audioItem.uri;
						// Reads the playlist's folder, so a playlist must exist when an asset
						// item's info is requested.
						String folder = playlist.folder;
						// Asset tracks live under the playlist folder. For example, folder
						// "x/playlist_4" and uri "a.mp3" open "x/playlist_4/a.mp3". An empty or
						// null folder uses the uri alone.
						String assetFile = folder != null && !"".equals(folder) ? folder + "/" + fromUri : fromUri;
						assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetFile)});
						return;
					} catch (IOException ex) {
						// If the asset cannot be opened, the pending fetch is cleared, and a
						// posted runnable handles the item instead of a task.
						ex.printStackTrace();
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						if (handler != null) {
							handler.post(new Audioplayer_1592269765_6ac153b09f_AudioItemResetRunnable(this, audioItem));
						}
						return;
					}
				}
				RemoteInfoTask remoteMetadataTask = new RemoteInfoTask(callback);
				trackInfoTask = remoteMetadataTask;
				remoteMetadataTask.execute(new String[]{audioItem.uri});
				return;
			}
			// Without a pending item there is nothing to fetch, so the progress dialog is removed
			// and the failure told. The removal is posted to the handler rather than done inside
			// onPrepareDialog.
			if (handler != null) {
				// The handler is the activity's own, so the posted runnable runs after
				// onPrepareDialog returns.
				handler.post(new Audioplayer_1592269765_6ac153b09f_TrackInfoErrorRunnable(this));
			}
		}
	}

	/**
	 * Checks the submenu entries that match the current modes. Repeat defaults to the off entry
	 * for any mode other than ONE_TRACK and ALL_TRACKS.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem foundItem = menu.findItem(R.id.shuffle_mode);
		if (foundItem != null) {
			SubMenu submenu = foundItem.getSubMenu();
			if (submenu != null) {
				int itemResId = getShuffleMode() == Playlist.PlaylistShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on;
				MenuItem menuItem = submenu.findItem(itemResId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		foundItem = menu.findItem(R.id.repeat_mode);
		if (foundItem != null) {
			SubMenu submenu = foundItem.getSubMenu();
			if (submenu != null) {
				Playlist.PlaylistRepeatMode mode = getRepeatMode();
				int itemResId = R.id.repeat_mode_off;
				switch (mode) {
					case ONE_TRACK:
						itemResId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemResId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem menuItem = submenu.findItem(itemResId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1 to 3 are the menu groups from requestSystemSoundPermission. A grant applies
	 * the sound type to the pending track. Every path, including denial and unrelated codes,
	 * clears the pending pair afterwards.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Only for an expandable playlist: it reads the manager's status, expands again when the
	 * status is EXPANDED, and reloads with a one-day limit when it is SAVED.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.onActivityRestart();
			PlaylistStatus expandStatus = Audioplayer_1592269765_6ac153b09f_PlaylistManager.readStatus(this);
			if (expandStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (expandStatus == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Records that a non-configuration instance is being handed over. onPause clears the flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The scroll offset is read from the live view only while the info dialog is showing.
	 * Otherwise the key is not written, and onCreate restores 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		// Key names must match those read in onCreate.
		outState.putString("LastBad7Html", lastBadUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Reads the player type, binds to AudioService with its START action when not already bound or
	 * binding, and registers the three local receivers. The null checks keep a second onStart from
	 * registering twice. The final updateSeekBar shows the state of any service already known.
	 */
	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent serviceIntent = new Intent("com.ixlerel.dev552575.app750368.audio.action.START", null, this,
					AudioService.class);
			serviceIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
			// BIND_AUTO_CREATE creates the service if it is not running, and onServiceConnected
			// then reconciles the playlists.
			bindService(serviceIntent, playerConnection, BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ixlerel.dev552575.app750368.broadcast.STATE_CHANGED");
			filter.addAction("com.ixlerel.dev552575.app750368.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.ixlerel.dev552575.app750368.broadcast.POSITION_CHANGED");
			filter.addAction("com.ixlerel.dev552575.app750368.broadcast.TRACK_CHANGED");
			filter.addAction("com.ixlerel.dev552575.app750368.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ixlerel.dev552575.app750368.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.ixlerel.dev552575.app750368.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ixlerel.dev552575.app750368.Audioplayer_1592269765_6ac153b09f.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.ixlerel.dev552575.app750368.Audioplayer_1592269765_6ac153b09f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.ixlerel.dev552575.app750368.Audioplayer_1592269765_6ac153b09f.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.ixlerel.dev552575.app750368.Audioplayer_1592269765_6ac153b09f.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.ixlerel.dev552575.app750368.Audioplayer_1592269765_6ac153b09f.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		updateSeekBar();
	}

	@Override
	public void onStop() {
		super.onStop();
		// An expandable playlist is written out before the activity stops, unless a save or an
		// expand is already under way.
		if (playlistExpandable && !Audioplayer_1592269765_6ac153b09f_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		// Stops any cache sync still running, so it does not finish into a stopped screen.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbinding clears both flags so onStart binds again.
		// A bind still pending is released too.
		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		// Each receiver is unregistered and set to null, so that onStart registers a new one.
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// The cached views are dropped, so later updates look them up again.
		titleView = null;
		seekBar = null;
		stopRefreshProgress();
	}

	/**
	 * A colorPrimary of -1 leaves the controls' background unchanged. colorPrimaryDark goes to
	 * applyThemeColors, where -1 again means the color comes from the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int colorPrimary, int colorPrimaryDark) {
		if (colorPrimary != -1) {
			controlsBackgroundColor = colorPrimary;
			LinearLayout musicControls = findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(controlsBackgroundColor);
			}
		}
		applyThemeColors(colorPrimaryDark);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Registered for the ringtone service's result and error broadcasts, but takes no action on
	 * them.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Ringtone results need no handling here
		}
	}

	/**
	 * Handles the playlist manager's results. A loaded or expanded playlist is taken from the
	 * shared slot, given the current modes, and installed in the adapter and, where it matches, in
	 * the service. NOT_LOADED starts an expansion. PLAYLIST_SAVED is ignored. An ERROR carrying
	 * ERROR_EXPANDING stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean applyPlaylistToPlayer;
			String action = intent.getAction();
			if ("com.ixlerel.dev552575.app750368.Audioplayer_1592269765_6ac153b09f.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// Computed before the playlist field is replaced, so the service's playlist is
				// compared with the old local one. The service's playlist is taken over if it was
				// ours or the service had none.
				applyPlaylistToPlayer = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				// Modes are read before the new playlist replaces the old one, so any fallback in
				// getRepeatMode or getShuffleMode uses the old playlist.
				Playlist.PlaylistRepeatMode repeatMode = getRepeatMode();
				Playlist.PlaylistShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audioplayer_1592269765_6ac153b09f_PlaylistManager.getSharedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					attachPlaylist(playlist);
					refreshPlaylistAdapter();
					updateModeIndicators();
					// A loaded playlist is saved again at once, so the file on disk matches the
					// modes just applied.
					savePlaylist();
					if (applyPlaylistToPlayer) {
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}
					updateSeekBar();
					if (audioService != null && isCurrentPlaylistPlaying()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startTitleBlink();
					}
				}
			} else if ("com.ixlerel.dev552575.app750368.Audioplayer_1592269765_6ac153b09f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				expandPlaylist();
			} else if ("com.ixlerel.dev552575.app750368.Audioplayer_1592269765_6ac153b09f.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				applyPlaylistToPlayer = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.PlaylistRepeatMode repeatMode = getRepeatMode();
				Playlist.PlaylistShuffleMode shuffleMode = getShuffleMode();
				Playlist expandedPlaylist = Audioplayer_1592269765_6ac153b09f_PlaylistManager.getSharedPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					attachPlaylist(playlist);
					refreshPlaylistAdapter();
					updateModeIndicators();
					if (applyPlaylistToPlayer) {
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}
				}
				// The spinner stops even if the manager supplied no playlist.
				stopRefreshProgress();
			} else if (!"com.ixlerel.dev552575.app750368.Audioplayer_1592269765_6ac153b09f.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)
					&& "com.ixlerel.dev552575.app750368.Audioplayer_1592269765_6ac153b09f.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				String playlistStatusStr = intent.getStringExtra("com.ixlerel.dev552575.app750368.PlaylistManager.extra.STATUS");
				if (playlistStatusStr != null) {
					// The status name goes through valueOf, so it must be a PlaylistStatus
					// constant.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(playlistStatusStr);
					if (playlistStatus == PlaylistStatus.ERROR_EXPANDING) {
						stopRefreshProgress();
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Ignores every broadcast while the service holds another playlist. State changes set buttons,
	 * blinking and title, and then redraw the list. Position changes move the bar. Text changes
	 * update the title. Errors show their message as the title. TRACK_CHANGED is in the filter,
	 * but none of these branches handles it.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isCurrentPlaylistPlaying()) {
				return;
			}
			if ("com.ixlerel.dev552575.app750368.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.ixlerel.dev552575.app750368.extra.STATE");
				intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
				switch (AudioService.PlaybackState.valueOf(state)) {
					// A track is being prepared. The button shows pause and the position resets
					// before playback begins.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopTitleBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopTitleBlink();
						// A stopped track clears the title, unless the title already shows
						// no_track.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						updateSeekBar();
						updatePlayPauseButtons(true);
						stopTitleBlink();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startTitleBlink();
						break;
					default:
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.ixlerel.dev552575.app750368.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.ixlerel.dev552575.app750368.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			} else if ("com.ixlerel.dev552575.app750368.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.ixlerel.dev552575.app750368.extra.NOW_PLAYING_TEXT");
				if (nowPlayingText != null && nowPlayingText.length() != 0) {
					// While the service is stopped and a real title is shown, incoming text blanks
					// the title instead of replacing it. Empty or missing text shows no_track.
					if (audioService != null
							&& audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				} else {
					nowPlayingText = getString(R.string.no_track);
				}
				setTrackTitle(nowPlayingText);
			} else if (!"com.ixlerel.dev552575.app750368.broadcast.TRACK_CHANGED".equals(action)
					&& "com.ixlerel.dev552575.app750368.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.ixlerel.dev552575.app750368.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * Brings the cache states of the playlist items in line with the cache settings and the
	 * AudioService's current track.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
		/**
		 * The activity whose playlist and services the task reads and writes from the background
		 * thread.
		 */
		Audioplayer_1592269765_6ac153b09f activity;

		/**
		 * Walks the playlist and returns true if any cache entry changed. Items already cached
		 * stay persistent only while caching is enabled and their file exists. Downloaded items
		 * become persistent or return to NONE. Queued items are downloaded when auto-download is
		 * on. Stale PLAYING or STREAMING marks become STOPPED. The current track is marked
		 * STREAMING, PLAYING or PAUSED. Cancellation is checked before each item.
		 */
		@Override
		protected Boolean doInBackground(Object[] params) {
			boolean result = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
				final boolean settingsCacheEnabled = CachePreferences.isCacheEnabled();
				final boolean settingsAutoDownload = CachePreferences.isAutoCacheEnabled();

				if (activity.audioService != null) {
					boolean isCurrentPlaylistPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service holds another playlist, the current track is
					// AudioItem.empty().
					AudioItem currentTrack = isCurrentPlaylistPlaying
							? activity.audioService.getCurrentItem()
							: AudioItem.empty();
					final int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							final boolean isCurrentTrack = item.isSameAs(currentTrack);
							if (activity.audioCacheService.hasItem(uri)) {
								CacheItem ci = activity.audioCacheService.getCacheItem(uri);
								if (ci.cached) {
									// A cached entry loses persistence when caching is off or its
									// file is gone.
									if (!(settingsCacheEnabled && activity.hasCachedFile(ci.fileName))) {
										activity.audioCacheService.setItemPersistent(uri, false);
										result = true;
									}
								} else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
									if (settingsCacheEnabled && activity.hasCachedFile(ci.fileName)) {
										activity.audioCacheService.setItemPersistent(uri, true);
									} else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									result = true;
								}
								// The CacheItem was read before the updates above, so this state
								// is the one it had at that time.
								CacheItem.CacheState state = ci.state;
								if (settingsAutoDownload && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.downloadFile(item.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!isCurrentPlaylistPlaying || !isCurrentTrack)) {
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									result = true;
								}
							}
							// The current track is marked from the live service state. A current
							// track that is neither playing nor paused is skipped without counting
							// as a change.
							if (isCurrentPlaylistPlaying && isCurrentTrack) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
									}
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
								} else {
									continue;
								}
								result = true;
							}
						}
					}
				} else {
					// Without the AudioService the current track is unknown, so only the
					// persistent/downloaded states are checked.
					final int count = activity.playlist.size();
					// Same rules as above without the current-track checks. Only entries actually
					// rewritten count as a change.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.audioCacheService.hasItem(uri)) {
								CacheItem ci = activity.audioCacheService.getCacheItem(uri);
								if (ci.cached) {
									if (settingsCacheEnabled && activity.hasCachedFile(ci.fileName)) {
										continue;
									}
									activity.audioCacheService.setItemPersistent(uri, false);
								} else {
									if (ci.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (settingsCacheEnabled && activity.hasCachedFile(ci.fileName)) {
										activity.audioCacheService.setItemPersistent(uri, true);
									} else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								result = true;
							}
						}
					}
				}
			}
			return result;
		}

		@Override
		protected void onCancelled() {
		}

		/**
		 * Redraws the list only when the task was not cancelled, something changed, and the list
		 * still exists.
		 */
		@Override
		protected void onPostExecute(Boolean result) {
			if (!isCancelled() && result && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
