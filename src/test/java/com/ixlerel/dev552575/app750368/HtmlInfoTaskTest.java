/*
 * Checks that HtmlInfoTask, given a stream URL, fetches the status page from the same host and
 * parses it into StreamMetadata. It also checks that a bad or unreachable page reports an error
 * and then an empty result. The local server answers only on /7.html, so the parsed result in the
 * first test shows the task asks for that path.
 */
package com.ixlerel.dev552575.app750368;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HtmlInfoTaskTest {
    private HttpServer server;
    /**
     * Written by the test thread and read by the server's handler thread.
     */
    private volatile String page;
    private String streamUrl;

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = page.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        streamUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private void run(InfoTask<String, ?> task, String url) throws Exception {
        // get() waits for the background work; the idle then runs the result delivery posted to
        // the main looper.
        task.execute(url).get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void statusPageOfTheStreamHostIsParsed() throws Exception {
        // Six comma-separated numbers come first; everything after the sixth comma, commas
        // included, is the title, with &amp; decoded.
        page = "<html><head><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
                + "<body>3,1,10,100,2,128,Band - Song, Part 2 &amp; more</body></html>";
        StreamMetadata[] got = new StreamMetadata[1];
        run(new HtmlInfoTask((HtmlInfoTask.Listener) metadata -> got[0] = metadata), streamUrl);

        StreamMetadata m = got[0];
        assertEquals("3 1 10 100 2 128", m.currentListeners + " " + m.status + " " + m.peakListeners
                + " " + m.maxListeners + " " + m.uniqueListeners + " " + m.bitrate);
        assertEquals("Band - Song, Part 2 & more", m.getSongTitle());
    }

    @Test
    public void malformedOrMissingPageReportsErrorThenLoaded() throws Exception {
        List<String> calls = new ArrayList<>();
        HtmlInfoTask.LoadCallback callback = new HtmlInfoTask.LoadCallback() {
            @Override
            public void onLoaded(StreamMetadata metadata) {
                calls.add("loaded " + metadata);
            }

            @Override
            public void onError(String url, int code) {
                calls.add("error " + url + " " + code);
            }
        };
        page = "<html><body>Server is busy</body></html>";
        run(new HtmlInfoTask(callback), streamUrl);
        // With the server stopped, the second fetch cannot connect: the first run reports -3 for
        // the busy page, this one -1, each followed by onLoaded(null).
        stopServer();
        run(new HtmlInfoTask(callback), streamUrl);

        assertEquals("[error " + streamUrl + " -3, loaded null, error " + streamUrl + " -1, loaded null]",
                calls.toString());
    }
}
