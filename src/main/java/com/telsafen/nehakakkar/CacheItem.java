/*
 * Holds one cache entry as public fields that AudioCacheMap fills in and serializes. Each state is
 * carried by its enum name.
 */
package com.telsafen.nehakakkar;

/**
 * One entry of the audio cache: the track's uri, the file its download goes to, and where the
 * entry stands.
 */
public class CacheItem {

    /**
     * The state of an entry. It travels in broadcasts by name().
     */
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, STOPPED, STREAMING, PLAYING, PAUSED
    }

    private static final CacheItem EMPTY = new CacheItem("");

    public String uri;
    public String path = "";
    /**
     * path and fileName start empty rather than null, and state starts as NONE, for an entry that
     * has not been set up yet.
     */
    public String fileName = "";
    public int priority;
    public boolean downloaded;
    public CacheState state = CacheState.NONE;

    CacheItem(String uri) {
        this.uri = uri;
    }

    /**
     * The shared neutral entry, for a uri that has none.
     */
    public static CacheItem empty() {
        return EMPTY;
    }
}
