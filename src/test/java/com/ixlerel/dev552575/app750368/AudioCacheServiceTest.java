/*
 * Tests AudioCacheService against a local HTTP server that answers every path with 3000 bytes of
 * audio. Any path under /slow is held until the test releases it. setUp resets the shared
 * LocalBroadcastManager and registers a receiver that records each cache broadcast's short action
 * name, plus the status carried by STATUS_CHANGE. The tests call the bound service or send it
 * intents, then call runStarted, which pulls each started service off Robolectric's queue in turn.
 * Cache and download services are run synchronously through their onHandleIntent; any other
 * service start is only recorded. Assertions then check the recorded broadcasts and statuses, the
 * files on disk and the service's map.
 */
package com.ixlerel.dev552575.app750368;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.ixlerel.dev552575.app750368.CacheItem.CacheState;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Drives AudioCacheService as the screens do, by intents and through its ServiceBinder. The
 * services it starts are run here in turn, as Robolectric does not run them by itself.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix shared by the app's action, broadcast and extra names; the helpers below append to
     * it.
     */
    private static final String P = "com.ixlerel.dev552575.app750368.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Short action names in arrival order, for example "DOWNLOADED".
     */
    private final List<String> broadcasts = new ArrayList<>();
    /**
     * STATUS extras from STATUS_CHANGE broadcasts, in order.
     */
    private final List<String> statuses = new ArrayList<>();
    /**
     * Service starts that runStarted did not run itself, such as the autoplay target.
     */
    private final List<Intent> otherStarts = new ArrayList<>();
    /**
     * slowEntered opens once the server is inside a /slow request. slowRelease lets that request
     * go on.
     */
    private final CountDownLatch slowEntered = new CountDownLatch(1), slowRelease = new CountDownLatch(1);
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        // The support library keeps one LocalBroadcastManager for the process; a fresh one per test
        // keeps an earlier test's services from hearing this test's broadcasts.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        // Port 0 lets the system choose a free port, which is read back into base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            if (exchange.getRequestURI().getPath().startsWith("/slow")) {
                slowEntered.countDown();
                try {
                    // The wait's result is not checked, so after 5 seconds the response is sent
                    // anyway.
                    slowRelease.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    return;
                }
            }
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // The declared length matches the bytes written; the download test checks that the
            // cached file is exactly 3000 bytes.
            exchange.sendResponseHeaders(200, 3000);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[3000]);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE",
                "DELETED", "SAVED", "LOADED", "ERROR"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        // A filter must list every category an intent carries, so this lets broadcasts that carry
        // CATEGORY_DEFAULT match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps the text after the last dot: "...AudioCache.broadcast.SAVED" becomes
                // "SAVED".
                String action = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
                broadcasts.add(action);
                if (action.equals("STATUS_CHANGE")) {
                    statuses.add(intent.getStringExtra(P + "extra.STATUS"));
                }
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Frees a handler still waiting on /slow, so its thread can finish when the server stops.
        slowRelease.countDown();
        server.stop(0);
    }

    /**
     * action("DELETE", "FROM_URI", u) gives action P + "AudioCache.action.DELETE" with extra P +
     * "extra.FROM_URI" set to u.
     */
    private static Intent action(String action, String extra, String value) {
        return new Intent(P + "AudioCache.action." + action).putExtra(P + "extra." + extra, value);
    }

    private static AudioCacheService bound(ServiceController<AudioCacheService> controller) {
        // Calls onBind directly and takes the service from the binder's weak reference. The
        // controller still holds the service strongly, so the reference stays set.
        return (AudioCacheService) ((ServiceBinder) controller.get().onBind(new Intent())).serviceRef.get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls up to 500 times, 10 ms apart, which is about 5 seconds. It idles the main looper each
     * time so that callbacks posted from background threads get to run, and fails if the condition
     * never becomes true.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Runs each cache and download service started so far, as the system would, then idles. */
    private void runStarted() throws Exception {
        // Idles after each service so its posted results land before the next one is taken from
        // the queue.
        for (Intent intent; null != (intent = shadowOf(app).getNextStartedService()); idle()) {
            String name = intent.getComponent().getClassName();
            // Matches names ending in FileDownloader, AudioCacheLoader, AudioCacheSaver or
            // AudioCacheUpdater.
            if (name.matches(".*(FileDownloader|AudioCache(Loader|Saver|Updater))")) {
                @SuppressWarnings("unchecked")
                ServiceController<? extends IntentService> controller = Robolectric.buildService(
                        (Class<? extends IntentService>) Class.forName(name), intent).create();
                // onHandleIntent is protected, so it is reached through reflection. It runs on
                // this thread, not on the IntentService worker. getDeclaredMethod requires each of
                // these classes to declare the method itself.
                Method handler = Class.forName(name).getDeclaredMethod("onHandleIntent", Intent.class);
                handler.setAccessible(true);
                handler.invoke(controller.get(), intent);
                controller.destroy();
            } else {
                // These are kept for checking, not run.
                otherStarts.add(intent);
            }
        }
    }

    /**
     * Asserts that the download was accepted and runs the download and its follow-up services. The
     * returned file is only where the cache puts it; callers check that it exists.
     */
    private File download(AudioCacheService service, String uri) throws Exception {
        assertTrue(service.downloadFile(uri));
        runStarted();
        return new File(service.getCachedPath(uri));
    }

    @Test
    public void downloadQueuesFetchesKeepsTheFileAndAutoplays() throws Exception {
        // Tests that download mark storage as mounted first; the last test leaves it unset and
        // expects refusal.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        Intent play = new Intent("play").setClassName(app, P + "AudioService");
        // Autoplay is given as a PendingIntent to AudioService with the action "play", which shows
        // up in otherStarts once the download ends.
        Intent download = action("DOWNLOAD", "FROM_URI", base + "a.mp3").putExtra(P + "extra.AUTOPLAY", true)
                .putExtra(P + "extra.AUTOPLAY_INTENT", PendingIntent.getService(app, 1, play, PendingIntent.FLAG_IMMUTABLE));
        controller.withIntent(download).startCommand(0, 1);
        runStarted();

        AudioCacheService service = bound(controller);
        // QUEUED comes from the request itself; DOWNLOADING and DOWNLOADED come while the
        // downloader runs.
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses);
        assertTrue(broadcasts.containsAll(List.of("DOWNLOADING", "DOWNLOADED")));
        assertTrue(service.isCached(base + "a.mp3"));
        File file = new File(service.getCachedPath(base + "a.mp3"));
        assertEquals(3000, file.length());
        assertEquals(service.getCacheDirectory(), file.getParent());
        assertEquals("play", otherStarts.get(0).getAction());
        // Foreground state ends once nothing is downloading.
        assertTrue(shadowOf(service).isForegroundStopped());

        // A second request for a cached URI is still accepted. It only broadcasts ALREADY_IN_CACHE
        // and starts no service.
        assertTrue(service.downloadFile(base + "a.mp3"));
        idle();
        assertEquals("ALREADY_IN_CACHE", broadcasts.get(broadcasts.size() - 1));
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AudioCacheService service = bound(Robolectric.buildService(AudioCacheService.class).create());
        String uri = base + "slow.mp3";
        service.downloadFile(uri);
        // The controller starts the real IntentService, so the download runs on its worker thread
        // while this thread waits.
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // Once the server is inside the slow request, the download is known to be in progress.
        assertTrue(slowEntered.await(5, TimeUnit.SECONDS));
        idle();
        assertEquals(CacheState.DOWNLOADING, service.getCacheItem(uri).state);

        service.cancelDownload(uri);
        // Cancelling works by sending FileDownloader a second intent, which is delivered to the
        // same instance as start id 2.
        Intent cancel = shadowOf(app).getNextStartedService();
        assertEquals(FileDownloader.ACTION_CANCEL, cancel.getAction());
        downloader.withIntent(cancel).startCommand(0, 2);
        assertTrue(shadowOf(downloader.get()).isStoppedBySelf());
        downloader.destroy();
        // Releasing the server lets the blocked request return. Joining the worker makes its last
        // status posts wait on the main looper before idle runs them.
        slowRelease.countDown();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("IntentService[FileDownloader]")) {
                thread.join(5000);
            }
        }
        idle();
        assertEquals(List.of("QUEUED", "DOWNLOADING", "CANCELLED"), statuses);
        // A cancelled download leaves no file at the cached path.
        assertFalse(new File(service.getCachedPath(uri)).exists());
    }

    @Test
    public void deleteRemovesACachedFileAndRefusesAnUncachedOne() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        AudioCacheService service = bound(controller);
        File file = download(service, base + "d.mp3");
        assertTrue(file.exists());

        controller.withIntent(action("DELETE", "FROM_URI", base + "d.mp3")).startCommand(0, 2);
        // The deletion runs in the background, so the test polls for its broadcast.
        await(() -> broadcasts.contains("DELETED"));
        assertFalse(file.exists());
        assertFalse(service.isCached(base + "d.mp3"));
        // An uncached URI is refused at once.
        assertFalse(service.deleteFile(base + "other.mp3"));

        // Destroyed while a deletion runs, the service leaves its map knowing the file is gone.
        service.setCurrentFile("del.dat");
        File other = download(service, base + "e.mp3");
        controller.withIntent(action("DELETE", "FROM_URI", base + "e.mp3")).startCommand(0, 3);
        // The service is destroyed right after the delete intent, before the deletion has
        // finished.
        controller.destroy();
        // The file goes in the background; the map learns of it when the callback reaches the
        // main thread, so the test waits for both.
        await(() -> !other.exists() && !AudioCacheService.getCache("del.dat").isCached(base + "e.mp3"));
    }

    @Test
    public void savedCacheLoadsInANewServiceInstance() throws Exception {
        ServiceController<AudioCacheService> first = Robolectric.buildService(AudioCacheService.class).create();
        AudioCacheService service = bound(first);
        // Makes a persistent item at 40% in DOWNLOADED state, to check that both survive a save
        // and load.
        service.setItemPersistent(base + "s.mp3", true);
        service.setItemProgressStatus(base + "s.mp3", 40, CacheState.DOWNLOADED);
        first.withIntent(action("SAVE_CACHE", "FILENAME", "saved.dat")).startCommand(0, 1);
        // The pause lets the next change come measurably after the save started.
        Thread.sleep(2);
        service.setItemStatus(base + "t.mp3", CacheState.QUEUED);
        runStarted();
        assertTrue(broadcasts.contains("SAVED"));
        // The change came after the save started, so it still counts as unsaved.
        first.withIntent(action("SAVE_CACHE", "FILENAME", "saved.dat").putExtra(P + "extra.ONLY_IF_CHANGED", true)).startCommand(0, 2);
        // ONLY_IF_CHANGED still starts a saver, because the later change is unsaved.
        assertEquals(P + "AudioCacheSaver", shadowOf(app).getNextStartedService().getComponent().getClassName());
        first.destroy();
        // Drops the static in-memory map, so the new instance has to read saved.dat from disk.
        AudioCacheService.putCache("saved.dat", null);

        ServiceController<AudioCacheService> second = Robolectric.buildService(AudioCacheService.class).create();
        second.withIntent(action("LOAD_CACHE", "FILENAME", "saved.dat")).startCommand(0, 1);
        service = bound(second);
        service.setCurrentFile("saved.dat");
        // Before the loader service runs, the map is still empty.
        assertFalse(service.hasItem(base + "s.mp3"));
        runStarted();
        assertTrue(broadcasts.contains("LOADED"));
        assertTrue(service.isCached(base + "s.mp3"));
        assertEquals(40, service.getCacheItem(base + "s.mp3").progress);
        assertEquals(CacheState.DOWNLOADED, service.getCacheItem(base + "s.mp3").state);
    }

    @Test
    public void setCurrentFileKeepsEarlierItemsThenSavesAndSwitches() throws Exception {
        AudioCacheService service = bound(Robolectric.buildService(AudioCacheService.class).create());
        service.setItemStatus(base + "c.mp3", CacheState.QUEUED);
        // Items added before any file was current are kept when the first one is chosen.
        service.setCurrentFile("one.dat");
        assertTrue(service.hasItem(base + "c.mp3"));
        runStarted();

        // Switching files saves the old one through a started service and shows the new, empty
        // map.
        service.setCurrentFile("two.dat");
        assertFalse(service.hasItem(base + "c.mp3"));
        runStarted();
        // The saver run by runStarted has written one.dat to app storage.
        assertTrue(app.getFileStreamPath("one.dat").exists());
        service.setCurrentFile("one.dat");
        assertTrue(service.hasItem(base + "c.mp3"));
    }

    @Test
    public void mergeAndDeleteCacheFoldsAnOldFileIntoTheCurrentOne() throws Exception {
        ServiceController<AudioCacheService> first = Robolectric.buildService(AudioCacheService.class).create();
        AudioCacheService service = bound(first);
        service.setCurrentFile("old.dat");
        service.setItemStatus(base + "old.mp3", CacheState.STOPPED);
        // The merge below reads old.dat from disk, so it is saved here and then dropped from
        // memory.
        first.withIntent(action("SAVE_CACHE", "FILENAME", "")).startCommand(0, 1);
        runStarted();
        first.destroy();
        AudioCacheService.putCache("old.dat", null);

        service = bound(Robolectric.buildService(AudioCacheService.class).create());
        service.setCurrentFile("new.dat");
        service.setItemStatus(base + "new.mp3", CacheState.QUEUED);
        // Items from old.dat join the current map, and old.dat is then deleted in the background.
        service.mergeAndDeleteCache("old.dat");
        runStarted();
        assertTrue(service.hasItem(base + "old.mp3"));
        assertTrue(service.hasItem(base + "new.mp3"));
        await(() -> !app.getFileStreamPath("old.dat").exists());
        service.mergeAndDeleteCache("old.dat");
        // Once old.dat is gone, a second merge starts no service.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void updaterRecordsADownloadOfACacheFileNoLongerCurrent() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AudioCacheService service = bound(Robolectric.buildService(AudioCacheService.class).create());
        service.setCurrentFile("first.dat");
        runStarted();
        assertTrue(service.downloadFile(base + "u.mp3"));
        // The download is queued under first.dat but finishes after second.dat has become current.
        service.setCurrentFile("second.dat");
        runStarted();
        assertTrue(broadcasts.contains("DOWNLOADED"));
        // The finished download is written to first.dat, not to the current map.
        assertFalse(service.hasItem(base + "u.mp3"));

        // Drops the in-memory first.dat so switching back loads what was saved to disk.
        AudioCacheService.putCache("first.dat", null);
        service.setCurrentFile("first.dat");
        runStarted();
        assertTrue(service.isCached(base + "u.mp3"));
        assertTrue(new File(service.getCachedPath(base + "u.mp3")).exists());
    }

    @Test
    public void downloadFileRefusesWhileDownloadsAreNotAllowed() throws Exception {
        AudioCacheService service = bound(Robolectric.buildService(AudioCacheService.class).create());
        // Without mounted storage the request is refused before any service or foreground
        // notification is started.
        assertFalse(service.downloadFile(base + "n.mp3"));
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(service).getLastForegroundNotification());
    }
}
