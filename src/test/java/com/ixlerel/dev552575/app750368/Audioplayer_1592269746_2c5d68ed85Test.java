package com.ixlerel.dev552575.app750368;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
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
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

/**
 * The third screen as a user works it, opened from the launcher. Its remote playlist and stream
 * status page come from a server on localhost that the app reaches as its HTTP proxy.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class Audioplayer_1592269746_2c5d68ed85Test {

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, String> pages = new ConcurrentHashMap<>();
    private final Map<String, Service> services = new HashMap<>();
    private final ProxySelector systemProxy = ProxySelector.getDefault();
    private HttpServer server;
    private Intent ringtone;
    private Audioplayer_1592269746_2c5d68ed85 activity;

    @After
    public void tearDown() {
        server.stop(0);
        ProxySelector.setDefault(systemProxy);
    }

    /** Runs the services the app started and the main looper until done holds. */
    private void until(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 1000; i++) {
            Intent started;
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                String name = started.getComponent().getClassName();
                if (name.equals(SetRingtoneService.class.getName())) {
                    ringtone = started;
                } else {
                    if (!services.containsKey(name)) {
                        services.put(name, Robolectric.setupService(Class.forName(name).asSubclass(Service.class)));
                    }
                    services.get(name).onStartCommand(started, 0, 1);
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out");
    }

    private View row(int index) {
        return ((RecyclerView) activity.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(index).itemView;
    }

    private String rowTitle(int index) {
        return ((TextView) row(index).findViewById(R.id.track_title)).getText().toString();
    }

    private int rows() {
        return ((RecyclerView) activity.findViewById(R.id.recycler)).getChildCount();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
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

    private Dialog trackInfo() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof AlertDialog && dialog.isShowing() ? dialog : null;
    }

    /** Waits for the track info dialog, reads a field of it and closes it. */
    private String info(int id) throws Exception {
        until(() -> trackInfo() != null);
        String shown = ((TextView) trackInfo().findViewById(id)).getText().toString();
        ((AlertDialog) trackInfo()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(() -> trackInfo() == null);
        // Android prepares a managed dialog each time it shows; Robolectric only when it creates one.
        activity.removeDialog(2);
        return shown;
    }

    @Test
    public void openedFromTheLauncherItPlaysShowsInfoSharesSetsSoundsRefreshesAndKeepsItsState() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String page = pages.get(exchange.getRequestURI().getPath());
            byte[] body = page != null ? page.getBytes("UTF-8") : new byte[0];
            exchange.sendResponseHeaders(page != null ? 200 : 404, body.length > 0 ? body.length : -1);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        final List<Proxy> proxy = Collections.singletonList(new Proxy(Proxy.Type.HTTP, server.getAddress()));
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return proxy;
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        pages.put("/playlists/list_3.m3u", "#EXTM3U\n#EXTINF:120,Listed Song\nhttp://example.com/audio/listed.mp3\n");
        pages.put("/7.html", "<html><body>12,1,30,100,8,128,Song Name</body></html>");
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(65000, 0));
        AudioService audio = Robolectric.setupService(AudioService.class);
        services.put(AudioService.class.getName(), audio);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.onBind(null));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        String folder = "Audioplayer_1592269746_2c5d68ed85/playlist_2";
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor tone = app.getAssets().openFd(folder + "/tone_1.wav");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(tone.getFileDescriptor(),
                tone.getStartOffset(), tone.getLength()), METADATA_KEY_ARTIST, "Artist");
        String[] titles = app.getResources().getStringArray(R.array.Audioplayer_1592269746_2c5d68ed85_track_titles);
        String[] files = app.getResources().getStringArray(R.array.Audioplayer_1592269746_2c5d68ed85_track_files);

        // The launcher lists the screen by its title; a tap opens it.
        MainActivity launcher = Robolectric.setupActivity(MainActivity.class);
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        int entry = Arrays.asList(app.getResources().getStringArray(R.array.activity_000_classes))
                .indexOf(Audioplayer_1592269746_2c5d68ed85.class.getName());
        assertEquals(app.getString(R.string.Audioplayer_1592269746_2c5d68ed85_activity_title), list.getAdapter().getItem(entry));
        list.performItemClick(null, entry, entry);
        Intent opened = shadowOf(launcher).getNextStartedActivity();
        ActivityController<Audioplayer_1592269746_2c5d68ed85> controller =
                Robolectric.buildActivity(Audioplayer_1592269746_2c5d68ed85.class, opened).setup();
        activity = controller.get();
        assertEquals(app.getString(R.string.Audioplayer_1592269746_2c5d68ed85_activity_title), toolbar().getTitle().toString());

        // Its own four tracks, then the one its remote playlist expands into.
        until(() -> rows() == 5);
        assertEquals(titles[3], rowTitle(3));
        assertEquals("Listed Song", rowTitle(4));

        row(0).performClick();
        until(() -> audio.isPlaying() && shows(R.id.pause) && text(R.id.track_title).contains(titles[0]));
        assertEquals("1:05", text(R.id.time_total));
        activity.findViewById(R.id.next).performClick();
        until(() -> audio.isPlaying() && text(R.id.track_title).contains(titles[1]));
        activity.findViewById(R.id.pause).performClick();
        until(() -> audio.isPaused() && shows(R.id.play));

        activity.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());

        contextMenu(0, R.string.audio_context_menu_track_info);
        assertEquals("Artist", info(R.id.artist_text));
        contextMenu(3, R.string.audio_context_menu_track_info);
        assertEquals(titles[3] + "\n\nSong Name", info(R.id.title_text));

        contextMenu(2, R.string.audio_context_menu_share);
        assertEquals(activity.getString(R.string.listening_to, titles[2] + " " + files[2]),
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        contextMenu(1, R.string.audio_context_menu_notification_sound);
        until(() -> ringtone != null);
        assertEquals(titles[1], ((AudioItem) ringtone.getParcelableExtra("com.ixlerel.dev552575.app750368.SetRingtoneService.AUDIO_ITEM")).title);
        assertEquals(folder, ringtone.getStringExtra("com.ixlerel.dev552575.app750368.SetRingtoneService.AUDIO_FOLDER"));

        pages.put("/playlists/list_3.m3u", "#EXTM3U\n#EXTINF:120,Fresh Song\nhttp://example.com/audio/listed.mp3\n");
        toolbar().getMenu().performIdentifierAction(R.id.refresh, 0);
        assertNotNull(toolbar().getMenu().findItem(R.id.refresh).getActionView());
        until(() -> "Fresh Song".equals(rowTitle(4)));
        assertNull(toolbar().getMenu().findItem(R.id.refresh).getActionView());

        String playing = text(R.id.track_title);
        controller.recreate();
        activity = controller.get();
        until(() -> rows() == 5 && "Fresh Song".equals(rowTitle(4)));
        assertEquals(playing, text(R.id.track_title));
        assertTrue(shows(R.id.play) && audio.isPaused());
        assertTrue(toolbar().getMenu().findItem(R.id.shuffle_mode_on).isChecked());
    }
}
