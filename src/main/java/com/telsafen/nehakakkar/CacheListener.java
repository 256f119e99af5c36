/*
 * The callback AudioCacheMap calls when an entry's state actually changes.
 */
package com.telsafen.nehakakkar;

/**
 * Told of every status change of a cache entry.
 */
public interface CacheListener {
    void onStatusChanged(String uri, CacheItem.CacheState state);
}
