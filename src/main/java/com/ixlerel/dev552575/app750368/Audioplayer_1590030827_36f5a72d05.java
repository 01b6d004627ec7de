/*
 * Shows a playlist of audio tracks in a list with play, pause, previous, next, shuffle and repeat
 * controls, and drives a separate playback service by binding to it and sending it start-service
 * intents with action strings. Binding and three local broadcast receivers are set up in onStart
 * and torn down in onStop, and the receivers keep the seek bar, title, times and buttons in step
 * with what the service and the playlist manager service report. The playlist is built straight
 * from resource arrays, or, when expandable, is loaded or expanded by the manager service, which
 * hands it back through its static current playlist plus a broadcast. Shuffle and repeat modes are
 * stored in shared preferences and applied to both the local and the service playlist. Row context
 * menus lead through write-settings and storage permission steps to a ringtone service, and a
 * track info dialog is filled by background tasks.
 */
package com.ixlerel.dev552575.app750368;

import android.Manifest;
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
 * Listens to its own control buttons and to the adapter's row taps and row context menus. Much of
 * the state lives in fields that outlive a single callback, such as the pending permission choice,
 * the pending track info item and the bound service, so method order matters throughout.
 */
public class Audioplayer_1590030827_36f5a72d05 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

	/**
	 * Reacts to playback service broadcasts. Every broadcast is dropped while the service holds a
	 * playlist other than this activity's, so playback started from another list never moves these
	 * controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (!isCurrentPlaylistPlaying()) return;
			// Handle the action
			if ("com.ixlerel.dev552575.app750368.broadcast.STATE_CHANGED".equals(action)) {
				final String stateString = intent.getStringExtra("com.ixlerel.dev552575.app750368.extra.STATE");
				intent.getIntExtra("com.ixlerel.dev552575.app750368.extra.PLAYER_TYPE", 0);
				// The state extra must be the exact name of a PlaybackState constant; Enum.valueOf
				// throws on a null or unknown name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				switch (state) {
					// A new track is loading: show its title, show the pause button, stop any
					// blinking and reset the position to zero before the duration is known.
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						stopTitleBlink();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						break;
					case Stopped:
						// onStop nulls the seekBar field, so it may need to be found again here.
						if (seekBar == null)
							seekBar = findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopTitleBlink();
						// The title is blanked only when it is not already the "no track" text, so
						// that message is kept on stop.
						if (statusText != null) {
							if (!statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
						}
						break;
					case Playing:
						// refreshPlaybackUi re-reads duration and position and restarts the
						// one-second progress updater, which stops rescheduling itself while not
						// playing.
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopTitleBlink();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						// While paused, the current time flashes on and off until a later state
						// calls stopTitleBlink.
						if (blinkController != null)
							blinkController.start();
						break;
					default:
						break;
				}
				// Every state change redraws all rows so per-row indicators follow the new state;
				// recyclerView is set in onCreate, before onStart registers this receiver.
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.ixlerel.dev552575.app750368.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The extra defaults to 0, so a broadcast without a position moves the bar to
					// the start.
					final int seekPosition = intent.getIntExtra("com.ixlerel.dev552575.app750368.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}
			} else if ("com.ixlerel.dev552575.app750368.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.ixlerel.dev552575.app750368.extra.NOW_PLAYING_TEXT");
				// An empty or missing text falls back to the "no track" string. A non-empty text
				// arriving while the service is stopped is shown blank, unless the title already
				// reads "no track".
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null) {
							if (!statusText.equals(getString(R.string.no_track))) {
								text = "";
							}
						}
					}
				}
				setTrackTitle(text);
			} else if (!"com.ixlerel.dev552575.app750368.broadcast.TRACK_CHANGED".equals(action)
					&& "com.ixlerel.dev552575.app750368.broadcast.ERROR".equals(action)) {
				final String error = intent.getStringExtra("com.ixlerel.dev552575.app750368.extra.ERROR_MESSAGE");
				if (error != null) {
					setTrackTitle(error);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (!"com.ixlerel.dev552575.app750368.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.ixlerel.dev552575.app750368.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Handles results from the playlist manager service. The broadcast only signals the outcome;
	 * the playlist object itself is fetched from the manager's static getCurrentPlaylist.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// Handle the action
			if ("com.ixlerel.dev552575.app750368.Audioplayer_1590030827_36f5a72d05.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced, so it compares the old local
				// list with the service's. The new list goes to the service only if the service
				// had no list or was already holding this one.
				final boolean pushToService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				// Modes are read before replacement so the user's current choices, taken from
				// preferences first, carry over onto the loaded list.
				final Playlist.PlaylistRepeatMode repeatMode = getRepeatMode();
				final Playlist.PlaylistShuffleMode shuffleMode = getShuffleMode();
				final Playlist newPlaylist = Audioplayer_1590030827_36f5a72d05_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// The field already points at the new list here, so setPlaylistFromManager
					// compares the service's list against the loaded one.
					setPlaylistFromManager(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// Only a load is saved back here; an expansion is started with
					// SAVE_AFTER_EXPANDING set, so the manager saves that result itself.
					savePlaylist();
					if (pushToService) {
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}
					refreshPlaybackUi();
					// refreshPlaybackUi does not restart the blinker, so a paused state on this
					// list resumes blinking here.
					if (audioService != null && isCurrentPlaylistPlaying()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinkController != null)
								blinkController.start();
						}
					}
				}
			} else if ("com.ixlerel.dev552575.app750368.Audioplayer_1590030827_36f5a72d05.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved copy was usable, so the list is rebuilt from the resource arrays by
				// expansion.
				expandPlaylist();
			} else if ("com.ixlerel.dev552575.app750368.Audioplayer_1590030827_36f5a72d05.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				final boolean pushToService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				final Playlist.PlaylistRepeatMode repeatMode = getRepeatMode();
				final Playlist.PlaylistShuffleMode shuffleMode = getShuffleMode();
				final Playlist newPlaylist = Audioplayer_1590030827_36f5a72d05_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					setPlaylistFromManager(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (pushToService) {
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}
				}
				// Runs even when getCurrentPlaylist returned null, so the refresh spinner ends
				// whatever the result.
				stopRefreshAnimation();
			} else if (!"com.ixlerel.dev552575.app750368.Audioplayer_1590030827_36f5a72d05.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.ixlerel.dev552575.app750368.Audioplayer_1590030827_36f5a72d05.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String statusString = intent.getStringExtra("com.ixlerel.dev552575.app750368.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_EXPANDING: {
							stopRefreshAnimation();
							break;
						}
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Set from the binder on connect, read by almost every control, and cleared in onDestroy; most
	 * users check it for null first.
	 */
	private AudioService audioService;
	private AudioCacheService cacheService;
	/**
	 * serviceBound is true from onServiceConnected until onStop unbinds. serviceBinding marks a
	 * bindService call that has not yet been undone, so onStart does not bind twice.
	 */
	private boolean serviceBound;
	private boolean cacheBound;
	private boolean serviceBinding;
	/**
	 * Connection to the playback service; on connect it reconciles the two playlists and runs any
	 * pending autoplay.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder is cast to ServiceBinder and its held reference read; that reference can
			// yield null, which the checks below allow for.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			refreshPlaybackUi();
			// A service already paused on this list resumes the blinking time display as soon as
			// the activity reattaches.
			if (audioService != null && isCurrentPlaylistPlaying()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinkController != null) {
						blinkController.start();
					}
				}
			}
			// Reconciles lists: an empty or missing service list takes ours. A service list that
			// is the same list replaces our instance, so index and state are shared. A different
			// list on the service is left alone.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.errorCount = 0;
					audioService.setAutoStart(false);
				} else {
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.errorCount = 0;
						audioService.setAutoStart(false);
						// The adapter must show the adopted instance too, or rows would read the
						// old object's current index.
						final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				// An AutoPlayTrack extra waits here until the service exists. For example, a
				// launch with AutoPlayTrack=3 plays index 3 on connect, then resets to -1 so a
				// later reconnect does not replay it.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrackAt(0);
					autoPlayPending = false;
				}
			}
			// Icons are refreshed after the service is known because getRepeatMode and
			// getShuffleMode may fall back to it.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}
		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its last value until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Connection to the cache service. On connect it selects the shared cache file and merges this
	 * activity's own cache file into it.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// Unlike the playback connection, the service reference from the binder is used
			// without a null check.
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.mergeAndDeleteCache("Audioplayer_1590030827_36f5a72d05_cache.dat");
		}
		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			pendingConnectionTask = null;
		}
	};

	private AudioCacheApi pendingConnectionTask;

	/**
	 * -1 means the app name resource has not been looked up yet; onCreate resolves it once.
	 */
	int appNameRes = -1;

	/**
	 * Carry a context-menu choice (1 ringtone, 2 notification, 3 alarm) and its row across
	 * permission dialogs and activity results; -1 means nothing pending. The type also serves as
	 * the permission request code.
	 */
	private int pendingPermissionType = -1, pendingTrackIndex = -1;

	private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();

	/**
	 * Each flag gates both adding a context-menu entry and acting on it when selected.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;

	@Override
	protected boolean isParentReachable() {
		return themeHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audioplayer_1590030827_36f5a72d05_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor() { return false; }

	private static String getAnalyticsEventName() {
		// Yields "audio_event": the activity type lowercased with a fixed suffix.
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Builds share text for a track. The title is followed by whichever of artist, album and year
	 * are non-empty, in parentheses and comma-separated. Items that are URLs append their uri. The
	 * result is always passed through the listening_to format string, even for a null item.
	 */
	private String buildNowPlayingText(AudioItem trackItem) {
		String nowPlayingTitle = "";
		if (trackItem != null) {
			if (trackItem.title != null && trackItem.title.length() > 0) {
				final String artist = trackItem.artist;
				final String album = trackItem.album;
				final String year = trackItem.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				String titleDetails = trackItem.title;
				// For example, title "Song", artist "A", no album and year "1999" give "Song (A,
				// 1999)"; with album "B" as well it would be "Song (A, B, 1999)".
				if (hasArtist || hasAlbum || hasYear) {
					titleDetails = trackItem.title + " (";
					if (hasArtist) {
						titleDetails += artist;
						if (hasAlbum) {
							titleDetails += ", " + album;
						}
						if (hasYear) {
							titleDetails += ", " + year;
						}
					} else if (hasAlbum) {
						titleDetails += album;
						if (hasYear) {
							titleDetails += ", " + year;
						}
					} else if (hasYear) {
						titleDetails += year;
					}
					titleDetails += ")";
				}
				// titleDetails starts as the non-empty title, so for URL items the uri follows it
				// after a single space.
				if (trackItem.isUrl()) {
					if (titleDetails.length() > 0) {
						nowPlayingTitle = titleDetails + " ";
					} else {
						nowPlayingTitle = titleDetails;
					}
					nowPlayingTitle += trackItem.uri;
				} else {
					nowPlayingTitle = titleDetails;
				}
			} else if (trackItem.uri != null && trackItem.uri.length() > 0) {
				nowPlayingTitle = trackItem.uri;
			}
		}
		return getString(R.string.listening_to, nowPlayingTitle);
	}

	/**
	 * Second permission step for setting a sound. The choice is stored first because the dialog
	 * and permission callbacks arrive later. With permission already granted, it maps menu type to
	 * ringtone type (1→1, 2→2, 3→4) and starts the service at once.
	 */
	private void ensureStoragePermission(int type, int index) {
		pendingPermissionType = type;
		pendingTrackIndex = index;
		if (android.support.v4.content.ContextCompat.checkSelfPermission(Audioplayer_1590030827_36f5a72d05.this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(Audioplayer_1590030827_36f5a72d05.this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// A rationale dialog comes first when the platform asks for one; OK requests the
				// permission using the pending type as request code, matched later in
				// onRequestPermissionsResult.
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audioplayer_1590030827_36f5a72d05.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingPermissionType);
								break;
							// Any button other than OK, and cancelling the dialog, drops the
							// pending choice so a later result cannot act on it.
							case DialogInterface.BUTTON_NEGATIVE:
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
								break;
							default:
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
					}
				});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(Audioplayer_1590030827_36f5a72d05.this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
		} else {
			// Permission has already been granted
			switch (type) {
				// Example: the alarm entry (group 3) becomes ringtone type 4, which
				// getRingtoneTypeName reports as the alarm sound.
				case 1:
					startSetRingtoneService(index, 1);
					break;
				case 2:
					startSetRingtoneService(index, 2);
					break;
				case 3:
					startSetRingtoneService(index, 4);
					break;
			}
			// The service was started synchronously, so the pending choice is done with.
			pendingPermissionType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the manager service to load the saved playlist JSON, subject to the given maximum age
	 * in milliseconds. The receiver's LOADED and NOT_LOADED branches handle the outcome.
	 */
	private void loadPlaylistIfStale(long maxAgeMillis) {
		Intent loadIntent = new Intent("com.ixlerel.dev552575.app750368.Audioplayer_1590030827_36f5a72d05.PlaylistManager.action.LOAD", null, Audioplayer_1590030827_36f5a72d05.this, Audioplayer_1590030827_36f5a72d05_PlaylistManager.class);
		loadIntent.putExtra("com.ixlerel.dev552575.app750368.PlaylistManager.extra.FILENAME", "Audioplayer_1590030827_36f5a72d05_playlist.json");
		loadIntent.putExtra("com.ixlerel.dev552575.app750368.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadIntent);
	}

	/**
	 * showingTrackInfo is true while the info dialog is up and survives recreation;
	 * onSaveInstanceState stores it and onCreate restores it.
	 */
	boolean showingTrackInfo;
	/**
	 * The item whose info is being fetched; non-null means the progress dialog is active, and it
	 * is saved so a recreated activity knows a fetch was under way.
	 */
	AudioItem pendingTrackItem;
	InfoTask trackInfoTask;
	/**
	 * Last live stream address whose metadata fetch returned null; volatile because the fetch
	 * listener may write it off the main thread. isDifferentFromLastBad uses it so that address is
	 * not fetched again.
	 */
	volatile String lastBadUrl;

	/**
	 * Shows info for a live stream from fetched metadata. The work is posted to the main-thread
	 * handler, since the caller may be a background listener. It drops the progress dialog, fills
	 * the info fields and shows the info dialog.
	 */
	private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// removeDialog discards the progress dialog rather than hiding it, so the next
					// showDialog(3) builds a fresh one.
					removeDialog(3);
					String newline = System.getProperty("line.separator");
					// Null or empty metadata shows only the item title and an empty stream
					// section, which onPrepareDialog then hides.
					if (metadata == null || metadata == StreamMetadata.empty()) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					} else {
						// A non-zero status is reported as online, zero as offline.
						final String statusString = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
						final String title;
						// When the stream reports a song title, it goes two lines below the item
						// title.
						if (metadata.getSongTitle().length() > 0) {
							title = item.title + newline + newline + metadata.getSongTitle();
						} else {
							title = item.title;
						}
						trackInfoTitle = title;
						trackInfoShoutcast = statusString + newline
								+ getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newline
								+ getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline
								+ getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline
								+ getString(R.string.metadata_bitrate, metadata.bitrate);
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isDifferentFromLastBad(item.uri);
				}
			});
		}
	}

	/**
	 * A shuffled list keeps the current drawable and takes the theme color; sequential and any
	 * other mode reset the drawable and use the dimmer accent color.
	 */
	private void updateShuffleIcon(Playlist.PlaylistShuffleMode mode) {
		final ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			switch (mode) {
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies a shuffle mode in four places: local list, service list, icon and preferences.
	 * Switching to SHUFFLE reorders the local list at once.
	 */
	private void setShuffleMode(Playlist.PlaylistShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.PlaylistShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.PlaylistShuffleMode.SHUFFLE) {
				boolean reshuffle = true;
				if (playlist != null) {
					// The service list is reshuffled only when its order differs from the freshly
					// shuffled local one, so a list already in the local order is not shuffled a
					// second time.
					reshuffle = !servicePlaylist.hasSameOrder(playlist);
				}
				if (reshuffle) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// commit writes synchronously, and getShuffleMode reads this preference before the
				// playlist field, so the stored value wins on every later call.
				editor.putString(PREF_PLAYLIST_MODE, mode.name());
				editor.commit();
			}
		}
		// A null or empty message, as from the options menu, changes the mode without a toast.
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * OFF uses the plain repeat drawable in the accent color; ONE_TRACK switches to the repeat-one
	 * drawable and ALL_TRACKS to the plain one, both in the theme color.
	 */
	private void updateRepeatIcon(Playlist.PlaylistRepeatMode mode) {
		final ImageView repeatButton = findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			switch (mode) {
				case OFF:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Same order as shuffle: the service first, so playback follows at once, then the local list,
	 * the icon and preferences.
	 */
	private void setRepeatMode(Playlist.PlaylistRepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_REPEAT_MODE, mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Text for the info dialog is kept in fields rather than in the dialog, so onPrepareDialog can
	 * rebuild it and onSaveInstanceState can keep it across recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	View trackInfoView;

	/**
	 * Both buttons share one click listener, so callers switch on which button was pressed;
	 * cancelling without a button goes to the cancel listener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	private void updatePlayPauseButtons(boolean playing) {
		// Pause shows only when playing is true and the service holds this list; otherwise play
		// shows. Exactly one of the two is visible after each call.
		boolean servicePlaying = playing && isCurrentPlaylistPlaying();
		if (playButton == null)
			playButton = findViewById(R.id.play);
		if (playButton != null) {
			if (servicePlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
			pauseButton = findViewById(R.id.pause);
		if (pauseButton != null) {
			if (servicePlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private boolean isDifferentFromLastBad(String url) {
		// False for a null url. For example, "x" after a failed fetch of "x" returns false, while
		// "y" returns true.
		return (url != null && !url.equals(lastBadUrl));
	}

	/**
	 * First permission step for setting a sound. OK opens the system write-settings screen for
	 * this package with request code 50, and onActivityResult then moves on to the storage step
	 * with the stored choice.
	 */
	private void requestWriteSettingsPermission(final int type, final int index) {
		pendingPermissionType = type;
		pendingTrackIndex = index;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.ixlerel.dev552575.app750368"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
						break;
					default:
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Gives a list that has just been loaded or expanded to the service while keeping the
	 * service's track position. If the service holds a list that is neither equal to nor the same
	 * as the new one, nothing is pushed, so other playback is not replaced.
	 */
	private void setPlaylistFromManager(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist oldPlaylist = audioService.getPlaylist();
			if (oldPlaylist != null) {
				Playlist.prepare();
				if (!oldPlaylist.isEqualTo(playlist)) {
					if (!oldPlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// The service's own index is kept while it still points at the item being
					// played; otherwise the item is looked up in the new list by value, then by
					// uri.
					int trackIndex = oldPlaylist.getCurrentIndex();
					if (trackIndex == -1 || !AudioItem.areSame(oldPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem trackItem = audioService.getCurrentItem();
						if (trackItem != null) {
							trackIndex = newPlaylist.indexOf(trackItem);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOf(trackItem.uri);
							}
						} else {
							trackIndex = -1;
						}
					}
					// For example, the service playing "b.mp3" at index 2, with the new list
					// holding it at index 4, gives a current index of 4; a track absent from the
					// new list leaves its index untouched.
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// Copies the service's state so the saved list records whether it was playing or
				// paused.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.errorCount = 0;
		}
	}

	/**
	 * The list shown in the rows; after onServiceConnected adopts the service's list it may be the
	 * very object the service plays from.
	 */
	private Playlist playlist;
	PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;

	/**
	 * One Toast is kept and its text replaced, so repeated mode messages update a single toast
	 * instead of creating a new one each time.
	 */
	private void showToast(String message) {
		if (message == null || message.length() == 0)
			return;
		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if (toast != null) {
			toast.setText(message);
			toast.show();
		}
	}

	/**
	 * Checks in order before starting the ringtone service: external storage mounted, a playlist,
	 * a valid row, not a live stream, and, for type 1 only, a telephony-capable device. Each
	 * failure shows a long toast and starts nothing.
	 */
	private void startSetRingtoneService(int index, int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				final AudioItem item;
				if (playlist.isValidIndex(index))
					item = playlist.getItem(index);
				else
					item = null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasTelephony() && ringtoneType == 1) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent ringtoneIntent = new Intent(Audioplayer_1590030827_36f5a72d05.this, SetRingtoneService.class);
					ringtoneIntent.putExtra("com.ixlerel.dev552575.app750368.SetRingtoneService.AUDIO_ITEM", item);
					// The playlist folder travels with the item, presumably so the service can
					// locate files stored in a folder.
					ringtoneIntent.putExtra("com.ixlerel.dev552575.app750368.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					ringtoneIntent.putExtra("com.ixlerel.dev552575.app750368.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(ringtoneIntent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Semi-opaque white (alpha 0xDF) until applyThemeColors replaces both.
	 */
	private int themeColor = 0xDFFFFFFF, accentColor = 0xDFFFFFFF;

	/**
	 * -1 means take the foreground color of the toolbar theme; any other value is used as the
	 * theme color. The accent is then derived from the toolbar theme with the theme color as
	 * fallback, and stays equal to it when no toolbar theme resolves.
	 */
	private void applyThemeColors(int colorPrimary) {
		if (colorPrimary == -1) {
			final int toolbarThemeId = ThemeUtils.resolveResourceId(Audioplayer_1590030827_36f5a72d05.this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				themeColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemeAttributes(Audioplayer_1590030827_36f5a72d05.this, toolbarThemeId));
			}
		} else {
			themeColor = colorPrimary;
		}
		accentColor = themeColor;
		final int toolbarThemeId = ThemeUtils.resolveResourceId(Audioplayer_1590030827_36f5a72d05.this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeAttributes(Audioplayer_1590030827_36f5a72d05.this, toolbarThemeId), themeColor);
		}

		// MUSIC CONTROLS
		// PLAY
		final ImageView playButtonView = findViewById(R.id.play);
		// Transport buttons and time texts take the theme color; shuffle and repeat take the
		// accent color, which their update methods reapply when the mode changes.
		if (playButtonView != null) {
			playButtonView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		// PAUSE
		final ImageView pauseButtonView = findViewById(R.id.pause);
		if (pauseButtonView != null) {
			pauseButtonView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		// TITLE
		final TextView titleView = findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(themeColor);
		}

		// CURRENT POSITION
		final TextView currentView = findViewById(R.id.time_current);
		if (currentView != null) {
			currentView.setTextColor(themeColor);
		}

		// PREV
		final ImageView prevButtonView = findViewById(R.id.prev);
		if (prevButtonView != null) {
			prevButtonView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		// NEXT
		final ImageView nextButtonView = findViewById(R.id.next);
		if (nextButtonView != null) {
			nextButtonView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		// SHUFFLE
		final ImageView shuffleButtonView = findViewById(R.id.indicator_shuffle);
		if (shuffleButtonView != null) {
			shuffleButtonView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		// REPEAT
		final ImageView repeatButtonView = findViewById(R.id.indicator_repeat);
		if (repeatButtonView != null) {
			repeatButtonView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		// TOTAL TIME
		final TextView totalView = findViewById(R.id.time_total);
		if (totalView != null) {
			totalView.setTextColor(themeColor);
		}
	}

	private TextView trackTitleView, currentTimeView, totalTimeView;
	private ImageButton playButton, pauseButton;
	private SeekBar seekBar;

	private boolean canWriteSettings() {
		// Before API 23 writing system settings needs no runtime grant, so this returns true.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// No TelephonyManager counts as telephony present; otherwise any phone type except
		// PHONE_TYPE_NONE does. This decides whether the ringtone entry is offered.
		if (telephonyManager == null) return true;
		return (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Plays a row. It moves the local index, pushes the whole list to the service, and sends the
	 * play action with the index. The item is read through the adapter, so with no adapter, or no
	 * service yet, only the local index changes.
	 */
	private void playTrackAt(int index) {
		if (playlist != null)
			playlist.setCurrentIndex(index);
		final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		final AudioItem item = adapter != null ? adapter.getItem(index) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.errorCount = 0;
			audioService.setAutoStart(false);
			Intent playbackIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playbackIntent.putExtra("com.ixlerel.dev552575.app750368.extra.TRACK_INDEX", index);
			startService(playbackIntent);
			// Dropping the cached title view makes the next setTrackTitle look it up again.
			trackTitleView = null;
			// When not yet bound, binding with the play intent lets onServiceConnected refresh the
			// UI once the connection exists.
			if (serviceBound) {
				refreshPlaybackUi();
			} else {
				serviceBinding = true;
				bindService(playbackIntent, playbackConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	private void setCurrentTime(String timeString) {
		if (currentTimeView == null)
			currentTimeView = findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setText(timeString);
		}
	}

	/**
	 * Ringtone types are 1 ringtone, 2 notification and 4 alarm; anything else throws
	 * IllegalArgumentException, so callers must map menu group 3 to 4 first.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		switch (ringtoneType) {
			case 4:
				return getString(R.string.alarm_sound);
			case 2:
				return getString(R.string.notification_sound);
			case 1:
				return getString(R.string.ringtone);
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
	}

	private void setTotalTime(String timeString) {
		if (totalTimeView == null)
			totalTimeView = findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setText(timeString);
		}
	}

	/**
	 * Last text given to the title view, compared with the "no track" string to decide whether a
	 * new title may overwrite it; kept across recreation.
	 */
	private String statusText;

	private void setTrackTitle(String statusString) {
		statusText = statusString;
		if (trackTitleView == null)
			trackTitleView = findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setText(statusString);
		}
	}

	/**
	 * playlistExpandable marks a list that the manager service must build and save. autoPlayTrack
	 * is a row to play once both list and service exist, -1 for none. autoPlayPending requests
	 * track 0 in the same way when no row is given.
	 */
	private boolean playlistExpandable;
	private boolean autoPlayPending;
	private boolean retainingInstance;
	private int autoPlayTrack = -1;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * The refresh menu item is null until the menu is built and stays null when no refresh action
	 * is wanted. startProgressWhenReady remembers a spinner request made before the item existed.
	 */
	private MenuItem refreshMenuItem;
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;

	/**
	 * Rebuilds the playlist from resource arrays through the manager service. A playlist shell
	 * carrying folder, modes and id is published through the manager's static setter first, then
	 * the intent names the file, title, description and type arrays. The manager saves the result
	 * and the EXPANDED broadcast delivers it.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.ixlerel.dev552575.app750368.Audioplayer_1590030827_36f5a72d05.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audioplayer_1590030827_36f5a72d05_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.folder = "Audioplayer_1590030827_36f5a72d05/playlist_0";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();
		Audioplayer_1590030827_36f5a72d05_PlaylistManager.setCurrentPlaylist(builder.build());
		expandIntent.putExtra("com.ixlerel.dev552575.app750368.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1590030827_36f5a72d05_track_files);
		expandIntent.putExtra("com.ixlerel.dev552575.app750368.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1590030827_36f5a72d05_track_titles);
		expandIntent.putExtra("com.ixlerel.dev552575.app750368.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1590030827_36f5a72d05_track_descriptions);
		expandIntent.putExtra("com.ixlerel.dev552575.app750368.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1590030827_36f5a72d05_track_types);
		expandIntent.putExtra("com.ixlerel.dev552575.app750368.PlaylistManager.extra.FILENAME", "Audioplayer_1590030827_36f5a72d05_playlist.json");
		expandIntent.putExtra("com.ixlerel.dev552575.app750368.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		startRefreshAnimation();
	}

	/**
	 * Shows the current list. The adapter is created once with this activity as its three
	 * listeners, and later calls only swap its list. A pending autoplay then fires only if the
	 * service is stopped, or paused on another list; a paused same list is left for the user to
	 * resume.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) return;
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new AudioListAdapter(Audioplayer_1590030827_36f5a72d05.this, Audioplayer_1590030827_36f5a72d05.this, Audioplayer_1590030827_36f5a72d05.this, playlist, R.layout.audio_list_row_audioplayer_1590030827_36f5a72d05));
		} else {
			final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		restoreScrollPosition();
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				final boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrackAt(autoPlayTrack);
				}
				// The requested row is cleared whether or not it played, so a later refresh does
				// not start it unexpectedly.
				autoPlayTrack = -1;
			}
			else if (autoPlayPending) {
				final boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrackAt(0);
				}
			} else {
				// Nothing pending: return before autoPlayPending is touched.
				return;
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Modes live in this named preferences file, shared by name; scroll position, player state and
	 * current track go to the activity's own preferences via getPreferences.
	 */
	private static final String
			PREFS_AUDIO = "com.ixlerel.dev552575.app750368.AudioActivity";
	private static final String
			PREF_PLAYLIST_INDEX = "listIndex",
			PREF_CURRENT_TRACK = "currentTrack",
			PREF_PLAYER_STATE = "playerState",
			PREF_PLAYLIST_MODE = "PLAYLIST_MODE",
			PREF_REPEAT_MODE = "REPEAT_MODE";

	private SharedPreferences getPrefs() {
		return getSharedPreferences(PREFS_AUDIO, MODE_PRIVATE);
	}

	/**
	 * Preferences come first. Since a missing entry reads as OFF, the playlist and service
	 * fallbacks apply only when getPrefs returns null.
	 */
	private Playlist.PlaylistRepeatMode getRepeatMode() {
		Playlist.PlaylistRepeatMode mode = loadRepeatModePref();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.PlaylistRepeatMode.OFF;
			}
		}
		return mode;
	}

	private Playlist.PlaylistShuffleMode getShuffleMode() {
		Playlist.PlaylistShuffleMode mode = loadShuffleModePref();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.PlaylistShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	private Playlist.PlaylistRepeatMode loadRepeatModePref() {
		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			final String defaultValue = Playlist.PlaylistRepeatMode.OFF.name();
			// A stored value that is not a constant name makes valueOf throw; only setRepeatMode
			// writes this key in the code here.
			return Playlist.PlaylistRepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, defaultValue));
		} else {
			return null;
		}
	}

	private Playlist.PlaylistShuffleMode loadShuffleModePref() {
		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			final String defaultValue = Playlist.PlaylistShuffleMode.SEQUENTIAL.name();
			return Playlist.PlaylistShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE, defaultValue));
		} else {
			return null;
		}
	}

	private void restoreScrollPosition() {
		// Reads the first fully visible row saved by saveScrollPosition, defaulting to the top.
		final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			final int pos = prefs.getInt(PREF_PLAYLIST_INDEX, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(pos);
			}
		}
	}

	/**
	 * Stores the first fully visible row, or 0 when none is fully visible, plus the list's player
	 * state name and current index; it is called from onPause and before a manual refresh.
	 */
	private void saveScrollPosition() {
		if (layoutManager != null) {
			int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (pos == RecyclerView.NO_POSITION)
				pos = 0;
			final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				final SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(PREF_PLAYLIST_INDEX, pos);
					if (playlist != null) {
						editor.putString(PREF_PLAYER_STATE, playlist.playerState.name());
						editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private int toolbarColor;

	private boolean isCurrentPlaylistPlaying() {
		// True whenever the service holds this same list, whatever its playback state; the
		// receivers and controls use it to decide whether service events belong to this screen.
		return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
	}

	private int lastRotation = -1;

	/**
	 * Sets up controls, list and playlist source. The controls stub is inflated before any button
	 * lookup, since the buttons live in the inflated layout.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audioplayer_1590030827_36f5a72d05_activity_title);

		ViewStub controlsStub = findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the inflated root's own layout id instead of giving it the stub's id.
			controlsStub.setInflatedId(View.NO_ID);
			View controls = controlsStub.inflate();
			if (controls == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}

		// PLAY
		if (playButton == null)
			playButton = findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		// PAUSE
		if (pauseButton == null)
			pauseButton = findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		// PREV
		final ImageButton prevButton = findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		// NEXT
		final ImageButton nextButton = findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		// SHUFFLE
		final ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		// REPEAT
		final ImageButton repeatButton = findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		recyclerView = findViewById(R.id.recycler);
		// recyclerView is used without a null check here and in many handlers, so the layout must
		// contain R.id.recycler.
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameRes == -1)
			appNameRes = AppInfo.getAppNameResId(this);

		boolean trackInfoPending;
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			// A saved item means a fetch was under way, so it counts as pending track info even if
			// the info dialog was not yet showing.
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null)
				trackInfoPending = true;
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
		} else {
			trackInfoPending = false;
		}
		Intent intent = getIntent();
		if (intent != null) {
			// AutoPlayTrack from the launching intent; -1 when absent, and consumed once the
			// service and list are ready.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		if (!Audioplayer_1590030827_36f5a72d05_PlaylistManager.isExpanding(this)) {
			// Expandable lists are loaded from the saved copy. A fixed list is built synchronously
			// from the resource arrays and shown at once, with no refresh action.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1590030827_36f5a72d05_track_types, R.array.Audioplayer_1590030827_36f5a72d05_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// If playlist is saved, then load it (max age 1 day)
				long maxAgeMillis = (showingTrackInfo || trackInfoPending) ? 0 : 24 * 60 * 60 * 1000;
				loadPlaylistIfStale(maxAgeMillis);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Audioplayer_1590030827_36f5a72d05.this);
				builder.folder = "Audioplayer_1590030827_36f5a72d05/playlist_0";
				Playlist.PlaylistBuilder resourceBuilder = builder.loadFromResources(Audioplayer_1590030827_36f5a72d05.this, R.array.Audioplayer_1590030827_36f5a72d05_track_files, R.array.Audioplayer_1590030827_36f5a72d05_track_titles, R.array.Audioplayer_1590030827_36f5a72d05_track_descriptions, R.array.Audioplayer_1590030827_36f5a72d05_track_types);
				resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.id = getClass().getName();
				playlist = resourceBuilder.build();
				refreshPlaylistView();
			}
		} else {
			// While the manager is already working, flags are recomputed only on a fresh start;
			// after recreation the saved values restored above stand.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1590030827_36f5a72d05_track_types, R.array.Audioplayer_1590030827_36f5a72d05_track_files);
			}
			if (Audioplayer_1590030827_36f5a72d05_PlaylistManager.isLoadingOrExpanding(this)) {
				startRefreshAnimation();
			}
		}
		// Hardware volume keys then adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 means use the toolbar theme colors; onToolbarSwatchReady may apply others later.
		applyThemeColors(-1);
	}

	/**
	 * Replaces the refresh icon with a progress bar. If the menu is not built yet, the flag makes
	 * onCreateOptionsMenu start it later.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, new android.widget.ProgressBar(this));
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		startProgressWhenReady = false;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * The list is published through the manager's static setter before the service starts, since
	 * the save intent carries only the file name.
	 */
	private void savePlaylist() {
		final Intent saveIntent = new Intent("com.ixlerel.dev552575.app750368.Audioplayer_1590030827_36f5a72d05.PlaylistManager.action.SAVE", null, Audioplayer_1590030827_36f5a72d05.this, Audioplayer_1590030827_36f5a72d05_PlaylistManager.class);
		saveIntent.putExtra("com.ixlerel.dev552575.app750368.PlaylistManager.extra.FILENAME", "Audioplayer_1590030827_36f5a72d05_playlist.json");
		Audioplayer_1590030827_36f5a72d05_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	private void stopTitleBlink() {
		// Does nothing until the current time view has been looked up. Otherwise it forces the
		// view visible, since a blink may have left it hidden.
		if (blinkController != null && currentTimeView != null) {
			blinkController.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	/**
	 * Binds with BIND_AUTO_CREATE unless bound or binding already, and registers the three
	 * receivers on the local broadcast manager, so only broadcasts sent inside this app arrive.
	 * Each receiver is created only when its field is null, which onStop restores.
	 */
	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent startIntent = new Intent("com.ixlerel.dev552575.app750368.audio.action.START", null, Audioplayer_1590030827_36f5a72d05.this, AudioService.class);
			startIntent.putExtra("com.ixlerel.dev552575.app750368.extra.PLAYER_TYPE", 0);
			bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.ixlerel.dev552575.app750368.broadcast.STATE_CHANGED");
			filter.addAction("com.ixlerel.dev552575.app750368.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.ixlerel.dev552575.app750368.broadcast.POSITION_CHANGED");
			filter.addAction("com.ixlerel.dev552575.app750368.broadcast.TRACK_CHANGED");
			filter.addAction("com.ixlerel.dev552575.app750368.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
		}
		if (ringtoneReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.ixlerel.dev552575.app750368.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.ixlerel.dev552575.app750368.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}
		if (playlistReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.ixlerel.dev552575.app750368.Audioplayer_1590030827_36f5a72d05.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.ixlerel.dev552575.app750368.Audioplayer_1590030827_36f5a72d05.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.ixlerel.dev552575.app750368.Audioplayer_1590030827_36f5a72d05.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.ixlerel.dev552575.app750368.Audioplayer_1590030827_36f5a72d05.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.ixlerel.dev552575.app750368.Audioplayer_1590030827_36f5a72d05.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, filter);
		}
		// Until the service connects, this shows the stopped, "no track" state.
		refreshPlaybackUi();
	}

	/**
	 * Background pass that brings the cache service's per-item records in line with files on disk
	 * and with playback. The activity field must be set before execute, since every step reads
	 * through it. Returns a Boolean telling whether any row needs redrawing.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audioplayer_1590030827_36f5a72d05 activity;
		@Override
		protected Object doInBackground(Object[] params) {
			boolean updateUI = false;
			if (activity.playlist == null) return false;
			if (activity.cacheService == null) return false;
			final boolean useCache = CachePreferences.isCacheEnabled();
			final boolean autoCache = CachePreferences.isAutoCacheEnabled();
			if (activity.audioService != null) {
				boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
				// On another list no track is current, so an empty item stands in as the
				// comparison value.
				AudioItem currentTrack = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
				int count = activity.playlist.size();
				for (int i = 0; i < count; i++) {
					if (isCancelled()) break;
					AudioItem item = activity.playlist.getItem(i);
					if (item != null) {
						String fileName = item.uri;
						boolean isCurrentTrack = item.isSameAs(currentTrack);
						if (activity.cacheService.hasItem(fileName)) {
							final CacheItem cacheItem = activity.cacheService.getCacheItem(fileName);
							if (cacheItem.cached) {
								// A cached item whose file is gone, or any cached item while
								// caching is off, loses its persistent mark.
								boolean needReset = !useCache || activity.cacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() <= 0 || !(new File(activity.cacheService.getCachedPath(cacheItem.fileName))).exists();
								if (needReset) {
									activity.cacheService.setItemPersistent(fileName, false);
									updateUI = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean fromCache = useCache && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.cacheService.getCachedPath(cacheItem.fileName))).exists();
								if (fromCache) {
									activity.cacheService.setItemPersistent(fileName, true);
								} else {
									activity.cacheService.setItemStatus(fileName, CacheItem.CacheState.NONE);
								}
								updateUI = true;
							}
							CacheItem.CacheState cacheState = cacheItem.state;
							// With auto-cache on, queued downloadable items that are not live
							// streams start downloading. Items still marked PLAYING or STREAMING
							// but no longer current become STOPPED.
							if (autoCache && cacheState == CacheItem.CacheState.QUEUED) {
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									activity.cacheService.downloadFile(item.uri);
								}
							} else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
								if (!isCurrentPlaylist || !isCurrentTrack) {
									activity.cacheService.setItemStatus(fileName, CacheItem.CacheState.STOPPED);
									updateUI = true;
								}
							}
						}
						// The current track on this list is marked STREAMING or PLAYING by player
						// mode, or PAUSED; a stopped player leaves its mark unchanged.
						if (isCurrentPlaylist && isCurrentTrack) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.cacheService.setItemStatus(fileName, CacheItem.CacheState.STREAMING);
								} else {
									activity.cacheService.setItemStatus(fileName, CacheItem.CacheState.PLAYING);
								}
								updateUI = true;
							} else if (activity.audioService.isPaused()) {
								activity.cacheService.setItemStatus(fileName, CacheItem.CacheState.PAUSED);
								updateUI = true;
							}
						}
					}
				}
			} else {
				// Without a service only the disk checks run and no playback states are set.
				int count = activity.playlist.size();
				for (int i = 0; i < count; i++) {
					if (isCancelled()) break;
					AudioItem item = activity.playlist.getItem(i);
					if (item != null) {
						String fileName = item.uri;
						if (activity.cacheService.hasItem(fileName)) {
							CacheItem cacheItem = activity.cacheService.getCacheItem(fileName);
							if (cacheItem.cached) {
								boolean fromCache = useCache && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.cacheService.getCachedPath(cacheItem.fileName))).exists();
								if (fromCache) {
									// A cached file that still exists needs no change, so the loop
									// moves on without asking for a redraw.
									continue;
								} else {
									activity.cacheService.setItemPersistent(fileName, false);
								}
								updateUI = true;
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean fromCache = useCache && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.cacheService.getCachedPath(cacheItem.fileName))).exists();
								if (fromCache) {
									activity.cacheService.setItemPersistent(fileName, true);
								} else {
									activity.cacheService.setItemStatus(fileName, CacheItem.CacheState.NONE);
								}
								updateUI = true;
							}
						}
					}
				}
			}
			return updateUI;
		}

		@Override
		protected void onPostExecute(Object result) {
			// A cancelled task skips the redraw; the result is cast from the Boolean that
			// doInBackground returned.
			if (isCancelled()) return;
			boolean updateUI = (Boolean)result;
			if (updateUI && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected void onCancelled() {

		}
	}

	CacheSyncTask cacheSyncTask;

	/**
	 * Saves an expandable list unless the manager is already saving or expanding, cancels the
	 * cache pass, unbinds, and unregisters each receiver. Nulling the receivers and cached views
	 * lets onStart register fresh receivers and find the views again.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (playlistExpandable && !Audioplayer_1590030827_36f5a72d05_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound || serviceBinding) {
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	/**
	 * A running info fetch is cancelled so its listener has less chance to post into a destroyed
	 * activity.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	private SetRingtoneReceiver ringtoneReceiver;

	private PlaylistManagerReceiver playlistReceiver;

	AudioServiceReceiver audioServiceReceiver;
	/**
	 * Created on the main thread with the activity, so posted work runs on the main looper where
	 * views may be touched.
	 */
	final Handler handler = new Handler();

	private boolean timeVisible = false;

	// Blinks the current time while playback is paused
	TitleBlinker blinkController = new TitleBlinker(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
				timeVisible = !timeVisible;
			}
		}
	});

	/**
	 * Updates position once a second while playing. It reschedules itself through the seek bar and
	 * stops as soon as the service is not playing; a position of -1 shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int currentTime = audioService.getCurrentPosition();
					if (currentTime != -1) {
						seekBar.setProgress(currentTime);
						setCurrentTime(TimeFormatter.format(currentTime));
					} else {
						seekBar.setProgress(currentTime);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Redraws the whole player area from the service. The seek bar is looked up again each time,
	 * since onStop clears it. Controls are live only when the service holds this list; otherwise
	 * everything resets to the "no track" state.
	 */
	private void refreshPlaybackUi() {
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isCurrentPlaylistPlaying()) {
				seekBar.setEnabled(true);
				if (audioService.isTrackLoaded()) {
					seekBar.setMax(audioService.getDuration());
					// The service's title is taken only when nothing meaningful is shown, so an
					// error message or blank set by the receivers stays.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					// A -1 position leaves the bar at 0 and the label at 0:00; a -1 duration shows
					// 0:00 total.
					int currentTime = audioService.getCurrentPosition();
					String currentTimeString = "0:00";
					if (currentTime != -1) {
						seekBar.setProgress(currentTime);
						currentTimeString = TimeFormatter.format(currentTime);
					} else {
						seekBar.setProgress(0);
					}
					setCurrentTime(currentTimeString);

					String totalTimeString = "0:00";
					int totalTime = audioService.getDuration();
					if (totalTime != -1) {
						totalTimeString = TimeFormatter.format(totalTime);
					}
					setTotalTime(totalTimeString);

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// Only user drags seek, and only while the service holds this list; the label
				// follows the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser) {
							if (audioService != null) {
								if (isCurrentPlaylistPlaying()) {
									audioService.seekTo(progress);
								}
								setCurrentTime(TimeFormatter.format(progress));
							}
						}
					}
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTitleBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * A real primary color also paints the controls bar background, and the dark variant, possibly
	 * -1, becomes the controls' theme color.
	 */
	@Override protected void onToolbarSwatchReady(int colorPrimary, int colorPrimaryDark) {
		if (colorPrimary != -1) {
			toolbarColor = colorPrimary;
			LinearLayout root = findViewById(R.id.music_controls);
			if (root != null) {
				root.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(colorPrimaryDark);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// When enabled, the share item is pinned to the action bar with its own icon; otherwise it
		// is removed from the menu.
		if (shareActionEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item stays only for expandable lists, and a spinner requested before the
		// menu existed starts now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the radio entry for the stored shuffle mode, then the stored repeat mode, before
		// the menu is shown.
		final MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenu != null) {
			SubMenu submenu = shuffleMenu.getSubMenu();
			if (submenu != null) {
				Playlist.PlaylistShuffleMode mode = getShuffleMode();
				MenuItem item = submenu.findItem(mode == Playlist.PlaylistShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (item != null)
					item.setChecked(true);
			}
		}
		final MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
		if (repeatMenu != null) {
			SubMenu submenu = repeatMenu.getSubMenu();
			if (submenu != null) {
				Playlist.PlaylistRepeatMode mode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (mode) {
					case OFF:
						id = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
				}
				MenuItem item = submenu.findItem(id);
				if (item != null)
					item.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * When returning to an expandable list, the manager's saved status decides the next step:
	 * EXPANDED triggers a fresh expansion, and SAVED a reload subject to a one-day max age.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.onActivityRestart();
			PlaylistStatus status = Audioplayer_1590030827_36f5a72d05_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylistIfStale(24 * 60 * 60 * 1000);
			}
		}
	}

	/**
	 * Options menu. Repeat entries count as handled only with a list, and shuffle entries return
	 * the super result after changing the mode.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		boolean handled = false;
		switch (id) {
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			case R.id.refresh: {
				// The scroll spot is stored first so restoreScrollPosition can return to it when
				// the expanded list is shown.
				saveScrollPosition();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}
			case R.id.share: {
				// Share text comes from the service's loaded track, with its address for URL
				// items; else from the local current item; else "listening to" plus the app name.
				String nowPlayingText = "";
				if (audioService != null && audioService.isTrackLoaded()) {
					final String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
						nowPlayingText = getString(R.string.listening_to, trackTitle);
					AudioItem trackItem = audioService.getCurrentItem();
					if (trackItem != null && trackItem.isUrl()) {
						if (nowPlayingText.length() > 0)
							nowPlayingText += " ";
						nowPlayingText += trackItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
				}
				if (nowPlayingText.length() == 0) {
					final String appName = AppInfo.getAppName(Audioplayer_1590030827_36f5a72d05.this, appNameRes);
					nowPlayingText = getString(R.string.listening_to, appName);
				}
				// Create a share intent
				Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
				startActivity(shareIntent);
				handled = true;
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, Audioplayer_1590030827_36f5a72d05.this, audioService.getClass()));
				}
				handled = true;
				break;
			}
			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.PlaylistShuffleMode.SHUFFLE, null);
				break;
			}
			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.PlaylistShuffleMode.SEQUENTIAL, null);
				break;
			}
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.PlaylistRepeatMode.OFF, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.PlaylistRepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.PlaylistRepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		saveScrollPosition();
		// A new retain cycle starts after each pause; onRetainCustomNonConfigurationInstance sets
		// it again.
		retainingInstance = false;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 50 comes from the write-settings screen. If writing is now allowed, the
		// stored choice moves on to the storage permission step; otherwise it is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
					ensureStoragePermission(pendingPermissionType, pendingTrackIndex);
				}
			} else {
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The request code is the menu type, so 3 maps to ringtone type 4. A denied or empty result,
	 * as when the request is interrupted, starts nothing, and the pending choice is cleared in
	 * every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtoneService(pendingTrackIndex, 1);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtoneService(pendingTrackIndex, 2);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtoneService(pendingTrackIndex, 4);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Keys must match those read in onCreate. The info dialog's scroll offset is read from the
	 * live view, so a reopened dialog returns to the same spot.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrackItem != null)
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		outState.putString("LastBad7Html", lastBadUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
	 * Dialog 2 shows track info and clears showingTrackInfo on OK or cancel. Dialog 3 is an
	 * indeterminate progress dialog whose cancel stops the running fetch.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 2: {
				trackInfoView = LayoutInflater.from(Audioplayer_1590030827_36f5a72d05.this).inflate(R.layout.audio_track_info, null);
				return
						new android.support.v7.app.AlertDialog.Builder(Audioplayer_1590030827_36f5a72d05.this)
								.setTitle(R.string.track_info_dialog_title)
								.setView(trackInfoView)
								.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										showingTrackInfo = false;
									}
								})
								.setOnCancelListener(new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(DialogInterface dialog) {
										showingTrackInfo = false;
									}
								})
								.create();
			}
			case 3: {
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(3);
						}
					}
				});
				return dialog;
			}
		}
		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2: {
				// Each optional section of the info view is hidden when its text is empty; only
				// the title has a "no title" fallback.
				if (showingTrackInfo && trackInfoView != null) {
					TextView titleText = trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							titleText.setText(trackInfoTitle);
						} else {
							titleText.setText(getString(R.string.track_has_no_title));
						}
					}
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null)
							artistHeading.setVisibility(View.VISIBLE);
						if (artistLine != null)
							artistLine.setVisibility(View.VISIBLE);
						if (artistText != null) {
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null)
							artistHeading.setVisibility(View.GONE);
						if (artistLine != null)
							artistLine.setVisibility(View.GONE);
						if (artistText != null)
							artistText.setVisibility(View.GONE);
					}
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null)
							albumHeading.setVisibility(View.VISIBLE);
						if (albumLine != null)
							albumLine.setVisibility(View.VISIBLE);
						if (albumText != null) {
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null)
							albumHeading.setVisibility(View.GONE);
						if (albumLine != null)
							albumLine.setVisibility(View.GONE);
						if (albumText != null)
							albumText.setVisibility(View.GONE);
					}
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null)
							yearHeading.setVisibility(View.VISIBLE);
						if (yearLine != null)
							yearLine.setVisibility(View.VISIBLE);
						if (yearText != null) {
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null)
							yearHeading.setVisibility(View.GONE);
						if (yearLine != null)
							yearLine.setVisibility(View.GONE);
						if (yearText != null)
							yearText.setVisibility(View.GONE);
					}
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.VISIBLE);
						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.VISIBLE);
						if (shoutcastText != null) {
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.GONE);
						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.GONE);
						if (shoutcastText != null)
							shoutcastText.setVisibility(View.GONE);
					}
					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.VISIBLE);
						if (descriptionLine != null)
							descriptionLine.setVisibility(View.VISIBLE);
						if (descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);
							final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Scrolling is posted so it runs after the view is laid out with
								// its new text.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.GONE);
						if (descriptionLine != null)
							descriptionLine.setVisibility(View.GONE);
						if (descriptionText != null)
							descriptionText.setVisibility(View.GONE);
					}
				}
				break;
			}
			// The fetch starts each time the progress dialog is shown, including after recreation.
			// Live streams use stream metadata and skip an address that failed last time; other
			// items read tags from an asset or a remote file.
			case 3: {
				final AudioItem item = pendingTrackItem;
				if (item != null) {
					if (item.type.isLiveStream()) {
						if (isDifferentFromLastBad(item.uri)) {
							pendingTrackItem = item;
							HtmlInfoTask.Listener listener = new HtmlInfoTask.Listener() {
								@Override
								public void onMetadataReceived(StreamMetadata metadata) {
									if (metadata == null) {
										// A null result records this address, so the next request
										// for it shows the plain item without fetching.
										lastBadUrl = item.uri;
									}
									showTrackInfo(item, metadata);
								}
							};
							HtmlInfoTask task = new HtmlInfoTask(listener);
							trackInfoTask = task;
							task.execute(new String[]{item.uri});
						} else {
							showTrackInfo(item, StreamMetadata.empty());
						}
					} else {
						pendingTrackItem = item;
						InfoTask.Listener listener = new InfoTask.Listener() {
							@Override
							public void onTrackInfoReceived(final AudioItem info) {
								trackInfoTask = null;
								pendingTrackItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(3);
											// A null result from the tag reader falls back to the
											// playlist item's own fields.
											AudioItem source = info != null ? info : item;
											trackInfoTitle = source.title;
											trackInfoArtist = source.artist;
											trackInfoAlbum = source.album;
											trackInfoYear = source.year;
											trackInfoShoutcast = "";
											trackInfoDescription = source.description;
											trackInfoScrollY = 0;
											showingTrackInfo = true;
											showDialog(2);
										}
									});
								}
							}
						};
						if (item.isAsset()) {
							AssetTask task = new AssetTask(listener);
							trackInfoTask = task;
							try {
								String fileName = item.uri;
								String folderName = playlist.folder;
								// The playlist folder is prefixed when set; for example, folder
								// "f" and uri "a.mp3" open asset "f/a.mp3".
								String fullName = folderName != null && !"".equals(folderName) ? folderName + "/" + fileName : fileName;
								task.execute(new AssetFileDescriptor[]{getAssets().openFd(fullName)});
							} catch (IOException e) {
								e.printStackTrace();
								trackInfoTask = null;
								pendingTrackItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											showTrackInfo(item, null);
										}
									});
								}
							}
						} else {
							RemoteInfoTask task = new RemoteInfoTask(listener);
							trackInfoTask = task;
							task.execute(new String[]{item.uri});
						}
					}
				} else {
					// With no pending item the progress dialog is removed; the removal is posted
					// rather than done inside this prepare call.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(3);
							}
						});
					}
				}
				break;
			}
		}
	}

	/**
	 * Play pushes this list to the service and starts at its current index, or 0 with no list.
	 * Previous and next go to the service while it holds this list; otherwise they only move the
	 * local index and redraw rows.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) return;
		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.errorCount = 0;
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playIntent.putExtra("com.ixlerel.dev552575.app750368.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				playIntent.putExtra("com.ixlerel.dev552575.app750368.extra.PLAYER_TYPE", 0);
				startService(playIntent);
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
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isCurrentPlaylistPlaying()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.moveToNext(Playlist.ChangeReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			if (getShuffleMode() == Playlist.PlaylistShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.PlaylistShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.PlaylistShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Each tap cycles repeat OFF → ONE_TRACK → ALL_TRACKS → OFF with a toast for the new
			// mode.
			switch (getRepeatMode()) {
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
	public void onTrackClicked(int index) {
		// Negative indexes, as the adapter may report for a detached row, are ignored.
		if (index < 0) return;
		playTrackAt(index);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * The group id of each entry encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm,
	 * 4 share) and the item id carries the row, which onContextItemSelected decodes. The ringtone
	 * entry needs a telephony-capable device.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, final int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			final AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneMenuEnabled && hasTelephony()) {
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Decodes the group id as the action and the item id as the row index. Every recognized group
	 * returns true even when its guard skips the work.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem aItem) {
		final int index = aItem.getItemId();
		if (index != -1) {
			final int type = aItem.getGroupId();
			switch (type) {
				case 1: {
					// Settings permission is asked first; its result path in onActivityResult then
					// runs the storage step.
					if (ringtoneMenuEnabled) {
						if (!canWriteSettings()) {
							requestWriteSettingsPermission(type, index);
						} else {
							ensureStoragePermission(type, index);
						}
					}
					break;
				}
				case 2: {
					if (notificationMenuEnabled) {
						if (!canWriteSettings()) {
							requestWriteSettingsPermission(type, index);
						} else {
							ensureStoragePermission(type, index);
						}
					}
					break;
				}
				case 3: {
					if (alarmMenuEnabled) {
						if (!canWriteSettings()) {
							requestWriteSettingsPermission(type, index);
						} else {
							ensureStoragePermission(type, index);
						}
					}
					break;
				}
				case 4: {
					if (shareMenuEnabled) {
						Intent shareIntent = null;
						if (playlist != null) {
							AudioItem item = playlist.getItem(index);
							if (item != null) {
								String nowPlayingText = buildNowPlayingText(item);
								if (nowPlayingText.length() == 0) {
									final String appName = AppInfo.getAppName(Audioplayer_1590030827_36f5a72d05.this, appNameRes);
									nowPlayingText = getString(R.string.listening_to, appName);
								}
								// Create a share intent
								shareIntent = new Intent(android.content.Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
							} else {
								Toast.makeText(Audioplayer_1590030827_36f5a72d05.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(Audioplayer_1590030827_36f5a72d05.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;
				}
				case 6: {
					if (playlist != null) {
						AudioItem item = playlist.getItem(index);
						if (item != null) {
							// The item is stored before the progress dialog opens, because
							// onPrepareDialog starts the fetch from this field.
							pendingTrackItem = item;
							showDialog(3);
						}
					}
					break;
				}
				// Downloads a track and plays it when done. A play intent with the row, playlist
				// id, manager prefix and title, plus a pending intent to reload the saved list, is
				// wrapped in a PendingIntent the cache service fires after the download. The bound
				// cache service is used directly, otherwise a start intent.
				case 11: {
					if (playlist != null) {
						AudioItem item = playlist.getItem(index);
						if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
							int requestCode = RequestCodes.next();
							Playlist currentPlaylist = playlist;
							String trackTitle = item.title;
							Intent playIntent = new Intent("com.ixlerel.dev552575.app750368.audio.action.PLAY", null, Audioplayer_1590030827_36f5a72d05.this, AudioService.class);
							playIntent.putExtra("com.ixlerel.dev552575.app750368.extra.TRACK_INDEX", index);
							playIntent.putExtra("com.ixlerel.dev552575.app750368.extra.PLAYER_TYPE", 0);
							if (currentPlaylist != null) {
								playIntent.putExtra("com.ixlerel.dev552575.app750368.extra.PLAYLIST_ID", currentPlaylist.id);
							}
							playIntent.putExtra("com.ixlerel.dev552575.app750368.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1590030827_36f5a72d05_PlaylistManager.getActionPrefix());
							if (trackTitle != null && !trackTitle.isEmpty()) {
								playIntent.putExtra("com.ixlerel.dev552575.app750368.extra.TITLE", trackTitle);
							}
							Intent playlistIntent = Audioplayer_1590030827_36f5a72d05_PlaylistManager.createLoadIntent(Audioplayer_1590030827_36f5a72d05.this, "Audioplayer_1590030827_36f5a72d05_playlist.json");
							PendingIntent playlistPendingIntent = PendingIntent.getService(Audioplayer_1590030827_36f5a72d05.this, RequestCodes.next(), playlistIntent, 0);
							playIntent.putExtra("com.ixlerel.dev552575.app750368.extra.PLAYLIST_LOAD_INTENT", playlistPendingIntent);
							PendingIntent autoplayIntent = PendingIntent.getService(Audioplayer_1590030827_36f5a72d05.this, requestCode, playIntent, 0);
							if (autoplayIntent != null) {
								if (cacheService != null) {
									cacheService.downloadFile(item.uri, false, true, autoplayIntent);
								} else {
									Intent cacheIntent = new Intent("com.ixlerel.dev552575.app750368.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									cacheIntent.putExtra("com.ixlerel.dev552575.app750368.extra.FROM_URI", item.uri);
									cacheIntent.putExtra("com.ixlerel.dev552575.app750368.extra.AUTOPLAY", true);
									cacheIntent.putExtra("com.ixlerel.dev552575.app750368.extra.AUTOPLAY_INTENT", autoplayIntent);
									startService(cacheIntent);
								}
								getAnalyticsEventName();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(Audioplayer_1590030827_36f5a72d05.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				}
				// Download only, without autoplay, through the bound cache service or a start
				// intent.
				case 12: {
					if (playlist != null) {
						AudioItem item = playlist.getItem(index);
						if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
							if (cacheService == null) {
								Intent intent = new Intent("com.ixlerel.dev552575.app750368.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.ixlerel.dev552575.app750368.extra.FROM_URI", item.uri);
								intent.putExtra("com.ixlerel.dev552575.app750368.extra.AUTOPLAY", false);
								startService(intent);
							} else {
								cacheService.downloadFile(item.uri);
							}
						}
					}
					break;
				}
				// Cancelling needs the bound cache service; without it nothing happens.
				case 13: {
					if (playlist != null && cacheService != null) {
						AudioItem item = playlist.getItem(index);
						if (item != null) {
							cacheService.cancelDownload(item.uri);
						}
					}
					break;
				}
				case 14:
				case 15: {
					playTrackAt(index);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					break;
				}
				// Pause and stop act only on the row that is current in the service's copy of this
				// same list.
				case 16: {
					if (audioService != null && playlist != null) {
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
							audioService.errorCount = 0;
							audioService.setAutoStart(false);
							startService(new Intent(audioService.getPauseAction(), null, Audioplayer_1590030827_36f5a72d05.this, audioService.getClass()));
						}
					}
					break;
				}
				case 17: {
					if (audioService != null && playlist != null) {
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
							audioService.errorCount = 0;
							audioService.setAutoStart(false);
							startService(new Intent(audioService.getStopAction(), null, Audioplayer_1590030827_36f5a72d05.this, audioService.getClass()));
						}
					}
					break;
				}
				// Rewinds the current row to 0 and clears its saved cache progress; for any other
				// row only the saved progress is cleared, and rows are redrawn when anything
				// changed.
				case 18: {
					if (audioService != null && playlist != null) {
						boolean changed = false;
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
							audioService.errorCount = 0;
							audioService.setAutoStart(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setItemProgress(playlist.getItemUri(index), 0);
							}
							changed = true;
						} else if (cacheService != null) {
							cacheService.setItemProgress(playlist.getItemUri(index), 0);
							changed = true;
						}
						if (changed) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}
					break;
				}
				// Deletes a row's cached file through the bound cache service, or with a start
				// intent when not bound.
				case 19: {
					if (playlist != null) {
						AudioItem item = playlist.getItem(index);
						if (item != null) {
							if (cacheService == null) {
								Intent intent = new Intent("com.ixlerel.dev552575.app750368.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.ixlerel.dev552575.app750368.extra.FROM_URI", item.uri);
								startService(intent);
							} else {
								cacheService.deleteFile(item.uri);
							}
						}
					}
					break;
				}
				default:
					return super.onContextItemSelected(aItem);
			}
			return true;
		}
		return super.onContextItemSelected(aItem);
	}
}
