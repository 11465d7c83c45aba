/*
 * Holds the one process-wide pair of Guava loading caches, both keyed by library UUID: one for a
 * library's field templates and one for its entries mapped by entry UUID. Both caches fill lazily
 * on first lookup. Building the entries map reads templates through ModelUtils.getFields, which
 * goes back to the template cache here. prepareEntriesCache warms the entries cache on a single
 * background thread, and stop shuts that thread down.
 */
package com.ixvara.mementofx.db.models;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.ixvara.memento.client3.model.EntryModel3;
import com.ixvara.mementofx.db.Database;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;

/**
 * Создаём кэш для библиотечных полей
 */

public enum ModelCache {
    /**
     * Enum singleton, so every caller shares the same cache instances.
     */
    INSTANCE;

    /**
     * Loaded by reading the library's field models from the database, dropping deleted ones and
     * ones without a controller; updateFieldModel in ModelUtils invalidates an entry here after
     * writing a field.
     */
    private LoadingCache<String, Collection<FieldTemplate>> fieldTemplatesCache = CacheBuilder.newBuilder().build(new CacheLoader<String, Collection<FieldTemplate>>() {
        @Override
        public Collection<FieldTemplate> load(@NotNull  String libUUID) throws Exception {
            // Copies the map's values view into its own list, so the cached value does not depend
            // on the temporary map.
            return new ArrayList<>(ModelUtils.getFieldsMap(libUUID).values());
        }
    });

    public LoadingCache<String, Collection<FieldTemplate>> getFieldTemplatesCache() {
        return fieldTemplatesCache;
    }

    /**
     * Values map entry UUID to a fully built Entry.
     */
    private LoadingCache<String, Map<String, Entry>> entriesCache = CacheBuilder.newBuilder().build(new CacheLoader<String, Map<String, Entry>>() {
        @Override
        public Map<String, Entry> load(@NotNull String libUUID) throws Exception {
            return loadEntries(libUUID);
        }

        @NotNull
        private Map<String, Entry> loadEntries(@NotNull String libUUID) {
            long start = System.currentTimeMillis();

            // Templates come through the template cache, so loading entries may also fill that
            // cache for the same library.
            Collection<FieldTemplate> fields = ModelUtils.getFields(libUUID);
            Collection<EntryModel3> values = Database.DB.entries(libUUID).values();
            Map<String, Entry> result = new HashMap<>();
            for (EntryModel3 m : values) {
                // Entries are keyed by their own UUID field, the same key getEntry in ModelUtils
                // uses against the database map.
                result.put(m.mUUID, Entry.create(m, fields, libUUID));
            }
            log.log(Level.CONFIG, "Loading " + result.values().size() + " entries to cache for " + (System.currentTimeMillis() - start) + " ms");
            return result;
        }
    });

    /**
     * Runs the load on the background thread so a later getEntriesCache lookup finds the map
     * ready; a lookup made before the task finishes loads it on the calling thread instead.
     */
    public void prepareEntriesCache(String libUUID) {
        updateCacheExecutor.submit(() -> {
            return entriesCache.getUnchecked(libUUID);
        });
    }

    public LoadingCache<String, Map<String, Entry>> getEntriesCache() {
        return entriesCache;
    }

    /**
     * Single thread, so queued warm-up loads run one at a time in submission order.
     */
    private final ExecutorService updateCacheExecutor = Executors.newSingleThreadExecutor();
    private static final Logger log = Logger.getLogger(ModelCache.class.getName());

    /**
     * After shutdown, further prepareEntriesCache calls are rejected by the executor.
     */
    public void stop() {
        updateCacheExecutor.shutdown();
    }
}
