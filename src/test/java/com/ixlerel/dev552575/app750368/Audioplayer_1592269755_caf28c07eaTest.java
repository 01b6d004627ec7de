package com.ixlerel.dev552575.app750368;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

/**
 * The screen Audioplayer_1592269755_caf28c07ea as a user works it, opened from the launcher. Its
 * remote playlist and the stream's status page come from localhost, which the app reaches as its
 * HTTP proxy; the services it starts are run here as Android would run them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class Audioplayer_1592269755_caf28c07eaTest {

    private final ProxySelector systemProxy = ProxySelector.getDefault();
    private final Map<String, String> pages = new ConcurrentHashMap<>();
    private final Map<String, Service> services = new HashMap<>();
    private final List<Intent> soundRequests = new ArrayList<>();
    private HttpServer server;
    private Audioplayer_1592269755_caf28c07ea activity;

    @After
    public void tearDown() {
        server.stop(0);
        ProxySelector.setDefault(systemProxy);
    }

    private void until(BooleanSupplier done) {
        for (int i = 0; i < 1000; i++) {
            Intent started;
            while ((started = shadowOf(activity.getApplication()).getNextStartedService()) != null) {
                String name = started.getComponent().getClassName();
                if (name.equals(SetRingtoneService.class.getName())) {
                    soundRequests.add(started);
                    continue;
                }
                if (!services.containsKey(name)) {
                    try {
                        services.put(name, Robolectric.setupService(Class.forName(name).asSubclass(Service.class)));
                    } catch (ClassNotFoundException e) {
                        throw new AssertionError(e);
                    }
                }
                services.get(name).onStartCommand(started, 0, 1);
            }
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out");
    }

    private RecyclerView list() {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    private View row(int index) {
        return list().findViewHolderForAdapterPosition(index).itemView;
    }

    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private boolean shows(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void contextMenu(int index, int title) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(index).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().equals(activity.getString(title))) {
                activity.onContextItemSelected(menu.getItem(i));
                return;
            }
        }
        fail("no context menu entry " + activity.getString(title));
    }

    private Toolbar toolbar() {
        return (Toolbar) activity.findViewById(R.id.toolbar);
    }

    /** Opens the track info of a row and returns its title and details, then closes it. */
    private String trackInfo(int index, int detail) {
        contextMenu(index, R.string.audio_context_menu_track_info);
        until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        String shown = text(dialog.getWindow().getDecorView(), R.id.title_text) + "|" + text(dialog.getWindow().getDecorView(), detail);
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Android prepares a managed dialog each time it shows; Robolectric only when it creates one.
        activity.removeDialog(2);
        return shown;
    }

    @Test
    public void opensFromTheLauncherAndDoesEachJob() throws Exception {
        Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String page = pages.get(path.endsWith(".m3u") ? ".m3u" : path);
            byte[] body = page != null ? page.getBytes("UTF-8") : new byte[0];
            exchange.sendResponseHeaders(page != null ? 200 : 404, body.length > 0 ? body.length : -1);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP, server.getAddress()));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        pages.put(".m3u", "#EXTM3U\n#EXTINF:120,Listed Song\nhttp://example.com/audio/listed.mp3\n");
        pages.put("/7.html", "<html><body>12,1,30,100,8,128,Song Name</body></html>");
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(65000, 0));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        MainActivity launcher = Robolectric.setupActivity(MainActivity.class);
        shadowOf(launcher.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AudioService audio = Robolectric.setupService(AudioService.class);
        services.put(AudioService.class.getName(), audio);
        shadowOf(launcher.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(launcher, AudioService.class), audio.onBind(null));
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor tone = launcher.getAssets().openFd("Audioplayer_1592269755_caf28c07ea/playlist_3/tone_1.wav");
        ShadowMediaMetadataRetriever.addMetadata(
                DataSource.toDataSource(tone.getFileDescriptor(), tone.getStartOffset(), tone.getLength()), METADATA_KEY_ARTIST, "Artist");

        ListView entries = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        entries.performItemClick(null, 3, 3);
        Intent opened = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Audioplayer_1592269755_caf28c07ea.class.getName(), opened.getComponent().getClassName());
        ActivityController<Audioplayer_1592269755_caf28c07ea> controller =
                Robolectric.buildActivity(Audioplayer_1592269755_caf28c07ea.class, opened).setup();
        activity = controller.get();
        assertEquals("Audio Player Four", toolbar().getTitle().toString());
        until(() -> list().getChildCount() == 5);
        assertEquals("Tone Four A", text(row(0), R.id.track_title));
        assertEquals("Listed Song", text(row(4), R.id.track_title));

        row(0).performClick();
        until(() -> audio.isPlaying() && shows(R.id.pause));
        assertEquals("1:05", text(activity.getWindow().getDecorView(), R.id.time_total));
        activity.findViewById(R.id.next).performClick();
        until(() -> text(activity.getWindow().getDecorView(), R.id.track_title).contains("Tone Four B"));
        activity.findViewById(R.id.pause).performClick();
        until(() -> audio.isPaused() && shows(R.id.play));
        toolbar().getMenu().performIdentifierAction(R.id.stop, 0);
        until(() -> audio.isStopped());

        activity.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());

        assertEquals("Tone Four A|Artist", trackInfo(0, R.id.artist_text));
        assertTrue(trackInfo(3, R.id.shoutcast_text).startsWith("Radio Four\n\nSong Name|"));

        contextMenu(2, R.string.audio_context_menu_share);
        assertEquals(activity.getString(R.string.listening_to, "Episode Four http://example.com/audio/episode_4.mp3"),
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        contextMenu(1, R.string.audio_context_menu_alarm_sound);
        until(() -> soundRequests.size() == 1);
        assertEquals(4, soundRequests.get(0).getIntExtra("com.ixlerel.dev552575.app750368.SetRingtoneService.RINGTONE_TYPE", 0));
        assertEquals("Audioplayer_1592269755_caf28c07ea/playlist_3",
                soundRequests.get(0).getStringExtra("com.ixlerel.dev552575.app750368.SetRingtoneService.AUDIO_FOLDER"));

        pages.put(".m3u", "#EXTM3U\n#EXTINF:120,Fresh Song\nhttp://example.com/audio/fresh.mp3\n");
        toolbar().getMenu().performIdentifierAction(R.id.refresh, 0);
        until(() -> "Fresh Song".equals(text(row(4), R.id.track_title)));

        controller.recreate();
        activity = controller.get();
        until(() -> list().getChildCount() == 5 && "Fresh Song".equals(text(row(4), R.id.track_title)));
        assertEquals(R.drawable.ic_repeat_one_black_24dp,
                shadowOf(((ImageButton) activity.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
        assertTrue(toolbar().getMenu().findItem(R.id.shuffle_mode_on).isChecked());
    }
}
