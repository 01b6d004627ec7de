package com.ixlerel.dev552575.app750368;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Base of the track-info lookups the screens hold while their progress dialog shows, so that
 * closing the dialog can cancel whichever lookup runs.
 */
public abstract class InfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /**
     * Receives the tags read from a track (title, artist, album, year), or null when none could be
     * read.
     */
    public interface Listener {
        void onTrackInfoReceived(AudioItem info);
    }

    static AudioItem readTags(MediaMetadataRetriever retriever, String uri, AudioItem.TrackType type) {
        AudioItem info = new AudioItem(uri, retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE), null, type);
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return info.title == null && info.artist == null && info.album == null && info.year == null ? null : info;
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
