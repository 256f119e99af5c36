/*
 * Defines the cache operations, keyed by track uri. Entries are queried through getters and
 * changed through setters, and state changes are reported to a single listener. AudioCacheMap is
 * the implementation shown.
 */
package com.telsafen.nehakakkar;

import com.telsafen.nehakakkar.CacheItem.CacheState;

/**
 * The audio cache as its users see it: one entry per track uri, with the file its download goes
 * to, whether that file is complete, and the entry's state.
 */
public interface CacheManager {

    /**
     * Tells whether an entry exists, whereas getItem returns a neutral entry for a missing uri.
     */
    boolean contains(String uri);

    /**
     * True when the entry is marked downloaded.
     */
    boolean isCached(String uri);

    CacheState getStatus(String uri);

    String getPath(String uri);

    String getFileName(String uri);

    CacheItem getItem(String uri);

    /**
     * The folder that downloads go to.
     */
    String getCacheDirectory();

    void setListener(CacheListener listener);

    /**
     * In AudioCacheMap, this and setDownloaded change only an entry that already exists.
     */
    void setPriority(String uri, int priority);

    void setStatusWithPriority(String uri, int priority, CacheState state);

    /**
     * Creates the entry for a new uri, and tells the listener when the state changes.
     */
    void setStatus(String uri, CacheState state);

    /**
     * Creates the entry for a new uri.
     */
    void setPath(String uri, String path);

    void setDownloaded(String uri, boolean downloaded);

    /**
     * A new path in the cache directory for the uri's download, one no file holds yet.
     */
    String generatePath(String uri);
}
