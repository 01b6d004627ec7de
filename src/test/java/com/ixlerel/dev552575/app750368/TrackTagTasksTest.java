package com.ixlerel.dev552575.app750368;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.util.HashMap;

/**
 * Under Robolectric the retriever is a shadow: each data source is given its tags here.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackTagTasksTest {
    private AudioItem received;

    @Test
    public void unreadableFileGivesNull() throws Exception {
        String url = "http://127.0.0.1:9/broken.mp3";
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(url, new HashMap<String, String>()),
                new IllegalArgumentException("not audio"));
        received = AudioItem.empty();

        new RemoteInfoTask(info -> received = info).execute(url).get();
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(received);
    }
}
