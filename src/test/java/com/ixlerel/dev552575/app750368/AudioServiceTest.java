/*
 * Drives AudioService the way screen A does: each test builds the service, hands it the playlist
 * loaded from A's four resource arrays, and feeds it intents through onStartCommand. After each
 * intent it idles or advances the main looper so the player's posted work runs before the checks.
 * State changes are seen through the local STATE_CHANGED broadcasts collected in states, while the
 * playlist's index and modes are read and set directly. setUp installs the MediaPlayer shadow's
 * provider before the service exists, so every test starts with one-second tracks unless it swaps
 * the provider first.
 */
package com.ixlerel.dev552575.app750368;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The service playing screen A's tracks (two assets, a URL and a stream), as the screen drives it.
 * Every data source plays for one second under the MediaPlayer shadow.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Every STATE extra of a STATE_CHANGED broadcast, in arrival order; the tests compare its
	 * toString, such as "[Preparing, Playing]".
	 */
	private final List<String> states = new ArrayList<>();
	private AudioService service;
	private Playlist playlist;

	@Before
	public void setUp() {
		// Every data source gets a duration of 1000 ms and no preparation delay, so prepare
		// completes on the next idle and finishTrack's one second reaches the end.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		IntentFilter filter = new IntentFilter("com.ixlerel.dev552575.app750368.broadcast.STATE_CHANGED");
		// The filter lists CATEGORY_DEFAULT so broadcasts carrying that category still match; a
		// category on the intent that the filter lacks makes the broadcast miss.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				states.add(intent.getStringExtra("com.ixlerel.dev552575.app750368.extra.STATE"));
			}
		}, filter);
		// Created but never bound or started through the system; the tests call onStartCommand on
		// this instance themselves.
		service = Robolectric.buildService(AudioService.class).create().get();
		playlist = screenPlaylist();
	}

	private Playlist screenPlaylist() {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
		builder.folder = "Audioplayer_1590030827_36f5a72d05/playlist_0";
		builder.id = "com.ixlerel.dev552575.app750368.Audioplayer_1590030827_36f5a72d05";
		return builder.loadFromResources(app, R.array.Audioplayer_1590030827_36f5a72d05_track_files, R.array.Audioplayer_1590030827_36f5a72d05_track_titles,
				R.array.Audioplayer_1590030827_36f5a72d05_track_descriptions, R.array.Audioplayer_1590030827_36f5a72d05_track_types).build();
	}

	/**
	 * A negative trackIndex leaves out the TRACK_INDEX extra, as pause and next send it. Idling
	 * the main looper afterwards lets the preparation and the state broadcasts run before the
	 * caller asserts.
	 */
	private void send(String action, int trackIndex) {
		Intent intent = new Intent(action, null, app, AudioService.class);
		if (trackIndex >= 0) intent.putExtra("com.ixlerel.dev552575.app750368.extra.TRACK_INDEX", trackIndex);
		service.onStartCommand(intent, 0, 1);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the current track play to its end. */
	private void finishTrack() {
		// Advancing the clock by the one-second duration fires completion; the following idle runs
		// whatever the completion handler posted, such as preparing the next track.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void playsPausesAndMovesOnByRepeatAndShuffleMode() {
		service.setPlaylist(playlist);
		send(service.getPlayAction(), 0);
		// One PLAY from idle yields exactly these two states.
		assertEquals("[Preparing, Playing]", states.toString());
		assertEquals("Tone One A", service.getNowPlayingText());
		assertNotNull(shadowOf(service).getLastForegroundNotification());
		send(service.getPauseAction(), -1);
		// Resuming after a pause reports Playing with no new Preparing.
		send(service.getPlayAction(), 0);
		assertEquals("[Preparing, Playing, Paused, Playing]", states.toString());

		// With the default repeat mode, the end of track 0 moves on to track 1.
		finishTrack();
		assertEquals(1, playlist.getCurrentIndex());
		service.setRepeatMode(Playlist.PlaylistRepeatMode.ONE_TRACK);
		// ONE_TRACK replays the same track, so the index stays 1, while NEXT still moves on.
		finishTrack();
		assertEquals(1, playlist.getCurrentIndex());
		send(service.getNextAction(), -1);
		assertEquals(2, playlist.getCurrentIndex());
		// The track at index 2 plays as a stream.
		assertEquals(true, service.isStreaming());

		service.setRepeatMode(Playlist.PlaylistRepeatMode.ALL_TRACKS);
		send(service.getPlayAction(), 3);
		// With ALL_TRACKS, finishing the last of the four tracks (index 3) wraps to index 0.
		finishTrack();
		assertEquals(0, playlist.getCurrentIndex());

		playlist.shuffleMode = Playlist.PlaylistShuffleMode.SHUFFLE;
		playlist.shuffle();
		Set<Integer> played = new HashSet<>();
		for (int i = 0; i < 4; i++) {
			finishTrack();
			played.add(playlist.getCurrentIndex());
		}
		// Four finishes reach four different indices, so one shuffled round visits each of the
		// four tracks once.
		assertEquals(4, played.size());

		service.setRepeatMode(Playlist.PlaylistRepeatMode.OFF);
		playlist.shuffleMode = Playlist.PlaylistShuffleMode.SEQUENTIAL;
		send(service.getPlayAction(), 3);
		// Cleared after the PLAY so only what the end of the last track broadcasts remains.
		states.clear();
		finishTrack();
		// With repeat off and sequential order, the end of the last track stops playback and
		// reports only Stopped.
		assertEquals("[Stopped]", states.toString());
		assertEquals(AudioService.PlaybackState.Stopped, playlist.playerState);
	}

	/** Tracks that cannot be played are skipped, until three in a row failed. */
	@Test
	public void stopsAfterThreeFailedTracksInARow() {
		// No media info for any data source, so every track fails to load.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> null);
		playlist.repeatMode = Playlist.PlaylistRepeatMode.ALL_TRACKS;
		service.setPlaylist(playlist);
		send(service.getPlayAction(), 0);
		// Tracks 0, 1 and 2 each fail; after the third failure the service stops at index 2
		// instead of trying track 3.
		assertEquals(3, service.errorCount);
		assertEquals(2, playlist.getCurrentIndex());
		assertEquals(AudioService.PlaybackState.Stopped, service.getState());
	}

	/** A remote track with a downloaded copy in the audio cache plays from that file. */
	@Test
	public void playsTheCachedCopy() throws Exception {
		AudioCacheMap cache = new AudioCacheMap(10, null);
		// The cache entry is keyed by item 2's URI and points at an empty temp file marked as
		// downloaded.
		cache.setPath(playlist.getItemUri(2), File.createTempFile("episode", ".mp3").getPath());
		cache.setDownloaded(playlist.getItemUri(2), true);
		AudioCacheService.putCache("audio_cache.dat", cache);
		service.setPlaylist(playlist);
		send(service.getPlayAction(), 2);
		// Cleared straight after the PLAY, before any assertion can fail, so the cache does not
		// stay in place for other tests.
		AudioCacheService.putCache("audio_cache.dat", null);
		assertEquals(AudioService.PlaybackState.Playing, service.getState());
		// The track plays from the cached file, not as a stream.
		assertEquals(false, service.isStreaming());
	}

	/** A finished download's PLAY names a playlist the service lacks: it loads it, then plays. */
	@Test
	public void playIntentLoadsItsPlaylistAndPlays() {
		// The manager saves its current playlist to a.json, giving the later LOAD a file to read.
		Audioplayer_1590030827_36f5a72d05_PlaylistManager.setCurrentPlaylist(playlist);
		Intent save = new Intent("com.ixlerel.dev552575.app750368.Audioplayer_1590030827_36f5a72d05.PlaylistManager.action.SAVE")
				.putExtra("com.ixlerel.dev552575.app750368.PlaylistManager.extra.FILENAME", "a.json");
		Robolectric.buildService(Audioplayer_1590030827_36f5a72d05_PlaylistManager.class, save).create().get().onHandleIntent(save);

		Intent load = Audioplayer_1590030827_36f5a72d05_PlaylistManager.createLoadIntent(app, "a.json");
		// The service was never given a playlist, so this PLAY names one by id and carries a
		// pending intent that loads it.
		Intent play = new Intent(service.getPlayAction(), null, app, AudioService.class)
				.putExtra("com.ixlerel.dev552575.app750368.extra.TRACK_INDEX", 2)
				.putExtra("com.ixlerel.dev552575.app750368.extra.PLAYLIST_ID", playlist.id)
				.putExtra("com.ixlerel.dev552575.app750368.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE));
		service.onStartCommand(play, 0, 1);
		// The service fired the pending intent, which Robolectric records as a started service
		// without running it; the test runs that load itself below.
		Intent fired = shadowOf(app).getNextStartedService();
		assertEquals(load.getAction(), fired.getAction());
		Robolectric.buildService(Audioplayer_1590030827_36f5a72d05_PlaylistManager.class, fired).create().get().onHandleIntent(fired);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(AudioService.PlaybackState.Playing, service.getState());
		// After the load, the service plays track 2 of the loaded playlist, the remote episode.
		assertEquals("http://example.com/audio/episode_1.mp3", service.getCurrentItem().uri);
	}
}
