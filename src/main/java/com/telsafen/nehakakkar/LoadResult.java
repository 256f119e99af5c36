/*
 * Holds a stream server's status figures in public fields, filled by whatever parses the server's
 * answer; empty() gives one shared all-default instance that means no status.
 */
package com.telsafen.nehakakkar;

/**
 * The status of a live stream as its server reports it: whether it is online, its listeners,
 * bitrate and the song it plays now.
 */
public class LoadResult {
    /**
     * Shared by every caller of empty(), so its fields must never be written.
     */
    private static final LoadResult EMPTY = new LoadResult();

    /** Non-zero while the stream is online. */
    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    /** In kbit/s. */
    public int bitrate;
    String songTitle = "";

    /** The one "no status" result; callers compare with it by identity. */
    public static LoadResult empty() {
        return EMPTY;
    }

    /** The song now playing, "" when the server names none. */
    public String getSongTitle() {
        return songTitle;
    }
}
