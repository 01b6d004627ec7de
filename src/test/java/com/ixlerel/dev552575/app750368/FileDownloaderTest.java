/*
 * Runs FileDownloader against a local HTTP server and checks the broadcasts it sends for a
 * finished download, a refused content type and a cancel. Each test starts the service through a
 * ServiceController kept in controller, so later commands such as ACTION_CANCEL reach the same
 * instance. The download runs on the service's own thread, so awaitAction polls while idling the
 * main looper to let the local broadcasts arrive in received.
 */
package com.ixlerel.dev552575.app750368;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    private final List<Intent> received = new ArrayList<>();
    /**
     * Holds the slow response after its first 100 bytes; tearDown counts it down too, so the
     * server thread is not left waiting when the server stops.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private String base;
    private File target;
    private ServiceController<FileDownloader> controller;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which base then reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // slow.wav sends 3 << 20 = 3145728 bytes and stalls after the first 100 until release
            // opens; every other path sends 5000 bytes at once. Paths ending in .html are served
            // as text/html, all others as audio/wav.
            boolean slow = exchange.getRequestURI().getPath().equals("/slow.wav");
            exchange.getResponseHeaders().add("Content-Type", exchange.getRequestURI().getPath().endsWith(".html") ? "text/html" : "audio/wav");
            byte[] body = new byte[slow ? 3 << 20 : 5000];
            exchange.sendResponseHeaders(200, body.length);
            // A write error, as when the downloader closes the connection on a cancel, is
            // swallowed so the handler ends quietly.
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body, 0, 100);
                out.flush();
                if (slow) release.await();
                out.write(body, 100, body.length - 100);
            } catch (Exception e) {
                // the client went away
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        Context context = RuntimeEnvironment.getApplication();
        target = new File(context.getFilesDir(), "track.wav");
        IntentFilter filter = new IntentFilter();
        // CATEGORY_DEFAULT is listed so broadcasts that carry it still match the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : new String[]{FileDownloader.BROADCAST_ACTION_DOWNLOADING, FileDownloader.BROADCAST_ACTION_PROGRESS,
                FileDownloader.BROADCAST_ACTION_DOWNLOADED, FileDownloader.BROADCAST_ACTION_ERROR, FileDownloader.BROADCAST_ACTION_CANCELLED})
            filter.addAction(action);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        release.countDown();
        server.stop(0);
    }

    private Intent downloadIntent(String file) {
        return new Intent(RuntimeEnvironment.getApplication(), FileDownloader.class)
                .putExtra(FileDownloader.EXTRA_FROM_URI, base + file)
                .putExtra(FileDownloader.EXTRA_TO_PATH, target.getPath())
                .putExtra(FileDownloader.EXTRA_ACCEPT_HEADER, "audio/*")
                .putStringArrayListExtra(FileDownloader.EXTRA_UNACCEPTABLE_MIME_TYPES, new ArrayList<>(Collections.singletonList("text/html")));
    }

    private void download(String file) {
        // Keeps the controller so a test can send a second command to the running service.
        controller = Robolectric.buildService(FileDownloader.class, downloadIntent(file)).create().startCommand(0, 1);
    }

    /** Waits (the download runs on the service's own thread) until a broadcast with this action came. */
    private List<String> awaitAction(String action) throws InterruptedException {
        List<String> actions = new ArrayList<>();
        // At most 500 rounds of 10 ms, about five seconds. Each round rebuilds the whole list from
        // received, so the result holds every action so far, not only new ones. It returns even
        // when the action never came, leaving the assertion to fail with what arrived. Actions are
        // cut to the part after the last dot, so a DOWNLOADED broadcast shows as "DOWNLOADED".
        for (int i = 0; i < 500 && !actions.contains(action); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            actions.clear();
            for (Intent intent : received)
                actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
        return actions;
    }

    @Test
    public void servedFileIsDownloadedWithProgress() throws Exception {
        // A cancel naming no running download, queued ahead of the download, is no download itself.
        controller = Robolectric.buildService(FileDownloader.class).create();
        // Start id 1 is the cancel for a URI that nothing downloads; the download follows as start
        // id 2.
        controller.withIntent(new Intent(FileDownloader.ACTION_CANCEL).putExtra(FileDownloader.EXTRA_FROM_URI, base + "other.wav")).startCommand(0, 1);
        controller.withIntent(downloadIntent("track.wav")).startCommand(0, 2);
        // The cancel added nothing: exactly three broadcasts, with a single PROGRESS for the 5000
        // bytes.
        assertEquals(List.of("DOWNLOADING", "PROGRESS", "DOWNLOADED"), awaitAction("DOWNLOADED"));
        assertEquals(5000, Files.size(target.toPath()));
        assertEquals(5000, received.get(1).getLongExtra(FileDownloader.EXTRA_PROGRESS_BYTES, 0));
    }

    @Test
    public void refusedTypeGivesAnError() throws Exception {
        download("page.html");
        assertEquals(List.of("DOWNLOADING", "ERROR"), awaitAction("ERROR"));
        // The error message names the refused type, and no file is left at the target.
        assertTrue(received.get(1).getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE).contains("text/html"));
        assertFalse(target.exists());
    }

    @Test
    public void cancelStopsTheRunningDownload() throws Exception {
        download("slow.wav");
        // Waiting for DOWNLOADING first makes sure the cancel hits a download that is already
        // running.
        awaitAction("DOWNLOADING");
        controller.withIntent(new Intent(FileDownloader.ACTION_CANCEL).putExtra(FileDownloader.EXTRA_FROM_URI, base + "slow.wav"))
                .startCommand(0, 2);
        // The stalled response is let go only after the cancel was sent, so the download cannot
        // finish before the cancel arrives.
        release.countDown();
        List<String> actions = awaitAction("CANCELLED");
        // CANCELLED comes right after DOWNLOADING and carries the cancelled URI.
        assertEquals("CANCELLED", actions.get(1));
        assertFalse(actions.contains("DOWNLOADED"));
        assertEquals(base + "slow.wav", received.get(1).getStringExtra(FileDownloader.EXTRA_FROM_URI));
    }
}
