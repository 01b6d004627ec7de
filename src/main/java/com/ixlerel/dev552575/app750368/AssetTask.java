package com.ixlerel.dev552575.app750368;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset track through its file descriptor. The listener gets an AudioItem
 * with title, artist, album and year, or null when the file cannot be read or holds none of them.
 */
public class AssetTask extends InfoTask<AssetFileDescriptor, AudioItem> {
    private final InfoTask.Listener listener;

    public AssetTask(InfoTask.Listener listener) {
        this.listener = listener;
    }

    @Override
    protected AudioItem doInBackground(AssetFileDescriptor... descriptors) {
        AssetFileDescriptor descriptor = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            return readTags(retriever, null, AudioItem.TrackType.ASSET);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            release(retriever);
            try {
                descriptor.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(AudioItem info) {
        listener.onTrackInfoReceived(info);
    }
}
