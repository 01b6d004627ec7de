package com.ixlerel.dev552575.app750368;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Downloads a URL into a file with an HTTP GET, reporting progress to a listener.
 */
public final class FileFetcher {

    public interface ProgressListener {
        /** Bytes to read between two progress reports. */
        int getBufferSize();

        /** Called with the bytes read so far; returning true cancels the download. */
        boolean onProgress(long progressBytes);

        /** Called once with the length the server gives (-1 when it gives none). */
        void setTotalBytes(long bytes);
    }

    private FileFetcher() {
    }

    /**
     * Sends accept as the Accept header and refuses a response whose MIME type is one of
     * unacceptableTypes. A failed or cancelled download leaves no file behind, so a partial file is
     * never taken for a finished one.
     */
    public static void download(String url, File file, String accept, Collection<String> unacceptableTypes,
                                ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                throw new IOException("HTTP " + code + " for " + url);
            }
            String contentType = connection.getContentType();
            String mimeType = contentType == null ? "" : contentType.split(";")[0].trim().toLowerCase();
            if (unacceptableTypes != null && unacceptableTypes.contains(mimeType)) {
                throw new IOException("Unacceptable MIME type " + mimeType + " for " + url);
            }
            listener.setTotalBytes(connection.getContentLength());

            boolean complete = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                long progress = 0;
                long reported = 0;
                boolean cancelled = false;
                int n;
                while (!cancelled && (n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    progress += n;
                    if (progress - reported >= listener.getBufferSize()) {
                        reported = progress;
                        cancelled = listener.onProgress(progress);
                    }
                }
                if (!cancelled) {
                    complete = !listener.onProgress(progress);
                }
            } finally {
                out.close();
                in.close();
                if (!complete) {
                    file.delete();
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}
