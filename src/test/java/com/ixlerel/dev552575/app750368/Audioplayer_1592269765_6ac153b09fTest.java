package com.ixlerel.dev552575.app750368;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/**
 * The fifth screen, opened from the launcher and worked as a user would. Its remote playlist and its
 * live stream's status page come from a server on localhost that the app reaches as its HTTP proxy.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class Audioplayer_1592269765_6ac153b09fTest extends ScreenHarness {

    public Audioplayer_1592269765_6ac153b09fTest() {
        super(500);
    }

    /** The list shows five rows, the last one with this title. */
    private boolean listEndsWith(String title) {
        return recycler().getChildCount() == 5 && title.equals(rowTitle(4));
    }

    @Test
    public void opensFromTheLauncherAndDoesEachJob() throws Exception {
        pages.put("/7.html", "<html><body>12,1,30,100,8,128,Song Five</body></html>");
        pages.put("/playlists/list_5.m3u", "#EXTM3U\n#EXTINF:120,Listed Song\nhttp://example.com/audio/listed.mp3\n");
        String folder = "Audioplayer_1592269765_6ac153b09f/playlist_4";
        ShadowMediaMetadataRetriever.addMetadata(asset(folder + "/tone_1.wav"), METADATA_KEY_ARTIST, "Artist Five");
        String[] titles = app.getResources().getStringArray(R.array.Audioplayer_1592269765_6ac153b09f_track_titles);

        // The launcher's fifth entry opens this screen, with its playlist.
        Intent started = tapLauncher(openLauncher(), 4);
        assertEquals(Audioplayer_1592269765_6ac153b09f.class.getName(), started.getComponent().getClassName());
        open(Audioplayer_1592269765_6ac153b09f.class, started);
        assertEquals(activity.getString(R.string.Audioplayer_1592269765_6ac153b09f_activity_title), toolbar().getTitle());
        // Its own tracks, then those of its remote playlist.
        until(() -> listEndsWith("Listed Song"));
        assertEquals(titles[3], rowTitle(3));

        // A tapped track plays; the controls pause it and move on.
        row(0).performClick();
        until(() -> audio.isPlaying() && text(R.id.track_title).contains(titles[0]));
        assertEquals("1:05", text(R.id.time_total));
        tap(R.id.pause);
        until(() -> audio.isPaused() && shows(R.id.play));
        tap(R.id.next);
        until(() -> audio.isPlaying() && text(R.id.track_title).contains(titles[1]));

        tap(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), toast());
        tap(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_current_song), toast());

        // Track info of an asset file, then of the live stream.
        contextMenu(0, R.string.audio_context_menu_track_info);
        until(() -> trackInfo() != null);
        assertEquals("Artist Five", info(R.id.artist_text));
        closeTrackInfo();
        contextMenu(3, R.string.audio_context_menu_track_info);
        until(() -> trackInfo() != null);
        assertEquals(titles[3] + "\n\nSong Five", info(R.id.title_text));

        // Recreated, the screen shows the same track info, track and modes.
        recreate();
        // Android shows a managed dialog again after recreation; Robolectric leaves that to the test.
        activity.showDialog(2);
        assertEquals(titles[3] + "\n\nSong Five", info(R.id.title_text));
        closeTrackInfo();
        until(() -> listEndsWith("Listed Song") && text(R.id.track_title).contains(titles[1]));
        assertEquals(R.drawable.ic_repeat_one_black_24dp, icon(R.id.indicator_repeat));

        // Share, and set a track as the alarm sound; a live stream is refused.
        menu(R.id.share);
        assertTrue(shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT).contains(titles[1]));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        contextMenu(1, R.string.audio_context_menu_alarm_sound);
        contextMenu(3, R.string.audio_context_menu_alarm_sound);
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.alarm_sound)), toast());
        until(() -> ringtoneRequests.size() == 1);
        assertEquals(4, ringtoneRequests.get(0).getIntExtra("com.ixlerel.dev552575.app750368.SetRingtoneService.RINGTONE_TYPE", 0));
        assertEquals(folder, ringtoneRequests.get(0).getStringExtra("com.ixlerel.dev552575.app750368.SetRingtoneService.AUDIO_FOLDER"));

        // Refresh expands the playlist again, with a spinner on its menu item until done.
        pages.put("/playlists/list_5.m3u", "#EXTM3U\n#EXTINF:120,Fresh Song\nhttp://example.com/audio/fresh.mp3\n");
        menu(R.id.refresh);
        assertNotNull(menuItem(R.id.refresh).getActionView());
        until(() -> listEndsWith("Fresh Song"));
        assertNull(menuItem(R.id.refresh).getActionView());

        // The next start loads the saved, refreshed playlist.
        pages.clear();
        controller.pause().stop().destroy();
        open(Audioplayer_1592269765_6ac153b09f.class, started);
        until(() -> listEndsWith("Fresh Song"));
    }
}
