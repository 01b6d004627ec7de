package com.ixlerel.dev552575.app750368;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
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
 * The fifth screen, opened from the launcher and worked as a user would. Its remote playlist and its
 * live stream's status page come from a server on localhost that the app reaches as its HTTP proxy.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class Audioplayer_1592269765_6ac153b09fTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, Service> services = new HashMap<>();
    private final List<Intent> soundRequests = new ArrayList<>();
    private Audioplayer_1592269765_6ac153b09f activity;

    /** Runs the services the app started and the main looper until done holds. */
    private void until(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Intent started;
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                String name = started.getComponent().getClassName();
                if (name.equals(SetRingtoneService.class.getName())) {
                    soundRequests.add(started);
                } else {
                    if (!services.containsKey(name)) {
                        services.put(name, Robolectric.setupService(Class.forName(name).asSubclass(Service.class)));
                    }
                    services.get(name).onStartCommand(started, 0, 1);
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        if (!done.getAsBoolean()) {
            fail("timed out");
        }
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private String rowTitle(int index) {
        return ((TextView) row(index).findViewById(R.id.track_title)).getText().toString();
    }

    /** The list shows five rows, the last one with this title. */
    private boolean listEndsWith(String title) {
        return ((RecyclerView) activity.findViewById(R.id.recycler)).getChildCount() == 5 && title.equals(rowTitle(4));
    }

    private View row(int index) {
        return ((RecyclerView) activity.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(index).itemView;
    }

    /** A long press on a row opens its context menu; the entry with this title is chosen. */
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

    private Dialog trackInfo() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof AlertDialog && dialog.isShowing() ? dialog : null;
    }

    private String info(int id) {
        return ((TextView) trackInfo().findViewById(id)).getText().toString();
    }

    private void closeTrackInfo() {
        ((AlertDialog) trackInfo()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Android prepares a managed dialog each time it shows; Robolectric only when it creates one.
        activity.removeDialog(2);
    }

    @Test
    public void opensFromTheLauncherAndDoesEachJob() throws Exception {
        Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
        Map<String, String> pages = new ConcurrentHashMap<>();
        pages.put("/7.html", "<html><body>12,1,30,100,8,128,Song Five</body></html>");
        pages.put("/playlists/list_5.m3u", "#EXTM3U\n#EXTINF:120,Listed Song\nhttp://example.com/audio/listed.mp3\n");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = pages.getOrDefault(exchange.getRequestURI().getPath(), "").getBytes("UTF-8");
            exchange.sendResponseHeaders(body.length > 0 ? 200 : 404, body.length > 0 ? body.length : -1);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        ProxySelector systemProxy = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP, server.getAddress()));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        try {
            ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(65000, 0));
            AudioService audio = Robolectric.setupService(AudioService.class);
            services.put(AudioService.class.getName(), audio);
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.onBind(null));
            String folder = "Audioplayer_1592269765_6ac153b09f/playlist_4";
            DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
            AssetFileDescriptor tone = app.getAssets().openFd(folder + "/tone_1.wav");
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(tone.getFileDescriptor(),
                    tone.getStartOffset(), tone.getLength()), METADATA_KEY_ARTIST, "Artist Five");
            String[] titles = app.getResources().getStringArray(R.array.Audioplayer_1592269765_6ac153b09f_track_titles);

            // The launcher's fifth entry opens this screen, with its playlist.
            MainActivity launcher = Robolectric.setupActivity(MainActivity.class);
            ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
            list.performItemClick(null, 4, 4);
            Intent started = shadowOf(launcher).getNextStartedActivity();
            assertEquals(Audioplayer_1592269765_6ac153b09f.class.getName(), started.getComponent().getClassName());
            ActivityController<Audioplayer_1592269765_6ac153b09f> controller =
                    Robolectric.buildActivity(Audioplayer_1592269765_6ac153b09f.class, started).setup();
            activity = controller.get();
            Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
            assertEquals(activity.getString(R.string.Audioplayer_1592269765_6ac153b09f_activity_title), toolbar.getTitle());
            // Its own tracks, then those of its remote playlist.
            until(() -> listEndsWith("Listed Song"));
            assertEquals(titles[3], rowTitle(3));

            // A tapped track plays; the controls pause it and move on.
            row(0).performClick();
            until(() -> audio.isPlaying() && text(R.id.track_title).contains(titles[0]));
            assertEquals("1:05", text(R.id.time_total));
            activity.findViewById(R.id.pause).performClick();
            until(() -> audio.isPaused() && activity.findViewById(R.id.play).getVisibility() == View.VISIBLE);
            activity.findViewById(R.id.next).performClick();
            until(() -> audio.isPlaying() && text(R.id.track_title).contains(titles[1]));

            activity.findViewById(R.id.indicator_shuffle).performClick();
            assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
            activity.findViewById(R.id.indicator_repeat).performClick();
            assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());

            // Track info of an asset file, then of the live stream.
            contextMenu(0, R.string.audio_context_menu_track_info);
            until(() -> trackInfo() != null);
            assertEquals("Artist Five", info(R.id.artist_text));
            closeTrackInfo();
            contextMenu(3, R.string.audio_context_menu_track_info);
            until(() -> trackInfo() != null);
            assertEquals(titles[3] + "\n\nSong Five", info(R.id.title_text));

            // Recreated, the screen shows the same track info, track and modes.
            controller.recreate();
            activity = controller.get();
            // Android shows a managed dialog again after recreation; Robolectric leaves that to the test.
            activity.showDialog(2);
            assertEquals(titles[3] + "\n\nSong Five", info(R.id.title_text));
            closeTrackInfo();
            until(() -> listEndsWith("Listed Song") && text(R.id.track_title).contains(titles[1]));
            assertEquals(R.drawable.ic_repeat_one_black_24dp,
                    shadowOf(((ImageButton) activity.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
            toolbar = (Toolbar) activity.findViewById(R.id.toolbar);

            // Share, and set a track as the alarm sound; a live stream is refused.
            toolbar.getMenu().performIdentifierAction(R.id.share, 0);
            assertTrue(shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT).contains(titles[1]));
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            contextMenu(1, R.string.audio_context_menu_alarm_sound);
            contextMenu(3, R.string.audio_context_menu_alarm_sound);
            assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.alarm_sound)),
                    ShadowToast.getTextOfLatestToast());
            until(() -> soundRequests.size() == 1);
            assertEquals(4, soundRequests.get(0).getIntExtra("com.ixlerel.dev552575.app750368.SetRingtoneService.RINGTONE_TYPE", 0));
            assertEquals(folder, soundRequests.get(0).getStringExtra("com.ixlerel.dev552575.app750368.SetRingtoneService.AUDIO_FOLDER"));

            // Refresh expands the playlist again, with a spinner on its menu item until done.
            pages.put("/playlists/list_5.m3u", "#EXTM3U\n#EXTINF:120,Fresh Song\nhttp://example.com/audio/fresh.mp3\n");
            toolbar.getMenu().performIdentifierAction(R.id.refresh, 0);
            assertNotNull(toolbar.getMenu().findItem(R.id.refresh).getActionView());
            until(() -> listEndsWith("Fresh Song"));
            assertNull(toolbar.getMenu().findItem(R.id.refresh).getActionView());

            // The next start loads the saved, refreshed playlist.
            pages.clear();
            controller.pause().stop().destroy();
            activity = Robolectric.buildActivity(Audioplayer_1592269765_6ac153b09f.class, started).setup().get();
            until(() -> listEndsWith("Fresh Song"));
        } finally {
            server.stop(0);
            ProxySelector.setDefault(systemProxy);
        }
    }
}
