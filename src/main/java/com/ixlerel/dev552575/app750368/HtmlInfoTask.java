package com.ixlerel.dev552575.app750368;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status page, 7.html on the stream's host and port, and parses its status
 * line into StreamMetadata. The result goes to either callback form on the main thread; a failure
 * delivers null.
 */
public class HtmlInfoTask extends InfoTask<String, StreamMetadata> {
    /** The status page could not be read. */
    static final int ERROR_NO_PAGE = -1;
    /** The page holds no status line. */
    static final int ERROR_MALFORMED = -3;

    public interface Listener {
        void onMetadataReceived(StreamMetadata metadata);
    }

    /**
     * onError(streamUrl, code) comes first on a failure; onLoaded always follows, with null after
     * an error, so a screen waiting on it always closes its dialog.
     */
    public interface LoadCallback {
        void onLoaded(StreamMetadata metadata);

        void onError(String url, int code);
    }

    private final Listener listener;
    private final LoadCallback loadCallback;
    private String url;
    private int errorCode;

    public HtmlInfoTask(Listener listener) {
        this.listener = listener;
        this.loadCallback = null;
    }

    public HtmlInfoTask(LoadCallback loadCallback) {
        this.listener = null;
        this.loadCallback = loadCallback;
    }

    @Override
    protected StreamMetadata doInBackground(String... urls) {
        url = urls[0];
        String page;
        try {
            URL stream = new URL(url);
            page = read(new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html"));
        } catch (IOException e) {
            errorCode = ERROR_NO_PAGE;
            return null;
        }
        StreamMetadata metadata = parse(page);
        if (metadata == null) {
            errorCode = ERROR_MALFORMED;
        }
        return metadata;
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        if (listener != null) {
            listener.onMetadataReceived(metadata);
        }
        if (loadCallback != null) {
            if (metadata == null) {
                loadCallback.onError(url, errorCode);
            }
            loadCallback.onLoaded(metadata);
        }
    }

    private static String read(URL pageUrl) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) pageUrl.openConnection();
        try {
            // A SHOUTcast server answers with the audio stream itself unless the client looks
            // like a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + pageUrl);
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            in.close();
            return out.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    /**
     * The body is "current,status,peak,max,unique,bitrate,song title"; the title may hold commas
     * and HTML entities. Returns null when the six numbers are not there.
     */
    static StreamMetadata parse(String page) {
        String[] fields = Html.fromHtml(page).toString().trim().split(",", 7);
        if (fields.length < 6) {
            return null;
        }
        int[] numbers = new int[6];
        try {
            for (int i = 0; i < 6; i++) {
                numbers[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return new StreamMetadata(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4],
                numbers[5], fields.length > 6 ? fields[6].trim() : "");
    }
}
