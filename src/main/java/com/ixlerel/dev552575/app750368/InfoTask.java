package com.ixlerel.dev552575.app750368;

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
}
