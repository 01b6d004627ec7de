/*
 * Runs screen B's playlist manager one intent at a time, each through a fresh service instance. It
 * checks the broadcasts the manager sends, the status it stores and the playlist it leaves in
 * getLastPlaylist. EXPAND fetches the remote M3U named in B's track arrays, so setUp points the
 * JVM's HTTP proxy at a local server. That server answers every request with the same two-track
 * playlist and the status held in status. Expanding also saves to FILE, which the LOAD tests then
 * read, age or replace.
 */
package com.ixlerel.dev552575.app750368;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * Screen B's manager driven by intents as the screen sends them. B's track arrays name a remote
 * M3U playlist; an HTTP proxy on 127.0.0.1 answers for its host, so nothing leaves the machine.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Broadcast and action names start with this prefix; run strips it plus "broadcast." so a test
	 * sees names such as "PLAYLIST_LOADED".
	 */
	private static final String PREFIX = "com.ixlerel.dev552575.app750368.Audioplayer_1592269737_228ce01716.PlaylistManager.";
	private static final String EXTRA = "com.ixlerel.dev552575.app750368.PlaylistManager.extra.";
	private static final String FILE = "Audioplayer_1592269737_228ce01716_playlist.json";

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Intent> broadcasts = new ArrayList<>();
	private HttpServer server;
	/**
	 * HTTP status for the M3U response; a test sets 404 to make the fetch fail.
	 */
	private int status = 200;

	@Before
	public void setUp() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// One entry titled Song A with a relative path, a blank line, then one entry with an
			// absolute URI and no title line.
			byte[] body = ("#EXTM3U\n#EXTINF:10,Song A\nsong_a.mp3\n\nhttp://example.com/b.mp3\n").getBytes("UTF-8");
			exchange.sendResponseHeaders(status, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		// These system properties send plain HTTP connections through the local server, whatever
		// host the URL names; tearDown clears them so they do not reach other tests.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		IntentFilter filter = new IntentFilter();
		for (String action : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
			filter.addAction(PREFIX + "broadcast." + action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
	}

	@After
	public void tearDown() {
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		server.stop(0);
	}

	/** Runs one intent through a fresh manager and returns the broadcasts it sent. */
	private List<String> run(Intent intent) {
		broadcasts.clear();
		// A new manager for each intent, with onHandleIntent called directly so the work finishes
		// before the idle delivers the local broadcasts.
		Audioplayer_1592269737_228ce01716_PlaylistManager manager = Robolectric.buildService(Audioplayer_1592269737_228ce01716_PlaylistManager.class, intent).create().get();
		manager.onHandleIntent(intent);
		shadowOf(Looper.getMainLooper()).idle();
		List<String> actions = new ArrayList<>();
		for (Intent broadcast : broadcasts) {
			actions.add(broadcast.getAction().substring(PREFIX.length() + "broadcast.".length()));
		}
		return actions;
	}

	private Intent expandIntent() {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
		builder.folder = "Audioplayer_1592269737_228ce01716/playlist_1";
		builder.id = "com.ixlerel.dev552575.app750368.Audioplayer_1592269737_228ce01716";
		// Seeds the last playlist with B's folder and id but no tracks; the expand reads the
		// tracks from the resource arrays named in the intent.
		Audioplayer_1592269737_228ce01716_PlaylistManager.setLastPlaylist(builder.build());
		return new Intent(PREFIX + "action.EXPAND")
				.putExtra(EXTRA + "FILES_RES_ID", R.array.Audioplayer_1592269737_228ce01716_track_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audioplayer_1592269737_228ce01716_track_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audioplayer_1592269737_228ce01716_track_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audioplayer_1592269737_228ce01716_track_types)
				.putExtra(EXTRA + "FILENAME", FILE)
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
	}

	private Intent loadIntent(String file) {
		return new Intent(PREFIX + "action.LOAD").putExtra(EXTRA + "FILENAME", file);
	}

	@Test
	public void expandsSavesAndLoadsAgain() {
		assertTrue(Playlist.isExpandable(app, R.array.Audioplayer_1592269737_228ce01716_track_types, R.array.Audioplayer_1592269737_228ce01716_track_files));
		// A PLAY waiting for this playlist gets the expanded one.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		AudioService service = Robolectric.buildService(AudioService.class).create().get();
		Intent expand = expandIntent().setClass(app, Audioplayer_1592269737_228ce01716_PlaylistManager.class);
		// The PLAY arrives before any expanded playlist exists and carries the expand as its load
		// intent; the test then runs the expand itself through run.
		service.onStartCommand(new Intent(service.getPlayAction()).putExtra("com.ixlerel.dev552575.app750368.extra.TRACK_INDEX", 5)
				.putExtra("com.ixlerel.dev552575.app750368.extra.PLAYLIST_ID", Audioplayer_1592269737_228ce01716_PlaylistManager.getLastPlaylist().id)
				.putExtra("com.ixlerel.dev552575.app750368.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, expand, PendingIntent.FLAG_IMMUTABLE)), 0, 1);
		assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", run(expand).toString());
		// The service now holds the six-track playlist and plays index 5, the last remote entry.
		assertEquals(6, service.getPlaylist().size());
		assertEquals("http://example.com/b.mp3", service.getCurrentItem().uri);
		assertEquals(PlaylistStatus.SAVED, Audioplayer_1592269737_228ce01716_PlaylistManager.readStatus(app));
		Playlist expanded = Audioplayer_1592269737_228ce01716_PlaylistManager.getLastPlaylist();
		// The four plain entries, then the two tracks of the remote playlist in its place.
		assertEquals(6, expanded.size());
		assertEquals("Song A", expanded.getItem(4).title);
		// The relative entry is resolved against the remote playlist's location.
		assertEquals("http://example.com/playlists/song_a.mp3", expanded.getItem(4).uri);
		assertEquals("http://example.com/b.mp3", expanded.getItem(5).uri);

		Audioplayer_1592269737_228ce01716_PlaylistManager.setLastPlaylist(null);
		// With no last playlist in memory, the LOAD reads the saved file back, keeping B's folder,
		// and the stored status turns FRESH.
		assertEquals("[PLAYLIST_LOADED]", run(loadIntent(FILE)).toString());
		Playlist loaded = Audioplayer_1592269737_228ce01716_PlaylistManager.getLastPlaylist();
		assertTrue(loaded.isEqualTo(expanded));
		assertEquals("Audioplayer_1592269737_228ce01716/playlist_1", loaded.folder);
		assertEquals(PlaylistStatus.FRESH, Audioplayer_1592269737_228ce01716_PlaylistManager.readStatus(app));
	}

	@Test
	public void staleMissingOrUnreadableFileIsNotLoaded() throws Exception {
		// The expand saves FILE, giving the LOAD below a file to age.
		run(expandIntent());
		// Two days old: 2 * 86400000 ms = 48 hours, which the LOAD refuses as STALE.
		new File(app.getFilesDir(), FILE).setLastModified(System.currentTimeMillis() - 2 * 86400000L);
		assertEquals("[PLAYLIST_NOT_LOADED]", run(loadIntent(FILE)).toString());
		assertEquals("STALE", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
		run(loadIntent("missing.json"));
		assertEquals("NOT_FOUND", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
		// A readable file that is not a playlist gives ERROR_LOADING, both in the broadcast and in
		// the stored status.
		java.nio.file.Files.write(new File(app.getFilesDir(), "text.json").toPath(), "not a playlist".getBytes("UTF-8"));
		assertEquals("[PLAYLIST_NOT_LOADED]", run(loadIntent("text.json")).toString());
		assertEquals("ERROR_LOADING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
		assertEquals(PlaylistStatus.ERROR_LOADING, Audioplayer_1592269737_228ce01716_PlaylistManager.readStatus(app));
	}

	@Test
	public void failedFetchIsAnExpandError() {
		status = 404;
		// A 404 from the fetch ends the expand with a single ERROR broadcast and no
		// PLAYLIST_SAVED.
		assertEquals("[ERROR]", run(expandIntent()).toString());
		assertEquals("ERROR_EXPANDING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
	}
}
