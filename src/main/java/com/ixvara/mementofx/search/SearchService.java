/*
 * Runs a search as a JavaFX background task over either all enabled libraries or a chosen set of
 * them. setFilter or setFilterAll picks the libraries, the inherited search(text) stores the query
 * and starts a run, and createTask hands that query and filter to a task. The task turns the
 * filter into libraries and calls Search.GET.search.
 */
package com.ixvara.mementofx.search;

import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.LocalLibrary;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.concurrent.Task;

/**
 * Searches entries in the search index, either in all enabled libraries or in a chosen set of
 * libraries.
 */
public class SearchService extends SearchServiceBase<List<Entry>> {

    /**
     * Library UUIDs to search; null means every enabled library.
     */
    private Set<String> filter;

    public void setFilterAll() {
        filter = null;
    }

    public void setFilter(Set<String> libUUIDs) {
        filter = libUUIDs;
    }

    @Override
    protected Task<List<Entry>> createTask() {
        // Copied so that a filter changed during the run does not affect it.
        final String taskQuery = query;
        final Set<String> taskFilter = filter;
        return new Task<List<Entry>>() {
            @Override
            protected List<Entry> call() throws Exception {
                // getLibraries runs inside call(), so library UUIDs are resolved on the task's
                // background thread when the run starts, not when the task is created.
                return Search.GET.search(taskQuery, getLibraries(taskFilter));
            }
        };
    }

    /**
     * UUIDs that Database.DB.libraries() does not know are dropped, so an empty set, or a set of
     * unknown UUIDs, yields an empty collection.
     */
    private static Collection<LocalLibrary> getLibraries(Set<String> libUUIDs) {
        if (libUUIDs == null) {
            return Database.DB.listEnabledLibraries();
        }
        return libUUIDs.stream()
                .map(uuid -> Database.DB.libraries().get(uuid))
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }
}
