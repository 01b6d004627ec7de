/*
 * Runs each test once for each of five audio screen classes, each paired with its asset playlist
 * folder. setUp loads that screen's track titles, descriptions and files from resources named
 * after the class, and serves a one-entry remote playlist. launch opens the screen through the
 * launcher, as a user would. It returns only after all five rows are shown: four from the resource
 * arrays and one from the remote list. The tests then drive playback, modes, track info, sharing,
 * ringtones, refresh, up navigation and recreation through the harness, and check settings again
 * after relaunch.
 */
package com.ixlerel.dev552575.app750368;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * The five audio screens as a user works them: opened from the launcher, tapped, read. Their remote playlist, status pages
 * and files come from a server on localhost that the app reaches as its HTTP proxy; the services
 * they start are run here, as Android would run them.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class ScreensTest extends ScreenHarness {

    /**
     * The name pattern uses the screen class as each run's label.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // Each row is a screen class and its playlist folder name under that screen's asset
        // folder.
        return Arrays.asList(new Object[][]{{Audioplayer_1590030827_36f5a72d05.class, "playlist_0"},
                {Audioplayer_1592269737_228ce01716.class, "playlist_1"},
                {Audioplayer_1592269746_2c5d68ed85.class, "playlist_2"},
                {Audioplayer_1592269755_caf28c07ea.class, "playlist_3"},
                {Audioplayer_1592269765_6ac153b09f.class, "playlist_4"}});
    }

    /**
     * A playlist with a single 120-second entry titled "Listed Song". Its URL reaches the local
     * server through the proxy, where "/audio/listed.mp3" has no page and answers 404.
     */
    private static final String M3U = "#EXTM3U\n#EXTINF:120,Listed Song\nhttp://example.com/audio/listed.mp3\n";

    private final Class<? extends AndromoActivity> screen;
    private final String folder;
    /**
     * Parallel per-track arrays, where index i describes row i.
     */
    private String[] titles, descriptions, files;

    public ScreensTest(Class<? extends AndromoActivity> screen, String playlistFolder) {
        this.screen = screen;
        // For example "Audioplayer_1590030827_36f5a72d05/playlist_0". This is the asset path
        // prefix and the folder the ringtone intents must carry.
        this.folder = screen.getSimpleName() + "/" + playlistFolder;
    }

    @Before
    public void setUp() {
        // Set before launch, so the screen's first fetch of any playlist gets the one-entry list.
        pages.put(".m3u", M3U);
        // getIdentifier gives 0 for a missing name, and getStringArray then throws, so a screen
        // without these arrays fails in setup.
        titles = app.getResources().getStringArray(app.getResources().getIdentifier(
                screen.getSimpleName() + "_track_titles", "array", app.getPackageName()));
        descriptions = app.getResources().getStringArray(app.getResources().getIdentifier(
                screen.getSimpleName() + "_track_descriptions", "array", app.getPackageName()));
        files = app.getResources().getStringArray(app.getResources().getIdentifier(
                screen.getSimpleName() + "_track_files", "array", app.getPackageName()));
    }

    /**
     * Opens the screen from its launcher entry and waits for its playlist: four tracks of its own,
     * one from its remote list.
     */
    private void launch() {
        ListView list = openLauncher();
        // The launcher's position for this screen is the index of its class name in
        // activity_000_classes. For a name missing from that array, indexOf gives -1.
        Intent started = tapLauncher(list, Arrays.asList(app.getResources().getStringArray(R.array.activity_000_classes)).indexOf(screen.getName()));
        // Checks that the launcher entry starts this very class before the screen is built from
        // that intent.
        assertEquals(screen.getName(), started.getComponent().getClassName());
        open(screen, started);
        // Five children means four own tracks plus the remote entry. A smaller count means the
        // remote list has not loaded yet.
        until(() -> recycler().getAdapter() != null && recycler().getChildCount() == 5);
    }

    private void relaunch() {
        // A full teardown, so anything the new screen shows after launch must come from stored
        // state and not from the old instance.
        controller.pause().stop().destroy();
        launch();
    }

    private static void tag(DataSource source, String title) {
        // The media retriever shadow returns these values for this data source whenever the app
        // reads its metadata.
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_TITLE, title);
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, "1999");
    }

    @Test
    public void tappingATrackPlaysItWithItsControls() {
        launch();
        for (int i = 0; i < 4; i++) {
            assertEquals(titles[i], rowTitle(i));
        }
        assertEquals("Listed Song", rowTitle(4));
        // While nothing plays, next moves the list's own cursor and the list marks its row.
        tap(R.id.next);
        tap(R.id.next);
        until(() -> row(1).isActivated());
        assertFalse(row(0).isActivated());
        // The background's current state drawable must be the activated colour, not merely flagged
        // as activated.
        assertEquals(app.getColor(R.color.row_activated), ((ColorDrawable) row(1).getBackground().getCurrent()).getColor());

        row(0).performClick();
        // Playback goes through AudioService. The pause button appears only once the service
        // reports playing.
        until(() -> audio.isPlaying() && shows(R.id.pause));
        assertFalse(shows(R.id.play));
        assertTrue(text(R.id.track_title).contains(titles[0]));
        // 65000 ms from the media info provider is 65 s, shown as 1:05.
        assertEquals("1:05", text(R.id.time_total));
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        assertEquals(65000, seekBar.getMax());

        // Acts as a user drag to 30000 ms. The label updates at once, and the player's position
        // follows once until runs the looper.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        assertEquals("0:30", text(R.id.time_current));
        until(() -> audio.getCurrentPosition() == 30000);

        tap(R.id.pause);
        until(() -> audio.isPaused() && shows(R.id.play));
        tap(R.id.play);
        until(() -> audio.isPlaying() && shows(R.id.pause));
        // Next from track 0 plays titles[1], and prev goes back to titles[0].
        tap(R.id.next);
        until(() -> audio.isPlaying() && text(R.id.track_title).contains(titles[1]));
        tap(R.id.prev);
        until(() -> audio.isPlaying() && text(R.id.track_title).contains(titles[0]));
        // Stop comes from the toolbar menu and resets the current time to 0:00.
        menu(R.id.stop);
        until(() -> audio.isStopped() && shows(R.id.play));
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatToggleAndAreKept() {
        launch();
        // Shuffle state is shown only through the button's colour filter, so the starting filter
        // stands for "off".
        Object sequential = ((ImageButton) activity.findViewById(R.id.indicator_shuffle)).getColorFilter();
        tap(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), toast());
        assertNotEquals(sequential, ((ImageButton) activity.findViewById(R.id.indicator_shuffle)).getColorFilter());
        tap(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_current_song), toast());
        // Repeat cycles through one, all and off on each tap. The icon tells one from all.
        assertEquals(R.drawable.ic_repeat_one_black_24dp, icon(R.id.indicator_repeat));
        tap(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_all_songs), toast());
        assertEquals(R.drawable.ic_repeat_black_24dp, icon(R.id.indicator_repeat));
        tap(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeat_is_off), toast());

        // The menu sets the modes directly, and the buttons must follow.
        menu(R.id.shuffle_mode_off);
        assertEquals(sequential, ((ImageButton) activity.findViewById(R.id.indicator_shuffle)).getColorFilter());
        menu(R.id.repeat_mode_single);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, icon(R.id.indicator_repeat));
        menu(R.id.shuffle_mode_on);
        // Nothing has played in this test, so jumping to the current track only shows a toast.
        menu(R.id.goto_current_track);
        assertEquals(activity.getString(R.string.no_current_track), toast());

        // After a full destroy and new launch, shuffle on and repeat single are shown as checked
        // and by icon, so both modes were stored.
        relaunch();
        assertTrue(menuItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menuItem(R.id.repeat_mode_single).isChecked());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, icon(R.id.indicator_repeat));
    }

    @Test
    public void trackInfoOfAnAssetARemoteFileAndALiveStream() throws IOException {
        // Row 0's asset is tagged through the same offset key the app will use. Row 2's remote
        // file is tagged by its URL with no headers.
        tag(asset(folder + "/tone_1.wav"), titles[0]);
        tag(DataSource.toDataSource(files[2], new HashMap<String, String>()), titles[2]);
        // Served as the status page that row 3's live stream reads. The assertions below expect
        // its "Song Name" and a bitrate of 128 from it.
        pages.put("/7.html", "<html><body>12,1,30,100,8,128,Song Name</body></html>");
        launch();

        contextMenu(0, R.string.audio_context_menu_track_info);
        until(() -> trackInfo() != null);
        assertEquals(titles[0], info(R.id.title_text));
        assertEquals("Artist", info(R.id.artist_text));
        assertEquals("1999", info(R.id.year_text));
        // Closing also drops the managed dialog, so each info request builds a new one.
        closeTrackInfo();

        // A file without tags shows the track's own title and description.
        contextMenu(1, R.string.audio_context_menu_track_info);
        until(() -> trackInfo() != null);
        assertEquals(titles[1], info(R.id.title_text));
        assertEquals(descriptions[1], info(R.id.description_text));
        assertNull(info(R.id.artist_text));
        closeTrackInfo();

        contextMenu(2, R.string.audio_context_menu_track_info);
        until(() -> trackInfo() != null);
        assertEquals(titles[2], info(R.id.title_text));
        assertEquals("Album", info(R.id.album_text));
        closeTrackInfo();

        contextMenu(3, R.string.audio_context_menu_track_info);
        until(() -> trackInfo() != null);
        // A live stream's title is the track title, a blank line, then the song from the status
        // page.
        assertEquals(titles[3] + "\n\nSong Name", info(R.id.title_text));
        assertTrue(info(R.id.shoutcast_text).contains(activity.getString(R.string.metadata_bitrate, 128)));
        closeTrackInfo();

        // With the page gone the server answers 404. The info then shows the plain title and no
        // stream details.
        pages.remove("/7.html");
        contextMenu(3, R.string.audio_context_menu_track_info);
        until(() -> trackInfo() != null);
        assertEquals(titles[3], info(R.id.title_text));
        assertNull(info(R.id.shoutcast_text));
        closeTrackInfo();
        // Both openings of row 3 fetched the page, so its result is not reused between dialogs.
        assertEquals(2, Collections.frequency(requests, "/7.html"));
    }

    @Test
    public void sharesFromTheMenuAndFromATrack() {
        launch();
        menu(R.id.share);
        // The menu share starts a send intent whose text names the app.
        Intent shared = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals(activity.getString(R.string.listening_to, activity.getString(R.string.app_name)), shared.getStringExtra(Intent.EXTRA_TEXT));

        contextMenu(2, R.string.audio_context_menu_share);
        shared = shadowOf(activity).getNextStartedActivity();
        // Sharing a track puts its title, a space and its file path into the text.
        assertEquals(activity.getString(R.string.listening_to, titles[2] + " " + files[2]), shared.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void setsRingtoneNotificationAndAlarmThroughThePermissionSteps() {
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // An errored write-settings op makes the app send the user to the system settings screen
        // before anything else.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        // A mounted external storage state is set before launch.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        launch();

        contextMenu(0, R.string.audio_context_menu_ringtone);
        // The first dialog asks for consent. Its positive button leads on to the settings screen.
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        // The op is allowed first and the result delivered after, as when a user grants access and
        // returns.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings.intent, android.app.Activity.RESULT_OK, null);
        // Once settings access is granted, the app asks for storage permission next.
        ShadowActivity.PermissionsRequest storage = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, storage.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Delivers the grant as the system would after the user accepts.
        activity.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});

        contextMenu(0, R.string.audio_context_menu_notification_sound);
        contextMenu(0, R.string.audio_context_menu_alarm_sound);
        // until records these starts instead of running the service. Three are expected, one for
        // each choice made on row 0.
        until(() -> ringtoneRequests.size() == 3);
        for (int i = 0; i < 3; i++) {
            Intent request = ringtoneRequests.get(i);
            // 1, 2 and 4 are RingtoneManager's ringtone, notification and alarm types, in the
            // order they were chosen.
            assertEquals(new int[]{1, 2, 4}[i], request.getIntExtra("com.ixlerel.dev552575.app750368.SetRingtoneService.RINGTONE_TYPE", 0));
            assertEquals(titles[0], ((AudioItem) request.getParcelableExtra("com.ixlerel.dev552575.app750368.SetRingtoneService.AUDIO_ITEM")).title);
            assertEquals(folder, request.getStringExtra("com.ixlerel.dev552575.app750368.SetRingtoneService.AUDIO_FOLDER"));
        }

        contextMenu(3, R.string.audio_context_menu_alarm_sound);
        // A live stream cannot become an alarm sound, and the user is told so by toast.
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.alarm_sound)), toast());
        // A single pass drains any queued service start, so the count below would catch a fourth
        // request.
        until(() -> true);
        assertEquals(3, ringtoneRequests.size());
    }

    @Test
    public void refreshReExpandsThePlaylistThatTheNextStartLoads() {
        launch();
        // Later playlist fetches get the same entry under a new title.
        pages.put(".m3u", M3U.replace("Listed Song", "Fresh Song"));
        menu(R.id.refresh);
        // An action view on refresh is the in-progress indicator, shown while the fetch runs.
        assertNotNull(menuItem(R.id.refresh).getActionView());
        until(() -> "Fresh Song".equals(rowTitle(4)));
        assertNull(menuItem(R.id.refresh).getActionView());

        int fetched = requests.size();
        relaunch();
        assertEquals("Fresh Song", rowTitle(4));
        // The new screen shows the fresh title without another server request, so the refreshed
        // playlist was kept and loaded from storage.
        assertEquals(fetched, requests.size());
    }

    @Test
    public void upLeadsBackToTheLauncher() {
        launch();
        Toolbar toolbar = toolbar();
        assertEquals(app.getString(app.getResources().getIdentifier(screen.getSimpleName() + "_activity_title", "string",
                app.getPackageName())), toolbar.getTitle().toString());
        // The up button is the toolbar's ImageButton child. Every ImageButton child is clicked.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Up starts the launcher and also finishes this screen.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void keepsARunningRefreshAcrossRecreation() {
        launch();
        // From here, playlist requests block on the server thread until countDown is called.
        hold = new CountDownLatch(1);
        pages.put(".m3u", M3U.replace("Listed Song", "Fresh Song"));
        int fetched = requests.size();
        menu(R.id.refresh);
        // The refresh's request has reached the server and is now held, so the fetch is still
        // running.
        until(() -> requests.size() > fetched);

        recreate();
        // The new instance's menu must be built before its refresh item can be read.
        until(() -> menuItem(R.id.refresh) != null);
        // The recreated screen shows the refresh that the old instance started as still running.
        assertNotNull(menuItem(R.id.refresh).getActionView());
        hold.countDown();
        // After release, the held fetch's result reaches the new instance, which shows the fresh
        // title and clears the indicator.
        until(() -> recycler().getChildCount() == 5 && "Fresh Song".equals(rowTitle(4)));
        assertNull(menuItem(R.id.refresh).getActionView());
    }
}
