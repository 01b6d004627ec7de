/*
 * Runs SetRingtoneService on its own, outside any screen, with a local server that serves one
 * audio clip. Each call to set starts the service with the extras a screen would send. It then
 * polls the main looper until a local broadcast arrives and returns that broadcast's action name.
 * defaultSound follows the system setting to its media row and reads that row's folder and bytes,
 * so each test can check where and what was stored. The first test covers an asset, a served URL
 * and a cached URL for the three sound types. The second covers a URL the server does not serve.
 */
package com.ixlerel.dev552575.app750368;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * The same asset folder the first screen plays from, which holds tone_1.wav.
     */
    private static final String FOLDER = "Audioplayer_1590030827_36f5a72d05/playlist_0";
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * A one-slot array lets the anonymous receiver store the latest reply, and set reads it.
     */
    private final Intent[] reply = new Intent[1];
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only this path is served, with a six-byte "remote" body. The built-in HttpServer answers
        // 404 for any path outside a context, such as missing.mp3 or gone/cached.mp3.
        server.createContext("/clip.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 6);
            exchange.getResponseBody().write("remote".getBytes());
            exchange.close();
        });
        server.start();
        // A direct URL to the server. No proxy is set in this class.
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // The receiver stores whichever of the two result actions arrives.
        IntentFilter filter = new IntentFilter(SetRingtoneService.BROADCAST_RINGTONE_SET);
        filter.addAction(SetRingtoneService.BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                reply[0] = intent;
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** Starts the service with the extras the screens send and waits for its answer. */
    private String set(AudioItem item, int type) throws Exception {
        // Cleared so a reply from an earlier call is not read as this call's answer.
        reply[0] = null;
        Intent intent = new Intent(context, SetRingtoneService.class)
                .putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, item)
                .putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, FOLDER)
                .putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, type);
        // Creates the service, then delivers one start with flags 0 and start id 1.
        Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1);
        // Polls for about five seconds. If no reply comes, reply[0] stays null and the next line
        // fails with a NullPointerException.
        for (int i = 0; i < 500 && reply[0] == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The greedy pattern removes everything up to the last dot. For example, an action ending
        // in ".RINGTONE_SET" gives "RINGTONE_SET".
        return reply[0].getAction().replaceAll(".*\\.", "");
    }

    /** The folder and audio of the default sound the setting names. */
    private String defaultSound(String setting) throws Exception {
        // The setting holds a content URI. Its row's relative path names the folder the sound was
        // filed under.
        Uri uri = Uri.parse(Settings.System.getString(context.getContentResolver(), setting));
        Cursor row = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.RELATIVE_PATH}, null, null, null);
        row.moveToFirst();
        String folder = row.getString(0);
        row.close();
        InputStream in = context.getContentResolver().openInputStream(uri);
        // The whole small stream is read into one buffer. ISO-8859-1 maps each byte to one
        // character, so the bytes compare exactly as text.
        byte[] audio = new byte[in.available()];
        in.read(audio);
        in.close();
        // For example "Notifications:remote".
        return folder + ":" + new String(audio, "ISO-8859-1");
    }

    @Test
    public void assetRemoteAndCachedTracksBecomeTheThreeDefaults() throws Exception {
        assertEquals("RINGTONE_SET", set(new AudioItem("tone_1.wav", "Tone", null, AudioItem.TrackType.ASSET),
                RingtoneManager.TYPE_RINGTONE));
        InputStream asset = context.getAssets().open(FOLDER + "/tone_1.wav");
        byte[] assetBytes = new byte[asset.available()];
        asset.read(assetBytes);
        // The stored ringtone must be byte for byte the asset, filed under Ringtones.
        assertEquals("Ringtones:" + new String(assetBytes, "ISO-8859-1"), defaultSound(Settings.System.RINGTONE));

        assertEquals("RINGTONE_SET", set(new AudioItem(base + "clip.mp3", "Clip", null, AudioItem.TrackType.URL),
                RingtoneManager.TYPE_NOTIFICATION));
        // The served clip is stored under Notifications with its six bytes.
        assertEquals("Notifications:remote", defaultSound(Settings.System.NOTIFICATION_SOUND));

        // Not served: only the audio cache holds it.
        String cachedUri = base + "gone/cached.mp3";
        File cached = File.createTempFile("cached", ".mp3");
        Files.write(cached.toPath(), "cached".getBytes());
        // The cache maps the URL to a local file marked as downloaded. It is registered under the
        // name the service is expected to look up.
        AudioCacheMap cache = new AudioCacheMap(10, null);
        cache.setPath(cachedUri, cached.getAbsolutePath());
        cache.setDownloaded(cachedUri, true);
        AudioCacheService.putCache("audio_cache.dat", cache);
        assertEquals("RINGTONE_SET", set(new AudioItem(cachedUri, "Cached", null, AudioItem.TrackType.URL),
                RingtoneManager.TYPE_ALARM));
        // The alarm gets the cached file's bytes, although the server would answer 404 for this
        // URL.
        assertEquals("Alarms:cached", defaultSound(Settings.System.ALARM_ALERT));
    }

    @Test
    public void trackThatCannotBeCopiedAnswersError() throws Exception {
        assertEquals("ERROR", set(new AudioItem(base + "missing.mp3", "Missing", null, AudioItem.TrackType.URL),
                RingtoneManager.TYPE_RINGTONE));
        // An ERROR reply carries a message. No ringtone setting is written and no media row is
        // left behind.
        assertNotNull(reply[0].getStringExtra(SetRingtoneService.EXTRA_ERROR_MESSAGE));
        assertNull(Settings.System.getString(context.getContentResolver(), Settings.System.RINGTONE));
        Cursor left = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
        assertEquals(0, left.getCount());
        left.close();
    }
}
