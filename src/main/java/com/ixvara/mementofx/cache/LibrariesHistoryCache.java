package com.ixvara.mementofx.cache;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.ixvara.memento.client3.model.EntryHistoryModel3;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.history.UpdateHistoryService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

/**
 * Keeps each library's history records, newest first, in a Guava loading cache that reads the
 * database on first request per library. `init` must run before any other method, because
 * `historyCache` is null until then. `update` starts an `UpdateHistoryService` for the entry's
 * library. When that service returns records, `update` reloads the library's list and passes the
 * entry's own history to the callback.
 */
public enum LibrariesHistoryCache {
    GET;

    private CacheLoader<String, List<EntryHistoryModel3>> historyLoader = new CacheLoader<String, List<EntryHistoryModel3>>() {
        @Override
        public List<EntryHistoryModel3> load(String libUUID) throws Exception {
            // Negated time sorts newest first. The result is copied into an `ArrayList` before
            // caching.
            return new ArrayList<>(Database.DB.getLibraryHistory(libUUID).values().stream().sorted(Comparator.comparingLong(value -> -value.time)).collect(Collectors.toList()));
        }
    };
    private LoadingCache<String, List<EntryHistoryModel3>> historyCache;

    public void init(){
        // No size or expiry limit, so a library's list stays until refreshed.
        historyCache = CacheBuilder.newBuilder().build(historyLoader);
    }

    public List<EntryHistoryModel3> getLibraryHistory(String libUUID){
        return historyCache.getUnchecked(libUUID);
    }

    public void update(Entry entry, Consumer<List<EntryHistoryModel3>> callback){
        UpdateHistoryService updateHistoryService = new UpdateHistoryService(entry.getLibUUID());
        updateHistoryService.setOnSucceeded(workerStateEvent -> {
            // An empty result leaves the cache untouched, and the callback is not called.
            if (updateHistoryService.getValue().size() > 0) {
                historyCache.refresh(entry.getLibUUID());
                callback.accept(getEntryHistory(entry));
            }
        });
        updateHistoryService.start();
    }

    public void refresh(String libUUID){
        historyCache.refresh(libUUID);
    }

    public List<EntryHistoryModel3> getEntryHistory(Entry entry){
        List<EntryHistoryModel3> history = getLibraryHistory(entry.getLibUUID());
        if (history.isEmpty()) return Collections.emptyList();
        // Keeps only records whose `entryId` equals the entry's UUID, re-sorting them newest
        // first.
        return history.stream().filter(c -> entry.getUUID().equals(c.entryId)).sorted(Comparator.comparingLong(value -> -value.time)).collect(Collectors.toList());
    }
}
