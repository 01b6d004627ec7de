package com.ixlerel.dev552575.app750368;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Environment;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/**
 * The screen Audioplayer_1592269755_caf28c07ea as a user works it, opened from the launcher. Its
 * remote playlist and the stream's status page come from localhost, which the app reaches as its
 * HTTP proxy; the services it starts are run here as Android would run them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class Audioplayer_1592269755_caf28c07eaTest extends ScreenHarness {

    @Test
    public void opensFromTheLauncherAndDoesEachJob() throws Exception {
        pages.put(".m3u", "#EXTM3U\n#EXTINF:120,Listed Song\nhttp://example.com/audio/listed.mp3\n");
        pages.put("/7.html", "<html><body>12,1,30,100,8,128,Song Name</body></html>");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        ListView entries = openLauncher();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowMediaMetadataRetriever.addMetadata(
                asset("Audioplayer_1592269755_caf28c07ea/playlist_3/tone_1.wav"), METADATA_KEY_ARTIST, "Artist");

        Intent opened = tapLauncher(entries, 3);
        assertEquals(Audioplayer_1592269755_caf28c07ea.class.getName(), opened.getComponent().getClassName());
        open(Audioplayer_1592269755_caf28c07ea.class, opened);
        assertEquals("Audio Player Four", toolbar().getTitle().toString());
        until(() -> recycler().getChildCount() == 5);
        assertEquals("Tone Four A", rowTitle(0));
        assertEquals("Listed Song", rowTitle(4));

        row(0).performClick();
        until(() -> audio.isPlaying() && shows(R.id.pause));
        assertEquals("1:05", text(R.id.time_total));
        tap(R.id.next);
        until(() -> text(R.id.track_title).contains("Tone Four B"));
        tap(R.id.pause);
        until(() -> audio.isPaused() && shows(R.id.play));
        menu(R.id.stop);
        until(() -> audio.isStopped());

        tap(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), toast());
        tap(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_current_song), toast());

        contextMenu(0, R.string.audio_context_menu_track_info);
        until(() -> trackInfo() != null);
        assertEquals("Tone Four A|Artist", info(R.id.title_text) + "|" + info(R.id.artist_text));
        closeTrackInfo();
        contextMenu(3, R.string.audio_context_menu_track_info);
        until(() -> trackInfo() != null);
        assertTrue((info(R.id.title_text) + "|" + info(R.id.shoutcast_text)).startsWith("Radio Four\n\nSong Name|"));
        closeTrackInfo();

        contextMenu(2, R.string.audio_context_menu_share);
        assertEquals(activity.getString(R.string.listening_to, "Episode Four http://example.com/audio/episode_4.mp3"),
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        contextMenu(1, R.string.audio_context_menu_alarm_sound);
        until(() -> ringtoneRequests.size() == 1);
        assertEquals(4, ringtoneRequests.get(0).getIntExtra("com.ixlerel.dev552575.app750368.SetRingtoneService.RINGTONE_TYPE", 0));
        assertEquals("Audioplayer_1592269755_caf28c07ea/playlist_3",
                ringtoneRequests.get(0).getStringExtra("com.ixlerel.dev552575.app750368.SetRingtoneService.AUDIO_FOLDER"));

        pages.put(".m3u", "#EXTM3U\n#EXTINF:120,Fresh Song\nhttp://example.com/audio/fresh.mp3\n");
        menu(R.id.refresh);
        until(() -> "Fresh Song".equals(rowTitle(4)));

        recreate();
        until(() -> recycler().getChildCount() == 5 && "Fresh Song".equals(rowTitle(4)));
        assertEquals(R.drawable.ic_repeat_one_black_24dp, icon(R.id.indicator_repeat));
        assertTrue(menuItem(R.id.shuffle_mode_on).isChecked());
    }
}
