/*
 * Handles one request at a time on the IntentService worker thread. onHandleIntent checks the
 * track and its file name, then builds the MediaStore row. On Android Q and later it inserts the
 * row first and then fills the stream the store hands back. Before Q it writes the file first and
 * then registers its path. copyAudio supplies the bytes on both paths. An IOException from either
 * path, or a row that cannot be inserted, ends in broadcastError; otherwise the new row's Uri
 * becomes the system default for the requested type.
 */
package com.ixlerel.dev552575.app750368;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.util.Collections;

/**
 * Makes a track the default ringtone, notification sound or alarm sound (RingtoneManager's
 * TYPE_RINGTONE, TYPE_NOTIFICATION, TYPE_ALARM): copies its audio (the asset from the playlist
 * folder, the audio cache's copy, or else the remote file) into the public Ringtones,
 * Notifications or Alarms folder, registers the copy with MediaStore and sets it as the default.
 * Answers with a local RINGTONE_SET broadcast, or ERROR with a message, each carrying the
 * request's extras.
 */
public class SetRingtoneService extends IntentService {
    public static final String EXTRA_AUDIO_ITEM = "com.ixlerel.dev552575.app750368.SetRingtoneService.AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = "com.ixlerel.dev552575.app750368.SetRingtoneService.AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = "com.ixlerel.dev552575.app750368.SetRingtoneService.RINGTONE_TYPE";
    public static final String BROADCAST_RINGTONE_SET = "com.ixlerel.dev552575.app750368.SetRingtoneService.RINGTONE_SET";
    public static final String BROADCAST_ERROR = "com.ixlerel.dev552575.app750368.SetRingtoneService.ERROR";
    public static final String EXTRA_ERROR_MESSAGE = "com.ixlerel.dev552575.app750368.extra.ERROR_MESSAGE";
    /** The cache file the screens make current in the audio cache service. */
    private static final String CACHE_FILENAME = "audio_cache.dat";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A request without a type is treated as a ringtone. Any value other than the alarm or
        // notification constants lands in the Ringtones folder.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        if (item == null || item.uri == null) {
            broadcastError(intent, getString(R.string.error_invalid_parameters));
            return;
        }
        String fileName = Uri.parse(item.uri).getLastPathSegment();
        if (fileName == null || fileName.length() == 0) {
            broadcastError(intent, getString(R.string.unable_to_determine_filename));
            return;
        }

        String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_RINGTONES;
        ContentResolver resolver = getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : fileName);
        // The guess goes by the extension alone. For an unknown extension it is null, and
        // MIME_TYPE is then left out of the row.
        String mimeType = URLConnection.guessContentTypeFromName(fileName);
        if (mimeType != null) {
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        }
        // Exactly one of the three flags is true for the three known types, so the sound is listed
        // only under its own kind in the system pickers.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        Uri uri;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Scoped storage: the media store makes the file in the public folder and hands
                // out a stream to fill it.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri != null) {
                    try {
                        // copyAudio closes the stream itself, including when it fails. The rethrow
                        // sends the failure to the outer catch, which broadcasts it.
                        copyAudio(item, folder, resolver.openOutputStream(uri));
                    } catch (IOException e) {
                        // No empty sound is left behind.
                        resolver.delete(uri, null, null);
                        throw e;
                    }
                }
            } else {
                File file = new File(Environment.getExternalStoragePublicDirectory(directory), fileName);
                // If the folder still cannot be made, the FileOutputStream constructor throws
                // FileNotFoundException, which is an IOException, so the same cleanup and error
                // path apply.
                file.getParentFile().mkdirs();
                try {
                    copyAudio(item, folder, new FileOutputStream(file));
                } catch (IOException e) {
                    file.delete();
                    throw e;
                }
                // Before Q, the row is bound to the file by its absolute path.
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                // Picks the media collection that matches the volume the file lies on.
                Uri collection = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
                // A copy set before is registered again, not twice.
                resolver.delete(collection, MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
                uri = resolver.insert(collection, values);
            }
        } catch (IOException e) {
            e.printStackTrace();
            // The exception's own text is the message, since these failures have no string
            // resource.
            broadcastError(intent, e.toString());
            return;
        }
        // On Q, a failed insert skips the copy entirely and ends here with no file written.
        if (uri == null) {
            broadcastError(intent, getString(R.string.unable_to_register_sound, fileName));
            return;
        }
        // Not inside the try: this needs the app's permission to write system settings.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);

        Intent done = new Intent(BROADCAST_RINGTONE_SET);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        // The request's extras are echoed so a receiver can tell which track and type this answer
        // is for.
        done.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
    }

    /**
     * Writes the track's audio to out and closes it: the asset under the playlist folder, as the
     * screens open it, or the audio cache's finished copy, or else the remote file.
     */
    private void copyAudio(AudioItem item, String folder, OutputStream out) throws IOException {
        // Set only when a temporary download was made, so that the finally block deletes just that
        // file.
        File download = null;
        try {
            InputStream in;
            if (item.isAsset()) {
                in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
            } else {
                AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILENAME);
                // The file's existence is checked as well, because the map can still list a copy
                // whose file has since been removed.
                if (cache != null && cache.isCached(item.uri) && new File(cache.getCachedPath(item.uri)).exists()) {
                    in = new FileInputStream(cache.getCachedPath(item.uri));
                } else {
                    // The download goes to a temporary file in the app's cache folder and must
                    // finish before copying starts.
                    download = File.createTempFile("sound", null, getCacheDir());
                    FileFetcher.download(item.uri, download, "audio/*", Collections.singleton("text/html"), new NoProgress());
                    in = new FileInputStream(download);
                }
            }
            try {
                // Copies in chunks of at most 8192 bytes. For example, 20000 bytes arrive as reads
                // of up to 8192, 8192 and 3616, and the -1 at the end stops the loop.
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                in.close();
            }
        } finally {
            // The output is closed even when opening or reading the input failed, so the caller
            // never has to close it.
            out.close();
            if (download != null) {
                download.delete();
            }
        }
    }

    /**
     * The listener handed to FileDownloader.download. Its answers are fixed and it keeps no state.
     */
    private static final class NoProgress implements FileFetcher.ProgressListener {
        @Override
        public int getBufferSize() {
            return Integer.MAX_VALUE;
        }

        @Override
        public boolean onProgress(long progressBytes) {
            return false;
        }

        @Override
        public void setTotalBytes(long bytes) {
        }
    }

    /**
     * Every failure in onHandleIntent ends here. That covers four causes: bad parameters, no file
     * name, an IOException, and a failed registration.
     */
    private void broadcastError(Intent intent, String message) {
        Intent error = new Intent(BROADCAST_ERROR);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtras(intent);
        error.putExtra(EXTRA_ERROR_MESSAGE, message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(error);
    }
}
