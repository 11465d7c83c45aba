/*
 * Hands out one Guava cache per library UUID, each made empty the first time it is asked for and
 * never evicted; callers choose their own keys inside it.
 */
package com.ixvara.mementofx.cache;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

/**
 * A free-form cache per library for values derived from its structure (e.g. parsed choice items).
 * Clear a library's cache whenever its structure changes.
 */
public enum LibraryCommonCache {
    GET;

    private final LoadingCache<String, Cache<String, Object>> caches = CacheBuilder.newBuilder()
            .build(new CacheLoader<String, Cache<String, Object>>() {
                @Override
                public Cache<String, Object> load(String libUUID) {
                    return CacheBuilder.newBuilder().build();
                }
            });

    /**
     * The library's cache, created empty on first use.
     */
    public Cache<String, Object> get(String libUUID) {
        return caches.getUnchecked(libUUID);
    }

    /**
     * Empties the library's cache but keeps the cache object, so references held elsewhere stay
     * valid. It first creates one if the library had none.
     */
    public void clear(String libUUID) {
        get(libUUID).invalidateAll();
    }
}
