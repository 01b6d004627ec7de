package com.ixlerel.dev552575.app750368;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Process;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.util.Arrays;

/**
 * The third screen as a user works it, opened from the launcher. Its remote playlist and stream
 * status page come from a server on localhost that the app reaches as its HTTP proxy.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class Audioplayer_1592269746_2c5d68ed85Test extends ScreenHarness {

    @Test
    public void openedFromTheLauncherItPlaysShowsInfoSharesSetsSoundsRefreshesAndKeepsItsState() throws Exception {
        pages.put("/playlists/list_3.m3u", "#EXTM3U\n#EXTINF:120,Listed Song\nhttp://example.com/audio/listed.mp3\n");
        pages.put("/7.html", "<html><body>12,1,30,100,8,128,Song Name</body></html>");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        String folder = "Audioplayer_1592269746_2c5d68ed85/playlist_2";
        ShadowMediaMetadataRetriever.addMetadata(asset(folder + "/tone_1.wav"), METADATA_KEY_ARTIST, "Artist");
        String[] titles = app.getResources().getStringArray(R.array.Audioplayer_1592269746_2c5d68ed85_track_titles);
        String[] files = app.getResources().getStringArray(R.array.Audioplayer_1592269746_2c5d68ed85_track_files);

        // The launcher lists the screen by its title; a tap opens it.
        ListView list = openLauncher();
        int entry = Arrays.asList(app.getResources().getStringArray(R.array.activity_000_classes))
                .indexOf(Audioplayer_1592269746_2c5d68ed85.class.getName());
        assertEquals(app.getString(R.string.Audioplayer_1592269746_2c5d68ed85_activity_title), list.getAdapter().getItem(entry));
        open(Audioplayer_1592269746_2c5d68ed85.class, tapLauncher(list, entry));
        assertEquals(app.getString(R.string.Audioplayer_1592269746_2c5d68ed85_activity_title), toolbar().getTitle().toString());

        // Its own four tracks, then the one its remote playlist expands into.
        until(() -> recycler().getChildCount() == 5);
        assertEquals(titles[3], rowTitle(3));
        assertEquals("Listed Song", rowTitle(4));

        row(0).performClick();
        until(() -> audio.isPlaying() && shows(R.id.pause) && text(R.id.track_title).contains(titles[0]));
        assertEquals("1:05", text(R.id.time_total));
        tap(R.id.next);
        until(() -> audio.isPlaying() && text(R.id.track_title).contains(titles[1]));
        tap(R.id.pause);
        until(() -> audio.isPaused() && shows(R.id.play));

        tap(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), toast());
        tap(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_current_song), toast());

        contextMenu(0, R.string.audio_context_menu_track_info);
        until(() -> trackInfo() != null);
        assertEquals("Artist", info(R.id.artist_text));
        closeTrackInfo();
        contextMenu(3, R.string.audio_context_menu_track_info);
        until(() -> trackInfo() != null);
        assertEquals(titles[3] + "\n\nSong Name", info(R.id.title_text));
        closeTrackInfo();

        contextMenu(2, R.string.audio_context_menu_share);
        assertEquals(activity.getString(R.string.listening_to, titles[2] + " " + files[2]),
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        contextMenu(1, R.string.audio_context_menu_notification_sound);
        until(() -> !ringtoneRequests.isEmpty());
        Intent ringtone = ringtoneRequests.get(0);
        assertEquals(titles[1], ((AudioItem) ringtone.getParcelableExtra("com.ixlerel.dev552575.app750368.SetRingtoneService.AUDIO_ITEM")).title);
        assertEquals(folder, ringtone.getStringExtra("com.ixlerel.dev552575.app750368.SetRingtoneService.AUDIO_FOLDER"));

        pages.put("/playlists/list_3.m3u", "#EXTM3U\n#EXTINF:120,Fresh Song\nhttp://example.com/audio/listed.mp3\n");
        menu(R.id.refresh);
        assertNotNull(menuItem(R.id.refresh).getActionView());
        until(() -> "Fresh Song".equals(rowTitle(4)));
        assertNull(menuItem(R.id.refresh).getActionView());

        String playing = text(R.id.track_title);
        recreate();
        until(() -> recycler().getChildCount() == 5 && "Fresh Song".equals(rowTitle(4)));
        assertEquals(playing, text(R.id.track_title));
        assertTrue(shows(R.id.play) && audio.isPaused());
        assertTrue(menuItem(R.id.shuffle_mode_on).isChecked());
    }
}
