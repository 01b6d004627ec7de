package com.ixlerel.dev552575.app750368;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays a playlist with MediaPlayer. The screens bind to it for the getters and send it the
 * PLAY, PAUSE, STOP, NEXT and PREVIOUS actions; it answers with local broadcasts. Assets play
 * from the playlist's asset folder, remote tracks from the audio cache when a copy is there and
 * otherwise from their URL.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	public enum PlaybackState {
		Preparing,
		Stopped,
		Playing,
		Paused
	}

	static final String ACTION_PLAY = "com.ixlerel.dev552575.app750368.audio.action.PLAY";
	static final String ACTION_PAUSE = "com.ixlerel.dev552575.app750368.audio.action.PAUSE";
	static final String ACTION_STOP = "com.ixlerel.dev552575.app750368.audio.action.STOP";
	static final String ACTION_NEXT = "com.ixlerel.dev552575.app750368.audio.action.NEXT";
	static final String ACTION_PREVIOUS = "com.ixlerel.dev552575.app750368.audio.action.PREVIOUS";

	static final String BROADCAST_STATE_CHANGED = "com.ixlerel.dev552575.app750368.broadcast.STATE_CHANGED";
	static final String BROADCAST_POSITION_CHANGED = "com.ixlerel.dev552575.app750368.broadcast.POSITION_CHANGED";
	static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.ixlerel.dev552575.app750368.broadcast.NOW_PLAYING_TEXT_CHANGED";
	static final String BROADCAST_TRACK_CHANGED = "com.ixlerel.dev552575.app750368.broadcast.TRACK_CHANGED";
	static final String BROADCAST_ERROR = "com.ixlerel.dev552575.app750368.broadcast.ERROR";

	static final String EXTRA_STATE = "com.ixlerel.dev552575.app750368.extra.STATE";
	static final String EXTRA_PLAYER_TYPE = "com.ixlerel.dev552575.app750368.extra.PLAYER_TYPE";
	static final String EXTRA_SEEK_POSITION = "com.ixlerel.dev552575.app750368.extra.SEEK_POSITION";
	static final String EXTRA_NOW_PLAYING_TEXT = "com.ixlerel.dev552575.app750368.extra.NOW_PLAYING_TEXT";
	static final String EXTRA_ERROR_MESSAGE = "com.ixlerel.dev552575.app750368.extra.ERROR_MESSAGE";
	static final String EXTRA_TRACK_INDEX = "com.ixlerel.dev552575.app750368.extra.TRACK_INDEX";
	static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev552575.app750368.extra.PLAYLIST_ID";
	static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.ixlerel.dev552575.app750368.extra.PLAYLIST_LOAD_INTENT";

	/** Failed tracks in a row after which it stops instead of skipping to the next one. */
	private static final int MAX_ERRORS = 3;
	/** The audio cache file the screens make current in AudioCacheService. */
	private static final String CACHE_FILE = "audio_cache.dat";
	private static final String CHANNEL_ID = "audio_player";
	private static final int NOTIFICATION_ID = 1;

	/** The running service, which the PlaylistManagers' static calls reach. */
	private static volatile AudioService instance;

	/** Failed tracks in a row; the screens reset it when they hand over a playlist. */
	public int errorCount;

	private final Handler handler = new Handler();
	private LocalBroadcastManager broadcastManager;
	private MediaPlayer player;
	private Playlist playlist;
	private AudioItem currentItem;
	private PlaybackState state = PlaybackState.Stopped;
	private String nowPlayingText = "";
	private boolean trackLoaded;
	private boolean streaming;
	/** Set while a PLAY for a playlist it lacks waits for the PlaylistManager to load it. */
	private boolean autoStart;
	private String pendingPlaylistId;
	private int pendingTrackIndex;

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
		}
		instance = this;
	}

	@Override
	public void onDestroy() {
		if (instance == this) {
			instance = null;
		}
		releasePlayer();
		stopForeground(true);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent != null ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action)) {
			play(intent);
		} else if (ACTION_PAUSE.equals(action)) {
			pause();
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_NEXT.equals(action)) {
			if (playlist != null && playlist.moveToNext(Playlist.ChangeReason.MANUAL)) {
				startTrack();
			}
		} else if (ACTION_PREVIOUS.equals(action)) {
			if (playlist != null && playlist.moveToPrevious()) {
				startTrack();
			}
		}
		return START_NOT_STICKY;
	}

	/**
	 * A playlist loaded by a PlaylistManager; it starts the track a waiting PLAY asked for when it
	 * is the playlist that PLAY named.
	 */
	static void onPlaylistLoaded(Playlist playlist) {
		handOver(playlist);
	}

	static void onPlaylistExpanded(Playlist playlist) {
		handOver(playlist);
	}

	private static void handOver(final Playlist loaded) {
		final AudioService service = instance;
		if (service == null || loaded == null) return;
		service.handler.post(new Runnable() {
			@Override
			public void run() {
				if (service.autoStart && loaded.size() > 0 && loaded.id != null && loaded.id.equals(service.pendingPlaylistId)) {
					service.autoStart = false;
					service.pendingPlaylistId = null;
					service.setPlaylist(loaded);
					service.errorCount = 0;
					service.playTrack(service.pendingTrackIndex);
				}
			}
		});
	}

	/**
	 * A PLAY naming a playlist the service does not hold (a finished download's autoplay) fires
	 * the intent that loads it and plays once onPlaylistLoaded hands it over.
	 */
	private void play(Intent intent) {
		int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
		String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
		PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
		if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
			pendingPlaylistId = playlistId;
			pendingTrackIndex = index;
			autoStart = true;
			try {
				loadIntent.send();
			} catch (PendingIntent.CanceledException e) {
				autoStart = false;
			}
			return;
		}
		playTrack(index);
	}

	/**
	 * Resumes when the track asked for is the one loaded, else starts it; -1 means the
	 * playlist's current track, or the first.
	 */
	private void playTrack(int index) {
		if (playlist == null || playlist.size() == 0) return;
		if (index < 0) index = playlist.getCurrentIndex();
		if (!playlist.isValidIndex(index)) index = 0;
		playlist.setCurrentIndex(index);
		if (trackLoaded && AudioItem.areSame(playlist.getItem(index), currentItem)) {
			if (state == PlaybackState.Paused) {
				player.start();
				setState(PlaybackState.Playing);
			}
			return;
		}
		startTrack();
	}

	private void startTrack() {
		releasePlayer();
		currentItem = playlist.getCurrentItem();
		nowPlayingText = currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
		Intent trackIntent = new Intent(BROADCAST_TRACK_CHANGED);
		trackIntent.putExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex());
		send(trackIntent);
		send(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText));
		setState(PlaybackState.Preparing);
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			String cachedPath = getCachedPath(currentItem);
			streaming = false;
			if (currentItem.isAsset()) {
				AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + currentItem.uri);
				try {
					player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				} finally {
					fd.close();
				}
			} else if (cachedPath != null) {
				player.setDataSource(cachedPath);
			} else {
				streaming = true;
				player.setDataSource(currentItem.uri);
			}
			player.prepareAsync();
		} catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
			e.printStackTrace();
			onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		}
	}

	private String getCachedPath(AudioItem item) {
		if (!item.isDownloadable() || !CachePreferences.isCacheEnabled()) return null;
		AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILE);
		if (cache == null || !cache.isCached(item.uri)) return null;
		String path = cache.getCachedPath(item.uri);
		return path != null && new File(path).isFile() ? path : null;
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		trackLoaded = true;
		errorCount = 0;
		mediaPlayer.start();
		setState(PlaybackState.Playing);
	}

	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		if (playlist != null && playlist.moveToNext(Playlist.ChangeReason.TRACK_ENDED)) {
			startTrack();
		} else {
			stop();
		}
	}

	/**
	 * Reports the failed track and skips to the next one, until MAX_ERRORS tracks failed in a row.
	 */
	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
		errorCount++;
		trackLoaded = false;
		send(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_play, nowPlayingText)));
		if (errorCount < MAX_ERRORS && playlist != null && playlist.moveToNext(Playlist.ChangeReason.MANUAL)) {
			startTrack();
		} else {
			stop();
		}
		return true;
	}

	private void pause() {
		if (state == PlaybackState.Playing) {
			player.pause();
			setState(PlaybackState.Paused);
		}
	}

	private void stop() {
		releasePlayer();
		setState(PlaybackState.Stopped);
		stopSelf();
	}

	private void releasePlayer() {
		trackLoaded = false;
		if (player != null) {
			player.release();
			player = null;
		}
	}

	private void setState(PlaybackState newState) {
		state = newState;
		if (playlist != null) {
			playlist.playerState = newState;
		}
		Intent intent = new Intent(BROADCAST_STATE_CHANGED);
		intent.putExtra(EXTRA_STATE, newState.name());
		intent.putExtra(EXTRA_PLAYER_TYPE, 0);
		send(intent);
		if (newState == PlaybackState.Stopped) {
			stopForeground(true);
		} else {
			startForeground(NOTIFICATION_ID, buildNotification());
			if (newState == PlaybackState.Paused) {
				stopForeground(false);
			}
		}
	}

	/**
	 * Shows what plays; a tap opens the screen the playlist belongs to, whose class name is its id.
	 */
	private android.app.Notification buildNotification() {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(state == PlaybackState.Paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
				.setContentTitle(getString(R.string.listening_to, nowPlayingText))
				.setOngoing(state != PlaybackState.Paused);
		if (playlist != null && playlist.id != null) {
			Intent intent = new Intent().setClassName(this, playlist.id).putExtra("fromNotification", true);
			builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		}
		return builder.build();
	}

	private void send(Intent intent) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.sendBroadcast(intent);
	}

	public void seekTo(int position) {
		if (trackLoaded) {
			player.seekTo(position);
			send(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
		}
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/**
	 * false drops a PLAY that still waits for its playlist to load.
	 */
	public void setAutoStart(boolean autoStart) {
		this.autoStart = autoStart;
	}

	public void setRepeatMode(Playlist.PlaylistRepeatMode mode) {
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
	}

	public Playlist.PlaylistRepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.PlaylistRepeatMode.OFF;
	}

	public Playlist.PlaylistShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.PlaylistShuffleMode.SEQUENTIAL;
	}

	/**
	 * The track last started, or null before any.
	 */
	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public String getNowPlayingText() {
		return nowPlayingText;
	}

	public boolean isTrackLoaded() {
		return trackLoaded;
	}

	/** Milliseconds, or -1 with no track loaded. */
	public int getCurrentPosition() {
		return trackLoaded ? player.getCurrentPosition() : -1;
	}

	public int getDuration() {
		return trackLoaded ? player.getDuration() : -1;
	}

	public PlaybackState getState() {
		return state;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	/** True while the current track plays from its URL rather than from a file. */
	public boolean isStreaming() {
		return streaming;
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}
}
