/*
 * Test base for the screen tests. Before each test it starts an HTTP server on a free local port,
 * routes the process's default proxy to that server and fixes the media duration. It also creates
 * AudioService and binds it into the application. Tests open a screen with
 * openLauncher/tapLauncher or open, drive it with tap, menu and contextMenu, and call until so
 * that started services, the main looper and background work can catch up. The readers (rowTitle,
 * text, info and the rest) act on the current activity field, so recreate must refresh it. The
 * server thread and the test thread share pages, requests and hold, which is why these use
 * concurrent types.
 */
package com.ixlerel.dev552575.app750368;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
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
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

/**
 * What the screen tests share. The app's remote playlists, status pages and files come from a
 * server on localhost that it reaches as its HTTP proxy; the services it starts are run here, as
 * Android would run them; the screen is tapped and read as a user would.
 */
abstract class ScreenHarness {

    final Application app = RuntimeEnvironment.getApplication();
    /** Pages the server answers by path; ".m3u" answers any playlist that has no page of its own. */
    final Map<String, String> pages = new ConcurrentHashMap<>();
    /**
     * Each path the server was asked for, in order and with repeats, so tests can count fetches
     * such as how often a status page was read.
     */
    final List<String> requests = new CopyOnWriteArrayList<>();
    /**
     * Intents for SetRingtoneService that until collects instead of running that service, in the
     * order they were started.
     */
    final List<Intent> ringtoneRequests = new ArrayList<>();
    /**
     * Service instances by class name, created once and then reused, so every start of the same
     * service reaches one object, as on a device.
     */
    private final Map<String, Service> services = new HashMap<>();
    /**
     * Captured at construction so stopServer can put the JVM-wide selector back and later tests
     * get direct connections again.
     */
    private final ProxySelector systemProxy = ProxySelector.getDefault();
    private HttpServer server;
    /** While set, playlist requests wait for it. */
    volatile CountDownLatch hold;
    /**
     * Shared by the binder the app gets and by the started-service map, so the app and the tests
     * see one player.
     */
    AudioService audio;
    /**
     * Kept so recreate and a full teardown (pause, stop, destroy) act on the screen that open
     * built.
     */
    ActivityController<? extends AndromoActivity> controller;
    AndromoActivity activity;
    private MainActivity launcher;

    @Before
    public void startServerAndAudio() throws Exception {
        // LocalBroadcastManager keeps a static singleton. Clearing its instance field makes the
        // next getInstance build a new manager for this test's application, instead of one still
        // holding receivers from an earlier test.
        Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(path);
            // Only playlist requests wait, and they wait on the server thread. The app's fetch
            // then stays open until the test counts the latch down.
            if (hold != null && path.endsWith(".m3u")) {
                try {
                    // Blocks this request until the test calls countDown on the latch.
                    hold.await();
                } catch (InterruptedException e) {
                    // Turns the interrupt into the IOException the handler may throw, so the
                    // exchange fails rather than answering.
                    throw new IOException(e);
                }
            }
            // An exact path wins. Otherwise a path ending in ".m3u" gets the ".m3u" page, and
            // anything else gets null. For example, "/7.html" with no page answers 404.
            String page = pages.getOrDefault(path, path.endsWith(".m3u") ? pages.get(".m3u") : null);
            byte[] body = page != null ? page.getBytes("UTF-8") : new byte[0];
            // With the built-in HttpServer, a length of -1 sends no body. An empty answer
            // therefore ends at once and is not sent chunked.
            exchange.sendResponseHeaders(page != null ? 200 : 404, body.length > 0 ? body.length : -1);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        final InetSocketAddress proxy = server.getAddress();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP, proxy));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        // Every media source reports a 65000 ms duration with no preparation delay. The screens
        // show this as "1:05".
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(65000, 0));
        audio = Robolectric.setupService(AudioService.class);
        services.put(AudioService.class.getName(), audio);
        // Makes the app's bindService to AudioService receive this instance's binder, so the bound
        // and the started service are one object.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.onBind(null));
    }

    @After
    public void stopServer() {
        server.stop(0);
        // The default ProxySelector is process-wide, so leaving ours set would point later tests
        // at a stopped server.
        ProxySelector.setDefault(systemProxy);
    }

    /** Runs the services the app started and the main looper until done holds. */
    void until(BooleanSupplier done) {
        // Up to 1000 passes with a 10 ms sleep each, so a condition has roughly ten seconds plus
        // the work time before the test fails.
        for (int i = 0; i < 1000; i++) {
            Intent started;
            // Drains every start queued since the last pass. Starts made while a service runs are
            // picked up in the same loop.
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                String name = started.getComponent().getClassName();
                // Ringtone work is recorded for the test to inspect and is not run here.
                if (name.equals(SetRingtoneService.class.getName())) {
                    ringtoneRequests.add(started);
                    continue;
                }
                if (!services.containsKey(name)) {
                    try {
                        // Creates an unknown service once, through its full create cycle, before
                        // it gets its first start.
                        services.put(name, Robolectric.setupService(Class.forName(name).asSubclass(Service.class)));
                    } catch (ClassNotFoundException e) {
                        throw new AssertionError(e);
                    }
                }
                // Passes flags 0 and start id 1 for each start.
                services.get(name).onStartCommand(started, 0, 1);
            }
            // Runs the tasks posted to the main thread, such as broadcasts, UI updates and results
            // from background threads, before the condition is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            try {
                // Gives background threads, like the app's HTTP fetches, time to move on between
                // passes.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out");
    }

    /** Opens the launcher and returns its list of screens. */
    ListView openLauncher() {
        // Kept so tapLauncher can read the intent this launcher activity started.
        launcher = Robolectric.setupActivity(MainActivity.class);
        return (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Taps this entry of the launcher's list and returns the intent it starts. */
    Intent tapLauncher(ListView list, int entry) {
        // Clicks with no item view, using the entry as both position and id.
        list.performItemClick(null, entry, entry);
        return shadowOf(launcher).getNextStartedActivity();
    }

    /** Starts the screen with this intent (null: none). */
    void open(Class<? extends AndromoActivity> screen, Intent intent) {
        // setup runs create, start, post-create, resume and visible on the screen, as a first
        // start would.
        controller = Robolectric.buildActivity(screen, intent).setup();
        activity = controller.get();
    }

    void recreate() {
        // Builds a new instance, as on a configuration change. The field must be re-read or the
        // readers would act on the old activity.
        controller.recreate();
        activity = controller.get();
    }

    /** The data source the media retriever is given for this asset file. */
    DataSource asset(String path) throws IOException {
        // A file descriptor differs on each open, so the data source key is built from the asset's
        // offset alone. Metadata stored under it then matches the app's own later open of the same
        // asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor file = app.getAssets().openFd(path);
        return DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
    }

    RecyclerView recycler() {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    View row(int index) {
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, which ends
        // here in a NullPointerException.
        return recycler().findViewHolderForAdapterPosition(index).itemView;
    }

    String rowTitle(int index) {
        return ((TextView) row(index).findViewById(R.id.track_title)).getText().toString();
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    boolean shows(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    void tap(int id) {
        activity.findViewById(id).performClick();
    }

    Toolbar toolbar() {
        return (Toolbar) activity.findViewById(R.id.toolbar);
    }

    void menu(int id) {
        toolbar().getMenu().performIdentifierAction(id, 0);
    }

    MenuItem menuItem(int id) {
        return toolbar().getMenu().findItem(id);
    }

    /** A long press on a row opens its context menu; the entry with this title is chosen. */
    void contextMenu(int index, int title) {
        // Fills a context menu the way a long press would, without showing it, then picks an entry
        // by its resource title.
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

    String toast() {
        // Returns the newest toast shown so far. If an action shows none, an earlier toast is
        // still returned.
        return ShadowToast.getTextOfLatestToast();
    }

    int icon(int id) {
        // The drawable resource id the button's image was loaded from, compared with R.drawable
        // ids.
        return shadowOf(((ImageButton) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    Dialog trackInfo() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null while the newest dialog is not an AlertDialog or is no longer showing. until uses
        // this to wait for the dialog to open and to close.
        return dialog instanceof AlertDialog && dialog.isShowing() ? dialog : null;
    }

    String info(int id) {
        TextView view = (TextView) trackInfo().findViewById(id);
        // A hidden field reads as null, so tests can assert a detail is absent.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    void closeTrackInfo() {
        ((AlertDialog) trackInfo()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits until the dismissal has run on the looper, so the next dialog the test waits for
        // is a new one.
        until(() -> trackInfo() == null);
        // Android prepares a managed dialog each time it shows; Robolectric only when it creates one.
        activity.removeDialog(2);
    }
}
