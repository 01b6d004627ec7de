package com.ixlerel.dev552575.app750368;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote audio file from its URL. The listener gets an AudioItem with title,
 * artist, album and year, or null when the file cannot be read or holds none of them.
 */
public class RemoteInfoTask extends InfoTask<String, AudioItem> {
    private final InfoTask.Listener listener;

    public RemoteInfoTask(InfoTask.Listener listener) {
        this.listener = listener;
    }

    @Override
    protected AudioItem doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The form with headers is the one that takes a network address.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return readTags(retriever, urls[0], AudioItem.TrackType.URL);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(AudioItem info) {
        listener.onTrackInfoReceived(info);
    }
}
