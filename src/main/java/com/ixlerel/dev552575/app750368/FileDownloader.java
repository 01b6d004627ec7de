/*
 * Runs queued file downloads on the service's worker thread and reports each stage through local
 * broadcasts. onHandleIntent reads the source URL, target path, Accept header, rejected MIME types
 * and overwrite flag, calls downloadFile, and then sends DOWNLOADED or CANCELLED. downloadFile
 * sends DOWNLOADING or ERROR and hands a ProgressListener to FileFetcher, and that listener sends
 * the PROGRESS broadcasts. Cancel intents are handled in onStartCommand on the main thread, which
 * sets the shared volatile cancelled flags while the worker is still downloading. When a request
 * intent is present, each broadcast copies its extras so receivers can match the request.
 */
package com.ixlerel.dev552575.app750368;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

public class FileDownloader extends IntentService {
    public static final String ACTION_CANCEL = "com.ixlerel.dev552575.app750368.FileDownloader.action.CANCEL";
    public static final String BROADCAST_ACTION_DOWNLOADED = "com.ixlerel.dev552575.app750368.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_ACTION_DOWNLOADING = "com.ixlerel.dev552575.app750368.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_ACTION_ERROR = "com.ixlerel.dev552575.app750368.FileDownloader.broadcast.ERROR";
    public static final String BROADCAST_ACTION_PROGRESS = "com.ixlerel.dev552575.app750368.FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_ACTION_CANCELLED = "com.ixlerel.dev552575.app750368.FileDownloader.broadcast.CANCELLED";
    public static final String EXTRA_ACCEPT_HEADER = "com.ixlerel.dev552575.app750368.extra.ACCEPT_HEADER";
    public static final String EXTRA_ERROR_MESSAGE = "com.ixlerel.dev552575.app750368.extra.ERROR_MESSAGE";
    public static final String EXTRA_PROGRESS_BYTES = "com.ixlerel.dev552575.app750368.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.ixlerel.dev552575.app750368.extra.TOTAL_BYTES";
    public static final String EXTRA_TIMESTAMP = "com.ixlerel.dev552575.app750368.extra.TIMESTAMP";
    public static final String EXTRA_FROM_URI = "com.ixlerel.dev552575.app750368.extra.FROM_URI";
    public static final String EXTRA_OVERWRITE = "com.ixlerel.dev552575.app750368.extra.OVERWRITE";
    public static final String EXTRA_TO_PATH = "com.ixlerel.dev552575.app750368.extra.TO_PATH";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.ixlerel.dev552575.app750368.extra.UNACCEPTABLE_MIME_TYPES";
    /**
     * Shared between the main thread (onStartCommand, onDestroy) and the worker thread
     * (onHandleIntent); url and timestamp describe the request the worker last started, and cancel
     * intents are compared against them.
     */
    private volatile boolean cancelled;
    private volatile long timestamp;
    private volatile String url;
    /**
     * The listener for the download in progress, replaced on each downloadFile call; cancelling
     * sets its own flag as well so the progress callback can see it.
     */
    volatile ProgressListener progressListener;
    /**
     * Assigned in onCreate; every broadcast goes through it.
     */
    LocalBroadcastManager broadcastManager;

    private void broadcastCancelled(String url, Intent intent) {
        Intent extraIntent = new Intent();
        extraIntent.setAction(FileDownloader.BROADCAST_ACTION_CANCELLED);
        extraIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null)
            extraIntent.putExtras(intent.getExtras());
        extraIntent.putExtra(EXTRA_FROM_URI, url);
        broadcastManager.sendBroadcast(extraIntent);
    }

    private void broadcastError(String url, String errorMessage, Intent intent) {
        Intent extraIntent = new Intent();
        extraIntent.setAction(FileDownloader.BROADCAST_ACTION_ERROR);
        extraIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null)
            extraIntent.putExtras(intent.getExtras());
        extraIntent.putExtra(EXTRA_FROM_URI, url);
        extraIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(extraIntent);
    }

    /**
     * Returns the target File on success or when an existing file is kept, and null when url or
     * toPath is null or an IOException occurred, after an ERROR broadcast; an
     * IllegalArgumentException for an unguessable file name is not caught here.
     */
    private File downloadFile(String url, String toPath, String accept, Collection<String> unacceptableTypes, boolean overwrite, Intent intent) {
        if (url == null || toPath == null) {
            return null;
        }

        File file = new File(toPath);
        // A directory target gets a name guessed from the URL, e.g. toPath /sdcard/Download with a
        // URL ending in /report.pdf gives /sdcard/Download/report.pdf.
        if (file.isDirectory()) {
            String fileName = URLUtil.guessFileName(url, null, null);
            if (fileName == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            file = new File(file, fileName);
        }

        // With overwrite false an existing file is returned untouched, so onHandleIntent still
        // reports it as DOWNLOADED without any network work.
        if (!overwrite
                && file.exists()) {
            return file;
        }

        final Context appContext = getApplicationContext();
        final WifiManager wm = (WifiManager) appContext.getSystemService(WIFI_SERVICE);
        final WifiManager.WifiLock wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
        try {
            if (wifiLock != null) {
                // The lock is not reference counted, so the single release in finally frees it; if
                // acquire is unsupported, the error is logged and the download goes ahead anyway.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }

            String absoluteToPath = file.getAbsolutePath();

            Intent extraIntent = new Intent();
            extraIntent.setAction(BROADCAST_ACTION_DOWNLOADING);
            extraIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null)
                extraIntent.putExtras(intent.getExtras());
            extraIntent.putExtra(EXTRA_FROM_URI, url);
            extraIntent.putExtra(EXTRA_TO_PATH, absoluteToPath);
            broadcastManager.sendBroadcast(extraIntent);

            // The listener gets a copy of the request intent, so its progress broadcasts carry the
            // same extras as the other broadcasts.
            progressListener = new ProgressListener(url, new Intent(intent));
            FileFetcher.download(url, file, accept, unacceptableTypes, progressListener);

            return file;

        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(url, e.getMessage(), intent);
        } finally {
            // This runs on success, on an IOException and on any other exception, and isHeld
            // avoids releasing a lock whose acquire failed.
            if (wifiLock != null && wifiLock.isHeld())
                wifiLock.release();
        }

        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Marks any running download as cancelled when the service is destroyed, so the listener's
     * next onProgress returns true to FileFetcher.
     */
    @Override
    public void onDestroy() {
        cancelled = true;
        if (progressListener != null)
            progressListener.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // onStartCommand has already acted on a cancel; queued, it is no download.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        // Kept in fields so that onStartCommand, on the main thread, can compare later cancel
        // intents with this request.
        url = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0L);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        Collection<String> unacceptableTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwrite defaults to true when the extra is absent.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        if (url == null || toPath == null) {
            broadcastError(url, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File downloadedFile = downloadFile(url, toPath, acceptHeader, unacceptableTypes, overwrite, intent);

        // Checked after downloadFile returns, so a cancel that arrived mid-download is reported as
        // CANCELLED instead of DOWNLOADED.
        if (cancelled) {
            broadcastCancelled(url, intent);
            return;
        }

        if (downloadedFile != null) {
            String fromUri = url;
            String absoluteToPath = downloadedFile.getAbsolutePath();

            Intent extraIntent = new Intent();
            extraIntent.setAction(BROADCAST_ACTION_DOWNLOADED);
            extraIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null)
                extraIntent.putExtras(intent.getExtras());
            extraIntent.putExtra(EXTRA_FROM_URI, fromUri);
            extraIntent.putExtra(EXTRA_TO_PATH, absoluteToPath);
            broadcastManager.sendBroadcast(extraIntent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                long timestampInIntent = intent.getLongExtra(EXTRA_TIMESTAMP, 0L);

                // A cancel request older than the current download must not stop it.
                boolean canCancel = true;
                if (timestampInIntent != 0L
                        && timestamp != 0L
                        && timestampInIntent < timestamp)
                    canCancel = false;

                // A cancel without EXTRA_FROM_URI stops whatever is running, an empty URI matches
                // nothing, and any other URI must equal the current url and not be older. Example:
                // current timestamp 200 and a cancel stamped 150 give canCancel false, so nothing
                // happens; a stamp of 0 on either side skips the age check.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(url) && canCancel)) {
                    cancelled = true;
                    if (progressListener != null)
                        progressListener.cancelled = true;
                    broadcastCancelled(url, intent);
                    stopSelf();
                }
            }
        }
        // super still queues the cancel intent for the worker, where onHandleIntent returns at
        // once on its action.
        return super.onStartCommand(intent, flags, startId);
    }

    final class ProgressListener implements FileFetcher.ProgressListener {
        volatile boolean cancelled;
        /**
         * Set through setTotalBytes and sent as EXTRA_TOTAL_BYTES with each progress broadcast.
         */
        private long totalBytes;
        private String url;
        private Intent intent;

        ProgressListener(String url, Intent intent) {
            this.url = url;
            this.intent = intent;
        }

        /**
         * Example: a total of 104857600 bytes (100 MiB) gives 5242880 (5 MiB); a total of 0 or
         * anything under 40 MiB gives the 2097152-byte floor.
         */
        @Override
        public final int getBufferSize() {
            // 5% of the total size, but at least 2 MiB.
            return Math.max((int) (totalBytes * 0.05), 2097152);
        }

        /**
         * Broadcasts progress only while not cancelled and returns the cancelled flag, so
         * FileFetcher learns of a cancel at its next progress report.
         */
        @Override
        public final boolean onProgress(long progressBytes) {
            if (!cancelled) {
                Intent progressIntent = new Intent()
                        .setAction(BROADCAST_ACTION_PROGRESS)
                        .addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null)
                    progressIntent.putExtras(intent.getExtras());
                progressIntent.putExtra(EXTRA_FROM_URI, url)
                        .putExtra(EXTRA_PROGRESS_BYTES, progressBytes)
                        .putExtra(EXTRA_TOTAL_BYTES, totalBytes);
                FileDownloader.this
                        .broadcastManager
                        .sendBroadcast(progressIntent);
            }
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long bytes) {
            totalBytes = bytes;
        }
    }
}
