package com.ixlerel.dev552575.app750368;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.util.HashMap;

/**
 * Under Robolectric the retriever is a shadow: each data source is given its tags here.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackTagTasksTest {
    private final AudioItem[] received = new AudioItem[2];

    private static void tag(DataSource source, String title) {
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_TITLE, title);
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, "1999");
    }

    private static String tags(AudioItem info) {
        return info.title + "/" + info.artist + "/" + info.album + "/" + info.year;
    }

    @Test
    public void assetAndRemoteTagsReachTheListener() throws Exception {
        AssetFileDescriptor fd = RuntimeEnvironment.getApplication().getAssets()
                .openFd("Audioplayer_1590030827_36f5a72d05/playlist_0/tone_1.wav");
        tag(DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength()), "Tone");
        String url = "http://127.0.0.1:9/episode.mp3";
        tag(DataSource.toDataSource(url, new HashMap<String, String>()), "Episode");

        new AssetTask(info -> received[0] = info).execute(fd).get();
        new RemoteInfoTask(info -> received[1] = info).execute(url).get();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Tone/Artist/Album/1999", tags(received[0]));
        assertEquals("Episode/Artist/Album/1999", tags(received[1]));
    }

    @Test
    public void unreadableFileGivesNull() throws Exception {
        String url = "http://127.0.0.1:9/broken.mp3";
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(url, new HashMap<String, String>()),
                new IllegalArgumentException("not audio"));
        received[1] = AudioItem.empty();

        new RemoteInfoTask(info -> received[1] = info).execute(url).get();
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(received[1]);
    }
}
