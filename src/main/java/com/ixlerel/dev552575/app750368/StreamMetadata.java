package com.ixlerel.dev552575.app750368;

/**
 * A SHOUTcast stream's status line, as its 7.html page gives it: current listeners, stream status
 * (1 online, 0 offline), peak listeners, max listeners, unique listeners, bitrate and song title.
 */
public class StreamMetadata {
    /**
     * The screens compare with this instance by reference to tell "no metadata" from real values.
     */
    private static final StreamMetadata EMPTY = new StreamMetadata(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    public final int status;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String songTitle;

    public StreamMetadata(int currentListeners, int status, int peakListeners, int maxListeners,
                          int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    public static StreamMetadata empty() {
        return EMPTY;
    }

    /**
     * Never null; empty when the stream names no song.
     */
    public String getSongTitle() {
        return songTitle;
    }
}
